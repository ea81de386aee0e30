package pl.pelritec.procertum.xades;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.HexUtil;

abstract class SignatureUtil {

	public static enum ReferenceType {
		UNKNOWN,
		COUNTERSIGNATURE,
		SIGNED_PROPERTIES,
		BINARY_ENVELOPING,
		XML_ENVELOPING,
		ENVELOPED,
		DETACHED
	}

	private static final Logger log = LoggerFactory.getLogger(SignatureUtil.class);

	/**
	 * Returns all countersignatures at every depth, each followed by its own nested ones. A
	 * missing property at any step yields an empty list rather than null.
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
		for (Object unsignedSignatureCounterSignature : unsignedSignatureCounterSignatures) {
			// Entries of the countersignature list are taken to be CounterSignature objects
			// wrapping XAdESSignature instances. Any other type fails with ClassCastException.
			XAdESSignature counterSignature = (XAdESSignature) ((CounterSignature) unsignedSignatureCounterSignature)
				.getSignature();
			result.add(counterSignature);
			result.addAll(getCounterSignatures(counterSignature));
		}
		return result;
	}

	/**
	 * Depth-first search by Id through nested countersignatures. The signature passed in is never
	 * compared itself, and null means no match at any depth.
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
			if (counterSignature.getId().equals(signatureId))
				return counterSignature;
			XAdESSignature foundCounterSignature = getCounterSignature(counterSignature, signatureId);
			if (null != foundCounterSignature)
				return foundCounterSignature;
		}
		return null;
	}

	private static List<Element> getSignatureElements(Element element) {
		List<Element> result = new ArrayList<Element>();
		// Descent stops at a Signature, so signatures nested inside it, such as countersignatures,
		// are not returned. Results are in document order.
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

	private static List<Element> getCounterSignatureElements(Element signatureElement) {
		List<Element> result = new ArrayList<Element>();
		log.debug("Szukanie elementów CounterSignature w elemencie Signature id: {}", signatureElement.getAttribute("Id"));
		// Non-Signature elements yield an empty list. Only the first QualifyingProperties,
		// UnsignedProperties and UnsignedSignatureProperties at each step are followed, all in the
		// XAdES 1.3.2 namespace.
		if (("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI())) && ("Signature".equals(signatureElement.getLocalName()))) {
			log.debug("Szukanie elementów Object w elemencie Signature id: {}", signatureElement.getAttribute("Id"));
			List<Element> objects = DOMUtil.getChildElements(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "Object");
			for (Element object : objects) {
				log.debug("Szukanie elementów QualifyingProperties w elemencie Object id: {}", object.getAttribute("Id"));
				List<Element> qualifyingProperties = DOMUtil.getChildElements(object, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
				if (qualifyingProperties.size() > 0) {
					log.debug("Szukanie elementów UnsignedProperties w elemencie QualifyingProperties");
					List<Element> unsignedProperties = DOMUtil.getChildElements(qualifyingProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
					if (unsignedProperties.size() > 0) {
						log.debug("Szukanie elementów UnsignedSignatureProperties w elemencie UnsignedProperties");
						List<Element> unsignedSignatureProperties = DOMUtil.getChildElements(unsignedProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
						if (unsignedSignatureProperties.size() > 0) {
							log.debug("Szukanie elementów CounterSignature w elemencie UnsignedSignatureProperties");
							List<Element> counterSignatures = DOMUtil.getChildElements(unsignedSignatureProperties.get(0), "http://uri.etsi.org/01903/v1.3.2#", "CounterSignature");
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
	 * Level 0 scans the whole subtree for Signature elements, and deeper levels look only at
	 * countersignatures of the given Signature. The first match in depth-first document order
	 * wins, and its level is the nesting depth. signatureId must not be null.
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
	 * Only signatures outside any other Signature are returned, all with level 0.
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
	 * Pre-order listing: each signature is followed by all of its countersignatures, with the
	 * level increased by one per nesting step.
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

	private static List<Element> getDataReferenceElementsFromSignatureElement(Element signatureElement) {
		List<Element> result = new ArrayList<Element>();
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			Element signedInfoElement = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
			if (null != signedInfoElement) {
				List<Element> referenceElements = DOMUtil.getChildElements(signedInfoElement, "http://www.w3.org/2000/09/xmldsig#", "Reference");
				for (Element referenceElement : referenceElements) {
					// DOM returns "" for a missing attribute, so this keeps untyped references
					// plus those typed as enveloped-signature. References with any other Type,
					// such as the SignedProperties reference, are left out.
					if (("".equals(referenceElement.getAttribute("Type")))
						|| ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(referenceElement.getAttribute("Type")))) {
						result.add(referenceElement);
					}
				}
			}
		}
		return result;
	}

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
								// A reference is added once per matching transform, so one
								// carrying both an XPath and an XPath Filter 2.0 transform appears
								// twice in the result.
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
	
	private static Element getReferenceElementFromSignatureElement(Element signatureElement, String type) {
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			Element signedInfoElement = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
			if (null != signedInfoElement) {
				List<Element> referenceElements = DOMUtil.getChildElements(signedInfoElement, "http://www.w3.org/2000/09/xmldsig#", "Reference");
				for (Element referenceElement : referenceElements) {
					// A null type never matches, so the method returns null. Only the first
					// Reference with the given Type is returned.
					if (referenceElement.getAttribute("Type").equals(type)) {
						return referenceElement;
					}
				}
			}
		}
		return null;
	}

	private static Element getSignatureValueElementFromSignatureElement(Element signatureElement) {
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			return DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
		}
		return null;
	}

	private static Element getSignedPropertiesElementFromSignatureElement(Element signatureElement) {
		if (("Signature".equals(signatureElement.getLocalName())) && ("http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI()))) {
			List<Element> objectElements = DOMUtil.getChildElements(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "Object");
			for (Element objectElement : objectElements) {
				Element qualifyingPropertiesElement = DOMUtil.getChildElement(objectElement, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
				// The first Object that holds QualifyingProperties decides the result. If it has
				// no SignedProperties, null is returned and later Objects are not examined.
				if (null != qualifyingPropertiesElement) {
					return DOMUtil.getChildElement(qualifyingPropertiesElement, "http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
				}
			}
		}
		return null;
	}

	/**
	 * Level 0 is a top-level signature, and each level above 0 is one more step of
	 * countersignature nesting.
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
	 * Errors are only collected, never thrown. The caller decides from getErrors() whether
	 * validation failed.
	 */
	static class ValidationErrorHandler implements ErrorHandler {
		List<SAXParseException> errors = new ArrayList<SAXParseException>();

		public List<SAXParseException> getErrors() {
			return errors;
		}

		@Override
		public void error(SAXParseException exception) {
			String excMsg = exception.getMessage();
			// Messages starting with cvc-elt.1 are the schema validator's "cannot find the
			// declaration of element" errors. They are dropped, so elements with no declared
			// schema do not count as validation errors.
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
			// Warnings are always dropped and never reach getErrors().
			return;
		}
	}

	static class SignatureLSInput implements LSInput {
		byte[] content;
		private String publicId, systemId, baseURI;

		public SignatureLSInput(InputStream byteStream, String publicId, String systemId,
			String baseURI) throws IOException {
			// The stream is read fully once, so getByteStream, getCharacterStream and
			// getStringData can each be called many times and every call starts at the first byte.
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
			return new ByteArrayInputStream(content);
		}

		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public Reader getCharacterStream() {
			// Bytes are decoded with the platform default charset, not an encoding taken from the
			// schema file.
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

	static class SignatureResourceResolver implements LSResourceResolver {
		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId,
			String systemId, String baseURI) {
			try {
				// Only the XML-DSig and XAdES 1.3.2 namespaces are served from bundled schemas.
				// Returning null lets the parser resolve any other namespace in its default way.
				if ((null != namespaceURI) && (namespaceURI.equals("http://www.w3.org/2000/09/xmldsig#"))) {
					// The system class loader is used, not this class's loader. Where they differ,
					// the schema is not found and the catch below returns null.
					InputStream content = ClassLoader.getSystemClassLoader().
						getResourceAsStream("pl/pelritec/procertum/xades/schema/xmldsig-core-schema.xsd");
					return new SignatureLSInput(content, publicId, systemId, baseURI);
				} else if ((null != namespaceURI) && (namespaceURI.equals("http://uri.etsi.org/01903/v1.3.2#"))) {
					InputStream content = ClassLoader.getSystemClassLoader().
						getResourceAsStream("pl/pelritec/procertum/xades/XAdES.xsd");
					return new SignatureLSInput(content, publicId, systemId, baseURI);
				} else {
					return null;
				}
			} catch (Exception e) {
				// Any failure, including a schema resource that is not present, ends here as null
				// instead of an exception.
				return null;
			}
		}
	}

	static class IdVerifier {

		// --- constants for ID regex ---
		private static final String hexDigit = "[0-9a-f]";
		private static final String hexOctet = hexDigit + "{2}";
		private static final String timeLow = "(" + hexOctet+"){4}";
		private static final String timeMid = "(" + hexOctet+"){2}";
		private static final String timeHighAndVersion = "(" + hexOctet+"){2}";
		private static final String clockSeqAndReserved = hexOctet;
		private static final String clockSeqLow = hexOctet;
		private static final String node = "(" + hexOctet+"){6}";
		private static final String uuid =
			timeLow+"-"+timeMid+"-"+timeHighAndVersion+"-"+clockSeqAndReserved+clockSeqLow+"-"+node;
		private static final String idPrefix = "[0-9a-zA-Z_-]+";
		private static final String producer = "[0-9a-zA-Z_-]+";
		private static final String controlSum = hexOctet;
		// group 1: id body (prefix and uuid), group 8: control sum
		private static final String elementId =
			"(("+idPrefix+")_("+uuid+"))_("+controlSum+")";

		/**
		 * Procedure generating control sum for the given id
		 */
		public static String generateControlSum(String src) {
			// The sum XORs every byte of the string, so for "ab" it is 0x61 ^ 0x62 = 0x03. Bytes
			// come from the platform default charset, which changes nothing for ids the pattern
			// accepts because they are ASCII only.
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

			if (null == id) {
				throw new IllegalArgumentException("Parameter id is null.");
			}

			// matches() requires the whole id to fit the pattern. The uuid part accepts lowercase
			// hex only, so an uppercase uuid fails here before the sum is checked.
			Pattern pattern = Pattern.compile(elementId);
			Matcher matcher = pattern.matcher(id);

			if (!matcher.matches()) {
				return false;
			}

			String value = matcher.group(1);
			// Group 1 is the whole body (prefix, underscore and uuid) and is what the control sum
			// covers; group 8 is the two hex digits after the last underscore. Adding a capturing
			// group before the control sum shifts this index.
			String chkSum = matcher.group(8);
			String currentChkSum = generateControlSum(value);

			return currentChkSum.equals(chkSum);
		}
	}
}
