/* Stand-in for IAIK's iaik.asn1.UNIString (not served by any registry): ASN.1 UniversalString; encoded by BouncyCastle's DER string class. */
package iaik.asn1;

public class UNIString extends ASN1String {
    public static final ASN TYPE = new ASN(28, "UniversalString");

    public UNIString(String value) {
        super(TYPE, value);
    }
}
