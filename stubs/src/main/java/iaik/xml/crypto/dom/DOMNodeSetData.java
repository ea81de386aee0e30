/* Stand-in for IAIK's iaik.xml.crypto.dom.DOMNodeSetData (not served by any registry): a node-set
 * given by an iterator over DOM nodes; the nodes are read once and can then be iterated again. */
package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.Node;

public class DOMNodeSetData implements NodeSetData<Node> {

    private Iterator source;
    private List<Node> nodes;

    public DOMNodeSetData(Iterator source) {
        this.source = source;
    }

    public Iterator<Node> iterator() {
        if (nodes == null) {
            nodes = new ArrayList<Node>();
            while (source.hasNext()) {
                nodes.add((Node) source.next());
            }
            source = null;
        }
        return Collections.unmodifiableList(nodes).iterator();
    }
}
