/*
 * Builds, extends and reads XML documents carrying XAdES signatures, using the javax.xml.crypto
 * DOM API with the XSecProvider. The signing constructor first picks a host document. It then
 * turns each ReferenceDataSource into a Reference, and where needed into an XMLObject and a
 * DataObjectFormat, builds the signature with buildSignature, and signs and re-validates it in
 * signAndValidate. Countersigning and equivalent signatures work on the parsed DOM held in the
 * document field, which every public method reads or changes, so one of the three constructors
 * must set it before any other call. The read methods unmarshal the signatures again on each call
 * and extract signed objects, data streams or OCSP responses from them.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CounterSignature;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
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
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;

/**
 * Klasa obsługująca dokument XML z podpisami XAdES.
 */
class XAdESDocument {
	
	/**
	 * One logger is shared by all instances; debug messages trace each step of reference building,
	 * data matching and signing.
	 */
	private static final Logger logger = LoggerFactory.getLogger(XAdESDocument.class);   	

	/** Uruchamianie tryby debugowania biblioteki, output daje wiele */
	protected static boolean debug = false;

	/** Strumien debugowania */
	protected static OutputStream debugStream = System.out;

	static {
		
		// The debug flag is read once, when the class loads. BooleanUtils.toBoolean accepts values
		// such as "true", "yes" or "on" in any case, and anything else leaves it off. The flag
		// later switches reference caching on and routes library debug output to debugStream in
		// every crypto context this class creates.
		debug = BooleanUtils.toBoolean(
				CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug", "false"));
		
		// An optional file path redirects the library's debug output. A blank or absent path keeps
		// System.out.
		String path = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug.filename", "");
		
		if (!StringUtils.isBlank(path)) {
			try {
				// The stream is opened once at class load and shared by every instance afterwards,
				// whichever document it works on.
				debugStream = new FileOutputStream(path);
			} catch (FileNotFoundException exception) {
				// If the path cannot be opened, the error is only logged. debugStream stays
				// System.out and class loading goes on normally.
				logger.error("", exception);
			}
		}
	}
	
	/** Dokument przechowujacy informacje o podpisach */
	private Document document = null;

	/** Wlasciwosci generatora podpisu. */
	private SignProperties signProperties = null;

	/** Metoda do generowania identyfikatorow */
	private String generateId() {
		// Ids start with an underscore because an XML ID value must begin with a letter or
		// underscore, and a raw UUID may begin with a digit. Each call gives a fresh value, so
		// every signature and countersignature built by an instance gets its own suffix for its
		// Signature, SignatureValue and Reference Ids.
		return ("_" + UUID.randomUUID().toString());
	}

	/**
	 * Metoda tworzy referencje do danego elementu w dokumencie XML.
	 * Metoda jest uzywana przy budowaniu podpisow typu ENVELOPING
	 * (<code>SignatureType.ENVELOPING</code>).
	 * 
	 * @param document
	 *            Dokument XML zawierajacy dane podpisywane
	 * @param xpath
	 *            Zapytanie XPath wykorzystywane do okreslenia fragmentu
	 *            dokumentu, ktory ma byc podpisany.
	 * @param id
	 *            Identyfikator wykorzystywany w elementach XML <code>Signture</code>,
	 *            <code>SignatureValue</code>, <code>Feferece</code> generowanego podpisu
	 * @param counter
	 *            Kolejny używany numer obiektu w dokumencie XML
	 * @param number
	 *            Kolejny używany numer referencji w dokumencie XML
	 * @return Referencje do danego elementu
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	private Reference createEnvelopingReference(Document document, String xpath, String id, int counter, int number)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		
		// Builds the reference for XML data embedded as a ds:Object in the signature itself. The
		// caller, addReferenceObjects, must create the matching XMLObject with the same counter
		// and id.
		logger.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");		
		// A new factory is created on each call. Reference building therefore depends only on the
		// arguments, signProperties and, for enveloped references, the document field.
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		
		// Tworzenie transformat		
		logger.debug("Tworzenie transformat referencji");
		// Transform order matters here. The optional XPath2 filter first narrows the object
		// content to a node set, and canonicalization then turns that node set into the bytes that
		// are digested.
		List<Transform> transforms = new ArrayList<>();
		
		// Without an expression the whole object content is signed, and only the canonicalization
		// transform is added.
		if (null != xpath) {
			logger.debug("Określono wyrażenie XPath ({}) określające podpisywane tagi", xpath);
			List<XPathType> xpathList = new ArrayList<>();
			// INTERSECT keeps only the nodes inside the subtrees the expression selects. The
			// namespace map of the parsed data document lets prefixes in the expression resolve
			// when the filter runs.
			XPathType xpathType = new XPathType(xpath, XPathType.Filter.INTERSECT, DOMUtil.getNameSpaceMap(document));
			xpathList.add(xpathType);
			logger.debug("Tworzenie transformaty XPath2");
			// The wrapper runs the XPath2 filter unchanged and then rejects an empty result. An
			// expression that matches nothing makes signing fail with a TransformException instead
			// of digesting an empty node set.
			transforms.add(new DelegatingTransform(sigFactory.newTransform(Transform.XPATH2,
					new XPathFilter2ParameterSpec(xpathList))) {
					
				@Override
				protected Data postprocess(Data data) throws TransformException {
					
					// The cast expects the XPath2 transform to yield a DOMNodeSetData. hasNext
					// tells whether at least one node survived the filter.
					if (((DOMNodeSetData) data).iterator().hasNext()) {
						return data;
					} else {
						throw new TransformException("Empty XPath evaluation result.");
					}
				}
			});
		}

		// dodaj transformate kanonikalizacji
		logger.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");		
		// The canonicalization algorithm is read from signProperties and defaults to inclusive
		// C14N with comments.
		transforms.add(sigFactory.newTransform(signProperties.getProperty(
				"pl.pelritec.procertum.xades.reference.canonicalizationMethod", CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS), (TransformParameterSpec) null));

		// The URI must equal "#" plus the Id of the XMLObject built by the caller. For counter 2
		// and id "_x1", for example, it is "#Object2_x1".
		String referencedObjId = "#" + "Object" + counter + id;
		DigestMethod digestMethod = sigFactory.newDigestMethod(XAdESSignatureUtil.getDigestMethod(signProperties), null);
		// Reference ids combine the running reference number with the signature id through
		// XAdESSignatureUtil.createId, so the first reference of a signature uses "Reference1".
		String refId = XAdESSignatureUtil.createId("Reference" + number, id);

		logger.debug("Tworzenie referencji id: {} uri: {} digestMethod: {}", refId
				, referencedObjId, digestMethod.getAlgorithm());		
		
		// The type argument is null, so this reference carries no Type attribute even though it
		// points at a ds:Object.
		return sigFactory.newReference(referencedObjId, digestMethod, transforms, null, refId);
	}

	/**
	 * Builds the reference for binary data embedded as a base64 ds:Object. Unlike
	 * createEnvelopingReference it has no XPath step and does not read the canonicalization
	 * property: it always uses inclusive C14N with comments.
	 */
	private Reference createSimpleEnvelopingReference(String id, int counter, int number)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		List<Transform> transforms = new ArrayList<>();

		logger.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");
		
		// dodaj transformate kanonikalizacji
		transforms.add(sigFactory.newTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
				(TransformParameterSpec) null));

		String digestMethodName = XAdESSignatureUtil.getDigestMethod(signProperties);
		// The URI uses the same "#Object" + counter + id scheme as the base64 XMLObject that
		// addReferenceObjects creates with the same counter.
		return sigFactory.newReference("#" + "Object" + counter + id,
				sigFactory.newDigestMethod(digestMethodName, null), transforms, null,
				XAdESSignatureUtil.createId("Reference" + number, id));
	}

	/**
	 * Metoda tworzy referencje do podpisu typu ENVELOPED.
	 * 
	 * @param xPathExpression
	 *            Wyrazenie XPath okreslajace fragment dokumentu XML, ktory ma byc
	 *            podpisany. Wykorzystywane tylko przy wlaczonej rozszerzonej
	 *            transformacie enveloped.
	 * @param id
	 *            Identyfikator wykorzystywany w elementach XML
	 *            <code>Signture</code>, <code>SignatureValue</code>,
	 *            <code>Feferece</code> generowanego podpisu
	 * @param number
	 *            Kolejny używany numer referencji w dokumencie XML
	 * @return Referencja do danego elementu
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	private Reference createEnvelopedReference(String xPathExpression, String id, int number) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		
		// Builds the reference to the host document for a signature placed inside that document.
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		
		logger.debug("Tworzenie referencji dla podpisu typu: ENVELOPED");
		
		// sposob definiowania transformaty okreslony jest we wlasciwosci
		boolean useEnhancedTransform = BooleanUtils.toBoolean(signProperties
				.getProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", "false"));		

		// Postac URI referencji
		// false - pusty URI (caly dokument)
		// true - URI wskazujace atrybut Id elementu glownego dokumentu, atrybut musi istniec
		boolean envelopedReferenceRequiresId = Boolean.valueOf(signProperties.getProperty(
				"pl.pelritec.procertum.xades.envelopedReferenceRequiresId", "false"));

		// With useEnhancedEnvelopedTransform, an XPath 1.0 filter takes the place of the standard
		// enveloped-signature transform, and only that mode applies xPathExpression.
		// envelopedReferenceRequiresId is read with Boolean.valueOf, which accepts only "true" in
		// any case, unlike the BooleanUtils parsing above.
		String referenceURI = "";
		String documentId = null;

		if (envelopedReferenceRequiresId) {
			// getNamedItem is case-sensitive, so only an attribute spelled exactly Id on the root
			// element counts. The root is read from the document field, not from a parameter.
			Node refId = document.getDocumentElement().getAttributes().getNamedItem("Id");
			
			if (refId != null) {
				documentId = refId.getTextContent();
			}

			// A missing, empty or whitespace-only Id stops the method before any transform is
			// built. Otherwise a root Id of "doc1" gives the URI "#doc1".
			if (StringUtils.isBlank(documentId)) {
				throw new IllegalArgumentException("Brak wymaganego atrybutu Id w podpisywanym dokumencie.");
			} else {
				referenceURI = "#" + documentId;
			}
		} else {
			// An empty URI selects the whole document that contains the signature.
			referenceURI = "";
		}

		// type stays null in enhanced mode. Only the standard branch gives the reference the
		// enveloped-signature Type URI.
		String type = null;
		List<Transform> transformList = new ArrayList<>();
		
		if (useEnhancedTransform) {
			// The filter keeps every node that is not a ds:Signature element and not inside one.
			// The expression uses the ds prefix, which signAndValidate binds to the XML Signature
			// namespace.
			transformList.add(sigFactory.newTransform(Transform.XPATH,
					new XPathFilterParameterSpec("not(ancestor-or-self::ds:Signature)")));
		} else {
			type = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
			transformList.add(sigFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		}

		// Domyslny mechanizm kanonikalizacji nie musi byc ustawiony.
		logger.debug("Pobieranie z parametrów algorytmu kanonizacji używanego w referencjach podpisujących dane XML.");				
		// Unlike the other reference builders, there is no default here. Without the property no
		// canonicalization transform is added, and a remaining node set is canonicalized by XML
		// Signature's default inclusive C14N before digesting.
		String canonicalizationAlgorithm = signProperties.getProperty("pl.pelritec.procertum.xades.reference.canonicalizationMethod");
		
		if (null != canonicalizationAlgorithm)  {
			Object[] logParams = {canonicalizationAlgorithm};
			logger.debug("Algorytm kanonizacji: ", logParams);
			transformList.add(sigFactory.newTransform(canonicalizationAlgorithm, (TransformParameterSpec) null));
		} else {
			logger.debug("Nie podano algorytmu kanonizacji");			
		}

		String digestMethodName = XAdESSignatureUtil.getDigestMethod(signProperties);
		String referenceId = XAdESSignatureUtil.createId("Reference" + number, id);
		
		// Without an expression the reference covers the whole host document minus any signatures.
		if (xPathExpression == null) {

			return sigFactory.newReference(referenceURI, sigFactory.newDigestMethod(digestMethodName, null),
					transformList, type, referenceId);
		} else {

			// In standard mode the expression is not used. In enhanced mode the XPath2 filter is
			// appended last, after the signature-exclusion filter and any canonicalization
			// transform.
			if (useEnhancedTransform) {
				List<XPathType> xpathList = new ArrayList<>();
				// Prefixes in the expression resolve against the namespace map of the host
				// document itself.
				XPathType xpathType = new XPathType(xPathExpression, XPathType.Filter.INTERSECT, DOMUtil.getNameSpaceMap(document));
				xpathList.add(xpathType);
				
				// This is the same empty-result guard as in createEnvelopingReference, so an
				// expression matching nothing aborts signing.
				transformList.add(new DelegatingTransform(sigFactory.newTransform(Transform.XPATH2, 
						new XPathFilter2ParameterSpec(xpathList))) {
						
					@Override
					protected Data postprocess(Data data) throws TransformException {
						
						if (((DOMNodeSetData) data).iterator().hasNext()) {
							return data;
						} else {
							throw new TransformException("Empty XPath evaluation result.");
						}
					}
				});
			}
			return sigFactory.newReference(referenceURI, sigFactory.newDigestMethod(digestMethodName, null),
					transformList, type, referenceId);
		}
	}

	/**
	 * Metoda tworzy referencję dla podpisu typu DETACHED do danych XML
	 * wskazanych przez URI.
	 * 
	 * @param uri
	 *            URI danych, do których chcemy utworzyć referencję
	 * @param xpath
	 *            Zapytanie XPath wykorzystywane do określenia fragmentu
	 *            dokumentu, który ma być podpisany.
	 * @param id
	 *            Identyfikator wykorzystywany w elementach XML
	 *            <code>Signture</code>, <code>SignatureValue</code>,
	 *            <code>Feferece</code> generowanego podpisu
	 * @param number
	 *            Kolejny używany numer referencji w dokumencie XML
	 * @param doc
	 *            Dokument XML przechowujący dane podpisywane
	 * @return Referencje do danego elementu
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	private Reference createDetachedReference(String uri, String xpath, String id, int number,
			Document doc)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		
		// An expression needs the parsed data document to resolve its namespace prefixes, so that
		// combination is rejected before any factory work.
		if ((xpath != null) && (doc == null)) {
			throw new IllegalArgumentException("If elementToSign is not null documentToSign must not be null");
		}
		
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		String digestMethodName = XAdESSignatureUtil.getDigestMethod(signProperties);
		List<Transform> transforms = new ArrayList<>();
		
		// Whole-file references canonicalize the dereferenced data, so the detached source must
		// hold well-formed XML.
		if (xpath == null) {
			
			logger.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis całego pliku XML");
			// dodaj transformate kanonikalizacji
			logger.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");
			// The canonicalization algorithm comes from signProperties, defaulting to inclusive
			// C14N with comments.
			transforms.add(sigFactory.newTransform(signProperties.getProperty("pl.pelritec.procertum.xades.reference.canonicalizationMethod",
					CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS), (TransformParameterSpec) null));
  		
			return sigFactory.newReference(uri, sigFactory.newDigestMethod(digestMethodName, null), transforms, null,
					XAdESSignatureUtil.createId("Reference" + number, id));
  		
		} else {
			
			logger.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis elementów dokumentu XML określonych wyrażeniem XPath: {}", xpath);
			List<XPathType> xpathList = new ArrayList<>();
			// Prefixes come from the detached data document passed in, not from the signature's
			// host document.
			XPathType xpathType = new XPathType(xpath, XPathType.Filter.INTERSECT, DOMUtil.getNameSpaceMap(doc));
			xpathList.add(xpathType);
			
			// The same empty-result guard as for enveloping references turns an expression that
			// selects nothing into a TransformException.
			transforms.add(new DelegatingTransform(sigFactory.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(xpathList))) {
				
				@Override
				protected Data postprocess(Data data) throws TransformException {
					
					if (((DOMNodeSetData) data).iterator().hasNext()) {
						return data;
					} else {
						throw new TransformException("Empty XPath evaluation result.");
					}
				}
			});
		
			logger.debug("Tworzenie transformaty kanonizującej umieszczane w podpisie XAdES dane podpisywane");			
			// Canonicalization follows the filter, so the digest covers the serialized selection
			// only.
			transforms.add(sigFactory.newTransform(signProperties.getProperty(
					"pl.pelritec.procertum.xades.reference.canonicalizationMethod", CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS), (TransformParameterSpec) null));
		
			return sigFactory.newReference(uri, sigFactory.newDigestMethod(digestMethodName, null), transforms, null,
					XAdESSignatureUtil.createId("Reference" + number, id));
		}
  	}

	/**
	 * Binary detached data gets no transforms at all. The digest is taken over the raw bytes that
	 * the dereferencer returns for the URI.
	 */
	private Reference createBinaryDetachedReference(String uri, String id, 
			int number) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		logger.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis pliku z danymi binarnymi");		
		return sigFactory.newReference(uri, sigFactory.newDigestMethod(XAdESSignatureUtil.getDigestMethod(signProperties), null), 
				null, null, XAdESSignatureUtil.createId("Reference" + number, id));
	}

	/**
	 * Uses the provider's own factory overload, which takes the data bytes together with the
	 * reference. The digest algorithm comes from the caller instead of signProperties.
	 */
	private Reference createDetachedReferenceWithData(String uri, String digestMethodAlgorithm, byte [] buffer, String id, 
			int number) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		
		// The cast relies on the XSecProvider factory being the provider's own XMLSignatureFactory
		// subclass.
		iaik.xml.crypto.dsig.XMLSignatureFactory sigFactory = (iaik.xml.crypto.dsig.XMLSignatureFactory) XMLSignatureFactory
				.getInstance("DOM", new XSecProvider());

		logger.debug("Tworzenie referencji dla podpisu typu: DETACHED.");
		return sigFactory.newReference(uri,
				sigFactory.newDigestMethod(digestMethodAlgorithm, null), null, null,
				XAdESSignatureUtil.createId("Reference" + number, id), buffer);
	}

	/**
	 *
	 * @param xadesSignature kontrasygnowany podpis
	 * @param id identyfikator tworzonej kontrasygnaty
	 * @param number numer referencji
	 * @return referencja do kontrasygnowanej sygnatury
	 */
	private Reference createCountersignatureReference(XAdESSignature xadesSignature, String id, int number)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		
		// Builds the single reference of a countersignature, pointing at the SignatureValue of the
		// signature being countersigned.
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		logger.debug("Tworzenie referencji dla kontrasygnaty");
		String digestMethodName = XAdESSignatureUtil.getDigestMethod(signProperties);

		// The URI is "#" plus the SignatureValue Id, which countersignSignature has already
		// checked is not blank. The Type is the XAdES CountersignedSignature URI. No transforms
		// are given, so the referenced element is digested after the default canonicalization.
		return sigFactory.newReference(
				"#" + xadesSignature.getSignatureValue().getId(),
				sigFactory.newDigestMethod(digestMethodName, null), null,
				"http://uri.etsi.org/01903#CountersignedSignature",
				XAdESSignatureUtil.createId("Reference" + number, id));
	}

	/**
	 *
	 * @param xadesSignature - istniejący podpis
	 * @param id - id tworzonej sygnatury
	 * @param number	ilość referencji w tworzonej sygnaturze + 1
	 * @return lista referencji podpisu równoważnego
	 */
	private List<Reference> createEquivalentReferences(XAdESSignature xadesSignature, String id, int number,
			Map<Reference, Map<String, String>> optionalReferencesPrefixes,
			Map<String, String> updatedReferences,
			ReferenceDataSource... datasources) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		
		// Copies the data references of an existing signature, so the new signature covers the
		// same data.
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		// tworzenie listy referencji
		List<Reference> referencesList = new ArrayList<>();
		logger.debug("Tworzenie referencji podpisu równoważnego - kopiowanie referencji z istniejącego podpisu"); 
		// References are copied in their order in the existing SignedInfo.
		// haveEquivalentReferenceSets later checks that the two signatures still cover the same
		// set.
		List<?> references = xadesSignature.getSignedInfo().getReferences();

		Reference ref = null;

		// tworzenie referencji podpisu równoważnego
		Map<String, String> prefixes = DOMUtil.getNameSpaceMap(document);

		for (int i = 0; i < references.size(); i++) {
			ref = (Reference) references.get(i);
			// The SignedProperties reference belongs to the existing signature's own qualifying
			// properties. buildSignature gives the new signature its own, so it is skipped here.
			if ((ref.getType() != null) && ref.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
				continue;
			}

			logger.debug("Kopiowanie referencji Id: " + ref.getId() + " URI:" + ref.getURI());
			
			// Prefixes recorded for XPath2 references from detached documents are merged with the
			// host document's prefixes. putAll writes the host prefixes into the stored map
			// itself, so on a clash the host binding wins.
			Map<String, String> refPrefixes = optionalReferencesPrefixes.get(ref);
			 
			if (null == refPrefixes) {
				refPrefixes = prefixes;
			} else {
				refPrefixes.putAll(prefixes);
			}

			List<Transform> transforms = null;
			if (ref.getTransforms() != null) {
				transforms = new ArrayList<>();
				// Transforms are rebuilt by XAdESSignatureUtil.copyTransform with the merged
				// prefixes, so XPath expressions in the copy resolve the same way as in the
				// original.
				for (Transform transform : (List<Transform>) ref.getTransforms()) {

					transforms.add(XAdESSignatureUtil.copyTransform(transform, refPrefixes));
				}
			}

			// number++ numbers the copies one after another from the starting value. With number 1
			// and three data references, the ids use Reference1, Reference2 and Reference3.
			String refId = XAdESSignatureUtil.createId("Reference" + (number++), id);

			// dodanie referencji do listy referencji
			String digestMethodName = XAdESSignatureUtil.getDigestMethod(signProperties);
			// The URI and Type are kept, but the digest algorithm comes from the current
			// signProperties, so it may differ from the one in the original reference.
			referencesList.add(sigFactory.newReference(ref.getURI(),
					sigFactory.newDigestMethod(digestMethodName, null), transforms, ref.getType(), refId));

			// The old-to-new Id pairs let addEquivalentSignature hand the mapping to
			// copyDataObjectFormat for the carried-over format entries.
			updatedReferences.put(ref.getId(), refId);
		}

		return referencesList;
	}

	/**
	 * Binds each detached reference of an existing signature to a data source from the map built
	 * by buildSourceMap, keyed by reference Id. For references with XPath2 filters it also records
	 * the source document's namespace map.
	 */
	private URIDereferencer createDereferencer(XAdESSignature signature,
			Map<Reference, Map<String, String>> optionalReferencesPrefixes, Map<String, ReferenceDataSource> sources)
			throws IOException, SAXException, ParserConfigurationException {
		
		DataSourceDereferencer2 dereferencer = new DataSourceDereferencer2();
		logger.debug("Pobieranie z podpisu referencji do danych podpisanych typu DETACHED");
		List<Reference> referencesList = XAdESSignatureUtil.getDetachedReferences(signature);
		logger.debug("Pobrano {} referencji", referencesList.size());
		logger.debug("Analiza wszystkich referencji w celu połączenia ich z przekazanymi żródłami danych.");
		
		for (Reference ref : referencesList) {
			logger.debug("Pobieranie z mapy źródła danych dla referencji: {}", ref.getId());
			ReferenceDataSource dataSource = sources.get(ref.getId());

			if (null == dataSource) {
				// Fallback for one detached reference and one source: the source stored under the
				// empty key by buildSourceMap is used whatever its Id. In every other case a
				// reference with no source aborts with IllegalArgumentException.
				if (referencesList.size() == 1 && sources.size() == 1) {
					logger.debug("Nie znaleziono źródła danych dla referencji, ale jest tylko jedna referencja i jedno źródło danych.");
					logger.debug("Szukamy w mapie źródła danych z pustym kluczem");
					dataSource = sources.get("");
					if (null == dataSource) {
						logger.error("Nie znaleziono źródła danych dla referencji: {}", ref.getId());
						throw new IllegalArgumentException(
								"There is no datasource for DETACHED reference with Id " + ref.getId());
					}
				} else {
					logger.error("Nie znaleziono źródła danych dla referencji: {}", ref.getId());
					throw new IllegalArgumentException(
							"There is no datasource for DETACHED reference with Id " + ref.getId());
				}
			}
			
			
			logger.debug("Pobrano z mapy źródło danych dla referencji: ", ref.getId());
			
			if (XAdESSignatureUtil.hasXPath2Transform(ref)) {
				logger.debug("Referencja zawiera transformatę XPath2");
				logger.debug("Parsowanie przekazanego w źródle danych dokumentu XML");
				// The source is parsed only to collect its namespace declarations, and the tree is
				// dropped at once. createEquivalentReferences and verifyDataSources use the
				// recorded map later.
				Document doc = DOMUtils.parse(dataSource.getInputStream());
				logger.debug("Dodanie mapy przestrzeni nazw pobranej ze sparsowanego dokumentu XML");				
				optionalReferencesPrefixes.put(ref, DOMUtil.getNameSpaceMap(doc));
				doc = null;
			}
			
			// The dereferencer is keyed by the reference URI. The copied reference in the new
			// signature keeps that URI, so during signing it resolves to this source.
			dereferencer.addDataSource(ref.getURI(), dataSource);
		}
		
		return dereferencer;
	}

	/**
	 * Matches sources to an existing signature's references by position, by Id or by URI, and
	 * registers each under a URI in a new dereferencer.
	 */
	private URIDereferencer createDereferencerFromSources(XAdESSignature signature,
			Map<Reference, Map<String, String>> optionalReferencesPrefixes, ReferenceDataSource... datasources)
			throws IOException, SAXException, ParserConfigurationException {
		
		DataSourceDereferencer2 dereferencer = new DataSourceDereferencer2();
		// undefinedRefNo counts null sources and sources with an empty reference Id. The n-th such
		// source is paired with the n-th external reference.
		int undefinedRefNo = 0;
		
		List<Reference> referencesList = signature.getSignedInfo().getReferences();
		
		for (ReferenceDataSource refData : datasources) {
			if (null == refData) {
				undefinedRefNo++;
				continue;
			}

			Reference ref = null;
			if (null == refData.getReferenceURI()) {
				// An empty, non-null reference Id means the source is matched by position among
				// the external references.
				if ((null != refData.getReferenceID()) && (refData.getReferenceID().equals(""))) {
					undefinedRefNo++;
					int currentNo = 0;
					for (int i = 0; i < referencesList.size(); i++) {
						ref = (Reference) referencesList.get(i);

						// Enveloped references (empty URI) and same-document references ("#...")
						// do not count as positions. With references "", "#Obj", "a.xml", "b.xml",
						// a null first source and a positional second source, the counter reaches
						// 2 and the second source binds to "b.xml".
						if (ref.getURI().equals("") || ref.getURI().startsWith("#")) {
							continue;
						}

						currentNo++;
						if (undefinedRefNo != currentNo) {
							continue;
						}

						if (XAdESSignatureUtil.hasXPath2Transform(ref)) {
							optionalReferencesPrefixes.put(ref, DOMUtil.getNameSpaceMap(
									DOMUtils.parse(refData.getInputStream())));
						}

						dereferencer.addDataSource(ref.getURI(), refData);
						break;
					}
				} else {
					// A non-empty Id must equal a reference Id exactly. A source whose Id matches
					// no reference is left out of the dereferencer.
					for (int i = 0; i < referencesList.size(); i++) {
						ref = (Reference) referencesList.get(i);
						if (ref.getId().equals(refData.getReferenceID())) {
							if (XAdESSignatureUtil.hasXPath2Transform(ref)) {
								optionalReferencesPrefixes
										.put(ref, DOMUtil.getNameSpaceMap(DOMUtils.parse(refData.getInputStream())));
							}
							dereferencer.addDataSource(ref.getURI(), refData);
							break;
						}
					}
				}
			} else {

				// With an explicit URI the source is registered under that URI even if no
				// reference uses it. The prefix map is recorded only when a reference is found and
				// has an XPath2 transform.
				ref = XAdESSignatureUtil.findReferenceByURI(signature, refData.getReferenceURI());
				if (null != ref) {
					if (XAdESSignatureUtil.hasXPath2Transform(ref)) {
						optionalReferencesPrefixes
								.put(ref, DOMUtil.getNameSpaceMap(DOMUtils.parse(refData.getInputStream())));
					}
				}
				dereferencer.addDataSource(refData.getReferenceURI(), refData);
			}
		}
		
		return dereferencer;
	}

	/**
	 * Checks the sources against the signature and keys them by reference Id. The result feeds
	 * createDereferencer and verifyDataSources.
	 */
	private Map<String, ReferenceDataSource> buildSourceMap(XAdESSignature signature,
			ReferenceDataSource ... datasources) {
		
		Map<String, ReferenceDataSource> allDatasources = new HashMap<>();
		
		for (ReferenceDataSource datasource : datasources) {
			Object[] logParams = {datasource.getReferenceID(), datasource.getReferenceURI()};
			logger.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", logParams);
			String refId = datasource.getReferenceID();
			
			// A null or empty Id is accepted only when exactly one source is given. It is then
			// stored under the empty key that the later lookups fall back to.
			if (StringUtils.isEmpty(refId)) {
				if (datasources.length == 1) {
					logger.debug("Identyfikator referencji w źródle danych jest pusty i przekazano tylko jedno źródło danych");					
					logger.debug("Dodajemy źródło danych do mapy z pustym kluczem");
					allDatasources.put("", datasource);
				} else {
					logger.error("Identyfikator referencji w źródle danych jest pusty a ilość źródeł jest >1");
					throw new IllegalArgumentException(
							"Reference Id must not be null in two or more datasources");
				}
			} else if (null != allDatasources.get(refId)) {
				
				// Two sources with the same Id are rejected, so each reference gets at most one
				// source.
				logger.error("Inne źródło danych posiada ten sam identyfikator referencji");				
				throw new IllegalArgumentException(
						"Reference Id must not be equal in two or more datasources");
			} else {
				
				// An Id that the signature does not contain fails here, before any data is read or
				// parsed.
				if (null == XAdESSignatureUtil.findReferenceById(signature, refId)) {
					logger.error("Nie istnieje w podpisie referencja o identyfikatorze określonym w źródle danych");				
					throw new IllegalArgumentException(
							"There is no Reference with Id " + refId + " in XAdES signature");
				} else {
					logger.debug("Dodanie źródła danych do mapy");				
					allDatasources.put(refId, datasource);
				}
			}
		}
		
		return allDatasources;
	}

	/**
	 * Metoda zajmująca się weryfikacją zgodności danych podpisanych przez daną
	 * referencję ze źródłem danych.
	 * 
	 * @param document
	 *            Dokument XML zawierający dane
	 * @param xadesSignature
	 *            Sprawdzany podpis
	 * @param dataSources
	 *            Mapa wykorzystywanych źródeł danych
	 * @param optionalReferencesPrefixes
	 *            Dodatkowe prefiksy referencji
	 * @throws DOMException
	 * @throws IOException
	 * @throws PKIException
	 * @throws UniXAdESException
	 */
	private void verifyDataSources(final Document document, final XAdESSignature xadesSignature,
			final Map<String, ReferenceDataSource> dataSources,
			final Map<Reference, Map<String, String>> optionalReferencesPrefixes) throws DOMException, IOException, UniXAdESException, PKIException {
		
		logger.debug("Pobieranie referencji do podpisanych danych z podpisu");
		// getDataReferences supplies the references to check. Each one must either be enveloped or
		// end up with a matching source.
		List<Reference> referencesList = XAdESSignatureUtil.getDataReferences(xadesSignature);
		
		for (Reference ref : referencesList) {
			logger.debug("Analiza referencji Id: {}, URI: {}", ref.getId(), ref.getURI());                  
			logger.debug("Pobieranie z mapy źródeł danych źródła przekazanego dla analizowanej referencji");                  
			// Lookup order is by reference Id first, then by URI among all sources, then the
			// single-source fallback under the empty key.
			ReferenceDataSource ds = dataSources.get(ref.getId());

			if (null == ds) {
				
				for (ReferenceDataSource datasource : dataSources.values()) {
					
					// The URI match compares the reference URI with the source's own reference
					// URI, so a source keyed under another Id can still be chosen.
					if ((null != ref.getURI()) && ref.getURI().equals(datasource.getReferenceURI())) {
						ds = datasource;
						break;
					}
				}
			}
			
			if (null == ds) {
				logger.debug("Nie przekazano źródła danych o Id/URI referencji równym Id/URI analizowanej referencji");                  
				// The empty-key fallback is used only when the signature has one data reference
				// and one source was given.
				if (referencesList.size() == 1 && dataSources.size() == 1) {
					logger.debug("Istnieje tylko jedna referencja i przekazano tylko jedno źródło danych");					
					logger.debug("Pobieranie źródła danych z nieokreślonym identyfikatorem referencji");
					ds = dataSources.get("");
					if (null == ds) {
						logger.debug("Nie przekazano źródła danych z nieokreślonym identyfikatorem referencji");                  
					} else {
						logger.debug("Przekazano źródło danych z nieokreślonym identyfikatorem referencji");                  
					}
				}
			} else {
				logger.debug("Przekazano źródło danych o identyfikatorze referencji równym identyfikatorowi analizowanej referencji");
			}
			
			logger.debug("Sprawdzanie typu analizowanej referencji");                  
			// The kind of reference is worked out from the reference and the host document by
			// XAdESSignatureUtil.getReferenceType.
			XAdESSignatureUtil.ReferenceType type = XAdESSignatureUtil.getReferenceType(ref, document);
			logger.debug("Referencja jest typu: {}", type.name());                  

			// Data of an enveloped reference lies in the document itself. A source given for it is
			// treated as a caller error, and with none the reference is accepted without any
			// comparison.
			if (type == XAdESSignatureUtil.ReferenceType.ENVELOPED) {
				if (null != ds) {
					logger.error("Przekazano dane dla referencji ENVELOPED");
					throw new IllegalArgumentException("Datasource must not be specified for ENVELOPED reference.");
				}
				
				logger.debug("Referencję ENVELOPED uznajemy za poprawną (dane są zawarte w dokumencie podpisu)");
				continue;
			} else if (null == ds) {
				logger.error("Nie przekazano źródła danych dla analizowanej referencji.");
				throw new IllegalArgumentException("There is no datasource for reference Id: " + ref.getId());
			} else {
				logger.debug("Przekazano źródło danych dla analizowanej referencji");
			}

			// UNKNOWN types always fail. Binary enveloping data is compared byte for byte with the
			// embedded copy. Every other type is checked by recomputing the digest in
			// testReferenceData.
			switch (type) {

				case UNKNOWN:
					throw new UniXAdESException(
							PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
							ref.getId());

				case BINARY_ENVELOPING:
					
					logger.debug("Pobieranie podpisanych danych z podpisu");                  
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The embedded data for this reference is decoded into memory through
					// XAdESSignatureUtil.writeDataObject, with the reference Id as the object key.
					XAdESSignatureUtil.writeDataObject(document, xadesSignature, ref.getId(), baos);
					logger.debug("Porównywanie pobranych danych z danymi w źródle danych");                  
					// contentEquals reads both streams to the end and is true only if their
					// lengths and bytes agree.
					if (!IOUtils.contentEquals(ds.getInputStream(), 
							new ByteArrayInputStream(baos.toByteArray()))) {
						logger.error("Dane pobrane z podpisu są inne niż dane w źródle danych");                  
						throw new UniXAdESException(
								PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
								ref.getId());
					
					}
					
					logger.debug("Dane pobrane z podpisu są takie same jak dane w źródle danych");                  
					break;

				default:

					logger.debug("Weryfikacja zgodności danych podpisanych analizowaną referencją z danymi w źródle danych");                  					
					// The prefix map recorded by createDereferencer for XPath2 references is
					// passed on. Other references get null.
					if (!testReferenceData(ref, document, ds.getInputStream(), optionalReferencesPrefixes.get(ref))) {
						logger.error("Dane podpisane referencją są inne niż dane w źródle danych");                  						
						throw new UniXAdESException(
								PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
								ref.getId());
					}
			     
					logger.debug("Dane podpisane referencją są takie same jak dane w źródle danych");                  					
					break;
			}
		}     

		logger.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi zakończona");	
	}

	/**
	 * Metoda tworząca referencję i ewentualne obiekty XML dla przekazanego
	 * źródła danych.
	 * 
	 * @param ref
	 *            Źródło danych do podpisu
	 * @param documentNo
	 *            Numer źródła danych
	 * @param id
	 *            Identyfikator wykorzystywany w elementach XML
	 *            <code>Signture</code>, <code>SignatureValue</code>,
	 *            <code>Feferece</code> generowanego podpisu
	 * @param referencesList
	 *            Lista referencji
	 * @param xmlObjectsList
	 *            Lista obiektów XML
	 * @param dataObjectsList
	 *            Lista obiektów danych
	 * @param documentsMap
	 *            Mapa ( typ Datasource, Document ) sparsowanych dokumentów
	 * @param dereferencer
	 *            Dereferencer, do którego dodawane są źródła danych DETACHED
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws EncoderException
	 * @throws TransformException
	 * @throws DecoderException
	 */
	private void addReferenceObjects(ReferenceDataSource ref, int documentNo, String id,
			List<Reference> referencesList, List<XMLObject> xmlObjectsList, List<DataObjectFormat> dataObjectsList,
			Map<ReferenceDataSource, Document> documentsMap, DataSourceDereferencer2 dereferencer)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, XPathExpressionException, IOException,
			SAXException, ParserConfigurationException, EncoderException, TransformException, DecoderException {
		
		// Turns one data source into a reference. For enveloping data it also adds an XMLObject,
		// for detached data a dereferencer entry, and when a file name is known a
		// DataObjectFormat. All of these are appended to the caller's lists.
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		String xpathExpression = ref.getElementsToSign();
		boolean isBinary = ref.isBinary();
		Reference reference = null;
		int cnt = 1;

		String fileName = null;
		String description = null;
		ObjectIdentifier formatObjectID = null;
		String mimeType;

		// The MIME type starts from the binary flag and is replaced whenever a file name can be
		// derived below.
		if (isBinary) {
			mimeType = "aplication/octet-stream";
		} else {
			mimeType = "text/xml";
		}

		// URL sources contribute the last path segment of their name. File sources contribute
		// their name as it stands.
		if (ref instanceof URLReferenceDataSource) {
			URLReferenceDataSource urlDatasource = (URLReferenceDataSource) ref;
			String name = urlDatasource.getName();
			fileName = new File(name).getName();
			mimeType = MimetypesFileTypeMap.getContentType(fileName);
		} else if (ref instanceof FileReferenceDataSource) {
			FileReferenceDataSource fileDatasource = (FileReferenceDataSource) ref;
			fileName = fileDatasource.getName();
			mimeType = MimetypesFileTypeMap.getContentType(fileName);
		} else {
			String referenceURI = ref.getReferenceURI();

			// A plain source yields a file name only from a reference URI that is not blank, not a
			// fragment and contains a dot. "my%20file.pdf" decodes to "my file.pdf", while the
			// MIME type is looked up from the still-encoded URI.
			if ((null != referenceURI) 
					&& (!referenceURI.trim().equals("")) 
					&& (!referenceURI.trim().startsWith("#"))
					&& (referenceURI.indexOf('.') != -1)) {
				fileName = new URLCodec("UTF-8").decode(referenceURI);
				mimeType = MimetypesFileTypeMap.getContentType(referenceURI);
			}
		}

		// The description and object identifier are built only when a file name was found. Sources
		// without one get no DataObjectFormat.
		if (null != fileName) {
			description = MIMEUtils.createMimeContentDescription(fileName, mimeType, "");
			List<String> qualifiers = new ArrayList<>();
			qualifiers.add("http://www.pki.example/OIDAsURI/signedFile.pdf");
			// The identifier URI and qualifier are fixed values. addEquivalentSignature later
			// copies only DataObjectFormat entries that carry this same identifier URI.
			formatObjectID = XAdESSignatureUtil.getQualifyingPropertiesFactory()
					.newObjectIdentifier("http://www.pki.example/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1",
							Identifier.Qualifier.OID_AS_URI, "Opis formatu dokumentu oraz jego pełna nazwa",
							qualifiers);
		}

		switch (ref.getSignatureType()) {

		case ENVELOPED:
			// Reference numbers continue from the list size, so the n-th reference of the
			// signature is numbered n, whatever kind of source it came from.
			int numberOfNewReference = 1 + referencesList.size();
			reference = createEnvelopedReference(xpathExpression, id, numberOfNewReference);
			referencesList.add(reference);

			if ((cnt != 0) && null != description) {
				dataObjectsList.add(XAdESSignatureUtil.createDataObjectFormat(description, mimeType, "#" + reference.getId(),
						formatObjectID));
			}

			break;

		case ENVELOPING:
			// counter is the 1-based number the new XMLObject will get. With two objects already
			// added it is 3, giving the Id "Object3" plus the signature id.
			int counter = 1 + xmlObjectsList.size();
			
			if (isBinary) {
				reference = createSimpleEnvelopingReference(id, counter, 1 + referencesList.size());
				referencesList.add(reference);
				
				// The whole binary input is base64 encoded into one text node and so held in
				// memory. The object carries the base64 Encoding URI, which writeSignedData and
				// getDataObjectStreams check when decoding it.
				List<XMLStructure> data = Collections.nCopies(1,
						new DOMStructure(document.createTextNode(Base64.encode(ref.getInputStream()))));
				XMLObject base64Obj = sigFactory.newXMLObject(data, "Object" + counter + id, null,
						"http://www.w3.org/2000/09/xmldsig#base64");
				xmlObjectsList.add(base64Obj);

				if ((cnt != 0) && null != description) {
					dataObjectsList.add(XAdESSignatureUtil.createDataObjectFormat(description, mimeType, "#" + reference.getId(),
							formatObjectID));
				}
			} else {

				int objectNumber = 1 + xmlObjectsList.size();
				// A document parsed earlier for this source is reused. Otherwise the source is
				// parsed again from a fresh input stream.
				Document doc = documentsMap.get(ref);
				
				if (null == doc) {
					doc = DOMUtils.parse(ref.getInputStream());
				}
				
				reference = createEnvelopingReference(doc, xpathExpression, id, counter, 1 + referencesList.size());
				referencesList.add(reference);

				List<XMLStructure> data = new ArrayList<>();

				// Every top-level child of the data document, including comments and processing
				// instructions, is wrapped as content of the new object.
				NodeList nodes = doc.getChildNodes();

				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					data.add(new DOMStructure(node));
				}

				// The object gets MIME type text/xml and no Encoding attribute. Its Id uses the
				// same number as the reference URI built above.
				XMLObject xmlObject = sigFactory.newXMLObject(data, "Object" + objectNumber + id,
						"text/xml", null);

				xmlObjectsList.add(xmlObject);

				if ((cnt != 0) && null != description) {
					dataObjectsList.add(XAdESSignatureUtil.createDataObjectFormat(description, mimeType, "#" + reference.getId(),
							formatObjectID));
				}
			}
			break;

		case DETACHED:
			// domyslny URI referencji uzupelniany jest numerem zrodla danych
			String detachedURI = ref.getReferenceURI().equals("DetachedReference")
					? ref.getReferenceURI() + "_" + documentNo : ref.getReferenceURI();

			// Only the default URI "DetachedReference" is made unique: the second source, for
			// example, becomes "DetachedReference_2". Any other URI is used as given.
			if (isBinary) {
				reference = createBinaryDetachedReference(detachedURI, id, 1 + referencesList.size());
				referencesList.add(reference);
			} else {

				// Without an expression no document is needed. With one, the data is parsed only
				// to supply namespace prefixes for the filter.
				if (null == xpathExpression) {
					reference = createDetachedReference(detachedURI, xpathExpression, id,
							1 + referencesList.size(), null);
				} else {
					Document doc = documentsMap.get(ref);
					if (null == doc) {
						doc = DOMUtils.parse(ref.getInputStream());
					}
					reference = createDetachedReference(detachedURI, xpathExpression, id,
							1 + referencesList.size(), doc);
				}
				referencesList.add(reference);
			}

			if ((cnt != 0) && null != description) {
				dataObjectsList.add(XAdESSignatureUtil.createDataObjectFormat(description, mimeType, "#" + reference.getId(),
						formatObjectID));
			}
			
			// The detached source is registered under the same URI that the reference uses, so
			// signing can dereference it.
			dereferencer.addDataSource(detachedURI, ref);
			break;

		}

		// A configured signer declaration adds one more DataObjectFormat, tied to the reference
		// just built for this source.
		String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration");

		if (StringUtils.isNotBlank(signerDeclaration)) {
			dataObjectsList.add(XAdESSignatureUtil.createSignerDeclarationFormat(signerDeclaration, reference));
		}
	}

	/**
	 * Metoda testująca zgodność danych ze źródła danych z danymi podpisanymi
	 * referencją. Na danych wykonywane są transformaty referencji, a obliczony
	 * skrót porównywany jest ze skrótem zapisanym w referencji.
	 * 
	 * @param ref
	 *            Sprawdzana referencja
	 * @param document
	 *            Dokument XML zawierający dane
	 * @param input
	 *            Źródło danych
	 * @param optionalPrefixes
	 *            Dodatkowe prefiksy referencji
	 * @return <code>true</code> jeśli skróty są zgodne,
	 *         <code>false</code> w przeciwnym przypadku
	 * @throws PKIException
	 * @throws IOException
	 */
	private boolean testReferenceData(Reference ref, Document document,
			java.io.InputStream input, Map<String, String> optionalPrefixes) throws IOException, PKIException {
		
		try {
			logger.debug("Rozpoczęcie testowania zgodności danych i referencji id: " + ref.getId());
			Map<String, String> prefixes = new HashMap<>();
			Data data = null;

			logger.debug("Pobranie obiektu reprezentującego dane podpisane referencją, zbudowanego na podstawie przekazanych danych");			
			// getReferencedData builds the input to the first transform from the source and may
			// fill prefixes. A null result ends the check early and counts as a match.
			Data refData = XAdESSignatureUtil.getReferencedData(ref, document, input, prefixes);

			if (refData == null) {
				return true;
			}

			// Prefix precedence: host document bindings overwrite those from getReferencedData,
			// and optionalPrefixes overwrite both.
			prefixes.putAll(DOMUtil.getNameSpaceMap(document));
			
			if (optionalPrefixes != null) {
				prefixes.putAll(optionalPrefixes);
			}
			
			DOMExtensionContext ctx = new DOMExtensionContext();
			// Reference caching is switched on only in debug mode.
			ctx.setProperty("javax.xml.crypto.dsig.cacheReference", debug);

			// ustawienie debugStream
			if (debug) {
				ctx.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
			}

			// mapowanie przestrzeni nazw
			for (Map.Entry<String, String> prefix : prefixes.entrySet()) {
				// Map keys are prefixes and values are namespace URIs, hence the swapped order for
				// putNamespacePrefix(namespaceURI, prefix).
				ctx.putNamespacePrefix(prefix.getValue(), prefix.getKey());
			}

			// Symulacja podpisywania danych.
			logger.debug("Pobranie listy transformat z referencji");			
			// The reference's transforms are replayed in their recorded order to reproduce the
			// bytes the signer digested.
			List<TransformService> transformServices = XAdESSignatureUtil.getTransformServices(ref, prefixes);

			data = refData;

			for (TransformService t : transformServices) {
				logger.debug("Przetwarzanie danych - transformata: " + t.getAlgorithm());			
				data = t.transform(data, ctx);
			}

			// A node set left after the last transform is canonicalized with inclusive C14N
			// without comments, the default XML Signature applies before digesting.
			if (data instanceof DOMNodeSetData) {				
				TransformService ts = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
				data = ts.transform(data, ctx);
			}

			// obliczanie digestu z przetworzonych danych.
			byte[] digest = Digest.digest(((OctetStreamData) data).getOctetStream(), ref.getDigestMethod()
					.getAlgorithm());

			if (logger.isDebugEnabled()) {
				logger.debug("Obliczono skrót z przekazanych danych: " + Base64.encode(digest));
				logger.debug("Skrót z referencji: " + Base64.encode(ref.getDigestValue()));
			}

			// porownanie digestow.
			return Arrays.equals(digest, ref.getDigestValue());

		} catch (ParserConfigurationException e) {
			// Parser, algorithm and transform failures are all wrapped as EXTERNAL_EXCEPTION, with
			// the original exception's class name as detail.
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
	 * Metoda weryfikująca zgodność danych podpisanych przez podpis z
	 * przekazanymi źródłami danych. Sprawdzane są kolejno referencje bez
	 * określonego typu lub typu Enveloped.
	 * 
	 * @param document
	 *            Dokument XML zawierający dane
	 * @param sig
	 *            Sprawdzany podpis
	 * @param input
	 *            Źródła danych
	 * @return <code>true</code> podpis zweryfikowany pomyślnie, <code>false</code>
	 *         w przeciwnym przypadku
	 * @throws IOException
	 * @throws PKIException
	 */
	@SuppressWarnings("unused")
	private boolean testSignatureData(Document document, XAdESSignature sig, ReferenceDataSource ...input)
			throws IOException, PKIException {
		
		// Pairs sources with references by position. Only references with a null Type or a Type
		// equal to Transform.ENVELOPED take a source. It returns true as soon as the sources run
		// out, so references after that point are not checked.
		logger.debug("Rozpoczęcie testowania zgodności danych i podpisu id: " + sig.getId());		
		List<Reference> referencesList = XAdESSignatureUtil.getReferences(sig);
		int i = 0;

		for (Iterator<Reference> refIterator = referencesList.iterator(); refIterator.hasNext();) {
			
			Reference ref = refIterator.next();
			
			if (i >= input.length) {
				logger.debug("Przekazane żródła danych zostały przetworzone");		
				return true;
			}

			logger.debug("Rozpoczęcie testowania referencji id: " + ref.getId());									
			
			// References of other types, such as SignedProperties, are skipped without using up a
			// source.
			if ((ref.getType() == null) 
					|| ref.getType().equals(Transform.ENVELOPED)) {
				logger.debug("Referencja nie ma określonego typu lub jest typu Enveloped");		
				
				if (!testReferenceData(ref, document, input[i].getInputStream(), null)) {
					return false;
				}
				i++;
			} else {
				logger.debug("Referencja jest typu: " + ref.getType() + " nie bedzie testowana");		
			}
		}
		
		return true;
	}

	/**
	 * Metoda zwraca dokument XML, w którym umieszczony zostanie podpis. Dla
	 * podpisu ENVELOPED jest to dokument podpisywany, w pozostałych
	 * przypadkach nowy pusty dokument.
	 * 
	 * @param signatureType
	 *            Typ podpisu
	 * @param dataSource
	 *            Źródło danych
	 * @param isBinary
	 *            Czy dane są binarne
	 * @param documentsMap
	 *            Mapa (Datasource, Document) sparsowanych dokumentów XML
	 * @return Dokument XML podpisu
	 * @throws IOException
	 * @throws PKIException
	 */
	private Document loadDocument(SignatureType signatureType, ReferenceDataSource dataSource,
			boolean isBinary, Map<ReferenceDataSource, Document> documentsMap) throws IOException, PKIException {
		
		Document doc = null;
		DocumentBuilderFactory dbf;

		try {
			dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the signature API to find ds and XAdES elements by
			// namespace.
			dbf.setNamespaceAware(true);
			// wylaczenie encji zewnetrznych w parsowanych dokumentach
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Together the three features stop the parser from fetching external entities or DTDs
			// while reading the source.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			switch (signatureType) {

				// An enveloped signature is placed inside the data document itself, so that
				// document becomes the host.
				case ENVELOPED:
					doc = documentsMap.get(dataSource);

					if (null == doc) {
						doc = dbf.newDocumentBuilder().parse(dataSource.getInputStream());
					}
					break;

				// Enveloping and detached signatures start from a new, empty document.
				// signAndValidate then uses the document node itself as the parent of the
				// signature.
				case ENVELOPING:
					if (isBinary) {
						doc = dbf.newDocumentBuilder().newDocument();
						doc.createElement("Signatures");
					} else {
						doc = dbf.newDocumentBuilder().newDocument();
						doc.createElement("Signatures");
					}
					break;

				case DETACHED:
					doc = dbf.newDocumentBuilder().newDocument();
					doc.createElement("Signatures");
					break;

				default:
					break;
			}
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

		return doc;
	}

	/**
	 * Metoda zawierjąca wspólny fragment kodu odpowiedzialny za budowanie
	 * podpisu.
	 * 
	 * @param id
	 *            Identyfikator wykorzystywany w elementach XML
	 *            <code>Signature</code>, <code>SignatureValue</code>,
	 *            <code>Reference</code> generowanego podpisu
	 * @param isCounterSignature
	 *            Czy podpis jest kontrasygnaturą
	 * @param certPath
	 *            Ścieżka certyfikacji podpisu
	 * @param policy
	 *            Polityka podpisu
	 * @param referencesList
	 *            Lista referencji
	 * @param xmlObjectsList
	 *            Lista obiektów XML
	 * @param dataObjectsList
	 *            Lista obiektów danych
	 * @return Podpis
	 * @throws PKIException
	 */
	private XAdESSignature buildSignature(String id, boolean isCounterSignature, CertificationPath certPath,
			XMLSignaturePolicy policy,
			List<Reference> referencesList, List<XMLObject> xmlObjectsList,
			List<DataObjectFormat> dataObjectsList) throws PKIException {
		try {
			// tworzenie obiektu XMLSignature
			logger.debug("Budowanie podpisu");			
			XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM",
					new XSecProvider());

			XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);

			// The identifier type defaults to CERTIFICATE and is trimmed and upper-cased, so "
			// certificate " is read the same way.
			String certificateIdentifierType = signProperties.getProperty(
					"pl.pelritec.procertum.xades.certificateIdentifierType", "CERTIFICATE").trim().toUpperCase();

			// The countersignature flag and the policy data go to createSignedInfo. The id feeds
			// the element Ids, and the references are used in the given order.
			SignedInfo signedInfo = XAdESSignatureUtil.createSignedInfo(signProperties, isCounterSignature, policyInfo,
					id, referencesList);
			KeyInfo keyInfo = XAdESSignatureUtil.createKeyInfo(signProperties, policyInfo, id, certPath,
					certificateIdentifierType);

			List<XMLObject> objects = new ArrayList<>();

			// wlasciwosci kwalifikowane dodawane tylko dla formatu XAdES
			if (signProperties.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES").equals("XAdES")) {
				// Only the default format XAdES adds the QualifyingProperties object. Any other
				// value of the property produces a plain XML signature, and dataObjectsList is
				// then not used.
				objects.add(sigFactory.newXMLObject(
						Collections.nCopies(1, XAdESSignatureUtil.createQualifyingProperties(signProperties, policyInfo, certPath,
								dataObjectsList, id)), null, null, null));
			}

			// Countersignatures pass null here and carry no data objects of their own.
			if (xmlObjectsList != null) {
				objects.addAll(xmlObjectsList);
			}

			// The Signature and SignatureValue Ids come from the same id. Countersigning later
			// points at the SignatureValue Id, so it has to be set here.
			return (XAdESSignature) sigFactory.newXMLSignature(signedInfo, keyInfo, objects, XAdESSignatureUtil.createId(
					"Signature", id), XAdESSignatureUtil.createId("SignatureValue", id));
			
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
	 * Metoda kontrasygnująca przekazany podpis
	 * 
	 * @param signature
	 *            Podpis do kontrasygnującego
	 * @param certPath
	 *            Ścieżka certyfikacji kontrasygnatury
	 * @param privateKey
	 *            Klucz prywatny wykorzystywany do tworzenia kontrasygnatury
	 * @param policy
	 *            Polityka podpisu
	 * @param timestamp
	 *            Czy uzyskać dla kontrasygnatury znacznik czasu
	 * @throws PKIException
	 */
	private void countersignSignature(XAdESSignature signature, CertificationPath certPath, PrivateKey privateKey,
			XMLSignaturePolicy policy, boolean timestamp) throws PKIException {
		
		String signatureValueId = signature.getSignatureValue().getId();
		
		// The countersignature reference is "#" plus this Id, so a blank Id is rejected before
		// anything is built.
		if (StringUtils.isBlank(signatureValueId)) {
			throw new IllegalArgumentException(
					"Can't add countersignature to signature without Id attribute in SignatureValue element");
		}

		try {
			logger.debug("Kontrasygnowanie sygnatury od id: {}" , signature.getId());
			
			QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance(
					"DOM", new XSecProvider());

			// Each countersignature gets a fresh id, keeping element Ids unique when
			// countersignAll processes several signatures.
			String counterSignatureId = generateId();

			ArrayList<Reference> referenceList = new ArrayList<>();
			referenceList.add(createCountersignatureReference(signature, counterSignatureId, 1));

			XAdESSignature counterSignature = buildSignature(counterSignatureId, true, certPath, policy,
					referenceList, null, null);

			// The countersignature is appended to the target signature before signing. This way
			// the element exists in the document when signAndValidate looks it up by Id for
			// validation.
			DOMExtensionContext context = new DOMExtensionContext();			
			context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
			CounterSignature countersig = xadesFactory.newCounterSignature(counterSignature);
			signature.appendCounterSignature(countersig, context);

			// No base URI or dereferencer is needed, because the only reference points inside the
			// same document.
			signAndValidate(counterSignature, null, privateKey, certPath.getTargetCertificate().getPublicKey(),
					policy, null, context);

			// A time stamp is added only when the policy lists timeStampToken as a required
			// unsigned property. The timestamp flag is passed on to addTimeStamp.
			if (new XAdESPolicyInfo(policy).isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
				XAdESSignatureUtil.addTimeStamp(document, counterSignature, counterSignatureId, policy, timestamp,
						signProperties);
			}
			
			logger.debug("Kontrasygnowanie sygnatury Id: " + signature.getId() + " zakończone");			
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

	private void signAndValidate(XAdESSignature signature, String baseURI, PrivateKey signKey, PublicKey verifyKey,
			XMLSignaturePolicy policy, URIDereferencer dereferencer, DOMExtensionContext optionalContext)
			throws UniXAdESVerifyException, PKIException {
		
		logger.debug("Podpisywanie sygnatury Id: " + signature.getId());					                  						
		// generate signature value
		try {
			DOMSignContext context;
			// The signature is marshalled under the root element. For a document without a root,
			// the document node is used instead.
			Element root = document.getDocumentElement();

			// An extension context supplied by countersignSignature is turned into a countersign
			// context through CryptoContextUtil. Other callers get a plain sign context.
			if (null != optionalContext) {
				logger.debug("Przekazano ExtensionContext, tworzymy przy jego pomocy CounterSignContext");
				if (null == root) {
					context = CryptoContextUtil.createCounterSignContext(optionalContext, signKey, document, document);
				} else {
					context = CryptoContextUtil.createCounterSignContext(optionalContext, signKey, root, root);
				}
			} else {
				logger.debug("Nie przekazano ExtensionContext, tworzymy nowy SignContext");
				if (null == root) {
					context = CryptoContextUtil.createSignContext(signKey, document, document);
				} else {
					context = CryptoContextUtil.createSignContext(signKey, root, root);
				}
			}

			// The generated elements use the ds and xades prefixes for the two namespaces.
			context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
			// The base URI is used when resolving relative reference URIs. Countersignatures pass
			// null.
			context.setBaseURI(baseURI);

			if (null != dereferencer) {
				context.setURIDereferencer(dereferencer);
			}

			// Reference caching follows the debug flag, as in testReferenceData.
			context.setProperty("javax.xml.crypto.dsig.cacheReference", debug);

			// ustawienie debugStream
			if (debug) {
				context.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
			}

			logger.info("Generowanie sygnatury");
			signature.sign(context);
			logger.info("Generowanie sygnatury zakończone");			

			// walidowanie wartości podpisu
			logger.info("Walidacja wartości sygnatury");
			logger.debug("Szukanie w dokumencie podpisu elementu walidowanej sygnatury id: " + signature.getId());			
			// The signature is unmarshalled again from the document, so the check covers the
			// marshalled form and not only the in-memory object.
			XAdESSignatureUtil.SignatureEntry entry = XAdESSignatureUtil.findSignatureEntry(signature.getId(), document);
			// Validation starts at the signature's own element, with the target certificate's
			// public key.
			DOMValidateContext valContext = CryptoContextUtil.createValidateContext(verifyKey, entry.getNode(), entry.getNode());
			valContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");		
			valContext.setDefaultNamespacePrefix("");
			valContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug);

			// ustawienie debugStream
			if (debug) {
				valContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
			}

			logger.debug("Odtwarzanie walidowanej sygnature ze znalezionego elementu");			
			XAdESSignature userSig = (XAdESSignature) XMLSignatureFactory.getInstance("DOM",
					new XSecProvider()).unmarshalXMLSignature(valContext);
			logger.debug("Rozpoczęcie operacji walidowania sygnatury");			
			// Only the SignatureValue is validated against verifyKey, over SignedInfo. A false
			// result raises UniXAdESVerifyException carrying the signature Id.
			if (!userSig.getSignatureValue().validate(valContext)) {
				logger.debug("Walidacja wartości sygnatury nie powiodła się");										
				throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED, userSig.getId());
			} else {
				logger.debug("Walidacja wartości sygnatury wykonana");										
			}
			logger.info("Walidacja wartości sygnatury zakończona");			
		} catch (XMLSignatureException e) {
			// Both library failures are logged before being wrapped as EXTERNAL_EXCEPTION.
			logger.error("", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (MarshalException e) {
			logger.error("", e);
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Wraps a provider TransformImpl so subclasses can change the input in preprocess and check or
	 * replace the result in postprocess. Every other method forwards to the wrapped transform, so
	 * marshalling writes the wrapped algorithm and parameters unchanged.
	 */
	private static class DelegatingTransform extends TransformImpl {
		private TransformImpl wrapped;

		protected Data preprocess(Data originalData) throws TransformException {
			return originalData;
		}

		protected Data postprocess(Data transformedData) throws TransformException {
			return transformedData;
		}

		public DelegatingTransform(Transform transform) {
			// A transform that is not a TransformImpl throws ClassCastException here. The callers
			// in this class pass transforms from XSecProvider factories.
			this.wrapped = (TransformImpl) transform;
		}

		public AlgorithmParameterSpec getParameterSpec() {
			return wrapped.getParameterSpec();
		}

		public Data transform(Data data, XMLCryptoContext xmlCryptoContext, OutputStream outputStream)
				throws TransformException {
			Data d2 = preprocess(data);
			// The output-stream variant runs the same hooks, so the empty-result check applies
			// whichever entry point the library calls.
			return postprocess(wrapped.transform(d2, xmlCryptoContext, outputStream));
		}

		public Data transform(Data data, XMLCryptoContext xmlCryptoContext) throws TransformException {
			Data d2 = preprocess(data);
			return postprocess(wrapped.transform(d2, xmlCryptoContext));
		}

		public String getAlgorithm() {
			return wrapped.getAlgorithm();
		}

		public boolean isFeatureSupported(String s) {
			return wrapped.isFeatureSupported(s);
		}

		public String getLocalName() {
			return wrapped.getLocalName();
		}

		public String getNamespace() {
			return wrapped.getNamespace();
		}

		public TransformService getTransformService() {
			return wrapped.getTransformService();
		}

		public Node marshal(DOMCryptoContext domCryptoContext, Node node, Node node1) throws MarshalException {
			return wrapped.marshal(domCryptoContext, node, node1);
		}

		public String toString() {
			return wrapped.toString();
		}
	}
	
	/**
	 * Signing constructor: all sources go into one new signature. It chooses the host document,
	 * builds references and objects for each source, then signs, validates and optionally
	 * time-stamps the result.
	 */
	public XAdESDocument(String originalDocument, byte[] sigPolString, CertificationPath certPath, PrivateKey
			privateKey, XMLSignaturePolicy policy, boolean timestamp,
			SignProperties signProperties, ReferenceDataSource ... input) throws IOException, UniTSTException, PKIException  {
		
		Map<ReferenceDataSource, Document> documentsMap = new HashMap<>();

		this.signProperties = signProperties;

		String id = generateId();

		// The host is the first ENVELOPED source. Without one, the first source decides, so
		// sources [DETACHED, ENVELOPED, ENVELOPED] give index 1. With no sources at all, the
		// access to input[0] throws ArrayIndexOutOfBoundsException.
		int index = -1;
		
		for (int i = 0; i < input.length; i++) {
			if (SignatureType.ENVELOPED == input[i].getSignatureType()) {
				index = i;
				break;
			}
		}
		
		if (index == -1) {
			index = 0;
		}
		
		// dokument podpisu tworzony jest na podstawie pierwszego zrodla typu ENVELOPED,
		// a jezeli takiego nie ma - na podstawie pierwszego zrodla danych
		
		document = loadDocument(input[index].getSignatureType(), 
				input[index],
				input[index].isBinary(),
				documentsMap);

		try {
			List<Reference> referencesList = new ArrayList<>();
			List<XMLObject> xmlObjectsList = new ArrayList<>();
			List<DataObjectFormat> dataObjectsList = new ArrayList<>();

			// documentNo is 1-based and is used only to suffix the default detached URI.
			int documentNo = 1;

			// One dereferencer collects every detached source, so the single signing call can
			// resolve all of them.
			DataSourceDereferencer2 dereferencer = new DataSourceDereferencer2();   

			for (ReferenceDataSource ref : input) {
				addReferenceObjects(ref, documentNo, id, 
						referencesList, xmlObjectsList, dataObjectsList,
						documentsMap, dereferencer); 
				documentNo++;
			}

			XAdESSignature signature = buildSignature(id, false, certPath, policy, referencesList, xmlObjectsList,
					dataObjectsList);
			// The base URI "." goes to the sign context, and the detached URIs are served by the
			// dereferencer filled above.
			signAndValidate(signature, ".", privateKey, certPath.getTargetCertificate().getPublicKey(), policy,
					dereferencer, null);

			// A time stamp is added only when the policy requires a timeStampToken unsigned
			// property.
			if (new XAdESPolicyInfo(policy).isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
				XAdESSignatureUtil.addTimeStamp(document, signature, id, policy, timestamp,
						signProperties);
			}
			
		} catch (InvalidAlgorithmParameterException e) {
			// Checked exceptions from reference building, parsing and URI decoding are all wrapped
			// as EXTERNAL_EXCEPTION.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XPathExpressionException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (org.apache.commons.codec.EncoderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (DecoderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Keeps the given document by reference. Later signing calls change the caller's DOM directly.
	 */
	public XAdESDocument(Document document, SignProperties signProperties) {
		this.signProperties = signProperties;
		this.document = document;
	}

	/**
	 * Parses the stream with XAdESSignatureUtil.parseDocument. Parser and unmarshalling failures
	 * become PKIException.
	 */
	public XAdESDocument(java.io.InputStream doc, SignProperties signProperties) throws IOException, PKIException {
		
		try {
			this.signProperties = signProperties;
			this.document = XAdESSignatureUtil.parseDocument(doc);
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Countersigns every signature found by unmarshalSignatures(document, true), then checks the
	 * whole document: equivalent signatures must still share one reference set, and every
	 * countersignature reference must be valid.
	 */
	@SuppressWarnings("unchecked")
	public void countersignAll(CertificationPath certPath, PrivateKey privateKey, XMLSignaturePolicy policy, boolean timestamp)
		throws UniTSTException, UniXAdESException, PKIException	{
		
		try	{
			List<XAdESSignature> signatureList = XAdESSignatureUtil.unmarshalSignatures(document, true);
			// A document without signatures is rejected before the private key is used.
			if (0 == signatureList.size()) {
				throw new UniXAdESException( PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
			}
			
			// The list is read once before the loop, so countersignatures added during the loop
			// are not countersigned themselves.
			for (java.util.Iterator<XAdESSignature> iterator = signatureList.iterator(); iterator.hasNext();) {
				XAdESSignature xadesSignature = (XAdESSignature) iterator.next();
				countersignSignature(xadesSignature, certPath, privateKey, policy, timestamp);
			}

			if (!XAdESSignatureUtil.haveEquivalentReferenceSets(document)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
			}

			if (!XAdESSignatureUtil.haveValidCountersignatureReferences(document)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
			}
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	public void countersignById(String signatureId, CertificationPath certPath, PrivateKey privateKey, XMLSignaturePolicy policy, boolean timestamp)
			throws UniTSTException, UniXAdESException, PKIException {	
		
		try	{
			// Unlike countersignAll, this calls unmarshalSignatures with false and picks one
			// signature by Id through findSignatureById.
			List<XAdESSignature> signaturesList = XAdESSignatureUtil.unmarshalSignatures(document, false);
			XAdESSignature xadesSignature = XAdESSignatureUtil.findSignatureById(signaturesList, signatureId);

			// An unknown Id fails with SIGNATURE_ID_NOT_FOUND before anything is written to the
			// document.
			if (xadesSignature == null) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);
			}
			
			countersignSignature(xadesSignature, certPath, privateKey, policy, timestamp);

			if (!XAdESSignatureUtil.haveEquivalentReferenceSets(document)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
			}

			if (!XAdESSignatureUtil.haveValidCountersignatureReferences(document)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
			}
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Adds a second signature over the same data as the first existing one. Sources are checked
	 * and matched, references copied, format entries carried over, and the new signature is
	 * signed, checked against the document and optionally time-stamped.
	 */
	public void addEquivalentSignature(String baseURI, CertificationPath certPath, PrivateKey privateKey,
			XMLSignaturePolicy policy, boolean timestamp, ReferenceDataSource... input) throws IOException, UniTSTException, UniXAdESException, PKIException {
		
		logger.debug("Dodawanie podpisu równoważnego");							
		
		try {
			String id = generateId();			
			// The first signature in the list is the template. An empty list fails at get(0) with
			// IndexOutOfBoundsException.
			List<XAdESSignature> signatureList = getSignatures(true);
			logger.debug("Tworzenie mapy źródeł danych");	                  
			Map<String, ReferenceDataSource> dataSources = buildSourceMap(signatureList.get(0), input);

			Map<Reference, Map<String, String>> optionalReferencesPrefixes = new HashMap<>();
			URIDereferencer dereferencer = createDereferencer(signatureList.get(0), optionalReferencesPrefixes,
					dataSources);
			logger.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi.");	                  			
			// The data check runs before any element is added, so data that does not match leaves
			// the document unchanged.
			verifyDataSources(document, signatureList.get(0), dataSources, optionalReferencesPrefixes);

			// tworzenie referencji podpisu równoważnego			
			Map<String, String> updatedReferences = new HashMap<>();
			// Numbering starts at 1. updatedReferences receives the pairs of old and new reference
			// Ids.
			List<Reference> referencesList = createEquivalentReferences(signatureList.get(0), id, 1,
					optionalReferencesPrefixes, updatedReferences, input);
			List<DataObjectFormat> dataObjectsList = XAdESSignatureUtil.getDataObjectFormats(signatureList.get(0));
			List<DataObjectFormat> outSignatures = new ArrayList<>();
			ObjectIdentifier formatObjectIdentifier = null;
			Identifier identifier = null;
			String globalID = "";

			// Only format entries with the fixed signed-file identifier URI set by
			// addReferenceObjects are copied. Entries without an object identifier keep an empty
			// globalID and are dropped.
			for (DataObjectFormat o : dataObjectsList) {
				globalID = "";
				formatObjectIdentifier = o.getObjectIdentifier();
				if (null != formatObjectIdentifier) {
					identifier = formatObjectIdentifier.getIdentifer();
					globalID = identifier.getURI();
				}
				
				if ("http://www.pki.example/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1".equals(globalID)) {
					outSignatures.add(XAdESSignatureUtil.copyDataObjectFormat(o, updatedReferences));
				}
			}

			// Sprawdzenie, czy deklaracja użytkownika ma byc zawarta w sygnaturze
			String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration");

			// With a signer declaration configured, one declaration entry is added for each copied
			// reference, not just one in total.
			if (StringUtils.isNotBlank(signerDeclaration)) {
				for (Reference ref : referencesList) {
					outSignatures.add(XAdESSignatureUtil.createSignerDeclarationFormat(signerDeclaration, ref));
				}
			}

			XAdESSignature xml = buildSignature(id, false, certPath, policy, referencesList, null, outSignatures);

			Element e = document.getDocumentElement();

			// Jezeli glownym elementem dokumentu jest sam podpis,
			// jest on przenoszony do nowego elementu Signatures.
			if (e != null
					&& "http://www.w3.org/2000/09/xmldsig#".equals(e.getNamespaceURI())
					&& "Signature".equals(e.getLocalName())) {

				// signAndValidate places the new signature under the root element, so without this
				// move it would end up inside the old signature. Afterwards both signatures are
				// siblings under the Signatures element, which has no namespace.
				Element es = document.createElement("Signatures"); 
				document.removeChild(e); 
				es.appendChild(e); 
				document.appendChild(es); 
				document.getDocumentElement();
			}

			if (baseURI == null) {
				baseURI = ".";
			}

			// A null or relative base becomes an absolute file: URI string through File.toURI, so
			// relative paths resolve against the working directory.
			baseURI = new File(baseURI).toURI().toASCIIString();
			
			signAndValidate(xml, baseURI, privateKey, certPath.getTargetCertificate().getPublicKey(), policy, dereferencer, null);

			// Both checks run over the whole document after signing, so a failure is raised with
			// the new signature already in the DOM.
			if (!XAdESSignatureUtil.haveEquivalentReferenceSets(document)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
			}

			if (!XAdESSignatureUtil.haveValidCountersignatureReferences(document)) {
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
			}

			if (new XAdESPolicyInfo(policy).isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
				XAdESSignatureUtil.addTimeStamp(document, xml, id, policy, timestamp,
						signProperties);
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
	 * Funkcja verifySourcesMatchSignature umozliwia potwierdzenie ze dane
	 * podpisane istniejacym podpisem sa zawarte w przekazywanych do
	 * modulu zrodlach danych typu ReferenceDataSource.
	 * 
	 * @param dataSources
	 *            Źródła danych
	 * @throws IOException
	 * @throws PKIException
	 */
	public void verifySourcesMatchSignature( ReferenceDataSource ... dataSources) throws IOException, PKIException {
		
		logger.debug("Testowanie zgodności przekazanych danych z danymi podpisanymi istniejącym podpisem");						
		// When no sources are given, nothing is checked and the call returns normally.
		if(dataSources.length > 0) {	
			
			logger.debug("Przekazano źródła danych");						
			
			// Only the first signature returned by getSignatures is compared.
			XAdESSignature xadesSignature = getSignatures(true).get(0);

			logger.debug("Rozpoczęcie testowania zgodności danych i podpisu id: {}", xadesSignature.getId());																		
			
			int i = 0;
			List<Reference> referencesList = XAdESSignatureUtil.getReferences(xadesSignature);
			
			logger.debug("Rozpoczęcie testowania referencji podpisu");																					
			
			// Sources are matched to references by position. The i-th source goes to the i-th
			// reference that is untyped, Object-typed or enveloped-signature. Once the sources run
			// out the loop stops, so fewer sources than data references still pass.
			for (Reference ref : referencesList) {
				logger.debug("Rozpoczęcie testowania referencji id: {}", ref.getId());
				if (i >= dataSources.length) {					
					logger.debug("Wszystkie źródła danych zostały przetworzone");															
					break;
				}
				
				// Other typed references, such as SignedProperties, are skipped without using up a
				// source.
				if ((ref.getType() == null)
						|| ref.getType().equals("http://www.w3.org/2000/09/xmldsig#Object")
						|| ref.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {

					logger.debug("Referencja nie ma określonego typu lub jest typu Enveloped");																							
					// No extra prefixes are passed, so XPath2 references resolve only through the
					// host document and getReferencedData bindings.
					if (!testReferenceData(ref, document, dataSources[i].getInputStream(), null)) {
						logger.debug("Przekazane dane nie są danymi podpisanymi istniejącym podpisem");								
						throw new UniXAdESException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
					}
					i++;
				} else {
					logger.debug("Referencja jest typu: {} nie bedzie testowana", ref.getType());																										
				}
			}	

			logger.debug("Przekazane dane są danymi podpisanymi istniejącym podpisem");	
		
		} else {
			logger.debug("Nie przekazano źródeł danych");	
		}
	}
	
	/**
	 * Funkcja getSignatures zwraca wszystkie osadzone w dokumencie podpisy
	 * 
	 * @param strictMode
	 *            Parametr nie wpływa na wynik
	 * @return Lista z podpisami
	 */
	public List<XAdESSignature> getSignatures(boolean strictMode) throws PKIException {
		
		try {
			// Each call unmarshals afresh from document, so signatures and countersignatures added
			// since the last call are included.
			return XAdESSignatureUtil.unmarshalSignatures(document, true);
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	/**
	 * Funkcja listSignatures zwraca podpisy zawarte w dokumencie.
	 * 
	 * @return Lista z podpisami.
	 */
	public List<XAdESSignature> listSignatures() throws PKIException {
		
		try {
			// Uses the false mode of unmarshalSignatures, which countersignById and
			// getOCSPResponses also rely on.
			return XAdESSignatureUtil.unmarshalSignatures(document, false);
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	public XMLObject getXMLObject(String id) throws PKIException {
		// The id is passed unchanged to findXMLObject. writeSignedData calls it with a reference
		// URI that still has its "#".
		return XAdESSignatureUtil.findXMLObject(document, id);
	}

	/**
	 * Metoda zapisująca do strumienia dane podpisane, zawarte w podpisie
	 * typu enveloping.
	 * 
	 * @param os
	 *            <code>OutputStream</code>
	 * @throws IOException
	 * @throws PKIException
	 */
	public void writeSignedData(OutputStream os) throws IOException, PKIException {
		
		// Works on the first signature only and accepts exactly one reference to an internal
		// object. Every other shape of data reference is rejected with IllegalArgumentException.
		List<XAdESSignature> signatureList = getSignatures(true);
		
		if (signatureList.size() == 0) {
			throw new IllegalArgumentException("Signature does not contain any Signature element");
		}

		XAdESSignature sig = signatureList.get(0);

		List<?> references = sig.getSignedInfo().getReferences();

		if ((null == references) || (references.size() == 0)) {
			throw new IllegalArgumentException("Signature does not contain any reference");
		}

		Reference ref = null;
		Reference internalRef = null;

		for (int i = 0; i < references.size(); i++) {

			ref = (Reference) references.get(i);

			// References typed other than Object, such as SignedProperties, are ignored. Untyped
			// and Object-typed ones must point inside the document.
			if ((null != ref.getType()) && !ref.getType().equals("http://www.w3.org/2000/09/xmldsig#Object")) {
				continue;
			}

			if (null == ref.getURI()) {
				throw new IllegalArgumentException("Reference must not contain unspecified URI");
			}

			// An empty URI (enveloped) and external URIs are refused. Only a "#..." fragment is
			// accepted, and a second one is refused as well.
			if (ref.getURI().equals("")) {
				throw new IllegalArgumentException("Signature must not contain reference of type: ENVELOPED");
			}

			if (ref.getURI().startsWith("#")) {
				if (null != internalRef) {
					throw new IllegalArgumentException("Signature must not contain "
							+ "more than one references to internal XMLObject element");
				}

				internalRef = ref;
			} else {
				throw new IllegalArgumentException("Signature must not contain reference to DETACHED data");
			}
		}

		if (null == internalRef) {
			throw new IllegalArgumentException("Signature does not contain any reference to internal XMLObject element");
		}

		XMLObject xmlObject = XAdESSignatureUtil.findXMLObject(document, internalRef.getURI());

		if (null == xmlObject) {
			throw new IllegalArgumentException("Can not find XMLObject element");
		}

		try {
			Node node = ((DOMStructure) xmlObject).getNode();

			// An object without element children holds text: base64 text is decoded straight to
			// os, other text is written in the document's XML encoding. Element content is
			// serialized as XML instead.
			if (!DOMUtil.hasElementNodes(node)) {

				String encoding = ((Element) node).getAttribute("Encoding");
				Node dataNode = node.getFirstChild();
				String data = null;
				
				if (null != dataNode) {
					data = dataNode.getTextContent();
				}
				
				// Empty content is only logged. Neither branch then writes anything, since
				// IOUtils.write ignores null data.
				if (null == data) {
					logger.warn("Wypakowane z podpisu dane są puste");					
				}

				if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
					if (null != data) {						
						Base64.decode(data, os);
					}
				} else {
					// getXmlEncoding is null for a document without an XML declaration, and
					// IOUtils then uses the platform default charset.
					IOUtils.write(data, os, document.getXmlEncoding());
				}
			} else {
				NodeList nodes = node.getChildNodes();
				DOMUtil.serializeNodeListToStream(nodes, os);				
			}

		} catch (TransformerException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Metoda zapisująca obiekt danych do strumienia wyjściowego
	 * @param xadesSignatureId identyfikator podpisu
	 * @param xmlObjectId identyfikator obiektu
	 * @param os strumień wyjściowy
	 * @throws IOException
	 * @throws PKIException
	 */
	public void writeDataObject(String xadesSignatureId, String xmlObjectId, 
			OutputStream os) throws IOException, PKIException {
		
		// Picks the signature by exact Id and hands extraction of the object to
		// XAdESSignatureUtil.writeDataObject. A null xadesSignatureId throws NullPointerException.
		List<XAdESSignature> signatureList = getSignatures(true);

		if (signatureList.size() == 0) {
			throw new IllegalArgumentException("Signature does not contain any Signature element");
		}

		XAdESSignature sig = null;
		
		for (XAdESSignature xadesSignature : signatureList) {

			if (xadesSignatureId.equals(xadesSignature.getId())) {
				sig = xadesSignature;
				break;
			}
		}

		if (null == sig) {
			throw new IllegalArgumentException("Signature does not contain required Signature element");
		}

		// The object Id is passed on unchanged, and the method writes nothing itself.
		XAdESSignatureUtil.writeDataObject(document, sig, xmlObjectId, os);
	}

	/**
	 * Metoda zwracająca dane podpisane jako listę strumieni. Umożliwia
	 * odtworzenie podpisanych danych zawartych w obiektach podpisu.
	 * 
	 * @param xadesSignatureId
	 *            Identyfikator podpisu, z którego mają zostać pobrane obiekty
	 *            danych.
	 */
	public List<InputStream> getDataObjectStreams(String xadesSignatureId)
			throws PKIException, IOException {
		
		// Collects one in-memory stream per same-document reference whose object exists, in
		// reference order. Unlike writeSignedData, it accepts any number of internal references
		// and skips external or unresolved ones instead of failing.
		List<InputStream> streams = new ArrayList<InputStream>();
		List<XAdESSignature> listOfSignatures = getSignatures(true);

		if (listOfSignatures.size() == 0) {
			throw new IllegalArgumentException("Signature does not contain any Signature element");
		}

		XAdESSignature signature = null;
		
		for (XAdESSignature sig : listOfSignatures) {

			if (xadesSignatureId.equals(sig.getId())) {
				signature = sig;
				break;
			}
		}

		if (signature == null) {
			throw new IllegalArgumentException("Signature does not contain required Signature element");
		}

		for (Reference ref : (List<Reference>) signature.getSignedInfo().getReferences()) {
			
			String referenceURI = ref.getURI();
			
			// Only "#..." URIs qualify. Enveloped "" and external URIs are skipped, and so is a
			// null URI.
			if ((null == referenceURI)
					|| referenceURI.equals("")
					|| !referenceURI.startsWith("#")) {
				continue;
			}
			
			XMLObject xmlObject = XAdESSignatureUtil.findXMLObject(document, referenceURI);
			
			if (null == xmlObject) {
				continue;
			}

			try {
				Node node = ((DOMStructure) xmlObject).getNode();

				if (!DOMUtil.hasElementNodes(node)) {

					String encoding = ((Element) node).getAttribute("Encoding");

					// An empty object has no first child and gives empty content.
					Node dataNode = node.getFirstChild();
					String data = null == dataNode ? "" : dataNode.getTextContent();

					if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {

						// Base64 content is decoded fully into memory: the text "QUJD", for
						// example, gives the three bytes of "ABC".
						ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(data));
						streams.add(bais);
					} else {

						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// Plain text is encoded again with the document's XML encoding, or with
						// the platform default when that is null.
						IOUtils.write(data, os, document.getXmlEncoding());

						ByteArrayInputStream bais = new ByteArrayInputStream(os.toByteArray());
						streams.add(bais);
					}
				} else {
					
					NodeList nodes = node.getChildNodes();
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Element content is serialized as XML markup into a buffer, and the buffer is
					// then wrapped as a stream.
					DOMUtil.serializeNodeListToStream(nodes, os);

					ByteArrayInputStream bais = new ByteArrayInputStream(os.toByteArray());
					streams.add(bais);
				}
			} catch (TransformerException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
		}
		
		return streams;      
	}

	/**
	 * Metoda zwraca kolekcję odpowiedzi ocsp dołączonych do podpisów
	 * @return Lista z odpowiedziami OCSP
	 */
	public List<byte[]> getOCSPResponses() throws PKIException {
		
		// Walks every signature, its RevocationValues unsigned properties and the OCSP values
		// inside each, in that order. Signatures or properties without OCSP data are skipped, and
		// the list is empty when none exist.
		List<byte[]> ocspValues = new ArrayList<>();
		
		for (XAdESSignature signature : listSignatures()) {
			
			List<?> revocationValues = XAdESSignatureUtil.getUnsignedProperties(signature, ObjectID.id_aa_ets_revocationValues);
			
			if (null != revocationValues) {
				
				for (RevocationValues revocation : (List<RevocationValues>)revocationValues) {
					
					List<?> internalOCSPList = revocation.getOCSPValues();
					
					if (null != internalOCSPList) {
						
						for (EncapsulatedOCSPValue ocspValue : (List<EncapsulatedOCSPValue>)internalOCSPList) {
							// Each encapsulated response is added as bytes, with no parsing or
							// checking here.
							ocspValues.add(ocspValue.getOCSPResponse());
						}
					}
				}
			}
		}
		
		return ocspValues;
	}

	/**
	 * Metoda wypełnienia strumienia zawartością dokumentu xml.
	 * 
	 * @param os
	 *            <code>OutputStream</code>
	 * @throws PKIException
	 */
	public void writeDocument(OutputStream os) throws PKIException {
		
		try {
			// Serializes the current DOM, including any signatures and countersignatures this
			// instance has added.
			XAdESSignatureUtil.writeDocument(document, os);
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformerException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
}
