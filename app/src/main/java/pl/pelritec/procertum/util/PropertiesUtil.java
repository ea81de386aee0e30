package pl.pelritec.procertum.util;

import iaik.x509.X509Certificate;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Funkcjonalnosc pomocnicza dla obslugi properties
 */
public class PropertiesUtil {

	private static Logger log = LoggerFactory.getLogger(PropertiesUtil.class);
	
	/**
	 * Zwraca nazwę własciwości (property) dla wystawcy certyfikatu.
	 * 
	 * Nazwa wlasciwosci sklada sie z prefixu oraz skrotu SHA (w postaci szesnastkowej, bez bialych znakow)
	 * certyfikatu wystawcy.
	 * 
	 * @param prefix Nazwa prefixu, który zostanie poprzedzony do nazwy wlasciwosci (property)
	 * @param cert Certyfikat, dla ktorego wystawcy ustalana jest nazwa wlasciwosci
	 * @return Prawidlowa nazwa wlasciwosci (property) do odczytu konfiguracji
	 * @throws PropertiesUtilException gdy nie znaleziono certyfikatu wystawcy lub nie mozna go odczytac
	 */
	public static String getPropertyKeyForCertByIssuerFingerPrint(String prefix, X509Certificate cert) throws PropertiesUtilException
	{
		// The null checks run before the empty check, so a null prefix gives NullPointerException
		// rather than IllegalArgumentException.
		if (null == prefix)
		{
			throw new NullPointerException("'prefix' can't be null");
		}
		if (null == cert)
		{
			throw new NullPointerException("'cert' can't be null");
		}
		if ("".equals(prefix)) {
			throw new IllegalArgumentException("'prefix' can't be empty");
		}
		
		String id = null;
		try {
			
			// The key is built from the issuer's fingerprint, not the certificate's own. So every
			// certificate from the same issuer maps to the same property.
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			java.security.cert.X509Certificate issuerCert = csm.getIssuerCertificate(cert);
			// A missing issuer is reported as CERTIFICATE_NOT_FOUND, with the issuer's friendly
			// name as the message parameter.
			if (null == issuerCert) {
				log.warn("Nie można ustalić nazwy właściwości (property) w konfiguracji ponieważ nie znaleziono certyfikatu wystawcy (propertyPrefix: "+prefix+"; cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")");
				throw new PropertiesUtilException(PKIErrorCode.CERTIFICATE_NOT_FOUND, CertificateInfoUtil.getIssuerFriendlyName(cert));
			}
			// The fingerprint is read through the IAIK certificate type, so the store's JDK
			// certificate is converted first.
			X509Certificate iaikIssuer = CertificateUtils.convert(issuerCert);
			id = getPropertyKeyForCertByFingerPrint(prefix, iaikIssuer);
			return id;
		} catch (PropertiesUtilException e) {
			// PropertiesUtilException is rethrown as is. Otherwise the PKIException handler below
			// would log it and wrap it a second time.
			throw e;
		} catch (UniCertificateStoreManagerException e) {
			log.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: "+prefix+"; cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")", e);
			throw new PropertiesUtilException(e);
		} catch (PKIException e) {
			log.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: "+prefix+"; cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")", e);
			throw new PropertiesUtilException(e);
		} catch (CertificateException e) {
			log.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: "+prefix+"; cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+")", e);
			throw new PropertiesUtilException(e);
		}	
	}
	
	/**
	 * Zwraca nazwę własciwości (property) dla certyfikatu.
	 * 
	 * Nazwa wlasciwosci sklada sie z prefixu oraz skrotu SHA (w postaci szesnastkowej, bez bialych znakow)
	 * podanego certyfikatu. Jesli prefix nie konczy sie znakiem '.', zostaje on dodany.
	 * 
	 * @param prefix Nazwa prefixu, który zostanie poprzedzony do nazwy wlasciwosci (property)
	 * @param cert Certyfikat, dla ktorego ustalana jest nazwa wlasciwosci
	 * @return Prawidlowa nazwa wlasciwosci (property) do odczytu konfiguracji
	 */
	public static String getPropertyKeyForCertByFingerPrint(String prefix, X509Certificate cert)
	{
		if (null == prefix)
		{
			throw new NullPointerException("'prefix' can't be null");
		}
		if (null == cert)
		{
			throw new NullPointerException("'cert' can't be null");
		}
		if ("".equals(prefix)) {
			throw new IllegalArgumentException("'prefix' can't be empty");
		}
		// Whitespace is stripped so the key is one unbroken hex token, whatever separators the hex
		// form holds.
		String id = HexUtil.bytesToHex(cert.getFingerprintSHA());
		id = org.apache.commons.lang.StringUtils.deleteWhitespace(id);
		// Tworzenie nazwy wlasciwosci dla certyfikatu:
		String propertyKey = null; 
		if ( null!=id ) { 
			// The dot is added only when missing. For example, "tsa" and "tsa." both give
			// "tsa.<hex>".
			if (!prefix.endsWith(".")) {
				prefix += ".";
			}
			propertyKey = prefix + id;
		}
		// This is null only when the hex conversion yields null.
		return propertyKey;
	}
	
	/**
	 * Parsuje ciąg z zapisem URL-i.
	 * 
	 * Dopuszcza wtsawienie w srodku ciagu znakow '|', np.: "http://XXX.YYY/ddd|http://AAAA.BBBBB/wqewqe"
	 * Umiescic takze mozna dodtakowe biale znaki, np.: " http://XXX.YYY/ddd  | http://AAAA.BBBBB/wqewqe   "
	 * 
	 * @param urlsStr Oddzielone '|' URLe
	 * @return Zbior odczytanych URL-i (w kolejnosci wystapienia)
	 * @throws MalformedURLException gdy ktorys z URL-i jest niepoprawny
	 */
	public static Set<URL> parseUrls(String urlsStr) throws MalformedURLException
	{
		if (null == urlsStr)
		{
			throw new NullPointerException("'urlsStr' can't be null");	
		}
		// split takes a regex, so '|' must be escaped. Unescaped, it would split between every
		// character.
		String[] urlsArray = urlsStr.split("\\|");
		urlsArray = StringUtils.deepTrim(urlsArray);
		// LinkedHashSet keeps first-occurrence order and drops repeated URLs. URL equality may
		// resolve host names.
		Set<URL> urls = new LinkedHashSet<URL>();
		for (String url : urlsArray)
		{
			// Blank entries are skipped, so "a||b", a trailing '|' or an empty string parse
			// without error. An empty string gives an empty set.
			if (!org.apache.commons.lang.StringUtils.isBlank(url))
			{
				// The first malformed URL aborts the whole parse, and no partial set is returned.
				urls.add(new URL(url)); // tu moze rzucic wyjatkiem, zwlaszcza jesli skonfigurowany url jest niepoprawny
				log.debug("Odczytano adres URL z konfiguracji [" + url +"]");
			}
		}
		return urls;
	}

	/**
	 * Parsuje ciąg z zapisem SHA1 (20 bajtow), w postaci szesnastkowej.
	 * 
	 * Dopuszcza wtsawienie w srodku ciagu znakow ',', np.: "AE1123B751980798A44BBEB3EAF1441BABE51002,AE1123B751980798A44BBEB3EAF1441BABE51002"
	 * Umiescic takze mozna dodtakowe biale znaki, np.: " AE1123B751980798A44BBEB3EAF1441BABE51002  ,	AE1123B751980798A44BBEB3EAF1441BABE51002   "
	 * 
	 * @param sha1Str Oddzielone ',' skroty
	 * @return Lista odczytanych skrotow
	 * @throws PropertiesUtilException gdy ktorys ze skrotow nie ma 20 bajtow
	 */
	public static List<byte[]> parseSha1(String sha1Str) throws PropertiesUtilException
	{
		if (null == sha1Str)
		{
			throw new NullPointerException("'sha1Str' can't be null");	
		}
		List<byte[]> sha1BytesList = new ArrayList<byte[]>();
		// Whitespace is removed before splitting, so spaces inside a hash are also dropped.
		sha1Str = org.apache.commons.lang.StringUtils.deleteWhitespace(sha1Str);	// Usuwaie wszystkich spacji
		String[] split = sha1Str.split(",");
		for (String string : split) {
			// Empty entries, such as from ",," or a trailing comma, are skipped. An empty input
			// gives an empty list.
			if (!org.apache.commons.lang.StringUtils.isBlank(string)) {				
				byte[] sha1Bytes = HexUtil.hexToBytes(string);
				// Each entry must decode to exactly 20 bytes, which is 40 hex digits. A null
				// decode counts as invalid.
				if ((null==sha1Bytes) 
						|| (sha1Bytes.length!=20)		)
				{
					throw new PropertiesUtilException(PKIErrorCode.INVALID_HASH_VALUE);
				}
				// The result is a list, so duplicate hashes are kept in input order.
				sha1BytesList.add(sha1Bytes);	
				log.debug("Odczytano skrót SHA1 z konfiguracji [" + sha1Str +"]");
			}
		}			
		return sha1BytesList;
	}
}
