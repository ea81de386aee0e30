/* Stand-in for IAIK's iaik.xml.crypto.xades.CertID (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface CertID extends javax.xml.crypto.XMLStructure {

    String getURI();

    DigestAlgAndValue getCertDigest();

    IssuerSerial getIssuerSerial();

    /** True when certificateData digests (with the CertDigest method) to the CertDigest value. */
    boolean validate(javax.xml.crypto.dsig.XMLValidateContext context, javax.xml.crypto.OctetStreamData certificateData) throws javax.xml.crypto.dsig.XMLSignatureException;
}
