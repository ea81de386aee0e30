/* Stand-in for IAIK's iaik.tsp.TSTInfo (not served by any registry): the content of a time-stamp token
   (BouncyCastle 1.46 asn1.tsp.TSTInfo). */
package iaik.tsp;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.cms.BCUtil;

import java.math.BigInteger;
import java.util.Date;

public class TSTInfo {
    private final org.bouncycastle.asn1.tsp.TSTInfo bc;

    TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo bc) {
        this.bc = bc;
    }

    public int getVersion() {
        return org.bouncycastle.asn1.DERInteger.getInstance(
                org.bouncycastle.asn1.ASN1Sequence.getInstance(bc.getDERObject()).getObjectAt(0)).getValue().intValue();
    }

    public ObjectID getTSAPolicyID() {
        return new ObjectID(bc.getPolicy().getId());
    }

    public MessageImprint getMessageImprint() {
        return new MessageImprint(bc.getMessageImprint());
    }

    public BigInteger getSerialNumber() {
        return bc.getSerialNumber().getValue();
    }

    public Date getGenTime() {
        try {
            return bc.getGenTime().getDate();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Invalid genTime: " + e.getMessage(), e);
        }
    }

    public Accuracy getAccuracy() {
        return bc.getAccuracy() == null ? null : new Accuracy(bc.getAccuracy());
    }

    public boolean getOrdering() {
        return bc.getOrdering() != null && bc.getOrdering().isTrue();
    }

    public BigInteger getNonce() {
        return bc.getNonce() == null ? null : bc.getNonce().getValue();
    }

    public GeneralName getTsa() {
        try {
            return bc.getTsa() == null ? null : new GeneralName(BCUtil.fromBC(bc.getTsa()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid TSA name: " + e.getMessage(), e);
        }
    }
}
