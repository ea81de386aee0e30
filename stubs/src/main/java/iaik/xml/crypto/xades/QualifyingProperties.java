/* Stand-in for IAIK's iaik.xml.crypto.xades.QualifyingProperties (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface QualifyingProperties extends javax.xml.crypto.XMLStructure {

    String getId();

    String getTarget();

    SignedProperties getSignedProperties();

    UnsignedProperties getUnsignedProperties();
}
