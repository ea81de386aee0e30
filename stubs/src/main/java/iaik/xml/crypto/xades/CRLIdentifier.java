/* Stand-in for IAIK's iaik.xml.crypto.xades.CRLIdentifier (not served by any registry): xades:CRLIdentifier values. */
package iaik.xml.crypto.xades;

import java.math.BigInteger;
import java.util.Date;

public class CRLIdentifier {

    private final String uri;
    private final String issuer;
    private final Date issuerTime;
    private final BigInteger number;

    public CRLIdentifier(String uri, String issuer, Date issuerTime, BigInteger number) {
        this.uri = uri;
        this.issuer = issuer;
        this.issuerTime = issuerTime;
        this.number = number;
    }

    public String getURI() {
        return uri;
    }

    /** The issuer's distinguished name (RFC 2253). */
    public String getIssuer() {
        return issuer;
    }

    public Date getIssuerTime() {
        return issuerTime;
    }

    public BigInteger getNumber() {
        return number;
    }
}
