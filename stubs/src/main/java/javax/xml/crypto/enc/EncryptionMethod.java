/* Stand-in for javax.xml.crypto.enc.EncryptionMethod of the XML Encryption API (JSR 106, shipped by no
 * JDK): the xenc:EncryptionMethod of an encrypted type. */
package javax.xml.crypto.enc;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

public interface EncryptionMethod extends XMLStructure, AlgorithmMethod {
}
