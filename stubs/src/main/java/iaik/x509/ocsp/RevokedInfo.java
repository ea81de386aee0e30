/* Stand-in for IAIK's iaik.x509.ocsp.RevokedInfo (not served by any registry): revocation time and
   reason of a revoked certificate in an OCSP response. */
package iaik.x509.ocsp;

import java.util.Date;

public class RevokedInfo {

    private final Date revocationTime;
    private final int revocationReason;

    RevokedInfo(Date revocationTime, int revocationReason) {
        this.revocationTime = revocationTime;
        this.revocationReason = revocationReason;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    @Override
    public String toString() {
        return "revoked at " + revocationTime + (revocationReason < 0 ? "" : ", reason " + revocationReason);
    }
}
