/* Stand-in for IAIK's iaik.cms.IssuerAndSerialNumber (not served by any registry): issuer name and serial number of a certificate,
   kept as the BouncyCastle 1.46 ASN.1 structure. */
package iaik.cms;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Name;

public class IssuerAndSerialNumber implements CertificateIdentifier {
    private final byte[] issuer;
    private final BigInteger serial;

    public IssuerAndSerialNumber(X509Certificate cert) {
        this(cert.getIssuerX500Principal().getEncoded(), cert.getSerialNumber());
    }

    IssuerAndSerialNumber(byte[] issuer, BigInteger serial) {
        this.issuer = issuer;
        this.serial = serial;
    }

    IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber bc) {
        this(BCUtil.der(bc.getName()), bc.getSerialNumber().getValue());
    }

    org.bouncycastle.asn1.cms.IssuerAndSerialNumber toBC() {
        return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(X509Name.getInstance(BCUtil.obj(issuer)), serial);
    }

    public boolean identifiesCert(X509Certificate cert) {
        return cert != null && serial.equals(cert.getSerialNumber())
                && (Arrays.equals(issuer, cert.getIssuerX500Principal().getEncoded())
                    || new X500Principal(issuer).equals(cert.getIssuerX500Principal()));
    }

    public boolean equals(Object o) {
        return o instanceof IssuerAndSerialNumber && serial.equals(((IssuerAndSerialNumber) o).serial)
                && new X500Principal(issuer).equals(new X500Principal(((IssuerAndSerialNumber) o).issuer));
    }

    public int hashCode() {
        return serial.hashCode();
    }

    public String toString() {
        return "Issuer: " + new X500Principal(issuer).getName() + ", serial number: " + serial.toString(16);
    }
}
