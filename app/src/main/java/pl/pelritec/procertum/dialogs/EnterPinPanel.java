/*
 * Builds a Swing panel that asks for the PIN of a key on a PKCS#11 token. It shows the
 * certificate's friendly name, its issuer (looked up through the certificate store manager), the
 * token's label, serial and manufacturer, and the user PIN state. For qualified certificates it
 * also shows a warning; when a positive time is given, a background thread fills a progress bar
 * and then disables PIN entry. Clicking OK or Cancel stores the entered characters or null in a
 * shared field and then forwards the same event to every listener registered after construction,
 * so callers read getPIN() from inside or after that event.
 */
package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Listens to its own OK and Cancel buttons; actionPerformed is the single point where the PIN is
 * captured before outside listeners run.
 */
public class EnterPinPanel extends JPanel implements ActionListener{
	private static final long 										serialVersionUID = 5537870954512523125L;
	private static final Logger										log = LoggerFactory.getLogger(EnterPinPanel.class);
	private static final ResourceBundle								bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	/**
	 * Holds both approve and cancel listeners in one queue, in the order they were added; it is
	 * created in the constructor after initComponents.
	 */
	private ConcurrentLinkedQueue<ActionListener> 					actionQueue;

	/**
	 * Countdown length, copied from the constructor argument only for qualified certificates; it
	 * is also the progress bar maximum, so it is counted in bar steps.
	 */
	private long time;
	/**
	 * Null until a button is pressed; OK sets it to the characters typed, Cancel resets it to
	 * null.
	 */
	private char[] pin;
	/**
	 * True only when the certificate is qualified and the given time is above zero; start() does
	 * nothing otherwise.
	 */
	private boolean showTimer = false;
	  
	private JButton btnApprove;
	private JButton btnCancel;
	private JPanel certificateInfoPanel;
	private JLabel iconLabel;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel labelCertificateFN;
	private JLabel labelPinStatus;
	private JLabel labelTokenLabel;
	private JLabel labelTokenManufacturerId;
	private JLabel labelTokenSerial;
	private JLabel lblPin;
	private JPanel pinPanel;
	private JPasswordField pinPassword;
	private JProgressBar progressBar;
	private JTextField textCertificateFN;
	private JTextField textCertificateIssuer;
	private JTextField textTokenLabel;
	private JTextField textTokenManufacturerId;
	private JTextField textTokenSerial;
	private JPanel timePanel;
	/**
	 * Cycles focus through a fixed list of components, wrapping around at both ends.
	 */
	protected class PinPanelFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
		private static final long serialVersionUID = 1482450057945971462L;
		
		/**
		 * Filled by an instance initializer that reads the outer fields when the policy is
		 * constructed, so every listed component must already exist at that point or the list
		 * would hold nulls.
		 */
		private ArrayList<Component> components = new ArrayList<Component>() {
			{
				add(pinPassword);
				add(btnApprove);
				add(btnCancel);
				add(warningTextArea);
				add(textCertificateFN);
				add(textCertificateIssuer);
				add(textTokenLabel);
				add(textTokenSerial);
				add(textTokenManufacturerId);
			}
		};
		  
		public Component getFirstComponent(Container aContainer) {
			return components.get(0);
		}  

		public Component getLastComponent(Container aContainer) {
			return components.get(components.size()-1);
		}  

		/**
		 * Expects aComponent to be one of the listed components; going back from pinPassword at
		 * index 0 wraps to textTokenManufacturerId at index 8.
		 */
		public Component getComponentBefore(Container aContainer, Component aComponent) {
			int pos = components.indexOf(aComponent);
			if (pos == 0)
				return components.get(components.size()-1);
			return components.get(pos-1);
		} 

		/**
		 * Going forward from textTokenManufacturerId at the last index wraps to pinPassword at
		 * index 0; other positions move to pos+1.
		 */
		public Component getComponentAfter(Container aContainer, Component aComponent) {
			int pos = components.indexOf(aComponent);
			if (pos == components.size()-1)
				return components.get(0);
			return components.get(pos+1);
		} 
	}  

	/**
	 * Titled box with the warning icon and text; the constructor hides it for certificates that
	 * are not qualified.
	 */
	private JPanel warningPanel;

	private JTextArea warningTextArea;

	/**
	 * Builds the components before checking cert, so a null cert throws IllegalArgumentException
	 * only after the layout exists. A null tokenInfo hides the token rows and the status label
	 * instead of failing.
	 */
	public EnterPinPanel(X509Certificate cert, TokenInfo tokenInfo,
			int time)
			throws CertificateException, PKIException {
		initComponents();

		if(cert==null) {
			throw new IllegalArgumentException("cert is null");
		}

		// Must exist before any add*ActionListener call, since those methods only append to this
		// queue.
		actionQueue = new ConcurrentLinkedQueue<ActionListener>();
		
		btnApprove.addActionListener(this);
		btnCancel.addActionListener(this);

		setCertificateFN(CertificateInfoUtil.getSubjectFriendlyName(cert));
		setCertificateIssuer(cert);

		// Both branches call setPinStatus with tokenInfo because that method handles null itself
		// by hiding the status label.
		if(tokenInfo != null) {
			setTokenLabel(tokenInfo.getLabel());
			setTokenSerial(tokenInfo.getSerialNumber());
			setTokenManufacturerId(tokenInfo.getManufacturerID());
			setPinStatus(tokenInfo);
		}else {
			setTokenLabel(null);
			setTokenSerial(null);
			setTokenManufacturerId(null);
			setPinStatus(tokenInfo);
		}
		
		// Non-qualified certificates hide the timer and warning, leaving time at 0 and showTimer
		// false. Qualified ones get a 0..time progress range before start() reads it; with time 0
		// or less, the timer row is hidden and no thread starts.
		if(!CertificateUsage.isQualified(cert)) {
			timePanel.setVisible(false);
			warningPanel.setVisible(false);
		}else {
			this.time = time;
			this.showTimer = (time>0);
			timePanel.setVisible(this.showTimer);
			
			progressBar.setMinimum(0);
			progressBar.setMaximum(time);
			
			start();
		}
	}

	/**
	 * Lays out three stacked rows in the outer panel: the warning at gridy 0, the timer at gridy 1
	 * and the PIN box at gridy 2. Inside the PIN box, the status label is on row 1, the PIN prompt
	 * on row 2 and the buttons on row 3.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		warningPanel = new JPanel();
		iconLabel = new JLabel();
		warningTextArea = new JTextArea();
		timePanel = new JPanel();
		jLabel1 = new JLabel();
		progressBar = new JProgressBar();
		pinPanel = new JPanel();
		btnCancel = new JButton();
		btnApprove = new JButton();
		labelPinStatus = new JLabel();
		certificateInfoPanel = new JPanel();
		labelTokenManufacturerId = new JLabel();
		textTokenManufacturerId = new JTextField();
		labelTokenSerial = new JLabel();
		textTokenSerial = new JTextField();
		textTokenLabel = new JTextField();
		labelTokenLabel = new JLabel();
		labelCertificateFN = new JLabel();
		textCertificateFN = new JTextField();
		jLabel2 = new JLabel();
		textCertificateIssuer = new JTextField();
		lblPin = new JLabel();
		pinPassword = new JPasswordField();

		// Set only after every focusable component above has been created, because the policy
		// captures them in its list when constructed.
		setFocusTraversalPolicy(new PinPanelFocusTraversalPolicy());
		setFocusTraversalPolicyProvider(true);
		setLayout(new GridBagLayout());
		
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

		// Resource keys are the default texts themselves; ResourceBundle.getString throws
		// MissingResourceException when a key is absent from Messages.
		warningPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Ostrze\u017cenie"))); 
		
		warningPanel.setLayout(new GridBagLayout());

		iconLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 15, 10);
		warningPanel.add(iconLabel, gridBagConstraints);

		warningTextArea.setEditable(false);
		warningTextArea.setBackground(new Color(240, 240, 240));
		warningTextArea.setColumns(20);
		warningTextArea.setFont(UIManager.getFont("TextField.font"));
		// Word wrapping keeps the long qualified-certificate warning inside the 20-column area
		// instead of widening the dialog.
		warningTextArea.setLineWrap(true);
		warningTextArea.setText(bundle.getString("pinQualifiedWarning")); 
		warningTextArea.setWrapStyleWord(true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 15, 10);
		warningPanel.add(warningTextArea, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		add(warningPanel, gridBagConstraints);

		timePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		timePanel.setLayout(new GridBagLayout());

		jLabel1.setFont(jLabel1.getFont());
		jLabel1.setLabelFor(progressBar);
		jLabel1.setText(bundle.getString("Czas pozosta\u0142y na wprowadzenie kodu PIN")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 0, 10);
		timePanel.add(jLabel1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 0, 10);
		timePanel.add(progressBar, gridBagConstraints);

		// Placed on row 1 of the outer panel, between the warning and the PIN box, spanning the
		// full width.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(15, 10, 0, 10);
		add(timePanel, gridBagConstraints);

		pinPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Dost\u0119p do obiektu prywatnego")));

		pinPanel.setLayout(new GridBagLayout());

		btnCancel.setText(bundle.getString("Anuluj")); 
		btnCancel.setMaximumSize(new Dimension(100, 23));
		btnCancel.setMinimumSize(new Dimension(75, 23));
		btnCancel.setPreferredSize(new Dimension(75, 23));
		// Cancel sits in column 1 anchored WEST, and OK in column 0 anchored EAST; with weightx
		// 0.5 each, the two buttons meet in the centre.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new Insets(10, 5, 15, 15);
		pinPanel.add(btnCancel, gridBagConstraints);

		btnApprove.setText(bundle.getString("OK")); 
		btnApprove.setMaximumSize(new Dimension(100, 23));
		btnApprove.setMinimumSize(new Dimension(75, 23));
		btnApprove.setPreferredSize(new Dimension(75, 23));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new Insets(10, 15, 15, 5);
		pinPanel.add(btnApprove, gridBagConstraints);

		// ORing BOLD into the current style keeps any existing italic while making the status text
		// bold.
		labelPinStatus.setFont(labelPinStatus.getFont().deriveFont(labelPinStatus.getFont().getStyle() | Font.BOLD));
		labelPinStatus.setForeground(Color.red);
		labelPinStatus.setHorizontalAlignment(SwingConstants.CENTER);
		labelPinStatus.setText(bundle.getString("Status PINu")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(15, 15, 0, 15);
		pinPanel.add(labelPinStatus, gridBagConstraints);

		// Rows inside this panel: certificate name 0, issuer 1, token label 2, token serial 3,
		// manufacturer 4; column 0 holds labels and column 1 holds the values.
		certificateInfoPanel.setLayout(new GridBagLayout());

		labelTokenManufacturerId.setFont(labelTokenManufacturerId.getFont());
		labelTokenManufacturerId.setLabelFor(textTokenManufacturerId);
		labelTokenManufacturerId.setText(bundle.getString("Producent:")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		certificateInfoPanel.add(labelTokenManufacturerId, gridBagConstraints);

		// Value fields are read-only and borderless with 45 columns; the placeholder text set here
		// stays if a setter never replaces it.
		textTokenManufacturerId.setEditable(false);
		textTokenManufacturerId.setColumns(45);
		textTokenManufacturerId.setFont(textTokenManufacturerId.getFont());
		textTokenManufacturerId.setText(bundle.getString("producent karty")); 
		textTokenManufacturerId.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		certificateInfoPanel.add(textTokenManufacturerId, gridBagConstraints);

		labelTokenSerial.setFont(labelTokenSerial.getFont());
		labelTokenSerial.setLabelFor(textTokenSerial);
		labelTokenSerial.setText(bundle.getString("Nr karty:")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 5);
		certificateInfoPanel.add(labelTokenSerial, gridBagConstraints);

		textTokenSerial.setEditable(false);
		textTokenSerial.setColumns(45);
		textTokenSerial.setFont(textTokenSerial.getFont());
		textTokenSerial.setText(bundle.getString("nr karty")); 
		textTokenSerial.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 0);
		certificateInfoPanel.add(textTokenSerial, gridBagConstraints);

		textTokenLabel.setEditable(false);
		textTokenLabel.setColumns(45);
		textTokenLabel.setFont(textTokenLabel.getFont());
		textTokenLabel.setText(bundle.getString("etykieta karty")); 
		textTokenLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 0);
		certificateInfoPanel.add(textTokenLabel, gridBagConstraints);

		labelTokenLabel.setFont(labelTokenLabel.getFont());
		labelTokenLabel.setLabelFor(textTokenLabel);
		labelTokenLabel.setText(bundle.getString("Karta:")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 5);
		certificateInfoPanel.add(labelTokenLabel, gridBagConstraints);

		labelCertificateFN.setFont(labelCertificateFN.getFont());
		labelCertificateFN.setLabelFor(textCertificateFN);
		labelCertificateFN.setText(bundle.getString("Certyfikat:")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 5);
		certificateInfoPanel.add(labelCertificateFN, gridBagConstraints);

		textCertificateFN.setEditable(false);
		textCertificateFN.setColumns(45);
		textCertificateFN.setFont(textCertificateFN.getFont());
		textCertificateFN.setText(bundle.getString("Przyjazna nazwa certyfikatu")); 
		textCertificateFN.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 0);
		certificateInfoPanel.add(textCertificateFN, gridBagConstraints);

		jLabel2.setFont(jLabel2.getFont());
		jLabel2.setLabelFor(textCertificateIssuer);
		jLabel2.setText(bundle.getString("Wystawca:")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 5);
		certificateInfoPanel.add(jLabel2, gridBagConstraints);

		textCertificateIssuer.setEditable(false);
		textCertificateIssuer.setColumns(45);
		textCertificateIssuer.setFont(textCertificateIssuer.getFont());
		textCertificateIssuer.setText(bundle.getString("Wystawca certyfikatu")); 
		textCertificateIssuer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 0);
		certificateInfoPanel.add(textCertificateIssuer, gridBagConstraints);

		// Left at the default relative position, spanning two columns and taking all extra space,
		// so the certificate details grow with the dialog.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 15, 0, 15);
		pinPanel.add(certificateInfoPanel, gridBagConstraints);

		lblPin.setFont(lblPin.getFont());
		lblPin.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPin.setLabelFor(pinPassword);
		lblPin.setText(bundle.getString("Podaj PIN:")); 
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new Insets(15, 15, 10, 5);
		pinPanel.add(lblPin, gridBagConstraints);

		// Six columns only sets the field's preferred width; it does not limit how many characters
		// can be typed.
		pinPassword.setColumns(6);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(15, 5, 10, 15);
		pinPanel.add(pinPassword, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(15, 10, 10, 10);
		add(pinPanel, gridBagConstraints);
	}

	/**
	 * Runs on both button clicks, using the event source to tell OK from Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		log.debug("Ustawiam wartosc pinu");
		if(e.getSource() == btnApprove) {
			// JPasswordField.getPassword returns a new char array each time, so later typing does
			// not change the stored value.
			pin = pinPassword.getPassword();
		} else {
			pin = null;
		}

		// Forwards the original event, so each listener in the shared queue receives both OK and
		// Cancel clicks and must check e.getSource() or getPIN() to tell them apart.
		Iterator<ActionListener> iter = actionQueue.iterator();
		while(iter.hasNext()) {
			iter.next().actionPerformed(e);
		}
	}

	/**
	 * Trims the name for both the text and the tooltip; moving the caret to 0 shows the start of
	 * names longer than 45 columns.
	 */
	public void setCertificateFN(String subjectFriendlyName) {
		textCertificateFN.setText(subjectFriendlyName.trim());
		textCertificateFN.setToolTipText(subjectFriendlyName.trim());
		textCertificateFN.setCaretPosition(0);
	}

	/**
	 * Asks the store manager for the issuer certificate. If it finds one, the issuer's friendly
	 * name is shown; if it finds none, the field is blanked. Any exception is only logged, leaving
	 * the placeholder text in place.
	 */
	public void setCertificateIssuer(X509Certificate cert) {
		try{
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			X509Certificate issuer = csm.getIssuerCertificate(cert);
			if(issuer!=null){
				textCertificateIssuer.setText(CertificateInfoUtil.getSubjectFriendlyName(issuer));
				textCertificateIssuer.setToolTipText(CertificateInfoUtil.getSubjectFriendlyName(issuer));
				textCertificateIssuer.setCaretPosition(0);
			}else{
				textCertificateIssuer.setText("");
				textCertificateIssuer.setToolTipText(null);
			}
		}catch(Exception e){
			log.error("B\u0142\u0105d podczas wyszukiwania certyfikatu wystawcy w magazynach",e);
		}
	}
	
	/**
	 * A null label hides both the label and the value, and leaves the old text in the hidden
	 * field; a non-null label is trimmed and shown from its first character.
	 */
	public void setTokenLabel(String tokenLabel) {
		if(tokenLabel != null)
		{
			this.textTokenLabel.setVisible(true);
			this.labelTokenLabel.setVisible(true);
			textTokenLabel.setText(tokenLabel.trim());
			textTokenLabel.setToolTipText(tokenLabel.trim());
			textTokenLabel.setCaretPosition(0);
		}
		else 
		{
			this.textTokenLabel.setVisible(false);
			this.labelTokenLabel.setVisible(false);
		}
	}
	
	/**
	 * Same show-or-hide rule as setTokenLabel, applied to the serial row.
	 */
	public void setTokenSerial(String tokenSerialNumber) {
		if(tokenSerialNumber != null)
		{
			this.textTokenSerial.setVisible(true);
			this.labelTokenSerial.setVisible(true);
			textTokenSerial.setText(tokenSerialNumber.trim());
			textTokenSerial.setToolTipText(tokenSerialNumber.trim());
			textTokenSerial.setCaretPosition(0);
		}
		else
		{
			this.textTokenSerial.setVisible(false);
			this.labelTokenSerial.setVisible(false);
		}
	}
	
	/**
	 * Same show-or-hide rule as setTokenLabel, applied to the manufacturer row; unlike the other
	 * row setters, it is private.
	 */
	private void setTokenManufacturerId(String tokenManufacturerID) {
		if(tokenManufacturerID != null)
		{
			this.textTokenManufacturerId.setVisible(true);
			this.labelTokenManufacturerId.setVisible(true);
			textTokenManufacturerId.setText(tokenManufacturerID.trim());
			textTokenManufacturerId.setToolTipText(tokenManufacturerID.trim());
			textTokenManufacturerId.setCaretPosition(0);
		}
		else
		{
			this.textTokenManufacturerId.setVisible(false);
			this.labelTokenManufacturerId.setVisible(false);
		}
	}


	/**
	 * Checks the flags in priority order, locked, then final try, then count low, so only the most
	 * severe message is shown. Only the locked state disables OK and the PIN field; when no flag
	 * is set, the label is hidden.
	 */
	public void setPinStatus(TokenInfo tokenInfo) {
		if(tokenInfo != null) {
			if (tokenInfo.isUserPinLocked()) {
				labelPinStatus.setText(bundle.getString("PIN zablokowany.")); 
				btnApprove.setEnabled(false);
				pinPassword.setEnabled(false);
			} else if (tokenInfo.isUserPinFinalTry()) {
				labelPinStatus.setText(bundle.getString("Pozosta\u0142a jedna pr\u00f3ba wprowadzenia kodu PIN. Nieprawid\u0142owy kod zablokuje kart\u0119.")); 
			} else if (tokenInfo.isUserPinCountLow()) {
				labelPinStatus.setText(bundle.getString("Co najmniej raz wprowadzono nieprawid\u0142owy PIN.")); 
			} else {
				labelPinStatus.setVisible(false);
			}
		} else {
			labelPinStatus.setVisible(false);
		}
	}

	/**
	 * Starts a new thread on each call while showTimer is true; the constructor calls it once,
	 * after the bar range is set.
	 */
	private void start() {
		if(showTimer) {
			// Advances the progress bar over the allotted time, then blocks PIN entry
			new Thread("TimerForQualifiedCert"){
				@Override
				public void run() {
					
					int value = progressBar.getMinimum();
					int max = progressBar.getMaximum();
					// The divisor is never zero here because the thread runs only when time is
					// above zero. For time 30000, max is 30000 and the minimum is 0, so sleepTime
					// is 30000/30000 = 1, and the loop sets 30001 values with a 1 ms sleep after
					// each.
					long sleepTime = time / (max - value);
					for (int i = value; i <= max; i++) {
						progressBar.setValue(i);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							log.error("", e);
						}
					}
					
					// Once the bar is full, PIN entry and OK are disabled, but Cancel stays
					// enabled so the dialog can still be closed through it.
					pinPassword.setEnabled(false);
					btnApprove.setEnabled(false);
				}
			}.start();
		}
	}

	/**
	 * Returns the stored array itself, not a copy; it is null before any click and after Cancel.
	 */
	public char[] getPIN(){
		return pin;
	}
	
	/**
	 * Adds to the same queue as addCancelActionListener, so the listener is also called on Cancel.
	 */
	public void addApproveActionListener(ActionListener al) {
		actionQueue.add(al);
	}

	/**
	 * Identical to addApproveActionListener; the listener is also called on OK.
	 */
	public void addCancelActionListener(ActionListener al) {
		actionQueue.add(al);
	}
	

	/**
	 * Exposes OK so a containing dialog can make it the root pane default button, which Swing
	 * presses on Enter.
	 */
	public JButton getDefaultButton() {
		return btnApprove;
	}
}
