/* Stand-in for IAIK's iaik.x509.extensions.CertificatePolicies (not served by any registry): the
   SEQUENCE OF PolicyInformation, split with BouncyCastle 1.46 into the asn1 stand-in's PolicyInformation. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1Sequence;

public class CertificatePolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

    private ASN1Object value;
    private PolicyInformation[] policies;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
            PolicyInformation[] result = new PolicyInformation[seq.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new PolicyInformation(BC.fromBC(seq.getObjectAt(i)));
            }
            policies = result;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid CertificatePolicies: " + e.getMessage());
        }
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    public PolicyInformation[] getPolicyInformation() {
        return policies.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (PolicyInformation p : policies) {
            sb.append(sb.length() == 0 ? "" : "\n").append(p);
        }
        return sb.toString();
    }
}
