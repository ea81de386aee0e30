/*
 * Lets the user collect files in a table, encrypt each one into an XML envelope for a set of
 * recipient certificates (optionally after wrapping it in an enveloping XAdES signature), and
 * inspect the outcome per file. Toolbar buttons, the popup menu, keys and drag-and-drop feed
 * addFiles/addDirectoryFiles, which append rows to the EncryptTableModel on a background worker
 * behind a progress dialog. An encrypt action calls encryptFiles: its worker initialises
 * xmlEncryptor, optionally loads a signing key, picks recipients into recipientCertificates, then
 * runs signFile and encryptFile for each file, counting results in a ResultCounter. Each run
 * resets overrideAll, skipAll and recipientCertificates first, because signFile and encryptFile
 * share them to remember the user's overwrite answers. Row selection drives updateDetails, and the
 * Animator fades the panel in whenever it is shown.
 */
package pl.pelritec.pcja.gui;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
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
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.openide.awt.DropDownButtonFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.exceptions.OperationCancelledException;
import pl.pelritec.pcja.gui.components.EncryptingStatsDialog;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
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
import pl.pelritec.swing.filefilters.EnvelopeFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.system.MailSender;
import pl.pelritec.swing.table.EncryptTableModel;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToEncrypt;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Swing panel for batch encryption; it implements TimingTarget so its own Animator can drive the
 * fade-in alpha, and SettingsStore so the host can ask it to reread the user configuration.
 */
public class EncryptPanel extends JXPanel implements TimingTarget, SettingsStore
{
  private static final Logger logger = LoggerFactory.getLogger(EncryptPanel.class);
  /**
   * All visible texts come from this bundle; the getBundle calls for mnemonics below look up the
   * same base name.
   */
  private final static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

  private static final long serialVersionUID = 2796378961254298499L;

  private final Dialogs dialogs;
  /**
   * Not final because loading can fail: when UserConfiguration.getInstance throws, the error is
   * only logged and this stays null.
   */
  private UserConfiguration settings;
  /**
   * Runs for 500 ms and reports progress to timingEvent, which turns it into the panel's alpha.
   */
  private final Animator animator;

  /**
   * Reacts to row selection changes in the files table by refreshing the details pane; registered
   * on the selection model in initHighlighters.
   */
  private final ListSelectionListener selectionListener = new ListSelectionListener()
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      // Only selection events from the table's own row selection model count, and only while row
      // selection is allowed.
      if (e.getSource() == filesTable.getSelectionModel() && filesTable.getRowSelectionAllowed())
      {
        logger.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
        try
        {
          // A wait cursor is shown because updateDetails runs on the event thread and can take a
          // moment for files with signatures.
          setCursor(new Cursor(Cursor.WAIT_CURSOR));
          updateDetails();
        }
        finally
        {
          // Runs in finally so the cursor is reset even when updateDetails throws; null makes the
          // panel inherit its parent's cursor again.
          setCursor(null);
        }
      }
    }
  };

  /**
   * Assigned by initCryptoLibrary at the start of every encryption run and used by encryptFile; it
   * is null before the first run.
   */
  private UniXMLEnc xmlEncryptor = null;

  /**
   * Set when the user answers "overwrite all" in any overwrite prompt of a run; signFile and
   * encryptFile both read it, so one answer suppresses later prompts for signatures, envelopes and
   * cryptograms alike.
   */
  private boolean overrideAll;
  /**
   * Counterpart of overrideAll for "skip all": once true, every later output that already exists
   * is skipped without asking until encryptFiles resets it.
   */
  private boolean skipAll;

  /**
   * Recipients chosen for the current run; reset to null in encryptFiles, filled by the worker
   * through selectRecipients, and read by encryptFile for every file.
   */
  private Collection<CertificateEntry> recipientCertificates = null;

  /**
   * Construction order matters: initComponents creates every widget, initHighlighters then needs
   * filesTable's columns, and loadSettings writes into fields created by initComponents.
   */
  public EncryptPanel()
  {
    dialogs = Dialogs.getInstance();
    try
    {
	    settings = UserConfiguration.getInstance();
    } catch (ConfigurationException ex) {
	    logger.error("Nie mozna wczytac ustawien aplikacji", ex);
    }
    // Must come first; every later call in the constructor dereferences widgets it creates.
    initComponents();
    initHighlighters();
    loadSettings();
    animator = new Animator(500, this);

    // Hides the details pane and blanks the sample texts that initComponents placed in the
    // read-only fields.
    clearDetails();
  }

  /**
   * Builds the whole widget tree: a toolbar row of action buttons and a split pane with the file
   * table on the left and a scrollable details column on the right; the text-to-tooltip bindings
   * collected on the way are activated by the final bind call.
   */
  private void initComponents()
  {

    bindingGroup = new BindingGroup();

    popupMenu = new JPopupMenu();
    toolBar = new JXPanel();
    addFileButton = new JButton();
    addDirectoryButton = new JButton();
    deleteFileButton = new JButton();
    removeAllButton = new JButton();
    // Not a plain constructor call: createEncryptButton returns a drop-down button with an extra
    // encrypt-and-sign entry when Config enables signing with encryption.
    encryptButton = createEncryptButton();

    spacerPanel = new JPanel();
    contentPanel = new JPanel();
    splitPane = new JSplitPane();
	// Replaces the split pane UI only to get a divider whose setBorder does nothing, so the
	// divider is drawn without any border.
	splitPane.setUI(new BasicSplitPaneUI() {
		@Override
		public BasicSplitPaneDivider createDefaultDivider() {
			return new BasicSplitPaneDivider(this) {
				@Override
				public void setBorder(Border border) {
				}
			};
		}
	});
    filesScrollPane = new JScrollPane();
    // Table subclass whose tooltip lists every column as "name: value" for the hovered row,
    // followed by the file's path and its SHA1 hash in hex.
    filesTable = new JXTable()
    {
      @Override
      public String getToolTipText(MouseEvent event)
      {
          String text = null;

          int tmpRow = rowAtPoint(event.getPoint());
          int rows = getRowCount();
          // rowAtPoint gives -1 below the last row; returning null there means no tooltip is
          // shown.
          if ((tmpRow > -1) && (tmpRow < rows))
          {
              text = "";
              int cols = getColumnCount();
              for (int i = 0; i < cols; i++)
              {
                  // getValueAt works on view indexes, so the hovered view row is used directly
                  // here.
                  text += getColumnName(i) + ": " + getValueAt(tmpRow, i);
                  text += "\n";
              }

              EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
          // The model lookup needs the model index, since sorting the table can make view and
          // model rows differ.
          int row = filesTable.convertRowIndexToModel(tmpRow);
          FileToEncrypt file = tm.getFile(row);
              text += bundle.getString("EncryptPanel.fileTable.rowToolTip.path") + ": " + file.getPath() + "\n";
              text += "SHA1: " + HexUtil.bytesToHex(file.getSha1Hash()) + "\n";
          }

          return text;
      }

      // A MultilineToolTip is returned so the "\n" separators built above appear as separate
      // lines.
      @Override
       public JToolTip createToolTip()
       {
           MultilineToolTip tip = new MultilineToolTip();
           tip.setComponent(this);
           return tip;
       }
    };
    // Dropped regular files are added through addFiles; a dropped directory is rejected rather
    // than expanded.
    filesTable.setDropTarget(new AbstractFileDropTarget(filesTable)
    {

	    @Override
	    public void processFile(DropTargetDropEvent dtde, File file)
	    {
	      if (file.isFile())
	      {
	        addFiles(file);
	      }
	      else
	      {
	        dtde.rejectDrop();
	      }
	    }    
    });
    detailsScrollPane = new JScrollPane();
    detailsPanel = new JPanel();
    cipherDetailsPanel = new JPanel();
    fileInfoPanel = new JPanel();
    fileNameLabel = new JLabel();
    pathLabel = new JLabel();
    fileDateField = new JTextField();
    fileNameField = new JTextField();
    pathField = new JTextField();
    cryptogramLabel = new JLabel();
    cryptogramField = new JTextField();
    buttonsPanel = new JPanel();
    showFileButton = new JButton();
    showCipherButton = new JButton();
    fileDateLabel = new JLabel();
    errorPanel = new JPanel();
    errorLabel = new JLabel();
    errorLabel.setVisible(false);
    errorScrollPane = new JScrollPane();
    errorTextArea = new JTextArea();
    encryptionStatusLabel = new JLabel();
    statusField = new JTextField();
    envelopeLabel = new JLabel();
    envelopeField = new JTextField();
    signerInfoPanel = new JPanel();
    signerInfoLabel = new JLabel();
    signatureTree = new SignatureTree();
    definedSettingsPanel = new JPanel();
    JLabel envelopeFormatLabel = new JLabel();
    JLabel outputDirectoryLabel = new JLabel();
    outputDirectoryField = new JTextField();
    envelopeFormatField = new JTextField();
    infoPanel = new JPanel();
    filesToEncryptLabel = new JLabel();
    successLabel = new JLabel();
    failedLabel = new JLabel();
    totalFilesLabel = new JLabel();
    totalFilesField = new JTextField();
    filesToEncryptField = new JTextField();
    successField = new JTextField();
    failedField = new JTextField();

    setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
    setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    setMinimumSize(new Dimension(780, 580));
    setName("CryptPanel");
    setPreferredSize(new Dimension(780, 580));
    setRequestFocusEnabled(false);
    // The panel itself uses GridBagLayout with the toolbar and the content panel as its two
    // children.
    setLayout(new GridBagLayout());

    toolBar.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
    toolBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
    toolBar.setLayout(new GridBagLayout());

    addFileButton.setFont(addFileButton.getFont());
    // The mnemonic is the first character of a bundle entry, so the translation controls the
    // shortcut key.
    addFileButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.addFileButton.mnemonic").charAt(0));
    addFileButton.setText(bundle.getString("EncryptPanel.addFileButton.text")); // NOI18N
    addFileButton.setPreferredSize(new Dimension(100, 23));
        // Keeps the tooltip equal to the button text; the binding only takes effect once
        // bindingGroup.bind() runs at the end of initComponents.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);
    addFileButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onAddFile(evt);
      }
    });
    // Toolbar grid: the four list buttons occupy columns 0 to 3, a stretchable spacer column 4,
    // and the encrypt button column 5, so the spacer's weightx pushes the encrypt button to the
    // right edge.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints.insets = new Insets(12, 15, 12, 0);
    toolBar.add(addFileButton, gridBagConstraints);
    addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.addFileButton.AccessibleContext.accessibleName")); // NOI18N
    addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.addFileButton.AccessibleContext.accessibleDescription")); // NOI18N

    addDirectoryButton.setFont(addDirectoryButton.getFont());
    addDirectoryButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.addDirectoryButton.mnemonic").charAt(0));
    addDirectoryButton.setText(bundle.getString("EncryptPanel.addDirectoryButton.text")); // NOI18N
    addDirectoryButton.setPreferredSize(new Dimension(100, 23));
        org.jdesktop.beansbinding.Binding binding1 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addDirectoryButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding1);
    addDirectoryButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onAddDirectory(evt);
      }
    });
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.insets = new Insets(12, 5, 12, 0);
    toolBar.add(addDirectoryButton, gridBagConstraints1);
    addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.addDirectoryButton.AccessibleContext.accessibleName")); // NOI18N
    addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.addDirectoryButton.AccessibleContext.accessibleDescription")); // NOI18N

    deleteFileButton.setFont(deleteFileButton.getFont());
    deleteFileButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.deleteFileButton.mnemonic").charAt(0));
    deleteFileButton.setText(bundle.getString("EncryptPanel.deleteFileButton.text")); // NOI18N
    deleteFileButton.setPreferredSize(new Dimension(100, 23));
        org.jdesktop.beansbinding.Binding binding2 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, deleteFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), deleteFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding2);
    deleteFileButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onDeleteFile(evt);
      }
    });
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 2;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints2.insets = new Insets(12, 5, 12, 0);
    toolBar.add(deleteFileButton, gridBagConstraints2);
    deleteFileButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.deleteFileButton.AccessibleContext.accessibleName")); // NOI18N
    deleteFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.deleteFileButton.AccessibleContext.accessibleDescription")); // NOI18N

    removeAllButton.setFont(removeAllButton.getFont());
    removeAllButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.removeAllButton.mnemonic").charAt(0));
    removeAllButton.setText(bundle.getString("EncryptPanel.removeAllButton.text")); // NOI18N
    removeAllButton.setPreferredSize(new Dimension(100, 23));
        org.jdesktop.beansbinding.Binding binding3 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), removeAllButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding3);
    removeAllButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onRemoveAll(evt);
      }
    });
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 3;
    gridBagConstraints3.gridy = 0;
    gridBagConstraints3.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints3.insets = new Insets(12, 5, 12, 0);
    toolBar.add(removeAllButton, gridBagConstraints3);
    removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.removeAllButton.AccessibleContext.accessibleName")); // NOI18N
    removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.removeAllButton.AccessibleContext.accessibleDescription")); // NOI18N

    encryptButton.setFont(encryptButton.getFont());
    encryptButton.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.encryptButton.mnemonic").charAt(0));
    encryptButton.setText(bundle.getString("EncryptPanel.encryptButton.text")); // NOI18N
    // Wider than the other buttons (120 px); createEncryptButton uses the same 120 px figure to
    // centre its text.
    encryptButton.setPreferredSize(new Dimension(120, 23));
        org.jdesktop.beansbinding.Binding binding4 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, encryptButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), encryptButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding4);
    encryptButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onEncrypt(evt);
      }
    });
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 5;
    gridBagConstraints4.gridy = 0;
    gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints4.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints4.insets = new Insets(12, 5, 12, 15);
    toolBar.add(encryptButton, gridBagConstraints4);
    encryptButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.encryptButton.AccessibleContext.accessibleDescription")); // NOI18N

    // Fully transparent so the toolbar's background painter shows through the spacer.
    spacerPanel.setBackground(new Color(255, 255, 255, 0));

    GroupLayout spacerPanelLayout = new GroupLayout(spacerPanel);
    spacerPanel.setLayout(spacerPanelLayout);
    // The spacer has a preferred width of 205 px and a height of 23 px matching the buttons, but
    // it can grow without limit.
    spacerPanelLayout.setHorizontalGroup(spacerPanelLayout.createParallelGroup(GroupLayout.LEADING).add(0, 205, Short.MAX_VALUE));
    spacerPanelLayout.setVerticalGroup(spacerPanelLayout.createParallelGroup(GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(12, 5, 12, 0);
    toolBar.add(spacerPanel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    add(toolBar, gridBagConstraints);

    contentPanel.setLayout(new BorderLayout());

    splitPane.setBorder(null);
    // The files table takes 90% of any extra width thanks to the resize weight below; the details
    // column keeps at least 350 px through its minimum size.
    splitPane.setDividerLocation(0.8);
    splitPane.setDividerSize(10);
    splitPane.setResizeWeight(0.9);
    splitPane.setContinuousLayout(true);

    // The popup menu hangs on the scroll pane, and the table inherits it (setInheritsPopupMenu
    // below), so right-clicking rows or the empty area below them opens the same menu.
    filesScrollPane.setComponentPopupMenu(buildPopupMenu());
    filesScrollPane.setPreferredSize(new Dimension(200, 150));

    // Every cast in this class assumes this model, so replacing it with another model type breaks
    // all file lookups.
    filesTable.setModel(new EncryptTableModel());
    filesTable.setColumnMargin(0);
    filesTable.setInheritsPopupMenu(true);
    filesTable.setIntercellSpacing(new Dimension(0, 0));
    filesTable.setPreferredScrollableViewportSize(new Dimension(0, 150));
    filesTable.setShowHorizontalLines(false);
    filesTable.setShowVerticalLines(false);
    // Right-clicks first adjust the selection in onMousePressed so popup actions act on the
    // clicked row.
    filesTable.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent evt)
      {
        onMousePressed(evt);
      }
    });
    // Tab is intercepted on press while Delete, Home and End are handled on release.
    filesTable.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent evt)
      {
        onKeyPressed(evt);
      }
      @Override
      public void keyReleased(KeyEvent evt)
      {
        onKeyReleased(evt);
      }
    });
    filesScrollPane.setViewportView(filesTable);
    filesTable.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.filesTable.AccessibleContext.accessibleName")); // NOI18N
    filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.filesTable.AccessibleContext.accessibleDescription")); // NOI18N

    splitPane.setLeftComponent(filesScrollPane);

    detailsScrollPane.setBorder(null);
    // Minimum and preferred width 350 px keep the detail labels readable when the split pane is
    // narrowed.
    detailsScrollPane.setMinimumSize(new Dimension(350, 0));
    detailsScrollPane.setPreferredSize(new Dimension(350, 0));
    detailsScrollPane.getVerticalScrollBar().setUnitIncrement(10);
    detailsScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

    detailsPanel.setMinimumSize(new Dimension(350, 0));
    detailsPanel.setPreferredSize(new Dimension(350, 0));
    detailsPanel.setLayout(new GridBagLayout());

    cipherDetailsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("EncryptPanel.cipherDetailsPanel.border.title"))); // NOI18N
    cipherDetailsPanel.setLayout(new BorderLayout());

    fileInfoPanel.setLayout(new GridBagLayout());

    fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(fileNameLabel.getFont().getStyle() | Font.BOLD));
    fileNameLabel.setLabelFor(fileNameField);
    fileNameLabel.setText(bundle.getString("EncryptPanel.fileNameLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    fileInfoPanel.add(fileNameLabel, gridBagConstraints);

    pathLabel.setFont(pathLabel.getFont().deriveFont(pathLabel.getFont().getStyle() | Font.BOLD));
    pathLabel.setLabelFor(pathField);
    pathLabel.setText(bundle.getString("EncryptPanel.pathLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    fileInfoPanel.add(pathLabel, gridBagConstraints);

    // The sample texts set on these read-only fields are replaced by clearDetails before the panel
    // is ever shown.
    fileDateField.setEditable(false);
    fileDateField.setFont(fileDateField.getFont());
    fileDateField.setText("2007-12-18 14:23:76");
    fileDateField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    fileDateField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 5, 10);
    fileInfoPanel.add(fileDateField, gridBagConstraints);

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
    fileInfoPanel.add(fileNameField, gridBagConstraints);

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
    fileInfoPanel.add(pathField, gridBagConstraints);

    cryptogramLabel.setFont(cryptogramLabel.getFont().deriveFont(cryptogramLabel.getFont().getStyle() | Font.BOLD));
    cryptogramLabel.setLabelFor(cryptogramField);
    cryptogramLabel.setText(bundle.getString("EncryptPanel.cryptogramLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    fileInfoPanel.add(cryptogramLabel, gridBagConstraints);

    cryptogramField.setEditable(false);
    cryptogramField.setFont(cryptogramField.getFont());
    cryptogramField.setText("Umowa.doc.enc");
    cryptogramField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    cryptogramField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 5, 10);
    fileInfoPanel.add(cryptogramField, gridBagConstraints);

    showFileButton.setFont(showFileButton.getFont());
    showFileButton.setText(bundle.getString("EncryptPanel.showFileButton.text")); // NOI18N
    // Stays disabled until updateDetails finds a selected file.
    showFileButton.setEnabled(false);
    showFileButton.setMaximumSize(new Dimension(150, 23));
    showFileButton.setMinimumSize(new Dimension(120, 23));
    showFileButton.setPreferredSize(new Dimension(120, 23));
        org.jdesktop.beansbinding.Binding binding5 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding5);
    showFileButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onShowFile(evt);
      }
    });
    buttonsPanel.add(showFileButton);

    showCipherButton.setFont(showCipherButton.getFont());
    showCipherButton.setText(bundle.getString("EncryptPanel.showCipherButton.text")); // NOI18N
    // Enabled by updateDetails only for a file that was encrypted successfully, since only then
    // does an envelope file exist.
    showCipherButton.setEnabled(false);
    showCipherButton.setMaximumSize(new Dimension(150, 23));
    showCipherButton.setMinimumSize(new Dimension(120, 23));
    showCipherButton.setPreferredSize(new Dimension(120, 23));
        org.jdesktop.beansbinding.Binding binding6 = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showCipherButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showCipherButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding6);
    showCipherButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onShowCipher(evt);
      }
    });
    buttonsPanel.add(showCipherButton);

    // Rows of fileInfoPanel: name 0, path 1, envelope 2, cryptogram 3, date 4, status 5, signer
    // tree 6, error block 7 and these buttons 8.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 5, 10);
    fileInfoPanel.add(buttonsPanel, gridBagConstraints);

    fileDateLabel.setFont(fileDateLabel.getFont().deriveFont(fileDateLabel.getFont().getStyle() | Font.BOLD));
    fileDateLabel.setLabelFor(fileDateField);
    fileDateLabel.setText(bundle.getString("EncryptPanel.fileDateLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    fileInfoPanel.add(fileDateLabel, gridBagConstraints);

    errorPanel.setLayout(new GridBagLayout());

    errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | Font.BOLD));
    errorLabel.setLabelFor(errorTextArea);
    errorLabel.setText(bundle.getString("EncryptPanel.errorLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 0, 5, 0);
    errorPanel.add(errorLabel, gridBagConstraints);

    errorScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    errorScrollPane.setPreferredSize(new Dimension(160, 20));

    errorTextArea.setColumns(20);
    errorTextArea.setEditable(false);
    // Borrows a text field's font so the error text matches the other read-only value fields.
    errorTextArea.setFont(new JTextField().getFont());
    errorTextArea.setLineWrap(true);
    errorTextArea.setRows(1);
    errorTextArea.setText(bundle.getString("EncryptPanel.errorTextArea.text"));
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
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 5, 10);
    fileInfoPanel.add(errorPanel, gridBagConstraints);

    encryptionStatusLabel.setFont(encryptionStatusLabel.getFont().deriveFont(encryptionStatusLabel.getFont().getStyle() | Font.BOLD));
    encryptionStatusLabel.setLabelFor(statusField);
    encryptionStatusLabel.setText(bundle.getString("EncryptPanel.encryptionStatusLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    fileInfoPanel.add(encryptionStatusLabel, gridBagConstraints);

    statusField.setEditable(false);
    statusField.setFont(statusField.getFont());
    statusField.setText("Status");
    statusField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    statusField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 5, 10);
    fileInfoPanel.add(statusField, gridBagConstraints);

    envelopeLabel.setFont(envelopeLabel.getFont().deriveFont(envelopeLabel.getFont().getStyle() | Font.BOLD));
    envelopeLabel.setLabelFor(envelopeField);
    envelopeLabel.setText(bundle.getString("EncryptPanel.envelopeLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    fileInfoPanel.add(envelopeLabel, gridBagConstraints);

    envelopeField.setEditable(false);
    envelopeField.setFont(envelopeField.getFont());
    envelopeField.setText("Umowa.doc.env");
    envelopeField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    envelopeField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 5, 10);
    fileInfoPanel.add(envelopeField, gridBagConstraints);

    signerInfoPanel.setLayout(new GridBagLayout());

    signerInfoLabel.setFont(signerInfoLabel.getFont().deriveFont(signerInfoLabel.getFont().getStyle() | Font.BOLD));
    signerInfoLabel.setText(bundle.getString("EncryptPanel.signerInfoLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 5, 0);
    signerInfoPanel.add(signerInfoLabel, gridBagConstraints);

    signatureTree.setBorder(BorderFactory.createEtchedBorder());
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    signerInfoPanel.add(signatureTree, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    // ipady adds 15 px of internal height so the signature tree is not squeezed to a single line.
    gridBagConstraints.ipady = 15;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 10, 10);
    fileInfoPanel.add(signerInfoPanel, gridBagConstraints);

    cipherDetailsPanel.add(fileInfoPanel, BorderLayout.CENTER);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(5, 0, 5, 0);
    detailsPanel.add(cipherDetailsPanel, gridBagConstraints);

    definedSettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("EncryptPanel.definedEncryptSettingsPanel.border.title"))); // NOI18N
    definedSettingsPanel.setLayout(new GridBagLayout());

    envelopeFormatLabel.setFont(envelopeFormatLabel.getFont().deriveFont(envelopeFormatLabel.getFont().getStyle() | Font.BOLD));
    envelopeFormatLabel.setLabelFor(envelopeFormatField);
    envelopeFormatLabel.setText(bundle.getString("EncryptPanel.envelopeFormatLabe.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    definedSettingsPanel.add(envelopeFormatLabel, gridBagConstraints);

    outputDirectoryLabel.setFont(outputDirectoryLabel.getFont().deriveFont(outputDirectoryLabel.getFont().getStyle() | Font.BOLD));
    outputDirectoryLabel.setLabelFor(outputDirectoryField);
    outputDirectoryLabel.setText(bundle.getString("EncryptPanel.outputDirectoryLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 10, 5);
    definedSettingsPanel.add(outputDirectoryLabel, gridBagConstraints);

    outputDirectoryField.setEditable(false);
    outputDirectoryField.setFont(outputDirectoryField.getFont());
    outputDirectoryField.setText(bundle.getString("EncryptPanel.cipherFileToDirectoryTextField.text")); // NOI18N
    outputDirectoryField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    outputDirectoryField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 10, 10);
    definedSettingsPanel.add(outputDirectoryField, gridBagConstraints);

    envelopeFormatField.setEditable(false);
    envelopeFormatField.setFont(envelopeFormatField.getFont());
    envelopeFormatField.setText(bundle.getString("EncryptPanel.envelopeFormatValueLabel.text")); // NOI18N
    envelopeFormatField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    envelopeFormatField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 5, 10);
    definedSettingsPanel.add(envelopeFormatField, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    detailsPanel.add(definedSettingsPanel, gridBagConstraints);

    // Unlike the other panels, this titled border uses a fixed string instead of a bundle key.
    infoPanel.setBorder(BorderFactory.createTitledBorder("Informacje"));
    infoPanel.setLayout(new GridBagLayout());

    filesToEncryptLabel.setFont(filesToEncryptLabel.getFont().deriveFont(filesToEncryptLabel.getFont().getStyle() | Font.BOLD));
    filesToEncryptLabel.setLabelFor(filesToEncryptField);
    filesToEncryptLabel.setText(bundle.getString("EncryptPanel.filesToEncryptLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    infoPanel.add(filesToEncryptLabel, gridBagConstraints);

    successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | Font.BOLD));
    successLabel.setLabelFor(successField);
    successLabel.setText(bundle.getString("EncryptPanel.successLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    infoPanel.add(successLabel, gridBagConstraints);

    failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | Font.BOLD));
    failedLabel.setLabelFor(failedField);
    failedLabel.setText(bundle.getString("EncryptPanel.failedLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 10, 5);
    infoPanel.add(failedLabel, gridBagConstraints);

    totalFilesLabel.setFont(totalFilesLabel.getFont().deriveFont(totalFilesLabel.getFont().getStyle() | Font.BOLD));
    totalFilesLabel.setLabelFor(totalFilesField);
    totalFilesLabel.setText(bundle.getString("EncryptPanel.totalFilesLabel.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 10, 5, 5);
    infoPanel.add(totalFilesLabel, gridBagConstraints);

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
    infoPanel.add(totalFilesField, gridBagConstraints);

    filesToEncryptField.setEditable(false);
    filesToEncryptField.setFont(filesToEncryptField.getFont());
    filesToEncryptField.setText("0");
    filesToEncryptField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    filesToEncryptField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 5, 10);
    infoPanel.add(filesToEncryptField, gridBagConstraints);

    successField.setEditable(false);
    successField.setFont(successField.getFont());
    successField.setText("0");
    successField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    successField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 5, 10);
    infoPanel.add(successField, gridBagConstraints);

    failedField.setEditable(false);
    failedField.setFont(failedField.getFont());
    failedField.setText("0");
    failedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    failedField.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 5, 10, 10);
    infoPanel.add(failedField, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    detailsPanel.add(infoPanel, gridBagConstraints);

    detailsScrollPane.setViewportView(detailsPanel);

    splitPane.setRightComponent(detailsScrollPane);

    contentPanel.add(splitPane, BorderLayout.CENTER);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(10, 15, 15, 15);
    add(contentPanel, gridBagConstraints);

    // Activates all text-to-tooltip bindings; it must come after the last addBinding call to
    // include every button.
    bindingGroup.bind();
  }

  private void onAddFile(ActionEvent evt)
  {
    // The dialog returns null when the user cancels; updateDetails still runs so the details
    // reflect the current selection either way.
    SmartSign.runTask(new Callback()
      {
	@Override
        public void execute()
        {
          File[] file = dialogs.showSelectFilesToEncryptDialog();
          if (file != null)
          {
            addFiles(file);
            focusFilesTable();
          }
          updateDetails();
        }
      });
  }

  private void onAddDirectory(ActionEvent evt)
  {
    
    // The result carries the chosen directory, whether to descend into subdirectories, and the
    // file filter to apply.
    SmartSign.runTask(new Callback()
      {
	@Override
        public void execute()
        {
          SelectDirectoryResult res = dialogs.showSelectDirectoryToEncryptDialog(false, true, true);
          if (res != null)
          {
            File dir = res.getDirectory();
            addDirectoryFiles(dir, res.isSearchSubdirectories(), res.getFileFilter());
            updateDetails();
            focusFilesTable();
          }
        }
      });
  }
  
  private void onDeleteFile(ActionEvent evt)
  {
	    // Deletes every selected row, then keeps the selection at the same view position so
	    // repeated Delete presses walk down the list.
	    SmartSign.runTask(new Callback()
	    {
		    @Override
		    public void execute()
		    {
			    if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0)
			    {
				    // Remembered as a view index before removal; it is the first selected row.
				    int viewSelectedRow = filesTable.getSelectedRows()[0];
				    EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
				    // Selected view rows are converted to model indexes because the model removes
				    // by model position.
				    int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
				    logger.info("Usuwanie wybranych plików: " + selectedRows.length);

				    tm.removeRows(selectedRows);
				    filesTable.updateUI();
				    // The reselection below fires the selection listener, which calls
				    // updateDetails again for the newly selected file.
				    updateDetails();
				    if (filesTable.getRowCount() > 0)
				    {
					    // Clamps to the last row, e.g. five rows with rows 3 and 4 deleted leaves
					    // three rows, so index 3 becomes 2.
					    if (viewSelectedRow > filesTable.getRowCount() - 1)
					    {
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
  
  private void onRemoveAll(ActionEvent evt)
  {
    // Does nothing on an empty table, so an empty list causes no repaint or focus change.
    SmartSign.runTask(new Callback()
      {
	@Override
        public void execute()
        {
          logger.info("Usuwanie wszystkich plików z listy");
          if (filesTable.getRowCount() > 0)
          {
            EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
            tm.removeAll();
            updateCounters();
            filesTable.updateUI();
            updateDetails();
            focusFilesTable();
          }
        }  
      }); 
  }

  private void onEncrypt(ActionEvent evt)
  {
	// The plain encrypt path never signs; signing only comes from the encrypt-and-sign menu
	// entries.
	final boolean signing = false;
    SmartSign.runTask(new Callback()
      {
				@Override
				public void execute()
				{
					// Takes every file in the table, regardless of selection or earlier results.
					List<File> files = FileTableUtils.getFilesFromTable(filesTable);
					encryptFiles(files, signing);
				}
      });
  }

  private void onEncryptSelected(ActionEvent evt)
  {
	final boolean signing = false;
    SmartSign.runTask(new Callback()
      {
				@Override
				public void execute()
				{
					// Converted to model indexes so sorted views still encrypt the rows the user
					// actually selected.
					int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
					EncryptTableModel tm = (EncryptTableModel) filesTable.getModel(); 
					logger.debug("Zaznaczone wiersze: " + selectedRows.length);
					List<File> files = tm.getFiles(selectedRows); 
					encryptFiles(files, signing);
				}
      });
  }

  private void onShowFile(ActionEvent evt)
  {
	    SmartSign.runTask(new Callback() 
	    {
		    @Override
	      public void execute() 
		    {
			    // The user must confirm the preview; any answer other than OK aborts without
			    // opening the file.
			    int opt = JOptionPane.showConfirmDialog(Dialogs.getInstance().getGlobalParent(), bundle.getString("EncryptPanel.previewFileToEncrypt.previewInfo"), bundle.getString("EncryptPanel.previewFileToEncrypt.information"), JOptionPane.OK_CANCEL_OPTION);
			    if(opt != JOptionPane.OK_OPTION)
			    {
				    return;
			    }

		      File file = getSelectedFile();
		      if (file != null)
		      {
			      logger.info("Otwieranie pliku do zaszyfrowania: " + file.getName());
			      // readOnly holds canWrite(), i.e. whether the file was writable before; that
			      // value is what setWritable restores in the finally block.
			      boolean readOnly = file.canWrite();
			      // The file is made non-writable while the viewer has it, so edits there cannot
			      // change the content whose hash encryptFile checks; false means the permission
			      // change failed.
			      boolean modification = file.setWritable(false);

			      try
			      {
				      if (modification == false)
				      {
					      // When protection could not be applied the user is warned, but the file
					      // is still opened.
					      JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(), bundle.getString("EncryptPanel.previewFileToEncrypt.previewWarn"), bundle.getString("Ostrzeżenie"), JOptionPane.WARNING_MESSAGE);
				      }
				      SystemUtils.showFile(file, true);
			      }
			      catch (Throwable ex)
			      {
				      logger.error("Błąd podczas otwierania pliku do zaszyfrowania", ex);
				      dialogs.showErrorDialog(ex);
			      }
			      finally
			      {
				      // Permissions are restored only if this method changed them, leaving
				      // untouched files exactly as they were.
				      if (modification == true)
				      {
					      file.setWritable(readOnly);
				      }
			      }
		      }
		      else
		      {
			      logger.warn("Nie zaznaczono pliku do zaszyfrowania");
		      }
	      }
      });
  }
  
  private void onShowCipher(ActionEvent evt)
  {
    SmartSign.runTask(new Callback()
    {
      @Override
      public void execute()
      {
	      FileToEncrypt file = getSelectedFile();
	      if (file != null)
	      {
		      File envelopeFile = file.getEnvelopeFile();
		      // Files not yet encrypted, skipped or failed have no envelope file, so the button
		      // silently does nothing for them.
		      if (envelopeFile == null) { return; }

		      logger.info("Otwieranie pliku koperty: " + envelopeFile.getName());
		      try
		      {
			      dialogs.showPreviewEnvelopeDialog(envelopeFile); 
		      }
		      catch (Throwable ex)
		      {
			      logger.error("Błąd podczas otwierania pliku koperty", ex);
			      dialogs.showErrorDialog(ex);
		      }
	      }
      }
    });
  }
  
  private void onKeyPressed(KeyEvent evt)
  {
    switch (evt.getKeyCode())
    {
      case KeyEvent.VK_TAB:
        // Tab is passed to the transferFocusAndConsume helper instead of the table's default
        // cell-to-cell traversal.
        SwingUtilities.transferFocusAndConsume(evt);
        break;
    }
  }
  
  private void onKeyReleased(KeyEvent evt)
  {
    switch (evt.getKeyCode())
    {
      case KeyEvent.VK_DELETE:
        // Delete goes through the button's click so it follows the same path as the toolbar and
        // menu deletion.
        deleteFileButton.doClick();
        break;

      case KeyEvent.VK_HOME:
        // With Shift, changeSelection(row, 0, true, true) extends the selection from the anchor to
        // the first row; without it only the first row is selected.
        if (evt.isShiftDown())
        {
          filesTable.changeSelection(0, 0, true, true);
        }
        else
        {
          filesTable.changeSelection(0, 0, false, false);
        }
        break;
        
      case KeyEvent.VK_END:
        if (evt.isShiftDown())
        {
          // Same as Home but toward the last row, getRowCount() - 1.
          filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
        }
        else
        {
          filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
        }
        break; 
    } 
  }

  private void onMousePressed(MouseEvent evt)
  {
    // Only the right button is handled; left-clicks keep the table's default selection behaviour.
    if (evt.getButton() == MouseEvent.BUTTON3)
    {
      int rowIndex = filesTable.rowAtPoint(evt.getPoint());
      if (evt.isControlDown())
      {
        filesTable.changeSelection(rowIndex, 0, true, false);
      }
      else if (evt.isShiftDown())
      {
        filesTable.changeSelection(rowIndex, 0, true, true);
      }
      else if(!filesTable.isRowSelected(rowIndex))
      {
        filesTable.changeSelection(rowIndex, 0, false, false);
     }
    }
  }
  
  private void onSendByEmail(ActionEvent evt)
  {
	    SmartSign.runTask(new Callback()
	      {
				@Override
	public void execute()
	{
	// Does nothing when no row is selected.
	int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
		if(selectedRows.length == 0)
		{
			return;	
		}
	logger.info ("Wysyłanie zaznaczonych podpisanych dokumentów jako e-mail");	
		EncryptTableModel tm = (EncryptTableModel) filesTable.getModel(); 

		// wybieranie plików zaznaczonych
		List<File> files = tm.getFiles(selectedRows); 
		
		Boolean warn = Boolean.FALSE;
		List<String> attachments = new ArrayList<String>();
	
		for(File file : files)
		{
			// Only successfully encrypted FileToEncrypt rows contribute attachments; any other
			// selected row sets warn so the user is told about it.
			if (file instanceof FileToEncrypt == false)
			{
				warn = Boolean.TRUE;
				continue;
			}
			FileToEncrypt fileToEncrypt = (FileToEncrypt) file;
			if (fileToEncrypt.isOk() == false)
			{
				warn = Boolean.TRUE;
				continue;
			}

			// The envelope is always attached; an external envelope type needs its separate
			// cryptogram file too, since the envelope alone does not hold the data.
			attachments.add(fileToEncrypt.getEnvelopeFile().getAbsolutePath());
			EnvelopeUtils.EnvelopeType signatureType = fileToEncrypt.getEnvelopeType();
			if (signatureType.isExternal() == true)
			{
				attachments.add(fileToEncrypt.getCryptogramFile().getAbsolutePath());
			}
		}

		// If nothing was attachable the user only gets a warning; if some were, the user must
		// agree to send the partial set.
		if (warn.equals(Boolean.TRUE))
		{
			if (attachments.size() == 0)
			{
				JOptionPane.showMessageDialog(dialogs.getGlobalParent(), bundle.getString("EncryptPanel.sendByEmailActionPerformed.noneNotEncrypted.message"), bundle.getString("EncryptPanel.sendByEmailActionPerformed.noneNotEncrypted.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			int ans = JOptionPane.showConfirmDialog(dialogs.getGlobalParent(), bundle.getString("EncryptPanel.sendByEmailActionPerformed.someNotEncrypted.message"), bundle.getString("EncryptPanel.sendByEmailActionPerformed.someNotEncrypted.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (ans != JOptionPane.YES_OPTION)
			{
				return;
			}
		}

		MailSender ms = new MailSender();
		// Mail is only composed when MailSender reports support; otherwise the action ends
		// quietly.
		if (ms.isSupported())
		{
			ms.mail(attachments.toArray(new String[] {}));
		}
	}
      });
  }


  // ---------------------------------------
  // Popup menu
  // ---------------------------------------

  protected JPopupMenu buildPopupMenu()
  {
    // The menu is filled on the first call only; later calls return the same already populated
    // menu.
    if (popupMenu.getComponentCount() > 0)
    {
      return popupMenu;
    }
    
    JMenuItem item;
    item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.encryptAll"));
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onEncrypt(evt);
      }
    });
    popupMenu.add(item);
    

    // This entry calls encryptFiles directly with signing on, rather than through runTask as the
    // other entries do.
    if (Config.isSignWithEncryptionEnabled())
    {
    	item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.encryptAndSignAll"));
    	item.addActionListener(new ActionListener()
    	{
    		final boolean signing = true;
    		@Override
    		public void actionPerformed(ActionEvent evt)
    		{
    			List<File> files = FileTableUtils.getFilesFromTable(filesTable);
    			encryptFiles(files, signing);
    		}
    	});
    	popupMenu.add(item);
    }

    item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.encryptSelected"));
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onEncryptSelected(evt);
     }
    });
    popupMenu.add(item);   
    
    popupMenu.addSeparator();

    item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.addFile"));
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onAddFile(evt);
      }
    });
    popupMenu.add(item);
    
    item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.addDirectory"));
    item.setActionCommand(bundle.getString("EncryptPanel.initPopupMenu.addDirectory"));
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onAddDirectory(evt);
      }
    });
    popupMenu.add(item);

    item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.deleteFile"));
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onDeleteFile(evt);
     }
    });
    popupMenu.add(item);   
    
    item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.clearList"));
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        onRemoveAll(evt);
     }
    });
    popupMenu.add(item);
    
    // The e-mail entry is added only when MailSender reports support on this system.
    MailSender ms = new MailSender();
    if (ms.isSupported())
    {  
	    item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.sendByEmail"));
	    item.addActionListener(new ActionListener()
	    {
	      @Override
	      public void actionPerformed(ActionEvent evt)
	      {
	    	  onSendByEmail(evt);
	      }
	    });
	    popupMenu.add(item);
    }

    return popupMenu;
  }
  
	// ---------------------------------------
	// User Settings 
	// ---------------------------------------

  @Override
  public void saveSettings()
  {
    logger.debug("Zapisywanie ustawień szyfrowania");
  }

  @Override
  public void loadSettings()
  {
    // Copies two user settings into read-only fields; called from the constructor and on every
    // setVisible(true), so settings changed elsewhere appear when the panel is shown again.
    logger.debug("Ładowanie ustawień szyfrowania");
    
    String labelText = "XML/";
    switch (settings.getEnvelopeContentType())
    {
      // EXCLUSIVE is labelled with the "explicit" text and INCLUSIVE with "implicit"; any other
      // value leaves just "XML/".
      case EXCLUSIVE: labelText += bundle.getString("EncryptPanel.loadSettings.explicit"); break;
      case INCLUSIVE: labelText += bundle.getString("EncryptPanel.loadSettings.implicit"); break;
    }
    envelopeFormatField.setText(labelText);
    envelopeFormatField.setToolTipText(labelText);
    
    if(settings.getSaveEncryptedToSpecifiedLocation())
    {
      outputDirectoryField.setText(settings.getSaveEncryptedLocation());
      outputDirectoryField.setToolTipText(settings.getSaveEncryptedLocation());
    }
    else
    {
      outputDirectoryField.setText( bundle.getString("EncryptPanel.loadSettings.encryptedFileDirectory") );
      outputDirectoryField.setToolTipText( bundle.getString("EncryptPanel.loadSettings.encryptedFileDirectory"));
      // Caret at 0 shows the start of the text when it is wider than the field.
      outputDirectoryField.setCaretPosition(0);
    }
  }


  // ---------------------------------------
  // Animator
  // ---------------------------------------

  public void timingEvent(float fraction)
  {
     // Fraction runs from 0 to 1 over the animation, so the panel fades from transparent to
     // opaque.
     setAlpha(fraction);
  }
 
  /**
   * Empty callbacks required by TimingTarget; only timingEvent does work.
   */
  public void begin()
  {
  }

  public void end()
  {
  }

  public void repeat()
  {
  }

  // ---------------------------------------
  // Overriden methods
  // ---------------------------------------

  @Override
  public void setVisible(boolean visible)
  {
    // Stops any running fade so start below begins a new cycle.
    animator.stop();

    super.setVisible(visible);
    if (visible)
    {
      loadSettings();
      
      // Starts at alpha 0.1 rather than 0, so the panel is faintly visible from the first frame.
      setAlpha(0.1f);
      animator.setStartDirection(Animator.Direction.FORWARD);
    }
    // Called on both paths; when hiding, the animator runs with whatever direction was last set.
    animator.start();
  }


  // ---------------------------------------
  // Component initialization
  // ---------------------------------------

  private void initHighlighters()
  {
    // Every column is drawn with the file-icon renderer; the widths below assume the model has at
    // least four columns.
    filesTable.setDefaultRenderer(Object.class, new DefaultTableRenderer(new FileIconLabelProvider()));
    filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
    filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
    filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
    filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);
    // Column 2 gets a number comparator so sorting on it is numeric rather than by text.
    filesTable.getColumnExt(2).setComparator(Comparators.getNumberComparator());
    
    filesTable.getSelectionModel().addListSelectionListener(selectionListener);
    
    // Marks rows whose encryption was attempted but failed: pink background, with pink text when
    // selected.
    HighlightPredicate encryptedPredicate = new HighlightPredicate()
    {
      @Override
      public boolean isHighlighted(Component component, ComponentAdapter adapter)
      {
        EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
      	// adapter.row is a view index and must be converted before the model lookup.
      	FileToEncrypt fileToEncrypt = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
        if (fileToEncrypt.isEncrypted() && !fileToEncrypt.isOk())
        {
          return true;
        }
        return false;
      }
    };
    ColorHighlighter encryptedHighlighter = new ColorHighlighter(encryptedPredicate, Color.PINK, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.PINK)
    {
    };

    // Marks the row currently being worked on in orange; encryptFiles sets the processing flag per
    // file and repaints the table around it.
    HighlightPredicate processingPredicate = new HighlightPredicate()
    {
      @Override
      public boolean isHighlighted(Component component, ComponentAdapter adapter)
      {
        EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
      	FileToProcess fileToProcess = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
        if (fileToProcess.isProcessing())
        {
          return true;
        }
        return false;
      }
    };
    ColorHighlighter processingHighlighter = new ColorHighlighter(processingPredicate, Color.ORANGE, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.ORANGE)
    {
    };
    // Highlighters are applied in array order, so the orange processing colour wins over pink when
    // both match.
    filesTable.setHighlighters(new Highlighter[] {encryptedHighlighter, processingHighlighter});

  }
  
  // ---------------------------------------
  // Component operations
  // ---------------------------------------
  
  private void clearDetails()
  {
    // Resets every detail field and hides the file block and signer tree; updateDetails calls it
    // first so values of a previously selected file never linger.
    fileInfoPanel.setVisible(false);
    fileNameField.setText("");
    pathField.setText("");
    envelopeField.setText("");
    cryptogramField.setText("");
    fileDateField.setText("");
    statusField.setText("");
    errorLabel.setVisible(false);
    errorTextArea.setText("");
    
    showFileButton.setEnabled(false);
    showCipherButton.setEnabled(false);
    
    signerInfoPanel.setVisible(false);
    signatureTree.setSignatures(null); 
  }

  private void updateDetails()
  {
    // Shows the selected file's details, choosing one of three states from isEncrypted and isOk:
    // not encrypted, failed (error text shown), or encrypted (envelope and cryptogram names
    // shown).
    FileToEncrypt encrypt = getSelectedFile();

    clearDetails();
    
    if (encrypt != null)
    {
      fileInfoPanel.setVisible(true);
      fileNameField.setText(encrypt.getName());
      fileNameField.setToolTipText(encrypt.getName());
      fileNameField.setCaretPosition(0);
      pathField.setText(encrypt.getPath());
      pathField.setToolTipText(encrypt.getPath());
      pathField.setCaretPosition(0);
      // Last modification time formatted as year-month-day hour:minute:second.
      String dateText = DateFormatUtils.format(encrypt.lastModified(), "yyyy-MM-dd HH:mm:ss");
      fileDateField.setText(dateText);
      fileDateField.setToolTipText(dateText);
      fileDateField.setCaretPosition(0);
      statusField.setText(encrypt.getStatus());
      statusField.setToolTipText(encrypt.getStatus());
      
      showFileButton.setEnabled(true);
      
      // Warunki szyfrowania 
      if (!encrypt.isEncrypted())
      {
	      // nie szyfrowany
        errorLabel.setVisible(false);
      }
      else if (encrypt.isEncrypted() && !encrypt.isOk())
      {
	      // szyfrowanie zakonczone niepowodzeniem
        errorLabel.setVisible(true);
        String errorMessage = encrypt.getErrorMessage();
        errorTextArea.setText(errorMessage);
        errorTextArea.setCaretPosition(0);
      }
      else if (encrypt.isEncrypted() && encrypt.isOk())
      {
	      // plik poprawnie zaszyfrowany
	      
	      // jesli typ szyfrogramu jest zewnetrzny, to przedstawic nazwe szyfrogramu
        if (encrypt.getEnvelopeType().isExternal())
        {
          cryptogramField.setText(encrypt.getCryptogramFile().getName());
          cryptogramField.setToolTipText(encrypt.getCryptogramFile().getName());
        }
        else
        {
          // For an internal envelope the data sits inside the envelope, so there is no cryptogram
          // name to show.
          cryptogramField.setText(null);
          cryptogramField.setToolTipText(null);
        }
        cryptogramField.setCaretPosition(0);
        envelopeField.setText(encrypt.getEnvelopeFile().getName());
        envelopeField.setToolTipText(encrypt.getEnvelopeFile().getName());
        envelopeField.setCaretPosition(0);
        showCipherButton.setEnabled(true);
      }
      
      // wyswietlanie podpisow w pliku
      if (encrypt.getSignatureInfos() != null)
      {
        signerInfoPanel.setVisible(true);
        signatureTree.setSignatures(encrypt.getSignatureInfos());
      }
    }
    
  }
  
  private void updateCounters()
  {
    // Counts every row into exactly one of success, failure or still to encrypt; skipped files
    // have isEncrypted false and count as still to encrypt, e.g. 2 ok, 1 failed and 2 skipped rows
    // show total 5, to encrypt 2, success 2, failed 1.
    int successCount = 0;
    int failedCount = 0;
    int notEncryptedCount = 0;
    List<File> allFiles = ((FileTableModel) filesTable.getModel()).getAllFiles();
    for (File file : allFiles)
    {
    	// The cast assumes the model holds only FileToEncrypt rows.
    	FileToEncrypt encrypt = (FileToEncrypt) file;
      if (encrypt.isEncrypted() && encrypt.isOk())
      {
        successCount++;
      }
      else if (encrypt.isEncrypted() && !encrypt.isOk())
      { 
        failedCount++;
      }
      else if (!encrypt.isEncrypted())
      {  
        notEncryptedCount++;
      }
    }
    
    totalFilesField.setText(""+allFiles.size());
    filesToEncryptField.setText(""+notEncryptedCount);
    successField.setText(""+successCount);
    failedField.setText(""+failedCount);
  }
  
  // ---------------------------------------
  // Files management
  // ---------------------------------------

  public void addFiles(final File... files)
  {
    // Appends files on a SwingWorker one at a time so the progress dialog can name each path; it
    // stops at the first error or when cancellation is requested.
    logger.debug("Dodaje " + files.length + " plików");
    final EncryptTableModel tableModel = (EncryptTableModel) filesTable.getModel();
    
    MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
    progressDialog.setTitle(bundle.getString("EncryptPanel.addFiles.title"));
    final MultiInfoProgressDialog progress = progressDialog;
    final SwingWorker worker = new SwingWorker<Object, Object>()
    {
      boolean processing = false;
      @Override
      protected Object doInBackground() throws Exception
      {
        // The worker starts before startProgress shows the dialog, so it spins here until the
        // dialog is visible before reporting any step.
        while (!progress.isVisible()){ Thread.yield(); }
        for (File file : files)
        {
          if (isCancelRequested())
          { 
            break; 
          }
          try
          {
            processing = true;
      	    progress.nextStep(file.getPath());
      	    logger.info("Dodawanie pliku: " + file.getPath());     
      	    // append takes a list, so each file is wrapped in a one-element list checked to hold
      	    // only File objects.
      	    List<File> list = Collections.checkedList(new ArrayList<File>(), File.class);
      	    list.add(file);
      	    tableModel.append(list);
          }
          catch (Throwable e)
          {
      	    logger.error("Błąd podczas dodawania pliku do zaszyfrowania", e);
      	    // After the first failure the remaining files are not added.
      	    dialogs.showErrorDialog(bundle.getString("EncryptPanel.addFiles.errorWhileAddingFiles"), e);
      	    break;
          }
          finally
          {
      	    processing = false;
          }
        }
        return null;
      }

      @Override
      protected void done()
      {
    	  // In done, counters are refreshed and, if nothing is selected, the first row is
    	  // selected, which triggers updateDetails through the selection listener.
    	  progress.stopProgress();
		  updateCounters();
		  
      if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0)
      {
		  filesTable.setRowSelectionInterval(0, 0);
      }
      }
    };
    worker.execute();
    // The worker is handed to the dialog after execute so the dialog can reach it while it runs.
    progressDialog.setWorker(worker);

    progressDialog.startProgress(bundle.getString("EncryptPanel.addFiles.addingFile:"));
  }

  public void addDirectoryFiles(File directory, final boolean recursive, final FileFilter filter)
  {
    // Adds every file below a directory, optionally recursively, on a worker with the same
    // progress and cancellation handling as addFiles.
    logger.info("Dodawanie plików z katalogu: " + directory);
    final EncryptTableModel tableModel = (EncryptTableModel) filesTable.getModel();
    final File directoryFinal = directory;
    
    MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
    progressDialog.setTitle(bundle.getString("EncryptPanel.addDirectory.title"));
    final MultiInfoProgressDialog progress = progressDialog;
    final SwingWorker worker = new SwingWorker<Object, Object>()
    {
      boolean processing = false;
      @Override
      protected Object doInBackground() throws Exception
      {
    	  while (!progress.isVisible())
    	  {
    		  Thread.yield();
    	  } 
    	  
    	  String[] ss = null;
    	  // An extension filter's list is passed to iterateFiles to narrow the listing, except for
    	  // AcceptAllExceptExtensionFileFilter whose extensions are not an inclusion list; a null
    	  // array makes iterateFiles return all files.
    	  if((filter instanceof ExtensionFileFilter) && !(filter instanceof AcceptAllExceptExtensionFileFilter))
    	  {
    		  ExtensionFileFilter eff = (ExtensionFileFilter)filter;
    		  ss = eff.getExtensions();
    	  }

    	  Iterator<File> iterator = FileUtils.iterateFiles(directoryFinal, ss, recursive);
    	  // Cancellation is checked before each file, so a cancel stops before the next file is
    	  // appended.
    	  while (iterator.hasNext() && !isCancelRequested())
    	  {
    		  try
    		  {
    			  processing = true;
      	    
    			  File file = iterator.next();
    			  // The filter is still applied to each file, covering filters whose rules are not
    			  // just an extension list; continue still runs the finally block.
    			  if (filter != null && !filter.accept(file)) { continue; }

    			  progress.nextStep(file.getPath());
    			  logger.debug("Dodawanie pliku: " + file.getPath());     
    			  final List<File> list = Collections.checkedList(new ArrayList<File>(), File.class);
    			  list.add(file);
    			  tableModel.append(list);
    		  }
    		  catch (Throwable e)
    		  {
    			  logger.error("Błąd podczas dodawania pliku do zaszyfrowania", e);
    			  dialogs.showErrorDialog(bundle.getString("EncryptPanel.addFiles.errorWhileAddingFiles"), e);
    			  break;
    		  }
    		  finally
    		  {
    			  processing = false;
    		  }
    	  }
    	  return null;
      }

      @Override
      protected void done()
      {
    	  progress.stopProgress();
    	  updateCounters();
    	      	  
          if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0)
          {
    		filesTable.setRowSelectionInterval(0, 0);
          }
      }
    };
    worker.execute();
    progressDialog.setWorker(worker);

    progressDialog.startProgress(bundle.getString("EncryptPanel.addDirectory.addingFile:"));
  }
  
  private void encryptFiles(final List<File> files, final boolean signing)
  {
    // An empty list shows an error and starts no worker.
    if (files.size() == 0)
    {
      dialogs.showErrorDialog(bundle.getString("EncryptPanel.encryptFiles.noFileToEncrypt"));
      return;
    }

    // konfigurowanie katalogu docelowego
    if (settings.getSaveEncryptedToSpecifiedLocation())
    {
	    // (w ustawieniach podany jest katalog wyjsciowy)
	    // sprawdzic czy istnieje plik o nazwie takiej jak katalog docelowy
	    String outputPath = settings.getSaveEncryptedLocation();
	    File outputDirectory = new File(outputPath);
	    // A regular file occupying the output directory's name makes the run impossible, so it is
	    // reported before anything is encrypted.
	    if (outputDirectory.exists() && outputDirectory.isFile())
	    {
		    logger.error(bundle.getString("EncryptPanel.encryptFiles.sameOutputDirectoryNameAsExistingFile"));
		    dialogs.showErrorDialog(bundle.getString("EncryptPanel.encryptFiles.sameOutputDirectoryNameAsExistingFile"));
		    return;
	    }
	    // jesli nie istnieje katalog wyjsciowy to utworzyc
	    if (false == outputDirectory.exists())
	    {
		    try
		    {
			    // forceMkdir also creates missing parent directories.
			    FileUtils.forceMkdir(outputDirectory);
		    }
		    catch (IOException ex)
		    {
			    logger.error(bundle.getString("EncryptPanel.encryptFiles.cannotCreateOutputDirectory") + " " +  outputDirectory.getPath(), ex);
			    dialogs.showErrorDialog(bundle.getString("EncryptPanel.encryptFiles.cannotCreateOutputDirectory") + " " + outputDirectory.getPath(), ex);
			    return;
		    }
	    }
    }

    MultiInfoProgressDialog progressDialog = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
    if (signing)
    {
    	progressDialog.setTitle(bundle.getString("EncryptPanel.encryptFiles.signingAndEncrypting..."));
    }
    else
    {  
    	progressDialog.setTitle(bundle.getString("EncryptPanel.encryptFiles.encrypting..."));
    }

    // Overwrite answers and recipients belong to one run, so they are reset here and every run
    // asks afresh.
    overrideAll = false;
    skipAll = false;
    
    recipientCertificates = null;
    
    final MultiInfoProgressDialog progress = progressDialog;
    final SwingWorker worker = new SwingWorker<ResultCounter, Object>()
      {
        // Counts total, success and skipped files during the run; the failed count is derived from
        // them at the end.
        ResultCounter stats = new ResultCounter(); 

        boolean processing = false;
        // Becomes true only once recipients are chosen and the progress is prepared; done uses it
        // to tell an early exit (library, key or recipient failure, cancel) from a run whose
        // statistics should be shown.
        boolean prepared = false;

	@Override
        protected ResultCounter doInBackground() throws Exception
        {
          // Same wait as in addFiles: the dialog is shown by startProgress only after execute
          // returns.
          while (!progress.isVisible()){ Thread.yield(); }
          progress.setStaticMessage(bundle.getString("EncryptPanel.encryptFiles.loadingCertificatesList"));

	  // inicjowanie biblioteki szyfrowania XML
	  try {
		  // Without this xmlEncryptor would be unset and encryptFile could not run, so a failure
		  // here ends the run before any certificate is loaded.
		  initCryptoLibrary();
	  } catch (Exception ex) {
		  logger.error("Bład podczas inicjowania ustawień bibliotek kryptograficznych", ex);
		  progress.finalStep(bundle.getString("Kończenie operacji"));
		  dialogs.showErrorDialog(ex);
		  return null;
	  }
          
          // ladowanie certyfikatow do podpisu
          
          Crypto signingCrypto = null;
          CertificateEntry signCertificate = null;
          PrivateKey signPrivateKey = null;
          if (signing)
          {
          	try
          	{
          		signingCrypto = new Crypto(true, true);
          		// The signing certificate and private key are obtained once and reused for every
          		// file in the run.
          		signCertificate = signingCrypto.getSignCertificate();
          		signPrivateKey = signingCrypto.getPrivateKey(signCertificate);
          	}
          	catch (OperationCancelledException ex) {
          		logger.debug("Operacja anulowana", ex);
          		progress.finalStep(bundle.getString("Kończenie operacji"));
          		dialogs.showOperationCanceledDialog();
          		signingCrypto.logout();
          		return null;
          	} catch (IAIKPkcs11AuthenticationException ex) {
          		// A PKCS#11 authentication failure is logged with the certificate's subject and
          		// serial number.
          		logger.error("Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego powiązanego z certyfikatem " + CertificateInfoUtil.getSubjectAndSerialNumberString(signCertificate.getCertificate()), ex);
          		progress.finalStep(bundle.getString("Kończenie operacji"));
          		dialogs.showErrorDialog(ex);
          		signingCrypto.logout();
          		return null;
          	} catch (UnrecoverableKeyException ex) {
          		logger.error("Wystąpił błąd podczas pobierania klucza prywatnego powiązanego z certyfikatem " + CertificateInfoUtil.getSubjectAndSerialNumberString(signCertificate.getCertificate()), ex);
          		progress.finalStep(bundle.getString("Kończenie operacji"));
          		
          		String message = bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
          		// With token information the exception itself is shown; without it the message
          		// gains a hint to check the card in the reader.
          		if (signCertificate.getTokenInfo() != null) {
          			dialogs.showErrorDialog(message, ex);
          		} else {
          			message += "\n" + bundle.getString("SignPanel.signFiles.checkIsCardInReader");
          			dialogs.showErrorDialog(message);
          		}
          		signingCrypto.logout();
          		return null;
          	} catch (Throwable t) {
          		logger.error("Bład podczas wybierania certyfikatu", t);
          		progress.finalStep(bundle.getString("Kończenie operacji"));
          		dialogs.showErrorDialog(t);
          		if (signingCrypto != null)
          		{
          			signingCrypto.logout();
          		}
          		return null;
          	}
          }
          
          // wybieranie certyfikatow do szyfrowania
          Crypto encryptingCrypto = new Crypto(settings.getLoadCertificatesFromCard().booleanValue(), true);
          try 
          {
                // Cancelling or failing recipient selection logs out of both sessions, so none
                // stays open after an aborted run.
                recipientCertificates = selectRecipients(encryptingCrypto);
	  } catch (OperationCancelledException ex) {
		  logger.debug("Operacja anulowana", ex);
		  progress.finalStep(bundle.getString("Kończenie operacji"));
		  dialogs.showOperationCanceledDialog();
		  if (signingCrypto != null)
		  {
			  signingCrypto.logout();
		  }
		  encryptingCrypto.logout();
		  return null;
	  } catch (Throwable t) {
		  logger.error("Bład podczas wybierania certyfikatu", t);
		  progress.finalStep(bundle.getString("Kończenie operacji"));
		  dialogs.showErrorDialog(t);
		  if (signingCrypto != null)
		  {
			  signingCrypto.logout();
		  }
		  encryptingCrypto.logout();
		  return null;
	  }
	  assert(recipientCertificates != null);

	  // podczas petli szyfrowane sa kolejno pliki 
	  
	  if(signing)
	  {
		  progress.setStaticMessage(bundle.getString("EncryptPanel.encryptFiles.signingAndEncrypting..."));
	  }
	  else
	  {
		  progress.setStaticMessage(bundle.getString("EncryptPanel.encryptFiles.encrypting..."));
	  }
          progress.setWorker(this);
	  // From here on prepared is true, so done will show statistics even if the loop below ends
	  // early.
	  progress.prepare(0, files.size(), false, true);
          prepared = true;

	    try {
      	    // Any exception escaping signFile or encryptFile ends the whole loop, not just the
      	    // current file; the catches below tell a cancellation from an error.
      	    for (File file : files)
	    {
	      if (isCancelRequested())
	      {
	        logger.debug("Operacja anulowana"); 
	    	break;
	      }
		    FileToEncrypt fileToEncrypt = (FileToEncrypt) file;
		    progress.nextStep(fileToEncrypt.getPath());
		    try
		    {
			    processing = true;
			    // The processing flag drives the orange highlighter; finally clears it and
			    // repaints even when the file fails.
			    fileToEncrypt.setProcessing(true);
    			  
			    // czy sa podpisywane pliki?
			    File signatureFile = null;
			    if (signing)
			    {
				    signatureFile = signFile(fileToEncrypt, signCertificate, signPrivateKey, stats);
			    }

			    // jezeli nie podpisywane pliki to od razu szyfruj
			    if (!signing || signatureFile!=null)
			    {
				    encryptFile(fileToEncrypt, signing, signatureFile, stats);
			    }
		    }
		    finally
		    {
			    processing = false;
			    fileToEncrypt.setProcessing(false);
			    filesTable.updateUI();
		    }
	    }
	    }
	    catch (OperationCancelledException ex) {
		  logger.debug("Operacja anulowana", ex);
		  progress.finalStep(bundle.getString("Kończenie operacji"));
		  dialogs.showOperationCanceledDialog();
	    }		    	  
	    catch (Throwable t) {
		  logger.error("Bład podczas szyfrowania pliku", t);
		  progress.finalStep(bundle.getString("Kończenie operacji"));
		  dialogs.showErrorDialog(t);
	    }
	    finally {
		  // Wylogowanie z karty po petli, jakkolwiek sie skonczyla (jak w pozostalych panelach)
		  if (signingCrypto != null)
		  {
			  // Both token sessions are closed however the loop ended.
			  signingCrypto.logout();
		  }
		  encryptingCrypto.logout();
	    }	   

          // Failures are whatever was counted but neither succeeded nor was skipped, e.g. total 4,
          // success 2, skipped 1 gives failed 1; encryptFile increments total before doing any
          // work, so a thrown exception lands here.
          stats.setFailed(stats.getTotal() - stats.getSuccess() - stats.getSkipped());

          // debug
	  if(logger.isDebugEnabled())
	  {
		  logger.debug("Zaszyfrowano pliki:");
		  EncryptTableModel model = (EncryptTableModel) filesTable.getModel(); 

		  List<File> list = model.getAllFiles();
		  for(File f : list)
		  {
			  FileToEncrypt fToEncrypt = (FileToEncrypt) f;
			  if(fToEncrypt.getEnvelopeFile() != null)
			  {
				  logger.debug("Nazwa: " + fToEncrypt.getPath() + 
						  ", plik zaszyfrowany: " + fToEncrypt.getEnvelopeFile().getPath() + ", status: " + fToEncrypt.getStatus());
			  }
		  }
	  }
          progress.finalStep(bundle.getString("Kończenie operacji"));
	  updateDetails();
          return stats;
        }

        @Override
        protected void done()
        {
          try
          {
        	// When the worker returned before preparing, only the progress dialog is closed and no
        	// statistics are shown.
        	if (!prepared)
        	{
        		progress.stopProgress();
        		return;
        	}
        	
            updateDetails();
            filesTable.updateUI();
            updateCounters();
            
            EncryptingStatsDialog dlg = new EncryptingStatsDialog(dialogs.getGlobalParent(), true);
            JFCUtils.centerOnParent(dialogs.getGlobalParent(), dlg);
            progress.stopProgress();
            // The last figure covers files never counted plus skipped ones, e.g. 10 files
            // cancelled after 6 with success 4 and skipped 1 shows 4 ok, 1 failed and 4 + 1 = 5
            // not encrypted.
            dlg.showStatistics(files.size(), stats.getSuccess(), stats.getFailed(),
            ((files.size() - stats.getTotal())  + stats.getSkipped()));
          }
          catch (Exception ex)
          {
              // Errors while finishing are only logged; the user sees no dialog for them.
              EncryptPanel.logger.error("Błąd podczas kończenia procesu szyfrowania plików", ex);
          }
        }
      };
      worker.execute();

    if(signing)
    {
    	// Shows the progress dialog after execute; the worker's spin-wait depends on this order.
    	progressDialog.startProgress(bundle.getString("EncryptPanel.encryptFiles.signingAndEncrypting..."));
    }
    else
    {  
    	progressDialog.startProgress(bundle.getString("EncryptPanel.encryptFiles.encrypting..."));
    }
  }
  
  private File signFile(FileToEncrypt file, CertificateEntry certificateEntry, PrivateKey privateKey, final ResultCounter stats)
  	throws CertificateException, IOException, UniCertificateStoreManagerException, PKIException, OperationCancelledException
  {
  	// tworzenie podpisu
  	UniXAdES xades = UniXAdESFactory.getInstance();
  	// The enveloping XAdES signature is built in memory first; qualified certificates use the
  	// qualified-profile variant.
  	ByteArrayOutputStream out = new ByteArrayOutputStream();

  	// uwzględnienie atrybutów profilu kwalifikowanego
  	if (CertificateUsage.isQualified(certificateEntry.getCertificate())) {
  		xades.signBinaryQualified(file.toURI(), certificateEntry.getCertificate(), privateKey, SignatureType.ENVELOPING, out);
  	} else {
  		xades.signBinary(file.toURI(), certificateEntry.getCertificate(), privateKey, SignatureType.ENVELOPING, out);
  	}
  	// The signature is written next to the source file with the first XAdES extension appended to
  	// its full name.
  	File signatureFile = new File(file.getAbsolutePath() + "." + SignatureUtils.XADES_SIG_EXTS[0]);

  	// sprawdzanie czy plik już istnieje
  	if(signatureFile.exists() && skipAll)
  	{
  		file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
  		file.setEncrypted(false);
  		return null;
  	}
  	if(signatureFile.exists() && !overrideAll)
  	{	
  		// The "all" choices are offered only when the table has more than one row.
  		Overridable.Action action = dialogs.showOverrideFileDialog(signatureFile, filesTable.getRowCount() > 1, true);
  		if (action.equals(Overridable.Action.OVERRIDE_ALL))
  		{
  			overrideAll = true;
  		}
  		else if (action.equals(Overridable.Action.OVERRIDE_ONCE))
  		{
  			// nic nie rób, plik będzie nadpisany
  		}
  		else if (action.equals(Overridable.Action.SKIP_ALL))
  		{
  			skipAll = true;
  			// pomijanie operacji
  			file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
  			file.setEncrypted(false);
  			return null;
  		}
  		else if (action.equals(Overridable.Action.SKIP_ONCE))
  		{
  			// pomijanie operacji
  			file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
  			file.setEncrypted(false);
  			return null;
  		}
  		else 
  		{
  			// Any other answer, such as closing the dialog, cancels the whole run through
  			// OperationCancelledException.
  			throw new OperationCancelledException();
  		}
  	}

  	// podpis zapisywany do pliku tymczasowego
  	FileUtils.writeByteArrayToFile(signatureFile, out.toByteArray());

  	file.setSignatureFile(signatureFile);
  	// The signature details are parsed from the same bytes so updateDetails can show them in the
  	// signature tree.
  	file.setSignatureInfos(xades.getSignatures(new ByteArrayInputStream(out.toByteArray())));

  	return signatureFile;
  }
  
  private Collection<CertificateEntry> selectRecipients(Crypto crypto)
	throws OperationCancelledException, IOException,
	       CertificateException, ConfigurationException
  {
    // Recipients are the encryption certificates from crypto plus, when set in the configuration,
    // the user's own certificate.
    List<CertificateEntry> certs = new ArrayList<CertificateEntry>();
    certs.addAll(crypto.getEncryptCertificates());

    // wymus dodanie certyfikatu uzytkownika do listy certyfikatow odbiorcow
    X509Certificate userCertificate = settings.getUserCertificate();
    if (userCertificate != null)
    {
      boolean containsCheck = false;
      for(CertificateEntry certificateEntry : certs)
      {
    	  // X509Certificate.equals compares encoded forms, so the same certificate loaded twice is
    	  // recognised and not added again.
    	  if(userCertificate.equals((certificateEntry.getCertificate())))
    	  {
    		  containsCheck = true;
    		  break; 
    	  }
      }
      
      if (containsCheck == false)
      {
        boolean isValid = false;
        try
        {
          // checkValidity tests against the current time and throws for expired or not yet valid
          // certificates.
          userCertificate.checkValidity();
          isValid = true;
        }
        catch (CertificateExpiredException e)
        {
          isValid = false;
        }
        catch (CertificateNotYetValidException e)
        {
           isValid = false;
        }
        
        if (isValid == false)
        {
          // An invalid own certificate is not added; instead the user is warned and must pick a
          // replacement, which is appended to the list.
          JOptionPane.showMessageDialog(dialogs.getGlobalParent(), bundle.getString("EncryptPanel.cipherUserCertificate.certificateNotValid.message"), bundle.getString("EncryptPanel.cipherUserCertificate.certificateNotValid.title"), JOptionPane.WARNING_MESSAGE);
          certs.addAll(chooseCertificates(crypto));
          return certs;
        }
      
	    // The entry is built with only the certificate and a null second argument.
	    certs.add(new CertificateEntry(userCertificate, null));
      }
    }

    return certs;
  }
  
  private Collection<CertificateEntry> chooseCertificates(Crypto crypto) throws OperationCancelledException, IOException, CertificateException
  {
    // On Windows the certificate is picked through crypto; on other systems it is loaded from a
    // file chosen in a dialog; both return a one-element list.
    if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS)
    {
	    CertificateEntry certificate = crypto.selectCertificate(false, false);
	    return Arrays.asList( new CertificateEntry[] { certificate });
    }
    else
    {
	    return selectCertificateFromFile();
    }
  }

  private Collection<CertificateEntry> selectCertificateFromFile() throws OperationCancelledException
  {
    SelectCertificateFromFileDialog dialog = new SelectCertificateFromFileDialog(dialogs.getGlobalParent(), true);
    dialog.setLocationRelativeTo(dialog.getParent());
    dialog.setVisible(true);
    // A null entry means the dialog was closed without a choice, which cancels the run.
    CertificateEntry certificate = dialog.getCertificateEntry();
    if (certificate != null)
    {
      return Arrays.asList( new CertificateEntry[] { certificate });
    }
    else
    {
      throw new OperationCancelledException();
    }
  }
  
  private String buildOutputPath(File file, String defaultExtension)
  {
    String outputPath = null;
    Object placeholder = null;

    // Leading dots are stripped so the name always gets exactly one dot before the extension.
    String extension = StringUtils.stripStart(defaultExtension, ".");

    if(settings.getSaveEncryptedToSpecifiedLocation())
    {
      // With an output directory only the file name is kept, e.g. a.pdf with extension ".xyz"
      // becomes outdir/a.pdf.xyz; otherwise the same name is placed beside the source.
      outputPath = FilenameUtils.concat(settings.getSaveEncryptedLocation(), file.getName() + "." + extension);
    }
    else
    {
      outputPath = file.getPath() + "." + extension;
    }

    return outputPath;
  }

  private void encryptFile(FileToEncrypt file, boolean signing, File signatureFile, final ResultCounter stats) throws Throwable
  {
    FileInputStream in = null;
    FileOutputStream out = null;
    File commentedCryptogramFile = null;
    File envelopeFile = null;
    
    // Counted before any work, so a later exception makes this file count as failed in stats.
    stats.incrementTotal();
    try
    {
      // The file starts in a failed-by-default state (encrypted, not ok, no outputs); only the end
      // of the try block marks it ok, so any exception leaves it shown as failed.
      file.setCryptogramFile(null);
      file.setEnvelopeFile(null);
      file.setEncrypted(true);
      file.setStatus(bundle.getString("EncryptPanel.encryption.notEncryption"));
      file.setOk(false);
      file.setRecipientsCertificates(null);

      // konfiguruj plik kopery
      if(false == signing)
      {
	      envelopeFile = new File(buildOutputPath(file, EnvelopeUtils.XML_ENVELOPE_FILE_EXTS[0]));
      }
      else
      {
	      // When signing, the envelope is named after the signature file, so it gets both the
	      // signature and envelope extensions.
	      envelopeFile = new File(buildOutputPath(signatureFile, EnvelopeUtils.XML_ENVELOPE_FILE_EXTS[0]));
      }

      // sprawdzanie czy plik już istnieje
      if(envelopeFile.exists() && skipAll)
      {
	      file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
	      file.setEncrypted(false);
	      stats.incrementSkipped();
	      return;
      }

      if(envelopeFile.exists() && !overrideAll)
      {	
	      logger.info("Plik koperty: " + envelopeFile.getPath() + " istnieje");

	      Overridable.Action action = dialogs.showOverrideEnvelopeDialog(envelopeFile, filesTable.getRowCount() > 1, true);
	      if (action.equals(Overridable.Action.OVERRIDE_ALL))
	      {
		      overrideAll = true;
	      }
	      else if (action.equals(Overridable.Action.OVERRIDE_ONCE))
	      {  
		// nic nie rób, plik będzie nadpisany
	      }
	      else if (action.equals(Overridable.Action.SKIP_ONCE))
	      {
		      file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
		      file.setEncrypted(false);
		      stats.incrementSkipped();
		      return;
	      }
	      else if (action.equals(Overridable.Action.SKIP_ALL))
	      {
		      skipAll = true;
		      stats.incrementSkipped();
		      file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
		      file.setEncrypted(false);
		      return;
	      }
	      else
	      {
		      // Cancelling is counted as skipped before the exception aborts the remaining files.
		      stats.incrementSkipped();
		      throw new OperationCancelledException();
	      }
      }

      // A separate cryptogram file is used for external envelopes and always when signing,
      // whatever the content-type setting.
      if (settings.getEnvelopeContentType().isExternal() || signing)
      {
	      if(false == signing)
	      {
		      commentedCryptogramFile = new File(buildOutputPath(file, EnvelopeUtils.XML_CRYPTOGRAM_FILE_EXTS[0]));
	      }
	      else
	      {
		      commentedCryptogramFile = new File(buildOutputPath(signatureFile, EnvelopeUtils.XML_CRYPTOGRAM_FILE_EXTS[0]));
	      }

	      // sprawdzanie czy plik już istnieje
	      if(commentedCryptogramFile.exists() && skipAll)
	      {
		      file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
		      file.setEncrypted(false);
		      stats.incrementSkipped();
		      return;
	      }

	      if(commentedCryptogramFile.exists() && !overrideAll)
	      {
		      logger.info("Plik szyfrogramu: " + commentedCryptogramFile.getPath() + " istnieje");

		      Overridable.Action action = dialogs.showOverrideFileDialog(commentedCryptogramFile, filesTable.getRowCount() > 1, true);
		      if (action.equals(Overridable.Action.OVERRIDE_ALL))
		      {
			      overrideAll = true;
		      }
		      else if (action.equals(Overridable.Action.OVERRIDE_ONCE))
		      {  
			      // nic nie rób, plik będzie nadpisany
		      }
		      else if (action.equals(Overridable.Action.SKIP_ONCE))
		      {
			      file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
			      file.setEncrypted(false);
			      stats.incrementSkipped();
			      return;
		      }
		      else if (action.equals(Overridable.Action.SKIP_ALL))
		      {
			      skipAll = true;
			      stats.incrementSkipped();
			      file.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
			      file.setEncrypted(false);
			      return;
		      }
		      else
		      {
			      stats.incrementSkipped();
			      throw new OperationCancelledException();
		      }
	      }
      }

      if(false == signing)
      {
      	in = new FileInputStream(file);
      }
      else
      {
      	in = new FileInputStream(signatureFile);
      }

      // openOutputStream may replace the proposed envelope path with one chosen by the user, so
      // envelopeFile is updated to the file actually opened.
      AbstractMap.SimpleEntry<File, FileOutputStream> outputStreamAndFile = openOutputStream(envelopeFile);
      out = outputStreamAndFile.getValue();
      envelopeFile = outputStreamAndFile.getKey();

      logger.info("Szyfrowanie pliku: " + file.getPath());
      // Checked before and after encryption: the file's current SHA1 must equal the hash stored on
      // the FileToEncrypt, so content changed in between fails this file.
      verifyHash(file);

      List<X509Certificate> certs = new ArrayList<X509Certificate>();
      // Recipients come from the run-wide list filled by selectRecipients.
      for (CertificateEntry certificateEntry : recipientCertificates) {
    	  certs.add(certificateEntry.getCertificate());
	  }
      
      logger.debug("Szyfrowanie danych binarnych");		  
      if(false == signing)
      {
	      // Internal envelopes embed the data; external ones write it to the cryptogram URI and
	      // keep only a reference in the envelope.
	      if (settings.getEnvelopeContentType().isInternal()) 
	      {
		      logger.debug("Szyfrowanie wewnetrzne");
		      xmlEncryptor.encryptBinary(in, certs, out);
	      }
	      else 
	      {
		      logger.debug("Szyfrowanie zewnetrzne");
		      xmlEncryptor.encryptBinary(in, certs, commentedCryptogramFile.toURI(), out);
	      }
      }
      else
      {
	     logger.debug("Szyfrowanie zewnetrzne podpisu");
	     xmlEncryptor.encryptBinary(in, certs, commentedCryptogramFile.toURI(), out);
      }
	      
      file.setEnvelopeFile(envelopeFile);
      if (settings.getEnvelopeContentType().isExternal() || signing)
      {
              file.setCryptogramFile(commentedCryptogramFile);
      }
      else
      {
              file.setCryptogramFile(null);
      }
      // Signed runs are always recorded as EXCLUSIVE because the signature was encrypted into a
      // separate cryptogram.
      file.setEnvelopeType(signing ? EnvelopeUtils.EnvelopeType.EXCLUSIVE : settings.getEnvelopeContentType());
      file.setEnvelopeFormat(EnvelopeUtils.EnvelopeFormat.XML);
      // Detects a change of the source file while it was being encrypted.
      verifyHash(file);
      file.setStatus(bundle.getString("EncryptPanel.encryption.encrypted"));
      file.setOk(true);
      file.setRecipientsCertificates(certs);
      stats.incrementSuccess();
    }
    catch (Throwable t)
    {
    	// zamykaj strumienie 
    	IOUtils.closeQuietly(out);
    	
    	// spróbuj usunąć uszkodzony plik koperty
    	try
    	{
    	  // out is only non-null once this call opened the envelope, so an envelope that existed
    	  // before a failure earlier in the method is not deleted.
    	  if (out != null && envelopeFile != null && envelopeFile.exists() && envelopeFile.isFile())
    	  {
    	    file.setEnvelopeFile(null);
    	    FileUtils.forceDelete(envelopeFile);
    	  }
    	}
    	catch (IOException e1)
    	{
    	  logger.error("Nie udało się usunąć pliku niepoprawnie zaszyfrowanego", e1);
    	}
    	
	file.setErrorMessage(FaultUtils.getFaultString(t));
    	// The error text is stored for the details pane and the exception is rethrown to stop the
    	// run in encryptFiles.
    	throw t;
    }
    finally
    {
    	// zamykanie strumieni
	IOUtils.closeQuietly(in);
    	IOUtils.closeQuietly(out);
	
    	// czyszczenie plików tymczasowych
    	if (signatureFile != null && signatureFile.exists() && signatureFile.isFile())
    	{
    		file.setSignatureFile(null);
    		FileUtils.forceDelete(signatureFile);
    	}
    }
  }
  
  private void verifyHash(FileToEncrypt file) throws Exception
  {
    logger.info("Weryfikowanie poprawności skrótu w pliku: " + file);
    FileInputStream in = new FileInputStream(file);
    try
    {
    // SHA1 is computed over the whole file as currently on disk and compared byte for byte with
    // the stored hash.
    byte[] hash = Digest.digest(in, "SHA1");
    if (logger.isDebugEnabled())
    {
      logger.debug("Skrót SHA1 z szyfrowanego pliku: " + HexUtil.bytesToHex(file.getSha1Hash()));
      logger.debug("Skrót SHA1 z aktualnej zawartości pliku: " + HexUtil.bytesToHex(hash));
    }
    
    if (false == Arrays.equals(hash, file.getSha1Hash()))
    {
         throw new Exception(bundle.getString("EncryptPanel.verifyEncryptedFileHash.exceptionMessage"));
    }
    }
    finally
    {
    IOUtils.closeQuietly(in);
    }
  }
  
  private AbstractMap.SimpleEntry<File, FileOutputStream> openOutputStream(File proposedFile) throws IOException, OperationCancelledException
  {
    FileOutputStream out = null;
    File file = null;
    
    try
    {
      // FileNotFoundException here covers both paths that cannot be created and ones that cannot
      // be opened for writing.
      out = new FileOutputStream(proposedFile);
      file = proposedFile;
    }
    catch (FileNotFoundException e)
    {
      logger.error("Nie udało się otworzyć pliku podpisu do zapisu", e);
      dialogs.showErrorDialog(bundle.getString("EncryptPanel.cannotOpenSelectedFileChooseAnother"), e);
      // The user picks another location; cancelling throws OperationCancelledException, otherwise
      // the chosen file is tried recursively, so this repeats until a file opens or the user gives
      // up.
      file = dialogs.showSaveAsDialog(bundle.getString("EncryptPanel.createFileOutputStream.saveEncryptedIn"), proposedFile.getPath(), new EnvelopeFileFilter());
      if (file == null)
      {
        throw new OperationCancelledException();
      }
      else
      {
        return openOutputStream(file);
      }
    }

    // Returns the file actually opened together with its stream.
    return new AbstractMap.SimpleEntry<File, FileOutputStream>(file, out);
  }
  
  // ---------------------------------------
  // Library initialization
  // ---------------------------------------

  private void initCryptoLibrary()
  {
    // Each run takes a fresh instance from the factory before any file is encrypted.
    xmlEncryptor = UniXMLEncFactory.getInstance();
  }
  
  // ---------------------------------------
  // Private methods
  // ---------------------------------------

  private FileToEncrypt getSelectedFile() 
  {
      EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
      // getSelectedRow gives the lead selected view row, or -1 when nothing is selected.
      final int tmpRow = filesTable.getSelectedRow();
      if (tmpRow == -1)
      {
        return null;
      }
      int row = filesTable.convertRowIndexToModel(tmpRow);
      FileToEncrypt file = null;
      if (filesTable.getRowCount() > 0 && row != -1)
      {
    	file = tm.getFile(row);
      }
      else if (filesTable.getRowCount() > 0)
      {
    	file = tm.getFile(0);
      }
      
      return file;
  }

  protected void focusFilesTable()
  {
    // Focus goes back to the table so Delete, Home and End act on it right away.
    filesTable.requestFocusInWindow();
  }

	protected JButton createEncryptButton()
	{
		// With signing enabled the encrypt button becomes a drop-down whose menu offers plain
		// encryption and encrypt-and-sign; otherwise it is an ordinary button configured later in
		// initComponents.
		if (Config.isSignWithEncryptionEnabled())
		{
			JPopupMenu menu = new JPopupMenu(bundle.getString("EncryptPanel.encryptButton.text"));
			menu.add(new JMenuItem(new AbstractAction(bundle.getString("EncryptPanel.encryptButton.text")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Clicking the button fires the ActionListener added in initComponents, so
					// this entry takes the same path as a direct click on the button.
					EncryptPanel.this.encryptButton.doClick();
				}
			}));
			menu.add(new JMenuItem(new AbstractAction(bundle.getString("EncryptPanel.initPopupMenu.encryptAndSign")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					SmartSign.runTask(new Callback() {
						@Override
						public void execute() {
							List<File> files = FileTableUtils.getFilesFromTable(filesTable);
							// Encrypt-and-sign always takes every file in the table.
							encryptFiles(files, true);
						}
					});
				}
			}));
			JButton button = DropDownButtonFactory.createDropDownButton(new EmptyIcon(), menu);
			button.setText(bundle.getString("EncryptPanel.encryptButton.text"));
			button.setHorizontalTextPosition(SwingConstants.LEFT);
			button.setHorizontalAlignment(SwingConstants.RIGHT);
			String text = button.getText();
			if (StringUtils.isNotBlank(text)) {
				int hgap = 4;
				Font font = button.getFont();
			    Graphics g = button.getGraphics();
			    FontMetrics fmetrics = button.getFontMetrics(font);
				// The icon-text gap centres the text in the 120 px width: w is text width plus
				// insets plus icon width plus 1, and half the remainder becomes the gap, e.g. w =
				// 95 gives m = 25 and a gap of 12.
				int w = ((int) fmetrics.getStringBounds(text, g).getWidth());
				w += button.getInsets().left + button.getInsets().right;
				w += button.getIcon().getIconWidth();
				w += 1;
				// 120 to preferowana szerokosc przycisku szyfrowania
				int m = 120 - w;
				button.setIconTextGap(m / 2);
			}
			return button;
		} else {
			return new JButton();
		}
	}
  
  private JButton addDirectoryButton;
  private JButton addFileButton;
  private JPanel cipherDetailsPanel;
  private JTextField outputDirectoryField;
  private JTextField cryptogramField;
  private JLabel cryptogramLabel;
  private JPanel definedSettingsPanel;
  private JButton deleteFileButton;
  /**
   * May be a drop-down button, see createEncryptButton.
   */
  private JButton encryptButton;
  private JPanel contentPanel;
  /**
   * Built once by buildPopupMenu and shared by the scroll pane and the table.
   */
  private JPopupMenu popupMenu;
  private JLabel encryptionStatusLabel;
  private JTextField statusField;
  private JTextField envelopeField;
  private JTextField envelopeFormatField;
  private JLabel envelopeLabel;
  private JLabel errorLabel;
  private JTextArea errorTextArea;
  private JTextField failedField;
  private JLabel failedLabel;
  private JLabel fileDateLabel;
  private JTextField fileDateField;
  private JLabel fileNameLabel;
  private JTextField fileNameField;
  /**
   * Its model is always an EncryptTableModel; every access in this class casts to it.
   */
  private JXTable filesTable;
  private JScrollPane filesScrollPane;
  private JTextField filesToEncryptField;
  private JLabel filesToEncryptLabel;
  private JPanel infoPanel;
  private JPanel detailsPanel;
  private JPanel spacerPanel;
  private JScrollPane errorScrollPane;
  private JScrollPane detailsScrollPane;
  private JXPanel toolBar;
  private JPanel buttonsPanel;
  private JPanel errorPanel;
  private JPanel fileInfoPanel;
  private JLabel pathLabel;
  private JTextField pathField;
  private JButton removeAllButton;
  private JButton showCipherButton;
  private JButton showFileButton;
  private SignatureTree signatureTree;
  private JPanel signerInfoPanel;
  private JLabel signerInfoLabel;
  private JSplitPane splitPane;
  private JTextField successField;
  private JLabel successLabel;
  private JTextField totalFilesField;
  private JLabel totalFilesLabel;
  private BindingGroup bindingGroup;

}
