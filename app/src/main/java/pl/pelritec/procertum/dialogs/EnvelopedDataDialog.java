/*
 * Shows an enveloped-data file and its recipients in a dialog, either modal or modeless. All of
 * the content lives in an embedded EnvelopedDataPanel, and the dialog only adds an OK button, the
 * window setup and thin forwarding accessors. Each constructor builds the form, binds Escape to
 * fire a window-closing event and makes the OK button the root pane's default button. The
 * file-taking constructors then hand the file to the panel. The OK button and Escape both go
 * through SwingUtilities.fireWindowClosingEvent, so each way of closing sends the same closing
 * event. main registers security providers before opening the dialog on a test file.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

/**
 * 
 * A class representing Enveloped-Data Dialog. It presents enveloped data and information about its recipients.
 * 
 */
public class EnvelopedDataDialog extends javax.swing.JDialog{

	static {
		// Static initializers run in source order, so this property is already set when the logger
		// field below asks LoggerFactory for a logger.
		System.setProperty("log4j.configuration", "log4j.properties");
	}

	private static final Logger log = LoggerFactory.getLogger(EnvelopedDataDialog.class);

	
    private static final long serialVersionUID = -8823602318318719782L;

	/** Creates new form EnvelopedDataDialog */
    public EnvelopedDataDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // initComponents must run first because closeButton stays null until it does, and
        // setDefaultButton would otherwise receive null.
        initComponents();
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
        getRootPane().setDefaultButton(closeButton);
    }
    
    /** Creates new form EnvelopedDataDialog */
    public EnvelopedDataDialog(Frame parent, boolean modal, File encryptedData) throws IOException, PKIException{
        // Chaining to the two-argument constructor creates the panel before the file is forwarded
        // to it. Load failures from the panel propagate as IOException or PKIException.
        this(parent, modal);
        this.setEncryptedData(encryptedData);
    }

    /** Creates new form EnvelopedDataDialog */
    public EnvelopedDataDialog(java.awt.Dialog parent, boolean modal) {
        // Same setup as the Frame-owner constructor; only the owner type differs.
        super(parent, modal);
        initComponents();
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
        getRootPane().setDefaultButton(closeButton);
    }
    
    /** Creates new form EnvelopedDataDialog */
    public EnvelopedDataDialog(Dialog parent, boolean modal, File encryptedData) throws IOException, PKIException{
        this(parent, modal);
        this.setEncryptedData(encryptedData);
    }
    
    /**
     * Only forwards the file; reading and parsing it, and any exception, come from the panel.
     */
    public void setEncryptedData(File encryptedData) throws IOException, PKIException {
    	envelopedDataPanel1.setEncryptedData(encryptedData);
    }
    
    /**
     * Returns whatever file the panel currently holds; it is null if no file has been set.
     */
    public File getEncryptedData() {
    	return envelopedDataPanel1.getEncryptedData();
    }
        
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
    	closeButton = new JButton();
    	envelopedDataPanel1 = new EnvelopedDataPanel();
    	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    	// getString throws MissingResourceException if the title or OK key is absent for the
    	// resolved locale.
    	ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    	setTitle(bundle.getString("EnvelopedDataDialog.title"));
    	setName("Form");
    	getContentPane().setLayout(new GridBagLayout());
    	closeButton.setText(bundle.getString("OK"));
    	// The button is 23 pixels high, with a width between 75 and 100 pixels.
    	closeButton.setMaximumSize(new Dimension(100, 23));
    	closeButton.setMinimumSize(new Dimension(75, 23));
    	closeButton.setName("closeButton");
    	closeButton.setPreferredSize(new Dimension(75, 23));
    	closeButton.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent evt){
    			closeButtonActionPerformed(evt);
    		}
    	});
    	GridBagConstraints gridBagConstraints3;
    	// The button goes in row 1, anchored EAST so it sits right-aligned below the panel. The
    	// top inset is 0 because the panel's bottom inset of 10 already supplies the gap.
    	gridBagConstraints3 = new GridBagConstraints();
    	gridBagConstraints3.gridx = 0;
    	gridBagConstraints3.gridy = 1;
    	gridBagConstraints3.anchor = GridBagConstraints.EAST;
    	gridBagConstraints3.insets = new Insets(0, 10, 10, 10);
    	getContentPane().add(closeButton, gridBagConstraints3);    	
    	envelopedDataPanel1.setMinimumSize(new Dimension(400, 450));
    	envelopedDataPanel1.setName("envelopedDataPanel1");
    	envelopedDataPanel1.setPreferredSize(new Dimension(400, 450));
    	// A fresh constraints object keeps the button's gridy and anchor from carrying over. The
    	// panel takes fill BOTH and all the weight, so it absorbs any extra space on resize.
    	gridBagConstraints3 = new GridBagConstraints();
    	gridBagConstraints3.fill = GridBagConstraints.BOTH;
    	gridBagConstraints3.weightx = 1.0;
    	gridBagConstraints3.weighty = 1.0;
    	gridBagConstraints3.insets = new Insets(10, 10, 10, 10);
    	getContentPane().add(envelopedDataPanel1, gridBagConstraints3);
    	// pack sizes the window from preferred sizes: the 400x450 panel plus its 10-pixel insets,
    	// plus the 23-pixel-high button row.
    	pack();
    }//GEN-END:initComponents
    
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Routing through a closing event, rather than calling dispose directly, gives the button
        // the same handling as Escape and the title-bar close.
        SwingUtilities.fireWindowClosingEvent(this);
    }    

    
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Swing components are created on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
            	try {
            		// Positions are 1-based, so IAIK ranks second in provider preference. If a
            		// provider with the same name is already installed, insertProviderAt leaves
            		// the list unchanged and returns -1.
            		Security.insertProviderAt(new IAIK(), 2);

            		// Install IAIK's XSecProvider right after the IAIK provider.
            		Security.insertProviderAt(new XSecProvider(), 3);
            		
            		// The look and feel is set before the dialog exists so that its components are
            		// created with it.
            		javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            		File encryptedData = new File("D:\\Prj\\API\\_API\\test\\src\\pl\\pelritec\\procertum\\unixmlenc\\test\\resources\\jpg_RSA_C_1024AES_128.xml");
                    // The (Frame) cast selects the Frame-owner overload, because a bare null would
                    // be ambiguous between the Frame and Dialog constructors.
                    EnvelopedDataDialog dialog = new EnvelopedDataDialog((Frame) null, true, encryptedData);
                    
		            dialog.setLocationRelativeTo(null);
		            // The dialog is modal, so this call blocks until it is closed.
		            dialog.setVisible(true);
    			} 
            	catch (Exception ex) {
            		// Every failure lands here with an empty message, including provider,
            		// look-and-feel and file-loading errors.
            		log.error("", ex);
                }
                
            }
        });
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private pl.pelritec.procertum.dialogs.EnvelopedDataPanel envelopedDataPanel1;
    // End of variables declaration//GEN-END:variables
    
}
