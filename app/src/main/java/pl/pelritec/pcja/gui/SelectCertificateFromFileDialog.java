/*
 * Lets the user choose a recipient certificate from a file and hands it back wrapped in a
 * CertificateEntry. The browse button parses the chosen file as an X.509 certificate, shows its
 * path and subject, and enables OK only after parsing succeeds. OK wraps the loaded certificate
 * and closes the dialog. Cancel or closing the window just disposes it. A caller shows the dialog,
 * which is modal when constructed so, and then reads getCertificateEntry, where null means nothing
 * was confirmed.
 */
package pl.pelritec.pcja.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.swing.Dialogs;

/**
 * Wybor certyfikatu odbiorcy z pliku (DER albo PEM).
 */
public class SelectCertificateFromFileDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(SelectCertificateFromFileDialog.class);
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N

    private JPanel contentPanel;
    private JLabel fileLabel;
    private JTextField fileField;
    private JButton browseButton;
    private JLabel subjectLabel;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Holds the last certificate parsed successfully. It is reset to null whenever a later load
     * fails, and it is read only by the OK handler.
     */
    private X509Certificate certificate;
    /**
     * Assigned only in the OK handler, so it stays null after cancel or a window close.
     */
    private CertificateEntry certificateEntry;

    public SelectCertificateFromFileDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Enter presses OK, but OK is disabled until a certificate has loaded, so before that
        // Enter does nothing.
        getRootPane().setDefaultButton(okButton);
    }

    private void initComponents() {
        contentPanel = new JPanel();
        fileLabel = new JLabel();
        fileField = new JTextField();
        browseButton = new JButton();
        subjectLabel = new JLabel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // Disposing on close bypasses the OK handler, so the result remains null, just as with
        // cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("SelectCertificateFromFileDialog.title")); // NOI18N

        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        contentPanel.setLayout(new GridBagLayout());

        fileLabel.setLabelFor(fileField);
        fileLabel.setText(bundle.getString("SelectCertificateFromFileDialog.fileLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        contentPanel.add(fileLabel, gridBagConstraints);

        // The path is read-only here. Only the browse handler fills it, and only after the file
        // has parsed as a certificate.
        fileField.setEditable(false);
        fileField.setColumns(30);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        contentPanel.add(fileField, gridBagConstraints);

        browseButton.setText(bundle.getString("SelectCertificateFromFileDialog.browseButton.text")); // NOI18N
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBrowseButtonClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        contentPanel.add(browseButton, gridBagConstraints);

        // A single space gives the label a text height, so pack() reserves the subject row before
        // any certificate is shown.
        subjectLabel.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(subjectLabel, gridBagConstraints);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        okButton.setText(bundle.getString("SelectCertificateFromFileDialog.okButton.text")); // NOI18N
        // Enabled only by a successful load and disabled again by a failed one, so OK cannot be
        // pressed while no certificate is held.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOkButtonClicked(evt);
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("SelectCertificateFromFileDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }

    private void onBrowseButtonClicked(ActionEvent evt) {
        File file = Dialogs.getInstance().showSelectFileDialog();
        // A null result from the file chooser means the user backed out. The earlier selection and
        // the button state are left as they were.
        if (file == null) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The standard X.509 factory accepts both binary DER and Base64 PEM input and reads
            // the first certificate in the stream.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            fileField.setText(file.getPath());
            subjectLabel.setText(certificate.getSubjectX500Principal().getName());
            okButton.setEnabled(true);
        } catch (Exception ex) {
            logger.error("Błąd podczas wczytywania certyfikatu z pliku", ex);
            certificate = null;
            okButton.setEnabled(false);
            Dialogs.getInstance().showErrorDialog(bundle.getString("SelectCertificateFromFileDialog.loadError"), ex);
        } finally {
            // Runs on every path. closeQuietly tolerates null, which in stays when the
            // FileInputStream constructor throws.
            IOUtils.closeQuietly(in);
        }
    }

    private void onOkButtonClicked(ActionEvent evt) {
        // The certificate here is the one loaded by the last successful browse, and the second
        // constructor argument is passed as null.
        certificateEntry = new CertificateEntry(certificate, null);
        dispose();
    }

    /** Wybrany certyfikat albo null, gdy uzytkownik zrezygnowal. */
    public CertificateEntry getCertificateEntry() {
        // Null until OK has been pressed.
        return certificateEntry;
    }
}
