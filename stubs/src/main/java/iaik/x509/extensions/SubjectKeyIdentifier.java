/* Stand-in for IAIK's iaik.x509.extensions.SubjectKeyIdentifier (not served by any registry): the key
   identifier OCTET STRING, read with BouncyCastle 1.46. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

    private byte[] keyIdentifier;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        // A value that is not an OCTET STRING throws BouncyCastle's unchecked
        // IllegalArgumentException here, not the X509ExtensionException that IAIK's init declares.
        keyIdentifier = ASN1OctetString.getInstance(BC.toBC(obj)).getOctets();
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(new DEROctetString(keyIdentifier));
    }

    public byte[] get() {
        return keyIdentifier;
    }

    @Override
    public String toString() {
        return new String(Hex.encode(keyIdentifier));
    }
}
