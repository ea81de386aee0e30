/* Stand-in for IAIK's iaik.x509.extensions.CRLDistributionPoints (not served by any registry): the
   SEQUENCE OF DistributionPoint, split with BouncyCastle 1.46 into the asn1 stand-in's DistributionPoints. */
package iaik.x509.extensions;

import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;

import java.util.Enumeration;

import org.bouncycastle.asn1.DEREncodable;

public class CRLDistributionPoints extends SequenceOfExtension<DistributionPoint> {

    public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    protected DistributionPoint decode(DEREncodable element) throws Exception {
        return new DistributionPoint(BC.fromBC(element));
    }

    public Enumeration<DistributionPoint> getDistributionPoints() {
        return elements.elements();
    }
}
