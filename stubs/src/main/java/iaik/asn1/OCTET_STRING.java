/* Stand-in for IAIK's iaik.asn1.OCTET_STRING (not served by any registry): ASN.1 OCTET STRING; encoded by BouncyCastle's DEROctetString. */
package iaik.asn1;

public class OCTET_STRING extends ASN1Object {
    public static final ASN TYPE = new ASN(4, "OCTET STRING");
    private final byte[] value;

    public OCTET_STRING(byte[] value) {
        super(TYPE);
        this.value = value == null ? new byte[0] : value.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }

    /** The whole content, also of a constructed (BER) octet string. */
    public byte[] getWholeValue() throws java.io.IOException {
        return value.clone();
    }
}
