/*
 * Shows one X.509 certificate's details in a top-level window whose closing ends the application.
 * The constructor runs initComponents to build the layout (a content panel above a right-aligned
 * OK button), then adds a CertificatePanel for the certificate, binds Escape to a window-closing
 * event and packs again. The OK button and Escape both close through
 * SwingUtilities.fireWindowClosingEvent. main launches it for one certificate file.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

public class CertificateFrame extends JFrame {

	private static final long serialVersionUID = 2462085822762476499L;
	/**
	 * Holds the panel added in the constructor; nothing else in this class reads it.
	 */
	private CertificatePanel certificatePanel;

	/** Creates new form CertificateFrame */
	public CertificateFrame(X509Certificate cert) throws CertificateException {
		// Must precede the panel insertion because initComponents creates mainPanel.
		initComponents();
		certificatePanel = new CertificatePanel(cert);
		mainPanel.add(certificatePanel, BorderLayout.CENTER);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
		// Second pack accounts for the certificate panel added after initComponents packed.
		pack();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		mainPanel = new JPanel();
		closeButton = new JButton();
		GridBagConstraints gridBagConstraints;
		// EXIT_ON_CLOSE ends the JVM when this window closes, which suits a standalone viewer but
		// not a window inside a larger application.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(bundle.getString("Certyfikat"));
		getContentPane().setLayout(new GridBagLayout());
		mainPanel.setMinimumSize(new Dimension(400, 450));
		// pack sizes the content area from this 400x450 preferred size; fill BOTH below lets it
		// grow past that.
		mainPanel.setPreferredSize(new Dimension(400, 450));
		mainPanel.setLayout(new BorderLayout());
		gridBagConstraints = new GridBagConstraints();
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
		// EAST anchor and weightx 1 keep the unfilled 75x23 button at the right edge of row 1.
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
					// The relative certificate path resolves against the working directory;
					// exceptions are only printed.
					new CertificateFrame(CertificateUtils.openCertificate("src/test/resources/certs/testuser_kwalifikowany_wazny_3.cer")).setVisible(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * The Swing components are created in initComponents, so they are null until it runs.
	 */
	private JButton closeButton;
	private JPanel mainPanel;
}
