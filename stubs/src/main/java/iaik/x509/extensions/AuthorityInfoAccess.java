/* Stand-in for IAIK's iaik.x509.extensions.AuthorityInfoAccess (not served by any registry): the
   SEQUENCE OF AccessDescription, split with BouncyCastle 1.46 into the asn1 stand-in's AccessDescriptions. */
package iaik.x509.extensions;

import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;

import java.util.Enumeration;

import org.bouncycastle.asn1.DEREncodable;

public class AuthorityInfoAccess extends SequenceOfExtension<AccessDescription> {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    protected AccessDescription decode(DEREncodable element) throws Exception {
        return new AccessDescription(BC.fromBC(element));
    }

    public Enumeration<AccessDescription> getAccessDescriptions() {
        return elements.elements();
    }

    /** The first access description with the given access method, null when there is none. */
    public AccessDescription getAccessDescription(ObjectID accessMethod) {
        for (AccessDescription ad : elements) {
            if (accessMethod.equals(ad.getAccessMethod())) {
                return ad;
            }
        }
        return null;
    }
}
