/* Stand-in for IAIK's iaik.smime.ess.SigningCertificate (not served by any registry): the ESS signingCertificate attribute
   value (RFC 2634, SHA-1 certificate hashes), encoded by BouncyCastle 1.46 asn1.ess. */
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.BCUtil;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SigningCertificate extends AttributeValue {
    protected ESSCertID[] certIDs = new ESSCertID[0];
    protected ASN1Sequence policies;

    public SigningCertificate() {
    }

    public SigningCertificate(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** ESSCertIDs for the certificates, the signer's first. */
    public SigningCertificate(Certificate[] certificates, boolean includeIssuerSerial) throws CertificateException {
        this(certificates, includeIssuerSerial, "1.3.14.3.2.26");
    }

    SigningCertificate(Certificate[] certificates, boolean includeIssuerSerial, String hashOid) throws CertificateException {
        certIDs = new ESSCertID[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            try {
                certIDs[i] = ESSCertID.of(certificates[i], new AlgorithmIdentifier(new DERObjectIdentifier(hashOid)),
                        includeIssuerSerial);
            } catch (Exception e) {
                throw new CertificateException("Cannot reference certificate: " + e.getMessage(), e);
            }
        }
    }

    public ESSCertID[] getESSCertIDs() {
        return certIDs;
    }

    /** True if the first ESSCertID identifies the certificate. */
    public boolean isSignerCertificate(java.security.cert.X509Certificate cert) {
        try {
            return certIDs.length > 0 && certIDs[0].identifies(cert);
        } catch (Exception e) {
            return false;
        }
    }

    public ObjectID getAttributeType() {
        return ObjectID.signingCertificate;
    }

    public ASN1Object toASN1Object() throws CodingException {
        ASN1EncodableVector ids = new ASN1EncodableVector();
        for (ESSCertID id : certIDs) ids.add(encode(id));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERSequence(ids));
        if (policies != null) v.add(policies);
        return BCUtil.fromBC(new DERSequence(v));
    }

    DERObject encode(ESSCertID id) {
        return id.toV1().getDERObject();
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BCUtil.toBC(obj));
            ASN1Sequence ids = ASN1Sequence.getInstance(seq.getObjectAt(0));
            certIDs = new ESSCertID[ids.size()];
            for (int i = 0; i < certIDs.length; i++) certIDs[i] = decodeID(ids.getObjectAt(i));
            policies = seq.size() > 1 ? ASN1Sequence.getInstance(seq.getObjectAt(1)) : null;
        } catch (RuntimeException e) {
            throw new CodingException("Invalid SigningCertificate: " + e.getMessage());
        }
    }

    ESSCertID decodeID(Object o) {
        org.bouncycastle.asn1.ess.ESSCertID id = org.bouncycastle.asn1.ess.ESSCertID.getInstance(o);
        return new ESSCertID(new AlgorithmIdentifier(new DERObjectIdentifier("1.3.14.3.2.26")), id.getCertHash(),
                id.getIssuerSerial());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ESSCertID id : certIDs) sb.append(id).append('\n');
        return sb.toString();
    }
}
