/* Stand-in for IAIK's iaik.asn1.T61String (not served by any registry): ASN.1 T61String; encoded by BouncyCastle's DER string class. */
package iaik.asn1;

public class T61String extends ASN1String {
    public static final ASN TYPE = new ASN(20, "T61String");

    public T61String(String value) {
        super(TYPE, value);
    }
}
