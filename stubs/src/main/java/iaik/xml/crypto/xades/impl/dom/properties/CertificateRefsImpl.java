/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CertificateRefsImpl (not served by any registry): xades:CompleteCertificateRefs / AttributeCertificateRefs (CertRefs of xades:Cert). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.CompleteCertificateRefs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public abstract class CertificateRefsImpl extends XAdESStructure {

    protected final List<CertIDImpl> certRefs = new ArrayList<CertIDImpl>();

    protected CertificateRefsImpl(List<?> certRefs, String id) {
        for (Object o : certRefs) {
            this.certRefs.add((CertIDImpl) o);
        }
        this.id = id;
    }

    protected CertificateRefsImpl(Element e) {
        super(e);
        Element refs = child(e, NS, "CertRefs");
        if (refs != null) {
            for (Element c : children(refs, NS, "Cert")) {
                certRefs.add(new CertIDImpl(c));
            }
        }
    }

    public List getCertRefs() {
        return certRefs;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        Element refs = create(context, e, null, NS, "CertRefs");
        for (CertIDImpl c : certRefs) {
            c.marshal(context, refs, null);
        }
    }

    public static class Complete extends CertificateRefsImpl implements CompleteCertificateRefs {

        public Complete(List<?> certRefs, String id) {
            super(certRefs, id);
        }

        public Complete(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "CompleteCertificateRefs";
        }
    }

    public static class Attribute extends CertificateRefsImpl implements AttributeCertificateRefs {

        public Attribute(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "AttributeCertificateRefs";
        }
    }
}
