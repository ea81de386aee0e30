package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Implementacja UniCRL
 */
@SuppressWarnings("unused")
class CRLManager implements UniCRL {

    private static final Logger LOG = LoggerFactory.getLogger(CRLManager.class);

    /** Cache list CRL */
    private CRLStore cacheStore;
    /** Główny magazyn list CRL pobieranych z podanych adresów */
    private CRLStore mainStore = new DownloadingCRLStore("Magazyn główny CRL");
    /** Czy obsługa list CRL jest włączona */
    private boolean enabled = true;

    /**
     * Always false here, so every verifier created in this class is given OCSP turned off.
     */
    private boolean isOcspEnabled() {
        boolean result = false;
        return result;
    }

    /**
     * Domyslne URLe list CRL
     */
    private static final String[] DEFAULT_URLS = new String[] {
            "http://www.nccert.pl/arl/nccert.crl",
            "http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK22.crl",
            "http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK32.crl",
            "http://203.0.113.4/repozytorium/ca1.crl",
            "http://203.0.113.4/repozytorium/CA_OLD_ca1.crl",
            "http://crl.vendor-ca.example/ca.crl",
            "http://test.vendor-cert.example/crl/cckroot-2.crl",
            "http://test.vendor-cert.example/crl/gutcck.crl",
            "http://www.kir.com.pl/certyfikacja_kluczy/rootozk.crl",
            "http://www.kir.com.pl/certyfikacja_kluczy/ozk21.crl",
            "http://www.kir.com.pl/certyfikacja_kluczy/SZAFIR31.crl",
            "http://203.0.113.16/repozytorium/ca2.crl",
            "http://203.0.113.16/repozytorium/rootcaroot.crl",
            "http://203.0.113.16/repozytorium/calevel3.crl"};

    protected Set<X509CRL> getCRLsForCertificate(X509Certificate cert, Date validityDate) {
        throw new UnsupportedOperationException();
    }

    /**
     * Metoda dodaje adres listy CRL do magazynu CRL.
     * Lista zostanie pobrana przy pierwszej próbie jej użycia.
     *
     * @param url adres listy CRL
     * @exception MalformedURLException
     *                jesli adres url jest nieprawidłowy
     */
    public synchronized void addURL(String url) throws MalformedURLException, UniCRLException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Dodawanie adresu listy CRL (" + url + ")");
        }
        // Blank input is rejected before parsing, as IllegalArgumentException rather than
        // MalformedURLException.
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("url is null or empty");
        }

        // The key is the string form of the parsed URL, so loadCRL and refreshCRLs store under the
        // same spelling. A malformed URL throws before the store is touched.
        URL url2 = new URL(url);

        // argument 'null' oznacza tylko tworzenie wpisu bez listy CRL; lista zostanie pobrana
        // przy najblizszej probie jej pobrania z magazynu
        CRLStore store = getMainStore();
        if (store == null) {
            return;
        }
        // No network access happens here. The null list creates an empty entry, which a
        // DownloadingCRLStore fetches on the next getCRLsForKey for this key. Adding a URL that is
        // already present keeps its current list.
        store.addCRL(url2.toString(), null);
    }

    /**
     * Metoda pobiera na nowo listy CRL ze wszystkich
     * adresów umieszczonych w magazynie CRL.
     *
     * @throws UniCRLException
     *             gdy nie udało się odświeżyć wszystkich list CRL
     */
    public synchronized void refreshCRLs() throws UniCRLException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Odświeżanie magazynu CRL");
        }

        CRLStore store = getMainStore();
        if (store == null) {
            return;
        }

        // odśwież każdą listę po kolei

        StringBuffer failedCRLs = new StringBuffer();
        // getKeys returns a copy, so addCRL inside the loop does not disturb the iteration.
        for (String cKey : store.getKeys()) {
            // A null key cannot be downloaded; it is skipped and not counted as a failure.
            if (cKey == null) {
                continue;
            }
            try {
                java.security.cert.X509CRL tmpCRL = CRLUtil.download(new String[] { cKey });
                // A null result and an exception both count as a failure, and every key is still
                // tried before anything is thrown.
                if (null != tmpCRL) {
                    // dodaj crl jako X509CRL
                    store.addCRL(cKey, new X509CRL(tmpCRL.getEncoded()));
                    continue;
                }
            } catch (Exception ex) {
                LOG.warn("Błąd w trakcie pobierania listy CRL z '" + cKey + "'", ex);
            }
            failedCRLs.append(cKey + "\n");
        }

        // Lists refreshed successfully stay stored even when this throws. The message lists the
        // failed keys, one per line.
        if (failedCRLs.length() != 0) {
            LOG.warn("Wystąpił błąd w odświeżaniu jednej lub więcej list CRL");
            throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_ALL_REFRESHED, failedCRLs.toString());
        }
        if (LOG.isDebugEnabled()) {
            LOG.info("Odświeżono wszystkie listy CRL");
        }
    }

    public CertStatus verifyCertificate(X509Certificate cert, Date assignedDate) throws CertificateException, UniCRLException {
        // A fresh verifier is built on every call, so changes to enabled or to the stores apply
        // from the next call. The validity date is passed as null and assignedDate as the
        // verification date.
        return new CRLCertificateVerifier(getCertificateStoreManager(), getCacheStore(), getMainStore(), isEnabled(), isOcspEnabled()).verifyCertificate(cert, (Date)null, assignedDate);
    }
    
    /**
     * Zwraca menedżera magazynu certyfikatów.
     *
     * @return magazyn certyfikatów
     */
    private UniCertificateStoreManager getCertificateStoreManager() {
        return UniCertificateStoreManagerFactory.getInstance();
    }

    /**
     * Zwraca główny magazyn list CRL
     *
     * @return magazyn CRL
     */
    private CRLStore getMainStore() {
        // A null store makes addURL, refreshCRLs, loadCRL and the clear methods return quietly
        // instead of failing.
        if ((mainStore == null) && LOG.isDebugEnabled()) {
            LOG.debug("Magazyn główny CRL nie jest ustawiony");
        }
        return mainStore;
    }

    /**
     * Zwraca magazyn cache list CRL
     *
     * @return magazyn CRL
     */
    private CRLStore getCacheStore() {
        if ((cacheStore == null) && LOG.isDebugEnabled()) {
            LOG.debug("Magazyn cache CRL nie jest ustawiony");
        }
        return cacheStore;
    }

    /**
     * Tworzy tymczasowy magazyn list CRL w pamięci zawierający podane listy.
     *
     * @param crls
     *            listy CRL
     * @return nowy magazyn listy CRL
     * @throws UniCRLException
     *             w przypadku błędu
     * @throws CRLException
     */
    private CRLStore createTempStore(Collection<java.security.cert.X509CRL> crls) throws UniCRLException, CRLException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Pobieranie tymczasowego magazynu CRL (crls: " + CRLInfoUtil.getIssuerAndThisUpdate(crls) + ")");
        }

        // All lists go under the null key, and the base store appends rather than replaces, so
        // every list passed in is kept. The hash code in the name only tells instances apart in
        // log messages.
        CRLStore tmpStore = new MemoryCRLStore("TempCRLStore" + this.hashCode());
        for (java.security.cert.X509CRL crl : crls) {
            // Each list is re-encoded into the iaik type. A delta list makes addCRL throw
            // UniCRLException.
            tmpStore.addCRL(null, new X509CRL(crl.getEncoded()));
        }

        return tmpStore;
    }

    /**
     * Zwraca status używania listy CRL. Gdy <code>false</code> to żadna lista CRL nie jest używana.
     *
     * @return czy wykorzystywane są listy CRL
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Ustawia status używania list CRL. Gdy <code>true</code> to metody weryfikacyjne korzystają z list CRL.
     *
     * @param aEnabled
     *            boolean
     */
    public void setEnabled(boolean aEnabled) {
        this.enabled = aEnabled;
    }

    public CertStatus verifyCertificate(X509Certificate cert, String crlUrl, Date date)
            throws UniCRLException, CertificateException, MalformedURLException, CRLException {
        return new CRLCertificateVerifier(getCertificateStoreManager(), getCacheStore(), getMainStore(), isEnabled(), isOcspEnabled()).verifyCertificate(cert, crlUrl, date);
    }

    public CertStatus verifyCertificate(X509Certificate cert, Date notBeforeDate,
                                        Collection<java.security.cert.X509CRL> crls) throws UniCRLException, CertificateException, MalformedURLException {
        return new CRLCertificateVerifier(getCertificateStoreManager(), getCacheStore(), getMainStore(), isEnabled(), isOcspEnabled()).verifyCertificate(cert, null, notBeforeDate, crls);
    }

    public CertStatus verifyCertificate(X509Certificate cert, Date notBeforeDate, Date referenceDate,
                                        Collection<java.security.cert.X509CRL> crls) throws CertificateException, UniCRLException {
        return new CRLCertificateVerifier(getCertificateStoreManager(), getCacheStore(), getMainStore(), isEnabled(), isOcspEnabled()).verifyCertificate(cert, notBeforeDate, referenceDate, crls);
    }

    public CertStatus verifyCertificateOnGivenCRLs(X509Certificate cert, Collection<java.security.cert.X509CRL> crls, Date revocationCheckTime,
                                                   Date certificateVerificationTime) throws UniCRLException, CRLException, CertificateException {
        // The verifier is given no stores and enabled=false, regardless of this manager's own
        // setting.
        return new CRLCertificateVerifier(getCertificateStoreManager(), null, null, false, isOcspEnabled()).verifyCertificate(cert, crls, revocationCheckTime, certificateVerificationTime);
    }


    public void loadCRL(String url) throws UniCRLException, MalformedURLException, IOException,
            CRLException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Dodawanie listy CRL (" + url + ")");
        }

        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("url is null or empty");
        }

        URL url2 = new URL(url);

        CRLStore store = getMainStore();
        if (store == null) {
            return;
        }

        // Unlike addURL, this downloads at once and is not synchronized. A download or parse
        // failure propagates, and the store keeps its previous entry.
        java.security.cert.X509CRL tmpCRL = CRLUtil.download(new String[] { url2.toString() });
        X509CRL crl = new X509CRL(tmpCRL.getEncoded());
        store.addCRL(url2.toString(), crl);
    }
    
    /**
     * Metoda <b>resetuje</b> magazyny listy CRL. Usuwa
     * wszystkie listy z magazynu głównego i magazynu cache.
     * Następnie dodawane są domyślne adresy list CRL.
     *
     * @throws MalformedURLException
     *             w przypadku wystąpienia błędu podczas dodawania
     *             wbudowanych adresów listy CRL
     * @throws UniCRLException
     *             jesli wystapi wyjatek w CRLStore
     */
    public void resetCRLs() throws MalformedURLException, UniCRLException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Resetowanie CRLi");
        }
        // Both stores are emptied first, so any list loaded earlier is dropped. The defaults are
        // then only registered, not downloaded. If one default URL is rejected, the URLs after it
        // are not added.
        clearMainStore();
        clearCacheStore();

        for (String url : DEFAULT_URLS) {
            addURL(url);
        }
    }

    private void clearMainStore() {
        CRLStore store = getMainStore();
        if (null == store) {
            // brak magazynu
            return;
        }
        store.clear2();
    }

    private void clearCacheStore() {
        CRLStore store = getCacheStore();
        if (null == store) {
            // brak magazynu
            return;
        }
        store.clear2();
    }
    
    public CertStatus verifyCertificateOnGivenData(X509Certificate certificate, Date revocationCheckTime, Date certificateVerificationTime,
                                                   Date certificateIssuenceTime, EnuRevReq externalCRLVerificationMode, EnuRevReq externalOCSPVerificationMode,
                                                   List<X509Certificate> crlResponses, List<Collection<java.security.cert.X509CRL>> crlCollections,
                                                   List<Collection<byte[]>> ocspResponses) throws CertificateException, UniCRLStatusUNDETERMINEDException {
        // As in verifyCertificateOnGivenCRLs, the verifier gets no stores and CRL handling
        // switched off, whatever this manager's setting is.
        return new CRLCertificateVerifier(getCertificateStoreManager(), null, null, false, isOcspEnabled()).verifyCertificate(certificate, revocationCheckTime, certificateVerificationTime, certificateIssuenceTime, externalCRLVerificationMode, externalOCSPVerificationMode, crlResponses, crlCollections, ocspResponses);
    }

    public CertStatus verifyCertificateExt(X509Certificate certificate, Date verificationTime, Date certificateIssuenceTime,
                                           EnuRevReq crlRequestRevReq, EnuRevReq ocspRequestRevReq, List<X509Certificate> crlResponses,
                                           List<Collection<java.security.cert.X509CRL>> crlCollections, List<Collection<byte[]>> ocspResponses)
            throws UniCRLException, CertificateException {
        return new CRLCertificateVerifier(getCertificateStoreManager(), getCacheStore(), getMainStore(), isEnabled(), isOcspEnabled()).verifyCertificate(certificate, verificationTime, certificateIssuenceTime, crlRequestRevReq, ocspRequestRevReq, crlResponses, crlCollections, ocspResponses);
    }
}
