/* Stand-in for IAIK's iaik.smime.attributes.SignatureTimeStampToken (not served by any registry): the
   signatureTimeStampToken unsigned attribute value (RFC 3161 appendix A), a time-stamp token ContentInfo kept as parsed. */
package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class SignatureTimeStampToken extends AttributeValue {
    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.14", "SignatureTimeStampToken");

    private ASN1Object token;

    public SignatureTimeStampToken() {
    }

    public SignatureTimeStampToken(ASN1Object token) {
        this.token = token;
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    public ASN1Object toASN1Object() {
        return token;
    }

    public void decode(ASN1Object obj) throws CodingException {
        token = obj;
    }
}
