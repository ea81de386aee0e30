/* Stand-in for IAIK's iaik.asn1.BIT_STRING (not served by any registry): ASN.1 BIT STRING; encoded by BouncyCastle's DERBitString. */
package iaik.asn1;

public class BIT_STRING extends ASN1Object {
    public static final ASN TYPE = new ASN(3, "BIT STRING");
    private final byte[] value;
    private final int unusedBits;

    public BIT_STRING(byte[] value) {
        this(value, 0);
    }

    public BIT_STRING(byte[] value, int unusedBits) {
        super(TYPE);
        this.value = value.clone();
        this.unusedBits = unusedBits;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public int getUnusedBits() {
        return unusedBits;
    }
}
