/* Stand-in for javax.xml.crypto.enc.CipherValue of the XML Encryption API (JSR 106, shipped by no JDK):
 * cipher data carried in the document. */
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

public interface CipherValue extends XMLStructure {

    /** @return the cipher bytes */
    byte[] getValue();
}
