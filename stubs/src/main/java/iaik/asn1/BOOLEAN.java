/* Stand-in for IAIK's iaik.asn1.BOOLEAN (not served by any registry): ASN.1 BOOLEAN; encoded by BouncyCastle's DERBoolean. */
package iaik.asn1;

public class BOOLEAN extends ASN1Object {
    public static final ASN TYPE = new ASN(1, "BOOLEAN");
    private final boolean value;

    public BOOLEAN(boolean value) {
        super(TYPE);
        this.value = value;
    }

    public BOOLEAN(Boolean value) {
        this(value.booleanValue());
    }

    public Boolean getValue() {
        return Boolean.valueOf(value);
    }
}
