/* Stand-in for IAIK's iaik.x509.attr.IssuerSerial (not served by any registry): issuer GeneralNames
   plus serial number, read with BouncyCastle 1.46. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralNames;

import java.math.BigInteger;

public class IssuerSerial {

    private final org.bouncycastle.asn1.x509.IssuerSerial value;
    private final GeneralNames issuer;

    public IssuerSerial(ASN1Object obj) throws CodingException {
        try {
            value = org.bouncycastle.asn1.x509.IssuerSerial.getInstance(BC.toBC(obj));
            issuer = new GeneralNames(BC.fromBC(value.getIssuer()));
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException("Invalid IssuerSerial: " + e);
        }
    }

    public GeneralNames getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return value.getSerial().getValue();
    }

    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    @Override
    public String toString() {
        return "issuer: " + issuer + ", serialNumber: " + getSerialNumber().toString(16);
    }
}
