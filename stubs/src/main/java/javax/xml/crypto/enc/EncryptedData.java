/* Stand-in for javax.xml.crypto.enc.EncryptedData of the XML Encryption API (JSR 106, shipped by no
 * JDK): an xenc:EncryptedData. */
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.enc.dom.DOMDecryptContext;

public interface EncryptedData extends EncryptedType {

    /** Decrypts an encrypted element or element content and puts it in place of the EncryptedData. */
    void decryptAndReplace(DOMDecryptContext context) throws XMLEncryptionException;

    /** @return the cipher octets (IV first) made by encrypt, e.g. to store where a CipherReference points */
    InputStream getCipherText();
}
