/* Stand-in for IAIK's iaik.x509.extensions.ReasonCode (not served by any registry): the CRL entry
   reason ENUMERATED, read with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREnumerated;

public class ReasonCode extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");

    private int reasonCode;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        // A value that is not ENUMERATED throws BouncyCastle's unchecked IllegalArgumentException
        // here, not the X509ExtensionException that IAIK's init declares.
        reasonCode = DEREnumerated.getInstance(BC.toBC(obj)).getValue().intValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(new DEREnumerated(reasonCode));
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        return String.valueOf(reasonCode);
    }
}
