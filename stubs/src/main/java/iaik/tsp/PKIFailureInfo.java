/* Stand-in for IAIK's iaik.tsp.PKIFailureInfo (not served by any registry): the failure bits of a PKIStatusInfo, as a
   string of '0'/'1' from bit 0 up to the last bit set (badAlg = "1", badRequest = "001", ...). */
package iaik.tsp;

import org.bouncycastle.asn1.DERBitString;

public class PKIFailureInfo {
    private final String bits;

    PKIFailureInfo(DERBitString bc) {
        byte[] b = bc.getBytes();
        StringBuilder sb = new StringBuilder();
        int last = -1;
        for (int i = 0; i < b.length * 8; i++) {
            boolean set = (b[i / 8] & (0x80 >> (i % 8))) != 0;
            sb.append(set ? '1' : '0');
            if (set) last = i;
        }
        bits = sb.substring(0, last + 1);
    }

    public String getFailureInfo() {
        return bits;
    }

    public String toString() {
        return bits;
    }
}
