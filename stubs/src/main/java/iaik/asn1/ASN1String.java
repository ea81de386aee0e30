/* Stand-in for IAIK's iaik.asn1.ASN1String (not served by any registry): base of the ASN.1 character string types. */
package iaik.asn1;

public abstract class ASN1String extends ASN1Object {
    protected final String value;

    protected ASN1String(ASN type, String value) {
        super(type);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return value;
    }
}
