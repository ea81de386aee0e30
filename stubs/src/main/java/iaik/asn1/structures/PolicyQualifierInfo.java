/* Stand-in for IAIK's iaik.asn1.structures.PolicyQualifierInfo (not served by any registry): a certificate policy
   qualifier (RFC 5280): CPS URI or UserNotice (organization, notice numbers, explicit text). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Keeps a qualifier OID and its raw value, and reads that value only when a getter is called.
 * getCPSuri answers only for the CPS OID with an IA5String value. The UserNotice getters walk the
 * constructed value, taking its first SEQUENCE as the notice reference and its first string as the
 * explicit text. A qualifier of any other kind gives null from all of these getters.
 */
public class PolicyQualifierInfo implements ASN1Type {
    private ObjectID policyQualifier;
    private ASN1Object qualifier;

    public PolicyQualifierInfo() {
    }

    public PolicyQualifierInfo(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public PolicyQualifierInfo(ObjectID policyQualifier, ASN1Object qualifier) {
        this.policyQualifier = policyQualifier;
        this.qualifier = qualifier;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid PolicyQualifierInfo: " + obj);
        }
        policyQualifier = (ObjectID) obj.getComponentAt(0);
        qualifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(policyQualifier);
        if (qualifier != null) {
            seq.addComponent(qualifier);
        }
        return seq;
    }

    public ObjectID getPolicyQualifier() {
        return policyQualifier;
    }

    public ASN1Object getQualifierValue() {
        return qualifier;
    }

    public String getCPSuri() {
        return ObjectID.id_pkix_cps.equals(policyQualifier) && qualifier instanceof IA5String
            ? ((IA5String) qualifier).getValue() : null;
    }

    /** The components of the UserNotice qualifier (empty for other qualifiers). */
    private ASN1Object[] notice() {
        if (!ObjectID.id_pkix_unotice.equals(policyQualifier) || qualifier == null || !qualifier.isConstructed()) {
            return new ASN1Object[0];
        }
        return (ASN1Object[]) qualifier.getValue();
    }

    private ASN1Object[] noticeRef() {
        for (ASN1Object o : notice()) {
            if (o instanceof SEQUENCE) {
                return (ASN1Object[]) o.getValue();
            }
        }
        return null;
    }

    public ASN1String getOrganization() {
        ASN1Object[] ref = noticeRef();
        return ref != null && ref.length > 0 && ref[0] instanceof ASN1String ? (ASN1String) ref[0] : null;
    }

    public int[] getNoticeNumbers() {
        ASN1Object[] ref = noticeRef();
        if (ref == null || ref.length < 2) {
            return null;
        }
        ASN1Object[] nums = (ASN1Object[]) ref[1].getValue();
        int[] r = new int[nums.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = ((INTEGER) nums[i]).getValue().intValue();
        }
        return r;
    }

    public ASN1String getExplicitText() {
        for (ASN1Object o : notice()) {
            if (o instanceof ASN1String) {
                return (ASN1String) o;
            }
        }
        return null;
    }

    public String toString() {
        if (getCPSuri() != null) {
            return "CPS: " + getCPSuri();
        }
        return policyQualifier + ": " + qualifier;
    }
}
