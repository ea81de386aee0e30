package pl.pelritec.xml.filter;

import iaik.xml.filter.impl.dsig.FilterIterator;
import iaik.xml.filter.impl.dsig.SkipException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Prunes xmldsig Signature elements and everything inside them. With a non-blank id, only
 * Signatures whose Id attribute equals it are pruned.
 */
public class EnhancedEnvelopedFilter extends FilterIterator {

	private static final Logger log = LoggerFactory.getLogger(EnhancedEnvelopedFilter.class);
	/**
	 * Nodes already known to survive. A node whose parent is here skips the ancestor walk. If the
	 * parent is absent, the walk still gives the right answer.
	 */
	private Set<Node> keepNodes = new HashSet<Node>();
	private String id;

	public EnhancedEnvelopedFilter(Iterator iterator, String id) {
		super(iterator);
		this.id = id;
	}

	/**
	 * Decides for every node if it needs to be filtered (pruned).
	 * 
	 * @param obj
	 *          the object responsible for the event.
	 * @return <code>true</code> if the node is a matching Signature element or lies within one.
	 */
	protected boolean skip(Object obj) throws SkipException {
		if (obj instanceof Node) {
			Node n = (Node) obj;
			return isAncestorOrSelfSignature(n);
		}
		return false;
	}

	/**
	 * Sprawdza czy wezel jest elementem Signature lub jego potomkiem.
	 * 
	 * @param node
	 * @return
	 */
	private boolean isAncestorOrSelfSignature(Node node) {
		if ("http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI()) && "Signature".equals(node.getLocalName())) {
			// The self check runs before the cache, so a matching Signature nested under a kept
			// node is still pruned. A non-Element node with this name is pruned whatever the id.
			if (!StringUtils.isNotBlank(id) || !(node instanceof Element)
					|| id.equals(((Element) node).getAttribute("Id"))) {
				return true;
			}
		}
		Element parent = getParentElement(node);
		if (keepNodes.contains(parent)) {
			keepNodes.add(node);
			return false;
		}
		while (parent != null) {
			if ("http://www.w3.org/2000/09/xmldsig#".equals(parent.getNamespaceURI()) && "Signature".equals(parent.getLocalName())) {
				if (!StringUtils.isNotBlank(id)) {
					return true;
				}
				String foundId = parent.getAttribute("Id");
				if (id.equals(foundId)) {
					return true;
				}
			}
			parent = getParentElement(parent);
		}
		keepNodes.add(node);
		return false;
	}

	/**
	 * Zwraca rodzica wezła
	 * 
	 * @param node wezeł, którego rodzic ma zostać zwrócony
	 * @return rodzic wezła
	 */
	private Element getParentElement(Node node) {
		// DOM attributes have no parent node. The owner element is used so that a Signature's
		// attributes are pruned with it.
		if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			return ((Attr) node).getOwnerElement();
		}
		Node parent = node.getParentNode();
		if (parent == null) {
			return null;
		} else
			return parent.getNodeType() == Node.ELEMENT_NODE ? (Element) parent : null;
	}
}
