package pl.pelritec.procertum.dialogs;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;

import javax.swing.JDialog;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

/**
 * This class implements the <code>JDialog</code> that shows the details of the signed document.
 * 
 * @see JDialog
 */
public class SignatureDialog extends javax.swing.JDialog 
{
  private static final Logger log = LoggerFactory.getLogger(SignatureDialog.class); 
	
  // this block sets the log4j config file if not set yet
  static
  {
      // Runs once, when the class loads, before any dialog is built. The property is set only when
      // absent, so a value given at start-up is kept.
      if (System.getProperty("log4j.configuration", null)==null) System.setProperty("log4j.configuration","log4j.properties");
  }

	/** Creates new <code>SignatureDialog</code> from given <code>sigStream</code>.
	 * @param sigStream <code>InputStream</code> corresponding to the signature (<code>InputStream</code> allows us to use
	 * both <code>FileInputStream</code> and <code>ByteArrayInputStream</code>).
	 */
	public SignatureDialog(InputStream sigStream) 
  {
		// -1 is passed as type; the constructors shown never read type.
		this((Frame) null, sigStream, -1);
	}

	/** Deprecated, don't use the <code>type</code> parameter; it is ignored. Use the <code>sigStream</code> constructor instead.
	 * Creates new <code>SignatureDialog</code> from given <code>sigStream</code>.
	 * @param sigStream <code>InputStream</code> corresponding to the signature (<code>InputStream</code> allows us to use
	 * both <code>FileInputStream</code> and <code>ByteArrayInputStream</code>).
	 * @param type Unused signature type.
	 */
  @Deprecated
	public SignatureDialog(InputStream sigStream, int type)
  {
		this((Frame) null, sigStream, type);
	}

	/** Creates new <code>SignatureDialog</code> from given <code>sigStream</code>.
	 * @param parent The <code>parent</code> parameter is the parent <code>Frame</code>.
	 * @param sigStream <code>InputStream</code> corresponding to the signature (<code>InputStream</code> allows us to use
	 * both <code>FileInputStream</code> and <code>ByteArrayInputStream</code>).
	 */
	public SignatureDialog(Frame parent, InputStream sigStream) 
  {
		this(parent, sigStream, -1);
	}

	/** Deprecated, don't use the <code>type</code> parameter; it is ignored. Use the <code>sigStream</code> constructor instead.
	 * Creates new <code>SignatureDialog</code> from given <code>sigStream</code>.
	 * @param parent The <code>parent</code> parameter is the parent <code>Frame</code>.
	 * @param sigStream <code>InputStream</code> corresponding to the signature (<code>InputStream</code> allows us to use
	 * both <code>FileInputStream</code> and <code>ByteArrayInputStream</code>).
	 * @param type Unused signature type.
	 */
  @Deprecated
	public SignatureDialog(Frame parent, InputStream sigStream, int type) 
  {
		// Modal. initComponents must run first because it creates mainPanel. If SignaturePanel
		// fails with IOException or PKIException, the error is logged and thrown on as an
		// IllegalArgumentException, so no empty dialog is left to show.
		super(parent, true);
    initComponents();
    try
		{
      panelSignature = new SignaturePanel(sigStream);
      mainPanel.add(panelSignature);		} 
    catch (IOException ex)
		{
      log.error("",ex);
      throw new IllegalArgumentException(ex);
		} 
    catch (PKIException ex) 
    {
      log.error("",ex);
      throw new IllegalArgumentException(ex);
    }
    // Escape handling differs from the Dialog-parent constructor, which installs
    // installFireWindowClosingEventOnEscapeKeyAction instead.
    SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);
    // Packs again, because initComponents packed before the signature panel was added.
    pack();
	}

	/** Creates new <code>SignatureDialog</code> from given <code>sigStream</code>.
	 * @param parent The <code>parent</code> parameter is the parent <code>Dialog</code>.
	 * @param sigStream <code>InputStream</code> corresponding to the signature (<code>InputStream</code> allows us to use
	 * both <code>FileInputStream</code> and <code>ByteArrayInputStream</code>).
	 */
	public SignatureDialog(Dialog parent, InputStream sigStream) 
  {
		this(parent, sigStream, -1);
	}

	/** Deprecated, don't use the <code>type</code> parameter; it is ignored. Use the <code>sigStream</code> constructor instead.
	 * Creates new <code>SignatureDialog</code> from given <code>sigStream</code>.
	 * @param parent The <code>parent</code> parameter is the parent <code>Dialog</code>.
	 * @param sigStream <code>InputStream</code> corresponding to the signature (<code>InputStream</code> allows us to use
	 * both <code>FileInputStream</code> and <code>ByteArrayInputStream</code>).
	 * @param type Unused signature type.
	 */
  @Deprecated
	public SignatureDialog(Dialog parent, InputStream sigStream, int type) 
  {
		super(parent, true);
    initComponents();
    try
		{
     	panelSignature = new SignaturePanel(sigStream);
      mainPanel.add(panelSignature);
		} 
    catch(IOException ex)
		{
      log.error("",ex);
      throw new IllegalArgumentException(ex);
		}   
    catch (PKIException ex)
    {
      log.error("",ex);
      throw new IllegalArgumentException(ex);
    }
    // Escape handling differs from the Frame-parent constructor, which installs
    // installDisposeWindowOnEscapeKeyAction.
    SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
    pack();    
	}

	/** Shows/hides the <code>verifyIntegrityButton</code> button.
	 * @param visible Flag informing whether the button should be visible or not.
	 */
	public void setVerifyIntegrityButtonVisible(boolean visible) 
  {
		panelSignature.setVerifyIntegrityButtonVisible(visible);
	}

  private void initComponents() {//GEN-BEGIN:initComponents
    java.awt.GridBagConstraints gridBagConstraints;

    mainPanel = new javax.swing.JPanel();
    closeButton = new javax.swing.JButton();

    // Closing releases only this dialog. SignatureFrame uses EXIT_ON_CLOSE instead.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    setTitle(bundle.getString("signedData"));
    getContentPane().setLayout(new java.awt.GridBagLayout());

    // Equal minimum and preferred sizes make pack() start the panel at 450x500.
    mainPanel.setMinimumSize(new java.awt.Dimension(450, 500));
    mainPanel.setPreferredSize(new java.awt.Dimension(450, 500));
    mainPanel.setLayout(new java.awt.BorderLayout());

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    // Only the panel has weighty, so extra height goes to it and the button row keeps its 23-pixel
    // height.
    gridBagConstraints.weighty = 1.0;
    // The panel's bottom inset of 5 plus the button's top inset of 5 give a 10-pixel gap between
    // them, matching the 10-pixel outer margins.
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
    getContentPane().add(mainPanel, gridBagConstraints);

    closeButton.setText(bundle.getString("OK"));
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
    // The default fill is NONE, so the button keeps its 75x23 preferred size, and EAST pins it to
    // the right edge.
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
    getContentPane().add(closeButton, gridBagConstraints);

    pack();
  }//GEN-END:initComponents

  private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
    SwingUtilities.fireWindowClosingEvent(this);
  }//GEN-LAST:event_closeButtonActionPerformed

	/** Sets the <code>signedDocumentFileName</code> property for the <code>SignaturePanel</code> object. */
  public void setSignedDocumentFileName(String filename)
	{
		panelSignature.setSignedDocumentFileName(filename);
	}

  public static void main(String ... args) {
    // Set System L&F
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      // Inserting at 2, then 3, then 4 ranks the three providers in this order, directly after
      // whichever provider is first. A provider already installed is not moved: insertProviderAt
      // returns -1.
      Security.insertProviderAt(new CryptoAPIProvider(), 2);
      Security.insertProviderAt(new IAIK(), 3);
      Security.insertProviderAt(new XSecProvider(), 4);
      // The path is relative to the working directory, so it resolves only when run from the
      // project root.
      SignatureDialog dlg = new SignatureDialog(new FileInputStream("src/test/java/pl/pelritec/procertum/unixades/test/data/GetContentTest/1/build.xml.xades"));
      dlg.setLocationRelativeTo(null);
      // setVisible blocks here until the modal dialog closes.
      dlg.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Runs after the dialog closes, and also after an exception, because the return in
			// catch still passes through finally.
			System.exit(0);
		}
	}
  
  public void setSignedDocument(byte[] signedDocument)
  {
    panelSignature.setSignedDocument(signedDocument);
  }

  public boolean isSignAndCertInfoTextAreaVisible()
  {
    return panelSignature.isSignAndCertInfoTextAreaVisible();
  }
  
  public void setSignAndCertInfoTextAreaVisible(boolean signAndCertInfoTextAreaVisible)
  {
    panelSignature.setSignAndCertInfoTextAreaVisible(signAndCertInfoTextAreaVisible);
  }


  /**
   * Set only when the constructor builds SignaturePanel without an exception; otherwise it stays
   * null.
   */
  private SignaturePanel panelSignature; 
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton closeButton;
  private javax.swing.JPanel mainPanel;
  // End of variables declaration//GEN-END:variables

  public void setSignedDocumentsDir(File dir) 
  {
    panelSignature.setSignedDocumentsDir(dir);
  }

  /** Ustawia w panelu podpisu typ podpisu PAdES dla weryfikowanego dokumentu.
   */
  public void setSignatureTypePades()
  {
    panelSignature.setSigTypePades();
  }
}
