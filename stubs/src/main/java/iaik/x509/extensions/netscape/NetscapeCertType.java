/* Stand-in for IAIK's iaik.x509.extensions.netscape.NetscapeCertType (not served by any registry): the
   Netscape certificate type BIT STRING, read with BouncyCastle 1.46; getCertType gives its octets as an
   int, first octet lowest. */
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.BC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DERBitString;

public class NetscapeCertType extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");

    private DERBitString value;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        value = DERBitString.getInstance(BC.toBC(obj));
    }

    @Override
    public ASN1Object toASN1Object() {
        return BC.fromBC(value);
    }

    public Integer getCertType() {
        return Integer.valueOf(value.intValue());
    }

    @Override
    public String toString() {
        String[] names = { "SSL client", "SSL server", "S/MIME", "Object signing", "reserved", "SSL CA",
                "S/MIME CA", "Object signing CA" };
        byte[] b = value.getBytes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length && b.length > 0; i++) {
            if ((b[0] & (0x80 >> i)) != 0) {
                sb.append(sb.length() == 0 ? "" : ", ").append(names[i]);
            }
        }
        return sb.toString();
    }
}
