/*
 * Shows certificate policy qualifier text in a read-only, word-wrapped text area, with a Close
 * button and a More-info button. The constructor stores the owner, text and link, builds the
 * components, and substitutes a localized placeholder when the text is empty. Close hides the
 * owner, which must be a JDialog. More info opens the stored link in a browser and only logs a
 * malformed or null link. info must not be null, because its length is read in the constructor.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;

public class PolicyQualifierInfoPanel extends JPanel{

	private static final long serialVersionUID = 6621965899613106967L;
	 private Component parent;
     private String link;
     private String info;
     private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); //NOI18N


	private static final Logger log = LoggerFactory.getLogger(PolicyQualifierInfoPanel.class);
	 
	    public PolicyQualifierInfoPanel(Component parent,String info, String link) {
	        this.parent = parent;
	        this.link = link;
	        this.info = info;
	        initComponents();
	        // The check runs after initComponents has already put the original text into InfoArea,
	        // so the placeholder must be written to the area explicitly.
	        if(this.info.length() == 0){
	        	this.info = bundle.getString("noPQInfo");
	        	InfoArea.setText(this.info);
	        }
	    }
	    
	    
	    /** Initializes the components of the panel. */
	    private void initComponents() {
	    	jScrollPane1 = new JScrollPane();
	        InfoArea = new JTextArea();
	        close = new JButton();
	        moreInfo = new JButton();

	        InfoArea.setColumns(20);
	        InfoArea.setEditable(false);
	        // Style 0 is Font.PLAIN, at 12 points.
	        InfoArea.setFont(new Font("Arial", 0, 12));
	        InfoArea.setLineWrap(true);
	        InfoArea.setRows(5);
	        InfoArea.setText(info);
	        InfoArea.setWrapStyleWord(true);
	        // A non-focusable area lets keyboard focus move straight between the two buttons.
	        InfoArea.setFocusable(false);
	        jScrollPane1.setViewportView(InfoArea);
	        // This local bundle shadows the field of the same name and loads the same resource.
	        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	        close.setText(bundle.getString("Zamknij"));
	        close.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent evt){
	        		closeWindow(evt);
	        	}
	        });
	        
	        moreInfo.setText(bundle.getString("Wi\u0119cej informacji"));
	        moreInfo.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent evt){
	        		openPage(evt);
	        	}
	        });

	        GroupLayout layout = new GroupLayout(this);
	        this.setLayout(layout);
	        // The scroll pane stretches horizontally from a preferred width of 380. Close and More
	        // info sit together at the trailing edge, with the related-component gap between them.
	        layout.setHorizontalGroup(
	          layout.createParallelGroup(GroupLayout.LEADING)
	            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
	              .addContainerGap()
	              .add(layout.createParallelGroup(GroupLayout.TRAILING)
	                .add(GroupLayout.LEADING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
	                .add(layout.createSequentialGroup()
	                  .add(close)
	                  .addPreferredGap(LayoutStyle.RELATED)
	                  .add(moreInfo)))
	              .addContainerGap())
	        );
	        // The text area starts at 272 pixels high and takes all extra vertical space. Both
	        // buttons are fixed at 23 pixels and aligned on their baseline.
	        layout.setVerticalGroup(
	          layout.createParallelGroup(GroupLayout.LEADING)
	            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
	              .addContainerGap()
	              .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
	              .addPreferredGap(LayoutStyle.RELATED)
	              .add(layout.createParallelGroup(GroupLayout.BASELINE)
	                .add(moreInfo, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
	                .add(close, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
	              .addContainerGap())
	        );
	    }

	    private void openPage(ActionEvent evt){
	    	try {
				// new URL throws for a null or malformed link. The exception is only logged, so
				// the click gives the user no feedback.
				SystemUtils.launchBrowser(new URL(link));
			} catch (Exception ex) {
				log.error("", ex);
			}
	    }
	    
	    /**
	     * Hides the owner without disposing it, so it can be shown again. A parent that is not a
	     * JDialog makes the cast throw ClassCastException.
	     */
	    private void closeWindow(ActionEvent evt){
	    	((JDialog)parent).setVisible(false);
	    }
	    
	    // Variables declaration - do not modify
	    private JScrollPane jScrollPane1;
	    private JTextArea InfoArea;
	    private JButton close;
	    private JButton moreInfo;
	    // End of variables declaration
}
