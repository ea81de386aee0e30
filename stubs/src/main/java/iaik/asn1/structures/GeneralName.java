/* Stand-in for IAIK's iaik.asn1.structures.GeneralName (not served by any registry): the X.509 GeneralName CHOICE;
   tagging follows RFC 5280 (decoded through BouncyCastle 1.46's GeneralName). getName() gives a String (rfc822Name,
   dNSName, URI, iPAddress), a Name (directoryName), an ObjectID (registeredID), an OtherName, or the ASN1Object. */
package iaik.asn1.structures;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class GeneralName implements ASN1Type {
    public static final int otherName = 0;
    public static final int rfc822Name = 1;
    public static final int dNSName = 2;
    public static final int x400Address = 3;
    public static final int directoryName = 4;
    public static final int ediPartyName = 5;
    public static final int uniformResourceIdentifier = 6;
    public static final int iPAddress = 7;
    public static final int registeredID = 8;

    private int type;
    private Object name;

    public GeneralName() {
    }

    public GeneralName(int type, Object name) {
        this.type = type;
        this.name = name;
    }

    public GeneralName(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        org.bouncycastle.asn1.x509.GeneralName g;
        try {
            g = org.bouncycastle.asn1.x509.GeneralName.getInstance(BC.toBC(obj));
        } catch (RuntimeException e) {
            throw new CodingException("Invalid GeneralName: " + e.getMessage());
        }
        type = g.getTagNo();
        DERObject v = g.getName().getDERObject();
        switch (type) {
        case rfc822Name:
        case dNSName:
        case uniformResourceIdentifier:
            name = ((DERIA5String) v).getString();
            break;
        case directoryName:
            name = new Name(BC.fromBC(v));
            break;
        case iPAddress:
            byte[] ip = ((ASN1OctetString) v).getOctets();
            try {
                name = InetAddress.getByAddress(ip).getHostAddress();
            } catch (UnknownHostException e) {
                name = BC.fromBC(v);
            }
            break;
        case registeredID:
            name = BC.fromBC(v);
            break;
        case otherName:
            name = OtherName.create(BC.fromBC(v));
            break;
        default:
            name = BC.fromBC(v);
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        org.bouncycastle.asn1.DEREncodable v;
        switch (type) {
        case rfc822Name:
        case dNSName:
        case uniformResourceIdentifier:
            v = new DERIA5String((String) name);
            break;
        case iPAddress:
            try {
                v = name instanceof String ? new DEROctetString(InetAddress.getByName((String) name).getAddress())
                    : BC.toBC((ASN1Object) name);
            } catch (UnknownHostException e) {
                throw new CodingException("Invalid IP address " + name);
            }
            break;
        case directoryName:
            v = BC.toBC(((Name) name).toASN1Object());
            break;
        case otherName:
            v = BC.toBC(((OtherName) name).toASN1Object());
            break;
        default:
            v = BC.toBC((ASN1Object) name);
        }
        return BC.fromBC(new DERTaggedObject(type == directoryName, type, v));
    }

    public int getType() {
        return type;
    }

    public Object getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof GeneralName && type == ((GeneralName) o).type && String.valueOf(name).equals(String.valueOf(((GeneralName) o).name));
    }

    public int hashCode() {
        return type * 31 + String.valueOf(name).hashCode();
    }

    public String toString() {
        String[] labels = { "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName", "ediPartyName",
            "uniformResourceIdentifier", "iPAddress", "registeredID" };
        return (type >= 0 && type < labels.length ? labels[type] : String.valueOf(type)) + ": " + name;
    }
}
