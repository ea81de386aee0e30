/*
 * Builds a Swing panel where the user collects files in a sortable table, sends each one to a
 * time-stamping server and writes the returned token next to the file or into a configured
 * directory. Buttons, a context menu, keys and drag-and-drop add or remove rows in a
 * TimestampTableModel, and each selection change refreshes a details pane. timestampFiles runs the
 * batch on a SwingWorker. It prepares the server client and, for signed requests, a certificate
 * and private key, then calls timestampFile per row. Shared fields carry the client, the key and
 * the overwrite answers through that run.
 */
package pl.pelritec.pcja.gui;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.exceptions.OperationCancelledException;
import pl.pelritec.pcja.gui.components.TimestampingStatsDialog;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.TimestampUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.render.FileIconLabelProvider;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.filefilters.TimestampFileFilter;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swing.table.FileToTimestamp;
import pl.pelritec.swing.table.TimestampTableModel;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Panel oznaczania czasem.
 */
public class TimestampPanel extends JXPanel implements TimingTarget, SettingsStore {

    private static final Logger logger = LoggerFactory.getLogger(TimestampPanel.class);
    /**
     * Message bundle shared by the methods. initComponents declares a local variable with the same
     * name, so inside that method the local copy is the one used.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private static final long serialVersionUID = 7966838457570712802L;
    /**
     * Dialog helper from Dialogs.getInstance(). Errors, confirmations, file choosers and the
     * overwrite prompt in this panel go through it or through JOptionPane with its global parent
     * window.
     */
    private final Dialogs dialogs;
    /**
     * Configuration is read at each use rather than copied. loadSettings, timestampFiles,
     * buildTimestampFileName and timestampFile therefore see the current TSA address, output
     * location and request-signing choice.
     */
    private UserConfiguration settings;
    private final Animator animator;
    /**
     * Set when the user answers the overwrite prompt with OVERRIDE_ALL. Later rows of the same run
     * then overwrite existing token files without asking. timestampFiles resets it to false before
     * each run.
     */
    private boolean overrideAll;
    /**
     * Set by the SKIP_ALL answer. timestampFile tests it before overrideAll, so once it is true
     * every row whose token file exists is skipped without a prompt until the next run resets it.
     */
    private boolean skipAll;
    /**
     * Client fetched from UniTSTFactory by initTimestampServer at the start of each run.
     * timestampFile then uses it for every row of that run.
     */
    private UniTST timestampClient;
    /**
     * Certificate used to sign requests. The worker chooses it only when request signing is
     * enabled, and timestampFile reads it together with privateKey for
     * getTimeStampTokenFromHashAuth.
     */
    private CertificateEntry certificateEntry = null;
    /**
     * Private key that belongs to certificateEntry, fetched right after the certificate is chosen.
     * done() passes it to SignatureVerifier.clearPinCache when the run ends.
     */
    private PrivateKey privateKey = null;
    /**
     * Crypto session opened for signed runs. Each early return in the worker calls logout on it,
     * and so does the finally after the stamping loop.
     */
    private Crypto crypto;
    /**
     * Refreshes the details pane whenever the table selection changes. This includes selections
     * made by code, such as setRowSelectionInterval after rows are added or removed.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Reacts only to events from the table's own selection model, and only while row
            // selection is allowed.
            if (e.getSource() == filesTable.getSelectionModel() && filesTable.getRowSelectionAllowed()) {
                logger.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
                try {
                    // Shows a wait cursor while updateDetails reads the selected row.
                    // setCursor(null) in the finally makes the panel inherit its parent's cursor
                    // again, even if the update throws.
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    updateDetails();
                } finally {
                    setCursor(null);
                }
            }
        }
    };

    /**
     * Components are built first because initTable, loadSettings and clearDetails all use fields
     * that initComponents creates. The model's columns must exist before initTable sets their
     * widths and comparator.
     */
    public TimestampPanel() {
        dialogs = Dialogs.getInstance();
        try {
            settings = UserConfiguration.getInstance();
        } catch (ConfigurationException ex) {
            logger.error("Nie mozna wczytac ustawien aplikacji", ex);
        }
        initComponents();
        initTable();
        loadSettings();
        // A 500 ms animator driven by this panel as its TimingTarget. setVisible starts it, and
        // timingEvent applies each fraction as the panel's alpha.
        animator = new Animator(500, this);
        // The panel starts with the details pane hidden, since no row is selected yet.
        clearDetails();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        popupMenu = new javax.swing.JPopupMenu();
        buttonPanel = new org.jdesktop.swingx.JXPanel();
        addFileButton = new javax.swing.JButton();
        addDirectoryButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        removeAllButton = new javax.swing.JButton();
        stampButton = new javax.swing.JButton();
        spacerPanel = new javax.swing.JPanel();
        mainPanel = new javax.swing.JPanel();
        splitPane = new javax.swing.JSplitPane();
        // The split pane UI is replaced only to return a divider whose setBorder does nothing. The
        // divider is therefore drawn without a border, whatever border the look and feel tries to
        // set.
        splitPane.setUI(new BasicSplitPaneUI() {

            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {

                    public void setBorder(Border b) {
                    }
                };
            }
        });
        filesScrollPane = new javax.swing.JScrollPane();
        filesTable = new org.jdesktop.swingx.JXTable();
        // Drag-and-drop onto the table. Each dropped regular file is passed to addFiles as a
        // one-element array. Anything else, such as a directory, makes the drop be rejected.
        filesTable.setDropTarget(new AbstractFileDropTarget(filesTable) {

            @Override
            public void processFile(DropTargetDropEvent dtde, File file) {
                if (file.isFile()) {
                    addFiles(new File[]{file});
                } else {
                    dtde.rejectDrop();
                }
            }
        });
        rightScrollPane = new javax.swing.JScrollPane();
        leftPanel = new javax.swing.JPanel();
        timestampDetailsPanel = new javax.swing.JPanel();
        detailsPanel = new javax.swing.JPanel();
        fileNameLabel = new javax.swing.JLabel();
        pathLabel = new javax.swing.JLabel();
        timestampDateField = new javax.swing.JTextField();
        fileNameField = new javax.swing.JTextField();
        pathField = new javax.swing.JTextField();
        timestampFileLabel = new javax.swing.JLabel();
        timestampFileField = new javax.swing.JTextField();
        timestampButtonsPanel = new javax.swing.JPanel();
        showFileButton = new javax.swing.JButton();
        showTimestampButton = new javax.swing.JButton();
        timestampDateLabel = new javax.swing.JLabel();
        errorPanel = new javax.swing.JPanel();
        errorLabel = new javax.swing.JLabel();
        errorLabel.setVisible(false);
        errorScrollPane = new javax.swing.JScrollPane();
        errorTextArea = new javax.swing.JTextArea();
        statusLabel = new javax.swing.JLabel();
        statusField = new javax.swing.JTextField();
        informationPanel = new javax.swing.JPanel();
        totalFilesLabel = new javax.swing.JLabel();
        filesToTimestampLabel = new javax.swing.JLabel();
        successLabel = new javax.swing.JLabel();
        failedLabel = new javax.swing.JLabel();
        totalFilesField = new javax.swing.JTextField();
        filesToTimestampField = new javax.swing.JTextField();
        successField = new javax.swing.JTextField();
        failedField = new javax.swing.JTextField();
        settingsPanel = new javax.swing.JPanel();
        serverAddressLabel = new javax.swing.JLabel();
        outputDirectoryLabel = new javax.swing.JLabel();
        outputDirectoryField = new javax.swing.JTextField();
        serverAddressField = new javax.swing.JTextField();
        signRequestLabel = new javax.swing.JLabel();
        signRequestField = new javax.swing.JTextField();

        // The panel and the button bar share the white fade painter from BackgroundPainters,
        // painted through JXPanel's background painter hook.
        setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        setMinimumSize(new java.awt.Dimension(780, 580));
        setName("TimestampPanel"); // NOI18N
        setPreferredSize(new java.awt.Dimension(780, 580));
        setRequestFocusEnabled(false);
        setLayout(new java.awt.GridBagLayout());

        buttonPanel.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        buttonPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, javax.swing.UIManager.getDefaults().getColor("ToolBar.darkShadow")));
        buttonPanel.setLayout(new java.awt.GridBagLayout());

        addFileButton.setFont(addFileButton.getFont());
        // The mnemonic is the first character of the bundle entry. Each translated entry must
        // therefore be non-empty, or charAt(0) throws while the panel is being built. The same
        // applies to the other buttons.
        addFileButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.addFileButton.mnemonic").charAt(0));
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        addFileButton.setText(bundle.getString("TimestampPanel.addFileButton.text")); // NOI18N
        addFileButton.setPreferredSize(new java.awt.Dimension(100, 23));

        // READ_WRITE binding from the button's text to its own toolTipText, so the tooltip repeats
        // the label. The other buttons follow the same pattern, and these bindings take effect
        // only when bindingGroup.bind() runs at the end.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        addFileButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showAddFileDialog(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // gridheight 0 is GridBagConstraints.REMAINDER, which makes each button the last cell of
        // its column in the single-row bar.
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 15, 12, 0);
        buttonPanel.add(addFileButton, gridBagConstraints);
        addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("TimestampPanel.addFileButton.AccessibleContext.accessibleName")); // NOI18N
        addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("TimestampPanel.addFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        addDirectoryButton.setFont(addDirectoryButton.getFont());
        addDirectoryButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.addDirectoryButton.mnemonic").charAt(0));
        addDirectoryButton.setText(bundle.getString("TimestampPanel.addDirectoryButton.text")); // NOI18N
        addDirectoryButton.setPreferredSize(new java.awt.Dimension(100, 23));

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addDirectoryButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        addDirectoryButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showAddDirectoryDialog(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonPanel.add(addDirectoryButton, gridBagConstraints);
        addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("TimestampPanel.addDirectoryButton.AccessibleContext.accessibleName")); // NOI18N
        addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("TimestampPanel.addDirectoryButton.AccessibleContext.accessibleDescription")); // NOI18N

        deleteButton.setFont(deleteButton.getFont());
        deleteButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.deleteFileButton.mnemonic").charAt(0));
        deleteButton.setText(bundle.getString("TimestampPanel.deleteFileButton.text")); // NOI18N
        deleteButton.setPreferredSize(new java.awt.Dimension(100, 23));

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, deleteButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), deleteButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        deleteButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeSelectedFiles(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonPanel.add(deleteButton, gridBagConstraints);
        deleteButton.getAccessibleContext().setAccessibleName(bundle.getString("TimestampPanel.deleteFileButton.AccessibleContext.accessibleName")); // NOI18N
        deleteButton.getAccessibleContext().setAccessibleDescription(bundle.getString("TimestampPanel.deleteFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        removeAllButton.setFont(removeAllButton.getFont());
        removeAllButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.removeAllButton.mnemonic").charAt(0));
        removeAllButton.setText(bundle.getString("TimestampPanel.removeAllButton.text")); // NOI18N
        removeAllButton.setPreferredSize(new java.awt.Dimension(100, 23));

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), removeAllButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        removeAllButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeAllFiles(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonPanel.add(removeAllButton, gridBagConstraints);
        removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("TimestampPanel.removeAllButton.AccessibleContext.accessibleName")); // NOI18N
        removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("TimestampPanel.removeAllButton.AccessibleContext.accessibleDescription")); // NOI18N

        stampButton.setFont(stampButton.getFont());
        stampButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.stampButton.mnemonic").charAt(0));
        stampButton.setText(bundle.getString("TimestampPanel.stampButton.text")); // NOI18N
        stampButton.setPreferredSize(new java.awt.Dimension(120, 23));

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, stampButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), stampButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        stampButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timestampAllFiles(evt);
            }
        });

        // The stamp button sits at column 5, and gridwidth 0 (REMAINDER) ends the row. The spacer
        // at column 4 has weightx 1.0 and fills horizontally. All extra width goes there, which
        // pushes this button to the right edge while the other four stay on the left.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 15);
        buttonPanel.add(stampButton, gridBagConstraints);
        stampButton.getAccessibleContext().setAccessibleDescription(bundle.getString("TimestampPanel.stampButton.AccessibleContext.accessibleDescription")); // NOI18N

        // An alpha of 0 makes the spacer transparent, so the fade painter behind it shows through.
        spacerPanel.setBackground(new java.awt.Color(255, 255, 255, 0));

        org.jdesktop.layout.GroupLayout spacerPanelLayout = new org.jdesktop.layout.GroupLayout(spacerPanel);
        spacerPanel.setLayout(spacerPanelLayout);
        spacerPanelLayout.setHorizontalGroup(
            spacerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 205, Short.MAX_VALUE)
        );
        spacerPanelLayout.setVerticalGroup(
            spacerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 23, Short.MAX_VALUE)
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonPanel.add(spacerPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        add(buttonPanel, gridBagConstraints);

        mainPanel.setLayout(new java.awt.BorderLayout());

        // resizeWeight 0.9 gives 90% of any extra width to the file table and 10% to the details
        // column. Continuous layout redraws both sides while the divider is dragged.
        splitPane.setBorder(null);
        splitPane.setDividerLocation(0.8);
        splitPane.setDividerSize(10);
        splitPane.setResizeWeight(0.9);
        splitPane.setContinuousLayout(true);

        // The context menu sits on the scroll pane, and the table inherits it through
        // setInheritsPopupMenu(true). Right-clicking either the rows or the empty area below them
        // opens the same menu.
        filesScrollPane.setComponentPopupMenu(createPopupMenu());
        filesScrollPane.setPreferredSize(new java.awt.Dimension(200, 150));

        // The model is a TimestampTableModel, and every method here casts getModel() to that type.
        // Replacing it with another model type breaks those casts.
        filesTable.setModel(new TimestampTableModel());
        filesTable.setColumnMargin(0);
        filesTable.setInheritsPopupMenu(true);
        filesTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        filesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(0, 150));
        filesTable.setShowHorizontalLines(false);
        filesTable.setShowVerticalLines(false);
        // A right mouse press adjusts the selection in handleMousePressed before the popup
        // appears, so the menu actions apply to the clicked row.
        filesTable.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mousePressed(java.awt.event.MouseEvent evt) {
                handleMousePressed(evt);
            }
        });
        // Tab is handled on key press. Delete, Home and End act on key release in
        // handleKeyReleased.
        filesTable.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyPressed(java.awt.event.KeyEvent evt) {
                handleKeyPressed(evt);
            }

            public void keyReleased(java.awt.event.KeyEvent evt) {
                handleKeyReleased(evt);
            }
        });
        filesScrollPane.setViewportView(filesTable);
        filesTable.getAccessibleContext().setAccessibleName(bundle.getString("TimestampPanel.filesTable.AccessibleContext.accessibleName")); // NOI18N
        filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("TimestampPanel.filesTable.AccessibleContext.accessibleDescription")); // NOI18N

        splitPane.setLeftComponent(filesScrollPane);

        // The right side of the split pane. Its 350-pixel minimum width stops the divider from
        // squeezing the details column below that size.
        rightScrollPane.setBorder(null);
        rightScrollPane.setMinimumSize(new java.awt.Dimension(350, 0));
        rightScrollPane.setPreferredSize(new java.awt.Dimension(350, 0));
        rightScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        rightScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

        leftPanel.setMinimumSize(new java.awt.Dimension(350, 0));
        leftPanel.setPreferredSize(new java.awt.Dimension(350, 0));
        leftPanel.setLayout(new java.awt.GridBagLayout());

        timestampDetailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("TimestampPanel.timestampDetailsPanel.border.title"))); // NOI18N
        timestampDetailsPanel.setLayout(new java.awt.BorderLayout());

        // Grid rows in detailsPanel: 0 file name, 1 path, 2 token file, 3 token date, 5 status, 6
        // error panel, 7 the two preview buttons. The error panel is the only row with weighty, so
        // it takes the extra height.
        detailsPanel.setLayout(new java.awt.GridBagLayout());

        fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(fileNameLabel.getFont().getStyle() | java.awt.Font.BOLD));
        fileNameLabel.setLabelFor(fileNameField);
        fileNameLabel.setText(bundle.getString("TimestampPanel.fileNameLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(fileNameLabel, gridBagConstraints);

        pathLabel.setFont(pathLabel.getFont().deriveFont(pathLabel.getFont().getStyle() | java.awt.Font.BOLD));
        pathLabel.setLabelFor(pathField);
        pathLabel.setText(bundle.getString("TimestampPanel.pathLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(pathLabel, gridBagConstraints);

        // A read-only, borderless, non-opaque text field looks like a label but still lets the
        // user select and copy long values. Every value field below uses the same setup.
        timestampDateField.setEditable(false);
        timestampDateField.setFont(timestampDateField.getFont());
        timestampDateField.setText("2007-12-18 14:23:76");
        timestampDateField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        timestampDateField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(timestampDateField, gridBagConstraints);
        // The field is emptied right after it is placed, so it starts blank until updateDetails
        // fills it.
        timestampDateField.setText("");

        fileNameField.setEditable(false);
        fileNameField.setFont(fileNameField.getFont());
        fileNameField.setText("Umowa.doc");
        fileNameField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileNameField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(fileNameField, gridBagConstraints);
        fileNameField.setText("");

        pathField.setEditable(false);
        pathField.setFont(pathField.getFont());
        pathField.setText("C:\\Dokumenty\\Umowa.doc");
        pathField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        pathField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(pathField, gridBagConstraints);
        pathField.setText("");

        timestampFileLabel.setFont(timestampFileLabel.getFont().deriveFont(timestampFileLabel.getFont().getStyle() | java.awt.Font.BOLD));
        timestampFileLabel.setLabelFor(timestampFileField);
        timestampFileLabel.setText(bundle.getString("TimestampPanel.timestampLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(timestampFileLabel, gridBagConstraints);

        timestampFileField.setEditable(false);
        timestampFileField.setFont(timestampFileField.getFont());
        timestampFileField.setText("Umowa.doc.tsr");
        timestampFileField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        timestampFileField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(timestampFileField, gridBagConstraints);
        timestampFileField.setText("");

        showFileButton.setFont(showFileButton.getFont());
        showFileButton.setText(bundle.getString("TimestampPanel.showFileButton.text")); // NOI18N
        // Both preview buttons start disabled. updateDetails enables showFileButton for any
        // selected row, and showTimestampButton only for a row that was stamped successfully.
        showFileButton.setEnabled(false);
        showFileButton.setMaximumSize(new java.awt.Dimension(150, 23));
        showFileButton.setMinimumSize(new java.awt.Dimension(120, 23));
        showFileButton.setPreferredSize(new java.awt.Dimension(120, 23));

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        showFileButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showFileToTimestamp(evt);
            }
        });

        timestampButtonsPanel.add(showFileButton);

        showTimestampButton.setFont(showTimestampButton.getFont());
        showTimestampButton.setText(bundle.getString("TimestampPanel.showTimestampButton.text")); // NOI18N
        showTimestampButton.setEnabled(false);
        showTimestampButton.setMaximumSize(new java.awt.Dimension(150, 23));
        showTimestampButton.setMinimumSize(new java.awt.Dimension(120, 23));
        showTimestampButton.setPreferredSize(new java.awt.Dimension(120, 23));

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showTimestampButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showTimestampButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        showTimestampButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showTimestampFile(evt);
            }
        });

        timestampButtonsPanel.add(showTimestampButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        detailsPanel.add(timestampButtonsPanel, gridBagConstraints);

        timestampDateLabel.setFont(timestampDateLabel.getFont().deriveFont(timestampDateLabel.getFont().getStyle() | java.awt.Font.BOLD));
        timestampDateLabel.setLabelFor(timestampDateField);
        timestampDateLabel.setText(bundle.getString("TimestampPanel.timestampDateLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(timestampDateLabel, gridBagConstraints);

        errorPanel.setLayout(new java.awt.GridBagLayout());

        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | java.awt.Font.BOLD));
        errorLabel.setLabelFor(errorTextArea);
        errorLabel.setText(bundle.getString("TimestampPanel.errorLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        errorPanel.add(errorLabel, gridBagConstraints);

        // The error text wraps whole words inside a borderless scroll pane, so a long fault string
        // from timestampFile can be read in the narrow column.
        errorScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        errorScrollPane.setOpaque(false);
        errorScrollPane.setPreferredSize(new java.awt.Dimension(160, 20));

        errorTextArea.setColumns(20);
        errorTextArea.setEditable(false);
        // Borrowing a new JTextField's font makes the error text match the other value fields
        // rather than the text area's default font.
        errorTextArea.setFont(new JTextField().getFont());
        errorTextArea.setLineWrap(true);
        errorTextArea.setRows(1);
        errorTextArea.setText(bundle.getString("TimestampPanel.errorTextArea.text")); // NOI18N
        errorTextArea.setWrapStyleWord(true);
        errorTextArea.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        errorTextArea.setOpaque(false);
        errorScrollPane.setViewportView(errorTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        errorPanel.add(errorScrollPane, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        detailsPanel.add(errorPanel, gridBagConstraints);

        statusLabel.setFont(statusLabel.getFont().deriveFont(statusLabel.getFont().getStyle() | java.awt.Font.BOLD));
        statusLabel.setLabelFor(statusField);
        statusLabel.setText(bundle.getString("TimestampPanel.timestampStatusLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(statusLabel, gridBagConstraints);

        statusField.setEditable(false);
        statusField.setFont(statusField.getFont());
        statusField.setText("Status");
        statusField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        statusField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(statusField, gridBagConstraints);
        statusField.setText("");

        timestampDetailsPanel.add(detailsPanel, java.awt.BorderLayout.CENTER);

        // Inside leftPanel, settingsPanel is row 0, this details block is row 1 and
        // informationPanel with the counters is row 2. This block has weighty 1.0, so it is the
        // one that grows vertically.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        leftPanel.add(timestampDetailsPanel, gridBagConstraints);

        informationPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("TimestampPanel.informationPanel.border.title"))); // NOI18N
        informationPanel.setLayout(new java.awt.GridBagLayout());

        totalFilesLabel.setFont(totalFilesLabel.getFont().deriveFont(totalFilesLabel.getFont().getStyle() | java.awt.Font.BOLD));
        totalFilesLabel.setLabelFor(totalFilesField);
        totalFilesLabel.setText(bundle.getString("TimestampPanel.totalFilesLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        informationPanel.add(totalFilesLabel, gridBagConstraints);

        filesToTimestampLabel.setFont(filesToTimestampLabel.getFont().deriveFont(filesToTimestampLabel.getFont().getStyle() | java.awt.Font.BOLD));
        filesToTimestampLabel.setLabelFor(filesToTimestampField);
        filesToTimestampLabel.setText(bundle.getString("TimestampPanel.filesToTimestampLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        informationPanel.add(filesToTimestampLabel, gridBagConstraints);

        successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | java.awt.Font.BOLD));
        successLabel.setLabelFor(successField);
        successLabel.setText(bundle.getString("TimestampPanel.successLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        informationPanel.add(successLabel, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | java.awt.Font.BOLD));
        failedLabel.setLabelFor(failedField);
        failedLabel.setText(bundle.getString("TimestampPanel.failedLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
        informationPanel.add(failedLabel, gridBagConstraints);

        // The counter fields start at 0. updateCounters rewrites them after each add, removal and
        // stamping run.
        totalFilesField.setEditable(false);
        totalFilesField.setFont(totalFilesField.getFont());
        totalFilesField.setText("0");
        totalFilesField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalFilesField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        informationPanel.add(totalFilesField, gridBagConstraints);

        filesToTimestampField.setEditable(false);
        filesToTimestampField.setFont(filesToTimestampField.getFont());
        filesToTimestampField.setText("0");
        filesToTimestampField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        filesToTimestampField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        informationPanel.add(filesToTimestampField, gridBagConstraints);

        successField.setEditable(false);
        successField.setFont(successField.getFont());
        successField.setText("0");
        successField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        successField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        informationPanel.add(successField, gridBagConstraints);

        failedField.setEditable(false);
        failedField.setFont(failedField.getFont());
        failedField.setText("0");
        failedField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        failedField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
        informationPanel.add(failedField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        leftPanel.add(informationPanel, gridBagConstraints);

        settingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("TimestampPanel.definedTimestampSettingsPanel.border.title"))); // NOI18N
        settingsPanel.setLayout(new java.awt.GridBagLayout());

        serverAddressLabel.setFont(serverAddressLabel.getFont().deriveFont(serverAddressLabel.getFont().getStyle() | java.awt.Font.BOLD));
        serverAddressLabel.setLabelFor(serverAddressField);
        serverAddressLabel.setText(bundle.getString("TimestampPanel.timestampServerAddressLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        settingsPanel.add(serverAddressLabel, gridBagConstraints);

        outputDirectoryLabel.setFont(outputDirectoryLabel.getFont().deriveFont(outputDirectoryLabel.getFont().getStyle() | java.awt.Font.BOLD));
        outputDirectoryLabel.setLabelFor(outputDirectoryField);
        outputDirectoryLabel.setText(bundle.getString("TimestampPanel.outputDirectoryLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        settingsPanel.add(outputDirectoryLabel, gridBagConstraints);

        // The three settings fields only display values. loadSettings rewrites them from the
        // configuration each time the panel is shown.
        outputDirectoryField.setEditable(false);
        outputDirectoryField.setFont(outputDirectoryField.getFont());
        outputDirectoryField.setText(bundle.getString("TimestampPanel.outputDirectoryTextField.text")); // NOI18N
        outputDirectoryField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        outputDirectoryField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        settingsPanel.add(outputDirectoryField, gridBagConstraints);

        serverAddressField.setEditable(false);
        serverAddressField.setFont(serverAddressField.getFont());
        serverAddressField.setText(bundle.getString("TimestampPanel.timestampServerAddressTextField.text")); // NOI18N
        serverAddressField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        serverAddressField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        settingsPanel.add(serverAddressField, gridBagConstraints);

        signRequestLabel.setFont(signRequestLabel.getFont().deriveFont(signRequestLabel.getFont().getStyle() | java.awt.Font.BOLD));
        signRequestLabel.setLabelFor(signRequestField);
        signRequestLabel.setText(bundle.getString("TimestampPanel.signTimestampRequestLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        settingsPanel.add(signRequestLabel, gridBagConstraints);

        signRequestField.setEditable(false);
        signRequestField.setFont(signRequestField.getFont());
        signRequestField.setText(bundle.getString("TimestampPanel.signTimestampRequestTextField.text")); // NOI18N
        signRequestField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        signRequestField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        settingsPanel.add(signRequestField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        leftPanel.add(settingsPanel, gridBagConstraints);

        rightScrollPane.setViewportView(leftPanel);

        splitPane.setRightComponent(rightScrollPane);

        mainPanel.add(splitPane, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 15, 15);
        add(mainPanel, gridBagConstraints);

        // Activates all the text-to-tooltip bindings collected above; until this call none of them
        // has any effect.
        bindingGroup.bind();
    }
    private BindingGroup bindingGroup;
    private JButton addDirectoryButton;
    private JButton addFileButton;
    private JPanel settingsPanel;
    private JButton deleteButton;
    private JLabel errorLabel;
    private JTextArea errorTextArea;
    private JTextField failedField;
    private JXTable filesTable;
    private JScrollPane filesScrollPane;
    private JLabel failedLabel;
    private JLabel fileNameLabel;
    private JTextField fileNameField;
    private JTextField filesToTimestampField;
    private JLabel filesToTimestampLabel;
    private JPanel informationPanel;
    private JPanel leftPanel;
    private JPanel spacerPanel;
    private JScrollPane rightScrollPane;
    private JScrollPane errorScrollPane;
    private JXPanel buttonPanel;
    private JLabel outputDirectoryLabel;
    private JTextField outputDirectoryField;
    private JPanel errorPanel;
    private JPanel detailsPanel;
    private JPanel timestampButtonsPanel;
    private JLabel pathLabel;
    private JTextField pathField;
    private JButton removeAllButton;
    private JButton showFileButton;
    private JButton showTimestampButton;
    private JLabel signRequestLabel;
    private JTextField signRequestField;
    private JSplitPane splitPane;
    private JButton stampButton;
    private JTextField successField;
    private JLabel successLabel;
    private JLabel timestampDateLabel;
    private JTextField timestampDateField;
    private JPanel timestampDetailsPanel;
    private JLabel timestampFileLabel;
    private JTextField timestampFileField;
    private JPanel mainPanel;
    private JLabel serverAddressLabel;
    private JTextField serverAddressField;
    private JLabel statusLabel;
    private JTextField statusField;
    private JPopupMenu popupMenu;
    private JTextField totalFilesField;
    private JLabel totalFilesLabel;

    @SuppressWarnings("unchecked")
    private void showAddFileDialog(ActionEvent evt) {
        // Runs inside SmartSign.runTask. The chosen files are handed to addFiles and the table
        // receives focus. A cancelled chooser returns null, which adds nothing but still refreshes
        // the details pane.
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                File[] selectedFiles = dialogs.showSelectFilesToTimestampDialog();
                if (selectedFiles != null) {
                    addFiles(selectedFiles);
                    focusFilesTable();
                }
                updateDetails();
            }
        });
    }
    @SuppressWarnings("unchecked")
    private void showAddDirectoryDialog(ActionEvent evt) {
        // Asks for a directory, a recursion choice and a file filter. A null result means the
        // dialog was cancelled, and nothing is added.
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                SelectDirectoryResult result = dialogs.showSelectDirectoryToTimestampDialog(false, true, true);
                if (result != null) {
                    File directory = result.getDirectory();
                    addDirectoryFiles(directory, result.isSearchSubdirectories(), result.getFileFilter());
                    updateDetails();
                    focusFilesTable();
                }
            }
        });
    }
    @SuppressWarnings("unchecked")
    private void removeSelectedFiles(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                // Acts only when the table has rows and a selection. The first selected view row
                // is remembered so that a row at the same screen position can be selected after
                // the removal.
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0) {
                    int viewSelectedRow = filesTable.getSelectedRows()[0];
                    TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
                    // Selected view indices are converted to model indices because the table can
                    // be sorted. Removing by view index would delete the wrong files.
                    int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                    logger.info("Usuwanie wybranych plików: " + selectedRows.length);
                    tableModel.removeRows(selectedRows);
                    filesTable.updateUI();
                    updateDetails();
                    // Selects the remembered view row again, clamped to the new last row. Example:
                    // five rows with view rows 3 and 4 selected leave three rows after removal; 3
                    // is greater than 2, so row 2 is selected. Nothing is selected when the table
                    // is now empty.
                    if (filesTable.getRowCount() > 0) {
                        if (viewSelectedRow > (filesTable.getRowCount() - 1)) {
                            viewSelectedRow = filesTable.getRowCount() - 1;
                        }
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }
                    updateCounters();
                    focusFilesTable();
                }
            }
        });
    }
    @SuppressWarnings("unchecked")
    private void removeAllFiles(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                logger.info("Usuwanie wszystkich plików z listy");
                if (filesTable.getRowCount() > 0) {
                    TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
                    // Clears the model, then updates the counters, the drawing and the details.
                    // With an empty table, updateDetails finds no selection and leaves the details
                    // pane hidden.
                    tableModel.removeAll();
                    updateCounters();
                    filesTable.updateUI();
                    updateDetails();
                    focusFilesTable();
                }
            }
        });
    }
    @SuppressWarnings("unchecked")
    private void timestampAllFiles(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                // Stamps every file in the table regardless of the selection. An empty table makes
                // timestampFiles show its no-file error.
                timestampFiles(FileTableUtils.getFilesFromTable(filesTable));
            }
        });
    }
    @SuppressWarnings("unchecked")
    private void timestampSelectedFiles(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                // Reachable only from the context menu. Selected view rows are converted to model
                // indices before the model is asked for their files. With nothing selected, the
                // list is empty and timestampFiles reports that there is nothing to stamp.
                int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
                logger.debug("Zaznaczone wiersze: " + selectedRows.length);
                List<File> files = tableModel.getFiles(selectedRows);
                timestampFiles(files);
            }
        });
    }
    private void showFileToTimestamp(ActionEvent event) {
        // Opens the selected source file only after the user confirms the preview notice.
        // Cancelling or closing the dialog does nothing.
        int confirm = JOptionPane.showConfirmDialog(TimestampPanel.this,
                bundle.getString("TimestampPanel.previewFileToTimestamp.previewInfo"),
                bundle.getString("TimestampPanel.previewFileToTimestamp.information"),
                JOptionPane.OK_CANCEL_OPTION);
        if (confirm == JOptionPane.OK_OPTION) {
            File file = getSelectedFile();
            if (file != null) {
                logger.info("Otwieranie pliku do oznaczenia czasem: " + file.getName());
                // Remembers whether the file was writable, then tries to make it read-only while
                // it is previewed. setWritable returns false when that fails. That result shows
                // the warning, but the file is still opened.
                boolean fileWasWritable = file.canWrite();
                boolean fileIsNotWritable = file.setWritable(false);
                try {
                    if (fileIsNotWritable == false) {
                        // Nie udalo sie ustawic pliku tylko do odczytu
                        JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
                                bundle.getString("TimestampPanel.previewFileToTimestamp.previewWarn"),
                                bundle.getString("Ostrzeżenie"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    SystemUtils.showFile(file, true);
                } catch (Throwable t) {
                    logger.error("Błąd podczas otwierania pliku do oznaczenia czasem", t);
                    dialogs.showErrorDialog(t);
                } finally {
                    // The earlier writable state is restored only if the switch to read-only
                    // succeeded. Otherwise the permissions were never changed and are left alone.
                    if (fileIsNotWritable) {
                        file.setWritable(fileWasWritable);
                    }
                }
            } else {
                logger.warn("Nie zaznaczono pliku do oznaczenia czase");
            }
        }
    }

    private void showTimestampFile(ActionEvent evt) {
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                FileToTimestamp selectedFile = getSelectedFile();
                if (selectedFile != null) {
                    File timestampFile = selectedFile.getTimestampFile();
                    // A row with no token file does nothing here: one never stamped, one skipped,
                    // or one that failed.
                    if (timestampFile == null) {
                        return;
                    }
                    logger.info("Pokazywanie znacznika czasu z pliku: " + timestampFile.getPath());
                    try {
                        dialogs.showPreviewTimestampDialog(timestampFile);
                    } catch (Exception ex) {
                        logger.error("Bład podczas otwierania pliku znacznika czasu", ex);
                        dialogs.showErrorDialog(ex);
                    }
                }
            }
        });
    }

    private void handleKeyPressed(KeyEvent evt) {
        // Tab is handed to transferFocusAndConsume from pl.pelritec.util.SwingUtilities. Other
        // keys fall through to the table's default handling.
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_TAB:
                SwingUtilities.transferFocusAndConsume(evt);
                break;
            default:
        }
    }

    private void handleKeyReleased(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            // Delete clicks the delete button, so the removal takes the same path as the button,
            // including SmartSign.runTask and the reselection logic.
            case KeyEvent.VK_DELETE:
                deleteButton.doClick();
                break;
            // Home selects the first row. With Shift held, toggle and extend are both true, and
            // JTable then applies the anchor's selection state to every row between the anchor and
            // row 0.
            case KeyEvent.VK_HOME:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(0, 0, true, true);
                } else {
                    filesTable.changeSelection(0, 0, false, false);
                }
                break;
            // End works like Home but targets the last row, getRowCount() - 1.
            case KeyEvent.VK_END:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
                } else {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
                }
                break;
            default:
        }
    }

    private void handleMousePressed(MouseEvent evt) {
        // Only the right button, BUTTON3, changes the selection here. Ctrl toggles the clicked row
        // and Shift extends the selection from the anchor. A plain right-click on an unselected
        // row selects only that row. On a row that is already selected, a multi-row selection
        // stays intact for the popup action.
        if (evt.getButton() == MouseEvent.BUTTON3) {
            int rowIndex = filesTable.rowAtPoint(evt.getPoint());
            if (evt.isControlDown()) {
                filesTable.changeSelection(rowIndex, 0, true, false);
            } else if (evt.isShiftDown()) {
                filesTable.changeSelection(rowIndex, 0, true, true);
            } else if (!filesTable.isRowSelected(rowIndex)) {
                filesTable.changeSelection(rowIndex, 0, false, false);
            }
        }
    }

    /**
     * Checks the batch and the output directory on the calling thread, then stamps on a
     * SwingWorker shown in a MultiInfoProgressDialog. The worker's stats feed
     * TimestampingStatsDialog in done().
     */
    private void timestampFiles(final List<File> files) {
        if (files.size() == 0) {
            dialogs.showErrorDialog(bundle.getString("TimestampPanel.timestampFiles.noFileToTimestamp"));
            return;
        }
        // With a fixed output location, a regular file with that directory's name aborts the run.
        // A missing directory is created with its parents by forceMkdir. If that creation fails,
        // the run also aborts before the progress dialog or the worker is started.
        if (settings.getSaveTimestampToSpecifiedLocation()) {
            final String outputPath = settings.getSaveTimestampLocation();
            File outputDirectory = new File(outputPath);
            if (outputDirectory.exists() && outputDirectory.isFile()) {
                logger.error(bundle.getString("TimestampPanel.timestampFiles.sameOutputDirectoryNameAsExistingFile"));
                dialogs.showErrorDialog(bundle.getString("TimestampPanel.timestampFiles.sameOutputDirectoryNameAsExistingFile"));
                return;
            }
            if (false == outputDirectory.exists()) {
                try {
                    FileUtils.forceMkdir(outputDirectory);
                } catch (IOException ex) {
                    logger.error(bundle.getString("TimestampPanel.timestampFiles.cannotCreateOutputDirectory") + " " + outputDirectory.getPath(), ex);
                    dialogs.showErrorDialog(bundle.getString("TimestampPanel.timestampFiles.cannotCreateOutputDirectory") + " " + outputDirectory.getPath(), ex);
                    return;
                }
            }
        }
        final MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progressDialog.setTitle(bundle.getString("TimestampPanel.timestampFiles.timestamping..."));
        // The overwrite answers are reset so each run asks afresh.
        overrideAll = false;
        skipAll = false;
        SwingWorker<ResultCounter, Object> worker = new SwingWorker<ResultCounter, Object>() {

            // Per-run totals. timestampFile increments total for each row it enters, and success
            // or skipped according to the outcome; failed is derived after the loop.
            ResultCounter stats = new ResultCounter();
            boolean processing = false;
            // prepared becomes true only after progressDialog.prepare. done() uses it to tell a
            // run that reached the file loop from one that stopped during setup.
            boolean prepared = false;

            @Override
            protected ResultCounter doInBackground() throws Exception {
                // worker.execute() is called before progressDialog.startProgress. The background
                // thread therefore yields until the dialog reports itself visible before it posts
                // any messages to it.
                while (progressDialog.isVisible() == false) {
                    Thread.yield();
                }
                progressDialog.setStaticMessage(bundle.getString("TimestampPanel.timestampFiles.preparing"));
                try {
                    // The client must be ready before any file is processed. An exception escaping
                    // this call ends the run before prepared is set, so done() only stops the
                    // progress dialog.
                    initTimestampServer();
                } catch (Exception e) {
                    logger.error("Bład podczas inicjowania ustawień bibliotek kryptograficznych", e);
                    progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showErrorDialog(e);
                    return null;
                }
                // Signed requests need a certificate and its private key; runs without signing
                // skip this whole block.
                if (settings.getSignTimestampRequest()) {
                    progressDialog.setStaticMessage(bundle.getString("TimestampPanel.timestampFiles.searchingCertificates"));
                    crypto = null;
                    try {
                        crypto = new Crypto(settings.getPkcs11Enabled(), settings.getCryptoApiEnabled());
                        X509Certificate cert = null;
                        certificateEntry = null;
                        // jesli mamy ustawiony domyslny certyfikat to moze uda sie go uzyc
                        cert = settings.getDefaultTimestampCertificate();
                        // A configured default certificate is tried first, but only while its
                        // validity dates cover the current time. If it has expired, is not yet
                        // valid, or cannot be found by Crypto, a warning is shown and the code
                        // falls through to the other choice below.
                        if (cert != null) {
                            boolean certOk = false;
                            try {
                                cert.checkValidity();
                                certOk = true;
                            } catch (CertificateExpiredException e) {
                            } catch (CertificateNotYetValidException e) {
                            }
                            if (certOk) {
                                certificateEntry = crypto.findCertificateEntry(cert);
                                if (null == certificateEntry) {
                                    JOptionPane.showMessageDialog(dialogs.getGlobalParent(),
                                            bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.message"),
                                            bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.title"),
                                            JOptionPane.WARNING_MESSAGE);
                                }
                            } else {
                                JOptionPane.showMessageDialog(dialogs.getGlobalParent(),
                                        bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.message"),
                                        bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.title"),
                                        JOptionPane.WARNING_MESSAGE);
                            }
                        }
                        // jesli nie udalo sie uzyc domyslnego certyfikatu, pobieramy inny
                        if (null == certificateEntry) {
                            // When no usable default was found, getClideCertificate supplies the
                            // entry. A cancellation anywhere in this block arrives as
                            // OperationCancelledException and ends the run with the cancelled
                            // dialog.
                            certificateEntry = crypto.getClideCertificate();
                        }
                        // nie dopuszczone certyfikaty kwalifikowane (komunikat)
                        if (CertificateUsage.isQualified(certificateEntry.getCertificate())) {
                            // Qualified certificates are refused by throwing here. The general
                            // Throwable catch below shows the bundle message, logs out and ends
                            // the run.
                            throw new CertificateException(bundle.getString("TimestampPanel.timestampFiles.qualifiedCertificatesNotAllowed"));
                        }
                    } catch (OperationCancelledException ex) {
                        logger.debug("Operacja anulowana", ex);
                        progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                        dialogs.showOperationCanceledDialog();
                        crypto.logout();
                        return null;
                    } catch (Throwable t) {
                        logger.error("Bład podczas wybierania certyfikatu", t);
                        progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                        dialogs.showErrorDialog(t);
                        if (crypto != null) {
                            crypto.logout();
                        }
                        return null;
                    }
                    progressDialog.setStaticMessage(bundle.getString("TimestampPanel.timestampFiles.searchingKeys"));
                    try {
                        // Each failure to get the key ends the run with its own message and a
                        // logout. A cancellation shows the cancelled dialog.
                        // IAIKPkcs11AuthenticationException is logged as a wrong PIN. Any other
                        // Throwable shows the generic private-key error.
                        privateKey = crypto.getPrivateKey(certificateEntry);
                    } catch (OperationCancelledException ex) {
                        logger.debug("Operacja anulowana", ex);
                        progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                        dialogs.showOperationCanceledDialog();
                        crypto.logout();
                        return null;
                    } catch (IAIKPkcs11AuthenticationException ex) {
                        logger.error("Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego powiązanego z certyfikatem " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateEntry.getCertificate()), ex);
                        progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                        dialogs.showErrorDialog(ex);
                        crypto.logout();
                        return null;
                    } catch (UnrecoverableKeyException ex) {
                        logger.error("Wystąpił błąd podczas pobierania klucza prywatnego powiązanego z certyfikatem " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateEntry.getCertificate()), ex);
                        progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                        // For UnrecoverableKeyException, the exception detail is shown when the
                        // entry carries token information. Without it, the message gets the extra
                        // checkIsCardInReader text instead of the exception.
                        String message = bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
                        if (certificateEntry.getTokenInfo() != null) {
                            dialogs.showErrorDialog(message, ex);
                        } else {
                            message += "\n" + bundle.getString("SignPanel.signFiles.checkIsCardInReader");
                            dialogs.showErrorDialog(message);
                        }
                        crypto.logout();
                        return null;
                    } catch (Throwable t) {
                        logger.error("Bład podczas pobierania klucza prywatnego", t);
                        progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                        dialogs.showErrorDialog(bundle.getString("TimestampPanel.timestampFiles.errorWhileGettingPrivateKey"), t);
                        crypto.logout();
                        return null;
                    }
                }
                // The progress dialog moves from setup messages to per-file steps. prepare is
                // given 0 and files.size(), matching one nextStep call per row. setWorker links
                // the dialog to this worker, and the loop reads cancellation through
                // isCancelRequested.
                progressDialog.setStaticMessage(bundle.getString("TimestampPanel.timestampFiles.makingTimestamp"));
                progressDialog.setWorker(this);
                progressDialog.prepare(0, files.size(), false, true);
                prepared = true;
                try {
                    FileToTimestamp selectedFileToTimestamp = null;
                    for (File file : files) {
                        // Cancellation is checked before each file, so a file already in progress
                        // finishes first. Files never reached are counted as skipped in done().
                        if (isCancelRequested()) {
                            logger.debug("Operacja anulowana");
                            break;
                        }
                        // Each element is cast to FileToTimestamp, so the list passed in must hold
                        // rows taken from the table model.
                        selectedFileToTimestamp = (FileToTimestamp) file;
                        progressDialog.nextStep(selectedFileToTimestamp.getPath());
                        try {
                            // The row's processing flag drives the orange highlighter. The finally
                            // clears it and redraws the table even when timestampFile throws.
                            processing = true;
                            selectedFileToTimestamp.setProcessing(true);
                            timestampFile(selectedFileToTimestamp, stats);
                        } finally {
                            processing = false;
                            selectedFileToTimestamp.setProcessing(false);
                            filesTable.updateUI();
                        }
                    }
                } catch (OperationCancelledException ex) {
                    // Any exception from timestampFile leaves the loop at once, and the remaining
                    // files are not processed. A cancellation from the overwrite prompt or the
                    // output chooser shows the cancelled dialog; anything else shows the error
                    // dialog.
                    logger.debug("Operacja anulowana", ex);
                    progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showOperationCanceledDialog();
                } catch (Throwable t) {
                    logger.error("Bład podczas generowania pliku znacznika czasu", t);
                    progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showErrorDialog(t);
                } finally {
                    // For signed runs, logout runs on every path out of the loop.
                    if (crypto != null) {
                        crypto.logout();
                    }
                }
                // failed = total - success - skipped. Example: four rows entered, two stamped and
                // one skipped give one failed row, the one whose exception ended the loop. Rows
                // never entered are not part of total.
                stats.setFailed(stats.getTotal() - stats.getSuccess() - stats.getSkipped());
                if (logger.isDebugEnabled()) {
                    logger.debug("Oznaczono pliki:");
                    TimestampTableModel model = (TimestampTableModel) filesTable.getModel();
                    List<File> list = model.getAllFiles();
                    for (File file : list) {
                        FileToTimestamp stampedFile = (FileToTimestamp) file;
                        if (stampedFile.getTimestampFile() != null) {
                            logger.debug("Nazwa: " + stampedFile.getPath() + ", plik znacznika: " + stampedFile.getTimestampFile().getPath() + ", status: " + stampedFile.getStatus());
                        }
                    }
                }
                // finalStep comes before the last updateDetails, so the details pane reflects the
                // final state of the rows.
                progressDialog.finalStep(bundle.getString("Kończenie operacji"));
                updateDetails();
                return stats;
            }

            @Override
            protected void done() {
                try {
                    // Without prepared, the worker returned during setup and the error or
                    // cancelled dialog was already shown. Only the progress dialog is stopped, and
                    // no statistics appear.
                    if (false == prepared) {
                        progressDialog.stopProgress();
                        return;
                    }
                    SignatureVerifier.clearPinCache(privateKey);
                    updateDetails();
                    updateCounters();
                    filesTable.updateUI();
                    TimestampingStatsDialog dlg = new TimestampingStatsDialog(dialogs.getGlobalParent(), true);
                    JFCUtils.centerOnParent(dialogs.getGlobalParent(), dlg);
                    progressDialog.stopProgress();
                    // Files never reached are added to the skipped count. Example: ten files,
                    // cancelled after four were entered, with three stamped and one skipped. Then
                    // total is 4 and failed is 0, and the dialog receives 10, 3, 0 and 1 + (10 -
                    // 4) = 7.
                    dlg.setStats(files.size(), stats.getSuccess(), stats.getFailed(), stats.getSkipped() + (files.size() - stats.getTotal()));
                } catch (Exception e) {
                    logger.error("Bład podczas kończenia procesu generowania znaczników czasu", e);
                }
            }
        };
        // The worker starts first and the progress dialog afterwards; the wait loop at the top of
        // doInBackground is what makes this order work.
        worker.execute();
        progressDialog.startProgress(bundle.getString("TimestampPanel.timestampFiles.makingTimestamp"));
    }

    /**
     * Stamps one row. It resets the row's result fields, decides what to do about an existing
     * token file and opens the output. It then checks the file's SHA1, requests a signed or
     * unsigned token, writes it and checks the SHA1 again. Success updates the row and the stats.
     * Any failure stores the fault text on the row and rethrows, which ends the batch.
     */
    private void timestampFile(FileToTimestamp fileToTimestamp, ResultCounter stats) throws Throwable {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File outputFile = null;
        // total counts every row entered, including rows that are later skipped or fail.
        stats.incrementTotal();
        try {
            fileToTimestamp.setTimestampFile(null);
            // The row is marked stamped but not OK before any work starts. A failure therefore
            // leaves it counted as failed and highlighted pink. The skip paths reset stamped to
            // false, so the row counts as still waiting to be stamped.
            fileToTimestamp.setStamped(true);
            fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.notTimestamped"));
            fileToTimestamp.setOk(false);
            // The output name uses the first entry of TimestampUtils.TIMESTAMP_FILE_EXTS.
            outputFile = new File(buildTimestampFileName(fileToTimestamp, TimestampUtils.TIMESTAMP_FILE_EXTS[0]));
            // After an earlier SKIP_ALL, every existing token file is skipped without a prompt.
            // This check comes before the overrideAll test, so skipping wins once it has been
            // chosen.
            if (outputFile.exists() && skipAll) {
                fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.fileSkipped"));
                fileToTimestamp.setStamped(false);
                stats.incrementSkipped();
                return;
            }
            if (outputFile.exists() && !overrideAll) {
                logger.info("Plik znacznika: " + outputFile.getAbsolutePath() + " istnieje");
                // The answer decides what happens. OVERRIDE_ALL overwrites this file and later
                // ones, and OVERRIDE_ONCE only this one. SKIP_ONCE skips this file, and SKIP_ALL
                // skips it and later existing ones. Any other answer counts the row as skipped and
                // throws OperationCancelledException, which ends the batch.
                Overridable.Action action = dialogs.showOverrideTimeStampDialog(outputFile, filesTable.getRowCount() > 1, true);
                if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                    overrideAll = true;
                } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                    // nadpisanie tylko tego pliku
                } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                    fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.fileSkipped"));
                    fileToTimestamp.setStamped(false);
                    stats.incrementSkipped();
                    return;
                } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                    skipAll = true;
                    stats.incrementSkipped();
                    fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.fileSkipped"));
                    fileToTimestamp.setStamped(false);
                    return;
                } else {
                    stats.incrementSkipped();
                    throw new OperationCancelledException();
                }
            }
            // The input stream is opened before the output, and the finally closes both whatever
            // happens.
            fis = new FileInputStream(fileToTimestamp);
            // openTimestampOutput may substitute a file the user chose after a failed open.
            // outputFile is reassigned from the returned pair so the row points at the file
            // actually written.
            AbstractMap.SimpleEntry<File, FileOutputStream> outputPair = openTimestampOutput(outputFile);
            fos = outputPair.getValue();
            outputFile = outputPair.getKey();
            // oznaczenie czasem
            logger.debug("Oznaczanie pliku: " + fileToTimestamp.getPath());
            // The SHA1 of the current content must still match the hash stored on the row. A file
            // changed since it was added fails here, before any request is sent.
            verifyFileHash(fileToTimestamp);
            byte[] timestamp = null;
            // Signed mode sends the stored SHA1 together with the certificate and private key.
            // Unsigned mode passes the open stream fis to the client.
            if (settings.getSignTimestampRequest()) {
                timestamp = timestampClient.getTimeStampTokenFromHashAuth(fileToTimestamp.getSha1Hash(), certificateEntry.getCertificate(), privateKey);
            } else {
                timestamp = timestampClient.getTimeStamp(fis);
            }
            // The token bytes are written unchanged. The token file is assigned to the row only
            // after the write succeeds.
            IOUtils.copy(new ByteArrayInputStream(timestamp), fos);
            fileToTimestamp.setTimestampFile(outputFile);
            // The second hash check catches a file that changed while the token was being fetched.
            // If it fails, the catch deletes the token file just written.
            verifyFileHash(fileToTimestamp);
            fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.timestamped"));
            fileToTimestamp.setOk(true);
            stats.incrementSuccess();
        } catch (Throwable t) {
            // The output stream is closed before the delete, since an open file cannot be deleted
            // on some platforms. Only a regular file this run opened is removed. A failed delete is
            // logged and the original throwable is still rethrown.
            IOUtils.closeQuietly(fos);
            try {
                if (fos != null && outputFile.exists() && outputFile.isFile()) {
                    FileUtils.forceDelete(outputFile);
                }
            } catch (IOException ex) {
                logger.error("Nie udało się usunąć błędnego pliku znacznika czasu", ex);
            }
            // The row keeps the fault text for the details pane, and rethrowing ends the batch
            // loop in timestampFiles.
            fileToTimestamp.setErrorMessage(FaultUtils.getFaultString(t));
            throw t;
        } finally {
            // closeQuietly accepts null streams and a stream already closed in the catch.
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * The token path is the source path plus one dot and the extension, or, with a fixed output
     * location, that directory plus the source name. Example: /docs/a.pdf with ext ".xyz" gives
     * /docs/a.pdf.xyz, or /out/a.pdf.xyz for location /out. In the second mode, sources with the
     * same name from different folders share one output path, and the overwrite prompt then
     * handles them.
     */
    private String buildTimestampFileName(FileToTimestamp fileToTimestamp, String ext) {
        String outputFileName = null;
        // A leading dot is stripped so that ".xyz" and "xyz" both produce exactly one dot.
        ext = StringUtils.stripStart(ext, ".");
        if (settings.getSaveTimestampToSpecifiedLocation()) {
            final String outputPath = settings.getSaveTimestampLocation();
            outputFileName = FilenameUtils.concat(outputPath, fileToTimestamp.getName() + "." + ext);
        } else {
            outputFileName = fileToTimestamp.getPath() + "." + ext;
        }
        return outputFileName;
    }

    /**
     * Throws when the SHA1 of the file as it is now differs from getSha1Hash() on the row. Both
     * hex values are logged only at debug level.
     */
    private void verifyFileHash(FileToTimestamp file) throws Exception {
        logger.info("Weryfikowanie poprawności skrótu w pliku: " + file.getAbsolutePath());
        byte[] fileHash = Digest.digest(new FileInputStream(file), "SHA1");
        if (logger.isDebugEnabled()) {
            logger.debug("Skrót SHA1 z oznaczanego czasem pliku: " + HexUtil.bytesToHex(file.getSha1Hash()));
            logger.debug("Skrót SHA1 z aktualnej zawartości pliku: " + HexUtil.bytesToHex(fileHash));
        }
        if (false == Arrays.equals(fileHash, file.getSha1Hash())) {
            throw new Exception(bundle.getString("TimestampPanel.verifyTimestampFileHash.exceptionMessage"));
        }
    }

    /**
     * Metoda pomocnicza do otwierania plików wynikowych.
     *
     * W razie niepowodzenia wyswietla komunikat bledu i okno wyboru innego
     * pliku docelowego, po dokonaniu wyboru nowego pliku rekurencyjnie wywoluje
     * sama siebie.
     *
     * @param destinationDirFile Plik do otwarcia
     * @return Plik i otwarty strumien do niego
     * @throws IOException W razie problemów z otwarciem pliku
     * @throws OperationCancelledException Gdy uzytkownik nie wybierze nowego
     * pliku docelowego
     */
    private AbstractMap.SimpleEntry<File, FileOutputStream> openTimestampOutput(File destinationDirFile) throws IOException, OperationCancelledException {
        // On FileNotFoundException, shows the error, asks for another location and calls itself
        // with the choice. The recursion ends when an open succeeds, or when the save dialog
        // returns null, which throws OperationCancelledException.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destinationDirFile);
        } catch (FileNotFoundException ex) {
            logger.error("Nie można zapisać pliku znacznika czasu", ex);
            dialogs.showErrorDialog(bundle.getString("TimestampPanel.cannotOpenSelectedFileChooseAnother"), ex);
            // The save dialog starts from the path that failed and filters for time-stamp files.
            File selectedFile = dialogs.showSaveAsDialog(bundle.getString("TimestampPanel.createFileOutputStream.saveTimestampIn"), destinationDirFile.getPath(), new TimestampFileFilter());
            if (selectedFile == null) {
                throw new OperationCancelledException();
            }
            return openTimestampOutput(selectedFile);
        }
        return new AbstractMap.SimpleEntry<File, FileOutputStream>(destinationDirFile, fos);
    }

    /**
     * Takes a client from UniTSTFactory and points it at the configured TSA address. A failure to
     * set the URL is only logged, and the run continues with the client as returned.
     */
    private void initTimestampServer() {
        timestampClient = UniTSTFactory.getInstance();
        try {
            String url = settings.getSelectedTsaAddress();
            logger.debug("Ustawianie serwera znacznika czasu na: {}", url);
            timestampClient.setTSAURL(url);
        } catch (Exception ex) {
            logger.error("Błąd podczas ustawiania serwera znacznika czasu", ex);
        }
    }

    /**
     * Appends files on a SwingWorker with a progress dialog, one row per file. A cancellation
     * stops before the next file. An exception on any file shows an error and stops adding the
     * rest, and rows already added stay in the table.
     */
    public void addFiles(final File... files) {
        logger.debug("Dodaje " + files.length + " plików");
        final TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
        final MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progressDialog.setTitle(bundle.getString("TimestampPanel.addFiles.title"));
        final SwingWorker worker = new SwingWorker<Object, Object>() {

            boolean adding = false;

            @Override
            protected Object doInBackground() throws Exception {
                // Waits until startProgress has shown the dialog, since the worker is started
                // first.
                while (progressDialog.isVisible() == false) {
                    Thread.yield();
                }
                for (File file : files) {
                    if (isCancelRequested()) {
                        break;
                    }
                    try {
                        adding = true;
                        progressDialog.nextStep(file.getPath());
                        logger.info("Dodawanie pliku: " + file.getPath());
                        // Each file goes to the model as a one-element list checked to hold only
                        // File objects, so the table grows row by row while the progress advances.
                        List list = Collections.checkedList(new ArrayList(), File.class);
                        list.add(file);
                        tableModel.append(list);
                    } catch (Throwable t) {
                        logger.error("Błąd podczas dodawania pliku do oznaczenia czasem", t);
                        dialogs.showErrorDialog(bundle.getString("TimestampPanel.addFiles.errorWhileAddingFiles"), t);
                        break;
                    } finally {
                        adding = false;
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                progressDialog.stopProgress();
                updateCounters();
                // After adding, the first row is selected when nothing is selected. That fires the
                // selection listener, which fills the details pane.
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };
        worker.execute();
        progressDialog.setWorker(worker);
        progressDialog.startProgress(bundle.getString("TimestampPanel.addFiles.addingFile:"));
    }

    /**
     * Lists the directory's files, including subdirectories when recursive is true, and appends
     * each accepted one as addFiles does. Cancellation and errors behave the same way.
     */
    public void addDirectoryFiles(final File directory, final boolean recursive, final FileFilter filter) {
        logger.info("Dodawanie plików z katalogu: " + directory);
        final TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
        final MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progressDialog.setTitle(bundle.getString("TimestampPanel.addDirectory.title"));
        final SwingWorker worker = new SwingWorker<Object, Object>() {

            boolean adding = false;

            @Override
            protected Object doInBackground() throws Exception {
                while (progressDialog.isVisible() == false) {
                    Thread.yield();
                }
                String ext[] = null;
                // A plain ExtensionFileFilter's extensions narrow the listing that
                // FileUtils.iterateFiles produces. AcceptAllExceptExtensionFileFilter is also an
                // ExtensionFileFilter but is kept out here, so its extensions never become the
                // list to include. A null ext lists every file.
                if (filter instanceof ExtensionFileFilter && !(filter instanceof AcceptAllExceptExtensionFileFilter)) {
                    ext = ((ExtensionFileFilter) filter).getExtensions();
                }
                Iterator<File> iterator = FileUtils.iterateFiles(directory, ext, recursive);
                while (iterator.hasNext()) {
                    if (isCancelRequested()) {
                        break;
                    }
                    try {
                        adding = true;
                        File file = iterator.next();
                        // The filter's accept is still applied to each listed file, and a null
                        // filter accepts all of them. The progress advances only for accepted
                        // files.
                        if (filter == null || filter.accept(file)) {
                            progressDialog.nextStep(file.getPath());
                            logger.debug("Dodawanie pliku: " + file.getPath());
                            List list = Collections.checkedList(new ArrayList(), File.class);
                            list.add(file);
                            tableModel.append(list);
                        }
                    } catch (Throwable t) {
                        logger.error("Błąd podczas dodawania pliku do oznaczenia czasem", t);
                        dialogs.showErrorDialog(bundle.getString("TimestampPanel.addFiles.errorWhileAddingFiles"), t);
                        break;
                    } finally {
                        adding = false;
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                progressDialog.stopProgress();
                updateCounters();
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };
        worker.execute();
        progressDialog.setWorker(worker);
        progressDialog.startProgress(bundle.getString("TimestampPanel.addDirectory.addingFile:"));
    }

    private void initTable() {
        // Every column renders through FileIconLabelProvider. The preferred widths assume the
        // model's first four columns.
        filesTable.setDefaultRenderer(Object.class, new DefaultTableRenderer(new FileIconLabelProvider()));
        filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
        filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);
        // Column 2 sorts by number rather than as text.
        filesTable.getColumnExt(2).setComparator(Comparators.getNumberComparator());
        filesTable.getSelectionModel().addListSelectionListener(selectionListener);
        // wyroznienie wierszy z bledem oznaczania oraz wierszy aktualnie przetwarzanych
        HighlightPredicate stampedPredicate = new HighlightPredicate() {

            // Pink marks files that are stamped but not OK, that is, failed ones. The adapter's
            // view row is converted to a model index first because the table may be sorted.
            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
                FileToTimestamp file = tableModel.getFile(filesTable.convertRowIndexToModel(adapter.row));
                if (file.isStamped() && !file.isOk()) {
                    return true;
                }
                return false;
            }
        };
        // The ColorHighlighter arguments are the predicate, background, foreground, selected
        // background and selected foreground. Unselected failed rows get a pink background;
        // selected ones keep the selection background with pink text.
        ColorHighlighter stampedHighlighter = new ColorHighlighter(stampedPredicate, Color.PINK, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.PINK) {
        };
        HighlightPredicate processingPredicate = new HighlightPredicate() {

            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
                FileToProcess file = tableModel.getFile(filesTable.convertRowIndexToModel(adapter.row));
                if (file.isProcessing()) {
                    return true;
                }
                return false;
            }
        };
        // Same arrangement in orange for the row currently being stamped, the one whose processing
        // flag the worker sets.
        ColorHighlighter processingHighlighter = new ColorHighlighter(processingPredicate, Color.ORANGE, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.ORANGE) {
        };
        // Highlighters apply in the order given, so for a row matching both, the orange colours
        // are set after the pink ones.
        filesTable.setHighlighters(stampedHighlighter, processingHighlighter);
    }

    /**
     * Hides the details pane, empties every value field and disables both preview buttons.
     * updateDetails calls this first, so values from a previously selected row never remain.
     */
    private void clearDetails() {
        detailsPanel.setVisible(false);
        fileNameField.setText("");
        pathField.setText("");
        timestampFileField.setText("");
        timestampDateField.setText("");
        showFileButton.setEnabled(false);
        showTimestampButton.setEnabled(false);
        statusField.setText("");
        errorTextArea.setText("");
    }

    /**
     * Rebuilds the details pane for the selected row. With no selection, the pane stays hidden
     * after clearing. Otherwise it fills the name, path, date and status, shows the error text for
     * failed rows, and enables the token preview only for successful ones.
     */
    private void updateDetails() {
        FileToTimestamp fileToTimestamp = getSelectedFile();
        clearDetails();
        if (fileToTimestamp != null) {
            detailsPanel.setVisible(true);
            if (!fileToTimestamp.isStamped()) {
                // Plik nie został oznaczony czasem
                errorLabel.setVisible(false);
            } else if (fileToTimestamp.isStamped() && !fileToTimestamp.isOk()) {
                // Błąd podczas oznaczania czasem
                errorLabel.setVisible(true);
                String errorMessage = fileToTimestamp.getErrorMessage();
                errorTextArea.setText(errorMessage);
                errorTextArea.setCaretPosition(0);
            }
            fileNameField.setText(fileToTimestamp.getName());
            fileNameField.setToolTipText(fileToTimestamp.getName());
            // Caret position 0 scrolls long text back to its start; the other value fields do the
            // same.
            fileNameField.setCaretPosition(0);
            pathField.setText(fileToTimestamp.getPath());
            pathField.setToolTipText(fileToTimestamp.getPath());
            pathField.setCaretPosition(0);
            // The date is in epoch milliseconds, and zero or less means there is no token date, so
            // the field stays empty. Example: 0 prints nothing, while a positive value is
            // formatted as yyyy-MM-dd HH:mm:ss in the default time zone.
            long timestampDate = fileToTimestamp.getTimestampDate();

            if (timestampDate > 0) {
                String date = DateFormatUtils.format(timestampDate, "yyyy-MM-dd HH:mm:ss");
                timestampDateField.setText(date);
                timestampDateField.setToolTipText(date);
            } else {
                timestampDateField.setText(null);
                timestampDateField.setToolTipText(null);
            }
            timestampDateField.setCaretPosition(0);
            showFileButton.setEnabled(true);
            statusLabel.setVisible(true);
            statusField.setText(fileToTimestamp.getStatus());
            statusField.setToolTipText(fileToTimestamp.getStatus());
            // Only a successful row has a token file, so getTimestampFile is read only inside this
            // branch.
            if (fileToTimestamp.isStamped() && fileToTimestamp.isOk()) {
                // Plik został oznaczony czasem
                timestampFileField.setText(fileToTimestamp.getTimestampFile().getName());
                timestampFileField.setToolTipText(fileToTimestamp.getTimestampFile().getName());
                timestampFileField.setCaretPosition(0);
                showTimestampButton.setEnabled(true);
            }
        }
    }

    /**
     * Sorts the rows into three groups: stamped and OK count as success, stamped and not OK as
     * failed, and not stamped as waiting. Example: five rows, two stamped OK, one failed and two
     * untouched show 5 total, 2 waiting, 2 success and 1 failed.
     */
    private void updateCounters() {
        int success = 0;
        int failed = 0;
        int selected = 0;
        TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
        List<File> tableFiles = tableModel.getAllFiles();
        for (File file : tableFiles) {
            FileToTimestamp stampedFile = (FileToTimestamp) file;
            if (stampedFile.isStamped() && stampedFile.isOk()) {
                success++;
            } else if (stampedFile.isStamped() && !stampedFile.isOk()) {
                failed++;
            } else if (!stampedFile.isStamped()) {
                selected++;
            }
        }
        totalFilesField.setText("" + tableFiles.size());
        filesToTimestampField.setText("" + selected);
        successField.setText("" + success);
        failedField.setText("" + failed);
    }

    /**
     * Returns the model row for the first selected view row, or null when nothing is selected. If
     * the conversion gives -1 while rows exist, model row 0 is returned instead.
     */
    private FileToTimestamp getSelectedFile() {
        TimestampTableModel tableModel = (TimestampTableModel) filesTable.getModel();
        int tmpRow = filesTable.getSelectedRow();
        if (tmpRow == -1) {
            return null;
        }
        int row = filesTable.convertRowIndexToModel(tmpRow);
        FileToTimestamp selectedFile = null;
        if (filesTable.getRowCount() > 0 && row != -1) {
            selectedFile = tableModel.getFile(row);
        } else if (filesTable.getRowCount() > 0) {
            selectedFile = tableModel.getFile(0);
        }
        return selectedFile;
    }

    @Override
    public void saveSettings() throws ConfigurationException {
        logger.debug("Zapisywanie ustawień oznaczania czasem");
    }

    /**
     * Copies the TSA address, the output location and the request-signing choice into the
     * read-only settings fields. Without a fixed location, the field shows the bundle text for the
     * stamped file's own directory. Called by the constructor and by setVisible(true).
     */
    @Override
    public void loadSettings() {
        logger.debug("Ładowanie ustawień oznaczania czasem");
        serverAddressField.setText(settings.getSelectedTsaAddress());
        serverAddressField.setToolTipText(settings.getSelectedTsaAddress());
        if (settings.getSaveTimestampToSpecifiedLocation()) {
            outputDirectoryField.setText(settings.getSaveTimestampLocation());
            outputDirectoryField.setToolTipText(settings.getSaveTimestampLocation());
        } else {
            outputDirectoryField.setText(bundle.getString("TimestampPanel.loadSettings.stampingFileDirectory"));
            outputDirectoryField.setToolTipText(bundle.getString("TimestampPanel.loadSettings.stampingFileDirectory"));
        }
        if (settings.getSignTimestampRequest()) {
            signRequestField.setText(bundle.getString("TimestampPanel.loadSettings.signTimestampRequest.yes"));
            signRequestField.setToolTipText(bundle.getString("TimestampPanel.loadSettings.signTimestampRequest.yes"));
        } else {
            signRequestField.setText(bundle.getString("TimestampPanel.loadSettings.signTimestampRequest.no"));
            signRequestField.setToolTipText(bundle.getString("TimestampPanel.loadSettings.signTimestampRequest.no"));
        }
    }

    /**
     * Animator callback. The fraction from 0 to 1 becomes the panel's alpha, fading the panel in
     * over 500 ms.
     */
    public void timingEvent(float f) {
        setAlpha(f);
    }

    /**
     * The remaining TimingTarget callbacks need no action.
     */
    public void begin() {
    }

    public void end() {
    }

    public void repeat() {
    }

    /**
     * Stops any running fade, then changes visibility. When showing, it reloads the settings and
     * starts the fade from alpha 0.1 in the forward direction. The animator is started on every
     * call, whether the panel is being shown or hidden.
     */
    @Override
    public void setVisible(boolean aFlag) {
        animator.stop();
        super.setVisible(aFlag);
        if (aFlag) {
            loadSettings();
            setAlpha(0.1f);
            animator.setStartDirection(Animator.Direction.FORWARD);
        }
        animator.start();
    }

    /**
     * Fills popupMenu only while it is empty, so repeated calls return the same six items and one
     * separator instead of adding duplicates. Each item calls the same handler as the matching
     * button; "timestamp selected" exists only here.
     */
    protected JPopupMenu createPopupMenu() {
        if (popupMenu.getComponentCount() <= 0) {
            JMenuItem stampAll = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.timestampAll"));
            stampAll.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    timestampAllFiles(evt);
                }
            });
            popupMenu.add(stampAll);
            JMenuItem stampSelected = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.timestampSelected"));
            stampSelected.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    timestampSelectedFiles(evt);
                }
            });
            popupMenu.add(stampSelected);
            popupMenu.addSeparator();
            JMenuItem addFile = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.addFile"));
            addFile.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    showAddFileDialog(evt);
                }
            });
            popupMenu.add(addFile);
            JMenuItem addDirectory = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.addDirectory"));
            addDirectory.setActionCommand(bundle.getString("TimestampPanel.initPopupMenu.addDirectory"));
            addDirectory.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    showAddDirectoryDialog(evt);
                }
            });
            popupMenu.add(addDirectory);
            JMenuItem removeFile = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.deleteFile"));
            removeFile.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    removeSelectedFiles(evt);
                }
            });
            popupMenu.add(removeFile);
            JMenuItem removeAll = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.clearList"));
            removeAll.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    removeAllFiles(evt);
                }
            });
            popupMenu.add(removeAll);
        }
        return popupMenu;
    }

    /**
     * requestFocusInWindow only asks for focus. When the table gets it, the shortcuts in
     * handleKeyReleased work right after files are added or removed.
     */
    protected void focusFilesTable() {
        filesTable.requestFocusInWindow();
    }
}
