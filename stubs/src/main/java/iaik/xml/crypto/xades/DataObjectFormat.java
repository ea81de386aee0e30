/* Stand-in for IAIK's iaik.xml.crypto.xades.DataObjectFormat (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface DataObjectFormat extends javax.xml.crypto.XMLStructure {

    String getDescription();

    ObjectIdentifier getObjectIdentifier();

    String getMIMEType();

    String getEncoding();

    javax.xml.crypto.dsig.Reference getObjectReference();
}
