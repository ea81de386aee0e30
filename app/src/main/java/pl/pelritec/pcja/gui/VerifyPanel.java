/*
 * Swing panel where the user collects signature files, verifies them in the background and
 * inspects the details of one selected file. Files enter a VerifyTableModel through the add
 * buttons, the popup menu or drag and drop. Each file is appended by a progress-dialog worker.
 * Selecting a row runs updateSignatureDetails, which resets the right-hand form and then fills it
 * from the XAdES, ETSI or PDF parser that matches the file's signature format. Verification walks
 * the chosen files on a worker, sharing one Crypto instance, and afterwards refreshes the counters
 * and the details. Row colours come from highlighters that read each FileToVerify's ready,
 * processing and verified flags, so those flags are the state that the table, the counters and the
 * verification loop all share.
 */
package pl.pelritec.pcja.gui;

import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BindingGroup;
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

import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.gui.components.VerifyStatsDialog;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.SignedDataReferenceSelectionDialog;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.keys.codec.FileNameResolver;
import pl.pelritec.render.FileIconLabelProvider;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToVerify;
import pl.pelritec.swing.table.SingleVerificationStatus;
import pl.pelritec.swing.table.VerifyTableModel;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Besides being the verification screen, the panel acts as the TimingTarget of its own Animator,
 * which fades it in whenever it is shown. As a SettingsStore it reloads the displayed verification
 * options from UserConfiguration on construction and on every show.
 */
public class VerifyPanel extends JXPanel implements TimingTarget, SettingsStore
{
	private static final long serialVersionUID = -8235260543779552823L;
	
	/**
	 * Logger for the panel; its messages use fixed literals, while user-facing dialogs take their
	 * texts from BUNDLE.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(VerifyPanel.class);

	/**
	 * Shared resource bundle that supplies every label, tooltip and error text shown by the static
	 * and instance code of this panel; a key absent from it throws MissingResourceException at the
	 * call site.
	 */
	private static ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	
	/**
	 * Application-wide dialog helper, taken from Dialogs.getInstance(); it also provides the
	 * global parent window that the progress, message and statistics dialogs are attached to.
	 */
	private final Dialogs dialogs;

	/**
	 * Fade-in animator, assigned near the end of the constructor; until then the final field reads
	 * as null, which setVisible guards against.
	 */
	private final Animator animator;

	/**
	 * Verification options read from UserConfiguration; if reading the configuration throws, the
	 * error is only logged and the field is left unassigned.
	 */
	private UserConfiguration settings;
	
	/**
	 * Crypto instance created anew at the start of each verification run inside the worker and
	 * logged out after every file; it is shared through this field rather than passed to
	 * SignatureVerifier.
	 */
	private Crypto crypto;

	/**
	 * Callback given to the SignatureTree; it maps the tree's current selection to at most one
	 * signature whose date is shown.
	 */
	private final SignatureTree.SignatureSelectionCallback signatureSelectionCallback = new SignatureTree.SignatureSelectionCallback()
	{
		public void handle(List<SignatureInfo> selectedSignatures)
		{
			SignatureInfo selectedSignature = null;
			
			// Only a single selected signature is displayed; an empty or multiple selection passes
			// null, which clears the date field through showSignDate.
			if(selectedSignatures.size() == 1)
			{
				selectedSignature = selectedSignatures.get(0);
			}
			
			refreshSignature(selectedSignature);
		}
		
	};	
	
	/**
	 * Table selection listener that rebuilds the details form for the newly selected row.
	 */
	private final ListSelectionListener selectionListener = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Events are handled only when they come from the table's row selection model and row
			// selection is enabled, so column-selection changes do not trigger a reload.
			if (e.getSource() == filesTable.getSelectionModel() && filesTable.getRowSelectionAllowed())
			{
				LOG.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());

				// The wait cursor covers the parsing done by updateSignatureDetails; the finally
				// block restores the inherited cursor even when that parsing throws.
				try
				{
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					updateSignatureDetails();
				}finally
				{
					setCursor(null);
				}
			}
		}
	};

    /**
     * Builds the panel in a fixed order: components first, because initTable configures the
     * columns of the table they create; loadSettings then writes into qualifiedField and
     * signFormatLabel; the animator is created last and resetView blanks the sample texts set
     * during layout.
     */
    public VerifyPanel()
    {
    	dialogs = Dialogs.getInstance();
    	
        try
        {
        	settings = UserConfiguration.getInstance();
        }catch(ConfigurationException ex)
        {
        	LOG.error(BUNDLE.getString("SmartSign.readConfigErrorMessage"), ex);
        }
    	
        initComponents();

        initTable();

        loadSettings();
        
        animator = new Animator(500, this);

        resetView();
    }
	
	/**
	 * Returns the details form to its empty state: the grid is hidden, every text field and
	 * tooltip is cleared, the date and signed-file rows show their empty forms and the three
	 * action buttons are disabled. updateSignatureDetails calls it before filling, so no value
	 * from a previously selected file survives.
	 */
	private void resetView()
	{
		signInfoGrid.setVisible(false);
		fileNameField.setText(null);
		fileNameField.setToolTipText(null);
		errorMessageArea.setText(null);
		errorMessageArea.setToolTipText(null);
		// The casts select the overloads taking SignatureInfo and File; null makes showSignDate
		// clear the date and makes showSignedFilePath show the red "information unavailable" text.
		showSignDate((SignatureInfo)null);
		showSignedFilePath((File)null);
		showSignatureButton.setEnabled(false);
		signTypeField.setText(null);
		signTypeField.setToolTipText(null);

		selectSignedDocumentButton.setEnabled(false);
		showDocumentButton.setEnabled(false);
		
		// Clearing the tree also clears the list that onShowDocumentAction and
		// onShowSignatureAction read signatures from.
		signatureTree.setSignatures(null);
	}

    /**
     * Fills the form for an ETSI (CAdES-style) signature file: the parser reads all signatures
     * from the file, the tree shows them with the first selected, and the content type decides the
     * type text and signed-file row. Any exception is logged only, so the form may stay partly
     * filled; the stream is closed in every case.
     */
    private void fillEtsiSignInfo(FileToVerify fileToVerify)
    {
        FileInputStream is = null;
    	try
    	{
    		UniETSI etsi = UniETSIFactory.getInstance();
    		is = new FileInputStream(fileToVerify);
    		
			List<SignatureInfo> sigatureList = etsi.getSignatures(is);
        	signatureTree.setSignatures(sigatureList);
        	signatureTree.selectFirstSignature();

        	// Content types other than EXPLICIT and IMPLICIT fall to the default branch and leave
        	// the type and signed-file fields as resetView left them.
        	SignatureUtils.SignType signType = fileToVerify.getSignatureContentType();
        	switch (signType)
			{
				case EXPLICIT:
					signTypeField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoEtsi.ETSI.expicit"));
			        signTypeField.setToolTipText(signTypeField.getText());
			        // With no signed document chosen yet for a detached signature,
			        // showSignedFilePath(null) marks the row in red so the user knows to pick the
			        // document.
			        if(fileToVerify.getSignedDocumentFile() != null)
			        {
			        	showSignedFilePath(fileToVerify.getSignedDocumentFile());
			        }else
			        {
			        	showSignedFilePath((File)null);
			        }
					break;
				case IMPLICIT:
					signTypeField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoEtsi.ETSI.implicit"));
			        signTypeField.setToolTipText(signTypeField.getText());
			        // Implicit signatures carry the content inside the file, so the signed-file
			        // row gets a plain informational text in the normal label colour and plain
			        // font.
			        signedFileField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
			        signedFileField.setFont(signedFileField.getFont().deriveFont(Font.PLAIN));
			        signedFileField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoEtsi.fileIsInSign"));
			        signedFileField.setToolTipText(signedFileField.getText());
					signedFileField.setCaretPosition(0);
					break;
				default:
					break;
			}

			
    	}catch (Exception ex)
		{
    		LOG.error("B\u0142\u0105d podczas wype\u0142niania informacji o podpisie ESTI", ex);
		}finally
		{
			IOUtils.closeQuietly(is);
		}
    }
	
	 /**
	  * XAdES counterpart of fillEtsiSignInfo: the signatures go into the tree and one of four
	  * branches chooses the type text and signed-file row by content type. ENVELOPING shows that
	  * the content is inside the signature, ENVELOPED shows the signature file's own name,
	  * DETACHED shows the chosen document path, and any other type is presented as a multi-file
	  * signature.
	  */
	 private void fillXadesSignInfo(FileToVerify file)
    {
    	FileInputStream is = null;
    	
    	try
    	{
    		UniXAdES xades = UniXAdESFactory.getInstance();
    		is = new FileInputStream(file);
            List<SignatureInfo> sigatureList = xades.getSignatures(is);
            signatureTree.setSignatures(sigatureList);
            signatureTree.selectFirstSignature();
            // A null content type makes these equals calls throw NullPointerException, which the
            // catch below logs, leaving the tree filled but the type fields empty.
            if(file.getSignatureContentType().equals(SignatureUtils.SignType.ENVELOPING))
            {
            	signTypeField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoXades.XAdES.implicit"));
                signTypeField.setToolTipText(signTypeField.getText());
                signedFileField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
                signedFileField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoXades.fileIsInSign"));
                signedFileField.setToolTipText(signedFileField.getText());
				signedFileField.setCaretPosition(0);
				signedFileField.setFont(signedFileField.getFont().deriveFont(Font.PLAIN));
            }else if(file.getSignatureContentType().equals(SignatureUtils.SignType.ENVELOPED))
            {
            	signTypeField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoXades.XAdES.enveloped"));
            	signTypeField.setToolTipText(signTypeField.getText());
            	signedFileField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
            	signedFileField.setText(file.getName());
            	signedFileField.setToolTipText(signedFileField.getText());
				signedFileField.setCaretPosition(0);
				signedFileField.setFont(signedFileField.getFont().deriveFont(Font.PLAIN));
            }else if (file.getSignatureContentType().equals(SignatureUtils.SignType.DETACHED))
            {
            	signTypeField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoXades.XAdES.expicit"));
            	signTypeField.setToolTipText(signTypeField.getText());
            	showSignedFilePath(file.getSignedDocumentFile());
            	signedFileField.setCaretPosition(0);
			}else
			{
				signTypeField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoXades.signTypeTextField.xadesManyFiles"));
				signTypeField.setToolTipText(signTypeField.getText());
				// A File built from the bundle text is passed so that showSignedFilePath prints
				// that text in the normal style, since it displays getPath() of any non-blank
				// File.
				showSignedFilePath(new File(BUNDLE.getString("VerifyPanel.fillSignInfoXades.signedDocumentFile")));
				signedFileField.setCaretPosition(0);
			}
            
    	}catch (Exception ex)
    	{
    		LOG.error("B\u0142\u0105d podczas wype\u0142niania informacji o podpisie XAdES", ex);
    	}finally
    	{
    		IOUtils.closeQuietly(is);
    	}
    }

	/**
	 * Returns false at the first file whose isReadyToProcess() is false and true when every file
	 * is ready, including for an empty list. Each element is cast to FileToVerify, so the list
	 * must hold only table entries.
	 */
	private boolean allFilesReady(List<File> files)
	{
		Iterator<File> it = files.iterator();
		
		while (it.hasNext())
		{
			FileToVerify fileToVerify = (FileToVerify) it.next();
			if (!fileToVerify.isReadyToProcess())
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Lets the user pick the document that a detached signature refers to and stores it on the
	 * selected FileToVerify. When the file does not allow changing the document type, the chooser
	 * is limited to that extension and the choice is checked again afterwards.
	 */
	private void selectSignedDocument()
	{
		FileToVerify fileToVerify = getSelectedFile();
		File selectedFile = null;

		if (!fileToVerify.isAllowChangeSignedDocumentType())
		{
			// The filter uses the upper-cased signed document type as its only extension with an
			// empty description; for type "pdf" the chooser filters on "PDF".
			selectedFile = dialogs.showSelectSignedFileDialog(fileToVerify, new FileFilter[] { new ExtensionFileFilter("", new String[]
			{ fileToVerify.getSignedDocumentType().toUpperCase() }) });
		}else
		{
			selectedFile = dialogs.showSelectSignedFileDialog(fileToVerify);
		}

		if (selectedFile != null)
		{
			String allowedType = fileToVerify.getSignedDocumentType();
			String selectedType = FilenameUtils.getExtension(selectedFile.getName());
			// Extensions are compared ignoring case: with allowed type "pdf", choosing "umowa.PDF"
			// is accepted, while "umowa.docx" produces the error text formatted with "PDF".
			// Closing the chooser returns null, and nothing changes.
			if (fileToVerify.isAllowChangeSignedDocumentType() || allowedType.equalsIgnoreCase(selectedType))
			{
				fileToVerify.setSignedDocumentFile(selectedFile);
				showSignedFilePath(selectedFile);
			}else
			{
				String message = String.format(BUNDLE.getString("VerifyPanel.wrongFileContentTypeError"), allowedType.toUpperCase());
				LOG.error(message);
				dialogs.showErrorDialog(message);
			}
		}
	}

	
	/**
	 * Shows a signed-document path in the normal label style, or the "information unavailable"
	 * text in red bold when the file is null or its path is blank. A File whose path is only
	 * spaces trims to "" and takes the red branch.
	 */
	private void showSignedFilePath(File file)
	{
		if(file != null && !file.getPath().trim().equals(""))
        {
            signedFileField.setText(file.getPath());
    		signedFileField.setToolTipText(signedFileField.getText());
            signedFileField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
			signedFileField.setFont(signedFileField.getFont().deriveFont(Font.PLAIN));
        }else
        {
            signedFileField.setText(BUNDLE.getString("VerifyPanel.setSignedDocument.informationUnavailable"));
    		signedFileField.setToolTipText(signedFileField.getText());
            signedFileField.setForeground(Color.RED);
			signedFileField.setFont(signedFileField.getFont().deriveFont(Font.BOLD));
        }
		
        // Moving the caret to 0 keeps the start of a long path visible in the narrow field;
        // updateUI re-applies the look and feel so the changed font and colour are repainted.
        signedFileField.setCaretPosition(0);
        signedFileField.updateUI();
	}
    
    /**
     * Configures renderer, column widths, sorting and row colours of the files table; it relies on
     * the VerifyTableModel having at least four columns, since columns 0 to 3 are addressed
     * directly.
     */
    private void initTable()
    {
        filesTable.setDefaultRenderer(Object.class, new DefaultTableRenderer(new FileIconLabelProvider()));
        filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);

        filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
        filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);
        // Column 2 gets a numeric comparator so that sorting by it orders values by number rather
        // than by text.
        filesTable.getColumnExt(2).setComparator(Comparators.getNumberComparator());
        filesTable.getSelectionModel().addListSelectionListener(selectionListener);

        // Row predicates receive view row indices from the adapter; each converts to the model
        // index first, because sorting makes the two orders differ.
        HighlightPredicate notReadyPredicate = new HighlightPredicate()
        {
            public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
            {
                VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
                FileToVerify fileToVerify = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));

                if (fileToVerify.isReadyToProcess())
                {
                    return false;
                }
                return true;
            }
        };

        // ColorHighlighter takes background, foreground, selected background and selected
        // foreground in that order, so a selected not-ready row keeps the selection background
        // with light gray text.
        ColorHighlighter notReadyHighlighter = new ColorHighlighter(notReadyPredicate, Color.LIGHT_GRAY, UIManager.getDefaults().getColor("Table.foreground"), 
        		UIManager.getDefaults().getColor("Table.selectionBackground"),
        		Color.LIGHT_GRAY)
        {
        };

        HighlightPredicate errorPredicate = new HighlightPredicate()
        {
            public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
            {
                VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
                FileToVerify fileToVerify = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));

                // Pink marks only files that were verified and failed; unverified files are never
                // coloured by this predicate, whatever isOk() returns.
                if (fileToVerify.isVerified() && !fileToVerify.isOk())
                {
                    return true;
                }

                return false;
            }
        };

        ColorHighlighter errorHighlighter = new ColorHighlighter(errorPredicate, Color.PINK, UIManager.getDefaults().getColor("Table.foreground"), 
        		UIManager.getDefaults().getColor("Table.selectionBackground"),
        		Color.PINK)
        {
        };

        HighlightPredicate processingPredicate = new HighlightPredicate()
        {
            public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
            {
                VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
                FileToVerify fileToVerify = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));

                if (fileToVerify.isProcessing())
                {
                    return true;
                }

                return false;
            }
        };

        ColorHighlighter processingHighlighter = new ColorHighlighter(processingPredicate, Color.ORANGE, UIManager.getDefaults().getColor("Table.foreground"), 
        		UIManager.getDefaults().getColor("Table.selectionBackground"),
        		Color.ORANGE)
        {
        };

        // Highlighters run in array order, and a later match paints over an earlier one, so a row
        // being processed shows orange even when it is also not ready or failed.
        filesTable.setHighlighters(new Highlighter[]
        { notReadyHighlighter, errorHighlighter, processingHighlighter });

    }

    /**
     * Creates and lays out every component of the panel, wires the buttons, table listeners and
     * drop target, and binds each button's tooltip to its text. The binding group is bound as the
     * very last step so that all bindings added above become active together.
     */
    private void initComponents()
	{// GEN-BEGIN:initComponents
		java.awt.GridBagConstraints gridBagConstraints;

		bindingGroup = new BindingGroup();

		popupMenu = new JPopupMenu();

		mainPanel = new JPanel();
		splitPane = new JSplitPane();
		
		// The custom UI gives the split pane a divider whose setBorder does nothing, so the
		// divider is drawn without any border.
		splitPane.setUI(new BasicSplitPaneUI() {

	        public BasicSplitPaneDivider createDefaultDivider() {
	            return new BasicSplitPaneDivider(this) {

	                public void setBorder( Border b ) {}

	            };
	        }

	    });
		
		
		filesScroll = new JScrollPane();
		filesTable = new JXTable()
		{
			// Builds a multi-line tooltip for the row under the pointer, one "column: value" line
			// per visible column plus the file path. For a row with columns Name and Size the text
			// is "Name: a.xml", "Size: 3" and the path line, each ended by a newline. Outside the
			// rows the method returns null and no tooltip appears.
			public String getToolTipText(MouseEvent event)
			{
				String text = null;

				int tmpRow = rowAtPoint(event.getPoint());
				int rows = getRowCount();
				if (tmpRow > -1 && tmpRow < rows)
				{
					text = "";
					int cols = getColumnCount();
					for (int i = 0; i < cols; i++)
					{
						text += getColumnName(i) + ": " + getValueAt(tmpRow, i);
						text += "\n";
					}
					
					// Values come from the view row, while the path needs the FileToVerify, so the
					// row index is converted to the model before the lookup.
					VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
					int row = filesTable.convertRowIndexToModel(tmpRow);
					FileToVerify file = tm.getFile(row);

					text += BUNDLE.getString("VerifyPanel.filesTable.rowToolTip.path") + ": " + file.getPath() + "\n";
				}
				return text;
			}

			// MultilineToolTip is used so the newline-separated text above is shown as separate
			// lines.
			public JToolTip createToolTip() {
				MultilineToolTip tip = new MultilineToolTip();
				tip.setComponent(this);
				return tip;
			}
		};
		
		// Dropped items are handled one at a time: each regular file triggers its own addFiles
		// call and progress dialog, while a directory makes the drop be rejected.
		filesTable.setDropTarget(new AbstractFileDropTarget(filesTable, new FileFilter[0]) {

			@Override
			public void processFile(DropTargetDropEvent dtde, File file) {
				if(file.isFile())
				{
					addFiles(file);
				}else
				{
					dtde.rejectDrop();
				}
			}
			
		});
		
		rightScroll = new JScrollPane();
		rightContentPanel = new JPanel();
		definedSettingsPanel = new JPanel();
		qualifiedLabel = new JLabel();
		qualifiedField = new JTextField();
		signVerifyTypeLabel = new JLabel();
		signFormatLabel = new JLabel();
		signInfoPanel = new JPanel();
		signInfoGrid = new JPanel();
		signDateLabel = new JLabel();
		selectSignedDocumentButton = new JButton();
		signTypeLabel = new JLabel();
		signedFileLabel = new JLabel();
		signDateField = new JTextField();
		signerLabel = new JLabel();
		signTypeField = new JTextField();
		signedDocumentButtonsPanel = new JPanel();
		showDocumentButton = new JButton();
		showSignatureButton = new JButton();
		fileNameLabel = new JLabel();
		fileNameField = new JTextField();
		errorPanel = new JPanel();
		errorScroll = new JScrollPane();
		// The error area also uses a multi-line tooltip, since the status tooltips set in
		// updateSignatureDetails can be long.
		errorMessageArea = new JTextArea()
		{
			public JToolTip createToolTip() {
				MultilineToolTip tip = new MultilineToolTip();
				tip.setComponent(this);
				return tip;
			}
		};

		errorLabel = new JLabel();
		// The tree is created with no signatures and with the callback that keeps the date row in
		// step with its selection.
		signatureTree = new SignatureTree(null, signatureSelectionCallback);
		
		signedFileField = new JTextField();
		informationPanel = new JPanel();
		filesToVerifyLabel = new JLabel();
		successLabel = new JLabel();
		failedLabel = new JLabel();
		totalLabel = new JLabel();
		totalField = new JTextField();
		toVerifyField = new JTextField();
		successField = new JTextField();
		failedField = new JTextField();
		buttonBar = new JXPanel();
		addFileButton = new JButton();
		addDirectoryButton = new JButton();
		deleteFileButton = new JButton();
		removeAllButton = new JButton();
		verifyButton = new JButton();
		spacerPanel = new JPanel();

		setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());

		setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		setMaximumSize(new java.awt.Dimension(1000, 32767));
		setMinimumSize(new java.awt.Dimension(780, 580));
		setName("VerifyPanel"); // NOI18N
		setPreferredSize(new java.awt.Dimension(780, 580));
		// The panel itself is a two-row GridBag: the split pane with table and details on row 0
		// and the button bar on row 1.
		setLayout(new GridBagLayout());

		mainPanel.setLayout(new BorderLayout());

		splitPane.setBorder(null);
		splitPane.setDividerLocation(0.8d);
		splitPane.setDividerSize(10);
		// A resize weight of 0.9 gives nine tenths of any extra width to the file list and one
		// tenth to the details side.
		splitPane.setResizeWeight(0.9d);
		splitPane.setContinuousLayout(true);

		// The popup menu is attached to the scroll pane and the table inherits it, so
		// right-clicking empty space below the rows opens the same menu.
		filesScroll.setComponentPopupMenu(createPopupMenu());
		filesScroll.setPreferredSize(new java.awt.Dimension(200, 150));

		filesTable.setModel(new VerifyTableModel());
		filesTable.setColumnMargin(0);
		filesTable.setInheritsPopupMenu(true);
		filesTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
		filesTable.setName("filesToVerifyTable"); // NOI18N
		filesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(0, 150));
		filesTable.setShowHorizontalLines(false);
		filesTable.setShowVerticalLines(false);
		// Mouse presses go to onMousePressed, which moves the selection to the right-clicked row
		// before the popup acts on it.
		filesTable.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent evt)
			{
				onMousePressed(evt);
			}
		});
        // Key presses handle Tab and key releases handle Delete, Home and End, so these keys act
        // on the file list rather than on table cells.
        filesTable.addKeyListener(new KeyAdapter()
        {
        	public void keyPressed(KeyEvent evt)
            {
            	onKeyPressed(evt);
            }
			public void keyReleased(KeyEvent evt)
		  	{
			  onKeyReleased(evt);
			}
		});

		filesScroll.setViewportView(filesTable);
		
	    ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		
		filesTable.getAccessibleContext().setAccessibleName(bundle.getString("VerifyPanel.filesTable.AccessibleContext.accessibleName")); // NOI18N
		filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("VerifyPanel.filesTable.AccessibleContext.accessibleDescription")); // NOI18N

		splitPane.setLeftComponent(filesScroll);

		rightScroll.setBorder(null);
		// The details side keeps a minimum and preferred width of 350 pixels, which limits how far
		// the divider can move right.
		rightScroll.setMinimumSize(new java.awt.Dimension(350, 0));
		rightScroll.setPreferredSize(new java.awt.Dimension(350, 0));
		rightScroll.getVerticalScrollBar().setUnitIncrement(10);
		rightScroll.getHorizontalScrollBar().setUnitIncrement(10);

		rightContentPanel.setMinimumSize(new java.awt.Dimension(350, 0));
		rightContentPanel.setPreferredSize(new java.awt.Dimension(350, 0));
		rightContentPanel.setLayout(new GridBagLayout());

		// The first box shows the verification settings in force; its two value fields are filled
		// by loadSettings.
		definedSettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("VerifyPanel.definedVerificationSettingsPanel.border.title"))); // NOI18N
		definedSettingsPanel.setLayout(new GridBagLayout());

		qualifiedLabel.setFont(qualifiedLabel.getFont().deriveFont(qualifiedLabel.getFont().getStyle() | Font.BOLD));
		qualifiedLabel.setLabelFor(qualifiedField);
		qualifiedLabel.setText(bundle.getString("VerifyPanel.isQualifiedRequiredLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		definedSettingsPanel.add(qualifiedLabel, gridBagConstraints);

		qualifiedField.setEditable(false);
		qualifiedField.setFont(qualifiedField.getFont());
		qualifiedField.setText("Tak");
		qualifiedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		qualifiedField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		definedSettingsPanel.add(qualifiedField, gridBagConstraints);

		signVerifyTypeLabel.setFont(signVerifyTypeLabel.getFont().deriveFont(signVerifyTypeLabel.getFont().getStyle() | Font.BOLD));
		signVerifyTypeLabel.setText(bundle.getString("VerifyPanel.signVerifyTypeLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
		definedSettingsPanel.add(signVerifyTypeLabel, gridBagConstraints);

		signFormatLabel.setText("BES");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
		definedSettingsPanel.add(signFormatLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		rightContentPanel.add(definedSettingsPanel, gridBagConstraints);

		signInfoPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("VerifyPanel.signInformationPanel.border.title"))); // NOI18N
		signInfoPanel.setLayout(new BorderLayout());

		// Rows of the details grid: 0 file name, 1 signature type, 2 signed document with its
		// selection button in column 2, 3 signer label, 4 signature tree, 5 signing date, 6 error
		// panel, 7 the show-document and show-signature buttons.
		signInfoGrid.setLayout(new GridBagLayout());

		signDateLabel.setFont(signDateLabel.getFont().deriveFont(signDateLabel.getFont().getStyle() | Font.BOLD));
		signDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signDateLabel.setLabelFor(signDateField);
		signDateLabel.setText(bundle.getString("VerifyPanel.signDateLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		signInfoGrid.add(signDateLabel, gridBagConstraints);

		selectSignedDocumentButton.setFont(selectSignedDocumentButton.getFont());
		selectSignedDocumentButton.setText(bundle.getString("VerifyPanel.buttonSelectSignedDocument.text")); // NOI18N
		selectSignedDocumentButton.setEnabled(false);
		selectSignedDocumentButton.setHorizontalTextPosition(SwingConstants.CENTER);
		selectSignedDocumentButton.setMaximumSize(new java.awt.Dimension(90, 18));
		selectSignedDocumentButton.setMinimumSize(new java.awt.Dimension(85, 18));

		// READ_WRITE binding from the button's text to its own tooltip, so the tooltip always
		// repeats the visible label; the same pattern is used for every button below.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE,
				selectSignedDocumentButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), selectSignedDocumentButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		selectSignedDocumentButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onSelectSignedDocumentAction(evt);
			}
		});

		selectSignedDocumentButton.setPreferredSize(new java.awt.Dimension(85, 18));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		signInfoGrid.add(selectSignedDocumentButton, gridBagConstraints);

		signTypeLabel.setFont(signTypeLabel.getFont().deriveFont(signTypeLabel.getFont().getStyle() | Font.BOLD));
		signTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signTypeLabel.setLabelFor(signTypeField);
		signTypeLabel.setText(bundle.getString("VerifyPanel.signTypeLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		signInfoGrid.add(signTypeLabel, gridBagConstraints);

		signedFileLabel.setFont(signedFileLabel.getFont().deriveFont(signedFileLabel.getFont().getStyle() | Font.BOLD));
		signedFileLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signedFileLabel.setLabelFor(signedFileField);
		signedFileLabel.setText(bundle.getString("VerifyPanel.signedFileLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		signInfoGrid.add(signedFileLabel, gridBagConstraints);

		signDateField.setEditable(false);
		signDateField.setFont(signDateField.getFont());
		signDateField.setText("2007-12-18 14:23:76");
		signDateField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		signDateField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		signInfoGrid.add(signDateField, gridBagConstraints);

		signerLabel.setFont(signerLabel.getFont().deriveFont(signerLabel.getFont().getStyle() | Font.BOLD));
		signerLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signerLabel.setLabelFor(signatureTree);
		signerLabel.setText(bundle.getString("VerifyPanel.signerLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		signInfoGrid.add(signerLabel, gridBagConstraints);

		signTypeField.setEditable(false);
		signTypeField.setFont(signTypeField.getFont());
		signTypeField.setText("XAdES");
		signTypeField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		signTypeField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		signInfoGrid.add(signTypeField, gridBagConstraints);

		signedDocumentButtonsPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		signedDocumentButtonsPanel.setMinimumSize(new java.awt.Dimension(10, 35));
		signedDocumentButtonsPanel.setPreferredSize(new java.awt.Dimension(10, 35));

		showDocumentButton.setFont(showDocumentButton.getFont());
		showDocumentButton.setText(bundle.getString("VerifyPanel.showDocumentButton.text")); // NOI18N
		showDocumentButton.setMaximumSize(new java.awt.Dimension(150, 23));
		showDocumentButton.setMinimumSize(new java.awt.Dimension(120, 23));

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, showDocumentButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), showDocumentButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		showDocumentButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onShowDocumentAction(evt);
			}
		});

		showDocumentButton.setPreferredSize(new java.awt.Dimension(120, 23));
		signedDocumentButtonsPanel.add(showDocumentButton);
		showDocumentButton.getAccessibleContext().setAccessibleName(bundle.getString("VerifyPanel.showDocumentButton.AccessibleContext.accessibleName")); // NOI18N
		showDocumentButton.setEnabled(false);

		showSignatureButton.setFont(showSignatureButton.getFont());
		showSignatureButton.setText(bundle.getString("VerifyPanel.showSignatureButton.text")); // NOI18N
		showSignatureButton.setMaximumSize(new java.awt.Dimension(150, 23));
		showSignatureButton.setMinimumSize(new java.awt.Dimension(120, 23));

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, showSignatureButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), showSignatureButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		showSignatureButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onShowSignatureAction(evt);
			}
		});

		showSignatureButton.setPreferredSize(new java.awt.Dimension(120, 23));
		signedDocumentButtonsPanel.add(showSignatureButton);
		showSignatureButton.setEnabled(false);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		signInfoGrid.add(signedDocumentButtonsPanel, gridBagConstraints);

		fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(fileNameLabel.getFont().getStyle() | Font.BOLD));
		fileNameLabel.setLabelFor(fileNameField);
		fileNameLabel.setText(bundle.getString("VerifyPanel.jLabel12.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		signInfoGrid.add(fileNameLabel, gridBagConstraints);

		fileNameField.setEditable(false);
		fileNameField.setFont(fileNameField.getFont());
		fileNameField.setText("Umowa.doc.xades");
		fileNameField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		fileNameField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		signInfoGrid.add(fileNameField, gridBagConstraints);

		errorPanel.setLayout(new GridBagLayout());

		errorScroll.setBackground(UIManager.getDefaults().getColor("window"));
		errorScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		errorScroll.setOpaque(false);
		errorScroll.setPreferredSize(new java.awt.Dimension(160, 20));

		errorMessageArea.setColumns(20);
		errorMessageArea.setEditable(false);
		// The font of a fresh JTextField is borrowed so the read-only text area matches the other
		// value fields.
		errorMessageArea.setFont(new JTextField().getFont());
		errorMessageArea.setLineWrap(true);
		errorMessageArea.setRows(1);
		errorMessageArea.setText(bundle.getString("VerifyPanel.errorMessageTextArea.text")); // NOI18N
		errorMessageArea.setWrapStyleWord(true);
		errorMessageArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		errorMessageArea.setOpaque(false);
		errorScroll.setViewportView(errorMessageArea);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		errorPanel.add(errorScroll, gridBagConstraints);

		errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | Font.BOLD));
		errorLabel.setLabelFor(errorMessageArea);
		errorLabel.setText(bundle.getString("VerifyPanel.errorLabel.text")); // NOI18N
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
		// The error panel takes a vertical weight of 0.8 and the tree one of 0.5, so extra height
		// is shared between them in that proportion.
		gridBagConstraints.weighty = 0.8;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		signInfoGrid.add(errorPanel, gridBagConstraints);

		signatureTree.setBorder(BorderFactory.createEtchedBorder());
		signatureTree.setMinimumSize(new java.awt.Dimension(21, 25));
		signatureTree.setPreferredSize(new java.awt.Dimension(21, 30));
		
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		signInfoGrid.add(signatureTree, gridBagConstraints);
		signatureTree.getAccessibleContext().setAccessibleName(bundle.getString("VerifyPanel.signatureTree.AccessibleContext.accessibleName")); // NOI18N
		signatureTree.requestFocus(false);
		
		signedFileField.setEditable(false);
		signedFileField.setFont(signedFileField.getFont());
		signedFileField.setText(bundle.getString("VerifyPanel.signedFileTextField.text")); // NOI18N
		signedFileField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		signedFileField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		signInfoGrid.add(signedFileField, gridBagConstraints);

		signInfoPanel.add(signInfoGrid, BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
		rightContentPanel.add(signInfoPanel, gridBagConstraints);

		informationPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("VerifyPanel.informationPanel.border.title"))); // NOI18N
		informationPanel.setLayout(new GridBagLayout());

		filesToVerifyLabel.setFont(filesToVerifyLabel.getFont().deriveFont(filesToVerifyLabel.getFont().getStyle() | Font.BOLD));
		filesToVerifyLabel.setLabelFor(toVerifyField);
		filesToVerifyLabel.setText(bundle.getString("VerifyPanel.filesToVerifyLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		informationPanel.add(filesToVerifyLabel, gridBagConstraints);

		successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | Font.BOLD));
		successLabel.setLabelFor(successField);
		successLabel.setText(bundle.getString("VerifyPanel.successLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		informationPanel.add(successLabel, gridBagConstraints);

		failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | Font.BOLD));
		failedLabel.setLabelFor(failedField);
		failedLabel.setText(bundle.getString("VerifyPanel.failedLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
		informationPanel.add(failedLabel, gridBagConstraints);

		totalLabel.setFont(totalLabel.getFont().deriveFont(totalLabel.getFont().getStyle() | Font.BOLD));
		totalLabel.setLabelFor(totalField);
		totalLabel.setText(bundle.getString("VerifyPanel.totalFilesLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		informationPanel.add(totalLabel, gridBagConstraints);

		totalField.setEditable(false);
		totalField.setFont(totalField.getFont());
		totalField.setText("0");
		totalField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		totalField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		informationPanel.add(totalField, gridBagConstraints);

		toVerifyField.setEditable(false);
		toVerifyField.setFont(toVerifyField.getFont());
		toVerifyField.setText("0");
		toVerifyField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		toVerifyField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		informationPanel.add(toVerifyField, gridBagConstraints);

		successField.setEditable(false);
		successField.setFont(successField.getFont());
		successField.setText("0");
		successField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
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
		failedField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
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
		rightContentPanel.add(informationPanel, gridBagConstraints);

		rightScroll.setViewportView(rightContentPanel);

		splitPane.setRightComponent(rightScroll);

		mainPanel.add(splitPane, BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 15, 15, 15);
		add(mainPanel, gridBagConstraints);

		buttonBar.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());

		buttonBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
		buttonBar.setLayout(new java.awt.GridBagLayout());

		addFileButton.setFont(addFileButton.getFont());
		// Mnemonics come from the first character of the bundle entry, so a localized bundle
		// controls the shortcut letter.
		addFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("VerifyPanel.addFileButton.mnemonic").charAt(0));
		addFileButton.setText(bundle.getString("VerifyPanel.addFileButton.text")); // NOI18N
		addFileButton.setPreferredSize(new java.awt.Dimension(100, 23));

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, addFileButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), addFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		addFileButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onAddFileAction(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		// Each button spans all remaining rows and sits in the next free column, keeping them on
		// one line from the left.
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 15, 12, 0);
		buttonBar.add(addFileButton, gridBagConstraints);

		addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("VerifyPanel.addFileButton.AccessibleContext.accessibleName")); // NOI18N
		addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("VerifyPanel.addFileButton.AccessibleContext.accessibleDescription")); // NOI18N

		addDirectoryButton.setFont(addDirectoryButton.getFont());
		addDirectoryButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("VerifyPanel.addDirectoryButton.mnemonic").charAt(0));
		addDirectoryButton.setText(bundle.getString("VerifyPanel.addDirectoryButton.text")); // NOI18N
		addDirectoryButton.setPreferredSize(new java.awt.Dimension(100, 23));

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, addDirectoryButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), addDirectoryButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		addDirectoryButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onAddDirectoryAction(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		buttonBar.add(addDirectoryButton, gridBagConstraints);

		addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("VerifyPanel.addDirectoryButton.AccessibleContext.accessibleName")); // NOI18N
		addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("VerifyPanel.addDirectoryButton.AccessibleContext.accessibleDescription")); // NOI18N

		deleteFileButton.setFont(deleteFileButton.getFont());
		deleteFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("VerifyPanel.deleteFileButton.mnemonic").charAt(0));
		deleteFileButton.setText(bundle.getString("VerifyPanel.deleteFileButton.text")); // NOI18N
		deleteFileButton.setPreferredSize(new java.awt.Dimension(100, 23));

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, deleteFileButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), deleteFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		deleteFileButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// The delete button and the Delete key both go through removeSelectedFiles,
				// because onKeyReleased clicks this button.
				removeSelectedFiles(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		buttonBar.add(deleteFileButton, gridBagConstraints);

		deleteFileButton.getAccessibleContext().setAccessibleName(bundle.getString("VerifyPanel.deleteFileButton.AccessibleContext.accessibleName")); // NOI18N
		deleteFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("VerifyPanel.deleteFileButton.AccessibleContext.accessibleDescription")); // NOI18N

		removeAllButton.setFont(removeAllButton.getFont());
		removeAllButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("VerifyPanel.removeAllButton.mnemonic").charAt(0));
		removeAllButton.setText(bundle.getString("VerifyPanel.removeAllButton.text")); // NOI18N
		removeAllButton.setPreferredSize(new java.awt.Dimension(100, 23));

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, removeAllButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), removeAllButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		removeAllButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onRemoveAllAction(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		buttonBar.add(removeAllButton, gridBagConstraints);

		removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("VerifyPanel.removeAllButton.AccessibleContext.accessibleName")); // NOI18N
		removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("VerifyPanel.removeAllButton.AccessibleContext.accessibleDescription")); // NOI18N

		verifyButton.setFont(verifyButton.getFont());
		verifyButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("VerifyPanel.verifyButton.mnemonic").charAt(0));
		verifyButton.setText(bundle.getString("VerifyPanel.verifyButton.text")); // NOI18N
		verifyButton.setPreferredSize(new java.awt.Dimension(120, 23));

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, verifyButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), verifyButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		verifyButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				onVerifyAllAction(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 15);
		buttonBar.add(verifyButton, gridBagConstraints);

		verifyButton.getAccessibleContext().setAccessibleDescription(bundle.getString("VerifyPanel.verifyButton.AccessibleContext.accessibleDescription")); // NOI18N

		// A fully transparent spacer with horizontal weight 1.0 in column 4 absorbs the free
		// width, pushing the verify button in column 5 to the right edge.
		spacerPanel.setBackground(new Color(255, 255, 255, 0));

		GroupLayout spacerPanelLayout = new GroupLayout(spacerPanel);
		spacerPanel.setLayout(spacerPanelLayout);
		spacerPanelLayout.setHorizontalGroup(spacerPanelLayout.createParallelGroup(GroupLayout.LEADING).add(0, 205, Short.MAX_VALUE));
		spacerPanelLayout.setVerticalGroup(spacerPanelLayout.createParallelGroup(GroupLayout.LEADING).add(0, 23, Short.MAX_VALUE));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		buttonBar.add(spacerPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		add(buttonBar, gridBagConstraints);

		// Binding must come after every addBinding call above; bindings added later would stay
		// inactive.
		bindingGroup.bind();
	}// GEN-END:initComponents
    
    
    /**
     * Removes the selected rows and reselects a neighbouring row so the user can keep deleting.
     * The first selected view row is remembered and clamped to the new last row: with five rows
     * and rows 3 and 4 removed, three rows remain and row 3 becomes row 2.
     */
    private void removeSelectedFiles(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
                if(filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0){
                    int viewSelectedRow = filesTable.getSelectedRows()[0];
                    VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
                    // Selected rows are view indices; the model removes by model index, so they
                    // are converted first.
                    int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                    LOG.info("Usuwanie wybranych plików: " + selectedRows.length);
                    tm.removeRows(selectedRows);
                    toVerifyField.setText("" + filesTable.getRowCount());
                    filesTable.updateUI();
                    // The details are refreshed before reselection; the following
                    // setRowSelectionInterval fires the selection listener, which loads the newly
                    // selected file.
                    updateSignatureDetails();

                    if (filesTable.getRowCount() > 0)
                    {
                        if(viewSelectedRow > filesTable.getRowCount()-1){
                            viewSelectedRow = filesTable.getRowCount()-1;
                        }
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }
                    updateCounters();
                    focusTable();
                }
            }
        });
    }
    
    
    /**
     * Asks for signature files and appends them through addFiles; a cancelled chooser returns null
     * and adds nothing.
     */
    private void onAddFileAction(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
                File[] files = dialogs.showSelectSignFilesDialog();
                if (files != null)
                {
                    addFiles(files);
                    focusTable();
                }
                // addFiles only starts its worker, so this refresh reflects the selection as it
                // was before the new files arrive; the worker's done step selects the first row if
                // none is selected.
                updateSignatureDetails();
            }
        });
    }
    
    
    /**
     * Asks for a directory together with its recursion choice and file filter, then scans it on a
     * worker through addDirectoryFiles; a null result means the dialog was cancelled.
     */
    private void onAddDirectoryAction(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
                SelectDirectoryResult res = dialogs.showSelectDirectoryToVerifyDialog(false, true, true);
                if (res != null)
                {
                    File dir = res.getDirectory();
                    addDirectoryFiles(dir, res.isSearchSubdirectories(), res.getFileFilter());
                    updateSignatureDetails();
                    focusTable();
                    
                }
            }
        });
    }
    
    
    /**
     * Verifies the given files on a worker behind a progress dialog, then refreshes the details
     * and counters and fills the statistics. Preconditions are checked in order: the export
     * directory must exist or be creatable, the list must not be empty and every file must be
     * ready; any failure shows a message and verifies nothing.
     */
    private void verifyFiles(final List<File> files)
    {
        // An export directory is prepared only when exporting after verification is on and the
        // data is not written next to the signature; otherwise the configured directory is never
        // touched.
        if (settings.getExportDataAfterVerify() && !settings.getExportDataToSignatureDir())
        {
            File exportDir = new File(settings.getExportDataSelectedDir());
            if (!exportDir.exists())
            {
                try
                {
                	LOG.debug("Katalog docelowy dla plik\u00f3w wyeksportowanych z plik\u00f3w podpis\u00f3w nie istnieje. Zostanie podj\u0119ta pr\u00f3ba utworzenia go");
                    FileUtils.forceMkdir(exportDir);
                }catch(IOException ex)
				{
                	LOG.error("B\u0142ad podczas pr\u00f3by tworzenia katalogu docelowego dla plik\u00f3w wyeksportowanych z plik\u00f3w podpis\u00f3w", ex);
                	dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.verifyFiles.couldNotCreateExportDataDir"), ex);
                	return;
				}
            }
        }
        
		if(files.size() == 0)
		{
			dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.verifyFiles.noFilesToVerify"));
			return;
		}
		
		if (!allFilesReady(files))
		{
			JOptionPane.showMessageDialog(dialogs.getGlobalParent(), 
					BUNDLE.getString("VerifyPanel.verifyFiles.someFileAreNotReady"), 
					BUNDLE.getString("VerifyPanel.verifyFiles.verificationNotPossible"), 
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(BUNDLE.getString("VerifyPanel.verifyFiles.progress.title"));
		// The progress range runs from 0 to the number of files, one nextStep per file.
		progress.prepare(0, files.size(), false, true);
		
		final MultiInfoProgressDialog progressDialog = progress;
		SwingWorker worker = new SwingWorker<ResultCounter, Object>()
		{
			ResultCounter result = new ResultCounter();
			
			boolean processing = false;
			
			@Override
			protected ResultCounter doInBackground() throws Exception
			{
				// The worker is started before startProgress below, so its thread waits, yielding,
				// until the progress dialog reports itself visible.
				while(!progressDialog.isVisible())
				{
					Thread.yield();
				}
				
				crypto = new Crypto(false, true);

				for (File file : files)
				{
					// Cancellation is checked before each file, so a file already being verified
					// always finishes.
					if (isCancelRequested())
					{
						LOG.debug("Operacja anulowana");
						break;
					}

					FileToVerify fileToVerify = (FileToVerify) file;
					progressDialog.nextStep(fileToVerify.getPath());
					try
					{
						processing = true;
												
						// The processing flag drives the orange highlighter; it is reset in the
						// finally block even if SignatureVerifier throws.
						fileToVerify.setProcessing(true);
						
						SignatureVerifier.verify(fileToVerify, result, settings);
						
					}finally
					{
						processing = false;
						fileToVerify.setProcessing(false);
						// the table is Swing's: it is refreshed on the event thread
						java.awt.EventQueue.invokeLater(new Runnable() {
							public void run() {
								filesTable.updateUI();
							}
						});
						// Logging out after every file, including a failed one, means each file
						// starts without a session left by the previous one.
						crypto.logout();
					}
				}
				progressDialog.finalStep(BUNDLE.getString("Ko\u0144czenie operacji"));

				return result;
			}

			@Override
			protected void done()
			{
				try
				{
					updateSignatureDetails();
					updateCounters();

					VerifyStatsDialog dlg = new VerifyStatsDialog(dialogs.getGlobalParent(), true);
					JFCUtils.centerOnParent(dialogs.getGlobalParent(), dlg);
					progressDialog.stopProgress();
					// Files never reached are counted as skipped: with 10 files, result.getTotal()
					// of 6 and result.getSkipped() of 1, the skipped figure is 1 + (10 - 6) = 5.
					dlg.setStats(files.size(), result.getSuccess(), result.getFailed(), result.getSkipped() + (files.size() - result.getTotal()));
				}catch(Exception ex)
				{
					LOG.error("B\u0142ad podczas ko\u0144czenia procesu weryfikacji", ex);
				}
			}
		};
		worker.execute();

		progress.setWorker(worker);
		progress.startProgress(BUNDLE.getString("VerifyPanel.verifyFiles.progress.message"));
	}

    
    
    /**
     * Recounts the whole model on each call: each file is successful if verified and ok, failed if
     * verified and not ok, and still to verify if not verified. Five files with two ok, one failed
     * and two unverified give total 5, to verify 2, success 2 and failed 1.
     */
    private void updateCounters()
    {		
		int verified = 0;
		int failed = 0;
		int toVerify = 0;
		
		List<File> list = ((FileTableModel)filesTable.getModel()).getAllFiles();
		
		for (File file : list)
		{
			FileToVerify fToSign = (FileToVerify)file;
			if (fToSign.isVerified() && fToSign.isOk())
			{
				verified++;
			}else if (fToSign.isVerified() && !fToSign.isOk())
			{
				failed++;
			}else if (!fToSign.isVerified())
			{
				toVerify++;
			}
		}
		totalField.setText("" + list.size());
		toVerifyField.setText("" + toVerify);
		successField.setText("" + verified);
		failedField.setText("" + failed);
    }
    
    
    
    /**
     * Verifies every file in the table, as collected by FileTableUtils.getFilesFromTable.
     */
    private void onVerifyAllAction(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
                verifyFiles(FileTableUtils.getFilesFromTable(filesTable));
            }
        });
    }
    
    
    /**
     * Verifies only the selected rows, converted to model indices; with nothing selected the list
     * is empty and verifyFiles reports that there is nothing to verify, after its export-directory
     * step.
     */
    private void onVerifySelectedAction(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
                int[] selectedRows = FileTableUtils.convertRowsToModel(filesTable, filesTable.getSelectedRows());
                VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();

                LOG.debug("Zaznaczone wiersze: " + selectedRows.length);
                List<File> files = tm.getFiles(selectedRows);
                verifyFiles(files);

            }
        });
    }
    
    
    /**
     * Clears the whole list; on an empty table it only logs, so counters and details are left as
     * they are.
     */
    private void onRemoveAllAction(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
		        LOG.info("Usuwanie wszystkich plików z listy");
		        if (filesTable.getRowCount() > 0)
                {
		            VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
		            tm.removeAll();
		            updateCounters();
		            filesTable.updateUI();
		            updateSignatureDetails();
		            focusTable();
		        }
            }
        });
    }
    
    
    /**
     * After a signed document is chosen the details are reloaded so the signed-file row and
     * buttons reflect it.
     */
    private void onSelectSignedDocumentAction(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
                selectSignedDocument();
                updateSignatureDetails();
            }
        });
    }

    
    /**
     * Opens the signature preview for the selected file. For a PDF the signature bytes of the
     * selected tree signature are extracted, falling back to the first signature in the file;
     * other formats are previewed from the file path. Errors are logged and shown.
     */
    private void onShowSignatureAction(ActionEvent evt)
    {
        SmartSign.runTask(new Callback(){
            public void execute() 
            {        
                try 
                {
                    FileToVerify file = getSelectedFile();
                    if (file == null)
                    {
                        return;
                    }
                    LOG.info("Pokazywanie szczeg\u00f3\u0142\u00f3w podpisu z pliku: " + file.getAbsolutePath());
                    // PDF is recognised here by the file extension, not by the signature format
                    // used in updateSignatureDetails.
                    if (FilenameUtils.isExtension(file.getName(), "pdf"))
                    {
                    	List<SignatureInfo> signatures = signatureTree.getSelectedSignatures();
                    	if (signatures.isEmpty())
                    	{
                    		signatures = signatureTree.getSignatures();
                    	}
                    	if (!signatures.isEmpty())
                    	{
                    		SignatureInfo signatureInfo = signatures.get(0);
                    		String signatureId = signatureInfo.getId();
                    		
                        	InputStream pdfStream = null;
                        	try
							{
                        		pdfStream = new FileInputStream(file);
								// PDFUtil.getSignature picks the signature by its id, so the
								// tree's SignatureInfo id must match the one the PDF library
								// assigns.
								byte[] signature = PDFUtil.getSignature(pdfStream, signatureId);
								dialogs.showPreviewSignatureDialog(new ByteArrayInputStream(signature));
							}finally
							{
								IOUtils.closeQuietly(pdfStream);
							}
                    	}
                    }else
                    {
                        dialogs.showPreviewSignatureDialog(file.getAbsolutePath());
                    }
                }catch(Exception ex)
				{
					LOG.error("B\u0142\u0105d podczas pokazywania szczeg\u00f3\u0142\u00f3w podpisu", ex);
					dialogs.showErrorDialog(ex);
				}
            }
        });
    }
    
    
    /**
     * Opens the document covered by the first signature of the selected file. With several signed
     * references the user picks one and it is located by its URI: exported from the signature, the
     * signature file itself, a local file or a download into the temporary directory. With one
     * reference the stored or exported signed document is previewed.
     */
    private void onShowDocumentAction(ActionEvent evt)
    {
    	LOG.info("Prezentacja podpisywanego dokumentu");
   
	    final FileToVerify verify = getSelectedFile();
	    
	    if (verify == null)
	    {
	        dialogs.showErrorDialog(BUNDLE.getString("Nie zaznaczono \u017cadnego pliku"));
	        return;
	    }
	
	    // The first signature in the tree is used regardless of which signature the user selected.
	    List signatures = signatureTree.getSignatures();
	    if (signatures == null || signatures.size() <= 0)
	    {
			LOG.warn("Nie zaznaczono podpisu do wy\u015bwietlenia");
			return;
		}
		
        SignatureInfo info = (SignatureInfo)(signatures.get(0));	        
        
        if(info.getSignedDataReferences().size() > 1)
		{
			try
			{
				final SignedDataReferenceSelectionDialog refDialog = new SignedDataReferenceSelectionDialog(dialogs.getGlobalParent(), true);
				refDialog.setTitle(BUNDLE.getString("VerifyPane.showDocumentButtonActionPerformed.SignedDataReferenceSelectionDialog.title"));
				refDialog.setSignatureFile(verify, info.getId() );
				// Choosing a reference closes the dialog by firing a window-closing event, which
				// is what lets the code after setVisible(true) continue with the selection.
				refDialog.addSignedDataSelectionListener(new ActionListener()
				{
	
					@Override
					public void actionPerformed(ActionEvent e)
					{
						if(refDialog.getSelectedSignedDataReferences().size() == 0)
						{
							LOG.debug("Nie wybrano referencji");
						}else
						{
							LOG.debug("Wybrano referencje " + refDialog.getSelectedSignedDataReferences().get(0).getId());
						}
						
						SwingUtilities.fireWindowClosingEvent(refDialog);
					}
					
				});
				refDialog.setLocationRelativeTo(refDialog.getParent());
				refDialog.setVisible(true);
				
				
				// The selection is read right after setVisible(true), relying on that call
				// returning only after the dialog closes; an empty selection ends the action
				// silently.
				List<SignedDataReference> referenceList = refDialog.getSelectedSignedDataReferences();
				if(referenceList == null || referenceList.size() <= 0)
				{
					return;
				}
				
				SignedDataReference reference = referenceList.get(0);
				
				switch(verify.getSignatureType())
				{
					case ETSI:
						// The ETSI case throws on purpose; the exception is caught by the outer
						// catch below and its bundle message is shown in the error dialog.
						throw new UnsupportedOperationException(BUNDLE.getString("VerifyPanel.showDocumentButtonActionPerformed.unsupportedMultiSignEtsiDocumentsView"));
						
					case XADES: 
						File target = null;
						try
						{
							// referencja wewnętrzna
							String uriText = reference.getURI().toString();
							// A URI starting with "#" refers to an object inside the signature;
							// its content is exported into the temporary directory under the
							// content file name or, when that is blank, under the URI text itself,
							// so "#obj1" becomes a file named "#obj1".
							if(uriText.startsWith("#"))
							{
								File javaIoTmpDir = SystemUtils.getJavaIoTmpDir();
								String contentFileName = reference.getContentFileName();
								if(StringUtils.isBlank(contentFileName))
								{
									contentFileName = reference.getURI().toString();
								}
								target = resolveInDirectory(javaIoTmpDir, contentFileName);
								verify.exportSignatureContent(target, reference.getId(), true);
							}
							else if(uriText.equals(""))
							{
							    // pusta referencja wskazuje na sam plik podpisu
							    target = verify;
							}
							else
							{
							    final URI uri = new URI(uriText);
							    final URL url;
							    File file = null;
							    
							    // An absolute URI is opened as a URL and file stays null, so its
							    // data is always copied into the temporary directory; a relative
							    // URI is resolved by FileNameResolver against the signature file's
							    // directory.
							    if(uri.isAbsolute())
								{
								    url = uri.toURL();
								}
								else
								{
    								file = FileNameResolver.decodeFileName(verify.getParentFile(), uriText);
    								url = file.toURI().toURL();
								}
							    							    							    
							  
								// A relative URI naming an existing regular file is previewed in
								// place; anything else is read through its URL and written to a
								// temporary file named after the last part of the URL.
								if (file == null || false == file.isFile())
							    {
							        // pobierz dane zewnętrzne
							        File javaIoTmpDir = SystemUtils.getJavaIoTmpDir();
							        String fileName = URIUtils.getFileName(url.toURI());
							        target = resolveInDirectory(javaIoTmpDir, fileName);
							        FileOutputStream outputStream = null;
							        InputStream inputStream = null;
							        try
							        {							        	
							            inputStream = url.openStream();
							            outputStream = new FileOutputStream(target);
							            IOUtils.copy(inputStream, outputStream);
							        }
							        finally
							        {
							        	IOUtils.closeQuietly(inputStream);
							        	IOUtils.closeQuietly(outputStream);
							        }
							    }
							    else
							    {
							        target = file;
							    }
							}
							
							if(target != null)
							{
								previewDocument(target);								
							}
							
							
						}catch (Throwable ex)
						{
							LOG.error(BUNDLE.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"), ex);
							dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"), ex);
							return;
						}
						
						break;
					default:
						break;
				}
			}catch (Exception ex)
			{
				LOG.error("B\u0142ad podczas otwierania pliku podpisanego", ex);
				dialogs.showErrorDialog(ex);
			}
			
			return;
		}else
		{
		    if (verify.getSignedDocumentFile() == null)
	        {
			    // Only internal content types other than ENVELOPED are exported; enveloped and
			    // external signatures get a specific error message and the action stops.
			    if (verify.getSignatureContentType().isInternal() && false == verify.getSignatureContentType().equals(SignatureUtils.SignType.ENVELOPED))
	            {
	                File javaIoTmpDir = SystemUtils.getJavaIoTmpDir();
	                String signedDocumentFileName = verify.getSignedDocumentFileName();
	                try
	                {
	                    File target = resolveInDirectory(javaIoTmpDir, signedDocumentFileName);
					    // The content is written under the signed document's own file name in the
					    // temporary directory, and the name must stay inside that directory.
					    verify.exportSignatureContent(target, true);
					}
					catch (Throwable ex)
					{
					    LOG.error(BUNDLE.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"), ex);
						dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"), ex);
						return;
					}
	            }
			    else
			    {
				    if(verify.getSignatureContentType().equals(SignatureUtils.SignType.ENVELOPED))
	                {
	                    dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.envelopedSignatureShowDocumentNotSupported"));
	                }
	                else
	                {
	                    dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.externalSignatureMustSelectDocumentMessage"));
	                }
	                
	                return;
			    }
	        }
	        
	        // The preview opens only when the FileToVerify has a signed document file set;
	        // otherwise the "document not selected" error is logged and shown.
	        if (verify.getSignedDocumentFile() == null)
	        {
	        	LOG.error(BUNDLE.getString("VerifyPanel.documentNotSelectedForSignature"));
	            dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.documentNotSelectedForSignature"));
	            return;
	        }else
			{
	            previewDocument(verify.getSignedDocumentFile());
	        }
		}
    }

    /**
     * Joins a name to a directory and throws IOException when the canonical result leaves that
     * directory. A separator is appended to the base so that for base "/tmp" a target "/tmp2/x"
     * does not pass the prefix test; a name "../etc/x" resolves to "/etc/x" and is refused.
     */
    private static File resolveInDirectory(File directory, String name) throws IOException
    {
        File target = new File(directory, name);
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath))
        {
            throw new IOException("Nieprawid\u0142owa nazwa pliku: " + name);
        }
        return target;
    }

    /**
     * Makes the file read-only while the user views it, asks for confirmation and opens it with
     * the system viewer. The original writable flag is put back only if it was changed, so a file
     * that was already read-only stays so.
     */
    private void previewDocument(File file)
	{
		final boolean canWrite = file.canWrite();

		final boolean setWritableSucceeded = file.setWritable(false);

		try
		{
			// If the file cannot be made read-only, the user is warned that changes would reach
			// the file, but the preview still proceeds.
			if (!setWritableSucceeded)
			{
				JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(), BUNDLE
						.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewWarn"), BUNDLE.getString("Ostrze\u017cenie"),
						JOptionPane.WARNING_MESSAGE);
			}

			// Choosing Cancel or closing the confirmation dialog skips opening the file; the
			// writable flag is still restored in finally.
			int dcn = JOptionPane.showConfirmDialog(VerifyPanel.this, BUNDLE.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewInfo"),
					BUNDLE.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.information"), JOptionPane.OK_CANCEL_OPTION);
			if (dcn == JOptionPane.OK_OPTION)
			{
				pl.pelritec.commons.lang.SystemUtils.showFile(file, true);
			}
		}catch (Throwable ex)
		{
			LOG.error("B\u0142ad podczas otwierania pliku podpisanego", ex);
			dialogs.showErrorDialog(ex);
		}finally
		{
			if (setWritableSucceeded)
			{
				file.setWritable(canWrite);
			}
		}
	}


    
    
    
    /**
     * Keyboard shortcuts on release: Delete clicks the delete button, and Home and End move to the
     * first or last row. With Shift held, changeSelection with toggle and extend both true extends
     * the selection from the anchor to that row.
     */
    private void onKeyReleased(KeyEvent evt)
	{
		switch (evt.getKeyCode())
		{
		case KeyEvent.VK_DELETE:
			deleteFileButton.doClick();
			break;
		case KeyEvent.VK_HOME:
			if (evt.isShiftDown())
			{
				filesTable.changeSelection(0, 0, true, true);
			}else
			{
				filesTable.changeSelection(0, 0, false, false);
			}
			break;
		case KeyEvent.VK_END:
			if (evt.isShiftDown())
			{
				filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
			}else
			{
				filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
			}
			break;
		}
	}
    
    
    /**
     * A right click first selects the row under the pointer so the popup acts on it: Ctrl toggles
     * that row, Shift extends the selection to it, and a plain right click replaces the selection
     * only when the row is not already selected, keeping a multi-row selection intact.
     */
    private void onMousePressed(MouseEvent evt)
	{
		if (evt.getButton() == MouseEvent.BUTTON3)
		{
			int rowIndex = filesTable.rowAtPoint(evt.getPoint());
			if (evt.isControlDown())
			{
				filesTable.changeSelection(rowIndex, 0, true, false);
			}else if (evt.isShiftDown())
			{
				filesTable.changeSelection(rowIndex, 0, true, true);

			}else if (!filesTable.isRowSelected(rowIndex))
			{
				filesTable.changeSelection(rowIndex, 0, false, false);
			}
		}
	}
    
    
    /**
     * Tab moves focus out of the table and is consumed, instead of moving between cells.
     */
    private void onKeyPressed(KeyEvent evt)
	{
		switch (evt.getKeyCode())
		{
		case KeyEvent.VK_TAB:
			SwingUtilities.transferFocusAndConsume(evt);
			break;
		}
	}

	
	/**
	 * Returns the FileToVerify for the first selected view row, converted to its model index, or
	 * null when nothing is selected; if the conversion yields -1 while rows exist, the first model
	 * row is returned instead.
	 */
	private FileToVerify getSelectedFile()
	{
		VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
		FileToVerify file = null;
	
		int tmpRow = filesTable.getSelectedRow();
		if (tmpRow == -1) return null;
	
		int row = filesTable.convertRowIndexToModel(tmpRow);
	
		if (filesTable.getRowCount() > 0 && row != -1)
		{
			file = tm.getFile(row);
		}else
		{
			if (filesTable.getRowCount() > 0)
			{
				file = tm.getFile(0);
			}
		}
		return file;
	}
	
	/**
	 * Appends the given files to the table on a worker with a progress dialog; files are appended
	 * one by one so the progress shows each path. When the worker ends, the counters are refreshed
	 * and the first row is selected if nothing is, which loads its details.
	 */
	public void addFiles(final File... files)
	{
		LOG.debug("Dodawanie " + files.length + " plików");
		final VerifyTableModel tableModel = (VerifyTableModel) filesTable.getModel();
		
		MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(BUNDLE.getString("VerifyPanel.addFiles.progress.title"));
		
		final MultiInfoProgressDialog progressDialog = progress;
		SwingWorker worker = new SwingWorker<Object, Object>()
		{
			boolean processing = false;
			
			@Override
			protected Object doInBackground() throws Exception
			{
				while(!progressDialog.isVisible())
				{
					Thread.yield();
				}
				for (File file : files)
				{
					if (isCancelRequested())
					{
						break;
					}
					try
					{
						processing = true;
						
						progressDialog.nextStep(file.getPath());
						LOG.info("Dodawanie pliku: " + file.getPath());
	
						// A checked list of one element is passed because the model's append takes
						// a list; the checked wrapper refuses anything that is not a File when it
						// is added.
						List<File> list = Collections.checkedList(new ArrayList<File>(), File.class);
						list.add(file);
						tableModel.append(list);
					}catch(OutOfMemoryError oom)
					{
						LOG.error(BUNDLE.getString("VerifyPanel.addFiles.lowMemory"), oom);
						dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.addFiles.lowMemory"), oom);
						break;
					}catch(Throwable ex)
					{
						LOG.error("B\u0142\u0105d podczas dodawania pliku podpisu", ex);
						dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.addFiles.error"), ex);
						return null;
					}finally
					{
						processing = false;
					}
				}
				return null;
			}
			@Override
			protected void done()
			{
				progressDialog.stopProgress();
				updateCounters();
				if(filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0)
				{
					filesTable.setRowSelectionInterval(0, 0);
				}
			}
		};
		worker.execute();
		progress.setWorker(worker);
		progress.startProgress(BUNDLE.getString("VerifyPanel.addFiles.progress.message"));
	}
	
	
	/**
	 * Appends the files of a directory, optionally recursive, on a worker with a progress dialog,
	 * checking for cancellation before each file. The filter both narrows the directory walk and
	 * is applied again to each file found.
	 */
	public void addDirectoryFiles(final File directory, final boolean recursive, final FileFilter filter)
	{
		LOG.info("Dodawanie plików z katalogu: " + directory);
		final VerifyTableModel tableModel = (VerifyTableModel) filesTable.getModel();

		MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(BUNDLE.getString("VerifyPanel.addDirectory.title"));
		
		final MultiInfoProgressDialog progressDialog = progress;
		SwingWorker worker = new SwingWorker<Object, Object>()
		{
			boolean processing = false;
			
			@Override
			protected Object doInBackground() throws Exception
			{
				while(!progressDialog.isVisible())
				{
					Thread.yield();
				}
				String[] ss = null;
				// Extensions are passed to FileUtils.iterateFiles only for a plain
				// ExtensionFileFilter; for the accept-all-except subclass or any other filter,
				// null is passed and every file is listed, leaving the choice to filter.accept
				// below.
				if(filter instanceof ExtensionFileFilter)
				{
					if(!(filter instanceof AcceptAllExceptExtensionFileFilter))
					{
						ss = ((ExtensionFileFilter)filter).getExtensions();
					}
				}
				Iterator iterator = FileUtils.iterateFiles(directory, ss, recursive);
				
				while (iterator.hasNext() && !isCancelRequested())
				{
					File file = null;
					try
					{
						processing = true;
						file = (File) iterator.next();
						// A null filter accepts every file; progress steps are counted only for
						// accepted files.
						if(filter == null || filter.accept(file))
						{
							progressDialog.nextStep(file.getPath());
							LOG.debug("Dodawanie pliku: " + file.getPath());
	
							List<File> list = Collections.checkedList(new ArrayList<File>(), File.class);
							list.add(file);
							tableModel.append(list);
						}
					}catch(OutOfMemoryError oom)
					{
						LOG.error(BUNDLE.getString("VerifyPanel.addFiles.lowMemory"), oom);
						dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.addFiles.lowMemory"), oom);
						break;
					}catch (Throwable ex)
					{
						LOG.error(BUNDLE.getString("VerifyPanel.addFiles.error"), ex);
						dialogs.showErrorDialog(BUNDLE.getString("VerifyPanel.addFiles.error"), ex);
						return null;
					}finally
					{
						processing = false;
					}
				}
				return null;
			}
			@Override
			protected void done()
			{
				progressDialog.stopProgress();
				updateCounters();
				if(filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0)
				{
					filesTable.setRowSelectionInterval(0, 0);
				}
			}
		};
		worker.execute();
		progress.setWorker(worker);
		progress.startProgress(BUNDLE.getString("VerifyPanel.addDirectory.progress.message"));
    }
	
	

	/**
	 * Shows the signing time of one signature with a suffix telling its source. A non-empty first
	 * timestamp is parsed and its time is used with the "from timestamp" suffix; otherwise the
	 * declared signing time gets the "declared" suffix. A null signature, a null date or an
	 * unparseable timestamp leaves the field empty.
	 */
	private void showSignDate(SignatureInfo info)
    {
        if (info != null)
        {
            String suffix = "";
            Date date = null;
            byte[] firstTimeStamp = info.getFirstTimeStamp();
            if (firstTimeStamp != null && firstTimeStamp.length > 0)
            {
                try
                {
                    date = new TSPTimeStampTokenImpl(firstTimeStamp).getTime();
                    suffix = BUNDLE.getString("VerifyPanel.signDateLabel.text.fromTimestamp");
                }catch (TimeStampTokenException ex)
				{
                	LOG.error("B\u0142ad podczas pobierania czasu ze znacznika czasu", ex);
                }
            }else
            {
                date = info.getSigningTime();
                suffix = BUNDLE.getString("VerifyPanel.signDateLabel.text.declared");
            }

            if (date == null)
            {
                signDateField.setText(null);
				signDateField.setToolTipText(null);
            }else
            {
                // The pattern includes the zone offset, for example a +0100 suffix after the
                // seconds, so times read across zones stay unambiguous.
                signDateField.setText(DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss Z") + " " + suffix);
                signDateField.setToolTipText(signDateField.getText());
                signDateField.setCaretPosition(0);
            }
        }else
        {
            signDateField.setText(null);
			signDateField.setToolTipText(null);
        }
    }

    
	/**
	 * Rebuilds the whole details form for the selected file: the grid is hidden and reset, the
	 * error text and status tooltip are set, buttons are enabled by content type and the form is
	 * filled by format. The grid is shown again for any selected file, even one whose format is
	 * unrecognised.
	 */
	private void updateSignatureDetails()
    {
    	signInfoGrid.setVisible(false);
    	resetView();

        FileToVerify verify = getSelectedFile();
        if (verify != null)
        {
            String errorMessage = verify.getErrorMessage();
            
            errorMessageArea.setText(errorMessage);
            errorMessageArea.setCaretPosition(0);
            
            // The tooltip explains an incomplete or negative verification; other statuses leave
            // the tooltip cleared by resetView.
            if(verify.getVerificationStatus() != null)
			{
            	SingleVerificationStatus verificationStatus = verify.getVerificationStatus();
            	
            	if(verificationStatus.isVerifiedIncomplete())
				{
            		errorMessageArea.setToolTipText(BUNDLE.getString("VerifyPanel.fillSignInfos.verifiedIncomplete.tootTip"));
				}else if(verificationStatus.isVerifiedNegatively())
				{
					errorMessageArea.setToolTipText(BUNDLE.getString("VerifyPanel.fillSignInfos.verifiedNegatively.tootTip"));
				}
			}

            
            // Showing the document is possible when a signed document was chosen, or when the
            // content is inside the signature or the type is MIXED, because onShowDocumentAction
            // can then export it.
            if (verify.getSignedDocumentFile() != null)
            {
                showDocumentButton.setEnabled(true);
            }else if (verify.getSignatureContentType().isInternal() || verify.getSignatureContentType().equals(SignatureUtils.SignType.MIXED))
            {
                showDocumentButton.setEnabled(true);
            }

            // Only external content types enable picking the signed document from disk.
            if (verify.getSignatureContentType().isExternal())
            {
                selectSignedDocumentButton.setEnabled(true);
            }
            
            fileNameField.setText(verify.getName());
            fileNameField.setCaretPosition(0);
            fileNameField.setToolTipText(fileNameField.getText());

            boolean isXades = false;
            boolean isEtsi = false;
            boolean isPdf = false;
            
            if (verify.getSignatureType() != null)
            {
                isXades = verify.getSignatureType().equals(SignatureUtils.SignFormat.XADES);
                isEtsi = verify.getSignatureType().equals(SignatureUtils.SignFormat.ETSI);
                isPdf = verify.getSignatureType().equals(SignatureUtils.SignFormat.PDF);
                
                // The show-signature button is enabled for any file whose signature format is
                // known, even if it is none of the three handled below.
                showSignatureButton.setEnabled(true);
            }

            if (isXades)
            {
                fillXadesSignInfo(verify);
            }else if (isEtsi)
            {
                fillEtsiSignInfo(verify);
            }else if(isPdf)
            {
            	fillPdfSignInfo(verify);
            }else
            {
            	LOG.error("Nierozpoznany typ podpisu. Plik: " + verify.getPath());
            }
            
            signInfoGrid.setVisible(true);
        }
    }
	

    /**
     * PDF counterpart of the fill methods: all PDF signatures go into the tree with the first
     * selected, and the type and signed-file rows get fixed texts because the signed content is
     * the PDF itself. The signed-file text reuses the ETSI bundle key for "file is in the
     * signature". Errors are logged only.
     */
    private void fillPdfSignInfo(FileToVerify verify)
    {
        FileInputStream stream = null;
        try
        {
        	UniPDF instance = UniPDFFactory.getInstance();
        	stream = new FileInputStream(verify);
        	List signatures = instance.getSignatures(stream);
        	signatureTree.setSignatures(signatures);
        	signatureTree.selectFirstSignature();
        	
        	signTypeField.setText("PAdES/PDF");
	        signTypeField.setToolTipText(signTypeField.getText());
	        signedFileField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
			signedFileField.setFont(signedFileField.getFont().deriveFont(Font.PLAIN));
	        signedFileField.setText(BUNDLE.getString("VerifyPanel.fillSignInfoEtsi.fileIsInSign"));
	        signedFileField.setToolTipText(signedFileField.getText());
			signedFileField.setCaretPosition(0);
	        
        }catch (Exception ex)
        {
        	LOG.error("B\u0142\u0105d podczas wype\u0142niania informacji o podpisie PDF", ex);
        }finally
        {
        	IOUtils.closeQuietly(stream);
        }
    }

	/**
	 * Nothing is persisted here; the panel only displays settings edited elsewhere, so saving
	 * merely logs.
	 */
	@Override
	public void saveSettings() throws ConfigurationException
	{
		LOG.debug("Zapisywanie ustawie\u0144 weryfikacji");
	}


	/**
	 * Copies the required-qualified flag as the bundle's yes or no text and the verify type's
	 * toString into the settings box, each mirrored into its tooltip.
	 */
	@Override
	public void loadSettings()
	{
		LOG.debug("\u0141adowanie ustawie\u0144 weryfikacji");
		
		if (settings.getRequiredQualified())
		{
			qualifiedField.setText(BUNDLE.getString("OptionPane.yesButtonText"));
		} else
		{
			qualifiedField.setText(BUNDLE.getString("OptionPane.noButtonText"));
		}
		qualifiedField.setToolTipText(qualifiedField.getText());

		signFormatLabel.setText(settings.getVerifyType().toString());
		signFormatLabel.setToolTipText(signFormatLabel.getText());
	}

	/**
	 * Called by the animator with a fraction from 0 to 1 over its 500 ms run, used directly as the
	 * panel's alpha to fade it in.
	 */
	public void timingEvent(float fraction)
	{
		setAlpha(fraction);
	}

	/**
	 * begin, end and repeat are required by TimingTarget; the fade needs no work at those points.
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

	/**
	 * The animator is restarted on every visibility change; only when showing does the panel
	 * reload settings and drop to alpha 0.1, so the forward run fades it up from nearly
	 * transparent.
	 */
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		// This guard covers calls made before the constructor has assigned the animator.
		if (animator != null)
		{
			animator.stop();
			if (visible)
			{
				loadSettings();
				setAlpha(0.1f);
				animator.setStartDirection(Animator.Direction.FORWARD);
			}
			animator.start();
		}
	}
	
	/**
	 * Reacts to the tree's single-signature selection; only the date row depends on which
	 * signature is chosen.
	 */
	private void refreshSignature(SignatureInfo signatureInfo)
	{
	    showSignDate(signatureInfo);
	}
	
	
    // Fields
    
    private JTextField qualifiedField;
    private JButton addDirectoryButton;
    private JButton addFileButton;
    private JButton selectSignedDocumentButton;
    private JPanel definedSettingsPanel;
    private JButton deleteFileButton;
    private JLabel errorLabel;
    private JTextArea errorMessageArea;
    private JTextField failedField;
    private JLabel failedLabel;
    private JTextField fileNameField;
    /**
     * Its model is always the VerifyTableModel set in initComponents, which the rest of the panel
     * casts getModel() to.
     */
    private JXTable filesTable;
    private JTextField toVerifyField;
    private JLabel filesToVerifyLabel;
    private JPanel rightContentPanel;
    private JPanel informationPanel;
    private JLabel qualifiedLabel;
    private JLabel fileNameLabel;
    private JPanel signedDocumentButtonsPanel;
    private JPanel spacerPanel;
    private JPanel mainPanel;
    private JPanel errorPanel;
    private JScrollPane errorScroll;
    private JScrollPane rightScroll;
    private JXPanel buttonBar;
    /**
     * Grid holding the per-file details; it is hidden while no file is selected and during
     * rebuilding.
     */
    private JPanel signInfoGrid;
    private JButton removeAllButton;
    private JButton showDocumentButton;
    private JButton showSignatureButton;
    private JLabel signDateLabel;
    private JTextField signDateField;
    private JPanel signInfoPanel;
    private JLabel signTypeLabel;
    private JTextField signTypeField;
    private JLabel signFormatLabel;
    private JLabel signVerifyTypeLabel;
    /**
     * Holds the signatures parsed from the selected file; both show actions read their signatures
     * from it.
     */
    private SignatureTree signatureTree;
    private JLabel signedFileLabel;
    private JTextField signedFileField;
    private JLabel signerLabel;
    private JSplitPane splitPane;
    private JTextField successField;
    private JLabel successLabel;
    private JScrollPane filesScroll;
    private JTextField totalField;
    private JLabel totalLabel;
    private JButton verifyButton;
    /**
     * Created empty in initComponents and filled once by createPopupMenu.
     */
    private JPopupMenu popupMenu;
    /**
     * Collects the text-to-tooltip bindings of the buttons; bound once at the end of
     * initComponents.
     */
    private BindingGroup bindingGroup;
    // End of Fields

    
    protected JPopupMenu createPopupMenu()
    {
        // Items are added only while the menu is empty, so repeated calls return the same menu
        // without duplicating entries.
        if (popupMenu.getComponentCount() <= 0)
        {
            // Each menu item calls the same handler as its button, so menu and buttons behave the
            // same.
            JMenuItem verifyAllItem = new JMenuItem(BUNDLE.getString("VerifyPanel.initPopupMenu.verifyAll"));
            verifyAllItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    onVerifyAllAction(evt);
                }
            });

            popupMenu.add(verifyAllItem);

            JMenuItem verifySelectedItem = new JMenuItem(BUNDLE.getString("VerifyPanel.initPopupMenu.verifySelected"));
            verifySelectedItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    onVerifySelectedAction(evt);
                }
            });

            popupMenu.add(verifySelectedItem);
            popupMenu.addSeparator();

            JMenuItem addFileItem = new JMenuItem(BUNDLE.getString("VerifyPanel.initPopupMenu.addFile"));
            addFileItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    onAddFileAction(evt);
                }
            });

            popupMenu.add(addFileItem);

            JMenuItem addDirectoryItem = new JMenuItem(BUNDLE.getString("VerifyPanel.initPopupMenu.addDirectory"));
            addDirectoryItem.setActionCommand(BUNDLE.getString("VerifyPanel.initPopupMenu.addDirectory"));
            addDirectoryItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    onAddDirectoryAction(evt);
                }
            });

            popupMenu.add(addDirectoryItem);

            JMenuItem deleteFileItem = new JMenuItem(BUNDLE.getString("VerifyPanel.initPopupMenu.deleteFile"));
            deleteFileItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    removeSelectedFiles(evt);
                }
            });

            popupMenu.add(deleteFileItem);

            JMenuItem clearListItem = new JMenuItem(BUNDLE.getString("VerifyPanel.initPopupMenu.clearList"));
            clearListItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    onRemoveAllAction(evt);
                }
            });

            popupMenu.add(clearListItem);
        }

        return popupMenu;
    }

    /**
     * Returns keyboard focus to the table after list changes so the keyboard shortcuts keep
     * working.
     */
    protected void focusTable()
    {
        filesTable.requestFocusInWindow();
    }
}
