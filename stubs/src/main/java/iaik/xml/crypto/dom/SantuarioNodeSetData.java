/* Helper of the stand-in for IAIK's iaik.xml.crypto.dom (not served by any registry): Santuario's node-set
 * result of a transform, seen as a DOMNodeSetData; handed back to Santuario unchanged by the next transform. */
package iaik.xml.crypto.dom;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;

import org.apache.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.apache.xml.security.signature.NodeFilter;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.TransformationException;
import org.w3c.dom.Node;

public final class SantuarioNodeSetData extends DOMNodeSetData {

    private final NodeSetData<Node> original;

    private SantuarioNodeSetData(NodeSetData<Node> original) {
        // The superclass is given an empty iterator that is never read, because iterator() is
        // overridden to read the wrapped node-set instead.
        super(Collections.emptyIterator());
        this.original = original;
    }

    @SuppressWarnings("unchecked")
    public static Data wrap(Data data) {
        if (data instanceof NodeSetData && !(data instanceof DOMNodeSetData)) {
            return new SantuarioNodeSetData((NodeSetData<Node>) data);
        }
        return data;
    }

    public static Data unwrap(Data data) {
        return data instanceof SantuarioNodeSetData ? ((SantuarioNodeSetData) data).original : data;
    }

    /** Santuario's own view leaves out a node-set input that filters (XPath, XPath 2) apply to. */
    public Iterator<Node> iterator() {
        if (original instanceof ApacheNodeSetData) {
            XMLSignatureInput input = ((ApacheNodeSetData) original).getXMLSignatureInput();
            if (input.getSubNode() == null && input.getInputNodeSet() != null && !input.getNodeFilters().isEmpty()) {
                Set<Node> result = new LinkedHashSet<Node>();
                try {
                    for (Node node : input.getInputNodeSet()) {
                        boolean keep = true;
                        for (NodeFilter filter : input.getNodeFilters()) {
                            // A node is kept only when every filter returns exactly 1 for it; with
                            // two filters returning 1 and 0, for example, it is dropped.
                            keep &= filter.isNodeInclude(node) == 1;
                        }
                        if (keep) {
                            result.add(node);
                        }
                    }
                } catch (TransformationException e) {
                    throw new IllegalStateException(e);
                }
                return result.iterator();
            }
        }
        return original.iterator();
    }
}
