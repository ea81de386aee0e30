/*
 * Shows the contents of an encrypted envelope file in a Swing panel with two cards: a tabbed view
 * of the envelope and a single error message. setEncryptedData checks the file, parses it with
 * EnvelopeUtils and passes the result to setEncryptedDataInfos. That method fills the summary
 * labels from the first parsed entry and loads its recipients into a table model. The table, its
 * selection listener and the details text area share that model. Selecting a row writes the
 * recipient's certificate data into the text area and enables a button that opens the certificate
 * in a modal CertificateDialog. Any failure while loading switches the panel to the error card
 * instead of propagating.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.util.AlgorithmUtil;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

/**
 * Uses a CardLayout set up in initComponents, and showPanel depends on it, so the layout must not
 * be replaced after construction.
 */
public class EnvelopedDataPanel extends JPanel {
    private static final long serialVersionUID = 1941067981045147449L;
    /**
     * Resource lookups through this bundle throw if a key is missing. In the selection listener
     * such a failure is caught and logged. During loading it ends in the error card.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	
	private final Logger log = LoggerFactory.getLogger(EnvelopedDataPanel.class);
	/**
	 * Assigned only after the file has been parsed successfully, so it stays null, or keeps the
	 * previous file, when loading fails.
	 */
	private File encryptedData;

	/**
	 * Card names for showPanel; they must match the literal names passed to add() at the end of
	 * initComponents.
	 */
	private static final String DATA_PANEL = "DataPanel";
	private static final String ERROR_PANEL = "ErrorPanel";
	/**
	 * On every selection change the listener first disables the button and empties the text area.
	 * It then refills both only for a valid row whose recipient carries a certificate.
	 */
	private ListSelectionListener selectionListener = new ListSelectionListener() {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			try {
				// Returns -1 when nothing is selected. With single selection it is the only
				// selected row.
				int index = recipientsTable.getSelectedRow();
				jButtonShowCert.setEnabled(false);
				// Replacing the range from 0 to the full text length removes all previous details
				// before new ones are appended.
				detailsTextArea.replaceRange("", 0, detailsTextArea.getText().length());
				// Guards against -1 and against a selected index with no matching row in the
				// model. For example, selecting row 0 of an empty table gives index 0 with a row
				// count of 0, so nothing is shown.
				if (index >= 0 && index < envelopedDataRecipientsTableModel1.getRowCount()) {
					EncryptedDataRecipientInfo recipientInfo = envelopedDataRecipientsTableModel1
							.getRecipientInfoAt(index);
					
					X509Certificate cert = null;
					// A recipient without a certificate leaves the area empty and the button
					// disabled, because both were reset above.
					if ((cert = recipientInfo.getX509Certificate()) != null) {
						jButtonShowCert.setEnabled(true);
						detailsTextArea.append(bundle.getString("Podmiot") + ": ");
						detailsTextArea.append("\n    ");
						// The same newline-plus-four-spaces string used after each heading is
						// passed as the separator, so the parts of the name are placed under the
						// heading.
						detailsTextArea.append(PrincipalUtils.format(cert.getSubjectX500Principal(), "\n    "));
						detailsTextArea.append("\n" + bundle.getString("EnvelopedDataPanel.encryptedDataRecipientInfo.issuer") + "\n    ");
						detailsTextArea.append(PrincipalUtils.format(cert.getIssuerX500Principal(), "\n    "));
						detailsTextArea.append("\n" + bundle.getString("EnvelopedDataPanel.encryptedDataRecipientInfo.serialNumber") + "\n    ");
						detailsTextArea.append(CertificateInfoUtil.getSerialNumberString(cert));
						detailsTextArea.append("\n" + bundle.getString("EnvelopedDataPanel.encryptedDataRecipientInfo.keyEncryptionAlgorithm") + "\n    ");
						detailsTextArea.append(recipientInfo.getAlgorithm());
						detailsTextArea.append("\n" + bundle.getString("EnvelopedDataPanel.encryptedDataRecipientInfo.encryptedKey") + "\n    ");
						// The encrypted key bytes are converted to hex, upper-cased, and passed to
						// StringUtils.addSpaces with 4 for display.
						detailsTextArea.append(StringUtils.addSpaces(HexUtil.bytesToHex(recipientInfo.getEncryptedKey()).toUpperCase(), 4));
					}
					// Moves the caret back to the start so the scroll pane shows the top of the
					// freshly appended text rather than its end.
					detailsTextArea.setCaretPosition(0);
				}
			} catch (Throwable ex) {
				log.error("Wystąpił błąd w trakcie zaznaczania certyfikatu", ex);
			}
		}
	};
    /**
     * Bold caption for the content-type row; its value is shown in contentTypeValueLabel.
     */
    private JLabel contentTypeLabel;

    /**
     * Creates new form EnvelopedDataPanel
     */
    public EnvelopedDataPanel() {
		// Must run first, because every component field used below is created there and is null
		// until then.
		initComponents();

		// Gives the viewport the table background so the empty area below the last row matches the
		// rows.
		recipientsScrollPane.getViewport().setBackground(UIManager.getColor("Table.background"));
		recipientsTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		// Registered only after initComponents, since the listener reads the table, model, button
		// and text area.
		recipientsTable.getSelectionModel().addListSelectionListener(selectionListener);
    }

    public EnvelopedDataPanel(File encryptedData) {
    	this();
    	// Loading errors are not thrown to the caller here; they show up as the error card.
    	setEncryptedData(encryptedData);
    }
    
    /**
     * Both validation exceptions are caught by this method's own catch, so a null or missing file
     * is logged and turns into the error card rather than an exception for the caller.
     */
    public void setEncryptedData(File encryptedData) {
    	try {
	    	if (encryptedData == null) {
	   			throw new IllegalArgumentException("encryptedData parameter is null");
	    	}
	    	if (!encryptedData.exists()) {
	   			throw new IllegalArgumentException("encryptedData file doesn't exist");
	    	}

	   		// Parsing happens before the field is assigned, so getEncryptedData never returns a
	   		// file that failed to load.
	   		setEncryptedDataInfos(EnvelopeUtils.getEncryptedDataInfo(encryptedData));
	    	this.encryptedData = encryptedData;
		    // Selecting the first row fires the selection listener, which fills the details for
		    // the first recipient without user action.
		    recipientsTable.changeSelection(0, 0, false, false);	// zaznaczenie pierwszego wiersza
	    	// Shown last, so a panel that previously displayed the error card returns to the data
	    	// view only after loading succeeded.
	    	showPanel(DATA_PANEL);
    	} catch (Exception ex) {
    		log.error("Bład podczas wczytywania danych z koperty", ex);
		    showPanel(ERROR_PANEL);
    	}
    }

	/**
	 * CardLayout.show ignores a name that matches no card, so only DATA_PANEL and ERROR_PANEL have
	 * an effect.
	 */
	protected void showPanel(String panelName) {
		((CardLayout) getLayout()).show(this, panelName);
	}
    
	/**
	 * Returns the last successfully loaded file, or null if none has loaded yet.
	 */
	public File getEncryptedData() {
		return this.encryptedData;
	}

	/**
	 * Only the first element of the collection is shown, and any further entries are ignored. A
	 * null or empty collection blanks all four value labels and clears the table.
	 */
	protected void setEncryptedDataInfos(Collection<EncryptedDataInfo> encryptedDataInfos) {
		if (encryptedDataInfos != null && !encryptedDataInfos.isEmpty()) {
			// Each iterator().next() call starts a new iterator, so this line and the next both
			// read the same first element.
			List<EncryptedDataRecipientInfo> recipients = encryptedDataInfos.iterator().next().getRecipientInfos();
			EncryptedDataInfo encryptedDataInfo = encryptedDataInfos.iterator().next();
			// A missing recipient list counts as zero. For example, three recipients give "3" and
			// a null list gives "0", while the model still receives null.
			int recipientsCount = recipients != null ? recipients.size() : 0;
			encryptionFormatValueLabel.setText(encryptedDataInfo.getFormat());
			encryptionAlgorithmValueLabel.setText(AlgorithmUtil.getAlgorithmName(encryptedDataInfo.getAlgorithm()));
			// isInclusive selects the bundle text: true gives the "implicit" entry, false the
			// "explicit" one.
			contentTypeValueLabel.setText(encryptedDataInfo.isInclusive() ? bundle.getString("EnvelopedDataPanel.encryptedDataInfo.implicit") : bundle.getString("EnvelopedDataPanel.encryptedDataInfo.explicit"));
			recipientsCountValueLabel.setText(recipientsCount + "");
			envelopedDataRecipientsTableModel1.setRecipientsInfo(recipients);
		} else {
			encryptionFormatValueLabel.setText("");
			encryptionAlgorithmValueLabel.setText("");
			contentTypeValueLabel.setText("");
			recipientsCountValueLabel.setText("");
			envelopedDataRecipientsTableModel1.setRecipientsInfo(null);
		}
		// Runs after either branch so each tooltip repeats its label's current text, letting a
		// value cut off by the column width be read in full.
		encryptionFormatValueLabel.setToolTipText(encryptionFormatValueLabel.getText());
		encryptionAlgorithmValueLabel.setToolTipText(encryptionAlgorithmValueLabel.getText());
		contentTypeValueLabel.setToolTipText(contentTypeValueLabel.getText());
		recipientsCountValueLabel.setToolTipText(recipientsCountValueLabel.getText());
	}
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        envelopedDataRecipientsTableModel1 = new pl.pelritec.procertum.dialogs.EnvelopedDataRecipientsInfoTableModel();
        tabbedPane = new javax.swing.JTabbedPane();
        generalInfoPanel = new javax.swing.JPanel();
        detailsPanel = new javax.swing.JPanel();
        headerLabel = new javax.swing.JLabel();
        separator1 = new javax.swing.JSeparator();
        encryptionFormatLabel = new javax.swing.JLabel();
        encryptionFormatValueLabel = new javax.swing.JLabel();
        encryptionAlgorithmLabel = new javax.swing.JLabel();
        encryptionAlgorithmValueLabel = new javax.swing.JLabel();
        contentTypeLabel = new javax.swing.JLabel();
        contentTypeValueLabel = new javax.swing.JLabel();
        recipientsCountLabel = new javax.swing.JLabel();
        recipientsCountValueLabel = new javax.swing.JLabel();
        separator2 = new javax.swing.JSeparator();
        decryptButton = new javax.swing.JButton();
        // Hidden as soon as it is created, so it stays invisible even though it is laid out and
        // wired below.
        decryptButton.setVisible(false);
        recipientsInfoPanel = new javax.swing.JPanel();
        recipientsScrollPane = new javax.swing.JScrollPane();
        recipientsTable = new javax.swing.JTable();
        detailsLabel = new javax.swing.JLabel();
        detailsScrollPane = new javax.swing.JScrollPane();
        detailsTextArea = new javax.swing.JTextArea();
        jButtonShowCert = new javax.swing.JButton();
        errorPanel = new javax.swing.JPanel();
        errorLabel = new javax.swing.JLabel();

        setName("Form"); // NOI18N
        setLayout(new java.awt.CardLayout());

        tabbedPane.setName("tabbedPane"); // NOI18N

        generalInfoPanel.setName("generalInfoPanel"); // NOI18N
        generalInfoPanel.setLayout(new java.awt.GridBagLayout());

        detailsPanel.setBackground(java.awt.Color.WHITE);
        detailsPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        detailsPanel.setName("detailsPanel"); // NOI18N
        detailsPanel.setLayout(new java.awt.GridBagLayout());

        // OR-ing BOLD into the current style keeps any existing italic flag while adding bold.
        headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getStyle() | java.awt.Font.BOLD));
        headerLabel.setIcon(JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/sig.gif")); // NOI18N
        // A local bundle that shadows the field; all captions in this method are looked up through
        // it.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		headerLabel.setText(bundle.getString("EnvelopedDataPanel.headerLabel.text")); // NOI18N
        headerLabel.setIconTextGap(10);
        headerLabel.setName("headerLabel"); // NOI18N
        headerLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        detailsPanel.add(headerLabel, gridBagConstraints);

        separator1.setName("separator1"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        detailsPanel.add(separator1, gridBagConstraints);

        // The caption labels sit in column 0 and the value labels in column 1 with weightx 1.0.
        // Extra width therefore goes to the values and the captions keep their natural size.
        encryptionFormatLabel.setFont(encryptionFormatLabel.getFont().deriveFont(encryptionFormatLabel.getFont().getStyle() | java.awt.Font.BOLD));
        encryptionFormatLabel.setText(bundle.getString("EnvelopedDataPanel.encryptionFormatLabel.text")); // NOI18N
        encryptionFormatLabel.setName("encryptionFormatLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 10);
        detailsPanel.add(encryptionFormatLabel, gridBagConstraints);

        encryptionFormatValueLabel.setName("encryptionFormatValueLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 20);
        detailsPanel.add(encryptionFormatValueLabel, gridBagConstraints);

        encryptionAlgorithmLabel.setFont(encryptionAlgorithmLabel.getFont().deriveFont(encryptionAlgorithmLabel.getFont().getStyle() | java.awt.Font.BOLD));
        encryptionAlgorithmLabel.setText(bundle.getString("EnvelopedDataPanel.encryptionAlgorithmLabel.text")); // NOI18N
        encryptionAlgorithmLabel.setName("encryptionAlgorithmLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 10);
        detailsPanel.add(encryptionAlgorithmLabel, gridBagConstraints);

        encryptionAlgorithmValueLabel.setName("encryptionAlgorithmValueLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 20);
        detailsPanel.add(encryptionAlgorithmValueLabel, gridBagConstraints);

		contentTypeLabel.setFont(contentTypeLabel.getFont().deriveFont(
				contentTypeLabel.getFont().getStyle() | java.awt.Font.BOLD));
		contentTypeLabel.setText(bundle.getString("EnvelopedDataPanel.contentTypeLabel.text")); // NOI18N
		contentTypeLabel.setName("contentTypeLabel"); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 10);
		detailsPanel.add(contentTypeLabel, gridBagConstraints);

		contentTypeValueLabel.setName("contentTypeValueLabel"); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 20);
		detailsPanel.add(contentTypeValueLabel, gridBagConstraints);

        recipientsCountLabel.setFont(recipientsCountLabel.getFont().deriveFont(recipientsCountLabel.getFont().getStyle() | java.awt.Font.BOLD));
		recipientsCountLabel.setText(bundle.getString("EnvelopedDataPanel.recipientsCountLabel.text")); // NOI18N
        recipientsCountLabel.setName("recipientsCountLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 10);
        detailsPanel.add(recipientsCountLabel, gridBagConstraints);

        recipientsCountValueLabel.setName("recipientsCountValueLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 20);
        detailsPanel.add(recipientsCountValueLabel, gridBagConstraints);

        separator2.setName("separator2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        // The only row with weighty 1.0. It takes all extra vertical space and, being anchored
        // NORTH, keeps the rows above packed at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        detailsPanel.add(separator2, gridBagConstraints);

        // No gridx or gridy is set, so relative placement puts detailsPanel in the first cell of
        // generalInfoPanel, filling it in both directions.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        generalInfoPanel.add(detailsPanel, gridBagConstraints);

        decryptButton.setText(bundle.getString("EnvelopedDataPanel.decryptButton.text")); // NOI18N
        decryptButton.setEnabled(false);
        decryptButton.setMaximumSize(new java.awt.Dimension(120, 23));
        decryptButton.setMinimumSize(new java.awt.Dimension(80, 23));
        decryptButton.setName("decryptButton"); // NOI18N
        decryptButton.setPreferredSize(new java.awt.Dimension(80, 23));
        decryptButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                decryptButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        // Row 1 below detailsPanel, aligned to the right edge.
        generalInfoPanel.add(decryptButton, gridBagConstraints);

        tabbedPane.addTab(bundle.getString("EnvelopedDataPanel.generalInfoPanel.TabConstraints.tabTitle"), generalInfoPanel); // NOI18N

        recipientsInfoPanel.setName("recipientsInfoPanel"); // NOI18N
        recipientsInfoPanel.setLayout(new java.awt.GridBagLayout());

        recipientsScrollPane.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        recipientsScrollPane.setName("recipientsScrollPane"); // NOI18N

        // The same model instance that the selection listener and the show-certificate handler
        // index into, so table rows and model rows match one to one.
        recipientsTable.setModel(envelopedDataRecipientsTableModel1);
        // Resizing a column takes or gives width only to its right-hand neighbour, leaving the
        // other columns as they are.
        recipientsTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_NEXT_COLUMN);
        recipientsTable.setFocusable(false);
        recipientsTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        recipientsTable.setName("recipientsTable"); // NOI18N
        // Single selection makes getSelectedRow name the one recipient the details and the button
        // refer to.
        recipientsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        recipientsTable.setShowHorizontalLines(false);
        recipientsTable.setShowVerticalLines(false);
        recipientsScrollPane.setViewportView(recipientsTable);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The table and the details area both have weighty 0.5, so extra height is split equally
        // between them.
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        recipientsInfoPanel.add(recipientsScrollPane, gridBagConstraints);

        detailsLabel.setText(bundle.getString("EnvelopedDataPanel.detailsLabel.text")); // NOI18N
        detailsLabel.setName("detailsLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(9, 10, 5, 10);
        recipientsInfoPanel.add(detailsLabel, gridBagConstraints);

        detailsScrollPane.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        detailsScrollPane.setName("detailsScrollPane"); // NOI18N

        // Read-only and non-opaque, so the text area only displays the listener's output and lets
        // its background show through.
        detailsTextArea.setEditable(false);
        detailsTextArea.setFont(UIManager.getFont("TextField.font"));
        detailsTextArea.setLineWrap(true);
        detailsTextArea.setWrapStyleWord(true);
        detailsTextArea.setName("detailsTextArea"); // NOI18N
        detailsTextArea.setOpaque(false);
        detailsScrollPane.setViewportView(detailsTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        recipientsInfoPanel.add(detailsScrollPane, gridBagConstraints);

        // The label is looked up with a literal phrase as its key rather than a dotted key, so it
        // must appear in the bundle under exactly that text.
        jButtonShowCert.setText(bundle.getString("Wyświetl certyfikat")); // NOI18N
        // Starts disabled; only the selection listener enables it, when the selected recipient has
        // a certificate.
        jButtonShowCert.setEnabled(false);
        jButtonShowCert.setName("jButtonShowCert"); // NOI18N
        jButtonShowCert.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonShowCertActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // This cell is the same as detailsLabel's (column 0, row 1). The label is anchored WEST
        // and the button EAST, so both appear on one row at opposite ends.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 10, 10);
        recipientsInfoPanel.add(jButtonShowCert, gridBagConstraints);

        tabbedPane.addTab(bundle.getString("EnvelopedDataPanel.recipientsInfoPanel.TabConstraints.tabTitle"), recipientsInfoPanel); // NOI18N

        // The first card added, so CardLayout shows the data view until showPanel switches to the
        // error card.
        add(tabbedPane, "DataPanel"); // NOI18N

        errorPanel.setName("errorPanel"); // NOI18N
        errorPanel.setLayout(new java.awt.BorderLayout());

        errorLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        errorLabel.setText(bundle.getString("EnvelopedDataPanel.errorLabel.text")); // NOI18N
        errorLabel.setName("errorLabel"); // NOI18N
        errorPanel.add(errorLabel, java.awt.BorderLayout.CENTER);

        add(errorPanel, "ErrorPanel"); // NOI18N
    }//GEN-END:initComponents

	private void decryptButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_decryptButtonActionPerformed
		log.info("Wybrano opcję deszyfrowania wiadomości");
	}//GEN-LAST:event_decryptButtonActionPerformed

	/**
	 * Repeats the listener's bounds and certificate checks, because the selection can change
	 * between enabling the button and the click.
	 */
	private void jButtonShowCertActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonShowCertActionPerformed
		int index = recipientsTable.getSelectedRow();
		if (index >= 0 && index < envelopedDataRecipientsTableModel1.getRowCount()) {
			EncryptedDataRecipientInfo recipientInfo = envelopedDataRecipientsTableModel1
					.getRecipientInfoAt(index);
			X509Certificate cert = null;
			if ((cert = recipientInfo.getX509Certificate()) != null) {
				try {
					CertificateDialog window = null;
					// getRoot returns the topmost window ancestor, or null when the panel is not
					// in a window. In that case the third branch builds an ownerless dialog.
					Component parent = SwingUtilities.getRoot(this);
					// Passing the enclosing JDialog or JFrame as owner keeps the certificate
					// dialog tied to the window that holds this panel.
					if (parent instanceof JDialog) {
						window = new CertificateDialog((JDialog) parent, cert);
					} else if (parent instanceof JFrame) {
						window = new CertificateDialog((JFrame) parent, cert);
					} else {
						window = new CertificateDialog(cert);
					}
					window.setTitle(CertificateInfoUtil.getSubjectFriendlyName(cert));
					// Set before setVisible, so the following call blocks this handler until the
					// dialog is closed.
					window.setModal(true);
					// The position is computed by JFCUtils.getCascadeLocation from this panel with
					// offsets 50 and 50.
					window.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
					window.setVisible(true);
				} catch (CertificateException e) {
					log.error("", e);
				}
			}
		}
	}//GEN-LAST:event_jButtonShowCertActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton decryptButton;
    private javax.swing.JLabel detailsLabel;
    private javax.swing.JPanel detailsPanel;
    private javax.swing.JScrollPane detailsScrollPane;
    /**
     * Written only by the selection listener, which clears and refills it on each selection
     * change.
     */
    private javax.swing.JTextArea detailsTextArea;
    private javax.swing.JLabel encryptionAlgorithmLabel;
    private javax.swing.JLabel encryptionAlgorithmValueLabel;
    private javax.swing.JLabel encryptionFormatLabel;
    private javax.swing.JLabel encryptionFormatValueLabel;
    /**
     * Shared state between the recipients table, the selection listener and the show-certificate
     * handler; setEncryptedDataInfos replaces its contents on every load.
     */
    private EnvelopedDataRecipientsInfoTableModel envelopedDataRecipientsTableModel1;
    private javax.swing.JLabel errorLabel;
    private javax.swing.JPanel errorPanel;
    private javax.swing.JPanel generalInfoPanel;
    private javax.swing.JLabel headerLabel;
    /**
     * Enabled only while the selected recipient carries a certificate.
     */
    private javax.swing.JButton jButtonShowCert;
    private javax.swing.JLabel recipientsCountLabel;
    private javax.swing.JLabel recipientsCountValueLabel;
    private javax.swing.JPanel recipientsInfoPanel;
    private javax.swing.JScrollPane recipientsScrollPane;
    private javax.swing.JTable recipientsTable;
    private javax.swing.JSeparator separator1;
    private javax.swing.JSeparator separator2;
    private javax.swing.JTabbedPane tabbedPane;
	/**
	 * Filled from the bundle's implicit or explicit text by setEncryptedDataInfos, and blanked
	 * when there is nothing to show.
	 */
	private JLabel contentTypeValueLabel;
	// End of variables declaration//GEN-END:variables
}
