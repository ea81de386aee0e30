/* Stand-in for IAIK's iaik.x509.extensions.CRLDistributionPoints (not served by any registry): the
   SEQUENCE OF DistributionPoint, split with BouncyCastle 1.46 into the asn1 stand-in's DistributionPoints. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;

public class CRLDistributionPoints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

    private ASN1Object value;
    private final Vector<DistributionPoint> points = new Vector<DistributionPoint>();

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        points.clear();
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
            for (int i = 0; i < seq.size(); i++) {
                points.add(new DistributionPoint(BC.fromBC(seq.getObjectAt(i))));
            }
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid CRLDistributionPoints: " + e.getMessage());
        }
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    public Enumeration<DistributionPoint> getDistributionPoints() {
        return points.elements();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DistributionPoint dp : points) {
            sb.append(sb.length() == 0 ? "" : "\n").append(dp);
        }
        return sb.toString();
    }
}
