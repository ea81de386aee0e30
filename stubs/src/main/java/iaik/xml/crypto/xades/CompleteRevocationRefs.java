/* Stand-in for IAIK's iaik.xml.crypto.xades.CompleteRevocationRefs (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface CompleteRevocationRefs extends javax.xml.crypto.XMLStructure {

    String getId();

    java.util.List getCRLRefs();

    java.util.List getOCSPRefs();

    java.util.List getOtherRefs();
}
