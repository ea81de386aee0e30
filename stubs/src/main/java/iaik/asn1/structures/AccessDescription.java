/* Stand-in for IAIK's iaik.asn1.structures.AccessDescription (not served by any registry): an authority/subject
   information access entry (RFC 5280): access method OID and location GeneralName. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class AccessDescription implements ASN1Type {
    private ObjectID accessMethod;
    private GeneralName accessLocation;

    public AccessDescription() {
    }

    public AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
        this.accessMethod = accessMethod;
        this.accessLocation = accessLocation;
    }

    public AccessDescription(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid AccessDescription: " + obj);
        }
        accessMethod = (ObjectID) obj.getComponentAt(0);
        accessLocation = new GeneralName(obj.getComponentAt(1));
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(accessMethod);
        seq.addComponent(accessLocation.toASN1Object());
        return seq;
    }

    public ObjectID getAccessMethod() {
        return accessMethod;
    }

    public GeneralName getAccessLocation() {
        return accessLocation;
    }

    /** The location if it is a URI, else null. */
    public String getUriAccessLocation() {
        return accessLocation != null && accessLocation.getType() == GeneralName.uniformResourceIdentifier
            ? (String) accessLocation.getName() : null;
    }

    public String toString() {
        return accessMethod.getNameAndID() + ": " + accessLocation;
    }
}
