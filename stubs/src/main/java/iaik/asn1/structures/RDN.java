/* Stand-in for IAIK's iaik.asn1.structures.RDN (not served by any registry): RelativeDistinguishedName ::= SET OF AVA. */
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SET;

/**
 * Keeps the AVAs of one RDN in insertion order and writes them as a SET. Instances are compared
 * and hashed by that SET encoding, and toString joins the AVAs with plus signs.
 */
public class RDN implements ASN1Type {
    private final List<AVA> avas = new ArrayList<AVA>();

    public RDN() {
    }

    public RDN(AVA ava) {
        avas.add(ava);
    }

    public RDN(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void addAVA(AVA ava) {
        avas.add(ava);
    }

    public Enumeration<AVA> elements() {
        return Collections.enumeration(avas);
    }

    public void decode(ASN1Object obj) throws CodingException {
        avas.clear();
        for (int i = 0; i < obj.countComponents(); i++) {
            avas.add(new AVA(obj.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object() {
        SET set = new SET();
        for (AVA a : avas) {
            set.addComponent(a.toASN1Object());
        }
        return set;
    }

    public boolean equals(Object o) {
        return o instanceof RDN && toASN1Object().equals(((RDN) o).toASN1Object());
    }

    public int hashCode() {
        return toASN1Object().hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (AVA a : avas) {
            sb.append(sb.length() == 0 ? "" : "+").append(a);
        }
        return sb.toString();
    }
}
