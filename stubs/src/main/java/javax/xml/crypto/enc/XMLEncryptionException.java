/* Stand-in for javax.xml.crypto.enc.XMLEncryptionException of the XML Encryption API (JSR 106, shipped by
 * no JDK and served by no registry): a failure to encrypt or decrypt. */
package javax.xml.crypto.enc;

public class XMLEncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLEncryptionException(String message) {
        super(message);
    }

    public XMLEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
