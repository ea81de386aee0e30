/* Stand-in for IAIK's iaik.x509.extensions.ExtendedKeyUsage (not served by any registry): the
   SEQUENCE OF KeyPurposeId, read and written with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

public class ExtendedKeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");
    public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");
    public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
    public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
    public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
    public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");
    public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");
    public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "ocspSigning");

    private final List<ObjectID> purposes = new ArrayList<ObjectID>();

    public ExtendedKeyUsage() {
    }

    public ExtendedKeyUsage(ObjectID keyPurposeID) {
        purposes.add(keyPurposeID);
    }

    public ExtendedKeyUsage(ObjectID[] keyPurposeIDs) {
        for (ObjectID id : keyPurposeIDs) {
            purposes.add(id);
        }
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        purposes.clear();
        // A value that is not a SEQUENCE of OIDs throws BouncyCastle's unchecked
        // IllegalArgumentException here, not the X509ExtensionException that IAIK's init declares.
        for (Enumeration<?> e = ASN1Sequence.getInstance(BC.toBC(obj)).getObjects(); e.hasMoreElements();) {
            purposes.add(new ObjectID(DERObjectIdentifier.getInstance(e.nextElement()).getId()));
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ObjectID id : purposes) {
            v.add(new DERObjectIdentifier(id.getID()));
        }
        return BC.fromBC(new DERSequence(v));
    }

    public ObjectID[] getKeyPurposeIDs() {
        return purposes.toArray(new ObjectID[purposes.size()]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ObjectID id : purposes) {
            sb.append(sb.length() == 0 ? "" : ", ").append(id.getName());
        }
        return sb.toString();
    }
}
