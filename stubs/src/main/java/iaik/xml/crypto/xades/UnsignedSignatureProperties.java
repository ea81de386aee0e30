/* Stand-in for IAIK's iaik.xml.crypto.xades.UnsignedSignatureProperties (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface UnsignedSignatureProperties extends javax.xml.crypto.XMLStructure {

    java.util.List getCounterSignatures();

    java.util.List getSignatureTimeStamps();

    CompleteCertificateRefs getCompleteCertificateRefs();

    CompleteRevocationRefs getCompleteRevocationRefs();

    AttributeCertificateRefs getAttributeCertificateRefs();

    AttributeRevocationRefs getAttributeRevocationRefs();

    /** SigAndRefsTimeStamp and RefsOnlyTimeStamp properties, in document order. */
    java.util.List getRefsTimeStamps();

    CertificateValues getCertificateValues();

    RevocationValues getRevocationValues();

    AttrAuthoritiesCertValues getAttrAuthoritiesCertValues();

    AttributeRevocationValues getAttributeRevocationValues();

    java.util.List getArchiveTimeStamps();
}
