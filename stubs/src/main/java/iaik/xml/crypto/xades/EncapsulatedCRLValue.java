/* Stand-in for IAIK's iaik.xml.crypto.xades.EncapsulatedCRLValue (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface EncapsulatedCRLValue extends javax.xml.crypto.XMLStructure {

    java.security.cert.X509CRL getCRL();
}
