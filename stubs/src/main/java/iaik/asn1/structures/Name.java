/* Stand-in for IAIK's iaik.asn1.structures.Name (not served by any registry): an X.500 distinguished name
   (SEQUENCE OF RDN), a java.security.Principal whose text form is RFC 2253 (most significant RDN last). */
package iaik.asn1.structures;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class Name implements ASN1Type, Principal {
    private static final Map<ObjectID, String> KEYWORDS = new HashMap<ObjectID, String>();
    static {
        ObjectID[] ids = { ObjectID.commonName, ObjectID.surName, ObjectID.serialNumber, ObjectID.country,
            ObjectID.locality, ObjectID.stateOrProvince, ObjectID.streetAddress, ObjectID.organization,
            ObjectID.organizationalUnit, ObjectID.title, ObjectID.givenName, ObjectID.initials,
            ObjectID.generationQualifier, ObjectID.dnQualifier, ObjectID.domainComponent, ObjectID.userID,
            ObjectID.emailAddress };
        for (ObjectID id : ids) {
            KEYWORDS.put(id, id.getShortName());
        }
    }

    private final List<RDN> rdns = new ArrayList<RDN>();

    public Name() {
    }

    public Name(byte[] encoded) throws CodingException {
        decode(DerCoder.decode(encoded));
    }

    public Name(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** RFC 2253 keyword of an attribute type (as java.security X500Principal also reads it), or its dotted OID. */
    static String keyword(ObjectID type) {
        String k = KEYWORDS.get(type);
        return k != null ? k : type.getID();
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || !(obj instanceof SEQUENCE)) {
            throw new CodingException("Invalid Name: " + obj);
        }
        rdns.clear();
        for (int i = 0; i < obj.countComponents(); i++) {
            rdns.add(new RDN(obj.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (RDN r : rdns) {
            seq.addComponent(r.toASN1Object());
        }
        return seq;
    }

    public byte[] getEncoded() {
        return DerCoder.encode(toASN1Object());
    }

    public void addRDN(RDN rdn) {
        rdns.add(rdn);
    }

    /** The RDNs in encoding order (most significant first). */
    public Enumeration<RDN> elements() {
        return Collections.enumeration(rdns);
    }

    public String getRFC2253String() {
        StringBuilder sb = new StringBuilder();
        for (int i = rdns.size() - 1; i >= 0; i--) {
            sb.append(sb.length() == 0 ? "" : ",").append(rdns.get(i));
        }
        return sb.toString();
    }

    public String getName() {
        return getRFC2253String();
    }

    public String toString() {
        return getRFC2253String();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Name)) {
            return false;
        }
        byte[] a = getEncoded(), b = ((Name) o).getEncoded();
        if (Arrays.equals(a, b)) {
            return true;
        }
        try {
            return new X500Principal(a).equals(new X500Principal(b));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public int hashCode() {
        try {
            return new X500Principal(getEncoded()).hashCode();
        } catch (IllegalArgumentException e) {
            return Arrays.hashCode(getEncoded());
        }
    }
}
