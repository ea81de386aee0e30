/* Stand-in for IAIK's iaik.xml.crypto.xades.XAdESTimeStamp (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface XAdESTimeStamp extends javax.xml.crypto.XMLStructure {

    String getId();

    iaik.xml.crypto.xades.timestamp.TimeStampToken getTimeStampToken();

    boolean validate(javax.xml.crypto.dsig.XMLValidateContext context) throws javax.xml.crypto.dsig.XMLSignatureException;
}
