/* Stand-in for IAIK's iaik.smime.ess.ContentIdentifier (not served by any registry): the ESS contentIdentifier attribute
   value, an OCTET STRING (BouncyCastle 1.46 asn1.ess.ContentIdentifier). */
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.BCUtil;

public class ContentIdentifier extends AttributeValue {
    private byte[] value;

    public ContentIdentifier() {
    }

    public ContentIdentifier(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID getAttributeType() {
        return ObjectID.contentIdentifier;
    }

    public ASN1Object toASN1Object() throws CodingException {
        return BCUtil.fromBC(new org.bouncycastle.asn1.ess.ContentIdentifier(value).getDERObject());
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            value = org.bouncycastle.asn1.ess.ContentIdentifier.getInstance(BCUtil.toBC(obj)).getValue().getOctets();
        } catch (RuntimeException e) {
            throw new CodingException("Invalid ContentIdentifier: " + e.getMessage());
        }
    }

    public String toString() {
        return new String(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
