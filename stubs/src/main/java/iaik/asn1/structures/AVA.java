/* Stand-in for IAIK's iaik.asn1.structures.AVA (not served by any registry): AttributeTypeAndValue of a Name,
   printed in RFC 2253 form. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class AVA implements ASN1Type {
    private ObjectID type;
    private ASN1Object value;

    public AVA() {
    }

    public AVA(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public AVA(ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid AttributeTypeAndValue: " + obj);
        }
        type = (ObjectID) obj.getComponentAt(0);
        value = obj.getComponentAt(1);
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        seq.addComponent(value);
        return seq;
    }

    public ObjectID getType() {
        return type;
    }

    /** The value: a String for string types, the components (ASN1Object[]) for constructed values, else the ASN1Object. */
    public Object getValue() {
        if (value instanceof ASN1String) {
            return ((ASN1String) value).getValue();
        }
        if (value.isConstructed()) {
            return value.getValue();
        }
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof AVA && type.equals(((AVA) o).type) && value.equals(((AVA) o).value);
    }

    public int hashCode() {
        return type.hashCode();
    }

    /** RFC 2253 form: KEYWORD=escaped value (non-string values as #hex of their DER encoding). */
    public String toString() {
        String key = Name.keyword(type);
        if (value instanceof ASN1String) {
            return key + "=" + escape(((ASN1String) value).getValue());
        }
        StringBuilder sb = new StringBuilder(key).append("=#");
        for (byte b : DerCoder.encode(value)) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    static String escape(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (",+\"\\<>;=".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' ')) || (i == v.length() - 1 && c == ' ')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
