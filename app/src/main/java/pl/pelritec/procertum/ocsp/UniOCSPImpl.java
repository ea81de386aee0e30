/*
 * Checks an X.509 certificate's revocation status over OCSP. A live check builds a request, posts
 * it over HTTP and checks the reply; an offline check uses OCSP responses and certificates the
 * caller supplies. Live checks take the responder URL from an explicit argument, then from the
 * certificate's Authority Information Access extension, then from configuration, and run
 * createOCSPRequest, transportRequest and checkOCSPResponse in that order. Trust in the responder
 * is decided by one of three Validator subclasses, which differ in where certification paths come
 * from. Response-time limits come from two configurable millisecond constants read once when the
 * class loads.
 */
package pl.pelritec.procertum.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.extensions.AcceptableResponses;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.PropertiesUtilException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.transport.HttpTransport;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Each public entry point creates its own Validator and, for the caller-data variants, its own
 * ValidationData. The class has no instance fields. The only state shared between calls is the
 * static configuration constants and the objects returned by the factories' getInstance calls.
 */
class UniOCSPImpl implements UniOCSP{

	private static final Logger log = LoggerFactory.getLogger(UniOCSPImpl.class);
	/**
	 * Revocation requirements that CurrentValidator(Date) stores in its ValidationConstraints.
	 * CurrentValidator's own methods do not read them.
	 */
	private static final EnuRevReq DEFAULT_END_CERT_REV_REQ = EnuRevReq.noCheck;
	private static final EnuRevReq DEFAULT_CA_REV_REQ = EnuRevReq.noCheck;
	/**
	 * Allowed skew between the local and responder clocks, in milliseconds, set in the first
	 * static block. It widens both the recency window after thisUpdate and the tolerance for a
	 * thisUpdate that lies ahead of the local clock.
	 */
	private static final int CLOCK_DIFF_LIMIT_MILLIS;
	/**
	 * How long a single response stays usable after its thisUpdate, in milliseconds, set in the
	 * second static block. With both defaults a response is accepted until thisUpdate plus 120000
	 * ms.
	 */
	private static final int THIS_UPDATE_VALIDITY_MILLIS;
	
	static{
		// The default is 60000 ms. The configured value replaces it only if it parses as an
		// Integer: a property of "abc" logs a warning and keeps 60000, while "120000" gives a
		// two-minute limit.
		CommonProperties commProp = CommonProperties.getInstance();
		Integer clockDiffLimitMillis = 1000 * 60;
		String propName = "pl.pelritec.procertum.ocsp.clockDiffLimitMillis";
		try {
			clockDiffLimitMillis = new Integer(commProp.getProperty(propName, clockDiffLimitMillis.toString()));
		}
		catch (Exception e) {
			log.warn("Błąd w czasie odczytu '"+propName+"' z pliku ustawień");
		}
		// Assigned once, after the try, so the final field is definitely set whether or not
		// parsing succeeded.
		CLOCK_DIFF_LIMIT_MILLIS = clockDiffLimitMillis;
		log.debug(propName+" = "+CLOCK_DIFF_LIMIT_MILLIS);
	}
	
	static{
		// Same pattern as the block above: 60000 ms unless the property parses as an Integer, and
		// any parse failure only logs a warning.
		CommonProperties commProp = CommonProperties.getInstance();
		Integer thisUpdateValidityMillis = 1000 * 60;
		String propName = "pl.pelritec.procertum.ocsp.thisUpdateValidityMillis";
		try {
			thisUpdateValidityMillis = new Integer(commProp.getProperty(propName, thisUpdateValidityMillis.toString()));
		}
		catch (Exception e) {
			log.warn("Błąd w czasie odczytu '"+propName+"' z pliku ustawień");
		}
		THIS_UPDATE_VALIDITY_MILLIS = thisUpdateValidityMillis;
		log.debug(propName+" = "+THIS_UPDATE_VALIDITY_MILLIS);
	}
	

	
	/**
	 * Holds the response-time checks split into separate methods, each reading the static limits.
	 * Its checkResponseTimes runs the producedAt, recency, nextUpdate and future checks in that
	 * order; checkCautionDate stands apart and is not called from it.
	 */
	private static class TimeValidator {

		public void checkResponseTimes(iaik.x509.X509Certificate cert, Date verDate, 
				Date cautionDate, Date producedAt, Date thisUpdate, Date nextUpdate) 
						throws UniOCSPException{
			// now is taken once, so the future check and the null-verDate fallback use the same
			// instant.
			Date now = new Date();
			if(null == cert)
				throw new IllegalArgumentException("cert is null");
			
			if(null == verDate) verDate = now; //Current timestamp.

			// The first failing check throws and the later ones are not run, so the order decides
			// which error is reported.
			checkProducedAtWithinCertValidity(cert, producedAt);

			checkSufficientlyRecent(thisUpdate, verDate);

			checkNextUpdate(nextUpdate, verDate);

			checkFromFuture(thisUpdate, now, verDate);
			
		}

		protected void checkCautionDate(Date cautionDate,
				Date producedAt, X509Certificate cert) throws UniOCSPException {
			// A null cautionDate disables the check; a producedAt equal to cautionDate fails
			// because after() is strict.
			if((null != cautionDate) && (false == producedAt.after(cautionDate)))
				throw new UniOCSPException(
						PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD, 
						producedAt.toString(), cautionDate.toString(),
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		protected void checkProducedAtWithinCertValidity(iaik.x509.X509Certificate cert,
				Date producedAt) throws UniOCSPException {
			try{
				// checkValidity(Date) throws one exception when producedAt is past notAfter and
				// another when it is before notBefore, and each maps to its own error code.
				cert.checkValidity(producedAt);
				if (log.isDebugEnabled())
					log.debug("Odpowiedź OCSP została utworzona (producedAt) w czasie ważności certyfikatu");
			}catch (CertificateExpiredException e) {
				throw new UniOCSPException(
						PKIErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}catch (CertificateNotYetValidException e) {
				throw new UniOCSPException(
						PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}

		protected void checkSufficientlyRecent(Date thisUpdate, Date verDate)
				throws UniOCSPException {
			// Example with both limits at 60000 ms: a thisUpdate at T gives a deadline of T+120000
			// ms, so a verDate of T+119999 ms passes and T+120001 ms throws. Exactly T+120000 ms
			// passes because after() is strict.
			Calendar thisUpdateValidity = Calendar.getInstance();
			thisUpdateValidity.setTime(thisUpdate);
			thisUpdateValidity.add(Calendar.MILLISECOND, 
					THIS_UPDATE_VALIDITY_MILLIS + CLOCK_DIFF_LIMIT_MILLIS);
			if(verDate.after(thisUpdateValidity.getTime())){
				if(log.isDebugEnabled())
					log.debug("Przeterminowana odpowiedź OCSP (czas z thisUpdate zbyt odległy)");
				throw new UniOCSPException(
						PKIErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT, 
						thisUpdate.toString(), verDate.toString());
			}
		}

		protected void checkNextUpdate(Date nextUpdate, Date verDate)
				throws UniOCSPException {
			// A null nextUpdate means the responder set no expiry, so only the recency check
			// limits how long the response is usable.
			if((nextUpdate != null) && (verDate.after(nextUpdate))){
				if(log.isDebugEnabled())
					log.debug("Przeterminowana odpowiedź OCSP (czas z nextUpdate minął)");
				throw new UniOCSPException(
						PKIErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED, 
						nextUpdate.toString(), verDate.toString());
			}

		}

		protected void checkFromFuture(Date thisUpdate, Date now, Date verDate)
				throws UniOCSPException {
			// This check uses the local clock, not verDate: a thisUpdate more than
			// CLOCK_DIFF_LIMIT_MILLIS ahead of now fails even when verDate is a later date.
			Calendar nowCalendar = Calendar.getInstance();
			nowCalendar.setTime(now);
			nowCalendar.add(Calendar.MILLISECOND, CLOCK_DIFF_LIMIT_MILLIS - 0);
			if((thisUpdate != null) && (nowCalendar.getTime().before(thisUpdate))){
				if(log.isDebugEnabled())
					log.debug("Czas na jaki podano status w odpowiedzi OCSP jest późniejszy niż czas lokalny ");
				throw new UniOCSPException(
						PKIErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE, 
						thisUpdate.toString(), verDate.toString());
			}
		}
		
	}
	
	/**
	 * Three parallel lists indexed by certificate: entry i of crlVals and ocspVals holds the CRLs
	 * and encoded OCSP responses for entry i of certVals, so any addition must keep all three the
	 * same length. The fields are public and non-final because the entry points replace them with
	 * the caller's own lists.
	 */
	private static class ValidationData {
		public List<X509Certificate> certVals;
		public List<Collection<X509CRL>> crlVals;
		public List<Collection<byte[]>> ocspVals;
		
		public ValidationData(){
			certVals = new ArrayList<X509Certificate>();
			crlVals = new ArrayList<Collection<X509CRL>>();
			ocspVals = new ArrayList<Collection<byte[]>>();
		}
	}
	
	/**
	 * Immutable bundle of revocation requirements and dates. Both requirements must be non-null,
	 * so validators can read them without checks; either date may be null.
	 */
	private static class ValidationConstraints{
		public final EnuRevReq endCertRevReq;
		public final EnuRevReq caRevReq;
		/**
		 * Passed by ArchiveValidator as both revocation-values date arguments of path verification
		 * on given data. The other validators do not read it.
		 */
		public final Date revocationValuesVerDate;
		public final Date cautionDate;
		
		public ValidationConstraints(EnuRevReq endCertRevReq, EnuRevReq caRevReq,
				Date revocationValuesVerDate, Date cautionDate) {
			if((null == endCertRevReq) || (null == caRevReq))
				throw new IllegalArgumentException("endCertRevReq or caRevReq is null");
			this.endCertRevReq = endCertRevReq;
			this.caRevReq = caRevReq;
			this.revocationValuesVerDate = revocationValuesVerDate;
			this.cautionDate = cautionDate;
		}
		
	}
	
	/**
	 * Base for the three ways of trusting a responder. Subclasses supply how paths and issuers are
	 * found, and the shared helpers decide trust by comparing issuers, roots or configured
	 * fingerprints. outValData receives data gathered during path verification and may be null for
	 * subclasses that do not collect it.
	 */
	private static abstract class Validator {
		protected ValidationData outValData;
		protected ValidationConstraints valConstraints;
		
		public Validator(ValidationConstraints validationConstraints, ValidationData outValidationData) {
			this.valConstraints = validationConstraints;
			this.outValData = outValidationData;
		}
		
		/**
		 * <p>
		 * Metoda sprawdzająca podpisującego OCSP.
		 * Procedura jest uzależniona od sposobu budowania ścieżki certyfikacji.
		 * Możliwe opcje to: czysta weryfikacja podpisu, weryfikacja wg zadanych wartości, pełna weryfikacja.
		 * </p>
		 * @param ocspSignerCert
		 * @param verifiedCert
		 * @throws UniOCSPException
		 * @throws PKIException
		 * @throws CertificateException
		 */
		abstract void checkResponder(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
		throws UniOCSPException, PKIException, CertificateException;
		
		/**
		 * <p>
		 * Wyszukanie wystawcy certyfikatu. Sposób wyszukania jest uzależniony od wybranej implementacji
		 * ścieżki certyfikatu. Możliwe opcje to: czysta weryfikacja ścieżki certyfikacji,
		 * weryfikacja wg zadanych wartości, pełna weryfikacja.
		 * </p>
		 * @param cert    Certyfikat do sprawdzenia
		 * @return Wydawca sprawdzanego certyfikatu.
		 */
		abstract iaik.x509.X509Certificate getCertIssuer(iaik.x509.X509Certificate cert);
		
		/**
		 * Metoda zwraca pełną ścieżkę certyfikacji, na podstawie przekazanego certyfikatu.
		 * @param cert certyfikat, dla którego trzeba zbudować ścieżkę
		 * @return pełna ścieżka dla przekazanego certyfikatu
		 * @throws UniOCSPException
		 * @throws CertificateException
		 * @throws PKIException
		 */
		abstract CertificationPath getPath(iaik.x509.X509Certificate cert) throws UniOCSPException, CertificateException, PKIException;
		
		/**
		 * Sprawdza czy ścieżki certyfikacji są zakotwiczone w tym samym certyfikacie root.
		 * P.S. Metoda ma charakter pomocniczy i bazuje na wartościach ścieżek, które przekazywane są
		 * argumentami. Sama nie buduje żadnych ścieżek.
		 * @param certPath1 Ścieżka #1
		 * @param certPath2 Ścieżka #2
		 * @return <code>true</code> jeśli ścieżki zostały zakotwiczone w tym samym certyfikacie root,
		 *                  <code>false</code> jeśli w innym certyfikacie root
		 */
		protected boolean isRootTheSame(CertificationPath certPath1, CertificationPath certPath2){
			// Null or incomplete paths raise IllegalArgumentException instead of returning false.
			// Root equality is the root certificates' equals.
			if((null == certPath1)||(null == certPath2))
				throw new IllegalArgumentException("cerPath1 or certPath2 is null");
			if((false == certPath1.isComplete())||(false == certPath2.isComplete()))
				throw new IllegalArgumentException("certPath1 or certPath2 is not complete");
			
			return certPath1.getRootCertificate().equals(certPath2.getRootCertificate());
		}
		
		/**
		 * Static because it reads only the path. Requires a non-null, complete path.
		 */
		protected static X509Certificate getIssuer(CertificationPath certPath){
			if(certPath == null)
				throw new IllegalArgumentException("'certPath' can't be null");
			
			if(!certPath.isComplete())
				throw new IllegalArgumentException("'certPath' can't be incomplete");
			
			X509Certificate issuer = null;
			Vector<X509Certificate> pathVector = certPath.getPath();
			// The second element of the path is taken as the issuer. A one-element path yields its
			// only certificate, so a lone self-signed certificate counts as its own issuer.
			if(pathVector.size()>1){
				issuer = pathVector.get(1);
			}
			else{
				issuer = pathVector.get(0);
			}
			
			return issuer;
		}
		
		/**
		 * Sprawdza czy OCSP jest podpisana przez wystawcę certyfikatu weryfikowanego.
		 * Sprawdzenie odbywa się na podstawie danych przekazanych do funkcji (patrz argumenty)
		 * @param ocspSignerCert certyfikat podpisujący OCSP
		 * @param verifiedCertPath pełna ścieżka certyfikatu weryfikowanego
		 * @return <code>true</code> - OCSP podpisana przez wystawcę certyfikatu weryfikowanego
		 * <code>false</code> - OCSP nie podpisana przez wystawcę certyfikatu weryfikowanego
		 */
		protected boolean isOcspSignedByIssuer(X509Certificate ocspSignerCert, CertificationPath verifiedCertPath){
			// The arguments are checked before logging because the log line dereferences both of
			// them.
			if(ocspSignerCert == null)
				throw new IllegalArgumentException("'ocspSignerCert' can't be null");
			if(verifiedCertPath == null)
				throw new IllegalArgumentException("'verifiedCertPath' can't be null");
			
			log.debug("Sprawdzanie czy odp. OCSP jest podpisana przez wystawcę certyfikatu weryfikowanego " +
					"(ocspSignerCert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)+
					"; verifiedCert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate())+")");
			
			X509Certificate issuer = getIssuer(verifiedCertPath);
			// The certificates are compared with equals, so only the issuer certificate in the
			// verified path matches, not another certificate with a similar subject.
			boolean res = ocspSignerCert.equals(issuer);
			
			if(log.isDebugEnabled()){
				if(res)
					log.debug("Odp. OCSP podpisana przez wystawcę certyfikatu weryfikowanego");
				else
					log.debug("Odp. OCSP nie jest podpisana przez wystawcę certyfikatu weryfikowanego");
			}
			
			return res;
		}
		
		/**
		 * Sprawdza czy ścieżki ceryfikacji dla certyfikatów mają tych samych wystawców
		 * @param ocspCertPath ścieżka podpisującego OCSP
		 * @param verifiedCertPath ścieżka certyfikatu weryfikowanego
		 * @return <code>true</code> - wystawcy certyfikatów końcowych są tacy sami
		 * <code>false</code> - wystawcy certyfikatów końcowych są różni
		 */
		protected boolean isIssuerTheSame(CertificationPath ocspCertPath, CertificationPath verifiedCertPath){
			// getIssuer throws on a null or incomplete path, so both paths must already be
			// complete here.
			X509Certificate ocspIssuer = getIssuer(ocspCertPath);
			X509Certificate verifiedCertIssuer = getIssuer(verifiedCertPath);
			
			// Example: a responder R issued by CA X and a verified certificate E issued by X both
			// give X, so the result is true. A responder issued by a sibling CA Y gives false even
			// under the same root.
			boolean res = ocspIssuer.equals(verifiedCertIssuer);
			
			if(res)
				log.debug("Certyfikaty końcowe mają tych samych wystawców");
			else
				log.debug("Certyfikaty końcowe mają różnych wystawców");
			
			return res;
		}
		
		/**
		 * Metoda sprawdza czy certyfikat podpisujący OCSP jest zaufany
		 * @param ocspCertPath ścieżka podpisującego OCSP
		 * @param verifiedCertPath ścieżka certyfikatu weryfikowanego
		 * @return <code>true</code> - certyfikat podpisujący OCSP jest zaufany
		 * <code>false</code> - certyfikat podpisujący OCSP nie jest zaufany
		 * @throws CertificateException
		 * @throws PKIException
		 */
		protected boolean isOcspCertTrusted(CertificationPath ocspCertPath, CertificationPath verifiedCertPath)
		throws CertificateException, PKIException{
			log.debug("Sprawdzanie czy certyfikat podpisującego OCSP jest zaufany");
			boolean res = false;
			
			// Converted to the IAIK type, which CertificateUsage.isOCSP and the fingerprint checks
			// below take.
			iaik.x509.X509Certificate ocspSignerCert = CertificateUtils.convert(ocspCertPath.getTargetCertificate());
			
			// The two branches differ. A certificate flagged for OCSP signing is trusted through a
			// shared issuer, an optional shared root or configuration. Any other signer is trusted
			// only if it is the verified certificate's issuer itself.
			boolean isOcsp = CertificateUsage.isOCSP(ocspSignerCert);
			
			if(isOcsp){
			
				res = isIssuerTheSame(ocspCertPath, verifiedCertPath);
				
				if(false == res){
					//jesli ustawiona opcja logicznego porownywania root:
					boolean b = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.trustIfRootEquals", "false"));
					if(b)
						res = isRootTheSame(ocspCertPath, verifiedCertPath);
				}
				
				// Configuration is the last fallback, consulted only when neither the issuer test
				// nor the optional root test succeeded.
				if(false == res)
					res = isConfiguredTrustedResponder(ocspSignerCert, verifiedCertPath);
			
			}else{ //jesli certyfikat nie jest przeznaczony do podpisywania OCSP, sprawdzamy czy odpowiedz podpisal wystawca
				res = isOcspSignedByIssuer(ocspSignerCert, verifiedCertPath);
			}
			
			if(res)
				log.debug("Certyfikat podpisującego OCSP jest zaufany");
			else
				log.debug("Certyfikat podpisującego OCSP nie jest zaufany");
			
			return res;
		}

		/**
		 * <p>
		 * Sprawdza czy podpisujący OCSP jest certyfikatem zaufanym na podstawie sytuacji konfiguracyjnej
		 * </p>
		 * @param ocspSignerCert
		 * @param verifiedCertPath
		 * @return <code>true</code> jeśli podpisujący OCSP jest skonfigurowany jako zaufany
		 * @throws UniOCSPException 
		 */
		protected boolean isConfiguredTrustedResponder(iaik.x509.X509Certificate ocspSignerCert,
				CertificationPath verifiedCertPath) 
				throws UniOCSPException{
			if(log.isDebugEnabled())
				log.debug("Sprawdzanie czy podpisujacy OCSP jest skonfigurowany jako zaufany");
			
			boolean trusted = false;
			
			// Null inputs raise NullPointerException here, unlike the IllegalArgumentException
			// used by the other helpers.
			if(ocspSignerCert == null)
				throw new NullPointerException("'ocspSignerCert' can't be null");
			if(verifiedCertPath == null)
				throw new NullPointerException("'verifiedCertPath' can't be null");
			if(verifiedCertPath.getPath() == null)
				throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
			if(verifiedCertPath.getPath().isEmpty())
				throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
			if(!verifiedCertPath.isComplete())
				throw new IllegalArgumentException("'verifiedCertPath' must be complete");
			
			// wyznaczenie wystawcy certyfikatu weryfikowanego (drugi element w ścieżce)
			try{
				// getIssuer is reused here, so a one-element self-signed path looks up the
				// property keyed by that certificate's own fingerprint.
				iaik.x509.X509Certificate issuerCert = CertificateUtils.convert(getIssuer(verifiedCertPath));
				
				// odczytanie z config kluczy SHA1 dla zaufanych certyfikatów OCSP
				String propertyName = PropertiesUtil.getPropertyKeyForCertByFingerPrint("pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy", issuerCert);
				
				// An absent property yields the empty default, which isNotBlank rejects, so
				// trusted stays false.
				String trustedResponderSha1FingerPrintStr = CommonProperties.getInstance().getProperty(propertyName,"");
				
				if(log.isDebugEnabled())
					log.debug("Odczytano property "+propertyName+" = "+trustedResponderSha1FingerPrintStr);
				
				if(StringUtils.isNotBlank(trustedResponderSha1FingerPrintStr)){					
					
					try {
						// The property may list several SHA-1 fingerprints. The signer must match
						// one byte for byte and must also be found by the certificate store
						// manager, so a matching fingerprint alone does not grant trust.
						List<byte[]> trustedResponderSha1FingerPrints = PropertiesUtil.parseSha1(trustedResponderSha1FingerPrintStr);
						
						for(byte[] bs : trustedResponderSha1FingerPrints) {
							if(Arrays.equals(bs, ocspSignerCert.getFingerprintSHA())) {
								
								if(UniCertificateStoreManagerFactory.getInstance().findCertificate(ocspSignerCert)) {
									trusted = true;
									break;
								}
							}
						}
						
					} catch (PropertiesUtilException e) {
						log.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", e);
						// Parse and store errors are reported with the property name so a
						// configuration mistake can be traced. A CertificateException from the
						// conversion is wrapped without it.
						throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, propertyName);
					} catch (PKIException e) {
						log.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", e);
						throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, propertyName);
					}
				}
				
			}catch(CertificateException ce){
				throw new UniOCSPException(ce);
			}
			
			if(trusted)
				log.debug("Certyfikat podpisującego OCSP jest skonfigurowany jako zaufany (podpisujący OCSP: "+ 
						CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)+"; cert weryfikowany: "+
						CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate())+")");
			else
				log.debug("Certyfikat podpisującego OCSP NIE jest skonfigurowany jako zaufany (podpisujący OCSP: "+ 
						CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)+"; cert weryfikowany: "+
						CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate())+")");
			
			return trusted;
		}
		
	}
	
	/**
	 * Validates the responder as of now using the certificate stores. The signer must be currently
	 * valid, and both the signer and the verified certificate must have store-built paths without
	 * unsupported critical extensions; then the shared trust rules apply.
	 */
	private static class CurrentValidator extends Validator {
		
		public CurrentValidator(ValidationConstraints validationConstraints,
				ValidationData outValidationData) {
			super(validationConstraints, outValidationData);
			if(null == validationConstraints)
				throw new IllegalArgumentException("validationConstraints is null");
		}
		
		/**
		 * Used by the live entry points. Both revocation requirements default to noCheck and no
		 * ValidationData is collected, so outValData stays null.
		 */
		public CurrentValidator(Date cautionDate){
			super(new ValidationConstraints(DEFAULT_END_CERT_REV_REQ, 
					DEFAULT_CA_REV_REQ, null, cautionDate), null);
		}
		
		@Override
		void checkResponder(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
				throws PKIException, CertificateException {

			try{
				// The no-argument checkValidity uses the current time, not the verification date.
				// A responder certificate that has expired since a response was produced therefore
				// fails here even when an earlier date is checked.
				ocspSignerCert.checkValidity();
			} catch(CertificateNotYetValidException e){
				String certSubjAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert);
				if(log.isDebugEnabled())
					log.debug("Certyfikat serwera OCSP nie jest jeszcze ważny (cert: "+certSubjAndSerial+")");
				throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, certSubjAndSerial);
			} catch(CertificateExpiredException e){
				String certSubjAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert);
				if(log.isDebugEnabled())
					log.debug("Certyfikat serwera OCSP jest przeterminowany (cert: "+certSubjAndSerial+")");
				throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, certSubjAndSerial);
			}

			//Metoda sprawdzająca ścieżkę certyfikacji korzystająca z menadżera magazynu certyfikatów
			log.debug("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			// getPath throws when no path can be built, so reaching the following lines means both
			// paths were found and extension-checked.
			CertificationPath path = getPath(ocspSignerCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego OCSP: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			
			CertificationPath verifiedCertPath = getPath(verifiedCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla weryfikowanego certyfikatu: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCert));

			//and check if it is issuer or root of the certificate which is being checked.
			if(false == isOcspCertTrusted(path, verifiedCertPath)){
				String ocspCertInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate());
				String verifiedCertInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
				log.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: "+ocspCertInfo+"; cert weryfikowany: "+verifiedCertInfo+")");
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, 
						ocspCertInfo, verifiedCertInfo);
			}
			
		}

		@Override
		iaik.x509.X509Certificate getCertIssuer(iaik.x509.X509Certificate cert) {
			// Any store or encoding failure is logged at debug level and turns into a null return;
			// callers must check for null.
			iaik.x509.X509Certificate issuerCert = null;
			try{
				// Re-encoding turns whatever certificate type the store returns into an IAIK
				// certificate.
				issuerCert = new iaik.x509.X509Certificate(
						UniCertificateStoreManagerFactory.getInstance().getIssuerCertificate(cert).getEncoded());
			}catch(CertificateEncodingException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(CertificateException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(UniCertificateStoreManagerException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(PKIException e) {
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}
			
			return issuerCert;
		}

		@Override
		CertificationPath getPath(iaik.x509.X509Certificate cert) 
				throws CertificateException, PKIException {
			if (null == cert)
				throw new IllegalArgumentException("cert is null");
						
			try{
				// Paths come from the certificate stores. A PKIException from either call here is
				// rethrown as a path-building failure, with the original exception as cause.
				CertificationPath ret = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
				
				//sprawdzamy certyfikaty z tej sciezki czy nie maja krytycznych rozszerzen ktorych nie obslugujemy
				//jesli ma to przerywamy ten tor weryfikacji
				CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(ret.getPath());
				
				return ret;
			}catch(PKIException e){
				log.error("Nie można zbudować ścieżki dla certyfikatu {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
				throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		
	}

	/**
	 * Validates the responder only against the certificates, CRLs and OCSP responses the caller
	 * supplies in complValData, as of revocationValuesVerDate. Nothing is fetched and no output
	 * data is collected.
	 */
	private static class ArchiveValidator extends Validator {
		
		ValidationData complValData;
		
		public ArchiveValidator(ValidationConstraints valConstr, ValidationData completeValidationData){
			super(valConstr, null);
			if(null == completeValidationData)
				throw new IllegalArgumentException("completeValData is null");
			complValData = completeValidationData;
		}
		
		@Override
		void checkResponder(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
				throws CertificateException, PKIException {
			log.debug("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));

			UniX509 x509 = UniX509Factory.getInstance();
			CertificationPath verifiedCertPath;
			CertificationPath ocspCertPath; 
			try{
				// If the responder signed its own status and is not self-signed, verification
				// starts at its issuer. If it is self-signed and equals the verified certificate,
				// no path verification runs here and only the trust checks below apply.
				if(ocspSignerCert.equals(verifiedCert)){
					if(!ocspSignerCert.getIssuerX500Principal().equals(
							ocspSignerCert.getSubjectX500Principal())){
						if(log.isDebugEnabled()) log.debug("Certyfikat podpisującego OCSP jest certyfikatem weryfikowanym " +
								"na tym OCSP. Weryfikację ścieżki kontynuujemy od jego wystawcy");
						iaik.x509.X509Certificate ocspCertIss = getCertIssuer(ocspSignerCert);
						// Here revocation is not checked for end or CA certificates whatever the
						// constraints say, and both revocation dates come from
						// revocationValuesVerDate.
						x509.verifyCertificationPathOnGivenData(ocspCertIss, EnuRevReq.noCheck, 
								EnuRevReq.noCheck, valConstraints.revocationValuesVerDate, valConstraints.revocationValuesVerDate,
								valConstraints.cautionDate, 
								complValData.certVals, complValData.crlVals, complValData.ocspVals);
					}
				}else{
					x509.verifyCertificationPathOnGivenData(ocspSignerCert, EnuRevReq.noCheck, 
							EnuRevReq.noCheck, valConstraints.revocationValuesVerDate, valConstraints.revocationValuesVerDate,
							valConstraints.cautionDate, 
							complValData.certVals, complValData.crlVals, complValData.ocspVals);
				}
			}catch(Exception e){
				log.error("Błąd w weryfikacji ścieżki certyfikatu podpisującego OCSP", e);
				throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			}
			
			// Paths for the trust comparison are then built separately from complValData.certVals,
			// independent of the verification just done.
			ocspCertPath = getPath(ocspSignerCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			
			verifiedCertPath = getPath(verifiedCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCert));
			
			boolean ocspSignerTrusted = isOcspCertTrusted(ocspCertPath, verifiedCertPath);
			
			if(false == ocspSignerTrusted){
				String ocspCertInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspCertPath.getTargetCertificate());
				String verifiedCertInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
				log.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: "+ocspCertInfo+"; cert weryfikowany: "+verifiedCertInfo+")");
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, 
						ocspCertInfo, verifiedCertInfo);
			}
		}

		@Override
		iaik.x509.X509Certificate getCertIssuer(iaik.x509.X509Certificate cert) {
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			iaik.x509.X509Certificate iaikCert = null;
			try{
				// The issuer search is limited to the supplied certVals list. Any failure gives
				// null.
				X509Certificate foundCert = csm.getIssuerCertificate(complValData.certVals, cert);
				iaikCert = new iaik.x509.X509Certificate(foundCert.getEncoded());
			}catch(UniCertificateStoreManagerException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(PKIException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(CertificateEncodingException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(CertificateException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}
			
			return iaikCert;
		}

		@Override
		CertificationPath getPath(iaik.x509.X509Certificate cert) 
				throws CertificateException, PKIException{
			if(null == cert)
				throw new IllegalArgumentException("cert is null");
			
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			try{
				// The path is built from the caller's certVals instead of the certificate stores.
				CertificationPath ret = csm.getCertificationPath(complValData.certVals, cert);
				
				//sprawdzamy certyfikaty z tej sciezki czy nie maja krytycznych rozszerzen ktorych nie obslugujemy
				//jesli ma to przerywamy ten tor weryfikacji
				CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(ret.getPath());
				
				return ret;
			}catch(PKIException e){
				log.error("Nie można zbudować ścieżki dla certyfikatu {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		
	}

	/**
	 * Validates the responder with full path verification under the caller's revocation
	 * requirements, passing outValData's lists to that verification. outValData must therefore be
	 * non-null.
	 */
	private static class ExtValidator extends Validator{

		public ExtValidator(ValidationConstraints validationConstraints,
				ValidationData outValidationData) {
			super(validationConstraints, outValidationData);
			if(null == outValidationData)
				throw new IllegalArgumentException("outValidationData is null");
		}

		@Override
		void checkResponder(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert)
				throws UniOCSPException, PKIException, CertificateException {
			log.debug("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			// currCert is where path verification starts. It moves to the issuer only when the
			// responder is the verified certificate and is not self-signed.
			iaik.x509.X509Certificate currCert = ocspSignerCert;
			
			UniX509 x509 = UniX509Factory.getInstance();
			try {
				if(ocspSignerCert.equals(verifiedCert)){
					if(!ocspSignerCert.getIssuerX500Principal().equals(
							ocspSignerCert.getSubjectX500Principal())){
						if(log.isDebugEnabled()) log.debug("Certyfikat podpisującego OCSP jest certyfikatem weryfikowanym " +
								"na tym OCSP. Weryfikację ścieżki kontynuujemy od jego wystawcy");
						currCert = getCertIssuer(ocspSignerCert);
					}
				}
				// The date argument is null, and both revocation requirements come from the
				// constraints. The lists passed are the caller's own, possibly null, when the
				// validator was created by getOCSPStatusExt.
				x509.verifyCertificationPathExt(currCert, valConstraints.endCertRevReq, 
						valConstraints.caRevReq, null, valConstraints.cautionDate, outValData.certVals,
						outValData.crlVals, outValData.ocspVals);
			} catch (Exception e) {
				log.error("Błąd w weryfikacji ścieżki certyfikatu podpisującego OCSP", e);
				throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			}
			
			// Paths for the trust comparison come from the certificate stores, as in
			// CurrentValidator.
			CertificationPath ocspCertPath = getPath(ocspSignerCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			
			CertificationPath verifiedCertPath = getPath(verifiedCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "+
					CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCert));
			
			boolean ocspSignerTrusted = isOcspCertTrusted(ocspCertPath, verifiedCertPath);
			
			if(false == ocspSignerTrusted){
				String ocspCertInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspCertPath.getTargetCertificate());
				String verifiedCertInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
				log.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: "+ocspCertInfo+"; cert weryfikowany: "+verifiedCertInfo+")");
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, 
						ocspCertInfo, verifiedCertInfo);
			}
		}

		@Override
		iaik.x509.X509Certificate getCertIssuer(iaik.x509.X509Certificate cert) {
			// Same store lookup as CurrentValidator.getCertIssuer: any failure is logged at debug
			// level and returns null.
			iaik.x509.X509Certificate issuerCert = null;
			try{
				issuerCert = new iaik.x509.X509Certificate(
						UniCertificateStoreManagerFactory.getInstance().getIssuerCertificate(cert).getEncoded());
			}catch(CertificateEncodingException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(CertificateException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(UniCertificateStoreManagerException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}catch(PKIException e){
				if(log.isDebugEnabled()) log.debug("Error while finding issuer's certificate", e);
			}
			return issuerCert;
		}

		@Override
		CertificationPath getPath(iaik.x509.X509Certificate cert) 
				throws CertificateException, PKIException {
			if (null == cert)
				throw new IllegalArgumentException("cert is null");
			
			try {
				// Path building and the extension check match CurrentValidator.getPath.
				CertificationPath ret = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
				
				//sprawdzamy certyfikaty z tej sciezki czy nie maja krytycznych rozszerzen ktorych nie obslugujemy
				//jesli ma to przerywamy ten tor weryfikacji
				CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(ret.getPath());
				
				return ret;
			} catch(PKIException e){
				log.error("Nie można zbudować ścieżki dla certyfikatu {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
				throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		
	}
	
	/**
	 * Live check as of now, with the URL taken from the certificate or from configuration. The
	 * certificate is re-encoded into an IAIK certificate, the type the internal methods take.
	 */
	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException, 
			PKIException {
		if(null == cert)
			throw new IllegalArgumentException("cert is null");
		
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		
		return getOCSPStatusInternal(iaikCert, null, null, null, cautionDate, new CurrentValidator(cautionDate));
	}

	@Override
	public CertStatus getOCSPStatus(byte[] certBytes, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException, 
			UniOCSPException, PKIException {
		if(null == certBytes)
			throw new IllegalArgumentException("certBytes is null");
		
		// Parses the bytes as an IAIK certificate and delegates to the X509Certificate overload,
		// which re-encodes it once more.
		X509Certificate cert = new iaik.x509.X509Certificate(certBytes);
		
		return getOCSPStatus(cert, cautionDate);
	}

	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, String url, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException, 
			UniOCSPException, PKIException {
		if(null == cert)
			throw new IllegalArgumentException("cert is null");
		if(null == url)
			throw new IllegalArgumentException("url is null");
		
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());

		URL ocspURL;
		ocspURL = new URL(url);

		if (false == ocspURL.getProtocol().equalsIgnoreCase("http"))
			throw new UniOCSPException(PKIErrorCode.UNSUPPORTED_PROTOCOL, ocspURL.getProtocol());
		if (ocspURL.getHost().equals(""))
			throw new MalformedURLException("Empty host");

		// The explicit URL skips both the certificate and the configuration lookups.
		return getOCSPStatusInternal(iaikCert, ocspURL, cautionDate);
	}

	@Override
	public CertStatus getOCSPStatus(byte[] certBytes, String url, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException, 
			UniOCSPException, PKIException {
		if(null == certBytes)
			throw new IllegalArgumentException("certBytes is null");
		if(null == url)
			throw new IllegalArgumentException("url is null");
		
		X509Certificate cert = new iaik.x509.X509Certificate(certBytes);
		
		return getOCSPStatus(cert, url, cautionDate);
	}
	
	/**
	 * Reads the responder URL from the certificate's Authority Information Access extension. It
	 * returns null when no such URL is present and throws only when the extension or the URL
	 * cannot be read.
	 */
	private URL getOCSPURLFromCertificate(iaik.x509.X509Certificate cert) 
			throws UniOCSPException{
		URL ocspURL;
		
		if(null == cert)
			throw new IllegalArgumentException("cert is null");
		
		try {
			
			// Returns null rather than throwing when there is no Authority Information Access
			// extension or no OCSP access method in it, so the caller can fall back to
			// configuration.
			AuthorityInfoAccess authorityInfoAccess = (AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);

			if (authorityInfoAccess == null)
				return null;
			
			AccessDescription ad =
				authorityInfoAccess.getAccessDescription(ObjectID.ocsp);

			if (ad == null)
				return null;

			// The cast expects the access location to carry a String value. A value that is not a
			// valid URL becomes a MalformedURLException and then the URL-not-found error.
			String ocspURLStr=(String)ad.getAccessLocation().getName();
			ocspURL = new URL(ocspURLStr);
			
			if(log.isDebugEnabled()) 
				log.debug("Odczytano adres OCSP z certyfikatu (URL: "+ocspURLStr.toString()+"; cert: "+
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
			
		} catch (X509ExtensionInitException e) {
			log.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", e);
			throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE,
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}	catch (MalformedURLException e) {
			log.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", e);
			throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE,
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));	
		}

		return ocspURL;

	}
	
	
	/**
	 * Metoda do odczytania adresu OCSP dla wystawcy zdefinowanego w konfiguracji (CommonProperties)
	 * @param cert certyfikat dla którego odczytywany jest adres usługi OCSP
	 * @return adres usługi OCSP ustawiony w konfiguracji dla wystawcy przekazanego w cert-cie<br/>
	 * jeżeli nie zostanie odnaleziony odpowiedni adres OCSP dla przekazanego certyfikatu, metoda zwróci <code>null</code>
	 * @throws PropertiesUtilException 
	 * @throws MalformedURLException 
	 */
	private URL getOCSPURLFromConfig(iaik.x509.X509Certificate cert) throws PropertiesUtilException, MalformedURLException {
		// odczytanie z config adresow OCSP wg. skrotu wystawcy
		String propertyName = PropertiesUtil.getPropertyKeyForCertByIssuerFingerPrint("pl.pelritec.procertum.ocsp.url.forCertsIssuedBy", cert);

		// The property key is derived from the fingerprint of cert's issuer, so all certificates
		// of one CA share one URL list. A missing property falls back to an empty default.
		String urlStr = CommonProperties.getInstance().getProperty(propertyName,"");
		
		Set<URL> urls = PropertiesUtil.parseUrls(urlStr);
		
		if(urls.isEmpty()){
			if(log.isDebugEnabled())
				log.debug("Nie ustawiono żadnego adresu OCSP w konfiguracji (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+"; property: "+propertyName+")");
			return null;
		}
		
		// Only the first URL the set's iterator yields is used; the others are not tried if it
		// fails.
		URL firstUrl = urls.iterator().next();
		
		if(log.isDebugEnabled())
			log.debug("Do dalszej weryfikacji przyjęto pierwszy adres OCSP odczytany z konfiguracji (url: "+firstUrl.toString()+"; cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+"; property: "+propertyName+")");
		
		return firstUrl;
	}
	
	/**
	 * Sends the encoded request over HTTP and decodes the reply into an OCSPResponse.
	 */
	private OCSPResponse transportRequest(OCSPRequest ocspRequest, URL ocspURL) 
			throws UnknownResponseException, CodingException, IOException{
		
		// POSTs the DER request with content type application/ocsp-request and gets back the raw
		// response bytes.
		byte[] reponseBytes = HttpTransport.doPOST(ocspRequest.getEncoded(), ocspURL,"application/ocsp-request");
		
		// zapisz odpowiedz OCSP do pliku (dla celow diagnostycznych - jesli ustawione)
		if (!CommonProperties.getInstance()
				.getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir")
				.trim().equals("")) {
			try {
				String tmpDir = CommonProperties.getInstance().getProperty(
						"pl.pelritec.procertum.ocsp.downloadedOCPSRespDir");
				String fileName = FilenameUtils.concat(tmpDir,
						System.currentTimeMillis() + ".ocsp");
				if (log.isDebugEnabled())
					log.debug("Zapisywanie odpowiedzi OCSP do pliku: {}",
							fileName);
				FileUtils.writeByteArrayToFile(new File(fileName), reponseBytes);
			}
			catch (Exception e) {
				// logujemy ale nie wyrzucamy blędu
				if (log.isDebugEnabled())
					log.debug("Błąd zapisu odpowiedzi OCSP do pliku na potrzeby logowania",
							e);
			}
		}
		
		// This decodes only the outer response; its status and signature are examined later in
		// checkOCSPResponse.
		return new OCSPResponse(reponseBytes);
	}
	
	private CertStatus getOCSPStatusInternal(iaik.x509.X509Certificate cert, URL ocspURL,
			Date cautionDate) 
					throws UnknownHostException, IOException, 
					PKIException  {
		// Convenience overload: no output stream, verification date now, and a CurrentValidator.
		return getOCSPStatusInternal(cert, ocspURL, null, null, cautionDate, new CurrentValidator(cautionDate));
	}
	
	/**
	 * Main live path: resolves the URL, builds and sends the request, checks the reply with the
	 * given validator and date, and copies the response to ocspRespStream when one is given.
	 */
	private CertStatus getOCSPStatusInternal(iaik.x509.X509Certificate cert, 
			URL ocspURL, OutputStream ocspRespStream, Date date, Date cautionDate, Validator validator) 
					throws UnknownHostException, IOException, 					
					PKIException{
		
		log.info("Weryfikacja statusu certyfikatu na OCSP (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");

		//najpierw adres OCSP z certyfikatu, potem z konfiguracji
		if(null == ocspURL){
			ocspURL= getOCSPURLFromCertificate(cert);
			if(null == ocspURL){
				log.info("W certyfikacie nie znaleziono adresu serwera OCSP. (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
				
				try {
					// Configuration is consulted only when the certificate names no responder, so
					// a configured URL never overrides the certificate's own.
					ocspURL = getOCSPURLFromConfig(cert);
					
					if(null == ocspURL){
						log.info("W konfiguracji nie znaleziono adresu serwera OCSP. (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
						throw new UniOCSPException(PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND, 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
					
				} catch (PropertiesUtilException e) {
					log.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", e);
					throw new UniOCSPException(e,PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR,CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				} catch (MalformedURLException e) {
					log.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", e);
					throw new UniOCSPException(e,PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR,CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
		}
		
		if(log.isDebugEnabled()) log.debug("Użycie serwera OCSP: '"+ocspURL.toString()+"'");
		
		try{
			
			// The request object is kept so checkOCSPResponse can compare its nonce and find the
			// matching single response by the same ReqCert.
			OCSPRequest request = createOCSPRequest(cert);
			OCSPResponse response = transportRequest(request, ocspURL);
		    CertStatus result = checkOCSPResponse(request, response, cert, date, validator, cautionDate);
		    
		    // The response is written only after checkOCSPResponse returns, so a failed check
		    // leaves the stream untouched. getOCSPStatusExt stores these written bytes.
		    if(null != ocspRespStream)
		    	ocspRespStream.write(response.getEncoded());
		    
		    return result;
			
		}catch(NoSuchAlgorithmException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}catch(X509ExtensionException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}catch(CodingException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}catch(SignatureException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}catch(UnknownResponseException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}catch(OCSPException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}catch(CertificateException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}catch(KeyStoreException e){
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP",e);
			throw new UniOCSPException(e);
		}
	}
	
	/**
	 * Builds a request for a single certificate identified by a SHA-1 CertID, with a fresh random
	 * nonce and an extension limiting replies to basic responses. The issuer certificate must be
	 * present in the certificate stores.
	 */
	private OCSPRequest createOCSPRequest(iaik.x509.X509Certificate cert) 
			throws 	NoSuchAlgorithmException,
					X509ExtensionException,
					IOException,
					CertificateException,
					CodingException, UniOCSPException{

		log.debug("Tworzenie obiektu OCSPRequest");
		
		OCSPRequest ocspRequest = new OCSPRequest();
		
		//Wyszukanie w magazynach certyfikatów, certyfikatu wystawcy, certyfikatu sprawdzanego.
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		// A PKIException from the store is only logged. A missing issuer, whichever way it arises,
		// ends in the ISSUER_NOT_FOUND error below.
		X509Certificate caCert = null;
		if(log.isDebugEnabled()) log.debug("Szukanie w magazynach wystawcy certyfikatu: "+
				CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		try {
			caCert = csm.getIssuerCertificate(cert);
		} catch (PKIException e) {
			log.error("",e);
		}
		
		if(null == caCert)
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		
		//Dane do CertID: algorytm skrótu SHA-1, nazwa i klucz publiczny wystawcy
		AlgorithmID hashAlgorithm = AlgorithmID.sha1;
		// The issuer name comes from the certificate itself, while the key comes from the store's
		// issuer certificate. A store certificate with the right name but a different key
		// therefore gives a CertID whose key hash does not match the real issuer.
		Name issuerName = (Name)cert.getIssuerDN();
		PublicKey issuerKey = caCert.getPublicKey();
	      
 		// numer seryjny - kluczowy element do rozpoznania certyfikatu,
 		// poniewaz mozna otrzymac wiele certyfikatow podpisanych przez CA
		BigInteger serialNumber = cert.getSerialNumber();
		// CertID hashes the issuer name and public key with SHA-1 and adds the serial number,
		// which identifies the certificate within that issuer.
		CertID certID = new CertID(hashAlgorithm, issuerName, issuerKey, serialNumber);
		    
		//CertID - identyfikator sprawdzanego certyfikatu (ReqCert typu 0)
		ReqCert certIdReqCert = new ReqCert(0, certID);
		    
		//ReqCert typu 2 jest tworzony, ale nie trafia do żądania
		new ReqCert(2, cert);
		    
		//Przygotowanie już w pełni skonstruowanego żądania OCSPRequest. Żądanie zawiera sumę elementów Request
		//(więcej niż jeden element Request w danym żądaniu OCSPRequest nie jest aktualnie obsługiwany)
		Request request[] = { new Request(certIdReqCert) };
		ocspRequest.setRequestList(request);
		    
		//Losowa liczba, która - jeśli występuje - dodawana jest do żądania i musi powtarzać
		//się w odpowiedzi serwera. Dzięki niemu można sprawdzić, czy poprawnie przetworzony
		//został związek pomiędzy żądaniem i odpowiedzią, to znaczy odpowiedzią serwera na
		//konkretnie przesłane żądanie klienta.
		
		// 64-bitowy nonce
		byte[] nonceBytes = new BigInteger(64, new SecureRandom()).toByteArray();
		// BigInteger(64, rnd).toByteArray() gives a signed big-endian encoding of a value below
		// 2^64, so the nonce is at most 9 bytes. A value with its top bit set gets a leading zero
		// byte, and a small value gets fewer bytes.
		ocspRequest.setNonce(nonceBytes);
			    
		//Akceptowane typy odpowiedzi (tylko BasicOCSPResponse)
		ObjectID[] acceptedResponseTypes = { BasicOCSPResponse.responseType };
		AcceptableResponses acceptableResponses = new AcceptableResponses(acceptedResponseTypes);
		// Only the basic response type is requested, which is the only type checkOCSPResponse
		// casts to.
		ocspRequest.addExtension(acceptableResponses);
		    
		return ocspRequest;
	}
	
	/**
	 * Dispatches on the outer response status. Only a successful reply goes on to the nonce,
	 * signature, responder and time checks.
	 */
	private CertStatus checkOCSPResponse(OCSPRequest request, OCSPResponse response, iaik.x509.X509Certificate cert, 
			Date date, Validator validator, Date cautionDate) 
					throws SignatureException, 
					NoSuchAlgorithmException, 
					OCSPException, 
					KeyStoreException, 
					PKIException, CertificateException{
		if(log.isDebugEnabled()) log.debug("Analizowanie odpowiedzi OCSP otrzymanej z serwera");
		
		if(null == request)
			throw new IllegalArgumentException("Nie przekazano żądania OCSP do sprawdzenia");
		if(null == response)
			throw new IllegalArgumentException("Nie przekazano odpowiedzi OCSP do sprawdzenia");
		
		// Sprawdzenie statusu odpowiedzi
		if (0 == response.getResponseStatus()) {
			log.debug("Otrzymano poprawną odpowiedź OCSP");
			// The cast expects a basic response, the only type the request's AcceptableResponses
			// extension named.
			BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse)response.getResponse();
			return checkBasicOCSPResponse(basicOCSPResponse, request, cert, date, validator, cautionDate);
		} else if (1 == response.getResponseStatus())
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_MALFORMED_REQ_STATUS);
		else if (5 == response.getResponseStatus())
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_SIG_REQUIRED_STATUS);
		else if (3 == response.getResponseStatus())
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_TRY_LATER_STATUS);
		else if (6 == response.getResponseStatus())
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_UNAUTHORIZED_STATUS);
		else
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_ERROR_STATUS);
	}
	
	/**
	 * Compares the nonce sent in the request with the one echoed in the basic response.
	 */
	private void checkNonce(BasicOCSPResponse basicOCSPResponse, OCSPRequest request) throws UniOCSPException{
		if(null == request)
			throw new IllegalArgumentException("request is null");
		if(null == basicOCSPResponse)
			throw new IllegalArgumentException("basicOCSPResponse is null");
		
		if(log.isDebugEnabled()) log.debug("Sprawdzanie pola nonce");
		byte[] requestNonceBytes = null;
		byte[] responseNonceBytes = null;
		try{
			// When the request carries no nonce the check is skipped. When it carries one, a
			// response without a nonce fails, because Arrays.equals with a null array is false.
			if(request.getNonce() != null) {
				
				requestNonceBytes = request.getNonce();
				responseNonceBytes = basicOCSPResponse.getNonce();
			}
		}catch(Exception e){
			// Any exception while reading either nonce becomes CANNOT_READ_NONCE.
			throw new UniOCSPException(e,PKIErrorCode.UNI_OCSP_RESPONSE_CANNOT_READ_NONCE);
		}
		
		if ((requestNonceBytes != null)
				&& (false == Arrays.equals(requestNonceBytes, responseNonceBytes)))
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
	}
	
	/**
	 * Order: nonce, signature, responder trust, single-response lookup, time checks, then status
	 * mapping. Each failure throws, so a returned status has passed every earlier step.
	 */
	private CertStatus checkBasicOCSPResponse(BasicOCSPResponse basicOCSPResponse, OCSPRequest request,
				iaik.x509.X509Certificate cert, Date date, Validator validator, Date cautionDate) 
						throws NoSuchAlgorithmException, PKIException, CertificateException{
		
		// Sprawdzenie czy pole nonce z odpowiedzi OCSP zgadza sie z tym z wyslanego żądania OCSP.
		if(null != request)
			checkNonce(basicOCSPResponse, request);
		
		// Sprawdzenie czy serwer OCSP dołączył certyfikat podpisujący (certyfikat serwera OCSP) do odpowiedzi OCSP.
		if(basicOCSPResponse.containsCertificates()){
			
			// Pobranie podpisującego OCSP (certyfikat podpisujący odpowiedź OCSP)
			iaik.x509.X509Certificate signerCert = null;
			try {
				// verify() checks the response signature with a certificate carried in the
				// response and returns that signer. It shows only that the signature is sound;
				// trust in the signer is decided by checkResponder next.
				signerCert = basicOCSPResponse.verify();
				if(log.isDebugEnabled())
					log.debug("Znaleziono certyfikat podpisujący odpowiedź OCSP w odpowiedzi: "+
							CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			} catch (SignatureException e) {
				throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
			} catch (InvalidKeyException e) {
				throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
			} catch (OCSPException e) {
				throw new UniOCSPException(e, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
			}
			
			// Sprawdzenie podpisującego OCSP (certyfikat podpisujący odpowiedź OCSP)
			validator.checkResponder(signerCert, cert);
			
			CertStatus result = CertStatus.UNKNOWN;

			// Without a request, the single response is found by certificate and issuer instead of
			// by ReqCert, so the issuer is needed. With a request, caCert stays null and is not
			// used.
			iaik.x509.X509Certificate caCert = null;
			if(null == request){
				caCert = validator.getCertIssuer(cert);
				if(null == caCert)
					throw new UniOCSPException(
							PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
			
			SingleResponse singleResponseFound = null;
			try{
			singleResponseFound = getSingleResponseForCert(basicOCSPResponse, request, cert, caCert);
			}catch(OCSPException e){
				log.warn("Błąd podczas odczytywania odpowiedzi OCSP dla certyfikatu (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")", e);
			}finally{
				// The finally block turns both a null lookup and a logged OCSPException into
				// RESPONSE_NOT_FOR_CERT, which getOCSPStatusOnGivenData treats as a cue to try the
				// next response.
				if(null == singleResponseFound){
					log.debug("Nie odczytano statusu OCSP dla certyfikatu (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
					throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT, 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}

			iaik.x509.ocsp.CertStatus iaikCertStatus = singleResponseFound.getCertStatus();
			
			// A null date means as of now. The same date drives the time checks and the
			// revocation-time comparison.
			if(null == date)
				date = new Date();
			
			//w checkResponseTimes sprawdzane jest:
			//- czas utworzenia po dacie cautionDate
			//- czas weryfikacji nie pozniej niz thisUpdate plus dopuszczalny okres waznosci i roznica zegarow
			//- czas weryfikacji przed data nextUpdate
			//- czas utworzenia w czasie waznosci certyfikatu
			//- thisUpdate nie z przyszlosci
			checkResponseTimes(cert, date, cautionDate, basicOCSPResponse.getProducedAt(), 
					singleResponseFound.getThisUpdate(), singleResponseFound.getNextUpdate());
			
			// Status 0 maps to GOOD and 1 to REVOKED; anything else is UNKNOWN.
			if(iaikCertStatus.getCertStatus() == 0) {
				result = CertStatus.GOOD; //konkret ustawiony w responsie
				log.info("Weryfikowany certyfikat jest ważny (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
				return result;
			}
			else if(iaikCertStatus.getCertStatus() == 1) {
				
				// A certificate revoked after the checked date was still good at that date. With
				// date D and a revocation one hour after D the result is GOOD; a revocation at or
				// before D gives REVOKED.
				if(iaikCertStatus.getRevokedInfo().getRevocationTime().after(date)){
					log.info("Sprawdzany certyfikat jest odwołany po dacie na którą jest sprawdzany");
					return CertStatus.GOOD;
				}
				
				result = CertStatus.REVOKED; //konkret ustawiony w resonsie
				return result;
			}
			result = CertStatus.UNKNOWN; //konkret ustawiony w responsie
			return result;
		}
		
		log.error("Odpowiedź serwera nie zawiera certyfikatu podpisującego żądanie (serwera OCSP). Biblioteka nie obsługuje takich odpowiedzi");
		throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_WITHOUT_RESPONDER_CERTIFICATE);
	}
	
	/**
	 * Runs the checks listed in the caller's comment in a fixed order and throws on the first
	 * failure. producedAt must be non-null whenever cautionDate is set, and thisUpdate is needed
	 * for the recency calculation.
	 */
	private void checkResponseTimes(iaik.x509.X509Certificate cert, Date verDate, Date cautionDate, Date producedAt, Date thisUpdate, Date nextUpdate) throws UniOCSPException{
		Date now = new Date(); 
		if(null == cert)
			throw new IllegalArgumentException("cert is null");
		
		if(null == verDate)
			verDate = now; //Current timestamp.

		// The caution check compares producedAt, the time the responder signed, not thisUpdate. A
		// producedAt equal to cautionDate is rejected.
		if((null != cautionDate) && (false == producedAt.after(cautionDate)))
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD, 
					producedAt.toString(), cautionDate.toString(),
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		
		try{
			// The verified certificate must have been within its own validity when the response
			// was produced, not at verDate.
			cert.checkValidity(producedAt);
			if (log.isDebugEnabled())
				log.debug("Odpowiedź OCSP została utworzona (producedAt) w czasie ważności certyfikatu");
		}catch (CertificateExpiredException e) {
			throw new UniOCSPException(
					PKIErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}catch (CertificateNotYetValidException e) {
			throw new UniOCSPException(
					PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
		Calendar thisUpdateValidity = Calendar.getInstance();
		thisUpdateValidity.setTime(thisUpdate);
		// Example with a validity of 300000 ms and the default 60000 ms skew: a response with
		// thisUpdate T serves dates up to T+360000 ms. A verDate earlier than thisUpdate always
		// passes this check.
		thisUpdateValidity.add(Calendar.MILLISECOND, THIS_UPDATE_VALIDITY_MILLIS + CLOCK_DIFF_LIMIT_MILLIS);
		Date thisUpdateValidityDate = thisUpdateValidity.getTime();
		
		if(verDate.after(thisUpdateValidityDate)){
			if(log.isDebugEnabled())
				log.debug("Przeterminowana odpowiedź OCSP (czas z thisUpdate zbyt odległy)");
			throw new UniOCSPException(
					PKIErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT, 
					thisUpdate.toString(), verDate.toString());
		}
		
		// Checked against verDate, so a response whose nextUpdate has passed by now is still
		// accepted for an earlier verification date.
		if((nextUpdate != null) && (verDate.after(nextUpdate))){
			if(log.isDebugEnabled())
				log.debug("Przeterminowana odpowiedź OCSP (czas z nextUpdate minął)");
			throw new UniOCSPException(
					PKIErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED, 
					nextUpdate.toString(), verDate.toString());
		}
		
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTime(now);
		nowCalendar.add(Calendar.MILLISECOND, CLOCK_DIFF_LIMIT_MILLIS - 0);
		// Rejects a thisUpdate more than CLOCK_DIFF_LIMIT_MILLIS ahead of the local clock. With
		// the default, a local time T allows a thisUpdate up to T+60000 ms.
		if((thisUpdate != null) && (nowCalendar.getTime().before(thisUpdate))){
			if(log.isDebugEnabled())
				log.debug("Czas na jaki podano status w odpowiedzi OCSP jest późniejszy niż czas lokalny ");
			throw new UniOCSPException(
					PKIErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE, 
					thisUpdate.toString(), verDate.toString());
		}
	}
	
	/**
	 * Finds the single response for the checked certificate: by the request's ReqCert when a
	 * request is given, otherwise by certificate and issuer. It may return null.
	 */
	private SingleResponse getSingleResponseForCert(BasicOCSPResponse basicOCSPResponse, 
			OCSPRequest request, iaik.x509.X509Certificate cert, iaik.x509.X509Certificate issuerCert) throws OCSPException{		
		if(null == basicOCSPResponse)
			throw new IllegalArgumentException("basicOCSPResponse is null");
		
		SingleResponse singleResponseFound = null;
		
		// With a request, the lookup uses the ReqCert of the first Request, the CertID that
		// createOCSPRequest built. An empty request list raises IllegalArgumentException.
		if (request != null) {
			ReqCert reqCert = null;
			Request[] singleRequests = request.getRequestList();
			if (singleRequests.length > 0) {
				Request singleRequest = singleRequests[0];
				reqCert = singleRequest.getReqCert();
			}
			if(null == reqCert)
				throw new IllegalArgumentException("request without ReqCert");
			
			singleResponseFound = basicOCSPResponse.getSingleResponse(reqCert);
		} else {
			// Without a request, both the certificate and its issuer are required for the lookup.
			if((null == cert)||(null == issuerCert))
				throw new IllegalArgumentException("If request is null, cert and issuerCert must not be null");
			
			singleResponseFound = basicOCSPResponse.getSingleResponse(
					cert, issuerCert, null);
		}
		
		return singleResponseFound;
	}

	/**
	 * Like the two-argument live check, but the encoded response is also written to ocspRespStream
	 * once it has passed all checks. The stream is not closed here.
	 */
	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, Date cautionDate,
			OutputStream ocspRespStream) throws CertificateException,
			UnknownHostException, IOException, UniOCSPException, PKIException {
		if(null == cert)
			throw new IllegalArgumentException("cert is null");
		
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		
		return getOCSPStatusInternal(iaikCert, null, ocspRespStream, null, cautionDate, new CurrentValidator(cautionDate));
	}

	/**
	 * The time checks and the revocation comparison use date instead of now, while
	 * CurrentValidator still checks the responder certificate's validity at the current time.
	 */
	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, Date date, Date cautionDate,
			OutputStream ocspRespStream) throws CertificateException,
			UnknownHostException, IOException, UniOCSPException, PKIException {
		if(null == cert)
			throw new IllegalArgumentException("cert is null");
		
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		
		return getOCSPStatusInternal(iaikCert, null, ocspRespStream, date, cautionDate, new CurrentValidator(cautionDate));
	}

	/**
	 * Offline check. The responses listed for cert in ocspVals are tried in order with an
	 * ArchiveValidator, and valsVerDate becomes the revocation-values date for responder path
	 * verification. certVals, crlVals and ocspVals are parallel lists, as in ValidationData.
	 */
	@Override
	public CertStatus getOCSPStatusOnGivenData(X509Certificate cert, Date date,
			Date valsVerDate, Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) 
					throws CertificateException, NoSuchAlgorithmException, PKIException {
		// przegladamy przekazane odpowiedzi OCSP dla certyfikatu
		// i zwracamy pierwszy status rozny od UNKNOWN
		
		ValidationConstraints validationConstr = new ValidationConstraints(endCertRevReq, caCertsRevReq, valsVerDate, cautionDate);
		ValidationData complValData = new ValidationData();
		complValData.certVals = certVals;
		complValData.crlVals = crlVals;
		complValData.ocspVals = ocspVals;
		
		Validator validator = new ArchiveValidator(validationConstr, complValData);
		
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		
		// Responses are found by cert's position in certVals. A cert absent from the list, or one
		// with an empty collection, raises IllegalArgumentException.
		Collection<byte[]> ocspValsForCert = getOcspValsForCert(iaikCert, certVals, ocspVals);
		
		if((null == ocspValsForCert) || (ocspValsForCert.isEmpty())){
			if(log.isDebugEnabled()) log.debug("Brak odpowiedzi OCSP dla certyfikatu (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
			throw new IllegalArgumentException("Brak odpowiedzi OCSP dla certyfikatu (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
		}
		
		// ret stays null when every response is UNKNOWN or covers another certificate. Example:
		// responses [A for another certificate, B unknown, C revoked] give REVOKED, while with
		// only A and B null is returned, not UNKNOWN.
		CertStatus ret = null;
		
		for(byte[] ocspResp: ocspValsForCert){
			BasicOCSPResponse basicOCSPResponse = null;
			try{
				// A response that cannot be decoded stops the whole check with CODING_ERROR
				// instead of being skipped.
				basicOCSPResponse = new BasicOCSPResponse(ocspResp);
			}catch(CodingException e){
				log.error("Błąd dekodowania odpowiedzi OCSP (BasicOCSPResponse)", e);
				throw new UniOCSPException(PKIErrorCode.CODING_ERROR, "BasicOCSPResponse");
			}
			
			try{
				// The null request skips the nonce check and makes the single-response lookup use
				// the certificate and its issuer from certVals.
				CertStatus currStatus = checkBasicOCSPResponse(basicOCSPResponse, null, iaikCert, date, validator, cautionDate);
				if(CertStatus.UNKNOWN == currStatus)
					continue;
				else{
					ret = currStatus;
					break;
				}
			}catch(UniOCSPException e){
				// Only a response that does not cover cert is skipped. Any other failure, such as
				// an untrusted signer or a stale response, aborts with that error.
				if(PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT.equals(e.getErrorCode()))
					continue;
				else{
					log.error("Błąd podczas sprawdzania statusu certyfikatu na przekazanych odpowiedziach OCSP (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")",e);
					throw e;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Looks cert up in certVals with equals and returns the ocspVals entry at the same index, or
	 * null. certVals and ocspVals must be the same length for that index to be valid.
	 */
	private Collection<byte[]> getOcspValsForCert(iaik.x509.X509Certificate cert,
			List<X509Certificate> certVals, List<Collection<byte[]>> ocspVals) {
		if(certVals.contains(cert))
			return ocspVals.get(certVals.indexOf(cert));

		return null;
	}

	/**
	 * Live check with full path verification of the responder under the caller's revocation
	 * requirements. When the data lists are given, they are passed to path verification and the
	 * response fetched here is then recorded for cert.
	 */
	@Override
	public CertStatus getOCSPStatusExt(X509Certificate cert, Date date,
			Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException,
			NoSuchAlgorithmException, PKIException, UnknownHostException,
			IOException {
		
		// The three lists must be all null or all non-null, and a mix throws before any network
		// call. With all three null nothing is recorded.
		if(null == certVals){
			if((null != crlVals) || (null != ocspVals))
				throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
		}else if((null == crlVals) || (null == ocspVals))
				throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
		
		ValidationConstraints validationConstr = new ValidationConstraints(endCertRevReq, caCertsRevReq, date, cautionDate);
		ValidationData complValData = new ValidationData();
		complValData.certVals = certVals;
		complValData.crlVals = crlVals;
		complValData.ocspVals = ocspVals;
		
		Validator validator = new ExtValidator(validationConstr, complValData);
		
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		
		// The response is captured in memory so it can be added to ocspVals after the check.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		// date is both the verification date for the response times and the
		// revocationValuesVerDate stored in the constraints.
		CertStatus ret = getOCSPStatusInternal(iaikCert, null, os, date, cautionDate, validator);
		
		//jeśli mamy dane pomocnicze do dodawania to musimy je uzupełnić
		if(null != certVals){
			// A new certificate gets a fresh entry in each list, with an empty CRL collection so
			// the indexes stay aligned; a known certificate only gets the response added to its
			// collection. Example: certVals [A] and ocspVals [[r1]] with a new cert B become [A,
			// B] and [[r1], [r2]].
			if(false == certVals.contains(cert)){
				certVals.add(cert);
				crlVals.add(new ArrayList<X509CRL>());
				Collection<byte[]> ocspValsForThisCert = new ArrayList<byte[]>();
				ocspValsForThisCert.add(os.toByteArray()); //pojedyncza odp. ocsp
				ocspVals.add(ocspValsForThisCert);
			}else{
				int ind = certVals.indexOf(cert);
				ocspVals.get(ind).add(os.toByteArray());
			}
		}
		
		return ret;
	}
	
}
