package pl.pelritec.procertum.util.crl;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.DeltaCRLIndicator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Static helpers for CRL download, time checks and extension lookup.
 */
public class CRLUtil {

	private static final Logger	LOG		= LoggerFactory.getLogger(CRLUtil.class);
	private static String DOWNLOADED_CRL_FILE_SUFIX ="_CrlDownloaded.crl";

	public static boolean isDelta(X509CRL crl) {
		// Only the presence of the Delta CRL Indicator extension is tested; its value is not read.
		return crl.getExtensionValue(DeltaCRLIndicator.oid.getID()) != null;
	}
	
	public static X509CRL download(String[] uris) throws CRLException, MalformedURLException, IOException{
		if(LOG.isDebugEnabled()){
			LOG.debug("Pobieranie CRL z lokalizacji: "+Arrays.toString(uris));
		}
		// przeproboj pobrać listę uris.
		DistributionPoint dp = new DistributionPoint(uris);
		X509CRL res = dp.loadCrl();

		if(LOG.isDebugEnabled()){
			LOG.debug("Pobrano CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(res));
		}

		// Runs after the debug log and does not change the returned CRL.
		logCrlIfNeeded(res);

		return res;
	}

	private static void logCrlIfNeeded(X509CRL crl) {
		if(null == crl && LOG.isDebugEnabled()){
			LOG.debug("crl is null");
			return;
		}
		// A blank value switches off saving downloaded CRLs to disk.
		if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir").trim().equals("")){//NOSONAR
			try {
				String tmpDir = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir");
				// Example name: "1700000000000_CrlDownloaded.crl" inside the configured directory.
				// Two downloads in the same millisecond share one name.
				String fileName = FilenameUtils.concat(tmpDir, System.currentTimeMillis() + DOWNLOADED_CRL_FILE_SUFIX);
				FileUtils.writeByteArrayToFile(new File(fileName), crl.getEncoded());
			} catch (Exception e) {
				if(LOG.isDebugEnabled()) {LOG.debug("Błąd zapisu CRL do pliku na potrzeby logowania", e); }  
			}
		}
	}

	/**
	 * Sprawdza czy data jest wcześniejsza niż pole NextUpdate listy
	 * @param crl lista CRL
	 * @param date sprawdzana data; {@code null} oznacza datę bieżącą
	 * @return true - data jest przed 'crl.nextUpdate'
	 * @throws CRLException brak pola 'nextUpdate' lub 'thisUpdate' w CRL
	 */
	public static boolean matchDate(X509CRL crl, Date date) throws CRLException {

		if(null==date){
			date = new Date();
		}
		// Both fields are required, even though only nextUpdate enters the comparison.
		if(null==crl.getNextUpdate()){
			throw new CRLException("Brak 'nextUpdate' w CRL (CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}
		if(null==crl.getThisUpdate()){
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}
		// Strict comparison: a date equal to nextUpdate returns false.
		return date.before(crl.getNextUpdate());

	}

	/**
	 * Sprawdzenie 'thisUpdate' względem okresu ważności certyfikatu.
	 * Zwraca false kiedy:<ul>
	 * <li>lista została wystawiona przed początkiem okresu ważności certyfikatu, ponieważ 'crl.thisUpdate' <= 'certificate.notBefore'</li>
	 * <li>lista została wystawiona po wygaśnięciu certyfikatu, ponieważ 'crl.thisUpdate' >= 'certificate.notAfter'</li>
	 * </ul>
	 *
	 * @param crl lista CRL
	 * @param certVerified weryfikowany certyfikat
	 * @return true - lista CRL została wystawiona w okresie ważności certyfikatu
	 * @throws java.security.cert.CRLException
	 */
	public static boolean isCrlIssuedWithinCertValidity(X509CRL crl, X509Certificate certVerified) throws CRLException {

		if(null==crl){
			throw new IllegalArgumentException("'crl' mustn't be null");
		}
		if(null==certVerified){
			throw new IllegalArgumentException("'certVerified' mustn't be null");
		}
		if(null==crl.getThisUpdate()){
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}
		// Both bounds are exclusive: thisUpdate equal to notBefore or to notAfter returns false.
		if( ! crl.getThisUpdate().after(certVerified.getNotBefore())){
			LOG.debug("Lista CRL jest wystawiona przed okresem ważności weryfikowanego certyfikatu( certyfikat:"+CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)+"; CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
			return false;
		}
		if( ! crl.getThisUpdate().before(certVerified.getNotAfter())){
			LOG.debug("Lista CRL jest wystawiona po okresie ważności weryfikowanego certyfikatu( certyfikat:"+CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)+"; CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
			return false;
		}

		return true;

	}

	/**
	 * Weryfikuje, czy lista CRL jest aktualna względem czasu systemowego.
	 * Zwraca false kiedy:<ul>
	 * <li>lista nie jest jeszcze ważna, ponieważ 'crl.thisUpdate' > 'now'</li>
	 * <li>lista wygasła, ponieważ 'now' > 'crl.nextUpdate'</li>
	 * </ul>
	 *
	 * @param crl lista CRL
	 * @return true - ważna
	 * @throws java.security.cert.CRLException
	 */
	public static boolean isCurrentCrl(X509CRL crl) throws CRLException {

		if(null==crl){
			throw new IllegalArgumentException("'crl' mustn't be null");
		}
		if(null==crl.getNextUpdate()){
			throw new CRLException("Brak 'nextUpdate' w CRL (CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}
		if(null==crl.getThisUpdate()){
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}
		Date now = new Date();
		// Unlike matchDate, both ends are inclusive: now equal to thisUpdate or to nextUpdate
		// still counts as current.
		if(crl.getThisUpdate().after(now)){
			LOG.debug("Lista CRL nie jest jeszcze ważna lub czas systemowy jest nieprawidłowy (czas bieżący: "+now+"; CRL: "+CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)+")");
			return false;
		}
		
		if(now.after(crl.getNextUpdate())){
			LOG.debug("Lista CRL jest przeterminowana lub czas systemowy jest nieprawidłowy (czas bieżący: "+now+"; CRL: "+CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl)+")");
			return false;
		}

		return true;
		
	}

	/**
	 * Sprawdza, czy lista CRL była wystawiona po podanej dacie.
	 *
	 * @param crl lista CRL
	 * @param date data odniesienia
	 * @return Zwraca true → jesli lista CRL została wystawiona po dacie 'date'
	 */
	public static boolean isCrlIssuedAfter(X509CRL crl, Date date) throws CRLException {

		if(null==crl){
			throw new IllegalArgumentException("'crl' mustn't be null");
		}
		if(null==date){
			throw new IllegalArgumentException("'date' mustn't be null");
		}
		if(null==crl.getThisUpdate()){
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}
		// Strict comparison: thisUpdate equal to date returns false.
		boolean res = crl.getThisUpdate().after(date);

		return res;
	}

	/**
	 * Weryfikuje, czy lista CRL została wystawiona przed wygaśnięciem certyfikatu (przed 'certificate.notAfter').
	 * Zwraca false kiedy:<ul>
	 * <li>lista została wystawiona po wygaśnięciu certyfikatu, ponieważ 'crl.thisUpdate' >= 'certificate.notAfter'</li>
	 * </ul>
	 *
	 * @param crl lista CRL
	 * @param certVerified weryfikowany certyfikat
	 * @return true - lista CRL została wystawiona przed wygaśnięciem certyfikatu
	 * @throws java.security.cert.CRLException
	 */
	public static boolean isCrlIssuedBeforeCertExpiration(iaik.x509.X509CRL crl, iaik.x509.X509Certificate certVerified) throws CRLException {

		if(null==crl){
			throw new IllegalArgumentException("'crl' mustn't be null");
		}
		if(null==certVerified){
			throw new IllegalArgumentException("'certVerified' mustn't be null");
		}
		if(null==crl.getThisUpdate()){
			throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}
		// Checks only the upper bound, and it is exclusive. Takes IAIK types, unlike
		// isCrlIssuedWithinCertValidity.
		if( ! crl.getThisUpdate().before(certVerified.getNotAfter())){
			LOG.debug("Lista CRL jest wystawiona po okresie ważności weryfikowanego certyfikatu( certyfikat:"+CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)+"; CRL: "+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
			return false;
		}

		return true;

	}

	public static AuthorityKeyIdentifier getAki(iaik.x509.X509CRL crl){
		if(null==crl){
			// Throws NullPointerException here, where the other methods use
			// IllegalArgumentException.
			throw new NullPointerException("'crl' can't be null");
		}

		AuthorityKeyIdentifier aki = null;
		try {
			// Returns null both when the extension is absent and when it fails to parse. Parse
			// errors are only logged.
			aki = (AuthorityKeyIdentifier)crl.getExtension(AuthorityKeyIdentifier.oid);
		} catch (X509ExtensionInitException e) {
			LOG.warn("Błąd podczas odczytywania rozszerzenia AKI z CRL ("+CRLInfoUtil.getIssuerAndThisUpdate(crl)+")", e);
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("Zwracam AKI z CRL (AKI:"+aki+"; crl: "+ CRLInfoUtil.getIssuerAndThisUpdate(crl)+")");
		}

		return aki;
	}
}
