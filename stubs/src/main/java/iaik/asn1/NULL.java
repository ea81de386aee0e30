/* Stand-in for IAIK's iaik.asn1.NULL (not served by any registry): ASN.1 NULL; encoded by BouncyCastle's DERNull. */
package iaik.asn1;

public class NULL extends ASN1Object {
    public static final ASN TYPE = new ASN(5, "NULL");

    public NULL() {
        super(TYPE);
    }

    public Object getValue() {
        return null;
    }

    public String toString() {
        return "NULL";
    }
}
