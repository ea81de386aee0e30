package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.ResponseBytes;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

abstract class SignatureUtil {

	private final static Logger log = LoggerFactory.getLogger(SignatureUtil.class);

	/**
	 * Tworzy element CompleteRevocationRefs z referencjami do list CRL i
	 * odpowiedzi OCSP. W zaleznosci od ustawien dane sa zapisywane wewnatrz
	 * podpisu albo w plikach zewnetrznych.
	 * 
	 * @param properties
	 *            Ustawienia podpisu
	 * @param crlVals
	 *            Lista obiektów reprezentuj¹cych listy CRL
	 * @param ocspVals
	 *            Lista odpowiedzi OCSP
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt CompleteRevocationRefs
	 */

	public static CompleteRevocationRefs createCompleteRevocationRefs(BaseProperties properties, List<X509CRL> crlVals,
			List<byte[]> ocspVals, String idSuffix) throws CRLException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, PKIException {
		// Each call makes its own factories with a new XSecProvider. The XAdES and XML Signature
		// factories both use the DOM mechanism.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		// BooleanUtils.toBoolean accepts "true", "on" and "yes" in any letter case. Every other
		// value, including the default "false", keeps the data inside the signature.
		boolean storeCRLResponseExternally = BooleanUtils
				.toBoolean(properties.getProperty("pl.pelritec.procertum.xades.storeCRLResponseExternally", "false"));
		// The CRL directory is used only when CRLs are stored externally. It defaults to the
		// working directory.
		String crlDownloadPath = properties.getProperty("pl.pelritec.procertum.util.downloadedCRLDir", ".");

		List<CRLRef> crlRefs = new ArrayList<CRLRef>();
		String digestMethodAlg = getDigestMethod(properties);
		// Refs keep the order of the input lists. An empty list yields an empty ref list, not
		// null.
		for (X509CRL crl : crlVals) {
			CRLRef crlRef = null;
			if (false == storeCRLResponseExternally) {
				log.debug("CRL RevocationRefs zapisano wewn\u0119trznie");
				crlRef = qualifyingPropertiesFactory.newCRLRef(crl,
						xmlSignatureFactory.newDigestMethod(digestMethodAlg, null), null);

			} else {
				String uri = SignatureUtil.saveCRLResponse(crlDownloadPath, crl);
				crlRef = qualifyingPropertiesFactory.newCRLRef(crl,
						xmlSignatureFactory.newDigestMethod(digestMethodAlg, null), uri);

				log.debug("CRL RevocationRefs zapisano zewn\u0119trznie: " + uri + " w " + crlDownloadPath);
			}
			crlRefs.add(crlRef);
		}

		boolean storeOCSPResponseExternally = BooleanUtils
				.toBoolean(properties.getProperty("pl.pelritec.procertum.xades.storeOCSPResponseExternally", "false"));
		String ocspDownloadPath = properties.getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir", ".");

		List<OCSPRef> ocspRefs = new ArrayList<OCSPRef>();
		for (byte[] ocsp : ocspVals) {

			// A ref stored inside the signature carries an OCSPIdentifier parsed from the
			// response. An external ref gives the factory the raw bytes and the file URI instead.
			// Either way, bad bytes end in IllegalArgumentException.
			if (false == storeOCSPResponseExternally) {
				log.debug("OCSP RevocationRefs zapisano wewn\u0119trznie");
				OCSPIdentifier ocspIdentifier = getOCSPIdentifier(ocsp);
				ocspRefs.add(qualifyingPropertiesFactory.newOCSPRef(ocspIdentifier,
						xmlSignatureFactory.newDigestMethod(digestMethodAlg, null), new ByteArrayInputStream(ocsp)));
			} else {
				// The response is written to disk before its ref is built, so a failed write stops
				// the whole method.
				String uri = saveOCSPResponse(ocspDownloadPath, ocsp);
				ocspRefs.add(qualifyingPropertiesFactory.newOCSPRef(ocsp,
						xmlSignatureFactory.newDigestMethod(digestMethodAlg, null), uri));
				log.debug("OCSP RevocationRefs zapisano zewn\u0119trznie: " + uri + " w " + ocspDownloadPath);
			}
		}

		// The Id combines the fixed prefix with idSuffix, so different suffixes keep the Ids of
		// several signatures in one document apart.
		return qualifyingPropertiesFactory.newCompleteRevocationRefs(crlRefs, ocspRefs, null,
				generateId("CompleteRevocationRefs", idSuffix));

	}

	/**
	 * Zapisuje dane odpowiedzi CRL do lokalnego katalogu z ID oraz wskazaniem
	 * polece3 pobrania
	 * 
	 * @param path
	 *            Œcierzka do katalogu
	 * @param crl
	 *            Dane CRL
	 */

	public static String saveCRLResponse(String path, X509CRL crl) throws CRLException {
		try {
			URLCodec codec = new URLCodec();

			// The file name is the issuer CN, a dash, five random alphanumeric characters and
			// ".crl". The random part lets CRLs from one issuer get separate files. Existing files
			// are not checked, and writeStringToFile overwrites a file of the same name.
			String uri = PrincipalUtils.getElementsValues(crl.getIssuerX500Principal(), iaik.asn1.ObjectID.commonName)
					+ "-" + RandomStringUtils.randomAlphanumeric(5) + ".crl";
			// The CRL is stored as PEM text: the DER encoding in Base64 between BEGIN and END
			// lines.
			String crlResponse = "-----BEGIN X509 CRL-----\n";
			crlResponse += Base64.encode(crl.getEncoded());
			crlResponse += "\n-----END X509 CRL-----\n";
			FileUtils.writeStringToFile(resolveInDirectory(path, uri), crlResponse);
			// The file is written under the raw name, but the caller gets the URL-encoded form.
			// With a CN of "Test CA" and suffix "aB3x9", the file is "Test CA-aB3x9.crl" and the
			// returned URI is "Test+CA-aB3x9.crl".
			return codec.encode(uri, "UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to store CRLResponse. " + e.getMessage());
		}
	}

	/**
	 * Zapisuje dane odpowiedzi OCSP do lokalnego katalogu z ID oraz wskazaniem
	 * poleceñ pobrania
	 * 
	 * @param path
	 *            Œcierzka do katalogu
	 * @param ocspResponse
	 *            Treœæ odpowiedzi OCSP
	 */

	public static String saveOCSPResponse(String path, byte[] ocspResponse) {

		OCSPResponse ocspResp;
		// The bytes are parsed before anything is written. Unsupported or malformed input becomes
		// IllegalArgumentException, and no file is created.
		try {
			ocspResp = new OCSPResponse(ocspResponse);
		} catch (UnknownResponseException e) {
			throw new IllegalArgumentException(
					"Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + e.getMessage());
		} catch (CodingException e) {
			throw new IllegalArgumentException(
					"Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + e.getMessage());
		}

		try {
			URLCodec codec = new URLCodec();
			// The name comes from the responder name plus a five-character random suffix and
			// ".ocsp". As with CRLs, the returned URI is the URL-encoded name.
			String uri = ocspResp.getResponse().getName() + "-" + RandomStringUtils.randomAlphanumeric(5) + ".ocsp";
			// Unlike the CRL file, the OCSP response is written as plain Base64 of its DER
			// encoding, with no BEGIN or END lines.
			String crlResponse = Base64.encode(ocspResp.getEncoded());
			FileUtils.writeStringToFile(resolveInDirectory(path, uri), crlResponse);

			return codec.encode(uri, "UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to store OCSPResponse. " + e.getMessage());
		}
	}

	/**
	 * Zapisuje certyfikat do lokalnego katalogu
	 * 
	 * @param path
	 *            Œcierzka do katalogu
	 * @param cert
	 *            Treœæ certyfikatu
	 */

	public static String saveCertificate(String path, X509Certificate cert) throws CertificateEncodingException {
		try {
			URLCodec codec = new URLCodec();

			// This name has no random part, so saving two certificates with the same subject CN
			// writes the second over the first.
			String uri = PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), iaik.asn1.ObjectID.commonName)
					+ ".cer";
			String crlResponse = "---BEGIN CERTIFICATE----\n";
			crlResponse += Base64.encode(cert.getEncoded());
			crlResponse += "\n----END CERTIFICATE----\n";
			FileUtils.writeStringToFile(resolveInDirectory(path, uri), crlResponse);
			return codec.encode(uri, "UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to store CRLResponse. " + e.getMessage());
		}
	}

	/**
	 * Resolves a file name against a directory and refuses any name that escapes it. Both paths
	 * are canonicalized first, so "..", "." and symbolic links are resolved before the prefix
	 * test. A null path becomes "", which resolves to the current working directory.
	 */
	private static File resolveInDirectory(String path, String name) throws IOException {
		File base = new File(path == null ? "" : path).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling directory from passing the check: with base
		// "/data/crl", the target "/data/crl2/x.crl" does not start with "/data/crl/".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			// Thrown as IOException so that the save methods report it through the same
			// IllegalArgumentException path as a failed write.
			throw new IOException("File name '" + name + "' points outside of directory " + basePath);
		}
		return target;
	}

	/**
	 * Tworzy strukturê OCSPIdentifier na podstawie danych odpowiedzi OCSP
	 * 
	 * @param ocspResponse
	 *            ocspResponse Treœæ odpowiedzi OCSP
	 */

	public static OCSPIdentifier getOCSPIdentifier(byte[] ocspResponse) {

		OCSPResponse ocspResp;
		try {
			ocspResp = new OCSPResponse(ocspResponse);
		} catch (UnknownResponseException e) {
			throw new IllegalArgumentException(
					"Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + e.getMessage());
		} catch (CodingException e) {
			throw new IllegalArgumentException(
					"Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + e.getMessage());
		}

		ResponseBytes responseBytes = ocspResp.getResponseBytes();
		// The cast requires the response bytes to hold a basic OCSP response. Any other type fails
		// here with ClassCastException.
		BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) responseBytes.getResponse();

		ResponderID responderID = basicOCSPResponse.getResponderID();
		Date producedAt = basicOCSPResponse.getProducedAt();

		// A responder is identified either by name or by key hash. The name is used whenever it is
		// present, and the key hash only when it is absent.
		if (responderID.getName() != null) {
			String name = responderID.getName().getName();
			return new OCSPIdentifierImpl(name, producedAt, null);
		} else {
			byte[] keyHash = responderID.getKeyHash();
			return new OCSPIdentifierImpl(keyHash, producedAt, null);
		}
	}

	/**
	 * Tworzy wartoœæ certificate_values <br>
	 * <p>
	 * The value of certificate_values shall be the full set of certificates of
	 * the certification path for the signing certificate excluding the signing
	 * certificate itself.
	 * </p>
	 * 
	 * @param certificationPath
	 *            Obiekt Ÿród³owy ze œcie¿k¹ certyfikacji
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt wartoœci certificate_values
	 */

	public static CertificateValues createCertificateValues(CertificationPath certificationPath, String idSuffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return createCertificateValues(certificationPath.getPath(), idSuffix);
	}

	/**
	 * Tworzy wartoœæ certificate_values <br>
	 * <p>
	 * The value of certificate_values shall be the full set of certificates of
	 * the certification path for the signing certificate excluding the signing
	 * certificate itself.
	 * </p>
	 * 
	 * @param certificates
	 *            Lista certyfikatów tworz¹cych œcie¿kê certyfikacji (jeœli
	 *            certyfikaty nie s¹ posortowane to trzeba uŸyæ pomocniczego
	 *            obiektu CertificationPath
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt wartoœci certificate_values
	 */

	public static CertificateValues createCertificateValues(List<X509Certificate> certificates, String idSuffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());
		List<EncapsulatedX509Certificate> certificateValues = new ArrayList<EncapsulatedX509Certificate>();
		// Every certificate passed in is encapsulated, in list order. No certificate is filtered
		// out here, so the caller decides whether the signing certificate is in the list.
		for (X509Certificate certificate : certificates) {
			certificateValues
					.add(qualifyingPropertiesFactory.newEncapsulatedX509Certificate(certificate, null, null));
		}
		return qualifyingPropertiesFactory.newCertificateValues(certificateValues,
				generateId("CertificateValues", idSuffix));
	}

	/**
	 * Tworzy wartoœæ certificate_revocation_values <br>
	 * <p>
	 * The value of certificate_revocation_values shall be the validation data
	 * collected by the signer's software agent for the full certification path
	 * at the time at which the digital signature was created. This shall
	 * include, for each CA certificate in the path, the revocation data that at
	 * a minimum contains values of all the trusted OCSP responses and/or CRLs
	 * which would be used when verifying the signature. At a minimum, this
	 * shall include all the revocation data so that the certification path can
	 * be validated up to one of the trusted points configured by the user. The
	 * signer may include revocation data regarding the end certificate or the
	 * signing time.
	 * </p>
	 * 
	 * @param crlVals
	 *            Lista obiektów reprezentuj¹cych listy CRL
	 * @param ocspVals
	 *            Lista odpowiedzi OCSP
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt wartoœci certificate_revocation_values
	 */

	public static RevocationValues createRevocationValues(List<X509CRL> crlVals, List<byte[]> ocspVals, String idSuffix)
			throws CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		List<EncapsulatedCRLValue> crlValues = new ArrayList<EncapsulatedCRLValue>();
		// CRLs and OCSP responses are embedded whole. Their count and order follow the input lists
		// exactly.
		for (X509CRL crl : crlVals) {
			crlValues.add(qualifyingPropertiesFactory.newEncapsulatedCRLValue(crl, null, null));
		}

		List<EncapsulatedOCSPValue> ocspValues = new ArrayList<EncapsulatedOCSPValue>();
		for (byte[] ocsp : ocspVals) {
			ocspValues.add(qualifyingPropertiesFactory.newEncapsulatedOCSPValue(ocsp, null, null));
		}

		return qualifyingPropertiesFactory.newRevocationValues(crlValues, ocspValues, null,
				generateId("RevocationValues", idSuffix));

	}

	/**
	 * Tworzy wartoœæ refs_only_time_stamp_or_ig ORAZ refs_only_time_stamp_val
	 * <br>
	 * 
	 * <p>
	 * The value of refs_only_time_stamp_val or refs_only_time_stamp_ig shall be
	 * a time stamp over all the references to unsigned meta data (i.e. not
	 * covered by the signature(s)).
	 * </p>
	 * <p>
	 * The value of time stamp is TimeStampToken constructed according to its
	 * definition in [2]
	 * </p>
	 * <p>
	 * <b>Procedura:</b> najpierw tworzony jest pusty element Timestamp).
	 * Nastêpnie nale¿y wykonaæ przes³anie go do TSA.
	 * </p>
	 * 
	 * @param signature
	 *            referencja do obiektu XAdESSignature
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt wartoœci refs_only_time_stamp_val lub
	 *         refs_only_time_stamp_ig (klasy wygl¹daj¹ tak samo)
	 */

	@SuppressWarnings("unchecked")
	public static RefsOnlyTimeStamp createRefsOnlyTimeStamp(XAdESSignature signature, String idSuffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		// The timestamp is created empty: it has no token yet and will be sent to a TSA
		// afterwards. Inclusive canonicalization with comments means that comments inside the
		// covered content change the timestamped digest.
		CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
		return qualifyingPropertiesFactory.newRefsOnlyTimeStamp(null, canonicalizationMethod,
				generateId("RefsOnlyTimeStamp", idSuffix), null);
	}

	/**
	 * Tworzy wartoœæ sig_and_ref_only_timestamp <br>
	 * 
	 * <p>
	 * The value of time stamp is computed on all the components of the
	 * signature, including meta data, references to meta data which are present
	 * in the signature, references to unsigned meta data objects and
	 * XMLTimeStamps refs_only_time_stamps.
	 * </p>
	 * 
	 * <p>
	 * The value of time stamp is TimeStampToken constructed according to its
	 * definition in [2].
	 * </p>
	 * 
	 * <p>
	 * <b>Procedura:</b>najpierw tworzony jest pusty element Timestamp).
	 * Nastêpnie nale¿y wykonaæ przes³anie go do TSA.
	 * </p>
	 * 
	 * @param signature
	 *            referencja do obiektu XAdESSignature
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt wartoœci sig_and_ref_only_timestamp
	 */

	@SuppressWarnings("unchecked")
	public static SigAndRefsTimeStamp createSigAndRefsTimeStamp(XAdESSignature signature, String idSuffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());
		// Uses the same empty-token setup and inclusive with-comments canonicalization as the
		// refs-only timestamp.
		CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);

		return qualifyingPropertiesFactory.newSigAndRefsTimeStamp(null, canonicalizationMethod,
				generateId("SigAndRefsTimeStamp", idSuffix), null);

	}

	/**
	 * Tworzy wartoœæ Archive_time_stamp <br>
	 * 
	 * <p>
	 * Archive_time_stamp time stamps all the components of signature (excluding
	 * previous archive time stamps) and all the material used to validate the
	 * signature, except the certificate_values and revocation_values contained
	 * in a previous CMSTimeStamp, XMLTimeStamp or
	 * signature_time_stamp_or_ig_time_stamp present in the signature.
	 * </p>
	 * 
	 * <p>
	 * <b>Procedura:</b> najpierw tworzony jest pusty element CMSTimeStamp).
	 * Nastêpnie nale¿y wykonaæ przes³anie go do TSA.
	 * </p>
	 * 
	 * @param signature
	 *            referencja do obiektu XAdESSignature
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt wartoœci Archive_time_stamp
	 */

	@SuppressWarnings("unchecked")
	public static ArchiveTimeStamp createArchiveTimeStamp(XAdESSignature signature, String idSuffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());
		// Uses the same empty-token setup and inclusive with-comments canonicalization as the
		// other timestamps.
		CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);

		return qualifyingPropertiesFactory.newArchiveTimeStamp(null, canonicalizationMethod,
				generateId("ArchiveTimeStamp", idSuffix), null);

	}

	/**
	 * Tworzy element UnsignedSignatureProperties <br>
	 * <p>
	 * Ten element zawiera szereg w³aœciwoœci, które mog¹ pochodziæ od
	 * samodzielnych podmiotów, bo ich wartoœæ nie wi¹¿e siê bezpoœrednio z
	 * produkcj¹ podpisu
	 * </p>
	 * 
	 * @param policyInfo
	 *            Informacje o polityce
	 * @param certificationPath
	 *            Obiekt Ÿród³owy ze œcie¿k¹ certyfikacji
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt UnignedSignatureProperties
	 */
	@SuppressWarnings("unchecked")
	public static UnsignedSignatureProperties createUnsignedSignatureProperties(PolicyInfo policyInfo,
			CertificationPath certificationPath, String idSuffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		log.debug("Tworzenie elementu podpisu: UnsignedSignatureProperties");

		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		// ---------------------------------------------------------------
		// ---- w³aœciwoœci dla przys³anych œcie¿ek podpisu
		// ---------------------------------------------------------------
		List counterSignatures = null;
		// tworzenie zbioru time stampó w dla sygnatury
		List timeStamps = null;
		// -----------------------------------------------------------------
		// ---- w³aœciwoœci poœrednie i finalne
		// -----------------------------------------------------------------
		// tworzenie finalnego certificate_refs
		CompleteCertificateRefs completeCertificateRefs = null;
		// tworzenie finalnego revocation_refs
		CompleteRevocationRefs completeRevocationRefs = null;
		// tworzenie finalnego attribute_certificate_refs (jesli nie jest jeden
		// z TS)
		AttributeCertificateRefs attributeCertificateRefs = null;
		// tworzenie finalnego attribute_revocation_refs (jesli nie jest jeden z
		// TS)
		AttributeRevocationRefs attributeRevocationRefs = null;
		// tworzenie pomocniczego arch_ts_ig (IG we wczesniejszym profilu XAdES)
		List refsTimeStamps = null;
		// tworzenie finalnego certificate_values
		CertificateValues certificateValues = null;
		// tworzenie finalnego revocation_values (zawiera dane zwalidowane przez
		// TS)
		RevocationValues revocationValues = null;
		// opcjonalne wartoci AttrAuthoritiesCertValues
		AttrAuthoritiesCertValues attrAuthoritiesCertValues = null;
		// opcjonalne wartoci AttributeRevocationValues
		AttributeRevocationValues attributeRevocationValues = null;
		// dodawanie ArchiveTimeStamp (arch_ts);
		List archiveTimeStamps = null;

		// No element is built when every property is null. The method then returns null, and
		// createUnsignedProperties passes that null to the factory.
		if (null == counterSignatures && null == timeStamps && null == completeCertificateRefs
				&& null == completeRevocationRefs && null == attributeCertificateRefs && null == attributeRevocationRefs
				&& null == refsTimeStamps && null == certificateValues && null == revocationValues
				&& null == attrAuthoritiesCertValues && null == attributeRevocationValues
				&& null == archiveTimeStamps) {
			return null;
		} else {
			return qualifyingPropertiesFactory.newUnsignedSignatureProperties(counterSignatures, timeStamps,
					completeCertificateRefs, completeRevocationRefs, attributeCertificateRefs, attributeRevocationRefs,
					refsTimeStamps, certificateValues, revocationValues, attrAuthoritiesCertValues,
					attributeRevocationValues, archiveTimeStamps, generateId("UnsignedSignedProperties", idSuffix));
		}
	}

	/**
	 * Tworzy element UnsignedProperties;
	 * 
	 * 
	 * 
	 * @param policyInfo
	 *            Informacje o polityce
	 * @param certificationPath
	 *            Obiekt Ÿród³owy ze œcie¿k¹ certyfikacji
	 * @param idSuffix
	 *            Sufiks ID wstawiany do ID konkretnego fragmentu dokumentu XML
	 * @return Obiekt UnignedProperties
	 */
	public static UnsignedProperties createUnsignedProperties(PolicyInfo policyInfo,
			CertificationPath certificationPath, String idSuffix)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		log.debug("Tworzenie elementu podpisu: UnignedProperties");
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		// ---------------------------------------------------------------
		// Tworzenie elementu UnsignedSignatureProperties
		// ---------------------------------------------------------------
		UnsignedSignatureProperties unsignedSignatureProperties = createUnsignedSignatureProperties(policyInfo,
				certificationPath, idSuffix);
		UnsignedDataObjectProperties unsignedDataObjectProperties = null;

		return qualifyingPropertiesFactory.newUnsignedProperties(unsignedSignatureProperties,
				unsignedDataObjectProperties, generateId("UnsignedProperties", idSuffix));
	}

	/**
	 * Tworzy obiekt QualifyngProperties
	 * 
	 * @param signProperties
	 *            Informacje o profilu podpisu
	 * @param policyInfo
	 *            Informacje o polityce
	 * @param certificationPath
	 *            Œcieszka certyfikacji podpisuj¹cego
	 * @param dataObjectFormats
	 *            Opis formatu przetwarzanych obiektów danych
	 * @param idSuffix
	 *            Sufiks id wstawiany do id konkretnego fragmentu dokumentu XML
	 * @return Obiekt QualifyingProperties
	 */
	public static QualifyingProperties createQualifyingProperties(SignProperties signProperties,
			PolicyInfo policyInfo, CertificationPath certificationPath, List<DataObjectFormat> dataObjectFormats,
			String idSuffix) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException,
					NoSuchMechanismException, ParserConfigurationException {

		log.debug("Tworzenie elementu podpisu: QualifyingProperties");

		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		// ---------------------------------------------------------------
		// Tworzenie elementu UnsignedProperties
		// ---------------------------------------------------------------
		UnsignedProperties unsignedProperties = createUnsignedProperties(policyInfo, certificationPath, idSuffix);

		// ---------------------------------------------------------------
		// Tworzenie elementu SignedProperties
		// ---------------------------------------------------------------
		SignedProperties signedProperties = createSignedProperties(signProperties, policyInfo, dataObjectFormats,
				idSuffix, certificationPath.getTargetCertificate());

		// Target must point, with a leading "#", at the ds:Signature Id. Both are built from
		// generateId with the "Signature" prefix and the same idSuffix, so these values must stay
		// in step with the signature element.
		return qualifyingPropertiesFactory.newQualifyingProperties(signedProperties, unsignedProperties,
				"#" + generateId("Signature", idSuffix), generateId("QualifyingProperties", idSuffix));
	}

	/**
	 * Sprawdza czy dla referencji jest definiowana transformacja X-Path 2.0
	 * 
	 * @param reference
	 *            obiekt referencji
	 * @return true jeœli referencja dotyczy X-Path 2.0
	 */

	public static boolean hasXPath2Transform(javax.xml.crypto.dsig.Reference reference) {
		@SuppressWarnings("unchecked")
		List<Transform> transforms = reference.getTransforms();
		for (Transform transform : transforms) {
			// This is the XPath Filter 2.0 algorithm URI. The loop returns on the first match, and
			// a reference with no transforms returns false.
			if ("http://www.w3.org/2002/06/xmldsig-filter2".equals(transform.getAlgorithm())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sprawdza czy dana struktura podpisu (dokument XML) ma tranformacjê
	 * referencji z XPath.
	 * 
	 * @param signatureElement
	 *            Element ds:Signature dokumentu XML
	 * @return <b>true</b> jeœli dane Element maj¹ przynajmniej jeden tag
	 *         ds:Reference z tranformacj¹ XPath
	 */
	public static boolean hasReferencesWithXpathTransform(Element signatureElement) {

		// True as soon as at least one data reference under this ds:Signature element has an XPath
		// transform.
		return getDataReferenceWithXPathTransformElementsFromSignatureElement(signatureElement).size() > 0;
	}

	/**
	 * Parsuje strumieñ zawieraj¹cy reprezentacjê XML dokumentu
	 * 
	 * @param signature
	 *            strumieñ zawieraj¹cy dokument XML
	 * @return parsowany dodument XML
	 * @throws MarshalException
	 *             w przypadku b³êdu podczas parsowania dokumentu
	 * @throws ParserConfigurationException
	 *             w przypadku problemów z konfiguracj¹ parsera
	 * @throws SAXException
	 *             w przypadku err¿niêcia b³êdu przez parser SAX
	 * @throws IOException
	 *             w przypadku problemów ze strumieniem
	 */

	public static Document parseSignature(InputStream signature)
			throws MarshalException, ParserConfigurationException, SAXException, IOException, UniXAdESException {

		log.debug("Parsowanie podpisu ze strumienia");
		// A null stream is rejected before parsing, so the caller gets a clear
		// IllegalArgumentException and no failure from inside the parser.
		if (signature == null) {
			throw new IllegalArgumentException("Parameter signature is null");
		}
		log.debug("Rozpoczynanie parsowania dokumentu XML");
		Document document = DOMUtils.parse(signature);
		log.debug("Koniec parsowania dokumentu XML");
		return document;
	}

	/**
	 * Zapisuje dokument do przekazanego strumienia wyjœciowego.
	 * 
	 * @param signatureDocument
	 *            Dokument zawieraj¹cy definicjê podpisu
	 * @param destination
	 *            Strumieñ wyjœciowy
	 */

	public static void saveSignature(Document signatureDocument, OutputStream destination)
			throws ParserConfigurationException, TransformerException {
		log.debug("Zapis podpisu do strumienia wyj\u015bciowego");

		// The whole document is written to the stream, and the stream is not closed here.
		DOMUtil.serializeNodeToStream(signatureDocument, destination);
		log.debug("Podpis zosta\u0142 zapisany do strumienia wyj\u015bciowego");
	}

}
