package pl.pelritec.pcja.gui;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolTip;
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
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.openide.util.io.NullOutputStream;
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
import pl.pelritec.pcja.gui.components.DecryptingStatsDialog;
import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.cmsenc.UniCMSEnc;
import pl.pelritec.procertum.dialogs.EnvelopedDataRecipientsInfoTableModel;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.procertum.xmlenc.UniXMLEnc;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;
import pl.pelritec.render.FileIconLabelProvider;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.table.DecryptTableModel;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToDecrypt;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swing.table.SignatureVerificationReport;
import pl.pelritec.swing.table.SingleVerificationStatus;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Panel zakładki deszyfracja.
 * 
 */
public class DecryptPanel extends JXPanel implements TimingTarget, SettingsStore {

    private static final Logger logger = LoggerFactory.getLogger(DecryptPanel.class);
    /**
     * Shared message source for the whole panel; initComponents declares a local variable with the
     * same name that loads the same bundle path, so both give the same texts.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private static final long serialVersionUID = -1181018187176977029L;
    /** Dialogi */
    private final Dialogs dialogs;
    /** Obsługa efektu znikania/pokazywania */
    private final Animator animator;
    /** Ustawienia */
    private UserConfiguration settings;
    /** zmienne wykorzystywane w przypadku zaznaczenia opcji dotyczących wszystkich plików */
    private boolean overrideAll;
    /**
     * Both flags are set back to false at the start of every decryptFiles run and set from the
     * overwrite dialog answers in decryptFile and verifySignature; skipAll is tested before
     * overrideAll, so once it is set an existing output file is skipped without asking again.
     */
    private boolean skipAll;
    /** Obiekty do obsługi formatów deszyfracji */
    private UniXMLEnc xmlEncryptor = null;
    /**
     * Both encryptor fields stay null until initCryptoLibraries runs inside the decrypt worker,
     * and getRecipientCertificates and decryptFile call methods on them, so those methods must run
     * after that step.
     */
    private UniCMSEnc cmsEncryptor = null;
    /** Obsługa kryptografii */
    private Crypto crypto;
    /** Sluchacz zmiany zaznaczenia plików */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        /**
         * Zmieniono zaznaczenie pliku w tabeli
         *
         * @param e
         */
        public void valueChanged(ListSelectionEvent e) {
            // Reacts only to events from the files table's own selection model and only while row
            // selection is allowed; a wait cursor covers the rebuild of the details pane for the
            // newly selected row.
            if (e.getSource() == filesTable.getSelectionModel() && filesTable.getRowSelectionAllowed()) {
                logger.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
                try {
                    DecryptPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    showSelectedFileDetails();
                } finally {
                    // Runs in finally so the panel goes back to its inherited cursor even if
                    // building the details throws.
                    DecryptPanel.this.setCursor(null);
                }
            }
        }
    };
    /** Hashmapa: certyfikaty a prywatne klucze (zostają w pamięci, żeby nie pytać o PIN dla każdego pliku) */
    private Map<CertificateEntry, PrivateKey> privateKeys = new HashMap<CertificateEntry, PrivateKey>();

    /**
     * Pobranie klucza odszyfrowania dla podanego pliku. Pobrany klucz prywatny zostaje zapamiętany w klasie
     * i jest wykorzystywany przy innych plikach.
     * @param fileToDecrypt
     * @return klucz prywatny do deszyfracji
     * @throws Exception
     */
    private PrivateKey getDecryptionKey(FileToDecrypt fileToDecrypt) throws Exception {
        // Pobranie najpierw listy certyfikatów
        List<X509Certificate> recipients = getRecipientCertificates(fileToDecrypt);
        // A null list means getRecipientCertificates already showed an error dialog; an empty list
        // means no recipient in the envelope carries a certificate. Either way the exception is
        // caught by the general handler in decryptFile, which records its text on the file and
        // goes on to the next file.
        if (recipients == null || recipients.size() == 0) {
            throw new Exception("Bład podczas pobierania listy odbiorców (brak certyfikatów w kopertach?)");
        }
        // Znalezienie pierwszego odbiorcy, którym można odszyfrować
        CertificateEntry recipientCertEntry = null;
        // Recipients are compared with available certificates by their encoded public key bytes,
        // not by certificate equality, so any certificate holding the same public key matches. The
        // labelled break leaves both loops at the first match: recipients are tried in envelope
        // order, and within one recipient the HashMap's iteration order decides which entry is
        // picked.
        recipientsLoop:
        for (X509Certificate cert : recipients) {
            // Szukanie certyfikatu o tym samym kluczu publicznym
            for (CertificateEntry entry : privateKeys.keySet()) {
                if (Arrays.equals(entry.getCertificate().getPublicKey().getEncoded(), cert.getPublicKey().getEncoded())) {
                    recipientCertEntry = entry;
                    break recipientsLoop;
                }
            }
        }
        // None of the certificates loaded at the start of the run holds a key that matches any
        // recipient, so this file cannot be decrypted here.
        if (recipientCertEntry == null) {
            throw new Exception("Brak certyfikatu, którym można odszyfrować dane");
        }
        // Klucz prywatny pobierany tylko raz, kolejne pliki korzystają z zapamiętanego
        PrivateKey pk = privateKeys.get(recipientCertEntry);
        // decryptFiles seeds the map with a null value for every certificate, so null here means
        // the key has not yet been fetched in this run. Example: ten files addressed to the same
        // recipient cause one crypto.getPrivateKey call, and the other nine return the cached key
        // from here.
        if (pk != null) {
            return pk;
        }
        // Failures from getPrivateKey, such as a PKCS#11 authentication error or
        // UnrecoverableKeyException, are not caught here; decryptFile rethrows them and the
        // decrypt loop ends the whole run.
        pk = crypto.getPrivateKey(recipientCertEntry);
        privateKeys.put(recipientCertEntry, pk);
        return pk;
    }

    /**
     * Pobiera listę certyfikatów odbiorców podaną w kopertach podanego pliku.
     * @param fileToDecrypt
     * @return lista certyfikatów odbiorców
     */
    private List<X509Certificate> getRecipientCertificates(FileToDecrypt fileToDecrypt) {
        // Result contract: a list, possibly empty, of the recipient certificates from the single
        // encrypted-data element, or null after an error dialog has already been shown.
        List<X509Certificate> recipients = new ArrayList<X509Certificate>();
        InputStream in = null;
        try {
            List<EncryptedDataInfo> encryptedDataElements = null;
            in = new FileInputStream(fileToDecrypt);
            // Only the XML format goes to xmlEncryptor; every other format, binary included, goes
            // to cmsEncryptor.
            if (fileToDecrypt.getEnvelopeFormat().equals(EnvelopeUtils.EnvelopeFormat.XML)) {
                encryptedDataElements = xmlEncryptor.getEncryptedDataElements(in);
            } else {
                encryptedDataElements = cmsEncryptor.getEncryptedDataElements(in);
            }
            // More than one encrypted-data element is refused with a dialog. An empty list is not
            // tested here: get(0) then throws IndexOutOfBoundsException, which the catch below
            // reports and turns into null.
            if (encryptedDataElements.size() > 1) {
                String msg = bundle.getString("DecryptPanel.getRecipients.errorMessage");
                logger.warn(msg);
                dialogs.showErrorDialog(msg);
                return null;
            }
            EncryptedDataInfo edi = encryptedDataElements.get(0);
            List<EncryptedDataRecipientInfo> recipientInfos = edi.getRecipientInfos();
            for (EncryptedDataRecipientInfo recipientInfo : recipientInfos) {
                // Recipient infos without an embedded certificate are dropped, because
                // getDecryptionKey can only match recipients by certificate public key.
                if (recipientInfo.getX509Certificate() != null) { // Pobieramy tylko te, które mają certyfikaty
                    recipients.add(recipientInfo.getX509Certificate());
                }
            }
        } catch (Exception e) {
            // Any failure while reading the envelope is logged, shown to the user and turned into
            // null, which getDecryptionKey reports as a missing recipient list.
            logger.error("Bład podczas pobierania listy odbiorców", e);
            dialogs.showErrorDialog(e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
        return recipients;
    }

    /**
     * Creates new form DecryptPanel
     */
    public DecryptPanel() {
        // Construction order matters: components first, then highlighters and column setup on the
        // built table, then loadSettings to fill the output field, then the fade animator, and
        // finally clearDetails so the details pane starts hidden until a row is selected.
        dialogs = Dialogs.getInstance();

        try {
            // The same configuration instance is read later by loadSettings, decryptFiles,
            // decryptFile and verifySignature; on a ConfigurationException the error is only
            // logged and the field stays unset.
            settings = UserConfiguration.getInstance();
        } catch (ConfigurationException ex) {
            logger.error("Nie udało się wczytać ustawień aplikacji", ex);
        }

        initComponents();

        // Must follow initComponents, because it sets widths on columns 0 to 3 of the model
        // installed there and registers the selection listener on the table's selection model.
        initHighlighters();

        loadSettings();

        // Animacja pojawiania się panelu
        animator = new Animator(500, this);

        // Hides the details pane and resets its fields, which also replaces the placeholder texts
        // set during initComponents.
        clearDetails();
    }

    /**
     * Builds the whole component tree: the split pane with the files table on the left and a
     * scrollable details/settings/statistics column on the right, plus the bottom button bar, with
     * every listener wired to the action methods further down.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        // Every binding added to this group copies a component's text into its own tooltip, so the
        // full text remains readable when a field is too narrow; they take effect only when bind()
        // runs at the end of this method.
        bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        popupMenu = new javax.swing.JPopupMenu();
        recipientsTableModel = new pl.pelritec.procertum.dialogs.EnvelopedDataRecipientsInfoTableModel();
        centerPanel = new javax.swing.JPanel();
        splitPane = new javax.swing.JSplitPane();
        // A custom split pane UI whose divider ignores setBorder calls, so the divider is drawn
        // without a border.
        splitPane.setUI(new BasicSplitPaneUI()
        {
            @Override
            public BasicSplitPaneDivider createDefaultDivider()
            {
            return new BasicSplitPaneDivider(this)
            {
                @Override
                public void setBorder(Border b) {}
            };
            }
        });
        filesScroll = new javax.swing.JScrollPane();
        // Anonymous JXTable subclass that builds a multi-line tooltip for the row under the mouse,
        // listing each visible column and the file path.
        filesTable = new org.jdesktop.swingx.JXTable() {

            /**
             * Ustawienie <code>tooltip</code> wiersza tabeli w zależności od tego, na który jest najechane.
             * Metoda dynamiczna, więc aktualizuje się sama.
             * @param event
             * @return string z wiadomością <code>tooltip</code>
             */
            @Override
            public String getToolTipText(MouseEvent event) {
                // rowAtPoint works in view coordinates and gives -1 outside the rows; the bounds
                // test then leaves text null, and a null tooltip text means no tooltip is shown.
                int tmpRow = rowAtPoint(event.getPoint());
                int rows = getRowCount();

                String text = null;
                if (tmpRow > -1 && tmpRow < rows) {
                    text = "";
                    int cols = getColumnCount();
                    // Reads names and values through the view, so the tooltip follows the visible
                    // column order and the current sort. Example: with four visible columns the
                    // text has four "name: value" lines followed by one path line.
                    for (int i = 0; i < cols; i++) // pobierz używając nagłówków kolumn (nie elementów modelu!
                    {
                        text += getColumnName(i) + ": " + getValueAt(tmpRow, i);
                        text += "\n";
                    }
                    DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                    // Converts the view row to a model row, because sorting can reorder the view
                    // while getFile expects a model index.
                    int row = filesTable.convertRowIndexToModel(tmpRow);
                    FileToDecrypt file = tm.getFile(row);
                    // Reuses the verification panel's bundle key for the path label.
                    text += bundle.getString("VerifyPanel.filesTable.rowToolTip.path") + ": " + file.getPath() + "\n";
                }
                return text;
            }

            @Override
            public JToolTip createToolTip() {
                // The multi-line tooltip is needed so the newline separators built above show as
                // separate lines.
                MultilineToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };

        // Each dropped entry is handled on its own: regular files are passed to addFiles one at a
        // time, each with its own progress dialog and worker, and a directory makes the drop be
        // rejected.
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

        leftScroll = new javax.swing.JScrollPane();
        leftPanel = new javax.swing.JPanel();
        outputSettingsPanel = new javax.swing.JPanel();
        outputDirLabel = new javax.swing.JLabel();
        outputDirField = new javax.swing.JTextField();
        envelopeInfoPanel = new javax.swing.JPanel();
        detailsPanel = new javax.swing.JPanel();
        cryptogramFileLabel = new javax.swing.JLabel();
        cryptogramFileField = new javax.swing.JTextField();
        selectCryptogramButton = new javax.swing.JButton();
        envelopeTypeLabel = new javax.swing.JLabel();
        recipientsLabel = new javax.swing.JLabel();
        envelopeTypeField = new javax.swing.JTextField();
        actionPanel = new javax.swing.JPanel();
        showDocumentButton = new javax.swing.JButton();
        showEnvelopeButton = new javax.swing.JButton();
        envelopeNameLabel = new javax.swing.JLabel();
        envelopeNameField = new javax.swing.JTextField();
        signaturePanel = new javax.swing.JPanel();
        signerLabel = new javax.swing.JLabel();
        signatureTree = new pl.pelritec.procertum.dialogs.trees.SignatureTree();
        showSignatureButton = new javax.swing.JButton();
        errorPanel = new javax.swing.JPanel();
        errorScroll = new javax.swing.JScrollPane();
        errorArea = new javax.swing.JTextArea();
        errorLabel = new javax.swing.JLabel();
        recipientsScroll = new javax.swing.JScrollPane();
        recipientsTable = new javax.swing.JTable();
        statsPanel = new javax.swing.JPanel();
        filesToDecryptLabel = new javax.swing.JLabel();
        successLabel = new javax.swing.JLabel();
        failedLabel = new javax.swing.JLabel();
        totalFilesLabel = new javax.swing.JLabel();
        totalCountField = new javax.swing.JTextField();
        pendingCountField = new javax.swing.JTextField();
        successCountField = new javax.swing.JTextField();
        failedCountField = new javax.swing.JTextField();
        buttonBar = new org.jdesktop.swingx.JXPanel();
        decryptButton = new javax.swing.JButton();
        removeAllButton = new javax.swing.JButton();
        deleteFileButton = new javax.swing.JButton();
        addDirectoryButton = new javax.swing.JButton();
        addFileButton = new javax.swing.JButton();
        filler = new javax.swing.JPanel();

        // White fading background painter; the panel's alpha is later driven by timingEvent during
        // the show animation.
        setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        setMinimumSize(new java.awt.Dimension(780, 580));
        setName("DecryptPanel");
        setPreferredSize(new java.awt.Dimension(780, 580));
        setLayout(new java.awt.GridBagLayout());

        centerPanel.setLayout(new java.awt.BorderLayout());

        splitPane.setBorder(null);
        // The proportional divider location takes effect only once the split pane has a size; the
        // resize weight of 0.9 gives most extra width to the files table.
        splitPane.setDividerLocation(0.8);
        splitPane.setDividerSize(10);
        splitPane.setResizeWeight(0.9);
        splitPane.setContinuousLayout(true);

        // The popup menu is attached to the scroll pane and the table inherits it, so right-clicks
        // on rows and on the empty area below them open the same menu; handleMousePressed adjusts
        // the selection first.
        filesScroll.setComponentPopupMenu(getPopupMenu());
        filesScroll.setPreferredSize(new java.awt.Dimension(200, 150));

        // Every cast of filesTable.getModel() to DecryptTableModel elsewhere in the panel depends
        // on this model being installed here.
        filesTable.setModel(new pl.pelritec.swing.table.DecryptTableModel());
        filesTable.setColumnMargin(0);
        filesTable.setInheritsPopupMenu(true);
        filesTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        filesTable.setShowHorizontalLines(false);
        filesTable.setShowVerticalLines(false);
        filesTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                handleMousePressed(evt);
            }
        });
        filesTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                handleKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                handleKeyReleased(evt);
            }
        });
        filesScroll.setViewportView(filesTable);
        // Local variable shadowing the static bundle field; both load the same resource path.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        filesTable.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.filesTable.AccessibleContext.accessibleName")); // NOI18N
        filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.filesTable.AccessibleContext.accessibleDescription")); // NOI18N

        splitPane.setLeftComponent(filesScroll);

        leftScroll.setBorder(null);
        leftScroll.setMinimumSize(new java.awt.Dimension(350, 0));
        leftScroll.setPreferredSize(new java.awt.Dimension(350, 0));
        leftScroll.getVerticalScrollBar().setUnitIncrement(10);
        leftScroll.getHorizontalScrollBar().setUnitIncrement(10);

        leftPanel.setMinimumSize(new java.awt.Dimension(350, 0));
        leftPanel.setPreferredSize(new java.awt.Dimension(350, 0));
        leftPanel.setLayout(new java.awt.GridBagLayout());

        outputSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("DecryptPanel.definedDecryptionSettingsPanel.border.title"))); // NOI18N
        outputSettingsPanel.setLayout(new java.awt.GridBagLayout());

        outputDirLabel.setFont(outputDirLabel.getFont().deriveFont(outputDirLabel.getFont().getStyle() | java.awt.Font.BOLD));
        outputDirLabel.setLabelFor(outputDirField);
        outputDirLabel.setText(bundle.getString("DecryptPanel.decryptedOutputDirLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
        outputSettingsPanel.add(outputDirLabel, gridBagConstraints);

        // Read-only display of the output directory; its text comes from loadSettings each time
        // the panel is shown.
        outputDirField.setEditable(false);
        outputDirField.setFont(outputDirField.getFont());
        outputDirField.setText(bundle.getString("DecryptPanel.decryptedOutputDirTextField.text")); // NOI18N
        outputDirField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        outputDirField.setOpaque(false);
        // READ_WRITE auto binding from this field's text to its own tooltip, so a long path that
        // is cut off on screen can still be read by hovering.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, outputDirField, org.jdesktop.beansbinding.ELProperty.create("${text}"), outputDirField, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
        outputSettingsPanel.add(outputDirField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        leftPanel.add(outputSettingsPanel, gridBagConstraints);

        envelopeInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("DecryptPanel.envelopeInformationPanel.border.title"))); // NOI18N
        envelopeInfoPanel.setLayout(new java.awt.BorderLayout());

        detailsPanel.setLayout(new java.awt.GridBagLayout());

        cryptogramFileLabel.setFont(cryptogramFileLabel.getFont().deriveFont(cryptogramFileLabel.getFont().getStyle() | java.awt.Font.BOLD));
        cryptogramFileLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cryptogramFileLabel.setLabelFor(cryptogramFileField);
        cryptogramFileLabel.setText(bundle.getString("DecryptPanel.cryptogramFileLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The details grid uses rows 0 envelope name, 1 envelope type, 2 cryptogram file, 3
        // recipients label, 4 recipients table, 5 signature panel, 6 error panel and 7 the preview
        // buttons.
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(cryptogramFileLabel, gridBagConstraints);

        cryptogramFileField.setColumns(10);
        cryptogramFileField.setEditable(false);
        cryptogramFileField.setFont(cryptogramFileField.getFont());
        cryptogramFileField.setText(bundle.getString("DecryptPanel.cryptogramFileTextField.text")); // NOI18N
        cryptogramFileField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cryptogramFileField.setOpaque(false);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, cryptogramFileField, org.jdesktop.beansbinding.ELProperty.create("${text}"), cryptogramFileField, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        detailsPanel.add(cryptogramFileField, gridBagConstraints);

        selectCryptogramButton.setFont(selectCryptogramButton.getFont());
        selectCryptogramButton.setText(bundle.getString("DecryptPanel.selectCryptogramFileButton.text")); // NOI18N
        // Starts disabled; showSelectedFileDetails enables it only when the selected envelope's
        // content type is external.
        selectCryptogramButton.setEnabled(false);
        selectCryptogramButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        selectCryptogramButton.setMaximumSize(new java.awt.Dimension(90, 18));
        selectCryptogramButton.setMinimumSize(new java.awt.Dimension(85, 18));
        selectCryptogramButton.setPreferredSize(new java.awt.Dimension(85, 18));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, selectCryptogramButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), selectCryptogramButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        selectCryptogramButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectCryptogramAction(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(selectCryptogramButton, gridBagConstraints);

        envelopeTypeLabel.setFont(envelopeTypeLabel.getFont().deriveFont(envelopeTypeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        envelopeTypeLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        envelopeTypeLabel.setLabelFor(envelopeTypeField);
        envelopeTypeLabel.setText(bundle.getString("DecryptPanel.envelopeTypeLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(envelopeTypeLabel, gridBagConstraints);

        // The type label is hidden here and the type field further down, yet
        // showSelectedFileDetails still writes the format text into the hidden field.
        envelopeTypeLabel.setVisible(false);
        recipientsLabel.setFont(recipientsLabel.getFont().deriveFont(recipientsLabel.getFont().getStyle() | java.awt.Font.BOLD));
        recipientsLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        recipientsLabel.setLabelFor(recipientsTable);
        recipientsLabel.setText(bundle.getString("DecryptPanel.recipientsLabel.text")); // NOI18N

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        detailsPanel.add(recipientsLabel, gridBagConstraints);

        envelopeTypeField.setColumns(10);
        envelopeTypeField.setEditable(false);
        envelopeTypeField.setFont(envelopeTypeField.getFont());
        // Placeholder text, replaced by clearDetails at the end of the constructor before the
        // panel is shown.
        envelopeTypeField.setText("Binarny/Zewnętrzny");
        envelopeTypeField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        envelopeTypeField.setOpaque(false);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, envelopeTypeField, org.jdesktop.beansbinding.ELProperty.create("${text}"), envelopeTypeField, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(envelopeTypeField, gridBagConstraints);
        envelopeTypeField.setVisible(false);

        actionPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        actionPanel.setMinimumSize(new java.awt.Dimension(10, 35));
        actionPanel.setPreferredSize(new java.awt.Dimension(10, 35));

        showDocumentButton.setFont(showDocumentButton.getFont());
        showDocumentButton.setText(bundle.getString("DecryptPanel.showDocumentButton.text")); // NOI18N
        // Enabled by showSelectedFileDetails only once the selected file has a decrypted output
        // file.
        showDocumentButton.setEnabled(false);
        showDocumentButton.setMaximumSize(new java.awt.Dimension(150, 23));
        showDocumentButton.setMinimumSize(new java.awt.Dimension(120, 23));
        showDocumentButton.setPreferredSize(new java.awt.Dimension(120, 23));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showDocumentButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showDocumentButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        showDocumentButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showDocumentAction(evt);
            }
        });
        actionPanel.add(showDocumentButton);
        showDocumentButton.setEnabled(false);

        showEnvelopeButton.setFont(showEnvelopeButton.getFont());
        showEnvelopeButton.setText(bundle.getString("DecryptPanel.showEnvelopeButton.text")); // NOI18N
        // Enabled by showSelectedFileDetails whenever some file is selected.
        showEnvelopeButton.setEnabled(false);
        showEnvelopeButton.setMaximumSize(new java.awt.Dimension(150, 23));
        showEnvelopeButton.setMinimumSize(new java.awt.Dimension(120, 23));
        showEnvelopeButton.setPreferredSize(new java.awt.Dimension(120, 23));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showEnvelopeButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showEnvelopeButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        showEnvelopeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showEnvelopeAction(evt);
            }
        });
        actionPanel.add(showEnvelopeButton);
        showEnvelopeButton.setEnabled(false);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        detailsPanel.add(actionPanel, gridBagConstraints);

        envelopeNameLabel.setFont(envelopeNameLabel.getFont().deriveFont(envelopeNameLabel.getFont().getStyle() | java.awt.Font.BOLD));
        envelopeNameLabel.setLabelFor(envelopeNameField);
        envelopeNameLabel.setText(bundle.getString("DecryptPanel.envelopeFileNameLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        detailsPanel.add(envelopeNameLabel, gridBagConstraints);

        envelopeNameField.setColumns(10);
        envelopeNameField.setEditable(false);
        envelopeNameField.setFont(envelopeNameField.getFont());
        // Placeholder text, cleared by clearDetails at the end of the constructor.
        envelopeNameField.setText("Umowa.doc.env");
        envelopeNameField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        envelopeNameField.setOpaque(false);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, envelopeNameField, org.jdesktop.beansbinding.ELProperty.create("${text}"), envelopeNameField, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        detailsPanel.add(envelopeNameField, gridBagConstraints);

        signaturePanel.setLayout(new java.awt.GridBagLayout());

        signerLabel.setFont(signerLabel.getFont().deriveFont(signerLabel.getFont().getStyle() | java.awt.Font.BOLD));
        signerLabel.setText(bundle.getString("DecryptPanel.signerLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        signaturePanel.add(signerLabel, gridBagConstraints);

        signatureTree.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The extra internal padding keeps the signature tree a few pixels taller than its minimum
        // size.
        gridBagConstraints.ipady = 15;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 4);
        signaturePanel.add(signatureTree, gridBagConstraints);

        // This button has no tooltip binding and is never disabled; it is reachable only while the
        // signature panel is visible, which requires a verification status on the selected file.
        showSignatureButton.setText(bundle.getString("DecryptPanel.showSignatureButton.text")); // NOI18N
        showSignatureButton.setMaximumSize(new java.awt.Dimension(150, 23));
        showSignatureButton.setMinimumSize(new java.awt.Dimension(120, 23));
        showSignatureButton.setPreferredSize(new java.awt.Dimension(120, 23));
        showSignatureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showSignatureAction(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 1.0;
        signaturePanel.add(showSignatureButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        detailsPanel.add(signaturePanel, gridBagConstraints);

        errorPanel.setLayout(new java.awt.GridBagLayout());

        errorScroll.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        errorScroll.setOpaque(false);
        errorScroll.setPreferredSize(new java.awt.Dimension(160, 20));

        errorArea.setColumns(20);
        errorArea.setEditable(false);
        // Borrows a text field's font so the error area matches the other read-only fields rather
        // than using the text area default.
        errorArea.setFont(new JTextField().getFont());
        errorArea.setLineWrap(true);
        errorArea.setRows(1);
        errorArea.setText(bundle.getString("DecryptPanel.errorMessageTextArea.text")); // NOI18N
        errorArea.setWrapStyleWord(true);
        errorArea.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        errorArea.setOpaque(false);
        errorScroll.setViewportView(errorArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        errorPanel.add(errorScroll, gridBagConstraints);

        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | java.awt.Font.BOLD));
        errorLabel.setLabelFor(errorArea);
        errorLabel.setText(bundle.getString("DecryptPanel.errorLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        errorPanel.add(errorLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        detailsPanel.add(errorPanel, gridBagConstraints);

        recipientsTable.setModel(recipientsTableModel);
        recipientsTable.setFillsViewportHeight(true);
        recipientsTable.setFocusable(false);
        recipientsTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        recipientsTable.setShowHorizontalLines(false);
        recipientsTable.setShowVerticalLines(false);
        // Removing the header leaves the recipients table showing rows only.
        recipientsTable.setTableHeader(null);
        recipientsScroll.setViewportView(recipientsTable);
        recipientsTable.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.recipientsTable.AccessibleContext.accessibleName")); // NOI18N

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        detailsPanel.add(recipientsScroll, gridBagConstraints);

        envelopeInfoPanel.add(detailsPanel, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        leftPanel.add(envelopeInfoPanel, gridBagConstraints);

        // Statistics box; its four count fields hold "0" until updateCounters recomputes them from
        // the model.
        statsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Informacje"));
        statsPanel.setLayout(new java.awt.GridBagLayout());

        filesToDecryptLabel.setFont(filesToDecryptLabel.getFont().deriveFont(filesToDecryptLabel.getFont().getStyle() | java.awt.Font.BOLD));
        filesToDecryptLabel.setLabelFor(pendingCountField);
        filesToDecryptLabel.setText(bundle.getString("DecryptPanel.filesToDecryotLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        statsPanel.add(filesToDecryptLabel, gridBagConstraints);

        successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | java.awt.Font.BOLD));
        successLabel.setLabelFor(successCountField);
        successLabel.setText(bundle.getString("DecryptPanel.successLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        statsPanel.add(successLabel, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | java.awt.Font.BOLD));
        failedLabel.setLabelFor(failedCountField);
        failedLabel.setText(bundle.getString("DecryptPanel.failedLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
        statsPanel.add(failedLabel, gridBagConstraints);

        totalFilesLabel.setFont(totalFilesLabel.getFont().deriveFont(totalFilesLabel.getFont().getStyle() | java.awt.Font.BOLD));
        totalFilesLabel.setLabelFor(totalCountField);
        totalFilesLabel.setText(bundle.getString("DecryptPanel.totalFilesLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        statsPanel.add(totalFilesLabel, gridBagConstraints);

        totalCountField.setEditable(false);
        totalCountField.setFont(totalCountField.getFont());
        totalCountField.setText("0");
        totalCountField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalCountField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        statsPanel.add(totalCountField, gridBagConstraints);

        pendingCountField.setEditable(false);
        pendingCountField.setFont(pendingCountField.getFont());
        pendingCountField.setText("0");
        pendingCountField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        pendingCountField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        statsPanel.add(pendingCountField, gridBagConstraints);

        successCountField.setEditable(false);
        successCountField.setFont(successCountField.getFont());
        successCountField.setText("0");
        successCountField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        successCountField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
        statsPanel.add(successCountField, gridBagConstraints);

        failedCountField.setEditable(false);
        failedCountField.setFont(failedCountField.getFont());
        failedCountField.setText("0");
        failedCountField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        failedCountField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
        statsPanel.add(failedCountField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        leftPanel.add(statsPanel, gridBagConstraints);

        leftScroll.setViewportView(leftPanel);

        splitPane.setRightComponent(leftScroll);

        centerPanel.add(splitPane, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 15, 15);
        add(centerPanel, gridBagConstraints);

        buttonBar.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
        buttonBar.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
        buttonBar.setLayout(new java.awt.GridBagLayout());

        decryptButton.setFont(decryptButton.getFont());
        // The mnemonic is the first character of the bundle entry; the same pattern is used for
        // each bar button below.
        decryptButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.decryptButton.mnemonic").charAt(0));
        decryptButton.setText(bundle.getString("DecryptPanel.decryptButton.text")); // NOI18N
        decryptButton.setPreferredSize(new java.awt.Dimension(120, 23));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, decryptButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), decryptButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        decryptButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                decryptAllAction(evt);
            }
        });
        // Button bar grid: add file at column 0, add directory 1, delete 2, remove all 3, the
        // stretching filler 4 and decrypt 5, so the filler's weightx pushes the decrypt button to
        // the right edge.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 15);
        buttonBar.add(decryptButton, gridBagConstraints);
        decryptButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.decryptButton.AccessibleContext.accessibleDescription")); // NOI18N

        removeAllButton.setFont(removeAllButton.getFont());
        removeAllButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.removeAllButton.mnemonic").charAt(0));
        removeAllButton.setText(bundle.getString("DecryptPanel.removeAllButton.text")); // NOI18N
        removeAllButton.setPreferredSize(new java.awt.Dimension(100, 23));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), removeAllButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        removeAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeAllAction(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonBar.add(removeAllButton, gridBagConstraints);
        removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.removeAllButton.AccessibleContext.accessibleName")); // NOI18N
        removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.removeAllButton.AccessibleContext.accessibleDescription")); // NOI18N

        deleteFileButton.setFont(deleteFileButton.getFont());
        deleteFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.deleteFileButton.mnemonic").charAt(0));
        deleteFileButton.setText(bundle.getString("DecryptPanel.deleteFileButton.text")); // NOI18N
        deleteFileButton.setPreferredSize(new java.awt.Dimension(100, 23));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, deleteFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), deleteFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        deleteFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeSelectedAction(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonBar.add(deleteFileButton, gridBagConstraints);
        deleteFileButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.deleteFileButton.AccessibleContext.accessibleName")); // NOI18N
        deleteFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.deleteFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        addDirectoryButton.setFont(addDirectoryButton.getFont());
        addDirectoryButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.addDirectoryButton.mnemonic").charAt(0));
        addDirectoryButton.setText(bundle.getString("DecryptPanel.addDirectoryButton.text")); // NOI18N
        addDirectoryButton.setPreferredSize(new java.awt.Dimension(100, 23));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addDirectoryButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        addDirectoryButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addDirectoryAction(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonBar.add(addDirectoryButton, gridBagConstraints);
        addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.addDirectoryButton.AccessibleContext.accessibleName")); // NOI18N
        addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.addDirectoryButton.AccessibleContext.accessibleDescription")); // NOI18N

        addFileButton.setFont(addFileButton.getFont());
        addFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.addFileButton.mnemonic").charAt(0));
        addFileButton.setText(bundle.getString("DecryptPanel.addFileButton.text")); // NOI18N
        addFileButton.setPreferredSize(new java.awt.Dimension(100, 23));
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        addFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addFilesAction(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(12, 15, 12, 0);
        buttonBar.add(addFileButton, gridBagConstraints);
        addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.addFileButton.AccessibleContext.accessibleName")); // NOI18N
        addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.addFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        // Fully transparent filler, so the bar's painted background shows through the gap.
        filler.setBackground(new java.awt.Color(255, 255, 255, 0));

        org.jdesktop.layout.GroupLayout fillerLayout = new org.jdesktop.layout.GroupLayout(filler);
        filler.setLayout(fillerLayout);
        fillerLayout.setHorizontalGroup(
                fillerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(0, 205, Short.MAX_VALUE)
                );
        fillerLayout.setVerticalGroup(
                fillerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(0, 23, Short.MAX_VALUE)
                );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
        buttonBar.add(filler, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        add(buttonBar, gridBagConstraints);

        // Activates all tooltip bindings collected above in one step.
        bindingGroup.bind();
    }                        

    /**
     * Tab would otherwise move between table cells; here it moves focus out of the table to the
     * next component and consumes the event.
     */
    private void handleKeyPressed(java.awt.event.KeyEvent evt) {                                  
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_TAB:
                SwingUtilities.transferFocusAndConsume(evt);
                break;
        }
    }                                 

    /**
     * Handled on release rather than press. Delete runs the same path as the delete button; End
     * and Home jump to the last or first row, and with Shift, changeSelection with toggle and
     * extend both true extends the selection from the current anchor to that row.
     */
    private void handleKeyReleased(java.awt.event.KeyEvent evt) {                                   
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_DELETE:
                deleteFileButton.doClick();
                break;
            case KeyEvent.VK_END:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
                } else {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
                }
                break;
            case KeyEvent.VK_HOME:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(0, 0, true, true);
                } else {
                    filesTable.changeSelection(0, 0, false, false);
                }
                break;
        }
    }                                  

    /**
     * A plain right-click on a row that is already selected keeps the current multi-selection, so
     * popup commands such as decrypting or deleting the selection act on all selected rows. Ctrl
     * toggles the clicked row, Shift extends to it.
     */
    private void handleMousePressed(java.awt.event.MouseEvent evt) {                                    
        // Prawy przycisk myszy zaznacza wiersz pod kursorem, jeśli nie jest zaznaczony;
        // ctrl lub shift rozszerzają zaznaczenie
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
     * Decrypts every file in the table, selected or not, through the shared decryptFiles path.
     */
    private void decryptAllAction(java.awt.event.ActionEvent evt) {                                  
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                decryptFiles(FileTableUtils.getFilesFromTable(filesTable));
            }
        });
    }                                 

    /**
     * Reached only from the popup menu; view row indexes are converted to model indexes before the
     * files are fetched, so sorting does not change which files are decrypted.
     */
    private void decryptSelectedAction(java.awt.event.ActionEvent evt) {                                       
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();

                logger.debug("Zaznaczone wiersze: " + selectedRows.length);
                List<File> files = tm.getFiles(selectedRows);
                decryptFiles(files);
            }
        });
    }                                      

    /**
     * Does nothing on an empty table; otherwise clears the model, recomputes counters, repaints,
     * and refreshes the details pane, which clearDetails then hides because nothing is selected.
     */
    private void removeAllAction(java.awt.event.ActionEvent evt) {                                 
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                logger.info("Usuwanie wszystkich plików z listy");
                if (filesTable.getRowCount() > 0) {
                    DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                    tm.removeAll();
                    updateCounters();
                    // updateUI reinstalls the table UI so rows and highlighter colours are redrawn
                    // after the model changed.
                    filesTable.updateUI();
                    showSelectedFileDetails();
                    focusTable();
                }
            }
        });
    }                                

    private void removeSelectedAction(java.awt.event.ActionEvent evt) {                                  
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0) {
                    // The first selected view row is remembered so that after removal the row now
                    // at that position is selected. Example: rows 0 to 4 with rows 3 and 4
                    // selected; after removal three rows remain, 3 is past the end and is clamped
                    // to 2.
                    int viewSelectedRow = filesTable.getSelectedRows()[0]; // do ustawiania następnego zaznaczonego wiersza
                    DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                    int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                    logger.info("Usuwanie wybranych plików: " + selectedRows.length);
                    tm.removeRows(selectedRows);
                    // Temporarily shows the remaining row count as pending; updateCounters below
                    // replaces all four counts with values recomputed from the model.
                    pendingCountField.setText("" + filesTable.getRowCount());
                    filesTable.updateUI();
                    // Runs before the new selection is set, so it clears the pane;
                    // setRowSelectionInterval below fires the selection listener, which shows
                    // details for the newly selected row.
                    showSelectedFileDetails();
                    // odświeżenie zaznaczenia
                    if (filesTable.getRowCount() > 0) {
                        if (viewSelectedRow > filesTable.getRowCount() - 1) {
                            viewSelectedRow = filesTable.getRowCount() - 1;
                        }
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }
                    updateCounters();
                    focusTable();
                }
            }
        });
    }                                 

    private void addDirectoryAction(java.awt.event.ActionEvent evt) {                                    
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                // The dialog returns null on cancel, in which case nothing is added.
                SelectDirectoryResult res = dialogs.showSelectDirectoryToDecryptDialog(false, true, true);
                if (res != null) {
                    File dir = res.getDirectory();
                    // Recursion flag and filter come from the dialog result and are passed
                    // unchanged to addDirectory.
                    addDirectory(dir, res.isSearchSubdirectories(), res.getFileFilter());
                    showSelectedFileDetails();
                    focusTable();
                }
            }
        });
    }                                   

    private void addFilesAction(java.awt.event.ActionEvent evt) {                                
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                // A null result means the dialog was cancelled; the details pane is refreshed
                // either way.
                File[] files = dialogs.showSelectFilesToDecryptDialog();
                if (files != null) {
                    addFiles(files);
                    focusTable();
                }
                showSelectedFileDetails();
            }
        });
    }                               

    private void selectCryptogramAction(java.awt.event.ActionEvent evt) {                                        
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                logger.info("Wybieranie pliku szyfrogramu");
                // After a new cryptogram is chosen, the details are rebuilt so the path and its
                // normal or warning styling reflect the selected file's stored cryptogram.
                selectCryptogramFile();
                showSelectedFileDetails();
            }
        });
    }                                       

    private void showDocumentAction(java.awt.event.ActionEvent evt) {                                    
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                // The user must confirm the preview first; any other answer leaves the file
                // untouched.
                int opt = JOptionPane.showConfirmDialog(dialogs.getGlobalParent(),
                        bundle.getString("DecryptPanel.previewDecryptedFile.previewInfo"),
                        bundle.getString("DecryptPanel.previewDecryptedFile.information"),
                        JOptionPane.OK_CANCEL_OPTION);
                if (opt == JOptionPane.OK_OPTION) {
                    // Opens the decrypted output, or for an enveloping signature the content that
                    // verifySignature extracted, because that method replaces the decrypted file
                    // reference.
                    File file = getSelectedFile().getDecryptedFile();
                    if (file != null) {
                        logger.info("Otwieranie pliku zaszyfrowanego: " + file.getName());
                        // Zapamiętujemy właściwość do zapisywania pliku, a plik zostanie przed wyświetleniem zablokowany
                        boolean canWrite = file.canWrite();
                        boolean changed = file.setWritable(false);
                        try {
                            if (!changed) {
                                JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
                                        bundle.getString("DecryptPanel.previewDecryptedFile.previewWarn"),
                                        bundle.getString("Ostrzeżenie"),
                                        JOptionPane.WARNING_MESSAGE);
                            }
                            SystemUtils.showFile(file, true);
                        } catch (Throwable ex) {
                            logger.error("Bład podczas otwierania pliku zaszyfrowanego", ex);
                            dialogs.showErrorDialog(ex);
                        } finally {
                            // przywrócenie właściwości pliku
                            if (changed) {
                                file.setWritable(canWrite);
                            }
                        }
                    } else {
                        logger.warn("Nie zaznaczono pliku do zdeszyfrowania");
                    }
                }
            }
        });
    }                                   

    private void showEnvelopeAction(java.awt.event.ActionEvent evt) {                                    
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                FileToDecrypt file = getSelectedFile();
                if (file != null) {
                    File envelopeFile = file.getEnvelopeFile();
                    // Without an envelope file there is nothing to preview, so the action ends
                    // silently.
                    if (envelopeFile == null) {
                        return;
                    }
                    logger.info("Otwieranie pliku koperty: " + envelopeFile.getName());
                    try {
                        dialogs.showPreviewEnvelopeDialog(envelopeFile);
                    } catch (Throwable ex) {
                        logger.error("Błąd podczas otwierania pliku koperty", ex);
                        dialogs.showErrorDialog(ex);
                    }
                }
            }
        });
    }                                   

    private void showSignatureAction(java.awt.event.ActionEvent evt) {                                     
        SmartSign.runTask(new Callback() {

            @Override
            public void execute() {
                FileToDecrypt file = getSelectedFile();
                if (file != null) {
                    // verifySignature sets the signature file to the decrypted signed document; it
                    // stays null for files that were not signed, and then the action ends
                    // silently.
                    File signatureFile = file.getSignatureFile();
                    if (signatureFile == null) {
                        return;
                    }
                    logger.info("Otwieranie pliku podpisu: " + signatureFile.getName());
                    try {
                        dialogs.showPreviewSignatureDialog(signatureFile.getAbsolutePath());
                    } catch (Throwable ex) {
                        logger.error("Błąd podczas otwierania pliku podpisu", ex);
                        dialogs.showErrorDialog(ex);
                    }
                }
            }
        });
    }                                    

    // Variables declaration - do not modify                     
    private javax.swing.JButton addDirectoryButton;
    private javax.swing.JButton addFileButton;
    private javax.swing.JPanel actionPanel;
    private org.jdesktop.swingx.JXPanel buttonBar;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JTextField cryptogramFileField;
    private javax.swing.JLabel cryptogramFileLabel;
    private javax.swing.JButton deleteFileButton;
    private javax.swing.JButton decryptButton;
    private javax.swing.JPanel detailsPanel;
    private javax.swing.JLabel envelopeNameLabel;
    private javax.swing.JPanel envelopeInfoPanel;
    private javax.swing.JLabel envelopeTypeLabel;
    private javax.swing.JTextField envelopeTypeField;
    private EnvelopedDataRecipientsInfoTableModel recipientsTableModel;
    private javax.swing.JPanel errorPanel;
    private javax.swing.JScrollPane errorScroll;
    private javax.swing.JTextArea errorArea;
    private javax.swing.JLabel errorLabel;
    private javax.swing.JScrollPane recipientsScroll;
    private javax.swing.JTable recipientsTable;
    private javax.swing.JLabel recipientsLabel;
    private javax.swing.JPanel statsPanel;
    private javax.swing.JTextField envelopeNameField;
    private javax.swing.JTextField failedCountField;
    private javax.swing.JLabel failedLabel;
    private org.jdesktop.swingx.JXTable filesTable;
    private javax.swing.JLabel filesToDecryptLabel;
    private javax.swing.JTextField pendingCountField;
    private javax.swing.JScrollPane filesScroll;
    private javax.swing.JPanel leftPanel;
    private javax.swing.JLabel outputDirLabel;
    private javax.swing.JPanel outputSettingsPanel;
    private javax.swing.JTextField outputDirField;
    private javax.swing.JPopupMenu popupMenu;
    private javax.swing.JButton removeAllButton;
    private javax.swing.JScrollPane leftScroll;
    private javax.swing.JButton selectCryptogramButton;
    private javax.swing.JPanel filler;
    private javax.swing.JButton showDocumentButton;
    private javax.swing.JButton showEnvelopeButton;
    private javax.swing.JButton showSignatureButton;
    private javax.swing.JPanel signaturePanel;
    private pl.pelritec.procertum.dialogs.trees.SignatureTree signatureTree;
    private javax.swing.JLabel signerLabel;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JTextField successCountField;
    private javax.swing.JLabel successLabel;
    private javax.swing.JTextField totalCountField;
    private javax.swing.JLabel totalFilesLabel;
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
    // End of variables declaration                   

    /**
     * Zapisanie ustawień.
     * 
     * @throws ConfigurationException
     */
    @Override
    public void saveSettings() throws ConfigurationException {
        // Only logs; this panel keeps no settings of its own to store, since the output location
        // is read from the shared configuration.
        logger.debug("Zapisywanie ustawień deszyfrowania");
    }

    /**
     * Załadowanie ustawień.
     */
    @Override
    public void loadSettings() {
        logger.debug("Ładowanie ustawień deszyfrowania");
        // When a specific location is configured its path is shown; otherwise a bundle message is
        // shown, matching decryptFile, which then writes next to each envelope. Moving the caret
        // to 0 keeps the start of the text visible.
        if (settings.getSaveDecryptedToSpecifiedLocation()) {
            outputDirField.setText(settings.getSaveDecryptedLocation());
        } else {
            outputDirField.setText(bundle.getString("DecryptPanel.loadSettings.encryptedFileDirectory"));
            outputDirField.setCaretPosition(0);
        }
    }

    /**
     * The animator drives fraction from 0 to 1 over its 500 ms run, and using it as the panel
     * alpha fades the panel in.
     */
    public void timingEvent(float fraction) {
        setAlpha(fraction);
    }

    /**
     * The animation needs no work at start, end or repeat; only timingEvent changes the alpha.
     */
    public void begin() {
    }

    public void end() {
    }

    public void repeat() {
    }

    /**
     * Pokazanie panelu komponentu.
     * 
     * @param visible 
     */
    @Override
    public void setVisible(boolean visible) {
        // The animator is assigned at the end of the constructor, so any earlier call skips the
        // animation. On showing, settings are reloaded so changes made elsewhere appear, alpha
        // starts at 0.1 and the animator runs forward; on hiding, the animator is stopped and
        // started again without changing direction or alpha.
        super.setVisible(visible);
        if (animator != null) {
            animator.stop();
            if (visible) {
                loadSettings();
                setAlpha(0.1f);
                animator.setStartDirection(Animator.Direction.FORWARD);
            }
            animator.start();
        }
    }

    /**
     * Installs the renderer, column widths, numeric sorting for column 2, the selection listener,
     * and the three row colour rules based on each file's state.
     */
    private void initHighlighters() {
        // One renderer for every column, using the file icon label provider for the cell content.
        filesTable.setDefaultRenderer(Object.class,
                new DefaultTableRenderer(new FileIconLabelProvider()));

        // Widths are set for the first four columns; the model must provide at least four columns,
        // otherwise getColumn throws.
        filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
        filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);

        // Comparator dla wartosci liczbowych
        filesTable.getColumnExt(2).setComparator(Comparators.getNumberComparator());
        // Registered here rather than in initComponents, so selection changes only refresh details
        // after the table is fully set up.
        filesTable.getSelectionModel().addListSelectionListener(selectionListener);

        // maluje na szaro pliki niegotowe do deszyfracji
        HighlightPredicate notReadyPredicate = new HighlightPredicate() {

            // Highlighter rows are view indexes, so each predicate converts them to model indexes
            // before reading the file.
            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                FileToDecrypt fileToDecrypt = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
                if (fileToDecrypt.isReadyToProcess()) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        // ColorHighlighter arguments are cell background, cell foreground, selected background and
        // selected foreground: unready rows get a gray background with normal text, and when
        // selected the usual selection background with gray text.
        ColorHighlighter notReadyHighlighter = new ColorHighlighter(notReadyPredicate, Color.LIGHT_GRAY,
                UIManager.getDefaults().getColor("Table.foreground"),
                UIManager.getDefaults().getColor("Table.selectionBackground"),
                Color.LIGHT_GRAY) {
        };

        // maluje na różowo failed
        HighlightPredicate failedPredicate = new HighlightPredicate() {

            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                FileToDecrypt fileToDecrypt = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
                // A file counts as failed when decryptFile has marked it as attempted but not
                // successful; decryptFile marks every attempt this way first, so any failure
                // leaves the row pink, while skipped files are set back to not attempted and stay
                // uncoloured.
                if (fileToDecrypt.isDecrypted() && !fileToDecrypt.isOk()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        ColorHighlighter failedHighlighter = new ColorHighlighter(failedPredicate, Color.PINK,
                UIManager.getDefaults().getColor("Table.foreground"),
                UIManager.getDefaults().getColor("Table.selectionBackground"),
                Color.PINK) {
        };

        // maluje na pomarańczowo w trakcie przetwarzania pliku
        HighlightPredicate processingPredicate = new HighlightPredicate() {

            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                FileToProcess fileToProcess = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
                // The flag is true only while the decrypt loop is working on this file; the loop
                // clears it in finally and repaints.
                if (fileToProcess.isProcessing()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        ColorHighlighter processingHighlighter = new ColorHighlighter(processingPredicate, Color.ORANGE,
                UIManager.getDefaults().getColor("Table.foreground"),
                UIManager.getDefaults().getColor("Table.selectionBackground"),
                Color.ORANGE) {
        };

        // Highlighters are applied in this order, so a later match paints over an earlier one:
        // orange for the file in progress wins over pink and gray.
        filesTable.setHighlighters(notReadyHighlighter, failedHighlighter, processingHighlighter);
    }

    /**
     * Dodanie pliku do zdeszyfrowania.
     * 
     * @param files pliki
     */
    public void addFiles(final File... files) {
        // Appends the files through a background worker with a progress dialog; each file is added
        // as soon as it is reached, so a failure keeps the files added before it.
        logger.debug("Dodawanie " + files.length + " plików");

        final DecryptTableModel model = (DecryptTableModel) filesTable.getModel();
        // The dialog is given the worker after execute and shown by startProgress at the end of
        // this method; the worker waits for that.
        MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progressDialog.setTitle(bundle.getString("DecryptPanel.addFiles.progress.title"));
        final MultiInfoProgressDialog dialog = progressDialog;

        SwingWorker worker = new SwingWorker() {

            boolean busy = false;

            @Override
            protected Object doInBackground() throws Exception {
                // Spins until startProgress below has made the dialog visible, so the first
                // nextStep updates reach a shown dialog.
                while (!dialog.isVisible()) {
                    Thread.yield();
                }

                for (File file : files) {
                    // Cancellation is checked between files; the file being appended is always
                    // finished.
                    if (isCancelRequested()) {
                        break;
                    }
                    try {
                        busy = true;
                        dialog.nextStep(file.getPath());
                        logger.info("Dodawanie pliku: " + file.getPath());
                        // A one-element list per file lets the model append and show each file as
                        // it goes; the raw list type is what DecryptTableModel.append receives.
                        List list = Collections.checkedList(new ArrayList<File>(), File.class);
                        list.add(file);
                        model.append(list);
                    } catch (OutOfMemoryError ex) { // stąd zostało złapane Throwable (to jednak Error, a nie Exception)
                        logger.error(bundle.getString("DecryptPanel.addFiles.lowMemory"), ex);
                        dialogs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.lowMemory"), ex);
                        break;
                    } catch (Throwable ex) {
                        logger.error("Błąd podczas dodawania pliku do zdeszyfrowania", ex);
                        dialogs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.errorWhileAddingFiles"), ex);
                        return null;
                    } finally {
                        busy = false;
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Runs after the background loop ends: closes the progress dialog, recomputes
                // counters, and selects the first row when nothing is selected, which through the
                // selection listener also shows its details.
                dialog.stopProgress();

                // Update licznikow
                updateCounters();
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };

        worker.execute();
        // Handing the worker to the dialog connects the dialog to this worker, whose loop checks
        // isCancelRequested.
        progressDialog.setWorker(worker);
        progressDialog.startProgress(bundle.getString("DecryptPanel.addFiles.progress.message"));

    }

    /**
     * Dodanie katalogu z plikami do listy pliku do zdeszyfrowania.
     * 
     * @param directory katalog
     * @param recursive czy przeszukiwać rekurencyjnie
     * @param filter filtr
     */
    public void addDirectory( final File directory, final boolean recursive, final FileFilter filter) {
        // Like addFiles, but the files come from walking the directory, optionally into
        // subdirectories, and pass through the chosen filter.
        logger.info("Dodawanie plików z katalogu: " + directory);

        final DecryptTableModel tableModel = (DecryptTableModel) filesTable.getModel();
        MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progressDialog.setTitle(bundle.getString("DecryptPanel.addDirectory.title"));
        final MultiInfoProgressDialog dialog = progressDialog;

        SwingWorker worker = new SwingWorker() {

            boolean busy = false;

            @Override
            protected Object doInBackground() throws Exception {
                while (!dialog.isVisible()) {
                    Thread.yield();
                }

                // For a plain extension filter its extensions are passed to iterateFiles so only
                // matching names are listed; the exclusion filter subclass is left out because its
                // extensions name files to skip. Null extensions list every file. Example: a
                // filter for "env" lists only .env files, while an exclusion filter lists all and
                // relies on accept below.
                String[] extensions = null;
                if(filter instanceof ExtensionFileFilter && !(filter instanceof AcceptAllExceptExtensionFileFilter)){
                    extensions = ((ExtensionFileFilter)filter).getExtensions();
                }
                Iterator<File> iterator = FileUtils.iterateFiles(directory, extensions, recursive);
                // Stops at the end of the listing or as soon as cancellation is requested, checked
                // before each file.
                while (iterator.hasNext() && !isCancelRequested()) {
                    try {
                        busy = true;
                        File file = iterator.next();
                        // Every listed file is checked against the filter, which is what removes
                        // files in the exclusion filter case; continue still runs the finally
                        // block.
                        if (filter != null && !filter.accept(file)) {
                            // Pominięcie plików nieakceptowanych przez filtr
                            continue;
                        }
                        dialog.nextStep(file.getPath());
                        logger.debug("Dodawanie pliku: " + file.getPath());
                        List list = Collections.checkedList(new ArrayList(), File.class);
                        list.add(file);
                        tableModel.append(list);
                    } catch (OutOfMemoryError ex) { // stąd zostało złapane Throwable (to jednak Error, a nie Exception)
                        logger.error(bundle.getString("DecryptPanel.addFiles.lowMemory"), ex);
                        dialogs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.lowMemory"), ex);
                        break;
                    } catch (Throwable ex) {
                        logger.error("Błąd podczas dodawania pliku do zdeszyfrowania", ex);
                        dialogs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.errorWhileAddingFiles"), ex);
                        return null;
                    } finally {
                        busy = false;
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Same completion steps as in addFiles: close progress, recompute counters, select
                // the first row if nothing is selected.
                dialog.stopProgress();

                // Update licznikow
                updateCounters();
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };

        worker.execute();
        progressDialog.setWorker(worker);
        progressDialog.startProgress(bundle.getString("DecryptPanel.addDirectory.progress.message"));
    }

    /**
     * Uaktualnieniej zliczeń w panelu statystyk.
     */
    private void updateCounters() {
        // Counts come from the model's flags: attempted and ok is success, attempted and not ok is
        // failed, not attempted is pending. Example: five files with two decrypted, one failed and
        // two untouched or skipped give 2, 1 and 2, because skipped files are reset to not
        // attempted.
        int successCount = 0;
        int failedCount = 0;
        int pendingCount = 0;
        List<File> allFiles = ((FileTableModel) filesTable.getModel()).getAllFiles();
        for (File file : allFiles) {
            FileToDecrypt decrypt = (FileToDecrypt) file;
            if (decrypt.isDecrypted() && decrypt.isOk()) {
                successCount++;
            } else if (decrypt.isDecrypted() && !decrypt.isOk()) {
                failedCount++;
            } else if (!decrypt.isDecrypted()) {
                pendingCount++;
            }
        }
        // Total is the model size, so it always equals the sum of the three counts.
        totalCountField.setText("" + allFiles.size());
        pendingCountField.setText("" + pendingCount);
        successCountField.setText("" + successCount);
        failedCountField.setText("" + failedCount);
    }

    /**
     * Wyczyszczenie szczegółów.
     */
    private void clearDetails() {
        // Resets every part of the details pane to empty and disabled; showSelectedFileDetails
        // calls it first so values from the previously selected file never remain.
        detailsPanel.setVisible(false);
        envelopeNameField.setText("");
        errorArea.setText("");
        resetCryptogramLabel();
        showEnvelopeButton.setEnabled(false);
        envelopeTypeField.setText("");
        selectCryptogramButton.setEnabled(false);
        setRecipients((Collection<EncryptedDataRecipientInfo>) null);
        showDocumentButton.setEnabled(false);
        signaturePanel.setVisible(false);
        // The cast picks the list overload of setSignatures for the null argument.
        signatureTree.setSignatures((List<SignatureInfo>) null);
    }

    /**
     * Pokazanie szczegółów dla zaznaczonego pliku.
     */
    private void showSelectedFileDetails() {
        // The file is read before clearing so that an empty selection leaves the pane hidden.
        FileToDecrypt decrypt = getSelectedFile();
        clearDetails();
        if (decrypt != null) {
            // Nazwa koperty
            detailsPanel.setVisible(true);
            envelopeNameField.setText(decrypt.getName());
            envelopeNameField.setCaretPosition(0);
            envelopeNameField.setToolTipText(envelopeNameField.getText());

            // Rodzaj koperty i typ szyfrogramu
            String formatText = "";
            // Builds the type text from the format and the content location. Example: a binary
            // envelope with internal content gives "CMS/" followed by the bundle's implicit label;
            // when neither content type applies the text stays "CMS" or "XML" and the cryptogram
            // field shows the unavailable message.
            if (decrypt.getEnvelopeFormat().isBinary()) {
                formatText += "CMS";
            } else if (decrypt.getEnvelopeFormat().isXml()) {
                formatText += "XML";
            }

            if (decrypt.getEnvelopeContentType().isExternal()) {
                // External content: the stored cryptogram path is shown, or a warning in pink bold
                // when it is missing, and the button is enabled so the user can choose the file.
                showCryptogramPath(decrypt.getCryptogramFile());
                selectCryptogramButton.setEnabled(true);
                formatText += "/" + bundle.getString("DecryptPanel.fillCipherInfos.explicit");
            } else if (decrypt.getEnvelopeContentType().isInternal()) {
                resetCryptogramLabel();
                selectCryptogramButton.setEnabled(false);
                formatText += "/" + bundle.getString("DecryptPanel.fillCipherInfos.implicit");
            } else {
                showCryptogramPath(null);
                selectCryptogramButton.setEnabled(false);
            }
            envelopeTypeField.setText(formatText);

            // Pola odbiorcy
            try {
                // Recipient reading errors are only logged; the recipients table then stays empty
                // from clearDetails.
                setRecipients(EnvelopeUtils.getDataRecipientsInfo(decrypt));
            } catch (Exception ex) {
                logger.error("Bład podczas wczytywania listy odbiorców", ex);
            }

            // Podgląd dokumentu
            if (decrypt.getDecryptedFile() != null) {
                showDocumentButton.setEnabled(true);
            }

            // Ewentualne błędy
            errorArea.setText(decrypt.getErrorMessage());
            errorArea.setCaretPosition(0);
            showEnvelopeButton.setEnabled(true);

            // Weryfikacja podpisu
            SingleVerificationStatus verificationStatus = decrypt.getVerificationStatus();
            // When a signature was verified, its status text is appended under the error text and
            // the signature panel is made visible; decryptFile only keeps the status of the last
            // signature checked.
            if (verificationStatus != null) {
                signaturePanel.setVisible(true);
                String errorText = errorArea.getText();
                String statusText = verificationStatus.toString();
                String combinedText = errorText + "\n" + statusText;
                errorArea.setText(combinedText);
                errorArea.setCaretPosition(0);
            }
            if (decrypt.getSignatureInfos() != null) {
                signatureTree.setSignatures(decrypt.getSignatureInfos());
            }

        }
    }

    /**
     * Fills the menu on the first call only; the component count check stops repeated calls from
     * adding duplicate items. initComponents calls it while setting the scroll pane's popup.
     */
    protected JPopupMenu getPopupMenu() {
        if (popupMenu.getComponentCount() <= 0) {
            JMenuItem item;

            // Decrypt all
            item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.decryptAll"));
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    decryptAllAction(evt);
                }
            });
            popupMenu.add(item);

            // Decrypt selected
            item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.decryptSelected"));
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    decryptSelectedAction(evt);
                }
            });
            popupMenu.add(item);

            // separator
            popupMenu.addSeparator();

            // Add files
            JMenuItem addFilesItem = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.addFile"));
            addFilesItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    addFilesAction(evt);
                }
            });
            popupMenu.add(addFilesItem);

            // Add directory
            JMenuItem addDirItem = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.addDirectory"));
            addDirItem.setActionCommand(bundle.getString("DecryptPanel.initPopupMenu.addDirectory"));
            addDirItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    addDirectoryAction(evt);
                }
            });
            popupMenu.add(addDirItem);



            // Delete
            JMenuItem deleteItem = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.deleteFile"));
            deleteItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    removeSelectedAction(evt);
                }
            });
            popupMenu.add(deleteItem);

            // Remove all
            JMenuItem removeAllItem = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.clearList"));
            removeAllItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    removeAllAction(evt);
                }
            });
            popupMenu.add(removeAllItem);
        }
        return popupMenu;
    }

    /**
     * Deszyfracja podanego zbioru plików.
     * @param files
     */
    private void decryptFiles(final List<File> files) {
        // Checks run in order: at least one file, every file ready, and, when a specific output
        // location is configured, a usable directory; any failure shows a message and starts no
        // worker.
        if (files.size() == 0) {
            dialogs.showErrorDialog(bundle.getString("DecryptPanel.decryptFiles.noFilesToDecrypt"));
            return;
        } else if (!allFilesReady(files)) {
            JOptionPane.showMessageDialog(dialogs.getGlobalParent(),
                    bundle.getString("DecryptPanel.decryptFiles.someFileAreNotReady"),
                    bundle.getString("DecryptPanel.decryptFiles.decryptingNotPossible"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        } // Sprawdzenie, czy został zdefiniowany katalog i czy nie istnieje jako plik
        else if (settings.getSaveDecryptedToSpecifiedLocation()) {
            String outputPath = settings.getSaveDecryptedLocation();

            File outputDirFile = new File(outputPath);

            if (outputDirFile.exists() && outputDirFile.isFile()) {
                logger.error(bundle.getString("DecryptPanel.decryptFiles.sameOutputDirectoryNameAsExistingFile"));
                dialogs.showErrorDialog(bundle.getString("DecryptPanel.decryptFiles.sameOutputDirectoryNameAsExistingFile"));
                return;
            }

            // Sprawdzenie, czy podany katalog istnieje
            if (false == outputDirFile.exists()) {

                // Spróbujmy go utworzyć
                try {
                    FileUtils.forceMkdir(outputDirFile);
                } catch (IOException ex) {
                    logger.error(
                            bundle.getString("DecryptPanel.decryptFiles.cannotCreateOutputDirectory") + " " + outputDirFile.getPath(), ex);
                    dialogs.showErrorDialog(
                            bundle.getString("DecryptPanel.decryptFiles.cannotCreateOutputDirectory") + " " + outputDirFile.getPath(), ex);
                    return;
                }
            }
        }

        MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progressDialog.setTitle(bundle.getString("DecryptPanel.decryptFiles.decrypting..."));
        // Overwrite answers apply to one run only, so each decryptFiles call starts by asking
        // again.
        overrideAll = false; // odpytywanie o nadpisanie pliku czy nie
        skipAll = false;
        final MultiInfoProgressDialog dialog = progressDialog;

        SwingWorker worker = new SwingWorker<ResultCounter, Object>() {

            // Per-run counters; prepared records whether setup got past certificate loading and
            // library initialisation, which done() uses to choose between closing quietly and
            // showing statistics.
            ResultCounter resultCounter = new ResultCounter();
            // czy prace nad deszyfracja pliku w danej iteracji petli sa w toku, czy zostly przerwane
            boolean fileInProgress = false;
            boolean prepared = false;

            @Override
            protected ResultCounter doInBackground() throws Exception {
                // Oczekiwanie na progress
                while (!dialog.isVisible()) {
                    // Waits for startProgress at the end of decryptFiles to show the dialog, as in
                    // addFiles.
                    Thread.yield();
                }

                // Inicjalizacja obsługi kryptografii
                crypto = new Crypto(
                        settings.getPkcs11Enabled(),
                        settings.getCryptoApiEnabled());

                dialog.setStaticMessage(bundle.getString("DecryptPanel.decryptFiles.loadingCertificatesList"));
                // The cache from the previous run is discarded and refilled with every available
                // certificate mapped to null; private keys are fetched later, only for
                // certificates that match a recipient.
                privateKeys.clear();
                Collection<CertificateEntry> entries = new ArrayList<CertificateEntry>();
                try {
                    // Pobieranie listy dostępnych certyfikatów
                    entries = crypto.getCertificates();

                    // Na razie tylko certyfikaty, klucze prywatne są pobierane później przy deszyfracji
                    for (CertificateEntry certificateEntry : entries) {
                        privateKeys.put(certificateEntry, null);
                    }
                } catch (Throwable t) {
                    logger.error("Bład podczas pobierania listy dostępnych certyfikatów", t);
                    dialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showErrorDialog(t);
                    // Each early return logs out of the crypto session before leaving, as the
                    // finally below does for a full run.
                    crypto.logout();
                    return null;
                }
                // An empty map means no certificate was found, so nothing can be decrypted and the
                // run ends with an error.
                if (privateKeys.size() == 0) {
                    String msg = bundle.getString("DecryptPanel.decryptFiles.noCertificateFound");
                    logger.error(msg);
                    dialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showErrorDialog(msg);
                    crypto.logout();
                    return null;
                }

                try {
                    // Sets the encryptor fields; must run before the loop because decryptFile and
                    // getRecipientCertificates use them.
                    initCryptoLibraries();
                } catch (Exception ex) {
                    logger.error("Bład podczas inicjowania ustawień bibliotek kryptograficznych", ex);
                    dialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showErrorDialog(ex);
                    crypto.logout();
                    return null;
                }
                dialog.setStaticMessage(bundle.getString("DecryptPanel.decryptFiles.makingDecryption"));
                // The dialog gets this worker so cancellation reaches isCancelRequested, and its
                // range is set to the number of files, advanced by nextStep per file.
                dialog.setWorker(this);
                dialog.prepare(0, files.size(), false, true);
                prepared = true;

                try {
                    for (File file : files) {
                        // Cancellation is checked only between files, so a file already started is
                        // finished or fails on its own.
                        if (isCancelRequested()) {
                            logger.debug("Operacja anulowana");
                            break;
                        }
                        FileToDecrypt fileToDecrypt = (FileToDecrypt) file;
                        dialog.nextStep(fileToDecrypt.getPath());
                        try {
                            // The processing flag makes the highlighter paint the row orange;
                            // finally clears it and repaints even when decryptFile throws.
                            fileInProgress = true;
                            fileToDecrypt.setProcessing(true);
                            decryptFile(fileToDecrypt, resultCounter); // Deszyfrowanie pliku
                        } finally {
                            fileInProgress = false;
                            fileToDecrypt.setProcessing(false);
                            filesTable.updateUI(); // uaktualnia kolor aktualnie przetwarzanego pliku
                        }
                    }
                } catch (OperationCancelledException ex) {
                    logger.debug("Operacja anulowana", ex);
                    dialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showOperationCanceledDialog();
                } catch (IAIKPkcs11AuthenticationException ex) {
                    logger.error("Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego", ex);
                    dialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showErrorDialog(ex);
                } catch (UnrecoverableKeyException ex) {
                    logger.error("Wystąpił błąd podczas pobierania klucza prywatnego", ex);
                    dialog.finalStep(bundle.getString("Kończenie operacji"));
                    String message = bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
                    message += "\n" + bundle.getString("SignPanel.signFiles.checkIsCardInReader");
                    dialogs.showErrorDialog(message);
                } catch (Throwable t) {
                    logger.error("Bład podczas deszyfrowania pliku", t);
                    dialog.finalStep(bundle.getString("Kończenie operacji"));
                    dialogs.showErrorDialog(t);
                } finally {
                    // One logout per run, whether the loop finished, was cancelled or was aborted.
                    crypto.logout();
                }
                // Failed is derived as total minus success minus skipped, replacing any count
                // gathered through incrementFailed. Example: 5 attempted, 3 successful and 1
                // skipped give 1 failed.
                resultCounter.setFailed(resultCounter.getTotal() - resultCounter.getSuccess() - resultCounter.getSkipped());
                if (logger.isDebugEnabled()) {
                    logger.debug("Deszyfrowano pliki:");
                    DecryptTableModel model = (DecryptTableModel) filesTable.getModel();
                    List<File> list = model.getAllFiles();
                    for (File f : list) {
                        FileToDecrypt fToDecrypt = (FileToDecrypt) f;
                        if (fToDecrypt.getEnvelopeFile() != null) {
                            logger.debug("Nazwa: " + fToDecrypt.getPath() + ", plik deszyfrowany: " + fToDecrypt.getEnvelopeFile().getPath()
                                    + ", status: " + fToDecrypt.getStatus());
                        }
                    }
                }
                dialog.finalStep(bundle.getString("Kończenie operacji"));
                // Refreshes the details pane so the selected file shows its new state; done() does
                // it again after cleanup.
                showSelectedFileDetails();
                return resultCounter;
            }

            @Override
            protected void done() {
                try {
                    // When setup failed the error was already shown, so only the progress dialog
                    // is closed and no statistics appear.
                    if (!prepared) {
                        dialog.stopProgress();
                        return;
                    }

                    // Zwolnienie pobranych kluczy prywatnych
                    Collection<PrivateKey> keys = privateKeys.values();
                    for (PrivateKey privateKey : keys) {
                        SignatureVerifier.clearPinCache(privateKey);
                    }

                    // Podgląd przetworzonego pliku
                    showSelectedFileDetails();

                    // Odświeżenie tabeli
                    filesTable.updateUI();

                    // Update licznik plików
                    updateCounters();

                    // Dialog z podsumowaniem
                    DecryptingStatsDialog dlg = new DecryptingStatsDialog(dialogs.getGlobalParent(), true);
                    JFCUtils.centerOnParent(dialogs.getGlobalParent(), dlg);
                    dialog.stopProgress();
                    // Files never reached because of cancellation or an abort are reported as
                    // skipped. Example: 10 files, the run stops after 4 attempts of which 1 was
                    // skipped: skipped shows 1 + (10 - 4) = 7.
                    dlg.showStatistics(
                            files.size(),
                            resultCounter.getSuccess(),
                            resultCounter.getFailed(),
                            resultCounter.getSkipped() + (files.size() - resultCounter.getTotal())); // pliki nieprzetworzone liczone jako pominięte
                } catch (Exception e) {
                    logger.error("Bład podczas kończenia procesu deszyfracji", e);
                }
            }
        };

        worker.execute();
        progressDialog.startProgress(bundle.getString("DecryptPanel.decryptFiles.makingDecryption"));
    }

    /**
     * Metoda weryfikuje podpis.
     * 
     * @param decrypt
     * @param resultCounter 
     */
    private void verifySignature(FileToDecrypt decrypt, ResultCounter resultCounter) throws OperationCancelledException, IOException, PKIException {
        // Called by decryptFile when the decrypted output is an enveloping signature: extracts the
        // signed content to a new file, then validates and verifies every signature and
        // countersignature, and sets the file's ok flag and status.
        logger.debug("Weryfikowanie podpisu");
        File decryptedFile = decrypt.getDecryptedFile(); // Plik zdeszyfrowany

        FileInputStream contentInputStream = null;
        try {
            // The content file name is the decrypted file name without its last extension, in the
            // same directory. Example: a decrypted file "report.pdf.xml" gives "report.pdf".
            UniXAdES xadesSignaturer = UniXAdESFactory.getInstance();

            // Generowanie nazwy pliku do zapisania danych z podpisu
            File outputFile = new File(FilenameUtils.concat(decryptedFile.getParent(), FilenameUtils.removeExtension(decryptedFile.getName())));

            // Sprawdzanie czy plik z danymi z podpisu istnieje
            if (outputFile.exists() && skipAll) {
                // Ciche pominięcie tego pliku (bo jest opcja pomijania wszystkich plików bez pytania)
                decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                // Marking the file as not attempted and leaving ok false is how decryptFile
                // recognises the skip and counts it; this method does not touch the skipped
                // counter itself.
                decrypt.setDecrypted(false);
                return;
            }

            // Same overwrite question as in decryptFile; the options for all files are offered
            // only when the table has more than one row, and any answer other than the four
            // handled ones cancels the whole run.
            if (outputFile.exists() && !overrideAll) {
                // Pytanie, co zrobić z istniejącym plikiem
                Overridable.Action action = dialogs.showOverrideFileDialog(
                        outputFile,
                        filesTable.getRowCount() > 1, // opcje dla wszystkich plików tylko przy więcej niż jednym pliku
                        true);
                if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                    overrideAll = true;
                } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                    // Nadpisanie - nic nie trzeba robić
                } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                    // Nadpisanie pominięte
                    decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    decrypt.setDecrypted(false);
                    return;
                } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                    // Nadpisanie pominięte
                    skipAll = true;
                    decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    decrypt.setDecrypted(false);
                    return;
                } else {
                    throw new OperationCancelledException();
                }
            }

            // Pobranie danych (bez sygnatury) z podpisu
            contentInputStream = new FileInputStream(decryptedFile);

            // The whole content is collected in memory before being written, so the output is
            // written in one call.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            xadesSignaturer.getContent(contentInputStream, outputStream);
            // Closed here because the same signed file is opened again for reading signatures and
            // for each validation and verification.
            IOUtils.closeQuietly(contentInputStream);

            // Zapisywanie pliku z danymi z podpisu
            FileUtils.writeByteArrayToFile(outputFile, outputStream.toByteArray());
            // The references are swapped so that the document preview opens the extracted content
            // and the signature preview opens the signed file.
            decrypt.setSignatureFile(decryptedFile);
            decrypt.setDecryptedFile(outputFile);

            // Weryfikacja podpisu
            SignatureVerificationReport report = new SignatureVerificationReport();
            int success = 0;
            int negative = 0;
            int incomplete = 0;
            int total = 0;
            // Insertion order keeps signatures as collectSignatures finds them, top-level first
            // and their countersignatures depth-first; a repeated signature id replaces the
            // earlier certificate but keeps its original position.
            LinkedHashMap<String, X509Certificate> signerIDList = new LinkedHashMap<String, X509Certificate>();

            try {
                contentInputStream = new FileInputStream(decryptedFile);
                List<SignatureInfo> signatureInfos = xadesSignaturer.getSignatures(contentInputStream);
                collectSignatures(signatureInfos, signerIDList);

                // Stores the parsed signature infos so the details pane can show them in the
                // signature tree.
                decrypt.setSignatureInfos(signatureInfos); // zapamiętanie certyfikatów weryfikacji

            } finally {
                IOUtils.closeQuietly(contentInputStream);
            }

            NullOutputStream output;
            // Each signature id is handled on its own: structural validation first, then
            // cryptographic and certificate verification, each reading the signed file from the
            // start.
            for (Map.Entry<String, X509Certificate> entry : signerIDList.entrySet()) {

                // Wynik weryfikacji nie jest zapisywany
                output = new NullOutputStream();

                X509Certificate certificate = entry.getValue();

                logger.debug("Weryfikacja podpisu o ID = " + entry.getKey());
                SingleVerificationStatus status = new SingleVerificationStatus(certificate);
                try {

                    // Walidacja
                    contentInputStream = new FileInputStream(decryptedFile);
                    try {
                        logger.debug("Walidacja podpisu");
                        // Passing validation marks the status incomplete for now; success is set
                        // only after verification also passes.
                        xadesSignaturer.validate(entry.getKey(), contentInputStream);
                        logger.debug("Walidacja podpisu zakończona");
                        // A validation failure records a negative status and moves to the next
                        // signature; continue still runs the inner and outer finally blocks, so
                        // the signature is counted.
                        status.setVerifiedIncomplete(true);
                    } catch (Exception ex) {
                        logger.error("Błąd podczas walidacji podpisu", ex);
                        status.setVerifiedNegatively(true);
                        status.setErrorMessage(FaultUtils.getFaultString(ex));

                        report.addStatus(status);
                        decrypt.setVerificationStatus(status);
                        
                        // Nie ma sensu kontynuować weryfikacji tego podpisu
                        continue;
                    } finally {
                        IOUtils.closeQuietly(contentInputStream);
                    }
                    ValidationDataFormat dataFormat;
                    dataFormat = ValidationDataFormat.XADES;

                    // Weryfikacja
                    try {
                        contentInputStream = new FileInputStream(decryptedFile);
                        logger.debug("Weryfikacja podpisu");
                        // The qualified-signature requirement in settings selects the stricter
                        // verification call.
                        if(settings.getRequiredQualified()){
                            xadesSignaturer.verifyQualified(entry.getKey(), contentInputStream, dataFormat, output);
                        }else {
                            xadesSignaturer.verify(entry.getKey(), contentInputStream, dataFormat, output);
                        }
                        logger.debug("Weryfikacja podpisu zakończona");
                    } catch (PKIException ex) {
                        logger.error("Błąd podczas weryfikacji podpisu", ex);
                        status.setErrorMessage(FaultUtils.getFaultString(ex));
                        
                        // These error codes, covering undetermined or unknown revocation status,
                        // certificates on hold, caution periods and unsupported unsigned
                        // attributes, make the result incomplete rather than negative; every other
                        // PKI error is negative.
                        if (PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(ex.getErrorCode())
                                || PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(ex.getErrorCode())
                                || PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(ex.getErrorCode())
                                || PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(ex.getErrorCode())
                                || PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(ex.getErrorCode())
                                || PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(ex.getErrorCode())
                                || PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(ex.getErrorCode())) {
                            status.setVerifiedIncomplete(true);
                        } else {
                            status.setVerifiedNegatively(true);
                        }


                        report.addStatus(status);
                        decrypt.setVerificationStatus(status);
                        
                        // Nie ma sensu kontynuować weryfikacji tego podpisu
                        continue;
                    } finally {
                        IOUtils.closeQuietly(contentInputStream);
                    }
                    // Reached only when both validation and verification passed.
                    status.setVerifiedSuccessfully(true);
                    
                    report.addStatus(status);
                    // Each signature overwrites the file's verification status, so the details
                    // pane shows the last signature's result while the report collects all of
                    // them.
                    decrypt.setVerificationStatus(status);
                } finally {

                    IOUtils.closeQuietly(contentInputStream);
                    IOUtils.closeQuietly(output);

                    // Sprawdzanie jak się zakończyła weryfikacja
                    if (status.isVerifiedSuccessfully()) {
                        success++;
                    } else if (status.isVerifiedNegatively()) {
                        negative++;
                    } else if (status.isVerifiedIncomplete()) {
                        incomplete++;
                    } else {
                        throw new IllegalStateException(bundle.getString("Plik nie został poprawnie przetworzony"));
                    }

                    // Liczone również dla podpisów, których weryfikacja została przerwana
                    total++;
                }
            }
            // The file is ok only when every signature verified successfully; with no signatures
            // both counts are 0 and the file also counts as verified.
            if (success == total) {
                decrypt.setOk(true);
                decrypt.setStatus(bundle.getString("VerifyPanel.verify.verified"));
            } else {
                // On any unsuccessful signature ok stays false while the attempted flag stays
                // true, so decryptFile returns without counting a success and the file ends up in
                // the derived failed count.
                resultCounter.incrementFailed();
                decrypt.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
            }

            logger.debug(report.toString());

        } finally {
            IOUtils.closeQuietly(contentInputStream);
        }
    }

    /**
     * Recursive depth-first walk that adds each signature and then its countersignatures into the
     * map, keyed by signature id.
     */
    private static void collectSignatures(List<SignatureInfo> siList, LinkedHashMap<String, X509Certificate> ids) {
        for (SignatureInfo si : siList) {
            ids.put(si.getId(), si.getCertificate());
            if (si.getCounterSignatures().size() > 0) {
                collectSignatures(si.getCounterSignatures(), ids);
            }
        }
    }

    /**
     * Metoda zwraca obiekt pliku.
     * 
     * @return zaznaczony plik
     */
    private FileToDecrypt getSelectedFile() {
        // Uses the table's first selected view row, so with several rows selected the details show
        // the topmost one.
        DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
        int row, tmpRow = filesTable.getSelectedRow();

        // No selection gives null, which callers treat as nothing to show or act on.
        if (tmpRow == -1) {
            return null;
        }
        row = filesTable.convertRowIndexToModel(tmpRow);

        FileToDecrypt file = null;
        if (filesTable.getRowCount() > 0 && row != -1) {
            file = tm.getFile(row);
        } else if (filesTable.getRowCount() > 0) {
            file = tm.getFile(0);
        }
        return file;
    }

    /**
     * Metoda obsługuje zdarzenie wyboru pliku szyfrogramu.
     */
    private void selectCryptogramFile() {
        // A null result means the dialog was cancelled; otherwise the chosen file is shown and
        // stored on the selected file, to be read later by decryptFile for external content.
        File f = dialogs.showSelectCryptogramFileDialog();
        if (f != null) {
            showCryptogramPath(f);
            FileToDecrypt fileToDecrypt = getSelectedFile();
            fileToDecrypt.setCryptogramFile(f);
        }
    }

    /**
     * Metoda resetuje opis pliku szyfrogramu.
     */
    private void resetCryptogramLabel() {
        // Clears the text and restores the normal colour and plain font that showCryptogramPath
        // may have changed to its warning style.
        cryptogramFileField.setText("");
        cryptogramFileField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
        cryptogramFileField.setFont(cryptogramFileField.getFont().deriveFont(Font.PLAIN));
        cryptogramFileField.setCaretPosition(0);
        cryptogramFileField.updateUI();
    }

    /**
     * Metoda uaktualnia pole wyboru pliku szyfrogramu.
     * 
     * @param file plik
     */
    private void showCryptogramPath(File file) {
        // The path is shown normally only for an existing regular file; otherwise the field shows
        // the unavailable message in pink bold.
        if (file != null && file.exists() && file.isFile()) {
            cryptogramFileField.setText(file.getPath());
            cryptogramFileField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
            cryptogramFileField.setFont(cryptogramFileField.getFont().deriveFont(Font.PLAIN));
        } else {
            cryptogramFileField.setText(bundle.getString("DecryptPanel.setCryptogramFile.informationUnavailable"));
            cryptogramFileField.setForeground(Color.PINK);
            cryptogramFileField.setFont(cryptogramFileField.getFont().deriveFont(Font.BOLD));
        }
        cryptogramFileField.setCaretPosition(0);
        cryptogramFileField.updateUI();
    }

    /**
     * Metoda zwraca wartość wskazującą, czy wszystkie pliki gotowe do przetwarzania.
     * 
     * @param files lista plików do przetwarzania
     * @return true jeżeli wszystkie pliki gotowe do przetwarzania, false w przeciwnym przypadku
     */
    private boolean allFilesReady(List<File> files) {
        // Stops at the first file that is not ready; an empty list gives true, although
        // decryptFiles rejects empty lists first.
        for (File file : files) {
            FileToDecrypt fileToDecrypt = (FileToDecrypt) file;
            if (fileToDecrypt.isReadyToProcess() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deszyfracja podanego pliku.
     *
     * @param decrypt plik do deszyfracji
     * @param resultCounter licznik deszyfracji
     * @throws java.lang.Throwable
     */
    private void decryptFile(FileToDecrypt decrypt, ResultCounter resultCounter) throws Throwable {
        // Decrypts one envelope into an output file, asks about overwriting, and checks an
        // enveloping signature if present; per-file errors are recorded on the file, and only
        // cancellation and key-access failures are rethrown.
        FileInputStream fis = null;
        FileInputStream cis = null;
        FileOutputStream fos = null;
        File outputFile = null;
        // Counted before anything else, so skipped and failed files are also part of the total
        // used for the derived failed count.
        resultCounter.incrementTotal();

        try {

            // State is reset to attempted and not ok before any work, so a failure at any later
            // step leaves the file marked failed and pink.
            decrypt.setDecryptedFile(null);
            decrypt.setDecrypted(true);
            decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.notDencryption"));
            decrypt.setOk(false);

            // The key is obtained before the output checks, so a key request can happen even for a
            // file that is then skipped.
            PrivateKey key = getDecryptionKey(decrypt); // Klucz odszyfrowania

            // Only the last extension is removed. Example: "contract.doc.enc" gives
            // "contract.doc", placed in the configured directory or next to the envelope.
            if (settings.getSaveDecryptedToSpecifiedLocation()) { // Zdefiniowana nazwa katalogu        
                outputFile = new File(settings.getSaveDecryptedLocation(), FilenameUtils.removeExtension(decrypt.getName()));
            } else {
                outputFile = new File(decrypt.getParent(), FilenameUtils.removeExtension(decrypt.getName()));
            }

            // Sprawdzanie czy plik docelowy istnieje
            if (outputFile.exists() && skipAll) {
                // Ciche pominięcie tego pliku (bo jest opcja pomijania wszystkich plików bez pytania)
                decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                decrypt.setDecrypted(false);
                resultCounter.incrementSkipped();
                return;
            }
            if (outputFile.exists() && !overrideAll) {
                logger.info("Plik zdeszyfrowany: " + outputFile.getPath() + " istnieje");
                // Pytanie, co zrobić z istniejącym plikiem
                Overridable.Action action = dialogs.showOverrideFileDialog(
                        outputFile,
                        filesTable.getRowCount() > 1, // opcje dla wszystkich plików tylko przy więcej niż jednym pliku
                        true);
                if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                    overrideAll = true;
                } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                    // Nadpisanie - nic nie trzeba robić
                } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                    // Nadpisanie pominięte
                    decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    decrypt.setDecrypted(false);
                    resultCounter.incrementSkipped();
                    return;
                } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                    // Nadpisanie pominięte
                    skipAll = true;
                    resultCounter.incrementSkipped();
                    decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    decrypt.setDecrypted(false);
                    return;
                } else {
                    resultCounter.incrementSkipped();
                    throw new OperationCancelledException();
                }
            }

            // Obsługa plików
            fis = new FileInputStream(decrypt);
            AbstractMap.SimpleEntry<File, FileOutputStream> entry = openOutputStream(outputFile);
            fos = entry.getValue();
            // The path actually opened replaces the computed one, so cleanup and the decrypted
            // file reference use the real file.
            outputFile = entry.getKey();

            logger.info("Deszyfrowanie pliku: " + decrypt.getPath());

            // Deszyfrowanie plików
            if (decrypt.getEnvelopeFormat().isXml()) {
                logger.debug("Deszyfrowanie koperty XMLEnc");
                if (decrypt.getEnvelopeContentType().isInternal()) {
                    logger.debug("Deszyfrowanie wewnętrzne");
                    xmlEncryptor.decryptBinary(fis, key, fos);
                } else {
                    logger.debug("Deszyfrowanie zewnętrzne");
                    cis = new FileInputStream(decrypt.getCryptogramFile());
                    xmlEncryptor.decryptBinary(fis, cis, key, fos);
                }
            }
            if (decrypt.getEnvelopeFormat().isBinary()) {
                logger.debug("Deszyfrowanie koperty CMS");
                if (decrypt.getEnvelopeContentType().isInternal()) {
                    logger.debug("Deszyfrowanie wewnętrzne");
                    cmsEncryptor.decrypt(fis, null, key, fos);
                } else {
                    logger.debug("Deszyfrowanie zewnętrzne");
                    cis = new FileInputStream(decrypt.getCryptogramFile());
                    cmsEncryptor.decrypt(fis, cis, key, fos);
                }
            }
            // Set before the signature check because verifySignature reads the decrypted file from
            // this reference.
            decrypt.setDecryptedFile(outputFile);

            // Weryfikacja podpisu typu Enveloping
            SignatureUtils.SignType signType = SignatureUtils.getSignatureType(outputFile);
            if (signType.equals(SignatureUtils.SignType.ENVELOPING)) {
                verifySignature(decrypt, resultCounter);
                // Not ok and not attempted means verifySignature skipped the content file at the
                // overwrite question, so the file is counted as skipped; not ok but attempted
                // means a negative verification, left for the derived failed count.
                if (!decrypt.isOk()) {
                    if (!decrypt.isDecrypted()) {
                        resultCounter.incrementSkipped();
                    }
                    return;
                }
            }

            decrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.decrypted"));
            decrypt.setOk(true);
            resultCounter.incrementSuccess();
            // Stored as the file's message so the details pane shows a success text in the error
            // area.
            decrypt.setErrorMessage("Poprawnie zdeszyfrowano");
        } catch (OperationCancelledException cancelled) {
            // These three are rethrown so the decrypt loop ends the whole run; they must be caught
            // before the general Throwable handler, which would otherwise record them as a single
            // file failure.
            throw cancelled;
        } catch (IAIKPkcs11AuthenticationException ex) {
            throw ex;
        } catch (UnrecoverableKeyException ex) {
            throw ex;
        } catch (Throwable ex) {
            // Any other error is recorded on the file and the run moves to the next file; the
            // output stream is closed first so the partial output can be deleted.
            decrypt.setDecryptedFile(null);
            IOUtils.closeQuietly(fos);
            // Usunięcie pliku
            try {
                if (outputFile != null && outputFile.exists() && outputFile.isFile()) {
                    FileUtils.forceDelete(outputFile);
                }
            } catch (IOException e) {
                logger.error("Nie udało się usunąć pliku niepoprawnie zdeszyfrowanego", e);
            }
            decrypt.setErrorMessage(FaultUtils.getFaultString(ex));
        } finally {
            // closeQuietly accepts null and already closed streams, so every stream can be closed
            // here whichever step failed.
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(cis);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Inicjacja bibliotek kryptograficznych.
     */
    private void initCryptoLibraries() {
        // Fetches the XML and CMS encryptor instances once per run, before any envelope is read.
        xmlEncryptor = UniXMLEncFactory.getInstance();
        cmsEncryptor = UniCMSEnc.getInstance();
    }

    /**
     * Metoda otwierająca plik docelowy dla odszyfrowanych danych.
     *
     * @param outputFile
     * @return plik docelowy i strumień wyjściowy
     * @throws IOException
     * @throws OperationCancelledException 
     */
    private AbstractMap.SimpleEntry<File, FileOutputStream> openOutputStream(File outputFile) throws IOException, OperationCancelledException {
        // When the target cannot be opened, the user is shown the error and a save-as dialog, and
        // the method calls itself with the chosen path until a stream opens or the dialog is
        // cancelled, which ends the run. Example: an output in a read-only directory leads to
        // choosing another path, which is then opened and returned.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
        } catch (FileNotFoundException ex) {
            logger.error("Nie można zapisać pliku zaszyfrowanego", ex);
            dialogs.showErrorDialog(
                    bundle.getString("DecryptPanel.cannotOpenSelectedFileChooseAnother"),
                    ex);
            File file = dialogs.showSaveAsDialog(
                    bundle.getString("DecryptPanel.createFileOutputStream.saveDecryptedIn"),
                    outputFile.getPath(),
                    new AcceptAllFileFilter());
            if (file == null) {
                throw new OperationCancelledException();
            }
            return openOutputStream(file);
        }
        return new AbstractMap.SimpleEntry<File, FileOutputStream>(outputFile, fos);
    }

    /**
     * Metoda ustawia listę odbiorców danych.
     * 
     * @param recipientsInfo lista odbiorców
     */
    private void setRecipients(Collection<EncryptedDataRecipientInfo> recipientsInfo) {
        // A null collection clears the recipients table, as clearDetails does.
        recipientsTableModel.setRecipientsInfo(recipientsInfo);
    }

    /**
     * Metoda nadaje focus komponentowi tabeli plików.
     */
    protected void focusTable() {
        // Returns keyboard focus to the files table after list changes, so key handling such as
        // Delete and Home/End keeps working.
        filesTable.requestFocusInWindow();
    }
}
