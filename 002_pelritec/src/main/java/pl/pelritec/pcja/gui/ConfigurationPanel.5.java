package pl.pelritec.pcja.gui;

import iaik.asn1.ASN1;
import iaik.asn1.UTF8String;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.UniComboBox;
import pl.pelritec.swing.validators.AbstractValidator;
import pl.pelritec.swing.validators.ValidationStatusListener;

public class ConfigurationPanel extends JXPanel implements TimingTarget, SettingsStore, ValidationStatusListener
{
  private static final long serialVersionUID = 4701685483751874555L;
  
  private static final Logger logger = LoggerFactory.getLogger(ConfigurationPanel.class);
  /**
   * getString on this bundle throws MissingResourceException for a key that is absent.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

  private Dialogs dialogs;

  private Animator animator;

  private Action verifySettingsAction = new AbstractAction()
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      showPanel("verifySettings");
    }
  };
  private Action decryptionSettingsAction = new AbstractAction()
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      showPanel("decryptionSettings");
    }
  };
  private Action lafSettingsAction = new AbstractAction()
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      showPanel("lafSettings");
    }
  };
  
  private boolean encryptEnabled = true;

  private boolean decryptEnabled = true;

  private boolean encryptEnabled2 = true;
    private JComboBox algorithmCombo;
    private JPanel additionalSignOptionsPanel;
    private JCheckBox directoryCheckBox;
    private JCheckBox authCheckBox;
    private JCheckBox filePathCheckBox;
    private JCheckBox cacheCheck;
    private UserConfiguration config;
    private JCheckBox copySignAndDocumentCheckBox;
    private JTextField copySignDirTextField;
    private JCheckBox copySignToDatedDirCheckBox;
    private JTextField cryptogramDirTextField;
    private JCheckBox disableAdvancedEnvelopeCheckBox;
    private JLabel lastUpdateCheckLabel;
    private JLabel etsiPolicyIdLabel;
    private JLabel passwordLabel;
    private JTextField ldapBaseDnField;
    private JTextField ldapHostField;
    private JSpinner ldapPortSpinner;
    private JRadioButton exportCurrentRadioButton;
    private JRadioButton cipherSelectedDirRadio;
    private JRadioButton exportDirRadioButton;
    private JRadioButton exportTimestampToDirRadioButton;
    private JRadioButton cryptogramSelectedDirRadioButton;
    private JRadioButton envelopeExclusiveRadioButton;
    private JRadioButton etsiFormatRadio;
    private JRadioButton explicitRadio;
    private JCheckBox certificateCheckBox;
    private JCheckBox ocspCheckBox;
    private JCheckBox ocspCheck;
    private JComboBox defaultSignCertCombo;
    private JTextField signatureDirField;
    private JTextField cipherDirField;
    private JTextField timestampDirField;
    private JTextField proxyHostField;
    private JTextField authUserField;
    private JComboBox certificateComboBox;
    private JToggleButton modeToggle1;
    private JToggleButton modeToggle2;
    private JToggleButton modeToggle3;
    private JToggleButton modeToggle5;
    private JToggleButton modeToggle6;
    private JToggleButton modeToggle7;
    private JTextArea commentArea;
    private JTextField contactField;
    private JTextField emailField;
    private JPasswordField passwordField;
    private JTextField confirmField;
    private JTextArea reportArea;
    private JTextField reportField;
    private JComboBox digestCombo;
    private JCheckBox ldapCheckBox;
    private JComboBox encryptionAlgCombo;

  /**
   * Reads the XAdES policy file named in reportField. A blank path changes nothing. On any failure
   * the exception is logged and the description is cleared, but passwordLabel keeps its previous
   * text, because it is only set on success.
   */
  private void loadXadesPolicy() {
    logger.debug("Wczytywanie informacji o polityce XAdES");
    String xadesPolicyFile = getXadesPolicyFile();
    String fieldOfApplication = null;

    // A whitespace-only path counts as no file. The previous description and labels are then not
    // cleared.
    if (xadesPolicyFile.trim().length() > 0) {
      try {
        FileInputStream fis = new FileInputStream(xadesPolicyFile);
        XMLSignaturePolicy policy = new XMLSignaturePolicy(fis);
        SignPolicyInfoType sigPolicy = policy.getSignPolicyInfo();
        String identifier = sigPolicy.getSignPolicyIdentifier().getIdentifier().getValue();
        logger.debug("Identyfikator polityki xades: " + identifier);
        // The empty-string prefix turns a null identifier into the text "null" instead of
        // throwing.
        passwordLabel.setText("" + identifier);

        fieldOfApplication = sigPolicy.getFieldOfApplication();
      }
      catch (Exception e) {
        logger.error("Nie moge zaladowac opisu dla poltyki xades", e);
      }
      setXadesPolicyDescription(fieldOfApplication);
    }
  }

  /**
   * Reads the ETSI policy file named in contactField, as DER/ASN.1. A blank path changes nothing.
   * On any failure the description is cleared.
   */
  private void loadEtsiPolicy() {
    logger.debug("Laduje informacje o polityce etsi");
    String etsiPolicyFile = getEtsiPolicyFile();
    String fieldOfApplication = null;

    if (etsiPolicyFile.trim().length() > 0) {
      try {
        FileInputStream fis = new FileInputStream(etsiPolicyFile);
        ASN1 asn1 = new ASN1(fis);
        SignaturePolicy signaturePolicy = new SignaturePolicy(asn1.toASN1Object());
        SignPolicyInfo signPolicy = signaturePolicy.getSignPolicyInfo();
        String id = signPolicy.getSignPolicyIdentifier().getID();
        // Only a UTF8String directory string is accepted. Any other string type throws
        // ClassCastException, which the catch below logs.
        UTF8String filedOfApplication = (UTF8String) signPolicy.getFiledOfApplication().getDirectoryString();
        logger.debug("Identyfikator polityki etsi: " + id);
        // The id label is set before the field of application is read. If the UTF8String cast or
        // getValue fails afterwards, the new id stays shown beside a cleared description.
        etsiPolicyIdLabel.setText(id);
        fieldOfApplication = (String) filedOfApplication.getValue();
      }
      catch (Exception e) {
        logger.error("Nie moge zaladowac opisu dla poltyki etsi", e);
      }
      setEtsiPolicyDescription(fieldOfApplication);
    }
  }

  /**
   * A null description clears the area rather than passing null to setText.
   */
  private void setEtsiPolicyDescription(String etsiPolicyDescription) {
    if (etsiPolicyDescription == null) {
      commentArea.setText("");
    }
    else {
      commentArea.setText(etsiPolicyDescription);
    }
  }

  private void setXadesPolicyDescription(String xadesPolicyDescription) {
    logger.debug("Ustawiam plik polityki XAdES: " + xadesPolicyDescription);
    if (xadesPolicyDescription == null) {
      reportArea.setText("");
    }
    else {
      reportArea.setText(xadesPolicyDescription);
    }
  }

  /**
   * A null path clears the field, description and id label. A non-null path is shown and loaded,
   * so an empty string leaves the old description and id in place.
   */
  private void setEtsiPolicyFile(String etsiPolicyFile) {
    logger.debug("Ustawiam plik polityki ETSI: " + etsiPolicyFile);
    if (etsiPolicyFile == null) {
      contactField.setText("");
      setEtsiPolicyDescription(null);
      etsiPolicyIdLabel.setText("");
    }
    else {
      contactField.setText(etsiPolicyFile);
      loadEtsiPolicy();
    }
  }

  private String getEtsiPolicyFile() {
    return contactField.getText();
  }

  /**
   * Same rules as setEtsiPolicyFile, applied to the XAdES field, reportArea and passwordLabel.
   */
  private void setXadesPolicyFile(String xadesPolicyFile) {
    logger.debug("Ustawiam plik polityki XAdES: " + xadesPolicyFile);
    if (xadesPolicyFile == null) {
      reportField.setText("");
      setXadesPolicyDescription(null);
      passwordLabel.setText("");
    }
    else {
      reportField.setText(xadesPolicyFile);
      loadXadesPolicy();
    }
  }

  private String getXadesPolicyFile() {
    return reportField.getText();
  }

  /**
   * Repeated calls with the current visibility return early, so the animation is not restarted.
   * The animator is stopped before the visibility changes. The start direction and an alpha of 0.1
   * are set only when showing, so the panel fades in from nearly transparent.
   */
  @Override
  public void setVisible(boolean isVisible) {
    if (isVisible() == isVisible) {
      return;
    }

    animator.stop();
    super.setVisible(isVisible);
    if (isVisible) {
      setAlpha(0.1f);
      animator.setStartDirection(Animator.Direction.FORWARD);
    }
    animator.start();
  }

  /**
   * The start, end and repeat callbacks need no action, because timingEvent sets the alpha
   * directly.
   */
  public void begin() {
    // NOP

  }

  public void end() {
    // NOP

  }

  public void repeat() {
    // NOP

  }

  /**
   * Alpha follows the animation fraction, from 0.0 to 1.0.
   */
  public void timingEvent(float fraction) {
    setAlpha(fraction);
  }

    /**
     * Copies the panel's state into UserConfiguration.getInstance(), one section at a time. With
     * isValidate true, the first failing InputVerifier stops the method: it clicks a toggle,
     * focuses the field, shows an error and returns false. Anything written before that return
     * stays written. With isValidate false, no verifier runs, but the LDAP step can still return
     * false.
     */
    public boolean applySettings(boolean isValidate) throws ConfigurationException
    {
        UserConfiguration userConfiguration = UserConfiguration.getInstance();
    
        // Ust. proxy 
        if (filePathCheckBox.isSelected())
        {
            // setProxyNeedAuth is only called inside this validating branch. With isValidate
            // false, the stored auth flag keeps its old value.
            if (isValidate)
            {
                InputVerifier inputVerifier = proxyHostField.getInputVerifier();
                // The verifier is called directly instead of waiting for a focus change, so fields
                // the user never entered are still checked.
                if (inputVerifier != null && false == inputVerifier.verify(proxyHostField))
                {
                    // The toggle is clicked before the field is focused. The caret is set to 0 and
                    // then moved to the end, which selects the whole text so the user can retype
                    // it.
                    modeToggle3.doClick();
                    proxyHostField.requestFocusInWindow();
                    proxyHostField.setCaretPosition(0);
                    proxyHostField.moveCaretPosition(proxyHostField.getText().length());
                    if (inputVerifier instanceof AbstractValidator)
                    {
                        AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                        dialogs.showErrorDialog(abstractValidator.getMessage());
                    }
                    else
                    {
                        dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustEnterValue"));
                    }
                    return false;
                }
    
                inputVerifier = confirmField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(confirmField))
                {
                    modeToggle3.doClick();
                    confirmField.requestFocusInWindow();
                    confirmField.setCaretPosition(0);
                    confirmField.moveCaretPosition(confirmField.getText().length());
                    if (inputVerifier instanceof AbstractValidator)
                    {
                        AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                        dialogs.showErrorDialog(abstractValidator.getMessage());
                    }
                    else
                    {
                        dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustEnterValue"));
                    }
                    return false;
                }
    
                if (authCheckBox.isSelected())
                {
                    inputVerifier = authUserField.getInputVerifier();
                    if (inputVerifier != null && false == inputVerifier.verify(authUserField))
                    {
                        modeToggle3.doClick();
                        authUserField.requestFocusInWindow();
                        authUserField.setCaretPosition(0);
                        authUserField.moveCaretPosition(authUserField.getText().length());
                        if (inputVerifier instanceof AbstractValidator)
                        {
                            AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                            dialogs.showErrorDialog(abstractValidator.getMessage());
                        }
                        else
                        {
                            dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustEnterValue"));
                        }
                        return false;
                    }

                    userConfiguration.setProxyNeedAuth(true);
                }                    
                else
                {
                    userConfiguration.setProxyNeedAuth(false);
                }
            }
            userConfiguration.setProxySelected(true);
        }
        else
        {
            userConfiguration.setProxySelected(false);
        }

        // These values are stored whether or not the proxy checkbox is selected, so text in an
        // unchecked section is still saved.
        userConfiguration.setProxyHost(proxyHostField.getText());
        userConfiguration.setProxyPort(confirmField.getText());
        userConfiguration.setProxyUser(authUserField.getText());
        userConfiguration.setProxyPassword(new String(passwordField.getPassword()));
        userConfiguration.setNonProxyHosts(emailField.getText());
        userConfiguration.setEtsiPolicyPath(contactField.getText());
        userConfiguration.setXadesPolicyPath(reportField.getText());


        // The combo indices must stay in this order: 0 DEFAULT, 1 SYSTEM_DEFAULT, 2
        // CROSS_PLATFORM. Any other index, including -1 for no selection, leaves the stored theme
        // unchanged.
        switch (algorithmCombo.getSelectedIndex())
        {
            case 0:
                userConfiguration.setLookAndFeelTheme(UserConfiguration.LookAndFeelTheme.DEFAULT);
                break;
            case 1:
                userConfiguration.setLookAndFeelTheme(UserConfiguration.LookAndFeelTheme.SYSTEM_DEFAULT);
                break;
            case 2:
                userConfiguration.setLookAndFeelTheme(UserConfiguration.LookAndFeelTheme.CROSS_PLATFORM);
                break;
        }

        if (explicitRadio.isSelected())
        {
            userConfiguration.setSignType(SignatureUtils.SignType.EXPLICIT);
        }
        else
        {
            userConfiguration.setSignType(SignatureUtils.SignType.IMPLICIT);
        }

        if (etsiFormatRadio.isSelected())
        {
            userConfiguration.setSignOption(SignatureUtils.SignFormat.ETSI);
        }
        else
        {
            userConfiguration.setSignOption(SignatureUtils.SignFormat.XADES);
        }


        if (copySignAndDocumentCheckBox.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = copySignDirTextField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(copySignDirTextField))
                {
                    modeToggle5.doClick();
                    copySignDirTextField.requestFocusInWindow();
                    copySignDirTextField.setCaretPosition(0);
                    copySignDirTextField.moveCaretPosition(copySignDirTextField.getText().length());
                    if (inputVerifier instanceof AbstractValidator)
                    {
                        AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                        dialogs.showErrorDialog(abstractValidator.getMessage());
                    }
                    else
                    {
                        dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustChooseDirectory"));
                    }
                    return false;
                }
            }

            userConfiguration.setSaveSignatureToSpecifiedLocation(true);
        }
        else
        {
            userConfiguration.setSaveSignatureToSpecifiedLocation(false);
        }
        // The verifier checked the untrimmed text, but the trimmed text is stored. For example, "
        // dir " is saved as "dir".
        userConfiguration.setSaveSignatureLocation(copySignDirTextField.getText().trim());
        userConfiguration.setSaveSignatureWithDate(copySignToDatedDirCheckBox.isSelected());
        
        // The combo must hold SignatureUtils.VerifyType items. With no selection, null is passed
        // to the setter.
        userConfiguration.setSignVerifyType((SignatureUtils.VerifyType) defaultSignCertCombo.getSelectedItem());
        userConfiguration.setEnvelopedSignAllowed(certificateCheckBox.isSelected());
        // The checkbox disables the feature, so the stored flag is its negation.
        userConfiguration.setUseEnhancedEnvelopedTransform(!disableAdvancedEnvelopeCheckBox.isSelected());
        userConfiguration.setPdfSignAllowed(ocspCheckBox.isSelected());
        userConfiguration.setRequiredQualified(cacheCheck.isSelected());
        userConfiguration.setVerifyType((SignatureUtils.VerifyType) encryptionAlgCombo.getSelectedItem());

        // The directory is validated only when both the checkbox and exportDirRadioButton are
        // selected. The dir field is still stored in either case.
        if (directoryCheckBox.isSelected())
        {
            if (exportDirRadioButton.isSelected())
            {
                if (isValidate)
                {
                    InputVerifier inputVerifier = signatureDirField.getInputVerifier();
                    if (inputVerifier != null && false == inputVerifier.verify(signatureDirField))
                    {
                        modeToggle7.doClick();
                        signatureDirField.requestFocusInWindow();
                        signatureDirField.setCaretPosition(0);
                        signatureDirField.moveCaretPosition(signatureDirField.getText().length());
                        if (inputVerifier instanceof AbstractValidator)
                        {
                            AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                            dialogs.showErrorDialog(abstractValidator.getMessage());
                        }
                        else
                        {
                            dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustChooseDirectory"));
                        }
                        return false;
                    }
                }
            }

            userConfiguration.setExportDataAfterVerify(true);
        }
        else
        {
            userConfiguration.setExportDataAfterVerify(false);
        }
        userConfiguration.setExportDataToSignatureDir(exportCurrentRadioButton.isSelected());
        userConfiguration.setExportDataToSelectedDir(exportDirRadioButton.isSelected());
        userConfiguration.setExportDataSelectedDir(signatureDirField.getText());

        if (envelopeExclusiveRadioButton.isSelected())
        {
            userConfiguration.setEnvelopeContentType(EnvelopeUtils.EnvelopeType.EXCLUSIVE);
        }
        else
        {
            userConfiguration.setEnvelopeContentType(EnvelopeUtils.EnvelopeType.INCLUSIVE);
        }

        if (cryptogramSelectedDirRadioButton.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = cryptogramDirTextField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(cryptogramDirTextField))
                {
                    modeToggle2.doClick();
                    cryptogramDirTextField.requestFocusInWindow();
                    cryptogramDirTextField.setCaretPosition(0);
                    cryptogramDirTextField.moveCaretPosition(cryptogramDirTextField.getText().length());
                    if (inputVerifier instanceof AbstractValidator)
                    {
                        AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                        dialogs.showErrorDialog(abstractValidator.getMessage());
                    }
                    else
                    {
                        dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustChooseDirectory"));
                    }
                    return false;
                }
            }

            userConfiguration.setSaveEncryptedToSpecifiedLocation(true);
        }
        else
        {
            userConfiguration.setSaveEncryptedToSpecifiedLocation(false);
        }
        userConfiguration.setSaveEncryptedLocation(cryptogramDirTextField.getText().trim());

        if (cipherSelectedDirRadio.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = cipherDirField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(cipherDirField))
                {
                    modeToggle1.doClick();
                    cipherDirField.requestFocusInWindow();
                    cipherDirField.setCaretPosition(0);
                    cipherDirField.moveCaretPosition(cipherDirField.getText().length());
                    if (inputVerifier instanceof AbstractValidator)
                    {
                        AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                        dialogs.showErrorDialog(abstractValidator.getMessage());
                    }
                    else
                    {
                        dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustChooseDirectory"));
                    }
                    return false;
                }
            }

            userConfiguration.setSaveDecryptedToSpecifiedLocation(true);
        }
        else
        {
            userConfiguration.setSaveDecryptedToSpecifiedLocation(false);
        }
        userConfiguration.setSaveDecryptedLocation(cipherDirField.getText().trim());

        if (exportTimestampToDirRadioButton.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = timestampDirField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(timestampDirField))
                {
                    modeToggle6.doClick();
                    timestampDirField.requestFocusInWindow();
                    timestampDirField.setCaretPosition(0);
                    timestampDirField.moveCaretPosition(timestampDirField.getText().length());
                    if (inputVerifier instanceof AbstractValidator)
                    {
                        AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                        dialogs.showErrorDialog(abstractValidator.getMessage());
                    }
                    else
                    {
                        dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.mustChooseDirectory"));
                    }
                    return false;
                }
            }

            userConfiguration.setSaveTimestampToSpecifiedLocation(true);
        }
        else
        {
            userConfiguration.setSaveTimestampToSpecifiedLocation(false);
        }
        userConfiguration.setSaveTimestampLocation(timestampDirField.getText().trim());

        // sprawdza poprawnosc adresu TSA
        if (isValidate)
        {
            // The TSA combo box gets no caret selection, unlike the text fields. It is only
            // focused.
            InputVerifier inputVerifier = certificateComboBox.getInputVerifier();
            if (inputVerifier != null && false == inputVerifier.verify(certificateComboBox))
            {
                modeToggle6.doClick();
                certificateComboBox.requestFocusInWindow();

                if (inputVerifier instanceof AbstractValidator)
                {
                    AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                    dialogs.showErrorDialog(abstractValidator.getMessage());
                }
                else
                {
                    dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.incorrectAddress"));
                }
                return false;
            }
        }

        List<String> tsaAddresses = new ArrayList<String>();
        // The cast requires certificateComboBox to be a UniComboBox, and the count comes from
        // getRealItemCount rather than getItemCount. Every index below that count must hold a
        // TsaAddress, or the cast inside the loop throws ClassCastException.
        int size = ((UniComboBox)certificateComboBox).getRealItemCount();
        for (int i = 0; i < size; i++)
        {
            TsaAddress elementAt = (TsaAddress) certificateComboBox.getItemAt(i);
            tsaAddresses.add(elementAt.getUrl());
        }
        logger.debug("Lista serwerów TSA modułu znacznika czasu: {}", tsaAddresses);
        // The TSA list goes to the config field, not to the userConfiguration instance used by
        // every other setter here.
        config.setTsaAddresses(tsaAddresses);
        // ustawia wybrany domyslny adres TSA
        if (certificateComboBox.getSelectedItem() != null)
        {
            userConfiguration.setSelectedTsaAddress(((TsaAddress)certificateComboBox.getSelectedItem()).getUrl());
        }
        // This check runs after the TSA list and selected address have been stored. A failure here
        // returns false with those values already saved.
        if (isValidate)
        {
            InputVerifier inputVerifier = ocspCheck.getInputVerifier();
            if (inputVerifier != null && false == inputVerifier.verify(ocspCheck))
            {
                modeToggle5.doClick();
                ocspCheck.requestFocusInWindow();
                if (inputVerifier instanceof AbstractValidator)
                {
                    AbstractValidator abstractValidator = (AbstractValidator) inputVerifier;
                    dialogs.showErrorDialog(abstractValidator.getMessage());
                }
                else
                {
                    dialogs.showErrorDialog(messages.getString("ConfigurationPanel.inputVerifier.incorrectAddress"));
                }
                return false;
            }
        }

        userConfiguration.setSignTimestampRequest(ocspCheck.isSelected());
        userConfiguration.setUpdateCheckPeriod((UserConfiguration.UpdateCheckPeriod) digestCombo.getSelectedItem());
        

        // LDAP settings are written only when Config enables the feature. Otherwise the stored
        // LDAP values are left as they are.
        if (Config.isEncryptUsingLdapServerEnabled())
        {
            boolean selected = ldapCheckBox.isSelected();
            userConfiguration.setUserCertificatesFromLdap(selected);
            if (selected)
            {
                try
                {
                    String host = ldapHostField.getText();
                    // The spinner value is cast to Integer and unboxed. A spinner model that
                    // yields another Number type throws ClassCastException, which this catch does
                    // not handle.
                    int port = (Integer) ldapPortSpinner.getValue();
                    String baseDn = ldapBaseDnField.getText();

                    // A blank base DN is stored as null. For example, "   " becomes null.
                    if (StringUtils.isBlank(baseDn))
                    {
                        baseDn = null;
                    }

                    userConfiguration.setLdapConfiguration(new MultiCertificateSelectionPanel.LDAPConfiguration(null, host, port, baseDn));
                }
                catch (IllegalArgumentException e)
                {
                    dialogs.showErrorDialog(messages.getString("ConfigurationPanel.ldapServerConfiguration.error"), e);
                    modeToggle2.doClick();
                    ldapHostField.requestFocusInWindow();
                    return false;
                }
            }
        }

        return true;
    }

  /**
   * Called by validators when input becomes invalid. It marks the panel's input as not OK.
   */
  public void validateFailed() {
    logger.debug("Użytkownik wprowadził błędne dane");
    setUserInputOk(false);
  }

  /**
   * Called by validators when input becomes valid again.
   */
  public void validatePassed() {
    logger.debug("Użytkownik wprowadził prawidłowe dane");
    setUserInputOk(true);
  }

  /**
   * Builds a fresh model from the stored TSA addresses. An empty list gives an empty model with no
   * selection.
   */
  public ComboBoxModel createServerModel() {
    String[] addresses = config.getTsaAddresses().toArray(new String[0]);
    TsaAddress[] tsaAddresses = TsaAddress.fromAddresses(addresses);
    ComboBoxModel serverModel = new DefaultComboBoxModel(tsaAddresses);
    return serverModel;
  }

  /**
   * With no last check date, the label is cleared. Otherwise the bundle text receives the date as
   * argument 0, formatted to the second with a 24-hour clock.
   */
  private void updateLastCheckLabel() {
    Date lastCheck = config.getLastCheck();
    if (lastCheck != null) {
      String formatStr = messages.getString("ConfigurationPanel.lastUpdateCheckLabel.text");

      DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String msg = MessageFormat.format(formatStr, format.format(lastCheck));
      lastUpdateCheckLabel.setText(msg);
    }
    else {
      lastUpdateCheckLabel.setText("");
    }
  }

  /*
   * Na wcisniecie klawisza Enter symulowane jest wcisniecie przycisku (AbstractButton)
   */
  protected void handleEnterKey(KeyEvent e) {
    // Keys other than Enter are ignored, and so are sources that are not buttons.
    if (e.getKeyCode() != KeyEvent.VK_ENTER) {
      return;
    }

    Object source = e.getSource();
    if (source instanceof AbstractButton) {
      AbstractButton button = (AbstractButton) source;
      button.doClick();
    }
  }
  
}
