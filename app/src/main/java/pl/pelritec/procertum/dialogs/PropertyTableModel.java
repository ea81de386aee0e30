/*
 * Read-only table model with two columns over a list of Property rows: column 0 shows each row's
 * name and column 1 its value, with the headers taken from the Messages bundle.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

class PropertyTableModel extends DefaultTableModel
{
	private static final long serialVersionUID = -8690861108443531128L;
  protected List<Property> properties;

  protected ResourceBundle bundle;
  
  public PropertyTableModel()
  {
    properties=new ArrayList<Property>();
    bundle=ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
  }
  /* (non-Javadoc)
   * @see javax.swing.table.DefaultTableModel#getColumnName(int)
   */
  public String getColumnName(int column)
  {
    // Any column index other than 0 gets the value header.
    return column==0?
      bundle.getString("propKey") 
        : bundle.getString("propValue");
  }
  public int getRowCount()
  {
    // Reports zero rows while the list is null.
    return properties==null?0:properties.size();
  }
  public Object getValueAt(int row, int column)
  {
    // Column indexes other than 0 and 1 fall through to null.
    switch(column) {
    case 0:
      return properties.get(row).getPropName();
    case 1: 
      return properties.get(row).getPropValue();
    };
    return null;
  }
    
  public Property getPropertyAt(int idx) {
    return properties.get(idx);
  }
  
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    // No cell is ever editable, so the table only displays rows.
    return false;
  }
  public int getColumnCount()
  {
    return 2;
  }      
}
