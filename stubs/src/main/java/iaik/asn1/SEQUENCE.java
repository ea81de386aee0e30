/* Stand-in for IAIK's iaik.asn1.SEQUENCE (not served by any registry): ASN.1 SEQUENCE; encoded by BouncyCastle's DERSequence. */
package iaik.asn1;

public class SEQUENCE extends ConstructedType {
    public static final ASN TYPE = new ASN(16, "SEQUENCE");

    public SEQUENCE() {
        super(TYPE);
    }
}
