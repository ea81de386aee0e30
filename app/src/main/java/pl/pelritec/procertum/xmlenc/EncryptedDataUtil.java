/*
 * Finds XML Encryption elements in DOM trees. A private namespace-and-name test decides what
 * counts as EncryptedData, and recursive walks use it to collect all such elements or the one with
 * a given Id. Helpers then read the EncryptionMethod algorithm or the EncryptedKey elements under
 * KeyInfo.
 */
package pl.pelritec.procertum.xmlenc;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.util.DOMUtil;


class EncryptedDataUtil {
	private static final Logger log = LoggerFactory.getLogger(EncryptedDataUtil.class);

	private static boolean isEncryptedDataElement(Element element) {
		if(null == element)
			return false;
		String namespace = element.getNamespaceURI();
		namespace = null == namespace ? "" : namespace;
		String nodeName = element.getNodeName();
		nodeName = null == nodeName ? "" : nodeName;
		// The test uses the qualified node name, not the local name, so both "EncryptedData" and
		// any "prefix:EncryptedData" match; a null namespace becomes "" and so never matches.
		return namespace.equals("http://www.w3.org/2001/04/xmlenc#") &&
		(nodeName.equals("EncryptedData") || nodeName.endsWith(":EncryptedData"));
	}

	/**
	 * The walk is depth-first in document order and stops descending at an EncryptedData element,
	 * so EncryptedData nested inside another is not collected.
	 */
	private static List<Element> getEncryptedDataElements(Element rootElement) {
		List<Element> result = new ArrayList<Element>();
		if(isEncryptedDataElement(rootElement)) {
			result.add(rootElement);
		} else {
			NodeList nList = rootElement.getChildNodes();
			for(int i = 0; i < nList.getLength(); i ++) {
				Node node = nList.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					result.addAll(getEncryptedDataElements((Element)node));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first match in document order, or null; an EncryptedData whose Id differs still
	 * ends the descent into it, and because DOM getAttribute gives "" for a missing attribute, an
	 * id of "" matches an EncryptedData without Id.
	 */
	private static Element getEncryptedDataElement(Element rootElement, String id) {
		Element result = null;
		if(isEncryptedDataElement(rootElement)) {
			if(rootElement.getAttribute("Id").equals(id)) {
				result = rootElement;
			}
		} else {
			NodeList nList = rootElement.getChildNodes();
			for(int i = 0; i < nList.getLength(); i ++) {
				Node node = nList.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element res2 = getEncryptedDataElement((Element)node, id);
					if(null != res2) {
						result = res2;
						break;
					}
				}
			}
		}
		return result;
	}

	public static boolean isEncryptedDataDocument(Document xmlDocument) {
		return isEncryptedDataElement(xmlDocument.getDocumentElement());
	}

	/**
	 * A non-EncryptedData argument yields an empty list rather than null; otherwise EncryptedKey
	 * elements found under each dsig KeyInfo element are gathered in order.
	 */
	public static List<Element> getEncryptedKeyElements(Element encryptedDataElement) {
		List<Element> result = new ArrayList<Element>();
		if(isEncryptedDataElement(encryptedDataElement)) {
			List<Element> keyInfoElements = DOMUtil.getChildElements(encryptedDataElement, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
			for(Element ke: keyInfoElements)
				result.addAll(DOMUtil.getChildElements(ke, "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey"));
		}
		return result;
	}

	public static List<Element> getEncryptedDataElements(Document encryptedDataDocument) {
		return getEncryptedDataElements(encryptedDataDocument.getDocumentElement());
	}

	public static Element getEncryptedDataElement(Document encryptedDataDocument, String id) {
		return getEncryptedDataElement(encryptedDataDocument.getDocumentElement(), id);
	}

	/**
	 * Only the first EncryptionMethod is read; the result is null when the element is not
	 * EncryptedData or has no EncryptionMethod, and "" when the Algorithm attribute is absent.
	 */
	public static String getEncryptionMethod(Element encryptedDataElement) {
		if(!isEncryptedDataElement(encryptedDataElement))
			return null;
		List<Element> ems = DOMUtil.getChildElements(encryptedDataElement, "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
		if(ems.size() > 0)
			return ems.get(0).getAttribute("Algorithm");
		else
			return null;
	}
}
