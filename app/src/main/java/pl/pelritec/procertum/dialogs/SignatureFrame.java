/*
 * Top-level window that shows a signature, read from a stream, inside a SignaturePanel with an OK
 * button below it. The constructor builds the layout first, then creates the panel from the stream
 * and puts it in the center of mainPanel. A failure there is logged and rethrown as
 * IllegalArgumentException. The public setters pass settings on to the panel and do nothing while
 * it is null. The default close operation exits the JVM.
 */
package pl.pelritec.procertum.dialogs;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class SignatureFrame extends JFrame {

    private static final long serialVersionUID = -2033978331860368671L;
    private final Logger log = LoggerFactory.getLogger(SignatureFrame.class);
    private SignaturePanel signaturePanel;

    // this block sets the log4j config file if not set yet
    static {
        // Sets log4j.configuration only when no value exists yet, so a value set earlier wins;
        // this runs once, when the class loads.
        if (System.getProperty("log4j.configuration", null) == null) {
            System.setProperty("log4j.configuration", "log4j.properties");
        }
    }

    /**
     * Creates new form SignatureFrame
     */
    public SignatureFrame(InputStream signatureStream) {
        // mainPanel is created in initComponents, so that call must come before the panel is
        // added. If SignaturePanel fails with IOException or PKIException, the error is logged
        // and thrown on as an IllegalArgumentException, so no empty frame is left to show.
        initComponents();
        try {
            // Creating the panel reads the stream. Both checked failures become an unchecked
            // IllegalArgumentException after logging, so callers need not declare them.
            signaturePanel = new SignaturePanel(signatureStream);
            mainPanel.add(signaturePanel, BorderLayout.CENTER);
        } catch (IOException ex) {
            log.error("", ex);
            throw new IllegalArgumentException(ex);
        } catch (PKIException ex) {
            log.error("", ex);
            throw new IllegalArgumentException(ex);
        }
        // The Escape key action is bound after the panel is added, and pack() then sizes the frame
        // around the panel's preferred size.
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
        pack();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        mainPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();

        // Closing this frame ends the whole JVM, not just the window.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        setTitle(bundle.getString("signedData"));
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // The fixed 450x500 minimum and preferred size set the starting size of the signature area
        // when pack() runs.
        mainPanel.setMinimumSize(new java.awt.Dimension(450, 500));
        mainPanel.setPreferredSize(new java.awt.Dimension(450, 500));
        mainPanel.setLayout(new java.awt.BorderLayout());

        gridBagConstraints = new java.awt.GridBagConstraints();
        // The signature area fills row 0 and takes all extra space in both directions as the frame
        // grows.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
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
        // The OK button sits in row 1, held at the right edge of its cell.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        getContentPane().add(closeButton, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // OK does not dispose the frame here; it passes this frame to
        // SwingUtilities.fireWindowClosingEvent.
        SwingUtilities.fireWindowClosingEvent(this);
    }//GEN-LAST:event_closeButtonActionPerformed

    public void setVerifyIntegrityButtonVisible(boolean visible) {
        // The null check makes this a no-op when no panel is present; the other setters do the
        // same.
        if (signaturePanel != null) {
            signaturePanel.setVerifyIntegrityButtonVisible(visible);
        }
    }

    public void setSignedDocumentFileName(String filename) {
        if (signaturePanel != null) {
            signaturePanel.setSignedDocumentFileName(filename);
        }
    }

    public boolean isSignAndCertInfoTextAreaVisible() {
        // Returns false when there is no panel.
        return signaturePanel != null && signaturePanel.isSignAndCertInfoTextAreaVisible();
    }

    public void setSignAndCertInfoTextAreaVisible(boolean signAndCertInfoTextAreaVisible) {
        if (signaturePanel != null) {
            signaturePanel.setSignAndCertInfoTextAreaVisible(signAndCertInfoTextAreaVisible);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Runs on the event dispatch thread through invokeLater, where Swing components are
            // meant to be created.
            public void run() {
                try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		            // The providers go in at positions 2, 3 and 4, ahead of any provider already
		            // there, before the frame parses the signature.
		            Security.insertProviderAt(new CryptoAPIProvider(), 2);
		            Security.insertProviderAt(new IAIK(), 3);
		            Security.insertProviderAt(new XSecProvider(), 4);
		            final SignatureFrame frame = new SignatureFrame(new FileInputStream("C:/Users/exampleuser/Desktop/A.txt.xadeS"));
		            frame.setVerifyIntegrityButtonVisible(true);
		            frame.setVisible(true);
				} catch (Exception e) {
					// Any failure, such as a missing file or an IllegalArgumentException from the
					// constructor, is only printed, and no frame appears.
					e.printStackTrace();
				}

            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel mainPanel;
    // End of variables declaration//GEN-END:variables

    public void setSignedDocumentsDir(File dir) {
        if (signaturePanel != null) {
            signaturePanel.setSignedDocumentsDir(dir);
        }
    }
}
