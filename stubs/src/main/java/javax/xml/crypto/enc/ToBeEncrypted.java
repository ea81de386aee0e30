/* Stand-in for javax.xml.crypto.enc.ToBeEncrypted of the XML Encryption API (JSR 106, shipped by no
 * JDK): the data an EncryptedType is made from. */
package javax.xml.crypto.enc;

import org.w3c.dom.Node;

public abstract class ToBeEncrypted {

    /** @return the octets to encrypt */
    protected abstract byte[] getOctets() throws XMLEncryptionException;

    /** @return the xenc Type URI of the data, or null */
    protected String getType() {
        return null;
    }

    /** @return the nodes the EncryptedData takes the place of, or null */
    protected Node[] getNodes() {
        return null;
    }
}
