/* Stand-in for IAIK's iaik.tsp.PKIStatusInfo (not served by any registry): status, texts and failure info of a time-stamp
   response (BouncyCastle 1.46 asn1.cmp.PKIStatusInfo). */
package iaik.tsp;

public class PKIStatusInfo {
    private final org.bouncycastle.asn1.cmp.PKIStatusInfo bc;

    PKIStatusInfo(org.bouncycastle.asn1.cmp.PKIStatusInfo bc) {
        this.bc = bc;
    }

    public PKIStatus getPKIStatus() {
        return new PKIStatus(bc.getStatus().intValue());
    }

    public PKIFreeText getPKIFreeText() {
        return bc.getStatusString() == null ? null : new PKIFreeText(bc.getStatusString());
    }

    public PKIFailureInfo getPKIFailureInfo() {
        return bc.getFailInfo() == null ? null : new PKIFailureInfo(bc.getFailInfo());
    }

    public String toString() {
        return "status " + bc.getStatus() + (bc.getFailInfo() == null ? "" : ", failure " + getPKIFailureInfo());
    }
}
