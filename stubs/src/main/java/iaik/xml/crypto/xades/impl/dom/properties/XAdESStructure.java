/*
 * Stand-in support for IAIK's iaik.xml.crypto.xades.impl.dom.properties classes (not served by any registry):
 * the common base of the XAdES 1.3.2 property objects. A property is either built from values (and marshalled
 * later into the signature's ds:Object) or read from an existing element; getNode() gives that element.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XAdESStructure extends DOMStructure {

    public static final String NS = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String DS = XMLSignature.XMLNS;
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    private static final java.security.Provider DSIG = new org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI();
    private static Node placeholder;

    protected Element element;
    protected String id;

    protected XAdESStructure() {
        super(placeholder());
    }

    protected XAdESStructure(Element element) {
        super(element);
        this.element = element;
        this.id = attr(element, "Id");
    }

    private static synchronized Node placeholder() {
        if (placeholder == null) {
            try {
                placeholder = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createTextNode("");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return placeholder;
    }

    /** The element of this property, or null while it is not marshalled yet. */
    public Node getNode() {
        return element;
    }

    public String getId() {
        return id;
    }

    public String getNamespace() {
        return NS;
    }

    protected abstract String getLocalName();

    public String getQualifiedName(String prefix) {
        return prefix == null || prefix.length() == 0 ? getLocalName() : prefix + ":" + getLocalName();
    }

    /** Writes this property as a child of parent (before nextSibling) and remembers the element. */
    public Element marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element e = marshalElement(context, parent, nextSibling);
        declare(e, e.getPrefix(), e.getNamespaceURI());
        if (id != null && !e.hasAttributeNS(null, "Id")) {
            e.setAttributeNS(null, "Id", id);
        }
        if (e.hasAttributeNS(null, "Id")) {
            e.setIdAttributeNS(null, "Id", true);
            if (context != null) {
                context.setIdAttributeNS(e, null, "Id");
            }
        }
        this.element = e;
        return e;
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element e = create(context, parent, nextSibling, getNamespace(), getLocalName());
        marshalContent(context, e);
        return e;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
    }

    // ---- DOM helpers shared by the property classes ----

    public static Document owner(Node n) {
        return n.getNodeType() == Node.DOCUMENT_NODE ? (Document) n : n.getOwnerDocument();
    }

    public static String prefix(DOMCryptoContext context, String ns) {
        String def = NS.equals(ns) ? "xades" : DS.equals(ns) ? "ds" : "";
        String p = context == null ? def : context.getNamespacePrefix(ns, def);
        return p == null ? "" : p;
    }

    public static Element create(DOMCryptoContext context, Node parent, Node nextSibling, String ns, String local) {
        String p = prefix(context, ns);
        Element e = owner(parent).createElementNS(ns, p.length() == 0 ? local : p + ":" + local);
        parent.insertBefore(e, nextSibling);
        declare(e, p, ns);
        return e;
    }

    /** Adds an xmlns attribute on e unless an ancestor (or e) already declares prefix as ns. */
    public static void declare(Element e, String prefix, String ns) {
        String name = prefix == null || prefix.length() == 0 ? "xmlns" : prefix;
        for (Node n = e; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            Attr a = ((Element) n).getAttributeNodeNS(XMLNS, name);
            if (a != null) {
                if (ns.equals(a.getValue())) {
                    return;
                }
                break;
            }
        }
        e.setAttributeNS(XMLNS, "xmlns".equals(name) ? "xmlns" : "xmlns:" + name, ns);
    }

    public static Element text(DOMCryptoContext context, Element parent, String ns, String local, String value) {
        Element e = create(context, parent, null, ns, local);
        e.appendChild(owner(parent).createTextNode(value));
        return e;
    }

    public static void digestAlgAndValue(DOMCryptoContext context, Element parent, String local, DigestMethod dm, byte[] value) {
        Element e = create(context, parent, null, NS, local);
        create(context, e, null, DS, "DigestMethod").setAttributeNS(null, "Algorithm", dm.getAlgorithm());
        text(context, e, DS, "DigestValue", base64(value));
    }

    public static String attr(Element e, String name) {
        return e.hasAttributeNS(null, name) ? e.getAttributeNS(null, name) : null;
    }

    public static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) n);
            }
        }
        return result;
    }

    public static List<Element> children(Element parent, String ns, String local) {
        List<Element> result = new ArrayList<Element>();
        for (Element e : children(parent)) {
            if (ns.equals(e.getNamespaceURI()) && local.equals(e.getLocalName())) {
                result.add(e);
            }
        }
        return result;
    }

    public static Element child(Element parent, String ns, String local) {
        if (parent == null) {
            return null;
        }
        List<Element> l = children(parent, ns, local);
        return l.isEmpty() ? null : l.get(0);
    }

    public static String childText(Element parent, String ns, String local) {
        Element e = child(parent, ns, local);
        return e == null ? null : e.getTextContent().trim();
    }

    public static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static byte[] unbase64(String s) {
        return Base64.getMimeDecoder().decode(s.trim());
    }

    public static String formatDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    public static Date parseDate(String s) {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(s.trim()).toGregorianCalendar().getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid xsd:dateTime: " + s, e);
        }
    }

    public static BigInteger parseInteger(String s) {
        return s == null ? null : new BigInteger(s.trim());
    }

    public static DigestMethod digestMethod(String algorithm) {
        try {
            return factory().newDigestMethod(algorithm, null);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unsupported digest method " + algorithm, e);
        }
    }

    public static XMLSignatureFactory factory() {
        return XMLSignatureFactory.getInstance("DOM", DSIG);
    }

    public static byte[] digest(String algorithmUri, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(jcaDigest(algorithmUri)).digest(data);
    }

    public static String jcaDigest(String uri) throws NoSuchAlgorithmException {
        String frag = uri.substring(uri.lastIndexOf('#') + 1).toLowerCase();
        if (frag.equals("sha1")) return "SHA-1";
        if (frag.equals("sha224")) return "SHA-224";
        if (frag.equals("sha256")) return "SHA-256";
        if (frag.equals("sha384")) return "SHA-384";
        if (frag.equals("sha512")) return "SHA-512";
        if (frag.equals("md5")) return "MD5";
        if (frag.equals("ripemd160")) return "RIPEMD160";
        throw new NoSuchAlgorithmException("Unknown digest method " + uri);
    }

    /** Canonical form of one subtree, with the given canonicalization algorithm (Santuario). */
    public static byte[] c14n(String algorithm, Node node) throws Exception {
        org.apache.xml.security.Init.init();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm).canonicalizeSubtree(node, out);
        return out.toByteArray();
    }

    /** Marks every Id attribute under root as an ID (for the DOM and, when given, for the context). */
    public static void registerIds(DOMCryptoContext context, Element root) {
        if (root.hasAttributeNS(null, "Id")) {
            root.setIdAttributeNS(null, "Id", true);
            if (context != null) {
                context.setIdAttributeNS(root, null, "Id");
            }
        }
        for (Element c : children(root)) {
            registerIds(context, c);
        }
    }
}
