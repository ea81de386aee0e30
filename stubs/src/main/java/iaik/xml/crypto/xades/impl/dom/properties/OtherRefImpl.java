/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl (not served by any registry): xades:OtherRef (any content, kept as DOM nodes). */
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherRefImpl extends XAdESStructure {

    public OtherRefImpl(Element e) {
        super(e);
    }

    protected String getLocalName() {
        return "OtherRef";
    }

    public List getContent() {
        List<DOMStructure> content = new ArrayList<DOMStructure>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            content.add(new DOMStructure(n));
        }
        return content;
    }
}
