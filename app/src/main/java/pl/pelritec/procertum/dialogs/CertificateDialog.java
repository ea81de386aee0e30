/*
 * Shows one X.509 certificate's details in a modal-less dialog window. Each constructor runs
 * initComponents to build the fixed layout (a content panel above a right-aligned OK button), then
 * puts a CertificatePanel built from the certificate in the centre of mainPanel, binds Escape to a
 * window-closing event and packs again. The OK button and Escape both close the window through
 * SwingUtilities.fireWindowClosingEvent rather than disposing it directly. main is a standalone
 * launcher for viewing one certificate file.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * Okno dialogowe szczegółowych danych certyfikatu.
 */
public class CertificateDialog extends JDialog {
	private JButton closeButton;
	private JPanel mainPanel;

	/**
	 * Creates new form CertificateDialog
	 */
	public CertificateDialog(X509Certificate cert) throws CertificateException  {
		// Casting null to Frame selects the Frame overload; an uncast null would match both the
		// Frame and the Dialog constructor and not compile.
		this((Frame)null, cert);
	}

	/** Creates new form CertificateDialog */
	public CertificateDialog(Frame parent, X509Certificate cert) throws CertificateException {
		super(parent);
		// initComponents must run first because it creates mainPanel; adding the certificate panel
		// before it would fail on a null panel.
		initComponents();
		// A CertificateException from building the panel propagates out of the constructor, so no
		// dialog is returned.
		CertificatePanel certPanel = new CertificatePanel(cert);
		mainPanel.add(certPanel, BorderLayout.CENTER);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
		// Packs a second time because the certificate panel was added after initComponents' own
		// pack.
		pack();
	}

	/** Creates new form CertificateDialog */
	public CertificateDialog(Dialog parent, X509Certificate cert) throws CertificateException  {
		super(parent);
		initComponents();
		CertificatePanel certPanel = new CertificatePanel(cert);
		mainPanel.add(certPanel, BorderLayout.CENTER);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
		pack();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		mainPanel = new JPanel();
		closeButton = new JButton();
		GridBagConstraints gridBagConstraints;
		// DISPOSE_ON_CLOSE releases only this dialog, so the application keeps running after it
		// closes.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Labels use the default locale; a missing "Certyfikat" or "OK" key throws
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(bundle.getString("Certyfikat"));
		getContentPane().setLayout(new GridBagLayout());
		mainPanel.setMinimumSize(new Dimension(400, 450));
		// The fixed 400x450 preferred size is what pack uses for the content area, whatever the
		// certificate panel would ask for.
		mainPanel.setPreferredSize(new Dimension(400, 450));
		mainPanel.setLayout(new BorderLayout());
		gridBagConstraints = new GridBagConstraints();
		// fill BOTH with weights of 1 lets the content panel absorb all extra space when the
		// window is resized.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(mainPanel, gridBagConstraints);
		closeButton.setText(bundle.getString("OK"));
		closeButton.setMaximumSize(new Dimension(100, 23));
		closeButton.setMinimumSize(new Dimension(75, 23));
		closeButton.setPreferredSize(new Dimension(75, 23));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		// With no fill, the button keeps its 75x23 preferred size; weightx 1 plus the EAST anchor
		// pins it to the right edge of row 1.
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(closeButton, gridBagConstraints);
		pack();
	}

	private void closeButtonActionPerformed(ActionEvent evt) {
		SwingUtilities.fireWindowClosingEvent(this);
	}

	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					// Opens a certificate by a path relative to the working directory, so this
					// launcher only works when started from the module root; any failure is
					// printed.
					new CertificateDialog(CertificateUtils.openCertificate("src/test/resources/certs/testuser_kwalifikowany_wazny_3.cer")).setVisible(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
