/* Stand-in for IAIK's iaik.x509.extensions.AuthorityInfoAccess (not served by any registry): the
   SEQUENCE OF AccessDescription, split with BouncyCastle 1.46 into the asn1 stand-in's AccessDescriptions. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;

public class AuthorityInfoAccess extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

    private ASN1Object value;
    private final Vector<AccessDescription> descriptions = new Vector<AccessDescription>();

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        descriptions.clear();
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
            for (int i = 0; i < seq.size(); i++) {
                descriptions.add(new AccessDescription(BC.fromBC(seq.getObjectAt(i))));
            }
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid AuthorityInfoAccess: " + e.getMessage());
        }
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    public Enumeration<AccessDescription> getAccessDescriptions() {
        return descriptions.elements();
    }

    /** The first access description with the given access method, null when there is none. */
    public AccessDescription getAccessDescription(ObjectID accessMethod) {
        for (AccessDescription ad : descriptions) {
            if (accessMethod.equals(ad.getAccessMethod())) {
                return ad;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (AccessDescription ad : descriptions) {
            sb.append(sb.length() == 0 ? "" : "\n").append(ad);
        }
        return sb.toString();
    }
}
