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

/**
 * Panel ustawien aplikacji PCJA
 * 
 */
public class ConfigurationPanel extends JXPanel
    implements TimingTarget, SettingsStore, ValidationStatusListener {

    private final static long serialVersionUID = 4701685483751874555L;
    private final static Logger logger = LoggerFactory.getLogger( ConfigurationPanel.class );

    /**
     * Loaded once when the class initializes. If the bundle cannot be found, getBundle throws
     * MissingResourceException and class initialization fails.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
    private Dialogs dialogs;
    private Animator animator;
    
    /**
     * These actions are created with the field initializers, before the constructor body runs.
     * They already exist when initComponents executes.
     */
    private Action globalSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The literal is the page key handed to showPanel. Each action below differs only
                // in this key, so renaming it in one place changes which page that action asks
                // for.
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
    private Action lafSettingsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showPanel("lafSettings");
            }
        };
    private boolean initialized = false;

    /**
     * Starts false, so isUserInputOk reports false until setUserInputOk(true) is called.
     */
    private boolean settingsChanged;
    
    /**
     * Simply returns the flag last given to setUserInputOk. Nothing in this class sets it
     * otherwise.
     */
    public boolean isUserInputOk() {
        return settingsChanged;
    }
    
    /** Creates new form ConfigurationPanel */
    public ConfigurationPanel() {
        
        dialogs = Dialogs.getInstance();
        
        // initComponents must run before loadSettings, since loading writes values into the
        // components it creates.
        initComponents();
        loadSettings();
        // Runs after loadSettings so the minimum size is taken from the preferred size with the
        // stored values already filled in.
        JFCUtils.setMinPrefSize(this, getPreferredSize());
        // 500 ms animation that calls back into this panel as its TimingTarget. It is only created
        // here, not started.
        animator = new Animator(500, this);
    }
    /**
     * Holds the verify state for setVerifyEnabled and isVerifyEnabled, despite its name. It starts
     * true, so the verify toggle counts as enabled until a setter says otherwise.
     */
    private boolean encryptEnabled = true;

    public void setEncryptEnabled(boolean aFlag) {
        // Encrypt state is kept in encryptEnabled2, which only this setter and isEncryptEnabled
        // use.
        this.encryptEnabled2 = aFlag;
        // The toggle is hidden, not disabled, and may still be selected. The next call moves the
        // selection away from it.
        this.modeToggle2.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isEncryptEnabled() {
        return this.encryptEnabled2;
    }
    /**
     * Holds the sign state for setSignEnabled and isSignEnabled, despite its name. It starts true.
     */
    private boolean decryptEnabled = true;

    public void setDecryptEnabled(boolean aFlag) {
        // Decrypt state is kept in decryptEnabled2. The toggle it hides is modeToggle1.
        this.decryptEnabled2 = aFlag;
        this.modeToggle1.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isDecryptEnabled() {
        return this.decryptEnabled2;
    }
    /**
     * These two back setEncryptEnabled/isEncryptEnabled and setDecryptEnabled/isDecryptEnabled.
     * Both start true.
     */
    private boolean encryptEnabled2 = true;
    private boolean decryptEnabled2 = true;
    private boolean timestampEnabled = true;

    /**
     * @param timestampEnabled the timestampEnabled to set
     */
    public void setTimestampEnabled(boolean timestampEnabled) {
        this.timestampEnabled = timestampEnabled;
        // Hides the whole timestamp panel rather than single controls inside it.
        this.tsaPanel.setVisible(timestampEnabled);
        selectDefaultVisibleOption();
    }

    /**
     * @return the timestampEnabled
     */
    public boolean isTimestampEnabled() {
        return timestampEnabled;
    }
    private boolean active = true;

    public void setSignPdfEnabled(boolean aFlag) {
        // Stored in the field active. Only ocspCheckBox is hidden by this flag.
        this.active = aFlag;
        this.ocspCheckBox.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isSignPdfEnabled() {
        return this.active;
    }

    /**
     * Moves the selection to modeToggle3 whenever it is visible and not already selected. doClick
     * fires the toggle's action listeners as a real click would, so that page's handler runs too.
     * If modeToggle3 is hidden, nothing changes and the current selection stays.
     */
    private void selectDefaultVisibleOption() {
        // Hiding a toggle with setVisible(false) does not deselect it. Without this check, a
        // hidden toggle could stay selected after one of the setters below runs.
        if(modeToggle3.isVisible() && (!modeToggle3.isSelected() ) ) {
            modeToggle3.doClick();
        }
    }

    public void setVerifyEnabled(boolean aFlag) {
        // Writes encryptEnabled, the field read back by isVerifyEnabled. setEncryptEnabled does
        // not touch it.
        this.encryptEnabled = aFlag;
        this.modeToggle7.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public boolean isVerifyEnabled() {
        return this.encryptEnabled;
    }

    public boolean isSignEnabled() {
        return this.decryptEnabled;
    }

    public void setSignEnabled(boolean aFlag) {
        // Writes decryptEnabled, the field read back by isSignEnabled. setDecryptEnabled does not
        // touch it.
        this.decryptEnabled = aFlag;
        this.modeToggle5.setVisible(aFlag);
        selectDefaultVisibleOption();
    }

    public void setUserInputOk(boolean userInputOk) {
        this.settingsChanged = userInputOk;
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox algorithmCombo;
    private javax.swing.JPanel additionalEncryptionOptionsPanel;
    private javax.swing.JPanel additionalSignOptionsPanel;
    private javax.swing.JPanel additionalTimestampOptionsPanel;
    private javax.swing.JPanel additionalVerifyOptionsPanel;
    private javax.swing.JCheckBox askForSignReasonCheckBox;
    private javax.swing.JButton browseButton;
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JButton addButton;
    private javax.swing.JButton browseCipherDirButton;
    private javax.swing.JButton browsePolicyButton;
    private javax.swing.JButton browseTimestampDirButton;
    private javax.swing.JPanel spacerPanel;
    private javax.swing.JScrollPane certScrollPane;
    private javax.swing.JCheckBox directoryCheckBox;
    private javax.swing.JCheckBox authCheckBox;
    private javax.swing.JCheckBox filePathCheckBox;
    private javax.swing.JCheckBox cacheCheck;
    private javax.swing.JCheckBox ocspCheckBox;
    private javax.swing.JButton checkUpdatesNowButton;
    private javax.swing.ButtonGroup decryptionOutputButtonGroup;
    private javax.swing.ButtonGroup cryptogramOutputButtonGroup;
    private javax.swing.ButtonGroup envelopeContentTypeButtonGroup;
    private javax.swing.JCheckBox commitmentTypeCheckBox;
    private javax.swing.JComboBox commitmentTypeComboBox;
    private CommitmentTypeRenderer commitmentTypeRenderer;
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
    private javax.swing.JScrollPane bodyScroll;
    private pl.pelritec.pcja.gui.components.DefaultCertificatePanel defaultSignCertificatePanel;
    private pl.pelritec.pcja.gui.components.DefaultCertificatePanel defaultTimestampCertificatePanel;
    private javax.swing.JCheckBox disableAdvancedEnvelopeCheckBox;
    private javax.swing.JToggleButton emptyToggleButton;
    private javax.swing.JScrollPane encryptionScrollPane;
    
    private javax.swing.JTextArea etsiDescriptionTextArea;
    private javax.swing.JButton etsiPolicyDeleteButton;
    private javax.swing.JLabel etsiPolicyInfoLabel;
    private javax.swing.JPanel buttonsPanel;
    private javax.swing.JLabel etsiPolicyPathLabel;
    private javax.swing.JButton etsiSelectPolicyButton;
    
    private javax.swing.JTextArea explicitDescriptionTextArea;
    private javax.swing.ButtonGroup exportDataButtonGroup;
    
    private javax.swing.JPanel globalPanel;
    private javax.swing.JScrollPane settingsScrollPane;
    private javax.swing.JTextArea implicitDescriptionTextArea;
    
    private javax.swing.JPanel contentPanel;
    private JButtonBar buttonBar;
    private javax.swing.JPanel authPanel;
    private javax.swing.JPanel decryptPanel;
    private javax.swing.JPanel decryptionSpacerPanel;
    private javax.swing.JPanel certificatePanel;
    private javax.swing.JPanel certPanel;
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
    private javax.swing.JScrollPane crlScroll;
    private javax.swing.JScrollPane ocspScroll;
    private javax.swing.JScrollPane qualifiedScrollPane;
    private javax.swing.JScrollPane timeScroll;
    private javax.swing.JScrollPane optionsScrollPane;
    private org.jdesktop.swingx.JXPanel bannerPanel;
    private javax.swing.JLabel iconLabel;
    private JPanel gapPanel19;
    
    private javax.swing.JScrollPane detailsScroll;
    private javax.swing.JLabel lastUpdateCheckLabel;
    private javax.swing.JLabel etsiPolicyIdLabel;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel ldapBaseDNLabel;
    private javax.swing.JTextField ldapBaseDnField;
    private javax.swing.JLabel ldapHostLabel;
    private javax.swing.JTextField ldapHostField;
    private javax.swing.JLabel ldapPortLabel;
    private javax.swing.JSpinner ldapPortSpinner;
    private javax.swing.JButton browseDirButton;
    private javax.swing.JPanel gapPanel20;
    private javax.swing.ButtonGroup toolbarButtonGroup;
    
    private javax.swing.JScrollPane policyScrollPane;
    private javax.swing.JPanel gapPanel21;
    private javax.swing.JLabel proxyHostLabel;
    private javax.swing.JLabel fontLabel;
    private javax.swing.JLabel proxyNotForLabel;
    private javax.swing.JLabel authPasswordLabel;
    private javax.swing.JLabel localeLabel;
    private javax.swing.JPanel gapPanel22;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JTextArea languageArea;
    private javax.swing.JRadioButton exportCurrentRadioButton;
    private javax.swing.JRadioButton cipherSelectedDirRadio;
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
    private javax.swing.JRadioButton radioOption15;
    private javax.swing.JRadioButton radioOption16;
    private javax.swing.JLabel certStoreLabel;
    private javax.swing.JPanel gapPanel23;
    private javax.swing.JButton browseExportDirButton;
    private javax.swing.JPanel gapPanel24;
    private javax.swing.JPanel gapPanel25;
    private javax.swing.JLabel cacheLabel;
    private javax.swing.JCheckBox certificateCheckBox;
    private javax.swing.JPanel gapPanel26;
    private javax.swing.JPanel gapPanel27;
    private javax.swing.JScrollPane tableScroll;
    private javax.swing.JPanel gapPanel28;
    private javax.swing.ButtonGroup signGroup;
    private javax.swing.ButtonGroup timestampGroup;
    private javax.swing.JLabel ocspLabel;
    private javax.swing.JCheckBox ocspCheck;
    private org.jdesktop.swingx.JXHyperlink docsLink;
    private javax.swing.JPanel gapPanel29;
    private javax.swing.JComboBox defaultSignCertCombo;
    private javax.swing.JLabel proxyLabel;
    private javax.swing.JTextArea proxyArea;
    private javax.swing.JTextArea hostsArea;
    private javax.swing.JTextField policyUrlField;
    private javax.swing.JTextField cipherDirField;
    private javax.swing.JTextField domainField;
    private javax.swing.JTextField proxyHostField;
    private javax.swing.JTextField authUserField;
    private javax.swing.ButtonGroup tokenGroup;
    private javax.swing.JPanel tsaPanel;
    private javax.swing.JPanel gapPanel30;
    private javax.swing.JScrollPane profileScroll;
    private javax.swing.JComboBox certificateComboBox;
    private javax.swing.JToggleButton modeToggle1;
    private javax.swing.JToggleButton modeToggle2;
    private javax.swing.JToggleButton modeToggle3;
    private javax.swing.JToggleButton modeToggle4;
    private javax.swing.JToggleButton modeToggle5;
    private javax.swing.JToggleButton modeToggle6;
    private javax.swing.JToggleButton modeToggle7;
    private javax.swing.JTextArea commentArea;
    private javax.swing.JTextField contactField;
    private javax.swing.JTextField emailField;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JTextField confirmField;
    private javax.swing.JTextArea reportArea;
    private javax.swing.JTextField reportField;
    private javax.swing.JComboBox digestCombo;
    private javax.swing.JLabel digestLabel;
    private javax.swing.JPanel gapPanel31;
    private javax.swing.JCheckBox ldapCheckBox;
    private javax.swing.JPanel gapPanel32;
    private javax.swing.JPanel gapPanel33;
    private javax.swing.JScrollPane chainScroll;
    private javax.swing.JLabel chainLabel;
    private org.jdesktop.swingx.JXHyperlink helpLink;
    private VerifyTypeListCellRenderer verifyTypeRenderer;
    private javax.swing.JComboBox encryptionAlgCombo;
    private javax.swing.JLabel keyLabel;
    private javax.swing.JTextArea keyArea;
    private javax.swing.JButton generateButton;
    private javax.swing.JLabel generateLabel;
    private javax.swing.JPanel gapPanel34;
    private javax.swing.JLabel closeLabel;
    private javax.swing.JButton closeButton;

    // End of variables declaration//GEN-END:variables
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
}
