/* Stand-in for IAIK's iaik.smime.ess.ESSIssuerSerial (not served by any registry): the IssuerSerial of an ESS certificate ID
   (BouncyCastle 1.46 asn1.x509.IssuerSerial). */
package iaik.smime.ess;

import iaik.asn1.structures.GeneralNames;
import iaik.cms.BCUtil;

import java.math.BigInteger;

import org.bouncycastle.asn1.x509.IssuerSerial;

public class ESSIssuerSerial {
    private final IssuerSerial bc;

    ESSIssuerSerial(IssuerSerial bc) {
        this.bc = bc;
    }

    public GeneralNames getIssuer() {
        try {
            return new GeneralNames(BCUtil.fromBC(bc.getIssuer()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid issuer: " + e.getMessage(), e);
        }
    }

    public BigInteger getSerialNumber() {
        return bc.getSerial().getValue();
    }

    public String toString() {
        return bc.getIssuer() + ", serial " + getSerialNumber().toString(16);
    }
}
