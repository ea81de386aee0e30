/* Part of the iaik.asn1 stand-in: the rarer ASN.1 string types (VisibleString, NumericString, GeneralString, ...) read from BouncyCastle. */
package iaik.asn1;

class OtherString extends ASN1String {
    OtherString(int tag, String value) {
        super(new ASN(tag, "STRING(" + tag + ")"), value);
    }
}
