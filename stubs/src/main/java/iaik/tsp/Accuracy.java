/* Stand-in for IAIK's iaik.tsp.Accuracy (not served by any registry): the accuracy of a TSTInfo
   (BouncyCastle 1.46 asn1.tsp.Accuracy). */
package iaik.tsp;

import org.bouncycastle.asn1.DERInteger;

public class Accuracy {
    private final org.bouncycastle.asn1.tsp.Accuracy bc;

    Accuracy(org.bouncycastle.asn1.tsp.Accuracy bc) {
        this.bc = bc;
    }

    private static int value(DERInteger i) {
        return i == null ? 0 : i.getValue().intValue();
    }

    public int getSeconds() {
        return value(bc.getSeconds());
    }

    public int getMillis() {
        return value(bc.getMillis());
    }

    public int getMicros() {
        return value(bc.getMicros());
    }
}
