/* Stand-in for IAIK's iaik.asn1.ASN1Object (not served by any registry): the base of the ASN.1 value tree;
   DER encoding and decoding hand on to BouncyCastle 1.46 (see BC and DerCoder). */
package iaik.asn1;

import java.util.Arrays;

public abstract class ASN1Object {
    protected ASN asnType;

    protected ASN1Object(ASN asnType) {
        this.asnType = asnType;
    }

    public ASN getAsnType() {
        return asnType;
    }

    public abstract Object getValue();

    public boolean isConstructed() {
        return false;
    }

    public int countComponents() {
        return 0;
    }

    public ASN1Object getComponentAt(int index) throws CodingException {
        throw new CodingException(asnType + " has no components");
    }

    public void addComponent(ASN1Object component) {
        throw new UnsupportedOperationException(asnType + " is not a constructed type");
    }

    public byte[] toByteArray() {
        return DerCoder.encode(this);
    }

    public boolean equals(Object o) {
        return o instanceof ASN1Object && Arrays.equals(toByteArray(), ((ASN1Object) o).toByteArray());
    }

    public int hashCode() {
        return Arrays.hashCode(toByteArray());
    }

    public String toString() {
        Object v = getValue();
        return asnType + ": " + (v instanceof byte[] ? BC.hex((byte[]) v) : String.valueOf(v));
    }
}
