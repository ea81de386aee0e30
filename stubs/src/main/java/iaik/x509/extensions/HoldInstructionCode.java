/* Stand-in for IAIK's iaik.x509.extensions.HoldInstructionCode (not served by any registry): the CRL
   entry hold instruction OID, read with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DERObjectIdentifier;

public class HoldInstructionCode extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.23", "HoldInstructionCode");

    private ObjectID code;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        code = new ObjectID(DERObjectIdentifier.getInstance(BC.toBC(obj)).getId());
    }

    @Override
    public ASN1Object toASN1Object() {
        return code;
    }

    public ObjectID getHoldInstructionCode() {
        return code;
    }

    @Override
    public String toString() {
        return code.getNameAndID();
    }
}
