/* Stand-in for IAIK's iaik.asn1.ASN (not served by any registry): the tag of an ASN.1 type, as getAsnType() returns it. */
package iaik.asn1;

public class ASN {
    public static final int UNIVERSAL = 0x00, APPLICATION = 0x40, CONTEXT_SPECIFIC = 0x80, PRIVATE = 0xC0;

    private final int tag;
    private final int tagClass;
    private final String name;

    public ASN(int tag, String name) {
        this(tag, name, UNIVERSAL);
    }

    public ASN(int tag, String name, int tagClass) {
        this.tag = tag;
        this.name = name;
        this.tagClass = tagClass;
    }

    public int getTag() {
        return tag;
    }

    public int getTagClass() {
        return tagClass;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
    }

    public int hashCode() {
        return tag ^ tagClass;
    }

    public String toString() {
        return name;
    }
}
