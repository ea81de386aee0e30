/* Stand-in for IAIK's iaik.asn1.structures.OtherName (not served by any registry): the otherName GeneralName
   (SEQUENCE { type-id OID, [0] EXPLICIT value }), with a type-id -> class registry. A registered subclass
   needs a public no-arg constructor and overrides decodeValue/toValueASN1Object to read/write its value. */
package iaik.asn1.structures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class OtherName implements ASN1Type {
    private static final Map<ObjectID, Class<? extends OtherName>> REGISTRY =
        new ConcurrentHashMap<ObjectID, Class<? extends OtherName>>();

    protected ObjectID typeId;
    protected ASN1Object value;

    public OtherName() {
    }

    public OtherName(ObjectID typeId, ASN1Object value) {
        this.typeId = typeId;
        this.value = value;
    }

    public static void register(ObjectID typeId, Class<? extends OtherName> c) {
        REGISTRY.put(typeId, c);
    }

    /** Decodes an otherName SEQUENCE into the class registered for its type-id (or a plain OtherName). */
    public static OtherName create(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() < 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid OtherName: " + obj);
        }
        Class<? extends OtherName> c = REGISTRY.get(obj.getComponentAt(0));
        OtherName n;
        try {
            n = c == null ? new OtherName() : c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new CodingException("Cannot create " + c.getName() + ": " + e);
        }
        n.decode(obj);
        return n;
    }

    public void decode(ASN1Object obj) throws CodingException {
        typeId = (ObjectID) obj.getComponentAt(0);
        ASN1Object v = obj.getComponentAt(1);
        decodeValue(v instanceof CON_SPEC ? ((CON_SPEC) v).getValue() : v);
    }

    /** Reads the value (the content of the [0] tag). */
    protected void decodeValue(ASN1Object v) throws CodingException {
        value = v;
    }

    /** The value to put in the [0] tag. */
    protected ASN1Object toValueASN1Object() throws CodingException {
        return value;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(typeId);
        seq.addComponent(new CON_SPEC(0, toValueASN1Object()));
        return seq;
    }

    public ObjectID getTypeId() {
        return typeId;
    }

    public String toString() {
        try {
            return typeId.getNameAndID() + ": " + toValueASN1Object();
        } catch (CodingException e) {
            return typeId.getNameAndID();
        }
    }
}
