/* Stand-in for IAIK's iaik.asn1.SET (not served by any registry): ASN.1 SET (OF); encoded, DER-sorted, by BouncyCastle's DERSet. */
package iaik.asn1;

public class SET extends ConstructedType {
    public static final ASN TYPE = new ASN(17, "SET");

    public SET() {
        super(TYPE);
    }
}
