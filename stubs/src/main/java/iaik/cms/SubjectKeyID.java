/* Stand-in for IAIK's iaik.cms.SubjectKeyID (not served by any registry): a certificate named by its subject key identifier. */
package iaik.cms;

import iaik.x509.X509Certificate;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;

public class SubjectKeyID implements CertificateIdentifier {
    private final byte[] keyId;

    SubjectKeyID(byte[] keyId) {
        this.keyId = keyId;
    }

    public byte[] getKeyIdentifier() {
        return keyId;
    }

    public boolean identifiesCert(X509Certificate cert) {
        byte[] ext = cert == null ? null : cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
        if (ext == null) return false;
        ASN1OctetString os = ASN1OctetString.getInstance(BCUtil.obj(ext));
        return Arrays.equals(keyId, SubjectKeyIdentifier.getInstance(BCUtil.obj(os.getOctets())).getKeyIdentifier());
    }

    public boolean equals(Object o) {
        return o instanceof SubjectKeyID && Arrays.equals(keyId, ((SubjectKeyID) o).keyId);
    }

    public int hashCode() {
        return Arrays.hashCode(keyId);
    }

    public String toString() {
        return "SubjectKeyID: " + new java.math.BigInteger(1, keyId).toString(16);
    }
}
