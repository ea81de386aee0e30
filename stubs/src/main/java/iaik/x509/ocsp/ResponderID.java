/* Stand-in for IAIK's iaik.x509.ocsp.ResponderID (not served by any registry): the responder by name or
   by SHA-1 hash of its public key, read with BouncyCastle 1.46. */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

import org.bouncycastle.util.encoders.Hex;

public class ResponderID {

    private final org.bouncycastle.asn1.ocsp.ResponderID value;

    public ResponderID(ASN1Object obj) throws CodingException {
        try {
            value = org.bouncycastle.asn1.ocsp.ResponderID.getInstance(BC.toBC(obj));
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid ResponderID: " + e.getMessage());
        }
    }

    ResponderID(org.bouncycastle.asn1.ocsp.ResponderID value) {
        this.value = value;
    }

    /** The responder's name, null when it is identified by key hash. */
    public Name getName() {
        if (value.getName() == null) {
            return null;
        }
        try {
            return new Name(value.getName().getDEREncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode the responder name: " + e, e);
        }
    }

    /** The SHA-1 hash of the responder's public key, null when it is identified by name. */
    public byte[] getKeyHash() {
        return value.getName() == null ? value.getKeyHash() : null;
    }

    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    org.bouncycastle.asn1.ocsp.ResponderID toBC() {
        return value;
    }

    @Override
    public String toString() {
        return value.getName() != null ? "byName: " + getName() : "byKey: " + new String(Hex.encode(getKeyHash()));
    }
}
