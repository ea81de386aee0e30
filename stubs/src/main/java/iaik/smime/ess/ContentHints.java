/* Stand-in for IAIK's iaik.smime.ess.ContentHints (not served by any registry): the ESS contentHints attribute value
   (BouncyCastle 1.46 asn1.ess.ContentHints). */
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.BCUtil;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;

public class ContentHints extends AttributeValue {
    private ObjectID contentType;
    private String contentDescription;

    public ContentHints() {
    }

    public ContentHints(ObjectID contentType) {
        this.contentType = contentType;
    }

    public ContentHints(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public ObjectID getAttributeType() {
        return ObjectID.contentHint;
    }

    public ASN1Object toASN1Object() throws CodingException {
        DERObjectIdentifier type = new DERObjectIdentifier(contentType.getID());
        return BCUtil.fromBC(contentDescription == null ? new org.bouncycastle.asn1.ess.ContentHints(type)
                : new org.bouncycastle.asn1.ess.ContentHints(type, new DERUTF8String(contentDescription)));
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.ess.ContentHints h = org.bouncycastle.asn1.ess.ContentHints.getInstance(BCUtil.toBC(obj));
            contentType = new ObjectID(h.getContentType().getId());
            contentDescription = h.getContentDescription() == null ? null : h.getContentDescription().getString();
        } catch (RuntimeException e) {
            throw new CodingException("Invalid ContentHints: " + e.getMessage());
        }
    }

    public String toString() {
        return (contentDescription == null ? "" : contentDescription + " ") + "(" + contentType.getID() + ")";
    }
}
