/* Part of the iaik.asn1 stand-in: any ASN.1 value the stand-in does not model (application tags, ...), kept as BouncyCastle's object. */
package iaik.asn1;

import org.bouncycastle.asn1.DERObject;

class Unknown extends ASN1Object {
    final DERObject bc;

    Unknown(DERObject bc) {
        super(new ASN(-1, "UNKNOWN"));
        this.bc = bc;
    }

    public Object getValue() {
        return DerCoder.encode(this);
    }
}
