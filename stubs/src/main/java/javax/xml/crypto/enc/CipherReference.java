/* Stand-in for javax.xml.crypto.enc.CipherReference of the XML Encryption API (JSR 106, shipped by no
 * JDK): cipher data kept elsewhere, named by a URI. */
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

public interface CipherReference extends XMLStructure {

    String getURI();
}
