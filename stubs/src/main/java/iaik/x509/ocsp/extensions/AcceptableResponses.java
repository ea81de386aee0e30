/* Stand-in for IAIK's iaik.x509.ocsp.extensions.AcceptableResponses (not served by any registry): the
   OCSP request extension listing the response types the client accepts (SEQUENCE OF OID). */
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

public class AcceptableResponses extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.4", "AcceptableResponses");

    private ObjectID[] responseTypes;

    public AcceptableResponses() {
        responseTypes = new ObjectID[0];
    }

    public AcceptableResponses(ObjectID[] responseTypes) {
        this.responseTypes = responseTypes.clone();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(BC.toBC(obj));
        responseTypes = new ObjectID[seq.size()];
        int i = 0;
        for (Enumeration<?> e = seq.getObjects(); e.hasMoreElements();) {
            responseTypes[i++] = new ObjectID(DERObjectIdentifier.getInstance(e.nextElement()).getId());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ObjectID t : responseTypes) {
            v.add(new DERObjectIdentifier(t.getID()));
        }
        return BC.fromBC(new DERSequence(v));
    }
}
