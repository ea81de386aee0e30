/* Stand-in for IAIK's iaik.smime.ess.ESSCertID (not served by any registry): an ESSCertID (SHA-1) or ESSCertIDv2 of the
   signingCertificate(V2) attribute (BouncyCastle 1.46 asn1.ess). */
package iaik.smime.ess;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.BCUtil;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;

public class ESSCertID {
    private final AlgorithmIdentifier hashAlgorithm;
    private final byte[] certHash;
    private final IssuerSerial issuerSerial;

    ESSCertID(AlgorithmIdentifier hashAlgorithm, byte[] certHash, IssuerSerial issuerSerial) {
        this.hashAlgorithm = hashAlgorithm;
        this.certHash = certHash;
        this.issuerSerial = issuerSerial;
    }

    static ESSCertID of(Certificate cert, AlgorithmIdentifier hashAlgorithm, boolean includeIssuerSerial) throws Exception {
        byte[] hash = MessageDigest.getInstance(BCUtil.digestName(hashAlgorithm.getObjectId().getId())).digest(cert.getEncoded());
        IssuerSerial is = null;
        if (includeIssuerSerial) {
            java.security.cert.X509Certificate x = (java.security.cert.X509Certificate) cert;
            X509Name issuer = X509Name.getInstance(new org.bouncycastle.asn1.ASN1InputStream(
                    x.getIssuerX500Principal().getEncoded()).readObject());
            is = new IssuerSerial(new GeneralNames(new GeneralName(issuer)), new DERInteger(x.getSerialNumber()));
        }
        return new ESSCertID(hashAlgorithm, hash, is);
    }

    DEREncodable toV1() {
        return issuerSerial == null ? new org.bouncycastle.asn1.ess.ESSCertID(certHash)
                : new org.bouncycastle.asn1.ess.ESSCertID(certHash, issuerSerial);
    }

    DEREncodable toV2() {
        return new org.bouncycastle.asn1.ess.ESSCertIDv2(hashAlgorithm, certHash, issuerSerial);
    }

    public byte[] getCertHash() {
        return certHash;
    }

    public AlgorithmID getHashAlgorithm() {
        return BCUtil.alg(hashAlgorithm);
    }

    public ESSIssuerSerial getIssuerSerial() {
        return issuerSerial == null ? null : new ESSIssuerSerial(issuerSerial);
    }

    /** True if the hash (and issuer/serial, when present) match the certificate. */
    boolean identifies(java.security.cert.X509Certificate cert) throws Exception {
        byte[] hash = MessageDigest.getInstance(BCUtil.digestName(hashAlgorithm.getObjectId().getId())).digest(cert.getEncoded());
        if (!Arrays.equals(hash, certHash)) return false;
        if (issuerSerial == null) return true;
        if (!issuerSerial.getSerial().getValue().equals(cert.getSerialNumber())) return false;
        for (GeneralName gn : issuerSerial.getIssuer().getNames()) {
            if (gn.getTagNo() == GeneralName.directoryName && new X500Principal(gn.getName().getDERObject().getEncoded("DER")).equals(cert.getIssuerX500Principal())) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "ESSCertID: hash " + new java.math.BigInteger(1, certHash).toString(16)
                + (issuerSerial == null ? "" : ", " + getIssuerSerial());
    }
}
