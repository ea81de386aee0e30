/* Stand-in for javax.xml.crypto.enc.dom.DOMEncryptContext of the XML Encryption API (JSR 106, shipped by
 * no JDK): the key selector giving the encryption key, and where a new structure goes. */
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class DOMEncryptContext extends DOMCryptoContext {

    private final Node parent;

    public DOMEncryptContext(KeySelector keySelector) {
        this(keySelector, null);
    }

    /** @param parent the node (a document or an element) a structure that replaces no XML data is appended to */
    public DOMEncryptContext(KeySelector keySelector, Node parent) {
        setKeySelector(keySelector);
        this.parent = parent;
    }

    public Node getParent() {
        return parent;
    }
}
