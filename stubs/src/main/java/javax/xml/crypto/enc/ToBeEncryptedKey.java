/* Stand-in for javax.xml.crypto.enc.ToBeEncryptedKey of the XML Encryption API (JSR 106, shipped by no
 * JDK): a key whose encoded value is to be encrypted (key transport). */
package javax.xml.crypto.enc;

import java.security.Key;

public class ToBeEncryptedKey extends ToBeEncrypted {

    private final Key key;

    public ToBeEncryptedKey(Key key) {
        this.key = key;
    }

    protected byte[] getOctets() throws XMLEncryptionException {
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new XMLEncryptionException("Key value cannot be extracted: " + key.getAlgorithm());
        }
        return encoded;
    }
}
