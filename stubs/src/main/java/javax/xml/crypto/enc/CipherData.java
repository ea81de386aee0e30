/* Stand-in for javax.xml.crypto.enc.CipherData of the XML Encryption API (JSR 106, shipped by no JDK):
 * an xenc:CipherData; it is either a CipherValue or a CipherReference. */
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

public interface CipherData extends XMLStructure {
}
