/* Stand-in for IAIK's iaik.cms.attributes.CMSContentType (not served by any registry): the contentType attribute value. */
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class CMSContentType extends AttributeValue {
    private ObjectID contentType;

    public CMSContentType() {
    }

    public CMSContentType(ObjectID contentType) {
        this.contentType = contentType;
    }

    public ObjectID getAttributeType() {
        return ObjectID.contentType;
    }

    public ASN1Object toASN1Object() throws CodingException {
        return contentType;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (!(obj instanceof ObjectID)) throw new CodingException("contentType is not an OBJECT IDENTIFIER");
        contentType = (ObjectID) obj;
    }
}
