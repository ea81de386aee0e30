/* Stand-in for IAIK's iaik.xml.crypto.xades.EncapsulatedX509Certificate (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface EncapsulatedX509Certificate extends javax.xml.crypto.XMLStructure {

    java.security.cert.X509Certificate getX509Certificate();
}
