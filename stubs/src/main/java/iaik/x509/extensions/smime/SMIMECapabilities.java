/* Stand-in for IAIK's iaik.x509.extensions.smime.SMIMECapabilities (not served by any registry): the
   certificate extension holding SEQUENCE OF SMIMECapability (RFC 4262), split with BouncyCastle 1.46. */
package iaik.x509.extensions.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class SMIMECapabilities extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");

    private ASN1Object value;
    private SMIMECapability[] capabilities;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
        SMIMECapability[] result = new SMIMECapability[seq.size()];
        for (int i = 0; i < result.length; i++) {
            ASN1Sequence c = ASN1Sequence.getInstance(seq.getObjectAt(i));
            result[i] = new SMIMECapability(new ObjectID(DERObjectIdentifier.getInstance(c.getObjectAt(0)).getId()),
                    c.size() > 1 ? BC.fromBC(c.getObjectAt(1)) : null);
        }
        capabilities = result;
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    public SMIMECapability[] getCapabilities() {
        return capabilities.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (SMIMECapability c : capabilities) {
            sb.append(sb.length() == 0 ? "" : "\n").append(c);
        }
        return sb.toString();
    }
}
