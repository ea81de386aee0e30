/*
 * Static helpers that turn X.509 certificates into display strings: subject plus serial, hex
 * public key, filtered comma-separated name attributes, and readable renderings of several v3
 * extensions (certificate policies, basic constraints, Netscape certificate type, CRL distribution
 * points, authority information access, subject directory roles). Methods that receive a JDK
 * certificate pass it through CertificateUtils.convert to reach the IAIK extension API, while some
 * take an IAIK certificate directly. Labels come from the shared resource bundle, whose keys are
 * Polish phrases. Most extension readers treat an extension that is missing or fails to initialise
 * as absent and return an empty string, though the role readers return null or an empty array.
 */
package pl.pelritec.procertum.util.cert;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

public class CertificateInfoUtil {

	private static final Logger log = LoggerFactory.getLogger(CertificateInfoUtil.class);
	/**
	 * Keys are looked up by their literal Polish text, so a key renamed here but not in the
	 * Messages bundle makes getString throw MissingResourceException at run time.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/util/cert/Messages");

	/**
	 * Metoda zwraca ciąg znaków z podmiotem i numerem seryjnym certyfikatu.
	 * @param cert
	 * @param separator
	 */
	public static String getSubjectAndSerialNumberString(X509Certificate cert, String separator){
		// A null certificate yields an empty string here, whereas getSerialNumberString and
		// getSubjectString would fail on null.
		if (null == cert)
			return "";
	// The same separator both joins the subject's name elements and precedes the serial part,
	// giving e.g. "CN=A, O=B, <serial label>=0A BC" for the default ", ".
	return PrincipalUtils.format(cert.getSubjectX500Principal(), separator) + separator + bundle.getString("Numer seryjny")+"="+getSerialNumberString(cert);
	}

	/**
	 * Metoda zwraca ciąg znaków z podmiotem i numerem seryjnym certyfikatu.
	 * @param cert
	 */
	public static String getSubjectAndSerialNumberString(X509Certificate cert){
		return getSubjectAndSerialNumberString(cert, ", ");
	}

	/**
	 * Metoda zwraca ciąg znaków z podmiotami i numerami seryjnymi certyfikatów.
	 * @param certs
	 */
	public static String getSubjectAndSerialNumberString(Collection<X509Certificate> certs){
		// A null collection gives the literal text "null" and an empty one gives "[]".
		if (null == certs)
			return "null";
		StringBuilder res = new StringBuilder();
		res.append("[");
		boolean first = true;
		for (X509Certificate cert : certs) {
			// Entries are separated by "; " and each is wrapped in its own brackets, so two
			// certificates render as "[[first]; [second]]".
			if (!first)
				res.append("; ");
			res.append("["+getSubjectAndSerialNumberString(cert)+"]");
			first = false;
		}
		res.append("]");
		return res.toString();
	}

	/**
	 * Metoda zwraca heksadecymalny numer seryjny certyfikatu.
	 * @param cert
	 */
	public static String getSerialNumberString(X509Certificate cert){
		// Unlike the subject formatters, a null certificate is rejected with an exception here.
		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		BigInteger serial = cert.getSerialNumber();
		return getBigIntegerHexString(serial);
	}

	/**
	 * Builds the display form shared by serial numbers: uppercase hex, padded to an even digit
	 * count so that addSpaces with group size 2 splits it into whole bytes; if biToHex yields
	 * "ABC" the pad makes "0ABC" before spacing.
	 */
	public static String getBigIntegerHexString(BigInteger bi) {
		String hexSerial = HexUtil.biToHex(bi).toUpperCase();
		if (hexSerial.length() % 2 != 0)
			hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
		hexSerial = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 2);
		return hexSerial;
	}

	/**
	 * Metoda zwraca heksadecymalną postać klucza publicznego certyfikatu.
	 * @param cert
	 */
	public static String getPublicKeyString(X509Certificate cert){
		if(cert==null){
			return "";
		}
		// Hex-encodes the whole encoded public key structure from getEncoded, not only the key
		// value, then pads and groups it like the serial; uppercasing happens after spacing here,
		// not before.
		String publicKey= HexUtil.bytesToHex(cert.getPublicKey().getEncoded());
		if (publicKey.length() % 2 != 0)
			publicKey= StringUtils.leftPad(publicKey, publicKey.length() + 1, '0');
		publicKey= pl.pelritec.procertum.util.StringUtils.addSpaces(publicKey, 2);
		return publicKey.toUpperCase();
	}

	/**
	 * Metoda zwraca wyodrębnioną informację o atrybutach
	 * @param attrsString attrsString Ciąg identyfikatorów odrębnianych parametrów (oddzielonych spacjami np. CN OU O L)
	 * @param input Ciąg znaków zawierający pary postaci param=value oddzielone przecinkami (np. CN=John Doe, O=xxx,L=Poznan )
	 * @return
	 */
	@Deprecated
	public static String getAttributes(String attrsString, String input) {

		if (attrsString == null || input == null){
			return "";
		}

		// Filter names are whitespace-separated tokens; a name listed twice makes each matching
		// value appear twice in the result.
		StringTokenizer stringTokenizer = new StringTokenizer(attrsString);
		List<String> attrs = new ArrayList<String>();
		while (stringTokenizer.hasMoreTokens()) {
			attrs.add(stringTokenizer.nextToken());
		}

		// Splitting on commas means a value that itself contains a comma is broken into separate
		// pieces, which then fail the two-part check below and are skipped.
		String[] splitParams = input.split(",");
		if (splitParams.length < 1) {
			return "";
		}

		StringBuffer result = new StringBuffer();

		for (int i = 0; i < splitParams.length; i++) {
			String splitParam = splitParams[i];
			// A piece with no '=' or with an '=' inside its value does not give exactly two parts
			// and is logged and skipped.
			String[] parts = splitParam.split("=");
			if (parts.length != 2){
				log.error("Bad data format. Input='" + input + "'. Filter='" + Arrays.toString(attrs.toArray(new String[]{})) + "'");
				continue;
			}
			// Only the name is trimmed and matching ignores case; for input "CN=John Doe,
			// O=xxx,L=Poznan" and filter "CN L" the pieces "CN=John Doe" and "L=Poznan" match,
			// giving "John Doe, Poznan".
			String attr = parts[0].trim(); // odrzucamy spacje
			for (int l = 0; l < attrs.size(); l++) {
				String attrToFind = attrs.get(l);

				if (attr.equalsIgnoreCase(attrToFind)) {
					if (result.length() > 0) {
						result.append(", ");
					}
					if (parts.length>0){
						result.append(parts[1]);
					}else{
						result.append("");
					}

				}
			}
		}
		return result.toString();
	}


	/**
	 * Metoda zwraca mapę atrybutów
	 * @param input Ciąg znaków zawierający pary postaci param=value oddzielone przecinkami (np. CN=John Doe, O=xxx,L=Poznan )
	 * @return
	 */
	public static Map<String, String> getAttributesMap(String input) {

		// A null input gives an empty map rather than null.
		Map<String,String> result = new HashMap<String, String>();
		if (input == null){
			return result;
		}

		String[] splitParams = input.split(",");
		if (splitParams.length < 1) {
			return result;
		}

		for (int i = 0; i < splitParams.length; i++) {
			String splitParam = splitParams[i];
			String[] parts = splitParam.split("=");
			if (parts.length != 2){
				log.error("Bad data format. Input='" + input );
				continue;
			}
			// Neither side is trimmed, so "CN=A, O=B" maps to keys "CN" and " O" (leading space);
			// a repeated name keeps its last value.
			result.put(parts[0], parts[1]);
		}
		return result;
	}

	/**
	 * Metoda pozwala odczytać informacje o userNotice z rozszerzenia certificate policies.
	 */
	public static String getPolicyQualifierUserNotice(X509Certificate cert) throws CertificateException{
		// A failed conversion propagates as CertificateException; only a failure to initialise the
		// extension is swallowed below.
		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);
		V3Extension v3Extension = null;
		try{
			v3Extension = iaikCert.getExtension(CertificatePolicies.oid);
		}catch(X509ExtensionInitException ex){
			// Gdy go nie ma - nie ma TEGO rozszerzenia
		}
		if ( (v3Extension != null) && (v3Extension instanceof CertificatePolicies) ) {
			CertificatePolicies certificatePolices = (CertificatePolicies)v3Extension;

			PolicyInformation[] policyInformations = certificatePolices.getPolicyInformation();

			String userNotice="";

			// The break further down leaves only the qualifier loop, so every policy is scanned
			// and a user notice from a later policy overwrites one from an earlier policy.
			for (int i = 0; i < policyInformations.length; i++) { //For all policyInformations
				PolicyInformation pi = policyInformations[i];

				PolicyQualifierInfo[] pqInfos = pi.getPolicyQualifiers();
				if (pqInfos != null) {
					for (int j = 0; j < pqInfos.length; j++){
						PolicyQualifierInfo pqInfo = pqInfos[j];
						ObjectID oid = pqInfo.getPolicyQualifier();
						if (oid.equals(ObjectID.id_pkix_unotice)) {

							ASN1Object obj = pqInfo.getQualifierValue();
							ASN1String vs = null;

							try {

								// Only direct string components of the qualifier value are read
								// and the last one wins; strings nested inside inner structures
								// are not examined.
								for (int k = 0; k < obj.countComponents(); k++) {
									ASN1Object c = obj.getComponentAt(k);

									if (c instanceof ASN1String) {
										vs = (ASN1String) c;
										userNotice = (String)vs.getValue();
									}
								}
								break;
							} catch (Exception e) {
								log.error("Błąd dekodowania PolicyQualifierInfo", e);
								// On a decoding error the exception message becomes the returned
								// text, and scanning continues with the next qualifier.
								userNotice = e.getMessage();
							}

						}
					}
				}
			}
			return userNotice;
		}
		return "";
	}

	/**
	 * Works like getPolicyQualifierUserNotice but returns the CPS URI qualifier; the break leaves
	 * only the inner loop, so the CPS URI of the last policy that has one is returned, or "" when
	 * none has.
	 */
	public static String getPolicyQualifierCPSURI(X509Certificate cert) throws CertificateException{
		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);
		V3Extension v3Extension = null;
		try{
			v3Extension = iaikCert.getExtension(CertificatePolicies.oid);
		}catch(X509ExtensionInitException ex)
		{
			// Nie każdy certyfikat posiada CertificatePolicies oid's
		}
		if ( (v3Extension != null) && (v3Extension instanceof CertificatePolicies) ) {
			CertificatePolicies certificatePolices = (CertificatePolicies)v3Extension;
			PolicyInformation[] policyInformations = certificatePolices.getPolicyInformation();
			String cPSuri="";
			for (int i = 0; i < policyInformations.length; i++) { //For all policyInformations
				PolicyInformation pi = policyInformations[i];
				PolicyQualifierInfo[] pqInfos = pi.getPolicyQualifiers();
				if (pqInfos != null) {
					for (int j = 0; j < pqInfos.length; j++){
						PolicyQualifierInfo pqInfo = pqInfos[j];
						ObjectID oid = pqInfo.getPolicyQualifier();
						if (oid.equals(ObjectID.id_pkix_cps)) {
							cPSuri = pqInfo.getCPSuri();
							break;
						}
					}
				}
			}
			return cPSuri;
		}
		return "";
	}

	/**
	 * Takes an IAIK certificate directly; an extension that fails to initialise is logged and the
	 * method returns "".
	 */
	public static String getBasicConstraintsString(iaik.x509.X509Certificate cert) {

		String result = "";
		V3Extension bc=null;
		ObjectID oid = BasicConstraints.oid;
		try {
			bc = cert.getExtension(oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
		}
		if( (bc != null) && (bc instanceof BasicConstraints)){
			BasicConstraints bac = (BasicConstraints) bc;
			boolean hasAuth = bac.ca();
			// A negative path length is rendered as the "none" label, otherwise its number, e.g. a
			// CA with path length 0 gives the CA label followed by "=0".
			Integer pathLen = bac.getPathLenConstraint();
			//Sprawdzenie, czy mamy do czynienia z urzędem certyfikacji
			if(hasAuth == true){
				result = bundle.getString("Typ podmiotu=UC, Warunki ograniczające długości ścieżki")+"=";
			}else{
				result = bundle.getString("Typ podmiotu=Jednostka końcowa, Warunki ograniczające długości ścieżki")+"=";
			}
			//Sprawdzenie ograniczeń
			if(pathLen < 0){
				result+=bundle.getString("Brak");
			}else{
				result+=pathLen.toString();
			}
			return result;
		}
		return "";
	}

	public static String getNetscapeCertTypeString(iaik.x509.X509Certificate cert){

		V3Extension v3Extension=null;
		ObjectID oid = NetscapeCertType.oid;
		List<String> result=new ArrayList<String>();

		try {
			v3Extension = cert.getExtension(oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
		}
		if( (v3Extension != null) && (v3Extension instanceof NetscapeCertType) ){

			NetscapeCertType netscapeCertType = (NetscapeCertType)v3Extension;
			Integer certType = netscapeCertType.getCertType();
			// After the byte reversal and the zero padding below, character index i is bit 31-i of
			// the reversed value, so the lowest byte returned by getCertType lands in characters
			// 0-7 with its most significant bit first; a value of 0x80 becomes 0x80000000 and sets
			// only character 0 (SSL client).
			certType = Integer.reverseBytes(certType);
			// stała szerokość 32 bitów, aby pozycje znaków odpowiadały bitom
			String certString = StringUtils.leftPad(Integer.toBinaryString(certType), 32, '0');

			if(certString.charAt(0) == '1'){
				result.add(bundle.getString("Uwierzytelnianie klienta SSL"));
			}
			if(certString.charAt(1) == '1'){
				result.add(bundle.getString("Uwierzytelnianie serwera SSL"));
			}
			if(certString.charAt(2) == '1'){
				result.add(bundle.getString("S/MIME"));
			}
			if(certString.charAt(3) == '1'){
				result.add(bundle.getString("Podpisywanie obiektu"));
			}
			// Character 4 is not mapped to any label and is ignored.
			if(certString.charAt(5) == '1'){
				result.add(bundle.getString("SSL CA"));
			}
			if(certString.charAt(6) == '1'){
				result.add(bundle.getString("S/MIME CA"));
			}
			if(certString.charAt(7) == '1'){
				result.add(bundle.getString("Podpisywanie obiektu CA"));
			}
			return pl.pelritec.procertum.util.StringUtils.join(result, ", ");
		}
		return "";
	}

	public static String getCRLDistributionPointsString(X509Certificate jcert){
		V3Extension v3Extension=null;
		List<String> result=new ArrayList<String>();

		try {
			// Conversion sits inside the try, so a certificate that cannot be converted is logged
			// and rendered as "".
			iaik.x509.X509Certificate cert = CertificateUtils.convert(jcert);
			v3Extension = cert.getExtension(CRLDistributionPoints.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
		} catch (CertificateException e) {
				log.error("", e);
		}
		if( (v3Extension != null) && (v3Extension instanceof CRLDistributionPoints) ){
			Integer count = 1;
			CRLDistributionPoints crlDistributionPints=(CRLDistributionPoints)v3Extension;
			Enumeration enumeration = crlDistributionPints.getDistributionPoints();
			while (enumeration.hasMoreElements()) {
				// Each point adds a numbered header starting at [1], an optional CRL issuer name,
				// and one entry per URI ending in a newline; all entries are then joined with ",".
				result.add("["+count+"]"+bundle.getString("Punkt dystrybucji CRL"));
				DistributionPoint distPoint = (DistributionPoint) enumeration.nextElement();

				Name name = distPoint.getCrlIssuerName();
				if(name != null)
				{
					result.add(bundle.getString("Pełna nazwa")+": "+name.getName());
				}

				String crlUris[] = distPoint.getDistributionPointNameURIs();
				for (int i = 0; i<crlUris.length; i++){
					result.add(bundle.getString("Adres URL")+"="+crlUris[i]+"\n");
				}
				count++;
			}
			return pl.pelritec.procertum.util.StringUtils.join(result, ",");
		}
		return "";
	}

	public static String getAuthorityInfoAccessString(iaik.x509.X509Certificate cert) {

		StringBuilder result = new StringBuilder();
		AuthorityInfoAccess authorityInfoAccess = null;
		try {
			authorityInfoAccess = (AuthorityInfoAccess)(Object)cert.getExtension(AuthorityInfoAccess.oid);
		} catch (X509ExtensionInitException e) {
			log.error("", e);
		}

		if (authorityInfoAccess != null) {
			// Each access description renders as its 1-based index, the access method and the URI
			// location on separate lines, followed by a blank line; the platform line separator is
			// used throughout.
			Enumeration accessDescriptions = authorityInfoAccess.getAccessDescriptions();
			int i = 1;
			while (accessDescriptions.hasMoreElements()) {


				result.append("[" + i + "]").append(SystemUtils.LINE_SEPARATOR);
				AccessDescription ad = (AccessDescription)accessDescriptions.nextElement();
				String soid = ad.getAccessMethod().getID();
				// The OCSP and CA-issuers access method identifiers are replaced by bundle labels;
				// any other method is shown as its dotted identifier.
				if (soid.equals("1.3.6.1.5.5.7.48.1"))
					soid = bundle.getString("Protokół stanu certyfikatu online");
				else if (soid.equals("1.3.6.1.5.5.7.48.2"))
					soid = bundle.getString("Urząd certyfikacji - wystawca");
				result.append(bundle.getString("Metoda dostępu")).append("=").append(soid).append(SystemUtils.LINE_SEPARATOR);
				result.append(bundle.getString("Adres URL")).append("=").append(ad.getUriAccessLocation());
				result.append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
				i++;
			}
		}
		return result.toString();
	}

	/**
	 * Key length is the RSA modulus size in bits or the DSA prime p size in bits; any other key
	 * class, such as an elliptic-curve key, raises CertificateException.
	 */
	public static int getPublicKeyLength(iaik.x509.X509Certificate cert) throws CertificateException {
		if (cert.getPublicKey() instanceof RSAPublicKey) {
			RSAPublicKey pk = (RSAPublicKey)cert.getPublicKey();
			return pk.getModulus().bitLength();
		} else if (cert.getPublicKey() instanceof DSAPublicKey) {
			DSAPublicKey pk = (DSAPublicKey)cert.getPublicKey();
			return pk.getParams().getP().bitLength();
		}
		throw new CertificateException(bundle.getString("Nieprawidłowy typ klucza publicznego"));
	}

	public static String getSubjectFriendlyName(X509Certificate cert) {
		return getFriendlyName(cert.getSubjectX500Principal());
	}

	public static String getIssuerFriendlyName(X509Certificate cert) {
		return getFriendlyName(cert.getIssuerX500Principal());
	}

	/**
	 * Picks a display name in order: pseudonym prefixed with its label, else the common name, else
	 * the full distinguished name string; e.g. a subject with no pseudonym and CN "Jan" yields
	 * "Jan".
	 */
	private static String getFriendlyName(X500Principal dn) {
		String ret = PrincipalUtils.getElementsValues(dn, ObjectID.pseudonym);
		if (StringUtils.isNotBlank(ret))
			ret = bundle.getString("Pseudonim")+": " + ret;
		if (StringUtils.isBlank(ret))
			ret = PrincipalUtils.getElementsValues(dn, ObjectID.commonName);

		if (StringUtils.isBlank(ret))
			ret = dn.toString();
		return ret;
	}

	/**
	 * Metoda zwraca wartość "V" z formatu PKCS#1
	 */
	public static byte[] getPkcs1PublicKeyV(X509Certificate cert) {
		// The cast requires an RSA public key; any other key type fails with ClassCastException
		// before the try block.
		RSAPublicKey iaikRsaPK = new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());
		try {
			// getValueFromTLV strips the outer tag and length so only the content bytes are
			// returned; on an encoding error the method returns null.
			return ASN1Utils.getValueFromTLV(iaikRsaPK.encode());	// "V" z TLV
		} catch (CodingException e) {
			log.error("", e);
			return null;
		}
	}

	/**
	 * Metoda zwraca format PKCS#1 (TLV)
	 */
	public static byte[] getPkcs1PublicKeyTLV(X509Certificate cert) {
		RSAPublicKey iaikRsaPK = new RSAPublicKey(
				(java.security.interfaces.RSAPublicKey) cert.getPublicKey());
		return iaikRsaPK.encode();
	}

	public static String getRoleName(X509Certificate cert) {

		try{
			// Any failure here, including conversion or an extension of another type, is caught
			// below, logged and turned into null.
			SubjectDirectoryAttributes sda = (SubjectDirectoryAttributes)
			CertificateUtils.convert(cert).getExtension(SubjectDirectoryAttributes.oid);

			if (sda!= null) {
				Attribute[] attrs = sda.getAttributes();
				for (int i = 0; i < attrs.length; i++) {
					Attribute attr = attrs[i];
					AttributeValue [] attrVals = attr.getAttributeValues();
					for (int j = 0; j < attrVals.length; j++) {
						AttributeValue attrVal = attrVals[j];

						// Only attribute values of the Role type are considered, and the first
						// role that carries a role name is returned; null means no such role was
						// found.
						if (attrVal.getAttributeType().equals(Role.oid)) {
							Role role = new Role(attrVal.toASN1Object());
							GeneralName roleName = role.getRoleName();
							if (roleName != null) {
								return roleName.getName().toString();
							}
						}
					}
				}
			}
		} catch(Exception e) {
			log.error("", e);
			return null;
		}
		return null;
	}

	public static String[] getRoleAuthorityNames(X509Certificate cert) {
		List<String> raNames = new ArrayList<String>();
		try{
			// Collects the authority names of every Role value across all subject directory
			// attributes, in encounter order.
			SubjectDirectoryAttributes sda = (SubjectDirectoryAttributes)
			CertificateUtils.convert(cert).getExtension(SubjectDirectoryAttributes.oid);

			if (sda != null) {
				Attribute[] attrs = sda.getAttributes();
				for (int i = 0; i < attrs.length; i++) {
					Attribute attr = attrs[i];
					AttributeValue [] attrVals = attr.getAttributeValues();
					for (int j = 0; j < attrVals.length; j++) {
						AttributeValue attrVal = attrVals[j];

						if (attrVal.getAttributeType().equals(Role.oid)) {
							Role role = new Role(attrVal.toASN1Object());
							GeneralNames roleAuthority = role.getRoleAuthority();
							if (roleAuthority != null) {
								Enumeration<GeneralName> names = roleAuthority.getNames();
								while (names.hasMoreElements()) {
									GeneralName elem = (GeneralName) names.nextElement();
									raNames.add(elem.getName().toString());
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			// On an exception the names gathered before the failure are still returned, so a
			// partial array is possible.
			log.error("", e);
		}
		return raNames.toArray(new String[]{});
	}

    public static String getSubjectString(X509Certificate cert) {
		// Same subject formatting as getSubjectAndSerialNumberString but without the serial, and
		// with no null check on the certificate.
		return PrincipalUtils.format(cert.getSubjectX500Principal(), ", ");
    }
	
}
