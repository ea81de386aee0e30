package pl.pelritec.procertum.dialogs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * 
 * A class representing the table model for the table of recipients in Enveloped-Data message.
 * 
 *
 */
public class EnvelopedDataRecipientsInfoTableModel implements TableModel {

	/**
	 * Must stay above columnNames: field initializers run in order, and columnNames reads this
	 * bundle.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); //NOI18N
	private List<EncryptedDataRecipientInfo> recipients;
	
	private final String [] columnNames = new String[]{
			bundle.getString("Podmiot")};
	private EventListenerList eventListenerList = new EventListenerList();
	
	/**
	 * A null recipient list reads as an empty table.
	 */
	public int getRowCount() {
		if (recipients == null) {
			return 0;
		} else {
			return recipients.size();
		}
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	/**
	 * Samples row 0. Every value in column 0 is a String, and with no rows this falls back to
	 * Object.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		if (getRowCount() > 0) {
			return getValueAt(0, columnIndex).getClass();
		}
		return Object.class;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * rowIndex must be below getRowCount(). A recipient without a certificate shows a localized
	 * error text instead of a subject name.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		EncryptedDataRecipientInfo recipientInto = getRecipientInfoAt(rowIndex);
		X509Certificate cert = recipientInto.getX509Certificate(); 
		if (cert != null) {
			switch (columnIndex) {
				case 0 :
					return CertificateInfoUtil.getSubjectFriendlyName(cert);
			}
		} else {
			switch (columnIndex) {
				case 0 : return bundle.getString("EnvelopedDataRecipientsInfoTableModel.noRecipientCertificateError");
			}
		}
		return "";
	}

	/**
	 * No-op, matching isCellEditable, which always returns false.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		
	}

	/**
	 * Sets recipients' info for which table should display.
	 * 
	 * @param recipientsInfo Recipients info for which table should display.
	 */
	public void setRecipientsInfo(Collection<EncryptedDataRecipientInfo> recipientsInfo) {
		if (recipientsInfo == null) {
			this.recipients = null;
		} else {
			// Copied, so later changes to the caller's collection do not alter the table without
			// an event. Null empties the table.
			this.recipients = new ArrayList<EncryptedDataRecipientInfo>(recipientsInfo);
		}
		fireDataChanged();
	}
	
	/**
	 * Returns recipients' info that table displays.
	 * 
	 * @return Recipients' info that table displays.
	 */
	public Collection<EncryptedDataRecipientInfo> getRecipientsInfo() {
		// Returns the internal list itself, or null. Changes made through it reach listeners only
		// after fireDataChanged.
		return this.recipients;
	}
	
	/**
	 * @param rowIndex Index of recipient info row that is to be returned.
	 * @return Returns recipient info for <b>rowIndex</b> row.
	 */
	public EncryptedDataRecipientInfo getRecipientInfoAt(int rowIndex) {
		return recipients.get(rowIndex);
	}
	
	public void fireDataChanged() {
		// A source-only event tells listeners that all rows may have changed.
		TableModelEvent e = new TableModelEvent(this);
		TableModelListener [] listeners = eventListenerList.getListeners(TableModelListener.class);
		for (TableModelListener l : listeners) {
			l.tableChanged(e);
		}
	}
	
	public void addTableModelListener(TableModelListener l) {
		eventListenerList.add(TableModelListener.class, l);
	}

	public void removeTableModelListener(TableModelListener l) {
		eventListenerList.remove(TableModelListener.class, l);
	}
	
}
