/* Stand-in for IAIK's iaik.xml.crypto.xades.CertificateValues (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface CertificateValues extends javax.xml.crypto.XMLStructure {

    String getId();

    java.util.List getCertificates();
}
