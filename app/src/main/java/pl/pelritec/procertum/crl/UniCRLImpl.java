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
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * <p>Interfejs do weryfikowania listy CRL danego certyfikatu</p>
 */
class UniCRLImpl implements UniCRL {
	
	/** logger */
	private static final Logger log = LoggerFactory.getLogger(UniCRLImpl.class);
	
	/** Magazyn cache CRL */
	private CRLStore crlStoreCache;
	
	/** Główny magazyn CRL */
	private CRLStore crlStoreMain = new CRLStoreFresh("Magazyn główny CRL");
	
	/** Czy dopuszczone jest pobieranie list CRL z internetu */
	private boolean onLineAllowed = true;

	/**
	 * Default CRL sources that resetCRLs registers in this order through addURL. A malformed entry
	 * stops the reset with MalformedURLException, and only the entries before it stay registered.
	 */
	private static final String[] PRIMARY_CRLS = { 
		"http://www.nccert.pl/arl/nccert.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK22.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK32.crl",
		"http://203.0.113.4/repozytorium/ca1.crl",
		"http://203.0.113.4/repozytorium/CA_OLD_ca1.crl",
		"http://crl.vendor.example/ca.crl", 
		"http://www.kir.com.pl/certyfikacja_kluczy/rootozk.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/ozk21.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/SZAFIR31.crl",
		"http://203.0.113.16/repozytorium/ca2.crl", 
		"http://203.0.113.16/repozytorium/rootcaroot.crl",
		"http://203.0.113.16/repozytorium/calevel3.crl"
	};
	
	/**
	 * <p>Zwraca, czy weryfikowane listy CRL mają zawierać deltaCRL </p>
	 * @return TRUE, jeśli listy CRL mają zawierać deltaCRL
	 */
	private boolean useDeltas() {
		// Every verifier built in this class receives this value, so delta CRLs are never
		// requested.
		return false;
	}

	protected Set<X509CRL> getCrlSet(X509Certificate certVerified, Date verificationDate) {
		throw new UnsupportedOperationException();
	} // getCrlSet


	/**
	 * <p>Dodaje listę CRL o podanym adresie</p>
	 *
	 * @param url adres listy CRL
	 * @throws MalformedURLException jeśli podany adres jest nieprawidłowy
	 */
	@Override
	public synchronized void addURL(String url) throws MalformedURLException, UniCRLException {
		if (log.isDebugEnabled()) {
			log.debug("Dodawanie adresu listy CRL (" + url + ")");
		}

		// Blank or null input is rejected before any URL parsing, so the store is untouched.
		if ((url == null) || url.trim().length() == 0)
			throw new IllegalArgumentException("url is null or empty");

		// Parsing first means a malformed address throws before the store is read or changed.
		URL tempUrl = new URL(url);
		CRLStore store = getCrlStoreMainInstance();
		// With no main store, the address is dropped without any error.
		if (store == null)
			return;
		
		// Only the address is registered, with no CRL. refreshCRLs later downloads it under this
		// address as key.
		store.add(tempUrl.toString(), null);
	}

	/**
	 *
	 * <p>Odświerza listy CRL (pobiera listy)</p>
	 *
	 * @throws UniCRLException jeśli wystąpił błąd w odświerzeniu listy CRL
	 */
	@Override
	public synchronized void refreshCRLs() throws UniCRLException {
		if (log.isDebugEnabled()) {
			log.debug("Odświeżanie magazynu CRL");
		}
		
		CRLStore mainStore = getCrlStoreMainInstance();
		if (mainStore == null)
			return;

		// Failures are collected rather than thrown, so one bad source does not stop the remaining
		// downloads.
		StringBuffer unsuccessfullCrls = new StringBuffer();
		Set<String> uris = mainStore.getKeys();

		for (String uri : uris) {
			// Null keys have no address to download from and are skipped.
			if (uri == null)
				continue;
			try {
				// The download returns the platform CRL type. It is re-encoded into the library's
				// X509CRL because the store holds that type.
				java.security.cert.X509CRL crl = CRLUtil.download(new String[] { uri });

				// A null result counts as a failure, just like a thrown exception.
				if (null != crl)
					mainStore.add(uri, new X509CRL(crl.getEncoded()));
				else
					unsuccessfullCrls.append(uri + "\n");

			} catch (Exception e) {
				log.warn("Błąd w trakcie pobierania listy CRL z '" + uri + "'", e);
				unsuccessfullCrls.append(uri + "\n");
			}
		} // for

		// This is thrown only after every address was tried. CRLs that did download are already
		// stored, and the message lists the failed addresses one per line.
		if (unsuccessfullCrls.length() != 0) {
			log.warn("Wystąpił błąd w odświeżaniu jednej lub więcej list CRL");

			throw new UniCRLException(
					PKIErrorCode.UNI_CRL_NOT_ALL_REFRESHED,
					unsuccessfullCrls.toString());
		}

		if (log.isDebugEnabled()) {
			log.info("Odświeżono wszystkie listy CRL");
		}
	}

	/**
	 * <p>Sprawdza czy certyfikat nie jest odwołany na liście CRL.
	 * Weryfikacja jest wykonywana za pomocą magazynów z listami CRL.</p>
	 *
	 * @param cert weryfikowany certyfikat
	 * @param cautionDate data używana przy weryfikacji certyfikatu
	 * @return status weryfikacji
	 * @throws CertificateException jeśli nastąpil błąd podczas weryfikowania
	 *             certyfikatu.
	 * @throws UniCRLException jeśli nastąpił błąd w trakcie weryfikowania
	 */
	@Override
	public CertStatus verifyCertificate(X509Certificate cert, Date cautionDate)
			throws CertificateException, UniCRLException {

		// A new verifier is built on every call, so it reads the current online flag and stores. A
		// later setOnLineAllowed affects only later calls.
		ICRLVerifier crlVerifier = new CRLVerifier( getCertStoreManagerInstance(), getCrlStoreCacheInstance(), 
				getCrlStoreMainInstance(), isOnLineAllowed(), useDeltas());
		
		// The cast picks the overload that takes a Date rather than a String; the verification
		// date is left null.
		return crlVerifier.verify(cert, (Date) null, cautionDate);
	} // verifyCertificate

	private UniCertificateStoreManager getCertStoreManagerInstance() {
		// The factory is asked again on each call. No manager reference is kept in this object.
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		
		return csm;
	}

	/**
	 * <p>Zwraca obiekt stanowiący główny magazyn CRL. <br>
	 * @return obiekt stanowiący główny magazyn CRL.
	 */
	private CRLStore getCrlStoreMainInstance() {
		if (crlStoreMain == null) {
			if (log.isDebugEnabled()) {
				log.debug("Magazyn główny CRL nie jest ustawiony");
			}
		}
		
		return crlStoreMain;
	}

	/**
	 * <p>Zwraca obiekt stanowiący magazyn cache CRL. <br>
	 * @return obiekt stanowiący magazyn cache CRL.
	 */
	private CRLStore getCrlStoreCacheInstance() {
		if (crlStoreCache == null) {
			if (log.isDebugEnabled()) {
				log.debug("Magazyn cache CRL nie jest ustawiony");
			}
		}
		
		return crlStoreCache;
	}

	/**
	 * <p>Zwraca obiekt stanowiący tymczasowe magazyn CRL. <br>
	 * @return obiekt stanowiący tymczasowe magazyn CRL.
	 * @throws CRLException
	 */
	private CRLStore getTempCrlStoreInstance(Collection<java.security.cert.X509CRL> crls)
			throws UniCRLException, CRLException {

		if (log.isDebugEnabled()) {
			log.debug("Pobieranie tymczasowego magazynu CRL (crls: "
					+ CRLInfoUtil.getIssuerAndThisUpdate(crls) + ")");
		}

		// hashCode makes the store name distinct per instance of this class.
		CRLStore crlStore = new CRLStoreBasic("TempCRLStore" + hashCode());

		for (java.security.cert.X509CRL crl : crls) {
			// The null key marks entries that came from memory rather than from an address.
			crlStore.add(null, new X509CRL(crl.getEncoded())); // wrappery wymagane
		}
		return crlStore;
	} // getTempCrlStoreInstance


	/**
	 * <p>Zwraca, czy dopuszczone jest pobieranie list CRL z internetu.</p>
	 *
	 * @return true jeśli dopuszczone jest pobieranie list CRL z internetu;
	 *         false w przeciwnym wypadku
	 */
	public boolean isOnLineAllowed() {
		return onLineAllowed;
	} // isOnLineAllowed

	/**
	 * <p>Ustawia, czy dopuszczone jest pobieranie list CRL z internetu na podstawie
	 * adresów CDP zawartych w certyfikacie.</p>
	 * @param allowed czy dopuszcza pobieranie list CRL z internetu
	 */
	public void setOnLineAllowed(boolean allowed) {
		// This is read only when a verifier is built, so running verifications keep the value they
		// started with.
		onLineAllowed = allowed;
	} // setOnLineAllowed

	/**
	 * Sprawdza czy certyfikat nie jest odwołany na liście CRL.
	 * <p>Zakłada, że podana LCR jest wiarygodna</p>.
	 *
	 * @param cert weryfikowany certyfikt
	 * @param url adres listy CRL, z którą weryfikujemy certyfikat;
	 *            podanie null oznacza, że nie mamy LCR
	 * @param cautionDate data używana przy weryfikacji certyfikatu
	 * @return  Zwraca stan weryfikacji certyfikatu
	 * @throws UniCRLException jeśli nastąpił błąd w trakcie weryfikowania
	 * @throws CertificateException jeśli nastąpił błąd podczas weryfikowania
	 *             certyfikatu.
	 * @throws MalformedURLException
	 * @throws CRLException jesli nastapil blad z CRLi
	 */
	@Override
	public CertStatus verifyCertificate(X509Certificate cert, String url,
			Date cautionDate) throws UniCRLException, CertificateException,
			MalformedURLException, CRLException {
		
		ICRLVerifier crlVerifier = new CRLVerifier( getCertStoreManagerInstance(), getCrlStoreCacheInstance(), 
				getCrlStoreMainInstance(), isOnLineAllowed(), useDeltas());
		
		return crlVerifier.verify(cert, url, cautionDate);
	}

	/**
	 * Sprawdza czy certyfikat nie jest odwołany na liście CRL.
	 * <p>Zakłada, że podana LCR jest wiarygodna</p>.
	 *
	 * @param cert weryfikowany certyfikt
	 * @param cautionDate data używana przy weryfikacji certyfikatu
	 * @param crls dane LCR, z którą weryfikujemy certyfikat;
	 *            podanie crls = null oznacza, że nie mamy LCR
	 * @return Zwraca stan weryfikacji certyfikatu
	 * @throws UniCRLException jeśli nastąpil błąd w trakcie weryfikowania
	 * @throws CertificateException jeśli nastąpil błąd podczas weryfikowania
	 *             certyfikatu.
	 * @throws MalformedURLException
	 */
	@Override
	public CertStatus verifyCertificate(X509Certificate cert,
			Date cautionDate, Collection<java.security.cert.X509CRL> crls)
			throws UniCRLException, CertificateException, MalformedURLException {

		// The URL argument is null, so only the given CRLs and the configured stores apply.
		ICRLVerifier crlVerifier = new CRLVerifier( getCertStoreManagerInstance(), getCrlStoreCacheInstance(), 
				getCrlStoreMainInstance(), isOnLineAllowed(), useDeltas());

		return crlVerifier.verify(cert, null, cautionDate, crls);
	} // verifyCertificate


	/**
	 * Sprawdza czy certyfikat nie jest odwołany na liście CRL.
	 * <p>Zakłada, że podana LCR jest wiarygodna</p>.
	 *
	 * @param cert weryfikowany certyfikt
	 * @param verificationDate data używana do weryfikacji dat obowiązywania listy CRLi i certyfikatu
	 * @param cautionDate data używana przy weryfikacji certyfikatu
	 * @param crls dane LCR, z którą weryfikujemy certyfikat;
	 * 		  podanie crls = null oznacza, że nie mamy LCR
	 * @return Status certyfikatu
	 * @throws CertificateException jeśli nastąpil błąd podczas weryfikowania
	 *             certyfikatu.
	 * @throws UniCRLException
	 */
	@Override
	public CertStatus verifyCertificate(X509Certificate cert,
			Date verificationDate, Date cautionDate, Collection<java.security.cert.X509CRL> crls)
	throws CertificateException, UniCRLException {

		ICRLVerifier crlVerifier = new CRLVerifier( getCertStoreManagerInstance(), getCrlStoreCacheInstance(), 
				getCrlStoreMainInstance(), isOnLineAllowed(), useDeltas());
		
		return crlVerifier.verify(cert, verificationDate, cautionDate, crls);
	} // verifyCertificate


	/**
	 * Sprawdza czy certyfikat nie jest odwołany na liście CRL.
	 * Weryfikacja jest wykonywana wyłącznie na podstawie podanych list CRL.
	 *
	 * @param cert weryfikowany certyfikat
	 * @param crlsToUse listy CRL używane do weryfikacji
	 * @param cautionDate data używana przy weryfikacji certyfikatu
	 * @param date data używana przy weryfikacji certyfikatu
	 * @return  Zwraca stan weryfikacji certyfikatu
	 * @throws CertificateException jeśli nastąpil błąd podczas weryfikowania
	 *             certyfikatu.
	 * @throws CRLException
	 * @throws UniCRLException
	 */
	@Override
	public CertStatus verifyCertificateOnGivenCRLs(X509Certificate cert, Collection<java.security.cert.X509CRL> crlsToUse,
			Date date, Date cautionDate) throws UniCRLException, CRLException, CertificateException {
		
		// Null stores and the false online flag restrict the check to crlsToUse alone. The cache,
		// the main store and network downloads are never consulted.
		ICRLVerifier crlVerifier = new CRLVerifier( getCertStoreManagerInstance(), null, null, false, useDeltas());
		return crlVerifier.verifyOnGivenCRLs(cert, crlsToUse, date, cautionDate);
	}

	/**
	 * <p>Dodaje listę CRL o podanym adresie</p>
	 * <p>CRL jest pobierany przed przypisaniem do magazynu, jest od razu zapisywany w magazynie.</p>
	 *
	 * @param url adres listy CRL
	 * @throws MalformedURLException jesli podalismy bledny adres
	 * @throws IOException jesli wystapil blad I/O
	 * @throws CRLException jesli wystapil blad z CRLi
	 * @throws UniCRLException jesli wystapil blad z CRLi
	 */
	@Override
	public void loadCRL(String url) throws UniCRLException,
			MalformedURLException, IOException, CRLException {
		
		if (log.isDebugEnabled()) {
			log.debug("Dodawanie listy CRL (" + url + ")");
		}

		if ((url == null) || url.trim().length() == 0)
			throw new IllegalArgumentException("url is null or empty");

		URL tempUrl = new URL(url);
		CRLStore store = getCrlStoreMainInstance();
		if (store == null)
			return;
		// The download runs before the store is touched, so a failed download leaves the store
		// unchanged.
		X509CRL crl = new X509CRL(CRLUtil.download(new String[] { tempUrl.toString() }).getEncoded());

		// This replaces any CRL already stored under the same address.
		store.add(tempUrl.toString(), crl);
	} // loadCRL

	/**
	 * Resetuje obiekt CRL - czyści zasoby oraz dodaje domyślne źródła list CRL.
	 *
	 * @throws MalformedURLException jesli URL jest niepoprawny
	 * @throws UniCRLException jesli wystapi blad
	 */
	@Override
	public void resetCRLs() throws MalformedURLException, UniCRLException {
		if (log.isDebugEnabled()) {
			log.debug("Resetowanie CRLi");
		}

		// Clearing first drops every address added earlier, not just the defaults.
		clearMainStore();
		clearCache();

		// The defaults are registered without CRLs, and refreshCRLs is needed to download them.
		// Ustawienie pl.pelritec.procertum.crl.primaryCrls (adresy rozdzielone '|') zastępuje listę domyślną
		String primaryCrls = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.crl.primaryCrls");
		for (String url : primaryCrls == null ? PRIMARY_CRLS : primaryCrls.split("\\|")) {
			addURL(url);
		}
	}

	/**
	 * Czyszczenie main store
	 */
	private void clearMainStore() {
		CRLStore store = getCrlStoreMainInstance();
		if (null == store)
			return;

		store.clear();
	}

	/**
	 * Czyszczenie cache
	 */
	private void clearCache() {
		CRLStore store = getCrlStoreCacheInstance();
		if (null == store)
			return;

		store.clear();
	}

	/**
	 * @param cert weryfikowany certyfikt
	 * @param cautionDate data używana przy weryfikacji certyfikatu
	 * @param valsVerDate data używana do weryfikacji dat obowiązywania certyfikatu
	 * @param endCertRevReq wymagania sprawdzania odwołania certyfikatu końcowego
	 * @param crlVals dane LCR
	 * @param ocspVals dane OCSP
	 * @return Status certyfikatu
	 */
	@Override
	public CertStatus verifyCertificateOnGivenData(X509Certificate cert,
			Date verificationDate, Date valsVerDate, Date cautionDate,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<java.security.cert.X509CRL>> crlVals,
			List<Collection<byte[]>> ocspVals) throws CertificateException , UniCRLStatusUNDETERMINEDException{

		// As in verifyCertificateOnGivenCRLs, no store or network is used; status comes only from
		// certVals, crlVals and ocspVals.
		ICRLVerifier crlVerifier = new CRLVerifier(getCertStoreManagerInstance(), null, null, false, useDeltas());

		return crlVerifier.verifyOnGivenData(cert, verificationDate, valsVerDate, cautionDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

	}

	@Override
	public CertStatus verifyCertificateExt(X509Certificate cert,
			Date verificationDate, Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> caCerts,
			List<Collection<java.security.cert.X509CRL>> crls, List<Collection<byte[]>> ocsps)
			throws UniCRLException, CertificateException {

		// Unlike verifyCertificateOnGivenData, this also uses the cache, the main store and, if
		// allowed, online downloads.
		ICRLVerifier crlVerifier = new CRLVerifier( getCertStoreManagerInstance(), getCrlStoreCacheInstance(),
				getCrlStoreMainInstance(), isOnLineAllowed(), useDeltas());

		return crlVerifier.verifyExt(cert, verificationDate, cautionDate, endCertRevReq, caCertsRevReq, caCerts, crls, ocsps);
	}
}
