/* Stand-in for IAIK's iaik.x509.ocsp.CertStatus (not served by any registry): good (0), revoked (1) or
   unknown (2). */
package iaik.x509.ocsp;

public class CertStatus {

    static final int GOOD = 0;
    static final int REVOKED = 1;

    private final int status;
    private final RevokedInfo revokedInfo;

    CertStatus(int status, RevokedInfo revokedInfo) {
        this.status = status;
        this.revokedInfo = revokedInfo;
    }

    public int getCertStatus() {
        return status;
    }

    /** The revocation details, null unless the status is revoked. */
    public RevokedInfo getRevokedInfo() {
        return revokedInfo;
    }

    @Override
    public String toString() {
        return status == GOOD ? "good" : status == REVOKED ? revokedInfo.toString() : "unknown";
    }
}
