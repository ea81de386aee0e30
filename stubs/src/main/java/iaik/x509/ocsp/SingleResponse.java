/* Stand-in for IAIK's iaik.x509.ocsp.SingleResponse (not served by any registry): the status of one
   certificate in a BasicOCSPResponse, read from BouncyCastle 1.46's asn1.ocsp.SingleResponse. */
package iaik.x509.ocsp;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;

public class SingleResponse {

    private final org.bouncycastle.asn1.ocsp.SingleResponse value;
    private final CertStatus certStatus;
    private final Date thisUpdate;
    private final Date nextUpdate;

    SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse value) throws ParseException {
        this.value = value;
        org.bouncycastle.asn1.ocsp.CertStatus s = value.getCertStatus();
        RevokedInfo revoked = null;
        if (s.getTagNo() == CertStatus.REVOKED) {
            org.bouncycastle.asn1.ocsp.RevokedInfo r = org.bouncycastle.asn1.ocsp.RevokedInfo.getInstance(s.getStatus());
            revoked = new RevokedInfo(r.getRevocationTime().getDate(),
                    r.getRevocationReason() == null ? -1 : r.getRevocationReason().getValue().intValue());
        }
        certStatus = new CertStatus(s.getTagNo(), revoked);
        thisUpdate = value.getThisUpdate().getDate();
        DERGeneralizedTime next = value.getNextUpdate();
        nextUpdate = next == null ? null : next.getDate();
    }

    public CertID getCertID() {
        return new CertID(value.getCertID());
    }

    public CertStatus getCertStatus() {
        return certStatus;
    }

    public Date getThisUpdate() {
        return thisUpdate;
    }

    /** nextUpdate, null when the responder gives none. */
    public Date getNextUpdate() {
        return nextUpdate;
    }

    org.bouncycastle.asn1.ocsp.CertID certIdBC() {
        return value.getCertID();
    }

    @Override
    public String toString() {
        return getCertID() + ": " + certStatus + ", thisUpdate " + thisUpdate
                + (nextUpdate == null ? "" : ", nextUpdate " + nextUpdate);
    }
}
