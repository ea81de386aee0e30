/* Stand-in for IAIK's iaik.asn1.structures.PolicyInformation (not served by any registry): one certificate policy
   (RFC 5280): policy OID and optional qualifiers. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Holds one certificate policy as a policy OID plus an optional array of qualifiers, and decodes
 * it from a SEQUENCE and encodes it back. Decoding without a second component leaves the
 * qualifiers null, and encoding writes an empty qualifier array as if it were absent.
 */
public class PolicyInformation implements ASN1Type {
    private ObjectID policyIdentifier;
    private PolicyQualifierInfo[] policyQualifiers;

    public PolicyInformation() {
    }

    public PolicyInformation(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public PolicyInformation(ObjectID policyIdentifier, PolicyQualifierInfo[] policyQualifiers) {
        this.policyIdentifier = policyIdentifier;
        this.policyQualifiers = policyQualifiers;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid PolicyInformation: " + obj);
        }
        policyIdentifier = (ObjectID) obj.getComponentAt(0);
        policyQualifiers = null;
        if (obj.countComponents() > 1) {
            ASN1Object q = obj.getComponentAt(1);
            policyQualifiers = new PolicyQualifierInfo[q.countComponents()];
            for (int i = 0; i < policyQualifiers.length; i++) {
                policyQualifiers[i] = new PolicyQualifierInfo(q.getComponentAt(i));
            }
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(policyIdentifier);
        if (policyQualifiers != null && policyQualifiers.length > 0) {
            SEQUENCE q = new SEQUENCE();
            for (PolicyQualifierInfo p : policyQualifiers) {
                q.addComponent(p.toASN1Object());
            }
            seq.addComponent(q);
        }
        return seq;
    }

    public ObjectID getPolicyIdentifier() {
        return policyIdentifier;
    }

    /** The qualifiers, or null if there are none. */
    public PolicyQualifierInfo[] getPolicyQualifiers() {
        return policyQualifiers;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(policyIdentifier.getNameAndID());
        if (policyQualifiers != null) {
            for (PolicyQualifierInfo p : policyQualifiers) {
                sb.append("\n  ").append(p);
            }
        }
        return sb.toString();
    }
}
