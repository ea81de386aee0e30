package pl.pelritec.procertum.dialogs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.util.Comparators;

/**
 * Implementacja bazowego modelu tabelki dla kontrolki wyboru/dodawania certyfikatów.
 */
public class CertificateStoreTableModel implements TableModel
{

	/** scierzka do ikony certyfikatu dużego - certyfikat kwalifikowany */
	private static final String QUALIFIED_CERT_ICON = "pl/pelritec/procertum/resources/images/cert_big_q.png";
	/** scierzka do ikony certyfikatu dużego */
	private static final String CERT_ICON = "pl/pelritec/procertum/resources/images/cert_big.png";
	/** scierzka do ikony certyfikatu dużego - certyfikat posiada zerwany łańcuch certyfikacji */
	private static final String CERT_WARNING_ICON = "pl/pelritec/procertum/resources/images/cert_warning_big.png";
	/** scierzka do ikony certyfikatu dużego - certyfikat, którego ważność certyfikatu jest przekroczona */
	private static final String CERT_ERROR_ICON = "pl/pelritec/procertum/resources/images/cert_error_big.png";
	/** scierzka do ikony certyfikatu miniaturowego - certyfikat kwalifikowany */
	private static final String QUALIFIED_CERT_MINI_ICON = "pl/pelritec/procertum/resources/images/cert_mini_q.png";
	/** scierzka do ikony certyfikatu miniaturowego */
	private static final String CERT_MINI_ICON = "pl/pelritec/procertum/resources/images/cert_mini.png";
	/** scierzka do ikony certyfikatu miniaturowego - certyfikat posiada zerwany łańcuch certyfikacji */
	private static final String CERT_MINI_WARNING_ICON = "pl/pelritec/procertum/resources/images/cert_warning_mini.png";
	/** scierzka do ikony certyfikatu miniaturowego - certyfikat, którego ważność certyfikatu jest przekroczona */
	private static final String CERT_MINI_ERROR_ICON = "pl/pelritec/procertum/resources/images/cert_error_mini.png";
	
	/** nazwa property opisującego aktualnie żądane kolumny do wyświetlenia */
	public static final String PROP_COLUMNS_TO_SHOW = "columnsToShow";
	/** nazwa property opisującego flagę czy wyświetlać certyfiaty nieważne */
	public static final String PROP_SHOW_EXPIRED_CERTIFICATES = "showExpiredCertificates";
	/** nazwa property opisującego filtr kwalifikowanych certyfikatów */
	public static final String PROP_SHOW_ONLY_QUALIFIED_CERTIFICATES = "showOnlyQualifiedCertificates";
	/** nazwa property opisującego filtr tekstowy nazwy podmiotu dla wyświetlanych certyfikatów */
	public static final String PROP_FILTER_BY_SUBJECT_NAME_TEXT = "filterBySubjectNameText";
	/** nazwa property opisującego flagę czy filtrować certyfikaty szyfrowania */
	public static final String PROP_FILTER_BY_ENCRYPT_PURPOSE = "filterByEncryptPurpose";
	/** nazwa property opisującego flagę czy filtrować certyfikaty podpisu */
	public static final String PROP_FILTER_BY_SIGN_PURPOSE = "filterBySignPurpose";
	
	/** łańcuch bundle'owy do komunikatów */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl.pelritec.procertum.dialogs.Messages");
	
	private final Logger log = LoggerFactory.getLogger(CertificateStoreTableModel.class);
	
	private final Comparator comparator = Comparators.getCertificateSubjectFriendlyNameComparator();
	
	private final Format dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Wyliczenie kolumn jakie mogą być wyświetlane.
	 */
	public enum Column
	{
		/** kolumna z identyfikatorem wlaściciela certyfikatu */
		SUBJECT(bundle.getString("issuedFor")),
		/** kolumna z identyfikatorem wydawcy certyfikatu */
		ISSUER(bundle.getString("issuedBy")),
		/** kolumna z datą ważności certyfikatu*/
		VALID_NOT_AFTER(bundle.getString("certPropNotAfter")),
		/** kolumna z numerem seryjnym certyfikatu */
		SERIAL(bundle.getString("certPropSerial"));
		
		/** nazwa kolumny */
		private String columnName;
		
		/**
		 * Konstruktor wyliczenia.
		 *
		 * @param columnName Nazwa kolumny.
		 */
		private Column(String columnName)
		{
			this.columnName = columnName;
		}
		
		/**
		 * Zwraca nazwę kolumny.
		 *
		 * @return Nazwa kolumny.
		 */
		public String getColumnName()
		{
			return columnName;
		}
	}
	
	/** aktualnie wyświetlane kolumny w tabelce */
	private final ArrayList<Column> columnNames = new ArrayList<Column>(Arrays.asList(Column.values()));
	
	/** lista nasłuchujących na zmiane danych w modelu */
	private final EventListenerList listenerList = new EventListenerList();
	
	/** obiekt zarządzający notyfikacjami o zmianach właściwości */
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	
	/** lista wszystkich certyfikatów reprezentowana przez tabelkę */
	private final CopyOnWriteArrayList<CertificateEntry> allCerts = new CopyOnWriteArrayList<CertificateEntry>();
	
	/** lista certyfikatów które są aktualnie wyświetane w tabelce */
	private final ArrayList<CertificateEntry> visibleCerts = new ArrayList<CertificateEntry>();
	
	/** flaga czy pokazywać certyfikaty nieważne */
	private boolean showExpiredCertificates = false;
	
	/** flage czy odfiltrować certyfikaty podpisu */
	private boolean filterBySignPurpose = false;
	
	/** flage czy odfiltrować certyfikaty szyfrowania */
	private boolean filterByEncryptPurpose = false;
	
	/** flaga czy pokazywać tylko certyfikaty kwalifikowane */
	private boolean showOnlyQualifiedCertificates = true;
	
	/** filtr tekstowy dla certyfikatów */
	private String filterBySubjectNameText = null;
	
	/**
	 * Konstruktor klasy modelu pustego.
	 */
	public CertificateStoreTableModel()
	{
	}
	
	/**
	 * Konstruktor klasy z modelem ze zdefiniowaną listą certyfikatów.
	 *
	 * @param certificates Lista certyfikatów.
	 */
	public CertificateStoreTableModel(Collection<CertificateEntry> certificates)
	{
		setCertificates(certificates);
	}
	
	/**
	 * Ustala listę kolumn jakie mają być wyświetlane.
	 *
	 * @param columns Kolumny do wyświetlania.
	 */
	public void setColumnsToShow(Column[] columns)
	{
		if(columns == null)
		{
			throw new NullPointerException("Tablica kolumn do wyświetlenia nie może być null");
		}
		
		Column[] oldValue = columnNames.toArray(new Column[0]);
		
		columnNames.clear();
		
		// The caller's order and duplicates are ignored; columns always appear in enum order. For
		// example, {SERIAL, SUBJECT, SERIAL} gives [SUBJECT, SERIAL], and an empty array leaves no
		// columns.
		Set<Column> columnSet = new HashSet<Column>(Arrays.asList(columns));
		
		if(columnSet.contains(Column.SUBJECT))
		{
			columnNames.add(Column.SUBJECT);
		}
		
		if(columnSet.contains(Column.ISSUER))
		{
			columnNames.add(Column.ISSUER);
		}
		
		if(columnSet.contains(Column.VALID_NOT_AFTER))
		{
			columnNames.add(Column.VALID_NOT_AFTER);
		}
		
		if(columnSet.contains(Column.SERIAL))
		{
			columnNames.add(Column.SERIAL);
		}
		
		// The HEADER_ROW event tells listeners that the column set changed. It is sent before the
		// property event, so property listeners see a table that is already rebuilt.
		fireTableStructureChanged();
		
		Column[] newValue = columnNames.toArray(new Column[0]);
		// Both values are new, distinct arrays, and array equals compares identity, so this event
		// fires on every call, even when the columns are unchanged.
		propertySupport.firePropertyChange(PROP_COLUMNS_TO_SHOW, oldValue, newValue);
	}
	
	/**
	 * Dodaje certyfikat na listę zarządzaną i wyświetlaną przez modela tabelki.
	 *
	 * @param certificate Certyfikat do dodania
	 */
	public void addCertificate(CertificateEntry certificate)
	{
		if(certificate == null)
		{
			throw new NullPointerException("Dodawane CertyficateEntry nie może być null");
		}
		
		if(true == allCerts.addIfAbsent(certificate))
		{
			log.debug("Dodano nowy certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(certificate.getCertificate()));
			
			// Filter before firing, so listeners that read rows during the event see the updated
			// visibleCerts. Every add re-runs the full filter and sort.
			filterCertificates();
			fireTableDataChanged();
		}
		else
		{
			log.debug("Nie udało się dodać certyfikatu do listy: " + CertificateInfoUtil.getSubjectFriendlyName(certificate.getCertificate()));
		}
	}
	
	/**
	 * Dodaje certyfikaty na listę zarządzaną i wyświetlaną przez modela tabelki.
	 *
	 * @param certificates Kolekcja certyfikatów do dodania.
	 */
	public void addCertificates(Collection<CertificateEntry> certificates)
	{
		if(certificates == null)
		{
			throw new NullPointerException("Dodawana kolekcja CertyficateEntry nie może być null");
		}
		
		// Collects whether anything was added, so the filter, sort and table event run once after
		// the loop rather than once per entry.
		boolean refresh = false;
		
		for(CertificateEntry certificate : certificates)
		{
			if(true == allCerts.addIfAbsent(certificate))
			{
				log.debug("Dodano nowy certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(certificate.getCertificate()));
				refresh = true;
			}
			else
			{
				log.debug("Nie udało się dodać certyfikatu do listy: " + CertificateInfoUtil.getSubjectFriendlyName(certificate.getCertificate()));
			}
		}
		
		if(refresh)
		{
			filterCertificates();
			fireTableDataChanged();
		}
	}
	
	/**
	 * Sprawdza czy dany certyfikat już znajduje się na liście zarządzanej i wyświetlanej 
	 * przez bieżący model.
	 *
	 * @param certificate Certyfikat do sprawdzenia.
	 * @return True - jeśli certyfikat jest już na liście.
	 */
	public boolean contains(CertificateEntry certificate)
	{
		// Checks every managed entry, including those hidden by the current filters, not just the
		// visible rows.
		return allCerts.contains(certificate);
	}
	
	/**
	 * Usuwa certyfikat o zadanym indeksie w tabelce.
	 *
	 * @param index Indeks certyfikatu do usunięcia.
	 */
	public void removeCertificate(int index)
	{
		// The index counts visible, filtered and sorted rows, not positions in allCerts. An index
		// out of range throws IndexOutOfBoundsException.
		CertificateEntry certificate = getCertificateEntryAt(index);
		removeCertificate(certificate);
	}
	
	/**
	 * Usuwa certyfikat z listy.
	 *
	 * @param certificate Certyfikat do usunięcia.
	 */
	public void removeCertificate(CertificateEntry certificate)
	{
		if(certificate == null)
		{
			throw new NullPointerException("Usuwany CertyficateEntry nie może być null");
		}
		
		// Removes only the first entry that equals the argument.
		boolean refresh = allCerts.remove(certificate);
		
		if(refresh)
		{
			log.debug("Usunięto certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(certificate.getCertificate()));
			filterCertificates();
			fireTableDataChanged();
		}
		else
		{
			log.debug("Nie usunięto certyfikatu, gdyż nie ma go na liście: " + CertificateInfoUtil.getSubjectFriendlyName(certificate.getCertificate()));
		}
	}
	
	/**
	 * Usuwa wszystkie certyfikaty zarządzane i wyświetlane przez bieżący model.
	 */
	public void removeAllCertificates()
	{
		// The table event fires even when the list was already empty.
		allCerts.clear();
		log.debug("Usuwanie wszystkich certyfikwatów z listy");
		filterCertificates();
		fireTableDataChanged();
	}
	
	/**
	 * Ustawia nową listę zarządzaną i wyświetlaną przez bieżący model.
	 *
	 * @param certificates Lista certyfikatów.
	 */
	public void setCertificates(Collection<CertificateEntry> certificates)
	{
		// A null collection just empties the model. The entries are copied in, so later changes to
		// the caller's collection do not reach the model.
		allCerts.clear();
		if(certificates != null)
		{
			allCerts.addAll(certificates);
		}
		
		log.debug("Ustawiono nową listę certyfikatów: " + allCerts.size());
		filterCertificates();
		fireTableDataChanged();
	}
	
	/**
	 * Zwraca listę wszystkich certyfikatów zarządzanych i wyświetlanych przez modela.
	 *
	 * @return Lista wszystkich certyfikatów.
	 */
	public Collection<CertificateEntry> getAllCertificates()
	{
		// Returns a copy; changing it does not change the model or fire events.
		return new ArrayList<CertificateEntry>(allCerts);
	}
	
	/**
	 * Zwraca listę wszystkich certyfikatów, które aktualnie są wyświetlane
	 * przez model. Czyli spełniają one wszystkie ustawione flagi dotyczące
	 * filtrowania przy wyświetlaniu.
	 *
	 * @return Lista aktualnie wyświetlanych certyfikatów.
	 */
	public Collection<CertificateEntry> getVisibleCertificates()
	{
		return new ArrayList<CertificateEntry>(visibleCerts);
	}
	
	
	// ================== publiczne metody implementujące interfejs TableModel ====================
	/**
	 * Zwraca liczbę wierszy (certyfikatów) wyświetlanych przez model.
	 *
	 * @return Liczba wyświetlanych certyfikatów.
	 */
	public int getRowCount()
	{
		return visibleCerts.size();
	}
	
	/**
	 * Zwraca liczbę kolumn aktualnie wyświetlanych przez modela.
	 *
	 * @return Liczba wyświetlanych kolumn.
	 */
	public int getColumnCount()
	{
		return columnNames.size();
	}
	
	/**
	 * Zwraca nazwę kolumny o podanym indeksie.
	 *
	 * @param columnIndex Indeks kolumny. Bazuje na aktualnych wyświetlanych
	 *            kolumnach.
	 * @return Nazwa kolumny.
	 */
	public String getColumnName(int columnIndex)
	{
		// The index counts the currently shown columns, not the enum ordinal. With only [SUBJECT,
		// SERIAL] shown, index 1 is SERIAL.
		return columnNames.get(columnIndex).getColumnName();
	}
	
	/**
	 * Zwraca klasę, które obiekty będą wyświetlane w danej kolumnie. Aktualnie
	 * jest to zawsze String.
	 */
	public Class<String> getColumnClass(int columnIndex)
	{
		return String.class;
	}
	
	/**
	 * Zwraca flagę mówiącą, czy dane komórki tabelki można edytować. Zawsze 
	 * false.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}
	
	/**
	 * Zwraca tekst reprezentujący wartość wyświetlaną w podanej
	 * komórce tabeli.
	 *
	 * @param rowIndex Indeks wiersza.
	 * @param columnIndex Indeks kolumny.
	 * @return Wartość komórki.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// The row index counts visible rows after filtering and sorting.
		X509Certificate cert = getCertificateAt(rowIndex);
		Column column = columnNames.get(columnIndex);
		
		String value = null;
		switch(column)
		{
		case SUBJECT:
			value = CertificateInfoUtil.getSubjectFriendlyName(cert);
			break;
		
		case ISSUER:
			value = CertificateInfoUtil.getIssuerFriendlyName(cert);
			break;
		
		case VALID_NOT_AFTER:
			// The expiry date is formatted in the formatter's default time zone as a four-digit
			// year, then a two-digit month and day.
			value = dateFormatter.format(cert.getNotAfter());
			break;
		
		case SERIAL:
			value = CertificateInfoUtil.getSerialNumberString(cert);
			break;
		
		// Reached only by a Column constant that has no case above; such a column shows empty
		// text.
		default:
			value = "";
			break;
		}
		
		return value;
	}
	
	/**
	 * Dla tego modelu ustawianie wartości nic nie wykonuje.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	}
	
	/**
	 * Zwraca certyfikat na zadanej pozycji wiersza w modelu.
	 *
	 * @param index Indeks wiersza.
	 * @return Certyfikat z wiersza.
	 */
	public X509Certificate getCertificateAt(int index)
	{
		return visibleCerts.get(index).getCertificate();
	}
	
	/**
	 * Zwraca certyfikat na zadanej pozycji wiersza w modelu.
	 *
	 * @param index Indeks wiersza.
	 * @return Certyfikat z wiersza.
	 */
	public CertificateEntry getCertificateEntryAt(int index)
	{
		return visibleCerts.get(index);
	}
	
	/**
	 * Flaga czy pokazywać certyfikaty nieważne.
	 *
	 * @return Wartość flagi.
	 */
	public boolean isShowExpiredCertificates()
	{
		return showExpiredCertificates;
	}
	
	/**
	 * Ustawia flagę czy pokazywać certyfikaty nieważne.
	 *
	 * @param showExpiredCertificates Wartość flagi.
	 */
	public void setShowExpiredCertificates(boolean showExpiredCertificates)
	{
		// The filter and the table event always run. The property event fires only when the flag
		// actually changed.
		boolean oldValue = this.showExpiredCertificates;
		
		this.showExpiredCertificates = showExpiredCertificates;
		filterCertificates();
		fireTableDataChanged();
		
		propertySupport.firePropertyChange(PROP_SHOW_EXPIRED_CERTIFICATES, oldValue, showExpiredCertificates);
	}
	
	/**
	 * Flaga czy wyświetlać tylko certyfikaty kwalifikowane. Flaga nie dotyczy 
	 * filtrowania nie ważnych certyfikatów.
	 *
	 * @return Wartość flagi.
	 */
	public boolean isShowOnlyQualifiedCertificates()
	{
		return showOnlyQualifiedCertificates;
	}
	
	/**
	 * Ustawia flagę czy wyświetlać tylko certyfikaty kwalifikowane. Flaga nie dotyczy 
	 * filtrowania nie ważnych certyfikatów.
	 *
	 * @param showOnlyQualifiedCertificates Wartość flagi.
	 */
	public void setShowOnlyQualifiedCertificates(boolean showOnlyQualifiedCertificates)
	{
		boolean oldValue = this.showOnlyQualifiedCertificates;
		
		this.showOnlyQualifiedCertificates = showOnlyQualifiedCertificates;
		filterCertificates();
		fireTableDataChanged();
		
		propertySupport.firePropertyChange(PROP_SHOW_ONLY_QUALIFIED_CERTIFICATES, oldValue, showOnlyQualifiedCertificates);
	}
	
	/**
	 * Ustawia tekstowy filtr wyświetlanych certyfikatów.
	 *
	 * @param textToFilter Tekst dla filtru.
	 */
	public void setFilterCertificatesByTextInSubjectData(String textToFilter)
	{
		// Null turns text filtering off. An empty string matches every certificate, because
		// contains("") is true.
		String oldValue = filterBySubjectNameText;
		
		filterBySubjectNameText = textToFilter;
		filterCertificates();
		fireTableDataChanged();
		propertySupport.firePropertyChange(PROP_FILTER_BY_SUBJECT_NAME_TEXT, oldValue, textToFilter);
	}
	
	/**
	 * Zwraca tekstowy filtr wyświetlanych certyfikatów.
	 *
	 * @return Tekst filtru.
	 */
	public String getFilterCertificatesByTextInSubjectData()
	{
		return filterBySubjectNameText;
	}
	
	/**
	 * Ustawia flagę czy wyświetlać certyfikaty służące do podpisu.
	 *
	 * @param filterBySignPurpose Wartość flagi.
	 */
	public void setFilterCertificatesBySignPurpose(boolean filterBySignPurpose)
	{
		boolean oldValue = this.filterBySignPurpose;
		
		this.filterBySignPurpose = filterBySignPurpose;
		filterCertificates();
		fireTableDataChanged();
		propertySupport.firePropertyChange(PROP_FILTER_BY_SIGN_PURPOSE, oldValue, filterBySignPurpose);
	}
	
	
	/**
	 * Zwraca flagę czy wyświetlać certyfikaty służące do podpisu.
	 *
	 * @return Wartość flagi.
	 */
	public boolean isFilterCertificatesBySignPurpose()
	{
		return filterBySignPurpose;
	}
	
	/**
	 * Ustawia flagę czy wyświetlać certyfikaty służące do szyfrowania.
	 *
	 * @param filterByEncryptPurpose Wartość flagi.
	 */
	public void setFilterCertificatesByEncryptPurpose(boolean filterByEncryptPurpose)
	{
		boolean oldValue = this.filterByEncryptPurpose;
		
		this.filterByEncryptPurpose = filterByEncryptPurpose;
		filterCertificates();
		fireTableDataChanged();
		propertySupport.firePropertyChange(PROP_FILTER_BY_ENCRYPT_PURPOSE, oldValue, filterByEncryptPurpose);
	}
	
	/**
	 * Zwraca flagę czy wyświetlać certyfikaty służące do szyfrowania.
	 *
	 * @return Wartość flagi.
	 */
	public boolean isFilterCertificatesByEncryptPurpose()
	{
		return filterByEncryptPurpose;
	}
	
	// ================ metody przetwarzające =====================================
	
	/**
	 * Filtruje wszystkie certyfikaty zgodnie z zadanymi wymaganiami i bierze je do
	 * pola z wyświetlanymi certyfikatami.
	 */
	protected void filterCertificates()
	{
		log.debug("Filtrowanie listy certyfikatów");
		
		// The visible list is rebuilt from scratch on every change; iterating over the
		// copy-on-write list reads a snapshot of allCerts.
		visibleCerts.clear();
		
		for(CertificateEntry certificateEntry : allCerts)
		{
			X509Certificate certificate = certificateEntry.getCertificate();
			
			boolean addThisCert = true;
			
			// czy filtrowac certyfikaty nie wazne
			if(!showExpiredCertificates)
			{
				try
				{
					// Checked against the current time, so both expired and not-yet-valid
					// certificates are hidden.
					certificate.checkValidity();
				}
				catch(CertificateExpiredException e)
				{
					addThisCert = false;
				}
				catch(CertificateNotYetValidException e)
				{
					addThisCert = false;
				}
			}
			
			// czy filtrowac certyfikaty podpisu
			if(addThisCert && filterBySignPurpose)
			{
				try
				{
					// The sign and encrypt purpose checks run whatever the expired flag is. A
					// certificate whose usage cannot be read is hidden.
					if(! (CertificateUsage.isForDigitalSignature(certificate) ||
							CertificateUsage.isForNonRepudiationOnly(certificate)))
					{
						addThisCert = false;
					}
				}
				catch(CertificateException ex)
				{
					addThisCert = false;
				}
				catch(PKIException ex)
				{
					addThisCert = false;
				}
			}
			
			// czy filtrowac certyfikaty szyfrowani
			if(addThisCert && filterByEncryptPurpose)
			{
				try
				{
					if(! CertificateUsage.isForKeyEncipherment(certificate))
					{
						addThisCert = false;
					}
				}
				catch(CertificateException ex)
				{
					addThisCert = false;
				}
				catch(PKIException ex)
				{
					addThisCert = false;
				}
			}
			
			// czy filtrowac certyfikaty niekwalifiacowane
			if(addThisCert && showOnlyQualifiedCertificates)
			{
				// Qualification comes from the entry itself, not from parsing the certificate.
				// This check runs whatever the expired flag is.
				if(!certificateEntry.isCertificateQualified())
				{
					addThisCert = false;
				}
			}
			
			// czy filtrowac teskstem po nazwie podmiotu
			if(addThisCert && filterBySubjectNameText != null)
			{
				
				// The match is a case-insensitive substring test over the subject's RDN values. If
				// the subject name cannot be parsed, addThisCert keeps its earlier value and the
				// certificate stays visible.
				try
				{
					X500Principal subject = certificate.getSubjectX500Principal();
					String subjectString = principalToString(subject);
					
					// Both sides are lowercased with the default locale.
					if(subjectString.toLowerCase().contains(filterBySubjectNameText.toLowerCase()))
					{
						addThisCert = true;
					}
					else
					{
						addThisCert = false;
					}
				}
				catch(InvalidNameException ignored)
				{
					
				}
				
			}
			
			if(addThisCert)
			{
				visibleCerts.add(certificateEntry);
			}
		}
		
		//posortuj listę (porównywanie wg nazwy posiadacza z certyfikatu (SubjectFriendlyName))
		sortCertificatesBySubjectFrendlyName(visibleCerts);
		
		log.debug("Filtrowanie listy certyfikatów zakończone");
	}
	
	/**
	 * Joins the string values of the subject's RDNs, each preceded by a space. LdapName indexes
	 * RDNs right to left, so "CN=A,O=B,C=PL" gives " PL B A". Values that are not Strings are
	 * skipped.
	 */
	protected String principalToString(X500Principal subject) throws InvalidNameException
	{
		String strSubject = subject.getName(X500Principal.RFC2253);
		LdapName name = new LdapName(strSubject);
		
		String string = "";
		for(Rdn elem : name.getRdns())
		{
			Object value = elem.getValue();
			if((value instanceof String))
			{
				string = string + " " + (String) value;
			}
		}
		
		return string;
	}
	
	/**
	 * Sortowanie listy certyfikatów ze względu na nazwę podmiotu (SubjectFriendlyName)
	 *
	 * @param certs Lista do posortowania.
	 */
	protected void sortCertificatesBySubjectFrendlyName(List<CertificateEntry> certs)
	{
		// Nothing to sort for a null or empty list.
		if(certs == null || certs.isEmpty())
		{
			return;
		}
		
		// The sort is stable, so entries that compare equal keep their order from allCerts.
		Collections.sort(certs, comparator);
	}
	
	// ============= wsparcie dla powiadomień =============
	
	/**
	 * Powiadamia wszystkich nasłuchujących na zmianę przekazanego zdarzenia.
	 *
	 * @param e Zdarzenie zmiany danych modela.
	 */
	protected void fireTableChanged(TableModelEvent e)
	{
		// Guaranteed to return a non-null array
		TableModelListener[] listeners = listenerList.getListeners(TableModelListener.class);
		
		// Listeners are called synchronously on the caller's thread, in the order the list returns
		// them.
		for(TableModelListener listener : listeners)
		{
			listener.tableChanged(e);
		}
	}
	
	/**
	 * Powiadamia wszystkich nasłuchujących o zmianie danych modela tabeli.
	 */
	protected void fireTableDataChanged()
	{
		fireTableChanged(new TableModelEvent(this));
	}
	
	/**
	 * Powiadamia wszystkich nasłuchujących o zmianie struktury tabelki.
	 */
	protected void fireTableStructureChanged()
	{
		fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}
	
	/**
	 * Dodaje nasłuchującego na zmiany w modelu tabelki.
	 *
	 * @param l Nasłuchujący.
	 */
	public void addTableModelListener(TableModelListener l)
	{
		// EventListenerList ignores a null listener.
		listenerList.add(TableModelListener.class, l);
	}
	
	/**
	 * Usuwa nasłuchującego na zmiany w modelu tabelki.
	 *
	 * @param l Nasłuchujący.
	 */
	public void removeTableModelListener(TableModelListener l)
	{
		listenerList.remove(TableModelListener.class, l);
	}
	
	/**
	 * Rejestruje nowego słuchacza zmian właściwości obiektu modela.
	 *
	 * @param listener Słuchacz.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertySupport.addPropertyChangeListener(listener);
	}
	
	/**
	 * Wyrejestrowuje słuchacza zmian właściwości obiektu modela.
	 *
	 * @param listener Słuchacz.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertySupport.removePropertyChangeListener(listener);
	}
	
	// ======================= narzedzia graficzne do obsługi certyfikatu ====================================
	
	/**
	 * Zwraca odpowiednią ikonę miniaturową certyfikatu. Dobór ikony opiera się 
	 * na cechach certyfikatu.
	 *
	 * @param row Indeks wiersza certyfikatu.
	 * @return Ikona miniaturowa certyfikatu.
	 */
	public Icon getCertificateMiniIconAt(int row)
	{
		// The row counts visible rows. The entry's own stored path is used, so no lookup in the
		// certificate store happens here.
		CertificateEntry entry = getCertificateEntryAt(row);
		return getCertificateMiniIcon(entry.getCertificate(), entry.getCertificationPath());
	}
	
	/**
	 * Pobiera ikonę dla certyfikay <code>cert</code>
	 *
	 * @param cert Certyfikat
	 * @param mini Czy ikona ma być miniaturowa.
	 * @param certificationPath Ścieżka certyfikacji dla certyfikatu cert
	 * @return Obraz ikony
	 */
	public static Icon getCertificateIcon(X509Certificate cert, boolean mini, CertificationPath certificationPath)
	{
		ImageIcon icon = null;
		boolean isQualified  = false;
		boolean pathOk = false;
		// With no path given, one is looked up from the store manager. Any path returned without a
		// PKIException counts as complete, because isComplete is not checked on this branch. A
		// PKIException gives the warning icon and a non-qualified status.
		if(certificationPath == null)
		{
			UniCertificateStoreManager csm =
					UniCertificateStoreManagerFactory.getInstance();
			try
			{
				CertificationPath cp = csm.getCertificationPath(cert);
				isQualified = cp.isQualified();
				pathOk = true;
			}
			catch(PKIException e)
			{
			}
		}
		else
		{
			pathOk = certificationPath.isComplete();
			isQualified = certificationPath.isQualified();
		}
		
		if(!pathOk)
		{
			if(mini)
			{
				icon = JFCUtils.getInstance().getIconFromClassLoader(CERT_MINI_WARNING_ICON);
			}
			else
			{
				icon = JFCUtils.getInstance().getIconFromClassLoader(CERT_WARNING_ICON);
			}
		}
		
		// This runs after the path check and overwrites its icon, so a date-invalid certificate
		// shows the error icon even when its path is broken. Precedence: error, then warning, then
		// qualified, then plain.
		if(!CertificateInfoHelpers.certDateValid(cert))
		{
			if(mini)
			{
				icon = JFCUtils.getInstance().getIconFromClassLoader(CERT_MINI_ERROR_ICON);
			}
			else
			{
				icon = JFCUtils.getInstance().getIconFromClassLoader(CERT_ERROR_ICON);
			}
		}
		
		// The plain and qualified icons are only a fallback when neither check above assigned an
		// icon.
		if(icon == null)
		{
			if(isQualified)
			{
				if(mini)
				{
					icon = JFCUtils.getInstance().getIconFromClassLoader(QUALIFIED_CERT_MINI_ICON);
				}
				else
				{
					icon = JFCUtils.getInstance().getIconFromClassLoader(QUALIFIED_CERT_ICON);
				}
			}
			else
			{
				if(mini)
				{
					icon = JFCUtils.getInstance().getIconFromClassLoader(CERT_MINI_ICON);
				}
				else
				{
					icon = JFCUtils.getInstance().getIconFromClassLoader(CERT_ICON);
				}
			}
		}
		return icon;
	}
	
	/**
	 * Pobiera ikonę miniaturową dla certyfikay <code>cert</code>
	 *
	 * @param cert Certyfikat
	 * @return Obraz ikony
	 */
	public static Icon getCertificateMiniIcon(X509Certificate cert)
	{
		return getCertificateIcon(cert, true, null);
	}
	
	/**
	 * Pobiera ikonę dużą dla certyfikay <code>cert</code>
	 *
	 * @param cert Certyfikat
	 * @return Obraz ikony
	 */
	public static Icon getCertificateBigIcon(X509Certificate cert)
	{
		return getCertificateIcon(cert, false, null);
	}
	
	/**
	 * Pobiera ikonę miniaturową dla certyfikay <code>cert</code>
	 *
	 * @param cert Certyfikat
	 * @param certificationPath Ścieżka certyfikacji dla certyfikatu cert
	 * @return Obraz ikony
	 */
	public static Icon getCertificateMiniIcon(X509Certificate cert, CertificationPath certificationPath)
	{
		return getCertificateIcon(cert, true, certificationPath);
	}
	
	/**
	 * Pobiera ikonę dużą dla certyfikay <code>cert</code>
	 *
	 * @param cert Certyfikat
	 * @param certificationPath Ścieżka certyfikacji dla certyfikatu cert
	 * @return Obraz ikony
	 */
	public static Icon getCertificateBigIcon(X509Certificate cert, CertificationPath certificationPath)
	{
		return getCertificateIcon(cert, false, certificationPath);
	}
	
}
