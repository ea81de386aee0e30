/* Stand-in for IAIK's iaik.asn1.ENUMERATED (not served by any registry): ASN.1 ENUMERATED; encoded by BouncyCastle's DEREnumerated. */
package iaik.asn1;

public class ENUMERATED extends ASN1Object {
    public static final ASN TYPE = new ASN(10, "ENUMERATED");
    private final int value;

    public ENUMERATED(int value) {
        super(TYPE);
        this.value = value;
    }

    public Integer getValue() {
        return Integer.valueOf(value);
    }
}
