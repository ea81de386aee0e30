/* Stubs-only bridge of the iaik.asn1 stand-in (IAIK has no such class): converts the ASN1Object tree to and from
   BouncyCastle 1.46 DERObjects, which do the real DER encoding and decoding. Other stand-in families use it too. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.bouncycastle.asn1.*;

public final class BC {
    private BC() {
    }

    /** The BouncyCastle form of an ASN1Object (DER classes; SETs are DER-sorted). */
    public static DERObject toBC(ASN1Object o) {
        if (o == null) {
            throw new NullPointerException("ASN1Object");
        }
        if (o instanceof Unknown) {
            return ((Unknown) o).bc;
        }
        if (o instanceof CON_SPEC) {
            CON_SPEC c = (CON_SPEC) o;
            ASN1Object v = c.getValue();
            // With no value, BouncyCastle's DERTaggedObject(tag) encodes an empty explicit tag, so
            // the implicit flag of an empty CON_SPEC is not carried over.
            return v == null ? new DERTaggedObject(c.getAsnType().getTag())
                : new DERTaggedObject(!c.isImplicitlyTagged(), c.getAsnType().getTag(), toBC(v));
        }
        if (o instanceof ConstructedType) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (ASN1Object c : ((ConstructedType) o).components) {
                v.add(toBC(c));
            }
            return o instanceof SET ? new DERSet(v) : new DERSequence(v);
        }
        if (o instanceof INTEGER) {
            return new DERInteger(((INTEGER) o).getValue());
        }
        if (o instanceof BOOLEAN) {
            return new DERBoolean(((BOOLEAN) o).getValue().booleanValue());
        }
        if (o instanceof ENUMERATED) {
            return new DEREnumerated(((ENUMERATED) o).getValue().intValue());
        }
        if (o instanceof NULL) {
            return DERNull.INSTANCE;
        }
        if (o instanceof OCTET_STRING) {
            return new DEROctetString(((OCTET_STRING) o).getValue());
        }
        if (o instanceof BIT_STRING) {
            return new DERBitString(((BIT_STRING) o).getValue(), ((BIT_STRING) o).getUnusedBits());
        }
        if (o instanceof ObjectID) {
            return new DERObjectIdentifier(((ObjectID) o).getID());
        }
        if (o instanceof GeneralizedTime) {
            return new DERGeneralizedTime(((GeneralizedTime) o).getValue());
        }
        if (o instanceof UTCTime) {
            return new DERUTCTime(((UTCTime) o).getValue());
        }
        if (o instanceof ASN1String) {
            String s = ((ASN1String) o).getValue();
            int tag = o.getAsnType().getTag();
            switch (tag) {
            case 12: return new DERUTF8String(s);
            case 19: return new DERPrintableString(s);
            case 20: return new DERT61String(s);
            case 22: return new DERIA5String(s);
            case 26: return new DERVisibleString(s);
            case 18: return new DERNumericString(s);
            case 27: return new DERGeneralString(s);
            case 30: return new DERBMPString(s);
            case 28:
                try {
                    return new DERUniversalString(s.getBytes("UTF-32BE"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            default:
                // Any other string tag becomes a DERUnknownTag holding the platform-default bytes
                // of the text.
                return new DERUnknownTag(tag, s.getBytes());
            }
        }
        throw new IllegalArgumentException("Cannot convert " + o.getClass().getName());
    }

    /** The ASN1Object form of a BouncyCastle object (DERObject or any DEREncodable structure). */
    public static ASN1Object fromBC(DEREncodable e) {
        DERObject o = e instanceof DERObject ? (DERObject) e : e.getDERObject();
        if (o instanceof ASN1Sequence || o instanceof ASN1Set) {
            ConstructedType c = o instanceof ASN1Set ? new SET() : new SEQUENCE();
            Enumeration<?> en = o instanceof ASN1Set ? ((ASN1Set) o).getObjects() : ((ASN1Sequence) o).getObjects();
            while (en.hasMoreElements()) {
                c.addComponent(fromBC((DEREncodable) en.nextElement()));
            }
            return c;
        }
        if (o instanceof ASN1TaggedObject) {
            ASN1TaggedObject t = (ASN1TaggedObject) o;
            // isExplicit is negated because CON_SPEC stores the implicit flag; an empty tagged
            // object gives a CON_SPEC with no component.
            return new CON_SPEC(t.getTagNo(), t.isEmpty() ? null : fromBC(t.getObject()), !t.isExplicit());
        }
        if (o instanceof DERInteger) {
            return new INTEGER(((DERInteger) o).getValue());
        }
        if (o instanceof DERBoolean) {
            return new BOOLEAN(((DERBoolean) o).isTrue());
        }
        if (o instanceof DEREnumerated) {
            return new ENUMERATED(((DEREnumerated) o).getValue().intValue());
        }
        if (o instanceof ASN1Null) {
            return new NULL();
        }
        if (o instanceof ASN1OctetString) {
            return new OCTET_STRING(((ASN1OctetString) o).getOctets());
        }
        if (o instanceof DERBitString) {
            return new BIT_STRING(((DERBitString) o).getBytes(), ((DERBitString) o).getPadBits());
        }
        if (o instanceof DERObjectIdentifier) {
            return ObjectID.forId(((DERObjectIdentifier) o).getId());
        }
        if (o instanceof DERGeneralizedTime) {
            return new GeneralizedTime(rawTime(o));
        }
        if (o instanceof DERUTCTime) {
            return new UTCTime(rawTime(o));
        }
        if (o instanceof DERUTF8String) {
            return new UTF8String(((DERString) o).getString());
        }
        if (o instanceof DERPrintableString) {
            return new PrintableString(((DERString) o).getString());
        }
        if (o instanceof DERIA5String) {
            return new IA5String(((DERString) o).getString());
        }
        if (o instanceof DERT61String) {
            return new T61String(((DERString) o).getString());
        }
        if (o instanceof DERBMPString) {
            return new BMPString(((DERString) o).getString());
        }
        if (o instanceof DERUniversalString) {
            try {
                return new UNIString(new String(((DERUniversalString) o).getOctets(), "UTF-32BE"));
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (o instanceof DERVisibleString) {
            return new OtherString(26, ((DERString) o).getString());
        }
        if (o instanceof DERNumericString) {
            return new OtherString(18, ((DERString) o).getString());
        }
        if (o instanceof DERGeneralString) {
            return new OtherString(27, ((DERString) o).getString());
        }
        // Unrecognised BouncyCastle objects are wrapped whole, and toBC hands the same object
        // back.
        return new Unknown(o);
    }

    /** DER encoding of a BouncyCastle object. */
    public static byte[] der(DEREncodable e) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            new DEROutputStream(bout).writeObject(e);
            return bout.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException("DER encoding failed", ex);
        }
    }

    /** The time string exactly as encoded (UTCTime / GeneralizedTime content octets). */
    static String rawTime(DERObject t) {
        byte[] enc = der(t);
        // Skips the tag byte and a one-byte length: for the UTCTime 991231235959Z the length byte
        // is 13 and the 13 content characters follow.
        return new String(enc, 2, enc[1] & 0x7f);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return sb.toString();
    }
}
