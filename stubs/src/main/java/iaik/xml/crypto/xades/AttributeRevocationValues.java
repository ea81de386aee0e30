/* Stand-in for IAIK's iaik.xml.crypto.xades.AttributeRevocationValues (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface AttributeRevocationValues extends javax.xml.crypto.XMLStructure {

    String getId();

    java.util.List getCRLValues();

    java.util.List getOCSPValues();

    java.util.List getOtherValues();
}
