package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

/**
 * DownloadingCRLStore jest rozszerzeniem MemoryCRLStore, ktory dokonuje dynamicznego pobierania list CRL
 */
class DownloadingCRLStore extends MemoryCRLStore {
    /** Logger */
    private static final Logger logger2 = LoggerFactory.getLogger(DownloadingCRLStore.class);


    /**
     * Konstruktor tworzacy obiekt
     * @param aName nazwa (primarnie do celow logowania)
     */
    public DownloadingCRLStore(String aName) {
        super(aName);
    }

    /* (non-Javadoc)
     * @see pl.pelritec.procertum.crl.MemoryCRLStore#getCRLsForKey(java.lang.String, java.security.cert.CRLSelector, java.util.Date)
     */
    @Override
    public synchronized Set<X509CRL> getCRLsForKey(String url, CRLSelector crlSelector, Date crlValidDate) throws UniCRLException {       

        // Unlike the base class, a key with no entry in the map yields an empty set and no
        // download. Only keys registered beforehand, for example with a null list, are ever
        // fetched here.
        if (url == null || crlSelector == null) {
            throw new IllegalArgumentException("key or crlSelector is null");
        }

        Set<X509CRL> crls = new HashSet<X509CRL>();
        Set<CRLEntry> keyCRLs = null;

        // pobranie wszystkich list CRL dla danego klucza
        if (crlsByKey.containsKey(url)) {
            keyCRLs = crlsByKey.get(url);            
            // jesli dla danego klucza nie ma list CRL to pobierz
            if (url != null) {
                // An empty set marks a registered key whose list has not been fetched yet.
                // downloadCRL stores the result, so the map is read again to pick up the new
                // entry.
                if ((keyCRLs == null) || (keyCRLs.isEmpty())) {
                    // The download runs while this store's lock is held, so other callers of the
                    // store wait for it.
                    downloadCRL(url);
                    keyCRLs = crlsByKey.get(url);
                }
            }
        }
        if (keyCRLs != null && keyCRLs.iterator().hasNext()) {

            // storeCRL below keeps at most one entry per key, so the first element is the only
            // one.
            CRLEntry crlEntry = keyCRLs.iterator().next();
            X509CRL crl = crlEntry.getCrl();

            if (crlSelector.match(crl)) {
                // An entry is refetched when its list does not cover crlValidDate or when it is
                // older than CRLEntry.CACHE_LIFETIME_MS. The fresh list then replaces crl and is
                // added to the result even if it fails the selector or the date. Those two checks
                // only log.
                try {
                    // jesli lista CRL nie jest wazna na dana date lub minal jej czas przechowywania
                    if (! CRLUtil.matchDate(crl, crlValidDate) || crlEntry.getExpiresAt() < System.currentTimeMillis()) {
                        // pobierz aktualna z sieci
                        crl = downloadCRL(url);
                        if (! crlSelector.match(crl)) {
                            logger2.info("Lista CRL z magazynu '" + this.toString() + "' nie spełnia zadanych wymagań (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " + crlValidDate + "; klucz: '" + url + "')");
                        }
                        if (! CRLUtil.matchDate(crl, crlValidDate)) {
                            logger2.info("Lista CRL z magazynu '" + this.toString() + "' jest przeterminowana (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " + crlValidDate + "; klucz: '" + url + "')");
                        }
                    }
                    if (logger2.isDebugEnabled()) {
                        logger2.debug("Lista CRL z magazynu '" + this.toString() + "' spełnia wstępne wymagania (CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + "; data weryfikacji: " + crlValidDate + "; klucz: '" + url + "')");
                    }
                    // nastepnie dodaj liste do lokalnego kolekcji list CRL aby po wyjsciu z metody je zwrocic
                    crls.add(crl);                    
                } catch (CRLException crle) {
                    logger2.error("Błąd podczas przetwarzania listy CRL", crle);
                    // A CRLException raised while checking or describing the list reaches callers
                    // only as UniCRLException.
                    throw new UniCRLException(crle);
                }
            }
        }
        if (logger2.isDebugEnabled()) {
            logger2.debug("Pobrano " + crls.size() + " CRLi z magazynu '" + this.toString() + "'");
        }
        return crls;
    }

    /* (non-Javadoc)
     * @see pl.pelritec.procertum.crl.MemoryCRLStore#storeCRL(java.lang.String, iaik.x509.X509CRL)
     */
    @Override
    protected synchronized boolean storeCRL(String aStoreKey, X509CRL crl) {
        boolean stored = true;      
        // Replacing instead of appending keeps each key at one entry, and the new CRLEntry
        // restarts the cache lifetime. A null list on a known key leaves the old entry in place
        // and returns false.
        if (crlsByKey.containsKey(aStoreKey) && crlsByKey.get(aStoreKey) != null) {
            // istniejaca lista CRL jest zastepowana nowa
            if (crl == null) {
                stored = false;
            } else {
                crlsByKey.get(aStoreKey).clear();
                stored = crlsByKey.get(aStoreKey).add(new CRLEntry(crl, aStoreKey));
            }
        } else {
            // A new key gets a set even when crl is null. getCRLsForKey treats that empty set as
            // "download on first use".
            Set<CRLEntry> crlEntries = new HashSet<CRLEntry>();
            if (crl != null) {
                crlEntries.add(new CRLEntry(crl, aStoreKey));
            }
            // jesli lista nie istnieje to dodaj ja
            crlsByKey.put(aStoreKey, crlEntries);
        }
        return stored;
    }  
    
    /**
     * Metoda buduje obiekt <code>X509CRL</code> z listy CRL:
     * <ol>
     *   <li>pobiera liste CRL wskazana przez uri</li>
     *   <li>tworzy z niej wewnetrzny obiekt</li>
     *   <li>zapisuje CRL pod kluczem uri</li>
     * </ol>
     * oraz zwraca <code>X509CRL</code>
     * @param uri identyfikator dla listy CRL
     * @return sparsowana lista CRL wskazana przez <code>uri</code>
     * @throws UniCRLException gdy pobranie lub przetworzenie listy CRL sie nie powiedzie
     */
    private X509CRL downloadCRL(String uri) throws UniCRLException {
        X509CRL wynik = null;
        try {
            // Any failure, including a delta list rejected by addCRL, is reported as a download
            // error for this uri. In that case nothing is stored.
            java.security.cert.X509CRL tmpCRL = CRLUtil.download(new String[] {uri});
            wynik = new X509CRL(tmpCRL.getEncoded());
            addCRL(uri, wynik);
        }
        catch (Exception e) {
            logger2.error("Nie udało się zaktualizować listy CRL: {}", uri, e);
            throw new UniCRLException(e, PKIErrorCode.UNI_CRL_DOWNLOAD_ERROR, uri);
        }
        return wynik;
    }    
}
