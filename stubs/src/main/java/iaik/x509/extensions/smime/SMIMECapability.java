/* Stand-in for IAIK's iaik.x509.extensions.smime.SMIMECapability (not served by any registry): one
   capability (OID plus optional parameters). */
package iaik.x509.extensions.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class SMIMECapability {

    private final ObjectID capabilityID;
    private final ASN1Object parameters;

    public SMIMECapability(ObjectID capabilityID, ASN1Object parameters) {
        this.capabilityID = capabilityID;
        this.parameters = parameters;
    }

    public ObjectID getCapabilityID() {
        return capabilityID;
    }

    /** The parameters, null when absent. */
    public ASN1Object getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return capabilityID.getNameAndID() + (parameters == null ? "" : ": " + parameters);
    }
}
