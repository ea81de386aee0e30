/*
 * Builds, extends and reads XAdES XML signatures held in one DOM document, the signatureDocument
 * field that every public method works on. The data-source constructor creates or parses that
 * document, turns each data source into a Reference (plus an Object element and DataObjectFormat
 * where needed), builds the signature, signs it, re-validates the written signature value and adds
 * a time stamp when the policy requires one. The other two constructors wrap an existing document,
 * on which counterSign adds countersignatures, addSign adds an equivalent signature after checking
 * that the supplied data matches, and the getContent family, getAllOCSPValues and saveSignature
 * read or write it. All reference builders take digest and canonicalization choices from
 * signProperties and Id suffixes generated once per signing operation.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.CryptoContextUtil;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.internet.MIMEUtils;
import pl.pelritec.procertum.util.internet.MimetypesFileTypeMap;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;

/**
 * Kontener danych i podpisu
 * Obsługuje:
 * - weryfikację,
 * - uzupełnianie
 */
class SignatureBuilder {

	/**
	 * Delegates every Transform method to the wrapped TransformImpl and runs preTransform before
	 * and postTransform after both transform calls; the base hooks return data unchanged, and the
	 * anonymous subclasses in the reference builders override postTransform to reject an empty
	 * XPath result.
	 */
	private static class WrappedTransform extends TransformImpl {
		/**
		 * The delegate every call is forwarded to, assigned once in the constructor.
		 */
		private TransformImpl transform;

		/**
		 * Identity by default; the hook lets a subclass adapt the input before delegation.
		 */
		protected Data preTransform(Data data) throws TransformException {
			return data;
		}

		protected Data postTransform(Data data) throws TransformException {
			return data;
		}

		public WrappedTransform(Transform transform) {
			// The cast means only TransformImpl instances can be wrapped; any other Transform
			// fails here with ClassCastException.
			this.transform = (TransformImpl) transform;
		}

		public AlgorithmParameterSpec getParameterSpec() {
			return transform.getParameterSpec();
		}

		public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
			data = preTransform(data);
			// The delegate's result passes through postTransform, so an override there sees the
			// node set after the XPath filter ran and can abort the whole signing or verification
			// step with TransformException.
			return postTransform(transform.transform(data, context, os));
		}

		public Data transform(Data data, XMLCryptoContext context) throws TransformException {
			data = preTransform(data);
			// Same hook order as the OutputStream variant above, for callers that want the result
			// returned instead of written.
			return postTransform(transform.transform(data, context));
		}

		public String getAlgorithm() {
			return transform.getAlgorithm();
		}

		public boolean isFeatureSupported(String feature) {
			return transform.isFeatureSupported(feature);
		}

		public String getLocalName() {
			return transform.getLocalName();
		}

		public String getNamespace() {
			return transform.getNamespace();
		}

		public TransformService getTransformService() {
			return transform.getTransformService();
		}

		public Node marshal(DOMCryptoContext cryptoContext, Node parent, Node nextSibling) throws MarshalException {
			// Marshalling is delegated too, so the Transform element written into the signature is
			// that of the wrapped transform and the wrapper leaves no trace in the XML.
			return transform.marshal(cryptoContext, parent, nextSibling);
		}

		public String toString() {
			return transform.toString();
		}
	}

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(SignatureBuilder.class);

	/**
	 * Zmienna determinująca, czy debugowane jest oprogramowanie IAIK
	 */
	protected static boolean debug_iaik = false;

	/**
	 * Strumień, do którego zapisywane są logi IAIK, jeśli jakieś są
	 */
	protected static OutputStream debugOutputStream = System.out;

	static {

		// Evaluated once when the class loads and shared by all instances; BooleanUtils.toBoolean
		// maps 'true' in any letter case to true, and a missing key, through the default 'false',
		// to false.
		debug_iaik = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(
				"pl.pelritec.procertum.xades.debug", "false"));
		String debugFilename = CommonProperties.getInstance().getProperty(
				"pl.pelritec.procertum.xades.debug.filename", "");
		// A non-blank file name redirects IAIK debug output to that file; if it cannot be opened
		// the error is only logged and debugOutputStream stays System.out.
		if (!StringUtils.isBlank(debugFilename)) {
			try {
				debugOutputStream = new FileOutputStream(debugFilename);
			} catch (FileNotFoundException e) {
				log.error("", e);
			}
		}
	}

	/**
	 * Przechowuje dokument zawierający podpis/i oraz podpisywane dane
	 */
	private Document signatureDocument = null;

	/**
	 * Obiekt przechowujący parametry podpisu
	 */
	private SignProperties signProperties = null;

	/**
	 * Tworzy i zwraca losowy sufix identyfikatora
	 * 
	 * @return SUFIX identyfikatora
	 */
	private String generateIdSuffix() {
		// Ids built from this suffix differ between signatures in one document, which matters
		// because addSign and counterSign add elements with the same base names, such as
		// Reference1 and Signature, to a document that already has them.
		return "_" + UUID.randomUUID().toString();
	}

	/**
	 * Tworzy referencję typu: ENVELOPING
	 * 
	 * @param documentToSign
	 *            Dokument zawierający podpisywane dane.
	 * @param elementsToSign
	 *            Wyrażenie XPATH wskazujące tagi danych, które maja byc
	 *            podpisane (może wyrażać listę tagów).
	 * @param idSuffix
	 *            Sufix dopisywany do wartości Id.
	 * @param objectNumber
	 *            Numer OBJECT używany przy tworzeniu referencji.
	 * @param number
	 *            Numer referencji, używany do tworzenia Id.
	 * @return Utworzona referencja.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	private javax.xml.crypto.dsig.Reference createEnvelopingReference(Document documentToSign, String elementsToSign,
			String idSuffix, int objectNumber, int number) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		log.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");
		// Each helper gets a factory bound to a fresh XSecProvider; the objects it returns are
		// what later code casts to IAIK types such as TransformImpl and XAdESSignature.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		log.debug("Tworzenie transformat referencji");
		List<Transform> transforms = new ArrayList<Transform>();

		// utworzenie transformaty XPath2
		if (null != elementsToSign) {
			// The XPath 2.0 filter is only added when an expression is given; with null the whole
			// Object content is digested after canonicalization.
			log.debug("Określono wyrażenie XPath ({}) określające podpisywane tagi", new Object[] {elementsToSign});
			List<XPathType> xPathTypes = new ArrayList<XPathType>();
			// INTERSECT keeps just the nodes the expression selects, and its prefixes resolve
			// through the namespace map of the document being signed, so every prefix used in
			// elementsToSign must be declared there.
			xPathTypes.add(new XPathType(elementsToSign, XPathType.Filter.INTERSECT, DOMUtil
					.getNameSpaceMap(documentToSign)));

			log.debug("Tworzenie transformaty XPath2");
			transforms.add(new WrappedTransform(xmlSignatureFactory.newTransform(
					Transform.XPATH2, new XPathFilter2ParameterSpec(xPathTypes))) {
				protected Data postTransform(Data data) throws TransformException {
					// An expression that selects nothing aborts with TransformException rather
					// than yielding a reference whose digest covers no data.
					if (!((DOMNodeSetData) data).iterator().hasNext()) {
						throw new TransformException("Empty XPath evaluation result.");
					}
					return data;
				}
			});
		}

		// transformata kanonizująca
		log.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");
		// Defaults to inclusive C14N without comments when unset; the enveloped and detached
		// builders read the same property but use other defaults or none.
		String canonicalizationAlgorithm = signProperties.getProperty("pl.pelritec.procertum.xades.reference"
				+ ".canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		// Appended after the XPath filter because transforms run in list order: filtering first,
		// then canonicalizing the selected nodes.
		transforms.add(xmlSignatureFactory
				.newTransform(canonicalizationAlgorithm, (TransformParameterSpec) null));
		// utworzenie URI
		String referenceURI = "#Object" + objectNumber + idSuffix;

		// tworzenie referencji
		javax.xml.crypto.dsig.DigestMethod digestMethod = xmlSignatureFactory.newDigestMethod(SignatureUtil
				.getDigestMethod(signProperties), null);
		// The URI built above must equal '#' plus the Id processDataSource gives the Object
		// element, 'Object' + objectNumber + idSuffix; e.g. objectNumber 2 and suffix '_abc' give
		// '#Object2_abc'.
		String referenceId = SignatureUtil.generateId("Reference" + number, idSuffix);
		log.debug("Tworzenie referencji id: {} uri: {} digestMethod: {}", new Object[] {referenceId, referenceURI,
				digestMethod.getAlgorithm()});
		// Type is null, so no Type attribute is written; the reference Id uses the separate
		// reference number, not objectNumber.
		return xmlSignatureFactory.newReference(referenceURI, digestMethod, transforms, null, referenceId);
	}

	/**
	 * Tworzy referencję typu ENVELOPING zawierającą dane typu binarnego.
	 * 
	 * @param idSuffix
	 *            Sufix wpisywany do wartości Id.
	 * @param objectNumber
	 *            Numer referencji, używany przy tworzeniu URI refrencji.
	 * @param number
	 *            Numer referencji, używany przy tworzeniu Id referencji.
	 * @return Utworzona referencja.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	private javax.xml.crypto.dsig.Reference createEnvelopingBinaryReference(String idSuffix, int objectNumber,
			int number) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		List<Transform> transforms = new ArrayList<Transform>();

		log.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");
		// The reference targets the Object element carrying the base64 text, so the digest covers
		// that element canonicalized with comments rather than the raw bytes; no canonicalization
		// property is consulted here.
		transforms.add(xmlSignatureFactory.newTransform(
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (TransformParameterSpec) null));

		String digestAlg = SignatureUtil.getDigestMethod(signProperties);

		// URI and Id follow the same patterns as for XML enveloping data, so objectNumber has to
		// match the Id processDataSource gives the Object.
		return xmlSignatureFactory.newReference("#Object" + objectNumber + idSuffix, xmlSignatureFactory
				.newDigestMethod(digestAlg, null), transforms, null, SignatureUtil.generateId("Reference" + number,
				idSuffix));

	}

	/**
	 * Tworzy referencję typu ENVELOPED dla danych XML.
	 * 
	 * @param signedElement
	 *            Wyrażenie XPATH wybierające obszar podpisywanych danych w
	 *            dokumencie podpisu. <code>signedElement</code> targetuje obszar
	 *            podpisywany w dokumencie przekazywanym do podpisania.
	 * @param idSuffix
	 *            String zawierający sufix dopisywany do wszystkich wartości Id.
	 * @param number
	 *            Numer referencji, używany przy tworzeniu Id referencji.
	 * @return Utworzona referencja.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * 
	 */
	private javax.xml.crypto.dsig.Reference createEnvelopedReference(String signedElement, String idSuffix, int number)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		log.debug("Tworzenie referencji dla podpisu typu: ENVELOPED");

		// Enhanced mode replaces the standard enveloped-signature transform with an XPath filter
		// and is the only mode in which signedElement narrows the signed content.
		boolean enhancedEnvelopedTransform = BooleanUtils.toBoolean(signProperties
				.getProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", "false"));

		// Opcjonalnie URI referencji wskazuje atrybut Id elementu głównego
		// podpisywanego dokumentu
		boolean envelopedTransformIdRequired = Boolean.valueOf(signProperties
				.getProperty("pl.pelritec.procertum.xades.envelopedReferenceRequiresId", "false"));
		String envelopedTransformId = null;
		// When Ids are required the root element needs a non-blank attribute named exactly 'Id'
		// ('ID' or 'id' are not found); the reference then points at it, e.g. Id 'doc1' gives URI
		// '#doc1'.
		if (envelopedTransformIdRequired) {
			NamedNodeMap nm = this.signatureDocument.getDocumentElement().getAttributes();
			Node namedItem = nm.getNamedItem("Id");
			if (namedItem != null) {
				envelopedTransformId = namedItem.getTextContent();
			}

			if (StringUtils.isBlank(envelopedTransformId)) {
				throw new IllegalArgumentException("Brak wymaganego atrybutu Id w podpisywanym dokumencie.");
			}
		}

		// envelopedTransformId is null or non-blank here, so the empty URI, which denotes the
		// whole document holding the signature, is used whenever Ids are not required.
		String referenceURI = StringUtils.isEmpty(envelopedTransformId) ? "" : '#' + envelopedTransformId;

		// Stays null in enhanced mode; only the standard branch marks the reference with the
		// enveloped-signature Type, which verifyCompabilityReferedData and
		// checkDataAndSignatureCompatibility accept along with untyped references.
		String referenceType = null;

		// transformata
		List<Transform> transforms = new ArrayList<Transform>();
		if (enhancedEnvelopedTransform) {
			// 'not(ancestor-or-self::ds:Signature)' drops every ds:Signature element and its
			// content from the node set, not only the signature being created, so signatures
			// already in the document stay outside the digest.
			transforms.add(xmlSignatureFactory.newTransform(Transform.XPATH, new XPathFilterParameterSpec(
					"not(ancestor-or-self::ds:Signature)")));
		} else {
			referenceType = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
			// The standard transform removes only the Signature element that contains it, so other
			// signatures already in the document are digested together with the data.
			transforms.add(xmlSignatureFactory.newTransform(
					Transform.ENVELOPED, (TransformParameterSpec) null));
		}

		// transformata kanonizująca
		log.debug("Pobieranie z parametrów algorytmu kanonizacji używanego w referencjach podpisujących dane XML.");
		String canonicalizationAlgorithm = signProperties.getProperty("pl.pelritec.procertum.xades.reference"
				+ ".canonicalizationMethod");
		// Unlike the other builders there is no default: without the property only the enveloped
		// step runs and the resulting node set is turned into octets by the canonicalization XML
		// Signature applies by default.
		if (null != canonicalizationAlgorithm) {
			Object[] params = {canonicalizationAlgorithm};
			log.debug("Algorytm kanonizacji: ", params);
			transforms.add(xmlSignatureFactory.newTransform(canonicalizationAlgorithm,
					(TransformParameterSpec) null));
		} else {
			log.debug("Nie podano algorytmu kanonizacji");
		}

		// The digest URI comes from signProperties through SignatureUtil.getDigestMethod, the same
		// source every builder in this class uses.
		String digestAlg = SignatureUtil.getDigestMethod(signProperties);

		// tworzenie referencji
		if (signedElement == null) {
			return xmlSignatureFactory.newReference(referenceURI, xmlSignatureFactory
					.newDigestMethod(digestAlg, null), transforms, referenceType, SignatureUtil.generateId(
					"Reference" + number, idSuffix));
		}
		else {
			// In standard mode signedElement is not used at all, so the whole document is signed;
			// only enhanced mode appends an XPath 2.0 intersect filter as the last transform.
			if (enhancedEnvelopedTransform) {
				List<XPathType> xPathTypes = new ArrayList<XPathType>();
				// Prefixes come from signatureDocument, which for enveloped signing is the data
				// document itself.
				xPathTypes.add(new XPathType(signedElement, XPathType.Filter.INTERSECT, DOMUtil
						.getNameSpaceMap(signatureDocument)));

				transforms.add(new WrappedTransform(xmlSignatureFactory.newTransform(
						Transform.XPATH2, new XPathFilter2ParameterSpec(xPathTypes))) {
					protected Data postTransform(Data data) throws TransformException {
						// Same empty-selection guard as for enveloping data.
						if (!((DOMNodeSetData) data).iterator().hasNext()) {
							throw new TransformException("Empty XPath evaluation result.");
						}
						return data;
					}
				});
			}

			return xmlSignatureFactory.newReference(referenceURI, xmlSignatureFactory.newDigestMethod(digestAlg,
					null), transforms, referenceType, SignatureUtil.generateId("Reference" + number, idSuffix));
		}
	}

	/**
	 * Tworzy referencję typu DETACHED.
	 * 
	 * @param fileName
	 *            Nazwa podpisywanego pliku.
	 * @param elementToSign
	 *            Nazwa elementu (ścieżka XPath) do podpisania.
	 * @param idSuffix
	 *            Sufix wpisywany do wartości Id tworzonych elementów XML.
	 * @param number
	 *            Numer referencji, używany przy tworzeniu Id trerencji.
	 * @param documentToSign
	 *            Dokument XML - źródło do podpisu. Wymagany tylko przy
	 *            podpisywaniu części XML wskazywanej przez
	 *            <code>elementToSign</code>.
	 * @return Utworzona referencja.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * 
	 */
	private javax.xml.crypto.dsig.Reference createDetachedReference(String fileName, String elementToSign,
			String idSuffix, int number, Document documentToSign) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		// An XPath needs a parsed document to resolve its prefixes, so elementToSign without
		// documentToSign is rejected before anything is built.
		if (elementToSign != null && documentToSign == null) {
			throw new IllegalArgumentException("If elementToSign is not null documentToSign must not be null");
		}

		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		String digestAlg = SignatureUtil.getDigestMethod(signProperties);
		List<Transform> transforms = new ArrayList<Transform>();

		// podpis całego dokumentu XML
		if (elementToSign == null) {
			log.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis całego pliku XML");

			// transformata kanonizująca
			log.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");
			// Whole-file signing uses only canonicalization, defaulting to C14N without comments;
			// fileName becomes the reference URI and is resolved during signing, for example
			// through the dereferencer entry processDataSource registers.
			String canonicalizationAlgorithm = signProperties.getProperty("pl.pelritec.procertum.xades.reference"
					+ ".canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
			transforms.add(xmlSignatureFactory.newTransform(canonicalizationAlgorithm,
					(TransformParameterSpec) null));

			return xmlSignatureFactory.newReference(fileName, xmlSignatureFactory.newDigestMethod(digestAlg, null),
					transforms, null, SignatureUtil.generateId("Reference" + number, idSuffix));
		}

		log.debug(
				"Tworzenie referencji dla podpisu typu: DETACHED. Podpis elementów dokumentu XML określonych wyrażeniem XPath: {}",
				new Object[] {elementToSign});
		// utworzenie transformaty XPath2
		List<XPathType> xPathTypes = new ArrayList<XPathType>();
		// Prefixes come from the separately parsed data document, since detached data is not part
		// of signatureDocument.
		xPathTypes.add(new XPathType(elementToSign, XPathType.Filter.INTERSECT,
				DOMUtil.getNameSpaceMap(documentToSign)));
		transforms.add(new WrappedTransform(xmlSignatureFactory.newTransform(
				Transform.XPATH2, new XPathFilter2ParameterSpec(xPathTypes))) {
			protected Data postTransform(Data data) throws TransformException {
				if (!((DOMNodeSetData) data).iterator().hasNext()) {
					throw new TransformException("Empty XPath evaluation result.");
				}
				return data;
			}
		});

		log.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");
		// With an XPath filter the default switches to C14N with comments, unlike the whole-file
		// case above.
		String canonicalizationAlgorithm = signProperties.getProperty("pl.pelritec.procertum.xades.reference."
				+ "canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
		transforms.add(xmlSignatureFactory
				.newTransform(canonicalizationAlgorithm, (TransformParameterSpec) null));
		return xmlSignatureFactory.newReference(fileName, xmlSignatureFactory.newDigestMethod(digestAlg, null),
				transforms, null, SignatureUtil.generateId("Reference" + number, idSuffix));
	}

	/**
	 * Tworzy referencję typu DETACHED dla plików zawierających dane typu
	 * binarnego.
	 * 
	 * @param referenceDataSource
	 *            Źródło danych referencji.
	 * @param fileName
	 *            Nazwa pliku zawierającego dane referencji.
	 * @param idSuffix
	 *            String zawierający sufix dopisywany do wszystkich wartości ID
	 *            tworzonych elementów.
	 * @param number
	 *            Numer referencji, używany przy tworzeniu Id trerencji.
	 * @return Referencja.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 */
	private javax.xml.crypto.dsig.Reference createDetachedBinaryReference(ReferenceDataSource referenceDataSource,
			String fileName, String idSuffix, int number) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, IOException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		log.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis pliku z danymi binarnymi");

		String digestAlgURI = SignatureUtil.getDigestMethod(signProperties);

		// When true, the data source supplies an already computed digest instead of the document.
		boolean documentIsHash = BooleanUtils.toBoolean(signProperties
				.getProperty("pl.pelritec.procertum.xades.signedDocumentIsHash", "false"));

		if (documentIsHash) {
			log.debug("Referencja utworzona na podstawie skrótu");
			// The bytes read from the source become the reference's DigestValue directly, so no
			// transforms or dereferencing are involved; they must be a digest made with
			// digestAlgURI or the reference will not verify.
			return xmlSignatureFactory.newReference(fileName, xmlSignatureFactory.newDigestMethod(digestAlgURI,
					null), null, null, SignatureUtil.generateId("Reference" + number, idSuffix), IOUtils
					.toByteArray(referenceDataSource.getInputStream()));
		} else {
			log.debug("Referencja utworzona na podstawie dokumentu");
			// Without transforms the dereferenced octets are digested as they are when the
			// signature is signed.
			return xmlSignatureFactory.newReference(fileName, xmlSignatureFactory.newDigestMethod(digestAlgURI,
					null), null, null, SignatureUtil.generateId("Reference" + number, idSuffix));
		}
	}

	/**
	 * Tworzy referencję typu COUNTERSIGNATURE.
	 * 
	 * @param signature
	 *            Podpis, do którego dołączana jest kontrasygnata.
	 * @param idSuffix
	 *            Sufix wpisywany do wartości Id tworzonych elementów XML.
	 * @param number
	 *            Numer referencji, używany przy tworzeniu Id referencji.
	 * @return Utworzona referencja.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	private javax.xml.crypto.dsig.Reference createCountersignatureReference(XAdESSignature signature,
			String idSuffix, int number) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		log.debug("Tworzenie referencji dla kontrasygnaty");

		String digestAlg = SignatureUtil.getDigestMethod(signProperties);

		// Points at the SignatureValue element of the countersigned signature by its Id, so that
		// Id must exist (counterSignSignature checks it first); the Type marks the reference as a
		// XAdES countersignature reference.
		return xmlSignatureFactory.newReference("#" + signature.getSignatureValue().getId(), xmlSignatureFactory
				.newDigestMethod(digestAlg, null), null, "http://uri.etsi.org/01903#CountersignedSignature", SignatureUtil
				.generateId("Reference" + number, idSuffix));
	}

	/**
	 * Tworzy listę referencji do podpisania. Iteruje przez wszystkie referencje
	 * w podpisie i na ich podstawie tworzy nowe referencje.
	 * 
	 * @param signature
	 *            Podpis.
	 * @param idSuffix
	 *            Sufix wpisywany do wartości Id elementów XML.
	 * @param number
	 *            Numer referencji, używany przy tworzeniu Id referencji.
	 * @param nameSpaceMap
	 *            Mapa przestrzeni nazw.
	 * @param referenceMap
	 *            Mapa referencji.
	 * @param dataSources
	 *            Tablica z danymi referencji.
	 * @return Lista utworzonych referencji.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	private List<javax.xml.crypto.dsig.Reference> createEquivalentSignatureReferences(XAdESSignature signature,
			String idSuffix, int number, Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap,
			Map<String, String> referenceMap, ReferenceDataSource... dataSources)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		List<javax.xml.crypto.dsig.Reference> result = new ArrayList<javax.xml.crypto.dsig.Reference>();

		log.debug("Tworzenie referencji podpisu równoważnego - kopiowanie referencji z istniejącego podpisu");

		// References come from the given signature's SignedInfo in document order, so the new
		// signature lists them in the same order.
		List<javax.xml.crypto.dsig.Reference> signatureReferences = signature.getSignedInfo().getReferences();
		Map<String, String> documentSpaceMap = DOMUtil.getNameSpaceMap(signatureDocument);

		for (int i = 0; i < signatureReferences.size(); ++i) {
			javax.xml.crypto.dsig.Reference reference = signatureReferences.get(i);
			// Every reference except the one to SignedProperties is copied, since buildSignature
			// creates fresh qualifying properties for the new signature.
			if ((reference.getType() == null)
					|| !reference.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
				log.debug("Kopiowanie referencji Id: " + reference.getId() + " URI:" + reference.getURI());
				// Prefixes collected from parsed detached data are merged with the signature
				// document's prefixes, the document's prefix winning on a clash because putAll
				// runs last; the map held in nameSpaceMap is changed in place.
				Map<String, String> referenceNameSpaceMap = nameSpaceMap.get(reference);
				if (null == referenceNameSpaceMap) {
					referenceNameSpaceMap = documentSpaceMap;
				} else {
					referenceNameSpaceMap.putAll(documentSpaceMap);
				}

				List<Transform> transforms = null;
				if (reference.getTransforms() != null) {
					transforms = new ArrayList<Transform>();
					for (Object transform2 : reference.getTransforms()) {
						// Each transform is cloned with that prefix map so XPath expressions in it
						// stay resolvable in the new reference.
						transforms.add(SignatureUtil.cloneTransform((Transform) transform2, referenceNameSpaceMap));
					}
				}
				// number++ after use gives consecutive Ids from the passed start, e.g. start 1 and
				// references [data, SignedProperties, data] give Reference1 and Reference2 with
				// idSuffix; the skipped reference consumes no number.
				String newreferenceId = SignatureUtil.generateId("Reference" + number++, idSuffix);

				// The digest algorithm comes from the current signProperties, not from the copied
				// reference, so digests are recomputed and may use a different algorithm.
				String digestAlg = SignatureUtil.getDigestMethod(signProperties);
				result.add(xmlSignatureFactory.newReference(reference.getURI(), xmlSignatureFactory
						.newDigestMethod(digestAlg, null), transforms, reference.getType(), newreferenceId));
				// Maps old Id to new Id; addSign passes this map to cloneDataObjectFormat so
				// copied DataObjectFormats point at the new references.
				referenceMap.put(reference.getId(), newreferenceId);
			}
		}
		return result;
	}

	/**
	 * <p>
	 * Provides relations between data and references from signature that is
	 * added to document.
	 * <p>
	 * 
	 * @param signature
	 *            Base signature.
	 * @param nameSpaceMap
	 *            Set of namespace prefixes.
	 * @param dataSourceMap
	 *            Map of data sources.
	 * @return SignURIDereferencer object.
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private URIDereferencer createAddSignDereferencer(XAdESSignature signature,
			Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap,
			Map<String, ReferenceDataSource> dataSourceMap) throws IOException, SAXException,
			ParserConfigurationException {
		SignURIDereferencer result = new SignURIDereferencer();

		log.debug("Pobieranie z podpisu referencji do danych podpisanych typu DETACHED");
		// Only the references SignatureUtil.getDetachedDataReferences returns are matched to
		// sources here.
		List<javax.xml.crypto.dsig.Reference> references = SignatureUtil.getDetachedDataReferences(signature);
		log.debug("Pobrano {} referencji", new Object[] {references.size()});
		log.debug("Analiza wszystkich referencji w celu połączenia ich z przekazanymi żródłami danych.");
		for (javax.xml.crypto.dsig.Reference reference : references) {
			log.debug("Pobieranie z mapy źródła danych dla referencji: {}", new Object[] {reference.getId()});
			// Sources are looked up by reference Id; the empty-key fallback applies only with
			// exactly one reference and one source, matching getDataSourceMap, which stores a lone
			// source without Id under ''. E.g. two detached references and one source without Id
			// fail here.
			ReferenceDataSource dataSource = dataSourceMap.get(reference.getId());
			if (null == dataSource) {
				if (references.size() != 1 || dataSourceMap.size() != 1) {
					log.error("Nie znaleziono źródła danych dla referencji: {}", new Object[] {reference.getId()});
					throw new IllegalArgumentException("There is no datasource for DETACHED reference with Id "
							+ reference.getId());
				}

				log.debug("Nie znaleziono źródła danych dla referencji, ale jest tylko jedna referencja i jedno źródło danych.");
				log.debug("Szukamy w mapie źródła danych z pustym kluczem");
				dataSource = dataSourceMap.get("");
				if (null == dataSource) {
					log.error("Nie znaleziono źródła danych dla referencji: {}", new Object[] {reference.getId()});
					throw new IllegalArgumentException("There is no datasource for DETACHED reference with Id "
							+ reference.getId());
				}
			}
			log.debug("Pobrano z mapy źródło danych dla referencji: ", new Object[] {reference.getId()});
			if (SignatureUtil.hasXPath2Transform(reference)) {
				log.debug("Referencja zawiera transformatę XPath2");
				log.debug("Parsowanie przekazanego w źródle danych dokumentu XML");
				// Data behind a reference with an XPath 2.0 transform is parsed only to collect
				// its namespace declarations, needed later when verifying and cloning that
				// reference; the tree is discarded. verifyDataSources calls getInputStream on the
				// same source again, so each call must deliver the data from the start.
				Document document = DOMUtils.parse(dataSource.getInputStream());
				log.debug("Dodanie mapy przestrzeni nazw pobranej ze sparsowanego dokumentu XML");
				nameSpaceMap.put(reference, DOMUtil.getNameSpaceMap(document));
				document = null;
			}
			// Registers the reference URI with this source so signing the new signature reads the
			// detached data from it.
			result.addDereference(reference.getURI(), dataSource);
		}
		return result;
	}

	/**
	 * Provides relations between data and references from signature that is
	 * added to document.
	 * 
	 * @param signature
	 *            Base signature.
	 * @param nameSpaceMap
	 *            Set of namespace prefixes.
	 * @param dataSources
	 *            Array of data sources.
	 * @return SignURIDereferencer object.
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private URIDereferencer createAddSignDereferencer(XAdESSignature signature,
			Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap,
			ReferenceDataSource... dataSources) throws IOException, SAXException, ParserConfigurationException {

		SignURIDereferencer result = new SignURIDereferencer();
		// Counts sources taking part in positional matching; a null source still takes a position,
		// so it shifts later sources to later references.
		int detachedDataSource = 0;

		List<javax.xml.crypto.dsig.Reference> references = signature.getSignedInfo().getReferences();
		for (ReferenceDataSource dataSource : dataSources) {

			if (null == dataSource) {
				detachedDataSource++;
				continue;
			}

			// Sources without URI are matched by Id or, when their Id is exactly '', by position;
			// sources with a URI are handled after this block.
			if (null == dataSource.getReferenceURI()) {
				// A null Id matches no reference because equals(null) is false, so such a source
				// ends up registered nowhere.
				if ((null == dataSource.getReferenceID()) || (!dataSource.getReferenceID().equals(""))) {
					for (javax.xml.crypto.dsig.Reference reference : references) {
						if (!reference.getId().equals(dataSource.getReferenceID())) {
							continue;
						}

						if (SignatureUtil.hasXPath2Transform(reference)) {
							Document document = DOMUtils.parse(dataSource.getInputStream());
							Map<String, String> referenceNameSpaceMap = DOMUtil.getNameSpaceMap(document);
							// Same namespace collection as in the map-based dereferencer, keyed by
							// the matched reference.
							nameSpaceMap.put(reference, referenceNameSpaceMap);
							document = null;
						}
						// The Id-matched source is registered under that reference's URI, and the
						// loop stops at the first match.
						result.addDereference(reference.getURI(), dataSource);
						break;
					}
					continue;
				}

				// Positional matching: the n-th source with Id '' (null sources counted) gets the
				// n-th reference whose URI is neither '' nor a '#' fragment. E.g. with references
				// ['', 'a.xml', '#Obj', 'b.xml'], sources [S1, S2] map to a.xml and b.xml, while
				// [null, S1] maps S1 to b.xml.
				detachedDataSource++;

				int detachedReference = 0;
				for (javax.xml.crypto.dsig.Reference reference : references) {
					if (reference.getURI().equals("")) {
						continue;
					}
					if (reference.getURI().startsWith("#")) {
						continue;
					}

					// The pre-increment counts only external references, so '' and '#' references
					// never advance the position.
					if (detachedDataSource != ++detachedReference) {
						continue;
					}

					if (SignatureUtil.hasXPath2Transform(reference)) {
						Document document = DOMUtils.parse(dataSource.getInputStream());
						Map<String, String> referenceNameSpaceMap = DOMUtil.getNameSpaceMap(document);
						nameSpaceMap.put(reference, referenceNameSpaceMap);
						document = null;
					}
					result.addDereference(reference.getURI(), dataSource);
					break;
				}
				continue;
			}

			// With a URI the source is registered under that URI even when no reference has it;
			// the reference lookup only serves to collect namespaces for XPath 2.0 transforms.
			javax.xml.crypto.dsig.Reference reference = SignatureUtil.findReferenceByURI(signature, dataSource
					.getReferenceURI());
			if ((null != reference) && SignatureUtil.hasXPath2Transform(reference)) {
				Document document = DOMUtils.parse(dataSource.getInputStream());
				Map<String, String> referenceNameSpaceMap = DOMUtil.getNameSpaceMap(document);
				nameSpaceMap.put(reference, referenceNameSpaceMap);
				document = null;
			}
			result.addDereference(dataSource.getReferenceURI(), dataSource);
		}
		return result;
	}

	/**
	 * Zwraca mapę zawierającą powiązania referencji z źródłami danych. Kluczem
	 * jest Id referencji, wartością - obiekt źródła danych.
	 * 
	 * @param signature
	 *            Podpis.
	 * @param dataSources
	 *            Tablica z danymi referencji.
	 * @return Mapa źródeł danych.
	 */
	private Map<String, ReferenceDataSource> getDataSourceMap(XAdESSignature signature,
			ReferenceDataSource... dataSources) {
		Map<String, ReferenceDataSource> result = new HashMap<String, ReferenceDataSource>();
		// Each source is keyed by its reference Id; the resulting map drives
		// createAddSignDereferencer and verifyDataSources in addSign.
		for (ReferenceDataSource dataSource : dataSources) {
			log.debug("Analiza źródła danych referenceId: {} referenceURI: {} ",
					new Object[] {dataSource.getReferenceID(), dataSource.getReferenceURI()});
			String referenceId = dataSource.getReferenceID();
			// A source without Id is allowed only when it is the sole one, and is stored under the
			// empty key, the fallback that createAddSignDereferencer and verifyDataSources look
			// up.
			if (StringUtils.isEmpty(referenceId)) {
				if (dataSources.length != 1) {
					log.error("Identyfikator referencji w źródle danych jest pusty a ilość źródeł jest >1");
					throw new IllegalArgumentException("Reference Id must not be null in two or more datasources");
				} else {
					log.debug("Identyfikator referencji w źródle danych jest pusty i przekazano tylko jedno źródło danych");
					log.debug("Dodajemy źródło danych do mapy z pustym kluczem");
					result.put("", dataSource);
				}
			} else {
				// Duplicate Ids are rejected, e.g. two sources both naming Reference1.
				if (null != result.get(referenceId)) {
					log.error("Inne źródło danych posiada ten sam identyfikator referencji");
					throw new IllegalArgumentException("Reference Id must not be equal in two or more datasources");
				}
				// The Id must name a data reference of the signature, so a wrong Id fails here
				// rather than later during matching.
				if (null == SignatureUtil.getDataReference(signature, referenceId)) {
					log.error("Nie istnieje w podpisie referencja o identyfikatorze określonym w źródle danych");
					throw new IllegalArgumentException("There is no Reference with Id " + referenceId
							+ " in XAdES signature");
				}

				log.debug("Dodanie źródła danych do mapy");
				result.put(referenceId, dataSource);
			}
		}
		return result;
	}

	/**
	 * Sprawdza poprawność przekazanych do podpisywania źródeł danych
	 * 
	 * @param signature
	 *            Podpis
	 * @param dataSourceMap
	 *            Mapa źródeł danych
	 * @param nameSpaceMap
	 *            Mapa przestraeni nazw
	 * @throws DOMException
	 * @throws IOException
	 * @throws UniXAdESException
	 * @throws PKIException
	 */
	private void verifyDataSources(Document signatureDocument, XAdESSignature signature,
			Map<String, ReferenceDataSource> dataSourceMap,
			Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap) throws DOMException,
			IOException, UniXAdESException, PKIException {
		log.debug("Pobieranie referencji do podpisanych danych z podpisu");
		// Every data reference of the existing signature is checked, so a reference without a
		// matching source fails unless it is ENVELOPED.
		List<javax.xml.crypto.dsig.Reference> references = SignatureUtil.getDataReferences(signature);

		for (javax.xml.crypto.dsig.Reference reference : references) {
			log.debug("Analiza referencji Id: {}, URI: {}", new Object[] {reference.getId(), reference.getURI()});

			log.debug("Pobieranie z mapy źródeł danych źródła przekazanego dla analizowanej referencji");
			ReferenceDataSource dataSource = dataSourceMap.get(reference.getId());

			// Lookup order: Id, then the first source whose URI equals the reference URI, then the
			// empty-key source when there is exactly one reference and one source.
			if (dataSource == null) {
				Collection<ReferenceDataSource> values = dataSourceMap.values();
				for (ReferenceDataSource referenceDataSource : values) {
					if ((reference.getURI()) != null && (reference.getURI()).equals(referenceDataSource.getReferenceURI())) {
						dataSource = referenceDataSource;
						break;
					}
				}
			}

			if (null == dataSource) {
				log.debug("Nie przekazano źródła danych o Id/URI referencji równym Id/URI analizowanej referencji");
				// E.g. one reference and one source stored under '' are paired even though neither
				// Id nor URI match.
				if (references.size() == 1 && dataSourceMap.size() == 1) {
					log.debug("Istnieje tylko jedna referencja i przekazano tylko jedno źródło danych");
					log.debug("Pobieranie źródła danych z nieokreślonym identyfikatorem referencji");
					dataSource = dataSourceMap.get("");
					if (null == dataSource) {
						log.debug("Nie przekazano źródła danych z nieokreślonym identyfikatorem referencji");
					} else {
						log.debug("Przekazano źródło danych z nieokreślonym identyfikatorem referencji");
					}
				}
			} else {
				log.debug("Przekazano źródło danych o identyfikatorze referencji równym identyfikatorowi analizowanej referencji");
			}
			log.debug("Sprawdzanie typu analizowanej referencji");
			// The type is decided against signatureDocument and selects the check below.
			SignatureUtil.ReferenceType referenceType = SignatureUtil.getReferenceType(reference, signatureDocument);
			log.debug("Referencja jest typu: {}", new Object[] {referenceType.name()});

			if (referenceType == SignatureUtil.ReferenceType.ENVELOPED) {
				// ENVELOPED data lives in signatureDocument itself, so a supplied source is an
				// error instead of something to compare.
				if (null == dataSource) {
					log.debug("Referencję ENVELOPED uznajemy za poprawną (dane są zawarte w dokumencie podpisu)");
				} else {
					log.error("Przekazano dane dla referencji ENVELOPED");
					throw new IllegalArgumentException("Datasource must not be specified for ENVELOPED reference.");
				}
			} else {
				// Every non-ENVELOPED reference needs a source; a missing one is an
				// IllegalArgumentException, not a data mismatch.
				if (null == dataSource) {
					log.error("Nie przekazano źródła danych dla analizowanej referencji.");
					throw new IllegalArgumentException("There is no datasource for reference Id: "
							+ reference.getId());
				}

				log.debug("Przekazano źródło danych dla analizowanej referencji");
				switch (referenceType) {
					// UNKNOWN reference types cannot be compared, so any source given for one is
					// reported as incompatible.
					case UNKNOWN :
						throw new UniXAdESException(
								PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
								reference.getId());
					// For embedded binary data the Object content is extracted and compared byte
					// for byte with the source, without any digest.
					case BINARY_ENVELOPING :
						log.debug("Pobieranie podpisanych danych z podpisu");
						ByteArrayOutputStream content = new ByteArrayOutputStream();
						SignatureUtil.getSignatureReferenceContent(signatureDocument, signature, reference.getId(),
								content);
						log.debug("Porównywanie pobranych danych z danymi w źródle danych");
						if (!IOUtils.contentEquals(dataSource.getInputStream(), new ByteArrayInputStream(content
								.toByteArray()))) {
							log.error("Dane pobrane z podpisu są inne niż dane w źródle danych");
							throw new UniXAdESException(
									PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
									reference.getId());
						}
						log.debug("Dane pobrane z podpisu są takie same jak dane w źródle danych");
						break;
					default :
						log.debug("Weryfikacja zgodności danych podpisanych analizowaną referencją z danymi w źródle danych");
						// Other types are compared by digest; the prefix map collected by
						// createAddSignDereferencer is passed and may be null.
						if (!verifyReferenceWithData(reference, signatureDocument, dataSource.getInputStream(),
								nameSpaceMap.get(reference))) {
							log.error("Dane podpisane referencją są inne niż dane w źródle danych");
							throw new UniXAdESException(
									PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
									reference.getId());
						}
						log.debug("Dane podpisane referencją są takie same jak dane w źródle danych");
						break;
				}
			}
		}
		log.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi zakończona");
	}

	/**
	 * Dodaje do podpisu referencje, element Object i elementy dataObjectFormat
	 * dla pojedynczego źródła danych.
	 * 
	 * @param dataSource
	 *            Źródło danych podpisywanych.
	 * @param dataSourceNumber
	 *            Numer źródła danych
	 * @param idSuffix
	 *            String zawierający sufix dopisywany do wszystkich wartości ID
	 *            tworzonych elementów.
	 * @param references
	 *            Lista referencji.
	 * @param xmlObjects
	 *            Lista obiektów XML.
	 * @param dataObjectFormats
	 *            Lista obiektów formatu danych.
	 * @param parsedDataDocuments
	 *            Mapa sparsowanych dokumentów źródeł danych.
	 * @param dereferencer
	 *            Dereferencer.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws EncoderException
	 * @throws DecoderException
	 * @throws TransformException
	 */
	private void processDataSource(ReferenceDataSource dataSource, int dataSourceNumber, String idSuffix,
			List<javax.xml.crypto.dsig.Reference> references, List<XMLObject> xmlObjects,
			List<DataObjectFormat> dataObjectFormats, Map<ReferenceDataSource, Document> parsedDataDocuments,
			SignURIDereferencer dereferencer) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			XPathExpressionException, IOException, SAXException, ParserConfigurationException, EncoderException,
			TransformException, DecoderException {

		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		String elementsToSign = dataSource.getElementsToSign();
		boolean binary = dataSource.isBinary();
		javax.xml.crypto.dsig.Reference reference = null;
		// Read under the key pl.pelritec.xades.addDataObjectFormat, without the procertum segment
		// the other keys carry; default true.
		boolean addDataObjectFormat = BooleanUtils.toBoolean(signProperties.getProperty(
				"pl.pelritec.xades.addDataObjectFormat", "true"));

		String fileName = null;
		String dataObjectFormatDescription = null;
		String mimeType;
		ObjectIdentifier dofId = null;

		// Fallback MIME type from the binary flag; a file name found below replaces it with a type
		// looked up from the name.
		if (binary) {
			mimeType = "application/octet-stream";
		} else {
			mimeType = "text/xml";
		}

		if (dataSource instanceof URLReferenceDataSource) {
			// Only the last path segment is kept, e.g. a name ending in 'dir/report.pdf' gives
			// 'report.pdf'.
			String name = ((URLReferenceDataSource) dataSource).getName();
			fileName = new File(name).getName();
			mimeType = MimetypesFileTypeMap.getContentType(fileName);
		} else if (dataSource instanceof FileReferenceDataSource) {
			fileName = ((FileReferenceDataSource) dataSource).getName();
			mimeType = MimetypesFileTypeMap.getContentType(fileName);
		} else {
			String referenceURI = dataSource.getReferenceURI();
			// The URI counts as a file name only when non-blank, not a '#' fragment and containing
			// a dot; e.g. 'report%20v2.xml' is URL-decoded to 'report v2.xml' for the description,
			// while the MIME type is looked up from the still encoded URI.
			if (null != referenceURI && !referenceURI.trim().equals("") && !referenceURI.trim().startsWith("#")
					&& referenceURI.indexOf('.') != -1) {
				URLCodec decoder = new URLCodec("UTF-8");
				fileName = decoder.decode(referenceURI);
				mimeType = MimetypesFileTypeMap.getContentType(referenceURI);
			}
		}

		// Without a file name the description and identifier stay null when passed to
		// createDataObjectFormat.
		if (null != fileName) {
			boolean addSignedFileDataObjectFormat = BooleanUtils.toBoolean(signProperties.getProperty(
					"pl.pelritec.xades.addSignedFileDataObjectFormat", "true"));
			if (addSignedFileDataObjectFormat == true) {
				// The description combines file name and MIME type through
				// MIMEUtils.createMimeContentDescription.
				dataObjectFormatDescription = MIMEUtils.createMimeContentDescription(fileName, mimeType, "");

				List<String> docRefs = new ArrayList<String>();
				docRefs.add("http://www.certum.pl/OIDAsURI/signedFile.pdf");
				String description = "Opis formatu dokumentu oraz jego pełna nazwa";
				String oidAsURI = "http://www.certum.pl/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1";
				// addSign copies only DataObjectFormats whose identifier URI equals this exact
				// string, so the two literals have to stay identical.
				dofId = SignatureUtil.getQualifyingPropertiesFactory().newObjectIdentifier(oidAsURI,
						Identifier.Qualifier.OID_AS_URI, description, docRefs);
			}
		}

		// Reference numbers are references.size() + 1, so Ids count from 1 in processing order
		// across all sources, whatever their type.
		switch (dataSource.getSignatureType()) {
			case ENVELOPED :
				reference = createEnvelopedReference(elementsToSign, idSuffix, references.size() + 1);
				references.add(reference);
				// The DataObjectFormat points at the new reference by '#' plus its Id, as for
				// every other type.
				if (addDataObjectFormat) {
					dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectFormatDescription, mimeType,
							"#" + reference.getId(), dofId));
				}
				break;

			case ENVELOPING :
				// Object numbers count only Object elements, independently of reference numbers;
				// e.g. sources [DETACHED, ENVELOPING] give Reference2 pointing at Object1.
				int objectNumber = xmlObjects.size() + 1;
				if (binary) {
					reference = createEnvelopingBinaryReference(idSuffix, objectNumber, references.size() + 1);
					references.add(reference);
					// The whole stream is read and base64-encoded into one text node of an Object
					// whose Encoding is base64 and whose Id matches the reference URI; getContent
					// and getContents decode it by that Encoding.
					xmlObjects.add(xmlSignatureFactory.newXMLObject(Collections.nCopies(1, new DOMStructure(this.signatureDocument
							.createTextNode(Base64.encode(dataSource.getInputStream())))), "Object" + objectNumber
							+ idSuffix, null, "http://www.w3.org/2000/09/xmldsig#base64"));
					if (addDataObjectFormat) {
						dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectFormatDescription, mimeType,
								"#" + reference.getId(), dofId));
					}
				} else {
					// A document already parsed for this source is reused, otherwise the stream is
					// parsed here.
					Document documentToSign = parsedDataDocuments.get(dataSource);
					if (null == documentToSign) {
						documentToSign = DOMUtils.parse(dataSource.getInputStream());
					}
					reference = createEnvelopingReference(documentToSign, elementsToSign, idSuffix, objectNumber,
							references.size() + 1);
					references.add(reference);

					List<DOMStructure> nodes = new ArrayList<DOMStructure>();
					// Every child of the parsed document, including top-level comments or
					// processing instructions, becomes content of the Object.
					NodeList nodeList = documentToSign.getChildNodes();
					for (int i = 0; i < nodeList.getLength(); i++) {
						nodes.add(new DOMStructure(nodeList.item(i)));
					}

					// The Object Id 'Object' + objectNumber + idSuffix is the target of the '#'
					// URI built by createEnvelopingReference.
					xmlObjects.add(xmlSignatureFactory.newXMLObject(nodes, "Object" + objectNumber + idSuffix,
							"text/xml", null));
					if (addDataObjectFormat) {
						dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectFormatDescription, mimeType,
								"#" + reference.getId(), dofId));
					}
				}
				break;

			case DETACHED :
				// The generic URI 'DetachedReference' is made unique with the source's position
				// among all sources, e.g. the third source gives 'DetachedReference_3'; any other
				// URI is used as given.
				String referenceURI = dataSource.getReferenceURI().equals("DetachedReference") ? (dataSource.getReferenceURI()
						+ "_" + dataSourceNumber)
						: dataSource.getReferenceURI();
				if (binary) {
					// Binary detached data gets a reference without transforms, possibly carrying
					// a precomputed digest.
					reference = createDetachedBinaryReference(dataSource, referenceURI, idSuffix,
							references.size() + 1);
					references.add(reference);
				} else {
					// Whole-file XML needs no parsed document, only the URI; an XPath selection
					// needs one for its prefixes.
					if (null == elementsToSign) {
						reference = createDetachedReference(referenceURI, elementsToSign, idSuffix,
								references.size() + 1, null);
					} else {
						Document documentToSign = parsedDataDocuments.get(dataSource);
						if (null == documentToSign) {
							documentToSign = DOMUtils.parse(dataSource.getInputStream());
						}
						reference = createDetachedReference(referenceURI, elementsToSign, idSuffix,
								references.size() + 1, documentToSign);
					}
					references.add(reference);
				}
				if (addDataObjectFormat) {
					dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectFormatDescription, mimeType,
							"#" + reference.getId(), dofId));
				}
				// The final URI is registered so signing resolves this detached reference to the
				// source's data.
				dereferencer.addDereference(referenceURI, dataSource);
				break;
		}

		String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration");
		if (StringUtils.isNotBlank(signerDeclaration)) {
			// One signer declaration is added per data source, bound to that source's reference.
			dataObjectFormats.add(SignatureUtil.createSignerDeclaration(signerDeclaration, reference));
		}

	}

	/**
	 * Weryfikacja zgodności danych podpisanych referencją z danymi w źródle
	 * danych.
	 * 
	 * @param reference
	 *            Referencja.
	 * @param signedData
	 *            Dane referencji.
	 * @return true = zgodne, false = niezgodne.
	 * @throws IOException
	 * @throws PKIException
	 */
	private boolean verifyReferenceWithData(javax.xml.crypto.dsig.Reference reference, Document signatureDocument,
			InputStream signedData, Map<String, String> referenceNameSpaceMap) throws IOException, PKIException {
		try {
			log.debug("Rozpoczęcie testowania zgodności danych i referencji id: " + reference.getId());
			HashMap<String, String> nameSpaceMap = new HashMap<String, String>();

			log.debug("Pobranie obiektu reprezentującego dane podpisane referencją, zbudowanego na podstawie przekazanych danych");
			// SignatureUtil.getReferencedData builds the covered data from signedData; a null
			// result is reported as a match without any digest check.
			Data data = SignatureUtil.getReferencedData(reference, signatureDocument, signedData, nameSpaceMap);
			if (null == data) {
				return true;
			}

			// Keys are prefixes and values namespace URIs, as the swapped arguments to
			// putNamespacePrefix(uri, prefix) below show; the reference's own prefixes are added
			// last and win on a clash.
			nameSpaceMap.putAll(DOMUtil.getNameSpaceMap(signatureDocument));
			if (null != referenceNameSpaceMap) {
				nameSpaceMap.putAll(referenceNameSpaceMap);
			}

			DOMExtensionContext cryptoContext = new DOMExtensionContext();
			// Reference caching is only switched on together with IAIK debug output.
			cryptoContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug_iaik);
			if (debug_iaik) {
				cryptoContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugOutputStream);
			}
			for (Map.Entry<String, String> entry : nameSpaceMap.entrySet()) {
				cryptoContext.putNamespacePrefix(entry.getValue(), entry.getKey());
			}

			log.debug("Pobranie listy transformat z referencji");
			@SuppressWarnings("unchecked")
			List<TransformService> transformServices = SignatureUtil.getTransformServices(reference, nameSpaceMap);
			// The reference's transforms are replayed in their original order on the rebuilt data.
			for (TransformService transformService : transformServices) {
				log.debug("Przetwarzanie danych - transformata: " + transformService.getAlgorithm());
				data = transformService.transform(data, cryptoContext);
			}

			OctetStreamData transformedData;
			// A node-set result is turned into octets with inclusive C14N without comments, the
			// conversion XML Signature applies to node sets before digesting; octet results are
			// digested as they are.
			if (data instanceof DOMNodeSetData) {
				transformedData = (OctetStreamData) TransformService.getInstance(
						"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM").transform(data, cryptoContext);
			} else {
				transformedData = (OctetStreamData) data;
			}

			// Digests with the reference's own algorithm and compares with its DigestValue; e.g. a
			// SHA-256 reference compares two 32-byte arrays, and any differing byte gives false.
			byte[] signedDataDigest = Digest.digest(transformedData.getOctetStream(), reference.getDigestMethod()
					.getAlgorithm());
			if (log.isDebugEnabled()) {
				log.debug("Obliczono skrót z przekazanych danych: " + Base64.encode(signedDataDigest));
				log.debug("Skrót z referencji: " + Base64.encode(reference.getDigestValue()));
			}
			return Arrays.equals(signedDataDigest, reference.getDigestValue());

		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

	}

	/**
	 * Sprawdza zgodność przekazanych danych z referencjami podpisu
	 * 
	 * @param dataSources
	 *            Tablica referencji
	 * @param signature
	 *            Podpis
	 * @return true weryfikacja zakończona powodzeniem, false weryfikacja
	 *         zakończona niepowodzeniem.
	 * @throws IOException
	 * @throws PKIException
	 */
	private boolean verifyCompabilityReferedData(Document signatureDocument, XAdESSignature signature,
			ReferenceDataSource... dataSources) throws IOException, PKIException {
		log.debug("Rozpoczęcie testowania zgodności danych i podpisu id: " + signature.getId());
		int referenceNo = 0;

		@SuppressWarnings("unchecked")
		List<javax.xml.crypto.dsig.Reference> references = SignatureUtil.getReferences(signature);
		for (javax.xml.crypto.dsig.Reference reference : references) {
			// Sources are matched to references by position, counting only references with no Type
			// or the enveloped-signature Type; once all sources are used the rest is not checked.
			// E.g. references [R1, R2 typed SignedProperties, R3] with two sources check source 0
			// against R1 and source 1 against R3.
			if (referenceNo >= dataSources.length) {
				log.debug("Przekazane żródła danych zostały przetworzone");
				return true;
			}

			log.debug("Rozpoczęcie testowania referencji id: " + reference.getId());
			if (reference.getType() != null
					&& !reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
				log.debug("Referencja jest typu: " + reference.getType() + " nie bedzie testowana");
				continue;
			}

			log.debug("Referencja nie ma określonego typu lub jest typu Enveloped");
			// No reference prefix map is passed here, so only the signature document's prefixes
			// are available.
			if (!verifyReferenceWithData(reference, signatureDocument, dataSources[referenceNo++].getInputStream(), null)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tworzy dokument z podpisami i danymi
	 * 
	 * @param signatureType
	 *            Typ podpisu, rodzaj dokumentu
	 * @param dataSource
	 *            Źródło danych podpisywanych
	 * @param binary
	 *            Czy podpisywane są dane binarne
	 * @param parsedDataDocuments
	 *            Mapa sparsowanych dokumentów źródeł danych
	 * @return Dokument podpisu
	 * @throws IOException
	 * @throws PKIException
	 */
	private Document createSignatureDocument(SignatureType signatureType, ReferenceDataSource dataSource,
			boolean binary, Map<ReferenceDataSource, Document> parsedDataDocuments) throws IOException,
			PKIException {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			Document result = null;
			// Namespace awareness is needed because signature elements are found by namespace URI
			// and local name, as addSign does for the root.
			documentBuilderFactory.setNamespaceAware(true);
			// wylaczenie encji zewnetrznych w parsowanych dokumentach
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws ParserConfigurationException for a feature the parser does not
			// support; that is wrapped as PKIException below.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			switch (signatureType) {
				case ENVELOPED :
					// For ENVELOPED the data document itself becomes signatureDocument, so the
					// signature is inserted into it.
					result = parsedDataDocuments.get(dataSource);
					if (null == result) {
						result = documentBuilderFactory.newDocumentBuilder().parse(dataSource.getInputStream());
					}
					break;
				case ENVELOPING :
				case DETACHED :
					// For ENVELOPING and DETACHED an empty document is created; signSignature then
					// builds its context on the document node, which has no root yet.
					result = documentBuilderFactory.newDocumentBuilder().newDocument();
					break;
			}
			return result;
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Buduje obiekt podpisu
	 * 
	 * @param idSuffix
	 *            String zawierający sufix dopisywany do wszystkich wartości ID
	 *            tworzonych elementów.
	 * @param isCounterSignature
	 *            Informacja czy jest to kontrasygnatura.
	 * @param certificationPath
	 *            Ścieżka certyfikacji.
	 * @param signaturePolicy
	 *            Polityka podpisu XML.
	 * @param references
	 *            Lista referencji.
	 * @param additiveXmlObjects
	 *            Dodatkowe obiekty XML umieszczane w podpisie.
	 * @param dataObjectFormats
	 *            Lista elementów DataObjectFormat.
	 * @return Obiekt XAdESSignature
	 * @throws PKIException
	 */
	private XAdESSignature buildSignature(String idSuffix, boolean isCounterSignature,
			CertificationPath certificationPath, XMLSignaturePolicy signaturePolicy,
			List<javax.xml.crypto.dsig.Reference> references, List<XMLObject> additiveXmlObjects,
			List<DataObjectFormat> dataObjectFormats) throws PKIException {
		try {
			log.debug("Budowanie podpisu");
			XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
			// The policy is wrapped once and shared by SignedInfo, KeyInfo and the qualifying
			// properties, so all three read the same policy data.
			PolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
			// Trimmed and upper-cased, so ' certificate ' becomes 'CERTIFICATE', the default.
			String certIdType = signProperties.getProperty("pl.pelritec.procertum.xades."
					+ "certificateIdentifierType", "CERTIFICATE").trim().toUpperCase();

			// References and the countersignature flag go into SignedInfo; KeyInfo below is built
			// from the certification path and the identifier type.
			SignedInfo signedInfo = SignatureUtil.createSignedInfo(signProperties, isCounterSignature, policyInfo,
					idSuffix, references);

			KeyInfo keyInfo = SignatureUtil.createKeyInfo(signProperties, policyInfo, idSuffix, certificationPath,
					certIdType);

			List<XMLObject> xmlObjects = new ArrayList<XMLObject>();
			// Qualifying properties are added only when the format is exactly 'XAdES' (case
			// matters, default XAdES); any other value gives a plain XML signature, and
			// dataObjectFormats are then not used.
			if (signProperties.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES").equals(
					"XAdES")) {
				xmlObjects.add(xmlSignatureFactory.newXMLObject(Collections.nCopies(1, SignatureUtil
						.createQualifyingProperties(signProperties, policyInfo, certificationPath,
								dataObjectFormats, idSuffix)), null, null, null));
			}
			// Dodawanie dodatkowych obiektów
			if (additiveXmlObjects != null) {
				// Extra Objects, such as enveloping data, follow the QualifyingProperties Object.
				xmlObjects.addAll(additiveXmlObjects);
			}

			// Both Ids carry idSuffix; the SignatureValue Id is what counterSignSignature later
			// requires and what countersignature references point at.
			XAdESSignature result = (XAdESSignature) xmlSignatureFactory.newXMLSignature(signedInfo, keyInfo,
					xmlObjects, SignatureUtil.generateId("Signature", idSuffix), SignatureUtil.generateId(
							"SignatureValue", idSuffix));

			return result;
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchMechanismException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

	}

	/**
	 * Kontrasygnuje przekazany obiekt podpisu
	 * 
	 * @param signature
	 *            Podpis.
	 * @param certificationPath
	 *            Ścieżka certyfikacji.
	 * @param key
	 *            Klucz prywatny.
	 * @param signaturePolicy
	 *            Polityka podpisu XML.
	 * @param qualified
	 *            Informacja czy podpis ma być kwalifikowany.
	 * @throws PKIException
	 */
	private void counterSignSignature(XAdESSignature signature, CertificationPath certificationPath, PrivateKey key,
			XMLSignaturePolicy signaturePolicy, boolean qualified) throws PKIException {
		String signatureValueId = signature.getSignatureValue().getId();
		// A countersignature reference addresses SignatureValue by Id, so a signature without that
		// Id is refused before anything changes.
		if (StringUtils.isBlank(signatureValueId)) {
			throw new IllegalArgumentException(
					"Can't add countersignature to signature without Id attribute in SignatureValue element");
		}

		try {
			log.debug("Kontrasygnowanie sygnatury od id: {}", signature.getId());
			QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
					"DOM", new XSecProvider());
			// A fresh suffix per countersignature keeps Ids distinct when counterSign processes
			// several signatures in one call.
			String idSuffix = generateIdSuffix();
			List<javax.xml.crypto.dsig.Reference> references = new ArrayList<javax.xml.crypto.dsig.Reference>();
			references.add(createCountersignatureReference(signature, idSuffix, 1));

			// Countersignatures carry one reference and no extra Objects or DataObjectFormats.
			XAdESSignature counterSignature = buildSignature(idSuffix, true, certificationPath, signaturePolicy,
					references, null, null);

			// The ds and xades prefixes set here are used both when appending the countersignature
			// and when signing it.
			DOMExtensionContext extensionContext = new DOMExtensionContext();
			extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
			// The countersignature is attached to the target signature first and then signed in
			// place, with the same extension context handed to signSignature so it builds a
			// countersign context.
			signature.appendCounterSignature(qualifyingPropertiesFactory.newCounterSignature(counterSignature),
					extensionContext);

			// No base URI and no dereferencer are needed, since the only reference is a
			// same-document fragment; validation uses the signer certificate's public key.
			signSignature(counterSignature, null, key, certificationPath.getTargetCertificate().getPublicKey(),
					signaturePolicy, null, extensionContext);

			// A time stamp is added only when the policy requires the time-stamp token as an
			// unsigned property, and only after signing and validation.
			if (new XAdESPolicyInfo(signaturePolicy).isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
				SignatureUtil.addTimeStamp(this.signatureDocument, counterSignature, idSuffix, signaturePolicy,
						qualified, this.signProperties);
			}

			log.debug("Kontrasygnowanie sygnatury Id: {} zakończone", signature.getId());

		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XMLSignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XPathExpressionException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Podpisuje przekazanym kluczem obiekt podpisu, a następnie dokonuje
	 * weryfikacji wygenerowanej sygnatury
	 * 
	 * @param signature
	 *            Podpis.
	 * @param baseURI
	 *            Bazowe URI.
	 * @param key
	 *            Klucz prywatny.
	 * @param validationKey
	 *            Klucz do walidacji.
	 * @param signaturePolicy
	 *            Polityka podpisu.
	 * @param dereferencer
	 *            Dereferencer.
	 * @throws UniXAdESVerifyException
	 * @throws PKIException
	 */
	private void signSignature(XAdESSignature signature, String baseURI, PrivateKey key, PublicKey validationKey,
			XMLSignaturePolicy signaturePolicy, URIDereferencer dereferencer, DOMExtensionContext extensionContext)
			throws UniXAdESVerifyException, PKIException {

		try {

			Element documentElement;
			DOMSignContext signContext;

			log.debug("Podpisywanie sygnatury Id: " + signature.getId());
			// A new empty document has no root, in which case the document node is used in both
			// node positions of the context; otherwise the root element is.
			documentElement = signatureDocument.getDocumentElement();

			// With a DOMExtensionContext a countersign context is created, otherwise a plain sign
			// context; countersigning passes one, the signing constructor and addSign pass null.
			if (null != extensionContext) {
				log.debug("Przekazano ExtensionContext, tworzymy przy jego pomocy CounterSignContext");
				if (null == documentElement) {
					signContext = CryptoContextUtil.createCounterSignContext(extensionContext, key,
							this.signatureDocument, this.signatureDocument);
				} else {
					signContext = CryptoContextUtil.createCounterSignContext(extensionContext, key, documentElement,
							documentElement);
				}
			} else {
				log.debug("Nie przekazano ExtensionContext, tworzymy nowy SignContext");
				if (null == documentElement) {
					signContext = CryptoContextUtil.createSignContext(key, this.signatureDocument,
							this.signatureDocument);
				} else {
					signContext = CryptoContextUtil.createSignContext(key, documentElement, documentElement);
				}
			}

			// Output prefixes: ds for XML Signature and xades for the XAdES 1.3.2 namespace.
			signContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			signContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
			// Relative reference URIs resolve against baseURI: '.' from the signing constructor, a
			// file URI from addSign, null for countersignatures.
			signContext.setBaseURI(baseURI);
			if (null != dereferencer) {
				signContext.setURIDereferencer(dereferencer);
			}
			// Reference caching is tied to the IAIK debug flag, as in verifyReferenceWithData.
			signContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug_iaik);
			if (debug_iaik) {
				signContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugOutputStream);
			}

			log.info("Generowanie sygnatury");
			// Signing writes the signature into signatureDocument.
			signature.sign(signContext);
			log.info("Generowanie sygnatury zakończone");

			log.debug("Walidacja wartości wygenerowanej sygnatury");

			log.debug("Szukanie w dokumencie podpisu elementu walidowanej sygnatury id: " + signature.getId());
			// The new signature is found again in the document by Id and unmarshalled anew, so the
			// check covers what was actually written to the DOM.
			SignatureUtil.WrappedSignatureElement signatureElement = SignatureUtil
					.getSignatureElement(signature.getId(), this.signatureDocument);

			DOMValidateContext validateContext = CryptoContextUtil.createValidateContext(validationKey,
					signatureElement.getElement(), signatureElement.getElement());
			validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");
			validateContext.setDefaultNamespacePrefix("");
			validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug_iaik);
			if (debug_iaik) {
				validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugOutputStream);
			}

			log.debug("Odtwarzanie walidowanej sygnatury ze znalezionego elementu");
			// unmarshalXMLSignature reads the Signature element given to the validate context.
			XAdESSignature signatureToVerify = (XAdESSignature) XMLSignatureFactory.getInstance("DOM",
					new XSecProvider()).unmarshalXMLSignature(validateContext);

			log.debug("Rozpoczęcie operacji walidowania wygenerowanej sygnatury");
			// Only SignatureValue is validated, against validationKey; reference digests are not
			// recomputed here, so a private key that does not match the certificate surfaces as
			// UniXAdESVerifyException.
			if (!signatureToVerify.getSignatureValue().validate(validateContext)) {
				log.debug("Walidacja wartości wygenerowanej sygnatury nie powiodła się");
				throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED,
						signatureToVerify.getId());
			}
			log.debug("Walidacja wartości wygenerowanej sygnatury wykonana");
			log.debug("Walidacja wartości wygenerowanej sygnatury zakończona");

		} catch (XMLSignatureException e) {
			// Signing and unmarshalling failures are logged and wrapped as PKIException.
			log.error("Błąd podczas generowania podpisu", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());

		} catch (MarshalException e) {
			log.error("Błąd podczas generowania podpisu", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Tworzy obiekt SignatureBuilder przeznaczony do tworzenia podpisu
	 * 
	 * @param certificationPath
	 *            Ścieżka certyfikacji.
	 * @param key
	 *            Klucz do podpisywania.
	 * @param signaturePolicy
	 *            Polityka podpisu.
	 * @param qualified
	 *            Informacja czy podpis ma być kwalifikowany.
	 * @param signProperties
	 *            Parametry podpisu.
	 * @param dataSources
	 *            Tablica referencji.
	 * @throws IOException
	 * @throws UniTSTException
	 * @throws PKIException
	 */
	public SignatureBuilder(CertificationPath certificationPath, PrivateKey key,
			XMLSignaturePolicy signaturePolicy, boolean qualified, SignProperties signProperties,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, PKIException {
		// Cache of parsed data documents handed to createSignatureDocument and processDataSource;
		// it starts empty.
		Map<ReferenceDataSource, Document> parsedDataDocuments = new HashMap<ReferenceDataSource, Document>();
		this.signProperties = signProperties;

		// One suffix for all Ids of this signature, its references and Objects.
		String idSuffix = generateIdSuffix();
		int primaryReferenceIndex = -1;

		// The primary source is the first ENVELOPED one, else the first source; e.g. types
		// [DETACHED, ENVELOPED, ENVELOPED] pick index 1. With no sources index 0 is used and the
		// array access throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < dataSources.length; ++i) {
			if (SignatureType.ENVELOPED == dataSources[i].getSignatureType()) {
				primaryReferenceIndex = i;
				break;
			}
		}
		if (primaryReferenceIndex == -1) {
			primaryReferenceIndex = 0;
		}
		// Tworzenie dokumentu podpisu na podstawie głównego źródła danych

		signatureDocument = createSignatureDocument(dataSources[primaryReferenceIndex].getSignatureType(),
				dataSources[primaryReferenceIndex], dataSources[primaryReferenceIndex].isBinary(),
				parsedDataDocuments);

		try {
			// These lists are filled by processDataSource in source order, and their sizes drive
			// reference and Object numbering.
			List<javax.xml.crypto.dsig.Reference> references = new ArrayList<javax.xml.crypto.dsig.Reference>();
			List<XMLObject> xmlObjects = new ArrayList<XMLObject>();
			List<DataObjectFormat> dataObjectFormats = new ArrayList<DataObjectFormat>();
			SignURIDereferencer dereferencer = null;

			dereferencer = new SignURIDereferencer();

			// Counts every source from 1 and feeds the 'DetachedReference_n' naming.
			int dataSourceNumber = 1;
			for (ReferenceDataSource dataSource : dataSources) {
				this.processDataSource(dataSource, dataSourceNumber, idSuffix, references, xmlObjects,
						dataObjectFormats, parsedDataDocuments, dereferencer);
				dataSourceNumber++;
			}

			XAdESSignature signature = buildSignature(idSuffix, false, certificationPath, signaturePolicy,
					references, xmlObjects, dataObjectFormats);

			// The base URI is '.', and the dereferencer supplies the data for detached references
			// registered in processDataSource.
			signSignature(signature, ".", key, certificationPath.getTargetCertificate().getPublicKey(),
					signaturePolicy, dereferencer, null);

			// Time stamping follows signing and its self-validation.
			if (new XAdESPolicyInfo(signaturePolicy).isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
				SignatureUtil.addTimeStamp(this.signatureDocument, signature, idSuffix, signaturePolicy, qualified,
						signProperties);
			}
		} catch (InvalidAlgorithmParameterException e) {
			// All checked failures of building and signing are wrapped as PKIException.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XPathExpressionException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (EncoderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (DecoderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Tworzy obiekt SignatureBuilder powiązany z istniejącym podpisem.
	 * 
	 * @param signature
	 *            Podpis.
	 */
	public SignatureBuilder(Document signature, SignProperties signProperties) {
		// The caller's Document is kept, not copied, so counterSign and addSign change that same
		// object.
		this.signProperties = signProperties;
		this.signatureDocument = signature;
	}

	/**
	 * Tworzy obiekt SignatureBuilder powiązany z istniejącym podpisem.
	 * 
	 * @param signature
	 *            Podpis.
	 * @throws PKIException
	 */
	public SignatureBuilder(InputStream signature, SignProperties signProperties) throws IOException, PKIException {
		try {
			this.signProperties = signProperties;
			// Parsing goes through SignatureUtil.parseSignature; its checked failures are wrapped
			// as PKIException.
			signatureDocument = SignatureUtil.parseSignature(signature);
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Kontrasygnuje wszystkie sygnatury znajdujące się w dokumencie
	 * 
	 * @param certificationPath
	 *            Ścieżka certyfikacji.
	 * @param key
	 *            Klucz do kontrasygnowania podpisów.
	 * @param signaturePolicy
	 *            Polityka podpisu.
	 * @param qualified
	 *            Informacja czy podpis ma być kwalifikowany.
	 * @throws UniTSTException
	 * @throws UniXAdESException
	 * @throws PKIException
	 */
	public void counterSign(CertificationPath certificationPath, PrivateKey key,
			XMLSignaturePolicy signaturePolicy, boolean qualified) throws UniTSTException, UniXAdESException,
			PKIException {
		try {
			// Only top-level signatures are countersigned; the list is taken before the loop, so
			// countersignatures added during it are not themselves countersigned.
			List<XAdESSignature> signatures = SignatureUtil.getSignatures(signatureDocument, true);
			// A document without top-level signatures fails with SIGNATURE_ELEMENT_NOT_FOUND
			// before anything changes.
			if (0 == signatures.size()) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
			}

			for (XAdESSignature signature : signatures) {
				counterSignSignature(signature, certificationPath, key, signaturePolicy, qualified);
			}

			// Integrity checks run after all countersignatures were added, so on failure they
			// remain in signatureDocument; equivalent signatures must share one reference set and
			// countersignature references must be correct.
			if (!SignatureUtil.verifyEquivalentSignaturesIntegrity(this.signatureDocument)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
			}
			if (!SignatureUtil.verifyCountersignaturesIntegrity(signatureDocument)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
			}
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Kontrasygnuje podpis mający podane w argumencie identyfikator podpisu
	 * 
	 * @param signatureId
	 *            Identyfikator podpisu.
	 * @param certificationPath
	 *            Ścieżka certyfikacji.
	 * @param key
	 *            Klucz do podpisywania.
	 * @param signaturePolicy
	 *            Polityka podpisu.
	 * @param qualified
	 *            Informacja czy podpis ma być kwalifikowany.
	 * @throws UniTSTException
	 * @throws UniXAdESException
	 * @throws PKIException
	 */
	public void counterSign(String signatureId, CertificationPath certificationPath, PrivateKey key,
			XMLSignaturePolicy signaturePolicy, boolean qualified) throws UniTSTException, UniXAdESException,
			PKIException {
		try {

			// The search includes countersignatures (false), so a countersignature can itself be
			// countersigned by Id.
			XAdESSignature signature = SignatureUtil.getSignature(SignatureUtil.getSignatures(this.signatureDocument,
					false), signatureId);
			// An unknown Id fails before any change is made.
			if (signature == null) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);
			}
			counterSignSignature(signature, certificationPath, key, signaturePolicy, qualified);

			if (!SignatureUtil.verifyEquivalentSignaturesIntegrity(this.signatureDocument)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
			}
			if (!SignatureUtil.verifyCountersignaturesIntegrity(signatureDocument)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
			}
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Dodaje podpis równoważny.
	 * 
	 * @param baseDir
	 *            Bazowy katalog dla podpisywanych plików.
	 * @param certificationPath
	 *            Ścieżka certyfikacji.
	 * @param key
	 *            Klucz do podpisywania.
	 * @param signaturePolicy
	 *            Polityka podpisu.
	 * @param qualified
	 *            Informacja czy podpis ma być kwalifikowany.
	 * @param dataSources
	 *            Tablica źródeł danych.
	 * @throws IOException
	 * @throws UniTSTException
	 * @throws UniXAdESException
	 * @throws PKIException
	 */
	public void addSign(String baseDir, CertificationPath certificationPath, PrivateKey key,
			XMLSignaturePolicy signaturePolicy, boolean qualified, ReferenceDataSource... dataSources)
			throws IOException, UniTSTException, UniXAdESException, PKIException {
		log.debug("Dodawanie podpisu równoważnego");
		try {
			String idSuffix = generateIdSuffix();
			// The first top-level signature is the template for data matching, references and
			// DataObjectFormats; a document without signatures makes get(0) throw
			// IndexOutOfBoundsException.
			List<XAdESSignature> signatures = getSignatures(true);

			log.debug("Tworzenie mapy źródeł danych");
			// Order matters: the source map is built first, the dereferencer fills nameSpaceMap
			// from parsed detached data, and verifyDataSources and the reference copy then use
			// those prefixes.
			Map<String, ReferenceDataSource> dataSourceMap = getDataSourceMap(signatures.get(0), dataSources);

			Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap = new HashMap<javax.xml.crypto.dsig.Reference, Map<String, String>>();

			URIDereferencer dereferencer = createAddSignDereferencer(signatures.get(0), nameSpaceMap, dataSourceMap);

			log.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi.");
			// Supplied data is verified against the existing signature before anything is built,
			// so mismatching data never gets a second signature.
			verifyDataSources(this.signatureDocument, signatures.get(0), dataSourceMap, nameSpaceMap);

			Map<String, String> referenceMap = new HashMap<String, String>();
			List<javax.xml.crypto.dsig.Reference> references = createEquivalentSignatureReferences(signatures
					.get(0), idSuffix, 1, nameSpaceMap, referenceMap, dataSources);
			// Only DataObjectFormats carrying the signed-file identifier set by processDataSource
			// are copied, remapped to the new reference Ids.
			List<DataObjectFormat> dataObjectFormats = SignatureUtil.getDataObjectFormats(signatures.get(0));
			List<DataObjectFormat> dataObjectFormatsCopy = new ArrayList<DataObjectFormat>();

			for (DataObjectFormat dataObjectFormat : dataObjectFormats) {
				String oidAsURI = "";
				// A DataObjectFormat without ObjectIdentifier keeps oidAsURI '' and is therefore
				// not copied.
				ObjectIdentifier objectIdentifier = dataObjectFormat.getObjectIdentifier();
				if (null != objectIdentifier) {
					oidAsURI = objectIdentifier.getIdentifer().getURI();
				}
				if ("http://www.certum.pl/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1".equals(oidAsURI)) {
					dataObjectFormatsCopy.add(SignatureUtil.cloneDataObjectFormat(dataObjectFormat, referenceMap));
				}
			}

			String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration");
			if (StringUtils.isNotBlank(signerDeclaration)) {
				// A signer declaration is added for each copied reference.
				for (javax.xml.crypto.dsig.Reference reference : references) {
					dataObjectFormatsCopy.add(SignatureUtil.createSignerDeclaration(signerDeclaration, reference));
				}
			}

			// No Objects are copied: the copied '#Object...' URIs keep pointing at the Objects of
			// the existing signature.
			XAdESSignature equivalentSignature = buildSignature(idSuffix, false, certificationPath, signaturePolicy,
					references, null, dataObjectFormatsCopy);

			Element documentElement = this.signatureDocument.getDocumentElement();

			// A document whose root is a single ds:Signature is wrapped so both signatures fit
			// under one root, e.g. <ds:Signature/> becomes
			// <Signatures><ds:Signature/></Signatures>; createElement gives the wrapper no
			// namespace.
			if (null != documentElement
					&& "http://www.w3.org/2000/09/xmldsig#".equals(documentElement.getNamespaceURI())
					&& "Signature".equals(documentElement.getLocalName())) {
				Element signaturesElement = this.signatureDocument.createElement("Signatures");
				this.signatureDocument.removeChild(documentElement);
				signaturesElement.appendChild(documentElement);
				this.signatureDocument.appendChild(signaturesElement);
				documentElement = this.signatureDocument.getDocumentElement();
			}

			// A null baseDir means '.'; File.toURI makes it absolute, e.g. '.' becomes the file:
			// URI of the working directory, with a trailing slash when it is an existing
			// directory.
			baseDir = baseDir == null ? "." : baseDir;
			signSignature(equivalentSignature, new File(baseDir).toURI().toASCIIString(), key, certificationPath
					.getTargetCertificate().getPublicKey(), signaturePolicy, dereferencer, null);

			// Integrity checks run after signing, so the new signature is already in
			// signatureDocument when they fail.
			if (!SignatureUtil.verifyEquivalentSignaturesIntegrity(this.signatureDocument)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
			}

			if (!SignatureUtil.verifyCountersignaturesIntegrity(this.signatureDocument)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
			}

			// The time stamp is only added after both integrity checks pass.
			if (new XAdESPolicyInfo(signaturePolicy).isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
				SignatureUtil.addTimeStamp(this.signatureDocument, equivalentSignature, idSuffix, signaturePolicy,
						qualified, this.signProperties);
			}
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XPathExpressionException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Testuje zgodność danych podpisanych z danymi w źródle danych.
	 * 
	 * @param dataSources
	 *            Tablica źródeł danych.
	 * @throws IOException
	 * @throws PKIException
	 */
	public void checkDataAndSignatureCompatibility(ReferenceDataSource... dataSources) throws IOException,
			PKIException {
		log.debug("Testowanie zgodności przekazanych danych z danymi podpisanymi istniejącym podpisem");
		// With no sources nothing is checked and the method returns normally.
		if (dataSources.length > 0) {
			log.debug("Przekazano źródła danych");
			// Only the first top-level signature is compared.
			XAdESSignature signature = (XAdESSignature) getSignatures(true).get(0);
			log.debug("Rozpoczęcie testowania zgodności danych i podpisu id: {}", signature.getId());
			int referenceNo = 0;
			log.debug("Rozpoczęcie testowania referencji podpisu");
			for (javax.xml.crypto.dsig.Reference reference : SignatureUtil.getReferences(signature)) {
				log.debug("Rozpoczęcie testowania referencji id: {}", reference.getId());
				// The loop stops once every source has been used; references left over are not
				// compared.
				if (referenceNo >= dataSources.length) {
					log.debug("Wszystkie źródła danych zostały przetworzone");
					break;
				}

				// Position matching as in verifyCompabilityReferedData, but Object-typed
				// references count too: references with no Type, the Object Type or the
				// enveloped-signature Type each take the next source.
				if ((reference.getType() != null)
						&& !reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object")
						&& !reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {

					log.debug("Referencja jest typu: {} nie bedzie testowana", reference.getType());
					continue;
				}

				log.debug("Referencja nie ma określonego typu lub jest typu Enveloped");
				// A digest mismatch raises SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA instead of
				// returning false.
				if (!verifyReferenceWithData(reference, signatureDocument, dataSources[referenceNo++]
						.getInputStream(), null)) {
					log.debug("Przekazane dane nie są danymi podpisanymi istniejącym podpisem");
					throw new UniXAdESException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
				}
			}
			log.debug("Przekazane dane są danymi podpisanymi istniejącym podpisem");
		} else {
			log.debug("Nie przekazano źródeł danych");
		}

	}

	/**
	 * Zwraca listę podpisów najwyższego poziomu
	 * 
	 * @param topLevel
	 *            Czy pobierać tylko top level podpisy.
	 * @return Lista podpisów.
	 * @throws PKIException
	 */
	public List<XAdESSignature> getSignatures(boolean topLevel) throws PKIException {
		try {
			// Unchecked cast of the SignatureUtil result; topLevel false also returns
			// countersignatures, as getSignaturesAndCountersignatures does.
			return (List<XAdESSignature>) SignatureUtil.getSignatures(this.signatureDocument, topLevel);
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Zwraca listę sygnatur i kontrasygnatur
	 * 
	 * @return Lista sygnatur i kontrasygnatur.
	 * @throws PKIException
	 */
	public List<XAdESSignature> getSignaturesAndCountersignatures() throws PKIException {
		try {
			// topLevel false includes countersignatures.
			return (List<XAdESSignature>) SignatureUtil.getSignatures(this.signatureDocument, false);
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Zwraca XMLObject o zadanym identyfikatorze
	 * 
	 * @param objectId
	 *            Identyfikator obiektu XML.
	 * @return Obiekt XML.
	 * @throws PKIException
	 */
	public XMLObject getXMLObject(String objectId) throws PKIException {
		return SignatureUtil.getXMLObject(this.signatureDocument, objectId);
	}

	/**
	 * Wypakowuje zawartość elementu XMLObject wskazanego referencją pierwszego
	 * podpisu.
	 * 
	 * @param destination
	 *            Strumień docelowy
	 * @throws IOException
	 * @throws PKIException
	 */
	public void getContent(OutputStream destination) throws IOException, PKIException {
		List<XAdESSignature> signatures = getSignatures(true);
		// Only the first top-level signature's references are examined.
		if (signatures.size() == 0) {
			throw new IllegalArgumentException("Signature does not contain any Signature element");
		}
		@SuppressWarnings("unchecked")
		List<javax.xml.crypto.dsig.Reference> references = signatures.get(0).getSignedInfo()
				.getReferences();

		if (null == references || references.size() == 0) {
			throw new IllegalArgumentException("Signature does not contain any reference");
		}
		javax.xml.crypto.dsig.Reference xmlObjectReference = null;
		// References with no Type or the Object Type must be internal '#' references, and only one
		// may exist; '' (ENVELOPED), null or external URIs fail. E.g. ['#Object1_x', typed
		// SignedProperties] extracts Object1_x, while ['#Object1', '#Object2'] fails.
		for (javax.xml.crypto.dsig.Reference reference : references) {
			if ((null != reference.getType())
					&& (!reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object"))) {
				continue;
			}
			if (null == reference.getURI()) {
				throw new IllegalArgumentException("Reference must not contain unspecified URI");
			}
			// An empty URI is the ENVELOPED form, whose data is the whole document rather than an
			// Object.
			if (reference.getURI().equals("")) {
				throw new IllegalArgumentException("Signature must not contain reference of type: ENVELOPED");
			}
			if (reference.getURI().startsWith("#")) {
				if (null != xmlObjectReference) {
					throw new IllegalArgumentException(
							"Signature must not contain more than one references to internal XMLObject element");
				}
				xmlObjectReference = reference;
				continue;
			}
			// Any remaining URI points outside the document, so detached data cannot be extracted
			// from the signature.
			throw new IllegalArgumentException("Signature must not contain reference to DETACHED data");
		}
		if (null == xmlObjectReference) {
			throw new IllegalArgumentException(
					"Signature does not contain any reference to internal XMLObject element");
		}

		// The Object is looked up with the full URI, '#' included.
		XMLObject xmlObject = SignatureUtil.getXMLObject(this.signatureDocument, xmlObjectReference.getURI());
		if (null == xmlObject) {
			throw new IllegalArgumentException("Can not find XMLObject element");
		}

		try {

			// The XMLObject is used as a DOMStructure to reach its Object element node.
			Node node = ((DOMStructure) xmlObject).getNode();
			// Text-only Objects: base64 content is decoded by its Encoding, other text is written
			// in the document's XML encoding; when getXmlEncoding is null, IOUtils.write uses the
			// platform default charset.
			if (DOMUtil.hasElementNodes(node) == false) {
				String encoding = ((Element) node).getAttribute("Encoding");
				String textContent = null;
				// Only the first child node's text is read, so text split by a comment yields only
				// its first part.
				Node contentNode = node.getFirstChild();
				if (contentNode != null)
					textContent = contentNode.getTextContent();

				if (textContent == null)
					log.warn("Wypakowane z podpisu dane są puste");
				if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
					if (textContent != null)
						Base64.decode(textContent, destination);
				} else {
					IOUtils.write(textContent, destination, this.signatureDocument.getXmlEncoding());
				}

			} else {
				NodeList childNodes = node.getChildNodes();
				// Element content is serialized without the surrounding Object element.
				DOMUtil.serializeNodeListToStream(childNodes, destination);
			}
			
		} catch (TransformerException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

	}

	/**
	 * Wypakowuje zawartość wskazanej referencji wybranego podpisu.
	 * 
	 * @param signatureId
	 *            SignatureId
	 * @param referenceId
	 *            ReferenceId
	 * @param destination
	 *            Strumień docelowy
	 * @throws IOException
	 * @throws PKIException
	 */
	public void getContent(String signatureId, String referenceId, OutputStream destination) throws IOException,
			PKIException {
		List<XAdESSignature> signatures = getSignatures(true);
		if (signatures.size() == 0) {
			throw new IllegalArgumentException("Signature does not contain any Signature element");
		}
		XAdESSignature foundSignature = null;
		// Only top-level signatures are searched, so a countersignature Id is reported as missing.
		for (XAdESSignature signature : signatures) {
			if (signatureId.equals(signature.getId())) {
				foundSignature = signature;
				break;
			}
		}
		if (null == foundSignature) {
			throw new IllegalArgumentException("Signature does not contain required Signature element");
		}
		// Extraction of the referenced content is left to
		// SignatureUtil.getSignatureReferenceContent.
		SignatureUtil.getSignatureReferenceContent(signatureDocument, foundSignature, referenceId, destination);
	}

	/**
	 * Wypakowuje zawartość wszystkich elementów Object wskazanych
	 * wewnętrznymi referencjami (URI=#...) wybranego podpisu.
	 * 
	 * @param signatureId
	 *            SignatureID wybranej sygnatury
	 * @return lista Inputstreamów reprezentująca dane wypakowane z podpisu.
	 * @throws PKIException
	 * @throws IOException
	 */
	public List<InputStream> getContents(String signatureId) throws PKIException, IOException {
		List<InputStream> result = new ArrayList<InputStream>();
		List<XAdESSignature> signatures = getSignatures(true);
		// A document without signatures is rejected, as in getContent.
		if (signatures.size() == 0) {
			throw new IllegalArgumentException("Signature does not contain any Signature element");
		}
		XAdESSignature foundSignature = null;
		for (XAdESSignature signature : signatures) {
			// signatureId must match the Id attribute of a top-level signature exactly.
			if (signatureId.equals(signature.getId())) {
				foundSignature = signature;
				break;
			}
		}
		if (null == foundSignature) {
			throw new IllegalArgumentException("Signature does not contain required Signature element");
		}

		List<javax.xml.crypto.dsig.Reference> references = (List<javax.xml.crypto.dsig.Reference>) foundSignature
				.getSignedInfo().getReferences();

		// Only internal '#' references are used; those whose target is not found as an Object are
		// skipped silently, so the result may hold fewer streams than references.
		for (javax.xml.crypto.dsig.Reference reference : references) {
			String uri = reference.getURI();
			if ((null == uri) || uri.equals("")) {
				continue;
			}
			if (!uri.startsWith("#")) {
				continue;
			}

			XMLObject xmlObject = SignatureUtil.getXMLObject(signatureDocument, uri);
			if (null == xmlObject) {
				continue;
			}

			try {
				Node node = ((DOMStructure) xmlObject).getNode();
				if (DOMUtil.hasElementNodes(node) == false) {
					String encoding = ((Element) node).getAttribute("Encoding");
					Node contentNode = node.getFirstChild();
					// An empty Object gives '' and so an empty stream, where getContent only logs
					// a warning.
					String textContent = contentNode == null ? "" : contentNode.getTextContent();
					if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
						// Each stream is backed by a byte array, so the whole content is held in
						// memory.
						result.add(new ByteArrayInputStream(Base64.decode(textContent)));
					} else {
						ByteArrayOutputStream destination = new ByteArrayOutputStream();
						IOUtils.write(textContent, destination,
								this.signatureDocument.getXmlEncoding());
						result.add(new ByteArrayInputStream(destination.toByteArray()));
					}
				} else {
					// As in getContent, element content is serialized without the Object wrapper.
					NodeList childNodes = node.getChildNodes();
					ByteArrayOutputStream destination = new ByteArrayOutputStream();
					DOMUtil.serializeNodeListToStream(childNodes, destination);
					result.add(new ByteArrayInputStream(destination.toByteArray()));
				}
			} catch (TransformerException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		}

		return result;
	}

	/**
	 * Zwraca odpowiedzi OCSP zawarte we wszystkich sygnaturach i
	 * kontrasygnaturach
	 * 
	 * @return Lista odpowiedzi OCSP w formie binarnej.
	 * @throws PKIException
	 */
	public List<byte[]> getAllOCSPValues() throws PKIException {
		List<byte[]> result = new ArrayList<byte[]>();
		List<XAdESSignature> signatures = getSignaturesAndCountersignatures();
		// Countersignatures are included; responses from every RevocationValues property are
		// collected in signature order with duplicates kept.
		for (XAdESSignature signature : signatures) {
			List<RevocationValues> revocationValuesList = SignatureUtil.getUnsignedProperty(signature,
					ObjectID.id_aa_ets_revocationValues);
			// Signatures without revocation values, and RevocationValues without OCSP values, add
			// nothing.
			if (null != revocationValuesList) {
				for (RevocationValues revocationValues : revocationValuesList) {
					List<EncapsulatedOCSPValue> ocspValues = revocationValues.getOCSPValues();
					if (null != ocspValues) {
						for (EncapsulatedOCSPValue ocspValue : ocspValues) {
							// Each entry is the encoded OCSP response as embedded in the
							// signature, in byte-array form.
							result.add(ocspValue.getOCSPResponse());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Zapisuje utworzony podpis. Wytworzony dokument xml jest: zarówno podpisem
	 * i jak i formą reprezentacji podpisanych danych.
	 * 
	 * @param destination
	 *            Docelowy strumień zapisu
	 * @throws PKIException
	 */
	public void saveSignature(OutputStream destination) throws PKIException {
		try {
			// Writing is done by SignatureUtil.saveSignature; parser and transformer failures are
			// wrapped as PKIException.
			SignatureUtil.saveSignature(signatureDocument, destination);
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformerException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
}
