/* Stand-in for IAIK's iaik.x509.extensions.DeltaCRLIndicator (not served by any registry): the base
   CRL number INTEGER, read with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERInteger;

public class DeltaCRLIndicator extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.27", "DeltaCRLIndicator");

    private BigInteger baseCRLNumber;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        // A value that is not an INTEGER throws BouncyCastle's unchecked IllegalArgumentException
        // here, not the X509ExtensionException that IAIK's init declares.
        baseCRLNumber = DERInteger.getInstance(BC.toBC(obj)).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(new DERInteger(baseCRLNumber));
    }

    @Override
    public String toString() {
        return "baseCRLNumber=" + baseCRLNumber;
    }
}
