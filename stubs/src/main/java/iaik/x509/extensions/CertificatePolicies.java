/* Stand-in for IAIK's iaik.x509.extensions.CertificatePolicies (not served by any registry): the
   SEQUENCE OF PolicyInformation, split with BouncyCastle 1.46 into the asn1 stand-in's PolicyInformation. */
package iaik.x509.extensions;

import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;

import org.bouncycastle.asn1.DEREncodable;

public class CertificatePolicies extends SequenceOfExtension<PolicyInformation> {

    public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    protected PolicyInformation decode(DEREncodable element) throws Exception {
        return new PolicyInformation(BC.fromBC(element));
    }

    public PolicyInformation[] getPolicyInformation() {
        return elements.toArray(new PolicyInformation[0]);
    }
}
