/* Stand-in for IAIK's iaik.asn1.structures.Attribute (not served by any registry): Attribute ::= SEQUENCE { type OID,
   values SET OF ANY }; typed values come from the AttributeValue registry. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

public class Attribute implements ASN1Type {
    private ObjectID type;
    private ASN1Object[] values;
    private AttributeValue[] attributeValues;

    public Attribute() {
    }

    public Attribute(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values.clone();
    }

    public Attribute(AttributeValue value) throws CodingException {
        this(new AttributeValue[] { value });
    }

    public Attribute(AttributeValue[] values) throws CodingException {
        this.type = values[0].getAttributeType();
        this.attributeValues = values.clone();
        values();
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid Attribute: " + obj);
        }
        type = (ObjectID) obj.getComponentAt(0);
        ASN1Object set = obj.getComponentAt(1);
        values = new ASN1Object[set.countComponents()];
        for (int i = 0; i < values.length; i++) {
            values[i] = set.getComponentAt(i);
        }
        attributeValues = null;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        SET set = new SET();
        for (ASN1Object v : values()) {
            set.addComponent(v);
        }
        seq.addComponent(set);
        return seq;
    }

    private ASN1Object[] values() throws CodingException {
        if (values == null) {
            ASN1Object[] v = new ASN1Object[attributeValues.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = attributeValues[i].toASN1Object();
            }
            values = v;
        }
        return values;
    }

    public ObjectID getType() {
        return type;
    }

    public ASN1Object[] getValue() {
        try {
            return values().clone();
        } catch (CodingException e) {
            throw new IllegalStateException("Cannot encode attribute " + type + ": " + e.getMessage(), e);
        }
    }

    /** The first value, as the class registered for the type (or a generic value). */
    public AttributeValue getAttributeValue() throws CodingException {
        AttributeValue[] v = getAttributeValues();
        return v.length == 0 ? null : v[0];
    }

    public AttributeValue[] getAttributeValues() throws CodingException {
        if (attributeValues == null) {
            AttributeValue[] v = new AttributeValue[values.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = AttributeValue.create(type, values[i]);
            }
            attributeValues = v;
        }
        return attributeValues.clone();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type)).append(": ");
        try {
            ASN1Object[] v = values();
            for (int i = 0; i < v.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(attributeValues != null ? attributeValues[i] : v[i]);
            }
        } catch (CodingException e) {
            sb.append(e.getMessage());
        }
        return sb.toString();
    }
}
