package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

/**
 * Podstawowa implementacja interface'u CRLStore przechowująca listy CRLi w pamięci operacyjnej.
 */
class MemoryCRLStore implements CRLStore {

    /**
     * Map of stored Certificated Revocation Lists (CRLs). CRL are grouped by key. It could points to set with one, more than one
     * or zero CRLs - in this case cache is expired and CRLs should be downloaded again.
     */
    protected Map<String, Set<CRLEntry>> crlsByKey = Collections.synchronizedMap(new LinkedHashMap<String, Set<CRLEntry>>());

    /** Program logu. */
    private static final Logger logger = LoggerFactory.getLogger(MemoryCRLStore.class);

    /** Nazwa magazynu */
    private String name;

    /**
     * Konstruktor tworzący magazyn list CRL ulokowany w pamięci.
     *
     * @param aName nazwa magazynu
     */
    public MemoryCRLStore(String aName) {
        this.name = aName;
    }

    /**
     * Zwraca nazwę magazynu.
     *
     * @return nazwa
     */
    @Override
    public String toString() {
        return this.name == null ? super.toString() : this.name;
    }

    /**
     * Zapamiętuje listę CRL w magazynie.
     *
     * @param key identyfikator identyfikujący listę CRL
     * @param crl lista CRL
     * @return czy lista została zapisana
     * @throws UniCRLException gdy lista jest listą delta CRL
     */
    public boolean addCRL(String key, X509CRL crl) throws UniCRLException {
        // Delta lists are rejected before anything is stored. A null crl is allowed and registers
        // the key with an empty set, meaning the list is still to be fetched.
        if (crl != null && CRLUtil.isDelta(crl)) {
            throw new UniCRLException(PKIErrorCode.UNI_CRL_DELTA_CRL_NOT_SUPPORTED, CRLInfoUtil.getIssuerAndThisUpdate(crl));
        }

        // przechowaj liste
        boolean stored = storeCRL(key, crl);

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().append("Dodano listę CRL do magazynu '").append(this.toString()).append("'")
                    .append("(CRL: ").append(CRLInfoUtil.getIssuerAndThisUpdate(crl)).append("; key: ").append(key)
                    .append(")").toString());
        }

        return stored;
    }

    /**
     * Zapisuje w magazynie listę crl.
     *
     * @param aStoreKey
     *            identyfikator, z którym powiązano tą listę podczas przechowywania w magazynie
     * @param crl
     *            lista CRL
     * @return czy operacja się powiodła
     */
    protected synchronized boolean storeCRL(String aStoreKey, X509CRL crl) {
        boolean stored = true;
        if (this.crlsByKey.containsKey(aStoreKey) && this.crlsByKey.get(aStoreKey) != null) {
            // A null list on a key that already has a set changes nothing and reports false.
            if (crl == null) {
                stored = false;
            } else {
                // Entries are appended, not replaced. CRLEntry does not override equals, so each
                // new entry is distinct and add returns true even for the same list again. The set
                // for a key keeps growing.
                stored = this.crlsByKey.get(aStoreKey).add(new CRLEntry(crl, aStoreKey));
            }
        } else {
            // A missing key, or a key mapped to null, gets a fresh set that replaces any earlier
            // value.
            Set<CRLEntry> crlEntries = new HashSet<CRLEntry>();
            if (crl != null) {
                crlEntries.add(new CRLEntry(crl, aStoreKey));
            }
            // The LinkedHashMap keeps keys in insertion order, which getKeys and getCRLs follow,
            // and it accepts null as a key.
            this.crlsByKey.put(aStoreKey, crlEntries);
        }
        return stored;
    }

    /*
     * (non-Javadoc)
     * @see pl.pelritec.procertum.crl.CRLStore#getCRLs(java.security.cert.CRLSelector, java.util.Date)
     */
    public Set<X509CRL> getCRLs(CRLSelector crlSelector, Date validityDate) throws UniCRLException {

        if (crlSelector == null) {
            throw new IllegalArgumentException("crlSelector is null");
        }

        Set<X509CRL> crls = new HashSet<X509CRL>();

        // pobranie list CRL dla kazdego klucza
        for (String cKey : getKeys()) {
            // Each key goes through getCRLsForKey, so a subclass override such as downloading
            // applies to every key. Equal lists stored under several keys appear once in the
            // result.
            crls.addAll(getCRLsForKey(cKey, crlSelector, validityDate));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Pobrano " + crls.size() + " CRLi z magazynu '" + this.toString() + "'");
        }
        return crls;
    }



    /*
     * (non-Javadoc)
     * @see pl.pelritec.procertum.crl.CRLStore#getCRLsForKey(java.lang.String, java.security.cert.CRLSelector, java.util.Date)
     */
    public synchronized Set<X509CRL> getCRLsForKey(String key, CRLSelector crlSelector, Date crlValidityDate) throws UniCRLException {

        if (key == null || crlSelector == null) {
            throw new IllegalArgumentException("key or crlSelectore is null");
        }

        Set<X509CRL> crls = new HashSet<X509CRL>();
        Set<CRLEntry> keyCRLs = null;

        // pobranie wszystkich list CRL dla danego klucza
        if (this.crlsByKey.containsKey(key)) {
            keyCRLs = this.crlsByKey.get(key);
        }

        if (keyCRLs != null) {
            for (CRLEntry crlEntry : keyCRLs) {

                X509CRL crl = crlEntry.getCrl();
                try {
                    // A list is returned only if it passes both the selector and CRLUtil.matchDate
                    // for crlValidityDate. A date mismatch is logged at info level and skipped,
                    // with no download.
                    if (crlSelector.match(crl)) {
                        if (CRLUtil.matchDate(crl, crlValidityDate)) {
                            logger.debug("Lista CRL pobierana z magazynu '" + this.toString() + "' ma prawidłową datę ważności (CRL: "
                                    + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " + crlValidityDate + "; klucz: '" + key + "')");
                            crls.add(crlEntry.getCrl());
                        }
                        else {
                            logger.info("Lista CRL pobierana z magazynu '" + this.toString() + "' jest przeterminowana (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " + crlValidityDate + "; klucz: '" + key + "')");
                        }
                    }
                } catch (CRLException crle) {
                    logger.error("Błąd podczas przetwarzania listy CRL", crle);
                    // Processing stops at the first CRLException, and lists already collected are
                    // not returned.
                    throw new UniCRLException(crle);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Pobrano " + crls.size() + " CRLi z magazynu '" + this.toString() + "'");
        }

        return crls;
    }

    /**
     * Czyści magazyn CRL. Usuwa wszystkie listy CRL z magazynu.
     */
    public synchronized void clear2() {
        // Empty placeholder keys are removed too, so a DownloadingCRLStore no longer knows which
        // URLs to fetch until they are added again.
        this.crlsByKey.clear();

        if(logger.isDebugEnabled()){
            logger.debug("Wyczyszczono magazyn CRL '" + this.toString() + "'");
        }
    }

    /**
     * Metoda dokonuje wyboru najświeższej listy CRL na podstawie porównania ich dat <code>thisUpdate</code>. Nie bierze pod uwage zadnych innych parametrow.
     *
     * @param crls kolekcja list CRL do przefiltrowania
     * @return lista CRL o najpóźniejszej dacie <code>thisUpdate</code> lub, gdy brak, wartosc <code>null</code>
     * @throws IllegalArgumentException gdy <code>crls</code> okaze się nullem
     * @see X509CRL#getThisUpdate()
     */
    private static X509CRL selectLatest(Set<X509CRL> crls) {
        if (crls == null) {
            throw new IllegalArgumentException("crls is null");
        }
        X509CRL latestCRL = null;
        for (X509CRL crl : crls) {
            // jesli zadna lista nie byla wczesniej wybrana
            if ((latestCRL == null) ||
                    // lub lista jest nowsza od wybranej
                    latestCRL.getThisUpdate().before(crl.getThisUpdate())) {
                latestCRL = crl;
            }
        }
        return latestCRL;
    }

    /**
     * Metoda zwraca listę CRL o najpóźniejszej dacie <em>this update</em> spośród list dla danego klucza lub wartosc <code>null</code>.
     *
     * @param key
     *            identyfikator listy CRL
     * @param crlSelector
     *            {@link java.security.cert.CRLSelector}
     * @param validityDate
     *            data weryfikacji
     * @return lista CRL spełniająca zadane wymagania lub wartość
     *         <code>null</code>
     * @throws UniCRLException
     *             jesli pojawi sie blad podczas pobierania listy CRL
     */
    public X509CRL getCRL(String key, CRLSelector crlSelector, Date validityDate) throws UniCRLException {

        if (key == null || crlSelector == null) {
            throw new IllegalArgumentException("key or crlSelector is null");
        }

        Set<X509CRL> crls = getCRLsForKey(key, crlSelector, validityDate);
        // When nothing matches, callers get null rather than an empty result.
        if (crls == null || crls.isEmpty()) {
            return null;
        }

        // wybierz najnowsza liste CRL
        return selectLatest(crls);
    }

    /**
     * Zwraca listę CRL o najpóźniejszej dacie <em>this update</em> w całej kolekcji lub wartość <code>null</code> .
     *
     * @param crlSelector
     *            {@link java.security.cert.CRLSelector}
     * @param crlValidityDate data weryfikacji
     * @return
     *            lista CRL lub <code>null</code> jesli nie znajdzie takiej
     * @throws UniCRLException
     */
    public X509CRL getLatestCRL(CRLSelector crlSelector, Date crlValidityDate) throws UniCRLException {

        if (crlSelector == null) {
            throw new IllegalArgumentException("crlSelector is null");
        }

        Set<X509CRL> crls = getCRLs(crlSelector, crlValidityDate);
        if (crls == null) {
            return null;
        }

        return selectLatest(crls);
    }

    /**
     * Zwraca kolekcję identyfikatorów dla list CRL zapamiętanych w magazynie.
     *
     * @return
     *            kolekcja identyfikatorów dla list CRL
     */
    public synchronized Set<String> getKeys() {
        // This is a copy in insertion order, so callers may add or clear entries while iterating
        // it.
        Set<String> keys = new LinkedHashSet<String>();
        for (String cKey : this.crlsByKey.keySet()) {
            keys.add(cKey);
        }
        return keys;
    }

}
