/* Stand-in for IAIK's iaik.asn1.CON_SPEC (not served by any registry): a context-specific [n] tag, explicit or implicit,
   around one value; encoded by BouncyCastle's DERTaggedObject. A decoded implicit primitive value is an OCTET_STRING
   of its content octets, a decoded implicit constructed one with several elements a SEQUENCE of them. */
package iaik.asn1;

public class CON_SPEC extends ConstructedType {
    private final boolean implicit;

    public CON_SPEC(int tag, ASN1Object value) {
        this(tag, value, false);
    }

    public CON_SPEC(int tag, ASN1Object value, boolean implicit) {
        super(new ASN(tag, "CONTEXT SPECIFIC [" + tag + "]", ASN.CONTEXT_SPECIFIC));
        this.implicit = implicit;
        if (value != null) {
            addComponent(value);
        }
    }

    public boolean isImplicitlyTagged() {
        return implicit;
    }

    public ASN1Object getValue() {
        return components.isEmpty() ? null : components.get(0);
    }

    public String toString() {
        return asnType + (implicit ? " IMPLICIT " : " ") + getValue();
    }
}
