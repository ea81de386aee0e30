/* Stand-in for IAIK's iaik.tsp.PKIFreeText (not served by any registry): the texts of a PKIStatusInfo
   (BouncyCastle 1.46 asn1.cmp.PKIFreeText). */
package iaik.tsp;

public class PKIFreeText {
    private final org.bouncycastle.asn1.cmp.PKIFreeText bc;

    PKIFreeText(org.bouncycastle.asn1.cmp.PKIFreeText bc) {
        this.bc = bc;
    }

    public int getSize() {
        return bc.size();
    }

    public String getStringAt(int i) {
        return bc.getStringAt(i).getString();
    }
}
