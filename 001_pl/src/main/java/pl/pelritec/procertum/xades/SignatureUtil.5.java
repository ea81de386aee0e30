package pl.pelritec.procertum.xades;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.filter.impl.dsig.Traverser;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.DOMUtil;

/**
 * Holds only static helpers and is never instantiated.
 */
abstract class SignatureUtil {

    /**
     * Pairs a signature element with its nesting depth. Depth 0 is a top-level signature, and any
     * depth above 0 is a countersignature.
     */
    static class WrappedSignatureElement {
        private Element element = null;
        private int level = 0;

        public WrappedSignatureElement(Element element, int level) {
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
            return (level > 0);
        }
    }

    /**
     * Classification produced by getReferenceType. UNKNOWN covers a missing or unparseable URI, an
     * unresolved fragment, and an unrecognised Type.
     */
    public enum ReferenceType {
        UNKNOWN,
        COUNTERSIGNATURE,
        SIGNED_PROPERTIES,
        BINARY_ENVELOPING,
        XML_ENVELOPING,
        ENVELOPED,
        DETACHED;
    }

    private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);

    /**
     * Metoda zwraca listę wszystkich podpisów i współpodpisów w dokumencie
     *
     * @param signatureDocument Dokument z podpisem
     * @param topLevel flaga określająca, czy ma zwracać listę zawierającą tylko top-level
     * podpisy lub wszystkie podpisy
     *
     * @return {@code List<WrappedSignatureElement>} lista elementów podpisów dokumentu
     */
    public static List<WrappedSignatureElement> getSignatureElements(Document signatureDocument, boolean topLevel) {
        if (topLevel)
            return getTopLevelSignatureElements(signatureDocument.getDocumentElement());
        else
            return getAllSignatureElements(signatureDocument.getDocumentElement(), 0);
    }

    /**
     * Metoda zwraca element podpisu o zadanym Id
     *
     * @param signatureId Id podpisu
     * @param signatureDocument Dokument z podpisem
     * @return {@code WrappedSignatureElement} podpis o zadanym Id
     * @see WrappedSignatureElement
     */
    public static WrappedSignatureElement getSignatureElement(String signatureId, Document signatureDocument) {
        log.debug("Szukanie w dokumencie podpisu sygnatury id: {} w elemencie: {}", signatureId, signatureDocument.getDocumentElement().getNodeName());
        return getSignatureElement(signatureId, signatureDocument.getDocumentElement(), 0);
    }

    /**
     * Metoda zwraca listę wszystkich podpisów i współpodpisów z dokumentu
     *
     * @param signatureDocument podpis
     * @param topLevel flaga określająca, czy ma zwracać listę zawierającą tylko top-level
     * podpisy lub wszystkie
     * @return {@code List<XAdESSignature>} listę podpisów obecnych w dokumencie
     * @see WrappedSignatureElement, XAdESSignature
     */
    public static List<XAdESSignature> getSignatures(Document signatureDocument, boolean topLevel) throws MarshalException {
        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        List<WrappedSignatureElement> signatureElements = null;
        if (topLevel)
            signatureElements = getTopLevelSignatureElements(signatureDocument.getDocumentElement());
        else
            signatureElements = getAllSignatureElements(signatureDocument.getDocumentElement(), 0);

        for (WrappedSignatureElement signatureElement : signatureElements) {
            DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(), signatureElement.getElement());
            // Referenced data is not cached in this context, so unmarshalling keeps no copy of
            // dereferenced or digested input.
            validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
            // Elements in the XAdES 1.3.2 namespace, and those in the default namespace, get an
            // empty prefix in this context.
            validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");
            validateContext.setDefaultNamespacePrefix("");
            // A new provider and factory are made for each element. The cast assumes the IAIK
            // factory returns an XAdESSignature, and any other type throws ClassCastException.
            result.add((XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider())
                .unmarshalXMLSignature(validateContext));
        }
        return result;
    }

    /**
     * Metoda zwraca listę podpisów top-level wraz z ich współpodpisami
     *
     * @param topSignatures {@code List<XAdESSignature>} top-level podpisy
     * @return obiekty XAdESSignature
     */
    public static List<XAdESSignature> getSignatures(List<XAdESSignature> topSignatures) {
        // The order is each top-level signature followed directly by its countersignatures.
        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        for (XAdESSignature signature : topSignatures) {
            result.add(signature);
            result.addAll(getCounterSignatures(signature));
        }
        return result;
    }

     /**
     * Metoda zwraca podpis o podanym identyfikatorze
     * @param signatureId identyfikator podpisu
     * @param topSignatures top-level podpisy
     * @return obiekt XAdESSignature
     */
    public static XAdESSignature getSignature(List<XAdESSignature> topSignatures, String signatureId) {
        // Each top-level signature is checked before its countersignatures, and the first match in
        // list order is returned. The result is null when nothing matches.
        for (XAdESSignature signature : topSignatures) {
            if (signature.getId().equals(signatureId))
                return signature;

            XAdESSignature counterSignature = getCounterSignature(signature, signatureId);
            if (null != counterSignature)
                return counterSignature;
        }
        return null;
    }

    /**
     * All signature elements, nested ones included, are unmarshalled before the search. Parse and
     * unmarshal failures are wrapped in PKIException, while IOException passes through.
     */
    public static XAdESSignature getSignature(InputStream signature, String signatureId) throws PKIException, IOException {
        try {
            Document signatureDocument = parseSignature(signature);
            return getSignature(getSignatures(signatureDocument, false), signatureId);

        } catch (MarshalException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());

        } catch (SAXException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());

        } catch (ParserConfigurationException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Metoda zwraca referencję z podpisu o podanym identyfikatorze. W przypadku wielu referencji
     * o podanym identyfikatorze zwracana jest pierwsza znaleziona.
     *
     * @param signature podpis
     * @param id identyfikator referencji
     * @return obiekt api-xmlsec reprezentujący referencję
     * @see javax.xml.crypto.dsig.Reference
     */
    public static javax.xml.crypto.dsig.Reference findReferenceById(XAdESSignature signature, String id) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    // id must be non-null. References without an Id never match, and the first
                    // match in SignedInfo order is returned.
                    if (id.equals(reference.getId()))
                        return reference;
                }
            }
        }
        return null;
    }

    /**
     * Metoda zwraza referencję z podpisu o podanym URI (#id). W przypadku wielu referencji o podanym URI
     * jako wynik zwracana jest pierwsza znaleziona.
     *
     * @param signature podpis
     * @param uri URI (np.: #id)
     * @return {@code javax.xml.crypto.dsig.Reference} lub {@code null} w przypadku braku referencji lub brak pasujących kryteriów
     * @see javax.xml.crypto.dsig.Reference
     */
    public static javax.xml.crypto.dsig.Reference findReferenceByURI(XAdESSignature signature, String uri) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    // uri must be non-null. The comparison is exact string equality, so "#a" and
                    // "a" differ.
                    if (uri.equals(reference.getURI()))
                        return reference;
                }
            }
        }
        return null;
    }

    /**
     * Metoda zwraca referencję o podanym identyfikatorze. Jeżeli nie zostanie znaleziony żaden element o
     * podanym identyfikatorze zwracana jest wartość {@code null}.
     * Pierwsza pasująca referencja zwracana jest jako wynik wyszukiwania.
     *
     * @param signature podpis
     * @param referenceId identyfikator referencji
     * @return obiekt api-xmlsec reprezentujący referencję
     * @see javax.xml.crypto.dsig.Reference
     */
    public static javax.xml.crypto.dsig.Reference getReference(XAdESSignature signature, String referenceId) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    // Same matching as findReferenceById: the first reference whose Id equals
                    // referenceId, or null.
                    if (referenceId.equals(reference.getId()))
                        return reference;
                }
            }
        }
        return null;
    }

    /**
     * Metoda zwraca referencję o podanym identyfikatorze. Jeżeli nie zostanie znaleziony żaden element o
     * podanym identyfikatorze zwracana jest wartość {@code null}.
     * Pierwsza pasująca referencja o typie: "http://www.w3.org/2000/09/xmldsig#enveloped-signature"
     * lub bez typu zwracana jest jako wynik wyszukiwania.
     *
     * @param signature podpis
     * @param referenceId identyfikator referencji
     * @return obiekt api-xmlsec reprezentujący referencję
     * @see javax.xml.crypto.dsig.Reference
     */
    public static javax.xml.crypto.dsig.Reference getDataReference(XAdESSignature signature, String referenceId) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    // A match needs both an equal Id and a Type that is either enveloped-signature
                    // or absent. A reference with a countersignature or SignedProperties Type is
                    // never returned.
                    if (referenceId.equals(reference.getId())
                            && ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(reference.getType())
                            || null == reference.getType()))
                        return reference;
                }
            }
        }
        return null;
    }

    /**
     * Metoda zwraca wszystkie referencje z podpisu
     *
     * @param signature obiekt podpisu api-xmlsec
     * @return {@code List<javax.xml.crypto.dsig.Reference>} lista referencji z podpisu
     * @see javax.xml.crypto.dsig.Reference
     */
    public static List<javax.xml.crypto.dsig.Reference> getReferences(XAdESSignature signature) {
        // The result is a fresh list, so changing it leaves the signature's references untouched.
        List<javax.xml.crypto.dsig.Reference> result = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    result.add(reference);
                }
            }
        }
        return result;
    }

    /**
     * Metoda zwraca listę wszystkich referencji z podpisu, które spełniają następujące warunki:
     * <ul>
     *  <li>Posiadają niepuste URI</li>
     *  <li>Nie posiadają {@code Type}</li>
     *  <li>URI jest poprawne i nie jest referencją do elementu w dokumencie</li>
     * </ul>
     *
     * @param signature obiekt podpisu
     * @return {@code List<javax.xml.crypto.dsig.Reference>} lista referencji spełniających warunki
     * @see javax.xml.crypto.dsig.Reference
     */
    public static List<javax.xml.crypto.dsig.Reference> getDetachedDataReferences(XAdESSignature signature) {
        List<javax.xml.crypto.dsig.Reference> result = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    // Only untyped references with a non-empty URI are kept. A URI that fails to
                    // parse is dropped without notice, and "#id" fragments are excluded, so only
                    // external URIs remain.
                    if (null == reference.getType() && !StringUtils.isEmpty(reference.getURI())) {
                        URI uri = null;
                        try {
                            uri = new URI(reference.getURI());
                        } catch (Exception e) {
                        }
                        if ((null != uri) && (!uri.isReference()))
                            result.add(reference);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Metoda zwraca listę wszystkich referencji z podpisu, które spełniają następujące warunki:
     * <ul>
     *  <li>Referencja ma typ {@code http://www.w3.org/2000/09/xmldsig#enveloped-signature} lub
     *  jej typ jest pusty</li>
     * </ul>
     */
    public static List<javax.xml.crypto.dsig.Reference> getDataReferences(XAdESSignature signature) {
        List<javax.xml.crypto.dsig.Reference> result = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    // The result is a new list in SignedInfo order, and it is empty when there is
                    // no SignedInfo or no references.
                    if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(reference.getType())
                            || null == reference.getType())
                        result.add(reference);
                }
            }
        }
        return result;
    }

    /**
     * Metoda zwraca listę transformat dla danej referencji.
     *
     * @param reference referencja
     * @param nameSpaceMap mapa przestrzeni nazw użyta do konstrukcji transformat XPath
     * @return {@code List<TransformService>} listę transformat
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public static List<TransformService> getTransformServices(javax.xml.crypto.dsig.Reference reference, HashMap<String, String> nameSpaceMap) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        List<TransformService> result = new ArrayList<TransformService>();
        List<Transform> transforms = reference.getTransforms();
        if (null != transforms) {
            log.debug("Pobrano " + transforms.size() + " transformat z referencji");
            for (Transform transform : transforms) {
                TransformService transformService;
                log.debug("Transformacja typu: " + transform.getAlgorithm());
                // An enveloped-signature transform is replaced by an XPath filter that drops every
                // node inside a Signature element with the reference's own prefix. For prefix "ds"
                // the expression is not(ancestor-or-self::ds:Signature), so nameSpaceMap must bind
                // that prefix. The cast assumes the reference is a DOM-backed object.
                if (transform.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                    transformService = TransformService.getInstance("http://www.w3.org/TR/1999/REC-xpath-19991116", "DOM");
                    Node transformNode = ((DOMStructure) reference).getNode();
                    transformService.init(new XPathFilterParameterSpec("not(ancestor-or-self::" + transformNode.getPrefix() + ":Signature)", nameSpaceMap));
                } else {
                    transformService = TransformService.getInstance(transform.getAlgorithm(), "DOM");
                    AlgorithmParameterSpec transformParameterSpec = transform.getParameterSpec();
                    if (null != transformParameterSpec) {
                        // XPath parameters are rebuilt with the caller's nameSpaceMap, so the
                        // prefixes in the expressions resolve against that map. A transform
                        // without parameters is used uninitialised. Any other parameter type must
                        // be a TransformParameterSpec, or the cast throws.
                        if (transformParameterSpec instanceof XPathFilterParameterSpec)
                            transformParameterSpec = new XPathFilterParameterSpec(((XPathFilterParameterSpec) transformParameterSpec).getXPath(), nameSpaceMap);
                        else if (transformParameterSpec instanceof XPathFilter2ParameterSpec) {
                            List<XPathType> xPathList = new ArrayList<XPathType>();
                            for (XPathType xPathType : (List<XPathType>) ((XPathFilter2ParameterSpec) transformParameterSpec).getXPathList()) {
                                xPathList.add(new XPathType(xPathType.getExpression(), xPathType.getFilter(), nameSpaceMap));
                            }
                            transformParameterSpec = new XPathFilter2ParameterSpec(xPathList);
                        }
                        transformService.init((TransformParameterSpec) transformParameterSpec);
                    }
                }
                result.add(transformService);
            }
        } else
            log.debug("Referencja nie posiada transformat");
        URI uri = null;
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException e) {
            }
        }

        // An empty URI gets inclusive C14N appended after all of the reference's own transforms.
        // Fragment references and URIs that cannot be parsed get nothing extra.
        if ((null != uri)) {
// Referencja z pustym URI
            if (uri.isEmpty()) {
                log.debug("Dodajemy transformatę canonizacji INCLUSIVE");
                result.add(TransformService.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM"));
            } // Referencja wewnątrzdokumentowa
            else if (uri.isReference()) {
            }
        }

        return result;
    }

    /**
     * Metoda zwraca definiowany referencją typ danej
     *
     * @param reference referencja
     * @param signatureDocument dokument z podpisem
     * @return {@code ReferenceType} typ danych
     * @see ReferenceType
     */
    public static SignatureUtil.ReferenceType getReferenceType(javax.xml.crypto.dsig.Reference reference, Document signatureDocument) {
        // An explicit Type always wins over URI analysis. The URI is examined only when Type is
        // absent, and an unknown non-null Type gives UNKNOWN.
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(reference.getType()))
            return ReferenceType.ENVELOPED;
        if ("http://uri.etsi.org/01903#CountersignedSignature".equals(reference.getType()))
            return ReferenceType.COUNTERSIGNATURE;
        if ("http://uri.etsi.org/01903#SignedProperties".equals(reference.getType()))
            return ReferenceType.SIGNED_PROPERTIES;
        if (null == reference.getType()) {
            URI uri = null;
            if (null != reference.getURI()) {
                try {
                    uri = new URI(reference.getURI());
                } catch (URIException e) {
                }
            }
// Brak URI lub URI niepoprawne
            if (null == uri)
                return ReferenceType.UNKNOWN;
            if (uri.isEmpty())
                return ReferenceType.ENVELOPED;
            else if (uri.isReference()) {
                // A fragment pointing to an element outside any Signature counts as enveloped. A
                // fragment pointing to a ds:Object inside a Signature is decided by that Object's
                // first child alone. Any other element inside a Signature falls through to
                // UNKNOWN.
                Element objectElement = DOMUtil.getElementById(signatureDocument, uri.getReference());
                if (null == objectElement)
                    return ReferenceType.UNKNOWN;
                else if (!DOMUtil.isContainedInElementNS(objectElement, "http://www.w3.org/2000/09/xmldsig#", "Signature"))
// Jeżeli element nie jest zawarty w elemencie podpisu
                    return ReferenceType.ENVELOPED;
                else if ("http://www.w3.org/2000/09/xmldsig#".equals(objectElement.getNamespaceURI()) && "Object".equals(objectElement.getLocalName())) {
                    Node contentNode = objectElement.getFirstChild();
                    if (null == contentNode)
                        return ReferenceType.UNKNOWN;
                    else if (contentNode.getNodeType() == Node.TEXT_NODE)
                        return ReferenceType.BINARY_ENVELOPING;
                    else
                        return ReferenceType.XML_ENVELOPING;
                }
            } else
                return ReferenceType.DETACHED;
        }
        return ReferenceType.UNKNOWN;
    }

    /**
     * Metoda indukuje na podstawie referencji zawartość wskazywanych przez nią danych
     *
     * @param reference referencja
     * @param signatureDocument dokument z podpisem
     * @param signedData {@link InputStream} ze źródłem danych dla referencji detached
     * @param nameSpaceMap mapa przestrzeni nazw uzupełniana o przestrzenie nazw z danych XML
     * @return javax.xml.crypto.Data
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     *
     * @see javax.xml.crypto.Data
     */
    public static Data getReferencedData(javax.xml.crypto.dsig.Reference reference, Document signatureDocument,
                                         InputStream signedData, Map<String, String> nameSpaceMap) throws IOException, ParserConfigurationException, SAXException {
        // signedData is read on every path that builds a result, and the caller keeps ownership of
        // the stream.
        URI uri = null;
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException e) {
            }
        }
        Data result = null;
        boolean xmlTransforms = false;
        boolean xPathFilterTransforms = false;
        List<Transform> transforms = reference.getTransforms();
        // xmlTransforms is set when any transform needs XML input. xPathFilterTransforms marks
        // XPath Filter 2 in particular, which turns off the empty-URI handling below.
        for (Transform transform : transforms) {
            if (transform.getAlgorithm().equals(CanonicalizationMethod.EXCLUSIVE) || transform.getAlgorithm().equals(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS)
                    || transform.getAlgorithm().equals(CanonicalizationMethod.INCLUSIVE) || transform.getAlgorithm().equals(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS)
                    || transform.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")
                    || transform.getAlgorithm().equals("http://www.w3.org/TR/1999/REC-xpath-19991116")
                    || transform.getAlgorithm().equals("http://www.w3.org/2002/06/xmldsig-filter2")
                    || transform.getAlgorithm().equals("http://www.w3.org/TR/1999/REC-xslt-19991116")) {
                xmlTransforms = true;
                if (transform.getAlgorithm().equals("http://www.w3.org/2002/06/xmldsig-filter2"))
                    xPathFilterTransforms = true;
            }
        }

        if (null != uri) {
            // With an XPath Filter 2 transform, an empty-URI reference yields no data, and the
            // method returns null.
            if (uri.isEmpty()) {
                if (!xPathFilterTransforms) {
// Znalezienie wszystkich elementów podpisu w dokumencie i przekształcenie ich
// do zaindukowanego zbioru elementów
                    if (null != reference.getType() && reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
// Konstrukcja zaindukowanego zbioru węzłów
// z elementu dokumentu do podpisania i elementu podpisującego
                        Document dataDocument = DOMUtils.parse(signedData);
                        DOMUtils.distributeNSDeclarations(dataDocument.getDocumentElement());
                        List<Element> signatureElements = DOMUtil.getChildElements(signatureDocument.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
                        if (signatureElements.size() > 0) {
                            for (Element signature : signatureElements) {
                                Element dataSignature = (Element) signature.cloneNode(true);
                                dataDocument.adoptNode(dataSignature);
                                dataDocument.getDocumentElement().appendChild(dataSignature);
                            }
                        }
                        result = new DOMNodeSetData(new Traverser(dataDocument, false, true));
                    } else {
                        Document dataDocument = DOMUtils.parse(signedData);
                        DOMUtils.distributeNSDeclarations(dataDocument.getDocumentElement());
                        result = new DOMNodeSetData(new Traverser(dataDocument, false, true));
                    }
                }
            } else if (uri.isReference()) {
                // A fragment that does not point to a ds:Object element yields null.
                Element objectElement = DOMUtil.getElementById(signatureDocument, uri.getReference());
                if (null != objectElement && objectElement.getNamespaceURI() != null && objectElement.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")
                        && objectElement.getLocalName() != null && objectElement.getLocalName().equals("Object")) {
                    Document signedDocument = DOMUtils.newDocument(true, false, false);
                    // The copy of the Object element keeps the original prefix and all original
                    // attributes, so the node set matches the signed element's form.
                    Element signedObjectElement = signedDocument.createElementNS("http://www.w3.org/2000/09/xmldsig#", objectElement.getPrefix() + ":" + "Object");
                    signedDocument.appendChild(signedObjectElement);
                    NamedNodeMap attributes = objectElement.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Attr newAttribute = (Attr) attributes.item(i).cloneNode(true);
                        signedDocument.adoptNode(newAttribute);
                        signedObjectElement.setAttributeNode(newAttribute);
                    }
                    // If the original element holds no xmlns declaration for its own prefix, a
                    // declaration binding "ds" to the xmldsig namespace is added.
                    if (!objectElement.hasAttribute("xmlns:" + objectElement.getPrefix())) {
                        Attr newAttribute = signedDocument.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds");
                        newAttribute.setValue("http://www.w3.org/2000/09/xmldsig#");
                        signedObjectElement.setAttributeNode(newAttribute);
                    }
                    // Only the first child decides the branch. For a text child, the stream is
                    // Base64-encoded when Encoding is the xmldsig base64 URI. Otherwise its bytes
                    // are decoded with the platform default charset. For any other child, the
                    // stream is parsed as XML.
                    String encoding = objectElement.getAttribute("Encoding");
                    Node contentNode = objectElement.getFirstChild();
                    if (null != contentNode) {
                        if (contentNode.getNodeType() == Node.TEXT_NODE) {
                            Text textNode;
                            if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
                                textNode = signedDocument.createTextNode(Base64.encode(signedData));
                            } else {
                                textNode = signedDocument.createTextNode(new String(IOUtils.toByteArray(signedData)));
                            }
                            signedObjectElement.appendChild(textNode);
                        } else {
                            Document signedDataDocument = DOMUtils.parse(signedData);
                            Map<String, String> dataNameSpaceMap = DOMUtil.getNameSpaceMap(signedDataDocument);
                            // Namespaces found in the data are merged into the caller's map. An
                            // existing prefix is overwritten by the data's binding.
                            nameSpaceMap.putAll(dataNameSpaceMap);
                            NodeList signedDataDocumentNodes = signedDataDocument.getChildNodes();
                            // The child nodes are copied into a list before any are moved, because
                            // the NodeList is live. Each adoptNode takes a node out of
                            // signedDataDocument, which would shift the indices while the loop
                            // walks them.
                            List<Node> signedDocumentNodes = new ArrayList<Node>(signedDataDocumentNodes.getLength());
                            for (int i = 0; i < signedDataDocumentNodes.getLength(); i++)
                                signedDocumentNodes.add(signedDataDocumentNodes.item(i));
                            for (Node signedDocumentNode : signedDocumentNodes) {
                                signedDocument.adoptNode(signedDocumentNode);
                                signedObjectElement.appendChild(signedDocumentNode);
                            }
                        }
                    }
                    DOMUtils.distributeNSDeclarations(signedObjectElement);
                    result = new DOMNodeSetData(new Traverser(signedObjectElement.getOwnerDocument(), false, true));
                }
            } else if (xmlTransforms) {
                Document dataDocument = DOMUtils.parse(signedData);
                DOMUtils.distributeNSDeclarations(dataDocument.getDocumentElement());
                Map<String, String> dataNameSpaceMap = DOMUtil.getNameSpaceMap(dataDocument);
                nameSpaceMap.putAll(dataNameSpaceMap);
                result = new DOMNodeSetData(new Traverser(dataDocument, true, true));
            } else
                result = new OctetStreamData(signedData);
        }
        return result;
    }
}
