/* Stand-in for IAIK's iaik.xml.crypto.xades.CounterSignature (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface CounterSignature extends javax.xml.crypto.XMLStructure {

    XAdESSignature getSignature();
}
