/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.RevocationRefsImpl (not served by any registry): xades:CompleteRevocationRefs / AttributeRevocationRefs (CRLRefs, OCSPRefs, OtherRefs). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public abstract class RevocationRefsImpl extends XAdESStructure {

    protected final List<CRLRefImpl> crlRefs = new ArrayList<CRLRefImpl>();
    protected final List<OCSPRefImpl> ocspRefs = new ArrayList<OCSPRefImpl>();
    protected final List<OtherRefImpl> otherRefs = new ArrayList<OtherRefImpl>();

    protected RevocationRefsImpl(List<?> crlRefs, List<?> ocspRefs, List<?> otherRefs, String id) {
        if (crlRefs != null) {
            for (Object o : crlRefs) {
                this.crlRefs.add((CRLRefImpl) o);
            }
        }
        if (ocspRefs != null) {
            for (Object o : ocspRefs) {
                this.ocspRefs.add((OCSPRefImpl) o);
            }
        }
        if (otherRefs != null) {
            for (Object o : otherRefs) {
                this.otherRefs.add((OtherRefImpl) o);
            }
        }
        this.id = id;
    }

    protected RevocationRefsImpl(Element e) {
        super(e);
        Element c;
        if ((c = child(e, NS, "CRLRefs")) != null) {
            for (Element r : children(c, NS, "CRLRef")) {
                crlRefs.add(new CRLRefImpl(r));
            }
        }
        if ((c = child(e, NS, "OCSPRefs")) != null) {
            for (Element r : children(c, NS, "OCSPRef")) {
                ocspRefs.add(new OCSPRefImpl(r));
            }
        }
        if ((c = child(e, NS, "OtherRefs")) != null) {
            for (Element r : children(c, NS, "OtherRef")) {
                otherRefs.add(new OtherRefImpl(r));
            }
        }
    }

    public List getCRLRefs() {
        return crlRefs;
    }

    public List getOCSPRefs() {
        return ocspRefs;
    }

    public List getOtherRefs() {
        return otherRefs;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (!crlRefs.isEmpty()) {
            Element c = create(context, e, null, NS, "CRLRefs");
            for (CRLRefImpl r : crlRefs) {
                r.marshal(context, c, null);
            }
        }
        if (!ocspRefs.isEmpty()) {
            Element c = create(context, e, null, NS, "OCSPRefs");
            for (OCSPRefImpl r : ocspRefs) {
                r.marshal(context, c, null);
            }
        }
        if (!otherRefs.isEmpty()) {
            Element c = create(context, e, null, NS, "OtherRefs");
            for (OtherRefImpl r : otherRefs) {
                r.marshal(context, c, null);
            }
        }
    }

    public static class Complete extends RevocationRefsImpl implements CompleteRevocationRefs {

        public Complete(List<?> crlRefs, List<?> ocspRefs, List<?> otherRefs, String id) {
            super(crlRefs, ocspRefs, otherRefs, id);
        }

        public Complete(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "CompleteRevocationRefs";
        }
    }

    public static class Attribute extends RevocationRefsImpl implements AttributeRevocationRefs {

        public Attribute(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "AttributeRevocationRefs";
        }
    }
}
