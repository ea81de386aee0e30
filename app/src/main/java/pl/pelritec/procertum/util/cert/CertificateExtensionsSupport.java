package pl.pelritec.procertum.util.cert;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Klasa posiada statyczne metody do dodatkowej obsługi rozszerzeń certyfikatów,
 * niewystępujących w bibliotece IAIK
 */
public class CertificateExtensionsSupport {

	private static final Logger log = LoggerFactory.getLogger(CertificateExtensionsSupport.class);
	
	private static boolean unsupportedCriticalExtensionsCheckingEnabled;
	
	
	static { 
		// The setting is read once, when the class loads. Later changes to the settings file are
		// not picked up by this class.
		CommonProperties commProp = CommonProperties.getInstance();
		Boolean checkUnsupportedCritExt = true;
		String propName = "pl.pelritec.procertum.util.cert.CertificateExtensionsSupport.unsupportedCriticalExtensionsCheckingEnabled";
		try {
			// Boolean.valueOf yields true only for "true" in any letter case. Any other stored
			// value, such as "yes" or "1", turns checking off. Only a failed read keeps the
			// default of true.
			checkUnsupportedCritExt = Boolean.valueOf(commProp.getProperty(propName, checkUnsupportedCritExt.toString()));
		} catch(Exception e) {
			log.warn("Błąd w czasie odczytu '" + propName + "' z pliku ustawień", e);
		}
		unsupportedCriticalExtensionsCheckingEnabled = checkUnsupportedCritExt;		
		if(log.isDebugEnabled()) {
			log.debug(propName + " = " + unsupportedCriticalExtensionsCheckingEnabled);
		}		
	}
	
	/**
	 * Sprawdza, czy aplikacja ma włączoną obsługę sprawdzania nieobsługiwanych rozszerzeń krytycznych w certyfikatach. Sprawdzanie podlega 
	 * włączeniu/wyłączeniu w pliku ustawień modułu, w zmiennej 
	 * <code>pl.pelritec.procertum.util.cert.CertificateExtensionsSupport.unsupportedCriticalExtensionsCheckingEnabled</code>.
	 * Wartość domyślna to <code>true</code>. Przy odczytywaniu zmiennej, jeżeli wartość nie występuje w pliku, ma miejsce błąd lub nie są w pliku
	 * ustawień, zostanie przyjęta wartość domyślna.  
	 * @return
	 */
	public static synchronized boolean isUnsupportedCriticalExtensionsCheckingEnabled() {
		log.debug("Sprawdzam 'unsupportedCriticalExtensionsCheckingEnabled': " + unsupportedCriticalExtensionsCheckingEnabled);
		
		return unsupportedCriticalExtensionsCheckingEnabled;
	}
	
	
	/**
	 * Sprawdza, czy w certyfikacie występują rozszerzenia krytyczne nieobsługiwane przez bibliotekę.
	 * @param cert Certyfikat
	 * @return
	 * @throws CertificateException
	 */
	public static boolean hasUnsupportedCriticalExtension(X509Certificate cert) throws CertificateException {
		if(log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		
		if(null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// sprawdzenie, czy sprawdzanie nieobsługiwanych krytycznych rozszerzeń jest włączone
		if(false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if(log.isDebugEnabled()) {
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
			}
			return false;
		}
		
		boolean res = false;
		
		// The standard API returns null when the certificate has no extensions at all, which is
		// why null is checked below.
		Set<String> criticalOids = cert.getCriticalExtensionOIDs();
		
		if(criticalOids != null) {
		
			for(String oid : criticalOids) {
				// The first unsupported OID decides the result, and the remaining OIDs are not
				// examined.
				if(isUnsupportedCriticalExtension(cert, oid)) {
					res = true;
					break;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Sprawdza, czy w certyfikacie występują rozszerzenia krytyczne nieobsługiwane przez bibliotekę.
	 * @param cert Certyfikat
	 * @throws CertificateException
	 * @throws PKIException 
	 */
	public static void checkUnsupportedCriticalExceptions(X509Certificate cert) throws CertificateException, PKIException {
		if(log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		if(null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		
		// sprawdzenie, czy sprawdzanie nieobsługiwanych krytycznych rozszerzeń jest włączone
		if(false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if(log.isDebugEnabled()) {
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
			}			
			return;
		}

		// The enabled flag is tested again inside this call. The flag cannot change after class
		// load, so the result agrees with the test above.
		if(hasUnsupportedCriticalExtension(cert)) {
			throw new PKIException(PKIErrorCode.CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
	}
	
	
	/**
	 * Sprawdza, czy certyfikaty posiadają rozszerzenia krytyczne nieobsługiwane przez bibliotekę i jeżeli tak, to zgłaszany jest wyjątek z tym 
	 * błędem. Sprawdzanie podlega włączeniu/wyłączeniu w systemowych ustawieniach PKI za pomocą wartości 
	 * <code>pl.pelritec.procertum.util.cert.CertificateExtensionsSupport.unsupportedCriticalExtensionsCheckingEnabled</code>. W przypadku niewystępowania tej
	 * wartości zastosowane to będzie ustawienie domyślne, które jest równoznaczne z włączeniem sprawdzania rozszerzeń krytycznych.
	 *   
	 * @param certs
	 * @throws CertificateException
	 * @throws PKIException
	 */
	public static void checkUnsupportedCriticalExtensions(Collection<X509Certificate> certs) throws CertificateException, PKIException {
		
		if(certs == null) {
			if(log.isDebugEnabled()) {
				log.debug("'certs' is null");
			}
			throw new IllegalArgumentException("'certs' is null");
		}
		// Nulls are rejected before any certificate is checked, so the loop below never receives
		// one.
		if (certs.contains(null)) {
			throw new IllegalArgumentException("'certs' collection mustn't contain null");
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy w certyfikatach (" + certs.size() + ") występują nieobsługiwane rozszerzenia krytyczne");
		}
		
		// sprawdzenie, czy sprawdzanie nieobsługiwanych krytycznych rozszerzeń jest włączone
		if(false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if(log.isDebugEnabled()) {
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
			}			
			return;
		}
		
		for (X509Certificate cert : certs) {		
			// The first certificate with an unsupported critical extension throws, and the ones
			// after it in iteration order are not checked.
			checkUnsupportedCriticalExceptions(cert);
		}
	}
	
	/**
	 * Sprawdza, czy rozszerzenie z certyfikatu jest krytycznie ale nieobsługiwane przez bibliotekę
	 * @param cert Certyfikat
	 * @param oid Identyfikator obiektowy rozszerzenia
	 * @return <code>true</code> jeżeli rozszerzenie jest krytyczne i nieobsługiwane, <code>false</code> w przeciwnym wypadku
	 * @throws CertificateException 
	 */
	public static boolean isUnsupportedCriticalExtension(X509Certificate cert, String oid) throws CertificateException {
		boolean res = false;
		
		if(cert == null || oid == null) {
			if(log.isDebugEnabled()) {
				log.debug("'cert' or 'oid' is null");
			}
			throw new IllegalArgumentException("'cert' or 'oid' is null");
		}
			
		if(log.isDebugEnabled()) {
			log.debug("Sprawdzanie czy biblioteka obsługuje podane rozszerzenie krytyczne (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ", oid: " + oid + ")");
		}

		// sprawdzenie, czy sprawdzanie nieobsługiwanych krytycznych rozszerzeń jest włączone
		if(false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if(log.isDebugEnabled()) {
				log.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
			}			
			return false;
		}

		// The IAIK certificate supplies the parsed extension object, whose criticality and OID are
		// checked below.
		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);
		ObjectID objectId = new ObjectID(oid);
		V3Extension ext = null;
		
		try {
			ext = iaikCert.getExtension(objectId);
		} catch (X509ExtensionInitException e) {
			
			if(log.isDebugEnabled()) {
				log.debug("Nie można odczytać rozszerzenia z certyfikatu(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; oid: " + oid + ")", e);
			}			
			
			// krytyczne rozszerzenia, które nie mogą zostać zinstancjowane, są nieobsługiwane
			if(e.isCriticalExtension()) {
				res = true;
			}
			else {
				res = false;
			}
		
			return res;
		}

		// The certificate has no extension with this OID, so it cannot be an unsupported one.
		if(null == ext) {
			res = false;
		}
		else {
			res = isUnsupportedCriticalExtension(ext);
		}
		
		return res;
	}

	/**
	 * A critical extension outside this list counts as unsupported even when IAIK can parse it.
	 * Entries are compared as dotted OID strings.
	 */
	private static final String[] FULLY_SUPPORTED_CRITICAL_EXTENSIONS = {
		iaik.x509.extensions.KeyUsage.oid.getID(),
        iaik.x509.extensions.ExtendedKeyUsage.oid.getID(),
        iaik.x509.extensions.CertificatePolicies.oid.getID(),
        iaik.x509.extensions.qualified.QCStatements.oid.getID(),
        iaik.x509.extensions.BasicConstraints.oid.getID()
	};
	
	
	/**
	 * Sprawdza, czy rozszerzenie z certyfikatu jest krytyczne i czy jest obsługiwane przez bibliotekę
	 * @param ext Rozszerzenie
	 * @return <code>true</code> jeżeli rozszerzenie jest krytyczne i nieobsługiwane, <code>false</code> w przeciwnym wypadku
	 */
	private static boolean isUnsupportedCriticalExtension(V3Extension ext) {
		// Assertions run only with -ea. The single caller passes a non-null extension after its
		// own null check.
		assert ext != null : "'ext' mustn't be null";
		// The result starts as unsupported. Only a non-critical extension or a listed OID clears
		// it.
		boolean res = true;
		
		// Wszystkie rozszerzenia nie krytyczne nie są interesujące
		if (!ext.isCritical()) {
			res = false;
		}
		// jeżeli krytyczne, to trzeba sprawdzić, czy jest na liście obsługiwanych
		else if(Arrays.asList(FULLY_SUPPORTED_CRITICAL_EXTENSIONS).contains(ext.getObjectID().getID())) {
			res = false;
		}
				
		return res;		
	}
	
	
}
