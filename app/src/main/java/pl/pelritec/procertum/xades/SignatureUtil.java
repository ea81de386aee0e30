/*
 * Builds the parts of XAdES signatures through the IAIK QualifyingPropertiesFactory and the JSR
 * 105 XMLSignatureFactory, finds signatures and countersignatures both in the raw DOM and as
 * unmarshalled XAdESSignature objects, reads their properties and referenced data, appends time
 * stamps through a time stamp processor placed in the extension context, and checks caution
 * periods and reference consistency. Configuration keys read from SignProperties, BaseProperties
 * or CommonProperties choose the algorithms, the KeyInfo content and whether certificates, CRLs
 * and OCSP responses are written to files. The only static state is the logger; factories and
 * providers are created inside each call. Element ids come from generateId, which gives the same
 * result for the same name and suffix. That is how the SignedProperties reference made by
 * createSignedInfo and the Target made by createQualifyingProperties find their elements, so one
 * signing run must pass the same suffix to all of these builders.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.ResponseBytes;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CertifiedRole;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.filter.impl.dsig.Traverser;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.xades.impl.dom.properties.SigningTimeUTC;

/**
 * Klasa narzędziowa zawierająca operacje na obiektach iaik.xml.crypto.xades.
 * <p>
 * Holds only static helpers and is never instantiated.
 * <p>
 * Only static helpers; the class is abstract and package-private, so it is never instantiated and
 * is used only from within this package.
 * <p>
 * This class is abstract and package-private, and all its members are static.
 * <p>
 * Helper for XAdES checks: caution-period checks on OCSP and CRL issue times, algorithm URIs from
 * configuration, lookup of signed Object content, and integrity checks of equivalent signatures
 * and countersignatures.
 */
abstract class SignatureUtil {


	/**
	 * The only static field. Every other object, such as factories, providers and lists, is
	 * created inside each call. Messages are mostly at debug level, with warn for unknown
	 * algorithm names and skipped revocation entries and error for failed consistency or
	 * caution-period checks.
	 */
	private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);

	/**
	 * Collects every countersignature below signature at any depth, in pre-order: each
	 * countersignature comes before its own nested ones, and those come before its next sibling.
	 * For example, if A has countersignatures B and C and B has D, the result for A is [B, D, C].
	 * A missing QualifyingProperties, UnsignedProperties, UnsignedSignatureProperties or
	 * countersignature list gives an empty, modifiable list rather than null.
	 */
	private static List<XAdESSignature> getCounterSignatures(XAdESSignature signature) {
		QualifyingProperties qualifyingProperties = signature.getQualifyingProperties();
		if (null == qualifyingProperties)
			return new ArrayList<XAdESSignature>();
		UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
		if (null == unsignedProperties)
			return new ArrayList<XAdESSignature>();
		UnsignedSignatureProperties unsignedSignatureProperties = unsignedProperties.getUnsignedSignatureProperties();
		if (null == unsignedSignatureProperties)
			return new ArrayList<XAdESSignature>();
		List unsignedSignatureCounterSignatures = unsignedSignatureProperties.getCounterSignatures();
		if (null == unsignedSignatureCounterSignatures)
			return new ArrayList<XAdESSignature>();
		List<XAdESSignature> result = new ArrayList<XAdESSignature>();
		// The library returns a raw list, so each entry is cast to CounterSignature and its
		// wrapped signature to XAdESSignature. The recursion ends at signatures whose unsigned
		// properties hold no countersignatures.
		for (Object unsignedSignatureCounterSignature : unsignedSignatureCounterSignatures) {
			XAdESSignature counterSignature = (XAdESSignature) ((CounterSignature) unsignedSignatureCounterSignature)
				.getSignature();
			result.add(counterSignature);
			result.addAll(getCounterSignatures(counterSignature));
		}
		return result;
	}

	/**
	 * Depth-first search for the countersignature whose Id equals signatureId, in the same
	 * pre-order as getCounterSignatures, so the first match in that order wins. The signature
	 * passed in is not compared itself; getSignature checks top-level signatures before it calls
	 * this. Returns null when a level of the unsigned property chain is absent or nothing matches.
	 */
	private static XAdESSignature getCounterSignature(XAdESSignature signature, String signatureId) {
		QualifyingProperties qualifyingProperties = signature.getQualifyingProperties();
		if (null == qualifyingProperties)
			return null;
		UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
		if (null == unsignedProperties)
			return null;
		UnsignedSignatureProperties unsignedSignatureProperties = unsignedProperties.getUnsignedSignatureProperties();
		if (null == unsignedSignatureProperties)
			return null;
		List unsignedSignatureCounterSignatures = unsignedSignatureProperties.getCounterSignatures();
		if (null == unsignedSignatureCounterSignatures)
			return null;
		for (Object unsignedSignatureCounterSignature : unsignedSignatureCounterSignatures) {
			XAdESSignature counterSignature = (XAdESSignature) ((CounterSignature) unsignedSignatureCounterSignature)
				.getSignature();
			// The direct countersignature is compared before its subtree is searched, so under one
			// branch a shallower match is found before a deeper one.
			if (counterSignature.getId().equals(signatureId))
				return counterSignature;
			XAdESSignature foundCounterSignature = getCounterSignature(counterSignature, signatureId);
			if (null != foundCounterSignature)
				return foundCounterSignature;
		}
		return null;
	}

	/**
	 * Walks the DOM from element and returns XML-DSig Signature elements in document order. The
	 * recursion stops at each Signature it finds, so Signature elements inside it, such as
	 * countersignatures, are never returned here; that is what makes the result top-level only.
	 * Text, comment and other non-element children are skipped.
	 */
	private static List<Element> getSignatureElements(Element element) {
		List<Element> result = new ArrayList<Element>();
		if (("http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI())) && ("Signature".equals(element.getLocalName()))) {
			result.add(element);
		} else {
			NodeList children = element.getChildNodes();
			if (children != null) {
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
						result.addAll(getSignatureElements((Element) children.item(i)));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the Signature elements of the direct countersignatures of signatureElement by
	 * following the Object, QualifyingProperties, UnsignedProperties, UnsignedSignatureProperties
	 * and CounterSignature children in the XAdES 1.3.2 namespace. An element that is not an
	 * XML-DSig Signature, or a chain with a missing level, gives an empty list. Nested
	 * countersignatures are not included; getAllSignatureElements reaches them by calling this
	 * again on each result.
	 */
	private static List<Element> getCounterSignatureElements(Element signatureElement) {
		List<Element> result = new ArrayList<Element>();
		log.debug("Szukanie elementów CounterSignature w elemencie Signature id: {}", signatureElement.getAttribute("Id"));
		if (("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI())) && ("Signature".equals(signatureElement.getLocalName()))) {
			log.debug("Szukanie elementów Object w elemencie Signature id: {}", signatureElement.getAttribute("Id"));
			List<Element> objects = DOMUtil.getChildElements(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "Object");
			for (Element object : objects) {
				log.debug("Szukanie elementów QualifyingProperties w elemencie Object id: {}", object.getAttribute("Id"));
				List<Element> qualifyingProperties = DOMUtil.getChildElements(object, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
				if (qualifyingProperties.size() > 0) {
					log.debug("Szukanie elementów UnsignedProperties w elemencie QualifyingProperties");
					// Only the first QualifyingProperties child of this Object is followed, and
					// below it only the first UnsignedProperties and the first
					// UnsignedSignatureProperties.
					List<Element> unsignedProperties = DOMUtil.getChildElements(qualifyingProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
					if (unsignedProperties.size() > 0) {
						log.debug("Szukanie elementów UnsignedSignatureProperties w elemencie UnsignedProperties");
						List<Element> unsignedSignatureProperties = DOMUtil.getChildElements(unsignedProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
						if (unsignedSignatureProperties.size() > 0) {
							log.debug("Szukanie elementów CounterSignature w elemencie UnsignedSignatureProperties");
							List<Element> counterSignatures = DOMUtil.getChildElements(unsignedSignatureProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "CounterSignature");
							// Each CounterSignature adds exactly one entry, its first XML-DSig
							// Signature child, in document order.
							for (Element counterSignature : counterSignatures) {
								log.debug("Pobieranie ze znalezionego elementu CounterSignature id: {} elementu Signature", counterSignature.getAttribute("Id"));
								Element el = DOMUtil.getChildElement(counterSignature, "http://www.w3.org/2000/09/xmldsig#", "Signature");
								result.add(el);
							}
						}
					}
					// only the first Object holding QualifyingProperties is examined
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Finds a signature by its Id attribute. At level 0 the candidates are the top-level Signature
	 * elements under element. At higher levels they are the direct countersignatures of element. A
	 * candidate that does not match is searched one level deeper, so the search is depth-first,
	 * and the wrapper it returns records how deeply the match is nested: 0 for a top-level
	 * signature, 1 for its countersignature, and so on. Returns null when nothing matches.
	 */
	private static WrappedSignatureElement getSignatureElement(String signatureId, Element element, int level) {
		WrappedSignatureElement result = null;
		log.debug("Szukanie w dokumencie sygnatury id: {}, poziom {}", signatureId, level);
		List<Element> signatureElements;
		if (0 == level) {
			signatureElements = getSignatureElements(element);
		} else {
			signatureElements = getCounterSignatureElements(element);
		}
		log.debug("Znaleziono {} elementów Signature na poziomie {} ", signatureElements.size(), level);
		for (Element signatureElement : signatureElements) {
			log.debug("Testowanie sygnatury id: {}", signatureElement.getAttribute("Id"));
			// getAttribute returns an empty string for a missing attribute, so an empty
			// signatureId would match the first candidate that has no Id.
			if (signatureId.equals(signatureElement.getAttribute("Id"))) {
				log.debug("Testowana sygnatura posiada szukaną wartośc id");
				return new WrappedSignatureElement(signatureElement, level);
			} else {
				log.debug("Testowana sygnatura nie posiada szukej wartości id");
				result = getSignatureElement(signatureId, signatureElement, level + 1);
				if (null != result) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps each top-level Signature with level 0. Countersignatures are not included.
	 */
	private static List<WrappedSignatureElement> getTopLevelSignatureElements(Element element) {
		List<WrappedSignatureElement> result = new ArrayList<WrappedSignatureElement>();
		List<Element> signatureElements = getSignatureElements(element);
		for (Element signatureElement : signatureElements) {
			result.add(new WrappedSignatureElement(signatureElement, 0));
		}
		return result;
	}

	/**
	 * Returns every signature at or below element, each wrapped with its depth, in pre-order.
	 * Example: a document with top-level S1, countersigned by C1, which is countersigned by C2,
	 * and a second top-level S2 yields S1/0, C1/1, C2/2, S2/0. Level 0 selects the document-wide
	 * search; any higher level selects the countersignature search inside the given Signature
	 * element.
	 */
	private static List<WrappedSignatureElement> getAllSignatureElements(Element element, int level) {
		List<WrappedSignatureElement> result = new ArrayList<WrappedSignatureElement>();
		List<Element> signatureElements;
		if (0 == level) {
			signatureElements = getSignatureElements(element);
		} else {
			signatureElements = getCounterSignatureElements(element);
		}
		for (Element signatureElement : signatureElements) {
			result.add(new WrappedSignatureElement(signatureElement, level));
			result.addAll(getAllSignatureElements(signatureElement, level + 1));
		}
		return result;
	}

	/**
	 * Returns the data references of a Signature element: the SignedInfo Reference children whose
	 * Type attribute is missing or equal to the enveloped-signature URI. References of other
	 * types, such as the SignedProperties or CountersignedSignature reference, are dropped.
	 * Document order is kept, and verifyReferenceCompatibility depends on it when it compares two
	 * such lists position by position.
	 */
	private static List<Element> getDataReferenceElementsFromSignatureElement(Element signatureElement) {
		List<Element> result = new ArrayList<Element>();
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			Element signedInfoElement = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
			if (null != signedInfoElement) {
				List<Element> referenceElements = DOMUtil.getChildElements(signedInfoElement, "http://www.w3.org/2000/09/xmldsig#", "Reference");
				for (Element referenceElement : referenceElements) {
					// getAttribute reports a missing Type attribute as an empty string, which is
					// why the empty string stands for a reference without a Type here.
					if (("".equals(referenceElement.getAttribute("Type")))
						|| ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(referenceElement.getAttribute("Type")))) {
						result.add(referenceElement);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the data references, chosen by the same Type rule as
	 * getDataReferenceElementsFromSignatureElement, that carry an XPath 1.0 or an XPath Filter 2.0
	 * transform. A reference is added once for each such transform, so one with two XPath
	 * transforms appears twice. hasReferencesWithXpathTransform only tests whether the list is
	 * non-empty.
	 */
	private static List<Element> getDataReferenceWithXPathTransformElementsFromSignatureElement(Element signatureElement) {
		List<Element> result = new ArrayList<Element>();
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			Element signedInfoElement = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
			if (null != signedInfoElement) {
				List<Element> referenceElements = DOMUtil.getChildElements(signedInfoElement, "http://www.w3.org/2000/09/xmldsig#", "Reference");
				for (Element referenceElement : referenceElements) {
					if (("".equals(referenceElement.getAttribute("Type")))
						|| ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(referenceElement.getAttribute("Type")))) {
						Element transformsElement = DOMUtil.getChildElement(referenceElement, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
						if (null != transformsElement) {
							List<Element> transformElements = DOMUtil.getChildElements(transformsElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
							for (Element transformElement : transformElements) {
								String algorithm = transformElement.getAttribute("Algorithm");
								if (("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(algorithm)) || ("http://www.w3.org/2002/06/xmldsig-filter2".equals(algorithm))) {
									result.add(referenceElement);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns every Reference child of SignedInfo whatever its Type, or an empty list when the
	 * element is not a Signature or has no SignedInfo.
	 */
	private static List<Element> getAllReferenceElementsFromSignatureElement(Element signatureElement) {
		List<Element> result = new ArrayList<Element>();
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			Element signedInfoElement = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
			if (null != signedInfoElement) {
				List<Element> referenceElements = DOMUtil.getChildElements(signedInfoElement, "http://www.w3.org/2000/09/xmldsig#", "Reference");
				for (Element referenceElement : referenceElements) {
					result.add(referenceElement);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the first Reference whose Type attribute equals type exactly, or null. An empty type
	 * selects the first reference without a Type, because getAttribute reports a missing attribute
	 * as empty. verifyCountersignaturesIntegrity uses this to find the CountersignedSignature and
	 * SignedProperties references of a countersignature.
	 */
	private static Element getReferenceElementFromSignatureElement(Element signatureElement, String type) {
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			Element signedInfoElement = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
			if (null != signedInfoElement) {
				List<Element> referenceElements = DOMUtil.getChildElements(signedInfoElement, "http://www.w3.org/2000/09/xmldsig#", "Reference");
				for (Element referenceElement : referenceElements) {
					if (referenceElement.getAttribute("Type").equals(type)) {
						return referenceElement;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the SignatureValue child of a Signature element. Null comes back when the element is
	 * not a Signature or has no such child, and verifyCountersignaturesIntegrity treats that null
	 * as a failed check.
	 */
	private static Element getSignatureValueElementFromSignatureElement(Element signatureElement) {
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			return DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
		}
		return null;
	}

	/**
	 * Returns the SignedProperties child of the QualifyingProperties held by the first Object that
	 * has one. That result can itself be null. Later Objects are not looked at once an Object with
	 * QualifyingProperties has been found.
	 */
	private static Element getSignedPropertiesElementFromSignatureElement(Element signatureElement) {
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			List<Element> objectElements = DOMUtil.getChildElements(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "Object");
			for (Element objectElement : objectElements) {
				Element qualifyingPropertiesElement = DOMUtil.getChildElement(objectElement, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
				if (null != qualifyingPropertiesElement) {
					return DOMUtil.getChildElement(qualifyingPropertiesElement, "http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
				}
			}
		}
		return null;
	}

	/**
	 * Pairs a DOM Signature element with its nesting depth: 0 for a signature found directly in
	 * the document, 1 for a countersignature of it, 2 for a countersignature of that, and so on.
	 * The depth is set by the constructor and never changes, and isCountersignature is true for
	 * any depth above 0.
	 */
	static class WrappedSignatureElement {
		private Element element;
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
	 * SAX error handler that collects schema validation problems instead of throwing, so the
	 * caller can inspect all of them after the parse. Errors and fatal errors are both recorded
	 * unless their message starts with the cvc-elt.1: rule code. Warnings are always ignored.
	 */
	static class ValidationErrorHandler implements ErrorHandler {
		/**
		 * Package-visible, modifiable list that getErrors returns as is. Entries keep the order in
		 * which the parser reported them.
		 */
		List<SAXParseException> errors = new ArrayList<SAXParseException>();

		public List<SAXParseException> getErrors() {
			return errors;
		}

		@Override
		public void error(SAXParseException exception) {
			String excMsg = exception.getMessage();
			// Messages beginning with this rule code are dropped; every other error message is
			// kept.
			if (!excMsg.startsWith("cvc-elt.1:")) {
				errors.add(exception);
			}
		}

		@Override
		public void fatalError(SAXParseException exception) {
			String excMsg = exception.getMessage();
			if (!excMsg.startsWith("cvc-elt.1:")) {
				errors.add(exception);
			}
		}

		@Override
		public void warning(SAXParseException exception) {
			return;
		}
	}

	/**
	 * LSInput for the schema resolver that holds the whole stream in memory from construction on.
	 * Because of that, the original stream can be closed right away, and getByteStream,
	 * getCharacterStream and getStringData can each be called more than once, every time over the
	 * same bytes. The setters for stream, text, encoding and certified text do nothing.
	 */
	static class SignatureLSInput implements LSInput {
		byte[] content;
		private String publicId, systemId, baseURI;

		public SignatureLSInput(InputStream byteStream, String publicId, String systemId,
			String baseURI) throws IOException {
			// Reads the stream to its end here. This is what lets SignatureResourceResolver close
			// its resource stream as soon as the constructor returns.
			content = IOUtils.toByteArray(byteStream);
			this.publicId = publicId;
			this.systemId = systemId;
			this.baseURI = baseURI;
		}

		@Override
		public String getBaseURI() {
			return baseURI;
		}

		@Override
		public void setBaseURI(String baseURI) {
			this.baseURI = baseURI;
		}

		@Override
		public String getPublicId() {
			return publicId;
		}

		@Override
		public void setPublicId(String publicId) {
			this.publicId = publicId;
		}

		@Override
		public String getSystemId() {
			return systemId;
		}

		@Override
		public void setSystemId(String systemId) {
			this.systemId = systemId;
		}

		@Override
		public InputStream getByteStream() {
			// Each call returns a fresh stream, so every read by the parser starts at the first
			// byte.
			return new ByteArrayInputStream(content);
		}

		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public Reader getCharacterStream() {
			// InputStreamReader without a charset, like new String(byte[]) in getStringData,
			// decodes with the platform default charset.
			return new InputStreamReader(new ByteArrayInputStream(content));
		}

		@Override
		public String getEncoding() {
			return "";
		}

		@Override
		public String getStringData() {
			return new String(content);
		}

		@Override
		public void setByteStream(InputStream byteStream) {
		}

		@Override
		public void setCertifiedText(boolean certifiedText) {
		}

		@Override
		public void setCharacterStream(Reader characterStream) {
		}

		@Override
		public void setEncoding(String encoding) {
		}

		@Override
		public void setStringData(String stringData) {
		}
	}

	/**
	 * Resolves imports of the XML-DSig namespace and of the XAdES 1.3.2 namespace to schema files
	 * bundled on the class path, loaded through the system class loader. Any other namespace gives
	 * null, as does any exception while loading. Under the LSResourceResolver contract, null lets
	 * the parser fall back to its own resolution.
	 */
	static class SignatureResourceResolver implements LSResourceResolver {
		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId,
			String systemId, String baseURI) {
			try {
				if ((null != namespaceURI) && (namespaceURI.equals("http://www.w3.org/2000/09/xmldsig#"))) {
					// try-with-resources closes the resource stream when this block ends.
					// SignatureLSInput has already copied the bytes by then, so the input it
					// returns stays readable.
					try (InputStream content = ClassLoader.getSystemClassLoader().
						getResourceAsStream("pl/pelritec/procertum/xades/schema/xmldsig-core-schema.xsd")) {
						return new SignatureLSInput(content, publicId, systemId, baseURI);
					}
				} else if ((null != namespaceURI) && (namespaceURI.equals("http://uri.etsi.org/01903/v1.3.2#"))) {
					try (InputStream content = ClassLoader.getSystemClassLoader().
						getResourceAsStream("pl/pelritec/procertum/xades/XAdES.xsd")) {
						return new SignatureLSInput(content, publicId, systemId, baseURI);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Builds and checks element ids of the form prefix_uuid_cs, where cs is a one-byte XOR sum
	 * over prefix_uuid written in hex. The pattern is put together from the named fragments below,
	 * and it accepts only lowercase hex digits in the uuid and in the control sum.
	 */
	static class IdVerifier {

		// --- constants for ID regex ---
		private static final String hexDigit = "[0-9a-f]";
		private static final String hexOctet = hexDigit + "{2}";
		/**
		 * Four hex octets, that is eight hex digits. The octet repetition in each such fragment is
		 * a capturing group of its own, which matters for the group numbers used by verifyId.
		 */
		private static final String timeLow = "(" + hexOctet+"){4}";
		private static final String timeMid = "(" + hexOctet+"){2}";
		private static final String timeHighAndVersion = "(" + hexOctet+"){2}";
		private static final String clockSeqAndReserved = hexOctet;
		private static final String clockSeqLow = hexOctet;
		private static final String node = "(" + hexOctet+"){6}";
		/**
		 * The usual 8-4-4-4-12 hex digit layout. clockSeqAndReserved and clockSeqLow add no
		 * groups, so the uuid brings four capturing groups: timeLow, timeMid, timeHighAndVersion
		 * and node.
		 */
		private static final String uuid =
			timeLow+"-"+timeMid+"-"+timeHighAndVersion+"-"+clockSeqAndReserved+clockSeqLow+"-"+node;
		/**
		 * The prefix may hold letters, digits, underscores and hyphens. Since the underscore is
		 * allowed in it, the regex engine backtracks until it finds an underscore followed by a
		 * complete uuid, so a prefix such as Signed_Props still splits correctly.
		 */
		private static final String idPrefix = "[0-9a-zA-Z_-]+";
		private static final String producer = "[0-9a-zA-Z_-]+";
		/**
		 * Exactly two hex digits, the text form of the one-byte sum.
		 */
		private static final String controlSum = hexOctet;
		// group 1: id body (prefix and uuid), group 8: control sum
		private static final String elementId =
			"(("+idPrefix+")_("+uuid+"))_("+controlSum+")";

		/**
		 * Procedure generating control sum for the given id
		 */
		public static String generateControlSum(String src) {
			// getBytes() uses the platform default charset, which gives the same bytes everywhere
			// for ASCII ids. The sum is the XOR of all bytes: for "ab", 0x61 XOR 0x62 gives 0x03,
			// which bytesToHex turns into its hex text. The cast back to byte keeps each step
			// within one byte.
			byte[] srcBytes = src.getBytes();
			byte controlSum = 0;
			for (int i = 0; i < srcBytes.length; i++) {
				controlSum = (byte) (controlSum ^ srcBytes[i]);
			}
			return HexUtil.bytesToHex(new byte[]{controlSum});
		}

		/**
		 * procedure verifying if id matches identifier regex
		 */
		public static boolean verifyId(String id) {

			// A null id is treated as a caller error and raises IllegalArgumentException instead
			// of returning false.
			if (null == id) {
				throw new IllegalArgumentException("Parameter id is null.");
			}

			// The pattern is compiled on every call. matches() requires the whole id to fit the
			// pattern, not just a part of it.
			Pattern pattern = Pattern.compile(elementId);
			Matcher matcher = pattern.matcher(id);

			if (!matcher.matches()) {
				return false;
			}

			String value = matcher.group(1);
			// Group 8 is reached by counting: 1 is the whole body, 2 the prefix, 3 the uuid, 4 to
			// 7 the groups inside the uuid, and 8 the control sum. Adding a capturing group to any
			// fragment above shifts this index.
			String chkSum = matcher.group(8);
			// The sum is recomputed over prefix_uuid and compared as text, so the letter case of
			// the hex digits counts as well.
			String currentChkSum = generateControlSum(value);

			return currentChkSum.equals(chkSum);
		}
	}



    /**
     * Weryfikacja zgodności listy referencji wynikowego dokumentu z
     * pobraną listą referencji dokumentu bazowego
     */
    private static boolean verifyReferenceCompatibility(Element baseSignatureElement, Element resultSignatureElement) {
        // Two equivalent signatures count as compatible when their data references agree position
        // by position: the same count, then for each pair the same Type, DigestMethod Algorithm,
        // DigestValue text, number of transforms, transform algorithms and transform parameter
        // elements. A missing DigestMethod or DigestValue on either side fails the check. The
        // first mismatch returns false, and because pairing is by position, the same references in
        // a different order are reported as incompatible.
        log.debug("Weryfikacja zgodności referencji sygnatur: id = {}, id = {}",
                new Object[]{baseSignatureElement.getAttribute("Id"), resultSignatureElement.getAttribute("Id")});
        log.debug("Pobieranie listy referencji sygnatur");
        List<Element> baseReferenceElements = getDataReferenceElementsFromSignatureElement(baseSignatureElement);
        List<Element> resultReferenceElements = getDataReferenceElementsFromSignatureElement(resultSignatureElement);
        log.debug("Pobrano referencji: {}, {}",
                new Object[]{baseReferenceElements.size(), resultReferenceElements.size()});
        // Lists of different length fail at once. Equal length is needed for the index-based
        // pairing that follows.
        if (baseReferenceElements.size() != resultReferenceElements.size()) {
            log.debug("Niezgodna ilość referencji");
            return false;
        }
        Object[] logParameters;
        log.debug("Porównywanie kolejnych referencji z pobranych list");
        for (int baseReferenceIndex = 0; baseReferenceIndex < baseReferenceElements.size(); baseReferenceIndex++) {
            Element baseReferenceElement = baseReferenceElements.get(baseReferenceIndex);
            // Pairs are taken by index, in the document order given by
            // getDataReferenceElementsFromSignatureElement.
            Element resultReferenceElement = resultReferenceElements.get(baseReferenceIndex);
            logParameters = new Object[]{"Id: " + baseReferenceElement.getAttribute("Id") + " Type: " + baseReferenceElement.getAttribute("Type") + " URI: " + baseReferenceElement.getAttribute("URI"), "Id: " + resultReferenceElement.getAttribute("Id") + " Type: " + resultReferenceElement.getAttribute("Type") + " URI: " + resultReferenceElement.getAttribute("URI")};
            log.debug("Porównywanie referencji: {}, {}", logParameters);
            // An absent Type on both sides compares as two empty strings and therefore matches.
            if (!StringUtils.equals(baseReferenceElements.get(baseReferenceIndex).getAttribute("Type"), resultReferenceElements.get(baseReferenceIndex).getAttribute("Type"))) {
                log.debug("Niezgodne typy referencji");
                return false;
            }
            log.debug("Pobieranie elementów DigestMethod referencji");
            Element baseDigestMethodElement = DOMUtil.getChildElement(baseReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            Element resultDigestMethodElement = DOMUtil.getChildElement(resultReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            // The deeper checks run only when both references have a DigestMethod. Otherwise the
            // else branch at the end fails the whole comparison.
            if (null != baseDigestMethodElement && null != resultDigestMethodElement) {
                logParameters = new Object[]{"Algorithm: " + baseDigestMethodElement.getAttribute("Algorithm"), "Algorithm: " + resultDigestMethodElement.getAttribute("Algorithm")};
                log.debug("Porównanie elementów DigestMethod: {}, {}", logParameters);
                if (!StringUtils.equals(baseDigestMethodElement.getAttribute("Algorithm"), resultDigestMethodElement.getAttribute("Algorithm"))) {
                    log.debug("Niezgodne algorytmy skrótu");
                    return false;
                }
                log.debug("Pobieranie elementów DigestValue referencji");
                // From here on, baseDigestMethodElement is reused for the DigestValue, then for
                // Transforms, then for each Transform element; resultDigestMethodElement is reused
                // the same way on the other side.
                baseDigestMethodElement = DOMUtil.getChildElement(baseReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
                resultDigestMethodElement = DOMUtil.getChildElement(resultReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
                if (null != baseDigestMethodElement && null != resultDigestMethodElement) {
                    logParameters = new Object[]{baseDigestMethodElement.getTextContent(), resultDigestMethodElement.getTextContent()};
                    log.debug("Porównanie elementów DigestValue: {}, {}", logParameters);
                    // DigestValue is compared as raw text, so the same digest written with
                    // different whitespace or line breaks counts as a mismatch.
                    if (!StringUtils.equals(baseDigestMethodElement.getTextContent(), resultDigestMethodElement.getTextContent())) {
                        log.debug("Niezgodne wartości skrótu");
                        return false;
                    }
                    logParameters = new Object[]{baseReferenceElement.getAttribute("Id")};
                    log.debug("Pobieranie elementu Transforms referencji: {}", logParameters);
                    // A reference without Transforms is treated as having an empty transform list,
                    // so two references that both lack Transforms pass this stage.
                    baseDigestMethodElement = DOMUtil.getChildElement(baseReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
                    List<Element> baseTransformElements;
                    if (null != baseDigestMethodElement) {
                        log.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", logParameters);
                        baseTransformElements = DOMUtil.getChildElements(baseDigestMethodElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                        log.debug("Pobrano {} elementów Transform", baseTransformElements.size());
                    } else {
                        log.debug("Referencja: {} nie posiada elementu transforms", logParameters);
                        baseTransformElements = new ArrayList();
                    }
                    logParameters = new Object[]{resultReferenceElement.getAttribute("Id")};
                    log.debug("Pobieranie elementu Transforms referencji: {}", logParameters);
                    resultDigestMethodElement = DOMUtil.getChildElement(resultReferenceElement, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
                    List<Element> resultTransformElements;
                    if (null != resultDigestMethodElement) {
                        log.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", logParameters);
                        resultTransformElements = DOMUtil.getChildElements(resultDigestMethodElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                        log.debug("Pobrano {} elementów Transform", resultTransformElements.size());
                    } else {
                        log.debug("Referencja: {} nie posiada elementu transforms", logParameters);
                        resultTransformElements = new ArrayList();
                    }
                    log.debug("Porównywanie list transformat");
                    // Both references need the same number of transforms before they are compared
                    // one by one.
                    if (baseTransformElements.size() != resultTransformElements.size()) {
                        log.debug("Niezgodna ilość elementów list");
                        return false;
                    }
                    for (int transformElementIndex = 0; transformElementIndex < baseTransformElements.size(); transformElementIndex++) {
                        baseDigestMethodElement = baseTransformElements.get(transformElementIndex);
                        Element resultTransformElement = resultTransformElements.get(transformElementIndex);
                        logParameters = new Object[]{"Algorithm: " + baseDigestMethodElement.getAttribute("Algorithm"), "Algorithm: " + resultTransformElement.getAttribute("Algorithm")};
                        log.debug("Porównywanie transformat: {}, {}", logParameters);
                        // Different algorithms are accepted only when isEnveloped accepts both
                        // transforms, for example an enveloped-signature transform on one side and
                        // the XPath filter not(ancestor-or-self::ds:Signature) on the other. In
                        // that case their parameters are not compared and the loop moves on to the
                        // next transform.
                        if (!StringUtils.equals(baseDigestMethodElement.getAttribute("Algorithm"), resultTransformElement.getAttribute("Algorithm"))) {
                            log.debug("Niezgodne algorytmy transformat");
                            if (isEnveloped(baseDigestMethodElement) && isEnveloped(resultTransformElement)) {
                                log.debug("Niezgodne algorytmy transformat, ale obie traktujemy jako enveloped");
                                continue;
                            }
                            return false;
                        }
                        // For equal algorithms, the element children of the two Transform
                        // elements, such as an XPath element, must match in number and, pair by
                        // pair, according to DOMUtil.compareElements.
                        List<Element> baseTransformParameters = DOMUtil.getChildElements(baseDigestMethodElement);
                        List<Element> resultTransformParameters = DOMUtil.getChildElements(resultTransformElement);
                        log.debug("Pobrano listy parametrów transformat o liczebności: {} elementów i {} elementów", baseTransformParameters.size(), resultTransformParameters.size());
                        log.debug("Porównywanie list parametrów transformat");
                        if (baseTransformParameters.size() != resultTransformParameters.size()) {
                            log.debug("Niezgodna ilość elementów list");
                            return false;
                        }
                        for (int transformParameterIndex = 0; transformParameterIndex < baseTransformParameters.size(); transformParameterIndex++) {
                            Element baseTransformParameter = baseTransformParameters.get(transformParameterIndex);
                            Element resultTransformParameter = resultTransformParameters.get(transformParameterIndex);
                            logParameters = new Object[]{baseTransformParameter.getNamespaceURI() + ":" + baseTransformParameter.getNodeName(), resultTransformParameter.getNamespaceURI() + ":" + resultTransformParameter.getNodeName()};
                            log.debug("Porównywanie parametrów transformat: {}, {}", logParameters);
                            if (!DOMUtil.compareElements(baseTransformParameter, resultTransformParameter)) {
                                log.debug("Niezgodność parametrów transformat");
                                return false;
                            }
                        }
                    }
                } else {
                    log.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestValue = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                    return false;
                }
            } else {
                log.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestMethod = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }
        }
        log.debug("Listy referencji są zgodne");
        return true;
    }

    /**
     * Treats a Transform as enveloped when it uses the enveloped-signature algorithm, or when it
     * is an XPath 1.0 transform with exactly one element child whose text, as collected by
     * getAllTextFromChildren, is exactly not(ancestor-or-self::ds:Signature). The comparison is
     * literal: another prefix, extra whitespace or a second child element makes it return false.
     */
    private static boolean isEnveloped(Element transform) {
        String transformAlg = transform.getAttribute("Algorithm");
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(transformAlg)) {
            return true;
        }
        if ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(transformAlg)) {
            List<Element> xpathElements = DOMUtil.getChildElements(transform);
            if (xpathElements.size() == 1) {
                Element xpath = xpathElements.get(0);
                String xpathString = DOMUtils.getAllTextFromChildren(xpath);
                if ("not(ancestor-or-self::ds:Signature)".equals(xpathString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends an underscore and the control sum of idName plus the second argument.
     * generateId("KeyInfo", s) gives "KeyInfo" + s + "_" + the hex XOR of "KeyInfo" + s. The same
     * arguments always give the same id, which lets separate builders agree on ids. With s made of
     * an underscore and a lowercase uuid, the result has the shape that verifyId checks.
     */
    public static String generateId(String idName, String controlSum) {
        String fullIdName = idName + controlSum;
        fullIdName = fullIdName + "_" + IdVerifier.generateControlSum(fullIdName);
        return fullIdName;
    }

    /**
     * Delegates to IdVerifier.verifyId. A null id raises IllegalArgumentException there.
     */
    public static boolean verifyId(String id) {
        return IdVerifier.verifyId(id);
    }

    /**
     * Creates a new Transform with the same algorithm through a factory backed by a fresh
     * XSecProvider. For an XPath Filter 2.0 transform with a non-null map, every XPathType keeps
     * its expression and filter but is rebuilt with nameSpaceMap, so the prefixes in its
     * expressions resolve against that map. In every other case the existing parameter spec object
     * is passed to newTransform as it is.
     */
    public static Transform cloneTransform(Transform transform, Map nameSpaceMap) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        log.debug("Kopiowanie elementu podpisu: Transform");
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String algorithm = transform.getAlgorithm();
        TransformParameterSpec paramSpec = (TransformParameterSpec) transform.getParameterSpec();
        if (Transform.XPATH2.equals(algorithm) && null != nameSpaceMap) {
            XPathFilter2ParameterSpec xpathParam = (XPathFilter2ParameterSpec) paramSpec;
            List<XPathType> oldPathList = xpathParam.getXPathList();
            List<XPathType> newPathList = new ArrayList<>(oldPathList.size());
            for (XPathType e : oldPathList) {
                newPathList.add(new XPathType(e.getExpression(), e.getFilter(), nameSpaceMap));
            }
            paramSpec = new XPathFilter2ParameterSpec(newPathList);
        }
        return signatureFactory.newTransform(algorithm, paramSpec);
    }

    /**
     * Builds SignedInfo from a canonicalization method read from configuration, the signature
     * algorithm from getSignatureMethod and the references. The caller's references come first. In
     * XAdES mode a reference to the SignedProperties element follows, with the SignedProperties
     * Type, the digest from getDigestMethod and an Id from generateId. Its URI, "#" +
     * generateId("SignedProperties", suffix), points at the element that createSignedProperties
     * names with the same call, so both must get the same suffix. The SignedInfo Id is
     * generateId("SignedInfo", suffix).
     */
    public static SignedInfo createSignedInfo(SignProperties signProperties, boolean isCountersignature, PolicyInfo policyInfo, String suffix, List<javax.xml.crypto.dsig.Reference> customReferences) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        log.debug("Tworzenie elementu podpisu: SignedInfo");
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String canonicalizationAlgorithmUri = signProperties.getProperty("pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        CanonicalizationMethod canonicalizationMethod = signatureFactory.newCanonicalizationMethod(canonicalizationAlgorithmUri, (C14NMethodParameterSpec) null);
        String signatureMethodAlgorithmUri = getSignatureMethod(signProperties);
        SignatureMethod signatureMethod = signatureFactory.newSignatureMethod(signatureMethodAlgorithmUri, null);
        // customReferences may be null. newSignedInfo rejects an empty reference list, so outside
        // XAdES mode the caller has to supply at least one reference.
        List<javax.xml.crypto.dsig.Reference> allReference = new ArrayList();
        if (null != customReferences) {
            allReference.addAll(customReferences);
        }
        String xmlSignatureFormat = signProperties.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES");
        // The format value is compared case-sensitively. Any value other than exactly XAdES gives
        // a plain XML-DSig SignedInfo without the SignedProperties reference.
        if (xmlSignatureFormat.equals("XAdES")) {
            String digestMethodAlgorithmUri = getDigestMethod(signProperties);
            DigestMethod digestMethod = signatureFactory.newDigestMethod(digestMethodAlgorithmUri, null);
            javax.xml.crypto.dsig.Reference qualiftingPropertiesReference = signatureFactory.newReference("#" + generateId("SignedProperties", suffix), digestMethod, null, "http://uri.etsi.org/01903#SignedProperties", generateId("SignedProperties-Reference", suffix));
            // the SignedProperties reference is appended after the caller's own references
            allReference.add(qualiftingPropertiesReference);
        }
        return signatureFactory.newSignedInfo(canonicalizationMethod, signatureMethod, allReference, generateId("SignedInfo", suffix));
    }

    /**
     * Builds KeyInfo around the target certificate of certificationPath. keyInfo chooses what goes
     * in: ISSUERSERIAL gives only the issuer name and serial number, CERTIFICATIONPATH puts every
     * certificate of the path into one X509Data in path order, and any other value puts in the
     * target certificate alone. keyInfo must not be null, since equals is called on it. The
     * KeyInfo Id is generateId("KeyInfo", controlSum).
     */
    public static KeyInfo createKeyInfo(SignProperties signProperties, PolicyInfo policyInfo, String controlSum, CertificationPath certificationPath, String keyInfo) {
        log.debug("Tworzenie elementu podpisu: KeyInfo");
        KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance("DOM", new XSecProvider());
        List<Object> certificateDatas = new ArrayList();
        List<XMLStructure> keyInfoElementList = new ArrayList();
        X509Certificate cert = certificationPath.getTargetCertificate();

        if (keyInfo.equals("ISSUERSERIAL")) {
            // X500Principal.getName() without arguments returns the issuer name in RFC 2253 form.
            certificateDatas.add(keyInfoFactory.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
        } else if (keyInfo.equals("CERTIFICATIONPATH")) {
            for (X509Certificate certificate : certificationPath.getPath()) {
                certificateDatas.add(certificate);
            }
        } else {
            certificateDatas.add(cert);
        }
        X509Data x509Data = keyInfoFactory.newX509Data(certificateDatas);
        keyInfoElementList.add(x509Data);
        
    	// An empty value, the default, means no KeyName element. Any other value is added as the
    	// KeyName text as it stands, after the X509Data.
    	String keyName = signProperties.getProperty("pl.pelritec.procertum.unixades.keyName","");
        if (!keyName.equals("")) {
        	keyInfoElementList.add(keyInfoFactory.newKeyName(keyName));
        }
        return keyInfoFactory.newKeyInfo(keyInfoElementList, generateId("KeyInfo", controlSum));
    }

    /**
     * Returns a SigningCertificate holding one CertID for certificate when the policy requires the
     * signing-certificate attribute, and null otherwise. The CertID uses the digest algorithm from
     * getDigestMethod. Its URI comes from a separate property and stays null when that property is
     * not set.
     */
    public static SigningCertificate createSigningCertificate(SignProperties signProperties, PolicyInfo policyInfo, X509Certificate certificate) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {
        if (policyInfo.isSignedPropertyRequired(ObjectID.signingCertificate)) {
            log.debug("Tworzenie elementu podpisu: SigningCertificate");
            XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            String digestAlgorithmUri = getDigestMethod(signProperties);
            DigestMethod digestMethod = signatureFactory.newDigestMethod(digestAlgorithmUri, null);

            String uri = signProperties.getProperty("pl.pelritec.xades.signingCertificate.uri", null);

            List<CertID> certIDList = new ArrayList<CertID>();
            CertID sgnngCertificate = qualifyingPropertiesFactory.newCertID(uri, certificate, digestMethod);
            certIDList.add(sgnngCertificate);

            SigningCertificate signingCertificate = qualifyingPropertiesFactory.newSigningCertificate(certIDList);
            return signingCertificate;
        } else {
            return null;
        }
    }

    /**
     * When the policy requires a policy identifier, builds an explicit SignaturePolicyId from
     * policyInfo: the OID from getPolicyId, one SPURI qualifier from getPolicyURL, and a hash over
     * the bytes of getContent() with the configured digest method. Returns null otherwise.
     * createSignedSignatureProperties does not call this method.
     */
    public static SignaturePolicyIdentifier createSignaturePolicyIdentifier(SignProperties signProperties, PolicyInfo policyInfo, String controlSum) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException {
        if (policyInfo.isSignedPropertyRequired(ObjectID.policyId)) {
            log.debug("Tworzenie elementu podpisu: SignaturePolicyIdentifier");
            XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

            Data policyHashValueData = new OctetStreamData(new ByteArrayInputStream(policyInfo.getContent()));

            ObjectIdentifier objectIdentifier = qualifyingPropertiesFactory.newObjectIdentifier(policyInfo.getPolicyId(), null, null, null);


            List<SigPolicyQualifier> sigPolicyQualifierList = new ArrayList<SigPolicyQualifier>();
            // Collections.nCopies(1, ...) is a one-element immutable list holding the single SPURI
            // qualifier.
            SigPolicyQualifier sigPolicyQualifier = qualifyingPropertiesFactory.newSigPolicyQualifier(Collections.nCopies(1, qualifyingPropertiesFactory.newSPURI(policyInfo.getPolicyURL())));
            sigPolicyQualifierList.add(sigPolicyQualifier);

            String policyHashValueDigestAlgorithmUri = getDigestMethod(signProperties);

            SignaturePolicyId signaturePolicyId = qualifyingPropertiesFactory.newSignaturePolicyId(objectIdentifier, null, signatureFactory.newDigestMethod(policyHashValueDigestAlgorithmUri, null), policyHashValueData, sigPolicyQualifierList);
            SignaturePolicyIdentifier signaturePolicyIdentifier = qualifyingPropertiesFactory.newSignaturePolicyIdentifier(signaturePolicyId);
            return signaturePolicyIdentifier;
        } else {
            return null;
        }
    }

    /**
     * Adds the production place when the policy requires the signer-location attribute or when the
     * signatureProductionPlace flag is true. The flag is read from a new SignProperties instance
     * created here, not from properties supplied by the caller. The four address parts go to the
     * factory as given, null included.
     */
    public static SignatureProductionPlace createSignatureProductionPlace(PolicyInfo policyInfo, String city, String stateOrProvince, String postalCode, String countryName) throws NoSuchMechanismException, PKIException {
    	SignProperties signProperties = new SignProperties();
    	// BooleanUtils.toBoolean accepts values such as true, yes and on regardless of case.
    	// Anything else, including the default false, reads as false.
    	boolean attributeProductionPlace = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace", "false"));
    	
        if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerLocation) || attributeProductionPlace) {
            log.debug("Tworzenie elementu podpisu: SignatureProductionPlace");
            QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            SignatureProductionPlace signatureProductionPlace = qualifyingPropertiesFactory.newSignatureProductionPlace(city, stateOrProvince, postalCode, countryName);
            return signatureProductionPlace;
        } else {
            return null;
        }
    }




    /**
     * Tworzy element SignerRole z podanych wartości.
     *
     * @param policyInfo     polityka zawierająca informacje o tym czy atrybut powinien zostać dodany
     * @param signProperties zbiór właściwości zawierające wartość role
     * @return SignerRole element do umieszczenia w SignedSignatureProperties
     * @throws NoSuchMechanismException
     * @throws ParserConfigurationException
     */
    public static SignerRole createSignerRole(PolicyInfo policyInfo, SignProperties signProperties, String idSuffix) throws NoSuchMechanismException, ParserConfigurationException, PKIException {
        String signerRole = signProperties.getProperty("pl.pelritec.procertum.sign.role", "");
        String attributeCertificate = signProperties.getProperty("pl.pelritec.procertum.sign.attribute.certificate", "");


        // SignerRole is left out entirely unless the policy requires the signer-attributes
        // attribute or an attribute certificate is configured. With only the certificate
        // configured, claimedRoles stays null and only a certified role is built. With only the
        // policy requirement, only a claimed role is built.
        if (!policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr) && !StringUtils.isNotBlank(attributeCertificate)) {
            //Do not put SignerRole in Signature at all
            return null;
        }

        QualifyingPropertiesFactory qualifyingPropertiesFactory =
                QualifyingPropertiesFactory.getInstance(
                        "DOM", new XSecProvider());

        List<ClaimedRole> claimedRoles = null;
        if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr)) {
            log.debug("Tworzenie elementu podpisu: SignerRole z wartości: {}", signerRole);

            DOMStructure role = null;
            try {

                // The role text is first parsed as an XML document from its platform-default
                // bytes. On success its document element becomes the claimed role content. For
                // example, <Role>Manager</Role> gives a Role element, while plain Manager fails to
                // parse and ends up as a text node in the catch block.
                Document document = DOMUtils.parse(new ByteArrayInputStream(signerRole.getBytes()));
                role = new DOMStructure(document.getDocumentElement());
            } catch (Exception e) {
                log.debug("Błąd parsowania roli z wartości: {} jako dokumentu XML", signerRole, e);
                // The text node is created in a new, empty document only to hold the value. Any
                // exception from parsing takes this path, not only malformed XML.
                role = new DOMStructure(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createTextNode(signerRole));
            }
            ClaimedRole claimedRole = qualifyingPropertiesFactory.newClaimedRole(Collections.nCopies(1, role));
            claimedRoles = Collections.singletonList(claimedRole);
        }

        List<CertifiedRole> certifiedRoles = null;
        // The attribute certificate property holds the Base64 of a DER attribute certificate. It
        // becomes one CertifiedRole with Id generateId("CertifiedRole", idSuffix) and the DER
        // encoding URI. A decoding or factory error is only logged, and certifiedRoles then stays
        // null.
        if (StringUtils.isNotBlank(attributeCertificate)) {
            try {
                byte[] attrCert = Base64.decode(attributeCertificate);
                CertifiedRole certifiedRole = qualifyingPropertiesFactory.newCertifiedRole(attrCert, generateId("CertifiedRole", idSuffix), "http://uri.etsi.org/01903/v1.2.2#DER");
                certifiedRoles = Collections.singletonList(certifiedRole);
            } catch (Exception e) {
                log.debug("Błąd parsowania certyfikatu atrybutów: {}", attributeCertificate, e);
            }
        }

        SignerRole signerRoleEl = qualifyingPropertiesFactory.newSignerRole(claimedRoles, certifiedRoles);

        return signerRoleEl;
    }

    /**
     * Tworzy element SignedSignatureProperties.
     *
     * @param signProperties zbiór właściwości użyty w kofiguracji
     * @param policyInfo     polityka podpisu
     * @param idSuffix       przyrostek identyfikatorów elementów
     * @param cert           certyfikat użyty do podpisu
     * @return element SignedSignatureProperties
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchMechanismException
     * @throws PKIException
     */
    public static SignedSignatureProperties createSignedSignatureProperties(SignProperties signProperties, PolicyInfo policyInfo, String idSuffix, X509Certificate cert)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchMechanismException,
            ParserConfigurationException, PKIException {
        // Assembles the parts in this order: signing time (only when the policy requires it),
        // signing certificate, policy identifier (left null), production place from the four
        // signatureProductionPlace.* properties, and signer role. Any part can be null when it is
        // not required. The element Id is generateId("SignedSignatureProperties", idSuffix).
        log.debug("Tworzenie elementu podpisu: SignedSignatureProperties");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        SigningTimeUTC signingTimeUTC = null;
        if (policyInfo.isSignedPropertyRequired(ObjectID.signingTime)) {
            log.debug("Tworzenie elementu podpisu: SigningTime");
            // The signing time comes from a class loaded by name through reflection. Its name is
            // read from CommonProperties, not from signProperties. The class has to offer a public
            // getTime() method without parameters that returns a Date, and because the method is
            // invoked with a null target it has to be static.
            final String signingTimeProviderClassProperty = "pl.pelritec.procertum.xades.signingTimeProviderClass";
            String signingTimeProviderClassName = CommonProperties.getInstance().getProperty(signingTimeProviderClassProperty, "pl.pelritec.procertum.util.DefaultSigningTimeProvider");
            Date currentTime;
            try {
                log.debug("Używamy klasy: " + signingTimeProviderClassName + " udostępniającej bieżący czas");

                Class<?> signingTimeProviderClass = Class.forName(signingTimeProviderClassName);

                Method method = signingTimeProviderClass.getMethod("getTime");
                if (null == method) {
                    throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
                } else {
                    // A null Date from the provider is reported as
                    // UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS instead of building
                    // an element without a time.
                    currentTime = (Date) method.invoke(null);
                    if (null == currentTime) {
                        throw new UniXAdESException(PKIErrorCode.UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS, signingTimeProviderClassName);
                    }
                }
            } catch (ClassNotFoundException e) {
                // Loading, lookup and access failures map to the error codes below, most of them
                // to the missing-method code. An exception thrown inside getTime() arrives as
                // InvocationTargetException, and its cause is wrapped as EXTERNAL_EXCEPTION.
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_EXIST_IN_CLASS_PATH, signingTimeProviderClassName);
            } catch (SecurityException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (NoSuchMethodException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (IllegalArgumentException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (IllegalAccessException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClassName);
            } catch (InvocationTargetException e) {
                throw new PKIException(e.getCause(), PKIErrorCode.EXTERNAL_EXCEPTION);
            }

            // SigningTimeUTC wraps the provider's Date and reaches the factory through the
            // SigningTime cast below. When the policy does not require a signing time it stays
            // null.
            signingTimeUTC = new SigningTimeUTC(currentTime);
        }

        //signed signature properties
        SigningCertificate signingCertificate = createSigningCertificate(signProperties, policyInfo, cert);

        SignaturePolicyIdentifier signaturePolicyIdentifier = null; // nie umieszczamy polityki

        // Each address part is read from its own signatureProductionPlace.* property without a
        // default. createSignatureProductionPlace decides whether the element is built at all.
        SignatureProductionPlace signatureProductionPlace = createSignatureProductionPlace(policyInfo,
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city"),
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince"),
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode"),
                signProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName"));

        // Whether a claimed role, a certified role, both or no SignerRole at all is built is
        // decided inside createSignerRole.
        SignerRole signerRole = createSignerRole(policyInfo, signProperties, idSuffix);

        return qualifyingPropertiesFactory.newSignedSignatureProperties((SigningTime) signingTimeUTC, signingCertificate,
                signaturePolicyIdentifier, signatureProductionPlace,
                signerRole, generateId("SignedSignatureProperties", idSuffix));
    }

    /**
     * Tworzy element DataObjectFormat.
     *
     * @param description opis typu podpisywanego obiektu
     * @param mimeType    typ MIME podpisywanego obiektu
     * @param uri         URI do schematu dla typu
     * @param identifier  identifier dofinicji dla typu
     * @return DataObjectFormat
     */
    public static DataObjectFormat createDataObjectFormat(String description, String mimeType, String uri,
                                                          ObjectIdentifier identifier) {
        // The factory takes description, identifier, MIME type, encoding and object reference in
        // that order. Encoding is always null here, and uri becomes the object reference;
        // createSignerDeclaration passes a "#" + id value.
        log.debug("Tworzenie elementu podpisu: DataObjectFormat");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        return qualifyingPropertiesFactory.newDataObjectFormat(description, identifier, mimeType, null, uri);
    }

    /**
     * Metoda dokonuje kopii obiektu dataObjectFormat i naprawia w nim referencję do podpisywanego dokumentu.
     *
     * @param dataObjectFormat element DataObjectFormat
     * @param references       mapa id obiektów podpisywanych na id przypisane im w kopiowanym elemencie
     * @return DataObjectFormat
     */
    public static DataObjectFormat cloneDataObjectFormat(DataObjectFormat dataObjectFormat,
                                                         Map<String, String> references)
    {
        // Copies description, MIME type and encoding, rebuilds the ObjectIdentifier, and rewrites
        // the ObjectReference through references. Example: "#obj-1" with a map entry from obj-1 to
        // obj-9 becomes "#obj-9", and with no entry for obj-1 it becomes an empty string.
        // getObjectReference() must not be null.
        log.debug("Kopiowanie elementu podpisu: DataObjectFormat");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = getQualifyingPropertiesFactory();

        ObjectIdentifier dataObjectOid = dataObjectFormat.getObjectIdentifier();
        ObjectIdentifier newDataObjectOid = null;

        // A format without an ObjectIdentifier gets none in the copy. Otherwise a new identifier
        // is built from the URI, qualifier, description and documentation references of the old
        // one.
        if (dataObjectOid != null) {
            // kopiowanie obiektu
            newDataObjectOid = qualifyingPropertiesFactory.newObjectIdentifier(
                    dataObjectOid.getIdentifer().getURI(),
                    dataObjectOid.getQualifier(), dataObjectOid.getDescription(),
                    dataObjectOid.getDocumentationReferences());
        }

        String objectReference = dataObjectFormat.getObjectReference().getURI();

        // The leading "#" is removed so that the value matches the map keys, which are bare ids. A
        // reference without "#" is looked up unchanged.
        if (objectReference.startsWith("#")) {
            objectReference = objectReference.substring(1);
        }
        //Pozyskiwanie referencji, która posłuży jako odnośnik do elementu podpisu
        //poprzez wykorzystanie utworzonej uprzednio mapy.
        objectReference = references.get(objectReference);

        if (null == objectReference) {
            objectReference = "";
        } else {
            objectReference = "#" + objectReference;
        }

        DataObjectFormat newDataObjectFormat = qualifyingPropertiesFactory.newDataObjectFormat(
                dataObjectFormat.getDescription(),
                newDataObjectOid,
                dataObjectFormat.getMIMEType(),
                dataObjectFormat.getEncoding(),
                objectReference);
        return newDataObjectFormat;
    }

    /**
     * Tworzy element SignedDataObjectProperties.
     *
     * @param signProperties    zbiór właściwości z konfiguracji
     * @param dataObjectFormats lista elementów DataObjectFormat
     * @return element SignedDataObjectProperties dla elementu QualifyingProperties elementu QualifyingPropertiesFactory
     */
    public static SignedDataObjectProperties createSignedDataObjectProperties(SignProperties signProperties, List<DataObjectFormat> dataObjectFormats,
                                                                              String idSuffix) {
        // dataObjectFormats goes into the element as the same list; commitment types come from
        // configuration. The element Id is generateId("SignedDataObjectProperties", idSuffix).
        log.debug("Tworzenie elementu podpisu: SignedDataObjectProperties");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        // DataObjectFormat
        List<DataObjectFormat> signedDataObjectFormats = dataObjectFormats;
        // CommitmentTypeIndications
        List<CommitmentTypeIndication> commitmentTypeIndications = createCommitmentTypeIndications(signProperties);
        return qualifyingPropertiesFactory.newSignedDataObjectProperties(signedDataObjectFormats,
                commitmentTypeIndications, null, null, generateId("SignedDataObjectProperties", idSuffix));
    }

    /**
     * Turns the commitmentTypeIndication property into CommitmentTypeIndication objects. Tokens
     * are matched case-sensitively, unknown ones are ignored, and a repeated token adds only one
     * entry. The output follows the fixed sequence of checks below, not the input order:
     * "PROOF_OF_SENDER, PROOF_OF_ORIGIN" yields the origin entry first, then the sender entry. A
     * blank or missing property gives an empty list.
     */
    private static List<CommitmentTypeIndication> createCommitmentTypeIndications(SignProperties signProperties) {
        List<CommitmentTypeIndication> cids = new ArrayList<CommitmentTypeIndication>();

        String cidsStr = signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        if (StringUtils.isNotBlank(cidsStr)) {
            // StringUtils.split treats both space and comma as separators and drops empty tokens,
            // so "A,,B" gives [A, B].
            String[] ids = StringUtils.split(cidsStr, " ,");
            QualifyingPropertiesFactory qfac = getQualifyingPropertiesFactory();

            // Each indication is built from an ObjectIdentifier that holds only the commitment
            // type URI, with no qualifier, description or documentation references.
            if (ArrayUtils.contains(ids, "PROOF_OF_APPROVAL")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_CREATION")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfCreation", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_DELIVERY")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_ORIGIN")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfReceiptOrigin", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_RECEIPT")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }

            if (ArrayUtils.contains(ids, "PROOF_OF_SENDER")) {
                ObjectIdentifier ctId = qfac.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfSender", null, null, null);
                CommitmentTypeIndication ct = qfac.newCommitmentTypeIndication(ctId, null, null);
                cids.add(ct);
            }
        }

        return cids;
    }

    /**
     * Tworzy element SignedProperties.
     *
     * @param signProperties    zbiór właściowości z konfiguracji
     * @param dataObjectFormats lista elementów DataObjectFormat
     * @param certificate       certyfikat użyty do podpisu
     * @return element SignedProperties dla elementu QualifyingProperties elementu QualifyingPropertiesFactory
     * @throws PKIException
     */
    public static SignedProperties createSignedProperties(SignProperties signProperties, PolicyInfo policyInfo, List<DataObjectFormat> dataObjectFormats,
                                                          String idSuffix, X509Certificate certificate) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchMechanismException, ParserConfigurationException, PKIException {
        // Puts the results of createSignedSignatureProperties and createSignedDataObjectProperties
        // under one SignedProperties element. Its Id, generateId("SignedProperties", idSuffix), is
        // the target of the reference that createSignedInfo builds with the same suffix.
        log.debug("Tworzenie elementu podpisu: SignedProperties");
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        // SignedSignatureProperties
        SignedSignatureProperties signedSignatureProperties = createSignedSignatureProperties(signProperties, policyInfo, idSuffix, certificate);
        // SignedDataObjectProperties
        SignedDataObjectProperties signedDataObjectProperties = null;
        signedDataObjectProperties = createSignedDataObjectProperties(signProperties, dataObjectFormats, idSuffix);

        return qualifyingPropertiesFactory.newSignedProperties(signedSignatureProperties, signedDataObjectProperties,
                generateId("SignedProperties", idSuffix));
    }

    /**
     * Tworzy element SignatureTimeStamps.
     *
     * @return lista elementów SignatureTimeStamp
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public static List<SignatureTimeStamp> createSignatureTimeStamps(PolicyInfo policyInfo, String idSuffix) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        // Returns a one-element list holding a SignatureTimeStamp prepared with inclusive
        // canonicalization and Id generateId("SignatureTimeStamp", idSuffix). The list always
        // holds that element when it reaches the return.
        log.debug("Tworzenie elementu podpisu: SignatureTimeStamps");
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM",
                new XSecProvider());
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        // SignatureTimeStamp-y
        List<SignatureTimeStamp> result = new ArrayList<SignatureTimeStamp>();

        CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(
                CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
        result.add(qualifyingPropertiesFactory.newSignatureTimeStamp(null, canonicalizationMethod, generateId(
                "SignatureTimeStamp", idSuffix), null));

        return result.size() == 0 ? null : result;
    }

    /**
     * Tworzy element CompleteCertificateRefs.
     *
     * @param signProperties     zbiór właściwości z konfiguracji
     * @param certificationPath  ścieżka certyfikacji
     * @return element CompleteCertificateRefs dla elementu UnsignedSignatureProperties
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public static CompleteCertificateRefs createCompleteCertificateRefs(BaseProperties signProperties,
                                                                        CertificationPath certificationPath, String idSuffix) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertificateEncodingException {
        // Creates one CertID for each certificate of the path except the one at index 0, each with
        // the configured digest algorithm. The path must hold at least one certificate, since
        // subList(1, size) throws on an empty list. When storeCertificationPathExternally is true,
        // each certificate is also written as a PEM file into the configured directory (the
        // working directory by default), and its URL-encoded file name becomes the CertID URI.
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM",
                new XSecProvider());
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        String digestMethodAlg = getDigestMethod(signProperties);


        boolean storeCertPathExternally = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        String certPathDownloadPath = signProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");

        List<CertID> certIds = new ArrayList<CertID>();

        Vector<X509Certificate> path = certificationPath.getPath();
        // Example: for a path [A, B, C] the refs cover B and C, in that order.
        for (X509Certificate cert : path.subList(1, path.size())) {
            if (false == storeCertPathExternally) {
                certIds.add(qualifyingPropertiesFactory.newCertID(null, cert,
                        xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                log.debug("CertificateRef zapisano wewnętrznie");
            } else {
                // saveCertificate raises IllegalArgumentException when writing fails, which ends
                // the whole build.
                String uri = saveCertificate(certPathDownloadPath, cert);
                certIds.add(qualifyingPropertiesFactory.newCertID(uri, cert,
                        xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                log.debug("CertificateRef zapisano zewnętrznie: " + uri + " w " + certPathDownloadPath);
            }

        }

        return qualifyingPropertiesFactory.newCompleteCertificateRefs(certIds, generateId(
                "CompleteCertificateRefs", idSuffix));
    }

    /**
     * Tworzy element CompleteCertificateRefs.
     *
     * @param signProperties     zbiór właściwości z konfiguracji
     * @param sourceCertificates certyfikaty do zawarcia w reference
     * @param signerCertificate  certyfikat usera użyty do podpisu
     * @return element CompleteCertificateRefs dla elementu UnsignedSignatureProperties
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws PKIException
     */
    public static CompleteCertificateRefs createCompleteCertificateRefs(BaseProperties signProperties,
                                                                        Collection<X509Certificate> sourceCertificates, X509Certificate signerCertificate, String idSuffix)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateException, PKIException {

        // Creates a CertID for every certificate in sourceCertificates whose DER encoding differs
        // from that of signerCertificate, in iteration order. Duplicates in the collection give
        // duplicate refs. Each kept certificate first goes through
        // checkUnsupportedCriticalExceptions, and a PKIException from it ends the whole build.
        // External storage works as in the path-based overload.
        XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM",
                new XSecProvider());
        QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance(
                "DOM", new XSecProvider());

        boolean storeCertPathExternally = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        String certPathDownloadPath = signProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");

        List<CertID> certIds = new ArrayList<CertID>();
        String digestMethodAlg = getDigestMethod(signProperties);

        for (X509Certificate cert : sourceCertificates) {

            // Certificates are compared by their full DER encoding, so the signer's own object and
            // an equal copy parsed separately are both skipped.
            if (!Arrays.equals(cert.getEncoded(), signerCertificate.getEncoded())) {
                CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);

                if (false == storeCertPathExternally) {

                    certIds.add(qualifyingPropertiesFactory.newCertID(null, cert,
                            xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                    log.debug("CertificateRef zapisano wewnętrznie");
                } else {
                    String uri = saveCertificate(certPathDownloadPath, cert);
                    certIds.add(qualifyingPropertiesFactory.newCertID(uri, cert,
                            xmlSignatureFactory.newDigestMethod(digestMethodAlg, null)));
                    log.debug("CertificateRef zapisano zewnętrznie: " + uri + " w " + certPathDownloadPath);
                }

            }

        }

        return qualifyingPropertiesFactory.newCompleteCertificateRefs(certIds, generateId(
                "CompleteCertificateRefs", idSuffix));
    }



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
		// Builds one CRLRef for each CRL and one OCSPRef for each OCSP response, all with the
		// configured digest algorithm. CRLs and OCSP responses have separate flags and directories
		// for external storage. Stored internally, an OCSPRef gets an OCSPIdentifier taken from
		// the parsed response plus the response bytes; stored externally, it is built from the raw
		// bytes and the URL-encoded name of the written file. Neither list may be null.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		boolean storeCRLResponseExternally = BooleanUtils
				.toBoolean(properties.getProperty("pl.pelritec.procertum.xades.storeCRLResponseExternally", "false"));
		String crlDownloadPath = properties.getProperty("pl.pelritec.procertum.util.downloadedCRLDir", ".");

		List<CRLRef> crlRefs = new ArrayList<CRLRef>();
		String digestMethodAlg = getDigestMethod(properties);
		for (X509CRL crl : crlVals) {
			CRLRef crlRef = null;
			if (false == storeCRLResponseExternally) {
				log.debug("CRL RevocationRefs zapisano wewn\u0119trznie");
				crlRef = qualifyingPropertiesFactory.newCRLRef(crl,
						xmlSignatureFactory.newDigestMethod(digestMethodAlg, null), null);

			} else {
				// The returned URI is only the URL-encoded file name, relative to crlDownloadPath.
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

			if (false == storeOCSPResponseExternally) {
				log.debug("OCSP RevocationRefs zapisano wewn\u0119trznie");
				// getOCSPIdentifier raises IllegalArgumentException for bytes that are not a DER
				// OCSPResponse, which ends the whole method.
				OCSPIdentifier ocspIdentifier = getOCSPIdentifier(ocsp);
				ocspRefs.add(qualifyingPropertiesFactory.newOCSPRef(ocspIdentifier,
						xmlSignatureFactory.newDigestMethod(digestMethodAlg, null), new ByteArrayInputStream(ocsp)));
			} else {
				String uri = saveOCSPResponse(ocspDownloadPath, ocsp);
				ocspRefs.add(qualifyingPropertiesFactory.newOCSPRef(ocsp,
						xmlSignatureFactory.newDigestMethod(digestMethodAlg, null), uri));
				log.debug("OCSP RevocationRefs zapisano zewn\u0119trznie: " + uri + " w " + ocspDownloadPath);
			}
		}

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
		// Writes the CRL as Base64 DER between BEGIN and END X509 CRL lines into path, and returns
		// the URL-encoded file name. The name is the issuer common-name value from PrincipalUtils,
		// a hyphen, five random letters or digits and .crl, so saving the same CRL twice creates
		// two files. An IOException, including a name that resolves outside path, becomes
		// IllegalArgumentException.
		try {
			URLCodec codec = new URLCodec();

			String uri = PrincipalUtils.getElementsValues(crl.getIssuerX500Principal(), iaik.asn1.ObjectID.commonName)
					+ "-" + RandomStringUtils.randomAlphanumeric(5) + ".crl";
			String crlResponse = "-----BEGIN X509 CRL-----\n";
			crlResponse += Base64.encode(crl.getEncoded());
			crlResponse += "\n-----END X509 CRL-----\n";
			FileUtils.writeStringToFile(resolveInDirectory(path, uri), crlResponse);
			// URLCodec writes a space as '+', so a file "Root CA-x1Y2z.crl" is returned as
			// "Root+CA-x1Y2z.crl", while the name on disk keeps the space.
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
		try {
			// The bytes are parsed before anything else, so unsupported or malformed responses
			// fail with IllegalArgumentException before a file is written.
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
			// The name starts with what getName() reports for the parsed response, followed by a
			// hyphen, five random letters or digits and .ocsp. The file holds the Base64 of the
			// re-encoded response without BEGIN and END lines, unlike the CRL and certificate
			// files.
			String uri = ocspResp.getResponse().getName() + "-" + RandomStringUtils.randomAlphanumeric(5) + ".ocsp";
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

			// The name is the subject common-name value plus .cer with no random part. Two
			// certificates with the same subject common name therefore get the same file name and
			// URI, and the later write replaces the earlier file.
			String uri = PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), iaik.asn1.ObjectID.commonName)
					+ ".cer";
			String crlResponse = "-----BEGIN CERTIFICATE-----\n";
			crlResponse += Base64.encode(cert.getEncoded());
			crlResponse += "\n-----END CERTIFICATE-----\n";
			FileUtils.writeStringToFile(resolveInDirectory(path, uri), crlResponse);
			return codec.encode(uri, "UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to store CRLResponse. " + e.getMessage());
		}
	}

	/**
	 * Resolves name inside path and returns the file, or throws IOException when the canonical
	 * target does not lie below the canonical base. A null path means the current working
	 * directory. Example: base /data/crl with name ../a.crl resolves to /data/a.crl, which does
	 * not start with /data/crl/ and is rejected. The appended separator also keeps
	 * /data/crl2/a.crl from passing as a file inside /data/crl.
	 */
	private static File resolveInDirectory(String path, String name) throws IOException {
		File base = new File(path == null ? "" : path).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getPath().startsWith(prefix)) {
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

		// Parses the DER response and identifies its responder: by the responder name string when
		// the ResponderID holds a name, otherwise by the responder's key hash. The time is
		// producedAt of the basic response, and the third argument is null. The cast requires a
		// basic OCSP response; other response types raise ClassCastException.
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
		BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) responseBytes.getResponse();

		ResponderID responderID = basicOCSPResponse.getResponderID();
		Date producedAt = basicOCSPResponse.getProducedAt();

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
		// Delegates with the whole path as getPath() returns it, in that order; no certificate is
		// removed here.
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
		// Creates one EncapsulatedX509Certificate for each certificate, in list order, with null
		// for the other two factory arguments. The CertificateValues Id is
		// generateId("CertificateValues", idSuffix).
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());
		List<EncapsulatedX509Certificate> certificateValues = new ArrayList<EncapsulatedX509Certificate>();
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
		// Encapsulates every CRL and every OCSP response as given, CRLs first and then OCSP, in
		// one RevocationValues element with Id generateId("RevocationValues", idSuffix). Both
		// lists are iterated directly, so neither may be null.
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

		List<EncapsulatedCRLValue> crlValues = new ArrayList<EncapsulatedCRLValue>();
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
		// Builds a RefsOnlyTimeStamp that has no token yet, with inclusive canonicalization that
		// keeps comments and Id generateId("RefsOnlyTimeStamp", idSuffix). addRefsOnlyTimeStamp
		// hands it to the library together with the time stamp processor.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());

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
		// Same shape as createRefsOnlyTimeStamp but for a SigAndRefsTimeStamp with Id
		// generateId("SigAndRefsTimeStamp", idSuffix). addSigAndRefsTimeStamp uses it.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());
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
		// Same shape again for an ArchiveTimeStamp with Id generateId("ArchiveTimeStamp",
		// idSuffix). addArchiveTimeStamp uses it.
		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM",
				new XSecProvider());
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

		// All twelve candidate properties declared below start as null and none of them is
		// assigned in this method, so the all-null test is true and null is returned.
		// createUnsignedProperties passes that null on to the factory.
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

		// The element is built only when at least one candidate is non-null, and it then gets the
		// Id generateId("UnsignedSignedProperties", idSuffix).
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

		// Wraps the result of createUnsignedSignatureProperties, null included, with no unsigned
		// data object properties, under the Id generateId("UnsignedProperties", idSuffix).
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

		// Builds the unsigned and then the signed properties and links both to the signature
		// through the Target "#" + generateId("Signature", idSuffix). The Signature element must
		// carry exactly that Id for the target to resolve. The signed part uses the target
		// certificate of the path, and the element Id is generateId("QualifyingProperties",
		// idSuffix).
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
		// Checks the transform objects of an unmarshalled reference for the XPath Filter 2.0
		// algorithm. A reference with no transforms gives false.
		@SuppressWarnings("unchecked")
		List<Transform> transforms = reference.getTransforms();
		for (Transform transform : transforms) {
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

		// Works on the raw DOM. It covers only data references (no Type or the enveloped Type) and
		// both XPath 1.0 and XPath Filter 2.0, whereas hasXPath2Transform looks at one
		// unmarshalled reference and only at Filter 2.0.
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
		// A null stream is rejected with IllegalArgumentException; otherwise the stream is handed
		// to DOMUtils.parse unchanged.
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

		// The serialization itself is done by DOMUtil.serializeNodeToStream.
		DOMUtil.serializeNodeToStream(signatureDocument, destination);
		log.debug("Podpis zosta\u0142 zapisany do strumienia wyj\u015bciowego");
	}



    /**
     * Kinds returned by getReferenceType. ENVELOPED covers the enveloped Type, an empty URI and a
     * same-document target outside every Signature. The two enveloping kinds apply to Object
     * elements inside a Signature and depend on the first child node. DETACHED is any other URI
     * without a fragment, and UNKNOWN covers the remaining cases.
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
        // topLevel true gives level-0 wrappers only; false gives every signature and
        // countersignature in pre-order with their depths, as built by getAllSignatureElements.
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
        // Searches from the document element at level 0, so the match may be a top-level signature
        // or a countersignature at any depth.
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
        // Unmarshals each selected Signature element into an XAdESSignature with an XSecProvider
        // factory. Each element gets its own validate context with reference caching off, the
        // XAdES namespace mapped to an empty prefix and an empty default prefix. With topLevel
        // false, countersignature elements are unmarshalled on their own as well, so they also
        // appear as separate entries. The first failure throws MarshalException.
        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        List<WrappedSignatureElement> signatureElements = null;
        if (topLevel)
            signatureElements = getTopLevelSignatureElements(signatureDocument.getDocumentElement());
        else
            signatureElements = getAllSignatureElements(signatureDocument.getDocumentElement(), 0);

        for (WrappedSignatureElement signatureElement : signatureElements) {
            DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(), signatureElement.getElement());
            validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
            validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");
            validateContext.setDefaultNamespacePrefix("");
            // The cast relies on XSecProvider returning its XAdES signature type for these
            // elements.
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
        // Each top-level signature is followed by all of its countersignatures at any depth, in
        // pre-order. Example: [S1, C1, C2, S2] for S1 countersigned by C1, C1 countersigned by C2,
        // and S2 without countersignatures.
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
        // Tests each top-level signature, then searches its countersignature tree, before moving
        // on to the next top-level signature. The first match wins, and null means there is none.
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
     * Parses the stream, unmarshals every signature and countersignature, and returns the first
     * one whose Id matches, searching in that list order. Parsing and unmarshalling failures are
     * wrapped in PKIException with EXTERNAL_EXCEPTION and the exception's class name; IOException
     * passes through unchanged.
     */
    public static XAdESSignature getSignature(InputStream signature, String signatureId) throws PKIException, IOException {
        try {
            Document signatureDocument = parseSignature(signature);
            // The list already holds the countersignatures, so a countersignature can be matched
            // directly as a list entry as well as through the recursive search below its parent;
            // either way the same Id is found.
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
        // Returns the first reference in SignedInfo whose Id equals id. id must not be null, since
        // equals is called on it, and references without an Id never match.
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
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
        // Compares the URI strings exactly, so "#obj" and "obj" are different. An empty uri
        // matches a reference whose URI is "".
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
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
        // The same Id lookup as findReferenceById: the first match in SignedInfo order, or null.
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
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
        // Like getReference, except that a reference with the matching Id is returned only when
        // its Type is null or the enveloped-signature Type. With any other Type the search goes on
        // to later references.
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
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
        // Copies the references into a new list, so the caller can add or remove entries without
        // changing the list held by SignedInfo.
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
        // A reference counts as detached when it has no Type, its URI is non-empty and parses as
        // an IAIK URI, and that URI is not a same-document reference. A URI that fails to parse is
        // skipped silently. Example: "doc.pdf" is kept, while "#obj-1" is not.
        List<javax.xml.crypto.dsig.Reference> result = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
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
        // Keeps the references whose Type is null or the enveloped-signature URI, in SignedInfo
        // order. SignedProperties and countersignature references are left out.
        List<javax.xml.crypto.dsig.Reference> result = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
            if (null != references) {
                for (javax.xml.crypto.dsig.Reference reference : references) {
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
        // Turns each transform of reference into a TransformService for the DOM mechanism, with
        // XPath parameters rebuilt around nameSpaceMap. The enveloped-signature transform is
        // replaced by an equivalent XPath 1.0 filter. After the listed transforms, a reference
        // with an empty URI gets an inclusive canonicalization service appended; same-document and
        // other URIs get nothing extra.
        List<TransformService> result = new ArrayList<TransformService>();
        List<Transform> transforms = reference.getTransforms();
        if (null != transforms) {
            log.debug("Pobrano " + transforms.size() + " transformat z referencji");
            for (Transform transform : transforms) {
                TransformService transformService;
                log.debug("Transformacja typu: " + transform.getAlgorithm());
                if (transform.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                    transformService = TransformService.getInstance("http://www.w3.org/TR/1999/REC-xpath-19991116", "DOM");
                    // The prefix of the Reference element's own node is used for the Signature
                    // name, so a reference written as ds:Reference gives
                    // not(ancestor-or-self::ds:Signature). nameSpaceMap must bind that prefix for
                    // the expression to evaluate, and the cast requires a DOM-backed reference.
                    Node transformNode = ((DOMStructure) reference).getNode();
                    transformService.init(new XPathFilterParameterSpec("not(ancestor-or-self::" + transformNode.getPrefix() + ":Signature)", nameSpaceMap));
                } else {
                    transformService = TransformService.getInstance(transform.getAlgorithm(), "DOM");
                    AlgorithmParameterSpec transformParameterSpec = transform.getParameterSpec();
                    // A transform without parameters gets a service that is never initialised.
                    // XPath 1.0 and Filter 2.0 parameters are rebuilt so that their expressions
                    // use nameSpaceMap, and any other spec is passed to init unchanged.
                    if (null != transformParameterSpec) {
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
                // An unparsable URI leaves uri null, and then no canonicalization step is added.
                uri = new URI(reference.getURI());
            } catch (URIException e) {
            }
        }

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
        // Decides what kind of data a reference points at. The three known Types map directly.
        // With no Type the URI decides: missing or unparsable gives UNKNOWN, empty gives
        // ENVELOPED, one without a fragment gives DETACHED, and a fragment is looked up in
        // signatureDocument. Any other non-null Type gives UNKNOWN.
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
                // The fragment target decides. No element with that Id gives UNKNOWN, an element
                // outside every Signature gives ENVELOPED, and a ds:Object inside a Signature is
                // judged by its first child. Any other element inside a Signature falls through to
                // UNKNOWN at the end.
                Element objectElement = DOMUtil.getElementById(signatureDocument, uri.getReference());
                if (null == objectElement)
                    return ReferenceType.UNKNOWN;
                else if (!DOMUtil.isContainedInElementNS(objectElement, "http://www.w3.org/2000/09/xmldsig#", "Signature"))
// Jeżeli element nie jest zawarty w elemencie podpisu
                    return ReferenceType.ENVELOPED;
                else if ("http://www.w3.org/2000/09/xmldsig#".equals(objectElement.getNamespaceURI()) && "Object".equals(objectElement.getLocalName())) {
                    // Only the first child's node type is checked: a text node of any content,
                    // whitespace included, gives BINARY_ENVELOPING, any other node type gives
                    // XML_ENVELOPING, and an Object without children gives UNKNOWN.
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
        // Rebuilds from signedData the input that reference digests. A null URI gives null. An
        // empty URI gives a node set over the parsed data, or null when an XPath Filter 2.0
        // transform is present. A fragment pointing at a ds:Object gives a new document holding a
        // copy of that Object filled from signedData. Other URIs give a node set when XML
        // transforms are present and the raw octet stream otherwise. nameSpaceMap is extended in
        // place with the namespaces found in parsed data.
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
        // Any canonicalization, enveloped-signature, XPath, XPath Filter 2.0 or XSLT transform
        // marks the reference as needing XML input. Filter 2.0 is also tracked on its own because
        // it turns off the empty-URI branch.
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
            if (uri.isEmpty()) {
                if (!xPathFilterTransforms) {
// Znalezienie wszystkich elementów podpisu w dokumencie i przekształcenie ich
// do zaindukowanego zbioru elementów
                    if (null != reference.getType() && reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
// Konstrukcja zaindukowanego zbioru węzłów
// z elementu dokumentu do podpisania i elementu podpisującego
                        Document dataDocument = DOMUtils.parse(signedData);
                        // For an enveloped-type reference the data document gets copies of the
                        // Signature elements that are direct children of the signature document's
                        // root, appended under its own root. The resulting node set thus matches a
                        // document in which the signature sits inside the data.
                        DOMUtils.distributeNSDeclarations(dataDocument.getDocumentElement());
                        List<Element> signatureElements = DOMUtil.getChildElements(signatureDocument.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
                        if (signatureElements.size() > 0) {
                            for (Element signature : signatureElements) {
                                // Cloning first leaves the original Signature in
                                // signatureDocument. Adopting the clone moves it into dataDocument
                                // so it can be appended there.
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
                Element objectElement = DOMUtil.getElementById(signatureDocument, uri.getReference());
                if (null != objectElement && objectElement.getNamespaceURI() != null && objectElement.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")
                        && objectElement.getLocalName() != null && objectElement.getLocalName().equals("Object")) {
                    Document signedDocument = DOMUtils.newDocument(true, false, false);
                    // The new Object keeps the original prefix and all attributes, including Id
                    // and Encoding, so that it matches the element as it appears in the signature.
                    Element signedObjectElement = signedDocument.createElementNS("http://www.w3.org/2000/09/xmldsig#", objectElement.getPrefix() + ":" + "Object");
                    signedDocument.appendChild(signedObjectElement);
                    NamedNodeMap attributes = objectElement.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Attr newAttribute = (Attr) attributes.item(i).cloneNode(true);
                        signedDocument.adoptNode(newAttribute);
                        signedObjectElement.setAttributeNode(newAttribute);
                    }
                    // The copied Object is now the document root and has no ancestor to inherit
                    // namespace declarations from. When it carries no declaration for its own
                    // prefix, an xmlns:ds declaration of the XML-DSig namespace is added.
                    if (!objectElement.hasAttribute("xmlns:" + objectElement.getPrefix())) {
                        Attr newAttribute = signedDocument.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds");
                        newAttribute.setValue("http://www.w3.org/2000/09/xmldsig#");
                        signedObjectElement.setAttributeNode(newAttribute);
                    }
                    // A text first child means the Object holds text content. With the Base64
                    // Encoding, signedData is Base64-encoded again; otherwise its bytes are
                    // decoded with the platform default charset.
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
                            nameSpaceMap.putAll(dataNameSpaceMap);
                            NodeList signedDataDocumentNodes = signedDataDocument.getChildNodes();
                            // The NodeList is live and would shift as nodes are adopted away from
                            // signedDataDocument, so the children are copied into a list first.
                            List<Node> signedDocumentNodes = new ArrayList<Node>(signedDataDocumentNodes.getLength());
                            for (int i = 0; i < signedDataDocumentNodes.getLength(); i++)
                                signedDocumentNodes.add(signedDataDocumentNodes.item(i));
                            for (Node signedDocumentNode : signedDocumentNodes) {
                                signedDocument.adoptNode(signedDocumentNode);
                                signedObjectElement.appendChild(signedDocumentNode);
                            }
                        }
                    }
                    // Namespace declarations are distributed over the new subtree before the
                    // Traverser builds the node set over the whole new document.
                    DOMUtils.distributeNSDeclarations(signedObjectElement);
                    result = new DOMNodeSetData(new Traverser(signedObjectElement.getOwnerDocument(), false, true));
                }
            } else if (xmlTransforms) {
                // Detached data that has XML transforms is parsed, and its namespaces are added to
                // nameSpaceMap. Without such transforms, signedData is passed on as an unread
                // octet stream.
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

	
	
	
	
    /**
	 * Metoda zwraca listę obiektów reprezentujących niepodpisywaną właściwość 
	 * o podanym identyfikatorze.
	 * @param xadesSignature 
	 * @param objectId Jedna ze stałych zdefiniowanych w klasie {@link ObjectID}.
	 * @return Lista obiektów xades reprezentujących szukaną właściwość; lista jest pusta, jeśli
	 * szukana nie znajduje się w podpisie. W przypadku {@link CounterSignature} lista
	 * może zawierać wiele obiektów.
	 */
	public static List getUnsignedProperty(XAdESSignature xadesSignature, iaik.asn1.ObjectID objectId) {
		// Returns the unsigned signature properties that match objectId, as a modifiable list that
		// is never null. A missing QualifyingProperties, UnsignedProperties or
		// UnsignedSignatureProperties, or an objectId not handled below, gives an empty list.
		// Single-valued properties give at most one entry, countersignatures keep the library's
		// order, and the time stamp kinds are sorted oldest first.
		List<XMLStructure> ret = new ArrayList<XMLStructure>();
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return ret;
		}
		UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
		if (null == unsignedProperties) {
			return ret;
		}
		UnsignedSignatureProperties unsignedSignatureProperties = unsignedProperties.getUnsignedSignatureProperties();
		if (null == unsignedSignatureProperties) {
			return ret;
		}
		// --- kontrasygnaty
		if (objectId.equals(ObjectID.countersignature)) {
			List counterSignatures = unsignedSignatureProperties.getCounterSignatures();
			if (null != counterSignatures) {
				Iterator iterator = counterSignatures.iterator();
				while (iterator.hasNext()) {
					Object oCounterSignature = iterator.next();
					CounterSignature counterSignature = (CounterSignature)oCounterSignature;
					ret.add(counterSignature);
				}
			}
		}
		// --- znaczniki czasu podpisu
		else if (objectId.equals(ObjectID.timeStampToken)) {
			List signatureTimeStamps = unsignedSignatureProperties.getSignatureTimeStamps(); 
			if (null != signatureTimeStamps) {
				Iterator iterator = signatureTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oSignatureTimeStamp = iterator.next();
					SignatureTimeStamp signatureTimeStamp = (SignatureTimeStamp)oSignatureTimeStamp;
					ret.add(signatureTimeStamp);
				}
				
				// chronologicznie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						SignatureTimeStamp timeStamp1 = (SignatureTimeStamp)o1;
						SignatureTimeStamp timeStamp2 = (SignatureTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
				
			}
		}
		// --- odwołania do certyfikatów
		else if (objectId.equals(ObjectID.id_aa_ets_certificaterefs)) {
			CompleteCertificateRefs completeCertificateRefs = unsignedSignatureProperties.getCompleteCertificateRefs();
			if (null != completeCertificateRefs) {
				ret.add(completeCertificateRefs);
			}
		}
		// --- odwołania do CRL(ów)
		else if (objectId.equals(ObjectID.id_aa_ets_revocationRefs)) {
			CompleteRevocationRefs completeRevocationRefs = unsignedSignatureProperties.getCompleteRevocationRefs();
			if (null != completeRevocationRefs) {
				ret.add(completeRevocationRefs);
			}
		}
		// --- wartości certyfikatów
		else if (objectId.equals(ObjectID.id_aa_ets_certValues)) {
			CertificateValues certificateValues = unsignedSignatureProperties.getCertificateValues();
			if (null != certificateValues) {
				ret.add(certificateValues); 
			}
		}
		// --- wartości CRL(ów)
		else if (objectId.equals(ObjectID.id_aa_ets_revocationValues)) {
			RevocationValues revocationValues = unsignedSignatureProperties.getRevocationValues();
			if (null != revocationValues) {
				ret.add(revocationValues); 
			}
		}
		// --- odwołania do certyfikatów atrybutów
		else if (objectId.equals(ObjectID.id_aa_ets_attrCertificateRefs)) {
			AttributeCertificateRefs attributeCertificateRefs = unsignedSignatureProperties.getAttributeCertificateRefs();
			if (null != attributeCertificateRefs) {
				ret.add(attributeCertificateRefs); 
			}
		}
		// --- odwołania do CRL(ów) atrybutów
		else if (objectId.equals(ObjectID.id_aa_ets_attrRevocationRefs)) {
			AttributeRevocationRefs attributeRevocationRefs = unsignedSignatureProperties.getAttributeRevocationRefs();
			if (null != attributeRevocationRefs) {
				ret.add(attributeRevocationRefs); 
			}
		}
		// --- znaczniki czasu SigAndRefsTimeStamp
		else if (objectId.equals(ObjectID.id_aa_ets_escTimeStamp)) {
			// The library keeps SigAndRefsTimeStamp and RefsOnlyTimeStamp in one refs time stamp
			// list, so instanceof picks out the kind that was asked for.
			List refsTimeStamps = unsignedSignatureProperties.getRefsTimeStamps();
			if (null != refsTimeStamps) {
				Iterator iterator = refsTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oRefsOnlyTimeStamp = iterator.next();
					if (oRefsOnlyTimeStamp instanceof SigAndRefsTimeStamp) {
						SigAndRefsTimeStamp sigAndRefsTimeStamp = (SigAndRefsTimeStamp)oRefsOnlyTimeStamp;
						ret.add(sigAndRefsTimeStamp);
					}
				}
				
				// sortowanie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						XAdESTimeStamp timeStamp1 = (XAdESTimeStamp)o1;
						XAdESTimeStamp timeStamp2 = (XAdESTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
				
			}
		}
		// --- znaczniki czasu RefsOnlyTimeStamp
		else if (objectId.equals(ObjectID.id_aa_ets_certCRLTimestamp)) {
			// The same shared list as in the branch above, filtered here to RefsOnlyTimeStamp.
			List refsTimeStamps = unsignedSignatureProperties.getRefsTimeStamps();
			if (null != refsTimeStamps) {
				Iterator iterator = refsTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oRefsOnlyTimeStamp = iterator.next();
					if (oRefsOnlyTimeStamp instanceof RefsOnlyTimeStamp) {
						RefsOnlyTimeStamp refsOnlyTimeStamp = (RefsOnlyTimeStamp)oRefsOnlyTimeStamp;
						ret.add(refsOnlyTimeStamp); 
					}
				}
				
				// sortowanie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						XAdESTimeStamp timeStamp1 = (XAdESTimeStamp)o1;
						XAdESTimeStamp timeStamp2 = (XAdESTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
				
			}
		}
		// --- archiwalne znaczniki czasu
		else if (objectId.equals(ObjectID.id_aa_ets_archiveTimestamp)) {
			// Every archive time stamp is taken and sorted by token time: stamps at t2 and t1,
			// with t1 earlier, come back as [t1, t2].
			List archiveTimeStamps = unsignedSignatureProperties.getArchiveTimeStamps();
			if (null != archiveTimeStamps) {
				Iterator iterator = archiveTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oArchiveTimeStamp = iterator.next();
					ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp)oArchiveTimeStamp;
					ret.add(archiveTimeStamp); 
				}
				
				// sortowanie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						ArchiveTimeStamp timeStamp1 = (ArchiveTimeStamp)o1;
						ArchiveTimeStamp timeStamp2 = (ArchiveTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
			}
		}
		
		return ret;
	}
	
	/**	
	 * Metoda zwraca obiekt xades reprezentujący podpisywaną 
	 * właściwość o podanym identyfikatorze.
	 * @param xadesSignature 
	 * @param objectId Jedna ze stałych zdefiniowanych w klasie {@link ObjectID}.
	 * @return Obiekt xades leżący u podstaw szukanej właściwości lub null, jeśli
	 * szukana nie znajduje się w podpisie.
	 */
	public static Object getSignedProperty(XAdESSignature xadesSignature, iaik.asn1.ObjectID objectId) {
		// Returns SigningTime, SigningCertificate or SignaturePolicyIdentifier from the signed
		// signature properties for the three OIDs handled here. Any other OID, or a missing level,
		// gives null.
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return null;
		}
		SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
		if (null == signedProperties) {
			return null;
		}
		SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();
		if (null == signedSignatureProperties) {
			return null;
		}
		if (objectId.equals(ObjectID.signingTime)) {
			return signedSignatureProperties.getSigningTime();
		}
		else if (objectId.equals(ObjectID.signingCertificate)) {
			return signedSignatureProperties.getSigningCertificate();
		}
		// --- atrybut policyId/SignaturePolicyIdentifier
		if (objectId.equals(ObjectID.policyId)) {
			return signedSignatureProperties.getSignaturePolicyIdentifier();
		}
		return null;
	}
	
	/**
	 * Metoda zwraca listę obiektów reprezentujących podpisywaną właściwość 
	 * obiektów danych o podanej nazwie.
	 * @param xadesSignature 
	 * @param propertyName Obsługiwana jest tylko wartość "dataObjectFormat".
	 * @return Lista obiektów xades reprezentujących formaty danych lub null.
	 */
	public static List<XMLStructure> getSignedDataObjectProperty(XAdESSignature xadesSignature, String propertyName) {
		// Only the exact name dataObjectFormat is supported. Any other name, or a missing level,
		// gives null, and propertyName must not be null.
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return null;
		}
		SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
		if (null == signedProperties) {
			return null;
		}
		SignedDataObjectProperties signedDataObjectProperties = signedProperties.getSignedDataObjectProperties();
		if (null == signedDataObjectProperties) {
			return null;
		}
		if (propertyName.equals("dataObjectFormat")) {
			return signedDataObjectProperties.getDataObjectFormats();
		}
		return null;
	}
	
	/**
	 * Metoda zwraca listę obiektów reprezentujących formaty danych podpisanych
	 * obiektów danych. 
	 * @param xadesSignature 
	 * @return Lista obiektów typu {@link DataObjectFormat}. Lista może być pusta.
	 * Nigdy null.
	 */
	public static List<DataObjectFormat> getDataObjectFormats(XAdESSignature xadesSignature) {
		// Builds new DataObjectFormat objects through the factory from the values of the parsed
		// ones, passing each ObjectIdentifier along as the same object. The list is empty, never
		// null, when the signature has no formats.
		List<DataObjectFormat> ret = new ArrayList<DataObjectFormat>();
		List signedDataObjectProperty = getSignedDataObjectProperty(xadesSignature, "dataObjectFormat");
		if (null != signedDataObjectProperty) {
			QualifyingPropertiesFactory factory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
			Iterator iterator = signedDataObjectProperty.iterator();
			while (iterator.hasNext()) {
				Object oObject = iterator.next();
				DataObjectFormat dataObjectFormat = (DataObjectFormat)oObject;
				
				// kopia formatu utworzona przez fabrykę
				DataObjectFormat df = factory.newDataObjectFormat(
						dataObjectFormat.getDescription(),
						dataObjectFormat.getObjectIdentifier(),
						dataObjectFormat.getMIMEType(),
						dataObjectFormat.getEncoding(),
						dataObjectFormat.getObjectReference().getURI());
				ret.add(df);
				
			}
		}
		return ret;
	}
	
	/**
	 * Pobiera wszystkie podpisywane atrybuty 
	 */
	public static List<Object> getAllSignedSignatureProperties(final XAdESSignature signature) {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			SignedProperties sp = qp.getSignedProperties();
			if (sp != null) {
				SignedSignatureProperties ssp = sp.getSignedSignatureProperties();
				if (ssp != null) {
					// Collects the five signed signature properties in a fixed order: policy
					// identifier, production place, signer role, signing certificate, signing
					// time. The empty while loop below removes the absent ones, since
					// List.remove(null) drops one null per call and returns true while a null was
					// found.
					res.add(ssp.getSignaturePolicyIdentifier());
					res.add(ssp.getSignatureProductionPlace());
					res.add(ssp.getSignerRole());
					res.add(ssp.getSigningCertificate());
					res.add(ssp.getSigningTime());
				}
			}
		}
		while (res.remove(null));		
		return res;
	}
	
	/**
	 * Pobiera wszystkie podpisywane obiekty danych podpisu XAdES
	 */
	public static List<Object> getAllSignedDataObjectProperties(final XAdESSignature signature) {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		// Concatenates all-data-objects time stamps, commitment type indications, data object
		// formats and individual data object time stamps, in that order. Lists the library reports
		// as null are skipped, and null entries are removed afterwards.
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			SignedProperties sp = qp.getSignedProperties();
			if (sp != null) {
				SignedDataObjectProperties sdop = sp.getSignedDataObjectProperties();
				if (sdop != null) {
					List adots = null;
					if (null != (adots = sdop.getAllDataObjectsTimeStamps())) {
						res.addAll(adots);
					}
					List cti = null;
					if (null != (cti = sdop.getCommitmentTypeIndications())) {
						res.addAll(cti);
					}
					List dof = null;
					if (null != (dof = sdop.getDataObjectFormats())) {
						res.addAll(dof);
					}
					List idot = null;
					if (null != (idot = sdop.getIndividualDataObjectsTimeStamps())) {
						res.addAll(idot);
					}
				}
			}
		}
		while (res.remove(null));	
		return res;
	}
	
	/**
	 * Pobiera wszystkie niepodpisywane właściwości obiektów danych podpisu XAdES
	 */
	public static List<Object> getAllUnsignedDataObjectProperties(final XAdESSignature signature) {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		// Returns the entries of the UnsignedDataObjectProperties list, or an empty list when any
		// level is missing.
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			UnsignedProperties usp = qp.getUnsignedProperties();
			if (usp != null) {
				UnsignedDataObjectProperties usdop = usp.getUnsignedDataObjectProperties();
				List usdopl;
				if (usdop != null && null != (usdopl = usdop.getUnsignedDataObjectProperties())) {
					res.addAll(usdopl);
				}
			}
		}
		while (res.remove(null));	
		return res;
	}
	
	/**
	 * Pobiera wszystkie niepodpisywane właściwości podpisu XAdES
	 */
	public static List<Object> getAllUnsignedSignatureProperties(final XAdESSignature signature) {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		// Collects every unsigned signature property in a fixed order: archive time stamps,
		// attribute authority certificate values, attribute certificate refs, attribute revocation
		// refs, attribute revocation values, certificate values, certificate refs, revocation
		// refs, countersignatures, refs time stamps, revocation values and signature time stamps.
		// List-valued properties are flattened and null entries are removed.
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			UnsignedProperties usp = qp.getUnsignedProperties();
			if (usp != null) {
				UnsignedSignatureProperties ussp = usp.getUnsignedSignatureProperties();
				if (ussp != null) {
					List atst; if (null != (atst = ussp.getArchiveTimeStamps())) res.addAll(atst);
					AttrAuthoritiesCertValues aacv; if (null != (aacv = ussp.getAttrAuthoritiesCertValues())) res.add(aacv);
					AttributeCertificateRefs acr; if (null != (acr = ussp.getAttributeCertificateRefs())) res.add(acr);
					AttributeRevocationRefs arr; if (null != (arr = ussp.getAttributeRevocationRefs())) res.add(arr);
					AttributeRevocationValues arv; if (null != (arv = ussp.getAttributeRevocationValues())) res.add(arv);
					CertificateValues cv; if (null != (cv = ussp.getCertificateValues())) res.add(cv);
					CompleteCertificateRefs ccr; if (null != (ccr = ussp.getCompleteCertificateRefs())) res.add(ccr);
					CompleteRevocationRefs crr; if (null != (crr = ussp.getCompleteRevocationRefs())) res.add(crr);
					List cs; if (null != (cs = ussp.getCounterSignatures())) res.addAll(cs);
					List rtst; if (null != (rtst = ussp.getRefsTimeStamps())) res.addAll(rtst);
					RevocationValues rv; if (null != (rv = ussp.getRevocationValues())) res.add(rv);
					List stst; if (null != (stst = ussp.getSignatureTimeStamps())) res.addAll(stst);
				}
			}
		}
		while (res.remove(null));	
		return res;
	}
	
	/**
	 * Metoda sprawdza obecność podpisanej właściwości o szukanym identyfikatorze.
	 * @see #getSignedProperty(XAdESSignature, iaik.asn1.ObjectID)
	 * @return true, jeżeli szukana właściwość istnieje w podpisie. false w przeciwnym wypadku
	 */	
	public static boolean hasSignedProperty(XAdESSignature signature, iaik.asn1.ObjectID objectId) {
		// True exactly when getSignedProperty finds one of the three supported properties.
		return getSignedProperty(signature, objectId) != null;
	}
	
	/**
	 * Metoda sprawdza obecność niepodpisanej właściwości o szukanym identyfikatorze.
	 * @see #getUnsignedProperty(XAdESSignature, iaik.asn1.ObjectID)
	 * @return true, jeżeli szukana właściwość istnieje w podpisie. false w przeciwnym wypadku
	 */	
	public static boolean hasUnsignedProperty(XAdESSignature signature, iaik.asn1.ObjectID objectId) {
		// True when getUnsignedProperty returns at least one entry; that list is never null.
		return getUnsignedProperty(signature, objectId).size() > 0;
	}
	
	
	/**
	 * Metoda zwraca znacznik czasu {@link RefsOnlyTimeStamp}.
	 * Wiele takich znaczników w podpisie nie jest obsługiwanych.
	 * @return null jeżeli elementu RefsOnlyTimeStamp nie znaleziono 
	 */
	public static RefsOnlyTimeStamp getFirstRefsOnlyTimeStamp(XAdESSignature xadesSignature) {
		// getUnsignedProperty already returns the stamps sorted oldest first and never null. More
		// than one stamp throws RuntimeException, so the loop sees zero or one stamp and the
		// result is that stamp or null.
		List timeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_certCRLTimestamp);
		if (null == timeStamps) {
			return null;
		}
		if (timeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_certCRLTimestamp' nie są aktualnie obsługiwane");
		}
		RefsOnlyTimeStamp firstXadesTimeStamp = null;
		Iterator iterator = timeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			RefsOnlyTimeStamp xadesTimeStamp = (RefsOnlyTimeStamp)oObject;
			if (null == firstXadesTimeStamp) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
			else if (firstXadesTimeStamp.getTimeStampToken().getTime().compareTo(xadesTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
		}
		return firstXadesTimeStamp;
	}
	
	/**
	 * Metoda zwraca znacznik czasu {@link SigAndRefsTimeStamp}.
	 * Wiele takich znaczników w podpisie nie jest obsługiwanych.
	 * @return null jeżeli elementu SigAndRefsTimeStamp nie znaleziono 
	 */
	public static SigAndRefsTimeStamp getFirstSigAndRefsTimeStamp(XAdESSignature xadesSignature) {
		// The same rule as getFirstRefsOnlyTimeStamp, for SigAndRefsTimeStamp: none gives null,
		// one is returned, two or more throw RuntimeException.
		List timeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_escTimeStamp);
		if (null == timeStamps) {
			return null;
		}
		if (timeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_escTimeStamp' nie są aktualnie obsługiwane");
		}
		SigAndRefsTimeStamp firstXadesTimeStamp = null;
		Iterator iterator = timeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			SigAndRefsTimeStamp xadesTimeStamp = (SigAndRefsTimeStamp)oObject;
			if (null == firstXadesTimeStamp) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
			else if (firstXadesTimeStamp.getTimeStampToken().getTime().compareTo(xadesTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
		}
		return firstXadesTimeStamp;
	}
	
	/**
	 * Metoda zwraca znacznik czasu podpisu {@link SignatureTimeStamp}.
	 * Wiele takich znaczników w podpisie nie jest obsługiwanych.
	 * @return null jeżeli elementu SignatureTimeStamp nie znaleziono 
	 */
	public static SignatureTimeStamp getFirstSignatureTimeStamp(XAdESSignature xadesSignature) {
		// The same rule for SignatureTimeStamp: none gives null, one is returned, two or more
		// throw RuntimeException.
		List signatureTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.timeStampToken);
		if (null == signatureTimeStamps) {
			return null;
		}
		// wielokrotne znaczniki czasu nie są obsługiwane
		if (signatureTimeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są aktualnie obsługiwane");
		}
		SignatureTimeStamp firstSignatureTimeStamp = null;
		Iterator iterator = signatureTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			SignatureTimeStamp signatureTimeStamp = (SignatureTimeStamp)oObject;
			if (null == firstSignatureTimeStamp) {
				firstSignatureTimeStamp = signatureTimeStamp;
			}
			else if (firstSignatureTimeStamp.getTimeStampToken().getTime().compareTo(signatureTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstSignatureTimeStamp = signatureTimeStamp;
			}
		}
		return firstSignatureTimeStamp;
	}
	
	/**
	 * Metoda zwraca najwcześniejszy archiwalny znacznik czasu.
	 * @return najwcześniejszy znacznik czasu {@link ArchiveTimeStamp}
	 * lub null jeżeli takiego elementu nie znaleziono 
	 */
	public static ArchiveTimeStamp getFirstArchiveTimeStamp(XAdESSignature xadesSignature) {
		// No limit on the count here: the earliest stamp by token time is chosen. On equal times
		// the first one in the sorted list is kept, because the current choice is replaced only
		// when it is strictly later. No stamps gives null.
		List archiveTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
		ArchiveTimeStamp firstArchiveTimeStamp = null;
		Iterator iterator = archiveTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp)oObject;
			if (null == firstArchiveTimeStamp) {
				firstArchiveTimeStamp = archiveTimeStamp;
			}
			else if (firstArchiveTimeStamp.getTimeStampToken().getTime().compareTo(archiveTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstArchiveTimeStamp = archiveTimeStamp;
			}
		}
			
		return firstArchiveTimeStamp;
	}
	
	/**
	 * Metoda zwraca czas wygenerowania najwcześniejszego archiwalnego znacznika czasu.
	 * @return czas najwcześniejszego znacznika czasu {@link ArchiveTimeStamp}
	 * lub null jeżeli takiego elementu nie znaleziono 
	 */
	public static Date getFirstArchiveTimeStampTime(XAdESSignature xadesSignature) {
		// Returns the token time of the earliest archive stamp, or null when there is none.
		// Several archive stamps are allowed.
		List archiveTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
		Date firstArchiveTimeStamp = null;
		Iterator iterator = archiveTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp)oObject;
			if (null == firstArchiveTimeStamp) {
				firstArchiveTimeStamp = archiveTimeStamp.getTimeStampToken().getTime();
			}
			else if (firstArchiveTimeStamp.compareTo(archiveTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstArchiveTimeStamp = archiveTimeStamp.getTimeStampToken().getTime();
			}
		}
			
		return firstArchiveTimeStamp;
	}
	
	/**
	 * Metoda zwraca czas wygenerowania najwcześniejszego znacznika czasu podpisu.
	 * @return czas najwcześniejszego znacznika czasu {@link SignatureTimeStamp}
	 * lub null jeżeli takiego elementu nie znaleziono 
	 */
	public static Date getFirstSignatureTimeStampTime(XAdESSignature xadesSignature) {
		// Returns the token time of the earliest signature time stamp. Several stamps are allowed
		// here, whereas getFirstSignatureTimeStamp throws when there is more than one.
		List signatureTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.timeStampToken);
		Date firstArchiveTimeStamp = null;
		Iterator iterator = signatureTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			SignatureTimeStamp signatureTimeStamp = (SignatureTimeStamp)oObject;
			if (null == firstArchiveTimeStamp) {
				firstArchiveTimeStamp = signatureTimeStamp.getTimeStampToken().getTime();
			}
			else if (firstArchiveTimeStamp.compareTo(signatureTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstArchiveTimeStamp = signatureTimeStamp.getTimeStampToken().getTime();
			}
		}
			
		return firstArchiveTimeStamp;
	}



    /**
     * Dodaj atrybut <b>SignatureTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param properties      Konfiguracja
     * @return {@link SignatureTimeStamp Atrybut SignatureTimeStamp}
     */
    public static SignatureTimeStamp addTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException, PKIException {
        // Adds a SignatureTimeStamp to signature through the library. UniXAdESTimeStampProcessor
        // fetches the token and is placed in the extension context under the key the library
        // reads. Any failure the processor records is turned into this method's exceptions. Every
        // element with an Id attribute is registered as an ID, so that same-document references
        // resolve while the library works out the stamp input.
        log.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId());
        final XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance(
                "DOM", new XSecProvider());
        final QualifyingPropertiesFactory qualifyingPropertiesFactory =
                QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        final UniTST uniTST = UniTSTFactory.getInstance();

        // The processor is created for this call only, so getTSTFailure below can only report
        // failures from this call.
        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        // The Id is "SignatureTimeStamp" plus signIdSuffix, joined without the control sum that
        // generateId would add. The token is filled in when the library appends the stamp.
        SignatureTimeStamp signatureTimeStamp = qualifyingPropertiesFactory.newSignatureTimeStamp(
                null,
                xmlSignatureFactory.newCanonicalizationMethod(
                        CanonicalizationMethod.INCLUSIVE,
                        (C14NMethodParameterSpec) null),
                "SignatureTimeStamp"+signIdSuffix,
                null);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        // The ds and xades prefixes are the ones the library uses for the elements it writes into
        // the document through this context.
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        extensionContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                   ((Element) nl.item(i)).hasAttribute("Id")) {
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            // The library appends the stamp to signature through this context, calling the
            // processor registered above for the token.
            signature.appendSignatureTimeStamp(
                    signatureTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            // A failure recorded by the processor decides the exception. A null cause becomes
            // UNEXPECTED_EXCEPTION, UniTSTException and PKIException causes are rethrown
            // unchanged, and any other cause is wrapped as EXTERNAL_EXCEPTION with its class name.
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            // When no failure was recorded, unchecked exceptions are rethrown from here. Any
            // other throwable is wrapped as EXTERNAL_EXCEPTION.
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            throw new PKIException(throwable,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    throwable.getClass().getName());
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            // Reached after the append returned normally; the cause is mapped the same way as in
            // the catch block.
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId() + " zakończone");
        // The returned object is the same SignatureTimeStamp that was handed to the library.
        return signatureTimeStamp;
    }

    /**
     * Dodaj atrybut <b>RefsOnlyTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param properties      Konfiguracja
     */
    public static void addRefsOnlyTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException, PKIException {
        // Same flow as addTimeStamp, for a RefsOnlyTimeStamp made by createRefsOnlyTimeStamp and
        // appended through appendValidationRefsTimeStamp; nothing is returned.
        log.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId());

        final UniTST uniTST = UniTSTFactory.getInstance();

        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        final RefsOnlyTimeStamp pRefsOnlyTimeStamp = createRefsOnlyTimeStamp(signature, signIdSuffix);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        // Unlike the other three add methods, this context turns reference caching on.
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", true);
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        extensionContext.put(
                "iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        // Registers the Id attributes as in addTimeStamp, over all elements of xmlSignatureDoc.
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                    ((Element) nl.item(i)).hasAttribute("Id")) {
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            signature.appendValidationRefsTimeStamp(
                    pRefsOnlyTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            // Maps a recorded processor failure as in addTimeStamp. Without a recorded failure, a
            // RuntimeException is rethrown and any other throwable is wrapped as
            // EXTERNAL_EXCEPTION.
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addRefsOnlyTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            throw new PKIException(throwable,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    throwable.getClass().getName());
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addRefsOnlyTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }

    /**
     * Dodaj atrybut <b>SigAndRefsTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param properties      Konfiguracja
     */
    public static void addSigAndRefsTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException,
            PKIException {
        // Same flow as addRefsOnlyTimeStamp, for a SigAndRefsTimeStamp that is also appended
        // through appendValidationRefsTimeStamp, but with reference caching off.
        log.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId());
        final UniTST uniTST = UniTSTFactory.getInstance();
        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        final SigAndRefsTimeStamp pSigAndRefsTimeStamp = createSigAndRefsTimeStamp(signature, signIdSuffix);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        extensionContext.put(
                "iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        // Registers the Id attributes as in addTimeStamp, so references between elements of
        // xmlSignatureDoc can be resolved.
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                    ((Element) nl.item(i)).hasAttribute("Id")) {
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            // Both kinds of refs time stamp go through appendValidationRefsTimeStamp.
            signature.appendValidationRefsTimeStamp(
                    pSigAndRefsTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            // A recorded processor failure takes precedence and is mapped as in addTimeStamp;
            // otherwise a RuntimeException is rethrown and anything else is wrapped.
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addSigAndRefsTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            throw new PKIException(throwable,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    throwable.getClass().getName());
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addSigAndRefsTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }

    /**
     * Dodaj atrybut <b>ArchiveTimeStamp</b> do sygnatury XAdES
     * @param xmlSignatureDoc Dokument XML zawierajacy sygnature
     * @param signature       sygnatura XML Signature
     * @param signIdSuffix    przyrostek identyfikatora tworzonego atrybutu
     * @param signaturePolicy polityka podpisu przekazywana do procesora znacznikow czasu
     * @param qualified       Flaga informujaca o koniecznosci stosowania technologii kwalifikowanej
     * @param baseUri         Base URI dla referencji zdalnych
     * @param dereferencer    Obiekt do dereferencji URI, moze byc <b>null</b>
     * @param properties      Konfiguracja
     */
    public static void addArchiveTimeStamp(
            final Document xmlSignatureDoc,
            final XAdESSignature signature,
            final String signIdSuffix,
            final XMLSignaturePolicy signaturePolicy,
            final boolean qualified,
            final String baseUri,
            final URIDereferencer dereferencer,
            final BaseProperties properties)
            throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            XPathExpressionException,
            UniTSTException, PKIException {
        // Same flow for an ArchiveTimeStamp, with two additions to the context: baseUri for
        // resolving relative reference URIs and, when one is given, a custom URIDereferencer. A
        // null dereferencer leaves the context's default in place.
        log.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId());
        final UniTST uniTST = UniTSTFactory.getInstance();
        final UniXAdESTimeStampProcessor timeStampProcessor = new UniXAdESTimeStampProcessor(
                uniTST,
                signaturePolicy,
                qualified,
                properties);

        final ArchiveTimeStamp pArchiveTimeStamp = createArchiveTimeStamp(signature, signIdSuffix);

        final DOMExtensionContext extensionContext = new DOMExtensionContext();
        extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        extensionContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        extensionContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        // setBaseURI accepts null, which leaves relative URIs without a base.
        extensionContext.setBaseURI(baseUri);
        if (null != dereferencer) {
            extensionContext.setURIDereferencer(dereferencer);
        }
        extensionContext.put(
                "iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
                timeStampProcessor);

        final NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//*",
                xmlSignatureDoc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                    ((Element) nl.item(i)).hasAttribute("Id")) {
                extensionContext.setIdAttributeNS(
                        (Element) nl.item(i),
                        null,
                        "Id");
            }
        }

        // blad zapisany przez procesor znacznikow czasu ma pierwszenstwo przed wyjatkiem biblioteki
        try {
            signature.appendArchiveTimeStamp(
                    pArchiveTimeStamp,
                    extensionContext);
        } catch (Throwable throwable) {
            // A recorded processor failure takes precedence and is mapped as in addTimeStamp;
            // otherwise a RuntimeException is rethrown and anything else is wrapped.
            if (null != timeStampProcessor.getTSTFailure()) {
                Throwable cause = timeStampProcessor.getTSTFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                            "SignatureUtil::addArchiveTimeStamp");
                }
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException) cause;
                }
                if (cause instanceof PKIException) {
                    throw (PKIException) cause;
                }
                throw new PKIException(cause,
                        PKIErrorCode.EXTERNAL_EXCEPTION,
                        cause.getClass().getName());
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            throw new PKIException(throwable,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    throwable.getClass().getName());
        }

        // procesor mogl zapisac blad bez rzucenia wyjatku przez biblioteke
        if (null != timeStampProcessor.getTSTFailure()) {
            Throwable cause = timeStampProcessor.getTSTFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION,
                        "SignatureUtil::addArchiveTimeStamp");
            }
            if (cause instanceof UniTSTException) {
                throw (UniTSTException) cause;
            }
            if (cause instanceof PKIException) {
                throw (PKIException) cause;
            }
            throw new PKIException(cause,
                    PKIErrorCode.EXTERNAL_EXCEPTION,
                    cause.getClass().getName());
        }

        log.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }


    /**
     * @return najwczesniejsza data sposrod znacznikow czasu lub <b>null</b> jesli zadnej nie ma
     */
    public static Date getFirstDate(final XAdESTimeStamp... xadesTSTTab) {
        // Returns the earliest token time among the arguments, skipping null stamps, stamps
        // without a token and tokens without a time. Example: stamps at t3, null and t1 give t1,
        // and no arguments, or only skipped ones, give null. On equal times the first one seen is
        // kept, because after() is strict.
        Date firstDate = null;
        for (XAdESTimeStamp xadesTST : xadesTSTTab) {
            if (null == xadesTST) {
                continue;
            }
            TimeStampToken tst = xadesTST.getTimeStampToken();
            if (null == tst) {
                continue;
            }
            Date tstDate = tst.getTime();
            if (null == tstDate) {
                continue;
            }
            if (null == firstDate || firstDate.after(tstDate)) {
                firstDate = tstDate;
            }
        }
        return firstDate;
    }



    /**
     * @return <b>CertificateValues</b> lub <b>null</b> jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>, nie moze byc <b>null</b>
     */
    public static CertificateValues getCertificateValues(XAdESSignature signature) {
        // A null signature raises IllegalArgumentException. getUnsignedProperty returns at most
        // one CertificateValues entry, so its first element is the whole answer, and null means
        // the property is absent.
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        CertificateValues certificateValues = null;
        List<XMLStructure> list = getUnsignedProperty(signature, ObjectID.id_aa_ets_certValues);
        if (list.size() > 0) {
            certificateValues = (CertificateValues) list.get(0);
        }

        return certificateValues;
    }

    /**
     * @return <b>RevocationValues</b> lub <b>null</b> jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>, nie moze byc <b>null</b>
     */
    public static RevocationValues getRevocationValues(XAdESSignature signature) {
        // A null signature raises IllegalArgumentException. The first entry is the only
        // RevocationValues the lookup can return.
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        List<XMLStructure> list = getUnsignedProperty(signature, ObjectID.id_aa_ets_revocationValues);

        RevocationValues revocationValues = null;
        if (list.size() > 0) {
            revocationValues = (RevocationValues) list.get(0);
        }

        return revocationValues;
    }

    /**
     * @return <b>CompleteCertificateRefs</b> lub <b>null</b> jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>, nie moze byc <b>null</b>
     */
    public static CompleteCertificateRefs getCompleteCertificateRefs(XAdESSignature signature) {
        // A null signature raises IllegalArgumentException. The first entry is the only
        // CompleteCertificateRefs the lookup can return.
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }

        CompleteCertificateRefs completeCertificateRefs = null;
        List<XMLStructure> list = getUnsignedProperty(signature, ObjectID.id_aa_ets_certificaterefs);
        if (list.size() > 0) {
            completeCertificateRefs = (CompleteCertificateRefs) list.get(0);
        }
        return completeCertificateRefs;
    }

    /**
     * @return lista atrybutow <b>ArchiveTimeStamp</b>, pusta jesli nie zdefiniowano
     * @param signature Obiekt <b>XAdESSignature</b>
     */
    public static List<ArchiveTimeStamp> getArchiveTimeStamps(XAdESSignature signature) {
        // Entries keep the oldest-first order from getUnsignedProperty. signature must not be
        // null, since getQualifyingProperties is called on it.
        List<ArchiveTimeStamp> archiveTimeStampArrayList = new ArrayList<ArchiveTimeStamp>();
        for (Object xmlStr : getUnsignedProperty(signature, ObjectID.id_aa_ets_archiveTimestamp)) {
            archiveTimeStampArrayList.add((ArchiveTimeStamp) xmlStr);
        }
        return archiveTimeStampArrayList;
    }

    /**
     * Sprawdza daty wydania danych rewokacyjnych (CRL i OCSP) wzgledem daty <b>startTime</b>
     * i okresu karencji (caution period) z polityki. Gdy polityka nie okresla okresu karencji, sprawdzanie jest pomijane.
     * @param crlVals       lista atestów CRL, moze to byc null
     * @param ocspVals      lista atestów OCSP, moze to byc null
     * @param startTime     data, wzgledem ktorej sprawdzane sa atesty
     * @param policyInfo    polityka zawierajaca caution period, nie moze byc null
     * @exception           PKIException - jesli sprawdzenie atestow nie powiedzie sie
     * @see                 PolicyInfo#getCautionPeriodTTS()
     */
    public static void checkCautionPeriodInRevocationVals(
            List<X509CRL> crlVals,
            List<byte[]> ocspVals,
            Date startTime,
            PolicyInfo policyInfo) throws PKIException {
        // A null policy is treated as a caller error. A policy without a caution period turns the
        // whole check off, and a null list is simply skipped.
        if (policyInfo == null) throw new IllegalArgumentException("'policyInfo' mustn't be null");

        DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
        if (null == cautionPeriod) {
            log.debug("Brak 'cautionPeriod' w polityce podpisu - pomijam sprawdzanie dat wydania OCSP/CRL");
            return;
        }
        // CRLs are checked before OCSP responses, and the first entry issued too early throws and
        // stops the check.
        if (null != crlVals) {
            checkCautionPeriodInCrlVals(crlVals, startTime, cautionPeriod);
        }
        if (null != ocspVals) {
            checkCautionPeriodInOcspVals(ocspVals, startTime, cautionPeriod);
        }
    }

    /**
     * @see #checkCautionPeriodInCrlVals(List, Date, DeltaTime)
     */
    static void checkCautionPeriodInOcspVals(
            List<byte[]> ocspVals,
            Date startTime,
            DeltaTime cautionPeriod) throws PKIException {
        // Package-level variant that takes the caution period directly. A null period or list
        // skips the check, and null or empty responses are logged and skipped instead of failing.
        if (null == cautionPeriod) {
            log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == ocspVals) {
            log.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }

        for (byte[] ocspVal : ocspVals) {
            if (null == ocspVal || 0 == ocspVal.length) {
                log.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
                continue;
            }
            checkCautionPeriodInOcsp(ocspVal, startTime, cautionPeriod);
        }
    }

    /**
     * @see #checkCautionPeriodInCrlVals(List, Date, DeltaTime)
     */
    static void checkCautionPeriodInEncapOcspVals(List<EncapsulatedOCSPValue> encapOcspValList,
                                                  Date startTime,
                                                  DeltaTime cautionPeriod) throws PKIException {
        // The same checks for OCSP responses held in EncapsulatedOCSPValue objects. A null wrapper
        // or empty response bytes are skipped with a warning.
        if (null == cautionPeriod) {
            log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == encapOcspValList) {
            log.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }

        for (EncapsulatedOCSPValue encapsulatedOCSPValue : encapOcspValList) {
            if (null == encapsulatedOCSPValue) {
                log.warn("Lista odpowiedzi OCSP zawiera null");
                continue;
            }

            byte[] ocspVal = encapsulatedOCSPValue.getOCSPResponse();
            if (null == ocspVal || 0 == ocspVal.length) {
                log.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
                continue;
            }
            checkCautionPeriodInOcsp(ocspVal, startTime, cautionPeriod);
        }
    }

	
	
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
		
		// Empty input is treated as a caller error here; the list-level methods filter out such
		// entries before they call this.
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
				// Only basic OCSP responses are handled. Another response type makes this cast
				// fail, which is reported as CODING_ERROR, as are unknown and malformed responses.
				BasicOCSPResponse basicOcspResp = (BasicOCSPResponse) ocspResp.getResponse();
				
				// The delta runs from startTime to the response's producedAt. A null delta, or one
				// that compare ranks equal to or below cautionPeriod, fails. For example, if the
				// delta compares equal to the period, compare returns 0 and
				// UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED is thrown, so equality is not enough.
				DeltaTime calculatedDeltaTime = DeltaTime.calculateDeltaTime(startTime, basicOcspResp.getProducedAt());
				
				if (null == calculatedDeltaTime
						|| 0 >= calculatedDeltaTime.compare(cautionPeriod)) {
					log.error("Zbyt krótki czas między momentem wystawienia znacznika czasu " 
						+ "lub podpisu i wystawieniem odpowiedzi OCSP");
					// The error carries startTime formatted as yyyy-MM-dd HH:mm:ss in the default
					// time zone and the period as formatted by DateTimeUtil.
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
		
		// Checks each CRL in list order. Null entries are logged and skipped, and the first
		// failing CRL throws.
		if (null == cautionPeriod) {
			log.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
			return;
		}
		
		if (null == crlVals) {
			log.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
			return;
		}
		
		for (X509CRL crl : crlVals) {
			if (null == crl) {
				log.warn("kolekcja CRL zawiera null");
				continue;
			}
			
			checkCautionPeriodInCrl(crl, startTime, cautionPeriod);
		}
	}
	
	static void checkCautionPeriodInEncapCrlVals(List<EncapsulatedCRLValue> crlVals, Date startTime, 
			DeltaTime cautionPeriod) throws PKIException {
		
		// Variant for EncapsulatedCRLValue wrappers. A null wrapper, or one without a CRL, is
		// skipped with a warning.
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
		
		// A null CRL is treated as a caller error; the list variants filter out nulls before they
		// call this.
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
		
		// The same rule as for OCSP, with the CRL's thisUpdate as the issue time. A CRL whose
		// delta compares equal to cautionPeriod still fails, since compare then returns 0.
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
		// This property has no default, and trimToEmpty turns a missing value into an empty
		// string, which reaches the last branch: a warning and RSA-SHA1. Names are trimmed and
		// matched ignoring case, so " rsa_sha256 " selects RSA-SHA256.
		String property = properties.getProperty("pl.pelritec.procertum.xades.defaultSignatureAlg");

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
		
		// Defaults to SHA1 when the property is missing. The value is trimmed and compared
		// ignoring case, so "sha256" selects SHA-256, while an unknown name such as SHA3 logs a
		// warning and also gives SHA-1. The same choice is used for the SignedProperties
		// reference, CertIDs, the policy hash and revocation refs.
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
		// A new provider instance and a factory lookup on every call; nothing is kept in this
		// class.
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
		// Builds a DataObjectFormat whose description is signerDeclaration, with no MIME type,
		// pointing at "#" + reference.getId(), and carrying a fixed OID-as-URI identifier with its
		// own description and one documentation reference. The reference needs an Id for that
		// pointer to name an element.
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
	return createDataObjectFormat(
				signerDeclaration, 
				null, 
				"#"+reference.getId(), 
				identifier);
	}
	
	/**
	 * Accepts the id with or without a leading '#'. Returns the first Object of signature whose Id
	 * equals it, or null; Objects without an Id are skipped.
	 */
	public static XMLObject getXMLObject(XAdESSignature signature, String objectId) {
		if (objectId.startsWith("#"))
			objectId = objectId.substring(1);
		
		List<XMLObject> objects = signature.getObjects();
		if (null != objects) {
			for (XMLObject object : objects) {
				if (null != object.getId()
						&& object.getId().equals(objectId)) {
					return object;
				}
			}
		}
		return null;
	}
	
	/**
	 * Unmarshals the top-level signatures and searches their Objects in document order; Objects of
	 * countersignatures are not searched. Unmarshalling failures become PKIException with
	 * EXTERNAL_EXCEPTION.
	 */
	public static XMLObject getXMLObject(Document signatureDocument, String objectId) throws PKIException {
		try {
			if (objectId.startsWith("#"))
				objectId = objectId.substring(1);
			
			List<XAdESSignature> signatures = getSignatures(signatureDocument, true);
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
		// First picks the reference, then writes the content of the Object it points at to
		// destination. With a null referenceId, a reference is picked only when exactly one
		// reference is not of the SignedProperties Type; with none or several, the method throws
		// IllegalArgumentException. With an id, the first reference with that Id is used. The URI
		// must start with '#'.
		javax.xml.crypto.dsig.Reference foundReference = null;
		List<javax.xml.crypto.dsig.Reference> references = signature.getSignedInfo().getReferences();
		if (referenceId == null) {
			List<javax.xml.crypto.dsig.Reference> onlyDataReferences = new ArrayList<javax.xml.crypto.dsig.Reference>();
			for (javax.xml.crypto.dsig.Reference r : references) {

				// Any Type other than SignedProperties counts here, so a countersignature
				// reference also counts toward the one-reference rule.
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
		
		if (!uri.startsWith("#"))
			throw new IllegalArgumentException("Reference must be of Enveloping type");
		
		// The Object is looked up among all top-level signatures of signatureDocument, not only
		// within signature.
		XMLObject xmlObject = getXMLObject(signatureDocument, uri);
		if (null == xmlObject)
			throw new IllegalArgumentException("Can not find referenced XMLObject element");
		
		try {
			Node node = ((DOMStructure)xmlObject).getNode();
			// No element children means text content: with the Base64 Encoding the first child's
			// text is decoded into destination, otherwise that text is written in the document's
			// declared XML encoding. With element children, all child nodes are serialized as XML.
			if (!DOMUtil.hasElementNodes(node)) {
				String encoding = ((Element) node).getAttribute("Encoding");
				if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
					Base64.decode(node.getFirstChild().getTextContent(), destination);
				} else {
					IOUtils.write(node.getFirstChild().getTextContent(), destination,
							signatureDocument.getXmlEncoding());
				}
			} else {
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
		// Only top-level signatures take part; countersignatures are not compared with each other
		// here.
		List<Element> signatureElements = getSignatureElements(signatureDocument.getDocumentElement());

		// jeśli podpis nie zawiera żadnego podpsiu równoważnego, nie można weryfikować jego integralności
		// jeśli podpis zawiera tylko jeden podpis równoważny, nie można weryfikować jego integralności
		if (signatureElements.size() <= 1) {
			log.debug("Lista sygnatur równoważnych zawiera 1 sygnaturę");
			log.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
			return true;
		}

		// Every other signature is compared with the first one, not with its neighbour. With three
		// signatures the pairs are (1,2) and (1,3), and the first incompatible pair returns false.
		Element firstSignatureElement = signatureElements.get(0);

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
		// Covers every signature at every depth, so a countersignature of a countersignature is
		// checked against its own parent when the loop reaches that parent.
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
			// Every signature must have a SignatureValue, whether it has countersignatures or not;
			// a missing one fails the whole check.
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
			// Only the direct countersignatures are taken here; deeper ones are checked when the
			// outer loop reaches their parent.
			List<Element> countersignatures = getCounterSignatureElements(
					signatureElement);
			log.debug("Pobrano {} kontrasygnat", countersignatures.size());

			log.debug("Weryfikacja pobranych kontrasygnat");
			for (Element countersignature : countersignatures) {
				log.debug("Weryfikacja kontrasygnaty Id: {}", countersignature.getAttribute("Id"));
				
				// z kontrasygnaty powinien zostać pobrany element Reference o wartości atrybutu type równej 
				// http://uri.etsi.org/01903#CountersignedSignature  
				log.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#CountersignedSignature");
				// Each countersignature needs a CountersignedSignature reference whose URI is
				// exactly "#" plus the parent's SignatureValue Id, so an Id SV-1 requires the URI
				// #SV-1. A SignatureValue without an Id reads as an empty string, in which case
				// the URI has to be just "#".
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
				// When the countersignature has SignedProperties, a reference of the
				// SignedProperties Type must point at "#" plus its Id. When it has none, only a
				// debug message is logged and the check goes on.
				foundElement = getSignedPropertiesElementFromSignatureElement(
						countersignature);

					if (null != foundElement) {
					log.debug("Znaleziono element SignedProperties (Id: {}) kontrasygnaty", foundElement.getAttribute("Id"));
					// pobranie wartości atrybutu Id znalezionego elementu
					String foundElementId = foundElement.getAttribute("Id");

					// z kontrasygnaty powinien zostać pobrany element Reference o wartości atrybutu type równej 
					// http://uri.etsi.org/01903#SignedProperties
					log.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#SignedProperties");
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
		// true also results for a document without any signatures, since the loop then has nothing
		// to reject.
		return true;
	}
}
