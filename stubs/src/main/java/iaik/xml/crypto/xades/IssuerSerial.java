/* Stand-in for IAIK's iaik.xml.crypto.xades.IssuerSerial (not served by any registry): xades:IssuerSerial of a CertID. */
package iaik.xml.crypto.xades;

import java.math.BigInteger;

public class IssuerSerial {

    private final String issuerName;
    private final BigInteger serialNumber;

    public IssuerSerial(String issuerName, BigInteger serialNumber) {
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
    }

    /** The issuer's distinguished name (RFC 2253), as in ds:X509IssuerName. */
    public String getIssuerName() {
        return issuerName;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }
}
