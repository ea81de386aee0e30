/* Stand-in for IAIK's iaik.xml.filter.impl.dsig.Canonicalizer (not served by any registry):
 * canonicalizes a node-set (inclusive or exclusive, with or without comments) by handing on to
 * Santuario's canonicalizers; the whole output comes as one piece. */
package iaik.xml.filter.impl.dsig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.xml.security.Init;
import org.w3c.dom.Node;

public class Canonicalizer {

    private final Iterator<Node> nodes;
    private final String algorithm;
    private final String inclusivePrefixes;
    private boolean done;

    public Canonicalizer(Iterator<Node> nodes, boolean withComments, boolean exclusive, String inclusivePrefixes) {
        this.nodes = nodes;
        this.inclusivePrefixes = inclusivePrefixes;
        if (exclusive) {
            algorithm = withComments ? "http://www.w3.org/2001/10/xml-exc-c14n#WithComments"
                    : "http://www.w3.org/2001/10/xml-exc-c14n#";
        } else {
            algorithm = withComments ? "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"
                    : "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
        }
    }

    /** @return the canonical bytes on the first call, null afterwards */
    public byte[] processNextNode() throws IOException {
        if (done) {
            return null;
        }
        done = true;
        Set<Node> set = new LinkedHashSet<Node>();
        while (nodes.hasNext()) {
            set.add(nodes.next());
        }
        if (set.isEmpty()) {
            return null;
        }
        try {
            Init.init();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            org.apache.xml.security.c14n.Canonicalizer c14n = org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm);
            if (inclusivePrefixes != null) {
                c14n.canonicalizeXPathNodeSet(set, inclusivePrefixes, out);
            } else {
                c14n.canonicalizeXPathNodeSet(set, out);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
