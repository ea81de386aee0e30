/* Stand-in for IAIK's iaik.xml.crypto.xades.SignaturePolicyIdentifier (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface SignaturePolicyIdentifier extends javax.xml.crypto.XMLStructure {
}
