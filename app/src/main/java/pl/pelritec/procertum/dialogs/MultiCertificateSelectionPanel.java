/*
 * A Swing panel for picking a set of X.509 certificates from up to three sources: an LDAP search,
 * the system store read through WindowsAndPkcs11KeyStoreSpi, and .cer/.crt files chosen by the
 * user. Each source fills its own CertificateStoreTableModel shown in a tab. The Add and Remove
 * buttons copy entries into, or drop them from, a fourth model that backs the selection table. The
 * filter check boxes and setters push the same flags into all three source models. updateButtons
 * recomputes which buttons are enabled after nearly every event. On Approve the panel copies the
 * selection model's visible certificates into selectedCertificates and then calls the listeners
 * registered through addApproveButtonActionListener.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.net.ldap.LdapURLConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.naming.LimitExceededException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.security.WindowsAndPkcs11KeyStoreSpi;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

public class MultiCertificateSelectionPanel extends JPanel {
	
	/**
	 * These names are given to the approve and cancel buttons through setName in initComponents,
	 * so a caller can find those buttons by component name.
	 */
	public static final String CANCEL_BUTTON_NAME = "CANCEL_BUTTON";
	public static final String APPROVE_BUTTON_NAME = "APPROVE_BUTTON";
	
	/**
	 * Klasa grupuje dane dotyczące konfiguracji serwera LDAP, z którego pobrane mają być
	 * certyfikaty.
	 */
	public static class LDAPConfiguration {
		/**
		 * Display label shown in the server combo box; it may be null or blank, and then toString
		 * falls back to the host name.
		 */
		private String visibleName;
		/**
		 * Never blank once built, because the constructor goes through setHostName, which rejects
		 * blank input.
		 */
		private String hostname;
		/**
		 * Kept within 0..65535 inclusive by setPort; it becomes the port of the "ldap" URL opened
		 * by the search.
		 */
		private int port;
		/**
		 * Search base passed as the "dn" request property; when null the search sets no "dn"
		 * property at all.
		 */
		private String baseDN;
		
		/**
		 * The constructor calls the setters rather than assigning fields, so the same checks apply
		 * at construction: a null or blank host name or a port outside 0..65535 throws
		 * IllegalArgumentException. The visible name and base DN are stored unchecked.
		 */
		public LDAPConfiguration(String visibleName, String hostname, int port, String baseDN) {
			super();
			
			setVisibleName(visibleName);
			setHostName(hostname);
			setPort(port);
			setBaseDN(baseDN);
		}

		public String getVisibleName() {
			return visibleName;
		}
		public void setVisibleName(String visibleName) {
			this.visibleName = visibleName;
		}
		
		public String getHostname() {
			return hostname;
		}
		/**
		 * Uses StringUtils.isBlank, so null, "" and whitespace-only names such as "  " are all
		 * rejected.
		 */
		public void setHostName(String hostName) {
			if (StringUtils.isBlank(hostName))
				throw new IllegalArgumentException("Hostname nie może być pusty ani null");
			
			this.hostname = hostName;
		}
		
		public int getPort() {
			return port;
		}
		/**
		 * Both ends are allowed: 0 and 65535 pass, while -1 and 65536 throw
		 * IllegalArgumentException.
		 */
		public void setPort(int port) {
			if ((port < 0) || (port > 65535)) {
				throw new IllegalArgumentException("Numer portu nie może być mniejszy od 0 ani większy od 65535");
			}
			this.port = port;
		}
		
		public String getBaseDN() {
			return baseDN;
		}
		public void setBaseDN(String baseDN) {
			this.baseDN = baseDN;
		}
		
		/**
		 * The combo box draws each configuration from toString, so this is the text the user sees.
		 * For example, visible name "  " and host "ldap.example" give "ldap.example".
		 */
		@Override
		public String toString() {
			String name = getVisibleName();
			if (StringUtils.isBlank(name))
				name = getHostname();
			return name;
		}
	}
	
	/**
	 * Instancja kursora oczekiwania
	 */
	protected final static Cursor PREDEFINIED_WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	
	/**
	 * Zbiór komunikatów
	 */
	protected final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	
	/**
	 * Logger
	 */
	protected final Logger log = LoggerFactory.getLogger(MultiCertificateSelectionPanel.class);
	
	/**
	 * Lista słuchaczy zdarzenia kliku w przycisk akceptacji
	 */
	private final EventListenerList approveButtonListenerList = new EventListenerList();
	
	/**
	 * Limit rządań pobrania certyfikatów z serwera LDAP
	 */
	private final int REQUEST_SIZE_LIMIT = 50;
	
	/**
	 * Created once in the constructor and reloaded on every press of the refresh button; it
	 * supplies the rows of the system certificate tab.
	 */
	private final WindowsAndPkcs11KeyStoreSpi keyStore;
	
	/**
	 * Pole przechowuje listę wybranych przez użytkownika certyfikatów.
	 * Pole zmienia wartość po naciśnięciu przycisku akceptacji.
	 */
	private Collection<CertificateEntry> selectedCertificates;
	
	/** Creates new form MultiCertificateSelectionPanel */
	public MultiCertificateSelectionPanel() {
		// The constructor first sets java.protocol.handler.pkgs to "iaik.x509.net". That lets new
		// URL("ldap", ...) in the search find a handler whose connection can be cast to
		// LdapURLConnection. It has to happen before any ldap URL is created.
		super();
		
		// Obsluga protokol ldap
        System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
		
        // The key store must exist before the Windows branch below clicks the refresh button,
        // because the refresh handler calls engineLoad on it.
        keyStore = new WindowsAndPkcs11KeyStoreSpi(false, true, new String[0]);
		// All the widgets and models are still null until initComponents runs, so the listener and
		// column setup below must come after it.
		initComponents();
		// Switching tabs changes which table's selection drives Show and Add, so the button states
		// are recomputed on every tab change.
		certificateTabbedPane.getModel().addChangeListener(new ChangeListener() {
        	@Override
			public void stateChanged(ChangeEvent e) {
				updateButtons();
			}
		});
		
		// Must run after initComponents, because setColumnsSizes reads the column models of the
		// three source tables.
		setColumnsSizes();
		setShowOnlyQualifiedCheckBoxVisible(false);
		// The box starts unticked, and doClick both ticks it and fires its handler. The three
		// source models are therefore told to hide expired certificates from the start.
		hideExpiredCheckBox.doClick();
		// initComponents added the tabs in the order LDAP, system, file. These three calls remove
		// all of them, and the next call puts LDAP back alone at index 0. On Windows the system
		// tab is then inserted at index 0, giving [system, LDAP]. Elsewhere the file tab goes in
		// at index 1, giving [LDAP, file].
		setLDAPCertificateTabVisible(false);
		setSystemCertificateTabVisible(false);
		setFileCertificateTabVisible(false);
		setLDAPCertificateTabVisible(true);
		// The store is only read on Windows, and the certificates are loaded before the tab is
		// shown, so the system tab opens already filled.
		if (SystemUtils.IS_OS_WINDOWS) {
			refreshSystemCertificatesButton.doClick();
			setSystemCertificateTabVisible(true);
			setFileCertificateTabVisible(false);
		} else {
			setSystemCertificateTabVisible(false);
			setFileCertificateTabVisible(true);
		}
		// Selects the first tab: the system tab on Windows, the LDAP tab elsewhere.
		certificateTabbedPane.setSelectedIndex(0);
		updateButtons();
	}
	
	/**
	 * Dodaje do komponentu konfigurację serwera LDAP do wykorzystania.
	 * @param conf Konfiguracja do dodania
	 */
	public void addLDAPConfiguration(LDAPConfiguration conf) {
		// Enabling of the Find button depends on the combo box holding at least one item, so the
		// buttons are refreshed after each change to the list.
		ldapServerConfigurationComboBoxModel.addElement(conf);
		updateButtons();
	}
	
	/**
	 * Ustawia nową listę konfiguracji serwerów LDAP do wykorzystania
	 * @param confs Lista konfiguracji serwerów LDAP
	 */
	public void setLDAPConfigurations(Collection<LDAPConfiguration> confs) {
		// The old list is always cleared. A null argument leaves the combo box empty and returns
		// straight away.
		ldapServerConfigurationComboBoxModel.removeAllElements();
		if (confs == null)
			return;
		
		for (LDAPConfiguration conf: confs) {
			ldapServerConfigurationComboBoxModel.addElement(conf);
		}
		updateButtons();
	}
	
	/**
	 * Usuwa konfigurację by więcej nie była używana
	 * @param conf Konfigurlacja do usunięcia
	 */
	public void removeLDAPConfiguration(LDAPConfiguration conf) {
		// Removing the last configuration empties the combo box, and updateButtons then disables
		// Find.
		ldapServerConfigurationComboBoxModel.removeElement(conf);
		updateButtons();
	}
	
	/**
	 * Column 0 gets a minimum of 200 pixels and column 1 a minimum of 100 pixels, and with
	 * AUTO_RESIZE_SUBSEQUENT_COLUMNS any extra width goes to the columns to the right. Each listed
	 * table must have at least two columns, or getColumn(1) throws. The three source models are
	 * set up with SUBJECT and VALID_NOT_AFTER, while the one-column selection table is left out of
	 * the list.
	 */
	protected void setColumnsSizes() {
		JTable[] tables = new JTable[] {ldapCertificateTable, systemCertificateTable, fileCertificateTable};
		for (JTable table: tables) {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			
			// Width, preferred width and minimum width are all set, so the subject column starts
			// at 200 pixels and cannot be dragged narrower than that.
			TableColumn col = table.getColumnModel().getColumn(0);
			int width = 200;
			col.setPreferredWidth(width);
			col.setWidth(width);
			col.setMinWidth(width);
			
			width = 100;
			col = table.getColumnModel().getColumn(1);
			col.setPreferredWidth(width);
			col.setWidth(width);
			col.setMinWidth(width);
		}
	}
	
	/**
	 * Metoda ustawiająca stany przycisków dla bieżąco wybranych zakładek.
	 */
	protected void updateButtons() {
		// The selected tab decides which source table counts. Other tables may still keep a
		// selected row, but their selection is ignored while their tab is hidden behind another.
		Component selectedTab = certificateTabbedPane.getSelectedComponent();
		if (selectedTab != null) {
			boolean ldapTabSelected = selectedTab.equals(ldapCertificatesPanel);
			boolean systemTabSelected = selectedTab.equals(systemCertificatePanel);
			boolean fileTabSelected = selectedTab.equals(fileCertificatePanel);
			
			// Show needs exactly one selected row. All four tables use SINGLE_SELECTION, so here
			// "== 1" and the "> 0" used for Add mean the same thing.
			boolean certSelected =
				(ldapTabSelected && (ldapCertificateTable.getSelectedRowCount() == 1)) ||
				(systemTabSelected && (systemCertificateTable.getSelectedRowCount() == 1)) ||
				(fileTabSelected && (fileCertificateTable.getSelectedRowCount() == 1));
			showButton.setEnabled(certSelected);
			
			// Approve and Remove depend only on whether the selection table has any rows, not on a
			// selected row. The remove handler therefore checks for a selected row itself.
			boolean hasCertAdded = selectedCertsTable.getRowCount() > 0;
			approveButton.setEnabled(hasCertAdded);
			removeButton.setEnabled(hasCertAdded);
			
			boolean hasCertsToAdd =
				(ldapTabSelected && (ldapCertificateTable.getSelectedRowCount() > 0)) ||
				(systemTabSelected && (systemCertificateTable.getSelectedRowCount() > 0)) ||
				(fileTabSelected && (fileCertificateTable.getSelectedRowCount() > 0));
			addButton.setEnabled(hasCertsToAdd);
			
			// Find depends only on there being at least one LDAP configuration, whatever tab is
			// showing.
			boolean hasConfiguration = ldapServerConfigurationComboBox.getItemCount() > 0;
			findButton.setEnabled(hasConfiguration);
		} else {
			// With no tab selected (for example after every tab was hidden) all five buttons are
			// disabled; Cancel is never touched here.
			showButton.setEnabled(false);
			approveButton.setEnabled(false);
			removeButton.setEnabled(false);
			addButton.setEnabled(false);
			findButton.setEnabled(false);
		}
	}
	
	/**
	 * Metoda zwraca kolekcję obiektów reprezentujących wybrane przez użytkownika
	 * certyfikaty.
	 * @return Kolecja wybranych przez użytkownika certyfikatów
	 */
	public Collection<CertificateEntry> getSelectedCertificates() {
		// Stays null until Approve is first pressed, and afterwards holds what the selection
		// model's getVisibleCertificates returned at that moment.
		return selectedCertificates;
	}
	
	/**
	 * Usunięcie słuchacza zdarzeń przycisku akceptacji
	 * @param l
	 */
	public void removeApproveButtonActionListener(ActionListener l) {
		// Approve listeners live in their own EventListenerList, not on the button. The approve
		// handler can then fill selectedCertificates before any listener runs.
		approveButtonListenerList.remove(ActionListener.class, l);
	}
	
	/**
	 * Dodanie słuchacza zdarzeń przycisku akceptacji
	 * @param l
	 */
	public void addApproveButtonActionListener(ActionListener l) {
		approveButtonListenerList.add(ActionListener.class, l);
	}
	
	/**
	 * Usunięcie komponentu z listy słuchaczy zdarzenia naciśnięcia przycisku
	 * anulowania.
	 * @param l
	 */
	public void removeCancelButtonActionListener(ActionListener l) {
		// Unlike approve listeners, cancel listeners are attached straight to the button. The
		// panel itself does nothing on Cancel.
		this.cancelButton.removeActionListener(l);
	}
	
	/**
	 * Dodanie komponentu do listy słuchaczy zdarzenia naciśnięcia przycisku
	 * anulowania.
	 * @param l
	 */
	public void addCancelButtonActionListener(ActionListener l) {
		cancelButton.addActionListener(l);
	}
	
	/**
	 * Ustaw flagę widoczności zaznaczenia wyświetlania certyfikatów niekwalifikowanych
	 * @param visible <code>true</code> to ustawia widoczność elementu, <code>false</code> ustawia
	 * niewidoczność
	 */
	public void setShowOnlyQualifiedCheckBoxVisible(boolean visible) {
		// The constructor hides this box. Until a caller shows it, the qualified-only flag keeps
		// the false value set in initComponents.
		this.showOnlyQualifiedCheckBox.setVisible(visible);
	}
	
	/**
	 * Podaje informację o widoczności elementu odpowiedzialnego za zaznaczenie wyświetlania
	 * certyfikatów niekwalifikowanych
	 * @return <code>true</code> jeżeli element jest widoczny, <code>false</code> w przeciwnym przypadku
	 */
	public boolean isShowOnlyQualifiedCheckBoxVisible() {
		return this.showOnlyQualifiedCheckBox.isVisible();
	}
	
	/**
	 * Inserting always uses index 0, so a shown system tab becomes the first tab. Asking for the
	 * state the tab is already in does nothing.
	 */
	public void setSystemCertificateTabVisible(boolean visible) {
		if (this.isSystemCertificateTabVisible()) {
			if (false == visible)
				certificateTabbedPane.remove(systemCertificatePanel);
		} else {
			if (true == visible)
				certificateTabbedPane.insertTab(bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"), null, systemCertificatePanel, bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"), 0);
		}
	}
	
	/**
	 * Odpowiada na pytanie czy zakładka Magazynu Windows jest widoczna, czy nie
	 * @return <code>true</code> jeżeli zakładka jest widoczna, <code>false<code> w przyciwnym przypadku
	 */
	public boolean isSystemCertificateTabVisible() {
		// A tab's content panel is a child component of the tabbed pane, so scanning the pane's
		// children tells whether the tab is currently in the pane.
		Component[] components = certificateTabbedPane.getComponents();
		for (Component component: components)
			if (component.equals(systemCertificatePanel))
				return true;
		return false;
	}
	
	/**
	 * Pozwala na ustawienie widoczności zakładki Certyfikaty LDAP (domyślnie ustawiona na true)
	 * @param visible
	 */
	public void setLDAPCertificateTabVisible(boolean visible) {
		// Insert position is 0 on an empty pane and 1 otherwise, which puts LDAP after the system
		// tab when the system tab sits at index 0. With [system, file] showing, LDAP goes in
		// between, giving [system, LDAP, file].
		if (this.isLDAPCertificateTabVisible()) {
			if (false == visible)
				certificateTabbedPane.remove(ldapCertificatesPanel);
		} else {
			if (true == visible)
				if (certificateTabbedPane.getTabCount() == 0)
					certificateTabbedPane.insertTab(bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), null, ldapCertificatesPanel, bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), 0);
				else
					certificateTabbedPane.insertTab(bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), null, ldapCertificatesPanel, bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), 1);
		}
	}
	
	/**
	 * 
	 * @return <code>true</code> jeżeli zakładka jest widoczna, <code>false<code> w przyciwnym przypadku
	 */
	public boolean isLDAPCertificateTabVisible() {
		Component[] components = certificateTabbedPane.getComponents();
		for (Component component: components)
			if (component.equals(ldapCertificatesPanel))
				return true;
		return false;
	}

	/**
	 * Insert position equals the tab count, capped at 2, so the file tab goes last. For example,
	 * with one tab present it goes in at index 1, and with two or three present it goes in at
	 * index 2.
	 */
	public void setFileCertificateTabVisible(boolean visible) {
		if (this.isFileCertificateTabVisible()) {
			if (false == visible)
				certificateTabbedPane.remove(fileCertificatePanel);
		} else {
			if (true == visible)
				if (certificateTabbedPane.getTabCount() == 0)
					certificateTabbedPane.insertTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), null, fileCertificatePanel, bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), 0);
				else if (certificateTabbedPane.getTabCount() == 1)
					certificateTabbedPane.insertTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), null, fileCertificatePanel, bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), 1);
				else
					certificateTabbedPane.insertTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), null, fileCertificatePanel, bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), 2);
		}
	}
	
	public boolean isFileCertificateTabVisible() {
		Component[] components = certificateTabbedPane.getComponents();
		for (Component component: components)
			if (component.equals(fileCertificatePanel))
				return true;
		return false;
	}
	
	/**
	 * The same flag goes to all three source models. The selection model is left unchanged, so
	 * entries already chosen stay listed.
	 */
	public void setFilterCertificatesBySignPurpose(boolean filterBySignPurpose) {
		systemCertificateStoreTableModel.setFilterCertificatesBySignPurpose(filterBySignPurpose);
		ldapCertificateStoreTableModel.setFilterCertificatesBySignPurpose(filterBySignPurpose);
		fileCertificateStoreTableModel.setFilterCertificatesBySignPurpose(filterBySignPurpose);
	}
	/**
	 * Reads the flag from the system model only. It matches the others as long as the flag is
	 * changed only through the setter above.
	 */
	public boolean isFilterCertificatesBySignPurpose() {
		return systemCertificateStoreTableModel.isFilterCertificatesBySignPurpose();
	}
	public void setFilterCertificatesByEncryptPurpose(boolean filterByEncryptPurpose) {
		systemCertificateStoreTableModel.setFilterCertificatesByEncryptPurpose(filterByEncryptPurpose);
		ldapCertificateStoreTableModel.setFilterCertificatesByEncryptPurpose(filterByEncryptPurpose);
		fileCertificateStoreTableModel.setFilterCertificatesByEncryptPurpose(filterByEncryptPurpose);
	}
	public boolean isFilterCertificatesByEncryptPurpose() {
		return systemCertificateStoreTableModel.isFilterCertificatesByEncryptPurpose();
	}

    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds every model and widget and lays them out; the constructor depends on all fields
        // being non-null afterwards. The source models and the selection model are separate
        // instances, so adding to the selection never changes a source table.
        fileCertificateStoreTableModel = new CertificateStoreTableModel();
        ldapCertificateStoreTableModel = new CertificateStoreTableModel();
        systemCertificateStoreTableModel = new CertificateStoreTableModel();
        selectedCertsStoreTableModel = new CertificateStoreTableModel();
        // Holds LDAPConfiguration objects. findButtonActionPerformed casts the selected item back
        // to that type.
        ldapServerConfigurationComboBoxModel = new DefaultComboBoxModel<>();
        filterPanel = new javax.swing.JPanel();
        hideExpiredCheckBox = new javax.swing.JCheckBox();
        showOnlyQualifiedCheckBox = new javax.swing.JCheckBox();
        functionalButtonPanel = new javax.swing.JPanel();
        showButton = new javax.swing.JButton();
        allCertsPanel = new javax.swing.JPanel();
        certificateTabbedPane = new javax.swing.JTabbedPane();
        ldapCertificatesPanel = new javax.swing.JPanel();
        serverPanel = new javax.swing.JPanel();
        serverLabel = new javax.swing.JLabel();
        ldapServerConfigurationComboBox = new JComboBox<>();
        findPanel = new javax.swing.JPanel();
        findLabel = new javax.swing.JLabel();
        findTextField = new javax.swing.JTextField();
        findButton = new javax.swing.JButton();
        ldapCertificateScrollPane = new javax.swing.JScrollPane();
        // Overrides the tooltip so that hovering over a row describes that whole row, not just one
        // cell. The view row index is used directly as the model index, which holds only while no
        // sorter or filter is installed on the table.
        ldapCertificateTable = new javax.swing.JTable()
        {
            //Implement table cell tool tips.
            public String getToolTipText(MouseEvent e)
            {
                String tip = null;
                java.awt.Point p = e.getPoint();
                // rowAtPoint gives -1 when the pointer is below the last row. A null tip is then
                // returned, and Swing shows no tooltip.
                int rowIndex = rowAtPoint(p);
                int rowCount = getRowCount();
                
                // For a row in range, the tip is a header line giving the qualified or unqualified
                // label from the bundle, followed by one "column: value" line for each column.
                // With the two source columns that makes three lines, and there is no separator
                // after the last line.
                if(rowIndex > -1 && rowIndex < rowCount)
                {
                    tip = "";
            
                    // The qualification flag is read from the model's entry for this row, while
                    // the column values are read through the table.
                    CertificateEntry cert = ldapCertificateStoreTableModel.getCertificateEntryAt(rowIndex);
                    if(cert.isCertificateQualified())
                        tip += bundle.getString("Certyfikat kwalifikowany") + ":";
                    else
                        tip += bundle.getString("Certyfikat niekwalifikowany") + ":";
                    tip += SystemUtils.LINE_SEPARATOR;
                    
                    int colCount = getColumnCount();
                    for(int i = 0; i < colCount; i++)
                    {
                        tip += getColumnName(i) + ": " + getValueAt(rowIndex, i);
                        if(i != colCount-1)
                            tip += SystemUtils.LINE_SEPARATOR;
                    }
                }
                return tip;
            }
            // Tips are created as MultilineToolTip bound to this table instead of the default
            // JToolTip.
            public JToolTip createToolTip()
            {
                JToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        // Every column type is drawn by the shared CertificateTableCellRenderer, because
        // Object.class covers all column classes.
        ldapCertificateTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());
        systemCertificatePanel = new javax.swing.JPanel();
        systemCertificateScrollPane = new javax.swing.JScrollPane();
        // Same row tooltip as the LDAP table, but each entry is looked up in the system store
        // model.
        systemCertificateTable = new javax.swing.JTable()
        {
            //Implement table cell tool tips.
            public String getToolTipText(MouseEvent e)
            {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int rowCount = getRowCount();
                
                if(rowIndex > -1 && rowIndex < rowCount)
                {
                    tip = "";
        
                    CertificateEntry cert = systemCertificateStoreTableModel.getCertificateEntryAt(rowIndex);
                    if(cert.isCertificateQualified())
                        tip += bundle.getString("Certyfikat kwalifikowany") + ":";
                    else
                        tip += bundle.getString("Certyfikat niekwalifikowany") + ":";
                    tip += SystemUtils.LINE_SEPARATOR;
                    
                    int colCount = getColumnCount();
                    for(int i = 0; i < colCount; i++)
                    {
                        tip += getColumnName(i) + ": " + getValueAt(rowIndex, i);
                        if(i != colCount-1)
                            tip += SystemUtils.LINE_SEPARATOR;
                    }
                }
                return tip;
            }
            //Creates a multiline tool tip using our own tip class
            public JToolTip createToolTip()
            {
                JToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        systemCertificateTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());
        refreshSystemCertificatesButton = new javax.swing.JButton();
        fileCertificatePanel = new javax.swing.JPanel();
        fileCertificateScrollPane = new javax.swing.JScrollPane();
        // Same row tooltip, with entries taken from the file model.
        fileCertificateTable = new javax.swing.JTable()
        {
            //Implement table cell tool tips.
            public String getToolTipText(MouseEvent e)
            {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int rowCount = getRowCount();
                
                if(rowIndex > -1 && rowIndex < rowCount)
                {
                    tip = "";
            
                    CertificateEntry cert = fileCertificateStoreTableModel.getCertificateEntryAt(rowIndex);
                    if(cert.isCertificateQualified())
                        tip += bundle.getString("Certyfikat kwalifikowany") + ":";
                    else
                        tip += bundle.getString("Certyfikat niekwalifikowany") + ":";
                    tip += SystemUtils.LINE_SEPARATOR;
                    
                    int colCount = getColumnCount();
                    for(int i = 0; i < colCount; i++)
                    {
                        tip += getColumnName(i) + ": " + getValueAt(rowIndex, i);
                        if(i != colCount-1)
                            tip += SystemUtils.LINE_SEPARATOR;
                    }
                }
                return tip;
            }
            //Creates a multiline tool tip using our own tip class
            public JToolTip createToolTip()
            {
                JToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        fileCertificateTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());
        addCertFromFileButton = new javax.swing.JButton();
        selectedCertsPanel = new javax.swing.JPanel();
        selectedCertsTabbedPane = new javax.swing.JTabbedPane();
        selectedCertsScrollPane = new javax.swing.JScrollPane();
        // Same row tooltip, with entries taken from the selection model.
        selectedCertsTable = new javax.swing.JTable()
        {
            //Implement table cell tool tips.
            public String getToolTipText(MouseEvent e)
            {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int rowCount = getRowCount();
                
                if(rowIndex > -1 && rowIndex < rowCount)
                {
                    tip = "";
            
                    CertificateEntry cert = selectedCertsStoreTableModel.getCertificateEntryAt(rowIndex);
                    if(cert.isCertificateQualified())
                        tip += bundle.getString("Certyfikat kwalifikowany") + ":";
                    else
                        tip += bundle.getString("Certyfikat niekwalifikowany") + ":";
                    tip += SystemUtils.LINE_SEPARATOR;
                    
                    int colCount = getColumnCount();
                    for(int i = 0; i < colCount; i++)
                    {
                        tip += getColumnName(i) + ": " + getValueAt(rowIndex, i);
                        if(i != colCount-1)
                            tip += SystemUtils.LINE_SEPARATOR;
                    }
                }
                return tip;
            }
            //Creates a multiline tool tip using our own tip class
            public JToolTip createToolTip()
            {
                JToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        selectedCertsTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());
        buttonPanel = new javax.swing.JPanel();
        approveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        selectionButtonPanel = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();

        // The source tables show subject and expiry date. setColumnsSizes relies on these two
        // columns being present.
        fileCertificateStoreTableModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {
            CertificateStoreTableModel.Column.SUBJECT,
            CertificateStoreTableModel.Column.VALID_NOT_AFTER
        });
        fileCertificateStoreTableModel.setShowOnlyQualifiedCertificates(false);
        ldapCertificateStoreTableModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {
            CertificateStoreTableModel.Column.SUBJECT,
            CertificateStoreTableModel.Column.VALID_NOT_AFTER
        });
        ldapCertificateStoreTableModel.setShowOnlyQualifiedCertificates(false);
        systemCertificateStoreTableModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {
            CertificateStoreTableModel.Column.SUBJECT,
            CertificateStoreTableModel.Column.VALID_NOT_AFTER
        });
        systemCertificateStoreTableModel.setShowOnlyQualifiedCertificates(false);
        selectedCertsStoreTableModel.setColumnsToShow(new CertificateStoreTableModel.Column[] {
            CertificateStoreTableModel.Column.SUBJECT
        });
        // Expired certificates stay visible in the selection table. The hide-expired box never
        // reaches this model, so a chosen certificate does not vanish when the box is ticked.
        selectedCertsStoreTableModel.setShowExpiredCertificates(true);
        selectedCertsStoreTableModel.setShowOnlyQualifiedCertificates(false);

        setName("Form"); // NOI18N
        // Panel grid: filters at (0,0); source tabs at (0,1) spanning two columns; Add/Remove at
        // (2,1); selection at (3,1); Show at (1,2); a filler at (2,2); Approve/Cancel at (0,3)
        // across four columns.
        setPreferredSize(new java.awt.Dimension(700, 350));
        setLayout(new java.awt.GridBagLayout());

        filterPanel.setName("filterPanel"); // NOI18N
        filterPanel.setLayout(new java.awt.GridBagLayout());

        // This local bundle hides the field of the same name inside initComponents; both load the
        // same base name.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages"); // NOI18N
        hideExpiredCheckBox.setText(bundle.getString("MultiCertificateSelectionPanel.hideExpiredCheckBox.text")); // NOI18N
        hideExpiredCheckBox.setName("hideExpiredCheckBox"); // NOI18N
        // The handler reads the box's state after the click, so the models receive the new value.
        hideExpiredCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hideExpiredCheckBoxActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        filterPanel.add(hideExpiredCheckBox, gridBagConstraints);

        showOnlyQualifiedCheckBox.setText(bundle.getString("MultiCertificateSelectionPanel.showOnlyQualifiedCheckBox.text")); // NOI18N
        showOnlyQualifiedCheckBox.setName("showOnlyQualifiedCheckBox"); // NOI18N
        showOnlyQualifiedCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showOnlyQualifiedCheckBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        filterPanel.add(showOnlyQualifiedCheckBox, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        // The filter panel only stretches sideways (HORIZONTAL fill) and takes no vertical weight,
        // so extra height goes to the table rows.
        add(filterPanel, gridBagConstraints);

        functionalButtonPanel.setName("functionalButtonPanel"); // NOI18N
        functionalButtonPanel.setLayout(new java.awt.GridBagLayout());

        showButton.setText(bundle.getString("MultiCertificateSelectionPanel.showButton.text")); // NOI18N
        // Starts disabled; from then on only updateButtons enables it, when exactly one source row
        // is selected.
        showButton.setEnabled(false);
        showButton.setMinimumSize(new java.awt.Dimension(100, 23));
        showButton.setName("showButton"); // NOI18N
        showButton.setPreferredSize(new java.awt.Dimension(100, 23));
        showButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        functionalButtonPanel.add(showButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // Show sits at column 1 of row 2, just below the source tabs, and its NORTHEAST anchor
        // keeps it in the top-right corner of its cell.
        add(functionalButtonPanel, gridBagConstraints);

        allCertsPanel.setName("allCertsPanel"); // NOI18N
        allCertsPanel.setLayout(new java.awt.GridBagLayout());

        certificateTabbedPane.setName("certificateTabbedPane"); // NOI18N
        certificateTabbedPane.setPreferredSize(new java.awt.Dimension(375, 185));

        ldapCertificatesPanel.setName("ldapCertificatesPanel"); // NOI18N
        ldapCertificatesPanel.setLayout(new java.awt.GridBagLayout());

        serverPanel.setName("serverPanel"); // NOI18N
        serverPanel.setLayout(new java.awt.GridBagLayout());

        serverLabel.setText(bundle.getString("MultiCertificateSelectionPanel.serverLabel.text")); // NOI18N
        serverLabel.setName("serverLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        serverPanel.add(serverLabel, gridBagConstraints);

        // The combo box and the public add, set and remove configuration methods share this one
        // model.
        ldapServerConfigurationComboBox.setModel(ldapServerConfigurationComboBoxModel);
        ldapServerConfigurationComboBox.setName("ldapServerConfigurationComboBox"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        serverPanel.add(ldapServerConfigurationComboBox, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        ldapCertificatesPanel.add(serverPanel, gridBagConstraints);

        findPanel.setName("findPanel"); // NOI18N
        findPanel.setLayout(new java.awt.GridBagLayout());

        findLabel.setText(bundle.getString("MultiCertificateSelectionPanel.findLabel.text")); // NOI18N
        findLabel.setName("findLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        findPanel.add(findLabel, gridBagConstraints);

        findTextField.setName("findTextField"); // NOI18N
        // Pressing Enter in the search field runs a search, through the Find button.
        findTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                findTextFieldActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        findPanel.add(findTextField, gridBagConstraints);

        findButton.setText(bundle.getString("MultiCertificateSelectionPanel.findButton.text")); // NOI18N
        findButton.setMinimumSize(new java.awt.Dimension(100, 23));
        findButton.setName("findButton"); // NOI18N
        findButton.setPreferredSize(new java.awt.Dimension(100, 23));
        findButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                findButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        findPanel.add(findButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        ldapCertificatesPanel.add(findPanel, gridBagConstraints);

        ldapCertificateScrollPane.setName("ldapCertificateScrollPane"); // NOI18N
        ldapCertificateTable.setModel(ldapCertificateStoreTableModel);
        ldapCertificateTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
        ldapCertificateTable.setName("ldapCertificateTable"); // NOI18N
        ldapCertificateTable.setRowHeight(22);
        // SINGLE_SELECTION caps each table at one selected row, so Add and Show always act on at
        // most one certificate.
        ldapCertificateTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        ldapCertificateTable.setShowHorizontalLines(false);
        ldapCertificateTable.setShowVerticalLines(false);
        // Lets a keystroke typed into the table be passed to the cell editor's component when a
        // cell starts editing.
        ldapCertificateTable.setSurrendersFocusOnKeystroke(true);
        ldapCertificateTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ldapCertificateTableMouseClicked(evt);
            }
        });
        ldapCertificateTable.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                ldapCertificateTableFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                ldapCertificateTableFocusLost(evt);
            }
        });
        // keyPressed handles Tab and Enter; keyTyped only refreshes the buttons.
        ldapCertificateTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                ldapCertificateTableKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                ldapCertificateTableKeyTyped(evt);
            }
        });
        ldapCertificateScrollPane.setViewportView(ldapCertificateTable);
        // getParent returns the viewport only after setViewportView, so this call must stay after
        // it. It paints the area below the last row white.
        ldapCertificateTable.getParent().setBackground(Color.WHITE);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        ldapCertificatesPanel.add(ldapCertificateScrollPane, gridBagConstraints);

        // This adds the tab at index 0. The constructor later removes and re-inserts the tabs, so
        // this order is not the order the user sees.
        certificateTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.ldapCertificatesPanel.TabConstraints.tabTitle"), ldapCertificatesPanel); // NOI18N

        systemCertificatePanel.setName("systemCertificatePanel"); // NOI18N
        systemCertificatePanel.setLayout(new java.awt.GridBagLayout());

        systemCertificateScrollPane.setName("systemCertificateScrollPane"); // NOI18N
        systemCertificateTable.setModel(systemCertificateStoreTableModel);
        systemCertificateTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
        systemCertificateTable.setName("systemCertificateTable"); // NOI18N
        systemCertificateTable.setRowHeight(22);
        systemCertificateTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        systemCertificateTable.setShowHorizontalLines(false);
        systemCertificateTable.setShowVerticalLines(false);
        systemCertificateTable.setSurrendersFocusOnKeystroke(true);
        systemCertificateTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                systemCertificateTableMouseClicked(evt);
            }
        });
        systemCertificateTable.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                systemCertificateTableFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                systemCertificateTableFocusLost(evt);
            }
        });
        systemCertificateTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                systemCertificateTableKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                systemCertificateTableKeyTyped(evt);
            }
        });
        systemCertificateScrollPane.setViewportView(systemCertificateTable);
        systemCertificateTable.getParent().setBackground(Color.WHITE);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        systemCertificatePanel.add(systemCertificateScrollPane, gridBagConstraints);

        refreshSystemCertificatesButton.setText(bundle.getString("MultiCertificateSelectionPanel.refreshSystemCertificatesButton.text")); // NOI18N
        refreshSystemCertificatesButton.setMinimumSize(new java.awt.Dimension(100, 23));
        refreshSystemCertificatesButton.setName("refreshSystemCertificatesButton"); // NOI18N
        refreshSystemCertificatesButton.setPreferredSize(new java.awt.Dimension(100, 23));
        refreshSystemCertificatesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshSystemCertificatesButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        systemCertificatePanel.add(refreshSystemCertificatesButton, gridBagConstraints);

        // The system tab starts at index 1 here, before the constructor rearranges the tabs.
        certificateTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.systemCertificatePanel.TabConstraints.tabTitle"), systemCertificatePanel); // NOI18N

        fileCertificatePanel.setName("fileCertificatePanel"); // NOI18N
        fileCertificatePanel.setLayout(new java.awt.GridBagLayout());

        fileCertificateScrollPane.setName("fileCertificateScrollPane"); // NOI18N
        fileCertificateTable.setModel(fileCertificateStoreTableModel);
        fileCertificateTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
        fileCertificateTable.setName("fileCertificateTable"); // NOI18N
        fileCertificateTable.setRowHeight(22);
        fileCertificateTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        fileCertificateTable.setShowHorizontalLines(false);
        fileCertificateTable.setShowVerticalLines(false);
        fileCertificateTable.setSurrendersFocusOnKeystroke(true);
        fileCertificateTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fileCertificateTableMouseClicked(evt);
            }
        });
        fileCertificateTable.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                fileCertificateTableFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                fileCertificateTableFocusLost(evt);
            }
        });
        fileCertificateTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                fileCertificateTableKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                fileCertificateTableKeyTyped(evt);
            }
        });
        fileCertificateScrollPane.setViewportView(fileCertificateTable);
        fileCertificateTable.getParent().setBackground(Color.WHITE);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        fileCertificatePanel.add(fileCertificateScrollPane, gridBagConstraints);

        addCertFromFileButton.setText(bundle.getString("MultiCertificateSelectionPanel.addCertFromFileButton.text")); // NOI18N
        addCertFromFileButton.setMinimumSize(new java.awt.Dimension(100, 23));
        addCertFromFileButton.setName("addCertFromFileButton"); // NOI18N
        addCertFromFileButton.setPreferredSize(new java.awt.Dimension(100, 23));
        addCertFromFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addCertFromFileButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        fileCertificatePanel.add(addCertFromFileButton, gridBagConstraints);

        // The file tab starts at index 2 here, before the constructor rearranges the tabs.
        certificateTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.fileCertificatePanel.TabConstraints.tabTitle"), fileCertificatePanel); // NOI18N

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        allCertsPanel.add(certificateTabbedPane, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        // The source tabs and the selection panel each get weightx 0.5, so extra width is shared
        // equally between them.
        add(allCertsPanel, gridBagConstraints);

        selectedCertsPanel.setName("selectedCertsPanel"); // NOI18N
        selectedCertsPanel.setLayout(new java.awt.GridBagLayout());

        selectedCertsTabbedPane.setName("selectedCertsTabbedPane"); // NOI18N
        selectedCertsTabbedPane.setPreferredSize(new java.awt.Dimension(250, 185));

        selectedCertsScrollPane.setName("selectedCertsScrollPane"); // NOI18N
        selectedCertsTable.setModel(selectedCertsStoreTableModel);
        selectedCertsTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
        selectedCertsTable.setName("selectedCertsTable"); // NOI18N
        selectedCertsTable.setRowHeight(22);
        selectedCertsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        selectedCertsTable.setShowHorizontalLines(false);
        selectedCertsTable.setShowVerticalLines(false);
        selectedCertsTable.setSurrendersFocusOnKeystroke(true);
        selectedCertsTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                selectedCertsTableMouseClicked(evt);
            }
        });
        selectedCertsTable.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                selectedCertsTableFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                selectedCertsTableFocusLost(evt);
            }
        });
        selectedCertsTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                selectedCertsTableKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                selectedCertsTableKeyTyped(evt);
            }
        });
        selectedCertsScrollPane.setViewportView(selectedCertsTable);
        selectedCertsTable.getParent().setBackground(Color.WHITE);

        // The selection table sits in a tabbed pane with a single tab.
        selectedCertsTabbedPane.addTab(bundle.getString("MultiCertificateSelectionPanel.selectedCertsScrollPane.TabConstraints.tabTitle"), selectedCertsScrollPane); // NOI18N

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        selectedCertsPanel.add(selectedCertsTabbedPane, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 10);
        // The selection panel fills column 3 of row 1, to the right of the Add/Remove column.
        add(selectedCertsPanel, gridBagConstraints);

        buttonPanel.setName("buttonPanel"); // NOI18N
        buttonPanel.setLayout(new java.awt.GridBagLayout());

        approveButton.setText(bundle.getString("MultiCertificateSelectionPanel.approveButton.text")); // NOI18N
        // Approve stays disabled until the selection table has at least one row.
        approveButton.setEnabled(false);
        approveButton.setMinimumSize(new java.awt.Dimension(100, 23));
        // This name must match APPROVE_BUTTON_NAME so that callers searching by name find the
        // button.
        approveButton.setName("APPROVE_BUTTON"); // NOI18N
        approveButton.setPreferredSize(new java.awt.Dimension(100, 23));
        approveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                approveButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        buttonPanel.add(approveButton, gridBagConstraints);

        // Cancel has no handler of its own; it only fires listeners added through
        // addCancelButtonActionListener.
        cancelButton.setText(bundle.getString("MultiCertificateSelectionPanel.cancelButton.text")); // NOI18N
        cancelButton.setMinimumSize(new java.awt.Dimension(100, 23));
        cancelButton.setName("CANCEL_BUTTON"); // NOI18N
        cancelButton.setPreferredSize(new java.awt.Dimension(100, 23));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        buttonPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        // The approve/cancel row spans all four grid columns, with Approve anchored west and
        // Cancel east.
        add(buttonPanel, gridBagConstraints);

        selectionButtonPanel.setName("selectionButtonPanel"); // NOI18N
        selectionButtonPanel.setLayout(new java.awt.GridBagLayout());

        addButton.setText(bundle.getString("MultiCertificateSelectionPanel.addButton.text")); // NOI18N
        addButton.setToolTipText(bundle.getString("MultiCertificateSelectionPanel.addButton.toolTipText")); // NOI18N
        addButton.setName("addButton"); // NOI18N
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        selectionButtonPanel.add(addButton, gridBagConstraints);

        removeButton.setText(bundle.getString("MultiCertificateSelectionPanel.removeButton.text")); // NOI18N
        removeButton.setToolTipText(bundle.getString("MultiCertificateSelectionPanel.removeButton.toolTipText")); // NOI18N
        removeButton.setName("removeButton"); // NOI18N
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        selectionButtonPanel.add(removeButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // Add and Remove share one narrow column, with Add anchored to the bottom of the top half
        // and Remove to the top of the bottom half, so the pair sits at the vertical center.
        add(selectionButtonPanel, gridBagConstraints);

        jPanel1.setName("jPanel1"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // Empty filler panel that takes the grid cells to the right of the Show button.
        add(jPanel1, gridBagConstraints);

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Zamienia znaki specjalne filtra LDAP na sekwencje ucieczki.
     */
    private static String escapeLdapFilterValue(String value) {
        // Replaces each LDAP filter special character with a backslash and its two-digit hex code,
        // as in the LDAP string filter syntax. For example "a*(b)" becomes "a\2a\28b\29", so user
        // input cannot open or close filter groups or add wildcards. value must not be null.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                // The NUL character also needs escaping, or it would end the filter value early.
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void findButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_findButtonActionPerformed
        // The combo box's current item picks the server. With no configurations the item is null,
        // and the method only logs and returns.
        final LDAPConfiguration conf = (LDAPConfiguration)ldapServerConfigurationComboBoxModel.getSelectedItem();
        if (conf == null) {
        	log.warn("Nie znaleziono konfiguracji serwera LDAP do wykorzystania");
        	return;
        }
        
        // Both are declared outside the try so that the finally block can close the stream and
        // disconnect even when opening fails halfway.
        LdapURLConnection conn = null;
    	InputStream ldapIn = null;
        try {
        	// The search runs on the event thread, so the wait cursor is the only feedback while
        	// the server answers. The finally block always resets it.
        	setCursor(PREDEFINIED_WAIT_CURSOR);
        	
        	ArrayList<CertificateEntry> certificates = new ArrayList<CertificateEntry>();

        	// Host and port come from the configuration, and the empty file part means the query
        	// is given through request properties, not the URL path.
        	URL url = new URL("ldap", conf.getHostname(), conf.getPort(), "");
            conn = (LdapURLConnection)url.openConnection();	// In fact this returns a LdapUrlConnection
            
            // Without a base DN no "dn" property is set.
            if (conf.getBaseDN() != null)
            	conn.setRequestProperty("dn", conf.getBaseDN());
            conn.setRequestProperty("attributeDescription", "userCertificate;binary");
            conn.setRequestProperty("scope", "sub");
            // Asks the server for at most REQUEST_SIZE_LIMIT (50) entries, over the whole subtree,
            // returning the userCertificate attribute in binary form.
            conn.setRequestProperty("sizeLimit", Integer.toString(REQUEST_SIZE_LIMIT));
            
            String textToFind = findTextField.getText();
            // A blank search text matches every entry that has a cn.
            if (StringUtils.isBlank(textToFind))
            	conn.setRequestProperty("filter", "(cn=*)");
            else {
                String escapedText = escapeLdapFilterValue(textToFind);
                // The escaped text is matched as a substring of cn, mail or sn. For example
                // "nowak" gives (|(cn=*nowak*)(mail=*nowak*)(sn=*nowak*)).
                conn.setRequestProperty("filter", "(|(cn=*"+escapedText+"*)(mail=*"+escapedText+"*)(sn=*"+escapedText+"*))");
            }
        	
            // The returned stream holds the certificates one after another, and each pass of the
            // loop below parses the next one.
            ldapIn = conn.getInputStream(); 
			boolean eof = false;
	        // Only the catch branches end the loop, through break; a successful parse just goes on
	        // to the next certificate.
	        while (false == eof) {
	        	try {
	                // Every certificate is wrapped in a CertificateEntry with a null second
	                // argument.
	                X509Certificate certificate = new iaik.x509.X509Certificate(ldapIn);
	                certificates.add(new CertificateEntry(certificate, null));
	                log.debug("Pobrano certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(certificate));
	            } catch (EOFException ex) {
	            	// Running out of input is the normal way the loop ends.
	            	log.debug("Koniec strumienia certyfikatów");
	                eof = true;
	                break;
	            } catch (IOException ex) {
	                // Hitting the server's own size limit is not treated as an error. The user is
	                // told how many certificates came back, and the certificates read so far are
	                // kept.
	                if ((ex).getCause() instanceof LimitExceededException) { //NOI18N
	                	log.debug("Serwer LDAP ograniczył ilość pobieranych certyfikatów do " + certificates.size(), ex);
	    				JOptionPane.showMessageDialog(this, String.format(bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.serverLimitReached.message"), certificates.size()), bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.serverLimitReached.title"), JOptionPane.INFORMATION_MESSAGE);
	    				eof = true;
	                    break;
	                }
	                else {
	                	// Any other I/O failure leaves the loop and reaches the outer IOException
	                	// handler, and no results are shown.
	                	throw ex;
	                }
	            } catch (CertificateException ex) {
	            	// An entry that cannot be parsed is logged and skipped, and the loop goes on
	            	// reading from the same stream.
	            	log.error("Błąd podczas parsowania certyfikatu: " + ex.toString(), ex);
	            }
	        }
		        
	        // setCertificates is given the new list, so the LDAP table shows this search's
	        // results. The first row is then selected if none is, so Show and Add can be used at
	        // once.
	        ldapCertificateStoreTableModel.setCertificates(certificates);
	        if ((ldapCertificateTable.getSelectedRow() == -1) && (ldapCertificateTable.getRowCount() > 0))
	        	ldapCertificateTable.setRowSelectionInterval(0, 0);
	        
	        // Getting exactly 50 certificates means the request's own limit may have cut the list
	        // short, so the user is told to narrow the search.
	        if (certificates.size() == REQUEST_SIZE_LIMIT)
				JOptionPane.showMessageDialog(this, String.format(bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.configurationLimitReached.message"), REQUEST_SIZE_LIMIT), bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.configurationLimitReached.title"), JOptionPane.INFORMATION_MESSAGE);
        } catch (MalformedURLException ex) {
        	// MalformedURLException is a subclass of IOException, so this catch must come before
        	// the IOException one.
        	log.error("Niepoprawny adres serwera LDAP", ex);
        	FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.malformedURLException.message"), ex);
        	return;
        } catch (IOException ex) {
        	log.error("Błąd I/O podczas pobierania odpowiedzi serwera LDAP: " + ex.toString(), ex);
        	FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.ioError.message"), ex);
        	return;
        } catch (Throwable ex) {
        	// Catches everything else as well, including a failed cast when the "ldap" handler
        	// gives back some other connection type.
        	log.error("Wystąpił błąd podczas pobierania listy certyfikatów", ex);
        	FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.findButtonActionPerformed.globalError.message"), ex);
        	return;
        } finally {
        	// Runs on every path, including the returns in the catch blocks. closeQuietly accepts
        	// a null stream when opening failed, and updateButtons puts Show and Add back in line
        	// with the new rows.
        	IOUtils.closeQuietly(ldapIn);
        	if (conn != null) {
        		conn.disconnect();
        	}
        	setCursor(null);
        	updateButtons();
        }
    }//GEN-LAST:event_findButtonActionPerformed

    private void findTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_findTextFieldActionPerformed
        // doClick does nothing while Find is disabled, so Enter has no effect when there is no
        // configuration.
        findButton.doClick();
    }//GEN-LAST:event_findTextFieldActionPerformed

    private void hideExpiredCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_hideExpiredCheckBoxActionPerformed
    	try {
    		setCursor(PREDEFINIED_WAIT_CURSOR);
    		
			// The box hides expired certificates, so each source model gets the opposite of its
			// state; the selection model is left unchanged.
			ldapCertificateStoreTableModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
    		systemCertificateStoreTableModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
			fileCertificateStoreTableModel.setShowExpiredCertificates(!hideExpiredCheckBox.isSelected());
		} catch (Exception ex) {
        	log.error("Błąd podczas filtrowania listy certyfikatów", ex);
			FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.hideExpiredCheckBoxActionPerformed.error.message"), ex);
			return;
		} finally {
			setCursor(null);
			updateButtons();
		}
    }//GEN-LAST:event_hideExpiredCheckBoxActionPerformed

    private void showOnlyQualifiedCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showOnlyQualifiedCheckBoxActionPerformed
    	try {
    		setCursor(PREDEFINIED_WAIT_CURSOR);
    		
			// Unlike the expiry box, this flag goes to the models as is. The selection model is
			// again left unchanged.
			ldapCertificateStoreTableModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
    		systemCertificateStoreTableModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
			fileCertificateStoreTableModel.setShowOnlyQualifiedCertificates(showOnlyQualifiedCheckBox.isSelected());
		} catch (Exception ex) {
        	log.error("Błąd podczas filtrowania listy certyfikatów", ex);
			FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.showOnlyQualifiedCheckBoxActionPerformed.error.message"), ex);
			return;
		} finally {
			setCursor(null);
			updateButtons();
		}
    }//GEN-LAST:event_showOnlyQualifiedCheckBoxActionPerformed

    /**
     * Shows the one selected certificate of the visible source tab in a modal CertificateDialog.
     * The call returns only after the dialog is closed.
     */
    private void showButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showButtonActionPerformed
    	try {
        	X509Certificate certificate = null;
    		Component selectedTab = certificateTabbedPane.getSelectedComponent();
    		// The button is enabled only while a tab is selected, so selectedTab is not null here;
    		// any tab other than the three source tabs raises AssertionError.
    		if (selectedTab.equals(ldapCertificatesPanel)) {
    			int row = ldapCertificateTable.getSelectedRow();
    			if (row == -1) {
    				return;
    			}

    			certificate = ldapCertificateStoreTableModel.getCertificateAt(row);
    		} else if (selectedTab.equals(systemCertificatePanel)) {
    			int row = systemCertificateTable.getSelectedRow();
    			if (row == -1) {
    				return;
    			}

    			certificate = systemCertificateStoreTableModel.getCertificateAt(row);
    		} else if (selectedTab.equals(fileCertificatePanel)) {
    			int row = fileCertificateTable.getSelectedRow();
    			if (row == -1) {
    				return;
    			}

    			certificate = fileCertificateStoreTableModel.getCertificateAt(row);
    		} else {
    			// This should never happen
    			throw new AssertionError();
    		}
    		
        	// The dialog is modal and placed relative to this panel.
        	CertificateDialog dialog = new CertificateDialog(certificate);
            dialog.setLocationRelativeTo(this);
            dialog.setModal(true);
            dialog.setVisible(true);
    	} catch (Exception ex) {
        	log.error("Błąd podczas wyświetlania wybranego certyfikatu", ex);
			FaultUtils.showFault(this, bundle.getString("MultiCertificateSelectionPanel.showButtonActionPerformed.error.message"), ex);
    	}
    }//GEN-LAST:event_showButtonActionPerformed

    private void ldapCertificateTableFocusGained(FocusEvent evt) {//GEN-FIRST:event_ldapCertificateTableFocusGained
    	// When the table gains focus with no selection, its first row is selected so that keyboard
    	// users can press Enter to add at once.
    	if ((ldapCertificateTable.getSelectedRow() == -1) && (ldapCertificateTable.getRowCount() > 0))
    		ldapCertificateTable.setRowSelectionInterval(0, 0);
    	updateButtons();
    }//GEN-LAST:event_ldapCertificateTableFocusGained

    private void ldapCertificateTableFocusLost(FocusEvent evt) {//GEN-FIRST:event_ldapCertificateTableFocusLost
    	updateButtons();
    }//GEN-LAST:event_ldapCertificateTableFocusLost

    private void ldapCertificateTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_ldapCertificateTableKeyPressed
    	// Tab goes to the project's SwingUtilities helper instead of the table's own cell-to-cell
    	// Tab handling.
    	if (evt.getKeyCode() == KeyEvent.VK_TAB) {
    		SwingUtilities.transferFocusAndConsume(evt);
    	} else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
    		// Consuming Enter after the click stops the table's own Enter binding from also moving
    		// the selection down one row.
    		addButton.doClick();
    		evt.consume();
    	}
    }//GEN-LAST:event_ldapCertificateTableKeyPressed

    private void ldapCertificateTableKeyTyped(KeyEvent evt) {//GEN-FIRST:event_ldapCertificateTableKeyTyped
    	updateButtons();
    }//GEN-LAST:event_ldapCertificateTableKeyTyped

    private void ldapCertificateTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_ldapCertificateTableMouseClicked
    	// The first click of a double-click arrives with a count of 1 and only refreshes the
    	// buttons; the second, with a count of 2, adds the row. Other mouse buttons never add.
    	if ((evt.getButton() == MouseEvent.BUTTON1) && (evt.getClickCount() >= 2))
    		addButton.doClick();
    	else
    		updateButtons();
    }//GEN-LAST:event_ldapCertificateTableMouseClicked

    private void approveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_approveButtonActionPerformed
        // Approve is enabled only while the selection table has rows.
        int selected = selectedCertsStoreTableModel.getVisibleCertificates().size();
        if (selected == -1)
            throw new RuntimeException("No certificate selected in table!"); //NOI18N
        // The selection is stored before the listeners run, so every listener can read it through
        // getSelectedCertificates.
        selectedCertificates = selectedCertsStoreTableModel.getVisibleCertificates();
        
        // Powiadom wszystkich słuchaczy
        ActionListener[] listeners = approveButtonListenerList.getListeners(ActionListener.class);
        // Each listener gets the approve button's own event, in the order that
        // EventListenerList.getListeners returns them.
        for(ActionListener l: listeners)
        	l.actionPerformed(evt);
    }//GEN-LAST:event_approveButtonActionPerformed

    private void addButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
    	// Copies the selected row of the visible source tab into the selection model, skipping
    	// entries the selection model already contains. Every return still runs the finally block,
    	// which resets the cursor and refreshes the buttons.
    	try {
    		setCursor(PREDEFINIED_WAIT_CURSOR);
    		
    		Component selectedTab = certificateTabbedPane.getSelectedComponent();
    		// Called only with a tab selected, because updateButtons disables Add otherwise. Enter
    		// and double-click reach this method through doClick, which does nothing while Add is
    		// disabled.
    		if (selectedTab.equals(ldapCertificatesPanel)) {
    			int row = ldapCertificateTable.getSelectedRow();
    			if (row == -1) {
    				return;
    			}
    			CertificateEntry entry = ldapCertificateStoreTableModel.getCertificateEntryAt(row);
    			if (entry == null)
    				return;
    			// The duplicate check rests on the selection model's contains, so adding the same
    			// certificate twice leaves one row.
    			if (false == selectedCertsStoreTableModel.contains(entry))
    				selectedCertsStoreTableModel.addCertificate(entry);
    			return;
    		} else if (selectedTab.equals(systemCertificatePanel)) {
    			int row = systemCertificateTable.getSelectedRow();
    			if (row == -1) {
    				return;
    			}
    			CertificateEntry entry = systemCertificateStoreTableModel.getCertificateEntryAt(row);
    			if (entry == null)
    				return;
    			if (false == selectedCertsStoreTableModel.contains(entry))
    				selectedCertsStoreTableModel.addCertificate(entry);
    			return;
    		} else if (selectedTab.equals(fileCertificatePanel)) {
    			int row = fileCertificateTable.getSelectedRow();
    			if (row == -1) {
    				return;
    			}
    			CertificateEntry entry = fileCertificateStoreTableModel.getCertificateEntryAt(row);
    			if (entry != null)
	    			if (false == selectedCertsStoreTableModel.contains(entry))
	    				selectedCertsStoreTableModel.addCertificate(entry);
	    		return;
    		} else {
    			// This should never happen
    			throw new AssertionError();
    		}
    	} finally {
    		setCursor(null);
    		updateButtons();
    	}
    }//GEN-LAST:event_addButtonActionPerformed

    private void removeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
    	// Removes the selected entry from the selection model, then selects the row now at the
    	// same position so that Delete can be pressed again.
    	try {
    		setCursor(PREDEFINIED_WAIT_CURSOR);
    		
    		int row = selectedCertsTable.getSelectedRow();
    		if (row == -1) {
    			return;
    		}
    		CertificateEntry entry = selectedCertsStoreTableModel.getCertificateEntryAt(row);
    		if (entry == null) {
    			return;
    		}
    		selectedCertsStoreTableModel.removeCertificate(entry);
    		
    		// Keeps the selection on the same position, moved back to the new last row when
    		// needed. For example, removing row 2 of 3 leaves 2 rows, and min(2, 1) selects row 1.
    		// Removing the only row gives min(0, -1) = -1, and nothing is selected.
    		row = Math.min(row, (selectedCertsStoreTableModel.getRowCount() - 1));
    		if (row == -1) {
    			return;
    		}
    		selectedCertsTable.setRowSelectionInterval(row, row);
    	} finally {
    		setCursor(null);
    		updateButtons();
    	}
    }//GEN-LAST:event_removeButtonActionPerformed

    private void selectedCertsTableFocusGained(FocusEvent evt) {//GEN-FIRST:event_selectedCertsTableFocusGained
    	// As with the source tables, gaining focus selects the first row, so Delete can act
    	// without a click.
    	if ((selectedCertsTable.getSelectedRow() == -1) && (selectedCertsTable.getRowCount() > 0))
    		selectedCertsTable.setRowSelectionInterval(0, 0);
    	updateButtons();
    }//GEN-LAST:event_selectedCertsTableFocusGained

    private void selectedCertsTableFocusLost(FocusEvent evt) {//GEN-FIRST:event_selectedCertsTableFocusLost
    	updateButtons();
    }//GEN-LAST:event_selectedCertsTableFocusLost

    private void selectedCertsTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_selectedCertsTableKeyPressed
    	if (evt.getKeyCode() == KeyEvent.VK_TAB) {
    		// Tab leaves the table through the helper.
    		SwingUtilities.transferFocusAndConsume(evt);
    	} else if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
    		// Delete runs Remove through doClick, which does nothing while Remove is disabled.
    		removeButton.doClick();
    	}
    }//GEN-LAST:event_selectedCertsTableKeyPressed

    private void selectedCertsTableKeyTyped(KeyEvent evt) {//GEN-FIRST:event_selectedCertsTableKeyTyped
    	updateButtons();
    }//GEN-LAST:event_selectedCertsTableKeyTyped

    private void selectedCertsTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_selectedCertsTableMouseClicked
    	updateButtons();
    }//GEN-LAST:event_selectedCertsTableMouseClicked

    /**
     * Reloads the key store and replaces the system model's contents with its certificates. The
     * constructor runs this once on Windows.
     */
    private void refreshSystemCertificatesButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_refreshSystemCertificatesButtonActionPerformed
    	try {
    		setCursor(PREDEFINIED_WAIT_CURSOR);
    		
    		// Loads the store with a null stream and a null password before the certificates are
    		// read.
    		keyStore.engineLoad(null, null);
    		
    		Collection<CertificateEntry> certificates = keyStore.getCertificates();
    		// The old rows are cleared first, so a refresh never leaves duplicates or certificates
    		// that have since been removed.
    		systemCertificateStoreTableModel.removeAllCertificates();
    		systemCertificateStoreTableModel.addCertificates(certificates);
    		
    		// The first row is selected only when nothing is selected yet, so a user's earlier
    		// selection is not overwritten.
    		if ((systemCertificateTable.getSelectedRow() == -1) && (systemCertificateTable.getRowCount() > 0))
                systemCertificateTable.setRowSelectionInterval(0, 0);
    	} catch (Exception ex) {
    		log.error("Błąd podczas pobierania listy certyfikatów z Magazynu Windows", ex);
    		FaultUtils.showFault(this, "Wystąpił błąd podczas pobierania listy certyfikatów z Magazynu Windows", ex);
    		return;
    	} finally {
    		setCursor(null);
    		updateButtons();
    	}
    }//GEN-LAST:event_refreshSystemCertificatesButtonActionPerformed

    private void systemCertificateTableFocusGained(FocusEvent evt) {//GEN-FIRST:event_systemCertificateTableFocusGained
    	if ((systemCertificateTable.getSelectedRow() == -1) && (systemCertificateTable.getRowCount() > 0))
    		systemCertificateTable.setRowSelectionInterval(0, 0);
    	updateButtons();
    }//GEN-LAST:event_systemCertificateTableFocusGained

    private void systemCertificateTableFocusLost(FocusEvent evt) {//GEN-FIRST:event_systemCertificateTableFocusLost
    	updateButtons();
    }//GEN-LAST:event_systemCertificateTableFocusLost

    private void systemCertificateTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_systemCertificateTableKeyPressed
    	if (evt.getKeyCode() == KeyEvent.VK_TAB) {
    		SwingUtilities.transferFocusAndConsume(evt);
    	} else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
    		addButton.doClick();
    		evt.consume();
    	}
    }//GEN-LAST:event_systemCertificateTableKeyPressed

    private void systemCertificateTableKeyTyped(KeyEvent evt) {//GEN-FIRST:event_systemCertificateTableKeyTyped
    	updateButtons();
    }//GEN-LAST:event_systemCertificateTableKeyTyped

    private void systemCertificateTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_systemCertificateTableMouseClicked
    	if ((evt.getButton() == MouseEvent.BUTTON1) && (evt.getClickCount() >= 2))
    		addButton.doClick();
    	else
    		updateButtons();
    }//GEN-LAST:event_systemCertificateTableMouseClicked

    private void addCertFromFileButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addCertFromFileButtonActionPerformed
    	// Lets the user pick one or more certificate files and adds each certificate that reads
    	// correctly to the file model. A bad file is reported on its own and does not stop the
    	// rest.
    	JFileChooser chooser = new JFileChooser();
    	chooser.setFileFilter(new FileFilter() {
    		@Override
    		public boolean accept(File f) {
    			// Directories must pass, or the user could not browse into them. Files match by
    			// extension in any letter case, so "A.CER" passes and "a.pem" does not.
    			return (f != null) && (f.isDirectory() || (f.isFile() && (f.getName().toLowerCase().endsWith(".cer") || f.getName().toLowerCase().endsWith(".crt"))));
    		}
    		
    		@Override
    		public String getDescription() {
    			return bundle.getString("MultiCertificateSelectionPanel.addCertFromFileButton.certificateFilter.name");
    		}
    	});
    	// Turning off the "all files" filter leaves only the certificate filter to pick from.
    	chooser.setAcceptAllFileFilterUsed(false);
    	chooser.setMultiSelectionEnabled(true);
    	int ans = chooser.showOpenDialog(this);
    	if (ans == JFileChooser.APPROVE_OPTION) {
        	File[] files = chooser.getSelectedFiles();
        	// Every chosen file gets its own stream, try block and error dialog.
        	for (File file: files) {
        		FileInputStream is = null;
            	try {
            		is = new FileInputStream(file);
            		X509Certificate certificate = CertificateUtils.openCertificate(is);
            		// A null result skips the file. The finally block below still closes the
            		// stream, because continue leaves the try through finally.
            		if (certificate == null)
            			continue;
            		
            		CertificateEntry cert = new CertificateEntry(certificate, null);
            		// Files that yield the same certificate by the model's contains are added only
            		// once.
            		if (false == fileCertificateStoreTableModel.contains(cert)) {
            			fileCertificateStoreTableModel.addCertificate(cert);
	            		if ((fileCertificateTable.getSelectedRow() == -1) && (fileCertificateTable.getRowCount() > 0))
	            			fileCertificateTable.setRowSelectionInterval(0, 0);
            		}
            	} catch (Exception ex) {
                	// The error message names the failing file, and the loop then goes on to the
                	// next file.
                	log.error("Błąd podczas dodawania certyfikatu z pliku: " + file, ex);
                	FaultUtils.showFault(this, "Błąd podczas wczytywania certyfikatu z pliku: " + file, ex);
                } finally {
                	// closeQuietly also accepts null, which covers a file that could not be
                	// opened.
                	IOUtils.closeQuietly(is);
                }
        	}
    	}
    	updateButtons();
    }//GEN-LAST:event_addCertFromFileButtonActionPerformed

    /**
     * Same focus rule as the other tables: the first row is selected if none is.
     */
    private void fileCertificateTableFocusGained(FocusEvent evt) {//GEN-FIRST:event_fileCertificateTableFocusGained
    	if ((fileCertificateTable.getSelectedRow() == -1) && (fileCertificateTable.getRowCount() > 0))
    		fileCertificateTable.setRowSelectionInterval(0, 0);
    	updateButtons();
    }//GEN-LAST:event_fileCertificateTableFocusGained

    private void fileCertificateTableFocusLost(FocusEvent evt) {//GEN-FIRST:event_fileCertificateTableFocusLost
    	updateButtons();
    }//GEN-LAST:event_fileCertificateTableFocusLost

    private void fileCertificateTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_fileCertificateTableKeyPressed
    	if (evt.getKeyCode() == KeyEvent.VK_TAB) {
    		SwingUtilities.transferFocusAndConsume(evt);
    	} else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
    		addButton.doClick();
    		evt.consume();
    	}
    }//GEN-LAST:event_fileCertificateTableKeyPressed

    private void fileCertificateTableKeyTyped(KeyEvent evt) {//GEN-FIRST:event_fileCertificateTableKeyTyped
    	updateButtons();
    }//GEN-LAST:event_fileCertificateTableKeyTyped

    private void fileCertificateTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_fileCertificateTableMouseClicked
    	// A double-click with the first button adds the file certificate; any other click only
    	// refreshes the buttons.
    	if ((evt.getButton() == MouseEvent.BUTTON1) && (evt.getClickCount() >= 2))
    		addButton.doClick();
    	else
    		updateButtons();
    }//GEN-LAST:event_fileCertificateTableMouseClicked


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addButton;
    private javax.swing.JButton addCertFromFileButton;
    private javax.swing.JPanel allCertsPanel;
    private javax.swing.JButton approveButton;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTabbedPane certificateTabbedPane;
    private javax.swing.JPanel fileCertificatePanel;
    private javax.swing.JScrollPane fileCertificateScrollPane;
    /**
     * Filled only by addCertFromFileButtonActionPerformed; entries persist until the panel is
     * discarded.
     */
    private pl.pelritec.procertum.dialogs.CertificateStoreTableModel fileCertificateStoreTableModel;
    private javax.swing.JTable fileCertificateTable;
    private javax.swing.JPanel filterPanel;
    private javax.swing.JButton findButton;
    private javax.swing.JLabel findLabel;
    private javax.swing.JPanel findPanel;
    private javax.swing.JTextField findTextField;
    private javax.swing.JPanel functionalButtonPanel;
    private javax.swing.JCheckBox hideExpiredCheckBox;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane ldapCertificateScrollPane;
    /**
     * Filled only by setCertificates in the search, so each search replaces the previous list.
     */
    private pl.pelritec.procertum.dialogs.CertificateStoreTableModel ldapCertificateStoreTableModel;
    private javax.swing.JTable ldapCertificateTable;
    private javax.swing.JPanel ldapCertificatesPanel;
    /**
     * Shows the LDAPConfiguration items of the model below, each drawn through its toString.
     */
    private javax.swing.JComboBox ldapServerConfigurationComboBox;
    /**
     * Shared by the combo box and the public configuration methods; its selected item chooses the
     * server for the next search.
     */
    private DefaultComboBoxModel ldapServerConfigurationComboBoxModel;
    private javax.swing.JButton refreshSystemCertificatesButton;
    private javax.swing.JButton removeButton;
    private javax.swing.JPanel selectedCertsPanel;
    private javax.swing.JScrollPane selectedCertsScrollPane;
    /**
     * Backs the selection table and is the only source of the certificates returned on Approve.
     */
    private pl.pelritec.procertum.dialogs.CertificateStoreTableModel selectedCertsStoreTableModel;
    private javax.swing.JTabbedPane selectedCertsTabbedPane;
    private javax.swing.JTable selectedCertsTable;
    private javax.swing.JPanel selectionButtonPanel;
    private javax.swing.JLabel serverLabel;
    private javax.swing.JPanel serverPanel;
    private javax.swing.JButton showButton;
    private javax.swing.JCheckBox showOnlyQualifiedCheckBox;
    private javax.swing.JPanel systemCertificatePanel;
    private javax.swing.JScrollPane systemCertificateScrollPane;
    /**
     * Refilled from the key store each time the system certificates are refreshed.
     */
    private pl.pelritec.procertum.dialogs.CertificateStoreTableModel systemCertificateStoreTableModel;
    private javax.swing.JTable systemCertificateTable;
    // End of variables declaration//GEN-END:variables
    
}
