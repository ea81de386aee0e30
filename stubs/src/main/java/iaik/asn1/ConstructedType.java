/* Stand-in for IAIK's iaik.asn1.ConstructedType (not served by any registry): an ASN.1 type holding components. */
package iaik.asn1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {
    protected final List<ASN1Object> components = new ArrayList<ASN1Object>();

    protected ConstructedType(ASN asnType) {
        super(asnType);
    }

    public boolean isConstructed() {
        return true;
    }

    public int countComponents() {
        return components.size();
    }

    public ASN1Object getComponentAt(int index) throws CodingException {
        if (index < 0 || index >= components.size()) {
            throw new CodingException(asnType + " has no component " + index);
        }
        return components.get(index);
    }

    public void addComponent(ASN1Object component) {
        if (component == null) {
            throw new NullPointerException("component");
        }
        components.add(component);
    }

    public Enumeration<ASN1Object> getComponents() {
        // Enumerates a snapshot copy, so components added later do not appear in it.
        return Collections.enumeration(new ArrayList<ASN1Object>(components));
    }

    public Object getValue() {
        return components.toArray(new ASN1Object[0]);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(asnType.toString()).append(" {");
        for (int i = 0; i < components.size(); i++) {
            sb.append(i == 0 ? " " : ", ").append(components.get(i));
        }
        return sb.append(" }").toString();
    }
}
