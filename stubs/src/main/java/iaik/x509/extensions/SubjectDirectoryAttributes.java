/* Stand-in for IAIK's iaik.x509.extensions.SubjectDirectoryAttributes (not served by any registry): the
   SEQUENCE OF Attribute, split with BouncyCastle 1.46 into the asn1 stand-in's Attributes. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class SubjectDirectoryAttributes extends SequenceOfExtension<Attribute> {

    public static final ObjectID oid = new ObjectID("2.5.29.9", "SubjectDirectoryAttributes");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    protected Attribute decode(DEREncodable element) throws Exception {
        ASN1Sequence attr = ASN1Sequence.getInstance(element);
        ASN1Set set = ASN1Set.getInstance(attr.getObjectAt(1));
        ASN1Object[] values = new ASN1Object[set.size()];
        for (int j = 0; j < values.length; j++) {
            values[j] = BC.fromBC(set.getObjectAt(j));
        }
        return new Attribute(new ObjectID(DERObjectIdentifier.getInstance(attr.getObjectAt(0)).getId()), values);
    }

    public Attribute[] getAttributes() {
        return elements.toArray(new Attribute[0]);
    }
}
