package pl.pelritec.pcja.gui;

import iaik.cms.CertificateNotFoundException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.keys.codec.FileNameResolver;
import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.exceptions.ApplicationException;
import pl.pelritec.pcja.exceptions.OperationCancelledException;
import pl.pelritec.pcja.gui.components.SignReasonSelectionDialog;
import pl.pelritec.pcja.gui.components.SigningStatsDialog;
import pl.pelritec.pcja.keys.CertificateKeyHolder;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.dialogs.SignedDataReferenceSelectionDialog;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.SignatureUtils.SignFormat;
import pl.pelritec.procertum.util.SignatureUtils.SignType;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.internet.MimetypesFileTypeMap;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESException;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;
import pl.pelritec.render.FileIconLabelProvider;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.Overridable.Action;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.system.MailSender;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.SignTableModel;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Panel podpisywania dokumentów.
 */
public class SignPanel extends JXPanel implements TimingTarget, SettingsStore {

    private static final long serialVersionUID = 3810384281667558993L;
    
    private static final Logger LOG = LoggerFactory.getLogger(SignPanel.class);

    /**
     * Every user-visible text and message key comes from this bundle; ResourceBundle.getString
     * throws MissingResourceException for an absent key, so a renamed key fails only when the code
     * path that reads it runs.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * Singleton that supplies all modal prompts and the global parent window that dialogs are
     * centred on; fetched once in the constructor and reused by every action.
     */
    private final Dialogs dialogs;

    /**
     * Loaded once in the constructor; a ConfigurationException there is only logged and
     * construction continues, and the rest of the class reads this field directly whenever it
     * needs a setting.
     */
    private UserConfiguration settings;

    /**
     * Fade-in driver created with a 500 ms duration and this panel as its timing target, so
     * timingEvent receives the fraction that becomes the panel's alpha; stopped and restarted by
     * setVisible.
     */
    private final Animator fadeAnimator;
    /**
     * Token and key-store session for one signing run; created inside the worker of signFiles and
     * logged out on every path that leaves the worker after it was constructed.
     */
    private Crypto crypto;

    /**
     * Reacts only to the final event of a selection change on the table's own selection model
     * while row selection is enabled, so dragging across rows triggers one refresh instead of one
     * per intermediate row; the refresh parses signature files, hence the wait cursor.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {

            if (e.getSource() == filesTable.getSelectionModel()
                    && filesTable.getRowSelectionAllowed()) {
                if (e.getValueIsAdjusting() == false) {
                    LOG.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
                    try {
                        setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        updateDetails();
                    } finally {
                        // Restored in finally so an exception from updateDetails cannot leave the
                        // wait cursor on the panel.
                        setCursor(null);
                    }
                }
            }
        }
    };
    private JButton addDirectoryButton;
    private JButton addFileButton;
    private JPanel definedSignSettingsPanel;
    private JButton deleteFileButton;
    private JLabel errorLabel;
    private JTextArea errorTextArea;
    private JTextField failedCountField;
    private JLabel failedLabel;
    private JLabel fileDateLabel;
    private JTextField fileDateField;
    private JLabel fileNameLabel;
    private JTextField fileNameField;
    /**
     * Hidden in the layout, yet loadSettings keeps its text set to the configured output location
     * or the bundle text for the data file's own directory.
     */
    private JTextField outputDirectoryField;
    /**
     * Its model is always a SignTableModel; most methods cast getModel() to it and must convert
     * view indexes to model indexes, because the table can be sorted.
     */
    private JXTable filesTable;
    /**
     * This field and the total, success and failed count fields are written only by
     * updateCounters.
     */
    private JTextField pendingCountField;
    private JLabel filesToSignLabel;
    private JPanel informationPanel;
    private JPanel contentPanel;
    private JPanel spacerPanel;
    private JScrollPane errorScrollPane;
    private JScrollPane rightScrollPane;
    private JXPanel toolbarPanel;
    private JPanel errorPanel;
    private JPanel detailsPanel;
    private JPanel buttonsPanel;
    private JLabel pathLabel;
    private JTextField pathField;
    private JButton removeAllButton;
    private JButton showFileButton;
    private JButton showSignatureButton;
    private JButton signButton;
    private JPanel signDetailsPanel;
    private JLabel signStatusLabel;
    private JTextField signStatusField;
    private JPopupMenu filePopupMenu;
    private JTextField signatureFileField;
    private JTextField signFormatField;
    private JLabel signatureLabel;
    /**
     * Filled by updateDetails with the signatures parsed from the selected row's signature file;
     * showFileAction reads its first entry and showSignatureAction its selected or first entry.
     */
    private SignatureTree signatureTree;
    private JPanel signerPanel;
    private JLabel signerLabel;
    private JPanel mainPanel;
    private JSplitPane splitPane;
    private JTextField successCountField;
    private JLabel successLabel;
    private JTextField totalFilesField;
    private JLabel totalFilesLabel;
    /**
     * Mirrors the setting for using the stored default signing certificate; loadSettings sets it
     * and onUseDefaultCertificateChanged writes every change back to the settings.
     */
    private JCheckBox useDefaultCertificateCheckBox;
    /**
     * Holds the text-to-tooltip bindings of the buttons; they become active only when bind is
     * called at the end of initComponents, after all of them are added.
     */
    private BindingGroup bindingGroup;

    /**
     * Konstruuje panel.
     */
    public SignPanel() {
        dialogs = Dialogs.getInstance();
        try {
            settings = UserConfiguration.getInstance();
        } catch (ConfigurationException ex) {
            LOG.error("Nie mozna wczytac ustawien aplikacji", ex);
        }
        // Order matters: initComponents creates filesTable and sets its SignTableModel, initTable
        // then sizes its columns and registers listeners on it, and loadSettings writes into
        // fields that initComponents created.
        initComponents();
        initTable();
        loadSettings();
        // Created after loadSettings; setVisible stops and starts this animator, so it must exist
        // before the panel's visibility is changed.
        fadeAnimator = new Animator(500, this);
        // Starts with the details panel hidden and every detail field blank until a row is
        // selected.
        clearDetails();
    }

    /**
     * Creates every widget, lays them out in nested GridBagLayouts and wires each button, table
     * event and checkbox to its action method; it runs once from the constructor and must finish
     * before initTable, which expects the table model set here.
     */
    private void initComponents() {
        bindingGroup = new BindingGroup();

        filePopupMenu = new JPopupMenu();
        toolbarPanel = new JXPanel();
        removeAllButton = new JButton();
        addFileButton = new JButton();
        deleteFileButton = new JButton();
        addDirectoryButton = new JButton();
        signButton = new JButton();
        spacerPanel = new JPanel();
        mainPanel = new JPanel();
        splitPane = new JSplitPane();
        // Replaces the split pane UI so the divider it creates ignores setBorder and is drawn
        // without any border.
        splitPane.setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {
                    public void setBorder(Border b) {
                    }
                };
            }
        });
        JScrollPane filesScrollPane = new JScrollPane();
        // Table subclass whose tooltip lists every visible column as name and value for the row
        // under the mouse, followed by the file's full path and stored SHA-1 in hex; when the
        // mouse is outside every row it returns null, which shows no tooltip at all.
        filesTable = new JXTable() {
            @Override
            public String getToolTipText(MouseEvent event) {
                int tmpRow = rowAtPoint(event.getPoint());
                int rows = getRowCount();
                String text = null;
                // rowAtPoint returns -1 below the last row; the bounds check keeps getValueAt and
                // the conversion below from receiving an invalid row.
                if (tmpRow > -1 && tmpRow < rows) {
                    text = "";
                    int cols = getColumnCount();
                    for (int i = 0; i < cols; i++) {
                        text += getColumnName(i) + ": " + getValueAt(tmpRow, i);
                        text += "\n";
                    }

                    // getValueAt above works on view indexes, but getFile needs a model index, so
                    // the row is converted first; with sorting active the two differ.
                    SignTableModel tm = (SignTableModel) filesTable.getModel();
                    int row = filesTable.convertRowIndexToModel(tmpRow);

                    FileToSign file = tm.getFile(row);
                    text += BUNDLE.getString("SignPanel.fileTable.rowToolTip.path") + ": " + file.getPath() + "\n";
                    // This is the hash stored on the row, the same value verifyFileHash compares
                    // with the current file contents before signing, not one computed for the
                    // tooltip.
                    text += "SHA1: " + HexUtil.bytesToHex(file.getSha1Hash()) + "\n";
                }
                return text;
            }

            // Returns a multi-line tooltip so the newline-separated text built above is shown as
            // separate lines.
            @Override
            public JToolTip createToolTip() {
                MultilineToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        // Dropped entries that are regular files are added through addFiles, each call opening its
        // own progress dialog; a directory in the drop rejects it instead of being scanned.
        filesTable.setDropTarget(new AbstractFileDropTarget(filesTable) {

            @Override
            public void processFile(DropTargetDropEvent dtde, File file) {
                if (file.isFile()) {
                    addFiles(file);
                } else {
                    dtde.rejectDrop();
                }
            }
        });
        rightScrollPane = new JScrollPane();
        contentPanel = new JPanel();
        signDetailsPanel = new JPanel();
        detailsPanel = new JPanel();
        fileNameLabel = new JLabel();
        pathLabel = new JLabel();
        fileDateField = new JTextField();
        fileNameField = new JTextField();
        pathField = new JTextField();
        signatureLabel = new JLabel();
        signatureFileField = new JTextField();
        buttonsPanel = new JPanel();
        showFileButton = new JButton();
        showSignatureButton = new JButton();
        fileDateLabel = new JLabel();
        errorPanel = new JPanel();
        errorLabel = new JLabel();
        errorLabel.setVisible(false);
        errorScrollPane = new JScrollPane();
        errorTextArea = new JTextArea();
        signStatusLabel = new JLabel();
        signerPanel = new JPanel();
        signerLabel = new JLabel();
        signatureTree = new SignatureTree();
        signStatusField = new JTextField();
        informationPanel = new JPanel();
        filesToSignLabel = new JLabel();
        successLabel = new JLabel();
        failedLabel = new JLabel();
        totalFilesLabel = new JLabel();
        totalFilesField = new JTextField();
        pendingCountField = new JTextField();
        successCountField = new JTextField();
        failedCountField = new JTextField();
        definedSignSettingsPanel = new JPanel();
        JLabel signFormatLabel = new JLabel();
        JLabel outputDirectoryLabel = new JLabel();
        outputDirectoryField = new JTextField();
        useDefaultCertificateCheckBox = new JCheckBox();
        signFormatField = new JTextField();

        // The panel asks for a fixed minimum and preferred size of 780 by 580 and paints the
        // shared white fade background, whose alpha the fade animator changes.
        setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        setMinimumSize(new Dimension(780, 580));
        setName("SignPanel");
        setPreferredSize(new Dimension(780, 580));
        setRequestFocusEnabled(false);
        setLayout(new GridBagLayout());

        toolbarPanel.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        // A one-pixel top line in the look-and-feel's ToolBar.darkShadow colour separates the
        // toolbar from what lies above it.
        toolbarPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
        toolbarPanel.setLayout(new GridBagLayout());

        removeAllButton.setFont(removeAllButton.getFont());
        // Each button's mnemonic is the first character of its own bundle entry.
        removeAllButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.removeAllButton.mnemonic").charAt(0));
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        removeAllButton.setText(bundle.getString("SignPanel.removeAllButton.text"));
        removeAllButton.setPreferredSize(new Dimension(100, 23));
        // READ_WRITE binding from the button's text to its toolTipText, so the tooltip always
        // repeats the label; the same pattern follows for every button below.
        AutoBinding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton, ELProperty.create("${text}"), removeAllButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        removeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeAllAction(evt);
            }
        });

        GridBagConstraints gridBagConstraints;
        // Toolbar columns: add file 0, add directory 1, delete 2, remove all 3, stretching spacer
        // 4, sign 5; each cell spans all rows with REMAINDER.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        toolbarPanel.add(removeAllButton, gridBagConstraints);
        removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.removeAllButton.AccessibleContext.accessibleName")); // NOI18N
        removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.removeAllButton.AccessibleContext.accessibleDescription")); // NOI18N

        addFileButton.setFont(addFileButton.getFont());
        addFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.addFileButton.mnemonic").charAt(0));
        addFileButton.setText(bundle.getString("SignPanel.addFileButton.text"));
        addFileButton.setName("addFileButton");
        addFileButton.setPreferredSize(new Dimension(100, 23));
        AutoBinding binding1 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, addFileButton, ELProperty.create("${text}"), addFileButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding1);

        addFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addFilesAction(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 15, 12, 0);
        toolbarPanel.add(addFileButton, gridBagConstraints);
        addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.addFileButton.AccessibleContext.accessibleName")); // NOI18N
        addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.addFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        deleteFileButton.setFont(deleteFileButton.getFont());
        deleteFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.deleteFileButton.mnemonic").charAt(0));
        deleteFileButton.setText(bundle.getString("SignPanel.deleteFileButton.text"));
        deleteFileButton.setPreferredSize(new Dimension(100, 23));
        AutoBinding binding2 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, deleteFileButton, ELProperty.create("${text}"), deleteFileButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding2);

        deleteFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeSelectedFiles(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        toolbarPanel.add(deleteFileButton, gridBagConstraints);
        deleteFileButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.deleteFileButton.AccessibleContext.accessibleName")); // NOI18N
        deleteFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.deleteFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        addDirectoryButton.setFont(addDirectoryButton.getFont());
        addDirectoryButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.addDirectoryButton.mnemonic").charAt(0));
        addDirectoryButton.setText(bundle.getString("SignPanel.addDirectoryButton.text"));
        addDirectoryButton.setPreferredSize(new Dimension(100, 23));
        AutoBinding binding3 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton, ELProperty.create("${text}"), addDirectoryButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding3);

        addDirectoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addDirectoryAction(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        toolbarPanel.add(addDirectoryButton, gridBagConstraints);
        addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.addDirectoryButton.AccessibleContext.accessibleName")); // NOI18N
        addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.addDirectoryButton.AccessibleContext.accessibleDescription")); // NOI18N

        signButton.setFont(signButton.getFont());
        signButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.signButton.mnemonic").charAt(0));
        signButton.setText(bundle.getString("SignPanel.signButton.text"));
        signButton.setName("signButton");
        signButton.setPreferredSize(new Dimension(120, 23));
        AutoBinding binding4 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, signButton, ELProperty.create("${text}"), signButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding4);

        signButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                signAllAction(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        // gridwidth REMAINDER makes the sign button the last cell of the row, and its right inset
        // of 15 mirrors the left inset of the add-file button.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 5, 12, 15);
        toolbarPanel.add(signButton, gridBagConstraints);
        signButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.signButton.AccessibleContext.accessibleDescription")); // NOI18N

        // Fully transparent background, so the toolbar's painted fade shows through the spacer.
        spacerPanel.setBackground(new Color(255, 255, 255, 0));

        // The spacer prefers 205 by 23 but may shrink to zero and grow without limit; with weightx
        // 1.0 below it absorbs all spare toolbar width and pushes the sign button to the right
        // edge.
        GroupLayout spacerPanelLayout = new GroupLayout(spacerPanel);
        spacerPanel.setLayout(spacerPanelLayout);
        spacerPanelLayout.setHorizontalGroup(
                spacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 205, Short.MAX_VALUE)
        );
        spacerPanelLayout.setVerticalGroup(
                spacerPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 23, Short.MAX_VALUE)
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        toolbarPanel.add(spacerPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The toolbar sits in row 1 of the panel grid and stretches horizontally with the panel.
        add(toolbarPanel, gridBagConstraints);

        mainPanel.setLayout(new BorderLayout());

        splitPane.setBorder(null);
        splitPane.setDividerLocation(0.8);
        splitPane.setDividerSize(10);
        // resizeWeight 0.9 hands nine tenths of any extra width to the file list on the left and
        // one tenth to the details side.
        splitPane.setResizeWeight(0.9);
        // Continuous layout repaints both sides while the divider is being dragged.
        splitPane.setContinuousLayout(true);

        // The popup menu is set on the scroll pane and the table inherits it, so right-clicking a
        // row or the empty area below the rows opens the same menu; onFilesTableMousePressed
        // adjusts the selection first.
        filesScrollPane.setComponentPopupMenu(buildFilePopupMenu());

        filesScrollPane.setPreferredSize(new Dimension(200, 150));

        // The model must be a SignTableModel; initTable, the tooltip, the highlighters and every
        // action cast to it.
        filesTable.setModel(new SignTableModel());
        filesTable.setColumnMargin(0);
        filesTable.setInheritsPopupMenu(true);
        // Zero margins and hidden grid lines give rows without cell separators, leaving row
        // colouring to the highlighters set in initTable.
        filesTable.setIntercellSpacing(new Dimension(0, 0));
        filesTable.setName("filesToSignTable");
        // Width 0 leaves the width to the split pane; 150 is the preferred visible height of the
        // list.
        filesTable.setPreferredScrollableViewportSize(new Dimension(0, 150));
        filesTable.setShowHorizontalLines(false);
        filesTable.setShowVerticalLines(false);
        // Right-button presses adjust the selection before the inherited popup menu appears.
        filesTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                onFilesTableMousePressed(evt);
            }
        });
        // Tab is handled on key press, while Delete, Home and End are handled on key release.
        filesTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                onFilesTableKeyPressed(evt);
            }

            public void keyReleased(KeyEvent evt) {
                onFilesTableKeyReleased(evt);
            }
        });
        filesScrollPane.setViewportView(filesTable);
        filesTable.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.filesTable.AccessibleContext.accessibleName")); // NOI18N
        filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.filesTable.AccessibleContext.accessibleDescription")); // NOI18N

        splitPane.setLeftComponent(filesScrollPane);

        // The details side keeps a minimum width of 350 so the divider cannot squeeze it narrower;
        // both scroll bars move 10 pixels per unit.
        rightScrollPane.setBorder(null);
        rightScrollPane.setMinimumSize(new Dimension(350, 0));
        rightScrollPane.setPreferredSize(new Dimension(350, 0));
        rightScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        rightScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        contentPanel.setMinimumSize(new Dimension(350, 0));
        contentPanel.setPreferredSize(new Dimension(350, 0));
        contentPanel.setLayout(new GridBagLayout());

        signDetailsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("SignPanel.signDetailsPanel.border.title")));
        signDetailsPanel.setLayout(new BorderLayout());

        // Detail grid rows: 0 name, 1 path, 2 signature file, 3 modification date, 4 signer panel
        // with the signature tree, 5 status, 6 error panel, 7 preview buttons; labels sit in
        // column 0 and values in column 1.
        detailsPanel.setLayout(new GridBagLayout());

        fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(fileNameLabel.getFont().getStyle() | Font.BOLD));
        fileNameLabel.setLabelFor(fileNameField);
        fileNameLabel.setText(bundle.getString("SignPanel.fileNameLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        detailsPanel.add(fileNameLabel, gridBagConstraints);

        pathLabel.setFont(pathLabel.getFont().deriveFont(pathLabel.getFont().getStyle() | Font.BOLD));
        pathLabel.setLabelFor(pathField);
        pathLabel.setText(bundle.getString("SignPanel.pathLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        detailsPanel.add(pathLabel, gridBagConstraints);

        // Value fields are read-only, borderless and non-opaque so they look like labels while
        // their text can still be selected and scrolled; updateDetails puts the caret at 0 so the
        // start of long values is visible.
        fileDateField.setEditable(false);
        fileDateField.setFont(fileDateField.getFont());
        fileDateField.setText("2007-12-18 14:23:76");
        fileDateField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileDateField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        detailsPanel.add(fileDateField, gridBagConstraints);
        fileDateField.setText("");

        fileNameField.setEditable(false);
        fileNameField.setFont(fileNameField.getFont());
        fileNameField.setText("Umowa.doc");
        fileNameField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileNameField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        detailsPanel.add(fileNameField, gridBagConstraints);
        fileNameField.setText("");

        pathField.setEditable(false);
        pathField.setFont(pathField.getFont());
        pathField.setText("C:\\Dokumenty\\Umowa.doc");
        pathField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        pathField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        detailsPanel.add(pathField, gridBagConstraints);
        pathField.setText("");

        signatureLabel.setFont(signatureLabel.getFont().deriveFont(signatureLabel.getFont().getStyle() | Font.BOLD));
        signatureLabel.setLabelFor(signatureFileField);
        signatureLabel.setText(bundle.getString("SignPanel.signatureLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        detailsPanel.add(signatureLabel, gridBagConstraints);

        signatureFileField.setEditable(false);
        signatureFileField.setFont(signatureFileField.getFont());
        signatureFileField.setText("Umowa.doc.xades");
        signatureFileField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        signatureFileField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        detailsPanel.add(signatureFileField, gridBagConstraints);
        signatureFileField.setText("");

        showFileButton.setFont(showFileButton.getFont());
        showFileButton.setText(bundle.getString("SignPanel.showFileButton.text"));
        // Both preview buttons start disabled; updateDetails enables showFileButton for any
        // selected file and showSignatureButton only when that file has a signature file.
        showFileButton.setEnabled(false);
        // The button width may vary between 120 and 150 at a fixed height of 23.
        showFileButton.setMaximumSize(new Dimension(150, 23));
        showFileButton.setMinimumSize(new Dimension(120, 23));
        showFileButton.setPreferredSize(new Dimension(120, 23));
        AutoBinding binding5 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, showFileButton, ELProperty.create("${text}"), showFileButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding5);

        showFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showFileAction(evt);
            }
        });

        // buttonsPanel keeps the default FlowLayout of JPanel, so the two preview buttons sit
        // centred side by side.
        buttonsPanel.add(showFileButton);
        showFileButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.showFileButton.AccessibleContext.accessibleName")); // NOI18N

        showSignatureButton.setFont(showSignatureButton.getFont());
        showSignatureButton.setText(bundle.getString("SignPanel.showSignatureButton.text"));
        showSignatureButton.setEnabled(false);
        showSignatureButton.setMaximumSize(new Dimension(150, 23));
        showSignatureButton.setMinimumSize(new Dimension(120, 23));
        showSignatureButton.setPreferredSize(new Dimension(120, 23));
        AutoBinding binding6 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, showSignatureButton, ELProperty.create("${text}"), showSignatureButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding6);

        showSignatureButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showSignatureAction(evt);
            }
        });

        buttonsPanel.add(showSignatureButton);
        showSignatureButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.showSignatureButton.AccessibleContext.accessibleName")); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        detailsPanel.add(buttonsPanel, gridBagConstraints);

        fileDateLabel.setFont(fileDateLabel.getFont().deriveFont(fileDateLabel.getFont().getStyle() | Font.BOLD));
        fileDateLabel.setLabelFor(fileDateField);
        fileDateLabel.setText(bundle.getString("SignPanel.fileDateLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        detailsPanel.add(fileDateLabel, gridBagConstraints);

        errorPanel.setLayout(new GridBagLayout());

        // The error label was hidden when it was created; updateDetails shows it only for a file
        // that was signed with an error.
        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | Font.BOLD));
        errorLabel.setLabelFor(errorTextArea);
        errorLabel.setText(bundle.getString("SignPanel.errorLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        errorPanel.add(errorLabel, gridBagConstraints);

        errorScrollPane.setBackground(UIManager.getDefaults().getColor("window"));
        errorScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        errorScrollPane.setOpaque(false);
        errorScrollPane.setPreferredSize(new Dimension(160, 20));

        errorTextArea.setColumns(20);
        errorTextArea.setEditable(false);
        // Borrowing a JTextField font makes the multi-line error text look the same as the
        // single-line value fields.
        errorTextArea.setFont(new JTextField().getFont());
        // Word wrapping keeps long error messages inside the fixed-width details column instead of
        // scrolling sideways.
        errorTextArea.setLineWrap(true);
        errorTextArea.setRows(1);
        errorTextArea.setText(bundle.getString("SignPanel.errorTextArea.text"));
        errorTextArea.setWrapStyleWord(true);
        errorTextArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        errorTextArea.setOpaque(false);
        errorScrollPane.setViewportView(errorTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        errorPanel.add(errorScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // weighty 0.8 here against 0.5 for the signer panel splits spare vertical space roughly 8
        // to 5 between the error text and the signature tree.
        gridBagConstraints.weighty = 0.8;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        detailsPanel.add(errorPanel, gridBagConstraints);

        signStatusLabel.setFont(signStatusLabel.getFont().deriveFont(signStatusLabel.getFont().getStyle() | Font.BOLD));
        signStatusLabel.setLabelFor(signStatusField);
        signStatusLabel.setText(bundle.getString("SignPanel.signStatusLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        detailsPanel.add(signStatusLabel, gridBagConstraints);

        signerPanel.setLayout(new GridBagLayout());

        signerLabel.setFont(signerLabel.getFont().deriveFont(signerLabel.getFont().getStyle() | Font.BOLD));
        signerLabel.setText(bundle.getString("SignPanel.signerLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        signerPanel.add(signerLabel, gridBagConstraints);

        // Small minimum and preferred heights let the tree shrink; its cell weight in signerPanel
        // gives it whatever vertical space is available.
        signatureTree.setBorder(BorderFactory.createEtchedBorder());
        signatureTree.setMinimumSize(new Dimension(21, 25));
        signatureTree.setPreferredSize(new Dimension(21, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        signerPanel.add(signatureTree, gridBagConstraints);
        signatureTree.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.signatureTree.AccessibleContext.accessibleName")); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        detailsPanel.add(signerPanel, gridBagConstraints);

        signStatusField.setEditable(false);
        signStatusField.setFont(signStatusField.getFont());
        signStatusField.setText("Status");
        signStatusField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        signStatusField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        detailsPanel.add(signStatusField, gridBagConstraints);
        signStatusField.setText("");

        signDetailsPanel.add(detailsPanel, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        contentPanel.add(signDetailsPanel, gridBagConstraints);

        // Statistics rows: 0 total, 1 pending, 2 signed successfully, 3 failed; each value field
        // reads 0 until updateCounters runs.
        informationPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("SignPanel.informationPanel.border.title")));
        informationPanel.setLayout(new GridBagLayout());

        filesToSignLabel.setFont(filesToSignLabel.getFont().deriveFont(filesToSignLabel.getFont().getStyle() | Font.BOLD));
        filesToSignLabel.setLabelFor(pendingCountField);
        filesToSignLabel.setText(bundle.getString("SignPanel.filesToSignLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(filesToSignLabel, gridBagConstraints);

        successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | Font.BOLD));
        successLabel.setLabelFor(successCountField);
        successLabel.setText(bundle.getString("SignPanel.successLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(successLabel, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | Font.BOLD));
        failedLabel.setLabelFor(failedCountField);
        failedLabel.setText(bundle.getString("SignPanel.failedLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        informationPanel.add(failedLabel, gridBagConstraints);

        totalFilesLabel.setFont(totalFilesLabel.getFont().deriveFont(totalFilesLabel.getFont().getStyle() | Font.BOLD));
        totalFilesLabel.setLabelFor(totalFilesField);
        totalFilesLabel.setText(bundle.getString("SignPanel.totalFilesLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(totalFilesLabel, gridBagConstraints);

        totalFilesField.setEditable(false);
        totalFilesField.setFont(totalFilesField.getFont());
        totalFilesField.setText("0");
        totalFilesField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalFilesField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(totalFilesField, gridBagConstraints);

        pendingCountField.setEditable(false);
        pendingCountField.setFont(pendingCountField.getFont());
        pendingCountField.setText("0");
        pendingCountField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        pendingCountField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(pendingCountField, gridBagConstraints);

        successCountField.setEditable(false);
        successCountField.setFont(successCountField.getFont());
        successCountField.setText("0");
        successCountField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        successCountField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(successCountField, gridBagConstraints);

        failedCountField.setEditable(false);
        failedCountField.setFont(failedCountField.getFont());
        failedCountField.setText("0");
        failedCountField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        failedCountField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 10, 10);
        informationPanel.add(failedCountField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        contentPanel.add(informationPanel, gridBagConstraints);

        // Settings summary grid: row 0 the signature format text, row 1 the hidden output
        // directory, row 2 the default-certificate checkbox spanning both columns.
        definedSignSettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("SignPanel.definedSignSettingsPanel.border.title")));
        definedSignSettingsPanel.setLayout(new GridBagLayout());

        signFormatLabel.setFont(signFormatLabel.getFont().deriveFont(signFormatLabel.getFont().getStyle() | Font.BOLD));
        signFormatLabel.setLabelFor(signFormatField);
        signFormatLabel.setText(bundle.getString("SignPanel.signFormatLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        definedSignSettingsPanel.add(signFormatLabel, gridBagConstraints);

        outputDirectoryLabel.setFont(outputDirectoryLabel.getFont().deriveFont(outputDirectoryLabel.getFont().getStyle() | Font.BOLD));
        outputDirectoryLabel.setLabelFor(outputDirectoryField);
        outputDirectoryLabel.setText(bundle.getString("SignPanel.outputDirectoryLabel.text"));
        outputDirectoryLabel.setVisible(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        definedSignSettingsPanel.add(outputDirectoryLabel, gridBagConstraints);

        outputDirectoryField.setEditable(false);
        outputDirectoryField.setFont(outputDirectoryField.getFont());
        outputDirectoryField.setText(bundle.getString("SignPanel.fileSignatureDirectoryTextField.text"));
        outputDirectoryField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        outputDirectoryField.setOpaque(false);
        outputDirectoryField.setVisible(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        definedSignSettingsPanel.add(outputDirectoryField, gridBagConstraints);

        useDefaultCertificateCheckBox.setFont(useDefaultCertificateCheckBox.getFont().deriveFont(useDefaultCertificateCheckBox.getFont().getStyle() | Font.BOLD));
        useDefaultCertificateCheckBox.setText(bundle.getString("SignPanel.useDefaultCertificateCheckBox.text"));
        // The text comes first and the box follows it, 10 pixels apart.
        useDefaultCertificateCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
        useDefaultCertificateCheckBox.setIconTextGap(10);
        // Each toggle is written to the settings at once. loadSettings also calls setSelected, and
        // when that changes the state this listener writes the new value back: a checked box whose
        // stored default certificate has since gone becomes unchecked and the use flag is stored
        // as false.
        useDefaultCertificateCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                onUseDefaultCertificateChanged(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        definedSignSettingsPanel.add(useDefaultCertificateCheckBox, gridBagConstraints);

        signFormatField.setEditable(false);
        signFormatField.setFont(signFormatField.getFont());
        signFormatField.setText(bundle.getString("SignPanel.signatureFormatLabel.text"));
        signFormatField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        signFormatField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        definedSignSettingsPanel.add(signFormatField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        contentPanel.add(definedSignSettingsPanel, gridBagConstraints);

        rightScrollPane.setViewportView(contentPanel);

        splitPane.setRightComponent(rightScrollPane);

        mainPanel.add(splitPane, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 15, 15, 15);
        add(mainPanel, gridBagConstraints);
        // Activates the text-to-tooltip bindings collected above, so each tooltip takes its
        // button's current text.
        bindingGroup.bind();
    }

    /**
     * Removes every selected row, then keeps a selection at the same view position: the first
     * selected view row is remembered, clamped to the new last row and selected again. Example:
     * five rows with view rows 3 and 4 selected leave three rows, so index 3 is clamped to 2 and
     * the last row is selected.
     */
    private void removeSelectedFiles(ActionEvent evt) {
        // Like every user action in this panel, the work is passed to SmartSign.runTask rather
        // than done directly in the listener.
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0) {
                    int viewSelectedRow = filesTable.getSelectedRows()[0];
                    SignTableModel tm = (SignTableModel) filesTable.getModel();

                    // Selected view indexes are converted to model indexes before removal, because
                    // sorting can reorder rows.
                    int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                    LOG.info("Usuwanie wybranych plik\u00f3w: " + selectedRows.length);
                    tm.removeRows(selectedRows);

                    // updateUI reinstalls the table's UI delegate, forcing a full repaint after
                    // rows have gone.
                    filesTable.updateUI();
                    // Details are refreshed for the selection left after removal; selecting a row
                    // below then fires the selection listener, which refreshes them again for that
                    // row.
                    updateDetails();
                    if (filesTable.getRowCount() > 0) {
                        if (viewSelectedRow > filesTable.getRowCount() - 1) {
                            viewSelectedRow = filesTable.getRowCount() - 1;
                        }
                        // Only reached when rows remain, because a selection interval on an empty
                        // table would be out of range.
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }
                    // Counts are recomputed from the model after the rows are gone.
                    updateCounters();
                    focusFilesTable();
                }
            }
        });
    }

    /**
     * Resets every value field, tooltip and the signature tree, disables both preview buttons and
     * hides the details and signer panels; errorLabel visibility is left for updateDetails to
     * decide.
     */
    private void clearDetails() {
        detailsPanel.setVisible(false);
        fileNameField.setText(null);
        fileNameField.setToolTipText(null);
        pathField.setText(null);
        pathField.setToolTipText(null);
        signatureFileField.setText(null);
        signatureFileField.setToolTipText(null);
        fileDateField.setText(null);
        fileDateField.setToolTipText(null);
        showFileButton.setEnabled(false);
        showSignatureButton.setEnabled(false);
        signatureTree.setSignatures(null);
        signStatusField.setText(null);
        signStatusField.setToolTipText(null);
        errorTextArea.setText(null);
        errorTextArea.setToolTipText(null);
        signerPanel.setVisible(false);
    }

    /**
     * Rebuilds the details side from the selected file: clears everything, refreshes the signature
     * format summary (which falls back to settings when nothing is selected), fills name, path,
     * date and status, and for a file with a signature file parses that file with the engine of
     * its detected format to fill the tree. The panel is shown again only when a file is selected.
     */
    private void updateDetails() {
        detailsPanel.setVisible(false);
        clearDetails();

        FileToSign sign = getSelectedFile();

        updateSignatureFormatLabel(sign);

        if (sign != null) {
            // Three exclusive states: not yet signed, signed successfully, or marked signed with
            // an error; only the last shows the error label together with the stored message.
            if (sign.isSigned() == false) {
                errorLabel.setVisible(false);
            } else if (sign.isSigned() && sign.isOk()) {
                errorLabel.setVisible(false);
            } else if (sign.isSigned() && sign.isOk() == false) {
                errorLabel.setVisible(true);
                String errorMessage = sign.getErrorMessage();
                errorTextArea.setText(errorMessage);
                // Caret moved to the start so the beginning of a long message is what shows.
                errorTextArea.setCaretPosition(0);
            }
            fileNameField.setText(sign.getName());
            fileNameField.setCaretPosition(0);
            fileNameField.setToolTipText(fileNameField.getText());
            pathField.setText(sign.getPath());
            pathField.setCaretPosition(0);
            pathField.setToolTipText(pathField.getText());
            // The modification time is shown as yyyy-MM-dd HH:mm:ss in the default time zone.
            fileDateField.setText(DateFormatUtils.format(sign.lastModified(), "yyyy-MM-dd HH:mm:ss"));
            fileDateField.setCaretPosition(0);
            fileDateField.setToolTipText(fileDateField.getText());
            showFileButton.setEnabled(true);
            signStatusLabel.setVisible(true);
            signStatusField.setText(sign.getStatus());
            signStatusField.setToolTipText(signStatusField.getText());
            if (sign.getSignatureFile() != null) {
                signatureFileField.setText(sign.getSignatureFile().getName());
                signatureFileField.setCaretPosition(0);
                signatureFileField.setToolTipText(signatureFileField.getText());
                signerPanel.setVisible(true);
                // The format is detected from the signature file itself, not taken from the row;
                // each branch opens its own stream, and a parse failure only logs and leaves the
                // tree empty while the other details stay visible.
                SignatureUtils.SignFormat signatureFormat = SignatureUtils.getSignatureFormat(sign.getSignatureFile());
                switch (signatureFormat) {
                    case ETSI:
                        FileInputStream stream = null;
                        try {
                            UniETSI instance = UniETSIFactory.getInstance();
                            stream = new FileInputStream(sign.getSignatureFile());
                            List signatures = instance.getSignatures(stream);
                            signatureTree.setSignatures(signatures);
                        } catch (Exception e) {
                            LOG.error("B\u0142ad podczas czytania informacji o podpisie ETSI", e);
                            signatureTree.setSignatures(null);
                        } finally {
                            IOUtils.closeQuietly(stream);
                        }
                        break;
                    case XADES:
                        stream = null;
                        try {
                            UniXAdES instance = UniXAdESFactory.getInstance();
                            stream = new FileInputStream(sign.getSignatureFile());
                            List signatures = instance.getSignatures(stream);
                            signatureTree.setSignatures(signatures);
                        } catch (Exception e) {
                            LOG.error("B\u0142ad podczas czytania informacji o podpisie XAdES", e);
                            signatureTree.setSignatures(null);
                        } finally {
                            IOUtils.closeQuietly(stream);
                        }
                        break;
                    case PDF:
                        stream = null;
                        try {
                            UniPDF instance = UniPDFFactory.getInstance();
                            stream = new FileInputStream(sign.getSignatureFile());
                            List signatures = instance.getSignatures(stream);
                            signatureTree.setSignatures(signatures);
                        } catch (Exception e) {
                            LOG.error("B\u0142ad podczas czytania informacji o podpisie PDF", e);
                            signatureTree.setSignatures(null);
                        } finally {
                            IOUtils.closeQuietly(stream);
                        }
                        break;

                    // An unrecognised format shows no tree entries, yet the signature button below
                    // is still enabled.
                    default:
                        signatureTree.setSignatures(null);
                        break;
                }
                showSignatureButton.setEnabled(true);
            }
            detailsPanel.setVisible(true);
        }
    }

    /**
     * Returns the file of the selected view row, or null when nothing is selected; the view index
     * is converted so sorting cannot pick the wrong file, and a conversion result of -1 on a
     * non-empty table falls back to the first model row.
     */
    private FileToSign getSelectedFile() {
        SignTableModel tm = (SignTableModel) filesTable.getModel();

        int tmpRow = filesTable.getSelectedRow();
        if (tmpRow == -1) {
            return null;
        }
        int row = filesTable.convertRowIndexToModel(tmpRow);

        FileToSign file = null;

        if (filesTable.getRowCount() > 0 && row != -1) {
            file = tm.getFile(row);
        } else if (filesTable.getRowCount() > 0) {
            file = tm.getFile(0);
        }

        return file;
    }

    /**
     * Shows the multi-file chooser; null means the user cancelled. addFiles only starts a
     * background worker, so updateDetails here still sees the old selection, and the worker's done
     * step selects the first row when nothing is selected.
     */
    private void addFilesAction(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                File[] file = dialogs.showSelectFilesDialog();
                if (file != null) {
                    addFiles(file);
                    focusFilesTable();
                }
                updateDetails();
            }
        });
    }

    /**
     * Asks for a directory together with a recursion flag and a file filter, then hands all three
     * to addDirectory; a null result means the dialog was cancelled and nothing happens.
     */
    private void addDirectoryAction(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult res = dialogs.showSelectDirectoryDialog(false, true, true);
                if (res != null) {
                    File dir = res.getDirectory();
                    addDirectory(dir, res.isSearchSubdirectories(), res.getFileFilter());
                    updateDetails();
                    focusFilesTable();
                }
            }
        });
    }

    /**
     * Configures rendering, column widths, sorting, the selection listener and row colouring; it
     * needs at least four columns in the model that initComponents set.
     */
    private void initTable() {
        // One renderer for every column type, drawing each value through FileIconLabelProvider.
        filesTable.setDefaultRenderer(Object.class, new DefaultTableRenderer(new FileIconLabelProvider()));
        filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
        filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);
        // Column 2 sorts by number through the shared comparator instead of by string order.
        filesTable.getColumnExt(2).setComparator(Comparators.getNumberComparator());
        // Registered here, after the model is in place, on the table's current selection model.
        filesTable.getSelectionModel().addListSelectionListener(selectionListener);

        // Pink marks files flagged as signed whose result is not ok, the same rule updateCounters
        // uses for the failed count.
        HighlightPredicate signedWithErrorPredicate = new HighlightPredicate() {

            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                SignTableModel tm = (SignTableModel) filesTable.getModel();
                // adapter.row is a view index and must be converted before the model is asked for
                // the file.
                FileToSign fileToSign = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
                if (fileToSign.isSigned() && fileToSign.isOk() == false) {
                    return true;
                }
                return false;
            }
        };
        // Arguments are cell background, cell foreground, selected background and selected
        // foreground: unselected error rows get a pink background, while selected ones keep the
        // selection background and show pink text.
        Highlighter errorHighlighter = new ColorHighlighter(signedWithErrorPredicate, Color.PINK, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.PINK) {
        };

        // Orange marks the file currently inside the signing loop; signFiles sets the processing
        // flag before each file and clears it afterwards.
        HighlightPredicate processingPredicate = new HighlightPredicate() {

            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                SignTableModel tm = (SignTableModel) filesTable.getModel();
                FileToProcess fileToProcess = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
                if (fileToProcess.isProcessing()) {
                    return true;
                }
                return false;
            }
        };

        Highlighter processingHighlighter = new ColorHighlighter(processingPredicate, Color.ORANGE, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.ORANGE) {
        };
        // Both highlighters are installed on every cell, the processing one listed after the error
        // one.
        filesTable.setHighlighters(errorHighlighter, processingHighlighter);
    }

    /**
     * Starts one signing run over the given files on a SwingWorker behind a progress dialog; an
     * empty list only shows an error. When certificate, key, clide key or engine setup fails, the
     * worker returns null without setting started, and done then just closes the progress dialog;
     * otherwise done refreshes the table and shows the statistics.
     */
    private void signFiles(final List<File> files, final boolean encrypt) {

        if (files.size() == 0) {
            dialogs.showErrorDialog(BUNDLE.getString("SignPanel.signFiles.noFileToSign"));
            return;
        }

        // The progress dialog belongs to the global parent window; it is shown by startProgress
        // only after the worker has been started.
        final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progress.setTitle(BUNDLE.getString("SignPanel.signFiles.signing..."));

        // Sticky answers from the previous run are cleared, so an earlier skip-all or
        // overwrite-all answer does not carry into this run.
        globalOverrideAction = Overridable.Action.DO_NOTHING;
        archiveOverrideAction = Overridable.Action.DO_NOTHING;

        // The certificate and key of the previous run are dropped before the worker selects new
        // ones.
        signerCertificateEntry = null;
        privateKey = null;

        SwingWorker<ResultCounter, Object> worker = new SwingWorker<ResultCounter, Object>() {
            // The counter and the started flag are shared between doInBackground and done; started
            // becomes true only just before the file loop begins.
            ResultCounter counter = new ResultCounter();
            boolean started = false;

            @Override
            protected ResultCounter doInBackground() throws Exception {

                // Spins until the progress dialog reports it is visible; startProgress is called
                // only after worker.execute(), so the first progress calls would otherwise reach a
                // dialog not yet shown.
                while (progress.isVisible() == false) {
                    Thread.yield();
                }

                // A sign reason is asked only when Config enables the feature and the user setting
                // requests it; otherwise it is null and initSigningEngines adds no signer
                // declaration.
                if (Config.isAskForSignReasonEnabled()) {
                    if (settings.getAskForSignReason()) {
                        signReason = askSignReason();
                    } else {
                        signReason = null;
                    }
                } else {
                    signReason = null;
                }

                progress.setStaticMessage(BUNDLE.getString("SignPanel.searchingCertificates"));
                // Reset to null so the catch blocks below log out only a Crypto that was actually
                // constructed.
                crypto = null;
                try {

                    // The two settings flags choose which key stores Crypto consults;
                    // selectCertificate then sets qualifiedCertificate, which initSigningEngines
                    // and signFile both read.
                    crypto = new Crypto(settings.getPkcs11Enabled(), settings.getCryptoApiEnabled());
                    signerCertificateEntry = selectCertificate();

                    // The certification path is built only to fail early: its result is discarded,
                    // and any exception from it lands in the Throwable catch below, ending the run
                    // before a private key is requested.
                    UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signerCertificateEntry.getCertificate());
                } catch (OperationCancelledException ex) {
                    // Cancellation shows the cancelled notice instead of an error; both branches
                    // close the progress step and log out before returning null.
                    LOG.debug("Operacja anulowana", ex);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showOperationCanceledDialog();
                    if (crypto != null) {
                        crypto.logout();
                    }
                    return null;
                } catch (Throwable t) {
                    LOG.error("B\u0142ad podczas wybierania certyfikatu", t);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showErrorDialog(t);
                    if (crypto != null) {
                        crypto.logout();
                    }
                    return null;
                }

                progress.setStaticMessage(BUNDLE.getString("Wyszukiwanie kluczy..."));
                try {
                    // May prompt for a PIN; each failure kind gets its own log text and dialog,
                    // but all of them finish the progress step, log out and return null, so done
                    // sees started as false.
                    privateKey = crypto.getPrivateKey(signerCertificateEntry);

                } catch (OperationCancelledException ex) {
                    LOG.debug("Operacja anulowana", ex);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showOperationCanceledDialog();
                    crypto.logout();
                    return null;
                } catch (IAIKPkcs11AuthenticationException ex) {
                    LOG.error("Wprowadzono nieprawid\u0142owy kod PIN podczas pr\u00f3by pobrania klucza prywatnego powi\u0105zanego z certyfikatem " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificateEntry.getCertificate()), ex);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showErrorDialog(ex);
                    crypto.logout();
                    return null;
                } catch (UnrecoverableKeyException ex) {
                    LOG.error("Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania klucza prywatnego powi\u0105zanego z certyfikatem " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificateEntry.getCertificate()), ex);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    String message = BUNDLE.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
                    // Without token information the message gets an extra line from the bundle
                    // under the checkIsCardInReader key.
                    if (signerCertificateEntry.getTokenInfo() != null) {
                        dialogs.showErrorDialog(message, ex);
                    } else {
                        message = message + SystemUtils.LINE_SEPARATOR + BUNDLE.getString("SignPanel.signFiles.checkIsCardInReader") + SystemUtils.LINE_SEPARATOR;
                        dialogs.showErrorDialog(message, ex);
                    }
                    crypto.logout();
                    return null;
                } catch (ApplicationException e) {
                    LOG.error("B\u0142ad podczas pobierania klucza prywatnego", e);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showErrorDialog(e.getMessage());
                    crypto.logout();
                    return null;
                } catch (Throwable t) {
                    LOG.error("B\u0142ad podczas pobierania klucza prywatnego", t);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showErrorDialog(String.format(BUNDLE.getString("SignPanel.signFiles.errorWhileGettingPrivateKey"), CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificateEntry.getCertificate())), t);
                    crypto.logout();
                    return null;
                }

                progress.setStaticMessage(BUNDLE.getString("SignPanel.signFiles.makingSign"));

                // Every verify type other than BES means a timestamp; with the timestamp-request
                // setting on as well, the clide certificate and key are selected before the
                // engines are configured, because initSigningEngines puts them into the engine
                // properties.
                boolean signatureWithTimestamp = settings.getSignVerifyType() != SignatureUtils.VerifyType.BES;

                if (signatureWithTimestamp && settings.getSignTimestampRequest()) {
                    try {
                        CertificateKeyHolder clideCertificateAndKey = SignatureVerifier.selectSigningKey(progress, crypto, settings);
                        // A null holder ends the run after logging out, without showing a further
                        // dialog.
                        if (clideCertificateAndKey == null) {
                            crypto.logout();
                            return null;
                        }
                        clideCertificateEntry = clideCertificateAndKey.getCertificateEntry();
                        clidePrivateKey = clideCertificateAndKey.getPrivateKey();
                    } catch (Throwable e) {
                        LOG.error("B\u0142ad podczas inicjowania pobierania certyfikatu i klucza CLIDE", e);
                        progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                        dialogs.showErrorDialog(e);
                        crypto.logout();
                        return null;
                    }
                }

                try {
                    // Must run after selectCertificate and the optional clide selection: the
                    // qualified flag picks the policy resources and the clide pair goes into the
                    // sign properties.
                    initSigningEngines();
                } catch (Throwable e) {
                    LOG.error("B\u0142ad podczas inicjowania ustawie\u0144 bibliotek kryptograficznych", e);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showErrorDialog(e);
                    crypto.logout();
                    return null;
                }

                // Registering the worker lets the progress dialog request cancellation, which the
                // loop checks before each file.
                progress.setWorker(this);
                // The range runs from 0 to the file count and advances by one nextStep per file.
                progress.prepare(0, files.size(), false, true);
                started = true;
                // An exception from signFile, encryption or archiving ends the loop for all
                // remaining files; cancellation shows the cancelled notice, any other error an
                // error dialog, and the session is logged out in both cases.
                try {
                    for (File file : files) {
                        if (isCancelRequested()) {
                            LOG.debug("Operacja anulowana");
                            break;
                        }
                        // The list must hold FileToSign instances; both callers take them from the
                        // SignTableModel.
                        FileToSign fileToSign = (FileToSign) file;
                        progress.nextStep(fileToSign.getPath());
                        try {
                            // The processing flag drives the orange highlighter and is cleared in
                            // finally even when signing throws.
                            fileToSign.setProcessing(true);
                            signFile(fileToSign, counter);

                            // For PDF and enveloped XAdES the signature is written into the data
                            // file itself, so the stored SHA-1 is refreshed here; otherwise the
                            // next verifyFileHash on this file would reject it as changed.
                            fileToSign.recalculateHash();
                            // Encryption and archiving run only for files that ended with a
                            // signature file; encryption also needs the Config switch and the
                            // caller's encrypt flag.
                            if (fileToSign.getSignatureFile() != null) {
                                if (Config.isSignWithEncryptionEnabled() && encrypt) {
                                    encryptSignature(fileToSign);
                                }
                                copyToOutputDirectory(fileToSign);
                            }
                        } finally {
                            fileToSign.setProcessing(false);
                            filesTable.updateUI();
                        }
                    }
                } catch (OperationCancelledException ex) {
                    LOG.debug("Operacja anulowana", ex);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showOperationCanceledDialog();
                } catch (Throwable t) {
                    LOG.error("B\u0142ad podczas podpisywania pliku", t);
                    progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));
                    dialogs.showErrorDialog(t);
                } finally {
                    crypto.logout();
                }

                // Failed is derived, not counted, and total counts every file signFile started.
                // Example: five files of which three were started, one signed and one skipped give
                // failed 3 − 1 − 1 = 1.
                counter.setFailed(counter.getTotal() - counter.getSuccess() - counter.getSkipped());

                // W trybie debug wypisuje liste nazw plikow wraz z plikami podpisow i ich statusami.

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Podpisano pliki:");
                    SignTableModel model = (SignTableModel) filesTable.getModel();
                    List<File> list = model.getAllFiles();
                    for (File f : list) {
                        FileToSign fToSign = (FileToSign) f;
                        if (fToSign.getSignatureFile() != null) {
                            LOG.debug("Nazwa: " + fToSign.getPath() + ", plik podpisu: " + fToSign.getSignatureFile().getPath() + ", status: " + fToSign.getStatus());
                        }
                    }
                }

                progress.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));

                // Refreshes the details of the selected row so a newly written signature file is
                // parsed and shown.
                updateDetails();
                return counter;
            }

            @Override
            protected void done() {
                try {
                    // started is still false after any early return in doInBackground; then only
                    // the progress dialog is closed and no statistics appear.
                    if (started == false) {
                        progress.stopProgress();
                        return;
                    }
                    // The run's private key is handed to SignatureVerifier.clearPinCache once
                    // signing has finished.
                    SignatureVerifier.clearPinCache(privateKey);
                    updateDetails();
                    updateCounters();
                    filesTable.updateUI();

                    SigningStatsDialog dlg = new SigningStatsDialog(dialogs.getGlobalParent(), true);
                    JFCUtils.centerOnParent(dialogs.getGlobalParent(), dlg);
                    progress.stopProgress();
                    // Files never reached count as skipped: with five files, three started, one
                    // signed and one skipped, the dialog shows 5 total, 1 signed, 1 failed and 1 +
                    // (5 − 3) = 3 skipped.
                    dlg.showStatistics(files.size(), counter.getSuccess(), counter.getFailed(), counter.getSkipped() + (files.size() - counter.getTotal()));
                } catch (Exception e) {
                    LOG.error("B\u0142ad podczas ko\u0144czenia procesu podpisywania", e);
                }
            }
        };

        // The worker starts before the progress dialog is shown; doInBackground waits for the
        // dialog's visibility before doing any work.
        worker.execute();
        progress.startProgress(BUNDLE.getString("SignPanel.signFiles.makingSign"));
    }

    /**
     * Recounts from the whole model: signed and ok is success, signed and not ok is failed, not
     * signed is pending, so each file lands in exactly one count. Example: rows (signed, ok),
     * (signed, not ok), (not signed) and one that signFile skipped, which it marks not signed,
     * give total 4, success 1, failed 1, pending 2.
     */
    private void updateCounters() {
        int okCount = 0;
        int failedCount = 0;
        int pendingCount = 0;
        FileTableModel model = (FileTableModel) filesTable.getModel();
        List<File> allFiles = model.getAllFiles();
        for (File file : allFiles) {
            FileToSign sign = (FileToSign) file;
            if (sign.isSigned() && sign.isOk()) {
                okCount++;
            } else if (sign.isSigned() && sign.isOk() == false) {
                failedCount++;
            } else if (sign.isSigned() == false) {
                pendingCount++;
            }
        }
        totalFilesField.setText("" + allFiles.size());
        pendingCountField.setText("" + pendingCount);
        successCountField.setText("" + okCount);
        failedCountField.setText("" + failedCount);
    }
    /**
     * Signs every file in the table with encryption off; an empty table ends in the no-file error
     * inside signFiles.
     */
    private void signAllAction(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                signFiles(FileTableUtils.getFilesFromTable(filesTable), false);
            }
        });
    }

    /**
     * Signs only the selected rows, converted to model indexes; an empty selection gives an empty
     * list and therefore the no-file error.
     */
    private void signSelectedAction(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                SignTableModel tm = (SignTableModel) filesTable.getModel();
                LOG.debug("Zaznaczone wiersze: " + selectedRows.length);
                
                List<File> files = tm.getFiles(selectedRows);

                signFiles(files, false);
            }
        });
    }

    /**
     * Previews the data behind the selected row. A file that is not changing a signature is opened
     * as it is. Otherwise the first signature in the tree supplies the data references: a single
     * one is used directly, several open a choice dialog, none ends with a warning; the chosen
     * reference's content is then exported or fetched into the temporary directory and previewed.
     * ETSI signature files end in an unsupported-operation error dialog.
     */
    private void showFileAction(ActionEvent evt) {

        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                final FileToSign fileToSign = getSelectedFile();
                if (fileToSign == null) {
                    LOG.warn("Nie zaznaczono pliku do podpisania");
                    return;
                }

                LOG.info("Otwieranie pliku do podpisania: " + fileToSign.getName());
                if (fileToSign.isChangingSign()) {
                    assert fileToSign.getSignatureFile() != null;

                    List<SignatureInfo> signatures = signatureTree.getSignatures();
                    if (signatures == null || signatures.size() <= 0) {
                        LOG.warn("Nie zaznaczono podpisu do wy\u015bwietlenia");
                        return;
                    }

                    // The first signature of the tree is used whichever tree node is selected.
                    final SignatureInfo selectedSignatureInfo = signatures.get(0);
                    try {
                        SignedDataReference selectedDataReference = null;
                        if (selectedSignatureInfo.getSignedDataReferences().size() > 1) {

                            final SignedDataReferenceSelectionDialog dialog = new SignedDataReferenceSelectionDialog(dialogs.getGlobalParent(), true);
                            dialog.setTitle(BUNDLE.getString("SignPane.showDocumentButtonActionPerformed.SignedDataReferenceSelectionDialog.title"));
                            dialog.setSignatureFile(fileToSign.getSignatureFile(), selectedSignatureInfo.getId());
                            dialog.addSignedDataSelectionListener(new ActionListener() {

                                public void actionPerformed(ActionEvent e) {
                                    if (dialog.getSelectedSignedDataReferences().size() == 0) {
                                        LOG.debug("Nie wybrano referencji");
                                    } else {
                                        LOG.debug("Wybrano referencje " + dialog.getSelectedSignedDataReferences().get(0).getId());
                                    }
                                    // Closes the dialog on any selection event, including an empty
                                    // one; the chosen reference is read after setVisible returns.
                                    SwingUtilities.fireWindowClosingEvent(dialog);
                                }
                            });
                            dialog.setLocationRelativeTo(dialog.getParent());
                            dialog.setVisible(true);
                            if (dialog.getSelectedSignedDataReferences() != null && dialog.getSelectedSignedDataReferences().size() > 0) {
                                selectedDataReference = dialog.getSelectedSignedDataReferences().get(0);
                            }
                        } else if (selectedSignatureInfo.getSignedDataReferences().size() == 1) {
                            selectedDataReference = selectedSignatureInfo.getSignedDataReferences().get(0);
                        }

                        // Covers both a signature without references and a dialog closed without a
                        // choice.
                        if (selectedDataReference == null) {
                            LOG.warn("Nie wybrano danych do wy\u015bwietlenia");
                            return;
                        }

                        switch (fileToSign.getSignatureFormat()) {
                            case ETSI:
                                // Thrown inside the outer try, so it ends in the error dialog of
                                // the outer catch rather than leaving the task.
                                throw new UnsupportedOperationException(BUNDLE.getString("SignPane.previewFileToSign.unsupportedMultiSignEtsiDocumentsView"));
                            case XADES:
                            case PDF: {
                                // Wyciągnij dane wskazane referencją do katalogu tymczasowego
                                try {
                                    File fileToOpen = null;
                                    String referenceURI = selectedDataReference.getURI().toString();
                                    // Three reference kinds: a fragment starting with # points
                                    // inside the signature file and is exported from it, an empty
                                    // URI means the signature file itself, and anything else is an
                                    // absolute URL or a path relative to the data file's directory
                                    // whose content is copied to a temporary file.
                                    if (referenceURI.startsWith("#")) {
                                        File tmpDir = SystemUtils.getJavaIoTmpDir();
                                        String tmpFilename = selectedDataReference.getContentFileName();
                                        // Without a content file name the URI text itself becomes
                                        // the temporary file name, which still passes through
                                        // resolveInDirectory.
                                        if (StringUtils.isBlank(tmpFilename)) {
                                            tmpFilename = selectedDataReference.getURI().toString();
                                        }
                                        fileToOpen = resolveInDirectory(tmpDir, tmpFilename);
                                        // Writes the content addressed by the reference id into
                                        // that temporary file.
                                        SignatureUtils.exportSignatureContent(fileToSign.getSignatureFile(), fileToOpen, selectedDataReference.getId(), true);
                                    } else if (referenceURI.equals("")) {
                                        fileToOpen = fileToSign.getSignatureFile();
                                    } else {

                                        URI uri = new URI(referenceURI);
                                        URL url = null;
                                        if (uri.isAbsolute()) {
                                            url = uri.toURL();
                                        } else {
                                            // Relative URIs are decoded against the data file's
                                            // parent directory through FileNameResolver before
                                            // becoming a file URL.
                                            File dataFile = FileNameResolver.decodeFileName(fileToSign.getParentFile(), referenceURI);
                                            url = dataFile.toURI().toURL();
                                        }
                                        File tmpDir = SystemUtils.getJavaIoTmpDir();
                                        // The temporary name is the last path segment of the URL,
                                        // kept inside the temporary directory by
                                        // resolveInDirectory.
                                        String tmpFilename = URIUtils.getFileName(url.toURI());
                                        fileToOpen = resolveInDirectory(tmpDir, tmpFilename);
                                        FileOutputStream out = null;
                                        InputStream in = null;
                                        try {
                                            in = url.openStream();
                                            out = new FileOutputStream(fileToOpen);
                                            // Both streams are closed quietly in finally whether
                                            // or not the copy completes.
                                            IOUtils.copy(in, out);
                                        } finally {
                                            IOUtils.closeQuietly(in);
                                            IOUtils.closeQuietly(out);
                                        }
                                    }
                                    if (fileToOpen != null) {
                                        openFileForPreview(fileToOpen);
                                    }
                                    // Returns right after the preview; the break below is reached
                                    // only after the catch has shown its error dialog.
                                    return;
                                } catch (Throwable e) {
                                    // Any failure in exporting or fetching the data is logged and
                                    // reported with the same bundle message.
                                    LOG.error(BUNDLE.getString("SignPane.previewFileToSign.couldNotUnPackDocument"), e);
                                    dialogs.showErrorDialog(BUNDLE.getString("SignPane.previewFileToSign.couldNotUnPackDocument"), e);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        LOG.error("B\u0142ad podczas otwierania pliku podpisanego", ex);
                        dialogs.showErrorDialog(ex);
                    }
                    return;
                }

                openFileForPreview(fileToSign);
            }
        });

    }

    /**
     * Builds the file for name under dir and rejects any name whose canonical path leaves dir. A
     * separator is appended to the base so a sibling sharing the prefix fails too: with dir /tmp,
     * name ../etc/x resolves to /etc/x and ../tmpx/y to /tmpx/y, both failing the /tmp/ prefix
     * test, while a.txt passes as /tmp/a.txt; a name of . resolves to /tmp itself and is rejected.
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        if (base.endsWith(File.separator) == false) {
            base = base + File.separator;
        }
        if (file.getCanonicalPath().startsWith(base) == false) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Marks the file read-only while it is handed to the system viewer and restores the earlier
     * writability afterwards, but only if the read-only change succeeded; when it fails a warning
     * is shown, and the preview still goes ahead after the user confirms.
     */
    private void openFileForPreview(File file) {
        boolean canWrite = file.canWrite();
        boolean setWritable = file.setWritable(false);
        try {
            if (setWritable == false) {
                // Nie udalo sie ustawic flagi "tylko do odczytu" dla pliku
                JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(), BUNDLE.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewWarn"), BUNDLE.getString("Ostrze\u017cenie"), JOptionPane.WARNING_MESSAGE);
            }
            // The viewer is opened only when the user answers OK; cancelling skips it.
            if (JOptionPane.showConfirmDialog(this, BUNDLE.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewInfo"), BUNDLE.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.information"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                pl.pelritec.commons.lang.SystemUtils.showFile(file, true);
            }
        } catch (Throwable e) {
            LOG.error("B\u0142ad podczas otwierania pliku podpisanego", e);
            dialogs.showErrorDialog(e);
            return;
        } finally {
            // Restores the writability read before the change; when setWritable(false) failed the
            // file was never changed, so nothing is restored.
            if (setWritable) {
                file.setWritable(canWrite);
            }
        }
    }

    /**
     * Shows signature details for the selected row. For PDF files the signature bytes are cut out
     * of the PDF by the id of the first selected tree signature, or the first signature when none
     * is selected, and previewed from memory; for other formats the preview dialog gets the
     * signature file path. Rows without a signature file do nothing.
     */
    private void showSignatureAction(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                FileToSign file = getSelectedFile();

                if (file != null) {
                    File signatureFile = file.getSignatureFile();
                    if (signatureFile == null) {
                        return;
                    }

                    LOG.info("Pokazywanie szczeg\u00f3\u0142\u00f3w podpisu z pliku: " + signatureFile.getAbsolutePath());
                    try {
                        if (file.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {
                            List<SignatureInfo> signatures = signatureTree.getSelectedSignatures();
                            if (signatures.isEmpty()) {
                                signatures = signatureTree.getSignatures();
                            }
                            if (!signatures.isEmpty()) {
                                SignatureInfo signatureInfo = signatures.get(0);
                                String signatureId = signatureInfo.getId();
                                InputStream pdfStream = null;

                                try {
                                    pdfStream = new FileInputStream(signatureFile);
                                    byte[] signature = PDFUtil.getSignature(pdfStream, signatureId);
                                    dialogs.showPreviewSignatureDialog(new ByteArrayInputStream(signature));
                                } finally {
                                    IOUtils.closeQuietly(pdfStream);
                                }
                            }
                        } else {
                            dialogs.showPreviewSignatureDialog(signatureFile.getAbsolutePath());
                        }
                    } catch (Exception ex) {
                        LOG.error("B\u0142\u0105d podczas pokazywania szczeg\u00f3\u0142\u00f3w podpisu", ex);
                        dialogs.showErrorDialog(ex);
                    }
                }
            }
        });
    }

    /**
     * With an empty table nothing is cleared or refreshed; otherwise the model is emptied, then
     * counters, table and details are refreshed and focus returns to the table.
     */
    private void removeAllAction(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                LOG.info("Usuwanie wszystkich plik\u00f3w z listy");
                if (filesTable.getRowCount() > 0) {
                    SignTableModel tm = (SignTableModel) filesTable.getModel();
                    tm.removeAll();
                    updateCounters();
                    filesTable.updateUI();
                    updateDetails();
                    focusFilesTable();
                }
            }
        });
    }

    /**
     * Mails the signatures of the selected rows: each ok row contributes its signature file, plus
     * the data file when the signature type is external. Rows that are not ok, or not FileToSign,
     * raise a warning: with nothing to attach the user is told and the action stops, otherwise the
     * user must confirm sending the partial set. The mail client is called only when MailSender
     * reports support.
     */
    private void sendByEmailAction(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                if (selectedRows.length == 0) {
                    return;
                }
                LOG.info("Wysy\u0142anie zaznaczonych podpisanych dokument\u00f3w jako e-mail");
                SignTableModel tm = (SignTableModel) filesTable.getModel();
                List<File> files = tm.getFiles(selectedRows);
                Boolean warn = Boolean.FALSE;
                List<String> attachments = new ArrayList<String>();
                for (File file : files) {
                    if (file instanceof FileToSign == false) {
                        warn = Boolean.TRUE;
                        continue;
                    }
                    FileToSign fileToSign = (FileToSign) file;
                    if (fileToSign.isOk() == false) {
                        warn = Boolean.TRUE;
                    } else {
                        attachments.add(fileToSign.getSignatureFile().getAbsolutePath());
                        SignatureUtils.SignType signatureType = fileToSign.getSignatureType();
                        if (signatureType.isExternal()) {
                            attachments.add(fileToSign.getAbsolutePath());
                        }
                    }
                }
                if (warn.equals(Boolean.TRUE)) {
                    if (attachments.size() == 0) {
                        JOptionPane.showMessageDialog(dialogs.getGlobalParent(), BUNDLE.getString("SignPanel.sendByEmailActionPerformed.noneNotSigned.message"), BUNDLE.getString("SignPanel.sendByEmailActionPerformed.noneNotSigned.title"), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    int ans = JOptionPane.showConfirmDialog(dialogs.getGlobalParent(), BUNDLE.getString("SignPanel.sendByEmailActionPerformed.someNotSigned.message"), BUNDLE.getString("SignPanel.sendByEmailActionPerformed.someNotSigned.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (ans != JOptionPane.YES_OPTION) {
                        return;
                    }
                }

                MailSender mailSender = new MailSender();
                if (mailSender.isSupported()) {
                    mailSender.mail(attachments.toArray(new String[0]));
                }
            }
        });
    }

    /**
     * Delete clicks the toolbar delete button so removal goes through the same action; Home and
     * End jump to the first or last row, and with Shift they pass true for both the toggle and
     * extend flags of JTable.changeSelection, which applies the anchor's selection state up to
     * that row.
     */
    private void onFilesTableKeyReleased(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_DELETE:
                deleteFileButton.doClick();
                break;
            case KeyEvent.VK_HOME:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(0, 0, true, true);
                } else {
                    filesTable.changeSelection(0, 0, false, false);
                }
                break;
            case KeyEvent.VK_END:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
                } else {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
                }
                break;
        }
    }

    /**
     * Right-click selection: Ctrl toggles the clicked row, Shift extends from the anchor, and a
     * plain right-click selects only that row unless it is already selected, so an existing
     * multi-row selection survives for the popup menu.
     */
    private void onFilesTableMousePressed(MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON3) {
            int rowIndex = filesTable.rowAtPoint(evt.getPoint());
            if (evt.isControlDown()) {
                filesTable.changeSelection(rowIndex, 0, true, false);
            } else if (evt.isShiftDown()) {
                filesTable.changeSelection(rowIndex, 0, true, true);
            } else if (filesTable.isRowSelected(rowIndex) == false) {
                filesTable.changeSelection(rowIndex, 0, false, false);
            }
        }
    }

    /**
     * Tab is handed to SwingUtilities.transferFocusAndConsume instead of the table's own Tab
     * handling between cells.
     */
    private void onFilesTableKeyPressed(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_TAB:
                SwingUtilities.transferFocusAndConsume(evt);
                break;
        }
    }

    /**
     * Written straight into the settings on every state change.
     */
    private void onUseDefaultCertificateChanged(ItemEvent evt) {
        settings.setDefaultSignCertificateUse(useDefaultCertificateCheckBox.isSelected());
    }
    /**
     * Only logs; nothing is persisted here, because the one editable setting on this panel is
     * stored as soon as it changes.
     */
    @Override
    public void saveSettings() {
        LOG.debug("Zapisywanie ustawie\u0144 podpisu");
    }

    /**
     * Refreshes the settings summary for the current selection; called from the constructor and
     * each time the panel becomes visible.
     */
    @Override
    public void loadSettings() {
        LOG.debug("\u0141adowanie ustawie\u0144 podpisu");
        updateSignatureFormatLabel(getSelectedFile());
    }

    /**
     * Picks the format and type to describe: the file's own format when it already has one, else
     * PDF with implicit type when PDF signing is allowed and the file is a PDF, else the
     * configured format and type. Example: configured XADES with DETACHED and verify type XL gives
     * the xades text, then XL, then a dash and the explicit text.
     */
    protected void updateSignatureFormatLabel(FileToSign sign) {
        SignatureUtils.SignFormat format = null;
        SignatureUtils.SignType type = null;
        if (sign != null) {
            if (sign.getSignatureFormat() != null) {
                format = sign.getSignatureFormat();
                type = sign.getSignatureType();
            } else {
                if (settings.getPdfSignAllowed()) {
                    if (sign.isPdf()) {
                        format = SignatureUtils.SignFormat.PDF;
                        type = SignatureUtils.SignType.IMPLICIT;
                    }
                }
            }
        }

        // Also the path taken when no file is selected.
        if (format == null) {
            format = settings.getSignOption();
            type = settings.getSignType();
            LOG.debug("W konfiguracji wybrano podpis " + format.toString() + " - " + type.toString());
        }

        String text = "";
        // Formats outside these three leave the text empty.
        switch (format) {
            case ETSI:
                text = BUNDLE.getString("SignPanel.loadSettings.etsi");
                break;
            case XADES:
                text = BUNDLE.getString("SignPanel.loadSettings.xades");
                break;
            case PDF:
                text = BUNDLE.getString("SignPanel.loadSettings.pdf");
                break;
        }

        String fullText;
        String sfmt = settings.getSignVerifyType().toString();
        fullText = text + " " + sfmt;

        // PDF shows no type suffix; for the other formats DETACHED and EXPLICIT read as explicit,
        // the three embedding types as implicit, and MIXED adds nothing after the dash.
        if (format != SignatureUtils.SignFormat.PDF) {
            fullText += " - ";
            switch (type) {
                case DETACHED:
                case EXPLICIT:
                    fullText += BUNDLE.getString("SignPanel.loadSettings.explicit");
                    break;
                case ENVELOPED:
                case ENVELOPING:
                case IMPLICIT:
                    fullText += BUNDLE.getString("SignPanel.loadSettings.implicit");
                    break;
            }
        }

        signFormatField.setText(fullText);
        signFormatField.setToolTipText(fullText);

        /*
         * Zapamiętana lokalizacja pliku podpisu.
         */
        if (settings.getSaveSignatureToSpecifiedLocation()) {
            // The configured directory when signatures go to a fixed location, otherwise the
            // bundle text standing for the signed file's own directory.
            outputDirectoryField.setText(settings.getSaveSignatureLocation());
        } else {
            outputDirectoryField.setText(BUNDLE.getString("SignPanel.loadSettings.signedFileDirectory"));
            outputDirectoryField.setCaretPosition(0);
        }
        outputDirectoryField.setToolTipText(outputDirectoryField.getText());

        try {
            // Checked only when the use flag is on and a default certificate is stored; a failure
            // while reading that certificate is logged and leaves the checkbox as it was.
            useDefaultCertificateCheckBox.setSelected(settings.getDefaultSignCertificateUse() && (settings.getDefaultSignCertificate() != null));
        } catch (Throwable e) {
            LOG.warn("B\u0142\u0105d podczas wczytywania domy\u015blnego certyfikatu", e);
        }
    }

    /**
     * Read from the settings on each call; initSigningEngines calls it twice, once for the blank
     * test and once for the path it opens.
     */
    public String getXadesPolicyPath() {
        String policy = settings.getXadesPolicyPath();
        LOG.debug("Polityka podpisu xades: " + policy);

        return policy;
    }

    public String getEtsiPolicyPath() {

        String policy = settings.getEtsiPolicyPath();
        LOG.debug("Polityka podpisu etsi: " + policy);

        return policy;
    }

    /**
     * Animation callback: the fraction runs from 0 to 1 over the 500 ms and becomes the panel's
     * alpha; begin, end and repeat need no action.
     */
    public void timingEvent(float fraction) {
        setAlpha(fraction);
    }

    public void begin() {
    }

    public void end() {
    }

    public void repeat() {
    }

    /**
     * Any running fade is stopped before the visibility changes and the animator is started again
     * afterwards; on becoming visible the settings summary is reloaded and the fade runs forward
     * from alpha 0.1.
     */
    @Override
    public void setVisible(boolean visible) {
        fadeAnimator.stop();
        super.setVisible(visible);
        if (visible) {
            loadSettings();
            setAlpha(0.1f);
            fadeAnimator.setStartDirection(Animator.Direction.FORWARD);
        }
        fadeAnimator.start();
    }

    /**
     * Appends the given files on a background worker behind a progress dialog, one file per append
     * so progress advances and cancellation is checked between files. The first failing append
     * shows an error and skips the remaining files; done recounts and, if nothing is selected,
     * selects the first row, which fires the selection listener.
     */
    public void addFiles(final File... files) {
        LOG.debug("Dodaje " + files.length + " plik\u00f3w");
        final SignTableModel tableModel = (SignTableModel) filesTable.getModel();

        final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progress.setTitle(BUNDLE.getString("SignPanel.addFiles.title"));

        SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

            @Override
            protected Object doInBackground() throws Exception {

                // Same wait for the progress dialog to become visible as in signFiles.
                while (progress.isVisible() == false) {
                    Thread.yield();
                }

                for (File file : files) {
                    if (isCancelRequested()) {
                        break;
                    }
                    try {
                        progress.nextStep(file.getPath());
                        LOG.info("Dodawanie pliku: " + file.getPath());
                        // A checked one-element list, so adding anything other than a File would
                        // throw at once.
                        List<File> list = Collections.checkedList(new ArrayList(), File.class);
                        list.add(file);
                        tableModel.append(list);
                    } catch (Throwable e) {
                        LOG.error("B\u0142\u0105d podczas dodawania pliku do podpisania", e);
                        dialogs.showErrorDialog(BUNDLE.getString("SignPanel.addFiles.errorWhileAddingFiles"), e);
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                progress.stopProgress();
                updateCounters();
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };
        worker.execute();
        // Registered after execute; the worker still waits for the dialog's visibility before
        // touching any file.
        progress.setWorker(worker);
        progress.startProgress(BUNDLE.getString("SignPanel.addFiles.addingFile:"));
    }

    /**
     * Same scheme as addFiles for a directory: files come from FileUtils.iterateFiles and each
     * must also pass the filter's accept before it is appended; iteration stops at a cancellation
     * request or at the first error.
     */
    public void addDirectory(final File directory, final boolean recursive, final FileFilter filter) {
        LOG.info("Dodawanie plik\u00f3w z katalogu: " + directory);
        final SignTableModel tableModel = (SignTableModel) filesTable.getModel();

        final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progress.setTitle(BUNDLE.getString("SignPanel.addDirectory.title"));

        SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

            @Override
            protected Object doInBackground() throws Exception {

                while (progress.isVisible() == false) {
                    Thread.yield();
                }

                String[] extensions = null;
                // Extensions go to iterateFiles only for a plain extension filter, narrowing the
                // listing at its source; the accept-all-except variant and any other filter get a
                // full listing from null extensions and rely on accept alone. Example: a filter
                // for pdf files lists only those, which accept then checks again.
                if (filter instanceof ExtensionFileFilter && (filter instanceof AcceptAllExceptExtensionFileFilter) == false) {
                    extensions = ((ExtensionFileFilter) filter).getExtensions();
                }
                // recursive decides whether subdirectories are walked as well.
                Iterator iterateFiles = FileUtils.iterateFiles(directory, extensions, recursive);
                while (iterateFiles.hasNext() && !isCancelRequested()) {
                    try {
                        File file = (File) iterateFiles.next();
                        if (filter != null) {
                            if (filter.accept(file) == false) {
                                LOG.debug("Plik: " + file.getPath() + " nie spe\u0142nia warunk\u00f3w filtrowania");
                                continue;
                            }
                        }
                        // Only files that passed the filter advance the progress dialog.
                        progress.nextStep(file.getPath());
                        LOG.debug("Dodawanie pliku: " + file.getPath());
                        List<File> list = Collections.checkedList(new ArrayList(), File.class);
                        list.add(file);
                        tableModel.append(list);
                    } catch (Throwable e) {
                        LOG.error("B\u0142\u0105d podczas dodawania pliku do podpisania", e);
                        dialogs.showErrorDialog(BUNDLE.getString("SignPanel.addFileToSignErrorMessage"), e);
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                progress.stopProgress();
                updateCounters();
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };
        worker.execute();

        progress.setWorker(worker);
        progress.startProgress(BUNDLE.getString("SignPanel.addDirectory.addingFile:"));
    }

    /**
     * Signer certificate and key of the current run: cleared in signFiles, set by its worker and
     * read by signFile for every file.
     */
    private CertificateEntry signerCertificateEntry = null;
    private PrivateKey privateKey = null;
    /**
     * Set by selectCertificate from the signer certificate; chooses the qualified engine methods
     * in signFile and the qualified policy resources in initSigningEngines.
     */
    private boolean qualifiedCertificate;

    /**
     * The clide certificate and key, set only when the run uses timestamps and the
     * timestamp-request setting is on, the same condition under which initSigningEngines reads
     * them.
     */
    private CertificateEntry clideCertificateEntry = null;
    private PrivateKey clidePrivateKey = null;

    /**
     * Reason chosen at the start of a run; when not blank it becomes the signer declaration
     * property.
     */
    private String signReason = null;

    /**
     * Engines fetched from their factories by initSigningEngines for each run and shared by
     * signFile and readSignatureIds; they carry that run's policies and properties.
     */
    UniETSI etsiSigner = null;
    UniXAdES xadesSigner = null;
    UniPDF pdfSigner = null;

    public boolean isQualifiedCertificate() {
        return qualifiedCertificate;
    }

    public void setQualifiedCertificate(boolean certQualified) {
        this.qualifiedCertificate = certQualified;
    }

    /**
     * Derives where a new signature goes. An existing signature file keeps its path. PDF
     * signatures and enveloped XAdES go into the data file, so its own path is returned; other
     * XAdES and all ETSI signatures go beside it with the first extension of the matching list
     * appended, leading dots stripped. Example: report.doc with a first extension of .ext becomes
     * report.doc.ext.
     */
    private String buildSignatureFileName(FileToSign sign, SignatureUtils.SignFormat signatureFormat, SignatureUtils.SignType signatureType) {
        File signatureFile = sign.getSignatureFile();
        if (signatureFile == null) {
            if (signatureFormat.isPdf()) {
                return sign.getAbsolutePath();
            }
            if (signatureFormat.isXades()) {
                if (signatureType.equals(SignatureUtils.SignType.ENVELOPED)) {
                    return sign.getAbsolutePath();
                } else {
                    return sign.getPath() + "." + StringUtils.stripStart(SignatureUtils.XADES_SIG_EXTS[0], ".");
                }
            } else {
                return sign.getPath() + "." + StringUtils.stripStart(SignatureUtils.ETSI_SIG_EXTS[0], ".");
            }
        } else {
            return signatureFile.getAbsolutePath();
        }
    }

    /**
     * Builds one property set from settings and run state, then configures the XAdES, ETSI and PDF
     * engines. XAdES and ETSI first get a bundled policy chosen by timestamp use and the qualified
     * flag, replaced by a non-blank policy path from settings. Non-empty properties become sign
     * properties and, for XAdES and ETSI, verify properties too. A missing bundled resource throws
     * RuntimeException, which signFiles reports before any file is signed.
     */
    private void initSigningEngines() throws FileNotFoundException, IOException, UniXAdESException, UniETSIException {
        SignProperties properties = new SignProperties();
        boolean signatureWithTimestamp = settings.getSignVerifyType() != SignatureUtils.VerifyType.BES;

        // Timestamped signatures need the TSA address, the clide pair when the request setting is
        // on, and the PDF timestamp flag.
        if (signatureWithTimestamp) {
            properties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", settings.getSelectedTsaAddress());
            if (settings.getSignTimestampRequest()) {
                properties.set("pl.pelritec.procertum.tst.clide.certificate", clideCertificateEntry.getCertificate());
                properties.set("pl.pelritec.procertum.tst.clide.privateKey", clidePrivateKey);
            }
            properties.setProperty("pdf.signature.use.timestamp", Boolean.TRUE.toString());
        }

        if (StringUtils.isNotBlank(signReason)) {
            properties.set("pl.pelritec.procertum.sign.signer.declaration", signReason);
        }

        UserConfiguration.CommitmentType commitmentType = settings.getCommitmentType();
        if (commitmentType != null) {
            properties.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", commitmentType.toString());
        }

        // The enhanced enveloped transform flag is passed only when enveloped signing is allowed.
        if (settings.getEnvelopedSignAllowed()) {
            properties.setProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", settings.getUseEnhancedEnvelopedTransform().toString());
        }

        xadesSigner = UniXAdESFactory.getInstance();
        InputStream resourceAsStream = null;
        String policyName;

        // Four bundled XAdES policies: xades_t_qualified, xades_t, xades_qualified and xades; each
        // stream is closed right after setSignaturePolicy returns.
        if (signatureWithTimestamp) {
            if (qualifiedCertificate) {
                policyName = "policy/xades_t_qualified.xml";
            } else {
                policyName = "policy/xades_t.xml";
            }
            resourceAsStream = getClass().getClassLoader().getResourceAsStream(policyName);
            if (resourceAsStream == null) {
                throw new RuntimeException(BUNDLE.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyName);
            } else {
                xadesSigner.setSignaturePolicy(resourceAsStream);
                IOUtils.closeQuietly(resourceAsStream);
            }
        } else {
            if (qualifiedCertificate) {
                policyName = "policy/xades_qualified.xml";
            } else {
                policyName = "policy/xades.xml";
            }
            resourceAsStream = getClass().getClassLoader().getResourceAsStream(policyName);
            if (resourceAsStream == null) {
                throw new RuntimeException(BUNDLE.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyName);
            } else {
                xadesSigner.setSignaturePolicy(resourceAsStream);
                IOUtils.closeQuietly(resourceAsStream);
            }
        }

        // A configured path is applied after the bundled policy, so the user's file takes
        // precedence.
        if (getXadesPolicyPath().trim().length() > 0) {
            policyName = getXadesPolicyPath();
            LOG.debug("Ustawiam polityk\u0119 podpisu: " + policyName);
            FileInputStream xadesPolicyStream = new FileInputStream(policyName);
            try {
                xadesSigner.setSignaturePolicy(xadesPolicyStream);
            } finally {
                IOUtils.closeQuietly(xadesPolicyStream);
            }
        }

        // With BES, no reason, no commitment type and enveloped signing disallowed, the property
        // set is empty and the engine keeps its own defaults.
        if (false == properties.isEmpty()) {
            xadesSigner.setSignProperties(properties);
            VerifyProperties verifyProperties = new VerifyProperties();
            // Raw cast only to iterate the entries; every key and value is copied so later
            // validation and X-Long upgrades use the same settings as signing.
            for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) (Set) properties.entrySet()) {
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            xadesSigner.setVerifyProperties(verifyProperties);
        }

        etsiSigner = UniETSIFactory.getInstance();

        if (signatureWithTimestamp) {
            if (qualifiedCertificate) {
                policyName = "policy/cades_t_qualified.spol";
            } else {
                policyName = "policy/cades_t.spol";
            }
            resourceAsStream = getClass().getClassLoader().getResourceAsStream(policyName);
            if (resourceAsStream == null) {
                throw new RuntimeException(BUNDLE.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyName);
            } else {
                etsiSigner.setSignaturePolicy(resourceAsStream);
                IOUtils.closeQuietly(resourceAsStream);
                // The TSA address is also put into a JVM-wide system property.
                System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", settings.getSelectedTsaAddress());
            }
        } else {
            if (qualifiedCertificate) {
                policyName = "policy/cades_qualified.spol";
            } else {
                policyName = "policy/cades.spol";
            }
            resourceAsStream = getClass().getClassLoader().getResourceAsStream(policyName);
            if (resourceAsStream == null) {
                throw new RuntimeException(BUNDLE.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyName);
            } else {
                etsiSigner.setSignaturePolicy(resourceAsStream);
                IOUtils.closeQuietly(resourceAsStream);
            }
        }

        // The same precedence rule applies to the ETSI engine's configured policy path.
        if (getEtsiPolicyPath().trim().length() > 0) {
            policyName = getEtsiPolicyPath();
            LOG.debug("Ustawiam polityke do podpisu: " + policyName);
            FileInputStream fileInputStream = new FileInputStream(policyName);
            etsiSigner.setSignaturePolicy(fileInputStream);
            IOUtils.closeQuietly(fileInputStream);
        }

        if (false == properties.isEmpty()) {
            etsiSigner.setSignProperties(properties);
            VerifyProperties verifyProperties = new VerifyProperties();
            for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) (Set) properties.entrySet()) {
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            etsiSigner.setVerifyProperties(verifyProperties);
        }

        // The PDF engine takes no policy file, only the sign properties.
        pdfSigner = UniPDFFactory.getInstance();
        if (false == properties.isEmpty()) {
            pdfSigner.setSignProperties(properties);
            VerifyProperties verifyProperties = new VerifyProperties();
            for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) (Set) properties.entrySet()) {
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
        }
    }

    /**
     * With the default-certificate option on and a certificate stored, that certificate is used
     * when it is currently valid and Crypto finds it; an expired or not-yet-valid one, or one not
     * found, shows a warning and falls back to Crypto.getSignCertificate, as does the option being
     * off. The chosen certificate then sets qualifiedCertificate.
     */
    private CertificateEntry selectCertificate() throws OperationCancelledException, CertificateException, PKIException, IOException, CertificateNotFoundException {
        CertificateEntry signerCertificateEntry = null;
        X509Certificate fromSettings = null;
        if (settings.getDefaultSignCertificateUse() && (fromSettings = settings.getDefaultSignCertificate()) != null) {
            boolean valid = false;
            try {
                // checkValidity tests against the current time; both exceptions simply leave valid
                // false.
                fromSettings.checkValidity();
                valid = true;
            } catch (CertificateExpiredException e) {
            } catch (CertificateNotYetValidException e) {
            }
            if (valid == false) {
                JOptionPane.showMessageDialog(dialogs.getGlobalParent(), BUNDLE.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotValid.message"), BUNDLE.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotValid.title"), JOptionPane.WARNING_MESSAGE);
            } else {
                CertificateEntry found = crypto.findCertificateEntry(fromSettings);
                if (found == null) {
                    JOptionPane.showMessageDialog(dialogs.getGlobalParent(), BUNDLE.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotFound.message"), BUNDLE.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotFound.title"), JOptionPane.WARNING_MESSAGE);
                } else {
                    signerCertificateEntry = found;
                }
            }
        }
        if (signerCertificateEntry == null) {
            signerCertificateEntry = crypto.getSignCertificate();
        }
        LOG.info("Wybrano certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(signerCertificateEntry.getCertificate()));
        if (CertificateUsage.isQualified(signerCertificateEntry.getCertificate())) {
            LOG.info("Certyfikat jest kwalifikowany");
            setQualifiedCertificate(true);
        } else {
            LOG.info("Certyfikat jest niekwalifikowany");
            setQualifiedCertificate(false);
        }
        return signerCertificateEntry;
    }

    /**
     * Opens file for writing; on FileNotFoundException the user is told and offered a save-as
     * dialog, and the chosen file is tried again recursively until one opens or the dialog is
     * cancelled, which throws OperationCancelledException. The returned entry carries the file
     * actually opened, so callers replace their signature path with it.
     */
    private AbstractMap.SimpleEntry<File, FileOutputStream> openSignatureOutput(File file) throws IOException, OperationCancelledException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            LOG.error("Nie uda\u0142o si\u0119 otworzy\u0107 pliku podpisu do zapisu", e);
            // Nie udalo sie otworzyc pliku podpisu do zapisu
            dialogs.showErrorDialog(BUNDLE.getString("SignPanel.cannotOpenSelectedFileChooseAnother"), e);
            file = dialogs.showSaveAsDialog(BUNDLE.getString("SignPanel.createFileOutputStream.saveSignIn"), file.getPath(), new SignsFileFilter());
            if (file != null) {
                return openSignatureOutput(file);
            } else {
                throw new OperationCancelledException();
            }
        }
        return new AbstractMap.SimpleEntry<File, FileOutputStream>(file, stream);
    }
    /**
     * Sticky answers for a run: globalOverrideAction for existing signature files,
     * archiveOverrideAction for files already present in the output directory. DO_NOTHING means
     * ask again; signFiles resets both, and a cancellation inside signFile resets the global one.
     */
    private Action globalOverrideAction = Action.DO_NOTHING;
    private Action archiveOverrideAction = Action.DO_NOTHING;

    /**
     * Signs one file: marks the row as a failed attempt up front, picks an action (a new
     * signature, or the user's choice when a signature file exists), performs it into a memory
     * buffer and writes the buffer to the signature file, then for the XL verify type upgrades the
     * signature to X-Long. Cancellation inside the action loops back to the question; other
     * exceptions store the message on the row and propagate.
     */
    private void signFile(final FileToSign sign, ResultCounter counter) throws Throwable {
        FileInputStream in = null;
        FileInputStream dataIn = null;
        FileOutputStream xmlOut = null;
        // Marked signed, not ok, with no certificate before any work, so every failure path leaves
        // the row counted as failed and highlighted pink; only success turns ok to true.
        counter.incrementTotal();
        sign.setSigned(true);
        sign.setStatus(BUNDLE.getString("SignPanel.sign.notSigned"));
        sign.setOk(false);
        sign.setSignerCertificate(null);

        File signatureFile = sign.getSignatureFile();

        // Without an existing signature file the action stays OVERRIDE_ONCE, which creates a fresh
        // signature.
        Action overrideAction = Action.OVERRIDE_ONCE;
        boolean tryAgainRequired = false;
        // Repeats only when an OperationCancelledException reaches the outer catch, for instance a
        // countersign dialog closed without a choice or a save-as cancelled while adding; the
        // question is then asked again. A CANCEL answer to the question itself is thrown before
        // the try and ends the whole run.
        do {
            tryAgainRequired = false;
            if (signatureFile != null && signatureFile.exists()) {
                LOG.info("Plik podpisu: " + signatureFile.getAbsolutePath() + " istnieje");
                overrideAction = resolveOverrideAction(sign);
            }

            List<String> previousIds = null;
            // Existing ids are recorded only when adding or countersigning under the XL verify
            // type, so the new signature's id can be found afterwards. Example: ids [S1] before
            // and [S1, S2] after mean S2 is upgraded.
            if (overrideAction.equals(Action.OVERRIDE_ONCE) == false && overrideAction.equals(Action.OVERRIDE_ALL) == false
                    && overrideAction.equals(Action.SKIP_ONCE) == false && settings.getSignVerifyType().equals(SignatureUtils.VerifyType.XL)) {
                // podpisy z pliku podpisu przed zmiana (drzewo pokazuje tylko plik zaznaczony w tabeli)
                previousIds = readSignatureIds(signatureFile, sign.getSignatureFormat());
            }
            try {
                switch (overrideAction) {
                    // A skipped file is reset to not signed, which updateCounters counts as
                    // pending, and the skip counter grows.
                    case SKIP_ONCE:
                        LOG.info("Pomini\u0119to podpisywanie pliku: " + sign.getPath());
                        sign.setStatus(BUNDLE.getString("SignPanel.sign.fileSkipped"));
                        sign.setSigned(false);
                        counter.incrementSkipped();
                        return;
                    case OVERRIDE_ONCE:
                        // Podpis nadpisywany

                        try {

                            LOG.info("Podpisywanie pliku: " + sign.getPath());
                            // Existing ENVELOPED and MIXED signatures cannot be replaced; the
                            // exception goes to the catch below, which records it on the row and
                            // rethrows.
                            if (sign.getSignatureType() != null) {
                                if (sign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                                    throw new UnsupportedOperationException(BUNDLE.getString("SignPane.sign.overrideOnce.overridingEnvelopedUnsupported"));
                                } else if (sign.getSignatureType().equals(SignatureUtils.SignType.MIXED)) {
                                    throw new UnsupportedOperationException(BUNDLE.getString("SignPane.sign.overrideOnce.overridingMixedUnsupported"));
                                }
                            }

                            // The old signature file is deleted unless it is the data file itself,
                            // and the row's reference is cleared so buildSignatureFileName derives
                            // a fresh name; a failed delete only logs.
                            if (signatureFile != null) {
                                if (signatureFile.getAbsoluteFile().equals(sign.getAbsoluteFile()) == false) {
                                    try {
                                        FileUtils.forceDelete(signatureFile);
                                    } catch (IOException e) {
                                        LOG.warn("B\u0142ad podczas usuwania nadpisywanego pliku podpisu", e);
                                    }
                                }
                                sign.setSignatureFile(null);
                            }
                            SignType type = null;

                            SignFormat signatureFormat = null;
                            xmlOut = null;

                            // PDF needs the Config switch, the settings flag and a name ending in
                            // .pdf in any letter case; otherwise the configured option decides
                            // between ETSI and XAdES.
                            if (Config.isSignPdfEnabled() && settings.getPdfSignAllowed() && sign.getName().toUpperCase().endsWith(".PDF")) {
                                LOG.debug("Wykonywanie podpisu PDF");
                                signatureFormat = SignatureUtils.SignFormat.PDF;
                            } else if (settings.getSignOption().isEtsi()) {
                                LOG.debug("Wykonywanie podpisu ETSI");
                                signatureFormat = SignatureUtils.SignFormat.ETSI;
                            } else if (settings.getSignOption().isXades()) {
                                LOG.debug("Wykonywanie podpisu XADES");
                                signatureFormat = SignatureUtils.SignFormat.XADES;
                            }

                            // The configured type maps onto engine types: for XAdES, DETACHED or
                            // EXPLICIT become detached, and the embedding types become enveloped
                            // for an XML file when enveloped signing is allowed, enveloping
                            // otherwise. Example: IMPLICIT on an XML file with enveloped allowed
                            // yields ENVELOPED, and type is updated so the signature path is the
                            // data file.
                            type = settings.getSignType();

                            SignatureType xadesSignType = null;
                            pl.pelritec.procertum.etsi.SignatureType etsiSignType = null;

                            if (signatureFormat.isPdf()) {
                                sign.setSignatureFormat(SignatureUtils.SignFormat.PDF);
                                sign.setSignatureType(SignatureUtils.SignType.IMPLICIT);
                            } else if (signatureFormat.isXades()) {
                                sign.setSignatureFormat(SignatureUtils.SignFormat.XADES);
                                switch (type) {
                                    case DETACHED:
                                    case EXPLICIT: {
                                        xadesSignType = SignatureType.DETACHED;
                                        sign.setSignatureType(SignatureUtils.SignType.DETACHED);
                                        break;
                                    }
                                    case ENVELOPING:
                                    case ENVELOPED:
                                    case IMPLICIT: {
                                        if (sign.isXml() && settings.getEnvelopedSignAllowed()) {
                                            type = SignType.ENVELOPED;
                                            xadesSignType = SignatureType.ENVELOPED;
                                            sign.setSignatureType(SignatureUtils.SignType.ENVELOPED);
                                        } else {
                                            xadesSignType = SignatureType.ENVELOPING;
                                            sign.setSignatureType(SignatureUtils.SignType.ENVELOPING);
                                        }
                                        break;
                                    }
                                    default: {
                                        throw new IllegalArgumentException(BUNDLE.getString("SignPane.sign.overrideOnce.incorrectSignFormat"));
                                    }
                                }
                            } else {
                                // ETSI needs only two engine types: DETACHED and EXPLICIT become
                                // EXPLICIT, the embedding types become IMPLICIT.
                                sign.setSignatureFormat(SignatureUtils.SignFormat.ETSI);
                                switch (type) {
                                    case DETACHED:
                                    case EXPLICIT: {
                                        etsiSignType = pl.pelritec.procertum.etsi.SignatureType.EXPLICIT;
                                        sign.setSignatureType(SignatureUtils.SignType.EXPLICIT);
                                        break;
                                    }
                                    case ENVELOPING:
                                    case ENVELOPED:
                                    case IMPLICIT: {
                                        etsiSignType = pl.pelritec.procertum.etsi.SignatureType.IMPLICIT;
                                        sign.setSignatureType(SignatureUtils.SignType.IMPLICIT);
                                        break;
                                    }
                                    default: {
                                        throw new IllegalArgumentException(BUNDLE.getString("SignPane.sign.overrideOnce.incorrectSignFormat"));
                                    }
                                }
                            }

                            in = new FileInputStream(sign);
                            // Throws when the file's current SHA-1 differs from the one stored on
                            // the row.
                            verifyFileHash(sign);
                            // Built after format and type were stored on the row and with its
                            // signature file cleared, so the path follows this run's choice.
                            signatureFile = new File(buildSignatureFileName(sign, signatureFormat, type));

                            // Every engine writes into memory first and the target is opened only
                            // after signing succeeded, so a failure never truncates an existing
                            // file, including the data file that PDF signing writes into.
                            ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();

                            if (signatureFormat.isPdf()) {
                                if (isQualifiedCertificate()) {
                                    pdfSigner.signQualified(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                } else {
                                    pdfSigner.sign(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                }
                                // The input is closed before the output is opened, because for PDF
                                // both are the same path.
                                IOUtils.closeQuietly(in);
                                in = null;
                                AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                signatureFile = entry.getKey();
                                xmlOut = entry.getValue();
                                IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                IOUtils.closeQuietly(xmlOut);
                                xmlOut = null;
                            } else if (signatureFormat.isXades()) {
                                // XAdES engines read the data through the file's URI; the stream
                                // opened above is closed by the finally block.
                                if (isQualifiedCertificate()) {
                                    if (sign.isXml()) {
                                        xadesSigner.signXMLQualified(sign.toURI(), signerCertificateEntry.getCertificate(), privateKey, xadesSignType, signatureOutputStream);
                                    } else {
                                        xadesSigner.signBinaryQualified(sign.toURI(), signerCertificateEntry.getCertificate(), privateKey, xadesSignType, signatureOutputStream);
                                    }
                                } else {
                                    if (sign.isXml()) {
                                        xadesSigner.signXML(sign.toURI(), signerCertificateEntry.getCertificate(), privateKey, xadesSignType, signatureOutputStream);
                                    } else {
                                        xadesSigner.signBinary(sign.toURI(), signerCertificateEntry.getCertificate(), privateKey, xadesSignType, signatureOutputStream);
                                    }
                                }
                                AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                signatureFile = entry.getKey();
                                xmlOut = entry.getValue();
                                IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                IOUtils.closeQuietly(xmlOut);
                                xmlOut = null;
                            } else {
                                String mimetype = "aplication/octet-stream";
                                String contentType = MimetypesFileTypeMap.getContentType(sign.toString());

                                // content.filename and content.type are set on the shared ETSI
                                // properties for each file, so they always describe the file being
                                // signed.
                                SignProperties etsiSignProperties = etsiSigner.getSignProperties();
                                etsiSignProperties.setProperty("content.filename", sign.getName());
                                etsiSignProperties.setProperty("content.type", contentType);
                                etsiSigner.setSignProperties(etsiSignProperties);

                                if (isQualifiedCertificate()) {
                                    etsiSigner.signQualified(in, signerCertificateEntry.getCertificate(), privateKey, etsiSignType, signatureOutputStream);
                                } else {
                                    etsiSigner.sign(in, signerCertificateEntry.getCertificate(), privateKey, etsiSignType, signatureOutputStream);
                                }
                                AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                signatureFile = entry.getKey();
                                xmlOut = entry.getValue();
                                IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                IOUtils.closeQuietly(xmlOut);
                                xmlOut = null;
                            }
                            // Only here does the row become ok, with its final signature path,
                            // status text and signer certificate; the success counter follows.
                            sign.setSignatureFile(signatureFile);
                            sign.setStatus(BUNDLE.getString("SignPanel.sign.signed"));
                            sign.setOk(true);
                            sign.setSignerCertificate(signerCertificateEntry.getCertificate());

                            counter.incrementSuccess();
                        } catch (Throwable e) {
                            try {
                                // Cleanup of a half-written signature happens only when no
                                // existing signature is being changed, the file exists as a
                                // regular file, the data file is not a PDF and PDF signing is
                                // allowed; for XML data with enveloped signing allowed it is kept,
                                // since that path may be the data file itself.
                                if (sign.isChangingSign() == false) {
                                    if (signatureFile != null && signatureFile.exists() && signatureFile.isFile() && FilenameUtils.isExtension(sign.getName().toLowerCase(), "pdf") == false && settings.getPdfSignAllowed()) {
                                        if (false == sign.isXml() || settings.getEnvelopedSignAllowed() == false) {
                                            FileUtils.forceDelete(signatureFile);
                                        }
                                    }
                                }
                            } catch (IOException ex) {
                                LOG.error("Nie uda\u0142o si\u0119 usun\u0105\u0107 b\u0142\u0119dnego pliku z podpisem", ex);
                            }
                            sign.setErrorMessage(FaultUtils.getFaultString(e));
                            // A cancellation, such as from the save-as dialog, ends this file
                            // without rethrow and without a retry; the row stays marked failed.
                            if (e instanceof OperationCancelledException) {
                                return;
                            } else {
                                throw e;
                            }
                        } finally {
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(xmlOut);
                        }
                        break;

                    case ADD_TO_EXISTING_SIGNATURE_ONCE:
                        // dołączenie podpisu do pliku podpisu
                        try {
                            LOG.info("Dodawanie podpisu do istniej\u0105cego pliku podpisu: " + signatureFile.getPath());
                            // ETSI signature files of MIXED type cannot take another signature.
                            if (sign.getSignatureType().equals(SignatureUtils.SignType.MIXED) && sign.getSignatureFormat().equals(SignatureUtils.SignFormat.ETSI)) {
                                throw new UnsupportedOperationException(BUNDLE.getString("SignPane.sign.addToExistingSignatureOnce.etsiMixedUnsupported"));
                            }

                            verifyFileHash(sign);

                            // For PDF the new signature is added to the already signed PDF, which
                            // is both input and output.
                            if (sign.getSignatureFormat().isPdf()) {
                                in = new FileInputStream(signatureFile);
                                ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();
                                if (isQualifiedCertificate()) {
                                    pdfSigner.addSignQualified(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                } else {
                                    pdfSigner.addSign(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                }
                                IOUtils.closeQuietly(in);
                                in = null;
                                AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                signatureFile = entry.getKey();
                                xmlOut = entry.getValue();
                                IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                IOUtils.closeQuietly(xmlOut);
                                xmlOut = null;
                            } else if (sign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) { // xades
                                // For MIXED and enveloped XAdES the signed data is located through
                                // the references of the first signature before anything is added.
                                if (sign.getSignatureType().equals(SignatureUtils.SignType.MIXED) || sign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                                    in = new FileInputStream(signatureFile);
                                    dataIn = new FileInputStream(sign);
                                    List<SignatureInfo> signatures = xadesSigner.getSignatures(in);

                                    IOUtils.closeQuietly(in);
                                    in = null;
                                    IOUtils.closeQuietly(dataIn);
                                    dataIn = null;

                                    List<ReferenceDataSource> dataSources = new ArrayList<ReferenceDataSource>();
                                    for (SignedDataReference reference : signatures.get(0).getSignedDataReferences()) {
                                        String uriText = reference.getURI().toString();
                                        // A fragment reference needs a content file beside the
                                        // signature file, tried by its name as given and then
                                        // URL-decoded; if neither exists the add fails with
                                        // FileNotFoundException, and a blank name fails with a
                                        // NullPointerException carrying a bundle message.
                                        if (uriText.startsWith("#")) {
                                            String xadesDateFileName = reference.getContentFileName();
                                            if (StringUtils.isBlank(xadesDateFileName)) {
                                                throw new NullPointerException(BUNDLE.getString("SignPane.sign.addToExistingSignatureOnce.someDataCouldNotBeFound"));
                                            }
                                            File file = new File(signatureFile.getParent(), xadesDateFileName);
                                            if (file.isFile()) {
                                                dataSources.add(new FileReferenceDataSource(file, reference.getURI().toString()));
                                                continue;
                                            } else {
                                                URLCodec codec = new URLCodec();
                                                String decodedName;
                                                try {
                                                    // Decoding turns escapes into characters, so
                                                    // my%20file.txt becomes my file.txt.
                                                    decodedName = codec.decode(reference.getContentFileName(), "UTF-8");
                                                    file = new File(signatureFile.getParent(), decodedName);
                                                    if (file.isFile()) {
                                                        dataSources.add(new FileReferenceDataSource(file, reference.getURI().toString()));
                                                        continue;
                                                    }
                                                } catch (Exception e) {
                                                    LOG.warn("B\u0142\u0105d podczas dekodowania nazwy pliku", e);
                                                }
                                                throw new FileNotFoundException(String.format("%s: %s", BUNDLE.getString("SignPane.sign.addToExistingSignatureOnce.dataFileCouldNotBeFound"), reference.getContentFileName()));
                                            }
                                        } else if (uriText.equals("")) {
                                            // An empty URI refers to the signature file itself,
                                            // which is passed separately, so no data source is
                                            // added for it.
                                            continue;
                                        } else {
                                            // Other URIs are used as absolute URLs or, when
                                            // relative, decoded against the signature file's
                                            // directory.
                                            URI uri = new URI(uriText);
                                            URL url = null;
                                            if (uri.isAbsolute()) {
                                                url = uri.toURL();
                                            } else {
                                                File deString = FileNameResolver.decodeFileName(signatureFile.getParentFile(), uriText);
                                                url = deString.toURI().toURL();
                                            }
                                            dataSources.add(new URLReferenceDataSource(reference.getId(), url));
                                        }
                                    }

                                    in = new FileInputStream(signatureFile);
                                    // Existing signatures are validated against the collected data
                                    // sources first; any exception aborts the add before a new
                                    // signature is made.
                                    xadesSigner.validate(in, dataSources.toArray(new ReferenceDataSource[0]));
                                    IOUtils.closeQuietly(in);
                                    in = null;

                                    // Each engine call consumes its stream, so the signature file
                                    // is opened again for the add.
                                    ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();
                                    in = new FileInputStream(signatureFile);
                                    if (isQualifiedCertificate()) {
                                        xadesSigner.addSignBinaryQualified(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream, dataSources.toArray(new ReferenceDataSource[0]));
                                    } else {
                                        xadesSigner.addSignBinary(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream, dataSources.toArray(new ReferenceDataSource[0]));
                                    }
                                    IOUtils.closeQuietly(in);

                                    AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                    signatureFile = entry.getKey();
                                    xmlOut = entry.getValue();
                                    IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                    IOUtils.closeQuietly(xmlOut);
                                    xmlOut = null;
                                } else {
                                    in = new FileInputStream(signatureFile);
                                    dataIn = new FileInputStream(sign);
                                    // Detached or enveloping XAdES: validate against the data file
                                    // stream, then reopen both streams for the add.
                                    xadesSigner.validate(in, dataIn);
                                    IOUtils.closeQuietly(in);
                                    in = null;
                                    IOUtils.closeQuietly(dataIn);
                                    dataIn = null;
                                    ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();

                                    in = new FileInputStream(signatureFile);

                                    dataIn = new FileInputStream(sign);
                                    if (isQualifiedCertificate()) {
                                        xadesSigner.addSignBinaryQualified(in, dataIn, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                    } else {
                                        xadesSigner.addSignBinary(in, dataIn, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                    }
                                    IOUtils.closeQuietly(in);
                                    in = null;
                                    IOUtils.closeQuietly(dataIn);
                                    dataIn = null;

                                    AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                    signatureFile = entry.getKey();
                                    xmlOut = entry.getValue();
                                    IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                    IOUtils.closeQuietly(xmlOut);
                                    xmlOut = null;
                                }
                            } else {
                                // Etsi
                                in = new FileInputStream(signatureFile);
                                dataIn = new FileInputStream(sign);
                                // ETSI: validate the existing file against the data, then reopen
                                // both streams and add.
                                etsiSigner.validate(in, dataIn);

                                IOUtils.closeQuietly(in);
                                in = null;
                                IOUtils.closeQuietly(dataIn);
                                dataIn = null;

                                ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();

                                in = new FileInputStream(signatureFile);
                                dataIn = new FileInputStream(sign);
                                if (isQualifiedCertificate()) {
                                    etsiSigner.addSignQualified(in, dataIn, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                } else {
                                    etsiSigner.addSign(in, dataIn, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                }
                                IOUtils.closeQuietly(in);

                                in = null;
                                IOUtils.closeQuietly(dataIn);
                                dataIn = null;

                                AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                signatureFile = entry.getKey();
                                xmlOut = entry.getValue();
                                IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                IOUtils.closeQuietly(xmlOut);
                                xmlOut = null;
                            }
                            sign.setSignatureFile(signatureFile);
                            sign.setStatus(BUNDLE.getString("SignPanel.sign.signed"));
                            sign.setOk(true);

                            sign.setSignerCertificate(signerCertificateEntry.getCertificate());

                            counter.incrementSuccess();
                        } catch (Exception e) {
                            sign.setErrorMessage(FaultUtils.getFaultString(e));
                            throw e;
                        } finally {
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(dataIn);
                            IOUtils.closeQuietly(xmlOut);
                        }
                        break;
                    case COUNTER_SIGNATURE_ONCE:

                        LOG.info("Kontrasygnowanie wybranego podpisu z pliku podpisu: " + signatureFile.getPath());
                        // Lists the file's signatures for the user to pick; a null result throws a
                        // cancellation, which the outer loop turns into asking the question again.
                        SignatureSelectionDialog selectionDialog = new SignatureSelectionDialog(dialogs.getGlobalParent(), signatureFile, true, false);
                        selectionDialog.setSignatureFileNameVisible(true);
                        JFCUtils.centerOnParent(dialogs.getGlobalParent(), selectionDialog);
                        selectionDialog.setVisible(true);
                        List selectedSignatures = selectionDialog.getSelectedSignatures();
                        if (selectedSignatures == null) {
                            throw new OperationCancelledException(BUNDLE.getString("SignPanel.userCancelledCountersigning"));
                        }

                        // przy wielu zaznaczonych podpisach kontrasygnowane są wszystkie
                        boolean counterSignAll = selectedSignatures.size() > 1;
                        // When more than one signature is picked everything is countersigned;
                        // otherwise only the first picked signature is.
                        SignatureInfo selectedSignatureInfo = (SignatureInfo) selectedSignatures.get(0);
                        try {
                            verifyFileHash(sign);
                            if (sign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {
                                // MIXED and enveloped XAdES are validated with the signature
                                // file's directory as the data location, the others against the
                                // data file stream.
                                if (sign.getSignatureType().equals(SignatureUtils.SignType.MIXED) || sign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                                    in = new FileInputStream(signatureFile);
                                    xadesSigner.validate(in, signatureFile.getParentFile().getAbsolutePath());
                                    IOUtils.closeQuietly(in);
                                    in = null;
                                } else {
                                    in = new FileInputStream(signatureFile);
                                    dataIn = new FileInputStream(sign);
                                    xadesSigner.validate(in, dataIn);
                                    IOUtils.closeQuietly(in);
                                    in = null;
                                    IOUtils.closeQuietly(dataIn);
                                    dataIn = null;
                                }

                                ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();
                                in = new FileInputStream(signatureFile);
                                if (isQualifiedCertificate()) {
                                    if (counterSignAll) {
                                        xadesSigner.counterSignQualified(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                    } else {
                                        xadesSigner.counterSignQualified(in, selectedSignatureInfo.getId(), signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                    }
                                } else if (counterSignAll) {
                                    xadesSigner.counterSign(in, signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                } else {
                                    xadesSigner.counterSign(in, selectedSignatureInfo.getId(), signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                }
                                IOUtils.closeQuietly(in);
                                in = null;
                                AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                signatureFile = entry.getKey();
                                xmlOut = entry.getValue();
                                IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                IOUtils.closeQuietly(xmlOut);
                                xmlOut = null;
                            } else {
                                // Etsi
                                if (sign.getSignatureType().equals(SignatureUtils.SignType.MIXED) == false) {
                                    in = new FileInputStream(signatureFile);
                                    dataIn = new FileInputStream(sign);
                                    // Only non-MIXED ETSI files are validated against the data
                                    // before countersigning.
                                    etsiSigner.validate(in, dataIn);
                                    IOUtils.closeQuietly(in);
                                    in = null;
                                    IOUtils.closeQuietly(dataIn);
                                    dataIn = null;
                                }
                                ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();
                                in = new FileInputStream(signatureFile);
                                if (isQualifiedCertificate()) {
                                    if (counterSignAll) {
                                        // For the ETSI engine, countersigning everything is
                                        // requested by passing "-1" where a signature id would go.
                                        etsiSigner.counterSignQualified(in, "-1", signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                    } else {
                                        etsiSigner.counterSignQualified(in, selectedSignatureInfo.getId(), signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                    }
                                } else if (counterSignAll) {
                                    etsiSigner.counterSign(in, "-1", signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                } else {
                                    etsiSigner.counterSign(in, selectedSignatureInfo.getId(), signerCertificateEntry.getCertificate(), privateKey, signatureOutputStream);
                                }
                                IOUtils.closeQuietly(in);
                                in = null;

                                AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                                signatureFile = entry.getKey();
                                xmlOut = entry.getValue();
                                IOUtils.write(signatureOutputStream.toByteArray(), xmlOut);
                                IOUtils.closeQuietly(xmlOut);
                                xmlOut = null;
                            }

                            sign.setSignatureFile(signatureFile);
                            sign.setStatus(BUNDLE.getString("SignPanel.sign.signed"));
                            sign.setOk(true);

                            sign.setSignerCertificate(signerCertificateEntry.getCertificate());

                            counter.incrementSuccess();
                        } catch (Exception e) {
                            sign.setErrorMessage(FaultUtils.getFaultString(e));
                            throw e;
                        } finally {
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(dataIn);
                            IOUtils.closeQuietly(xmlOut);
                        }
                        break;
                    // Any other action, such as DO_NOTHING, counts as a cancellation and sends the
                    // loop back to the question.
                    default:
                        // przerwanie podpisu
                        throw new OperationCancelledException();
                }
                // Rozszerzenie podpisu do postaci X-L (poza podpisem PDF)
                if (settings.getSignVerifyType().equals(SignatureUtils.VerifyType.XL) && sign.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF) == false) {
                    // The X-Long upgrade runs after any successful action under the XL verify type
                    // except for PDF; the engine verifies and writes a new signature stream that
                    // replaces the signature file.
                    FileOutputStream out = null;
                    try {
                        List<String> currentIds = null;
                        String newId = null;
                        if (previousIds != null) {
                            currentIds = readSignatureIds(sign.getSignatureFile(), sign.getSignatureFormat());
                            // Ids present now but not before: ListUtils.subtract removes one
                            // occurrence per earlier id, and the first one left is the signature
                            // just added.
                            newId = (String) ListUtils.subtract(currentIds, previousIds).get(0);
                        }

                        LOG.info("Rozszerzanie podpisu o id = {} do postaci: {}", newId, settings.getSignVerifyType());
                        ByteArrayOutputStream upgradedSignatureStream = new ByteArrayOutputStream();
                        dataIn = new FileInputStream(sign);
                        in = new FileInputStream(sign.getSignatureFile());
                        if (sign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {
                            // Enveloped XAdES carries its data inside, so the overloads without a
                            // data stream are used; the others verify against the data file, and
                            // without newId the overloads without an id are called.
                            ValidationDataFormat validationDataFormat = ValidationDataFormat.XADES_X_LONG;
                            if (isQualifiedCertificate()) {
                                if (newId != null) {
                                    if (sign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                                        xadesSigner.verifyQualified(newId, in, validationDataFormat, upgradedSignatureStream);
                                    } else {
                                        xadesSigner.verifyQualified(newId, in, dataIn, validationDataFormat, upgradedSignatureStream);
                                    }
                                } else {
                                    if (sign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                                        xadesSigner.verifyQualified(in, validationDataFormat, upgradedSignatureStream);
                                    } else {
                                        xadesSigner.verifyQualified(in, dataIn, validationDataFormat, upgradedSignatureStream);
                                    }
                                }
                            } else if (newId != null) {
                                if (sign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                                    xadesSigner.verify(newId, in, validationDataFormat, upgradedSignatureStream);
                                } else {
                                    xadesSigner.verify(newId, in, dataIn, validationDataFormat, upgradedSignatureStream);
                                }
                            } else {
                                if (sign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                                    xadesSigner.verify(in, validationDataFormat, upgradedSignatureStream);
                                } else {
                                    xadesSigner.verify(in, dataIn, validationDataFormat, upgradedSignatureStream);
                                }
                            }


                        } else if (sign.getSignatureFormat().equals(SignatureUtils.SignFormat.ETSI)) {
                            pl.pelritec.procertum.etsi.ValidationDataFormat validationDataFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
                            if (isQualifiedCertificate()) {
                                if (newId != null) {
                                    etsiSigner.verifyQualified(in, newId, dataIn, validationDataFormat, upgradedSignatureStream);
                                } else {
                                    etsiSigner.verifyQualified(in, dataIn, validationDataFormat, upgradedSignatureStream);
                                }
                            } else {
                                if (newId != null) {
                                    etsiSigner.verify(in, newId, dataIn, validationDataFormat, upgradedSignatureStream);
                                } else {
                                    etsiSigner.verify(in, dataIn, validationDataFormat, upgradedSignatureStream);
                                }
                            }
                        } else if (sign.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {
                            LOG.warn("Podpis PDF-XL nie jest obs\u0142ugiwany");
                        }
                        // Written through openSignatureOutput, so an unwritable target again
                        // offers save-as.
                        AbstractMap.SimpleEntry<File, FileOutputStream> entry = openSignatureOutput(signatureFile);
                        signatureFile = entry.getKey();
                        out = entry.getValue();
                        IOUtils.write(upgradedSignatureStream.toByteArray(), out);
                    } catch (Exception e) {
                        sign.setErrorMessage(FaultUtils.getFaultString(e));
                        throw e;
                    } finally {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(dataIn);
                        IOUtils.closeQuietly(out);
                    }
                }
                LOG.info("Plik {} zosta\u0142 podpisany. Plik podpisu: {}", sign, sign.getSignatureFile());
            } catch (Exception e) {
                // Only cancellation is retried; globalOverrideAction is reset so
                // resolveOverrideAction shows its dialog again instead of repeating a sticky
                // choice.
                if (e instanceof OperationCancelledException) {
                    tryAgainRequired = true;
                    globalOverrideAction = Action.DO_NOTHING;
                } else {
                    throw e;
                }
            }
        } while (tryAgainRequired == true);
    }

    /** Identyfikatory podpisow (z kontrasygnatami) zapisanych w pliku podpisu w podanym formacie. */
    private List<String> readSignatureIds(File signatureFile, SignFormat format) throws IOException, PKIException {
        // Returns null for formats other than XADES, ETSI and PDF; the stream is closed in every
        // case.
        FileInputStream in = new FileInputStream(signatureFile);
        try {
            if (format.equals(SignatureUtils.SignFormat.XADES)) {
                return collectSignatureIds(xadesSigner.getSignatures(in));
            } else if (format.equals(SignatureUtils.SignFormat.ETSI)) {
                return collectSignatureIds(etsiSigner.getSignatures(in));
            } else if (format.equals(SignatureUtils.SignFormat.PDF)) {
                return collectSignatureIds(pdfSigner.getSignatures(in));
            }
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Flattens a signature tree depth-first, each signature before its countersignatures. Example:
     * S1 countersigned by C1, which is countersigned by C2, followed by S2 gives [S1, C1, C2, S2];
     * null yields an empty list.
     */
    private List<String> collectSignatureIds(List<SignatureInfo> infos) {
        List<String> ids = new ArrayList<String>();
        if (infos == null) {
            return ids;
        }
        for (SignatureInfo info : infos) {
            ids.add(info.getId());
            ids.addAll(collectSignatureIds(info.getCounterSignatures()));
        }
        return ids;
    }

    /**
     * Encrypts the signature file for recipients picked in a certificate dialog, with an LDAP tab
     * when both Config and settings allow it, and writes the two outputs of encryptBinary next to
     * it with .xnc and .xnv appended; the signature file itself stays. Closing the dialog without
     * a choice throws a cancellation, which ends the signing loop.
     */
    private void encryptSignature(FileToSign sign) throws IOException, PKIException, OperationCancelledException {
        FileInputStream in = null;
        FileOutputStream out = null;
        FileOutputStream ivOut = null;
        try {
            boolean useLdap = Config.isEncryptUsingLdapServerEnabled() && settings.getUserCertificatesFromLdap();
            MultiCertificateSelectionDialog cDialog = new MultiCertificateSelectionDialog(dialogs.getGlobalParent(), true);
            cDialog.setLDAPCertificateTabVisible(useLdap);
            if (useLdap) {
                cDialog.addLDAPConfiguration(settings.getLdapConfiguration());
            }
            cDialog.setLocationRelativeTo(cDialog.getParent());
            cDialog.setVisible(true);
            Collection selectedCertificates = cDialog.getSelectedCertificates();
            if (selectedCertificates == null) {
                throw new OperationCancelledException();
            }
            List targetCertificates = new ArrayList();
            for (CertificateEntry entry : (Collection<CertificateEntry>) selectedCertificates) {
                targetCertificates.add(entry.getCertificate());
            }
            in = new FileInputStream(sign.getSignatureFile());
            ByteArrayOutputStream encryptedIvByteStream = new ByteArrayOutputStream();
            ByteArrayOutputStream encryptedSignatureByteStream = new ByteArrayOutputStream();
            UniXMLEncFactory.getInstance().encryptBinary(in, targetCertificates, encryptedSignatureByteStream, encryptedIvByteStream);
            out = new FileOutputStream(sign.getSignatureFile().getAbsolutePath() + ".xnc");
            ivOut = new FileOutputStream(sign.getSignatureFile().getAbsolutePath() + ".xnv");
            IOUtils.write(encryptedSignatureByteStream.toByteArray(), out);
            IOUtils.write(encryptedIvByteStream.toByteArray(), ivOut);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(ivOut);
        }
    }

    /**
     * Copies results into the configured output directory, optionally a dated subfolder named
     * yyyy.MM.dd: the data file when the signature is external, then the signature file, each
     * skipped when source and target are the same file. An existing target prompts unless a sticky
     * answer exists; OVERRIDE_ALL becomes sticky, CANCEL ends the run, any other answer leaves
     * that file uncopied.
     */
    private void copyToOutputDirectory(FileToSign sign) throws OperationCancelledException, IOException {
        if (settings.getSaveSignatureToSpecifiedLocation()) {
            String outputDirectory = settings.getSaveSignatureLocation();
            File outputDir = new File(outputDirectory);
            if (settings.getSaveSignatureWithDate()) {
                String dateFolder = (new SimpleDateFormat("yyyy.MM.dd")).format(Calendar.getInstance().getTime());
                outputDir = new File(outputDir, dateFolder);
            }
            // A regular file bearing the folder's name cannot serve as the directory, so copying
            // fails with an IOException.
            if (outputDir.isFile()) {
                throw new IOException(BUNDLE.getString("SignPanel.signFiles.sameOutputDirectoryNameAsExistingFile") + ": " + outputDir.getPath());
            }

            if (outputDir.exists() == false) {
                try {
                    FileUtils.forceMkdir(outputDir);
                } catch (IOException ex) {
                    throw new IOException(BUNDLE.getString("SignPanel.signFiles.cannotCreateOutputDirectory") + " " + outputDir.getPath(), ex);
                }
            }

            boolean saveDataArchive = false;
            if (sign.getSignatureType().isExternal()) {

                File dataArchiveFile = new File(outputDir, sign.getName());
                // Source and target are the same file, so there is no copy and no question.
                if (sign.equals(dataArchiveFile) == false) {//not self

                    Action action = null;
                    if (archiveOverrideAction.equals(Action.DO_NOTHING)) {
                        if (dataArchiveFile.exists()) {
                            // The dialog also receives whether the table holds more than one row.
                            action = dialogs.showOverrideFileDialog(dataArchiveFile, filesTable.getRowCount() > 1, true);
                        } else {
                            action = Action.OVERRIDE_ONCE;
                        }
                    } else {
                        action = archiveOverrideAction;
                    }

                    if (action.equals(Action.OVERRIDE_ONCE)) {
                        saveDataArchive = true;
                    } else if (action.equals(Action.OVERRIDE_ALL)) {
                        saveDataArchive = true;
                        archiveOverrideAction = Action.OVERRIDE_ALL;
                    } else if (action.equals(Action.CANCEL)) {
                        throw new OperationCancelledException();
                    }

                    if (saveDataArchive) {
                        try {
                            FileUtils.copyFile(sign, dataArchiveFile);
                        } catch (IOException ex) {
                            throw new IOException(BUNDLE.getString("SignPanel.signFiles.cannotCopyDataFileToArchive"), ex);
                        }
                    }
                }
            }
            // The signature file goes through the same steps and shares the sticky answer with the
            // data file.
            boolean saveSignatureArchive = false;

            File signatureArchiveFile = new File(outputDir, sign.getSignatureFile().getName());
            if (sign.getSignatureFile().equals(signatureArchiveFile) == false) {//not self

                Action action = null;
                if (archiveOverrideAction.equals(Action.DO_NOTHING)) {
                    if (signatureArchiveFile.exists()) {
                        action = dialogs.showOverrideFileDialog(signatureArchiveFile, filesTable.getRowCount() > 1, true);
                    } else {
                        action = Action.OVERRIDE_ONCE;
                    }
                } else {
                    action = archiveOverrideAction;
                }

                if (action.equals(Action.OVERRIDE_ONCE)) {
                    saveSignatureArchive = true;
                } else if (action.equals(Action.OVERRIDE_ALL)) {
                    saveSignatureArchive = true;
                    archiveOverrideAction = Action.OVERRIDE_ALL;
                } else if (action.equals(Action.CANCEL)) {
                    throw new OperationCancelledException();
                }

                if (saveSignatureArchive) {
                    try {
                        FileUtils.copyFile(sign.getSignatureFile(), signatureArchiveFile);
                    } catch (IOException ex) {
                        throw new IOException(BUNDLE.getString("SignPanel.signFiles.cannotCopySignatureFileToArchive"), ex);
                    }
                }
            }
        }
    }

    /**
     * Maps a sticky run-wide choice to its per-file form, or with none asks the user which of
     * override, add and countersign to offer. PDF offers only add. Enveloped signatures offer
     * countersign, never override, and add only when the first transform of the first reference of
     * the first signature is not the enveloped-signature transform; a read error also disables
     * add. All-answers become sticky, CANCEL throws, other answers reset the sticky choice and are
     * returned unchanged.
     */
    private Action resolveOverrideAction(FileToSign sign) throws OperationCancelledException {
        assert sign.getSignatureFile() != null;

        Action action = Action.OVERRIDE_ONCE;
        switch (globalOverrideAction) {
            case SKIP_ALL: {
                action = Action.SKIP_ONCE;
                break;
            }
            case OVERRIDE_ALL: {
                action = Action.OVERRIDE_ONCE;
                break;
            }
            case ADD_TO_EXISTING_SIGNATURE_ALL: {
                action = Action.ADD_TO_EXISTING_SIGNATURE_ONCE;
                break;
            }
            case COUNTER_SIGNATURE_ALL: {
                action = Action.COUNTER_SIGNATURE_ONCE;
                break;
            }
            case DO_NOTHING: {
                boolean doOverride;
                boolean doAdd;
                boolean doCounterSign;
                boolean repeat = true;
                // Every branch of the answer switch ends the loop, so the dialog appears once per
                // call.
                while (repeat == true) {

                    doOverride = true;
                    doAdd = true;
                    doCounterSign = true;
                    SignFormat signatureFormat = sign.getSignatureFormat();
                    if (signatureFormat != null && signatureFormat.isPdf()) {
                        doOverride = false;
                        doAdd = true;
                        doCounterSign = false;
                    }
                    if (sign.getSignatureType().equals(SignType.ENVELOPED)) {
                        boolean isValid = false;
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(sign.getSignatureFile());
                            List signatures = UniXAdESFactory.getInstance().getSignatures(fileInputStream);

                            // Compares against the XML-DSig enveloped-signature transform
                            // algorithm identifier.
                            if (((SignatureInfo) signatures
                                    .get(0))
                                    .getSignedDataReferences()
                                    .get(0)
                                    .getTransforms().get(0)
                                    .getAlgorithm().
                                    equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                                isValid = false;
                            } else {
                                isValid = true;
                            }
                        } catch (Exception e) {
                            LOG.error("B\u0142\u0105d podczas sprawdzania transformaty Enveloped", e);
                        } finally {
                            IOUtils.closeQuietly(fileInputStream);
                        }
                        if (isValid) {
                            doAdd = true;
                        } else {
                            doAdd = false;
                        }
                        doOverride = false;
                        doCounterSign = true;
                    }
                    // The dialog also gets whether the table holds more than one row.
                    action = dialogs.showOverrideSignatureDialog(sign.getSignatureFile(), doOverride, doAdd, doCounterSign, filesTable.getRowCount() > 1, true);
                    switch (action) {
                        case OVERRIDE_ONCE: {
                            repeat = false;
                            action = Action.OVERRIDE_ONCE;
                            break;
                        }
                        case SKIP_ALL: {
                            globalOverrideAction = Action.SKIP_ALL;
                            action = Action.SKIP_ONCE;
                            repeat = false;
                            break;
                        }
                        case OVERRIDE_ALL: {
                            repeat = false;
                            globalOverrideAction = Action.OVERRIDE_ALL;
                            action = Action.OVERRIDE_ONCE;
                            break;
                        }
                        case ADD_TO_EXISTING_SIGNATURE_ALL: {
                            globalOverrideAction = Action.ADD_TO_EXISTING_SIGNATURE_ALL;
                            action = Action.ADD_TO_EXISTING_SIGNATURE_ONCE;
                            repeat = false;
                            break;
                        }
                        case COUNTER_SIGNATURE_ALL: {
                            globalOverrideAction = Action.COUNTER_SIGNATURE_ALL;
                            action = Action.COUNTER_SIGNATURE_ONCE;
                            repeat = false;
                            break;
                        }
                        case CANCEL: {
                            throw new OperationCancelledException();
                        }
                        default: {
                            globalOverrideAction = Action.DO_NOTHING;
                            repeat = false;
                        }
                    }
                }
            }
        }
        return action;
    }

    /**
     * Builds the menu on the first call and returns the same instance afterwards; the e-mail entry
     * exists only when MailSender reported support at build time.
     */
    protected JPopupMenu buildFilePopupMenu() {
        if (filePopupMenu.getComponentCount() <= 0) {
            JMenuItem item = new JMenuItem(BUNDLE.getString("SignPanel.initPopupMenu.signAll")); // NOI18N
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    signAllAction(evt);
                }
            });
            filePopupMenu.add(item);

            item = new JMenuItem(BUNDLE.getString("SignPanel.initPopupMenu.signSelected")); // NOI18N
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    signSelectedAction(evt);
                }
            });
            filePopupMenu.add(item);
            filePopupMenu.addSeparator();

            item = new JMenuItem(BUNDLE.getString("SignPanel.initPopupMenu.addFile")); // NOI18N
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    addFilesAction(evt);
                }
            });
            filePopupMenu.add(item);

            item = new JMenuItem(BUNDLE.getString("SignPanel.initPopupMenu.addDirectory")); // NOI18N
            item.setActionCommand(BUNDLE.getString("SignPanel.initPopupMenu.addDirectory")); // NOI18N
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    addDirectoryAction(evt);
                }
            });
            filePopupMenu.add(item);

            item = new JMenuItem(BUNDLE.getString("SignPanel.initPopupMenu.deleteFile")); // NOI18N
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    removeSelectedFiles(evt);
                }
            });
            filePopupMenu.add(item);

            item = new JMenuItem(BUNDLE.getString("SignPanel.initPopupMenu.clearList")); // NOI18N
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    removeAllAction(evt);
                }
            });
            filePopupMenu.add(item);
            MailSender mailSender = new MailSender();
            if (mailSender.isSupported()) {
                item = new JMenuItem(BUNDLE.getString("SignPanel.initPopupMenu.sendByEmail")); // NOI18N
                item.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        sendByEmailAction(evt);
                    }
                });
                filePopupMenu.add(item);
            }
        }
        return filePopupMenu;
    }

    /**
     * Returns focus to the table after list changes so keyboard handling continues there.
     */
    protected void focusFilesTable() {
        filesTable.requestFocusInWindow();
    }

    /**
     * Returns the reason chosen in the dialog; a blank or null result adds no signer declaration
     * in initSigningEngines.
     */
    protected String askSignReason() {
        return SignReasonSelectionDialog.showSignReasonDialog(Dialogs.getInstance().getGlobalParent(), settings);
    }

    /**
     * Recomputes the SHA-1 of the current file contents and compares it with the hash stored on
     * the row; any difference, including a missing stored hash, throws, so a file changed since it
     * was added or last rehashed is never signed.
     */
    private void verifyFileHash(FileToSign sign) throws Exception {
        LOG.debug("Weryfikowanie poprawno\u015bci skr\u00f3tu w pliku: {}", sign.getName());
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(sign);
            byte[] sha1 = Digest.digest(fileInputStream, "SHA1");
            if (LOG.isDebugEnabled()) {
                LOG.debug("Skr\u00f3t SHA1 z podpisywanego pliku: " + HexUtil.bytesToHex(sign.getSha1Hash()));
                LOG.debug("Skr\u00f3t SHA1 z aktualnej zawarto\u015bci pliku: " + HexUtil.bytesToHex(sha1));
            }
            if (Arrays.equals(sha1, sign.getSha1Hash()) == false) {
                throw new Exception(BUNDLE.getString("SignPanel.verifySignatureFileHash.exceptionMessage"));
            }
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
    }
}
