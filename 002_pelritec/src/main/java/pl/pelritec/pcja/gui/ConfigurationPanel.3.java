package pl.pelritec.pcja.gui;

import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.windows.WindowsLookAndFeel;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.apache.commons.lang.SystemUtils;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.UpdateChecker;
import pl.pelritec.pcja.Version;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.validators.AbstractValidator;
import pl.pelritec.swing.validators.DirectoryPathValidator;
import pl.pelritec.swing.validators.ValidationStatusListener;

/**
 * Panel ustawien programu.
 */
public class ConfigurationPanel extends JXPanel implements TimingTarget, SettingsStore, ValidationStatusListener {

    private static final long serialVersionUID = 4701685483751874555L;
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationPanel.class);
    /**
     * Shared by every instance. All user-visible texts and validator error messages are looked up
     * here by key.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private Dialogs dialogs;

    private Action verifySettingsAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
            showPanel("verifySettings");
        }
    };

    private Action decryptionSettingsAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
            showPanel("decryptionSettings");
        }
    };

    private Action lafSettingsAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
            showPanel("lafSettings");
        }
    };

    /**
     * Gates the main-window reload in applySettingsActionPerformed.
     */
    private boolean initialized;
    private boolean encryptEnabled2 = true;
    private boolean active = true;

    private JComboBox algorithmCombo;
    private JCheckBox askForSignReasonCheckBox;
    private JButton browseCipherDirButton;
    private JButton browsePolicyButton;
    private JButton browseTimestampDirButton;
    private JCheckBox directoryCheckBox;
    private JCheckBox authCheckBox;
    private JCheckBox filePathCheckBox;
    private UserConfiguration config;
    private JTextField copySignDirTextField;
    private JTextField cryptogramDirTextField;
    private JPanel cryptogramUserCertificatePanel;
    private JPanel decryptionOutputFolderPanel;
    private JPanel buttonsPanel;
    private JPanel globalPanel;
    private JPanel contentPanel;
    private JPanel authPanel;
    private JPanel decryptPanel;
    private JPanel decryptionSpacerPanel;
    private JPanel certificatePanel;
    private JPanel verifySettingsPanel;
    private JPanel lafSettingsPanel;
    private JPanel signatureOutputPanel;
    private JPanel timestampOutputPanel;
    private JPanel cipherOutputPanel;
    private JPanel updatePanel;
    private JLabel authUserLabel;
    private JRadioButton cipherFileRadio;
    private JRadioButton cipherSelectedDirRadio;
    private JRadioButton exportCurrentRadioButton;
    private JRadioButton exportDirRadioButton;
    private JRadioButton exportTimestampToCurrentRadioButton;
    private JRadioButton exportTimestampToDirRadioButton;
    private JRadioButton cryptogramFileDirRadioButton;
    private JRadioButton cryptogramSelectedDirRadioButton;
    private JTextField policyUrlField;
    private JTextField cipherDirField;
    private JTextField domainField;
    private JComboBox certificateComboBox;

    /**
     * Passes the box's selection state straight through: selected enables, cleared disables.
     */
    private void fileCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        if (filePathCheckBox.isSelected()) {
            setProxyEnabled(true);
        } else {
            setProxyEnabled(false);
        }
    }

    /**
     * Passes the box's selection state straight through to setAuthEnabled.
     */
    private void certificateFileCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        if (authCheckBox.isSelected()) {
            setAuthEnabled(true);
        } else {
            setAuthEnabled(false);
        }
    }

    /**
     * The dialog runs through SmartSign.runTask. The other browse handlers follow the same pattern
     * for their own fields.
     */
    private void browseFirstDirectoryActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    copySignDirTextField.setText(dir.getPath());
                    // setText does not trigger an InputVerifier, which Swing runs only when focus
                    // leaves. The chosen path is therefore verified here explicitly. A null result
                    // means no directory was chosen, and the field is left unchanged.
                    InputVerifier iv = copySignDirTextField.getInputVerifier();
                    if (iv != null) {
                        iv.verify(copySignDirTextField);
                    }

                }
            }
        });
    }

    private void browseSecondDirectoryActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    cryptogramDirTextField.setText(dir.getPath());
                    InputVerifier iv = cryptogramDirTextField.getInputVerifier();
                    if (iv != null) {
                        iv.verify(cryptogramDirTextField);
                    }

                }
            }
        });
    }

    private void decryptedFileRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (cryptogramFileDirRadioButton.isSelected()) {
            setEncryptDirEnabled(true);
        } else {
            setEncryptDirEnabled(false);
        }
    }

    private void decryptedSelectedDirRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (cryptogramSelectedDirRadioButton.isSelected()) {
            setSignDirEnabled(true);
        } else {
            setSignDirEnabled(false);
        }
    }

    private void cipherFileRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (cipherFileRadio.isSelected()) {
            setCipherFileDirectoryMode(true);
        } else {
            setCipherFileDirectoryMode(false);
        }
    }

    private void cipherSelectedDirRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (cipherSelectedDirRadio.isSelected()) {
            setCipherSelectedDirectoryMode(true);
        } else {
            setCipherSelectedDirectoryMode(false);
        }
    }

    private void browseCipherDirActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    cipherDirField.setText(dir.getPath());
                    InputVerifier iv = cipherDirField.getInputVerifier();
                    if (iv != null) {
                        iv.verify(cipherDirField);
                    }

                }
            }
        });
    }

    private void timestampFileRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportTimestampToCurrentRadioButton.isSelected()) {
            setTimestampFileDirectoryMode(true);
        } else {
            setTimestampFileDirectoryMode(false);
        }
    }

    private void timestampSelectedDirRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportTimestampToDirRadioButton.isSelected()) {
            setTimestampSelectedDirectoryMode(true);
        } else {
            setTimestampSelectedDirectoryMode(false);
        }
    }

    private void browseTimestampDirActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    domainField.setText(dir.getPath());
                    InputVerifier iv = domainField.getInputVerifier();
                    if (iv != null) {
                        iv.verify(domainField);
                    }

                }
            }
        });
    }

    /**
     * Only the true case does anything. Switching away from this mode is handled by the other
     * radio's handler. Leaving selected-directory mode also removes that mode's validator.
     */
    private void setTimestampFileDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości znacznika czasy do katalogu z plikiem oznaczanym czasem");
            browseTimestampDirButton.setEnabled(false);
            domainField.setEnabled(false);
            setTimestampSelectedDirectoryMode(false);
        }
    }

    private void setTimestampSelectedDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości znacznika czasu do wybranego katalogu");
            // Selecting the radio here keeps it in step when this method is called from code
            // rather than from the radio's own handler.
            exportTimestampToDirRadioButton.setSelected(true);
            browseTimestampDirButton.setEnabled(true);
            domainField.setEnabled(true);
            // A blank field is filled with the user's home directory before the validator is
            // attached, so the first check runs on a real path rather than on empty text.
            if (domainField.getText().trim().equals("")) {
                domainField.setText(SystemUtils.USER_HOME);
            }
            // A new DirectoryPathValidator is installed every time this mode is switched on, and
            // it is checked at once so the field shows its state without waiting for a focus
            // change.
            domainField.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), domainField, messages.getString("ConfigurationPanel.textFieldExportTimestampToDir.errorMessage")));
            InputVerifier inputVerifier = domainField.getInputVerifier();
            if (inputVerifier != null) {
                inputVerifier.verify(domainField);
            }
        } else {
            exportTimestampToDirRadioButton.setSelected(false);
            browseTimestampDirButton.setSelected(false);
            InputVerifier inputVerifier = domainField.getInputVerifier();
            // The validator's cleanup runs before it is detached, so anything it left on the field
            // is removed while it can still reach the field.
            if (inputVerifier instanceof AbstractValidator) {
                ((AbstractValidator) inputVerifier).cleanup(domainField);
            }
            // With no verifier, the disabled field can no longer hold focus or report errors for a
            // path that is not in use.
            domainField.setInputVerifier(null);
            domainField.setEnabled(false);
        }
    }

    /**
     * Same pattern as the timestamp modes. This only acts when enabled, and it turns off the
     * selected-directory mode so its validator is removed.
     */
    private void setCipherFileDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości szyfru do katalogu z plikiem zaszyfrowanym");
            browseCipherDirButton.setEnabled(false);
            cipherDirField.setEnabled(false);
            setCipherSelectedDirectoryMode(false);
        }
    }

    /**
     * Mirrors setTimestampSelectedDirectoryMode for cipherDirField. It defaults a blank field to
     * the home directory, installs a fresh validator and verifies at once. Switching off cleans up
     * and removes the validator.
     */
    private void setCipherSelectedDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości szyfru do wybranego katalogu");
            cipherSelectedDirRadio.setSelected(true);
            browseCipherDirButton.setEnabled(true);
            cipherDirField.setEnabled(true);
            if (cipherDirField.getText().trim().equals("")) {
                cipherDirField.setText(SystemUtils.USER_HOME);
            }
            cipherDirField.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), cipherDirField, messages.getString("ConfigurationPanel.textFieldExportDecryptedToDir.errorMessage")));
            InputVerifier inputVerifier = cipherDirField.getInputVerifier();
            if (inputVerifier != null) {
                inputVerifier.verify(cipherDirField);
            }
        } else {
            cipherSelectedDirRadio.setSelected(false);
            browseCipherDirButton.setSelected(false);
            InputVerifier inputVerifier = cipherDirField.getInputVerifier();
            if (inputVerifier instanceof AbstractValidator) {
                ((AbstractValidator) inputVerifier).cleanup(cipherDirField);
            }
            cipherDirField.setInputVerifier(null);
            cipherDirField.setEnabled(false);
        }
    }

    /**
     * The global parent is locked while the confirmation is shown and released in finally on every
     * path. Any failure is only logged.
     */
    private void restoreDefaultsActionPerformed(java.awt.event.ActionEvent actionEvent) {
        try {
            SmartSign.lockGlobalParent();
            int result = JOptionPane.showConfirmDialog(this, messages.getString("ConfigurationPanel.restoreDefaultsWarning.text"), messages.getString("ConfigurationPanel.restoreDefaultsWarning.title"), JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                SmartSign.lockGlobalParent();
                // Controls are reloaded after the restore, so they show the default values rather
                // than the previous ones.
                UserConfiguration.getInstance().restoreDefaults();
                loadSettings();
            }
        } catch (Throwable e1) {
            logger.error("Nie mozna wczytac ustawien domyslnych", e1);
        } finally {
            SmartSign.unlockGlobalParent();
        }
    }

    private void xadesResetButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Passes a null path to the same setter that the browse button feeds with a chosen file's
        // path.
        setXadesPolicyFile((String) null);
    }

    private void esicResetButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Passes a null path to the same setter used by esicButtonActionPerformed.
        setEtsiPolicyFile((String) null);
    }

    /**
     * Sprawdza w tle dostepnosc aktualizacji i informuje o wyniku.
     * @param event
     */
    private void checkUpdatesNowButtonActionPerformed(java.awt.event.ActionEvent event) {

        MultiInfoProgressDialog dialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        dialog.setTitle(messages.getString("ConfigurationPanel.checkUpdatesNowButtonActionPerformed.title"));
        final MultiInfoProgressDialog finalDialog = dialog;
        // Both a failed check and "no update" return null from doInBackground. The failed flag
        // lets done() tell them apart.
        SwingWorker<URL, Object> worker = new org.jdesktop.swingworker.SwingWorker<URL, Object>() {

            private boolean failed = false;

            @Override
            protected URL doInBackground() throws Exception {
                // The dialog is prepared from the worker thread before the network call starts.
                finalDialog.prepare(0, 0, true, false);
                logger.info("Sprawdzanie dostępnych aktualizacji");
                try {
                    // Any failure, including a malformed address from config.getDirectoryName(),
                    // is caught below as a Throwable. The result is then null with failed set.
                    URL url = UpdateChecker.fetchUpdateLocation(new URL(config.getDirectoryName()), Version.forClass(SmartSign.class));
                    finalDialog.finalStep();
                    // The time of the last check is stored only after a successful fetch.
                    config.setLastCheck(Calendar.getInstance().getTime());
                    return url;
                } catch (Throwable e1) {
                    failed = true;
                    logger.error(messages.getString("ConfigurationPanel.updateError.message"), e1);
                    dialogs.showErrorDialog(messages.getString("ConfigurationPanel.updateError.message"), e1);
                    return null;
                } finally {
                    updateLastCheckLabel();
                    finalDialog.stopProgress();
                }
            }

            // SwingWorker calls done() on the event dispatch thread once doInBackground has
            // finished, so the result dialogs are shown there.
            protected void done() {
                try {
                    URL updateURL = get();
                    if (updateURL != null) {
                        UpdateChecker.offerUpdateDownload(dialogs.getGlobalParent(),
                                messages.getString("SecureSign.title"),
                                MessageFormat.format(messages.getString("UpdateChecker.updateAvailable.message"), messages.getString("SecureSign.title")), updateURL);
                    } else if (!failed) {
                        // The "no update available" message is suppressed after a failure, because
                        // the error dialog has already been shown.
                        UpdateChecker.showMessage(dialogs.getGlobalParent(), messages.getString("SecureSign.title"), messages.getString("UpdateChecker.noUpdateAvailable.message"));
                    }
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        };
        // The worker is queued before the progress display is started with its message.
        worker.execute();
        dialog.startProgress(messages.getString("ConfigurationPanel.checkUpdatesNowButtonActionPerformed.message"));

    }

    private void xadesButtonActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                File file = dialogs.showSelectFileDialog();
                // A null file means nothing was chosen, and the current policy file stays as it
                // is.
                if (file != null) {
                    setXadesPolicyFile(file.getPath());
                }
            }
        });
    }

    private void esicButtonActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                File file = dialogs.showSelectFileDialog();
                if (file != null) {
                    setEtsiPolicyFile(file.getPath());
                }
            }
        });
    }

    /**
     * Zmienia wyglad aplikacji zgodnie z pozycja wybrana na liscie.
     * @param event
     */
    private void applyLookAndFeelActionPerformed(java.awt.event.ActionEvent event) {
        try {
            // Combo index mapping: 0 is Plastic XP, 1 is the system look and feel, and 2 is the
            // cross-platform one. Any other index is logged, and the component tree is still
            // refreshed.
            switch (algorithmCombo.getSelectedIndex()) {
                case 0:
                    logger.debug("Ustawiam LAF na standardowy");
                    UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
                    break;
                case 1:
                    logger.debug("Ustawiam LAF na systemowy");
                    // On Windows the JGoodies Windows look and feel is used instead of the
                    // platform class name. Other systems get the class UIManager reports.
                    if (SystemUtils.IS_OS_WINDOWS) {
                        UIManager.setLookAndFeel(new WindowsLookAndFeel());
                    } else {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    }
                    break;
                case 2:
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    logger.debug("Ustawiam LAF na miedzyplatformowy");
                    break;
                default:
                    logger.error("Blednie wybrany LAF");
                    break;
            }
            // Components that already exist keep their old UI until the tree is refreshed from the
            // window root.
            SwingUtilities.updateComponentTreeUI(SwingUtilities.getRoot(this));
        }
        catch (Exception e1) {
            logger.error("Błąd podczas ustawiania L&F", e1);
            dialogs.showErrorDialog(messages.getString("ConfigurationPanel.changeLAFNowActionPerformed.errorMessage"), e1);
        }
    }

    /**
     * Zapisuje ustawienia.
     * @param evt
     */
    private void applySettingsActionPerformed(java.awt.event.ActionEvent evt) {
        // Settings are saved first, so the main window reloads the values just written.
        saveSettings();

        // The main window is only reloaded once the panel is marked initialized. The cast requires
        // the global parent to be a SmartSign.
        if (initialized) {
            // Przeladowanie ustawien w oknie glownym
            SmartSign ss = (SmartSign) dialogs.getGlobalParent();
            ss.loadSettings();
        }
    }

    private void directoryCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Re-enabling the option only brings back selected-directory mode if that radio was still
        // selected. Disabling always removes the field's validator.
        if (directoryCheckBox.isSelected()) {
            exportCurrentRadioButton.setEnabled(true);
            exportDirRadioButton.setEnabled(true);
            if (exportDirRadioButton.isSelected()) {
                setSignatureSelectedDirectoryMode(true);
            }
        } else {
            exportCurrentRadioButton.setEnabled(false);
            exportDirRadioButton.setEnabled(false);
            setSignatureSelectedDirectoryMode(false);
        }
    }

    private void exportCurrentRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportCurrentRadioButton.isSelected()) {
            setSignatureFileDirectoryMode(true);
        } else {
            setSignatureFileDirectoryMode(false);
        }
    }

    /**
     * Acts only when enabled. It disables the path controls and drops the selected-directory
     * validator.
     */
    private void setSignatureFileDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości podpisu  do katalogu z plikiem podpisu");
            browsePolicyButton.setEnabled(false);
            policyUrlField.setEnabled(false);
            setSignatureSelectedDirectoryMode(false);
        }
    }

    private void exportDirRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportDirRadioButton.isSelected()) {
            setSignatureSelectedDirectoryMode(true);
        } else {
            setSignatureSelectedDirectoryMode(false);
        }
    }

    /**
     * Same rules as the other selected-directory modes, applied to policyUrlField and
     * browsePolicyButton.
     */
    private void setSignatureSelectedDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości podpisu do wybranego katalogu");
            exportDirRadioButton.setSelected(true);
            browsePolicyButton.setEnabled(true);
            policyUrlField.setEnabled(true);
            if (policyUrlField.getText().trim().equals("")) {
                policyUrlField.setText(SystemUtils.USER_HOME);
            }
            policyUrlField.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), policyUrlField, messages.getString("ConfigurationPanel.textFieldExportDataDir.errorMessage")));
            InputVerifier inputVerifier = policyUrlField.getInputVerifier();
            if (inputVerifier != null) {
                inputVerifier.verify(policyUrlField);
            }
        } else {
            exportDirRadioButton.setSelected(false);
            browsePolicyButton.setSelected(false);
            InputVerifier inputVerifier = policyUrlField.getInputVerifier();
            if (inputVerifier instanceof AbstractValidator) {
                ((AbstractValidator) inputVerifier).cleanup(policyUrlField);
            }
            policyUrlField.setInputVerifier(null);
            policyUrlField.setEnabled(false);
        }
    }

    private void browseDirectoryActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    policyUrlField.setText(dir.getPath());
                    InputVerifier iv = policyUrlField.getInputVerifier();
                    if (iv != null) {
                        iv.verify(policyUrlField);
                    }

                }
            }
        });
    }

    /**
     * Sprawdza wybor w liscie certyfikatow za pomoca jej weryfikatora.
     *
     * @return wynik weryfikacji, true jesli lista nie ma weryfikatora.
     */
    private boolean isInputValid() {
        // A list without a verifier counts as valid.
        InputVerifier iv = certificateComboBox.getInputVerifier();
        if (iv != null) {
            return iv.verify(certificateComboBox);
        } else {
            return true;
        }
    }

    /**
     * Zapisuje w konfiguracji certyfikat wybrany jako domyslny do podpisywania.
     * @param event
     */
    private void applySigningCertificate(PropertyChangeEvent event) {
        // Only the "defaultCertificate" property is handled. A value that is not an
        // X509Certificate fails the cast and is caught and logged. A null new value passes through
        // to the setter. The property-name check is outside the try.
        if (event.getPropertyName().equals("defaultCertificate")) {
            try {
                config.setDefaultSignCertificate((X509Certificate) event.getNewValue());
            } catch (Exception e1) {
                logger.error("Bład podczas ustawiania domyślnego certyfikatu do podpisywania", e1);
            }
        }
    }

    /**
     * Zapisuje w konfiguracji certyfikat wybrany jako domyslny do znakowania czasem.
     * @param event
     */
    private void applyTimestampCertificate(PropertyChangeEvent event) {
        // Same rules as applySigningCertificate, stored as the timestamp certificate.
        if (event.getPropertyName().equals("defaultCertificate")) {
            try {
                config.setDefaultTimestampCertificate((X509Certificate) event.getNewValue());
            } catch (Exception e1) {
                logger.error("Bład podczas ustawiania domyślnego certyfikatu do znakowania czasem", e1);
            }
        }
    }

    /**
     * The seven entries share the same rollover helpers. Each handler only forwards its event.
     */
    private void firstEntryFocusGained(FocusEvent evt) {
        setRolloverOnFocus(evt);
    }

    private void firstEntryFocusLost(FocusEvent evt) {
        clearRolloverOnFocus(evt);
    }

    private void firstEntryMouseEvent(MouseEvent evt) {
        updateRolloverOnMouse(evt);
    }

    private void secondEntryFocusGained(FocusEvent evt) {
        setRolloverOnFocus(evt);
    }

    private void secondEntryFocusLost(FocusEvent evt) {
        clearRolloverOnFocus(evt);
    }

    private void secondEntryMouseEvent(MouseEvent evt) {
        updateRolloverOnMouse(evt);
    }

    private void thirdEntryFocusGained(FocusEvent evt) {
        setRolloverOnFocus(evt);
    }

    private void thirdEntryFocusLost(FocusEvent evt) {
        clearRolloverOnFocus(evt);
    }

    private void thirdEntryMouseEvent(MouseEvent evt) {
        updateRolloverOnMouse(evt);
    }

    private void fourthEntryFocusGained(FocusEvent evt) {
        setRolloverOnFocus(evt);
    }

    private void fourthEntryFocusLost(FocusEvent evt) {
        clearRolloverOnFocus(evt);
    }

    private void fourthEntryMouseEvent(MouseEvent evt) {
        updateRolloverOnMouse(evt);
    }

    private void fifthEntryFocusGained(FocusEvent evt) {
        setRolloverOnFocus(evt);
    }

    private void fifthEntryFocusLost(FocusEvent evt) {
        clearRolloverOnFocus(evt);
    }

    private void fifthEntryMouseEvent(MouseEvent evt) {
        updateRolloverOnMouse(evt);
    }

    private void sixthEntryFocusGained(FocusEvent evt) {
        setRolloverOnFocus(evt);
    }

    private void sixthEntryFocusLost(FocusEvent evt) {
        clearRolloverOnFocus(evt);
    }

    private void sixthEntryMouseEvent(MouseEvent evt) {
        updateRolloverOnMouse(evt);
    }

    private void seventhEntryFocusGained(FocusEvent evt) {
        setRolloverOnFocus(evt);
    }

    private void seventhEntryFocusLost(FocusEvent evt) {
        clearRolloverOnFocus(evt);
    }

    private void seventhEntryMouseEvent(MouseEvent evt) {
        updateRolloverOnMouse(evt);
    }

    /**
     * All seven fields share handleEnterKey, so Enter behaves the same in each.
     */
    private void firstFieldKeyEvent(KeyEvent evt) {
        handleEnterKey(evt);
    }

    private void secondFieldKeyEvent(KeyEvent evt) {
        handleEnterKey(evt);
    }

    private void thirdFieldKeyEvent(KeyEvent evt) {
        handleEnterKey(evt);
    }

    private void fourthFieldKeyEvent(KeyEvent evt) {
        handleEnterKey(evt);
    }

    private void fifthFieldKeyEvent(KeyEvent evt) {
        handleEnterKey(evt);
    }

    private void sixthFieldKeyEvent(KeyEvent evt) {
        handleEnterKey(evt);
    }

    private void seventhFieldKeyEvent(KeyEvent evt) {
        handleEnterKey(evt);
    }

    /**
     * Zapisuje w konfiguracji stan pola wyboru.
     *
     * @param evt
     */
    private void rememberOptionActionPerformed(java.awt.event.ActionEvent evt) {
        // Unlike most options, this is written to the configuration as soon as the box is clicked,
        // without waiting for the apply action.
        config.setAskForSignReason(askForSignReasonCheckBox.isSelected());
    }

    /**
     * Zapisuje w konfiguracji certyfikat uzytkownika wybrany jako domyslny.
     * @param event
     */
    private void applyEncryptionCertificate(PropertyChangeEvent event) {
        // Same rules as applySigningCertificate, stored as the user certificate.
        if (event.getPropertyName().equals("defaultCertificate")) {
            try {
                config.setUserCertificate((X509Certificate) event.getNewValue());
            } catch (Exception e1) {
                logger.error("Błąd podczas ustawiania domyślnego certyfikatu do podpisywania", e1);
            }
        }
    }


}
