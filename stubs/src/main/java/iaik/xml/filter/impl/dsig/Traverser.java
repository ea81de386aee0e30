/* Stand-in for IAIK's iaik.xml.filter.impl.dsig.Traverser (not served by any registry): walks a DOM
 * document in document order, giving each node and, after an element, its attributes. */
package iaik.xml.filter.impl.dsig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Traverser implements Iterator<Node> {

    private final boolean withComments;
    private final boolean withNamespaceDeclarations;
    private final Deque<Node> pending = new ArrayDeque<Node>();
    private Node next;

    /**
     * @param withComments comment nodes are given too
     * @param withNamespaceDeclarations xmlns attributes are given too
     */
    public Traverser(Node root, boolean withComments, boolean withNamespaceDeclarations) {
        this.withComments = withComments;
        this.withNamespaceDeclarations = withNamespaceDeclarations;
        if (root.getNodeType() == Node.DOCUMENT_NODE) {
            pushChildren(root);
        } else {
            pending.push(root);
        }
    }

    private void pushChildren(Node node) {
        for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling()) {
            pending.push(child);
        }
    }

    public boolean hasNext() {
        while (next == null && !pending.isEmpty()) {
            Node node = pending.pop();
            if (node.getNodeType() == Node.COMMENT_NODE && !withComments) {
                continue;
            }
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                next = node;
                continue;
            }
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                pushChildren(node);
                NamedNodeMap attributes = node.getAttributes();
                for (int i = attributes.getLength() - 1; i >= 0; i--) {
                    Node attribute = attributes.item(i);
                    if (withNamespaceDeclarations
                            || !"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
                        pending.push(attribute);
                    }
                }
            } else {
                pushChildren(node);
            }
            next = node;
        }
        return next != null;
    }

    public Node next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Node result = next;
        next = null;
        return result;
    }
}
