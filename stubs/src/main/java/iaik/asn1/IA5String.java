/* Stand-in for IAIK's iaik.asn1.IA5String (not served by any registry): ASN.1 IA5String; encoded by BouncyCastle's DER string class. */
package iaik.asn1;

public class IA5String extends ASN1String {
    public static final ASN TYPE = new ASN(22, "IA5String");

    public IA5String(String value) {
        super(TYPE, value);
    }
}
