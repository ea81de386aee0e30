/* Stand-in for IAIK's iaik.asn1.BMPString (not served by any registry): ASN.1 BMPString; encoded by BouncyCastle's DER string class. */
package iaik.asn1;

public class BMPString extends ASN1String {
    public static final ASN TYPE = new ASN(30, "BMPString");

    public BMPString(String value) {
        super(TYPE, value);
    }
}
