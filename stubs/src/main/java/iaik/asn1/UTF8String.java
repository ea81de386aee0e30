/* Stand-in for IAIK's iaik.asn1.UTF8String (not served by any registry): ASN.1 UTF8String; encoded by BouncyCastle's DER string class. */
package iaik.asn1;

public class UTF8String extends ASN1String {
    public static final ASN TYPE = new ASN(12, "UTF8String");

    public UTF8String(String value) {
        super(TYPE, value);
    }
}
