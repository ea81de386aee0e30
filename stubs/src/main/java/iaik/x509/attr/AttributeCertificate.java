/* Stand-in for IAIK's iaik.x509.attr.AttributeCertificate (not served by any registry): an RFC 3281
   attribute certificate parsed with BouncyCastle 1.46. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;

import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;

public class AttributeCertificate {

    private final org.bouncycastle.asn1.x509.AttributeCertificate value;

    public AttributeCertificate(byte[] encoded) throws CertificateException {
        try {
            value = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(
                    org.bouncycastle.asn1.ASN1Object.fromByteArray(encoded));
            value.getAcinfo().getAttrCertValidityPeriod().getNotAfterTime().getDate();
        } catch (Exception e) {
            throw new CertificateException("Invalid attribute certificate: " + e, e);
        }
    }

    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    @Override
    public String toString() {
        AttributeCertificateInfo info = value.getAcinfo();
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("Serial number: ").append(info.getSerialNumber().getValue().toString(16)).append('\n');
            sb.append("Holder: ").append(info.getHolder().getEntityName() != null ? info.getHolder().getEntityName()
                    : info.getHolder().getBaseCertificateID().getIssuer()).append('\n');
            sb.append("Issuer: ").append(info.getIssuer().getIssuer()).append('\n');
            sb.append("Valid not before: ").append(info.getAttrCertValidityPeriod().getNotBeforeTime().getDate())
                    .append('\n');
            sb.append("Valid not after: ").append(info.getAttrCertValidityPeriod().getNotAfterTime().getDate())
                    .append('\n');
        } catch (Exception e) {
            sb.append(e).append('\n');
        }
        ASN1Sequence attrs = info.getAttributes();
        for (int i = 0; i < attrs.size(); i++) {
            sb.append("Attribute: ").append(org.bouncycastle.asn1.x509.Attribute.getInstance(attrs.getObjectAt(i))
                    .getAttrType().getId()).append('\n');
        }
        return sb.toString();
    }
}
