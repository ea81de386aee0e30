package pl.pelritec.pcja.gui;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.config.UserConfiguration.CommitmentType;
import pl.pelritec.pcja.gui.components.DefaultCertificatePanel;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.validators.AbstractValidator;
import pl.pelritec.swing.validators.DirectoryPathValidator;
import pl.pelritec.swing.validators.HttpURLValidator;
import pl.pelritec.swing.validators.NotEmptyValidator;
import pl.pelritec.swing.validators.NumberValidator;
import pl.pelritec.swing.validators.ValidationStatusListener;

/**
 * Settings panel that loads its controls from UserConfiguration and writes them back through
 * saveSettings. Enabling an option that needs input installs a validator on its field and runs it
 * at once; disabling the option removes the validator.
 */
public class ConfigurationPanel extends JXPanel implements TimingTarget, SettingsStore, ValidationStatusListener {

	private static final long serialVersionUID = 4701685483751874555L;

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationPanel.class);
 
	/** Message bundle */
	private static ResourceBundle messages =  ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
 
	/** centralized dialogs */
	private Dialogs dialogs;
	
	/**
	 * Switches cardPanel to the "verifySettings" card.
	 */
	private Action verifySettingsAction = new AbstractAction() {
		@Override
        public void actionPerformed(ActionEvent e) {
			showPanel("verifySettings");
        }
	};
	
	private boolean initialized;

	private boolean encryptEnabled2 = true;

	private boolean active = true;
	
    private javax.swing.JComboBox algorithmCombo;
    private javax.swing.JCheckBox askForSignReasonCheckBox;
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JButton addButton;
    private javax.swing.JButton browsePolicyButton;
    private javax.swing.JCheckBox directoryCheckBox;
    private javax.swing.JCheckBox authCheckBox;
    private javax.swing.JCheckBox filePathCheckBox;
    private javax.swing.JCheckBox cacheCheck;
    private javax.swing.JCheckBox commitmentTypeCheckBox;
    private javax.swing.JComboBox commitmentTypeComboBox;
	private pl.pelritec.pcja.config.UserConfiguration config;
	private JPanel cardPanel;
    private javax.swing.JCheckBox copySignAndDocumentCheckBox;
    private javax.swing.JButton browseSignDirButton;
    private javax.swing.JTextField copySignDirTextField;
    private javax.swing.JCheckBox copySignToDatedDirCheckBox;
    private javax.swing.JTextField cryptogramDirTextField;
    private DefaultCertificatePanel cryptogramDefaultCertificatePanel;
    private javax.swing.JPanel cryptogramUserCertificatePanel;
    private javax.swing.JPanel decryptionOutputFolderPanel;
    private DefaultCertificatePanel defaultSignCertificatePanel;
    private DefaultCertificatePanel defaultTimestampCertificatePanel;
    private javax.swing.JCheckBox disableAdvancedEnvelopeCheckBox;

    private javax.swing.JPanel buttonsPanel;
	private JPanel authPanel;
	private JPanel decryptPanel;
	private JPanel decryptionSpacerPanel;
	private JPanel certificatePanel;
	private JPanel certPanel;
	private JPanel encryptionPanel;
	private JPanel certSpacerPanel;
	private JPanel directoryPanel;
	private JPanel decryptionPanel;

	private JPanel advancedPanel;

    private javax.swing.JLabel ldapBaseDNLabel;
    private javax.swing.JTextField ldapBaseDnField;
	private JLabel ldapHostLabel;
	private JTextField ldapHostField;  
	private JLabel ldapPortLabel;
	private JSpinner ldapPortSpinner;

    private javax.swing.JLabel proxyHostLabel;
    private javax.swing.JLabel fontLabel;
    private javax.swing.JLabel proxyNotForLabel;
    private javax.swing.JLabel authPasswordLabel;
    private javax.swing.JLabel localeLabel;
    private javax.swing.JLabel authUserLabel;
    private javax.swing.JRadioButton exportCurrentRadioButton;
    private javax.swing.JRadioButton exportDirRadioButton;
    private javax.swing.JRadioButton cryptogramFileDirRadioButton;
    private javax.swing.JRadioButton cryptogramSelectedDirRadioButton;
    private javax.swing.JRadioButton envelopeExclusiveRadioButton;
    private javax.swing.JRadioButton envelopeInclusiveRadioButton;
    private javax.swing.JRadioButton etsiFormatRadio;
    private javax.swing.JRadioButton explicitRadio;
    private javax.swing.JRadioButton implicitRadio;
    private javax.swing.JRadioButton xadesFormatRadio;
    private javax.swing.JButton browseExportDirButton;
    private javax.swing.JCheckBox certificateCheckBox;
    private javax.swing.JCheckBox ocspCheckBox;
    private javax.swing.JCheckBox ocspCheck;
    private javax.swing.JComboBox defaultSignCertCombo;
    private javax.swing.JTextField policyUrlField;
    private javax.swing.JTextField cipherDirField;
    private javax.swing.JTextField domainField;
    private javax.swing.JTextField proxyHostField;
    private javax.swing.JTextField authUserField;
    private javax.swing.JComboBox certificateComboBox;
    private javax.swing.JTextField emailField;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JTextField confirmField;
    private javax.swing.JComboBox digestCombo;

	private JCheckBox ldapCheckBox;

	private JComboBox encryptionAlgCombo;
	
	/**
	 * Any item change re-runs validation of the form; the result is not used here.
	 */
	private void onItemChanged(ItemEvent evt) {
		isInputValid();
	}

	private void onTsaServerSelected(ActionEvent evt) {
		Object item = certificateComboBox.getSelectedItem();
		// Only a TsaAddress selection updates ocspCheck; any other selected object leaves it
		// unchanged. The box ends up checked exactly when the registry marks the URL as qualified.
		if (item instanceof TsaAddress) {
			TsaAddress address = (TsaAddress)item;
			boolean qualified = TsaAddressRegistry.isQualified(address.getUrl());
			ocspCheck.setSelected(qualified);
		}
	}

	/**
	 * Włączenie lub wyłączenie pobierania certyfikatów użytkowników z serwera LDAP.
	 */
	private void onLdapToggled (ActionEvent evt) {
		// The choice is written to config immediately, not only on save.
		boolean selected = ldapCheckBox.isSelected();
		config.setUserCertificatesFromLdap(Boolean.valueOf(selected));
		ldapHostLabel.setEnabled(selected);
		ldapHostField.setEnabled(selected);
		ldapPortLabel.setEnabled(selected);
		ldapPortSpinner.setEnabled(selected);
		ldapBaseDNLabel.setEnabled(selected);
		ldapBaseDnField.setEnabled(selected);
	}

	private void onSignDirToggled(ActionEvent evt) {
		setExportDirEnabled(copySignAndDocumentCheckBox.isSelected());
	}

	private void onSignDirOptionToggled(ActionEvent evt) { 
		config.setSaveSignatureWithDate(Boolean.valueOf(copySignToDatedDirCheckBox.isSelected()));
	}

	private void onDefaultPolicyToggled(ActionEvent evt) {
		// Unchecking stores null, which loadSettings reads back as no commitment type and shows
		// with the combo disabled.
		if (commitmentTypeCheckBox.isSelected()) {
			commitmentTypeComboBox.setEnabled(true);
			config.setCommitmentType((CommitmentType)commitmentTypeComboBox.getSelectedItem());
		} else {
			commitmentTypeComboBox.setEnabled(false);
			config.setCommitmentType((CommitmentType)null);
		}
	}
	
	private void onPolicyChanged(ItemEvent evt) {
		config.setCommitmentType((CommitmentType)commitmentTypeComboBox.getSelectedItem());
	}
	
	private void onTsaSubToggled(ActionEvent e) {
		disableAdvancedEnvelopeCheckBox.setEnabled(certificateCheckBox.isSelected());
	}
	
	private void setRolloverOnFocus(FocusEvent evt) {
		if (evt.getSource() instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) evt.getSource();
			btn.getModel().setRollover(true);
		}
	}
	
	private void clearRolloverOnFocus(FocusEvent evt) {
		if (evt.getSource() instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) evt.getSource();
			btn.getModel().setRollover(false);
		}
	}
	
	/**
	 * The rollover highlight follows keyboard focus, not the pointer: a mouse event on an
	 * unfocused button clears it.
	 */
	private void updateRolloverOnMouse(MouseEvent evt) {
		if (evt.getSource() instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) evt.getSource();
			if (btn.hasFocus()) {
				btn.getModel().setRollover(true);
			} else {
				btn.getModel().setRollover(false);
			}
		}
	}
	
    /**
     * Verification listeners are attached to addButton.
     */
    public void addVerifyListener(java.awt.event.ActionListener al) {
    	addButton.addActionListener(al);
    }
    
    public void removeVerifyListener(java.awt.event.ActionListener al) {
    	addButton.removeActionListener(al);
    }
    
    private void setEncryptDirEnabled(boolean value) {
    	if (value) {
    		logger.debug("Zaznaczono zapisywanie szyfrogramu do katalogu z plikiem");
    		browseExportDirButton.setEnabled(false);
    		cryptogramDirTextField.setEnabled(false);
    		setSignDirEnabled(false);
		} else {
			logger.debug("Odznaczono zapisywanie szyfrogramu do katalogu z plikiem");
		}
    }
    
    private void setSignDirEnabled(boolean value) {
    	if (value) {
    		logger.debug("Zaznaczono zapisywanie podpisów do wybranego katalogu");
    		cryptogramSelectedDirRadioButton.setSelected(true);
    		browseExportDirButton.setEnabled(true);
    		cryptogramDirTextField.setEnabled(true);
			// An empty path is replaced with the user home directory before validation, so
			// enabling the option never starts from an empty path.
			if (cryptogramDirTextField.getText().trim().equals("")) {
				cryptogramDirTextField.setText(SystemUtils.USER_HOME);
			}
			// Installing the verifier and running it at once shows an invalid path as soon as the
			// option is enabled, instead of waiting for the field to lose focus.
			cryptogramDirTextField.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), copySignDirTextField,
					messages.getString("ConfigurationPanel.textFieldExportDataDir.errorMessage")));
    		InputVerifier verifier = cryptogramDirTextField.getInputVerifier();
    		if (verifier != null) {
    			verifier.verify(cryptogramDirTextField);
    		}
    	} 
    	else {
    		logger.debug("Odznaczono zapisywanie podpisów do wybranego katalogu");
    		cryptogramSelectedDirRadioButton.setSelected(false);
    		cryptogramFileDirRadioButton.setSelected(true);

    		// On disable, cleanup runs before the verifier is removed so the validator can undo
    		// what it marked on the field. With the verifier removed, no check runs on the field
    		// while it is disabled.
    		InputVerifier verifier = cryptogramDirTextField.getInputVerifier();
    		if (verifier instanceof AbstractValidator) {
    			((AbstractValidator)verifier).cleanup(cryptogramDirTextField);
    		}
    		cryptogramDirTextField.setInputVerifier(null);
    		cryptogramDirTextField.setEnabled(false);
    	}
    }

    private void setExportDirEnabled(boolean value) {
    	if (value) {
    		logger.debug("Zaznaczono zapisywanie podpisów do wybranego katalogu");
    		browseSignDirButton.setEnabled(true);
    		copySignDirTextField.setEnabled(true);
    		copySignToDatedDirCheckBox.setEnabled(true);
			if (copySignDirTextField.getText().trim().equals("")) {
				copySignDirTextField.setText(SystemUtils.USER_HOME);
			}
			copySignDirTextField.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), copySignDirTextField,
					messages.getString("ConfigurationPanel.textFieldExportDataDir.errorMessage")));
    		InputVerifier verifier = copySignDirTextField.getInputVerifier();
    		if (verifier != null) {
    			verifier.verify(copySignDirTextField);
    		}
    	} 
    	else {
    		logger.debug("Odznaczono zapisywanie podpisów do wybranego katalogu");
    		browseSignDirButton.setEnabled(false);
    		copySignDirTextField.setEnabled(false);
    		copySignToDatedDirCheckBox.setEnabled(false);
    		InputVerifier verifier = copySignDirTextField.getInputVerifier();
    		if (verifier instanceof AbstractValidator) {
    			((AbstractValidator)verifier).cleanup(copySignDirTextField);
    		}
    		copySignDirTextField.setInputVerifier(null);
    	}
    }

    private void setProxyEnabled(boolean value) {
    	if (value) {
    		filePathCheckBox.setSelected(true);
    		proxyHostField.setEnabled(true);
    		confirmField.setEnabled(true);
    		emailField.setEnabled(true);
    		authCheckBox.setEnabled(true);
    		proxyHostLabel.setEnabled(true);
    		localeLabel.setEnabled(true);
    		proxyNotForLabel.setEnabled(true);
    		fontLabel.setEnabled(true);
			proxyHostField.setInputVerifier(new NotEmptyValidator(dialogs.getGlobalParent(), proxyHostField));
    		InputVerifier verifier = proxyHostField.getInputVerifier();
    		if (verifier != null) {
    			verifier.verify(proxyHostField);
    		}
			// The port text is checked as a number against the bounds 1 and 65536.
			confirmField.setInputVerifier(new NumberValidator(dialogs.getGlobalParent(), confirmField, 1, 65536));
    		InputVerifier verifier1 = confirmField.getInputVerifier();
    		if (verifier1 != null) {
    			verifier1.verify(confirmField);
    		}
    		if (authCheckBox.isSelected()) {
    			setAuthEnabled(true);
    		} else {
    			setAuthEnabled(false);
    		}
    	} 
    	else {
    		filePathCheckBox.setSelected(false);
    		
    		emailField.setEnabled(false);
    		
    		passwordField.setEnabled(false);
    		authCheckBox.setEnabled(false);

    		proxyHostLabel.setEnabled(false);
    		localeLabel.setEnabled(false);
    		proxyNotForLabel.setEnabled(false);
    		fontLabel.setEnabled(false);
    		
    		InputVerifier verifier = proxyHostField.getInputVerifier();
    		if (verifier instanceof AbstractValidator) {
    			((AbstractValidator)verifier).cleanup(proxyHostField);
    		}
    		proxyHostField.setInputVerifier(null);
    		proxyHostField.setEnabled(false);

    		InputVerifier verifier1 = confirmField.getInputVerifier();
    		if (verifier1 instanceof AbstractValidator) {
    			((AbstractValidator)verifier1).cleanup(confirmField);
    		}
    		confirmField.setInputVerifier(null);
    		confirmField.setEnabled(false);

    		passwordField.setEnabled(false);
    		authUserLabel.setEnabled(false);
    		authPasswordLabel.setEnabled(false);

    		InputVerifier verifier2 = authUserField.getInputVerifier();
    		if (verifier2 instanceof AbstractValidator) {
    			((AbstractValidator)verifier2).cleanup(authUserField);
    		}
    		authUserField.setInputVerifier(null);
    		authUserField.setEnabled(false);
    	}
    }

    private void setAuthEnabled(boolean value) {
    	if (value) {
    		authCheckBox.setSelected(true);
    		passwordField.setEnabled(true);
    		authUserLabel.setEnabled(true);
    		authPasswordLabel.setEnabled(true);
    		authUserField.setInputVerifier(new NotEmptyValidator(dialogs.getGlobalParent(), authUserField));    		
    		InputVerifier iv = authUserField.getInputVerifier();
    		if (iv != null) {
    			iv.verify(authUserField);
    		}
    		authUserField.setEnabled(true);
    	} 
    	else {
    		authCheckBox.setSelected(false);
    		passwordField.setEnabled(false);
    		authUserLabel.setEnabled(false);
    		authPasswordLabel.setEnabled(false);
    		InputVerifier iv = authUserField.getInputVerifier();
    		if (iv instanceof AbstractValidator) {
    			((AbstractValidator)iv).cleanup(authUserField);
    		}
    		authUserField.setInputVerifier(null);
    		authUserField.setEnabled(false);
    	}
    }

	/**
	 * cardPanel must use a CardLayout, or the cast fails. A cardName that matches no added card
	 * makes CardLayout.show do nothing.
	 */
	private void showPanel(String cardName) {
		logger.debug("Wyswietlam panel dla: " + cardName);
		CardLayout cl = (CardLayout) (cardPanel.getLayout());
		cl.show(cardPanel, cardName);
	}
	
	/** Entry point */
	public static void main(String ... args) {
		try {
			UserConfiguration config = UserConfiguration.getInstance();
			// DEFAULT has no case here, so the look and feel Swing starts with is kept. Errors
			// reading the configuration or switching the look and feel are only logged, and the
			// window still opens.
			switch (config.getLookAndFeelTheme()) {
				case SYSTEM_DEFAULT:
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					break;
				case CROSS_PLATFORM:
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					break;
			}
		} catch (ConfigurationException e) {
			logger.error("",e);
		} catch (IllegalAccessException e) {
			logger.error("", e);
		} catch (ClassNotFoundException e) {
			logger.error("", e);
		} catch (UnsupportedLookAndFeelException e) {
			logger.error("", e);
		} catch (InstantiationException e) {
			logger.error("", e);
		}
        // The frame is built on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
			public void run() {
        		javax.swing.JFrame frame = new javax.swing.JFrame();
        		frame.setLayout(new java.awt.BorderLayout());
        		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        		frame.getContentPane().add(new ConfigurationPanel());
        		frame.pack();
        		frame.setVisible(true);
            }
        });
	}
    
	/**
	 * Zapis ustawien konfiguracji do pliku
	 */
	@Override
	public void saveSettings() {
    	logger.info("Zapisywanie ustawień konfiguracji");
		// initialized stays false unless both applySettings and config.save succeed. If
		// applySettings returns false, the method returns without saving and without showing any
		// dialog.
		initialized = false;
		try {
			UserConfiguration config = UserConfiguration.getInstance();
			boolean success = applySettings(true);
			if (false == success) {
				return;
			}
			config.save();
			initialized = true;
			dialogs.showInformationDialog(messages.getString("ConfigurationPanel.saveSettings.success"));
			logger.debug("Konfiguracja została zapisana");
		} catch (ConfigurationException e) {
			logger.error(messages.getString("SmartSign.writeConfErrorMessage"), e);
			dialogs.showErrorDialog(messages.getString("SmartSign.writeConfErrorMessage"), e);
		} catch (Throwable e) {
			logger.error(messages.getString("SmartSign.writeConfErrorMessage"), e);
			dialogs.showErrorDialog(messages.getString("SmartSign.writeConfErrorMessage"), e);
		}
	}

	@Override
	public void loadSettings() {
    	logger.debug("Wczytywanie ustawień");
		try {
    		UserConfiguration config = UserConfiguration.getInstance();
    		//ustawienie zakładki dla ustawien proxy
    		proxyHostField.setText(config.getProxyHost());
    		confirmField.setText(config.getProxyPort());
    		authUserField.setText(config.getProxyUser());
    		passwordField.setText(config.getProxyPassword());
    		emailField.setText(config.getNonProxyHosts());
        	// Auth state is applied before proxy state because setProxyEnabled(true) reads
        	// authCheckBox to decide whether to enable the credential fields. Each setter is first
        	// called with true, which installs the validators; a following false call then has
        	// them to clean up, and a following true call replaces them and re-verifies the loaded
        	// text.
        	setAuthEnabled(true);
    		setAuthEnabled(config.getProxyNeedAuth());
        	// setProxyEnabled(false) only disables the credential fields and leaves authCheckBox
        	// selected or not, so the saved auth choice comes back when the proxy is switched on
        	// again.
        	setProxyEnabled(true);
    		setProxyEnabled(config.getProxySelected());
    		//ustawienie zakładki dla ustawien ogolnych
			switch (config.getLookAndFeelTheme()) {
			// The index maps to the order of items in algorithmCombo: 0 for DEFAULT, 1 for
			// SYSTEM_DEFAULT, 2 for CROSS_PLATFORM. Reordering the combo entries breaks this
			// mapping.
			case DEFAULT:
				algorithmCombo.setSelectedIndex(0);
				break;
			case SYSTEM_DEFAULT:
				algorithmCombo.setSelectedIndex(1);
				break;
			case CROSS_PLATFORM:
				algorithmCombo.setSelectedIndex(2);
				break;
			}
			switch (config.getSignType()) {
			case IMPLICIT:
				implicitRadio.setSelected(true);
				break;
			case EXPLICIT:
				explicitRadio.setSelected(true);
				break;
			}
			switch (config.getSignOption()) {
			case ETSI:
				etsiFormatRadio.setSelected(true);
				break;
			case XADES:
				xadesFormatRadio.setSelected(true);
				break;
			}
			copySignDirTextField.setText(config.getSaveSignatureLocation());
			if (config.getSaveSignatureToSpecifiedLocation()) {
				copySignAndDocumentCheckBox.setSelected(true);
				setExportDirEnabled(true);
			} 
			else {
				copySignAndDocumentCheckBox.setSelected(false);
				setExportDirEnabled(false);
			}
			copySignToDatedDirCheckBox.setSelected(config.getSaveSignatureWithDate());
			// Clearing the selection first makes the next call a real change, so item listeners
			// fire even when the saved value is already selected.
			defaultSignCertCombo.setSelectedItem(null);
			defaultSignCertCombo.setSelectedItem(config.getSignVerifyType());
			certificateCheckBox.setSelected(config.getEnvelopedSignAllowed());
			disableAdvancedEnvelopeCheckBox.setEnabled(config.getEnvelopedSignAllowed());
			// The box means the opposite of the setting: it is checked when the enhanced enveloped
			// transform is off. It is enabled only while enveloped signatures are allowed, as in
			// onTsaSubToggled.
			disableAdvancedEnvelopeCheckBox.setSelected(false ==
						this.config.getUseEnhancedEnvelopedTransform());
			ocspCheckBox.setSelected(config.getPdfSignAllowed());
			// Cleared first for the same reason: item listeners must fire even if the saved value
			// equals the current selection.
			encryptionAlgCombo.setSelectedItem(null);
			encryptionAlgCombo.setSelectedItem(config.getVerifyType());
			cacheCheck.setSelected(config.getRequiredQualified());
			//ustawienie zakladki opcji weryfikacji podpisow
			if (config.getExportDataAfterVerify()) {
				directoryCheckBox.setSelected(true);
				exportCurrentRadioButton.setEnabled(true);
				exportDirRadioButton.setEnabled(true);
				// With export to the signature's own directory, the custom path and browse button
				// are disabled; otherwise they are enabled. With export off, all of them are
				// disabled, but the stored directory is still loaded into policyUrlField.
				if (config.getExportDataToSignatureDir()) {
					exportCurrentRadioButton.setSelected(true);
					policyUrlField.setEnabled(false);
					browsePolicyButton.setEnabled(false);
				} 
				else {
					exportDirRadioButton.setSelected(true);
					policyUrlField.setEnabled(true);
					browsePolicyButton.setEnabled(true);
				}
			} 
			else {
				directoryCheckBox.setSelected(false);
				exportCurrentRadioButton.setEnabled(false);
				exportDirRadioButton.setEnabled(false);
				policyUrlField.setEnabled(false);
				browsePolicyButton.setEnabled(false);
			}
			policyUrlField.setText(config.getExportDataSelectedDir());
			//ustawienie opcji szyfrowania danych
			switch (config.getEnvelopeContentType()) {
			case EXCLUSIVE:
				envelopeExclusiveRadioButton.setSelected(true);
				break;
			default:
				envelopeInclusiveRadioButton.setSelected(true);
				break;
			}
			//ustawienie ścieżki dla zapisu szyfrogramu
			cryptogramDirTextField.setText(config.getSaveEncryptedLocation());

			// Exactly one of the two modes is applied. setEncryptDirEnabled(true) in turn calls
			// setSignDirEnabled(false), which selects the file-directory radio button and disables
			// the path field.
			if (config.getSaveEncryptedToSpecifiedLocation()) {
				setSignDirEnabled(true);
			} else {
				setEncryptDirEnabled(true);
			}
			//ustawienie ścieżki dla zapisu zdeszyfrowanego szyfrogramu
			cipherDirField.setText(config.getSaveDecryptedLocation());
			if (config.getSaveDecryptedToSpecifiedLocation()) {
				setCipherSelectedDirectoryMode(true);
			} else {
				setCipherFileDirectoryMode(true);
			}
			//ustawienie domyslnego miejsca przechowywania plikow otrzymanych po autoryzacji znacznika czasu
			domainField.setText(config.getSaveTimestampLocation());
			if (config.getSaveTimestampToSpecifiedLocation()) {
				setTimestampSelectedDirectoryMode(true);
			} else {
				setTimestampFileDirectoryMode(true);
			}
			try {
				String tsaUrl = config.getSelectedTsaAddress();
				// A blank saved URL leaves the current selection. A malformed one is logged, and
				// loading continues with the remaining settings.
				if (StringUtils.isNotBlank(tsaUrl)) {
					TsaAddress address = TsaAddress.fromUrlWithDescription(tsaUrl);
					certificateComboBox.setSelectedItem(address);
				}
			} catch (MalformedURLException e1) {
				logger.error("Błąd podczas ustawiania adresu serwera TSA", e1);
			}
			certificateComboBox.setInputVerifier(new HttpURLValidator(dialogs.getGlobalParent(), certificateComboBox,
					messages.getString("ConfigurationPanel.inputVerifier.mustEnterCorrectURL")));
			ocspCheck.setSelected(config.getSignTimestampRequest());
			digestCombo.setSelectedItem(config.getUpdateCheckPeriod());
			updateLastCheckLabel();
			// ustawienie domyslnego certyfikatu podpisu
			try {
				defaultSignCertificatePanel.setDefaultCertificate(
						config.getDefaultSignCertificate());
			} catch (Exception e1) {
				logger.error("Bład podczas wczytywania domyślnego certyfikatu " +
						"do podpisywania", e1);
			}
			// ustawienie domyslnego certyfikatu TSA
			try {
				defaultTimestampCertificatePanel.setDefaultCertificate(
						config.getDefaultTimestampCertificate());
			} catch (Exception e1) {
				logger.error("Bład podczas wczytywania domyślnego certyfikatu " +
						"do autoryzacji znacznika czasu", e1);
			}
			// ustawienie opcji wpisywania przyczyny podpisu
			askForSignReasonCheckBox.setSelected(config.getAskForSignReason());
			// ustawienie certyfikatu szyfrującego użytkownika
			try {
				cryptogramDefaultCertificatePanel.setDefaultCertificate(
						config.getUserCertificate());
			} catch (Exception e1) {
				logger.error("Bład podczas wczytywania certyfikatu szyfrującego " +
						"użytkownika", e1);
			}
			// LDAP controls are loaded only when the feature is enabled; otherwise they keep their
			// initial state. A null LDAP configuration leaves the host, port and base DN fields
			// unchanged.
			if (Config.isEncryptUsingLdapServerEnabled()) {
				boolean fromLdap = config.getUserCertificatesFromLdap();
				ldapCheckBox.setSelected(fromLdap);
				ldapHostLabel.setEnabled(fromLdap);
				ldapHostField.setEnabled(fromLdap);
				ldapPortLabel.setEnabled(fromLdap);
				ldapPortSpinner.setEnabled(fromLdap);
				ldapBaseDNLabel.setEnabled(fromLdap);
				ldapBaseDnField.setEnabled(fromLdap);
				MultiCertificateSelectionPanel.LDAPConfiguration ldapConfig = config.getLdapConfiguration();
				if (null != ldapConfig) {
					ldapHostField.setText(ldapConfig.getHostname());
						ldapPortSpinner.setValue(
								ldapConfig.getPort());
					ldapBaseDnField.setText(ldapConfig.getBaseDN());
				}
			}
			// Ustawienie domyslnej polityki/zobowiazan podpisu
			CommitmentType commitmentType = config.getCommitmentType();
			if (null != commitmentType) {
				commitmentTypeCheckBox.setSelected(true);
				commitmentTypeComboBox.setEnabled(true);
				commitmentTypeComboBox.setSelectedItem(commitmentType);
			} else {
				commitmentTypeCheckBox.setSelected(false);
				commitmentTypeComboBox.setEnabled(false);
			}
		} catch (ConfigurationException ce) {
			logger.error("Nie udało się zapisac ustawien programu do pliku konfiguracyjnego", ce);
		}
	}

}
