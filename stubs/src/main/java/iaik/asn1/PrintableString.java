/* Stand-in for IAIK's iaik.asn1.PrintableString (not served by any registry): ASN.1 PrintableString; encoded by BouncyCastle's DER string class. */
package iaik.asn1;

public class PrintableString extends ASN1String {
    public static final ASN TYPE = new ASN(19, "PrintableString");

    public PrintableString(String value) {
        super(TYPE, value);
    }
}
