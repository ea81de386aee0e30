/*
 * Builds a card-based Swing settings screen, fills it from the UserConfiguration singleton and
 * writes it back. The constructor runs initComponents and then loadSettings, so every control
 * exists before stored values, enable states and input verifiers are pushed into it. Checkbox and
 * radio handlers switch groups of dependent fields on or off and install or remove their
 * verifiers. applySettings walks the same fields in a fixed order, stops at the first failing
 * verifier, shows that card and message and returns false. saveSettings persists only after
 * applySettings(true) succeeds, and setVisible fades the panel in through an Animator that calls
 * timingEvent.
 */
package pl.pelritec.pcja.gui;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.gui.components.VerifyTypeListCellRenderer;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.JButtonBar;
import pl.pelritec.swing.validators.ValidationStatusListener;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingx.JXHyperlink;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.gui.components.DefaultCertificatePanel;
import pl.pelritec.pcja.gui.components.TsaAddressComboBox;
import pl.pelritec.procertum.dialogs.swing.JTextComponentPopupMenu;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.validators.DirectoryPathValidator;
import pl.pelritec.swing.validators.NotEmptyValidator;
import pl.pelritec.swing.validators.NumberValidator;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Calendar;
import javax.swing.InputVerifier;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.apache.commons.lang.SystemUtils;
import org.jdesktop.swingworker.SwingWorker;
import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.UpdateChecker;
import pl.pelritec.pcja.Version;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.validators.AbstractValidator;
import java.net.MalformedURLException;
import javax.swing.UnsupportedLookAndFeelException;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import pl.pelritec.pcja.config.UserConfiguration.CommitmentType;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel;
import pl.pelritec.swing.validators.HttpURLValidator;
import iaik.asn1.ASN1;
import iaik.asn1.UTF8String;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.swing.UniComboBox;

/**
 * Panel ustawien aplikacji PCJA
 * 
 * Panel ustawien programu.
 * The settings screen: a vertical toolbar of toggles on the left switches the cards shown in a
 * CardLayout on the right, with a banner at the bottom. Besides being a JXPanel it implements
 * TimingTarget, SettingsStore and ValidationStatusListener.
 * Settings panel that loads its controls from UserConfiguration and writes them back through
 * saveSettings. Enabling an option that needs input installs a validator on its field and runs it
 * at once; disabling the option removes the validator.
 */
public class ConfigurationPanel extends JXPanel
    implements TimingTarget, SettingsStore, ValidationStatusListener {

    private final static long serialVersionUID = 4701685483751874555L;
    /**
     * Static SLF4J logger shared by all instances. The handlers below log each branch they take at
     * debug level and every caught failure at error level with the exception attached.
     */
    private final static Logger logger = LoggerFactory.getLogger( ConfigurationPanel.class );

    /**
     * Loaded once when the class initializes. If the bundle cannot be found, getBundle throws
     * MissingResourceException and class initialization fails.
     * Shared by every instance. All user-visible texts and validator error messages are looked up
     * here by key.
     * getString on this bundle throws MissingResourceException for a key that is absent.
     */
    /** Message bundle */
    private static ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
    /** centralized dialogs */
    private Dialogs dialogs;
    /**
     * Drives the fade-in started from setVisible. It stays null until the constructor's last
     * statement, while setVisible dereferences it whenever the visibility really changes, so
     * nothing may change this panel's visibility before construction has finished.
     */
    private Animator animator;
    
    /**
     * These actions are created with the field initializers, before the constructor body runs.
     * They already exist when initComponents executes.
     * Each toolbar action passes a fixed card key to showPanel. That key must equal the name the
     * card was registered under with cardPanel.add in initComponents, for example
     * "globalSettings". Renaming either side alone breaks the link between a toggle and its card.
     * The cards "policySettings", "certSettings" and "card4" are also registered, but none of
     * these actions names them.
     */
    private Action globalSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("globalSettings");
            }
        };
    private Action signSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("signSettings");
            }
        };
    private Action verifySettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("verifySettings");
            }
        };
    private Action encryptionSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("encryptionSettings");
            }
        };
    private Action decryptionSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("decryptionSettings");
            }
        };
    private Action timestampSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("timestampSettings");
            }
        };
    /**
     * toggleButtonLook, which uses this action, is shown only when config.getAllowChange() was
     * true while initComponents ran; otherwise the lafSettings card can only be reached by calling
     * showPanel directly.
     */
    private Action lafSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("lafSettings");
            }
        };
    /**
     * Set to false at the start of saveSettings and to true only after config.save() has returned.
     * applySettingsActionPerformed reads it right after saveSettings, so a rejected or failed save
     * skips reloading the main window's settings.
     */
    private boolean initialized = false;

    /**
     * Holds the outcome of the last validation callback rather than any change tracking:
     * validatePassed stores true, validateFailed stores false, and isUserInputOk returns it.
     * Before the first callback it is false.
     */
    private boolean settingsChanged;
    
    public boolean isUserInputOk() {
        return settingsChanged;
    }
    
    /** Creates new form ConfigurationPanel */
    public ConfigurationPanel() {
        
        // Fetched before initComponents because the validators created there, for example the
        // NotEmptyValidator on proxyHostField, are built with dialogs.getGlobalParent() as their
        // parent; with dialogs still null that call would throw.
        dialogs = Dialogs.getInstance();
        
        // initComponents must come first: it creates every component, assigns the config field
        // from UserConfiguration.getInstance and builds the TSA combo model that loadSettings then
        // selects from.
        initComponents();
        // loadSettings writes stored values into the controls and, through the set...Enabled and
        // ...DirectoryMode helpers, sets dependent enable states and validators.
        // restoreDefaultsActionPerformed calls it again later, so it must be safe to repeat on a
        // built panel.
        loadSettings();
        // By now initComponents has fixed the preferred size at 780 by 580 pixels; that size is
        // handed to JFCUtils.setMinPrefSize together with this panel.
        JFCUtils.setMinPrefSize(this, getPreferredSize());
        // 500 ms animation with this panel as its TimingTarget, so timingEvent receives the
        // elapsed fraction from 0 to 1 each frame.
        animator = new Animator(500, this);
    }
    /**
     * Backs isVerifyEnabled and setVerifyEnabled; the encrypt accessors use encryptEnabled2
     * instead. Instance initializers run before the constructor body wherever they are declared,
     * so initComponents reads true from this flag when it sets the toggles' first visibility.
     */
    private boolean encryptEnabled = true;

    /**
     * Records the flag in encryptEnabled2 and shows or hides only toggleButtonEncrypt; the
     * encryption card stays registered in cardPanel. selectDefaultVisibleOption then clicks the
     * global toggle if it is visible and not selected, so hiding the toggle of the card on screen
     * moves the view to the general settings.
     */
    public void setEncryptEnabled(boolean aFlag) {
        this.encryptEnabled2 = aFlag;
        this.toggleButtonEncrypt.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isEncryptEnabled() {
        return this.encryptEnabled2;
    }
    /**
     * Backs isSignEnabled and setSignEnabled; the decrypt accessors use decryptEnabled2 instead.
     */
    private boolean decryptEnabled = true;

    public void setDecryptEnabled(boolean aFlag) {
        // Decrypt state is kept in decryptEnabled2. The toggle it hides is toggleButtonDecrypt.
        this.decryptEnabled2 = aFlag;
        this.toggleButtonDecrypt.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isDecryptEnabled() {
        return this.decryptEnabled2;
    }
    /**
     * encryptEnabled2 and decryptEnabled2 back the encrypt and decrypt accessors. They are
     * declared after the constructor, but their initializers still run before its body, so
     * initComponents sees true and leaves both toggles visible.
     */
    private boolean encryptEnabled2 = true;
    private boolean decryptEnabled2 = true;
    /**
     * Read by initComponents through isTimestampEnabled to set the first visibility of
     * timestampOutputFolderPanel, and true at that moment.
     */
    private boolean timestampEnabled = true;

    /**
     * @param timestampEnabled the timestampEnabled to set
     */
    public void setTimestampEnabled(boolean timestampEnabled) {
        this.timestampEnabled = timestampEnabled;
        // Hides only the output-folder section of the timestamp card; toggleButtonTimestamp, the
        // TSA server options and the card itself stay reachable.
        this.timestampOutputFolderPanel.setVisible(timestampEnabled);
        selectDefaultVisibleOption();
    }

    /**
     * @return the timestampEnabled
     */
    public boolean isTimestampEnabled() {
        return timestampEnabled;
    }
    /**
     * Backs isSignPdfEnabled and setSignPdfEnabled.
     */
    private boolean active = true;

    public void setSignPdfEnabled(boolean aFlag) {
        // Stored in the field active. Only signPdfCheckBox is hidden by this flag.
        this.active = aFlag;
        this.signPdfCheckBox.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isSignPdfEnabled() {
        return this.active;
    }

    /**
     * Moves the selection to toggleButtonGlobal whenever it is visible and not already selected. doClick
     * fires the toggle's action listeners as a real click would, so that page's handler runs too.
     * If toggleButtonGlobal is hidden, nothing changes and the current selection stays.
     */
    private void selectDefaultVisibleOption() {
        if(toggleButtonGlobal.isVisible() && (!toggleButtonGlobal.isSelected() ) ) {
            toggleButtonGlobal.doClick();
        }
    }

    /**
     * The flag is kept in encryptEnabled, which isVerifyEnabled returns, and only
     * toggleButtonVerification is shown or hidden; the global toggle is then reselected when
     * needed.
     */
    public void setVerifyEnabled(boolean aFlag) {
        this.encryptEnabled = aFlag;
        this.toggleButtonVerification.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isVerifyEnabled() {
        return this.encryptEnabled;
    }

    public boolean isSignEnabled() {
        return this.decryptEnabled;
    }

    /**
     * The flag is kept in decryptEnabled, which isSignEnabled returns; only toggleButtonSign
     * changes visibility before the global toggle is reselected when needed.
     */
    public void setSignEnabled(boolean aFlag) {
        this.decryptEnabled = aFlag;
        this.toggleButtonSign.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    /**
     * Called with true by validatePassed and with false by validateFailed; isUserInputOk hands
     * back the last value stored.
     */
    public void setUserInputOk(boolean userInputOk) {
        this.settingsChanged = userInputOk;
    }

    /**
     * Creates every component, wires its listeners, adds the cards and finally binds bindingGroup;
     * it runs once, from the constructor. Each card is a scroll pane whose viewport holds a
     * GridBagLayout panel with its titled sections stacked by gridy and a last filler with weighty
     * 1 that takes leftover height, so sections stay at the top. The root panel puts the toggle
     * column at gridx 0, cardPanel at gridx 1 and the button banner in row 1.
     */
    private void initComponents() {

        // Created first so each text-to-tooltip binding can be added as its component is built;
        // none of them is active until bindingGroup.bind() at the end of this method.
        bindingGroup = new BindingGroup();

        // Each ButtonGroup keeps at most one of its buttons selected. toolbarButtonGroup does this
        // for the card toggles on the left, so selecting one toggle clears the highlight of the
        // previous one.
        buttonGroup = new ButtonGroup();
        toolbarButtonGroup = new ButtonGroup();
        tokenGroup = new ButtonGroup();
        signGroup = new ButtonGroup();
        exportDataButtonGroup = new ButtonGroup();
        envelopeContentTypeButtonGroup = new ButtonGroup();
        cryptogramOutputButtonGroup = new ButtonGroup();
        decryptionOutputButtonGroup = new ButtonGroup();
        timestampGroup = new ButtonGroup();

        try {
            // The config field is needed during construction: getLoadCertificatesFromCard,
            // getAllowChange and createServerModel all read it further down. Any failure is logged
            // and rethrown unchecked, which aborts the constructor.
            config = UserConfiguration.getInstance();
        } catch (Exception e1) {
            logger.error("B\u0142\u0105d podczas wczytywania konfiguracji", e1);
            throw new RuntimeException(e1);
        }

        // Renderers are created ahead of the combos that use them. A single
        // verifyTypeRenderer serves both verify-type combos.
        commitmentTypeRenderer = new CommitmentTypeRenderer();
        verifyTypeRenderer = new VerifyTypeListCellRenderer();
        cardPanel = new JPanel();
        settingsScrollPane = new JScrollPane();
        globalPanel = new JPanel();
        updatesPanel = new JPanel();

        // Visibility is taken from Config.isUpdateEnabled once, at construction; loadSettings
        // still fills the period combo and last-check label whether the panel is shown or not.
        updatesPanel.setVisible(Config.isUpdateEnabled());

        checkUpdatesNowButton = new JButton();
        updateCheckPeriodLabel = new JLabel();
        // The model holds every UpdateCheckPeriod constant; loadSettings selects the stored
        // constant and applySettings casts the selected item back to UpdateCheckPeriod.
        updateCheckPeriodComboBox = new JComboBox<>(UserConfiguration.UpdateCheckPeriod.values());
        lastUpdateCheckLabel = new JLabel();
        proxySettingsPanel = new JPanel();
        checkBoxUseProxy = new JCheckBox();
        contentPanel2 = new JPanel();
        proxyHostLabel = new JLabel();
        proxyNotForLabel = new JLabel();
        proxyPortLabel = new JLabel();
        proxyHostField = new JTextField();
        txtProxyNotFor = new JTextField();
        txtProxyPort = new JTextField();
        proxyNotForInfoLabel = new JLabel();
        authCheckBox = new JCheckBox();
        gapPanel13 = new JPanel();
        proxyUserLabel = new JLabel();
        authPasswordLabel = new JLabel();
        passwordField = new JPasswordField();
        authUserField = new JTextField();
        buttonPanel = new JPanel();
        signInfoScrollPane = new JScrollPane();
        signInfoPanel = new JPanel();
        signFormatPanel = new JPanel();
        radioXades = new JRadioButton();
        xadesDescriptionTextArea = new JTextArea();
        etsiFormatRadio = new JRadioButton();
        etsiDescriptionTextArea = new JTextArea();
        signTypePanel = new JPanel();
        explicitRadio = new JRadioButton();
        explicitDescriptionTextArea = new JTextArea();
        implicitRadio = new JRadioButton();
        implicitDescriptionTextArea = new JTextArea();
        signOutputFolderPanel = new JPanel();
        copySignDirTextField = new JTextField();
        browseSignDirButton = new JButton();
        copySignAndDocumentCheckBox = new JCheckBox();
        copySignDescriptionTextArea = new JTextArea();
        copySignToDatedDirCheckBox = new JCheckBox();
        additionalSignOptionsPanel = new JPanel();
        askForSignReasonCheckBox = new JCheckBox();

        // Shown only when Config.isAskForSignReasonEnabled() is true at construction; its state is
        // still loaded and stored through config either way.
        askForSignReasonCheckBox.setVisible(Config.isAskForSignReasonEnabled());

        paddingPanel = new JPanel();
        commitmentTypeComboBox = new JComboBox<UserConfiguration.CommitmentType>();
        commitmentTypeCheckBox = new JCheckBox();
        certificatePanel = new JPanel();
        signVerifyTypeLabel = new JLabel();
        signVerifyTypeComboBox = new JComboBox<SignatureUtils.VerifyType>();
        jPanel13 = new JPanel();
        signTimestampInfoLabel = new JLabel();
        signTimestampSettingsXHyperlink = new JXHyperlink();
        signEnvelopedCheckBox = new JCheckBox();
        disableAdvancedEnvelopeCheckBox = new JCheckBox();
        signPdfCheckBox = new JCheckBox();
        selectDefaultSignCertificatePanel = new JPanel();
        defaultSignCertificatePanel = new DefaultCertificatePanel();
        verifyPanelScrollPane = new JScrollPane();
        verifyPanel = new JPanel();
        verificationSettingsPanel = new JPanel();
        checkBoxVerifyQualified = new JCheckBox();
        checkBoxExportData = new JCheckBox();
        exportCurrentRadioButton = new JRadioButton();
        exportDirRadioButton = new JRadioButton();
        textFieldExportDataDir = new JTextField();
        buttonSelectExportDataDir = new JButton();
        qualifiedScrollPane = new JScrollPane();
        qualifiedDescriptionTextArea = new JTextArea();
        additionalVerifyOptionsPanel = new JPanel();
        verifyVerifyTypeLabel = new JLabel();
        verifyVerifyTypeComboBox = new JComboBox<SignatureUtils.VerifyType>();
        gapPanel7 = new JPanel();
        verifyTimestampInfoLabel = new JLabel();
        verifyTimestampSettingsXHyperlink = new JXHyperlink();
        gapPanel12 = new JPanel();
        encryptionScrollPane = new JScrollPane();
        encryptionPanel = new JPanel();
        cryptogramTypePanel = new JPanel();
        envelopeExclusiveRadioButton = new JRadioButton();
        envelopeInclusiveRadioButton = new JRadioButton();
        optionsScrollPane = new JScrollPane();
        textAreaEnvelopeContentTypeInclusive = new JTextArea();
        envelopeExclusiveScrollPane = new JScrollPane();
        textAreaEnvelopeContentTypeExclusive = new JTextArea();
        cryptogramOutputFolderPanel = new JPanel();
        cryptogramFileDirRadioButton = new JRadioButton();
        cryptogramSelectedDirRadioButton = new JRadioButton();
        cryptogramDirTextField = new JTextField();
        browseExportDirButton = new JButton();
        cryptogramUserCertificatePanel = new JPanel();
        cryptogramDefaultCertificatePanel = new DefaultCertificatePanel();
        certScroll = new JScrollPane();
        cryptogramUserCertificateTextArea = new JTextArea();
        decryptPanel = new JPanel();
        additionalEncryptionOptionsPanel = new JPanel();

        // The same Config flag gates the LDAP parts of loadSettings and applySettings, so when the
        // panel is hidden its fields are neither loaded nor saved.
        additionalEncryptionOptionsPanel.setVisible(Config.isEncryptUsingLdapServerEnabled());

        ldapCheckBox = new JCheckBox();
        ldapHostLabel = new JLabel();
        ldapPortLabel = new JLabel();
        ldapBaseDNLabel = new JLabel();
        ldapHostField = new JTextField();
        ldapBaseDnField = new JTextField();
        ldapPortSpinner = new JSpinner();
        decryptionScrollPane = new JScrollPane();
        decryptionPanel = new JPanel();
        decryptionOutputFolderPanel = new JPanel();
        cipherFileRadio = new JRadioButton();
        radioButtonExportDecryptedToDir = new JRadioButton();
        textFieldExportDecryptedToDir = new JTextField();
        browseCipherDirButton = new JButton();
        decryptionSpacerPanel = new JPanel();
        timestampScrollPane = new JScrollPane();
        timestampPanel = new JPanel();
        timestampOutputFolderPanel = new JPanel();
        exportTimestampToCurrentRadioButton = new JRadioButton();
        exportTimestampToDirRadioButton = new JRadioButton();
        textFieldExportTimestampToDir = new JTextField();
        browseTimestampDirButton = new JButton();
        additionalTimestampOptionsPanel = new JPanel();
        labelTimestampServerAddress = new JLabel();
        signTimestampRequestCheckBox = new JCheckBox();
        // The field is declared as JComboBox but holds a TsaAddressComboBox; the cast here and the
        // UniComboBox cast in applySettings both depend on that concrete type.
        timestampTsaAddressComboBox = new TsaAddressComboBox();
        ((TsaAddressComboBox) timestampTsaAddressComboBox).createActions();
        selectDefaultTimestampCertificatePanel = new JPanel();
        defaultTimestampCertificatePanel = new DefaultCertificatePanel();
        gapPanel10 = new JPanel();
        policyScrollPane = new JScrollPane();
        politykiPanel = new JPanel();
        etsiPolicyPanel = new JPanel();
        txtEtsiPolicyPath = new JTextField();
        etsiSelectPolicyButton = new JButton();
        jScrollPane2 = new JScrollPane();
        txtEtsiInfo = new JTextArea();
        etsiPolicyPathLabel = new JLabel();
        etsiPolicyInfoLabel = new JLabel();
        etsiPolicyIdLabel = new JLabel();
        etsiPolicyDeleteButton = new JButton();
        xadesPolicyPanel = new JPanel();
        txtXadesPolicyPath = new JTextField();
        xadesSelectPolicyButton = new JButton();
        xadesPolicyPathLabel = new JLabel();
        xadesPolicyInfoLabel = new JLabel();
        jScrollPane3 = new JScrollPane();
        txtXadesInfo = new JTextArea();
        lblXadesPolicyOid = new JLabel();
        xadesPolicyDeleteButton = new JButton();
        directoryPanel = new JPanel();
        certScrollPane = new JScrollPane();
        certPanel = new JPanel();
        selectCertificateStorePanel = new JPanel();
        certStoreLabel = new JLabel();
        cardStoreRadioButton = new JRadioButton();
        radioWindowsStore = new JRadioButton();
        certSpacerPanel = new JPanel();
        lafPanelScrollPane = new JScrollPane();
        lafPanel = new JPanel();
        lookAndFeelPanel = new JPanel();
        lookAndFeelComboBox = new JComboBox<String>();
        selectLookAndFeelLabel = new JLabel();
        lookAndFeelApproveButton = new JButton();
        gapPanel9 = new JPanel();
        fillerPanel = new JPanel();
        infoPanel = new JPanel();
        bannerPanel = new JXPanel();
        btnDefault = new JButton();
        btnSave = new JButton();
        authPanel = new JPanel();
        jScrollPane8 = new JScrollPane();
        buttonBar = new JButtonBar(1);
        toggleButtonGlobal = new JToggleButton();
        toggleButtonSign = new JToggleButton();
        toggleButtonVerification = new JToggleButton();
        toggleButtonEncrypt = new JToggleButton();
        toggleButtonDecrypt = new JToggleButton();
        toggleButtonLook = new JToggleButton();
        toggleButtonTimestamp = new JToggleButton();
        emptyToggleButton = new JToggleButton();

        commitmentTypeRenderer.setName("commitmentTypeIndicationsListCellRenderer1"); // NOI18N

        verifyTypeRenderer.setName("verifyTypetListCellRenderer"); // NOI18N

        setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // Minimum and preferred size are both 780 by 580 pixels, which the constructor later hands
        // to JFCUtils.setMinPrefSize.
        setMinimumSize(new Dimension(780, 580));
        setName("Form");
        setPreferredSize(new Dimension(780, 580));
        setLayout(new GridBagLayout());

        cardPanel.setName("contentPanel");
        // A 0 by 0 preferred size keeps the largest card from dictating the root layout; the
        // panel's space comes from weightx and weighty 1 given when it is added at gridx 1.
        cardPanel.setPreferredSize(new Dimension(0, 0));
        cardPanel.setLayout(new CardLayout());

        settingsScrollPane.setBorder(null);
        settingsScrollPane.setName("globalPanelScrollPane");
        // A unit increment of 10 pixels per arrow or wheel step; every card scroll pane below gets
        // the same setting.
        settingsScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        settingsScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        globalPanel.setName("globalPanel");
        globalPanel.setLayout(new GridBagLayout());

        // The base name uses slashes, so the bundle is resolved as Bundle*.properties resources
        // under pl/pelritec/pcja. Every key looked up below must exist there, or the lookup throws.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        updatesPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.updatesPanel.border.title"))); // NOI18N
        updatesPanel.setName("updatesPanel");
        updatesPanel.setLayout(new GridBagLayout());

        checkUpdatesNowButton.setText(bundle.getString("ConfigurationPanel.checkUpdatesNowButton.text")); // NOI18N
        checkUpdatesNowButton.setName("checkUpdatesNowButton");
        checkUpdatesNowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.checkUpdatesNowButtonActionPerformed(evt);
            }
        });
        // updatesPanel is one row: period label, period combo, last-check label and the check-now
        // button in columns 0 to 3. Only the label in column 2 has weightx 1, so it absorbs extra
        // width and pushes the button to the right edge.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        updatesPanel.add(checkUpdatesNowButton, gridBagConstraints);
        checkUpdatesNowButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.checkUpdatesNowButton.AccessibleContext.accessibleDescription")); // NOI18N

        updateCheckPeriodLabel.setLabelFor(updateCheckPeriodComboBox);
        updateCheckPeriodLabel.setText(bundle.getString("ConfigurationPanel.updateCheckPeriodLabel.text")); // NOI18N
        updateCheckPeriodLabel.setName("updateCheckPeriodLabel");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 15, 10, 10);
        updatesPanel.add(updateCheckPeriodLabel, gridBagConstraints1);

        updateCheckPeriodComboBox.setName("updateCheckPeriodComboBox");
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.insets = new Insets(0, 0, 10, 10);
        updatesPanel.add(updateCheckPeriodComboBox, gridBagConstraints2);
        updateCheckPeriodComboBox.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.updateCheckPeriodComboBox.AccessibleContext.accessibleDescription")); // NOI18N

        lastUpdateCheckLabel.setLabelFor(checkUpdatesNowButton);
        // The bundle text set here is the same key that updateLastCheckLabel uses as a
        // MessageFormat pattern; loadSettings replaces it during construction with the formatted
        // date or an empty string.
        lastUpdateCheckLabel.setText(bundle.getString("ConfigurationPanel.lastUpdateCheckLabel.text")); // NOI18N
        lastUpdateCheckLabel.setName("lastUpdateCheckLabel");
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 2;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.insets = new Insets(0, 0, 10, 10);
        updatesPanel.add(lastUpdateCheckLabel, gridBagConstraints3);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 0;
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new Insets(0, 0, 5, 0);
        globalPanel.add(updatesPanel, gridBagConstraints4);

        proxySettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.proxySettingsPanel.border.title"))); // NOI18N
        proxySettingsPanel.setName("proxySettingsPanel");
        proxySettingsPanel.setLayout(new GridBagLayout());

        checkBoxUseProxy.setText(bundle.getString("ConfigurationPanel.checkBoxUseProxy.text")); // NOI18N
        checkBoxUseProxy.setName("checkBoxUseProxy"); // NOI18N
        // The handler forwards the new selection to setProxyEnabled, which enables or disables
        // every proxy field and manages their validators.
        checkBoxUseProxy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.checkBoxUseProxyActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        gridBagConstraints5.insets = new Insets(0, 10, 5, 10);
        proxySettingsPanel.add(checkBoxUseProxy, gridBagConstraints5);
        checkBoxUseProxy.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.checkBoxUseProxy.AccessibleContext.accessibleDescription")); // NOI18N

        contentPanel2.setName("jPanel2");
        contentPanel2.setLayout(new GridBagLayout());

        proxyHostLabel.setLabelFor(proxyHostField);
        proxyHostLabel.setText(bundle.getString("ConfigurationPanel.proxyHostLabel.text")); // NOI18N
        // All proxy labels, fields and the auth checkbox start disabled; loadSettings calls
        // setProxyEnabled, which sets their real state from the stored configuration.
        proxyHostLabel.setEnabled(false);
        proxyHostLabel.setName("proxyHostLabel"); // NOI18N
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        gridBagConstraints6.insets = new Insets(0, 0, 5, 0);
        contentPanel2.add(proxyHostLabel, gridBagConstraints6);

        proxyNotForLabel.setLabelFor(txtProxyNotFor);
        proxyNotForLabel.setText(bundle.getString("ConfigurationPanel.proxyNotForLabel.text")); // NOI18N
        proxyNotForLabel.setEnabled(false);
        proxyNotForLabel.setName("proxyNotForLabel"); // NOI18N
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 1;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.insets = new Insets(0, 0, 5, 0);
        contentPanel2.add(proxyNotForLabel, gridBagConstraints7);

        proxyPortLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        proxyPortLabel.setLabelFor(txtProxyPort);
        proxyPortLabel.setText(bundle.getString("ConfigurationPanel.proxyPortLabel.text")); // NOI18N
        proxyPortLabel.setEnabled(false);
        proxyPortLabel.setName("proxyPortLabel"); // NOI18N
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 2;
        gridBagConstraints8.gridy = 0;
        gridBagConstraints8.anchor = GridBagConstraints.WEST;
        gridBagConstraints8.insets = new Insets(0, 15, 5, 0);
        contentPanel2.add(proxyPortLabel, gridBagConstraints8);

        proxyHostField.setColumns(10);
        proxyHostField.setComponentPopupMenu(new JTextComponentPopupMenu());
        proxyHostField.setEnabled(false);
        // This first NotEmptyValidator is only a starting value: setProxyEnabled(true) replaces it
        // with a fresh instance and setProxyEnabled(false) removes it, and loadSettings calls
        // both.
        proxyHostField.setInputVerifier(new NotEmptyValidator(dialogs.getGlobalParent(), proxyHostField));
        proxyHostField.setName("textFieldProxyHost"); // NOI18N
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 0;
        gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        gridBagConstraints9.weightx = 1.0;
        gridBagConstraints9.insets = new Insets(0, 10, 5, 0);
        contentPanel2.add(proxyHostField, gridBagConstraints9);
        proxyHostField.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.textFieldProxyHost.AccessibleContext.accessibleDescription")); // NOI18N

        txtProxyNotFor.setColumns(10);
        txtProxyNotFor.setComponentPopupMenu(new JTextComponentPopupMenu());
        txtProxyNotFor.setEnabled(false);
        txtProxyNotFor.setName("txtProxyNotFor");
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 1;
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.anchor = GridBagConstraints.WEST;
        gridBagConstraints10.weightx = 1.0;
        gridBagConstraints10.insets = new Insets(0, 10, 5, 0);
        contentPanel2.add(txtProxyNotFor, gridBagConstraints10);
        txtProxyNotFor.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.txtProxyNotFor.AccessibleContext.accessibleDescription")); // NOI18N

        txtProxyPort.setColumns(6);
        txtProxyPort.setComponentPopupMenu(new JTextComponentPopupMenu());
        txtProxyPort.setEnabled(false);
        // Like the host validator, this NumberValidator is replaced by a new instance whenever
        // setProxyEnabled(true) runs and removed when the proxy is switched off.
        txtProxyPort.setInputVerifier(new NumberValidator(dialogs.getGlobalParent(), txtProxyPort, 1, 65536));
        txtProxyPort.setName("txtProxyPort");
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 3;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.anchor = GridBagConstraints.WEST;
        gridBagConstraints11.insets = new Insets(0, 10, 5, 0);
        contentPanel2.add(txtProxyPort, gridBagConstraints11);
        txtProxyPort.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.txtProxyPort.AccessibleContext.accessibleDescription")); // NOI18N

        proxyNotForInfoLabel.setText(bundle.getString("ConfigurationPanel.proxyNotForInfoLabel.text")); // NOI18N
        proxyNotForInfoLabel.setEnabled(false);
        proxyNotForInfoLabel.setName("proxyNotForInfoLabel");
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 2;
        gridBagConstraints12.anchor = GridBagConstraints.WEST;
        gridBagConstraints12.insets = new Insets(0, 10, 0, 0);
        contentPanel2.add(proxyNotForInfoLabel, gridBagConstraints12);

        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 1;
        gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.insets = new Insets(0, 25, 10, 10);
        proxySettingsPanel.add(contentPanel2, gridBagConstraints13);

        // Enabled only through setProxyEnabled(true); its handler passes the selection to
        // setAuthEnabled.
        authCheckBox.setText(bundle.getString("ConfigurationPanel.checkBoxProxyNeedAuth.text")); // NOI18N
        authCheckBox.setEnabled(false);
        authCheckBox.setName("checkBoxProxyNeedAuth"); // NOI18N
        authCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.checkBoxProxyNeedAuthActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 2;
        gridBagConstraints14.anchor = GridBagConstraints.WEST;
        gridBagConstraints14.insets = new Insets(0, 10, 5, 10);
        proxySettingsPanel.add(authCheckBox, gridBagConstraints14);
        authCheckBox.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.checkBoxProxyNeedAuth.AccessibleContext.accessibleDescription")); // NOI18N

        // gapPanel13 holds the user and password rows and is added with a 25 pixel left inset,
        // which indents them under the auth checkbox.
        gapPanel13.setName("jPanel4");
        gapPanel13.setLayout(new GridBagLayout());

        proxyUserLabel.setLabelFor(authUserField);
        proxyUserLabel.setText(bundle.getString("ConfigurationPanel.proxyUserLabel.text")); // NOI18N
        proxyUserLabel.setEnabled(false);
        proxyUserLabel.setName("proxyUserLabel"); // NOI18N
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 0;
        gridBagConstraints15.anchor = GridBagConstraints.WEST;
        gridBagConstraints15.insets = new Insets(0, 0, 5, 0);
        gapPanel13.add(proxyUserLabel, gridBagConstraints15);

        authPasswordLabel.setLabelFor(passwordField);
        authPasswordLabel.setText(bundle.getString("ConfigurationPanel.proxyPasswordLabel.text")); // NOI18N
        authPasswordLabel.setEnabled(false);
        authPasswordLabel.setName("proxyPasswordLabel"); // NOI18N
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 1;
        gridBagConstraints16.anchor = GridBagConstraints.WEST;
        gridBagConstraints16.insets = new Insets(5, 0, 0, 0);
        gapPanel13.add(authPasswordLabel, gridBagConstraints16);

        passwordField.setColumns(20);
        passwordField.setComponentPopupMenu(new JTextComponentPopupMenu());
        passwordField.setEnabled(false);
        passwordField.setName("txtProxyPassword");
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 1;
        gridBagConstraints17.gridy = 1;
        gridBagConstraints17.anchor = GridBagConstraints.WEST;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.insets = new Insets(5, 10, 0, 0);
        gapPanel13.add(passwordField, gridBagConstraints17);
        passwordField.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.txtProxyPassword.AccessibleContext.accessibleDescription")); // NOI18N

        authUserField.setColumns(20);
        authUserField.setComponentPopupMenu(new JTextComponentPopupMenu());
        authUserField.setEnabled(false);
        // Replaced or removed by setAuthEnabled, which loadSettings calls twice in a row.
        authUserField.setInputVerifier(new NotEmptyValidator(dialogs.getGlobalParent(), authUserField));
        authUserField.setName("textFieldProxyUser"); // NOI18N
        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 1;
        gridBagConstraints18.gridy = 0;
        gridBagConstraints18.anchor = GridBagConstraints.WEST;
        gridBagConstraints18.weightx = 1.0;
        gridBagConstraints18.insets = new Insets(0, 10, 5, 0);
        gapPanel13.add(authUserField, gridBagConstraints18);
        authUserField.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.textFieldProxyUser.AccessibleContext.accessibleDescription")); // NOI18N

        GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
        gridBagConstraints19.gridx = 0;
        gridBagConstraints19.gridy = 3;
        gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints19.weightx = 1.0;
        gridBagConstraints19.insets = new Insets(0, 25, 10, 10);
        proxySettingsPanel.add(gapPanel13, gridBagConstraints19);

        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 1;
        gridBagConstraints20.fill = GridBagConstraints.BOTH;
        gridBagConstraints20.weightx = 1.0;
        gridBagConstraints20.insets = new Insets(0, 0, 5, 0);
        globalPanel.add(proxySettingsPanel, gridBagConstraints20);

        // buttonPanel is an empty filler. Its preferred size is forced to 0 by 0, so the
        // GroupLayout sizes below do not count; it is added with weighty 1 and takes only the
        // height left over, which keeps the proxy and update sections at the top of the card.
        buttonPanel.setMinimumSize(new Dimension(0, 0));
        buttonPanel.setName("jPanel16");
        buttonPanel.setPreferredSize(new Dimension(0, 0));

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(buttonPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        buttonPanelLayout.setVerticalGroup(buttonPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 743, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.gridx = 0;
        gridBagConstraints21.gridy = 2;
        gridBagConstraints21.fill = GridBagConstraints.BOTH;
        gridBagConstraints21.weightx = 1.0;
        gridBagConstraints21.weighty = 1.0;
        globalPanel.add(buttonPanel, gridBagConstraints21);

        settingsScrollPane.setViewportView(globalPanel);

        // The card name must match the string globalSettingsAction passes to showPanel.
        cardPanel.add(settingsScrollPane, "globalSettings");

        signInfoScrollPane.setBorder(null);
        signInfoScrollPane.setName("signInfoScrollPane"); // NOI18N
        signInfoScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        signInfoScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        signInfoPanel.setName("signInfoPanel");
        signInfoPanel.setLayout(new GridBagLayout());

        signFormatPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.signFormatPanel.border.title"))); // NOI18N
        signFormatPanel.setName("signFormatPanel");
        signFormatPanel.setLayout(new GridBagLayout());

        // radioXades and etsiFormatRadio share tokenGroup. applySettings stores ETSI when
        // etsiFormatRadio is selected and XADES otherwise, so with neither selected the stored
        // format is XADES.
        tokenGroup.add(radioXades);
        radioXades.setText(bundle.getString("ConfigurationPanel.radioXades.text")); // NOI18N
        radioXades.setName("radioXades"); // NOI18N

        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 0;
        gridBagConstraints22.anchor = GridBagConstraints.WEST;
        gridBagConstraints22.weightx = 1.0;
        gridBagConstraints22.insets = new Insets(0, 10, 0, 10);
        signFormatPanel.add(radioXades, gridBagConstraints22);
        radioXades.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.radioXades.AccessibleContext.accessibleName")); // NOI18N
        radioXades.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioXades.AccessibleContext.accessibleDescription")); // NOI18N

        xadesDescriptionTextArea.setColumns(20);
        xadesDescriptionTextArea.setEditable(false);
        xadesDescriptionTextArea.setFont(xadesDescriptionTextArea.getFont());
        xadesDescriptionTextArea.setLineWrap(true);
        // The description areas are read-only, non-opaque and word-wrapped, so they read as
        // multi-line labels on the painted background.
        xadesDescriptionTextArea.setOpaque(false);
        xadesDescriptionTextArea.setText(bundle.getString("ConfigurationPanel.xadesDescriptionTextArea.text")); // NOI18N
        xadesDescriptionTextArea.setWrapStyleWord(true);
        xadesDescriptionTextArea.setName("xadesDescriptionTextArea");
        GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
        gridBagConstraints23.gridx = 0;
        gridBagConstraints23.gridy = 1;
        gridBagConstraints23.fill = GridBagConstraints.BOTH;
        gridBagConstraints23.insets = new Insets(0, 25, 10, 10);
        signFormatPanel.add(xadesDescriptionTextArea, gridBagConstraints23);

        tokenGroup.add(etsiFormatRadio);
        etsiFormatRadio.setText(bundle.getString("ConfigurationPanel.radioEtsi.text")); // NOI18N
        etsiFormatRadio.setName("radioEtsi"); // NOI18N
        GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
        gridBagConstraints24.gridx = 0;
        gridBagConstraints24.gridy = 2;
        gridBagConstraints24.anchor = GridBagConstraints.WEST;
        gridBagConstraints24.weightx = 1.0;
        gridBagConstraints24.insets = new Insets(0, 10, 0, 10);
        signFormatPanel.add(etsiFormatRadio, gridBagConstraints24);
        etsiFormatRadio.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.radioEtsi.AccessibleContext.accessibleName")); // NOI18N
        etsiFormatRadio.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioEtsi.AccessibleContext.accessibleDescription")); // NOI18N

        etsiDescriptionTextArea.setColumns(20);
        etsiDescriptionTextArea.setEditable(false);
        etsiDescriptionTextArea.setFont(etsiDescriptionTextArea.getFont());
        etsiDescriptionTextArea.setLineWrap(true);
        etsiDescriptionTextArea.setOpaque(false);
        etsiDescriptionTextArea.setText(bundle.getString("ConfigurationPanel.etsiDescriptionTextArea.text")); // NOI18N
        etsiDescriptionTextArea.setWrapStyleWord(true);
        etsiDescriptionTextArea.setName("etsiDescriptionTextArea");
        GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
        gridBagConstraints25.gridx = 0;
        gridBagConstraints25.gridy = 3;
        gridBagConstraints25.fill = GridBagConstraints.BOTH;
        gridBagConstraints25.insets = new Insets(0, 25, 10, 10);
        signFormatPanel.add(etsiDescriptionTextArea, gridBagConstraints25);

        GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 0;
        gridBagConstraints26.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints26.anchor = GridBagConstraints.NORTH;
        gridBagConstraints26.weightx = 1.0;
        gridBagConstraints26.insets = new Insets(0, 0, 5, 0);
        signInfoPanel.add(signFormatPanel, gridBagConstraints26);

        signTypePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.signTypePanel.border.title"))); // NOI18N
        signTypePanel.setName("signTypePanel");
        signTypePanel.setLayout(new GridBagLayout());

        // explicitRadio is the starting choice. applySettings stores EXPLICIT when it is selected
        // and IMPLICIT in every other case; loadSettings selects one of the two from the stored
        // SignType.
        signGroup.add(explicitRadio);
        explicitRadio.setSelected(true);
        explicitRadio.setText(bundle.getString("ConfigurationPanel.radioExplicit.text")); // NOI18N
        explicitRadio.setName("radioExplicit"); // NOI18N
        GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
        gridBagConstraints27.gridx = 0;
        gridBagConstraints27.gridy = 0;
        gridBagConstraints27.anchor = GridBagConstraints.WEST;
        gridBagConstraints27.weightx = 1.0;
        gridBagConstraints27.insets = new Insets(0, 10, 0, 10);
        signTypePanel.add(explicitRadio, gridBagConstraints27);
        explicitRadio.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.radioExplicit.AccessibleContext.accessibleName")); // NOI18N
        explicitRadio.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioExplicit.AccessibleContext.accessibleDescription")); // NOI18N

        explicitDescriptionTextArea.setColumns(20);
        explicitDescriptionTextArea.setEditable(false);
        explicitDescriptionTextArea.setFont(explicitDescriptionTextArea.getFont());
        explicitDescriptionTextArea.setLineWrap(true);
        explicitDescriptionTextArea.setOpaque(false);
        explicitDescriptionTextArea.setText(bundle.getString("ConfigurationPanel.explicitDescriptionTextArea.text")); // NOI18N
        explicitDescriptionTextArea.setWrapStyleWord(true);
        explicitDescriptionTextArea.setName("explicitDescriptionTextArea");
        GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
        gridBagConstraints28.gridx = 0;
        gridBagConstraints28.gridy = 1;
        gridBagConstraints28.fill = GridBagConstraints.BOTH;
        gridBagConstraints28.insets = new Insets(0, 25, 10, 10);
        signTypePanel.add(explicitDescriptionTextArea, gridBagConstraints28);

        signGroup.add(implicitRadio);
        implicitRadio.setText(bundle.getString("ConfigurationPanel.radioImplicit.text")); // NOI18N
        implicitRadio.setName("radioImplicit");

        GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
        gridBagConstraints29.gridx = 0;
        gridBagConstraints29.gridy = 2;
        gridBagConstraints29.anchor = GridBagConstraints.WEST;
        gridBagConstraints29.insets = new Insets(0, 10, 0, 10);
        signTypePanel.add(implicitRadio, gridBagConstraints29);
        implicitRadio.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.radioImplicit.AccessibleContext.accessibleName")); // NOI18N
        implicitRadio.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioImplicit.AccessibleContext.accessibleDescription")); // NOI18N

        implicitDescriptionTextArea.setColumns(20);
        implicitDescriptionTextArea.setEditable(false);
        implicitDescriptionTextArea.setFont(implicitDescriptionTextArea.getFont());
        implicitDescriptionTextArea.setLineWrap(true);
        implicitDescriptionTextArea.setOpaque(false);
        implicitDescriptionTextArea.setText(bundle.getString("ConfigurationPanel.implicitDescriptionTextArea.text")); // NOI18N
        implicitDescriptionTextArea.setWrapStyleWord(true);
        implicitDescriptionTextArea.setName("implicitDescriptionTextArea");
        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.gridx = 0;
        gridBagConstraints30.gridy = 3;
        gridBagConstraints30.fill = GridBagConstraints.BOTH;
        gridBagConstraints30.insets = new Insets(0, 25, 10, 10);
        signTypePanel.add(implicitDescriptionTextArea, gridBagConstraints30);

        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.gridx = 0;
        gridBagConstraints31.gridy = 1;
        gridBagConstraints31.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints31.anchor = GridBagConstraints.NORTH;
        gridBagConstraints31.weightx = 1.0;
        gridBagConstraints31.insets = new Insets(0, 0, 5, 0);
        signInfoPanel.add(signTypePanel, gridBagConstraints31);

        signOutputFolderPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.signOutputFolderPanel.border.title"))); // NOI18N
        signOutputFolderPanel.setName("signOutputFolderPanel");
        signOutputFolderPanel.setLayout(new GridBagLayout());

        copySignDirTextField.setColumns(10);
        copySignDirTextField.setComponentPopupMenu(new JTextComponentPopupMenu());
        copySignDirTextField.setEnabled(false);
        copySignDirTextField.setName("copySignAndDocumentDirTextField");
        // A READ_WRITE binding from the field's own text to its tooltip, so the tooltip always
        // shows the full path even when the field is too narrow. The same pattern is repeated for
        // the buttons, whose tooltip then equals their label.
        AutoBinding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, copySignDirTextField, ELProperty.create("${text}"), copySignDirTextField, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 2;
        gridBagConstraints32.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints32.anchor = GridBagConstraints.WEST;
        gridBagConstraints32.weightx = 1.0;
        gridBagConstraints32.insets = new Insets(0, 25, 10, 0);
        signOutputFolderPanel.add(copySignDirTextField, gridBagConstraints32);
        copySignDirTextField.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.textFieldSelectedDir.AccessibleContext.accessibleName")); // NOI18N
        copySignDirTextField.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.textFieldSelectedDir.AccessibleContext.accessibleDescription")); // NOI18N

        browseSignDirButton.setText(bundle.getString("ConfigurationPanel.copySignAndDocumentDirSelectionButton.text")); // NOI18N
        browseSignDirButton.setEnabled(false);
        browseSignDirButton.setName("copySignAndDocumentDirSelectionButton"); // NOI18N
        AutoBinding binding1 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, browseSignDirButton, ELProperty.create("${text}"), browseSignDirButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding1);
        browseSignDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.browseSignDirActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
        gridBagConstraints33.gridx = 1;
        gridBagConstraints33.gridy = 2;
        gridBagConstraints33.anchor = GridBagConstraints.WEST;
        gridBagConstraints33.insets = new Insets(0, 10, 10, 10);
        signOutputFolderPanel.add(browseSignDirButton, gridBagConstraints33);
        browseSignDirButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.buttonSelectDir.AccessibleContext.accessibleDescription")); // NOI18N

        copySignAndDocumentCheckBox.setText(bundle.getString("ConfigurationPanel.copySignAndDocumentCheckBox.text")); // NOI18N
        copySignAndDocumentCheckBox.setName("copySignAndDocumentCheckBox"); // NOI18N
        // The checkbox only enables or disables the directory controls through
        // setExportDirEnabled; its value reaches config when applySettings runs.
        copySignAndDocumentCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.onSignDirToggled(evt);
            }
        });
        GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
        // gridwidth 2 lets the checkbox span both the path column and the browse-button column of
        // the row below.
        gridBagConstraints34.gridwidth = 2;
        gridBagConstraints34.anchor = GridBagConstraints.WEST;
        gridBagConstraints34.weightx = 1.0;
        gridBagConstraints34.insets = new Insets(5, 10, 0, 10);
        signOutputFolderPanel.add(copySignAndDocumentCheckBox, gridBagConstraints34);

        copySignDescriptionTextArea.setColumns(20);
        copySignDescriptionTextArea.setEditable(false);
        copySignDescriptionTextArea.setFont(copySignDescriptionTextArea.getFont());
        copySignDescriptionTextArea.setLineWrap(true);
        copySignDescriptionTextArea.setOpaque(false);
        copySignDescriptionTextArea.setText(bundle.getString("ConfigurationPanel.copySignAndDocumentDescriptionTextArea.text")); // NOI18N
        copySignDescriptionTextArea.setWrapStyleWord(true);
        copySignDescriptionTextArea.setName("copySignAndDocumentDescriptionTextArea");
        GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
        gridBagConstraints35.gridx = 0;
        gridBagConstraints35.gridy = 1;
        gridBagConstraints35.gridwidth = 2;
        gridBagConstraints35.fill = GridBagConstraints.BOTH;
        gridBagConstraints35.insets = new Insets(0, 25, 10, 10);
        signOutputFolderPanel.add(copySignDescriptionTextArea, gridBagConstraints35);

        copySignToDatedDirCheckBox.setText(bundle.getString("ConfigurationPanel.copySignAndDocumentToDirWithDateCheckBox.text")); // NOI18N
        copySignToDatedDirCheckBox.setName("copySignAndDocumentToDirWithDateCheckBox"); // NOI18N
        // Unlike most controls, this checkbox writes its state into config at once through
        // onSignDirOptionToggled; applySettings writes it again when saving.
        copySignToDatedDirCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.onSignDirOptionToggled(evt);
            }
        });
        GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
        gridBagConstraints36.gridx = 0;
        gridBagConstraints36.gridy = 3;
        gridBagConstraints36.gridwidth = 2;
        gridBagConstraints36.anchor = GridBagConstraints.WEST;
        gridBagConstraints36.insets = new Insets(0, 25, 10, 10);
        signOutputFolderPanel.add(copySignToDatedDirCheckBox, gridBagConstraints36);

        GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
        gridBagConstraints37.gridx = 0;
        gridBagConstraints37.gridy = 2;
        gridBagConstraints37.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints37.anchor = GridBagConstraints.NORTH;
        gridBagConstraints37.weightx = 1.0;
        gridBagConstraints37.insets = new Insets(0, 0, 5, 0);
        signInfoPanel.add(signOutputFolderPanel, gridBagConstraints37);

        additionalSignOptionsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.additionalSignOptionsPanel.border.title"))); // NOI18N
        additionalSignOptionsPanel.setName("additionalSignOptionsPanel");
        additionalSignOptionsPanel.setLayout(new GridBagLayout());

        askForSignReasonCheckBox.setText(bundle.getString("ConfigurationPanel.askForSignReasonCheckBox.text")); // NOI18N
        askForSignReasonCheckBox.setName("askForSignReasonCheckBox"); // NOI18N
        // Also written into config immediately on each click, through
        // askForSignReasonCheckBoxActionPerformed.
        askForSignReasonCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.askForSignReasonCheckBoxActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints38 = new GridBagConstraints();
        gridBagConstraints38.anchor = GridBagConstraints.WEST;
        gridBagConstraints38.weightx = 1.0;
        gridBagConstraints38.insets = new Insets(0, 10, 10, 10);
        additionalSignOptionsPanel.add(askForSignReasonCheckBox, gridBagConstraints38);

        paddingPanel.setName("jPanel9");
        paddingPanel.setLayout(new GridBagLayout());

        commitmentTypeComboBox.setModel(new DefaultComboBoxModel<UserConfiguration.CommitmentType>(UserConfiguration.CommitmentType.values()));
        commitmentTypeComboBox.setName("commitmentTypeIndicationComboBox"); // NOI18N
        commitmentTypeComboBox.setRenderer(commitmentTypeRenderer);
        // The model is set before this listener is added, so the silent preselection of the first
        // CommitmentType fires nothing. Afterwards each selection change fires a DESELECTED and a
        // SELECTED item event, and onPolicyChanged writes the current item to config for both.
        commitmentTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                ConfigurationPanel.this.onPolicyChanged(evt);
            }
        });
        GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
        gridBagConstraints39.gridx = 1;
        gridBagConstraints39.gridy = 0;
        gridBagConstraints39.anchor = GridBagConstraints.WEST;
        gridBagConstraints39.weightx = 1.0;
        gridBagConstraints39.insets = new Insets(0, 5, 0, 0);
        paddingPanel.add(commitmentTypeComboBox, gridBagConstraints39);

        commitmentTypeCheckBox.setText(bundle.getString("ConfigurationPanel.commitmentTypeIndicationCheckBox.text")); // NOI18N
        commitmentTypeCheckBox.setName("commitmentTypeIndicationCheckBox"); // NOI18N
        // Toggling the checkbox enables the combo and stores its item, or disables it and stores
        // null, through onDefaultPolicyToggled.
        commitmentTypeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.onDefaultPolicyToggled(evt);
            }
        });
        GridBagConstraints gridBagConstraints40 = new GridBagConstraints();
        gridBagConstraints40.gridx = 0;
        gridBagConstraints40.gridy = 0;
        gridBagConstraints40.anchor = GridBagConstraints.WEST;
        gridBagConstraints40.insets = new Insets(0, 0, 0, 5);
        paddingPanel.add(commitmentTypeCheckBox, gridBagConstraints40);

        GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
        gridBagConstraints41.gridx = 0;
        gridBagConstraints41.gridy = 4;
        gridBagConstraints41.fill = GridBagConstraints.BOTH;
        gridBagConstraints41.weightx = 1.0;
        gridBagConstraints41.insets = new Insets(0, 10, 10, 10);
        additionalSignOptionsPanel.add(paddingPanel, gridBagConstraints41);

        certificatePanel.setName("jPanel12"); // NOI18N
        certificatePanel.setLayout(new GridBagLayout());

        signVerifyTypeLabel.setText(bundle.getString("ConfigurationPanel.signVerifyTypeLabel.text")); // NOI18N
        signVerifyTypeLabel.setName("signVerifyTypeLabel"); // NOI18N
        GridBagConstraints gridBagConstraints42 = new GridBagConstraints();
        gridBagConstraints42.gridx = 0;
        gridBagConstraints42.gridy = 0;
        gridBagConstraints42.anchor = GridBagConstraints.WEST;
        gridBagConstraints42.insets = new Insets(0, 0, 5, 5);
        certificatePanel.add(signVerifyTypeLabel, gridBagConstraints42);

        // Both verify-type combos list every SignatureUtils.VerifyType and share
        // verifyTypeRenderer; loadSettings and applySettings move values between them and config.
        signVerifyTypeComboBox.setModel(new DefaultComboBoxModel<SignatureUtils.VerifyType>(SignatureUtils.VerifyType.values()));
        signVerifyTypeComboBox.setName("signVerifyTypeComboBox"); // NOI18N
        signVerifyTypeComboBox.setRenderer(verifyTypeRenderer);
        GridBagConstraints gridBagConstraints43 = new GridBagConstraints();
        gridBagConstraints43.gridx = 1;
        gridBagConstraints43.gridy = 0;
        gridBagConstraints43.anchor = GridBagConstraints.WEST;
        gridBagConstraints43.weightx = 1.0;
        gridBagConstraints43.insets = new Insets(0, 5, 5, 0);
        certificatePanel.add(signVerifyTypeComboBox, gridBagConstraints43);

        jPanel13.setName("jPanel13"); // NOI18N
        jPanel13.setLayout(new GridBagLayout());

        signTimestampInfoLabel.setText(bundle.getString("ConfigurationPanel.signTimestampInfoLabel.text")); // NOI18N
        signTimestampInfoLabel.setName("signTimestampInfoLabel"); // NOI18N
        GridBagConstraints gridBagConstraints44 = new GridBagConstraints();
        gridBagConstraints44.gridx = 0;
        gridBagConstraints44.gridy = 0;
        gridBagConstraints44.anchor = GridBagConstraints.WEST;
        gridBagConstraints44.insets = new Insets(5, 0, 0, 0);
        jPanel13.add(signTimestampInfoLabel, gridBagConstraints44);

        // The hyperlink clicks toggleButtonTimestamp instead of calling showPanel, so the toolbar
        // selection and the visible card change together.
        signTimestampSettingsXHyperlink.setAction(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                toggleButtonTimestamp.doClick();
            }

        });
        // Clicked and unclicked colors are both the text-field selection background, so the link
        // looks the same before and after use.
        signTimestampSettingsXHyperlink.setClickedColor(UIManager.getDefaults().getColor("TextField.selectionBackground"));
        signTimestampSettingsXHyperlink.setText(bundle.getString("ConfigurationPanel.signTimestampSettingsXHyperlink.text")); // NOI18N
        signTimestampSettingsXHyperlink.setUnclickedColor(UIManager.getDefaults().getColor("TextField.selectionBackground"));
        signTimestampSettingsXHyperlink.setName("signTimestampSettingsXHyperlink"); // NOI18N

        GridBagConstraints gridBagConstraints45 = new GridBagConstraints();
        gridBagConstraints45.anchor = GridBagConstraints.WEST;
        gridBagConstraints45.weightx = 1.0;
        gridBagConstraints45.insets = new Insets(5, 5, 0, 5);
        jPanel13.add(signTimestampSettingsXHyperlink, gridBagConstraints45);

        GridBagConstraints gridBagConstraints46 = new GridBagConstraints();
        gridBagConstraints46.gridx = 0;
        gridBagConstraints46.gridy = 1;
        gridBagConstraints46.gridwidth = 2;
        gridBagConstraints46.fill = GridBagConstraints.BOTH;
        gridBagConstraints46.weightx = 1.0;
        certificatePanel.add(jPanel13, gridBagConstraints46);

        GridBagConstraints gridBagConstraints47 = new GridBagConstraints();
        gridBagConstraints47.gridx = 0;
        gridBagConstraints47.gridy = 5;
        gridBagConstraints47.fill = GridBagConstraints.BOTH;
        gridBagConstraints47.weightx = 1.0;
        gridBagConstraints47.insets = new Insets(0, 10, 10, 10);
        additionalSignOptionsPanel.add(certificatePanel, gridBagConstraints47);

        signEnvelopedCheckBox.setText(bundle.getString("ConfigurationPanel.signEnvelopedCheckBox.text")); // NOI18N
        signEnvelopedCheckBox.setName("signEnvelopedCheckBox"); // NOI18N
        // The handler enables disableAdvancedEnvelopeCheckBox exactly while this box is checked;
        // loadSettings applies the same rule from the stored value.
        signEnvelopedCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.onTsaSubToggled(evt);
            }
        });
        GridBagConstraints gridBagConstraints48 = new GridBagConstraints();
        gridBagConstraints48.gridx = 0;
        gridBagConstraints48.gridy = 1;
        gridBagConstraints48.anchor = GridBagConstraints.WEST;
        gridBagConstraints48.weightx = 1.0;
        gridBagConstraints48.insets = new Insets(0, 10, 5, 10);
        additionalSignOptionsPanel.add(signEnvelopedCheckBox, gridBagConstraints48);

        // This text is a literal rather than a bundle lookup, so it does not change with the
        // Bundle locale.
        disableAdvancedEnvelopeCheckBox.setText("Tw\u00f3rz podpis do\u0142\u0105czony (Enveloped) w wersji standardowej"); // NOI18N
        disableAdvancedEnvelopeCheckBox.setEnabled(false);
        disableAdvancedEnvelopeCheckBox.setName("disableAdvancedEnvelopeCheckBox");
        GridBagConstraints gridBagConstraints49 = new GridBagConstraints();
        gridBagConstraints49.gridx = 0;
        gridBagConstraints49.gridy = 2;
        gridBagConstraints49.anchor = GridBagConstraints.WEST;
        // The 35 pixel left inset indents this option under signEnvelopedCheckBox, on which its
        // enabled state depends.
        gridBagConstraints49.insets = new Insets(0, 35, 10, 10);
        additionalSignOptionsPanel.add(disableAdvancedEnvelopeCheckBox, gridBagConstraints49);

        signPdfCheckBox.setText(bundle.getString("ConfigurationPanel.signPdfCheckBox.text")); // NOI18N
        signPdfCheckBox.setName("signPdfCheckBox"); // NOI18N
        GridBagConstraints gridBagConstraints50 = new GridBagConstraints();
        gridBagConstraints50.gridx = 0;
        gridBagConstraints50.gridy = 3;
        gridBagConstraints50.anchor = GridBagConstraints.WEST;
        gridBagConstraints50.weightx = 1.0;
        gridBagConstraints50.insets = new Insets(0, 10, 10, 10);
        additionalSignOptionsPanel.add(signPdfCheckBox, gridBagConstraints50);

        GridBagConstraints gridBagConstraints51 = new GridBagConstraints();
        gridBagConstraints51.gridx = 0;
        gridBagConstraints51.gridy = 4;
        gridBagConstraints51.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints51.anchor = GridBagConstraints.NORTH;
        gridBagConstraints51.weightx = 1.0;
        gridBagConstraints51.weighty = 1.0;
        // weighty 1 gives this section the leftover height of the signing card, while the NORTH
        // anchor keeps its content at the top of that space.
        signInfoPanel.add(additionalSignOptionsPanel, gridBagConstraints51);

        selectDefaultSignCertificatePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.selectDefaultSignCertificatePanel.border.title"))); // NOI18N
        selectDefaultSignCertificatePanel.setName("selectDefaultSignCertificatePanel"); // NOI18N
        selectDefaultSignCertificatePanel.setLayout(new GridBagLayout());

        defaultSignCertificatePanel.setName("defaultSignCertificatePanel"); // NOI18N
        // The panel reports every property change here; applySigningCertificate reacts only to
        // "defaultCertificate" and writes the new value into config at once.
        defaultSignCertificatePanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ConfigurationPanel.this.applySigningCertificate(evt);
            }
        });
        GridBagConstraints gridBagConstraints52 = new GridBagConstraints();
        gridBagConstraints52.fill = GridBagConstraints.BOTH;
        gridBagConstraints52.weightx = 1.0;
        gridBagConstraints52.weighty = 1.0;
        gridBagConstraints52.insets = new Insets(0, 10, 10, 10);
        selectDefaultSignCertificatePanel.add(defaultSignCertificatePanel, gridBagConstraints52);

        GridBagConstraints gridBagConstraints53 = new GridBagConstraints();
        gridBagConstraints53.gridx = 0;
        gridBagConstraints53.gridy = 3;
        gridBagConstraints53.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints53.anchor = GridBagConstraints.NORTH;
        gridBagConstraints53.weightx = 1.0;
        gridBagConstraints53.insets = new Insets(0, 0, 5, 0);
        signInfoPanel.add(selectDefaultSignCertificatePanel, gridBagConstraints53);

        signInfoScrollPane.setViewportView(signInfoPanel);

        // The card name must match the string signSettingsAction passes to showPanel.
        cardPanel.add(signInfoScrollPane, "signSettings");

        verifyPanelScrollPane.setBorder(null);
        verifyPanelScrollPane.setName("verifyPanelScrollPane"); // NOI18N
        verifyPanelScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        verifyPanelScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        verifyPanel.setName("verifyPanel"); // NOI18N
        verifyPanel.setLayout(new GridBagLayout());

        verificationSettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.verificationSettingsPanel.border.title"))); // NOI18N
        verificationSettingsPanel.setName("verificationSettingsPanel"); // NOI18N
        verificationSettingsPanel.setLayout(new GridBagLayout());

        checkBoxVerifyQualified.setText(bundle.getString("ConfigurationPanel.checkBoxVerifyQualified.text")); // NOI18N
        checkBoxVerifyQualified.setName("checkBoxVerifyQualified"); // NOI18N

        GridBagConstraints gridBagConstraints54 = new GridBagConstraints();
        gridBagConstraints54.gridx = 0;
        gridBagConstraints54.gridy = 0;
        gridBagConstraints54.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints54.anchor = GridBagConstraints.WEST;
        gridBagConstraints54.weightx = 1.0;
        gridBagConstraints54.insets = new Insets(0, 10, 0, 10);
        verificationSettingsPanel.add(checkBoxVerifyQualified, gridBagConstraints54);
        checkBoxVerifyQualified.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.checkBoxVerifyQualified.AccessibleContext.accessibleDescription")); // NOI18N

        checkBoxExportData.setText(bundle.getString("ConfigurationPanel.checkBoxExportData.text")); // NOI18N
        checkBoxExportData.setName("checkBoxExportData"); // NOI18N
        checkBoxExportData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.checkBoxExportDataActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints55 = new GridBagConstraints();
        gridBagConstraints55.gridx = 0;
        gridBagConstraints55.gridy = 2;
        gridBagConstraints55.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints55.anchor = GridBagConstraints.WEST;
        gridBagConstraints55.insets = new Insets(0, 10, 0, 10);
        verificationSettingsPanel.add(checkBoxExportData, gridBagConstraints55);
        checkBoxExportData.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.checkBoxExportData.AccessibleContext.accessibleDescription")); // NOI18N

        // exportCurrentRadioButton starts selected; loadSettings and the export-data handlers
        // decide later which of the two is selected and enabled.
        exportDataButtonGroup.add(exportCurrentRadioButton);
        exportCurrentRadioButton.setSelected(true);
        exportCurrentRadioButton.setText(bundle.getString("ConfigurationPanel.radioButtonExportCurrent.text")); // NOI18N
        exportCurrentRadioButton.setName("radioButtonExportCurrent"); // NOI18N
        exportCurrentRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.exportCurrentRadioButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints56 = new GridBagConstraints();
        gridBagConstraints56.gridx = 0;
        gridBagConstraints56.gridy = 3;
        gridBagConstraints56.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints56.anchor = GridBagConstraints.WEST;
        gridBagConstraints56.insets = new Insets(5, 25, 0, 10);
        verificationSettingsPanel.add(exportCurrentRadioButton, gridBagConstraints56);
        exportCurrentRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioButtonExportCurrent.AccessibleContext.accessibleDescription")); // NOI18N

        exportDataButtonGroup.add(exportDirRadioButton);
        exportDirRadioButton.setText(bundle.getString("ConfigurationPanel.radioButtonExportDirectory.text")); // NOI18N
        exportDirRadioButton.setName("radioButtonExportDirectory"); // NOI18N
        exportDirRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.exportDirRadioButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints57 = new GridBagConstraints();
        gridBagConstraints57.gridx = 0;
        gridBagConstraints57.gridy = 4;
        gridBagConstraints57.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints57.anchor = GridBagConstraints.WEST;
        gridBagConstraints57.insets = new Insets(5, 25, 10, 0);
        verificationSettingsPanel.add(exportDirRadioButton, gridBagConstraints57);
        exportDirRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioButtonExportDirectory.AccessibleContext.accessibleDescription")); // NOI18N

        textFieldExportDataDir.setColumns(10);
        textFieldExportDataDir.setComponentPopupMenu(new JTextComponentPopupMenu());
        // This verifier stays in place after loadSettings, which only enables or disables the
        // field; it is replaced or removed only when setSignatureSelectedDirectoryMode runs.
        textFieldExportDataDir.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), copySignDirTextField,
            bundle.getString("ConfigurationPanel.textFieldExportDataDir.errorMessage")));
        textFieldExportDataDir.setName("textFieldExportDataDir"); // NOI18N
        AutoBinding binding2 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, textFieldExportDataDir, ELProperty.create("${text}"), textFieldExportDataDir, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding2);
        GridBagConstraints gridBagConstraints58 = new GridBagConstraints();
        gridBagConstraints58.gridx = 1;
        gridBagConstraints58.gridy = 4;
        gridBagConstraints58.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints58.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints58.anchor = GridBagConstraints.WEST;
        gridBagConstraints58.weightx = 1.0;
        gridBagConstraints58.insets = new Insets(5, 15, 10, 10);
        verificationSettingsPanel.add(textFieldExportDataDir, gridBagConstraints58);
        textFieldExportDataDir.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.textFieldExportDataDir.AccessibleContext.accessibleName")); // NOI18N
        textFieldExportDataDir.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.textFieldExportDataDir.AccessibleContext.accessibleDescription")); // NOI18N

        buttonSelectExportDataDir.setText(bundle.getString("ConfigurationPanel.buttonSelectExportDataDir.text")); // NOI18N
        buttonSelectExportDataDir.setName("buttonSelectExportDataDir"); // NOI18N
        AutoBinding binding3 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, buttonSelectExportDataDir, ELProperty.create("${text}"), buttonSelectExportDataDir, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding3);
        buttonSelectExportDataDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.browseDirectoryActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints59 = new GridBagConstraints();
        gridBagConstraints59.gridx = 2;
        gridBagConstraints59.gridy = 4;
        gridBagConstraints59.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints59.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints59.anchor = GridBagConstraints.WEST;
        gridBagConstraints59.insets = new Insets(5, 0, 10, 10);
        verificationSettingsPanel.add(buttonSelectExportDataDir, gridBagConstraints59);
        buttonSelectExportDataDir.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.buttonSelectExportDataDir.AccessibleContext.accessibleDescription")); // NOI18N

        // The borderless scroll pane only wraps the read-only description so it can size like the
        // other text blocks.
        qualifiedScrollPane.setBorder(null);
        qualifiedScrollPane.setName("jScrollPane7"); // NOI18N

        qualifiedDescriptionTextArea.setColumns(20);
        qualifiedDescriptionTextArea.setEditable(false);
        qualifiedDescriptionTextArea.setFont(qualifiedDescriptionTextArea.getFont());
        qualifiedDescriptionTextArea.setLineWrap(true);
        qualifiedDescriptionTextArea.setOpaque(false);
        qualifiedDescriptionTextArea.setText(bundle.getString("ConfigurationPanel.qualifiedDescriptionTextArea.text")); // NOI18N
        qualifiedDescriptionTextArea.setWrapStyleWord(true);
        qualifiedDescriptionTextArea.setName("qualifiedDescriptionTextArea");
        qualifiedScrollPane.setViewportView(qualifiedDescriptionTextArea);

        GridBagConstraints gridBagConstraints60 = new GridBagConstraints();
        gridBagConstraints60.gridx = 0;
        gridBagConstraints60.gridy = 1;
        gridBagConstraints60.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints60.fill = GridBagConstraints.BOTH;
        gridBagConstraints60.insets = new Insets(0, 25, 10, 10);
        verificationSettingsPanel.add(qualifiedScrollPane, gridBagConstraints60);

        GridBagConstraints gridBagConstraints61 = new GridBagConstraints();
        gridBagConstraints61.gridx = 0;
        gridBagConstraints61.gridy = 0;
        gridBagConstraints61.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints61.anchor = GridBagConstraints.NORTH;
        gridBagConstraints61.weightx = 1.0;
        gridBagConstraints61.insets = new Insets(0, 0, 5, 0);
        verifyPanel.add(verificationSettingsPanel, gridBagConstraints61);

        additionalVerifyOptionsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.additionalVerifyOptionsPanel.border.title"))); // NOI18N
        additionalVerifyOptionsPanel.setName("additionalVerifyOptionsPanel");
        additionalVerifyOptionsPanel.setLayout(new GridBagLayout());

        verifyVerifyTypeLabel.setText(bundle.getString("ConfigurationPanel.verifyVerifyTypeLabel.text")); // NOI18N
        verifyVerifyTypeLabel.setName("verifyVerifyTypeLabel"); // NOI18N
        GridBagConstraints gridBagConstraints62 = new GridBagConstraints();
        gridBagConstraints62.gridx = 0;
        gridBagConstraints62.gridy = 0;
        gridBagConstraints62.anchor = GridBagConstraints.WEST;
        gridBagConstraints62.insets = new Insets(0, 10, 5, 5);
        additionalVerifyOptionsPanel.add(verifyVerifyTypeLabel, gridBagConstraints62);

        // Same model and renderer as signVerifyTypeComboBox; applySettings stores this one as the
        // verify type and the other as the sign-time verify type.
        verifyVerifyTypeComboBox.setModel(new DefaultComboBoxModel<SignatureUtils.VerifyType>(SignatureUtils.VerifyType.values()));
        verifyVerifyTypeComboBox.setName("verifyVerifyTypeComboBox"); // NOI18N
        verifyVerifyTypeComboBox.setRenderer(verifyTypeRenderer);
        GridBagConstraints gridBagConstraints63 = new GridBagConstraints();
        gridBagConstraints63.gridx = 1;
        gridBagConstraints63.gridy = 0;
        gridBagConstraints63.anchor = GridBagConstraints.WEST;
        gridBagConstraints63.weightx = 1.0;
        gridBagConstraints63.insets = new Insets(0, 5, 5, 10);
        additionalVerifyOptionsPanel.add(verifyVerifyTypeComboBox, gridBagConstraints63);

        gapPanel7.setName("jPanel15"); // NOI18N
        gapPanel7.setLayout(new GridBagLayout());

        verifyTimestampInfoLabel.setText(bundle.getString("ConfigurationPanel.verifyTimestampInfoLabel.text")); // NOI18N
        verifyTimestampInfoLabel.setName("verifyTimestampInfoLabel"); // NOI18N
        GridBagConstraints gridBagConstraints64 = new GridBagConstraints();
        gridBagConstraints64.gridx = 0;
        gridBagConstraints64.gridy = 0;
        gridBagConstraints64.anchor = GridBagConstraints.WEST;
        gridBagConstraints64.insets = new Insets(5, 0, 0, 0);
        gapPanel7.add(verifyTimestampInfoLabel, gridBagConstraints64);

        // Same jump to the timestamp card as the hyperlink on the signing card.
        verifyTimestampSettingsXHyperlink.setAction(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                toggleButtonTimestamp.doClick();
            }

        });
        verifyTimestampSettingsXHyperlink.setClickedColor(UIManager.getDefaults().getColor("TextField.selectionBackground"));
        verifyTimestampSettingsXHyperlink.setText(bundle.getString("ConfigurationPanel.verifyTimestampSettingsXHyperlink.text")); // NOI18N
        verifyTimestampSettingsXHyperlink.setUnclickedColor(UIManager.getDefaults().getColor("TextField.selectionBackground"));
        verifyTimestampSettingsXHyperlink.setName("verifyTimestampSettingsXHyperlink");

        GridBagConstraints gridBagConstraints65 = new GridBagConstraints();
        gridBagConstraints65.anchor = GridBagConstraints.WEST;
        gridBagConstraints65.weightx = 1.0;
        gridBagConstraints65.insets = new Insets(5, 5, 0, 0);
        gapPanel7.add(verifyTimestampSettingsXHyperlink, gridBagConstraints65);

        GridBagConstraints gridBagConstraints66 = new GridBagConstraints();
        gridBagConstraints66.gridx = 0;
        gridBagConstraints66.gridy = 1;
        gridBagConstraints66.gridwidth = 2;
        gridBagConstraints66.fill = GridBagConstraints.BOTH;
        gridBagConstraints66.weightx = 1.0;
        gridBagConstraints66.insets = new Insets(0, 10, 10, 10);
        additionalVerifyOptionsPanel.add(gapPanel7, gridBagConstraints66);

        GridBagConstraints gridBagConstraints67 = new GridBagConstraints();
        gridBagConstraints67.gridx = 0;
        gridBagConstraints67.gridy = 1;
        gridBagConstraints67.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints67.anchor = GridBagConstraints.NORTH;
        gridBagConstraints67.weightx = 1.0;
        verifyPanel.add(additionalVerifyOptionsPanel, gridBagConstraints67);

        // Another empty filler; its maximum, minimum and preferred sizes are all 0 by 0, so it
        // contributes only the leftover height given by weighty 1.
        gapPanel12.setMaximumSize(new Dimension(0, 0));
        gapPanel12.setMinimumSize(new Dimension(0, 0));
        gapPanel12.setName("jPanel3");
        gapPanel12.setPreferredSize(new Dimension(0, 0));

        GroupLayout gapPanel12Layout = new GroupLayout(gapPanel12);
        gapPanel12.setLayout(gapPanel12Layout);
        gapPanel12Layout.setHorizontalGroup(gapPanel12Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        gapPanel12Layout.setVerticalGroup(gapPanel12Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 731, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints68 = new GridBagConstraints();
        gridBagConstraints68.gridx = 0;
        gridBagConstraints68.gridy = 2;
        gridBagConstraints68.fill = GridBagConstraints.BOTH;
        gridBagConstraints68.weightx = 1.0;
        gridBagConstraints68.weighty = 1.0;
        verifyPanel.add(gapPanel12, gridBagConstraints68);

        verifyPanelScrollPane.setViewportView(verifyPanel);

        cardPanel.add(verifyPanelScrollPane, "verifySettings");

        encryptionScrollPane.setBorder(null);
        encryptionScrollPane.setName("encryptionScrollPane"); // NOI18N
        encryptionScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        encryptionScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        encryptionPanel.setName("jPanel5"); // NOI18N
        encryptionPanel.setLayout(new GridBagLayout());

        cryptogramTypePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.cryptogramTypePanel.border.title"))); // NOI18N
        cryptogramTypePanel.setName("cryptogramTypePanel"); // NOI18N
        cryptogramTypePanel.setLayout(new GridBagLayout());

        // envelopeExclusiveRadioButton starts selected. loadSettings selects it only for EXCLUSIVE
        // and selects the inclusive button for any other stored type; applySettings stores
        // EXCLUSIVE or INCLUSIVE from the same button.
        envelopeContentTypeButtonGroup.add(envelopeExclusiveRadioButton);
        envelopeExclusiveRadioButton.setSelected(true);
        envelopeExclusiveRadioButton.setText(bundle.getString("ConfigurationPanel.radioEnvelopeContentTypeExclusive.text")); // NOI18N
        envelopeExclusiveRadioButton.setName("radioEnvelopeContentTypeExclusive"); // NOI18N
        GridBagConstraints gridBagConstraints69 = new GridBagConstraints();
        gridBagConstraints69.gridx = 0;
        gridBagConstraints69.gridy = 0;
        gridBagConstraints69.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints69.anchor = GridBagConstraints.WEST;
        gridBagConstraints69.weightx = 1.0;
        gridBagConstraints69.insets = new Insets(0, 10, 0, 10);
        cryptogramTypePanel.add(envelopeExclusiveRadioButton, gridBagConstraints69);
        envelopeExclusiveRadioButton.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.radioEnvelopeContentTypeExclusive.AccessibleContext.accessibleName")); // NOI18N
        envelopeExclusiveRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioEnvelopeContentTypeExclusive.AccessibleContext.accessibleDescription")); // NOI18N

        envelopeContentTypeButtonGroup.add(envelopeInclusiveRadioButton);
        envelopeInclusiveRadioButton.setText(bundle.getString("ConfigurationPanel.radioEnvelopeContentTypeInclusive.text")); // NOI18N
        envelopeInclusiveRadioButton.setName("radioEnvelopeContentTypeInclusive"); // NOI18N
        GridBagConstraints gridBagConstraints70 = new GridBagConstraints();
        gridBagConstraints70.gridx = 0;
        gridBagConstraints70.gridy = 2;
        gridBagConstraints70.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints70.anchor = GridBagConstraints.WEST;
        gridBagConstraints70.weightx = 1.0;
        gridBagConstraints70.insets = new Insets(0, 10, 0, 10);
        cryptogramTypePanel.add(envelopeInclusiveRadioButton, gridBagConstraints70);
        envelopeInclusiveRadioButton.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.radioEnvelopeContentTypeInclusive.AccessibleContext.accessibleName")); // NOI18N
        envelopeInclusiveRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioEnvelopeContentTypeInclusive.AccessibleContext.accessibleDescription")); // NOI18N

        optionsScrollPane.setBorder(null);
        optionsScrollPane.setName("jScrollPane9"); // NOI18N

        textAreaEnvelopeContentTypeInclusive.setColumns(20);
        textAreaEnvelopeContentTypeInclusive.setEditable(false);
        textAreaEnvelopeContentTypeInclusive.setFont(textAreaEnvelopeContentTypeInclusive.getFont());
        textAreaEnvelopeContentTypeInclusive.setLineWrap(true);
        textAreaEnvelopeContentTypeInclusive.setOpaque(false);
        textAreaEnvelopeContentTypeInclusive.setText(bundle.getString("ConfigurationPanel.textAreaEnvelopeContentTypeInclusive.text")); // NOI18N
        textAreaEnvelopeContentTypeInclusive.setWrapStyleWord(true);
        textAreaEnvelopeContentTypeInclusive.setName("textAreaEnvelopeContentTypeInclusive");
        // Visual order differs from code order: the exclusive description is placed at gridy 1
        // under its radio at gridy 0, and this inclusive one at gridy 3 under its radio at gridy
        // 2.
        optionsScrollPane.setViewportView(textAreaEnvelopeContentTypeInclusive);

        GridBagConstraints gridBagConstraints71 = new GridBagConstraints();
        gridBagConstraints71.gridx = 0;
        gridBagConstraints71.gridy = 3;
        gridBagConstraints71.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints71.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints71.fill = GridBagConstraints.BOTH;
        gridBagConstraints71.insets = new Insets(0, 25, 10, 10);
        cryptogramTypePanel.add(optionsScrollPane, gridBagConstraints71);

        envelopeExclusiveScrollPane.setBorder(null);
        envelopeExclusiveScrollPane.setName("jScrollPane10"); // NOI18N

        textAreaEnvelopeContentTypeExclusive.setColumns(20);
        textAreaEnvelopeContentTypeExclusive.setEditable(false);
        textAreaEnvelopeContentTypeExclusive.setFont(textAreaEnvelopeContentTypeExclusive.getFont());
        textAreaEnvelopeContentTypeExclusive.setLineWrap(true);
        textAreaEnvelopeContentTypeExclusive.setOpaque(false);
        textAreaEnvelopeContentTypeExclusive.setText(bundle.getString("ConfigurationPanel.textAreaEnvelopeContentTypeExclusive.text")); // NOI18N
        textAreaEnvelopeContentTypeExclusive.setWrapStyleWord(true);
        textAreaEnvelopeContentTypeExclusive.setName("textAreaEnvelopeContentTypeExclusive");
        envelopeExclusiveScrollPane.setViewportView(textAreaEnvelopeContentTypeExclusive);

        GridBagConstraints gridBagConstraints72 = new GridBagConstraints();
        gridBagConstraints72.gridx = 0;
        gridBagConstraints72.gridy = 1;
        gridBagConstraints72.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints72.fill = GridBagConstraints.BOTH;
        gridBagConstraints72.insets = new Insets(0, 25, 10, 10);
        cryptogramTypePanel.add(envelopeExclusiveScrollPane, gridBagConstraints72);

        GridBagConstraints gridBagConstraints73 = new GridBagConstraints();
        gridBagConstraints73.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints73.weightx = 1.0;
        gridBagConstraints73.insets = new Insets(0, 0, 5, 0);
        encryptionPanel.add(cryptogramTypePanel, gridBagConstraints73);

        cryptogramOutputFolderPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.cryptogramOutputFolderPanel.border.title"))); // NOI18N
        cryptogramOutputFolderPanel.setName("cryptogramOutputFolderPanel"); // NOI18N
        cryptogramOutputFolderPanel.setLayout(new GridBagLayout());

        cryptogramOutputButtonGroup.add(cryptogramFileDirRadioButton);
        cryptogramFileDirRadioButton.setSelected(true);
        cryptogramFileDirRadioButton.setText(bundle.getString("ConfigurationPanel.radioCryptogramFileDir.text")); // NOI18N
        cryptogramFileDirRadioButton.setName("radioCryptogramFileDir"); // NOI18N
        cryptogramFileDirRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.radioCryptogramFileDirActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints74 = new GridBagConstraints();
        gridBagConstraints74.gridwidth = 3;
        gridBagConstraints74.anchor = GridBagConstraints.WEST;
        gridBagConstraints74.weightx = 1.0;
        gridBagConstraints74.insets = new Insets(0, 10, 10, 10);
        cryptogramOutputFolderPanel.add(cryptogramFileDirRadioButton, gridBagConstraints74);
        cryptogramFileDirRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioCryptogramFileDir.AccessibleContext.accessibleDescription")); // NOI18N

        cryptogramOutputButtonGroup.add(cryptogramSelectedDirRadioButton);
        cryptogramSelectedDirRadioButton.setText(bundle.getString("ConfigurationPanel.radioCryptogramSelectedDir.text")); // NOI18N
        cryptogramSelectedDirRadioButton.setName("radioCryptogramSelectedDir"); // NOI18N
        // Selecting the second radio calls setSignDirEnabled, which enables cryptogramDirTextField
        // and browseExportDirButton and installs their validator.
        cryptogramSelectedDirRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.radioCryptogramSelectedDirActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints75 = new GridBagConstraints();
        gridBagConstraints75.gridx = 0;
        gridBagConstraints75.gridy = 1;
        gridBagConstraints75.anchor = GridBagConstraints.WEST;
        gridBagConstraints75.insets = new Insets(0, 10, 10, 0);
        cryptogramOutputFolderPanel.add(cryptogramSelectedDirRadioButton, gridBagConstraints75);
        cryptogramSelectedDirRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioCryptogramSelectedDir.AccessibleContext.accessibleDescription")); // NOI18N

        // Starts disabled; setSignDirEnabled and setEncryptDirEnabled, called from loadSettings,
        // set its real state.
        cryptogramDirTextField.setColumns(10);
        cryptogramDirTextField.setComponentPopupMenu(new JTextComponentPopupMenu());
        cryptogramDirTextField.setEnabled(false);
        cryptogramDirTextField.setName("cryptogramSelectedDirTextField"); // NOI18N
        AutoBinding binding4 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, cryptogramDirTextField, ELProperty.create("${text}"), cryptogramDirTextField, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding4);
        GridBagConstraints gridBagConstraints76 = new GridBagConstraints();
        gridBagConstraints76.gridx = 1;
        gridBagConstraints76.gridy = 1;
        gridBagConstraints76.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints76.anchor = GridBagConstraints.WEST;
        gridBagConstraints76.weightx = 1.0;
        gridBagConstraints76.insets = new Insets(0, 15, 10, 0);
        cryptogramOutputFolderPanel.add(cryptogramDirTextField, gridBagConstraints76);
        cryptogramDirTextField.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.cryptogramSelectedDirTextField.AccessibleContext.accessibleName")); // NOI18N
        cryptogramDirTextField.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.cryptogramSelectedDirTextField.AccessibleContext.accessibleDescription")); // NOI18N

        browseExportDirButton.setText(bundle.getString("ConfigurationPanel.selectCryptogramOutputDirButton.text")); // NOI18N
        browseExportDirButton.setEnabled(false);
        browseExportDirButton.setName("selectCryptogramOutputDirButton"); // NOI18N
        AutoBinding binding5 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, browseExportDirButton, ELProperty.create("${text}"), browseExportDirButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding5);
        browseExportDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.browseCryptogramDirActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints77 = new GridBagConstraints();
        gridBagConstraints77.gridx = 2;
        gridBagConstraints77.gridy = 1;
        gridBagConstraints77.anchor = GridBagConstraints.WEST;
        gridBagConstraints77.insets = new Insets(0, 10, 10, 10);
        cryptogramOutputFolderPanel.add(browseExportDirButton, gridBagConstraints77);
        browseExportDirButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.selectCryptogramOutputDirButton.AccessibleContext.accessibleDescription")); // NOI18N

        GridBagConstraints gridBagConstraints78 = new GridBagConstraints();
        gridBagConstraints78.gridx = 0;
        gridBagConstraints78.gridy = 1;
        gridBagConstraints78.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints78.weightx = 1.0;
        gridBagConstraints78.insets = new Insets(0, 0, 5, 0);
        encryptionPanel.add(cryptogramOutputFolderPanel, gridBagConstraints78);

        cryptogramUserCertificatePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.cryptogramUserCertificatePanel.border.title"))); // NOI18N
        cryptogramUserCertificatePanel.setName("cryptogramUserCertificatePanel"); // NOI18N
        cryptogramUserCertificatePanel.setLayout(new GridBagLayout());

        cryptogramDefaultCertificatePanel.setName("cryptogramUserCertificateDefaultCertificatePanel"); // NOI18N
        // Read once at construction; loadSettings does not re-apply it, so restoring defaults
        // leaves this panel's card setting as it was built.
        cryptogramDefaultCertificatePanel.setShowCertificatesFromCard(config.getLoadCertificatesFromCard().booleanValue());
        cryptogramDefaultCertificatePanel.setShowOnlyQualifiedSelected(false);
        cryptogramDefaultCertificatePanel.setShowOnlyQualifiedVisible(false);
        // applyEncryptionCertificate stores each new "defaultCertificate" value as the user
        // certificate in config immediately.
        cryptogramDefaultCertificatePanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ConfigurationPanel.this.applyEncryptionCertificate(evt);
            }
        });
        GridBagConstraints gridBagConstraints79 = new GridBagConstraints();
        gridBagConstraints79.gridx = 0;
        gridBagConstraints79.gridy = 1;
        gridBagConstraints79.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints79.weightx = 1.0;
        gridBagConstraints79.insets = new Insets(0, 10, 10, 10);
        cryptogramUserCertificatePanel.add(cryptogramDefaultCertificatePanel, gridBagConstraints79);

        certScroll.setBorder(null);
        certScroll.setName("jScrollPane1"); // NOI18N

        cryptogramUserCertificateTextArea.setColumns(20);
        cryptogramUserCertificateTextArea.setEditable(false);
        cryptogramUserCertificateTextArea.setFont(cryptogramUserCertificateTextArea.getFont());
        cryptogramUserCertificateTextArea.setLineWrap(true);
        cryptogramUserCertificateTextArea.setOpaque(false);
        cryptogramUserCertificateTextArea.setText(bundle.getString("ConfigurationPanel.cryptogramUserCertificateTextArea.text")); // NOI18N
        cryptogramUserCertificateTextArea.setWrapStyleWord(true);
        cryptogramUserCertificateTextArea.setName("cryptogramUserCertificateTextArea");
        certScroll.setViewportView(cryptogramUserCertificateTextArea);

        GridBagConstraints gridBagConstraints80 = new GridBagConstraints();
        gridBagConstraints80.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints80.weightx = 1.0;
        gridBagConstraints80.insets = new Insets(0, 10, 5, 10);
        cryptogramUserCertificatePanel.add(certScroll, gridBagConstraints80);

        GridBagConstraints gridBagConstraints81 = new GridBagConstraints();
        gridBagConstraints81.gridx = 0;
        gridBagConstraints81.gridy = 2;
        gridBagConstraints81.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints81.weightx = 1.0;
        gridBagConstraints81.insets = new Insets(0, 0, 5, 0);
        encryptionPanel.add(cryptogramUserCertificatePanel, gridBagConstraints81);

        // decryptPanel is an empty spacer with no layout and 0 size, added with weighty 1 at gridy
        // 4 to keep the encryption sections at the top.
        decryptPanel.setMinimumSize(new Dimension(0, 0));
        decryptPanel.setName("jPanel10");
        decryptPanel.setPreferredSize(new Dimension(0, 0));
        decryptPanel.setLayout(null);

        GridBagConstraints gridBagConstraints82 = new GridBagConstraints();
        gridBagConstraints82.gridx = 0;
        gridBagConstraints82.gridy = 4;
        gridBagConstraints82.fill = GridBagConstraints.BOTH;
        gridBagConstraints82.weightx = 1.0;
        gridBagConstraints82.weighty = 1.0;
        encryptionPanel.add(decryptPanel, gridBagConstraints82);

        additionalEncryptionOptionsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.additionalEncryptionOptionsPanel.border.title"))); // NOI18N
        additionalEncryptionOptionsPanel.setName("additionalEncryptionOptionsPanel"); // NOI18N
        additionalEncryptionOptionsPanel.setLayout(new GridBagLayout());

        ldapCheckBox.setText(bundle.getString("ConfigurationPanel.useCertificatesFromLDAPForEncryptionCheckBox.text")); // NOI18N
        ldapCheckBox.setName("useCertificatesFromLDAPForEncryptionCheckBox"); // NOI18N
        // onLdapToggled writes the choice into config at once and enables or disables the six LDAP
        // labels and fields.
        ldapCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.onLdapToggled(evt);
            }
        });
        GridBagConstraints gridBagConstraints83 = new GridBagConstraints();
        gridBagConstraints83.gridwidth = 4;
        gridBagConstraints83.anchor = GridBagConstraints.WEST;
        gridBagConstraints83.weightx = 1.0;
        gridBagConstraints83.insets = new Insets(0, 10, 10, 10);
        additionalEncryptionOptionsPanel.add(ldapCheckBox, gridBagConstraints83);

        ldapHostLabel.setLabelFor(ldapHostField);
        ldapHostLabel.setText(bundle.getString("ConfigurationPanel.ldapServerHostnameLabel.text")); // NOI18N
        ldapHostLabel.setName("ldapServerHostnameLabel"); // NOI18N
        GridBagConstraints gridBagConstraints84 = new GridBagConstraints();
        gridBagConstraints84.gridx = 0;
        gridBagConstraints84.gridy = 1;
        gridBagConstraints84.anchor = GridBagConstraints.WEST;
        gridBagConstraints84.insets = new Insets(5, 10, 5, 5);
        additionalEncryptionOptionsPanel.add(ldapHostLabel, gridBagConstraints84);

        ldapPortLabel.setLabelFor(ldapPortSpinner);
        ldapPortLabel.setText(bundle.getString("ConfigurationPanel.ldapServerPortLabel.text")); // NOI18N
        ldapPortLabel.setName("ldapServerPortLabel"); // NOI18N
        GridBagConstraints gridBagConstraints85 = new GridBagConstraints();
        gridBagConstraints85.gridx = 2;
        gridBagConstraints85.gridy = 1;
        gridBagConstraints85.anchor = GridBagConstraints.WEST;
        gridBagConstraints85.insets = new Insets(5, 5, 5, 5);
        additionalEncryptionOptionsPanel.add(ldapPortLabel, gridBagConstraints85);

        ldapBaseDNLabel.setLabelFor(ldapBaseDnField);
        ldapBaseDNLabel.setText(bundle.getString("ConfigurationPanel.ldapServerBaseDNLabel.text")); // NOI18N
        ldapBaseDNLabel.setName("ldapServerBaseDNLabel"); // NOI18N
        GridBagConstraints gridBagConstraints86 = new GridBagConstraints();
        gridBagConstraints86.gridx = 0;
        gridBagConstraints86.gridy = 2;
        gridBagConstraints86.anchor = GridBagConstraints.WEST;
        gridBagConstraints86.insets = new Insets(5, 10, 10, 5);
        additionalEncryptionOptionsPanel.add(ldapBaseDNLabel, gridBagConstraints86);

        ldapHostField.setName("ldapServerHostnameTextField");
        GridBagConstraints gridBagConstraints87 = new GridBagConstraints();
        gridBagConstraints87.gridx = 1;
        gridBagConstraints87.gridy = 1;
        gridBagConstraints87.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints87.anchor = GridBagConstraints.WEST;
        gridBagConstraints87.weightx = 1.0;
        gridBagConstraints87.insets = new Insets(5, 5, 5, 5);
        additionalEncryptionOptionsPanel.add(ldapHostField, gridBagConstraints87);

        ldapBaseDnField.setName("ldapServerBaseDNTextField");
        GridBagConstraints gridBagConstraints88 = new GridBagConstraints();
        gridBagConstraints88.gridx = 1;
        gridBagConstraints88.gridy = 2;
        gridBagConstraints88.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints88.anchor = GridBagConstraints.WEST;
        gridBagConstraints88.weightx = 1.0;
        gridBagConstraints88.insets = new Insets(5, 5, 10, 5);
        additionalEncryptionOptionsPanel.add(ldapBaseDnField, gridBagConstraints88);

        // Default port 389, range 0 to 65535, step 1. Built from int arguments, the model holds
        // Integer values, which applySettings relies on when it casts getValue() to Integer.
        ldapPortSpinner.setModel(new SpinnerNumberModel(389, 0, 65535, 1));
        ldapPortSpinner.setName("ldapServerPortSpinner"); // NOI18N
        GridBagConstraints gridBagConstraints89 = new GridBagConstraints();
        gridBagConstraints89.gridx = 3;
        gridBagConstraints89.gridy = 1;
        gridBagConstraints89.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints89.anchor = GridBagConstraints.WEST;
        gridBagConstraints89.insets = new Insets(5, 5, 5, 10);
        additionalEncryptionOptionsPanel.add(ldapPortSpinner, gridBagConstraints89);

        GridBagConstraints gridBagConstraints90 = new GridBagConstraints();
        gridBagConstraints90.gridx = 0;
        gridBagConstraints90.gridy = 3;
        gridBagConstraints90.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints90.weightx = 1.0;
        gridBagConstraints90.insets = new Insets(0, 0, 5, 0);
        encryptionPanel.add(additionalEncryptionOptionsPanel, gridBagConstraints90);

        encryptionScrollPane.setViewportView(encryptionPanel);

        cardPanel.add(encryptionScrollPane, "encryptionSettings");

        decryptionScrollPane.setBorder(null);
        decryptionScrollPane.setName("decryptionScrollPane"); // NOI18N
        decryptionScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        decryptionScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        decryptionPanel.setName("jPanel8"); // NOI18N
        decryptionPanel.setLayout(new GridBagLayout());

        decryptionOutputFolderPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.decryptionOutputFolderPanel.border.title"))); // NOI18N
        decryptionOutputFolderPanel.setName("decryptionOutputFolderPanel"); // NOI18N
        decryptionOutputFolderPanel.setLayout(new GridBagLayout());

        // cipherFileRadio starts selected; loadSettings calls setCipherSelectedDirectoryMode or
        // setCipherFileDirectoryMode to set the real choice.
        decryptionOutputButtonGroup.add(cipherFileRadio);
        cipherFileRadio.setSelected(true);
        cipherFileRadio.setText(bundle.getString("ConfigurationPanel.radioButtonExportDectyptedToCurrent.text")); // NOI18N
        cipherFileRadio.setName("radioButtonExportDectyptedToCurrent"); // NOI18N
        cipherFileRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.cipherFileRadioActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints91 = new GridBagConstraints();
        gridBagConstraints91.gridx = 0;
        gridBagConstraints91.gridy = 0;
        gridBagConstraints91.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints91.anchor = GridBagConstraints.WEST;
        gridBagConstraints91.weightx = 1.0;
        gridBagConstraints91.insets = new Insets(0, 10, 0, 10);
        decryptionOutputFolderPanel.add(cipherFileRadio, gridBagConstraints91);
        cipherFileRadio.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioButtonExportDectyptedToCurrent.AccessibleContext.accessibleDescription")); // NOI18N

        decryptionOutputButtonGroup.add(radioButtonExportDecryptedToDir);
        radioButtonExportDecryptedToDir.setText(bundle.getString("ConfigurationPanel.radioButtonExportDecryptedToDir.text")); // NOI18N
        radioButtonExportDecryptedToDir.setName("radioButtonExportDecryptedToDir"); // NOI18N
        // Selecting this radio runs setCipherSelectedDirectoryMode(true), which fills a blank path
        // with the home directory and verifies it.
        radioButtonExportDecryptedToDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.cipherSelectedDirRadioActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints92 = new GridBagConstraints();
        gridBagConstraints92.gridx = 0;
        gridBagConstraints92.gridy = 1;
        gridBagConstraints92.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints92.anchor = GridBagConstraints.WEST;
        gridBagConstraints92.insets = new Insets(5, 10, 10, 0);
        decryptionOutputFolderPanel.add(radioButtonExportDecryptedToDir, gridBagConstraints92);
        radioButtonExportDecryptedToDir.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioButtonExportDecryptedToDir.AccessibleContext.accessibleDescription")); // NOI18N

        textFieldExportDecryptedToDir.setColumns(10);
        textFieldExportDecryptedToDir.setComponentPopupMenu(new JTextComponentPopupMenu());
        textFieldExportDecryptedToDir.setEnabled(false);
        textFieldExportDecryptedToDir.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), copySignDirTextField,
            bundle.getString("ConfigurationPanel.textFieldExportDataDir.errorMessage")));
        textFieldExportDecryptedToDir.setName("textFieldExportDecryptedToDir"); // NOI18N
        AutoBinding binding6 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, textFieldExportDecryptedToDir, ELProperty.create("${text}"), textFieldExportDecryptedToDir, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding6);
        GridBagConstraints gridBagConstraints93 = new GridBagConstraints();
        gridBagConstraints93.gridx = 1;
        gridBagConstraints93.gridy = 1;
        gridBagConstraints93.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints93.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints93.anchor = GridBagConstraints.WEST;
        gridBagConstraints93.weightx = 1.0;
        gridBagConstraints93.insets = new Insets(5, 15, 10, 10);
        decryptionOutputFolderPanel.add(textFieldExportDecryptedToDir, gridBagConstraints93);
        textFieldExportDecryptedToDir.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.textFieldExportDecryptedToDir.AccessibleContext.accessibleName")); // NOI18N
        textFieldExportDecryptedToDir.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.textFieldExportDecryptedToDir.AccessibleContext.accessibleDescription")); // NOI18N

        browseCipherDirButton.setText(bundle.getString("ConfigurationPanel.buttonSelectDecryptedExportDir.text")); // NOI18N
        browseCipherDirButton.setEnabled(false);
        browseCipherDirButton.setName("buttonSelectDecryptedExportDir"); // NOI18N
        AutoBinding binding7 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, browseCipherDirButton, ELProperty.create("${text}"), browseCipherDirButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding7);
        browseCipherDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.browseCipherDirActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints94 = new GridBagConstraints();
        gridBagConstraints94.gridx = 2;
        gridBagConstraints94.gridy = 1;
        gridBagConstraints94.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints94.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints94.anchor = GridBagConstraints.WEST;
        gridBagConstraints94.insets = new Insets(5, 0, 10, 10);
        decryptionOutputFolderPanel.add(browseCipherDirButton, gridBagConstraints94);
        browseCipherDirButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.buttonSelectDecryptedExportDir.AccessibleContext.accessibleDescription")); // NOI18N

        GridBagConstraints gridBagConstraints95 = new GridBagConstraints();
        gridBagConstraints95.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints95.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints95.weightx = 1.0;
        gridBagConstraints95.insets = new Insets(0, 0, 5, 0);
        decryptionPanel.add(decryptionOutputFolderPanel, gridBagConstraints95);

        decryptionSpacerPanel.setMinimumSize(new Dimension(0, 0));
        decryptionSpacerPanel.setName("jPanel11"); // NOI18N
        decryptionSpacerPanel.setPreferredSize(new Dimension(0, 0));

        GroupLayout decryptionSpacerPanelLayout = new GroupLayout(decryptionSpacerPanel);
        decryptionSpacerPanel.setLayout(decryptionSpacerPanelLayout);
        decryptionSpacerPanelLayout.setHorizontalGroup(decryptionSpacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        decryptionSpacerPanelLayout.setVerticalGroup(decryptionSpacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 937, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints96 = new GridBagConstraints();
        gridBagConstraints96.gridx = 0;
        gridBagConstraints96.gridy = 1;
        gridBagConstraints96.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints96.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints96.fill = GridBagConstraints.BOTH;
        gridBagConstraints96.weightx = 1.0;
        gridBagConstraints96.weighty = 1.0;
        decryptionPanel.add(decryptionSpacerPanel, gridBagConstraints96);

        decryptionScrollPane.setViewportView(decryptionPanel);

        cardPanel.add(decryptionScrollPane, "decryptionSettings");

        timestampScrollPane.setBorder(null);
        timestampScrollPane.setName("timestampScrollPane"); // NOI18N
        timestampScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        timestampScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        timestampPanel.setName("timestampPanel"); // NOI18N
        timestampPanel.setLayout(new GridBagLayout());

        timestampOutputFolderPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.timestampOutputFolderPanel.border.title"))); // NOI18N
        timestampOutputFolderPanel.setName("timestampOutputFolderPanel"); // NOI18N
        timestampOutputFolderPanel.setLayout(new GridBagLayout());

        timestampGroup.add(exportTimestampToCurrentRadioButton);
        exportTimestampToCurrentRadioButton.setSelected(true);
        exportTimestampToCurrentRadioButton.setText(bundle.getString("ConfigurationPanel.radioButtonExportTimestampToCurrent.text")); // NOI18N
        exportTimestampToCurrentRadioButton.setName("radioButtonExportTimestampToCurrent"); // NOI18N
        exportTimestampToCurrentRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.timestampFileRadioActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints97 = new GridBagConstraints();
        gridBagConstraints97.gridx = 0;
        gridBagConstraints97.gridy = 0;
        gridBagConstraints97.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints97.anchor = GridBagConstraints.WEST;
        gridBagConstraints97.weightx = 1.0;
        gridBagConstraints97.insets = new Insets(0, 10, 0, 10);
        timestampOutputFolderPanel.add(exportTimestampToCurrentRadioButton, gridBagConstraints97);
        exportTimestampToCurrentRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioButtonExportTimestampToCurrent.AccessibleContext.accessibleDescription")); // NOI18N

        timestampGroup.add(exportTimestampToDirRadioButton);
        exportTimestampToDirRadioButton.setText(bundle.getString("ConfigurationPanel.radioButtonExportTimestampToDir.text")); // NOI18N
        exportTimestampToDirRadioButton.setName("radioButtonExportTimestampToDir"); // NOI18N
        exportTimestampToDirRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.timestampSelectedDirRadioActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints98 = new GridBagConstraints();
        gridBagConstraints98.gridx = 0;
        gridBagConstraints98.gridy = 1;
        gridBagConstraints98.anchor = GridBagConstraints.WEST;
        gridBagConstraints98.insets = new Insets(5, 10, 10, 0);
        timestampOutputFolderPanel.add(exportTimestampToDirRadioButton, gridBagConstraints98);
        exportTimestampToDirRadioButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.radioButtonExportTimestampToDir.AccessibleContext.accessibleDescription")); // NOI18N

        textFieldExportTimestampToDir.setColumns(10);
        textFieldExportTimestampToDir.setComponentPopupMenu(new JTextComponentPopupMenu());
        textFieldExportTimestampToDir.setEnabled(false);
        textFieldExportTimestampToDir.setName("textFieldExportTimestampToDir"); // NOI18N
        AutoBinding binding8 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, textFieldExportTimestampToDir, ELProperty.create("${text}"), textFieldExportTimestampToDir, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding8);
        GridBagConstraints gridBagConstraints99 = new GridBagConstraints();
        gridBagConstraints99.gridx = 1;
        gridBagConstraints99.gridy = 1;
        gridBagConstraints99.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints99.anchor = GridBagConstraints.WEST;
        gridBagConstraints99.weightx = 1.0;
        gridBagConstraints99.insets = new Insets(5, 15, 10, 10);
        timestampOutputFolderPanel.add(textFieldExportTimestampToDir, gridBagConstraints99);
        textFieldExportTimestampToDir.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.textFieldExportTimestampToDir.AccessibleContext.accessibleName")); // NOI18N
        textFieldExportTimestampToDir.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.textFieldExportTimestampToDir.AccessibleContext.accessibleDescription")); // NOI18N

        browseTimestampDirButton.setText(bundle.getString("ConfigurationPanel.buttonSelectTimestampExportDir.text")); // NOI18N
        browseTimestampDirButton.setEnabled(false);
        browseTimestampDirButton.setName("buttonSelectTimestampExportDir"); // NOI18N
        AutoBinding binding9 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, browseTimestampDirButton, ELProperty.create("${text}"), browseTimestampDirButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding9);
        browseTimestampDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.browseTimestampDirActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints100 = new GridBagConstraints();
        gridBagConstraints100.gridx = 2;
        gridBagConstraints100.gridy = 1;
        gridBagConstraints100.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints100.anchor = GridBagConstraints.WEST;
        gridBagConstraints100.insets = new Insets(5, 0, 10, 10);
        timestampOutputFolderPanel.add(browseTimestampDirButton, gridBagConstraints100);
        browseTimestampDirButton.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.buttonSelectTimestampExportDir.AccessibleContext.accessibleDescription")); // NOI18N

        GridBagConstraints gridBagConstraints101 = new GridBagConstraints();
        gridBagConstraints101.gridx = 0;
        gridBagConstraints101.gridy = 1;
        gridBagConstraints101.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints101.anchor = GridBagConstraints.NORTH;
        gridBagConstraints101.weightx = 1.0;
        timestampPanel.add(timestampOutputFolderPanel, gridBagConstraints101);
        // isTimestampEnabled() is still true here, so the section starts visible until
        // setTimestampEnabled changes it.
        timestampOutputFolderPanel.setVisible(isTimestampEnabled());

        additionalTimestampOptionsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.additionalTimestampOptionsPanel.border.title"))); // NOI18N
        additionalTimestampOptionsPanel.setName("additionalTimestampOptionsPanel"); // NOI18N
        additionalTimestampOptionsPanel.setLayout(new GridBagLayout());

        labelTimestampServerAddress.setLabelFor(timestampTsaAddressComboBox);
        labelTimestampServerAddress.setText(bundle.getString("ConfigurationPanel.labelTimestampServerAddress.text")); // NOI18N
        labelTimestampServerAddress.setName("labelTimestampServerAddress"); // NOI18N
        GridBagConstraints gridBagConstraints1021 = new GridBagConstraints();
        gridBagConstraints1021.gridx = 0;
        gridBagConstraints1021.gridy = 0;
        gridBagConstraints1021.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1021.anchor = GridBagConstraints.WEST;
        gridBagConstraints1021.insets = new Insets(0, 10, 10, 0);
        additionalTimestampOptionsPanel.add(labelTimestampServerAddress, gridBagConstraints1021);

        signTimestampRequestCheckBox.setText(bundle.getString("ConfigurationPanel.signTimestampRequestCheckBox.text")); // NOI18N
        signTimestampRequestCheckBox.setName("signTimestampRequestCheckBox"); // NOI18N
        GridBagConstraints gridBagConstraints1031 = new GridBagConstraints();
        gridBagConstraints1031.gridx = 0;
        gridBagConstraints1031.gridy = 1;
        gridBagConstraints1031.gridwidth = 2;
        gridBagConstraints1031.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1031.anchor = GridBagConstraints.WEST;
        gridBagConstraints1031.insets = new Insets(0, 10, 10, 10);
        additionalTimestampOptionsPanel.add(signTimestampRequestCheckBox, gridBagConstraints1031);
        signTimestampRequestCheckBox.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.signTimestampRequestCheckBox.AccessibleContext.accessibleDescription")); // NOI18N

        // createServerModel reads config, which is why config is assigned at the top of this
        // method. DefaultComboBoxModel preselects the first address, and because the listeners are
        // added afterwards that preselection fires nothing.
        timestampTsaAddressComboBox.setModel(createServerModel());
        timestampTsaAddressComboBox.setMinimumSize(new Dimension(150, 20));
        timestampTsaAddressComboBox.setName("timestampTsaAddressComboBox"); // NOI18N
        timestampTsaAddressComboBox.setPreferredSize(new Dimension(150, 22));
        // Item events run the TSA validator through onItemChanged; action events, fired also by
        // programmatic setSelectedItem, set signTimestampRequestCheckBox from the registry through
        // onTsaServerSelected.
        timestampTsaAddressComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                ConfigurationPanel.this.onItemChanged(evt);
            }
        });
        timestampTsaAddressComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.onTsaServerSelected(evt);
            }
        });
        GridBagConstraints gridBagConstraints1041 = new GridBagConstraints();
        gridBagConstraints1041.gridx = 1;
        gridBagConstraints1041.gridy = 0;
        gridBagConstraints1041.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1041.anchor = GridBagConstraints.WEST;
        gridBagConstraints1041.weightx = 1.0;
        gridBagConstraints1041.insets = new Insets(0, 10, 10, 10);
        additionalTimestampOptionsPanel.add(timestampTsaAddressComboBox, gridBagConstraints1041);
        timestampTsaAddressComboBox.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.timestampTsaAddressComboBox.AccessibleContext.accessibleDescription")); // NOI18N

        selectDefaultTimestampCertificatePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.selectDefaultTimestampCertificatePanel.border.title"))); // NOI18N
        selectDefaultTimestampCertificatePanel.setName("selectDefaultTimestampCertificatePanel"); // NOI18N
        selectDefaultTimestampCertificatePanel.setLayout(new GridBagLayout());

        defaultTimestampCertificatePanel.setName("defaultTimestampCertificatePanel"); // NOI18N
        defaultTimestampCertificatePanel.setShowOnlyQualifiedSelected(false);
        defaultTimestampCertificatePanel.setShowOnlyQualifiedVisible(false);
        // Ties the checkbox's selected state to the certificate panel's enabled state once bind()
        // runs, so the timestamp certificate can be chosen only while the box is ticked, including
        // when onTsaServerSelected ticks it.
        AutoBinding binding10 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, signTimestampRequestCheckBox, ELProperty.create("${selected}"), defaultTimestampCertificatePanel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding10);
        defaultTimestampCertificatePanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ConfigurationPanel.this.applyTimestampCertificate(evt);
            }
        });
        GridBagConstraints gridBagConstraints1051 = new GridBagConstraints();
        gridBagConstraints1051.fill = GridBagConstraints.BOTH;
        gridBagConstraints1051.weightx = 1.0;
        gridBagConstraints1051.weighty = 1.0;
        gridBagConstraints1051.insets = new Insets(0, 10, 10, 10);
        selectDefaultTimestampCertificatePanel.add(defaultTimestampCertificatePanel, gridBagConstraints1051);

        GridBagConstraints gridBagConstraints1061 = new GridBagConstraints();
        gridBagConstraints1061.gridx = 0;
        gridBagConstraints1061.gridy = 2;
        gridBagConstraints1061.gridwidth = 2;
        gridBagConstraints1061.fill = GridBagConstraints.BOTH;
        gridBagConstraints1061.weightx = 1.0;
        gridBagConstraints1061.weighty = 1.0;
        gridBagConstraints1061.insets = new Insets(0, 10, 10, 10);
        additionalTimestampOptionsPanel.add(selectDefaultTimestampCertificatePanel, gridBagConstraints1061);
        // The TSA options are placed at gridy 0 and the output-folder section at gridy 1, so the
        // options appear above the folder section although they are built after it.
        GridBagConstraints gridBagConstraints1071 = new GridBagConstraints();
        gridBagConstraints1071.gridx = 0;
        gridBagConstraints1071.gridy = 0;
        gridBagConstraints1071.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1071.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1071.weightx = 1.0;
        gridBagConstraints1071.insets = new Insets(0, 0, 5, 0);
        timestampPanel.add(additionalTimestampOptionsPanel, gridBagConstraints1071);

        gapPanel10.setMinimumSize(new Dimension(0, 0));
        gapPanel10.setName("jPanel18"); // NOI18N
        gapPanel10.setPreferredSize(new Dimension(0, 0));

        GroupLayout gapPanel10Layout = new GroupLayout(gapPanel10);
        gapPanel10.setLayout(gapPanel10Layout);
        gapPanel10Layout.setHorizontalGroup(gapPanel10Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        gapPanel10Layout.setVerticalGroup(gapPanel10Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 709, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints108 = new GridBagConstraints();
        gridBagConstraints108.gridx = 0;
        gridBagConstraints108.gridy = 2;
        gridBagConstraints108.fill = GridBagConstraints.BOTH;
        gridBagConstraints108.weightx = 1.0;
        gridBagConstraints108.weighty = 1.0;
        timestampPanel.add(gapPanel10, gridBagConstraints108);

        timestampScrollPane.setViewportView(timestampPanel);

        cardPanel.add(timestampScrollPane, "timestampSettings");

        policyScrollPane.setBorder(null);
        policyScrollPane.setName("policyScrollPane"); // NOI18N
        policyScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        policyScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        politykiPanel.setName("politykiPanel"); // NOI18N
        politykiPanel.setLayout(new GridBagLayout());

        etsiPolicyPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.etsiPolicyPanel.border.title"))); // NOI18N
        etsiPolicyPanel.setName("etsiPolicyPanel"); // NOI18N
        etsiPolicyPanel.setLayout(new GridBagLayout());

        // The policy paths are read-only; they change only through the select buttons or the
        // delete buttons, which go through setEtsiPolicyFile or setXadesPolicyFile.
        txtEtsiPolicyPath.setEditable(false);
        txtEtsiPolicyPath.setName("txtEtsiPolicyPath"); // NOI18N
        GridBagConstraints gridBagConstraints1091 = new GridBagConstraints();
        gridBagConstraints1091.gridx = 0;
        gridBagConstraints1091.gridy = 1;
        gridBagConstraints1091.gridwidth = 2;
        gridBagConstraints1091.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1091.anchor = GridBagConstraints.WEST;
        gridBagConstraints1091.weightx = 1.0;
        gridBagConstraints1091.insets = new Insets(0, 10, 5, 5);
        etsiPolicyPanel.add(txtEtsiPolicyPath, gridBagConstraints1091);

        // Opens a file chooser on the SmartSign task runner and loads the chosen ETSI policy into
        // the path, identifier and description controls.
        etsiSelectPolicyButton.setText(bundle.getString("ConfigurationPanel.etsiSelectPolicyButton.text")); // NOI18N
        etsiSelectPolicyButton.setName("etsiSelectPolicyButton"); // NOI18N
        etsiSelectPolicyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.etsiButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints1101 = new GridBagConstraints();
        gridBagConstraints1101.gridx = 2;
        gridBagConstraints1101.gridy = 1;
        gridBagConstraints1101.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1101.insets = new Insets(0, 5, 5, 10);
        etsiPolicyPanel.add(etsiSelectPolicyButton, gridBagConstraints1101);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        txtEtsiInfo.setColumns(20);
        txtEtsiInfo.setEditable(false);
        txtEtsiInfo.setLineWrap(true);
        // Three visible rows. Longer policy information wraps and scrolls inside jScrollPane2.
        txtEtsiInfo.setRows(3);
        txtEtsiInfo.setName("txtEtsiInfo"); // NOI18N
        jScrollPane2.setViewportView(txtEtsiInfo);

        GridBagConstraints gridBagConstraints1111 = new GridBagConstraints();
        gridBagConstraints1111.gridx = 0;
        gridBagConstraints1111.gridy = 3;
        gridBagConstraints1111.gridwidth = 2;
        gridBagConstraints1111.fill = GridBagConstraints.BOTH;
        gridBagConstraints1111.weightx = 1.0;
        gridBagConstraints1111.insets = new Insets(0, 10, 10, 5);
        etsiPolicyPanel.add(jScrollPane2, gridBagConstraints1111);

        etsiPolicyPathLabel.setText(bundle.getString("ConfigurationPanel.etsiPolicyPathLabel.text")); // NOI18N
        etsiPolicyPathLabel.setName("etsiPolicyPathLabel"); // NOI18N
        GridBagConstraints gridBagConstraints1121 = new GridBagConstraints();
        gridBagConstraints1121.gridx = 0;
        gridBagConstraints1121.gridy = 0;
        gridBagConstraints1121.anchor = GridBagConstraints.WEST;
        gridBagConstraints1121.insets = new Insets(0, 10, 5, 0);
        etsiPolicyPanel.add(etsiPolicyPathLabel, gridBagConstraints1121);

        etsiPolicyInfoLabel.setText(bundle.getString("ConfigurationPanel.etsiPolicyInfoLabel.text")); // NOI18N
        etsiPolicyInfoLabel.setName("etsiPolicyInfoLabel"); // NOI18N
        GridBagConstraints gridBagConstraints1131 = new GridBagConstraints();
        gridBagConstraints1131.gridx = 0;
        gridBagConstraints1131.gridy = 2;
        gridBagConstraints1131.anchor = GridBagConstraints.WEST;
        gridBagConstraints1131.insets = new Insets(0, 10, 5, 5);
        etsiPolicyPanel.add(etsiPolicyInfoLabel, gridBagConstraints1131);

        etsiPolicyIdLabel.setName("lblEtsiPolicyOid"); // NOI18N
        GridBagConstraints gridBagConstraints1141 = new GridBagConstraints();
        gridBagConstraints1141.gridx = 1;
        gridBagConstraints1141.gridy = 2;
        gridBagConstraints1141.fill = GridBagConstraints.BOTH;
        gridBagConstraints1141.insets = new Insets(0, 5, 5, 5);
        etsiPolicyPanel.add(etsiPolicyIdLabel, gridBagConstraints1141);

        etsiPolicyDeleteButton.setText(bundle.getString("ConfigurationPanel.etsiPolicyDeleteButton.text")); // NOI18N
        etsiPolicyDeleteButton.setName("etsiPolicyDeleteButton"); // NOI18N
        // Clears the ETSI path, identifier and description by passing null to setEtsiPolicyFile.
        etsiPolicyDeleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.etsiResetButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints1151 = new GridBagConstraints();
        gridBagConstraints1151.gridx = 2;
        gridBagConstraints1151.gridy = 3;
        gridBagConstraints1151.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1151.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints1151.insets = new Insets(0, 5, 10, 10);
        etsiPolicyPanel.add(etsiPolicyDeleteButton, gridBagConstraints1151);

        GridBagConstraints gridBagConstraints1161 = new GridBagConstraints();
        gridBagConstraints1161.fill = GridBagConstraints.BOTH;
        gridBagConstraints1161.weightx = 1.0;
        gridBagConstraints1161.insets = new Insets(0, 0, 5, 0);
        politykiPanel.add(etsiPolicyPanel, gridBagConstraints1161);

        xadesPolicyPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.xadesPolicyPanel.border.title"))); // NOI18N
        xadesPolicyPanel.setName("xadesPolicyPanel"); // NOI18N
        xadesPolicyPanel.setLayout(new GridBagLayout());

        txtXadesPolicyPath.setEditable(false);
        txtXadesPolicyPath.setName("txtXadesPolicyPath"); // NOI18N
        GridBagConstraints gridBagConstraints1171 = new GridBagConstraints();
        gridBagConstraints1171.gridx = 0;
        gridBagConstraints1171.gridy = 1;
        gridBagConstraints1171.gridwidth = 2;
        gridBagConstraints1171.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1171.weightx = 1.0;
        gridBagConstraints1171.insets = new Insets(0, 10, 5, 5);
        xadesPolicyPanel.add(txtXadesPolicyPath, gridBagConstraints1171);

        xadesSelectPolicyButton.setText(bundle.getString("ConfigurationPanel.xadesSelectPolicyButton.text")); // NOI18N
        xadesSelectPolicyButton.setName("xadesSelectPolicyButton"); // NOI18N
        xadesSelectPolicyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.xadesButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints1181 = new GridBagConstraints();
        gridBagConstraints1181.gridx = 2;
        gridBagConstraints1181.gridy = 1;
        gridBagConstraints1181.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1181.insets = new Insets(0, 5, 5, 10);
        xadesPolicyPanel.add(xadesSelectPolicyButton, gridBagConstraints1181);

        xadesPolicyPathLabel.setText(bundle.getString("ConfigurationPanel.xadesPolicyPathLabel.text")); // NOI18N
        xadesPolicyPathLabel.setName("xadesPolicyPathLabel"); // NOI18N
        GridBagConstraints gridBagConstraints1191 = new GridBagConstraints();
        gridBagConstraints1191.anchor = GridBagConstraints.WEST;
        gridBagConstraints1191.insets = new Insets(0, 10, 5, 5);
        xadesPolicyPanel.add(xadesPolicyPathLabel, gridBagConstraints1191);

        xadesPolicyInfoLabel.setText(bundle.getString("ConfigurationPanel.xadesPolicyInfoLabel.text")); // NOI18N
        xadesPolicyInfoLabel.setName("xadesPolicyInfoLabel"); // NOI18N
        GridBagConstraints gridBagConstraints1201 = new GridBagConstraints();
        gridBagConstraints1201.gridx = 0;
        gridBagConstraints1201.gridy = 2;
        gridBagConstraints1201.anchor = GridBagConstraints.WEST;
        gridBagConstraints1201.insets = new Insets(0, 10, 5, 5);
        xadesPolicyPanel.add(xadesPolicyInfoLabel, gridBagConstraints1201);

        jScrollPane3.setName("jScrollPane3"); // NOI18N

        txtXadesInfo.setColumns(20);
        txtXadesInfo.setEditable(false);
        txtXadesInfo.setLineWrap(true);
        txtXadesInfo.setRows(3);
        txtXadesInfo.setName("txtXadesInfo"); // NOI18N
        jScrollPane3.setViewportView(txtXadesInfo);

        GridBagConstraints gridBagConstraints1211 = new GridBagConstraints();
        gridBagConstraints1211.gridx = 0;
        gridBagConstraints1211.gridy = 3;
        gridBagConstraints1211.gridwidth = 2;
        gridBagConstraints1211.fill = GridBagConstraints.BOTH;
        gridBagConstraints1211.weightx = 1.0;
        gridBagConstraints1211.insets = new Insets(0, 10, 10, 5);
        xadesPolicyPanel.add(jScrollPane3, gridBagConstraints1211);

        lblXadesPolicyOid.setName("lblXadesPolicyOid"); // NOI18N
        GridBagConstraints gridBagConstraints1221 = new GridBagConstraints();
        gridBagConstraints1221.gridx = 1;
        gridBagConstraints1221.gridy = 2;
        gridBagConstraints1221.fill = GridBagConstraints.BOTH;
        gridBagConstraints1221.insets = new Insets(0, 5, 5, 5);
        xadesPolicyPanel.add(lblXadesPolicyOid, gridBagConstraints1221);

        xadesPolicyDeleteButton.setText(bundle.getString("ConfigurationPanel.xadesPolicyDeleteButton.text")); // NOI18N
        xadesPolicyDeleteButton.setName("xadesPolicyDeleteButton"); // NOI18N
        xadesPolicyDeleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.xadesResetButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints1231 = new GridBagConstraints();
        gridBagConstraints1231.gridx = 2;
        gridBagConstraints1231.gridy = 3;
        gridBagConstraints1231.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1231.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints1231.insets = new Insets(0, 5, 10, 10);
        xadesPolicyPanel.add(xadesPolicyDeleteButton, gridBagConstraints1231);

        GridBagConstraints gridBagConstraints1241 = new GridBagConstraints();
        gridBagConstraints1241.gridx = 0;
        gridBagConstraints1241.gridy = 1;
        gridBagConstraints1241.fill = GridBagConstraints.BOTH;
        gridBagConstraints1241.weightx = 1.0;
        gridBagConstraints1241.insets = new Insets(0, 0, 5, 0);
        politykiPanel.add(xadesPolicyPanel, gridBagConstraints1241);

        directoryPanel.setMinimumSize(new Dimension(0, 0));
        directoryPanel.setName("jPanel7"); // NOI18N
        directoryPanel.setPreferredSize(new Dimension(0, 0));

        GroupLayout directoryPanelLayout = new GroupLayout(directoryPanel);
        directoryPanel.setLayout(directoryPanelLayout);
        directoryPanelLayout.setHorizontalGroup(directoryPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        directoryPanelLayout.setVerticalGroup(directoryPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 730, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints1251 = new GridBagConstraints();
        gridBagConstraints1251.gridx = 0;
        gridBagConstraints1251.gridy = 2;
        gridBagConstraints1251.fill = GridBagConstraints.BOTH;
        gridBagConstraints1251.weightx = 1.0;
        gridBagConstraints1251.weighty = 1.0;
        politykiPanel.add(directoryPanel, gridBagConstraints1251);

        policyScrollPane.setViewportView(politykiPanel);

        cardPanel.add(policyScrollPane, "policySettings");

        certScrollPane.setBorder(null);
        certScrollPane.setName("certScrollPane"); // NOI18N
        certScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        certScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        certPanel.setName("certPanel"); // NOI18N
        certPanel.setLayout(new GridBagLayout());

        selectCertificateStorePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.selectCertificateStorePanel.border.title"))); // NOI18N
        selectCertificateStorePanel.setName("selectCertificateStorePanel"); // NOI18N
        selectCertificateStorePanel.setLayout(new GridBagLayout());

        certStoreLabel.setText(bundle.getString("ConfigurationPanel.selectCertificateStoreLabel.text")); // NOI18N
        certStoreLabel.setName("selectCertificateStoreLabel"); // NOI18N
        GridBagConstraints gridBagConstraints1261 = new GridBagConstraints();
        gridBagConstraints1261.anchor = GridBagConstraints.WEST;
        gridBagConstraints1261.weightx = 1.0;
        gridBagConstraints1261.insets = new Insets(0, 10, 5, 10);
        selectCertificateStorePanel.add(certStoreLabel, gridBagConstraints1261);

        buttonGroup.add(cardStoreRadioButton);
        cardStoreRadioButton.setSelected(true);
        cardStoreRadioButton.setText(bundle.getString("ConfigurationPanel.radioCardStore.text")); // NOI18N
        cardStoreRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cardStoreRadioButton.setMargin(new Insets(0, 0, 0, 0));
        cardStoreRadioButton.setName("radioCardStore"); // NOI18N
        GridBagConstraints gridBagConstraints1271 = new GridBagConstraints();
        gridBagConstraints1271.gridx = 0;
        gridBagConstraints1271.gridy = 1;
        gridBagConstraints1271.anchor = GridBagConstraints.WEST;
        gridBagConstraints1271.weightx = 1.0;
        gridBagConstraints1271.insets = new Insets(0, 20, 5, 10);
        selectCertificateStorePanel.add(cardStoreRadioButton, gridBagConstraints1271);

        buttonGroup.add(radioWindowsStore);
        radioWindowsStore.setText(bundle.getString("ConfigurationPanel.radioWindowsStore.text")); // NOI18N
        radioWindowsStore.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioWindowsStore.setMargin(new Insets(0, 0, 0, 0));
        radioWindowsStore.setName("radioWindowsStore"); // NOI18N
        GridBagConstraints gridBagConstraints1281 = new GridBagConstraints();
        gridBagConstraints1281.gridx = 0;
        gridBagConstraints1281.gridy = 2;
        gridBagConstraints1281.anchor = GridBagConstraints.WEST;
        gridBagConstraints1281.weightx = 1.0;
        gridBagConstraints1281.insets = new Insets(0, 20, 10, 10);
        selectCertificateStorePanel.add(radioWindowsStore, gridBagConstraints1281);

        GridBagConstraints gridBagConstraints1291 = new GridBagConstraints();
        gridBagConstraints1291.fill = GridBagConstraints.BOTH;
        gridBagConstraints1291.weightx = 1.0;
        gridBagConstraints1291.insets = new Insets(0, 0, 5, 0);
        certPanel.add(selectCertificateStorePanel, gridBagConstraints1291);

        certSpacerPanel.setMinimumSize(new Dimension(0, 0));
        certSpacerPanel.setName("jPanel6"); // NOI18N
        certSpacerPanel.setPreferredSize(new Dimension(0, 0));

        GroupLayout certSpacerPanelLayout = new GroupLayout(certSpacerPanel);
        certSpacerPanel.setLayout(certSpacerPanelLayout);
        certSpacerPanelLayout.setHorizontalGroup(certSpacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        certSpacerPanelLayout.setVerticalGroup(certSpacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 934, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints1301 = new GridBagConstraints();
        gridBagConstraints1301.gridx = 0;
        gridBagConstraints1301.gridy = 1;
        gridBagConstraints1301.fill = GridBagConstraints.BOTH;
        gridBagConstraints1301.weightx = 1.0;
        gridBagConstraints1301.weighty = 1.0;
        certPanel.add(certSpacerPanel, gridBagConstraints1301);

        certScrollPane.setViewportView(certPanel);

        cardPanel.add(certScrollPane, "certSettings");

        lafPanelScrollPane.setBorder(null);
        lafPanelScrollPane.setName("lafPanelScrollPane"); // NOI18N
        lafPanelScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        lafPanelScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        lafPanel.setName("lafPanel"); // NOI18N
        lafPanel.setLayout(new GridBagLayout());

        lookAndFeelPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("ConfigurationPanel.lookAndFeelPanel.border.title"))); // NOI18N
        lookAndFeelPanel.setName("lookAndFeelPanel"); // NOI18N
        lookAndFeelPanel.setLayout(new GridBagLayout());

        // Entries are matched by index, not by text, in applyLookAndFeelActionPerformed,
        // loadSettings and applySettings; all three assume this order of three entries.
        lookAndFeelComboBox.setModel(new DefaultComboBoxModel<String>(new String[]{"Domy\u015blny", "Systemowy", "Mi\u0119dzyplatformowy"}));
        lookAndFeelComboBox.setName("LookAndFeelComboBox"); // NOI18N
        GridBagConstraints gridBagConstraints1311 = new GridBagConstraints();
        gridBagConstraints1311.gridx = 0;
        gridBagConstraints1311.gridy = 1;
        gridBagConstraints1311.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1311.anchor = GridBagConstraints.WEST;
        gridBagConstraints1311.insets = new Insets(0, 20, 10, 10);
        lookAndFeelPanel.add(lookAndFeelComboBox, gridBagConstraints1311);

        // A literal label, so it does not follow the Bundle locale.
        selectLookAndFeelLabel.setText("Wybierz wygl\u0105d:"); // NOI18N
        selectLookAndFeelLabel.setName("selectLookAndFeelLabel"); // NOI18N
        GridBagConstraints gridBagConstraints1321 = new GridBagConstraints();
        gridBagConstraints1321.gridx = 0;
        gridBagConstraints1321.gridy = 0;
        gridBagConstraints1321.anchor = GridBagConstraints.WEST;
        gridBagConstraints1321.insets = new Insets(5, 10, 10, 10);
        lookAndFeelPanel.add(selectLookAndFeelLabel, gridBagConstraints1321);

        lookAndFeelApproveButton.setText(bundle.getString("ConfigurationPanel.lookAndFeelApproveButton.text")); // NOI18N
        lookAndFeelApproveButton.setName("lookAndFeelApproveButton"); // NOI18N
        AutoBinding binding11 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, lookAndFeelApproveButton, ELProperty.create("${text}"), lookAndFeelApproveButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding11);
        lookAndFeelApproveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.applyLookAndFeelActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints1331 = new GridBagConstraints();
        gridBagConstraints1331.gridx = 0;
        gridBagConstraints1331.gridy = 2;
        gridBagConstraints1331.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints1331.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1331.anchor = GridBagConstraints.WEST;
        gridBagConstraints1331.insets = new Insets(0, 20, 10, 10);
        lookAndFeelPanel.add(lookAndFeelApproveButton, gridBagConstraints1331);
        // The approve button is hidden after layout. Its applyLookAndFeelActionPerformed listener stays attached,
        // so showing it is enough to make it work.
        lookAndFeelApproveButton.setVisible(false);

        gapPanel9.setMinimumSize(new Dimension(0, 0));
        gapPanel9.setName("jPanel17"); // NOI18N
        gapPanel9.setPreferredSize(new Dimension(0, 0));

        GroupLayout gapPanel9Layout = new GroupLayout(gapPanel9);
        gapPanel9.setLayout(gapPanel9Layout);
        gapPanel9Layout.setHorizontalGroup(gapPanel9Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 465, Short.MAX_VALUE)
        );
        gapPanel9Layout.setVerticalGroup(gapPanel9Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 92, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints1341 = new GridBagConstraints();
        gridBagConstraints1341.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1341.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints1341.fill = GridBagConstraints.BOTH;
        gridBagConstraints1341.weightx = 1.0;
        gridBagConstraints1341.weighty = 1.0;
        lookAndFeelPanel.add(gapPanel9, gridBagConstraints1341);

        GridBagConstraints gridBagConstraints1351 = new GridBagConstraints();
        gridBagConstraints1351.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1351.weightx = 1.0;
        lafPanel.add(lookAndFeelPanel, gridBagConstraints1351);

        fillerPanel.setMinimumSize(new Dimension(0, 0));
        fillerPanel.setName("jPanel14"); // NOI18N
        fillerPanel.setPreferredSize(new Dimension(0, 0));

        GroupLayout advancedPanel3Layout = new GroupLayout(fillerPanel);
        fillerPanel.setLayout(advancedPanel3Layout);
        advancedPanel3Layout.setHorizontalGroup(advancedPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        advancedPanel3Layout.setVerticalGroup(advancedPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 911, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints1361 = new GridBagConstraints();
        gridBagConstraints1361.gridx = 0;
        gridBagConstraints1361.gridy = 1;
        gridBagConstraints1361.fill = GridBagConstraints.BOTH;
        gridBagConstraints1361.weightx = 1.0;
        gridBagConstraints1361.weighty = 1.0;
        lafPanel.add(fillerPanel, gridBagConstraints1361);

        lafPanelScrollPane.setViewportView(lafPanel);

        cardPanel.add(lafPanelScrollPane, "lafSettings");

        infoPanel.setName("infoPanel"); // NOI18N

        GroupLayout contentPanelLayout = new GroupLayout(infoPanel);
        infoPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(contentPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 625, Short.MAX_VALUE)
        );
        contentPanelLayout.setVerticalGroup(contentPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 1030, Short.MAX_VALUE)
        );

        // card4 is registered with an empty panel; no toolbar action shows it.
        cardPanel.add(infoPanel, "card4");

        GridBagConstraints gridBagConstraints1371 = new GridBagConstraints();
        gridBagConstraints1371.gridx = 1;
        gridBagConstraints1371.gridy = 0;
        gridBagConstraints1371.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1371.fill = GridBagConstraints.BOTH;
        gridBagConstraints1371.weightx = 1.0;
        gridBagConstraints1371.weighty = 1.0;
        gridBagConstraints1371.insets = new Insets(10, 0, 15, 15);
        // cardPanel takes the right-hand column and, with weights of 1 in both directions, all
        // extra space of the root panel.
        add(cardPanel, gridBagConstraints1371);

        bannerPanel.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        // A 1 pixel top border in the toolbar shadow color separates the banner from the cards.
        bannerPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow"))); //NOI18N
        bannerPanel.setName("jXPanel1"); // NOI18N
        bannerPanel.setLayout(new GridBagLayout());

        btnDefault.setText(bundle.getString("ConfigurationPanel.btnDefault.text")); // NOI18N
        btnDefault.setMinimumSize(new Dimension(100, 23));
        btnDefault.setName("btnDefault"); // NOI18N
        btnDefault.setPreferredSize(new Dimension(100, 23));
        AutoBinding binding12 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, btnDefault, ELProperty.create("${text}"), btnDefault, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding12);
        btnDefault.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.restoreDefaultsActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints138 = new GridBagConstraints();
        gridBagConstraints138.gridx = 0;
        gridBagConstraints138.gridy = 0;
        gridBagConstraints138.gridheight = GridBagConstraints.REMAINDER;
        // ipadx adds 100 pixels of internal padding to the width GridBagLayout gives the defaults
        // button.
        gridBagConstraints138.ipadx = 100;
        gridBagConstraints138.insets = new Insets(12, 15, 12, 0);
        bannerPanel.add(btnDefault, gridBagConstraints138);
        btnDefault.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.btnDefault.AccessibleContext.accessibleDescription")); // NOI18N

        btnSave.setText(bundle.getString("ConfigurationPanel.btnSave.text")); // NOI18N
        btnSave.setMinimumSize(new Dimension(120, 23));
        btnSave.setName("btnSave"); // NOI18N
        btnSave.setPreferredSize(new Dimension(120, 23));
        AutoBinding binding13 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, btnSave, ELProperty.create("${text}"), btnSave, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding13);
        // btnSave saves through applySettingsActionPerformed; it is hidden just below, so its
        // listeners, including any added with addVerifyListener, run only if the button is shown
        // or clicked in code.
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ConfigurationPanel.this.applySettingsActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints1391 = new GridBagConstraints();
        gridBagConstraints1391.gridx = 2;
        gridBagConstraints1391.gridy = 0;
        gridBagConstraints1391.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1391.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints1391.insets = new Insets(12, 5, 12, 15);
        bannerPanel.add(btnSave, gridBagConstraints1391);
        btnSave.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.btnSave.AccessibleContext.accessibleDescription")); // NOI18N
        btnSave.setVisible(false);

        // A white background with alpha 0 lets the banner's painter show through; the panel's
        // weightx 1 pushes btnSave to the right end of the banner.
        authPanel.setBackground(new Color(255, 255, 255, 0));
        authPanel.setName("jPanel1"); // NOI18N

        GroupLayout authPanelLayout = new GroupLayout(authPanel);
        authPanel.setLayout(authPanelLayout);
        authPanelLayout.setHorizontalGroup(authPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 420, Short.MAX_VALUE)
        );
        authPanelLayout.setVerticalGroup(authPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 23, Short.MAX_VALUE)
        );

        GridBagConstraints gridBagConstraints1401 = new GridBagConstraints();
        gridBagConstraints1401.gridx = 1;
        gridBagConstraints1401.gridy = 0;
        gridBagConstraints1401.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints1401.fill = GridBagConstraints.BOTH;
        gridBagConstraints1401.weightx = 1.0;
        gridBagConstraints1401.insets = new Insets(12, 5, 12, 0);
        bannerPanel.add(authPanel, gridBagConstraints1401);

        GridBagConstraints gridBagConstraints1411 = new GridBagConstraints();
        gridBagConstraints1411.gridx = 0;
        gridBagConstraints1411.gridy = 1;
        gridBagConstraints1411.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1411.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints1411.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1411.weightx = 1.0;
        add(bannerPanel, gridBagConstraints1411);

        jScrollPane8.setBorder(null);
        // Minimum and preferred width of 110 pixels set the toggle column's width; the root layout
        // gives it weighty 1 but no weightx, so only the card column grows horizontally.
        jScrollPane8.setMinimumSize(new Dimension(110, 23));
        jScrollPane8.setName("jScrollPane8"); // NOI18N
        jScrollPane8.setPreferredSize(new Dimension(110, 23));
        jScrollPane8.getVerticalScrollBar().setUnitIncrement(10);
        jScrollPane8.getHorizontalScrollBar().setUnitIncrement(10);

        buttonBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        buttonBar.setName("jButtonBar2"); // NOI18N
        buttonBar.setLayout(new GridBagLayout());

        // setAction must come before setText and setIcon: it copies the action's properties onto
        // the button, and this action has no name or icon, so calling it later would reset the
        // text and icon to null.
        toggleButtonGlobal.setAction(globalSettingsAction);
        toolbarButtonGroup.add(toggleButtonGlobal);
        toggleButtonGlobal.setIcon(new ImageIcon(getClass().getResource("/resources/proxy_szare.png"))); // NOI18N
        toggleButtonGlobal.setText(bundle.getString("ConfigurationPanel.toggleButtonGlobal.text")); // NOI18N
        toggleButtonGlobal.setName("toggleButtonGlobal"); // NOI18N
        toggleButtonGlobal.setRolloverIcon(new ImageIcon(getClass().getResource("/resources/proxy_zielone.png"))); // NOI18N
        toggleButtonGlobal.setSelectedIcon(new ImageIcon(getClass().getResource("/resources/proxy_zielone2.png"))); // NOI18N
        AutoBinding binding14 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, toggleButtonGlobal, ELProperty.create("${text}"), toggleButtonGlobal, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding14);
        // Mouse exit and focus handlers keep the rollover icon shown while the toggle has keyboard
        // focus; every toggle below registers the same set of handlers.
        toggleButtonGlobal.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                ConfigurationPanel.this.firstEntryMouseEvent(evt);
            }
        });
        toggleButtonGlobal.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                ConfigurationPanel.this.firstEntryFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                ConfigurationPanel.this.firstEntryFocusLost(evt);
            }
        });
        // On Enter key release handleEnterKey clicks the toggle, so keyboard users can switch
        // cards without the space bar.
        toggleButtonGlobal.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ConfigurationPanel.this.firstFieldKeyEvent(evt);
            }
        });
        GridBagConstraints gridBagConstraints1421 = new GridBagConstraints();
        gridBagConstraints1421.gridx = 0;
        gridBagConstraints1421.gridy = 0;
        gridBagConstraints1421.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1421.weightx = 1.0;
        buttonBar.add(toggleButtonGlobal, gridBagConstraints1421);
        toggleButtonGlobal.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.toggleButtonGlobal.AccessibleContext.accessibleName")); // NOI18N
        toggleButtonGlobal.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.toggleButtonGlobal.AccessibleContext.accessibleDescription")); // NOI18N

        toggleButtonSign.setAction(signSettingsAction);
        toolbarButtonGroup.add(toggleButtonSign);
        toggleButtonSign.setIcon(new ImageIcon(getClass().getResource("/resources/podpisz_szare.png"))); // NOI18N
        toggleButtonSign.setText(bundle.getString("ConfigurationPanel.toggleButtonSign.text")); // NOI18N
        toggleButtonSign.setName("toggleButtonSign"); // NOI18N
        toggleButtonSign.setRolloverIcon(new ImageIcon(getClass().getResource("/resources/podpisz_zielona.png"))); // NOI18N
        toggleButtonSign.setSelectedIcon(new ImageIcon(getClass().getResource("/resources/podpisz_zielona2.png"))); // NOI18N
        AutoBinding binding15 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, toggleButtonSign, ELProperty.create("${text}"), toggleButtonSign, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding15);
        toggleButtonSign.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                ConfigurationPanel.this.secondEntryMouseEvent(evt);
            }
        });
        toggleButtonSign.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                ConfigurationPanel.this.secondEntryFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                ConfigurationPanel.this.secondEntryFocusLost(evt);
            }
        });
        toggleButtonSign.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ConfigurationPanel.this.secondFieldKeyEvent(evt);
            }
        });
        GridBagConstraints gridBagConstraints1431 = new GridBagConstraints();
        gridBagConstraints1431.gridx = 0;
        gridBagConstraints1431.gridy = 1;
        gridBagConstraints1431.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1431.weightx = 1.0;
        buttonBar.add(toggleButtonSign, gridBagConstraints1431);
        toggleButtonSign.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.toggleButtonSign.AccessibleContext.accessibleName")); // NOI18N
        toggleButtonSign.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.toggleButtonSign.AccessibleContext.accessibleDescription")); // NOI18N
        // isSignEnabled() is still true here; setSignEnabled changes the visibility later.
        toggleButtonSign.setVisible(isSignEnabled());

        toggleButtonVerification.setAction(verifySettingsAction);
        toolbarButtonGroup.add(toggleButtonVerification);
        toggleButtonVerification.setIcon(new ImageIcon(getClass().getResource("/resources/weryfikuj_szare.png"))); // NOI18N
        toggleButtonVerification.setText(bundle.getString("ConfigurationPanel.toggleButtonVerification.text")); // NOI18N
        toggleButtonVerification.setName("toggleButtonVerification"); // NOI18N
        toggleButtonVerification.setRolloverIcon(new ImageIcon(getClass().getResource("/resources/weryfikuj_zielona.png"))); // NOI18N
        toggleButtonVerification.setSelectedIcon(new ImageIcon(getClass().getResource("/resources/weryfikuj_zielona2.png"))); // NOI18N
        AutoBinding binding16 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, toggleButtonVerification, ELProperty.create("${text}"), toggleButtonVerification, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding16);
        toggleButtonVerification.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                ConfigurationPanel.this.thirdEntryMouseEvent(evt);
            }
        });
        toggleButtonVerification.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                ConfigurationPanel.this.thirdEntryFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                ConfigurationPanel.this.thirdEntryFocusLost(evt);
            }
        });
        toggleButtonVerification.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ConfigurationPanel.this.thirdFieldKeyEvent(evt);
            }
        });
        GridBagConstraints gridBagConstraints1441 = new GridBagConstraints();
        gridBagConstraints1441.gridx = 0;
        gridBagConstraints1441.gridy = 2;
        gridBagConstraints1441.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1441.weightx = 1.0;
        buttonBar.add(toggleButtonVerification, gridBagConstraints1441);
        toggleButtonVerification.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.toggleButtonVerification.AccessibleContext.accessibleName")); // NOI18N
        toggleButtonVerification.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.toggleButtonVerification.AccessibleContext.accessibleDescription")); // NOI18N
        toggleButtonVerification.setVisible(isVerifyEnabled());

        toggleButtonEncrypt.setAction(encryptionSettingsAction);
        toolbarButtonGroup.add(toggleButtonEncrypt);
        toggleButtonEncrypt.setIcon(new ImageIcon(getClass().getResource("/resources/szyfrowanie_szare.png"))); // NOI18N
        toggleButtonEncrypt.setText(bundle.getString("ConfigurationPanel.toggleButtonEncrypt.text")); // NOI18N
        toggleButtonEncrypt.setName("toggleButtonEncrypt"); // NOI18N
        toggleButtonEncrypt.setRolloverIcon(new ImageIcon(getClass().getResource("/resources/szyfrowanie_zielona.png"))); // NOI18N
        toggleButtonEncrypt.setSelectedIcon(new ImageIcon(getClass().getResource("/resources/szyfrowanie_zielona2.png"))); // NOI18N
        AutoBinding binding17 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, toggleButtonEncrypt, ELProperty.create("${text}"), toggleButtonEncrypt, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding17);
        toggleButtonEncrypt.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                ConfigurationPanel.this.fourthEntryMouseEvent(evt);
            }
        });
        toggleButtonEncrypt.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                ConfigurationPanel.this.fourthEntryFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                ConfigurationPanel.this.fourthEntryFocusLost(evt);
            }
        });
        toggleButtonEncrypt.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ConfigurationPanel.this.fourthFieldKeyEvent(evt);
            }
        });
        GridBagConstraints gridBagConstraints1451 = new GridBagConstraints();
        gridBagConstraints1451.gridx = 0;
        gridBagConstraints1451.gridy = 3;
        gridBagConstraints1451.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1451.weightx = 1.0;
        buttonBar.add(toggleButtonEncrypt, gridBagConstraints1451);
        toggleButtonEncrypt.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.toggleButtonEncrypt.AccessibleContext.accessibleName")); // NOI18N
        toggleButtonEncrypt.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.toggleButtonEncrypt.AccessibleContext.accessibleDescription")); // NOI18N
        toggleButtonEncrypt.setVisible(isEncryptEnabled());

        toggleButtonDecrypt.setAction(decryptionSettingsAction);
        toolbarButtonGroup.add(toggleButtonDecrypt);
        toggleButtonDecrypt.setIcon(new ImageIcon(getClass().getResource("/resources/deszyfrowanie_szare.png"))); // NOI18N
        toggleButtonDecrypt.setText(bundle.getString("ConfigurationPanel.toggleButtonDecrypt.text")); // NOI18N
        toggleButtonDecrypt.setName("toggleButtonDecrypt"); // NOI18N
        toggleButtonDecrypt.setRolloverIcon(new ImageIcon(getClass().getResource("/resources/deszyfrowanie_zielona.png"))); // NOI18N
        toggleButtonDecrypt.setSelectedIcon(new ImageIcon(getClass().getResource("/resources/deszyfrowanie_zielona2.png"))); // NOI18N
        AutoBinding binding18 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, toggleButtonDecrypt, ELProperty.create("${text}"), toggleButtonDecrypt, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding18);
        toggleButtonDecrypt.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                ConfigurationPanel.this.fifthEntryMouseEvent(evt);
            }
        });
        toggleButtonDecrypt.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                ConfigurationPanel.this.fifthEntryFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                ConfigurationPanel.this.fifthEntryFocusLost(evt);
            }
        });
        toggleButtonDecrypt.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ConfigurationPanel.this.fifthFieldKeyEvent(evt);
            }
        });
        GridBagConstraints gridBagConstraints1461 = new GridBagConstraints();
        gridBagConstraints1461.gridx = 0;
        gridBagConstraints1461.gridy = 4;
        gridBagConstraints1461.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1461.weightx = 1.0;
        buttonBar.add(toggleButtonDecrypt, gridBagConstraints1461);
        toggleButtonDecrypt.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.toggleButtonDecrypt.AccessibleContext.accessibleName")); // NOI18N
        toggleButtonDecrypt.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.toggleButtonDecrypt.AccessibleContext.accessibleDescription")); // NOI18N
        toggleButtonDecrypt.setVisible(isDecryptEnabled());

        toggleButtonLook.setAction(lafSettingsAction);
        toolbarButtonGroup.add(toggleButtonLook);
        // The appearance toggle reuses the global toggle's three icons.
        toggleButtonLook.setIcon(new ImageIcon(getClass().getResource("/resources/proxy_szare.png"))); // NOI18N
        toggleButtonLook.setText(bundle.getString("ConfigurationPanel.toggleButtonLook.text")); // NOI18N
        toggleButtonLook.setName("toggleButtonLook"); // NOI18N
        toggleButtonLook.setRolloverIcon(new ImageIcon(getClass().getResource("/resources/proxy_zielone.png"))); // NOI18N
        toggleButtonLook.setSelectedIcon(new ImageIcon(getClass().getResource("/resources/proxy_zielone2.png"))); // NOI18N
        AutoBinding binding19 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, toggleButtonLook, ELProperty.create("${text}"), toggleButtonLook, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding19);
        toggleButtonLook.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                ConfigurationPanel.this.sixthEntryMouseEvent(evt);
            }
        });
        toggleButtonLook.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                ConfigurationPanel.this.sixthEntryFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                ConfigurationPanel.this.sixthEntryFocusLost(evt);
            }
        });
        toggleButtonLook.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ConfigurationPanel.this.sixthFieldKeyEvent(evt);
            }
        });
        GridBagConstraints gridBagConstraints147 = new GridBagConstraints();
        gridBagConstraints147.gridx = 0;
        gridBagConstraints147.gridy = 6;
        gridBagConstraints147.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints147.weightx = 1.0;
        buttonBar.add(toggleButtonLook, gridBagConstraints147);
        toggleButtonLook.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.toggleButtonLook.AccessibleContext.accessibleName")); // NOI18N
        toggleButtonLook.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.toggleButtonLook.AccessibleContext.accessibleDescription")); // NOI18N

        // Read once at construction; loadSettings does not re-evaluate this visibility.
        boolean booleanValue = config.getAllowChange();
        toggleButtonLook.setVisible(booleanValue);

        toggleButtonTimestamp.setAction(timestampSettingsAction);
        toolbarButtonGroup.add(toggleButtonTimestamp);
        toggleButtonTimestamp.setIcon(new ImageIcon(getClass().getResource("/resources/znacznikczasu_szare.png"))); // NOI18N
        toggleButtonTimestamp.setText(bundle.getString("ConfigurationPanel.toggleButtonTimestamp.text")); // NOI18N
        toggleButtonTimestamp.setName("toggleButtonTimestamp"); // NOI18N
        toggleButtonTimestamp.setRolloverIcon(new ImageIcon(getClass().getResource("/resources/znacznikczasu_zielona.png"))); // NOI18N
        toggleButtonTimestamp.setSelectedIcon(new ImageIcon(getClass().getResource("/resources/znacznikczasu_zielona2.png"))); // NOI18N
        AutoBinding binding20 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, toggleButtonTimestamp, ELProperty.create("${text}"), toggleButtonTimestamp, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding20);
        toggleButtonTimestamp.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent evt) {
                ConfigurationPanel.this.seventhEntryMouseEvent(evt);
            }
        });
        toggleButtonTimestamp.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                ConfigurationPanel.this.seventhEntryFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                ConfigurationPanel.this.seventhEntryFocusLost(evt);
            }
        });
        toggleButtonTimestamp.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                ConfigurationPanel.this.seventhFieldKeyEvent(evt);
            }
        });
        GridBagConstraints gridBagConstraints148 = new GridBagConstraints();
        gridBagConstraints148.gridx = 0;
        // gridy 5 places the timestamp toggle above the appearance toggle at gridy 6, although it
        // is built after it.
        gridBagConstraints148.gridy = 5;
        gridBagConstraints148.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints148.weightx = 1.0;
        buttonBar.add(toggleButtonTimestamp, gridBagConstraints148);
        toggleButtonTimestamp.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.toggleButtonTimestamp.AccessibleContext.accessibleName")); // NOI18N
        toggleButtonTimestamp.getAccessibleContext().setAccessibleDescription(bundle.getString("ConfigurationPanel.toggleButtonTimestamp.AccessibleContext.accessibleDescription")); // NOI18N

        // emptyToggleButton is a disabled, unpainted and unfocusable placeholder. At gridy 7 with
        // weighty 1 it takes the remaining height of the button bar, so the real toggles stay
        // packed at the top.
        emptyToggleButton.setBorderPainted(false);
        emptyToggleButton.setContentAreaFilled(false);
        emptyToggleButton.setEnabled(false);
        emptyToggleButton.setFocusPainted(false);
        emptyToggleButton.setFocusable(false);
        emptyToggleButton.setName("emptyToggleButton"); // NOI18N
        GridBagConstraints gridBagConstraints1491 = new GridBagConstraints();
        gridBagConstraints1491.gridx = 0;
        gridBagConstraints1491.gridy = 7;
        gridBagConstraints1491.weightx = 1.0;
        gridBagConstraints1491.weighty = 1.0;
        buttonBar.add(emptyToggleButton, gridBagConstraints1491);

        jScrollPane8.setViewportView(buttonBar);
        buttonBar.getAccessibleContext().setAccessibleName(bundle.getString("ConfigurationPanel.jButtonBar2.AccessibleContext.accessibleName")); // NOI18N

        GridBagConstraints gridBagConstraints1501 = new GridBagConstraints();
        gridBagConstraints1501.gridx = 0;
        gridBagConstraints1501.gridy = 0;
        gridBagConstraints1501.fill = GridBagConstraints.BOTH;
        gridBagConstraints1501.weighty = 1.0;
        gridBagConstraints1501.insets = new Insets(10, 15, 15, 15);
        add(jScrollPane8, gridBagConstraints1501);

        // Activates all bindings added above: text-to-tooltip mirrors and the timestamp checkbox
        // to certificate-panel link. Before this call none of them has any effect.
        bindingGroup.bind();
    }

    /**
     * Delegates the checkbox's new state to setProxyEnabled; either branch passes exactly the
     * checkbox's selection.
     */
    private void checkBoxUseProxyActionPerformed(java.awt.event.ActionEvent evt) {
        if (checkBoxUseProxy.isSelected()) {
            setProxyEnabled(true);
        } else {
            setProxyEnabled(false);
        }
    }

    /**
     * Delegates the auth checkbox's new state to setAuthEnabled.
     */
    private void checkBoxProxyNeedAuthActionPerformed(java.awt.event.ActionEvent evt) {
        if (authCheckBox.isSelected()) {
            setAuthEnabled(true);
        } else {
            setAuthEnabled(false);
        }
    }

    /**
     * Runs the directory chooser through SmartSign.runTask. A null result leaves the field
     * unchanged; otherwise the chosen path replaces the text and the field's verifier, if one is
     * installed, runs at once so its feedback matches the new path.
     */
    private void browseSignDirActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    copySignDirTextField.setText(dir.getPath());
                    InputVerifier iv = copySignDirTextField.getInputVerifier();
                    if (iv != null) {
                        iv.verify(copySignDirTextField);
                    }

                }
            }
        });
    }

    /**
     * Same flow as browseSignDirActionPerformed, for cryptogramDirTextField.
     */
    private void browseCryptogramDirActionPerformed(java.awt.event.ActionEvent evt) {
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

    /**
     * Both branches go to setEncryptDirEnabled; only the true branch changes controls, the false
     * branch just logs.
     */
    private void radioCryptogramFileDirActionPerformed(java.awt.event.ActionEvent evt) {
        if (cryptogramFileDirRadioButton.isSelected()) {
            setEncryptDirEnabled(true);
        } else {
            setEncryptDirEnabled(false);
        }
    }

    /**
     * Forwards to setSignDirEnabled, which handles the cryptogram directory field and button.
     */
    private void radioCryptogramSelectedDirActionPerformed(java.awt.event.ActionEvent evt) {
        if (cryptogramSelectedDirRadioButton.isSelected()) {
            setSignDirEnabled(true);
        } else {
            setSignDirEnabled(false);
        }
    }

    /**
     * Forwards to setCipherFileDirectoryMode; only its true branch has an effect.
     */
    private void cipherFileRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (cipherFileRadio.isSelected()) {
            setCipherFileDirectoryMode(true);
        } else {
            setCipherFileDirectoryMode(false);
        }
    }

    /**
     * Forwards to setCipherSelectedDirectoryMode with the radio's selection.
     */
    private void cipherSelectedDirRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (radioButtonExportDecryptedToDir.isSelected()) {
            setCipherSelectedDirectoryMode(true);
        } else {
            setCipherSelectedDirectoryMode(false);
        }
    }

    /**
     * Same chooser flow, for textFieldExportDecryptedToDir.
     */
    private void browseCipherDirActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    textFieldExportDecryptedToDir.setText(dir.getPath());
                    InputVerifier iv = textFieldExportDecryptedToDir.getInputVerifier();
                    if (iv != null) {
                        iv.verify(textFieldExportDecryptedToDir);
                    }

                }
            }
        });
    }

    /**
     * Forwards to setTimestampFileDirectoryMode; only its true branch has an effect.
     */
    private void timestampFileRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportTimestampToCurrentRadioButton.isSelected()) {
            setTimestampFileDirectoryMode(true);
        } else {
            setTimestampFileDirectoryMode(false);
        }
    }

    /**
     * Forwards to setTimestampSelectedDirectoryMode with the radio's selection.
     */
    private void timestampSelectedDirRadioActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportTimestampToDirRadioButton.isSelected()) {
            setTimestampSelectedDirectoryMode(true);
        } else {
            setTimestampSelectedDirectoryMode(false);
        }
    }

    /**
     * Same chooser flow, for textFieldExportTimestampToDir.
     */
    private void browseTimestampDirActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    textFieldExportTimestampToDir.setText(dir.getPath());
                    InputVerifier iv = textFieldExportTimestampToDir.getInputVerifier();
                    if (iv != null) {
                        iv.verify(textFieldExportTimestampToDir);
                    }

                }
            }
        });
    }

    /**
     * Switching to the file's own directory disables the custom path and browse button, then
     * leaves selected-directory mode, which removes the path validator. Called with false it does
     * nothing.
     */
    private void setTimestampFileDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości znacznika czasy do katalogu z plikiem oznaczanym czasem");
            browseTimestampDirButton.setEnabled(false);
            textFieldExportTimestampToDir.setEnabled(false);
            setTimestampSelectedDirectoryMode(false);
        }
    }

    /**
     * Counterpart of setTimestampFileDirectoryMode. The true branch selects the radio and enables
     * the controls before installing and running a new validator; the false branch detaches the
     * validator and disables the field.
     */
    private void setTimestampSelectedDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości znacznika czasu do wybranego katalogu");
            exportTimestampToDirRadioButton.setSelected(true);
            browseTimestampDirButton.setEnabled(true);
            textFieldExportTimestampToDir.setEnabled(true);
            // A blank or whitespace-only path, such as "   ", trims to "" and is replaced by
            // SystemUtils.USER_HOME, so the validator never starts on an empty field.
            if (textFieldExportTimestampToDir.getText().trim().equals("")) {
                textFieldExportTimestampToDir.setText(SystemUtils.USER_HOME);
            }
            // A new DirectoryPathValidator is installed on each call, replacing any previous one,
            // and the next statements run it at once so an invalid loaded path is flagged
            // immediately.
            textFieldExportTimestampToDir.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), textFieldExportTimestampToDir, messages.getString("ConfigurationPanel.textFieldExportTimestampToDir.errorMessage")));
            InputVerifier inputVerifier = textFieldExportTimestampToDir.getInputVerifier();
            if (inputVerifier != null) {
                inputVerifier.verify(textFieldExportTimestampToDir);
            }
        } else {
            exportTimestampToDirRadioButton.setSelected(false);
            browseTimestampDirButton.setSelected(false);
            // Only an AbstractValidator gets its cleanup call on the field before being detached;
            // any other InputVerifier is simply dropped.
            InputVerifier inputVerifier = textFieldExportTimestampToDir.getInputVerifier();
            if (inputVerifier instanceof AbstractValidator) {
                ((AbstractValidator) inputVerifier).cleanup(textFieldExportTimestampToDir);
            }
            textFieldExportTimestampToDir.setInputVerifier(null);
            textFieldExportTimestampToDir.setEnabled(false);
        }
    }

    /**
     * Same pattern as setTimestampFileDirectoryMode, for the decrypted-output controls.
     */
    private void setCipherFileDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości szyfru do katalogu z plikiem zaszyfrowanym");
            browseCipherDirButton.setEnabled(false);
            textFieldExportDecryptedToDir.setEnabled(false);
            setCipherSelectedDirectoryMode(false);
        }
    }

    /**
     * Mirrors setTimestampSelectedDirectoryMode for textFieldExportDecryptedToDir. It defaults a blank field to
     * the home directory, installs a fresh validator and verifies at once. Switching off cleans up
     * and removes the validator.
     */
    private void setCipherSelectedDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości szyfru do wybranego katalogu");
            radioButtonExportDecryptedToDir.setSelected(true);
            browseCipherDirButton.setEnabled(true);
            textFieldExportDecryptedToDir.setEnabled(true);
            if (textFieldExportDecryptedToDir.getText().trim().equals("")) {
                textFieldExportDecryptedToDir.setText(SystemUtils.USER_HOME);
            }
            textFieldExportDecryptedToDir.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), textFieldExportDecryptedToDir, messages.getString("ConfigurationPanel.textFieldExportDecryptedToDir.errorMessage")));
            InputVerifier inputVerifier = textFieldExportDecryptedToDir.getInputVerifier();
            if (inputVerifier != null) {
                inputVerifier.verify(textFieldExportDecryptedToDir);
            }
        } else {
            radioButtonExportDecryptedToDir.setSelected(false);
            browseCipherDirButton.setSelected(false);
            InputVerifier inputVerifier = textFieldExportDecryptedToDir.getInputVerifier();
            if (inputVerifier instanceof AbstractValidator) {
                ((AbstractValidator) inputVerifier).cleanup(textFieldExportDecryptedToDir);
            }
            textFieldExportDecryptedToDir.setInputVerifier(null);
            textFieldExportDecryptedToDir.setEnabled(false);
        }
    }

    /**
     * Asks for confirmation with an OK/Cancel dialog; only OK_OPTION continues, so Cancel or
     * closing the dialog leaves everything unchanged. On OK the configuration resets to defaults
     * and loadSettings refills the controls. Any Throwable is only logged, and the finally block
     * releases the global parent lock on every path.
     */
    private void restoreDefaultsActionPerformed(java.awt.event.ActionEvent actionEvent) {
        try {
            SmartSign.lockGlobalParent();
            int result = JOptionPane.showConfirmDialog(this, messages.getString("ConfigurationPanel.restoreDefaultsWarning.text"), messages.getString("ConfigurationPanel.restoreDefaultsWarning.title"), JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                SmartSign.lockGlobalParent();
                // restoreDefaults changes the UserConfiguration instance; nothing is written to
                // disk here, only later through saveSettings.
                UserConfiguration.getInstance().restoreDefaults();
                loadSettings();
            }
        } catch (Throwable e1) {
            logger.error("Nie mozna wczytac ustawien domyslnych", e1);
        } finally {
            SmartSign.unlockGlobalParent();
        }
    }

    /**
     * Clears the XAdES path, identifier and description by passing null to setXadesPolicyFile.
     */
    private void xadesResetButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setXadesPolicyFile((String) null);
    }

    private void etsiResetButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Passes a null path to the same setter used by etsiButtonActionPerformed.
        setEtsiPolicyFile((String) null);
    }

    /**
     * Sprawdza w tle dostepnosc aktualizacji i informuje o wyniku.
     * @param event
     */
    private void checkUpdatesNowButtonActionPerformed(java.awt.event.ActionEvent event) {

        // The progress dialog is built on the event thread and given a final alias, because the
        // anonymous worker can only reference effectively final locals.
        MultiInfoProgressDialog dialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        dialog.setTitle(messages.getString("ConfigurationPanel.checkUpdatesNowButtonActionPerformed.title"));
        final MultiInfoProgressDialog finalDialog = dialog;
        // doInBackground runs off the event thread and returns the update URL or null; done runs
        // on the event thread afterwards. Three outcomes follow: a URL offers the download, null
        // without failure reports that no update exists, and null after a failure shows nothing
        // more, because the error was already reported.
        SwingWorker<URL, Object> worker = new org.jdesktop.swingworker.SwingWorker<URL, Object>() {

            // Set only in the catch block; done reads it after doInBackground has returned to tell
            // "no update" apart from "check failed".
            private boolean failed = false;

            @Override
            protected URL doInBackground() throws Exception {
                finalDialog.prepare(0, 0, true, false);
                logger.info("Sprawdzanie dostępnych aktualizacji");
                try {
                    // The update location is looked up from the URL stored as the directory name
                    // in config and the version of the SmartSign class; a malformed stored URL
                    // throws here and takes the failure path.
                    URL url = UpdateChecker.fetchUpdateLocation(new URL(config.getDirectoryName()), Version.forClass(SmartSign.class));
                    finalDialog.finalStep();
                    // The last-check time is recorded only when the lookup returns without
                    // throwing, whether or not an update was found.
                    config.setLastCheck(Calendar.getInstance().getTime());
                    return url;
                } catch (Throwable e1) {
                    failed = true;
                    logger.error(messages.getString("ConfigurationPanel.updateError.message"), e1);
                    dialogs.showErrorDialog(messages.getString("ConfigurationPanel.updateError.message"), e1);
                    return null;
                } finally {
                    // The finally block runs on every outcome; the label refresh is posted to the
                    // event thread because it touches a Swing label, and the progress indicator is
                    // stopped from here.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateLastCheckLabel();
                        }
                    });
                    finalDialog.stopProgress();
                }
            }

            protected void done() {
                try {
                    // get() returns the value of doInBackground; since that method catches
                    // everything, the outer catch only logs problems raised while offering or
                    // reporting the result.
                    URL updateURL = get();
                    if (updateURL != null) {
                        UpdateChecker.offerUpdateDownload(dialogs.getGlobalParent(),
                                messages.getString("SecureSign.title"),
                                MessageFormat.format(messages.getString("UpdateChecker.updateAvailable.message"), messages.getString("SecureSign.title")), updateURL);
                    } else if (!failed) {
                        UpdateChecker.showMessage(dialogs.getGlobalParent(), messages.getString("SecureSign.title"), messages.getString("UpdateChecker.noUpdateAvailable.message"));
                    }
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        };
        // The worker starts before startProgress is called, so the background task and the
        // progress display begin together.
        worker.execute();
        dialog.startProgress(messages.getString("ConfigurationPanel.checkUpdatesNowButtonActionPerformed.message"));

    }

    /**
     * Opens a file chooser through SmartSign.runTask; a null file, as on cancel, changes nothing,
     * otherwise setXadesPolicyFile stores the path and parses the policy.
     */
    private void xadesButtonActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                File file = dialogs.showSelectFileDialog();
                if (file != null) {
                    setXadesPolicyFile(file.getPath());
                }
            }
        });
    }

    /**
     * Same flow as xadesButtonActionPerformed, for the ETSI policy.
     */
    private void etsiButtonActionPerformed(java.awt.event.ActionEvent evt) {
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
        // Maps the combo index to a look and feel: 0 is PlasticXPLookAndFeel, 1 the system look
        // and feel, 2 the cross-platform one. Any other index logs an error and falls through to
        // the tree update with the look and feel unchanged. Any exception is logged and shown in
        // an error dialog.
        try {
            switch (lookAndFeelComboBox.getSelectedIndex()) {
                case 0:
                    logger.debug("Ustawiam LAF na standardowy");
                    UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
                    break;
                case 1:
                    logger.debug("Ustawiam LAF na systemowy");
                    // On Windows index 1 uses the JGoodies Windows look and feel by class name;
                    // elsewhere it asks UIManager for the platform's system class name.
                    if (SystemUtils.IS_OS_WINDOWS) {
                        UIManager.setLookAndFeel("com.jgoodies.looks.windows.WindowsLookAndFeel");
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
            // Existing components keep their old UI delegates until this call refreshes the whole
            // tree under this panel's root.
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
        // saveSettings validates, stores and persists; initialized tells whether that completed.
        saveSettings();

        // Only after a successful save is the global parent cast to SmartSign and told to reload,
        // so the main window picks up the new values.
        if (initialized) {
            // Przeladowanie ustawien w oknie glownym
            SmartSign ss = (SmartSign) dialogs.getGlobalParent();
            ss.loadSettings();
        }
    }

    /**
     * Checking the box enables both radios and, if the directory radio is already chosen,
     * re-enters selected-directory mode so the path gets its validator. Unchecking disables both
     * radios and leaves that mode, which removes the validator and disables the path field.
     */
    private void checkBoxExportDataActionPerformed(java.awt.event.ActionEvent evt) {
        if (checkBoxExportData.isSelected()) {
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

    /**
     * Forwards to setSignatureFileDirectoryMode; only its true branch has an effect.
     */
    private void exportCurrentRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportCurrentRadioButton.isSelected()) {
            setSignatureFileDirectoryMode(true);
        } else {
            setSignatureFileDirectoryMode(false);
        }
    }

    /**
     * Disables the custom path and browse button, then leaves selected-directory mode, which
     * detaches the validator. Called with false it does nothing.
     */
    private void setSignatureFileDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości podpisu  do katalogu z plikiem podpisu");
            buttonSelectExportDataDir.setEnabled(false);
            textFieldExportDataDir.setEnabled(false);
            setSignatureSelectedDirectoryMode(false);
        }
    }

    /**
     * Forwards to setSignatureSelectedDirectoryMode with the radio's selection.
     */
    private void exportDirRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (exportDirRadioButton.isSelected()) {
            setSignatureSelectedDirectoryMode(true);
        } else {
            setSignatureSelectedDirectoryMode(false);
        }
    }

    /**
     * Same rules as the other selected-directory modes, applied to textFieldExportDataDir and
     * buttonSelectExportDataDir.
     */
    private void setSignatureSelectedDirectoryMode(boolean enabled) {
        if (enabled) {
            logger.debug("Zaznaczono zapisywanie zawartości podpisu do wybranego katalogu");
            exportDirRadioButton.setSelected(true);
            buttonSelectExportDataDir.setEnabled(true);
            textFieldExportDataDir.setEnabled(true);
            if (textFieldExportDataDir.getText().trim().equals("")) {
                textFieldExportDataDir.setText(SystemUtils.USER_HOME);
            }
            textFieldExportDataDir.setInputVerifier(new DirectoryPathValidator(dialogs.getGlobalParent(), textFieldExportDataDir, messages.getString("ConfigurationPanel.textFieldExportDataDir.errorMessage")));
            InputVerifier inputVerifier = textFieldExportDataDir.getInputVerifier();
            if (inputVerifier != null) {
                inputVerifier.verify(textFieldExportDataDir);
            }
        } else {
            exportDirRadioButton.setSelected(false);
            buttonSelectExportDataDir.setEnabled(false);
            InputVerifier inputVerifier = textFieldExportDataDir.getInputVerifier();
            if (inputVerifier instanceof AbstractValidator) {
                ((AbstractValidator) inputVerifier).cleanup(textFieldExportDataDir);
            }
            textFieldExportDataDir.setInputVerifier(null);
            textFieldExportDataDir.setEnabled(false);
        }
    }

    /**
     * Same chooser flow as the other browse handlers, for textFieldExportDataDir.
     */
    private void browseDirectoryActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(true, false, false);
                if (res != null) {
                    File dir = res.getDirectory();
                    textFieldExportDataDir.setText(dir.getPath());
                    InputVerifier iv = textFieldExportDataDir.getInputVerifier();
                    if (iv != null) {
                        iv.verify(textFieldExportDataDir);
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
        // With no verifier installed the answer is true. loadSettings installs an HttpURLValidator
        // on the TSA combo, so after construction the verifier's result is returned.
        InputVerifier iv = timestampTsaAddressComboBox.getInputVerifier();
        if (iv != null) {
            return iv.verify(timestampTsaAddressComboBox);
        } else {
            return true;
        }
    }

    /**
     * Zapisuje w konfiguracji certyfikat wybrany jako domyslny do podpisywania.
     * @param event
     */
    private void applySigningCertificate(PropertyChangeEvent event) {
        // Only the "defaultCertificate" property is handled. The new value is cast to
        // X509Certificate: a null value passes through and is stored, while any other type throws
        // ClassCastException, which the catch logs.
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
        // Same filter and cast as applySigningCertificate, storing the default timestamp
        // certificate.
        if (event.getPropertyName().equals("defaultCertificate")) {
            try {
                config.setDefaultTimestampCertificate((X509Certificate) event.getNewValue());
            } catch (Exception e1) {
                logger.error("Bład podczas ustawiania domyślnego certyfikatu do znakowania czasem", e1);
            }
        }
    }

    /**
     * The seven toggles each have their own focus-gained, focus-lost and mouse-exit handlers; all
     * of them delegate to the three rollover helpers further down and differ only in which toggle
     * registered them.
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
     * Like the focus handlers, the seven key handlers all delegate to handleEnterKey.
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
    private void askForSignReasonCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Writes into config immediately on every click; applySettings does not write this option
        // again.
        config.setAskForSignReason(askForSignReasonCheckBox.isSelected());
    }

    /**
     * Zapisuje w konfiguracji certyfikat uzytkownika wybrany jako domyslny.
     * @param event
     */
    private void applyEncryptionCertificate(PropertyChangeEvent event) {
        // Stores the selected certificate as the user's encryption certificate, with the same name
        // filter and cast rules as applySigningCertificate.
        if (event.getPropertyName().equals("defaultCertificate")) {
            try {
                config.setUserCertificate((X509Certificate) event.getNewValue());
            } catch (Exception e1) {
                logger.error("Błąd podczas ustawiania domyślnego certyfikatu do podpisywania", e1);
            }
        }
    }
	
	/**
	 * Runs the TSA combo's verifier so its feedback follows the new item; the boolean result is
	 * not needed here.
	 */
	private void onItemChanged(ItemEvent evt) {
		isInputValid();
	}

	/**
	 * Runs on every action event of the TSA combo, including those fired by programmatic
	 * setSelectedItem calls in loadSettings.
	 */
	private void onTsaServerSelected(ActionEvent evt) {
		Object item = timestampTsaAddressComboBox.getSelectedItem();
		// Only a TsaAddress selection updates signTimestampRequestCheckBox; any other selected object leaves it
		// unchanged. The box ends up checked exactly when the registry marks the URL as qualified.
		if (item instanceof TsaAddress) {
			TsaAddress address = (TsaAddress)item;
			boolean qualified = TsaAddressRegistry.isQualified(address.getUrl());
			signTimestampRequestCheckBox.setSelected(qualified);
		}
	}

	/**
	 * Włączenie lub wyłączenie pobierania certyfikatów użytkowników z serwera LDAP.
	 */
	private void onLdapToggled (ActionEvent evt) {
		// Writes the choice into config at once, then enables or disables the host, port and base
		// DN labels and fields together.
		boolean selected = ldapCheckBox.isSelected();
		config.setUserCertificatesFromLdap(Boolean.valueOf(selected));
		ldapHostLabel.setEnabled(selected);
		ldapHostField.setEnabled(selected);
		ldapPortLabel.setEnabled(selected);
		ldapPortSpinner.setEnabled(selected);
		ldapBaseDNLabel.setEnabled(selected);
		ldapBaseDnField.setEnabled(selected);
	}

	/**
	 * Passes the checkbox state to setExportDirEnabled, which handles the path field, browse
	 * button and dated-folder option.
	 */
	private void onSignDirToggled(ActionEvent evt) {
		setExportDirEnabled(copySignAndDocumentCheckBox.isSelected());
	}

	/**
	 * Stores the dated-folder option in config immediately.
	 */
	private void onSignDirOptionToggled(ActionEvent evt) { 
		config.setSaveSignatureWithDate(Boolean.valueOf(copySignToDatedDirCheckBox.isSelected()));
	}

	/**
	 * Checked: the combo is enabled and its current item becomes the commitment type. Unchecked:
	 * the combo is disabled and null is stored, which loadSettings maps back to an unchecked box.
	 */
	private void onDefaultPolicyToggled(ActionEvent evt) {
		if (commitmentTypeCheckBox.isSelected()) {
			commitmentTypeComboBox.setEnabled(true);
			config.setCommitmentType((CommitmentType)commitmentTypeComboBox.getSelectedItem());
		} else {
			commitmentTypeComboBox.setEnabled(false);
			config.setCommitmentType((CommitmentType)null);
		}
	}
	
	/**
	 * Runs for both the deselect and select events of one change and stores the current item each
	 * time, so the final value is always the new selection.
	 */
	private void onPolicyChanged(ItemEvent evt) {
		config.setCommitmentType((CommitmentType)commitmentTypeComboBox.getSelectedItem());
	}
	
	/**
	 * Keeps disableAdvancedEnvelopeCheckBox usable only while enveloped signing is allowed.
	 */
	private void onTsaSubToggled(ActionEvent e) {
		disableAdvancedEnvelopeCheckBox.setEnabled(signEnvelopedCheckBox.isSelected());
	}
	
	/**
	 * Setting the model's rollover flag shows the rollover icon while the toggle has keyboard
	 * focus; events from any source that is not a JToggleButton are ignored.
	 */
	private void setRolloverOnFocus(FocusEvent evt) {
		if (evt.getSource() instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) evt.getSource();
			btn.getModel().setRollover(true);
		}
	}
	
	/**
	 * Clears the rollover flag when focus leaves, so the icon returns to its normal or selected
	 * state.
	 */
	private void clearRolloverOnFocus(FocusEvent evt) {
		if (evt.getSource() instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) evt.getSource();
			btn.getModel().setRollover(false);
		}
	}
	
	/**
	 * The button model normally drops rollover on mouse exit; this reasserts it while the toggle
	 * still has focus and clears it otherwise.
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
     * Verification listeners are attached to btnSave.
     */
    public void addVerifyListener(java.awt.event.ActionListener al) {
    	// Callers receive the same action events as applySettingsActionPerformed when btnSave
    	// fires.
    	btnSave.addActionListener(al);
    }
    
    /**
     * Removes a listener added with addVerifyListener.
     */
    public void removeVerifyListener(java.awt.event.ActionListener al) {
    	btnSave.removeActionListener(al);
    }
    
    /**
     * The true branch disables the cryptogram path and browse button and calls
     * setSignDirEnabled(false) to detach the path validator; the false branch only logs.
     */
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
    
    /**
     * Manages the selected-directory controls of the encryption card: the true branch selects the
     * radio, enables the path and browse button, defaults a blank path to the home directory and
     * runs a new validator; the false branch selects the file-directory radio and detaches the
     * validator.
     */
    private void setSignDirEnabled(boolean value) {
    	if (value) {
    		logger.debug("Zaznaczono zapisywanie podpisów do wybranego katalogu");
    		cryptogramSelectedDirRadioButton.setSelected(true);
    		browseExportDirButton.setEnabled(true);
    		cryptogramDirTextField.setEnabled(true);
			if (cryptogramDirTextField.getText().trim().equals("")) {
				cryptogramDirTextField.setText(SystemUtils.USER_HOME);
			}
			// A new validator is installed on each call, replacing any earlier one, and is run at
			// once below.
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
    		// setSelected does not fire action events, so selecting the other radio here does not
    		// call back into radioCryptogramFileDirActionPerformed.
    		cryptogramFileDirRadioButton.setSelected(true);

    		InputVerifier verifier = cryptogramDirTextField.getInputVerifier();
    		if (verifier instanceof AbstractValidator) {
    			((AbstractValidator)verifier).cleanup(cryptogramDirTextField);
    		}
    		cryptogramDirTextField.setInputVerifier(null);
    		cryptogramDirTextField.setEnabled(false);
    	}
    }

    /**
     * The true branch enables the path, browse button and dated-folder checkbox, defaults a blank
     * path to the home directory and runs a new validator on it. The false branch disables all
     * three and detaches the validator; the path text is kept and still saved by applySettings.
     */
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

    /**
     * The true branch ticks the checkbox, enables the proxy fields and labels, installs and runs
     * fresh host and port validators, then reapplies the auth state from authCheckBox. The false
     * branch disables everything, detaches the host, port and user validators and leaves the field
     * texts, which applySettings still stores.
     */
    private void setProxyEnabled(boolean value) {
    	if (value) {
    		// setSelected fires no action event, so syncing the checkbox from loadSettings does
    		// not re-enter checkBoxUseProxyActionPerformed.
    		checkBoxUseProxy.setSelected(true);
    		proxyHostField.setEnabled(true);
    		txtProxyPort.setEnabled(true);
    		txtProxyNotFor.setEnabled(true);
    		authCheckBox.setEnabled(true);
    		proxyHostLabel.setEnabled(true);
    		proxyPortLabel.setEnabled(true);
    		proxyNotForLabel.setEnabled(true);
    		proxyNotForInfoLabel.setEnabled(true);
			proxyHostField.setInputVerifier(new NotEmptyValidator(dialogs.getGlobalParent(), proxyHostField));
    		InputVerifier verifier = proxyHostField.getInputVerifier();
    		if (verifier != null) {
    			verifier.verify(proxyHostField);
    		}
			txtProxyPort.setInputVerifier(new NumberValidator(dialogs.getGlobalParent(), txtProxyPort, 1, 65536));
    		InputVerifier verifier1 = txtProxyPort.getInputVerifier();
    		if (verifier1 != null) {
    			verifier1.verify(txtProxyPort);
    		}
    		// The auth controls follow the auth checkbox, which keeps its stored state even while
    		// disabled; enabling the proxy brings back the matching user and password state.
    		if (authCheckBox.isSelected()) {
    			setAuthEnabled(true);
    		} else {
    			setAuthEnabled(false);
    		}
    	} 
    	else {
    		// Disabling the proxy also disables the auth controls and detaches the user validator,
    		// regardless of the auth checkbox.
    		checkBoxUseProxy.setSelected(false);
    		
    		txtProxyNotFor.setEnabled(false);
    		
    		passwordField.setEnabled(false);
    		authCheckBox.setEnabled(false);

    		proxyHostLabel.setEnabled(false);
    		proxyPortLabel.setEnabled(false);
    		proxyNotForLabel.setEnabled(false);
    		proxyNotForInfoLabel.setEnabled(false);
    		
    		InputVerifier verifier = proxyHostField.getInputVerifier();
    		if (verifier instanceof AbstractValidator) {
    			((AbstractValidator)verifier).cleanup(proxyHostField);
    		}
    		proxyHostField.setInputVerifier(null);
    		proxyHostField.setEnabled(false);

    		InputVerifier verifier1 = txtProxyPort.getInputVerifier();
    		if (verifier1 instanceof AbstractValidator) {
    			((AbstractValidator)verifier1).cleanup(txtProxyPort);
    		}
    		txtProxyPort.setInputVerifier(null);
    		txtProxyPort.setEnabled(false);

    		passwordField.setEnabled(false);
    		proxyUserLabel.setEnabled(false);
    		authPasswordLabel.setEnabled(false);

    		InputVerifier verifier2 = authUserField.getInputVerifier();
    		if (verifier2 instanceof AbstractValidator) {
    			((AbstractValidator)verifier2).cleanup(authUserField);
    		}
    		authUserField.setInputVerifier(null);
    		authUserField.setEnabled(false);
    	}
    }

    /**
     * The true branch ticks the checkbox, enables the password and labels, installs and runs a
     * NotEmptyValidator on the user field and only then enables the field. The false branch
     * unticks, disables and detaches that validator.
     */
    private void setAuthEnabled(boolean value) {
    	if (value) {
    		authCheckBox.setSelected(true);
    		passwordField.setEnabled(true);
    		proxyUserLabel.setEnabled(true);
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
    		proxyUserLabel.setEnabled(false);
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
	 * CardLayout.show does nothing when no card has the given name, so a misspelled key leaves the
	 * current card visible without an error.
	 */
	private void showPanel(String cardName) {
		logger.debug("Wyswietlam panel dla: " + cardName);
		CardLayout cl = (CardLayout) (cardPanel.getLayout());
		cl.show(cardPanel, cardName);
	}
	
	/** Entry point */
	public static void main(String ... args) {
		// Standalone launcher. The stored theme picks the system or cross-platform look and feel;
		// DEFAULT, having no case, keeps whatever look and feel is current. Every listed exception
		// is logged and startup continues.
		try {
			UserConfiguration config = UserConfiguration.getInstance();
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
        // The frame and the panel are created on the event thread; closing the frame exits the
        // JVM.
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
    	// Resets initialized first, so any early return or exception leaves it false and
    	// applySettingsActionPerformed skips the main-window reload.
    	logger.info("Zapisywanie ustawień konfiguracji");
		initialized = false;
		try {
			UserConfiguration config = UserConfiguration.getInstance();
			// With true, applySettings runs every validator and has already shown its message and
			// focused the bad field when it returns false, so returning quietly here is enough.
			boolean success = applySettings(true);
			if (false == success) {
				return;
			}
			// Persisted only after every value has been written to the configuration without a
			// validation failure.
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

	/**
	 * Copies stored values into the controls in a fixed order and applies the dependent enable
	 * states and validators. Text fields are filled before their mode helpers run, so a blank
	 * stored path is replaced by the home directory and a non-blank one is verified at once. A
	 * ConfigurationException from getInstance is logged and ends loading; most later lookups do
	 * not catch their own errors, so a failure there stops the remaining steps too.
	 */
	@Override
	public void loadSettings() {
    	logger.debug("Wczytywanie ustawień");
		try {
    		UserConfiguration config = UserConfiguration.getInstance();
    		//ustawienie zakładki dla ustawien proxy
    		proxyHostField.setText(config.getProxyHost());
    		txtProxyPort.setText(config.getProxyPort());
    		authUserField.setText(config.getProxyUser());
    		passwordField.setText(config.getProxyPassword());
    		txtProxyNotFor.setText(config.getNonProxyHosts());
        	// Each helper is called with true and then with the stored value, so the false branch
        	// always starts from installed validators and enabled fields. With auth stored false,
        	// setAuthEnabled(true) installs the user validator and setAuthEnabled(false) removes
        	// it again.
        	setAuthEnabled(true);
    		setAuthEnabled(config.getProxyNeedAuth());
        	// Runs after the auth calls because setProxyEnabled re-applies the auth checkbox
        	// state. With proxy off and auth on, the fields end disabled and unvalidated while
        	// authCheckBox stays ticked.
        	setProxyEnabled(true);
    		setProxyEnabled(config.getProxySelected());
    		//ustawienie zakładki dla ustawien ogolnych
			switch (config.getLookAndFeelTheme()) {
			// The index maps to the order of items in lookAndFeelComboBox: 0 for DEFAULT, 1 for
			// SYSTEM_DEFAULT, 2 for CROSS_PLATFORM. Reordering the combo entries breaks this
			// mapping.
			case DEFAULT:
				lookAndFeelComboBox.setSelectedIndex(0);
				break;
			case SYSTEM_DEFAULT:
				lookAndFeelComboBox.setSelectedIndex(1);
				break;
			case CROSS_PLATFORM:
				lookAndFeelComboBox.setSelectedIndex(2);
				break;
			}
			// A SignType matching neither case leaves the radios as they were, which after
			// construction means explicitRadio.
			switch (config.getSignType()) {
			case IMPLICIT:
				implicitRadio.setSelected(true);
				break;
			case EXPLICIT:
				explicitRadio.setSelected(true);
				break;
			}
			// Same rule for the format: an unmatched value leaves the current radio selected.
			switch (config.getSignOption()) {
			case ETSI:
				etsiFormatRadio.setSelected(true);
				break;
			case XADES:
				radioXades.setSelected(true);
				break;
			}
			// The path goes in before setExportDirEnabled, so the home-directory default only
			// applies when the stored location is blank.
			copySignDirTextField.setText(config.getSaveSignatureLocation());
			if (config.getSaveSignatureToSpecifiedLocation()) {
				copySignAndDocumentCheckBox.setSelected(true);
				setExportDirEnabled(true);
			} 
			else {
				copySignAndDocumentCheckBox.setSelected(false);
				setExportDirEnabled(false);
			}
			// The dated-folder option is loaded even when the checkbox was just disabled.
			copySignToDatedDirCheckBox.setSelected(config.getSaveSignatureWithDate());
			// Clearing first matters because setSelectedItem ignores an object that is not in a
			// non-editable combo's model; a null or unknown stored type then leaves the combo
			// empty instead of showing the old choice, and applySettings later stores null.
			signVerifyTypeComboBox.setSelectedItem(null);
			signVerifyTypeComboBox.setSelectedItem(config.getSignVerifyType());
			// The dependent checkbox is enabled by the same stored flag the envelope checkbox
			// shows.
			signEnvelopedCheckBox.setSelected(config.getEnvelopedSignAllowed());
			disableAdvancedEnvelopeCheckBox.setEnabled(config.getEnvelopedSignAllowed());
			// The checkbox shows the inverse of the stored flag and applySettings stores the
			// inverse again, so the value survives a round trip: true loads as unchecked and is
			// saved back as true.
			disableAdvancedEnvelopeCheckBox.setSelected(false ==
						this.config.getUseEnhancedEnvelopedTransform());
			signPdfCheckBox.setSelected(config.getPdfSignAllowed());
			// Cleared first for the same reason as signVerifyTypeComboBox above.
			verifyVerifyTypeComboBox.setSelectedItem(null);
			verifyVerifyTypeComboBox.setSelectedItem(config.getVerifyType());
			checkBoxVerifyQualified.setSelected(config.getRequiredQualified());
			//ustawienie zakladki opcji weryfikacji podpisow
			if (config.getExportDataAfterVerify()) {
				checkBoxExportData.setSelected(true);
				exportCurrentRadioButton.setEnabled(true);
				exportDirRadioButton.setEnabled(true);
				// With export to the signature's own directory, the custom path and browse button
				// are disabled; otherwise they are enabled. With export off, all of them are
				// disabled, but the stored directory is still loaded into textFieldExportDataDir.
				if (config.getExportDataToSignatureDir()) {
					exportCurrentRadioButton.setSelected(true);
					textFieldExportDataDir.setEnabled(false);
					buttonSelectExportDataDir.setEnabled(false);
				} 
				else {
					exportDirRadioButton.setSelected(true);
					textFieldExportDataDir.setEnabled(true);
					buttonSelectExportDataDir.setEnabled(true);
				}
			} 
			else {
				checkBoxExportData.setSelected(false);
				exportCurrentRadioButton.setEnabled(false);
				exportDirRadioButton.setEnabled(false);
				textFieldExportDataDir.setEnabled(false);
				buttonSelectExportDataDir.setEnabled(false);
			}
			// Loaded after the enable logic and outside it, so the stored directory is shown even
			// when exporting is off; no home-directory default applies here.
			textFieldExportDataDir.setText(config.getExportDataSelectedDir());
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

			// setSignDirEnabled(true) enables the cryptogram path and verifies it; otherwise
			// setEncryptDirEnabled(true) disables it and detaches the validator.
			if (config.getSaveEncryptedToSpecifiedLocation()) {
				setSignDirEnabled(true);
			} else {
				setEncryptDirEnabled(true);
			}
			//ustawienie ścieżki dla zapisu zdeszyfrowanego szyfrogramu
			textFieldExportDecryptedToDir.setText(config.getSaveDecryptedLocation());
			// Same pattern for the decryption output directory.
			if (config.getSaveDecryptedToSpecifiedLocation()) {
				setCipherSelectedDirectoryMode(true);
			} else {
				setCipherFileDirectoryMode(true);
			}
			//ustawienie domyslnego miejsca przechowywania plikow otrzymanych po autoryzacji znacznika czasu
			textFieldExportTimestampToDir.setText(config.getSaveTimestampLocation());
			// Same pattern for the timestamp output directory.
			if (config.getSaveTimestampToSpecifiedLocation()) {
				setTimestampSelectedDirectoryMode(true);
			} else {
				setTimestampFileDirectoryMode(true);
			}
			// A blank stored URL leaves the model's preselected first address; a malformed one is
			// logged and the selection is left as it is.
			try {
				String tsaUrl = config.getSelectedTsaAddress();
				if (StringUtils.isNotBlank(tsaUrl)) {
					TsaAddress address = TsaAddress.fromUrlWithDescription(tsaUrl);
					timestampTsaAddressComboBox.setSelectedItem(address);
				}
			} catch (MalformedURLException e1) {
				logger.error("Błąd podczas ustawiania adresu serwera TSA", e1);
			}
			// Installed after the stored address is selected, so loading does not trigger this
			// check; each call to loadSettings installs a new instance.
			timestampTsaAddressComboBox.setInputVerifier(new HttpURLValidator(dialogs.getGlobalParent(), timestampTsaAddressComboBox,
					messages.getString("ConfigurationPanel.inputVerifier.mustEnterCorrectURL")));
			// Applied after the TSA selection, which can fire onTsaServerSelected and set this box
			// from the registry; setting the stored value last makes it win.
			signTimestampRequestCheckBox.setSelected(config.getSignTimestampRequest());
			// The stored UpdateCheckPeriod is matched against the enum values the combo was built
			// with.
			updateCheckPeriodComboBox.setSelectedItem(config.getUpdateCheckPeriod());
			// Replaces the raw pattern text from initComponents with the formatted last-check
			// time, or with an empty string when no check has been recorded.
			updateLastCheckLabel();
			// ustawienie domyslnego certyfikatu podpisu
			try {
				// Each certificate load has its own try so one failure does not stop the others.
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
			// The LDAP state is loaded only when the LDAP options panel exists; the controls
			// follow the stored flag exactly as onLdapToggled would set them.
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
				// Without a stored LDAP configuration the fields keep their current contents,
				// which after construction means empty host and base DN and port 389.
				if (null != ldapConfig) {
					ldapHostField.setText(ldapConfig.getHostname());
						ldapPortSpinner.setValue(
								ldapConfig.getPort());
					ldapBaseDnField.setText(ldapConfig.getBaseDN());
				}
			}
			// Ustawienie domyslnej polityki/zobowiazan podpisu
			CommitmentType commitmentType = config.getCommitmentType();
			// Selecting the item fires item events, so onPolicyChanged writes the same value
			// straight back into config. With null stored, the box is cleared and the combo
			// disabled but keeps its previous item.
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

  /**
   * Reads the XAdES policy file named in txtXadesPolicyPath. A blank path changes nothing. On any failure
   * the exception is logged and the description is cleared, but lblXadesPolicyOid keeps its previous
   * text, because it is only set on success.
   */
  private void loadXadesPolicy() {
    logger.debug("Wczytywanie informacji o polityce XAdES");
    String xadesPolicyFile = getXadesPolicyFile();
    String fieldOfApplication = null;

    // A path that trims to nothing leaves the identifier and description untouched. The
    // try-with-resources block closes the stream on both success and failure.
    if (xadesPolicyFile.trim().length() > 0) {
      try (FileInputStream fis = new FileInputStream(xadesPolicyFile)) {
        XMLSignaturePolicy policy = new XMLSignaturePolicy(fis);
        SignPolicyInfoType sigPolicy = policy.getSignPolicyInfo();
        String identifier = sigPolicy.getSignPolicyIdentifier().getIdentifier().getValue();
        logger.debug("Identyfikator polityki xades: " + identifier);
        // The "" + prefix turns a null identifier into the text "null" instead of throwing.
        lblXadesPolicyOid.setText("" + identifier);

        fieldOfApplication = sigPolicy.getFieldOfApplication();
      }
      catch (Exception e) {
        logger.error("Nie moge zaladowac opisu dla poltyki xades", e);
      }
      // Runs after the try whatever happened: on success with the field of application, on failure
      // with null, which clears the description.
      setXadesPolicyDescription(fieldOfApplication);
    }
  }

  /**
   * Reads the ETSI policy file named in txtEtsiPolicyPath, as DER/ASN.1. A blank path changes nothing.
   * On any failure the description is cleared.
   */
  private void loadEtsiPolicy() {
    logger.debug("Laduje informacje o polityce etsi");
    String etsiPolicyFile = getEtsiPolicyFile();
    String fieldOfApplication = null;

    // Same guard as the XAdES loader; here the file is parsed as ASN.1 into a SignaturePolicy.
    if (etsiPolicyFile.trim().length() > 0) {
      try (FileInputStream fis = new FileInputStream(etsiPolicyFile)) {
        ASN1 asn1 = new ASN1(fis);
        SignaturePolicy signaturePolicy = new SignaturePolicy(asn1.toASN1Object());
        SignPolicyInfo signPolicy = signaturePolicy.getSignPolicyInfo();
        String id = signPolicy.getSignPolicyIdentifier().getID();
        // The field of application must be a UTF8String; any other directory string type throws
        // ClassCastException, which the catch logs before the description is cleared.
        UTF8String filedOfApplication = (UTF8String) signPolicy.getFiledOfApplication().getDirectoryString();
        logger.debug("Identyfikator polityki etsi: " + id);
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
   * Null maps to an empty text area so a failed load never leaves stale text.
   */
  private void setEtsiPolicyDescription(String etsiPolicyDescription) {
    if (etsiPolicyDescription == null) {
      txtEtsiInfo.setText("");
    }
    else {
      txtEtsiInfo.setText(etsiPolicyDescription);
    }
  }

  /**
   * Same null handling as setEtsiPolicyDescription, with a debug log of the value.
   */
  private void setXadesPolicyDescription(String xadesPolicyDescription) {
    logger.debug("Ustawiam plik polityki XAdES: " + xadesPolicyDescription);
    if (xadesPolicyDescription == null) {
      txtXadesInfo.setText("");
    }
    else {
      txtXadesInfo.setText(xadesPolicyDescription);
    }
  }

  /**
   * Null clears the path, description and identifier; any other value becomes the path and is
   * parsed at once by loadEtsiPolicy.
   */
  private void setEtsiPolicyFile(String etsiPolicyFile) {
    logger.debug("Ustawiam plik polityki ETSI: " + etsiPolicyFile);
    if (etsiPolicyFile == null) {
      txtEtsiPolicyPath.setText("");
      setEtsiPolicyDescription(null);
      etsiPolicyIdLabel.setText("");
    }
    else {
      txtEtsiPolicyPath.setText(etsiPolicyFile);
      loadEtsiPolicy();
    }
  }

  /**
   * The text field is the only holder of the ETSI path; applySettings stores it from there.
   */
  private String getEtsiPolicyFile() {
    return txtEtsiPolicyPath.getText();
  }

  /**
   * Same rules as setEtsiPolicyFile, applied to the XAdES field, txtXadesInfo and lblXadesPolicyOid.
   */
  private void setXadesPolicyFile(String xadesPolicyFile) {
    logger.debug("Ustawiam plik polityki XAdES: " + xadesPolicyFile);
    if (xadesPolicyFile == null) {
      txtXadesPolicyPath.setText("");
      setXadesPolicyDescription(null);
      lblXadesPolicyOid.setText("");
    }
    else {
      txtXadesPolicyPath.setText(xadesPolicyFile);
      loadXadesPolicy();
    }
  }

  /**
   * The text field is the only holder of the XAdES path; applySettings stores it from there.
   */
  private String getXadesPolicyFile() {
    return txtXadesPolicyPath.getText();
  }

  /**
   * Repeated calls with the current visibility return at once, so the fade does not restart.
   * Otherwise the running animation is stopped, visibility changes, and on show the alpha drops to
   * 0.1 before a forward run starts; on hide the direction is left as it was.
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
   * Empty TimingTarget callbacks; only timingEvent has work to do.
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
   * The animator passes the elapsed fraction of its 500 ms run, so halfway through under linear
   * timing the alpha is about 0.5 and it ends fully opaque at 1.
   */
  public void timingEvent(float fraction) {
    setAlpha(fraction);
  }

    /**
     * Copies every control into UserConfiguration in a fixed order: proxy, look and feel, signing,
     * verification, encryption, decryption, timestamp, TSA list and LDAP. With isValidate true
     * each enabled directory or field is checked first; the first failure selects its card,
     * focuses and selects the field, shows a message and returns false. Values written before that
     * point stay set on the configuration object; nothing is persisted here.
     */
    public boolean applySettings(boolean isValidate) throws ConfigurationException
    {
        UserConfiguration userConfiguration = UserConfiguration.getInstance();
    
        // Ust. proxy 
        if (checkBoxUseProxy.isSelected())
        {
            // Host, port and, when auth is ticked, user are checked in that order; only the first
            // failure is reported.
            if (isValidate)
            {
                InputVerifier inputVerifier = proxyHostField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(proxyHostField))
                {
                    // doClick selects the toggle in its group and runs its action, which shows the
                    // card holding the bad field before focus is requested.
                    toggleButtonGlobal.doClick();
                    // Caret at 0 followed by moveCaretPosition to the text length selects the
                    // whole entry, so a 9-character host is selected from 0 to 9 and typing
                    // replaces it.
                    proxyHostField.requestFocusInWindow();
                    proxyHostField.setCaretPosition(0);
                    proxyHostField.moveCaretPosition(proxyHostField.getText().length());
                    // An AbstractValidator supplies its own message; any other verifier falls back
                    // to the generic bundle text.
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
    
                inputVerifier = txtProxyPort.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(txtProxyPort))
                {
                    toggleButtonGlobal.doClick();
                    txtProxyPort.requestFocusInWindow();
                    txtProxyPort.setCaretPosition(0);
                    txtProxyPort.moveCaretPosition(txtProxyPort.getText().length());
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
                        toggleButtonGlobal.doClick();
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
            // The proxy flag follows only the checkbox; the host, port, user, password and
            // exclusions below are stored whether the proxy is on or off.
            userConfiguration.setProxySelected(true);
        }
        else
        {
            userConfiguration.setProxySelected(false);
        }

        userConfiguration.setProxyHost(proxyHostField.getText());
        userConfiguration.setProxyPort(txtProxyPort.getText());
        userConfiguration.setProxyUser(authUserField.getText());
        // The password is copied from the char array returned by getPassword into a new String for
        // storage.
        userConfiguration.setProxyPassword(new String(passwordField.getPassword()));
        userConfiguration.setNonProxyHosts(txtProxyNotFor.getText());
        userConfiguration.setEtsiPolicyPath(txtEtsiPolicyPath.getText());
        userConfiguration.setXadesPolicyPath(txtXadesPolicyPath.getText());


        // An index outside 0 to 2 matches no case and leaves the stored theme unchanged.
        switch (lookAndFeelComboBox.getSelectedIndex())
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


        // The signature copy directory is validated only when copying is enabled; its trimmed text
        // is stored in every case.
        if (copySignAndDocumentCheckBox.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = copySignDirTextField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(copySignDirTextField))
                {
                    toggleButtonSign.doClick();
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
        userConfiguration.setSaveSignatureLocation(copySignDirTextField.getText().trim());
        userConfiguration.setSaveSignatureWithDate(copySignToDatedDirCheckBox.isSelected());
        
        // A null selection, as after loading an unknown type, is stored as null.
        userConfiguration.setSignVerifyType((SignatureUtils.VerifyType) signVerifyTypeComboBox.getSelectedItem());
        userConfiguration.setEnvelopedSignAllowed(signEnvelopedCheckBox.isSelected());
        // Stored as the inverse of the checkbox, matching the inverse read in loadSettings.
        userConfiguration.setUseEnhancedEnvelopedTransform(!disableAdvancedEnvelopeCheckBox.isSelected());
        userConfiguration.setPdfSignAllowed(signPdfCheckBox.isSelected());
        userConfiguration.setRequiredQualified(checkBoxVerifyQualified.isSelected());
        userConfiguration.setVerifyType((SignatureUtils.VerifyType) verifyVerifyTypeComboBox.getSelectedItem());

        // The export directory is validated only when exporting is on and the directory radio is
        // chosen.
        if (checkBoxExportData.isSelected())
        {
            if (exportDirRadioButton.isSelected())
            {
                if (isValidate)
                {
                    InputVerifier inputVerifier = textFieldExportDataDir.getInputVerifier();
                    if (inputVerifier != null && false == inputVerifier.verify(textFieldExportDataDir))
                    {
                        toggleButtonVerification.doClick();
                        textFieldExportDataDir.requestFocusInWindow();
                        textFieldExportDataDir.setCaretPosition(0);
                        textFieldExportDataDir.moveCaretPosition(textFieldExportDataDir.getText().length());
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
        // Both radio states and the directory text are stored even when exporting is off.
        userConfiguration.setExportDataToSignatureDir(exportCurrentRadioButton.isSelected());
        userConfiguration.setExportDataToSelectedDir(exportDirRadioButton.isSelected());
        userConfiguration.setExportDataSelectedDir(textFieldExportDataDir.getText());

        // EXCLUSIVE when its radio is selected, INCLUSIVE otherwise.
        if (envelopeExclusiveRadioButton.isSelected())
        {
            userConfiguration.setEnvelopeContentType(EnvelopeUtils.EnvelopeType.EXCLUSIVE);
        }
        else
        {
            userConfiguration.setEnvelopeContentType(EnvelopeUtils.EnvelopeType.INCLUSIVE);
        }

        // The encryption output directory is validated only when the selected-directory radio is
        // chosen; the trimmed path is stored in every case.
        if (cryptogramSelectedDirRadioButton.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = cryptogramDirTextField.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(cryptogramDirTextField))
                {
                    toggleButtonEncrypt.doClick();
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

        // Same rule for the decryption output directory.
        if (radioButtonExportDecryptedToDir.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = textFieldExportDecryptedToDir.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(textFieldExportDecryptedToDir))
                {
                    toggleButtonDecrypt.doClick();
                    textFieldExportDecryptedToDir.requestFocusInWindow();
                    textFieldExportDecryptedToDir.setCaretPosition(0);
                    textFieldExportDecryptedToDir.moveCaretPosition(textFieldExportDecryptedToDir.getText().length());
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
        userConfiguration.setSaveDecryptedLocation(textFieldExportDecryptedToDir.getText().trim());

        // Same rule for the timestamp output directory.
        if (exportTimestampToDirRadioButton.isSelected())
        {
            if (isValidate)
            {
                InputVerifier inputVerifier = textFieldExportTimestampToDir.getInputVerifier();
                if (inputVerifier != null && false == inputVerifier.verify(textFieldExportTimestampToDir))
                {
                    toggleButtonTimestamp.doClick();
                    textFieldExportTimestampToDir.requestFocusInWindow();
                    textFieldExportTimestampToDir.setCaretPosition(0);
                    textFieldExportTimestampToDir.moveCaretPosition(textFieldExportTimestampToDir.getText().length());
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
        userConfiguration.setSaveTimestampLocation(textFieldExportTimestampToDir.getText().trim());

        // sprawdza poprawnosc adresu TSA
        if (isValidate)
        {
            // The TSA address is checked whenever validating, whichever card the user was editing.
            InputVerifier inputVerifier = timestampTsaAddressComboBox.getInputVerifier();
            if (inputVerifier != null && false == inputVerifier.verify(timestampTsaAddressComboBox))
            {
                toggleButtonTimestamp.doClick();
                timestampTsaAddressComboBox.requestFocusInWindow();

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

        // The list is built from every real item of the combo, in index order, as URLs; with two
        // addresses in the combo, two URLs are stored.
        List<String> tsaAddresses = new ArrayList<String>();
        // The cast requires timestampTsaAddressComboBox to be a UniComboBox, and the count comes from
        // getRealItemCount rather than getItemCount. Every index below that count must hold a
        // TsaAddress, or the cast inside the loop throws ClassCastException.
        int size = ((UniComboBox)timestampTsaAddressComboBox).getRealItemCount();
        for (int i = 0; i < size; i++)
        {
            TsaAddress elementAt = (TsaAddress) timestampTsaAddressComboBox.getItemAt(i);
            tsaAddresses.add(elementAt.getUrl());
        }
        logger.debug("Lista serwerów TSA modułu znacznika czasu: {}", tsaAddresses);
        // The list goes through the config field, while the other values here go through the local
        // userConfiguration.
        config.setTsaAddresses(tsaAddresses);
        // ustawia wybrany domyslny adres TSA
        if (timestampTsaAddressComboBox.getSelectedItem() != null)
        {
            // Without a selected item the stored default TSA address is left unchanged.
            userConfiguration.setSelectedTsaAddress(((TsaAddress)timestampTsaAddressComboBox.getSelectedItem()).getUrl());
        }
        // The checkbox is checked only if some verifier has been installed on it; on failure the
        // signing card is shown.
        if (isValidate)
        {
            InputVerifier inputVerifier = signTimestampRequestCheckBox.getInputVerifier();
            if (inputVerifier != null && false == inputVerifier.verify(signTimestampRequestCheckBox))
            {
                toggleButtonSign.doClick();
                signTimestampRequestCheckBox.requestFocusInWindow();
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

        userConfiguration.setSignTimestampRequest(signTimestampRequestCheckBox.isSelected());
        userConfiguration.setUpdateCheckPeriod((UserConfiguration.UpdateCheckPeriod) updateCheckPeriodComboBox.getSelectedItem());
        

        // LDAP settings are stored only when the LDAP options exist. The checkbox value is written
        // first, so it stays set even if building the connection settings fails below.
        if (Config.isEncryptUsingLdapServerEnabled())
        {
            boolean selected = ldapCheckBox.isSelected();
            userConfiguration.setUserCertificatesFromLdap(selected);
            if (selected)
            {
                try
                {
                    String host = ldapHostField.getText();
                    // The spinner model was built from int values, so getValue returns an Integer
                    // and this cast is expected to hold.
                    int port = (Integer) ldapPortSpinner.getValue();
                    String baseDn = ldapBaseDnField.getText();

                    // A blank base DN, such as "   ", is stored as null rather than as whitespace.
                    if (StringUtils.isBlank(baseDn))
                    {
                        baseDn = null;
                    }

                    userConfiguration.setLdapConfiguration(new MultiCertificateSelectionPanel.LDAPConfiguration(null, host, port, baseDn));
                }
                catch (IllegalArgumentException e)
                {
                    // An IllegalArgumentException while building or storing the LDAP configuration
                    // shows the error, switches to the encryption card and focuses the host field.
                    dialogs.showErrorDialog(messages.getString("ConfigurationPanel.ldapServerConfiguration.error"), e);
                    toggleButtonEncrypt.doClick();
                    ldapHostField.requestFocusInWindow();
                    return false;
                }
            }
        }

        // Reached only when every check passed or validation was off.
        return true;
    }

  /**
   * ValidationStatusListener callback; only flips the value isUserInputOk reports.
   */
  public void validateFailed() {
    logger.debug("Użytkownik wprowadził błędne dane");
    setUserInputOk(false);
  }

  /**
   * ValidationStatusListener callback; records that the last validation passed.
   */
  public void validatePassed() {
    logger.debug("Użytkownik wprowadził prawidłowe dane");
    setUserInputOk(true);
  }

  /**
   * Turns the stored TSA URL list into TsaAddress items through TsaAddress.fromAddresses.
   * DefaultComboBoxModel preselects the first item when the array is non-empty, which is the
   * selection loadSettings starts from.
   */
  public ComboBoxModel createServerModel() {
    String[] addresses = config.getTsaAddresses().toArray(new String[0]);
    TsaAddress[] tsaAddresses = TsaAddress.fromAddresses(addresses);
    ComboBoxModel serverModel = new DefaultComboBoxModel(tsaAddresses);
    return serverModel;
  }

  /**
   * Formats the stored last-check time as year-month-day with 24-hour time and inserts it into the
   * bundle pattern through MessageFormat; with no stored time the label is cleared. Called on the
   * event thread, directly from loadSettings and through invokeLater from the update worker.
   */
  private void updateLastCheckLabel() {
    Date lastCheck = config.getLastCheck();
    if (lastCheck != null) {
      String formatStr = messages.getString("ConfigurationPanel.lastUpdateCheckLabel.text");

      // A new SimpleDateFormat is created for each call, so no formatter instance is shared
      // between calls.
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
    // Only the Enter key counts; every other key returns at once.
    if (e.getKeyCode() != KeyEvent.VK_ENTER) {
      return;
    }

    Object source = e.getSource();
    // Any AbstractButton source is clicked; for an already selected card toggle this keeps the
    // selection and shows its card again.
    if (source instanceof AbstractButton) {
      AbstractButton button = (AbstractButton) source;
      button.doClick();
    }
  }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox lookAndFeelComboBox;
    private javax.swing.JPanel additionalEncryptionOptionsPanel;
    private javax.swing.JPanel additionalSignOptionsPanel;
    private javax.swing.JPanel additionalTimestampOptionsPanel;
    private javax.swing.JPanel additionalVerifyOptionsPanel;
    private javax.swing.JCheckBox askForSignReasonCheckBox;
    private javax.swing.JButton btnDefault;
    /**
     * Groups the card-store and Windows-store radios of the certificate-store card.
     */
    private javax.swing.ButtonGroup buttonGroup;
    /**
     * Hidden after construction but still the event source for addVerifyListener listeners and
     * applySettingsActionPerformed.
     */
    private javax.swing.JButton btnSave;
    private javax.swing.JButton browseCipherDirButton;
    private javax.swing.JButton buttonSelectExportDataDir;
    private javax.swing.JButton browseTimestampDirButton;
    private javax.swing.JPanel certPanel;
    private javax.swing.JScrollPane certScrollPane;
    private javax.swing.JCheckBox checkBoxExportData;
    private javax.swing.JCheckBox authCheckBox;
    private javax.swing.JCheckBox checkBoxUseProxy;
    private javax.swing.JCheckBox checkBoxVerifyQualified;
    private javax.swing.JCheckBox signPdfCheckBox;
    private javax.swing.JButton checkUpdatesNowButton;
    private javax.swing.ButtonGroup decryptionOutputButtonGroup;
    private javax.swing.ButtonGroup cryptogramOutputButtonGroup;
    private javax.swing.ButtonGroup envelopeContentTypeButtonGroup;
    private javax.swing.JCheckBox commitmentTypeCheckBox;
    private javax.swing.JComboBox commitmentTypeComboBox;
    /**
     * Draws the CommitmentType items of commitmentTypeComboBox.
     */
    private CommitmentTypeRenderer commitmentTypeRenderer;
    /**
     * Assigned in initComponents and used by the handlers that write into the configuration
     * immediately; saveSettings, loadSettings and applySettings fetch the instance again into
     * local variables.
     */
    private pl.pelritec.pcja.config.UserConfiguration config;
    private javax.swing.JPanel cardPanel;
    private javax.swing.JCheckBox copySignAndDocumentCheckBox;
    private javax.swing.JTextArea copySignDescriptionTextArea;
    private javax.swing.JButton browseSignDirButton;
    private javax.swing.JTextField copySignDirTextField;
    private javax.swing.JCheckBox copySignToDatedDirCheckBox;
    private javax.swing.JPanel cryptogramOutputFolderPanel;
    private javax.swing.JTextField cryptogramDirTextField;
    private javax.swing.JPanel cryptogramTypePanel;
    private pl.pelritec.pcja.gui.components.DefaultCertificatePanel cryptogramDefaultCertificatePanel;
    private javax.swing.JPanel cryptogramUserCertificatePanel;
    private javax.swing.JTextArea cryptogramUserCertificateTextArea;
    
    private javax.swing.JPanel decryptionOutputFolderPanel;
    private javax.swing.JScrollPane decryptionScrollPane;
    private pl.pelritec.pcja.gui.components.DefaultCertificatePanel defaultSignCertificatePanel;
    private pl.pelritec.pcja.gui.components.DefaultCertificatePanel defaultTimestampCertificatePanel;
    private javax.swing.JCheckBox disableAdvancedEnvelopeCheckBox;
    /**
     * Filler at the bottom of the toggle column that takes the remaining height.
     */
    private javax.swing.JToggleButton emptyToggleButton;
    private javax.swing.JScrollPane encryptionScrollPane;
    
    private javax.swing.JTextArea etsiDescriptionTextArea;
    private javax.swing.JButton etsiPolicyDeleteButton;
    private javax.swing.JLabel etsiPolicyInfoLabel;
    private javax.swing.JPanel etsiPolicyPanel;
    private javax.swing.JLabel etsiPolicyPathLabel;
    private javax.swing.JButton etsiSelectPolicyButton;
    
    private javax.swing.JTextArea explicitDescriptionTextArea;
    private javax.swing.ButtonGroup exportDataButtonGroup;
    
    private javax.swing.JPanel globalPanel;
    private javax.swing.JScrollPane settingsScrollPane;
    private javax.swing.JTextArea implicitDescriptionTextArea;
    
    private javax.swing.JPanel infoPanel;
    /**
     * Holds the card toggles in one GridBagLayout column inside jScrollPane8.
     */
    private JButtonBar buttonBar;
    private javax.swing.JPanel authPanel;
    private javax.swing.JPanel decryptPanel;
    private javax.swing.JPanel decryptionSpacerPanel;
    private javax.swing.JPanel certificatePanel;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel fillerPanel;
    private javax.swing.JPanel gapPanel7;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel gapPanel10;
    private javax.swing.JPanel gapPanel9;
    private javax.swing.JPanel contentPanel2;
    private javax.swing.JPanel gapPanel12;
    private javax.swing.JPanel gapPanel13;
    private javax.swing.JPanel encryptionPanel;
    private javax.swing.JPanel certSpacerPanel;
    private javax.swing.JPanel directoryPanel;
    private javax.swing.JPanel decryptionPanel;
    private javax.swing.JPanel paddingPanel;
    private javax.swing.JScrollPane certScroll;
    private javax.swing.JScrollPane envelopeExclusiveScrollPane;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane qualifiedScrollPane;
    private javax.swing.JScrollPane jScrollPane8;
    private javax.swing.JScrollPane optionsScrollPane;
    private org.jdesktop.swingx.JXPanel bannerPanel;
    private javax.swing.JLabel labelTimestampServerAddress;
    private JPanel lafPanel;
    
    private javax.swing.JScrollPane lafPanelScrollPane;
    private javax.swing.JLabel lastUpdateCheckLabel;
    private javax.swing.JLabel etsiPolicyIdLabel;
    private javax.swing.JLabel lblXadesPolicyOid;
    private javax.swing.JLabel ldapBaseDNLabel;
    private javax.swing.JTextField ldapBaseDnField;
    private javax.swing.JLabel ldapHostLabel;
    private javax.swing.JTextField ldapHostField;
    private javax.swing.JLabel ldapPortLabel;
    private javax.swing.JSpinner ldapPortSpinner;
    private javax.swing.JButton lookAndFeelApproveButton;
    private javax.swing.JPanel lookAndFeelPanel;
    /**
     * Groups the card toggles so at most one shows as selected.
     */
    private javax.swing.ButtonGroup toolbarButtonGroup;
    
    private javax.swing.JScrollPane policyScrollPane;
    private javax.swing.JPanel politykiPanel;
    private javax.swing.JLabel proxyHostLabel;
    private javax.swing.JLabel proxyNotForInfoLabel;
    private javax.swing.JLabel proxyNotForLabel;
    private javax.swing.JLabel authPasswordLabel;
    private javax.swing.JLabel proxyPortLabel;
    private javax.swing.JPanel proxySettingsPanel;
    private javax.swing.JLabel proxyUserLabel;
    private javax.swing.JTextArea qualifiedDescriptionTextArea;
    private javax.swing.JRadioButton exportCurrentRadioButton;
    private javax.swing.JRadioButton radioButtonExportDecryptedToDir;
    private javax.swing.JRadioButton cipherFileRadio;
    private javax.swing.JRadioButton exportDirRadioButton;
    private javax.swing.JRadioButton exportTimestampToCurrentRadioButton;
    private javax.swing.JRadioButton exportTimestampToDirRadioButton;
    private javax.swing.JRadioButton cardStoreRadioButton;
    private javax.swing.JRadioButton cryptogramFileDirRadioButton;
    private javax.swing.JRadioButton cryptogramSelectedDirRadioButton;
    private javax.swing.JRadioButton envelopeExclusiveRadioButton;
    private javax.swing.JRadioButton envelopeInclusiveRadioButton;
    private javax.swing.JRadioButton etsiFormatRadio;
    private javax.swing.JRadioButton explicitRadio;
    private javax.swing.JRadioButton implicitRadio;
    private javax.swing.JRadioButton radioWindowsStore;
    private javax.swing.JRadioButton radioXades;
    private javax.swing.JLabel certStoreLabel;
    private javax.swing.JPanel selectCertificateStorePanel;
    private javax.swing.JButton browseExportDirButton;
    private javax.swing.JPanel selectDefaultSignCertificatePanel;
    private javax.swing.JPanel selectDefaultTimestampCertificatePanel;
    private javax.swing.JLabel selectLookAndFeelLabel;
    private javax.swing.JCheckBox signEnvelopedCheckBox;
    private javax.swing.JPanel signFormatPanel;
    private javax.swing.JPanel signInfoPanel;
    private javax.swing.JScrollPane signInfoScrollPane;
    private javax.swing.JPanel signOutputFolderPanel;
    private javax.swing.ButtonGroup signGroup;
    private javax.swing.ButtonGroup timestampGroup;
    private javax.swing.JLabel signTimestampInfoLabel;
    private javax.swing.JCheckBox signTimestampRequestCheckBox;
    private org.jdesktop.swingx.JXHyperlink signTimestampSettingsXHyperlink;
    private javax.swing.JPanel signTypePanel;
    private javax.swing.JComboBox signVerifyTypeComboBox;
    private javax.swing.JLabel signVerifyTypeLabel;
    private javax.swing.JTextArea textAreaEnvelopeContentTypeExclusive;
    private javax.swing.JTextArea textAreaEnvelopeContentTypeInclusive;
    private javax.swing.JTextField textFieldExportDataDir;
    private javax.swing.JTextField textFieldExportDecryptedToDir;
    private javax.swing.JTextField textFieldExportTimestampToDir;
    private javax.swing.JTextField proxyHostField;
    private javax.swing.JTextField authUserField;
    private javax.swing.ButtonGroup tokenGroup;
    private javax.swing.JPanel timestampOutputFolderPanel;
    private javax.swing.JPanel timestampPanel;
    private javax.swing.JScrollPane timestampScrollPane;
    /**
     * Declared as JComboBox but holds a TsaAddressComboBox; applySettings also casts it to
     * UniComboBox for getRealItemCount.
     */
    private javax.swing.JComboBox timestampTsaAddressComboBox;
    private javax.swing.JToggleButton toggleButtonDecrypt;
    private javax.swing.JToggleButton toggleButtonEncrypt;
    private javax.swing.JToggleButton toggleButtonGlobal;
    private javax.swing.JToggleButton toggleButtonLook;
    private javax.swing.JToggleButton toggleButtonSign;
    private javax.swing.JToggleButton toggleButtonTimestamp;
    private javax.swing.JToggleButton toggleButtonVerification;
    private javax.swing.JTextArea txtEtsiInfo;
    private javax.swing.JTextField txtEtsiPolicyPath;
    private javax.swing.JTextField txtProxyNotFor;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JTextField txtProxyPort;
    private javax.swing.JTextArea txtXadesInfo;
    private javax.swing.JTextField txtXadesPolicyPath;
    private javax.swing.JComboBox updateCheckPeriodComboBox;
    private javax.swing.JLabel updateCheckPeriodLabel;
    private javax.swing.JPanel updatesPanel;
    private javax.swing.JCheckBox ldapCheckBox;
    private javax.swing.JPanel verificationSettingsPanel;
    private javax.swing.JPanel verifyPanel;
    private javax.swing.JScrollPane verifyPanelScrollPane;
    private javax.swing.JLabel verifyTimestampInfoLabel;
    private org.jdesktop.swingx.JXHyperlink verifyTimestampSettingsXHyperlink;
    /**
     * One renderer instance is shared by both verify-type combos.
     */
    private VerifyTypeListCellRenderer verifyTypeRenderer;
    private javax.swing.JComboBox verifyVerifyTypeComboBox;
    private javax.swing.JLabel verifyVerifyTypeLabel;
    private javax.swing.JTextArea xadesDescriptionTextArea;
    private javax.swing.JButton xadesPolicyDeleteButton;
    private javax.swing.JLabel xadesPolicyInfoLabel;
    private javax.swing.JPanel xadesPolicyPanel;
    private javax.swing.JLabel xadesPolicyPathLabel;
    private javax.swing.JButton xadesSelectPolicyButton;

    // End of variables declaration//GEN-END:variables
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
}
