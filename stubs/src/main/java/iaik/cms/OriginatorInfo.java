/* Stand-in for IAIK's iaik.cms.OriginatorInfo (not served by any registry): the originator certificates of an
   EnvelopedData (BouncyCastle 1.46 asn1.cms.OriginatorInfo). */
package iaik.cms;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSet;

public class OriginatorInfo {
    private X509Certificate[] certificates = new X509Certificate[0];

    public OriginatorInfo() {
    }

    OriginatorInfo(org.bouncycastle.asn1.cms.OriginatorInfo bc) throws CertificateException {
        ASN1Set set = bc.getCertificates();
        java.util.List<X509Certificate> list = new java.util.ArrayList<X509Certificate>();
        for (int i = 0; set != null && i < set.size(); i++) {
            if (!(set.getObjectAt(i) instanceof ASN1TaggedObject)) list.add(new X509Certificate(BCUtil.der(set.getObjectAt(i))));
        }
        certificates = list.toArray(new X509Certificate[list.size()]);
    }

    org.bouncycastle.asn1.cms.OriginatorInfo toBC() throws CertificateEncodingException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (X509Certificate c : certificates) v.add(BCUtil.obj(c.getEncoded()));
        // No CRLs are ever encoded, because this stub keeps only certificates, and the tagged
        // entries skipped while parsing are lost. IAIK's OriginatorInfo carries CRLs as well.
        return new org.bouncycastle.asn1.cms.OriginatorInfo(certificates.length == 0 ? null : new BERSet(v), null);
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates == null ? new X509Certificate[0] : certificates.clone();
    }

    public Certificate[] getCertificates() {
        return certificates.clone();
    }

    public boolean containsCertificates() {
        return certificates.length > 0;
    }
}
