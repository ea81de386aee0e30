/* Stand-in for IAIK's iaik.smime.ess.SigningCertificateV2 (not served by any registry): the ESS signingCertificateV2
   attribute value (RFC 5035, SHA-256 certificate hashes by default), encoded by BouncyCastle 1.46 asn1.ess. */
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SigningCertificateV2 extends SigningCertificate {
    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "SigningCertificateV2");

    public SigningCertificateV2() {
    }

    public SigningCertificateV2(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public SigningCertificateV2(Certificate[] certificates, boolean includeIssuerSerial) throws CertificateException {
        super(certificates, includeIssuerSerial, "2.16.840.1.101.3.4.2.1");
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    DERObject encode(ESSCertID id) {
        return id.toV2().getDERObject();
    }

    ESSCertID decodeID(Object o) {
        ESSCertIDv2 id = ESSCertIDv2.getInstance(o);
        AlgorithmIdentifier alg = id.getHashAlgorithm() != null ? id.getHashAlgorithm()
                : new AlgorithmIdentifier(new DERObjectIdentifier("2.16.840.1.101.3.4.2.1"));
        return new ESSCertID(alg, id.getCertHash(), id.getIssuerSerial());
    }
}
