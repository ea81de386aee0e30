/* Stand-in for IAIK's iaik.xml.crypto.xades.ObjectIdentifier (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface ObjectIdentifier extends javax.xml.crypto.XMLStructure {

    Identifier getIdentifer();

    Identifier.Qualifier getQualifier();

    String getDescription();

    java.util.List getDocumentationReferences();
}
