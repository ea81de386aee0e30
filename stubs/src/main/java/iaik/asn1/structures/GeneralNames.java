/* Stand-in for IAIK's iaik.asn1.structures.GeneralNames (not served by any registry): SEQUENCE OF GeneralName. */
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class GeneralNames implements ASN1Type {
    private final List<GeneralName> names = new ArrayList<GeneralName>();

    public GeneralNames() {
    }

    public GeneralNames(GeneralName name) {
        names.add(name);
    }

    public GeneralNames(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        names.clear();
        for (int i = 0; i < obj.countComponents(); i++) {
            names.add(new GeneralName(obj.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        for (GeneralName n : names) {
            seq.addComponent(n.toASN1Object());
        }
        return seq;
    }

    public void addName(GeneralName name) {
        names.add(name);
    }

    public Enumeration<GeneralName> getNames() {
        return Collections.enumeration(names);
    }

    /** The names of one type (GeneralName constants); an empty array if there are none. */
    public GeneralName[] getNames(int type) {
        List<GeneralName> l = new ArrayList<GeneralName>();
        for (GeneralName n : names) {
            if (n.getType() == type) {
                l.add(n);
            }
        }
        return l.toArray(new GeneralName[0]);
    }

    public boolean equals(Object o) {
        return o instanceof GeneralNames && names.equals(((GeneralNames) o).names);
    }

    public int hashCode() {
        return names.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (GeneralName n : names) {
            sb.append(sb.length() == 0 ? "" : "\n").append(n);
        }
        return sb.toString();
    }
}
