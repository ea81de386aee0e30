/* Stand-in for IAIK's iaik.x509.extensions.smime.SMIMECapabilities (not served by any registry): the
   certificate extension holding SEQUENCE OF SMIMECapability (RFC 4262), split with BouncyCastle 1.46. */
package iaik.x509.extensions.smime;

import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.SequenceOfExtension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class SMIMECapabilities extends SequenceOfExtension<SMIMECapability> {

    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    protected SMIMECapability decode(DEREncodable element) {
        ASN1Sequence c = ASN1Sequence.getInstance(element);
        return new SMIMECapability(new ObjectID(DERObjectIdentifier.getInstance(c.getObjectAt(0)).getId()),
                c.size() > 1 ? BC.fromBC(c.getObjectAt(1)) : null);
    }

    public SMIMECapability[] getCapabilities() {
        return elements.toArray(new SMIMECapability[0]);
    }
}
