/*
 * Shows the subject, issuer and serial number of one chosen X.509 certificate in read-only rows,
 * with buttons to pick, view and clear it. Every change to the certificate goes through
 * setDefaultCertificate, which stores it, fires a "defaultCertificate" property event and calls
 * updateState. updateState refreshes the text and the enabled flags of the child widgets.
 * Selection runs on a SwingWorker behind a progress dialog and passes the four boolean flags to
 * Crypto. The flags only take effect when the select button is pressed; changing them fires an
 * event but does not redraw the panel.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.exceptions.OperationCancelledException;
import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;

/**
 * Panel służący do prezentacji i ustawiania domyślnego certyfikatu przy
 * korzystaniu z panelu czynności
 */
public class DefaultCertificatePanel extends JPanel implements Serializable {

	private static final long serialVersionUID = 3621864024768921205L;

	private final Logger logger = LoggerFactory.getLogger(DefaultCertificatePanel.class);
	
	private final ResourceBundle resourceBundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

	/**
	 * Property names used as keys for the events fired by the matching setters, so outside
	 * listeners can follow each value.
	 */
	public static final String DEFAULT_CERTIFICATE_PROPERTY = "defaultCertificate";

	public static final String SHOW_ONLY_QUALIFIED_VISIBLE_PROPERTY = "showOnlyQualifiedVisible";

	public static final String SHOW_ONLY_QUALIFIED_SELECTED_PROPERTY = "showOnlyQualifiedSelected";
	
	public static final String SHOW_CERTIFICATES_FROM_CARD_PROPERTY = "showCertificatesFromCard";

	public static final String SHOW_CERTIFICATES_FROM_WINDOWS_STORE_PROPERTY = "showCertificatesFromWindowsStore";

	/**
	 * Null means no default certificate; updateState then blanks the fields and disables the show
	 * and clear buttons.
	 */
	private X509Certificate defaultCertificate;

	/**
	 * The four flags start as true and are read by the background worker at the moment a selection
	 * begins.
	 */
	private boolean showOnlyQualifiedVisible = true;

	private boolean showOnlyQualifiedSelected = true;
	
	private boolean showCertificatesFromCard = true;
	
	private boolean showCertificatesFromWindowsStore = true;

	private Dialogs dialogs;

	/**
	 * Creates new form DefaultCertificatePanel
	 */
	public DefaultCertificatePanel() {
		initComponents();
		dialogs = Dialogs.getInstance();
		
		// Keeps the fields in step whenever the certificate property event is actually delivered.
		addPropertyChangeListener(DEFAULT_CERTIFICATE_PROPERTY, new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				updateState();
			}
		});

		// Runs through the setter rather than relying on field defaults, so the fields are blanked
		// and the show and clear buttons start disabled.
		setDefaultCertificate((X509Certificate) null);
	}

	/**
	 * Ustawia domyślny certyfikat, wraz z aktualizacją stanu panelu
	 * 
	 * @param value
	 *            domyślny certyfikat
	 */
	public void setDefaultCertificate(final X509Certificate value) {
		final X509Certificate oldValue = defaultCertificate;
		this.defaultCertificate = value;

		// Fires the event before the explicit refresh, so listeners see the new value already
		// stored in the field.
		firePropertyChange(DEFAULT_CERTIFICATE_PROPERTY, oldValue, value);

		// Called directly as well because Component skips the event when old and new certificates
		// are equal and non-null; this way the panel is refreshed on every call.
		updateState();
	}

	/**
	 * Pobiera domyślny certyfikat
	 * 
	 * @return domyślny certyfikat, jeżeli nie ustawiony, zwraca wartość null
	 */
	public X509Certificate getDefaultCertificate() {
		return defaultCertificate;
	}

	/**
	 * @param showOnlyQualifiedVisible
	 *            if true, qualified filter should be visible in certificate
	 *            select dialog
	 */
	public void setShowOnlyQualifiedVisible(boolean showOnlyQualifiedVisible) {
		final boolean oldValue = this.showOnlyQualifiedVisible;
		this.showOnlyQualifiedVisible = showOnlyQualifiedVisible;

		// The boolean overload of firePropertyChange notifies only when the value actually flips,
		// so setting true twice yields a single event.
		firePropertyChange(SHOW_ONLY_QUALIFIED_VISIBLE_PROPERTY, oldValue, showOnlyQualifiedVisible);
	}

	/**
	 * @return if true, qualified filter is visible in certificate select dialog
	 */
	public boolean isShowOnlyQualifiedVisible() {
		return this.showOnlyQualifiedVisible;
	}

	/**
	 * Allows for selecting qualified filter as selected by default
	 * 
	 * @param showOnlyQualifiedSelected
	 *            if true, qualified filter should be selected in certificate
	 *            select dialog
	 */
	public void setShowOnlyQualifiedSelected(boolean showOnlyQualifiedSelected) {
		final boolean oldValue = this.showOnlyQualifiedSelected;
		this.showOnlyQualifiedSelected = showOnlyQualifiedSelected;

		firePropertyChange(SHOW_ONLY_QUALIFIED_SELECTED_PROPERTY, oldValue, showOnlyQualifiedSelected);
	}

	/**
	 * @return if true, qualified filter is selected in certificate select dialog by default
	 */
	public boolean isShowOnlyQualifiedSelected() {
		return this.showOnlyQualifiedSelected;
	}
	
	/**
	 * Property for displaying certificates from the SmartCard
	 */
	public boolean isShowCertificatesFromCard() {
		return this.showCertificatesFromCard;
	}

	/**
	 * Property for displaying certificates from the SmartCard
	 */
	public void setShowCertificatesFromCard(boolean showCertificatesFromCard) {
		boolean oldValue = this.showCertificatesFromCard;
		this.showCertificatesFromCard = showCertificatesFromCard;
		
		firePropertyChange(SHOW_CERTIFICATES_FROM_CARD_PROPERTY, oldValue, showCertificatesFromCard);
	}

	/**
	 * Property for displaying certificates from the Windows storage
	 */
	public boolean isShowCertificatesFromWindowsStore() {
		return this.showCertificatesFromWindowsStore;
	}

	/**
	 * Property for displaying certificates from the Windows storage
	 */
	public void setShowCertificatesFromWindowsStore(boolean showCertificatesFromWindowsStore) {
		boolean oldValue = this.showCertificatesFromWindowsStore;
		this.showCertificatesFromWindowsStore = showCertificatesFromWindowsStore;
		
		firePropertyChange(SHOW_CERTIFICATES_FROM_WINDOWS_STORE_PROPERTY, oldValue, showCertificatesFromWindowsStore);
	}		

	/**
	 * Widgets inside the panel do not inherit the enabled flag from Swing, so updateState copies
	 * it to each of them.
	 */
	@Override
	public void setEnabled(final boolean value) {
		super.setEnabled(value);
		updateState();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		detailsPanel = new JPanel();
		infoLabel = new JLabel();
		subjectLabel = new JLabel();
		issuerLabel = new JLabel();
		serialLabel = new JLabel();
		subjectField = new JTextField();
		issuerField = new JTextField();
		serialField = new JTextField();
		selectButton = new JButton();
		showButton = new JButton();
		clearButton = new JButton();

		setLayout(new GridBagLayout());

		detailsPanel.setLayout(new GridBagLayout());

		infoLabel.setFont(infoLabel.getFont());
		// Loads the same bundle as the resourceBundle field; it is needed here because
		// initComponents runs while the fields are still being initialised.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		infoLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateInformationLabel.text"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// The info label spans both columns of the inner grid, above the label/value pairs in rows
		// 1 to 3.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		detailsPanel.add(infoLabel, gridBagConstraints);

		subjectLabel.setFont(subjectLabel.getFont());
		subjectLabel.setLabelFor(subjectField);
		subjectLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateSubjectLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 15, 0, 5);
		detailsPanel.add(subjectLabel, gridBagConstraints);

		issuerLabel.setFont(issuerLabel.getFont());
		issuerLabel.setLabelFor(issuerField);
		issuerLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateIssuerLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 15, 0, 5);
		detailsPanel.add(issuerLabel, gridBagConstraints);

		serialLabel.setFont(serialLabel.getFont());
		serialLabel.setLabelFor(serialField);
		serialLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateSerialLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		// Only the last row takes extra height, so when the panel grows the three rows stay packed
		// at the top.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 15, 0, 5);
		detailsPanel.add(serialLabel, gridBagConstraints);

		// Each value field is non-editable, borderless and transparent, so it looks like a label
		// but its text can still be selected and copied.
		subjectField.setEditable(false);
		subjectField.setFont(subjectField.getFont());
		subjectField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		subjectField.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Value fields take all spare width in the inner grid, so long subject or issuer names get
		// the room and the labels keep their natural width.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 10);
		detailsPanel.add(subjectField, gridBagConstraints);

		issuerField.setEditable(false);
		issuerField.setFont(issuerField.getFont());
		issuerField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		issuerField.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 10);
		detailsPanel.add(issuerField, gridBagConstraints);

		serialField.setEditable(false);
		serialField.setFont(serialField.getFont());
		serialField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		serialField.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 10);
		detailsPanel.add(serialField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// The details block fills column 0 across outer rows 0 to 2 and takes all spare space,
		// while the three buttons stack in column 1 at their own size.
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(detailsPanel, gridBagConstraints);

		selectButton.setText(bundle.getString("DefaultCertificatePanel.selectDefaultCertificateButton.text"));
		// All three buttons share a preferred size of 120 by 23 and a maximum width of 150, which
		// keeps the column a constant width.
		selectButton.setMaximumSize(new Dimension(150, 23));
		selectButton.setMinimumSize(new Dimension(120, 23));
		selectButton.setPreferredSize(new Dimension(120, 23));
		selectButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				selectDefaultCertificate(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 10, 0);
		add(selectButton, gridBagConstraints);

		showButton.setText(bundle.getString("DefaultCertificatePanel.showDefaultCertificateButton.text"));
		showButton.setMaximumSize(new Dimension(150, 23));
		showButton.setMinimumSize(new Dimension(120, 23));
		showButton.setPreferredSize(new Dimension(120, 23));
		showButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				showDefaultCertificate(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(0, 10, 10, 0);
		add(showButton, gridBagConstraints);

		clearButton.setText(bundle.getString("DefaultCertificatePanel.clearDefaultCertificateButton.text"));
		clearButton.setMaximumSize(new Dimension(150, 23));
		clearButton.setMinimumSize(new Dimension(120, 23));
		clearButton.setPreferredSize(new Dimension(120, 23));
		clearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent evt) {
				clearDefaultCertificate(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		add(clearButton, gridBagConstraints);
	}

	/**
	 * The progress dialog is parented to the global parent from Dialogs, not to this panel's
	 * window.
	 */
	private void selectDefaultCertificate(final ActionEvent evt) {
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(resourceBundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.title"));

		// The raw, untyped SwingWorker is used only for its background thread; its result is
		// always null and nobody reads it.
		SwingWorker worker = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				Crypto crypto = null;
				try {
					// Step texts are reported in order: before building Crypto, before asking it
					// for a certificate, and after one has been returned.
					progress.prepare(0, 0, true, false);
					progress.nextStep(resourceBundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.stepOne"));
					// The card and Windows store flags decide which certificate sources Crypto is
					// built with; both are true unless a caller has changed them.
					crypto = new Crypto(showCertificatesFromCard, showCertificatesFromWindowsStore);
					progress.nextStep(resourceBundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.stepTwo"));
					// The two qualified flags are passed straight through; whether the dialog uses
					// them is up to Crypto.
					final CertificateEntry entry = crypto.selectCertificate(showOnlyQualifiedVisible, showOnlyQualifiedSelected);
					progress.finalStep(resourceBundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.finalStep"));
					// This line is reached only when selection returns normally, so a cancelled or
					// failed selection keeps the previous default certificate.
					setDefaultCertificate(entry.getCertificate());
				} catch (final OperationCancelledException ex) {
					logger.warn("Operacja wyboru domyślnego certyfikatu została anulowana przez użytkownika");
				} catch (final Throwable ex) {
					logger.error("Bład podczas wyboru domyślnego certyfikatu", ex);
				} finally {
					// crypto stays null if its constructor threw, so logout is called only for an
					// instance that was actually created.
					if (crypto != null) {
						crypto.logout();
					}
					// Sitting in finally, stopProgress runs on every exit path: success,
					// cancellation or error.
					progress.stopProgress();
				}
				return null;
			}
		};
		// The worker is started before startProgress, so the progress dialog can be stopped by the
		// finally block no matter how the work ends.
		worker.execute();

		progress.startProgress(resourceBundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.staticMessage"));
	}

	private void showDefaultCertificate(final ActionEvent evt) {
		// The viewing work is handed to SmartSign.runTask as a Callback rather than done directly
		// in the action listener.
		SmartSign.runTask(new Callback() {

			@Override
			public void execute() {
				// A null certificate leaves the method doing nothing; the show button is already
				// disabled in that state by updateState.
				if (defaultCertificate != null) {
					try {
						CertificateDialog dlg = null;
						// The dialog's owner is the enclosing frame or dialog when one exists;
						// when the panel is not inside either, the dialog gets a null frame owner.
						final Window window = SwingUtilities.getWindowAncestor(DefaultCertificatePanel.this);
						if (window instanceof JFrame) {
							dlg = new CertificateDialog((JFrame) window, defaultCertificate);
						} else if (window instanceof JDialog) {
							dlg = new CertificateDialog((JDialog) window, defaultCertificate);
						} else {
							dlg = new CertificateDialog((JFrame) null, defaultCertificate);
						}
						// Dialogs are centred on the global parent, not on the owner window chosen
						// above.
						dlg.setLocationRelativeTo(dialogs.getGlobalParent());
						dlg.setVisible(true);
					} catch (final CertificateException ex) {
						logger.error("Bład podczas próby wyświetlenia domyślnego certyfikatu", ex);
					}
				}
			}
		});
	}

	/**
	 * Clearing goes through the setter so listeners get a certificate-to-null event and the fields
	 * are blanked.
	 */
	private void clearDefaultCertificate(final ActionEvent evt) {
		setDefaultCertificate((X509Certificate) null);
	}

	/**
	 * Aktualizuje stan panelu, w szczególności wypełnia pola na podstawie informacji o certyfikacie
	 */
	public void updateState() {
		// The select button follows only the panel's enabled flag, so a certificate can be chosen
		// even when none is set yet.
		final boolean enabled = isEnabled();

		infoLabel.setEnabled(enabled);
		issuerLabel.setEnabled(enabled);
		subjectLabel.setEnabled(enabled);
		serialLabel.setEnabled(enabled);
		issuerField.setEnabled(enabled);
		subjectField.setEnabled(enabled);
		serialField.setEnabled(enabled);
		selectButton.setEnabled(enabled);
		if (defaultCertificate != null) {
			// Texts come from CertificateInfoUtil friendly-name and serial-number helpers, not
			// from the raw X.500 names.
			issuerField.setText(CertificateInfoUtil.getIssuerFriendlyName(defaultCertificate));
			subjectField.setText(CertificateInfoUtil.getSubjectFriendlyName(defaultCertificate));
			serialField.setText(CertificateInfoUtil.getSerialNumberString(defaultCertificate));
			// Show and clear are enabled only when both the panel is enabled and a certificate is
			// set.
			showButton.setEnabled(enabled);
			clearButton.setEnabled(enabled);
		} else {
			// setText(null) empties each field's document, so an old certificate's data never
			// stays visible after clearing.
			issuerField.setText(null);
			subjectField.setText(null);
			serialField.setText(null);
			showButton.setEnabled(false);
			clearButton.setEnabled(false);
		}
	}

	/**
	 * Child widgets are created only in initComponents; updateState depends on them, so it must
	 * not run before the constructor has called initComponents.
	 */
	private JButton clearButton;

	private JLabel infoLabel;

	private JLabel issuerLabel;

	private JTextField issuerField;

	private JLabel serialLabel;

	private JTextField serialField;

	private JLabel subjectLabel;

	private JTextField subjectField;

	private JPanel detailsPanel;

	private JButton selectButton;

	private JButton showButton;
}
