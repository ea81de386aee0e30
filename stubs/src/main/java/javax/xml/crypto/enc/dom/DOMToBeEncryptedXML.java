/* Stand-in for javax.xml.crypto.enc.dom.DOMToBeEncryptedXML of the XML Encryption API (JSR 106, shipped by
 * no JDK): an element, or a list of nodes (element content), to encrypt; serialized by the given
 * canonicalization method through Santuario. */
package javax.xml.crypto.enc.dom;

import java.io.ByteArrayOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMToBeEncryptedXML extends ToBeEncrypted {

    private static final String XMLENC = "http://www.w3.org/2001/04/xmlenc#";

    private final Node[] nodes;
    private final boolean content;
    private final CanonicalizationMethod method;

    public DOMToBeEncryptedXML(Element element, CanonicalizationMethod method) {
        this.nodes = new Node[] { element };
        this.content = false;
        this.method = method;
    }

    public DOMToBeEncryptedXML(NodeList content, CanonicalizationMethod method) {
        this.nodes = new Node[content.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = content.item(i);
        }
        this.content = true;
        this.method = method;
    }

    protected byte[] getOctets() throws XMLEncryptionException {
        try {
            Init.init();
            // Only the algorithm URI of the CanonicalizationMethod is used here; any parameters it
            // carries are not passed to Santuario.
            Canonicalizer c14n = Canonicalizer.getInstance(method.getAlgorithm());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Node node : nodes) {
                c14n.canonicalizeSubtree(node, out);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new XMLEncryptionException("Cannot serialize the XML to encrypt", e);
        }
    }

    protected String getType() {
        return XMLENC + (content ? "Content" : "Element");
    }

    protected Node[] getNodes() {
        return nodes.clone();
    }
}
