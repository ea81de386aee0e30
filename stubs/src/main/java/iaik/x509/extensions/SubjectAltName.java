/* Stand-in for IAIK's iaik.x509.extensions.SubjectAltName (not served by any registry): the GeneralNames
   of the subject; the names are decoded by the asn1 stand-in's GeneralNames. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class SubjectAltName extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

    private ASN1Object value;
    private GeneralNames names;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            names = new GeneralNames(obj);
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid SubjectAltName: " + e.getMessage());
        }
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    public GeneralNames getGeneralNames() {
        return names;
    }

    @Override
    public String toString() {
        return String.valueOf(names);
    }
}
