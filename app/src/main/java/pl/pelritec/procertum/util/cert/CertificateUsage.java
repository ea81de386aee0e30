package pl.pelritec.procertum.util.cert;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCSyntaxV1;
import iaik.x509.extensions.qualified.structures.QCSyntaxV2;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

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
import pl.pelritec.procertum.util.keyidentifier.KIGenerator;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.x509.extensions.qualified.structures.SubjectSignatureTypeQCStatement;

/**
 * Klasa zawiera metody przydatne do stwierdzenia przeznaczenia i zastosowania
 * certyfikatu
 * 
 */
public class CertificateUsage {

	private static final Logger log = LoggerFactory.getLogger(CertificateUsage.class);

	/**
	 * Właściwość przechowująca nazwę właściwości na podstawie której podejmowana
	 * jest decyzja, czy w procesie weryfikacji certyfikatu na podstawie AKI
	 * ma nastąpić sprawdzenie (oprócz obecności i zgodności keyIdentifier) także
	 * obecności i zgodności obu pól authorityCertIssuer i authorityCertSerialNumber
	 * Właściwość powinna przyjmować wartość "true", "on", "yes", "1",
	 *  "false", "off", "no" lub "0".
	 * Domyślna wartość to false (nie sprawdza).
	 */
	public static final String CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING 
		= "pl.pelritec.procertum.checkAkiBothKiAndIssuerSerial";

	
	/**
	 * Metoda czyta właściwość z CommonProperties
	 * @return true jeśli ma zachodzić sprawdzanie.
	 */
	private static boolean getCheckAkiBothKiAndIssuerSerial() {
		
		// BooleanUtils.toBoolean ignores case, and an absent property falls back to "false". The
		// value is read on every call; nothing is cached here.
		String prop = 
			CommonProperties.getInstance().getProperty(
					CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING, "false").trim();
		boolean res = BooleanUtils.toBoolean(prop);
		return res;
	}
	
	/**
	 * Metoda sprawdza, czy certyfikat jest przeznaczony dla TSA.
	 * 
	 * Jeśli właściwość 'pl.pelritec.procertum.enableStrictRfc3161TsaCertUsageCheck'
	 * ma wartość "false" - sprawdza czy
	 * w rozszerzeniu 'extendedKeyUsage'
	 * certyfikatu znajduje się przeznaczenie dla TSA ("id-kp-timeStamping")
	 * 
	 * jeśli właściwość 'pl.pelritec.procertum.enableStrictRfc3161TsaCertUsageCheck'
	 * ma wartość "true" - sprawdza czy:
	 *		rozszerzenie 'extendedKeyUsage' zawiera wyłącznie
	 *		przeznaczenie  dla TSA ("id-kp-timeStamping")
	 * 
	 * UWAGA: domyślną wartością właściwości jest "false"
	 */
	public static boolean isForTimeStamping(X509Certificate cert) {
		
		// właściwość 'disableTimeStampingCertUsageCheck' ustawiona na "true"
		// wyłącza sprawdzanie przeznaczenia certyfikatu dla TSA
		if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck").trim().equals("true")) {
			return true;
		}
		
		try {
			// Lenient mode is the default. Any EKU, critical or not, that lists timeStamping
			// passes, even alongside other purposes. getExtendedKeyUsages returns an empty array,
			// never null, for a missing or unreadable extension, so such certificates fail the
			// contains test.
			if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.enableStrictRfc3161TsaCertUsageCheck", "false").trim().equals("false")) {
				
			// sprawdza czy w rozszerzeniu 'extendedKeyUsage' certyfikatu
			// znajduje się wpis ExtendedKeyUsage.timeStamping
				ObjectID[] usages = getExtendedKeyUsages(cert);
				if (null == usages) {
					return false;
				}
				return Arrays.asList(getExtendedKeyUsages(cert)).contains(
					ExtendedKeyUsage.timeStamping);
			}
			else {
				// Sprawdza czy w rozszerzeniu 'extendedKeyUsage' znajduje się
				// WYŁACZNIE przeznaczenie 'id-kp-timeStamping' - tak jak to 
				// jest zdefiniowane w RFC:3161
				ObjectID[] usages = getExtendedKeyUsageConstraints(cert);
				if (null == usages) {
					if (log.isDebugEnabled()){
						log.debug("'extendedKeyUsage' nie jest krytyczne lub nie jest określone " +
								"- cert nie nadaje się dla TSA(cert: {})", 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
					return false;
				}

				if (usages.length != 1) {
					if (log.isDebugEnabled()){
						log.debug("'extendedKeyUsage' zawiera więcej niż jedno użycie " +
								"- cert nie nadaje się dla TSA(cert: {})", 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
					return false;
				}
				if (ExtendedKeyUsage.timeStamping.equals(usages[0]) == true) {
					log.info("'extendedKeyUsage' spełnia warunki dla TSA " +
							"(cert: {})", 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					return true;
				}
				else {
					if (log.isDebugEnabled()){
						log.debug("'extendedKeyUsage' nie zawiera użycia 'id-kp-timeStamping' " +
								"- cert nie nadaje się dla TSA(cert: {})", 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
					return false;
				}
				
			}
		}
		catch (CertificateException e) {
			// Any CertificateException raised while reading the extension makes the certificate
			// unusable for TSA instead of reaching the caller.
			if (log.isDebugEnabled()){
				log.debug("nie można odczytać 'extendedKeyUsage' - cert nie nadaje się dla TSA");
			}
			return false;
		}

	}
	
	/**
	 * Metoda sprawdza, czy certyfikat jest przeznaczony do podpisywania
	 * odpowiedzi OCSP.
	 * Sprawdza czy w rozszerzeniu 'extendedKeyUsage' znajduje się wpis
	 * ExtendedKeyUsage.ocspSigning
	 * 
	 */
	public static boolean isForOCSPSigning(X509Certificate cert) {
		ExtendedKeyUsage extKeyUsage;
		try {
			extKeyUsage = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
			return false;
		}
		if (null == extKeyUsage) {
			log.debug("Brak rozszerzenia ExtendedKeyUsage w certyfikacie (cert: " +
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return false;
		}
		// Any EKU, critical or not, qualifies as long as it explicitly lists ocspSigning;
		// anyExtendedKeyUsage does not count. An unreadable EKU is logged and gives false.
		ObjectID[] ids = extKeyUsage.getKeyPurposeIDs();
		for (int i=0 ; i<ids.length ; i++) {
			if (ExtendedKeyUsage.ocspSigning.equals(ids[i])) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Metoda sprawdza, czy w rozszerzeniu 'extendedKeyUsage' certyfikatu
	 * znajduje się przeznaczenie do podpisywania DVCS.
	 * 
	 * @param cert
	 * @return true jeśli certyfikat jest przeznaczony dla DVCS
	 */
	public static boolean isForDVCS(X509Certificate cert) {
		ExtendedKeyUsage extKeyUsage = null;
		try {
			extKeyUsage = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
			return false;
		}
		
		if (null == extKeyUsage) {
			log.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return false;
		}
		
		ObjectID[] ids = extKeyUsage.getKeyPurposeIDs();

		// Only an explicit pl.pelritec.procertum.ObjectID.dvcsSigning entry counts. Criticality is
		// ignored and anyExtendedKeyUsage is not accepted.
		for (int i=0 ; i<ids.length ; i++) {
			if (ids[i].equals(pl.pelritec.procertum.ObjectID.dvcsSigning)) {
				return true;
			}
		}
		
		
		return false;
	}

	/**
	 * Metoda weryfikuje, czy certyfikat jest przeznaczony do podpisywania
	 * list CRL
	 * 
	 * @param cert
	 * @return true jeśli brak 'keyUsage' lub ustawiony jest bit cRLSign
	 */
	public static boolean isForCRLSign(X509Certificate cert) {
		
		boolean[] keyUsage = cert.getKeyUsage();
		
		if (null == keyUsage)
		{
			return true;
		}
		
		// Index 6 is cRLSign in getKeyUsage's bit order. A certificate without keyUsage is
		// accepted.
		if (keyUsage[6]) {
			return true;
		}
		
		log.debug("Nieprawidłowy certyfikat podpisujący listy CRL (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		return false;
	}
	
	/**
	 * Metoda sprawdza czy certyfikat jest przeznaczony do podpisywania
	 * certyfikatów
	 * 
	 * @return true jeśli brak 'keyUsage' lub ustawiony jest bit keyCertSign
	 */
	public static boolean isForKeyCertSign(java.security.cert.X509Certificate cert) {
		boolean res = false;
		
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage == null) {
			res = true;
		} else if (keyUsage[5]) {
			res = true;
		}
		if (log.isDebugEnabled()) {
			log.debug("Rozszerzenie 'keyUsage' " + (res?"":"NIE ") + "pozwala na podpisywanie certyfikatów (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		return res;
	}
	
	/**
	 * Metoda sprawdza, czy certyfikat jest certyfikatem CA. Weryfikacja
	 * odbywa się na podstawie pola BasicConstraints.
	 * 
	 * @param cert
	 * @return true jeśli certyfikat jest certyfikatem CA
	 */
	public static boolean isCaCert(java.security.cert.X509Certificate cert) {
		
		// With allowCaWithoutCaFlag on, every certificate passes, end-entity ones included.
		// canSignCerts still requires keyCertSign and an unrestricting EKU.
		if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.cert.allowCaWithoutCaFlag", "false"))) {
			log.debug("Sprawdzanie czy certyfikat ma ustawioną flagę cA w BasicConstraints wyłączone");
			return true;
		}
		
		// getBasicConstraints returns -1 for a non-CA certificate. Any value from 0 upward,
		// including Integer.MAX_VALUE for a CA without a length limit, means the cA flag is set.
		boolean isCa = cert.getBasicConstraints() >= 0;

		if (log.isDebugEnabled()) {
			log.debug("Sprawdzany certyfikat ("+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+") " 
						+ ((isCa)?"MA ustawioną flagę":"NIE MA ustawionej flagi") 
						+ " cA w BasicConstraints na TRUE)");
		}
		return isCa;
	}


	/**
	 * Metoda sprawdza, czy certyfikat jest kwalifikowany i czy jego ścieżka
	 * certyfikacji jest kwalifikowana
	 * 
	 * @param cert certyfikat
	 * @throws PKIException Jeśli certyfikat nie jest kwalifikowany lub nie został wystawiony w ścieżce kwalifikowanej
	 * @throws CertificateException Jeśli wystąpią błędy odczytu certyfikatu
	 */
	public static void checkIsInQualifiedPath(java.security.cert.X509Certificate cert) throws CertificateException, UniCertificateStoreManagerException, IOException, PKIException {
		// Qualification of the certificate is checked before any path lookup, so a non-qualified
		// certificate fails with CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION without touching the
		// store.
		if (!isQualified(cert)) {
			throw new PKIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,  CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		CertificationPath path = null;
    	try {
    		path = csm.getCertificationPath(cert);
    	} catch (PKIException ex) {
    		// A PKIException from the path lookup is only logged. path stays null, and the method
    		// reports the not-qualified-distribution-point error instead.
    		log.error("", ex);
    	}
		
		if ((path != null) && (path.isQualified()))
			return;
		else {
			throw new PKIException(PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT,
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert)); 
		}
	}

	/**
	 * Metoda zwraca listę OID-ów zawartych w rozszerzeniu 'ExtendedKeyUsage'.
	 * 
	 * @param x509cert
	 * @return tablica OID-ów (pusta, jeśli rozszerzenia brak lub nie można go odczytać)
	 * @throws CertificateException
	 */
	public static ObjectID[] getExtendedKeyUsages(java.security.cert.X509Certificate x509cert) throws CertificateException {
		X509Certificate cert = CertificateUtils.convert(x509cert);
		// The result is never null. A missing or unreadable extension yields an empty array, and
		// parse errors are logged rather than thrown.
		List<ObjectID> keyUsages = new ArrayList<ObjectID>();

		ExtendedKeyUsage extKeyUsage = null; 
		try {
			extKeyUsage = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
			return keyUsages.toArray(new ObjectID[keyUsages.size()]);
		}
		
		if (null == extKeyUsage) {
			log.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateInfoUtil.getSubjectAndSerialNumberString(x509cert));
			return keyUsages.toArray(new ObjectID[keyUsages.size()]);
		}
		
		ObjectID[] ids = extKeyUsage.getKeyPurposeIDs();

		for (int i=0 ; i<ids.length ; i++) {
			keyUsages.add(ids[i]);
		}
		
		return keyUsages.toArray(new ObjectID[keyUsages.size()]);
	}
	

	/**
	 * Metoda zwraca opisy przeznaczeń zawartych w rozszerzeniu 'ExtendedKeyUsage'
	 * dla domyślnego Locale.
	 * 
	 * @param cert
	 * @return opisy przeznaczeń
	 * @throws CertificateException
	 */
	public static String[] getExtendedKeyUsageStrings(java.security.cert.X509Certificate cert) throws CertificateException {
		return getExtendedKeyUsageStrings(cert, Locale.getDefault());
	}
	
	/**
	 * Metoda zwraca opisy przeznaczeń zawartych w rozszerzeniu 'ExtendedKeyUsage'.
	 * 
	 * @param cert
	 * @param locale
	 * @return opisy przeznaczeń
	 * @throws CertificateException
	 */
	public static String[] getExtendedKeyUsageStrings(java.security.cert.X509Certificate cert, Locale locale) throws CertificateException {
		// A null locale falls back to the default locale rather than failing.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		ObjectID[] oids = getExtendedKeyUsages(cert);
		String[] extendedKeyUsages = pl.pelritec.procertum.ExtendedKeyUsage.getDescriptions(oids, locale);
		
		return extendedKeyUsages;
	}
	
	public static String[] getKeyUsageStrings(java.security.cert.X509Certificate cert) throws CertificateException {
		return getKeyUsageStrings(cert, Locale.getDefault());
	}
	
	public static String[] getKeyUsageStrings(java.security.cert.X509Certificate x509cert, Locale locale) throws CertificateException {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		X509Certificate cert = CertificateUtils.convert(x509cert);
		List<String> keyUsages = new ArrayList<String>();
		// The bundle keys are the Polish phrases themselves, and descriptions come out in keyUsage
		// bit order 0 to 8. An absent keyUsage yields an empty array. A key missing from the
		// bundle makes getString throw MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/util/cert/Messages", locale);
		
		
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage != null) {
		
			if (true == keyUsage[0]) 
				keyUsages.add(bundle.getString("Podpis cyfrowy"));
			
			if (true == keyUsage[1]) 
				keyUsages.add(bundle.getString("Realizacja usług niezaprzeczalności"));
			
			if (true == keyUsage[2]) 
				keyUsages.add(bundle.getString("Wymiana kluczy"));
			
			if (true == keyUsage[3]) 
				keyUsages.add(bundle.getString("Szyfrowanie danych"));
			
			if (true == keyUsage[4]) 
				keyUsages.add(bundle.getString("Uzgadnianie kluczy"));
			
			if (true == keyUsage[5]) 
				keyUsages.add(bundle.getString("Podpisywanie certyfikatu"));
			
			if (true == keyUsage[6]) 
				keyUsages.add(bundle.getString("Podpisywanie list CRL"));
			
			if (true == keyUsage[7]) 
				keyUsages.add(bundle.getString("Tylko szyfrowanie"));
			
			if (true == keyUsage[8]) 
				keyUsages.add(bundle.getString("Tylko deszyfrowanie"));
			
		}
		return keyUsages.toArray(new String[keyUsages.size()]);
	}
	
	/**
	 * Metoda ma zastosowanie do sprawdzenia, czy ścieżka certyfikacji nie narusza
	 * ograniczenia 'pathLenConstraint' określonego w polu 'basicConstraints'.
	 * 
	 * Metoda zwraca certyfikat, który narusza ograniczenie pathLenConstraint lub null,
	 * jeśli żaden certyfikat go nie narusza (lub nie jest określone).
	 * 
	 * @param certPath Ścieżka certyfikacji.
	 * @return Certyfikat który narusza ograniczenie pathLenConstraint lub null,
	 * jeśli żaden certyfikat go nie narusza.
	 */
	public static java.security.cert.X509Certificate verifyPathLenConstraint(CertificationPath certPath) {
		if (log.isDebugEnabled())
			log.debug("Sprawdzanie zachowania zgodności ścieżki z ograniczeniem pathLenConstraint");
		
		java.security.cert.X509Certificate res = null;
		// An empty path has nothing to violate and yields null, which isPathLengthConstraintObeyed
		// reads as obeyed.
		if (certPath.getPath().isEmpty()) {
			if (log.isDebugEnabled())
				log.debug("Ścieżka certyfikacji jest pusta");
			return res;
		}
		//  wartość ograniczenia
		int currPathLenConstraint; 
		int intermidiateCertsAllowed = certPath.getPath().size();		
		Vector<java.security.cert.X509Certificate> pathVector = certPath.getPath();
		// ścieżka przetwarzana jest od ostatniego elementu wektora do pierwszego
		java.security.cert.X509Certificate currCert;
		// The path is walked from its last element to its first, and the counter starts at the
		// path size. Self-issued certificates do not use up an allowed slot. The violation test
		// runs before a certificate's own pathLenConstraint is read, so that constraint only
		// narrows the budget for the certificates processed after it.
		for (int i=certPath.getPath().size()-1; i>=0; i--) {
			currCert = (java.security.cert.X509Certificate)pathVector.elementAt(i);
			
			if (isSelfIssued(currCert) == false) {
				// certyfikaty samowystawione nie zmniejszają liczby
				// dopuszczalnych certyfikatów pośrednich
				intermidiateCertsAllowed--;
			}
			// The counter may reach -1 without a violation, so the certificate reached right after
			// the budget hits zero is still accepted; only a value below -1 is reported. Example:
			// a three-element path whose last element is self-issued with pathLenConstraint 0 and
			// whose other two are not self-issued. The counter starts at 3, stays 3 at index 2,
			// then drops to 0. Index 1 gives -1, which is accepted. Index 0 gives -2, so the
			// certificate at index 0 is returned.
			if (intermidiateCertsAllowed < -1) {
				res = currCert;
				if (log.isDebugEnabled()) {
					log.debug("Naruszono ograniczenie na długość ścieżki 'pathLenConstraint' w certyfikacie " +  CertificateInfoUtil.getSubjectAndSerialNumberString(currCert));
					
				}
				break;
			}

			// getBasicConstraints returns -1 for a non-CA certificate, so such certificates never
			// change the counter. A CA without a length limit reports Integer.MAX_VALUE, which can
			// never be lower than the counter.
			currPathLenConstraint = currCert.getBasicConstraints();
			if (currPathLenConstraint >= 0) {
				// wartość ograniczenia istnieje
				if (currPathLenConstraint < intermidiateCertsAllowed) {
					intermidiateCertsAllowed = currPathLenConstraint;
				}
			}
		}
		
		if ((res == null) && (log.isDebugEnabled())) {
			log.debug("'pathLenConstraint' nienaruszone w ścieżce");
		}
			
		
		return res;
		
	}
	 
	 /**
	  * Metoda sprawdza czy certyfikaty ścieżki nie łamią ograniczenia 'pathLenConstraint'
	  * zawartego w polu 'basicConstraints'.
	  * 
	  * @param certPath Ścieżka weryfikacji
	  * @return true jesli ograniczenie nie zostało złamane i w przeciwnym wypadku false
	  */
	public static boolean isPathLengthConstraintObeyed(CertificationPath certPath) {
		return (verifyPathLenConstraint(certPath) == null);
	}
	

	/**
	 * Metoda sprawdza czy certyfikat jest samowystawiony, tzn czy pole 'issuer' jest
	 * równe polu 'subject' i nie jest puste.
	 * 
	 * Metoda nie sprawdza czy dany cert ma mozliwosc podpisywania certyfikatów.
	 * 
	 * @param cert
	 * @return true jeśli cert jest samowystawiony. false w pozostałych wypadkach.
	 */
	private static boolean isSelfIssued(java.security.cert.X509Certificate cert) {
		// The empty-name guard stops certificates whose issuer and subject are both empty from
		// counting as self-issued. Otherwise they would be spared a slot in
		// verifyPathLenConstraint and could pass isRoot.
		return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()) && !cert.getIssuerX500Principal().getName().equals("");
	}
	
	/**
	 * Metoda sprawdza czy certyfikat jest certyfikatem rootowym - tzn. jest
	 * samowystawiony, może podpisywać certyfikaty i nie zawiera AKI lub jego
	 * AKI pasuje do niego samego.
	 * 
	 */
	public static boolean isRoot(java.security.cert.X509Certificate cert) throws CertificateException, PKIException, CodingException {
		if (log.isDebugEnabled()) log.debug("Sprawdzanie czy certyfikat jest rootem (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		boolean res = false;
		
		// Being self-issued and able to sign certificates is required first; the AKI then decides.
		// No AKI, or an AKI matching the certificate itself, means root. No signature check is
		// made. isSelfSignedSubCa applies the same precondition and treats a present, non-matching
		// AKI as a self-signed sub-CA.
		if (isSelfIssued(cert) == true && canSignCerts(cert) == true) {
			// jesli jest wystawiony przez siebie
			AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
			if (aki == null) {
				res = true;
			}
			else if  (isAkiMatched(aki, cert) == true) {
				res = true;
			}
		}

		if (log.isDebugEnabled()) log.debug("Certyfikat " + (res?"":"NIE ") + "jest rootem (cert:" + 
				CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		return res;
	}
	
	/**
	 * Metoda sprawdza czy wartość {@code SubjectKeyIdentifier.get()} certyfikatu
	 * jest równa wartości pola {@code AuthorityKeyIdentifier.getKeyIdentifier()} zawartej w pierwszym
	 * z przekazanych parametrów.
	 * 
	 * W przypadku braku SKI w certyfikacie keyIdentifier porównywany jest z wartościami
	 * SKI wygenerowanymi z klucza publicznego certyfikatu.
	 * 
	 * @param aki
	 * @param cert
	 * @return true jeśli keyIdentifier pasuje do certyfikatu
	 * @throws PKIException 
	 */
	private static boolean isKeyIdentifierMatched(AuthorityKeyIdentifier aki, X509Certificate cert) 
		throws PKIException, CertificateException {
		
		boolean res = false;
		
		// A null keyIdentifier is a caller error. isAkiMatched only calls this method when the AKI
		// carries one.
		if (aki.getKeyIdentifier() == null) {
			throw new IllegalArgumentException("'keyIdentifier' mustn't be null");
		}
		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// When the SKI extension is present, only its value is compared. The generated fallback is
		// used only when the extension is absent.
		SubjectKeyIdentifier ski = getSubjectKeyIdentifier(cert);
		if (null != ski) {
			res = Arrays.equals(aki.getKeyIdentifier(), ski.get());
		} 
		else {
			if (log.isDebugEnabled()) log.debug(
					"W certyfikacie wystawcy brak SKI. Próbuję dopasowac keyIdentifier z AKI do wygenerowanego SKI");
			res = isGeneratedSkiMatched(cert, aki.getKeyIdentifier());
		}
		
		if (log.isDebugEnabled()) log.debug("SKI ({}) "+(res?"":"nie ")+
				"pasuje do keyIdentifier z AKI ({})"+", cert: "+
				CertificateInfoUtil.getSubjectAndSerialNumberString(cert),				
				(ski!=null)?ski.toString():"null",aki.toString());
		return res;
	}
	
	/**
	 * Próbuje porównać wartość SKI certyfikatu wygenerowaną z jego klucza publicznego
	 * (skrót SHA-1 z nagłówkiem TLV oraz bez niego) z wartością
	 * 'keyIdentifier' przekazaną jako parametr.
	 * 
	 * @param cert Certyfikat podlegający weryfikacji
	 * @param ki keyIdentifier z AKI
	 * @return true kiedy udało się dopasowac, w przeciwnym wypadku false
	 */
	private static boolean isGeneratedSkiMatched(X509Certificate cert, byte[] ki) {
		boolean res = false;
		byte[] generatedSki;
		// If the first derivation fails, the failure is logged and the second still runs. When the
		// first does not match, the result of the second attempt is returned.
		try {
			// Próba z nagłówkiem TLV
			generatedSki = KIGenerator.generatePkTlvSha1(cert);
			res = Arrays.equals(ki, generatedSki);
			if (res)
				return res;
		} catch (NoSuchAlgorithmException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla " +
					"certyfikatu w celu sprawdzenia dopasowania AKI(cert: {})",
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
		} catch (IOException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla " +
					"certyfikatu w celu sprawdzenia dopasowania AKI(cert: {})",
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
		}
		
		try {
			// Próba bez nagłówka TLV
			generatedSki = KIGenerator.generatePkValueSha1(cert);
			res = Arrays.equals(ki, generatedSki);
		} catch (NoSuchAlgorithmException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla " +
					"certyfikatu w celu sprawdzenia dopasowania AKI(cert: {})",
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
		} catch (IOException e) {
			log.warn("Nie udało się próba wygenerowania SKI dla " +
					"certyfikatu w celu sprawdzenia dopasowania AKI(cert: {})",
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
		}
		
	
		return res;
	}

	/**
	 * Metoda sprawdza czy authorityCertIssuer i authorityCertSerial pasują do certyfikatu.
	 * 
	 * @param authorityCertIssuer
	 * @param authorityCertSerial
	 * @param cert
	 * @return true jeśli parametry authorityCertIssuer i authorityCertSerial pasują do parametrów cert
	 * @throws PKIException 
	 * @throws CodingException 
	 */
	private static boolean isIssuerAndSerialMatched(GeneralNames authorityCertIssuer, 
			BigInteger authorityCertSerial, X509Certificate cert)
		throws PKIException, CodingException {
		
		boolean res = false;
		
		if (authorityCertIssuer == null) {
			throw new IllegalArgumentException("'authorityCertIssuer' mustn't be null");
		}
		if (authorityCertSerial == null) {
			throw new IllegalArgumentException("'authorityCertSerial' mustn't be null");
		}
		
		// Only directoryName entries are compared and other GeneralName forms are ignored, so an
		// authorityCertIssuer without a directory name never matches. The name is compared with
		// the candidate's issuer and the serial with the candidate's own serial, because the AKI
		// identifies the authority certificate by its issuer and serial number.
		for (GeneralName currGenName : authorityCertIssuer.getNames(GeneralName.directoryName)) {
			if (PrincipalUtils.equals(currGenName.getName().toString(), cert.getIssuerX500Principal().toString())) {
				if (authorityCertSerial.equals(cert.getSerialNumber())) {
					res = true;
					break;
				}
			}
		}
		
		if (log.isDebugEnabled()) log.debug(new StringBuilder().
			append("authorityCertIssuer i authorityCertSerialNumber ").
			append((res?"":"NIE ")).
			append("pasują do certyfikatu ").
			append("(cert: ").
			append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert)).
			append("; authorityCertIssuer: ").
			append(authorityCertIssuer).
			append("; authorityCertSerialNumber: ").
			append(authorityCertSerial).
			append(")").
			toString());
		
		return res;
	}
	/**
	 * Metoda sprawdza czy wartości pól keyIdentifier, authorityCertIssuer i/lub authorityCertSerialNumber z rozszerzenia
	 * AuthorityKeyIdentifier są zgodne z zawartością certyfikatu.
	 * 
	 * Zgodność pola keyIdentifier określana jest przez porównanie z SKI certyfikatu
	 * (lub z SKI wygenerowanym z klucza publicznego, gdy SKI brak).
	 * 
	 * Zgodność pól authorityCertIssuer i authorityCertSerialNumber 
	 * określana jest przez porównanie ich wartości z zawartością pól 'issuer' i 'serial' certyfikatu
	 * 
	 * Jeśli obecne jest pole keyIdentifier i pasuje, a właściwość
	 * pl.pelritec.procertum.checkAkiBothKiAndIssuerSerial jest włączona, sprawdzane są także
	 * authorityCertIssuer i authorityCertSerialNumber (o ile są obecne).
	 * Jeśli keyIdentifier nie pasuje lub go brak, sprawdzane są authorityCertIssuer
	 * i authorityCertSerialNumber.
	 * 
	 * @param aki Pole AKI.
	 * @param cert Certyfikat o którym mowa w polu aki.
	 * 
	 * @return true jeśli weryfikowane pole pasuje, w przeciwnym wypadku false
	 * 
	 * @throws PKIException Wyjatki niepoprawności danych wejściowych
	 * @throws CertificateException Wyjątki wystąpienia błędów podczas operacji na interfejsach klas certyfikatów
	 * @throws CodingException Wyjątki niepoprawności kodowania
	 */
	public static boolean isAkiMatched(AuthorityKeyIdentifier aki, java.security.cert.X509Certificate cert)
		throws PKIException, CertificateException, CodingException {
		
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie dopasowania AKI do certyfikatu (aki: " + aki + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		
		if (null == aki) {
			throw new IllegalArgumentException("'aki' mustn't be null");
		}
		
		if (null == cert) {
			throw new IllegalArgumentException("'authorityCert mustn't be null'");
		}		
		
		boolean res = false;
		
		byte[] keyIdentifier = aki.getKeyIdentifier();
		
		boolean hasKeyIdentifier = keyIdentifier != null;
		
		GeneralNames authorityCertIssuer = aki.getAuthorityCertIssuer();
		BigInteger authorityCertSerial = aki.getAuthorityCertSerialNumber();
		boolean hasIssuerAndSerial =  (authorityCertIssuer != null && authorityCertSerial != null);
		
		boolean issuerAndSerialInvalid = (authorityCertIssuer == null && authorityCertSerial != null) ||
				(authorityCertIssuer != null && authorityCertSerial == null);
		
		// The AKI must carry keyIdentifier or the issuer/serial pair, and that pair must be
		// complete. Having only one of authorityCertIssuer and authorityCertSerialNumber is
		// rejected with an exception, even when keyIdentifier is present.
		if ( ((!hasKeyIdentifier) && (!hasIssuerAndSerial)) || issuerAndSerialInvalid) {
			// rozszerzenie nie zawiera wymaganego pola AKI 'keyIdentifier' i/lub obu pól
			// authorityCertIssuer i authorityCertSerialNumber
			log.warn("Nieprawidłowa postać rozszerzenia 'AuthorityKeyIdentifier' - brak " +
					"pola 'keyIdentifier' i/lub obu pól 'authorityCertIssuer' i 'authorityCertSerialNumber' " +
					"(AKI: " + aki + ")");
			throw new PKIException(PKIErrorCode.INVALID_EXTENSION_VALUE_AKI, aki.toString());
		}
		
		// Konwertujemy certyfikat na certyfikat IAIK
		X509Certificate iaikCert = CertificateUtils.convert(cert);

		// keyIdentifier is tried first. If it matches, issuer and serial are also checked only
		// when checkAkiBothKiAndIssuerSerial is on and both are present; otherwise the key
		// identifier match is enough. If it does not match, a present issuer/serial pair decides;
		// without that pair the result stays false. When keyIdentifier is absent, the check above
		// guarantees the pair is present.
		if (hasKeyIdentifier) {
			if (isKeyIdentifierMatched(aki, iaikCert) == true ) {
				if (getCheckAkiBothKiAndIssuerSerial()==true && hasIssuerAndSerial) {
					res = isIssuerAndSerialMatched(
							authorityCertIssuer, authorityCertSerial, iaikCert);
				}
				else {
					res = true;
				}

			}
			else if (hasIssuerAndSerial) {
				// keyIdentifier nie pasuje - sprawdzane są issuer i numer seryjny
				res = isIssuerAndSerialMatched(authorityCertIssuer, authorityCertSerial, iaikCert);
			}
		}
		else {
			// brak pola 'keyIdentifier'
			res = isIssuerAndSerialMatched(authorityCertIssuer, authorityCertSerial, iaikCert);
		}
		
		return res;
}
	
	

	/**
	 * Metoda sprawdza, czy w ścieżce nie nastąpiło złamanie ograniczenia 'pathLenConstraint'.
	 * 
	 * Wyrzuca "PKIException" jesli naruszono pathLenConstraint.
	 * 
	 * @param certPath
	 * @throws PKIException
	 */
	public static void checkPathLenConstraintObedience(CertificationPath certPath) throws PKIException {
		 java.security.cert.X509Certificate cert = verifyPathLenConstraint(certPath);
		 if (null != cert) {
			 String errMsg = CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
			 throw new PKIException(PKIErrorCode.PATH_LEN_CONSTRAINT_VIOLATION, errMsg);
		 }
	}
	
	/**
	 * Metoda weryfikuje czy:
	 * <ul>
	 * <li>certyfikat ma ustawioną flagę CA w BasicConstraints</li>
	 * <li>certyfikat może podpisywać certyfikaty (bit 5 pola 'keyUsage' certyfikatu
	 * i rozszerzenie EKU)</li> 
	 * </ul>
	 * 
	 * Ograniczenie 'pathLenConstraint' nie jest tutaj sprawdzane.
	 * 
	 * @param cert - Certyfikat podlegający weryfikacji.
	 * @return	true - Certyfikat nadaje się do podpisywania certyfikatów
	 * 			false - Certyfikat nie nadaje się do podpisywania certyfikatów
	 * @throws PKIException 
	 * @throws CertificateException 
	 */
	public static boolean canSignCerts(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		if (log.isDebugEnabled()) log.debug("Sprawdzanie czy certyfikat może służyć do walidacji certyfikatów (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		boolean res = false;
		
		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// All three conditions must hold and are evaluated left to right with short-circuit. A
		// missing keyUsage makes the keyCertSign part pass.
		res = isCaCert(cert) && isForKeyCertSign(cert) && extKeyUsageAllowsCertSign(cert);
		
		if (log.isDebugEnabled()) log.debug("Certyfikat " + (res ? "":"NIE ") + "może służyć do walidacji certyfikatów (cert: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

		return res;
	}
	
	private static boolean extKeyUsageAllowsCertSign(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// True only when the EKU does not constrain usage at all. A critical EKU listing specific
		// purposes gives false, whatever those purposes are.
		boolean res = (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null);
		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu do podpisywania innych certyfikatów lub może być zignorowane (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu do podpisywania innych certyfikatów (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}
		
		return res;
	}
	
	private static boolean extKeyUsageAllowsDigitalSignature(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// Same rule as extKeyUsageAllowsCertSign: any constraining EKU gives false, regardless of
		// which purposes it lists.
		boolean res = (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null);
		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu do podpisu cyfrowego (digitalSignature) lub może być zignorowane (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu do podpisu cyfrowego (digitalSignature) (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}
		
		return res;
	}
	
	private static boolean extKeyUsageAllowsKeyEncipherment(java.security.cert.X509Certificate cert) throws CertificateException, PKIException {
		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// Same rule: only an absent, non-critical or anyExtendedKeyUsage EKU lets keyEncipherment
		// pass.
		boolean res = (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null);
		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie ExtendedKeyUsage pozwala na użycie certyfikatu do szyfrowania kluczy tajnych i prywatnych (keyEncipherment) lub może być zignorowane (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie ExtendedKeyUsage NIE pozwala na użycie certyfikatu do szyfrowania kluczy tajnych i prywatnych (keyEncipherment) (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}
		
		return res;
	}
	
	private static boolean extKeyUsageAllowsNonRepudationOnly(java.security.cert.X509Certificate cert) throws CertificateException {
		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// Same rule: only an EKU that does not constrain usage lets the nonRepudiation-only test
		// pass.
		boolean res = (getExtendedKeyUsageConstraints(CertificateUtils.convert(cert)) == null);
		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu tylko do usługi niezaprzeczalności (nonRepudiation) lub może być zignorowane (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu tylko do usługi niezaprzeczalności (nonRepudiation)(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}
		
		return res;
	}
	
	/**
	 * Metoda pobiera ObjectID określone jako wartości pola 'keyPurposeIds'
	 * w rozszerzeniu 'extendedKeyUsage', o ile rozszerzenie jest
	 * krytyczne i nie zawiera keyPurposeId określonego jako anyExtendedKeyUsage.
	 * 
	 * Zwraca null, jeśli rozszerzenie nie ogranicza użycia certyfikatu
	 * (brak rozszerzenia, rozszerzenie niekrytyczne lub zawierające
	 * anyExtendedKeyUsage).
	 * 
	 */
	private static ObjectID[] getExtendedKeyUsageConstraints(X509Certificate cert) throws CertificateException {
		ObjectID[] res = null;
		ExtendedKeyUsage eku = null;
		try {
			log.debug("Pobranie rozszerzenia ExtendedKeyUsage certyfikatu");
			eku = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			throw new CertificateException(e);
		}
		// A null result means the EKU imposes no restriction: it is absent, non-critical, or lists
		// anyExtendedKeyUsage. A critical EKU without anyExtendedKeyUsage returns its purpose list
		// unchanged, possibly empty. Parse errors surface as CertificateException, unlike in
		// getExtendedKeyUsages.
		if (null != eku && eku.isCritical() == true) {
			res = eku.getKeyPurposeIDs();
			for (ObjectID oid : res) {
				if (oid.equals(ExtendedKeyUsage.anyExtendedKeyUsage)) {
					log.debug("Rozszerzenie ExtendedKeyUsage zawiera identyfikator anyExtendedKeyUsage");
					log.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
					res = null;
					break;
				}
			}
			log.debug("Rozszerzenie ExtendedKeyUsage może ograniczac użycie certyfikatu");
		} else {
			log.debug("Certyfikat nie zawiera rozszerzenia ExtendedKeyUsage lub nie jest ono krytyczne");
			log.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
		}
		return res;
	}
	
	/**
	 * @param cert
	 * @return rozszerzenie AuthorityKeyIdentifier lub null, jeśli go brak
	 * @throws PKIException
	 * @throws CertificateException
	 */
	public static AuthorityKeyIdentifier getAuthorityKeyIdentifier(java.security.cert.X509Certificate cert) throws PKIException, CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("Pobieranie AuthorityKeyIdentifier (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		AuthorityKeyIdentifier res = null;
		
		// An absent extension returns null. A parse failure becomes a PKIException with
		// EXTERNAL_EXCEPTION.
		try {
			X509Certificate iaikCert = CertificateUtils.convert(cert);
			res = (AuthorityKeyIdentifier)iaikCert.getExtension(AuthorityKeyIdentifier.oid);
		} catch (X509ExtensionInitException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, 
					"Nie można odczytać rozszerzenia 'AuthorityKeyIdentifier' (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		
		if (log.isDebugEnabled()) log.debug("Odczytano AKI. AKI: " +res +"; cert: " +CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

		return res;
	}
	
	/**
	 * @param cert
	 * @return rozszerzenie SubjectKeyIdentifier lub null, jeśli go brak
	 * @throws PKIException
	 * @throws CertificateException
	 */
	public static SubjectKeyIdentifier getSubjectKeyIdentifier(java.security.cert.X509Certificate cert) throws PKIException, CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("Pobieranie SubjectKeyIdentifier (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		SubjectKeyIdentifier res = null;
		
		// An absent extension returns null, which sends isKeyIdentifierMatched to the
		// generated-SKI fallback. A parse failure becomes a PKIException.
		try {
			X509Certificate iaikCert = CertificateUtils.convert(cert);
			res = (SubjectKeyIdentifier)iaikCert.getExtension(SubjectKeyIdentifier.oid);
		} catch (X509ExtensionInitException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, 
					"Nie można odczytać rozszerzenia 'SubjectKeyIdentifier' (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		
		if (log.isDebugEnabled()) log.debug("Odczytano SKI. SKI: " +res +"; cert: " +CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

		
		return res;		
	}
	
	/**
	 * Metoda weryfikuje czy certyfikat 'cert' został podpisany kluczem
	 * certyfikatu 'issuer'.
	 * 
	 * @param cert
	 * @param issuer
	 * @return true jeśli podpis jest poprawny
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public static boolean isSignedBy(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate issuer)
			throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException {
		boolean res = false;
		
		try {
			// Only SignatureException is turned into false. InvalidKeyException,
			// NoSuchAlgorithmException, NoSuchProviderException and CertificateException reach the
			// caller.
			cert.verify(issuer.getPublicKey());
			res = true;
		} catch (SignatureException e) {
			// bledna wartosc podpisu
			log.error("Błąd weryfikacji podpisu pod certyfikatem!", e);
			res = false;
		}
		
		
		return res;
	}
	
	/**
	 * Metoda sprawdza czy potentialIssuer jest wystawcą certyfikatu cert.
	 * 
	 * W celu weryfikacji sprawdza: 
	 * <ul>
	 * 	<li>czy pole issuer cert i subject potentialIssuer są zgodne (o ile nie wyłączono tego
	 * 		właściwością 'pl.pelritec.procertum.allowDifferentSubjectIssuerNames')</li>
	 * 	<li>czy AKI cert pasuje do potentialIssuer (o ile AKI jest obecne)</li>
	 * 	<li>czy potentialIssuer może podpisywać certyfikaty (canSignCerts)</li>
	 * 	<li>czy potentialIssuer nie jest samowystawionym certyfikatem pośredniego CA</li>
	 * 	<li>czy podpis cert jest poprawny dla klucza potentialIssuer.</li>
	 * </ul>
	 * 
	 * Metoda nie sprawdza ważności certyfikatów.
	 * 
	 * @param potentialIssuer Certyfikat będący potencjalnym wystawcą.
	 * @param cert Certyfikat będący weryfikowany
	 * @throws InvalidKeyException Wyjątki wystąpienia błędów podczas operacji na kluczach
	 * @throws PKIException Wyjatki niepoprawności danych wejściowych
	 * @throws NoSuchAlgorithmException Wyjatki braku wymaganego algorytmu
	 * @throws NoSuchProviderException Wyjatki nie znalezienia wymaganego dostawcy algorytmu
	 * @throws CertificateException Wyjątki wystąpienia błędów w interfejsach certyfikatów
	 * @throws CodingException Wyjątki niepoprawnych błędów kodowania
	 * 
	 * @return	true - potentialissuer jest wystawcą i wystawił cert. 
	 * 			false w pozostałych wypadkach.
	 */
	public static boolean isLegalIssuer(java.security.cert.X509Certificate potentialIssuer, java.security.cert.X509Certificate cert) 
		throws PKIException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException {
	
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy certyfikat jest wystawcą drugiego certyfikatu (potentialIssuer: " + 
			CertificateInfoUtil.getSubjectAndSerialNumberString(potentialIssuer) + "; cert: " + 
			CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		
		if (potentialIssuer == null) {
			throw new IllegalArgumentException("'potentialIssuer' mustn't be null");
		}	
		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		boolean res = false;
		log.debug("Cert Issuer:      {}", cert.getIssuerX500Principal());
		log.debug("Potential Issuer: {}", potentialIssuer.getSubjectX500Principal());
		boolean allowDifferentSubjectIssuerNames = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.allowDifferentSubjectIssuerNames", "false"));
		boolean subjectIssuerNamesEqual = PrincipalUtils.equals(cert.getIssuerX500Principal(), potentialIssuer.getSubjectX500Principal());
		
		// With allowDifferentSubjectIssuerNames on, a name mismatch alone no longer rejects the
		// candidate. The AKI, capability and signature checks below still apply.
		if (!subjectIssuerNamesEqual && !allowDifferentSubjectIssuerNames) {
			// nazwy wystawcy i podmiotu różnią się
			res = false;
		}
		else {
			AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
			// && short-circuits, so the signature is verified only after the AKI,
			// signing-capability and sub-CA checks pass. A cert without AKI skips the key
			// identifier check. A malformed AKI makes isAkiMatched throw PKIException, which
			// propagates instead of returning false.
			if (((aki == null) 
					|| (isAkiMatched(aki, potentialIssuer) == true))
					&& canSignCerts(potentialIssuer) == true // - potencjalny wystawca musi móc podpisywać certyfikaty
					&& isSelfSignedSubCa(potentialIssuer) == false // - nie jest samowystawionym CA pośredniczącym
					&& isSignedBy(cert, potentialIssuer)) {
				res = true;
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("'potentialIssuer' " + (res?"":"NIE ") + "jest wystawcą 'cert'" + " (potentialIssuer: " + 
			CertificateInfoUtil.getSubjectAndSerialNumberString(potentialIssuer) + "; cert: " + 
			CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		return res;
	}
	
	/**
	 * Metoda sprawdza, czy weryfikowany certyfikat jest samowystawionym certyfikatem
	 * CA niebędącym rootem.
	 * 
	 * Sprowadza się to do weryfikacji czy dany certyfikat jest samowystawiony, może
	 * podpisywać certyfikaty i zawiera AKI, które do niego samego nie pasuje.
	 * 
	 * @param cert
	 * @return true - jeśli certyfikat jest samowystawionym CA-dem, false - w pozostałych wypadkach
	 * @throws CodingException 
	 * @throws PKIException 
	 * @throws CertificateException 
	 */
	private static boolean isSelfSignedSubCa(java.security.cert.X509Certificate cert) 
		throws CertificateException, PKIException, CodingException {
		
		boolean res = false;
		
		if (isSelfIssued(cert) == true && canSignCerts(cert) == true) {
			// jest wystawiony przez siebie i może wystawiać certyfikaty 
			AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
			// Without an AKI the certificate is not treated as a sub-CA here; isRoot treats the
			// same case as a root.
			if (aki != null) {				
				if (isAkiMatched(aki, cert) == false) {
					res = true;
				}
			}
		}
		
		if (log.isDebugEnabled()) {
			if (res) {
				log.debug("Certyfikat jest samopodpisanym certyfikatem pośredniego CA (cert:" + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				log.debug("Certyfikat nie jest samopodpisanym certyfikatem pośredniego CA (cert:" + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}
		
		return res;
	}
	
	/**
	 * Metoda sprawdzająca czy certyfikat jest przeznaczony do wykonywania podpisów
	 * cyfrowych.
	 * 
	 */
	public static boolean isForDigitalSignature(java.security.cert.X509Certificate x509Cert) throws CertificateException, PKIException {
		boolean res = false;
		
		X509Certificate cert = CertificateUtils.convert(x509Cert);
		
		boolean[] keyUsage = cert.getKeyUsage();
		boolean allowIgnoreExtendedKeyUsage = false;
		allowIgnoreExtendedKeyUsage = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.cert.allowIgnoreExtendedKeyUsage"));
		// The property shortcut applies only when keyUsage is present with digitalSignature set;
		// an absent keyUsage still goes through the EKU check. A missing property value reads as
		// false.
		if (allowIgnoreExtendedKeyUsage && (keyUsage != null) && (keyUsage[0] == true)) {
			return true;
		}
		
		// An absent keyUsage is treated as allowing digital signature, subject to the EKU. A
		// keyUsage without bit 0 leaves res false, and only the nonRepudiation-only fallback below
		// can turn it true.
		if (null == keyUsage) {
			// keyUsage nie jest określone 
			res = extKeyUsageAllowsDigitalSignature(x509Cert);
		}
		else if (keyUsage[0]) {
			// Rozszerzenie 'keyUsage' pozwala na wykorzystanie certyfikatu do
			// podpisu cyfrowego
			res = extKeyUsageAllowsDigitalSignature(x509Cert);
		} 
		
		// Certyfikat przeznaczony wyłącznie do niezaprzeczalności
		// również nadaje się do podpisu
		if (!res && (isForNonRepudiationOnly(x509Cert))) {
			res = true;
		}
		
		return res;
	}
	
	/**
	 * Metoda sprawdza, czy certyfikat może być użyty do szyfrowania kluczy tajnych
	 * i prywatnych.
	 * 
	 * @param x509Cert
	 * @return true jeśli certyfikat może być użyty do szyfrowania kluczy
	 */
	public static boolean isForKeyEncipherment(java.security.cert.X509Certificate x509Cert) throws CertificateException, PKIException {
		boolean res = false;
		log.debug("Sprawdzenie czy certyfikat może byc użyty do szyfrowania kluczy prywatnych i tajnych");
		
		X509Certificate cert = CertificateUtils.convert(x509Cert);
		
		// Szukamy wartości pola 'keyUsage' certyfikatu
		log.debug("Pobranie pola KeyUsage certyfikatu");
		boolean[] keyUsage = cert.getKeyUsage();
		if (null == keyUsage) {
			// keyUsage nie jest określone - brak ograniczeń zastosowania klucza
			log.debug("Certyfikat nie zawiera pola KeyUsage");
			res = true;
		}
		else if (keyUsage[2] == true) {
			// Rozszerzenie 'keyUsage' pozwala na wykorzystanie certyfikatu do
			// szyfrowania kluczy
			log.debug("Pole keyUsage certyfikatu pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
			res = true;
		} else {
			log.debug("Pole keyUsage certyfikatu nie pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
		}
		
		// właściwość pozwala pominąć sprawdzanie rozszerzenia ExtendedKeyUsage
		boolean allowIgnoreExtendedKeyUsage = false;
		allowIgnoreExtendedKeyUsage = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.cert.allowIgnoreExtendedKeyUsage"));
		// The property can only skip the EKU check. It never grants encipherment when keyUsage is
		// present without bit 2.
		if (res && allowIgnoreExtendedKeyUsage) {
			return true;
		}
		
		if (res) {
			// Sprawdzenie rozszerzenia ExtendedKeyUsage
			res = extKeyUsageAllowsKeyEncipherment(x509Cert);
		}
		return res;
	}
	
	/**
	 * Metoda sprawdza, czy certyfikat jest kwalifikowany.
	 * 
	 * W celu weryfikacji:
	 * <ul>
	 * 	<li>sprawdza czy certyfikat jest przeznaczony wyłącznie do niezaprzeczalności.</li>
	 * 	<li>sprawdza czy rozszerzenie QCStatements (o ile jest obecne) zawiera wyłącznie
	 * 		dopuszczalne identyfikatory.</li>
	 * </ul>
	 * 
	 * @throws CertificateException Wyjątki braku dostępu do danych certyfikatu.
	 * 
	 * @return true jeśli certyfikat jest kwalifikowany, w pozostałych wypadkach false.
	 */
	public static boolean isQualified(java.security.cert.X509Certificate  x509Cert) throws CertificateException {
		if (null == x509Cert) {
			throw new IllegalArgumentException("cert is null");
		}
		
		// Qualification requires a keyUsage of nonRepudiation alone and an EKU that imposes no
		// restriction. A certificate that passes this and has no QCStatements extension is treated
		// as qualified.
		if (false == isForNonRepudiationOnly(x509Cert)) {
			return false;
		}
		
		List<ObjectID> qualifiedQcStatementsOids = new ArrayList<ObjectID>();
		qualifiedQcStatementsOids.add(QCSyntaxV1.statementID);
		qualifiedQcStatementsOids.add(QCSyntaxV2.statementID);
		qualifiedQcStatementsOids.add(QcEuCompliance.statementID);
		qualifiedQcStatementsOids.add(QcEuLimitValue.statementID);
		qualifiedQcStatementsOids.add(QcEuRetentionPeriod.statementID);
		// identyfikator QcSSCD
		qualifiedQcStatementsOids.add(new ObjectID("0.4.0.1862.1.4"));
		// The country is taken from the issuer name, not the subject, and compared ignoring case.
		if (isCertFromCountry(x509Cert, "PL")) {
			// dla certyfikatu z PL dopuszczalny jest także statement SubjectSignatureType
			qualifiedQcStatementsOids.add(SubjectSignatureTypeQCStatement.statementID);
		}
		
		X509Certificate iaikCert = ESSUtil.convertCertificate(x509Cert);
		
		boolean containsQualifiedQCStatementOnly = true;
		try {
			QCStatements qcStatementsAttr = (QCStatements)iaikCert.getExtension(QCStatements.oid);
			if (qcStatementsAttr != null) { 
				
				QCStatement[] qcStatements = qcStatementsAttr.getQCStatements();
				// Every statement must be in the allowed list; one unknown statementID makes the
				// whole certificate non-qualified. Repeated allowed statements and an empty
				// statement list both pass.
				for (QCStatement qcStatement : qcStatements) {
					ObjectID statementID = qcStatement.getStatementID();
					
					boolean qualifiedQCStatement = false;
					for (ObjectID oid : qualifiedQcStatementsOids) {
						if (oid.equals(statementID)) {
							qualifiedQCStatement = true;
							break;
						}
					}
					if (!qualifiedQCStatement) {
						containsQualifiedQCStatementOnly = false;
						break;
					}
				}
				
				if (!containsQualifiedQCStatementOnly) {
					return false;
				}
			}
		} catch (X509ExtensionInitException e) {
			log.error("Błąd podczas parsowania certyfikatu", e);
			throw new CertificateException(e);
		}
		
		return true;
	}
	
	/**
	 * Metoda sprawdza, czy certyfikat pochodzi z danego kraju.
	 * 
	 * W tym celu sprawdza wartość 'countryName' w polu Issuer certyfikatu.
	 * 
	 * @param cert
	 * @param countryCode
	 * @return true jesli cert pochodzi z podanego kraju
	 * 
	 * @throws CertificateException Wyjątki odczytu danych certyfikatu.
	 */
	private static boolean isCertFromCountry(java.security.cert.X509Certificate cert, String countryCode) throws CertificateException {
		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}
		// A blank country code never matches, so the extra PL-only statement is not added for it.
		if (StringUtils.isBlank(countryCode)) {
			return false;
		}
		
		String country = null;
		List<AVA> avas;
		try {
			avas = PrincipalUtils.getAVAs(new Name(cert.getIssuerX500Principal().getEncoded()));
		} catch (CodingException e) {
			log.error("Błąd podczas parsowania certyfikatu", e);
			throw new CertificateException(e);
		}
		// If the issuer holds several country attributes, the last one wins. With none, country
		// stays null and the comparison below gives false.
		for (AVA ava : avas) {
			if (ava.getType().equals(ObjectID.country)) {
				country = ava.getValue().toString();
			}
		}
		
		if (countryCode.equalsIgnoreCase(country)) {
			return true;
		}
		
		return false;
	}
	
    /**
     * Metoda sprawdza czy w weryfikowanym certyfikacie pole 'keyUsage' jest określone 
     * i ma zaznaczony wyłącznie atrybut nonRepudiation (bit 1), a rozszerzenie
     * 'extendedKeyUsage' nie ogranicza użycia certyfikatu.
     * 
     * @param cert - Certyfikat podlegający weryfikacji
     * @return - TRUE - certyfikat jest przeznaczony tylko dla niezaprzeczalności.
     * 		- FALSE - certyfikat nie jest przeznaczony tylko dla niezaprzeczalności
     * @throws CertificateException Wyjątki błędnego dostępu do obiektu certyfikatu
     */
	public static boolean isForNonRepudiationOnly(java.security.cert.X509Certificate cert) throws CertificateException {
		boolean res = false;

		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		
		boolean[] keyUsage = cert.getKeyUsage();
		
		// A missing keyUsage fails here, unlike in isForDigitalSignature and isForKeyEncipherment,
		// where absence means no restriction.
		if (keyUsage == null) {
			log.debug("Certyfikat nie jest certyfikatem kwalifikowanym, brak rozszerzenia KeyUsage " +
					"("+CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			return false;
		}
		
		// Indices follow the keyUsage bit order, 0 digitalSignature through 8 decipherOnly.
		// Exactly bit 1 must be set and all others clear. Example: nonRepudiation together with
		// digitalSignature gives false.
		res = !keyUsage[0] && keyUsage[1] && !keyUsage[2] && !keyUsage[3] && !keyUsage[4] && 
			!keyUsage[5] && !keyUsage[6] && !keyUsage[7] && !keyUsage[8];

		
		if (res) {
			// sprawdzenie zawartosci rozszerzenia EKU
			res = extKeyUsageAllowsNonRepudationOnly(cert);
		}
		
		if (!res) {
			log.debug("Certyfikat nie jest certyfikatem kwalifikowanym, nieprawidłowa wartość KeyUsage "
					+"("+CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		
		return res;
	}
	
	public static boolean isTsa(java.security.cert.X509Certificate x509Cert, boolean qualified) throws CertificateException {
		X509Certificate cert = CertificateUtils.convert(x509Cert);
		
		// właściwość 'disableTimeStampingCertUsageCheck' ustawiona na "true"
		// wyłącza sprawdzanie przeznaczenia certyfikatu dla TSA
		if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck").trim().equals("true")) {
			return true;
		}
		
		// Sprawdzenie rozszerzenia extendedKeyUsage
		if (false == isForTimeStamping(cert)) {
			// Whether the EKU rule is lenient or strict is decided inside isForTimeStamping by the
			// enableStrictRfc3161TsaCertUsageCheck property.
			return false;
		}
		
		// Rozszerzenie keyUsage, jeśli jest obecne, może mieć ustawione
		// jedynie flagi digitalSignature i nonRepudiation
		KeyUsage keyUsage = null;
		try {
			keyUsage = (KeyUsage)cert.getExtension(KeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.warn("Nie można odczytać 'keyUsage'", e);
		}
		// An unreadable keyUsage leaves keyUsage null, so it passes this forbidden-bit test as if
		// absent. For a qualified TSA that null then fails the nonRepudiation check below.
		if ((null != keyUsage) 
				&& (
						// keyEncipherment, dataEncipherment, keyAgreement,
						// keyCertSign, cRLSign, encipherOnly i decipherOnly
						// nie mogą być ustawione
						((	keyUsage.isSet(KeyUsage.keyEncipherment)
							|| keyUsage.isSet(KeyUsage.dataEncipherment)
							|| keyUsage.isSet(KeyUsage.keyAgreement)
							|| keyUsage.isSet(KeyUsage.keyCertSign)
							|| keyUsage.isSet(KeyUsage.cRLSign)
							|| keyUsage.isSet(KeyUsage.encipherOnly)
							|| keyUsage.isSet(KeyUsage.decipherOnly)							
						)
					)
				))
		{
			log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie " +
						"go dla TSA (cert:"+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
			return false;
		}
		
		
		// A qualified TSA needs keyUsage present with nonRepudiation set; digitalSignature alone
		// is not enough. A non-qualified TSA accepts an absent keyUsage.
		if (qualified && ((null == keyUsage) ||  (keyUsage.isSet(KeyUsage.nonRepudiation) == false))) {
			// kwalifikowane TSA wymaga ustawionej flagi 'nonRepudiation'
			log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie " +
					"go dla kwalifikowanego TSA - brak flagi 'nonRepudiation' " +
					"(cert:"+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
			
			return false;
		}
		
		log.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie "
				+ "certyfikatu dla " +
				((qualified)?"kwalifikowanego ":"niekwalifikowanego ")+
				"TSA (cert:"+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
		
		return true;
	}
	
	/**
	 * Metoda sprawdza czy certyfikat jest przeznaczony do podpisywania OCSP
	 * 
	 * Uproszczona wersja metody 
	 * {@link CertificateUsage#isTsa(java.security.cert.X509Certificate, boolean)}.
	 * 
	 * @param x509Cert
	 * @return True Gdy certyfikat jest zdolny do podpisywania OCSP
	 * @throws CertificateException nie można odczytać certyfikatu
	 */
	public static boolean isOCSP(java.security.cert.X509Certificate x509Cert) throws CertificateException {
		X509Certificate cert = CertificateUtils.convert(x509Cert);
		
		// właściwość 'disableOcspSigningCertUsageCheck' ustawiona na "true"
		// wyłącza sprawdzanie przeznaczenia certyfikatu dla OCSP
		String propStr = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableOcspSigningCertUsageCheck");
		// A missing property is tolerated here. Any value other than exactly "true" after trimming
		// keeps the check on; the comparison is case-sensitive.
		if ( (propStr != null) && (propStr.trim().equals("true")) ) {
			return true;
		}
		
		// Sprawdzenie wystąpienia ObjectID ocspSigning w extendedKeyUsage
		if (false == isForOCSPSigning(cert)) {
			return false;
		}
		
		// Sprawdzenie obecności dla OCSP wymaganej wartości digitalSignature lub nonRepudiation 
		// w rozszerzeniu keyUsage
		KeyUsage keyUsage = null;
		try {
			keyUsage = (KeyUsage)cert.getExtension(KeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			log.warn("nie można odczytać 'keyUsage'", e);
		}
		// An absent or unreadable keyUsage is accepted. Only a present keyUsage with neither
		// digitalSignature nor nonRepudiation causes rejection.
		if (null != keyUsage) {
			boolean keyUsageConsistent = keyUsage.isSet(KeyUsage.digitalSignature)
				|| keyUsage.isSet(KeyUsage.nonRepudiation);
			if (!keyUsageConsistent) {
				// Certyfikat nie spełnia warunków - nie ma wartości wymaganych:
				//	digitalSignature lub nonRepudiation
				log.warn("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie " +
							"go dla OCSP (cert:"+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
				return false;
			}
		}

		log.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie "
				+ "certyfikatu dla OCSP (cert:"+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
		
		return true;
	}
	
}
