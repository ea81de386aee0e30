/*
 * Shows an enveloped-data file and its recipients in a top-level frame that uses the same
 * EnvelopedDataPanel as the dialog variant. Closing this frame ends the process. Construction
 * builds the form, binds Escape to a window-closing event and makes the OK button the default
 * button. The file-taking constructor then forwards the file to the panel. The accessors only
 * delegate to the panel, and main opens the frame on a test file after registering security
 * providers.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ResourceBundle;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class EnvelopedDataFrame extends javax.swing.JFrame {

	private static final long serialVersionUID = -5012004937193371324L;
	/** Creates new form EnvelopedDataFrame */
    public EnvelopedDataFrame() {
        // closeButton is created inside initComponents, so it must run before setDefaultButton.
        initComponents();
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
        this.getRootPane().setDefaultButton(closeButton);
    }

    public EnvelopedDataFrame(File encryptedData) throws IOException, PKIException{
    	// this() builds the panel before the file is passed to it, and exceptions from loading
    	// propagate to the caller.
    	this();
        this.setEncryptedData(encryptedData);
    }
    
    public void setEncryptedData(File encryptedData) throws IOException, PKIException {
    	this.envelopedDataPanel1.setEncryptedData(encryptedData);
    }
    
    public File getEncryptedData() {
    	return envelopedDataPanel1.getEncryptedData();
    }
    	
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
      envelopedDataPanel1 = new pl.pelritec.procertum.dialogs.EnvelopedDataPanel();
      closeButton = new javax.swing.JButton();

      // With EXIT_ON_CLOSE, handling a closing event calls System.exit. Closing by OK, Escape or
      // the title bar therefore ends the whole process, not just this window.
      setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
      ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); // NOI18N
      // Reuses the dialog's title key, so both variants show the same title.
      setTitle(bundle.getString("EnvelopedDataDialog.title")); // NOI18N
      getContentPane().setLayout(new java.awt.GridBagLayout());

      envelopedDataPanel1.setMinimumSize(new java.awt.Dimension(400, 450));
      envelopedDataPanel1.setPreferredSize(new java.awt.Dimension(400, 450));
      java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      // The bottom inset of 5 and the button's top inset of 5 together leave a 10-pixel gap
      // between panel and button.
      gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
      getContentPane().add(envelopedDataPanel1, gridBagConstraints);

      closeButton.setText(bundle.getString("OK")); // NOI18N
      closeButton.setMaximumSize(new java.awt.Dimension(100, 23));
      closeButton.setMinimumSize(new java.awt.Dimension(75, 23));
      closeButton.setPreferredSize(new java.awt.Dimension(75, 23));
      closeButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              closeButtonActionPerformed(evt);
          }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
      // Unlike in the dialog, the button gets a horizontal weight. Together with anchor EAST, this
      // keeps it pinned to the right edge as the frame widens.
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
      getContentPane().add(closeButton, gridBagConstraints);

      pack();
    }//GEN-END:initComponents
    
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Goes through the closing event, so the EXIT_ON_CLOSE handling applies here too.
        SwingUtilities.fireWindowClosingEvent(this);
    }    

    
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
            	try {
            		// Same provider order as in the dialog's launcher: IAIK ranks second and
            		// XSecProvider third.
            		Security.insertProviderAt(new IAIK(), 2);

            		// Install IAIK's XSecProvider right after the IAIK provider.
            		Security.insertProviderAt(new XSecProvider(), 3);
            		
            		javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            		File encryptedData = new File("D:\\Prj\\API\\_API\\test\\src\\pl\\pelritec\\procertum\\unixmlenc\\test\\resources\\jpg_RSA_C_1024AES_128.xml");
                    EnvelopedDataFrame frame = new EnvelopedDataFrame(encryptedData);
                    
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
    			} 
            	catch (Exception ex) {
            		// Failures, including file-loading errors, are printed to standard error and
            		// the frame is never shown.
            		ex.printStackTrace();
                }
            }
        });
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private pl.pelritec.procertum.dialogs.EnvelopedDataPanel envelopedDataPanel1;
    // End of variables declaration//GEN-END:variables
    
}
