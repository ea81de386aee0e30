/* Stand-in for IAIK's iaik.asn1.structures.AttributeValue (not served by any registry): the typed value of an
   Attribute, with an OID -> class registry that the CMS stand-ins fill (see Attribute.getAttributeValue()). */
package iaik.asn1.structures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class AttributeValue implements ASN1Type {
    private static final Map<ObjectID, Class<? extends AttributeValue>> REGISTRY =
        new ConcurrentHashMap<ObjectID, Class<? extends AttributeValue>>();

    static {
        String[] known = { "iaik.cms.attributes.CMSContentType", "iaik.cms.attributes.SigningTime",
            "iaik.cms.attributes.CounterSignature", "iaik.smime.ess.SigningCertificate",
            "iaik.smime.ess.SigningCertificateV2", "iaik.smime.ess.ContentHints", "iaik.smime.ess.ContentIdentifier",
            "iaik.smime.attributes.SignatureTimeStampToken", "iaik.cms.attributes.MessageDigest" };
        for (String name : known) {
            try {
                Class<? extends AttributeValue> c = Class.forName(name).asSubclass(AttributeValue.class);
                register(c.getDeclaredConstructor().newInstance().getAttributeType(), c);
            } catch (Throwable ignored) {
                // class not (yet) written or not loadable: its values stay generic
            }
        }
    }

    public abstract ObjectID getAttributeType();

    public abstract ASN1Object toASN1Object() throws CodingException;

    public abstract void decode(ASN1Object obj) throws CodingException;

    public static void register(ObjectID type, Class<? extends AttributeValue> c) {
        REGISTRY.put(type, c);
    }

    /** The registered class for type decoded from value, else a generic value keeping the ASN1Object. */
    static AttributeValue create(ObjectID type, ASN1Object value) throws CodingException {
        Class<? extends AttributeValue> c = REGISTRY.get(type);
        if (c == null) {
            return new GenericAttributeValue(type, value);
        }
        AttributeValue v;
        try {
            v = c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new CodingException("Cannot create " + c.getName() + ": " + e);
        }
        v.decode(value);
        return v;
    }

    public String toString() {
        try {
            return String.valueOf(toASN1Object());
        } catch (CodingException e) {
            return getAttributeType() + ": " + e.getMessage();
        }
    }
}

/** An attribute value of an unregistered type: keeps the raw ASN1Object. */
class GenericAttributeValue extends AttributeValue {
    private final ObjectID type;
    private ASN1Object value;

    GenericAttributeValue(ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    public ObjectID getAttributeType() {
        return type;
    }

    public ASN1Object toASN1Object() {
        return value;
    }

    public void decode(ASN1Object obj) {
        value = obj;
    }
}
