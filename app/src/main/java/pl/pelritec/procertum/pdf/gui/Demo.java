/*
 * A Swing frame for signing a PDF in place: the user opens a PDF, which is handed to a
 * SignatureAreaSelectorPanel for choosing the signature area. The user then picks a certificate
 * from the CryptoAPI "MY" store and enters a PIN. SignAction signs into a temporary file and then
 * copies that file over the original. The certificate store manager and the certificate selection
 * dialog are created lazily and reused, and the dialog is only built after the manager has
 * registered its "Windows-MY" store. Separately, an "approve.action" event from the panel copies
 * the panel's sign properties into the shared UniPDF instance, opens a PKCS#11 keystore with an
 * entered PIN and, on success, disposes the frame.
 */
package pl.pelritec.procertum.pdf.gui;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jpedal.examples.simpleviewer.utils.FileFilterer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.pdf.PDFSignProperties;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Acts as the listener for the signature panel's events and owns the Open and Sign actions, which
 * share the selected file, the progress monitor and the lazily built certificate objects.
 */
public class Demo extends JFrame implements ActionListener
{

	private static final long serialVersionUID = -8471975707899580004L;

	private Logger logger = LoggerFactory.getLogger(Demo.class);

	private SignatureAreaSelectorPanel signatureAreaPanel;
	private CertificateSelectionDialog certificateSelectionDialog;
	private JFileChooser fileChooser;
	/**
	 * Null until a file is chosen through OpenAction; SignAction checks it before doing anything
	 * else.
	 */
	private File documentFile;

	private JTextField documentPathField;
	private final Action openAction = new OpenAction();
	private final Action signAction = new SignAction();
	/**
	 * Created with range 0..10 in the constructor; SignAction raises it one step per signing
	 * stage.
	 */
	private ProgressMonitor progressMonitor;
	/**
	 * Built on first use by getCertificateStoreManager and kept afterwards, even if adding the
	 * CryptoAPI store failed.
	 */
	private UniCertificateStoreManager certificateStoreManager;

	public static void main(String[] args) throws Exception 
	{
		// Registers the CryptoAPI provider before the frame exists, so that
		// KeyStore.getInstance("CryptoAPI") in getCertificateStoreManager can resolve.
		Security.insertProviderAt(new CryptoAPIProvider(), 2);
		new Demo().setVisible(true);
	}

	/**
	 * Create the frame.
	 */
	public Demo() 
	{
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.NORTH);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 623, 499);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
		// Only column 1, the path field, has weight 1.0, so it takes all extra width; the trailing
		// Double.MIN_VALUE entry is the usual GridBagLayout filler column.
		gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		// Row 2, holding the sign button panel, takes the extra vertical space, which keeps rows 0
		// and 1 at the top.
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		{
			JLabel lblPodpisywanieDokumentuPdf = new JLabel("Podpisywanie dokumentu PDF");
			lblPodpisywanieDokumentuPdf.setFont(new Font("Arial", Font.PLAIN, 20));
			GridBagConstraints gbc_lblPodpisywanieDokumentuPdf = new GridBagConstraints();
			gbc_lblPodpisywanieDokumentuPdf.anchor = GridBagConstraints.WEST;
			gbc_lblPodpisywanieDokumentuPdf.gridwidth = 3;
			gbc_lblPodpisywanieDokumentuPdf.insets = new Insets(0, 0, 5, 5);
			gbc_lblPodpisywanieDokumentuPdf.gridx = 0;
			gbc_lblPodpisywanieDokumentuPdf.gridy = 0;
			panel.add(lblPodpisywanieDokumentuPdf, gbc_lblPodpisywanieDokumentuPdf);
		}
		{
			JLabel lblDokumentPdf = new JLabel("Dokument PDF:");
			GridBagConstraints gbc_lblDokumentPdf = new GridBagConstraints();
			gbc_lblDokumentPdf.anchor = GridBagConstraints.WEST;
			gbc_lblDokumentPdf.insets = new Insets(0, 0, 5, 5);
			gbc_lblDokumentPdf.gridx = 0;
			gbc_lblDokumentPdf.gridy = 1;
			panel.add(lblDokumentPdf, gbc_lblDokumentPdf);
		}
		{
			documentPathField = new JTextField();
			GridBagConstraints gbc_textField = new GridBagConstraints();
			gbc_textField.insets = new Insets(0, 0, 5, 5);
			gbc_textField.fill = GridBagConstraints.HORIZONTAL;
			gbc_textField.gridx = 1;
			gbc_textField.gridy = 1;
			panel.add(documentPathField, gbc_textField);
			documentPathField.setColumns(10);
		}
		{
			JButton btnNewButton = new JButton("New button");
			// setAction replaces the placeholder text with the action's NAME, "Otwórz".
			btnNewButton.setAction(openAction);
			GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
			gbc_btnNewButton.insets = new Insets(0, 0, 5, 5);
			gbc_btnNewButton.gridx = 2;
			gbc_btnNewButton.gridy = 1;
			panel.add(btnNewButton, gbc_btnNewButton);
		}
		{
			JPanel panel_1 = new JPanel();
			GridBagConstraints gbc_panel_1 = new GridBagConstraints();
			gbc_panel_1.gridwidth = 3;
			gbc_panel_1.insets = new Insets(0, 0, 0, 5);
			gbc_panel_1.fill = GridBagConstraints.BOTH;
			gbc_panel_1.gridx = 0;
			gbc_panel_1.gridy = 2;
			panel.add(panel_1, gbc_panel_1);
			panel_1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			{
				JButton btnPodpisz = new JButton("Podpisz");
				btnPodpisz.setAction(signAction);
				panel_1.add(btnPodpisz);
			}
		}
		signatureAreaPanel = new SignatureAreaSelectorPanel();
		// Routes the panel's action events to actionPerformed below, which reacts only to
		// "approve.action".
		signatureAreaPanel.addActionListeners(this);
		// Hides the panel's own document chooser, because the frame's Open button supplies the
		// document through setSelectedDocument.
		signatureAreaPanel.setSelectDocumentVisible(false);
		getContentPane().add(signatureAreaPanel, BorderLayout.CENTER);
		// The maximum of 10 matches the final setProgress(10) in SignAction.
		progressMonitor = new ProgressMonitor(this, "Podpisywanie dokumentu", "", 0, 10);
		progressMonitor.setProgress(0);
	}

	public PDFSignProperties getSignProperties()
	{
		return signatureAreaPanel.getSignProperties();
	}

	public void actionPerformed(ActionEvent e) 
	{
		// Any other action command from the panel is ignored.
		if ("approve.action".equals(e.getActionCommand()))
		{
			PDFSignProperties properties = getSignProperties();
			// Copies the panel's current settings into the properties held by the factory's UniPDF
			// instance, so later signing sees them.
			UniPDFFactory.getInstance().getSignProperties().putAll(properties);

			JPasswordField pinField = new JPasswordField();
			// Cancelling or closing the PIN prompt leaves the frame open and touches no keystore.
			if (JOptionPane.showConfirmDialog(this, pinField, "Podaj PIN", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			{
				return;
			}
			try {
				// The returned keystore is not kept; only whether opening it throws decides
				// between the error message and dispose().
				getPKCS11KeyStore("crypto3PKCS.dll", new String(pinField.getPassword()));
			}
			catch (Exception ex)
			{
				logger.error("Nie można otworzyć magazynu kluczy tokena", ex);
				JOptionPane.showMessageDialog(this, "Nie można otworzyć magazynu kluczy tokena.\n\n" + ex.getMessage());
				return;
			}
			dispose();
		}
	}

	/**
	 * Builds a new IAIK PKCS#11 provider for the native module at location, registers it as a JCE
	 * provider, and returns its token keystore loaded with password as the PIN. Each call creates
	 * and registers another provider instance.
	 */
	public KeyStore getPKCS11KeyStore(String location, String password) throws NoSuchAlgorithmException, CertificateException, IOException {

		// Create the Properties for the IAIK PKCS11 implementation.
		Properties iaikPkcs11Properties = new Properties();

		String pkcs11NativeLibrary = location;

		// PKCS11 module location.
		iaikPkcs11Properties.setProperty("PKCS11_NATIVE_MODULE", pkcs11NativeLibrary);
		// The IAIK settings below are passed unchanged to the provider's constructor, which reads
		// them.
		iaikPkcs11Properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
		iaikPkcs11Properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
		iaikPkcs11Properties.setProperty("SESSION_POOL_MAX_SIZE", "100");
		iaikPkcs11Properties.setProperty("MULTI_THREAD_INIT", "true");
		iaikPkcs11Properties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "true");

		IAIKPkcs11 iaikPkcs11Provider = new IAIKPkcs11(iaikPkcs11Properties);

		// Register the provider as a JCE provider.
		Security.insertProviderAt(iaikPkcs11Provider, 2);

		Properties props = new Properties();

		// The login manager is built from an empty Properties object and attached to the provider
		// before the keystore is requested.
		DefaultLoginManager dlm = new DefaultLoginManager(props);

		iaikPkcs11Provider.setLoginManager(dlm);
		
		KeyStore ks = iaikPkcs11Provider.getTokenManager().getKeyStore();
		// A null stream is passed because the keystore lives on the token; the password char array
		// acts as the PIN.
		ks.load(null, password.toCharArray());

		return ks;
	}

	protected JFileChooser getPdfFileChooser() {
		// Whether the chooser already exists is captured before getFileChooser creates it, so the
		// PDF filter is added only once. Later calls reuse the same chooser without stacking
		// duplicate filters.
		boolean created = fileChooser == null;
		JFileChooser fc = getFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (created)
		{
			fc.addChoosableFileFilter(new FileFilterer(new String[]{"pdf"}, "PDF (*.pdf)"));
		}
		return fc;
	}

	private JFileChooser getFileChooser() {
		if (fileChooser == null)
		{
			fileChooser = new JFileChooser();
		}
		return fileChooser;
	}

	public File getDocumentFile() 
	{
		return documentFile;
	}

	public void setDocumentFile(File documentFile)
	{
		this.documentFile = documentFile;
		// Requires a non-null file, since getPath is called on it directly.
		documentPathField.setText(documentFile.getPath());
	}

	private class OpenAction extends AbstractAction {
		private static final long serialVersionUID = 3558402926871327714L;

		public OpenAction() {
			putValue(NAME, "Otwórz");
			putValue(SHORT_DESCRIPTION, "Some short description");
		}
		public void actionPerformed(ActionEvent e) {
			JFileChooser jFileChooser = getPdfFileChooser();
			int answer = jFileChooser.showOpenDialog(Demo.this);
			if (answer == JFileChooser.APPROVE_OPTION)
			{
				setDocumentFile(jFileChooser.getSelectedFile());
				// Gives the panel the same file, so the signature area is chosen on the document
				// that will be signed.
				signatureAreaPanel.setSelectedDocument(getDocumentFile());
			}
		}
	}

	public CertificateSelectionDialog getCertificateSelectionDialog()
	{
		if (certificateSelectionDialog == null)
		{
			// Must run before the dialog is built: the dialog is given the alias "Windows-MY",
			// which getCertificateStoreManager registers in the manager.
			getCertificateStoreManager();
			certificateSelectionDialog = new CertificateSelectionDialog(this, true, "Windows-MY");
			// With the qualified-only filter off, the dialog lists every certificate in the store.
			certificateSelectionDialog.setFilterQualifiedCertificatesSelected(false);
		}
		return certificateSelectionDialog;
	}

	public UniCertificateStoreManager getCertificateStoreManager()
	{
		if (certificateStoreManager == null)
		{
			certificateStoreManager = UniCertificateStoreManagerFactory.getInstance();
			try {
				KeyStore crypto = KeyStore.getInstance("CryptoAPI");
				// Loads the CryptoAPI keystore, passing the text "MY" as the stream content and no
				// password.
				crypto.load(new ByteArrayInputStream(new String("MY").getBytes()), null);
				certificateStoreManager.addCertificateStore(crypto, "Windows-MY");
			} catch (Exception exception)
			{
				// A failure is only logged; the manager is still returned and cached, so the store
				// is not retried on later calls.
				logger.error("", exception);
			}
		}
		return certificateStoreManager;
	}

	private class SignAction extends AbstractAction {
		private static final long serialVersionUID = -7963420830917265405L;

		public SignAction() 
		{
			putValue(NAME, "Podpisz dokument");
			putValue(SHORT_DESCRIPTION, "Some short description");
		}
		public void actionPerformed(ActionEvent e) 
		{
			progressMonitor.setProgress(1);
			File documentFile2Sign = getDocumentFile();

			// Without a chosen file the action stops at progress 1 and shows a message.
			if (documentFile2Sign == null)
			{
				logger.info("Nie wybrano pliku do podpisania");
				JOptionPane.showMessageDialog(Demo.this, "Nie wybrano pliku do podpisania.");
				return;
			}
			progressMonitor.setProgress(2);
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			UniCertificateStoreManager certStoreManager = getCertificateStoreManager();
			CertificateSelectionDialog certSelDialog = getCertificateSelectionDialog();
			progressMonitor.setProgress(3);
			// The dialog is built as modal, so this call blocks until it closes, and
			// getCertificate is read only afterwards.
			certSelDialog.setVisible(true);
			try {
				progressMonitor.setProgress(4);
				inputStream = new FileInputStream(documentFile2Sign);

				// Signed output goes to a temporary file first, so the original is overwritten
				// only after signing has finished; deleteOnExit removes the temporary file when
				// the JVM ends.
				File outFile = File.createTempFile("signerrr", "pdfff");
				outFile.deleteOnExit();

				outputStream = new FileOutputStream(outFile);
				X509Certificate signingCertificate = certSelDialog.getCertificate();
				progressMonitor.setProgress(5);
				// A null certificate means the dialog was closed without a choice; the return
				// still runs the finally block, which closes both streams.
				if (signingCertificate == null)
				{
					logger.info("Nie wybrano certyfikatu");
					return;
				}

				// Decides further down whether signQualified or sign writes the signature.
				boolean isQualified = CertificateUsage.isQualified(signingCertificate);

				EnterPinDialog certInfo = new EnterPinDialog(Demo.this, signingCertificate, null);
				JFCUtils.centerOnParent(Demo.this, certInfo);
				certInfo.setVisible(true);
				progressMonitor.setProgress(6);
				char[] pin = certInfo.getPin();
				// A null PIN means the PIN dialog was cancelled.
				if (pin == null)
				{
					logger.error("Nie podano pinu, anuluje!!!");
					return;
				}

				UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signingCertificate);

				// The PIN chosen above unlocks the key matching the certificate; a null result is
				// shown to the user rather than thrown.
				PrivateKey privateKey = certStoreManager.getPrivateKey(signingCertificate, pin);
				progressMonitor.setProgress(7);
				if (privateKey == null)
				{
					logger.error("Nie znaleziono klucza prywatnego powiązanego z certyfikatem " + signingCertificate);
					JOptionPane.showMessageDialog(Demo.this, "Nie znaleziono klucza prywatnego powiązanego z certyfikatem " + signingCertificate);
					return;
				}


				UniPDF pdfMan = UniPDFFactory.getInstance();
				// The sign properties are read from the panel again at signing time, so changes
				// made after "approve.action" are included.
				PDFSignProperties p = getSignProperties();
				System.out.println("Parametry podpisywania: " + p);
				pdfMan.getSignProperties().putAll(p);


				progressMonitor.setProgress(8);

				if (isQualified)
				{
					pdfMan.signQualified(inputStream, signingCertificate, privateKey, outputStream);
				}
				else
				{
					pdfMan.sign(inputStream, signingCertificate, privateKey, outputStream);			
				}

				progressMonitor.setProgress(9);		

				// Both streams are closed before the copy, so the temporary file is complete;
				// closing them again in finally is quiet and has no effect.
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);

				// Replaces the original PDF with the signed temporary file.
				FileUtils.copyFile(outFile, documentFile2Sign);
				// Passes the panel its current document again, now that the file on disk holds the
				// signed version.
				signatureAreaPanel.setSelectedDocument(signatureAreaPanel.getSelectedDocument());	

				// Reaching the maximum of 10 closes the ProgressMonitor.
				progressMonitor.setProgress(10);
			} catch (Exception ex)
			{
				logger.error("Nie można podpisać dokumentu", ex);
				// Any failure from opening the streams through the final copy ends up here, and
				// the user sees the exception message.
				JOptionPane.showMessageDialog(Demo.this, "Wystąpił błąd poczas podpisywania dokuemntu.\n\n" + ex.getMessage());
			} finally {
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
			}
		}
	}

}
