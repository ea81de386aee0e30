package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.XAdESSignature;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.transform.TransformerException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;

/**
 * Helper for XAdES checks: caution-period checks on OCSP and CRL issue times, algorithm URIs from
 * configuration, lookup of signed Object content, and integrity checks of equivalent signatures
 * and countersignatures.
 */
abstract class SignatureUtil {
	/**
	 * Pairs a Signature element with its nesting depth. Depth 0 is a signature taken straight from
	 * the document; any higher depth marks a countersignature.
	 */
	static class WrappedSignatureElement {
		private Element element;
		private int level = 0;
		public WrappedSignatureElement(Element element, int level) {
			super();
			this.element = element;
			this.level = level;
		}
		public Element getElement() {
			return element;
		}
		public int getLevel() {
			return level;
		}
		public boolean isCountersignature() {
			return level > 0;
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);
	
	/**
	 * Sprawdza, czy data wydania odpowiedzi OCSP przypada co najmniej cautionPeriod sekund po startTime.
	 * 
	 * @param ocspBytes - data wydania tej odpowiedzi bedzie sprawdzana wzgledem zadanego czasu (startTime), 
	 * 		tworzonej danymi BER/DER zakodowanymi
	 * @param startTime - data, od ktorej beda odliczane cautionPeriod sekund
	 * @param cautionPeriod - okresowa karencyjny
	 * @throws PKIException>UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED> - jesli warunek z cautionPeriod jest niespelniony
	 */
	private static void checkCautionPeriodInOcsp(byte[] ocspBytes, Date startTime, 
			DeltaTime cautionPeriod) throws PKIException {
		
		// Empty input is rejected before the cautionPeriod check. A caller with no caution period
		// still gets an IllegalArgumentException for missing OCSP bytes.
		if (null == ocspBytes || 0 == ocspBytes.length)
			throw new IllegalArgumentException(
				"'ocspBytes' mustn't be null nor empty");
		
		if (log.isDebugEnabled())
			log.debug("Sprawdzanie, czy data wydania OCSP przypada po upływie cautionPeriod od zadanej daty " 
				+ "(startTime: " + startTime + "; cautionPeriod: " + cautionPeriod + ")");

		// cautionPeriod nie zostal okreslony
		// > pomijamy sprawdzanie
		if (null == cautionPeriod) {
			log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
			return;
		}
		
		// data startowa nie zostala okreslona - nie mozna odliczyc cautionPeriod
		// > konczymy sprawdzanie wyrzuceniem wyjatku
		if (null == startTime) {
			if (log.isDebugEnabled())
				log.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
		}

		OCSPResponse ocspResp;
		try {
			try {
				ocspResp = new OCSPResponse(ocspBytes);
				// A response that is not a BasicOCSPResponse fails this cast. The catch below
				// reports it as CODING_ERROR, the same code used for undecodable bytes.
				BasicOCSPResponse basicOcspResp = (BasicOCSPResponse) ocspResp.getResponse();
				
				DeltaTime calculatedDeltaTime = DeltaTime.calculateDeltaTime(startTime, basicOcspResp.getProducedAt());
				
				// The check passes only when the elapsed time compares strictly greater than
				// cautionPeriod. With a 60 s period, a response produced 30 s or exactly 60 s
				// after startTime fails, and one produced 61 s after passes. A null delta is also
				// treated as a failure.
				if (null == calculatedDeltaTime
						|| 0 >= calculatedDeltaTime.compare(cautionPeriod)) {
					log.error("Zbyt krótki czas między momentem wystawienia znacznika czasu " 
						+ "lub podpisu i wystawieniem odpowiedzi OCSP");
					throw new UniXAdESVerifyException(
							PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED, 
							DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"),
							DateTimeUtil.formatDeltaTime(cautionPeriod));
				}
			} catch (ClassCastException e) {
				throw new PKIException(e, PKIErrorCode.CODING_ERROR);
			}
		} catch (UnknownResponseException e) {
			throw new PKIException(e, PKIErrorCode.CODING_ERROR);
		} catch (CodingException e) {
			throw new PKIException(e, PKIErrorCode.CODING_ERROR);
		}
	}
	
	// sprawdza, czy wszystkie podane listy CRL zostaly wystawione
	// po uplywie cautionPeriod od czasu startTime
	private static void checkCautionPeriodInCrlVals(List<X509CRL> crlVals, Date startTime, 
			DeltaTime cautionPeriod) throws PKIException {
		
		// A null list or a null period skips every check. A null startTime is not tested here; it
		// fails inside checkCautionPeriodInCrl on the first non-null CRL.
		if (null == cautionPeriod) {
			log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
			return;
		}
		
		if (null == crlVals) {
			log.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
			return;
		}
		
		for (X509CRL crl : crlVals) {
			// Null entries are logged and skipped, so they never cause a failure.
			if (null == crl) {
				log.warn("kolekcja CRL zawiera null");
				continue;
			}
			
			checkCautionPeriodInCrl(crl, startTime, cautionPeriod);
		}
	}
	
	/**
	 * Same rules as checkCautionPeriodInCrlVals, applied to CRLs held in EncapsulatedCRLValue
	 * wrappers. A wrapper whose CRL is null is skipped like a null entry.
	 */
	static void checkCautionPeriodInEncapCrlVals(List<EncapsulatedCRLValue> crlVals, Date startTime, 
			DeltaTime cautionPeriod) throws PKIException {
		
		if (null == cautionPeriod) {
			log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
			return;
		}
		
		if (null == crlVals) {
			log.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
			return;
		}
		
		for (EncapsulatedCRLValue encapCrl : crlVals) {
			if (null == encapCrl || null == encapCrl.getCRL()) {
				log.warn("kolekcja CRL zawiera null");
				continue;
			}
			
			checkCautionPeriodInCrl(encapCrl.getCRL(), startTime, cautionPeriod);
		}
	}
	
	/**
	 * Sprawdza, czy data wydania listy CRL przypada co najmniej cautionPeriod sekund po startTime.
	 * 
	 * @param crl - data wydania tej listu (This-Update field) bedzie sprawdzana wzgledem zadanego czasu (startTime)
	 * @param startTime - data, od ktorej beda odliczane cautionPeriod sekund
	 * @param cautionPeriod - okresowa karencyjny
	 * @throws PKIException>UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED - jesli warunek z cautionePeriod jest niespelniony
	 */
	private static void checkCautionPeriodInCrl(X509CRL crl, Date startTime, 
			DeltaTime cautionPeriod) throws UniXAdESVerifyException {
		
		if (null == crl)
			throw new IllegalArgumentException(
				"'crl' mustn't be null");
		
		if (log.isDebugEnabled())
			log.debug("Sprawdzanie, czy data wydania CRL przypada po upływie cautionPeriod od zadanej daty " 
				+ "(CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + "; startTime: " + startTime 
				+ "; cautionPeriod: " + cautionPeriod + ")");

		// cautionPeriod nie zostal okreslony
		// > pomijamy sprawdzanie
		if (null == cautionPeriod) {
			log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
			return;
		}
		
		// data startowa nie zostala okreslona - nie mozna odliczyc cautionPeriod
		// > konczymy sprawdzanie wyrzuceniem wyjatku
		if (null == startTime) {
			if (log.isDebugEnabled())
				log.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
		}
		
		// The CRL's thisUpdate field serves as its issue time. The same strict "greater than
		// cautionPeriod" rule as the OCSP check applies.
		DeltaTime calculatedDeltaTime = DeltaTime.calculateDeltaTime(startTime, crl.getThisUpdate());
		
		if (null == calculatedDeltaTime
				|| 0 >= calculatedDeltaTime.compare(cautionPeriod)) {
			log.error("Zbyt krótki czas między momentem wystawienia znacznika czasu " 
				+ "lub podpisu i wystawieniem listy CRL");
			throw new UniXAdESVerifyException(
					PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
					DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"),
					DateTimeUtil.formatDeltaTime(cautionPeriod));
		}
	}
	
	/**
	 * Zwraca algorytm podpisu, ustawiony w przekazanych wlasciwosciach.
	 * Jako standardowy przyjmuje RSA_SHA1.
	 * Lista obslugiwanych algorytmow:
	 * 1. RSA_SHA1 - rsa-sha1 (defaultowo)
	 * 2. RSA_SHA256 - rsa-sha256
	 * 3. RSA_SHA384 - rsa-sha384
	 * 4. RSA_SHA512 - rsa-sha512
	 * 5. RSA_MD5 - rsa-md5
	 * 
	 * @return algorytm podpisu, obslugiwany przez biblioteke
	 */
	private static String getSignatureMethod(BaseProperties properties) {
		// No default is passed here. An absent property becomes "" after trimToEmpty, which falls
		// through to the warning branch and yields rsa-sha1.
		String property = properties.getProperty("pl.pelritec.procertum.xades.defaultSignatureAlg");

		// Matching ignores case and surrounding whitespace, so " rsa_sha256 " selects rsa-sha256.
		property = StringUtils.trimToEmpty(property);
		
		if (property.equalsIgnoreCase("RSA_SHA256")) {
			return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		} else if (property.equalsIgnoreCase("RSA_SHA384")) {
			return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
		} else if (property.equalsIgnoreCase("RSA_SHA512")) {
			return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		} else if (property.equalsIgnoreCase("RSA_SHA1")) {
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		} else if (property.equalsIgnoreCase("RSA_MD5")) {
			return "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
		} else {
			log.warn(String.format("Nieobsługiwany algorytm podpisu: %s. Zostanie użyty domyślny RSA_SHA1", property));
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
	}

	/**
	 * Zwraca algorytm skrótu wiadomości, ustawiony w przekazanych wlasciwosciach.
	 * Jako standardowy przyjmuje SHA1.
	 * Lista obslugiwanych algorytmow:
	 * 1. SHA1 - sha1 (defaultowo)
	 * 2. SHA256 - sha256
	 * 3. SHA384 - sha384
	 * 4. SHA512 - sha512
	 * 5. MD5 - md5
	 * 
	 * @return algorytm skrótu wiadomości
	 */
	public static String getDigestMethod(BaseProperties properties) {
		
		// Any unrecognised or blank value falls back to sha1 with a warning, the same as an absent
		// one.
		String property = properties.getProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA1");

		property = StringUtils.trimToEmpty(property);
		if (property.equalsIgnoreCase("SHA1")) {
			return "http://www.w3.org/2000/09/xmldsig#sha1";
		} else if (property.equalsIgnoreCase("SHA256")) {
			return "http://www.w3.org/2001/04/xmlenc#sha256";
		} else if (property.equalsIgnoreCase("SHA384")) {
			return "http://www.w3.org/2001/04/xmldsig-more#sha384";
		} else if (property.equalsIgnoreCase("SHA512")) {
			return "http://www.w3.org/2001/04/xmlenc#sha512";
		} else if (property.equalsIgnoreCase("MD5")) {
			return "http://www.w3.org/2001/04/xmldsig-more#md5";
		} else {
			log.warn(String.format(
					"Nieobsługiwany algorytm skrótu: %s. Zostanie użyty domyślny SHA1",
					property));
			return "http://www.w3.org/2000/09/xmldsig#sha1";
		}
	}
	
	/**
	 * Zwraca fabrykę elementów QualifyingProperties
	 * 
	 * @return fabryka elementow QualifyingProperties
	 */
	public static QualifyingPropertiesFactory getQualifyingPropertiesFactory() {
		// A new XSecProvider is created on every call, and no factory is cached.
		return QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
	}
	
	/**
	 * Tworzy nowy element DataObjectFormat ze zdefiniowana deklaracja podpisujacego. Element ten 
	 * umieszcza sie pod element SignedDataObjectProperties.
	 * 
	 * @param signerDeclaration deklaracja podpisującego
	 * @param reference referencja wskazujaca na podpisane dane
	 */
	public static DataObjectFormat createSignerDeclaration(String signerDeclaration, javax.xml.crypto.dsig.Reference reference) {
		QualifyingPropertiesFactory qpf = getQualifyingPropertiesFactory();
		List<String> docRefs = new ArrayList<String>();
		docRefs.add("http://www.signpolicy.example/OIDAsURI/signersDeclaration.pdf");
		String description = "Deklaracje podpisującego";			
		String oidAsURI = "http://www.signpolicy.example/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2";
		ObjectIdentifier identifier = qpf.newObjectIdentifier(
				oidAsURI, 
				Identifier.Qualifier.OID_AS_URI, 
				description, 
				docRefs);				
	// The object reference "#" + the reference Id links this DataObjectFormat to the given
	// signed-data Reference. The mime type is left unset.
	return createDataObjectFormat(
				signerDeclaration, 
				null, 
				"#"+reference.getId(), 
				identifier);
	}
	
	public static XMLObject getXMLObject(XAdESSignature signature, String objectId) {
		// Accepts both "id" and "#id", so a Reference URI can be passed unchanged.
		if (objectId.startsWith("#"))
			objectId = objectId.substring(1);
		
		List<XMLObject> objects = signature.getObjects();
		if (null != objects) {
			// The first Object with a matching Id wins. Objects without an Id are skipped.
			for (XMLObject object : objects) {
				if (null != object.getId()
						&& object.getId().equals(objectId)) {
					return object;
				}
			}
		}
		return null;
	}
	
	public static XMLObject getXMLObject(Document signatureDocument, String objectId) throws PKIException {
		try {
			if (objectId.startsWith("#"))
				objectId = objectId.substring(1);
			
			List<XAdESSignature> signatures = getSignatures(signatureDocument, true);
			// Signatures are searched in the order getSignatures returns them, and the first match
			// is returned. Null means no signature holds the Object.
			for (XAdESSignature signature : signatures) {
				XMLObject xmlObject =  getXMLObject(signature, objectId);
				if (null != xmlObject)
					return xmlObject;
			}
			
			return null;
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
					e.getClass().getName());
		}
	}
	
	/**
	 * Metoda zapisuje do strumienia destination zawartosc elementu Object, na ktory wskazuje
	 * referencja podpisu o podanym Id (lub jedyna referencja do danych, gdy referenceId == null).
	 *   
	 * Zalozenia:
	 * 		- signatureDocument musi byc niepusty
	 * 		- signatureDocument musi zawierac co najmniej jeden element Signature
	 * 
	 * @param signatureDocument
	 * @throws IOException
	 */
	public static void getSignatureReferenceContent(Document signatureDocument, XAdESSignature signature, String referenceId, OutputStream destination) throws DOMException, IOException, PKIException {
		javax.xml.crypto.dsig.Reference foundReference = null;
		List<javax.xml.crypto.dsig.Reference> references = signature.getSignedInfo().getReferences();
		// With no referenceId, the single Reference not typed as SignedProperties is used. Zero or
		// several such References leave foundReference null and end in the exception below.
		if (referenceId == null) {
			List<javax.xml.crypto.dsig.Reference> onlyDataReferences = new ArrayList<javax.xml.crypto.dsig.Reference>();
			for (javax.xml.crypto.dsig.Reference r : references) {

				if (! "http://uri.etsi.org/01903#SignedProperties".equals(r.getType())) {
					onlyDataReferences.add(r);
				}
			}
			if (onlyDataReferences.size() == 1) {
				foundReference = onlyDataReferences.get(0);
			}
		} else {
			for (javax.xml.crypto.dsig.Reference reference : references) {
				if (referenceId.equals(reference.getId())) {
					foundReference = reference;
					break;
				}
			}			
		}
		
		if (null == foundReference)
			throw new IllegalArgumentException("Signature does not contain required Reference element");
		
		String uri = foundReference.getURI();
		if (null == uri)
			throw new IllegalArgumentException("Reference must not contain unspecified URI");
		
		if (uri.equals(""))
			throw new IllegalArgumentException("Reference must be of Enveloping type");
		
		// Only same-document "#id" URIs are accepted, because the content is read from an
		// enveloped Object in this document and not dereferenced externally.
		if (!uri.startsWith("#"))
			throw new IllegalArgumentException("Reference must be of Enveloping type");
		
		XMLObject xmlObject = getXMLObject(signatureDocument, uri);
		if (null == xmlObject)
			throw new IllegalArgumentException("Can not find referenced XMLObject element");
		
		try {
			// The cast assumes the XMLObject is DOM-backed.
			Node node = ((DOMStructure)xmlObject).getNode();
			// An Object with no child elements holds text. Base64 encoding is decoded; otherwise
			// the text is written using the document's declared XML encoding. In both cases only
			// the first child node's text is used.
			if (!DOMUtil.hasElementNodes(node)) {
				String encoding = ((Element) node).getAttribute("Encoding");
				if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
					Base64.decode(node.getFirstChild().getTextContent(), destination);
				} else {
					IOUtils.write(node.getFirstChild().getTextContent(), destination,
							signatureDocument.getXmlEncoding());
				}
			} else {
				// Element content is serialized as it stands, one child node after another.
				NodeList childNodes = node.getChildNodes();
				DOMUtil.serializeNodeListToStream(childNodes,destination);
			}
		} catch (TransformerException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
					e.getClass().getName());
		}
	}

	/**
	 * zwraca true, jeśli wszystkie podpisy równoważne wykorzystują identyczne zestawy referencji
	 * 
	 * @param signatureDocument
	 * @return
	 */
	public static boolean verifyEquivalentSignaturesIntegrity(
			Document signatureDocument) {

		log.debug("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES");

		log.debug("Pobieranie listy sygnatur równoważnych podpisu.");
		List<Element> signatureElements = getSignatureElements(signatureDocument.getDocumentElement());

		// jeśli podpis nie zawiera żadnego podpsiu równoważnego, nie można weryfikować jego integralności
		// jeśli podpis zawiera tylko jeden podpis równoważny, nie można weryfikować jego integralności
		if (signatureElements.size() <= 1) {
			log.debug("Lista sygnatur równoważnych zawiera 1 sygnaturę");
			log.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
			return true;
		}

		Element firstSignatureElement = signatureElements.get(0);

		// Every signature is compared with the first one only. The first mismatch returns false.
		for (int i = 1; i < signatureElements.size(); i++) {
			if (!verifyReferenceCompatibility(
					firstSignatureElement, 
					signatureElements.get(i))) {
				log.error("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES nie powiodła się");
				return false;
			}
		}

		log.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");

		return true;
	}

	/**
	 * zwraca true, jeśli wszystkie kontrasygnaty cechują się poprawnymi referencjami do SignatureValue oraz SignedProperties
	 * 
	 * @param signatureDocument
	 * @return
	 */
	public static boolean verifyCountersignaturesIntegrity(
			Document signatureDocument) {

		log.debug("Weryfikacja poprawności referencji kontrasygnat XAdES");

		log.debug("Pobieranie listy wszystkich sygnatur z podpisu");
		// Collects signatures from every level starting at depth 0, so countersignatures of
		// countersignatures are checked too.
		List<WrappedSignatureElement> signatures = getAllSignatureElements(
			signatureDocument.getDocumentElement(), 0);
		log.debug("Pobrano {} sygnatur", signatures.size());

		Element foundElement;

		// dla każdej z pobranych sygnatur, zważywszy że mogą się wśród nich znaleźć 
		// te zawarte bezpośrednio w dokumencie i kontrasygnaty, weryfikowane są jej kontrasygnaty
		for (WrappedSignatureElement signature : signatures) {
			Element signatureElement = signature.getElement();
			log.debug("Weryfikacja kontrasygnat sygnatury Id: {}", signatureElement.getAttribute("Id"));
			
			log.debug("Pobieranie elementu SignatureValue");
			// Each signature, top-level or countersignature, must have a SignatureValue. A missing
			// one fails the whole check, even when the signature has no countersignatures.
			foundElement = getSignatureValueElementFromSignatureElement(
					signatureElement);

			// jeśli brakuje elementu SignatureValue, weryfikacja nie powiodła się
			if (null == foundElement) {
				log.info("Nie znaleziono elementu SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
				return false;
			}
			log.debug("Pobrano element SignatureValue Id: {}", foundElement.getAttribute("Id"));

			// pobranie wartości atrybutu Id elementu SignatureValue
			String signatureValueId = foundElement.getAttribute("Id");

			// pobranie listy kontrasygnat
			log.debug("Pobieranie kontrasygnat");
			List<Element> countersignatures = getCounterSignatureElements(
					signatureElement);
			log.debug("Pobrano {} kontrasygnat", countersignatures.size());

			log.debug("Weryfikacja pobranych kontrasygnat");
			for (Element countersignature : countersignatures) {
				log.debug("Weryfikacja kontrasygnaty Id: {}", countersignature.getAttribute("Id"));
				
				// z kontrasygnaty powinien zostać pobrany element Reference o wartości atrybutu type równej 
				// http://uri.etsi.org/01903#CountersignedSignature  
				log.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#CountersignedSignature");
				// Each countersignature must carry a CountersignedSignature Reference whose URI is
				// exactly "#" plus the parent SignatureValue Id.
				foundElement = getReferenceElementFromSignatureElement(
						countersignature, 
						"http://uri.etsi.org/01903#CountersignedSignature");

				// jeśli nie został znaleziony wymagany element, weryfikacja nie powiodła się
				if (null == foundElement) {
					log.info("Nie znaleziono szukanego elementu. weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
					return false;				
				}
				log.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignatureValue", foundElement.getAttribute("URI"));

				// jeśli element nie wskazuje na element SignatureValue, weryfikacja nie powiodła się
				if (!foundElement.getAttribute("URI").equals("#"+signatureValueId)) {
					log.info("Element nie wskazuje na element SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
					return false;				
				}
				log.debug("Element wskazuje na element SignatureValue");

				// pobranie elementu SignedProperties kontrasygnaty
				log.debug("Pobieranie elementu SignedProperties kontrasygnaty");
				foundElement = getSignedPropertiesElementFromSignatureElement(
						countersignature);

					// SignedProperties is optional in a countersignature. If present, a
					// SignedProperties-typed Reference must point to it by "#" plus its Id. If
					// absent, the countersignature passes with only the SignatureValue link
					// checked.
					if (null != foundElement) {
					log.debug("Znaleziono element SignedProperties (Id: {}) kontrasygnaty", foundElement.getAttribute("Id"));
					// pobranie wartości atrybutu Id znalezionego elementu
					String foundElementId = foundElement.getAttribute("Id");

					// z kontrasygnaty powinien zostać pobrany element Reference o wartości atrybutu type równej 
					// http://uri.etsi.org/01903#SignedProperties
					log.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#SignedProperties");
					// foundElement is reused here. The SignedProperties Id was saved just above,
					// before this lookup overwrites the variable.
					foundElement = getReferenceElementFromSignatureElement(
							countersignature, 
							"http://uri.etsi.org/01903#SignedProperties");
					
					// jeśli nie został znaleziony wymagany element, weryfikacja nie powiodła się
					if (null == foundElement) {
						log.info("Nie znaleziono szukanego elementu, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
						return false;				
					}
					log.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignedProperties", foundElement.getAttribute("URI"));

					// jeśli element nie wskazuje na element SignedProperties, weryfikacja nie powiodła się
					if (!foundElement.getAttribute("URI").equals("#"+foundElementId)) {
						log.info("Element nie wskazuje na element SignedProperties, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
						return false;				
					}
					log.debug("Element wskazuje na element SignedProperties");
				} else {
					log.debug("Nie znaleziono elementu SignedProperties kontrasygnaty");
				}
			}
		}

		log.debug("Weryfikacja poprawności referencji kontrasygnat XAdES zakończona");
		return true;
	}
}
