/* Stand-in for IAIK's iaik.x509.extensions.BasicConstraints (not served by any registry): parses the
   extension value with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

public class BasicConstraints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

    private org.bouncycastle.asn1.x509.BasicConstraints value;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        value = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(BC.toBC(obj));
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    public boolean ca() {
        return value.isCA();
    }

    /** The path length constraint, -1 when there is none. */
    public int getPathLenConstraint() {
        BigInteger p = value.getPathLenConstraint();
        return p == null ? -1 : p.intValue();
    }

    @Override
    public String toString() {
        return "cA=" + ca() + (getPathLenConstraint() < 0 ? "" : ", pathLenConstraint=" + getPathLenConstraint());
    }
}
