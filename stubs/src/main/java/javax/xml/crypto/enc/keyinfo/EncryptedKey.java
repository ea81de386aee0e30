/* Stand-in for javax.xml.crypto.enc.keyinfo.EncryptedKey of the XML Encryption API (JSR 106, shipped by
 * no JDK): an xenc:EncryptedKey, carried in a ds:KeyInfo. */
package javax.xml.crypto.enc.keyinfo;

import javax.xml.crypto.enc.EncryptedType;

public interface EncryptedKey extends EncryptedType {
}
