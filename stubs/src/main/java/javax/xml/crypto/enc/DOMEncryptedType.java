/* Part of the stand-in for the XML Encryption API javax.xml.crypto.enc (JSR 106, shipped by no JDK):
 * the DOM form of xenc:EncryptedData and xenc:EncryptedKey. Encryption by the JCE (AES-CBC and
 * Triple-DES-CBC with the IV before the cipher text, RSA PKCS#1 v1.5 key transport); KeyInfo through
 * Santuario's JSR 105 DOM implementation; XML serialized by Santuario's canonicalizers. */
package javax.xml.crypto.enc;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;

import org.apache.jcp.xml.dsig.internal.dom.DOMKeyInfoFactory;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

abstract class DOMEncryptedType extends DOMStructure implements EncryptedType {

    static final String XMLENC = "http://www.w3.org/2001/04/xmlenc#";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    private static final Node NO_NODE = DOMUtils.newDocument(true, false, false);
    private static final KeyInfoFactory KEY_INFO_FACTORY = new DOMKeyInfoFactory();

    private String id;
    private String type;
    private String recipient;
    private EncryptionMethod method;
    private KeyInfo keyInfo;
    private CipherData cipherData;
    private ToBeEncrypted toBeEncrypted;
    private CipherReference reference;
    private byte[] cipherText;
    private Element element;

    DOMEncryptedType() {
        super(NO_NODE);
    }

    DOMEncryptedType(ToBeEncrypted toBeEncrypted, EncryptionMethod method, KeyInfo keyInfo, String id,
            CipherReference reference, String recipient) {
        super(NO_NODE);
        this.toBeEncrypted = toBeEncrypted;
        this.method = method;
        this.keyInfo = keyInfo;
        this.id = id;
        this.type = toBeEncrypted.getType();
        this.reference = reference;
        this.recipient = recipient;
    }

    abstract String localName();

    public Node getNode() {
        return element;
    }

    public String getId() {
        return id;
    }

    public EncryptionMethod getEncryptionMethod() {
        return method;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public CipherData getCipherData() {
        return cipherData;
    }

    public InputStream getCipherText() {
        return cipherText == null ? null : new ByteArrayInputStream(cipherText);
    }

    private Key selectKey(XMLCryptoContext context, KeySelector.Purpose purpose) throws XMLEncryptionException {
        try {
            return context.getKeySelector().select(keyInfo, purpose, method, context).getKey();
        } catch (KeySelectorException e) {
            throw new XMLEncryptionException("No key for " + localName(), e);
        }
    }

    public void encrypt(DOMEncryptContext context) throws MarshalException, XMLEncryptionException {
        if (toBeEncrypted == null) {
            throw new XMLEncryptionException(localName() + " has nothing to encrypt");
        }
        Key key = selectKey(context, KeySelector.Purpose.ENCRYPT);
        cipherText = cipher(Cipher.ENCRYPT_MODE, method.getAlgorithm(), key, toBeEncrypted.getOctets());
        cipherData = reference != null ? (CipherData) reference : new DOMCipherValue(cipherText);
        Node[] nodes = toBeEncrypted.getNodes();
        Document doc;
        if (nodes != null && nodes.length > 0) {
            doc = nodes[0].getOwnerDocument();
        } else if (context.getParent() != null) {
            doc = DOMUtils.getOwnerDocument(context.getParent());
        } else {
            doc = DOMUtils.newDocument(true, false, false);
        }
        element = marshal(doc, context);
        if (nodes != null && nodes.length > 0) {
            Node parent = nodes[0].getParentNode();
            parent.replaceChild(element, nodes[0]);
            for (int i = 1; i < nodes.length; i++) {
                parent.removeChild(nodes[i]);
            }
        } else if (context.getParent() != null) {
            context.getParent().appendChild(element);
        } else {
            doc.appendChild(element);
        }
    }

    private Element marshal(Document doc, DOMCryptoContext context) throws MarshalException {
        Element e = doc.createElementNS(XMLENC, "xenc:" + localName());
        e.setAttributeNS(XMLNS, "xmlns:xenc", XMLENC);
        if (id != null && id.length() > 0) {
            e.setAttributeNS(null, "Id", id);
        }
        if (type != null) {
            e.setAttributeNS(null, "Type", type);
        }
        if (recipient != null && recipient.length() > 0) {
            e.setAttributeNS(null, "Recipient", recipient);
        }
        add(e, "EncryptionMethod").setAttributeNS(null, "Algorithm", method.getAlgorithm());
        if (keyInfo != null) {
            if (context.getNamespacePrefix(XMLSignature.XMLNS, null) == null) {
                context.putNamespacePrefix(XMLSignature.XMLNS, "ds");
            }
            keyInfo.marshal(new DOMStructure(e), context);
        }
        Element cipherDataElement = add(e, "CipherData");
        if (reference != null) {
            add(cipherDataElement, "CipherReference").setAttributeNS(null, "URI", reference.getURI());
        } else {
            add(cipherDataElement, "CipherValue").appendChild(
                    doc.createTextNode(Base64.getMimeEncoder(76, new byte[] { 10 }).encodeToString(cipherText)));
        }
        return e;
    }

    private static Element add(Element parent, String localName) {
        Element child = parent.getOwnerDocument().createElementNS(XMLENC, "xenc:" + localName);
        parent.appendChild(child);
        return child;
    }

    public InputStream decrypt(DOMDecryptContext context) throws XMLEncryptionException {
        return new ByteArrayInputStream(decryptBytes(context));
    }

    private byte[] decryptBytes(DOMDecryptContext context) throws XMLEncryptionException {
        Key key = selectKey(context, KeySelector.Purpose.DECRYPT);
        return cipher(Cipher.DECRYPT_MODE, method.getAlgorithm(), key, cipherBytes(context));
    }

    private byte[] cipherBytes(XMLCryptoContext context) throws XMLEncryptionException {
        if (cipherData instanceof CipherValue) {
            return ((CipherValue) cipherData).getValue();
        }
        if (!(cipherData instanceof DOMCipherReference)) {
            throw new XMLEncryptionException(localName() + " has no cipher data");
        }
        DOMCipherReference reference = (DOMCipherReference) cipherData;
        try {
            if (context.getURIDereferencer() == null) {
                // Santuario's dereferencer resolves no external URI outside a ds:Reference.
                return ResourceResolver.resolve(new ResourceResolverContext((Attr) reference.getHere(),
                        context.getBaseURI(), false)).getBytes();
            }
            Data data = context.getURIDereferencer().dereference(reference, context);
            if (!(data instanceof OctetStreamData)) {
                throw new XMLEncryptionException("CipherReference does not point to octets");
            }
            InputStream in = ((OctetStreamData) data).getOctetStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (XMLEncryptionException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLEncryptionException("Cannot read the cipher data of " + cipherData, e);
        }
    }

    /** Puts the decrypted element or element content in place of the EncryptedData element. */
    void replace(DOMDecryptContext context) throws XMLEncryptionException {
        if (!(XMLENC + "Element").equals(type) && !(XMLENC + "Content").equals(type)) {
            throw new XMLEncryptionException("EncryptedData of type " + type + " holds no XML");
        }
        Element target = element != null ? element : (Element) context.getNode();
        byte[] plain = decryptBytes(context);
        Map<String, String> namespaces = new LinkedHashMap<String, String>();
        for (Node n = target.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                if (XMLNS.equals(a.getNamespaceURI()) && !namespaces.containsKey(a.getName())) {
                    namespaces.put(a.getName(), a.getValue());
                }
            }
        }
        StringBuilder sb = new StringBuilder("<dummy");
        for (Map.Entry<String, String> ns : namespaces.entrySet()) {
            sb.append(' ').append(ns.getKey()).append("=\"")
                    .append(ns.getValue().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                    .append('"');
        }
        sb.append('>').append(new String(plain, StandardCharsets.UTF_8)).append("</dummy>");
        Element wrapper;
        try {
            wrapper = DOMUtils.parse(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new XMLEncryptionException("Decrypted data is not well-formed XML", e);
        }
        Document doc = target.getOwnerDocument();
        List<Node> imported = new ArrayList<Node>();
        for (Node c = wrapper.getFirstChild(); c != null; c = c.getNextSibling()) {
            imported.add(doc.importNode(c, true));
        }
        Node parent = target.getParentNode();
        Node next = target.getNextSibling();
        parent.removeChild(target);
        for (Node n : imported) {
            parent.insertBefore(n, next);
        }
        element = null;
    }

    static EncryptedType unmarshal(Element e) throws MarshalException {
        DOMEncryptedType result;
        if (!XMLENC.equals(e.getNamespaceURI())) {
            throw new MarshalException("Not an XML Encryption element: " + e.getNodeName());
        } else if ("EncryptedData".equals(e.getLocalName())) {
            result = new DOMEncryptedData();
        } else if ("EncryptedKey".equals(e.getLocalName())) {
            result = new DOMEncryptedKey();
        } else {
            throw new MarshalException("Not an EncryptedData or EncryptedKey: " + e.getNodeName());
        }
        result.element = e;
        // MimeType and Encoding attributes and an EncryptionProperties child, all defined for
        // EncryptedType by XML Encryption, are neither read here nor written by marshal in this
        // stub.
        result.id = e.hasAttributeNS(null, "Id") ? e.getAttributeNS(null, "Id") : null;
        result.type = e.hasAttributeNS(null, "Type") ? e.getAttributeNS(null, "Type") : null;
        result.recipient = e.hasAttributeNS(null, "Recipient") ? e.getAttributeNS(null, "Recipient") : null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) n;
            if (XMLENC.equals(child.getNamespaceURI()) && "EncryptionMethod".equals(child.getLocalName())) {
                // In this stub only the Algorithm attribute is read. Any KeySize or OAEPparams
                // child, which XML Encryption allows inside EncryptionMethod, is dropped.
                result.method = new DOMEncryptionMethod(child.getAttributeNS(null, "Algorithm"));
            } else if (XMLSignature.XMLNS.equals(child.getNamespaceURI()) && "KeyInfo".equals(child.getLocalName())) {
                result.keyInfo = unmarshalKeyInfo(child);
            } else if (XMLENC.equals(child.getNamespaceURI()) && "CipherData".equals(child.getLocalName())) {
                for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE && "CipherValue".equals(c.getLocalName())) {
                        result.cipherData = new DOMCipherValue(Base64.getMimeDecoder().decode(c.getTextContent().trim()));
                    } else if (c.getNodeType() == Node.ELEMENT_NODE && "CipherReference".equals(c.getLocalName())) {
                        // Only the URI attribute is kept. A Transforms child, which XML Encryption
                        // allows inside CipherReference, is ignored in this stub and never applied
                        // to the referenced octets.
                        result.cipherData = new DOMCipherReference(((Element) c).getAttributeNodeNS(null, "URI"));
                    }
                }
            }
        }
        // This stub requires both children, although XML Encryption makes EncryptionMethod
        // optional where the recipient already knows the algorithm; such an element fails to
        // unmarshal here.
        if (result.method == null || result.cipherData == null) {
            throw new MarshalException(e.getLocalName() + " lacks EncryptionMethod or CipherData");
        }
        return result;
    }

    /** Santuario's KeyInfo, with each xenc:EncryptedKey in it unmarshalled as an EncryptedKey. */
    private static KeyInfo unmarshalKeyInfo(Element keyInfoElement) throws MarshalException {
        KeyInfo raw = KEY_INFO_FACTORY.unmarshalKeyInfo(new DOMStructure(keyInfoElement));
        List<XMLStructure> content = new ArrayList<XMLStructure>();
        for (Object o : raw.getContent()) {
            Node n = o instanceof DOMStructure ? ((DOMStructure) o).getNode() : null;
            if (n instanceof Element && XMLENC.equals(n.getNamespaceURI()) && "EncryptedKey".equals(n.getLocalName())) {
                content.add(unmarshal((Element) n));
            } else {
                content.add((XMLStructure) o);
            }
        }
        return KEY_INFO_FACTORY.newKeyInfo(content, raw.getId());
    }

    /**
     * Only xmlenc CBC block ciphers and RSA PKCS#1 v1.5 pass this stub, and cipher handles only
     * AES-CBC, Triple-DES-CBC and rsa-1_5. The RSA-OAEP and key-wrap algorithms that XML
     * Encryption also defines are rejected.
     */
    static boolean isSupported(String algorithm) {
        return algorithm.startsWith(XMLENC) && (algorithm.endsWith("cbc") || algorithm.endsWith("#rsa-1_5"));
    }

    private static byte[] cipher(int mode, String algorithm, Key key, byte[] input) throws XMLEncryptionException {
        try {
            if (algorithm.equals(XMLENC + "rsa-1_5")) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(mode, key);
                return rsa.doFinal(input);
            }
            String name;
            int ivLength;
            if (algorithm.equals(XMLENC + "aes128-cbc") || algorithm.equals(XMLENC + "aes192-cbc")
                    || algorithm.equals(XMLENC + "aes256-cbc")) {
                name = "AES";
                ivLength = 16;
            } else if (algorithm.equals(XMLENC + "tripledes-cbc")) {
                name = "DESede";
                ivLength = 8;
            } else {
                throw new XMLEncryptionException("Unsupported encryption algorithm: " + algorithm);
            }
            SecretKeySpec secret = new SecretKeySpec(key.getEncoded(), name);
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[ivLength];
                new SecureRandom().nextBytes(iv);
                Cipher c = Cipher.getInstance(name + "/CBC/PKCS5Padding");
                c.init(mode, secret, new IvParameterSpec(iv));
                byte[] body = c.doFinal(input);
                byte[] out = new byte[ivLength + body.length];
                System.arraycopy(iv, 0, out, 0, ivLength);
                System.arraycopy(body, 0, out, ivLength, body.length);
                return out;
            }
            if (input.length < 2 * ivLength || input.length % ivLength != 0) {
                throw new XMLEncryptionException("Cipher data has a wrong length");
            }
            Cipher c = Cipher.getInstance(name + "/CBC/NoPadding");
            c.init(mode, secret, new IvParameterSpec(input, 0, ivLength));
            byte[] padded = c.doFinal(input, ivLength, input.length - ivLength);
            int pad = padded[padded.length - 1] & 0xff;
            if (pad < 1 || pad > ivLength) {
                throw new XMLEncryptionException("Wrong padding (wrong key?)");
            }
            byte[] out = new byte[padded.length - pad];
            System.arraycopy(padded, 0, out, 0, out.length);
            return out;
        } catch (XMLEncryptionException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLEncryptionException(e.getMessage(), e);
        }
    }

    static final class DOMEncryptedData extends DOMEncryptedType implements EncryptedData {
        DOMEncryptedData() {
        }

        DOMEncryptedData(ToBeEncrypted toBeEncrypted, EncryptionMethod method, KeyInfo keyInfo, String id,
                CipherReference reference) {
            super(toBeEncrypted, method, keyInfo, id, reference, null);
        }

        String localName() {
            return "EncryptedData";
        }

        public void decryptAndReplace(DOMDecryptContext context) throws XMLEncryptionException {
            replace(context);
        }
    }

    /**
     * Unlike the EncryptedKey of XML Encryption, this stub's key has no ReferenceList or
     * CarriedKeyName, since neither unmarshal nor marshal handles those children.
     */
    static final class DOMEncryptedKey extends DOMEncryptedType implements javax.xml.crypto.enc.keyinfo.EncryptedKey {
        DOMEncryptedKey() {
        }

        DOMEncryptedKey(ToBeEncryptedKey toBeEncrypted, EncryptionMethod method, KeyInfo keyInfo, String id,
                String recipient) {
            super(toBeEncrypted, method, keyInfo, id, null, recipient);
        }

        String localName() {
            return "EncryptedKey";
        }
    }

    static final class DOMEncryptionMethod implements EncryptionMethod {
        private final String algorithm;

        DOMEncryptionMethod(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public AlgorithmParameterSpec getParameterSpec() {
            return null;
        }

        public boolean isFeatureSupported(String feature) {
            return false;
        }
    }

    static final class DOMCipherValue implements CipherData, CipherValue {
        private final byte[] value;

        DOMCipherValue(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value.clone();
        }

        public boolean isFeatureSupported(String feature) {
            return false;
        }
    }

    static final class DOMCipherReference implements CipherData, CipherReference, DOMURIReference {
        private final String uri;
        private final Attr here;

        DOMCipherReference(String uri) {
            this.uri = uri;
            this.here = null;
        }

        DOMCipherReference(Attr here) {
            this.uri = here == null ? null : here.getValue();
            this.here = here;
        }

        public String getURI() {
            return uri;
        }

        public String getType() {
            return null;
        }

        public Node getHere() {
            return here;
        }

        public boolean isFeatureSupported(String feature) {
            return false;
        }

        public String toString() {
            return uri;
        }
    }
}
