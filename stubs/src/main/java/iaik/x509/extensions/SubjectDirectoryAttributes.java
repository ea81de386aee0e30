/* Stand-in for IAIK's iaik.x509.extensions.SubjectDirectoryAttributes (not served by any registry): the
   SEQUENCE OF Attribute, split with BouncyCastle 1.46 into the asn1 stand-in's Attributes. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class SubjectDirectoryAttributes extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.9", "SubjectDirectoryAttributes");

    private ASN1Object value;
    private Attribute[] attributes;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
            Attribute[] result = new Attribute[seq.size()];
            for (int i = 0; i < result.length; i++) {
                ASN1Sequence attr = ASN1Sequence.getInstance(seq.getObjectAt(i));
                ASN1Set set = ASN1Set.getInstance(attr.getObjectAt(1));
                ASN1Object[] values = new ASN1Object[set.size()];
                for (int j = 0; j < values.length; j++) {
                    values[j] = BC.fromBC(set.getObjectAt(j));
                }
                result[i] = new Attribute(
                        new ObjectID(DERObjectIdentifier.getInstance(attr.getObjectAt(0)).getId()), values);
            }
            attributes = result;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid SubjectDirectoryAttributes: " + e.getMessage());
        }
        value = obj;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    public Attribute[] getAttributes() {
        return attributes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Attribute a : attributes) {
            sb.append(sb.length() == 0 ? "" : "\n").append(a);
        }
        return sb.toString();
    }
}
