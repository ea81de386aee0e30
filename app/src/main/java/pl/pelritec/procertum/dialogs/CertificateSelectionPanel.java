/*
 * Shows a table of certificates and lets the user pick exactly one, with filters, an optional text
 * search, a details view, an optional reload and OK/Cancel buttons. Certificates enter through the
 * constructor, setCertificates or the Refresh handler, and all go into the table model together
 * with the filter choices from the checkboxes, the search field and the purpose setters. After
 * every change that can alter rows or selection, updateButtons enables OK and Show only while
 * exactly one row is selected. Confirming by the OK button, a double-click or Enter runs okClick,
 * which stores the chosen entry and then notifies the listeners registered for OK, so they can
 * read it with getCertificateEntry. The constructor must run initComponents before any other step,
 * because all the other methods use the components it creates.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Panel umozliwiajacy wybranie certyfikatu z przeslanej listy.
 * 
 */
public class CertificateSelectionPanel extends javax.swing.JPanel {
	

	/**
	 * Nazwa przycisku odpowiedzialnego za anulowanie okna wyboru certyfikatu.
	 */
	public static final String CANCEL_BUTTON_NAME = "CANCEL_CERTIFICATE_SELECTION";
	/**
	 * Nazwa przycisku polecenia zatwierdzenia wybranego certyfikatu i zamkniecia okna.
	 */
	public static final String OK_BUTTON_NAME = "APPROVE_CERTIFICATE_SELECTION";
    /**
     * Nazwa przycisku odpowiedzialnego za odswiezenie listy certyfikatow.
     */
	public static final String REFRESH_BUTTON_NAME = "REFRESH_CERTIFICATE_LIST";

    /**
     * Shared wait cursor shown while filtering, refreshing or opening the details dialog; each of
     * those handlers resets the panel cursor to null in a finally block, so the panel inherits its
     * parent's cursor again even if the model throws.
     */
    protected static final Cursor PREDEFINIED_WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	
	/*
	 * Logger dla klas z biblioteki.
	 */
	protected final Logger log = LoggerFactory.getLogger(CertificateSelectionPanel.class);
	
	/**
	 * Bundle z komunikatami tej klasy.
	 */
    protected final ResourceBundle bundle =
    		ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /**
     * Zarejestrowane obserwatory akcji przycisku OK.
     */
    private final EventListenerList okButtonListenerList = new EventListenerList();
    /**
     * Wybrany przez uzytkownika certyfikat.
     */
	private CertificateEntry selectedCertificateEntry;

    /**
     * Supplies a fresh list when Refresh is pressed; while it is null the Refresh button is hidden
     * and refreshCertificateTableModel does nothing.
     */
    private RefreshCertificatesListener rcl;

    //<editor-fold defaultstate="collapsed" desc="* Wygenerowane komponenty *">
    private javax.swing.JPanel buttonsPanel;
    /**
     * Has no handler of its own: pressing it only runs the listeners added with
     * addCancelButtonActionListener.
     */
    private javax.swing.JButton cancelButton;
    /**
     * Holds the certificates and all filter settings; the table's selected row index is passed to
     * it directly to look up the entry.
     */
    private CertificateStoreTableModel certificateStoreTableModel1;
    private javax.swing.JPanel filtersPanel;
    private javax.swing.JLabel findLabel;
    private javax.swing.JPanel findPanel;
    private javax.swing.JTextField findTextField;
    private javax.swing.JPanel functionalPanel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTable jTable1;
    private javax.swing.JButton okButton;
    private javax.swing.JCheckBox pokazTylkoKwalifikowaneCheckBox;
    private javax.swing.JCheckBox pominPrzedawnioneCheckBox;
    private javax.swing.JButton refreshButton;
    private javax.swing.JButton showButton;
    //</editor-fold>
    
    /** Creates new form CertificateSelectionPanel */
    public CertificateSelectionPanel() {
    	// Starts with no certificates and no refresh source, so the Refresh button is hidden until
    	// setRefreshableCertificateList is given a listener.
    	this(null,null);
    }

    /** Creates new form CertificateSelectionPanel */
    public CertificateSelectionPanel(Collection<CertificateEntry> certs) {
    	// Same as the full constructor with no refresh source, so the Refresh button stays hidden.
    	this(certs,null);
    }
    
    /** Creates new form CertificateSelectionPanel */
    public CertificateSelectionPanel(Collection<CertificateEntry> certs, RefreshCertificatesListener rcl) {
        // Must come first: every following call works on components and the model that
        // initComponents creates.
        initComponents();
        certificateStoreTableModel1.setCertificates(certs);
        setRefreshableCertificateList(rcl);
        // The search field is hidden by default and only appears after
        // setFindCertificatesPanelVisible(true).
        setFindCertificatesPanelVisible(false);
        // Runs after initComponents, so its resize mode replaces the AUTO_RESIZE_ALL_COLUMNS set
        // there.
        setColumnsSizes();
    }

    /**
     * Fixes the first column at a minimum of 200 px and the second at 100 px, so the user cannot
     * shrink them below that; with AUTO_RESIZE_SUBSEQUENT_COLUMNS, resizing a column takes or
     * gives space only to the columns after it. The model must have at least two columns, or
     * getColumn throws.
     */
    protected void setColumnsSizes() {
        jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // ustaw szerokosci kolumn
        TableColumn col = jTable1.getColumnModel().getColumn(0); // issuedFor
        int width = 200;
        col.setPreferredWidth(width);
        col.setWidth(width);
        col.setMinWidth(width);
        width = 100;
        col = jTable1.getColumnModel().getColumn(1); // issuedBy
        col.setPreferredWidth(width);
        col.setWidth(width);
        col.setMinWidth(width);
    }
    
    /**
     * Ustawia tabele listowania certyfikatow, podajac zbior obiektow reprezentujacych wpisy.
     * @param certificates certyfikaty do dodania
     */
    void setCertificates(Collection<CertificateEntry> certificates)
    {
        // Replaces the table contents; the filters already set on the model stay in force for the
        // new list.
        certificateStoreTableModel1.setCertificates(certificates);
    }
    
    /**
     * Zwraca encje certyfikatu wskazana przez uzytkownika.
     * @return certyfikat reprezentowany przez encje, ewentualnie <b>null</b> gdy uzytkownik nic nie
     * wybral, lub nie zatwierdzil wyboru.
     */
    public CertificateEntry getCertificateEntry() {
    	// Null until okClick succeeds; after that it holds the last confirmed entry and is
    	// overwritten by each later confirmation, never cleared.
    	return selectedCertificateEntry;
    }
    
    /**
     * Dodaje obserwator akcji przycisku OK.
     * @param al obserwator
     */
    public void addOkButtonActionListener(ActionListener al) {
    	// The listener receives whatever event reached okClick: the button's own event, or for a
    	// double-click or Enter a new event whose source is this panel and whose command is "OK".
    	// By then getCertificateEntry already returns the chosen entry.
    	okButtonListenerList.add(ActionListener.class, al);
    }
    
    /**
     * Dodaje obserwator akcji przycisku Anuluj.
     * @param al obserwator
     */
    public void addCancelButtonActionListener(ActionListener al) {
    	// Listeners receive the button's event, whose action command is "CANCEL"; pressing Cancel
    	// does not touch the stored selection.
    	cancelButton.addActionListener(al);
    }

    /**
     * Dodaje obserwator akcji przycisku odswiezania.
     * @param al obserwator
     */
    public void addRefreshButtonActionListener(ActionListener al) {
    	// These listeners run in addition to the built-in handler that reloads the list through
    	// the refresh source.
    	refreshButton.addActionListener(al);
    }
    
    /**
     * Ustawia listener ktory zostanie wykorzystany do
     * odswiezenia tabeli z certyfikatami gdy uzytkownik
     * wcisnie przycisk "Odswiez".
     * 
     * @param rcl {@link RefreshCertificatesListener}, <b>null</b> wylacza
     * przycisk odswiezania (znika z panelu)
     */
    public void setRefreshableCertificateList(RefreshCertificatesListener rcl)
    {
        // Visibility is set both ways, so the button can be shown again after a null listener hid
        // it.
        this.rcl = rcl;
        if (rcl == null)
            refreshButton.setVisible(false);
        else
            refreshButton.setVisible(true);
    }
    
    //<editor-fold defaultstate="collapsed" desc="* Wygenerowany kod inicjalizacji komponentow *">
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("serial")
	private void initComponents() {//GEN-BEGIN:initComponents
        // Created before the table, because the tooltip and the event handlers look entries up in
        // this model by row.
        certificateStoreTableModel1 = new CertificateStoreTableModel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        // Table subclass that builds a tooltip for the hovered row, listing qualification status
        // and every column.
        jTable1 = new javax.swing.JTable() {
            @Override
            public String getToolTipText(final MouseEvent event) {
                // rowAtPoint gives -1 when the mouse is below the last row.
                int row = rowAtPoint(event.getPoint());
                final int rows = getRowCount();
                String text = null;
                // Outside any row the text stays null, which makes Swing show no tooltip.
                if (row > -1 && row < rows) {
                    text = "";
                    final CertificateEntry cert = certificateStoreTableModel1.getCertificateEntryAt(row);
                    // The first line says whether the certificate is qualified and ends with a
                    // colon.
                    if (cert.isCertificateQualified()) text += bundle.getString("Certyfikat kwalifikowany") + ":";
                    else text += bundle.getString("Certyfikat niekwalifikowany") + ":";
                    
                    text += SystemUtils.LINE_SEPARATOR;
                    final int cols = getColumnCount();
                    // One "name: value" line per column, with a separator between lines but not
                    // after the last; for example, four columns give a heading line plus four
                    // lines joined by three separators.
                    for (int i=0;i<cols;i++) {
                        text += getColumnName(i) + ": " + getValueAt(row, i);
                        if (i != cols-1) text += SystemUtils.LINE_SEPARATOR;
                    }
                }
                return text;
            }

            @Override
            public JToolTip createToolTip()
            {
                // Uses MultilineToolTip for the text built above, which is split by line
                // separators.
                MultilineToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;         
            }
        };
        // With single selection, getSelectedRowCount can only be 0 or 1, which updateButtons
        // relies on.
        jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable1.setRowHeight(22);
        // One renderer draws every cell whose column class falls back to Object.
        jTable1.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());
        functionalPanel = new javax.swing.JPanel();
        refreshButton = new javax.swing.JButton();
        showButton = new javax.swing.JButton();
        buttonsPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        filtersPanel = new javax.swing.JPanel();
        pominPrzedawnioneCheckBox = new javax.swing.JCheckBox();
        pokazTylkoKwalifikowaneCheckBox = new javax.swing.JCheckBox();
        findPanel = new javax.swing.JPanel();
        findTextField = new javax.swing.JTextField();
        // Every insert, removal or attribute change in the search field re-filters at once, so
        // each keystroke narrows or widens the list.
        findTextField.getDocument().addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                find();
            }

            public void insertUpdate(DocumentEvent e) {
                find();
            }

            public void removeUpdate(DocumentEvent e) {
                find();
            }

            // Passes the whole current text to the model, then recomputes the buttons from the
            // current selection count.
            public void find() {
                try {
                    setCursor(PREDEFINIED_WAIT_CURSOR);
                    certificateStoreTableModel1.setFilterCertificatesByTextInSubjectData(findTextField.getText());
                    updateButtons();
                } finally {
                    setCursor(null);
                }
            }
        });
        findLabel = new javax.swing.JLabel();

        // Panel grid: row 0 holds the tabbed table across both columns, row 1 the filters on the
        // left and Refresh/Show on the right, row 2 the OK/Cancel bar across both columns.
        setLayout(new java.awt.GridBagLayout());

        // Sets the initial size of the table area; the layout weights let it grow with the window.
        jTabbedPane1.setPreferredSize(new java.awt.Dimension(525, 185));
        jScrollPane1.setBackground(java.awt.SystemColor.menu);
        jScrollPane1.setFocusable(false);
        jTable1.setModel(certificateStoreTableModel1);
        // Later replaced by the mode set in setColumnsSizes.
        jTable1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Zero horizontal and one-pixel vertical cell spacing; with grid lines hidden, rows are
        // separated only by that pixel.
        jTable1.setIntercellSpacing(new java.awt.Dimension(0, 1));
        jTable1.setName("certificatesTable"); // NOI18N
        jTable1.setShowHorizontalLines(false);
        jTable1.setShowVerticalLines(false);
        jTable1.setSurrendersFocusOnKeystroke(true);
        jTable1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
        });
        jTable1.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTable1FocusGained(evt);
            }
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTable1FocusLost(evt);
            }
        });
        jTable1.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTable1KeyPressed(evt);
            }
            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jTable1KeyTyped(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);

        // Same bundle name as the field, loaded again for the labels built here.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        // If the model reports columns, at least four are expected, in the order issued for,
        // issued by, expiry date and serial number.
        if (jTable1.getColumnModel().getColumnCount() > 0) {
            jTable1.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("issuedFor")); // NOI18N
            jTable1.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("issuedBy")); // NOI18N
            jTable1.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("certPropNotAfter")); // NOI18N
            jTable1.getColumnModel().getColumn(3).setHeaderValue(bundle.getString("certPropSerial")); // NOI18N
        }
        // The table's parent is the scroll pane viewport; painting it white fills the empty area
        // below the last row.
        jTable1.getParent().setBackground(Color.WHITE);

        jTabbedPane1.addTab(bundle.getString("Certyfikaty"), jScrollPane1); // NOI18N

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        add(jTabbedPane1, gridBagConstraints);

        functionalPanel.setLayout(new java.awt.GridBagLayout());

        // Minimum and preferred size are both 100 x 23, so the layout keeps this button the same
        // size as Show.
        refreshButton.setText(bundle.getString("Odśwież")); // NOI18N
        refreshButton.setMaximumSize(new java.awt.Dimension(91, 23));
        refreshButton.setMinimumSize(new java.awt.Dimension(100, 23));
        refreshButton.setName(REFRESH_BUTTON_NAME);
        refreshButton.setPreferredSize(new java.awt.Dimension(100, 23));
        refreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RefreshCertificatesListActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        functionalPanel.add(refreshButton, gridBagConstraints);

        showButton.setText(bundle.getString("Pokaż")); // NOI18N
        // Disabled until updateButtons sees exactly one selected row.
        showButton.setEnabled(false);
        showButton.setMaximumSize(new java.awt.Dimension(91, 23));
        showButton.setMinimumSize(new java.awt.Dimension(100, 23));
        showButton.setPreferredSize(new java.awt.Dimension(100, 23));
        showButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showCertActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        functionalPanel.add(showButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 10);
        add(functionalPanel, gridBagConstraints);

        buttonsPanel.setLayout(new java.awt.GridBagLayout());

        okButton.setText(bundle.getString("OK")); // NOI18N
        // Disabled until updateButtons sees exactly one selected row.
        okButton.setEnabled(false);
        okButton.setMaximumSize(new java.awt.Dimension(63, 23));
        okButton.setMinimumSize(new java.awt.Dimension(100, 23));
        okButton.setName(OK_BUTTON_NAME); // NOI18N
        okButton.setPreferredSize(new java.awt.Dimension(100, 23));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Routed through okClick so the selection is stored before the OK listeners run.
                okClick(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        buttonsPanel.add(okButton, gridBagConstraints);

        cancelButton.setText(bundle.getString("Anuluj")); // NOI18N
        // Cancel listeners can recognize this button by the "CANCEL" command.
        cancelButton.setActionCommand("CANCEL");
        cancelButton.setMinimumSize(new java.awt.Dimension(100, 23));
        cancelButton.setName(CANCEL_BUTTON_NAME);
        cancelButton.setPreferredSize(new java.awt.Dimension(100, 23));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        buttonsPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        add(buttonsPanel, gridBagConstraints);

        filtersPanel.setLayout(new java.awt.GridBagLayout());

        // Checked at start; the model receives this checkbox's state only when its handler runs,
        // after a user click or setFilterExpiredCertificatesSelected.
        pominPrzedawnioneCheckBox.setSelected(true);
        pominPrzedawnioneCheckBox.setText(bundle.getString("Pomiń certyfikaty przedawnione")); // NOI18N
        pominPrzedawnioneCheckBox.setName("pominPrzedawnioneCheckBox"); // NOI18N
        pominPrzedawnioneCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pominPrzedawnioneCheckBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        filtersPanel.add(pominPrzedawnioneCheckBox, gridBagConstraints);

        // Checked at start; as with the expired filter, the model receives this state only when
        // the handler runs.
        pokazTylkoKwalifikowaneCheckBox.setSelected(true);
        pokazTylkoKwalifikowaneCheckBox.setText(bundle.getString("Pokaż tylko certyfikaty kwalifikowane")); // NOI18N
        pokazTylkoKwalifikowaneCheckBox.setActionCommand(bundle.getString("Pokaż tylko certyfikaty kwalifikowane")); // NOI18N
        pokazTylkoKwalifikowaneCheckBox.setName("pokazTylkoKwalifikowaneCheckBox"); // NOI18N
        pokazTylkoKwalifikowaneCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pokazTylkoKwalifikowaneCheckBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        filtersPanel.add(pokazTylkoKwalifikowaneCheckBox, gridBagConstraints);

        findPanel.setLayout(new java.awt.GridBagLayout());

        // Sets the preferred field width to about 20 characters.
        findTextField.setColumns(20);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        findPanel.add(findTextField, gridBagConstraints);

        // Links the label to the field for accessibility and any mnemonic the label has.
        findLabel.setLabelFor(findTextField);
        findLabel.setText(bundle.getString("CertificateSelectionPanel.findTextField.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        findPanel.add(findLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        filtersPanel.add(findPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        add(filtersPanel, gridBagConstraints);
    }//GEN-END:initComponents

    /**
     * When the table gains focus with rows but no selection, selectAll under single selection
     * leaves exactly one row selected, so a keyboard user can press Enter right away.
     */
    private void jTable1FocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTable1FocusGained
        if (jTable1.getSelectedRow() == -1 && jTable1.getRowCount() > 0) {
            jTable1.selectAll();
        }
        updateButtons();
    }//GEN-LAST:event_jTable1FocusGained

    /**
     * Reloads through the refresh source, then updates the buttons, because the new list may
     * differ from the old selection.
     */
    private void RefreshCertificatesListActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_RefreshCertificatesListActionPerformed
        try {
            setCursor(PREDEFINIED_WAIT_CURSOR);
            refreshCertificateTableModel();
            updateButtons();
        } finally {
            setCursor(null);
        }
    }//GEN-LAST:event_RefreshCertificatesListActionPerformed

    private void showCertActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showCertActionPerformed
        final int selected = jTable1.getSelectedRow();
        // Show is enabled only with a selected row, so this return normally does not run.
        if (selected == -1) return; // to nie powinno sie zdarzyc...        
        try {
            setCursor(PREDEFINIED_WAIT_CURSOR);
            // A CertificateException from the model is logged below and no dialog opens.
            final X509Certificate cert = certificateStoreTableModel1.getCertificateAt(selected);
            CertificateDialog certDlg = null;
            // Uses the top window as the dialog owner: a frame or dialog is passed on, and any
            // other root gives a dialog without an owner.
            final Component parent = SwingUtilities.getRoot(this);
            if (parent instanceof JFrame) {
                certDlg = new CertificateDialog((JFrame) parent, cert);
            } else if (parent instanceof JDialog) {
                certDlg = new CertificateDialog((JDialog) parent, cert);
            } else {
                certDlg = new CertificateDialog((JFrame) null, cert);
            }
            JFCUtils.centerOnParent(parent, certDlg);
            // Modal, so setVisible blocks until the dialog closes; the wait cursor stays on the
            // panel until then, when the finally block resets it.
            certDlg.setModal(true);
            certDlg.setVisible(true);
        } catch (final CertificateException e) {
            log.error("",e);
        } finally {
            setCursor(null);
        }
    }//GEN-LAST:event_showCertActionPerformed

    /**
     * Both buttons are enabled exactly when one row is selected, and disabled otherwise, including
     * when the table is empty.
     */
    private void updateButtons() {
        if (jTable1.getSelectedRowCount() == 1) {
            okButton.setEnabled(true);
            showButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
            showButton.setEnabled(false);
        }
    }

    private void jTable1MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTable1MouseClicked
        // A click count of 2 or more confirms the row under the first click, which is already
        // selected; a single click only refreshes the buttons.
        if (evt.getClickCount() >= 2) {
            okClick(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
        } else {
            updateButtons();    
        }
    }//GEN-LAST:event_jTable1MouseClicked

    private void jTable1KeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTable1KeyTyped
        updateButtons();
    }//GEN-LAST:event_jTable1KeyTyped

    /**
     * Returns quietly when nothing is selected, so Enter or a double-click on an empty table does
     * nothing.
     */
    private void okClick(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okClick
        final int selected = jTable1.getSelectedRow();
        if (selected == -1) {
        	return;
        }
        
        final CertificateEntry cert = certificateStoreTableModel1.getCertificateEntryAt(selected);
        if (cert == null) {
            // A row without an entry throws an unchecked exception that names the row index; no
            // listener is notified and the stored selection is unchanged.
            throw new RuntimeException("No certificate found in table model! (" + selected + ")");
        } else {
        	// Stored before the listeners run, so they can call getCertificateEntry from inside
        	// actionPerformed.
        	selectedCertificateEntry = cert;
        	
        	// powiadom wszystkich o akcji przycisku
            ActionListener[] listeners = okButtonListenerList.getListeners(ActionListener.class);
            for (ActionListener listener : listeners) {
            	listener.actionPerformed(evt);
            } 
        }
    }//GEN-LAST:event_okClick

    private void pominPrzedawnioneCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pominPrzedawnioneCheckBoxActionPerformed
        try {
            setCursor(PREDEFINIED_WAIT_CURSOR);
            // Inverted on purpose: a checked "skip expired" box means the model must not show
            // expired certificates.
            certificateStoreTableModel1.setShowExpiredCertificates(!pominPrzedawnioneCheckBox.isSelected());
            updateButtons();
        } finally {
            setCursor(null);
        }
    }//GEN-LAST:event_pominPrzedawnioneCheckBoxActionPerformed

    private void jTable1FocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTable1FocusLost
        updateButtons();
    }//GEN-LAST:event_jTable1FocusLost

    private void pokazTylkoKwalifikowaneCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pokazTylkoKwalifikowaneCheckBoxActionPerformed
        try {
            setCursor(PREDEFINIED_WAIT_CURSOR);
            // Not inverted: checked means the model shows only qualified certificates.
            certificateStoreTableModel1.setShowOnlyQualifiedCertificates(pokazTylkoKwalifikowaneCheckBox.isSelected());
            updateButtons();
        } finally {
            setCursor(null);
        }
    }//GEN-LAST:event_pokazTylkoKwalifikowaneCheckBoxActionPerformed

    private void jTable1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTable1KeyPressed
        // Tab goes to transferFocusAndConsume instead of the table's own handling.
        if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            pl.pelritec.util.SwingUtilities.transferFocusAndConsume(evt);
        } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            // Consuming the Enter press stops the table's own key binding, which would otherwise
            // move the selection to the next row after confirming.
            okClick(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
            evt.consume();
        }
    }//GEN-LAST:event_jTable1KeyPressed

    //</editor-fold>
    
    /**
     * Odswierza liste certyfikatow wyswietlanych w tabeli.
     */
    protected void refreshCertificateTableModel() {
        // Without a refresh source the table keeps its current list.
        if (rcl != null) {
            try {
                Collection<CertificateEntry> certificates = rcl.getCertificates();
                certificateStoreTableModel1.setCertificates(certificates);
            } catch (Exception ex) {
                log.error("", ex);
                JOptionPane.showMessageDialog(this,
                        bundle.getString("Nie można odświeżyć listy certyfikatów"),
                        bundle.getString("Błąd"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Czy zaznaczone jest pole "Pokaż tylko certyfikaty kwalifikowane"
     * @return <b>true</b> gdy pole jest zaznaczone
     */
    public boolean isFilterQualifiedCertificatesSelected() {
       // Reports the checkbox state, which matches the model only after the handler has run at
       // least once.
       return pokazTylkoKwalifikowaneCheckBox.isSelected();
    }

    /**
     * Zaznacza/odznacza pole "Pomiń certyfikaty przedawnione".
     * @param selected <b>true</b> zaznacza pole
     */
    public void setFilterExpiredCertificatesSelected(boolean selected) {
        this.pominPrzedawnioneCheckBox.setSelected(selected);
        // setSelected fires no ActionEvent, so the handler is called directly to push the new
        // state into the model and update the buttons, just as a click would.
        this.pominPrzedawnioneCheckBoxActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
    
    /**
     * Ustawia czy checkbox "pomin przedawnione certyfikaty" mozna edytowac.
     * @param allowChange <b>true</b> gdy pole mozna edytowac
     */
    public void setFilterExpiredCertificatesChangable(boolean allowChange) {
        // Only blocks user clicks; setFilterExpiredCertificatesSelected still changes the value.
        this.pominPrzedawnioneCheckBox.setEnabled(allowChange);
    }
    
    /**
     * Zaznacza/Odznacza pole "filtruj certyfikaty kwalifikowane"
     * @param filterQualifiedCertificatesSelected
     */
    public void setFilterQualifiedCertificatesSelected(boolean filterQualifiedCertificatesSelected) {
        this.pokazTylkoKwalifikowaneCheckBox.setSelected(filterQualifiedCertificatesSelected);
        // Calls the handler directly, because setSelected alone does not pass the new state to the
        // model.
        this.pokazTylkoKwalifikowaneCheckBoxActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
    
    /**
     * Ustawia czy pole "filtruj certyfikaty kwalifikowane" mozna edytowac.
     * @param allowChange <b>true</b> gdy pole mozna edytowac
     */
    public void setFilterQualifiedCertificatesChangable(boolean allowChange) {
        // Only blocks user clicks; setFilterQualifiedCertificatesSelected still changes the value.
        this.pokazTylkoKwalifikowaneCheckBox.setEnabled(allowChange);
    }

    /**
     * Czy wyświetlone jest pole wyboru "Pokaż tylko certyfikaty kwalifikowane".
     * @return <b>true</b> - pole jest wyświetlane
     */
    public boolean isShowFilterQualifiedCertificatesCheckBox() {
        // Reports only visibility: a hidden checkbox keeps its selected state, and that state
        // keeps filtering the model.
        return this.pokazTylkoKwalifikowaneCheckBox.isVisible();
    }

    /**
     * Ustawia pokazywanie przycisku "filtruj certyfikty kwalifikowane"
     * @param showFilterQualifiedCertificatesCheckBox
     */
    public void setShowFilterQualifiedCertificatesButton(boolean showFilterQualifiedCertificatesCheckBox) {
        // Hiding the checkbox does not change its selection, so the qualified filter stays as it
        // was.
        this.pokazTylkoKwalifikowaneCheckBox.setVisible(showFilterQualifiedCertificatesCheckBox);
    }
    
    /**
     * Ustawia widoczność panelu odpowiedzialnego za szukanie
     * certyfikatu.
     * 
     * @param visible <b>true</b> gdy panel ma byc widoczny
     */
    public void setFindCertificatesPanelVisible(boolean visible) {
    	// Hiding the panel leaves any text already typed as the model's filter.
    	findPanel.setVisible(visible);
    }
    
    /**
     * Czy panel odpowiedzialny za szukanie certyfikatu
     * jest widoczny.
     * 
     * @return <b>true</b> jesli panel jest widoczny.
     */
    public boolean isFindCertificatesPanelVisible() {
    	return findPanel.isVisible();
    }
    
    /**
     * Ustawienie czy nalezy wyfiltrowac certyfikaty
     * niedopuszczone do podpisywania
     * 
     * @param filterBySignPurpose
     */
    public void setFilterCertificatesBySignPurpose(boolean filterBySignPurpose) {
    	// Passes the setting straight to the model; the checkboxes are not involved.
    	certificateStoreTableModel1.setFilterCertificatesBySignPurpose(filterBySignPurpose);
    }
    
    /**
     * Czy certyfikaty niedopuszczone do podpisywania zostana
     * wyfiltrowane.
     * 
     * @return <b>true</b> jesli certyfikaty niedopuszczone do
     * podpisywania zostana odfiltrowane
     */
    public boolean isFilterCertificatesBySignPurpose() {
    	return certificateStoreTableModel1.isFilterCertificatesBySignPurpose();
    }
    
    /**
     * Ustawia czy nalezy wyfiltrowac certyfikaty ktore nie sa
     * dopuszczone do szyfrowania
     * 
     * @param filterByEncryptPurpose
     */
    public void setFilterCertificatesByEncryptPurpose(boolean filterByEncryptPurpose) {
    	// Passes the setting straight to the model, just like the signing-purpose filter.
    	certificateStoreTableModel1.setFilterCertificatesByEncryptPurpose(filterByEncryptPurpose);
    }
    
    /**
     * Czy certyfikaty niedopuszczone do szyfrowania zostana
     * wyfiltrowane
     * 
     * @return <b>true</b> jesli certyfikaty niedopuszczone do
     * szyfrowania sa odfiltrowane
     */
    public boolean isFilterCertificatesByEncryptPurpose() {
    	return certificateStoreTableModel1.isFilterCertificatesByEncryptPurpose();
    }
}
