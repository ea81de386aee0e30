/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignerRoleImpl (not served by any registry): xades:SignerRole with its ClaimedRole and CertifiedRole parts. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertifiedRole;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.SignerRole;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignerRoleImpl extends XAdESStructure implements SignerRole {

    private final List<ClaimedRoleImpl> claimedRoles = new ArrayList<ClaimedRoleImpl>();
    private final List<CertifiedRoleImpl> certifiedRoles = new ArrayList<CertifiedRoleImpl>();

    public SignerRoleImpl(List<?> claimedRoles, List<?> certifiedRoles) {
        if (claimedRoles != null) {
            for (Object o : claimedRoles) {
                this.claimedRoles.add((ClaimedRoleImpl) o);
            }
        }
        if (certifiedRoles != null) {
            for (Object o : certifiedRoles) {
                this.certifiedRoles.add((CertifiedRoleImpl) o);
            }
        }
    }

    public SignerRoleImpl(Element e) {
        super(e);
        for (Element r : children(child(e, NS, "ClaimedRoles") == null ? e : child(e, NS, "ClaimedRoles"), NS, "ClaimedRole")) {
            claimedRoles.add(new ClaimedRoleImpl(r));
        }
        Element cr = child(e, NS, "CertifiedRoles");
        if (cr != null) {
            for (Element r : children(cr, NS, "CertifiedRole")) {
                certifiedRoles.add(new CertifiedRoleImpl(r));
            }
        }
    }

    protected String getLocalName() {
        return "SignerRole";
    }

    public List getClaimedRoles() {
        return claimedRoles;
    }

    public List getCertifiedRoles() {
        return certifiedRoles;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (!claimedRoles.isEmpty()) {
            Element c = create(context, e, null, NS, "ClaimedRoles");
            for (ClaimedRoleImpl r : claimedRoles) {
                r.marshal(context, c, null);
            }
        }
        if (!certifiedRoles.isEmpty()) {
            Element c = create(context, e, null, NS, "CertifiedRoles");
            for (CertifiedRoleImpl r : certifiedRoles) {
                r.marshal(context, c, null);
            }
        }
    }

    /** xades:ClaimedRole: any content (DOM nodes). */
    public static class ClaimedRoleImpl extends XAdESStructure implements ClaimedRole {

        private final List<DOMStructure> content = new ArrayList<DOMStructure>();

        public ClaimedRoleImpl(List<?> content) {
            for (Object o : content) {
                this.content.add((DOMStructure) o);
            }
        }

        public ClaimedRoleImpl(Element e) {
            super(e);
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                content.add(new DOMStructure(n));
            }
        }

        protected String getLocalName() {
            return "ClaimedRole";
        }

        public List getContent() {
            return content;
        }

        protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
            for (DOMStructure s : content) {
                e.appendChild(owner(e).importNode(s.getNode(), true));
            }
        }
    }

    /** xades:CertifiedRole: a base64 attribute certificate. */
    public static class CertifiedRoleImpl extends XAdESStructure implements CertifiedRole {

        private final byte[] encoded;
        private final String encoding;

        public CertifiedRoleImpl(byte[] encoded, String id, String encoding) {
            this.encoded = encoded.clone();
            this.id = id;
            this.encoding = encoding;
        }

        public CertifiedRoleImpl(Element e) {
            super(e);
            this.encoded = unbase64(e.getTextContent());
            this.encoding = attr(e, "Encoding");
        }

        protected String getLocalName() {
            return "CertifiedRole";
        }

        public byte[] getEncoded() {
            return encoded.clone();
        }

        protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
            if (encoding != null) {
                e.setAttributeNS(null, "Encoding", encoding);
            }
            e.appendChild(owner(e).createTextNode(base64(encoded)));
        }
    }
}
