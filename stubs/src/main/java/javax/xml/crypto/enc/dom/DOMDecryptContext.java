/* Stand-in for javax.xml.crypto.enc.dom.DOMDecryptContext of the XML Encryption API (JSR 106, shipped by
 * no JDK): the key selector giving the decryption key, and the encrypted element. */
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class DOMDecryptContext extends DOMCryptoContext {

    private final Node node;

    public DOMDecryptContext(KeySelector keySelector, Node node) {
        if (node == null) {
            throw new NullPointerException("node cannot be null");
        }
        setKeySelector(keySelector);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
