/* Stand-in for IAIK's iaik.xml.crypto.utils.DOMUtils (not served by any registry): DOM helpers
 * (namespace-aware parsing and serialization through JAXP, namespace declaration copying). */
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DOMUtils {

    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    /**
     * Parsing through parse() is always namespace-aware, non-validating and non-coalescing, and no
     * other parser features are set here.
     */
    private static DocumentBuilderFactory factory(boolean namespaceAware, boolean validating, boolean coalescing) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setCoalescing(coalescing);
        return factory;
    }

    public static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return factory(true, false, false).newDocumentBuilder().parse(in);
    }

    public static Document newDocument(boolean namespaceAware, boolean validating, boolean coalescing) {
        try {
            return factory(namespaceAware, validating, coalescing).newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the document as it stands (no indenting), UTF-8. */
    public static void serialize(Document document, OutputStream out) throws TransformerException {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
    }

    public static Document getOwnerDocument(Node node) {
        return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    }

    public static void addTextToElement(Element element, String text) {
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    /** @return the text of the element's text and CDATA children, joined */
    public static String getAllTextFromChildren(Element element) {
        StringBuilder sb = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(child.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * Declares on the element and on each element below it every namespace binding in scope there,
     * so that each subtree carries its own declarations.
     */
    public static void distributeNSDeclarations(Element element) {
        Map<String, String> inScope = new HashMap<String, String>();
        for (Node n = element.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                if (XMLNS.equals(a.getNamespaceURI()) && !inScope.containsKey(a.getName())) {
                    inScope.put(a.getName(), a.getValue());
                }
            }
        }
        distribute(element, inScope);
    }

    private static void distribute(Element element, Map<String, String> inherited) {
        Map<String, String> inScope = new HashMap<String, String>(inherited);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (XMLNS.equals(a.getNamespaceURI())) {
                inScope.put(a.getName(), a.getValue());
            }
        }
        for (Map.Entry<String, String> e : inScope.entrySet()) {
            // A prefix that is already declared on the element is kept as it is, and an empty
            // default-namespace declaration inherited from above is never copied down.
            if (!element.hasAttribute(e.getKey()) && !("xmlns".equals(e.getKey()) && e.getValue().length() == 0)) {
                element.setAttributeNS(XMLNS, e.getKey(), e.getValue());
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                distribute((Element) child, inScope);
            }
        }
    }
}
