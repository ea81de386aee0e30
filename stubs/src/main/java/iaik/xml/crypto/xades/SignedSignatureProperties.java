/* Stand-in for IAIK's iaik.xml.crypto.xades.SignedSignatureProperties (not served by any registry): XAdES 1.3.2 property, see impl.dom.properties. */
package iaik.xml.crypto.xades;

public interface SignedSignatureProperties extends javax.xml.crypto.XMLStructure {

    SigningTime getSigningTime();

    SigningCertificate getSigningCertificate();

    SignaturePolicyIdentifier getSignaturePolicyIdentifier();

    SignatureProductionPlace getSignatureProductionPlace();

    SignerRole getSignerRole();
}
