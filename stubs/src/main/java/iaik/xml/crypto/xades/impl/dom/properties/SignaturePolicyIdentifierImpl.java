/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdentifierImpl (not served by any registry): xades:SignaturePolicyIdentifier with its SignaturePolicyId, SigPolicyQualifier and SPURI parts. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignaturePolicyIdentifierImpl extends XAdESStructure implements SignaturePolicyIdentifier {

    private final PolicyIdImpl policyId;

    public SignaturePolicyIdentifierImpl(SignaturePolicyId policyId) {
        this.policyId = (PolicyIdImpl) policyId;
    }

    public SignaturePolicyIdentifierImpl(Element e) {
        super(e);
        this.policyId = null;
    }

    protected String getLocalName() {
        return "SignaturePolicyIdentifier";
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (policyId == null) {
            create(context, e, null, NS, "SignaturePolicyImplied");
        } else {
            policyId.marshal(context, e, null);
        }
    }

    /** xades:SignaturePolicyId: policy identifier, hash of the policy document and qualifiers. */
    public static class PolicyIdImpl extends XAdESStructure implements SignaturePolicyId {

        private final ObjectIdentifierImpl sigPolicyId;
        private final DigestMethod digestMethod;
        private final byte[] hash;
        private final List<SigPolicyQualifier> qualifiers;

        public PolicyIdImpl(ObjectIdentifier sigPolicyId, DigestMethod digestMethod, Data policy, List<?> qualifiers) {
            try {
                this.sigPolicyId = (ObjectIdentifierImpl) sigPolicyId;
                this.digestMethod = digestMethod;
                this.hash = digest(digestMethod.getAlgorithm(), ((OctetStreamData) policy).getOctetStream().readAllBytes());
                this.qualifiers = new ArrayList<SigPolicyQualifier>();
                if (qualifiers != null) {
                    for (Object q : qualifiers) {
                        this.qualifiers.add((SigPolicyQualifier) q);
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot hash the signature policy: " + e.getMessage(), e);
            }
        }

        protected String getLocalName() {
            return "SignaturePolicyId";
        }

        protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
            sigPolicyId.marshalAs("SigPolicyId", context, e);
            digestAlgAndValue(context, e, "SigPolicyHash", digestMethod, hash);
            if (!qualifiers.isEmpty()) {
                Element qs = create(context, e, null, NS, "SigPolicyQualifiers");
                for (SigPolicyQualifier q : qualifiers) {
                    ((XAdESStructure) q).marshal(context, qs, null);
                }
            }
        }
    }

    /** xades:SigPolicyQualifier holding its content structures (e.g. an SPURI). */
    public static class QualifierImpl extends XAdESStructure implements SigPolicyQualifier {

        private final List<?> content;

        public QualifierImpl(List<?> content) {
            this.content = content;
        }

        protected String getLocalName() {
            return "SigPolicyQualifier";
        }

        protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
            for (Object o : content) {
                if (o instanceof XAdESStructure) {
                    ((XAdESStructure) o).marshal(context, e, null);
                } else {
                    Node n = ((javax.xml.crypto.dom.DOMStructure) o).getNode();
                    e.appendChild(owner(e).importNode(n, true));
                }
            }
        }
    }

    /** xades:SPURI, the policy document's URL. */
    public static class SPURIImpl extends XAdESStructure implements XMLStructure {

        private final String uri;

        public SPURIImpl(String uri) {
            this.uri = uri;
        }

        protected String getLocalName() {
            return "SPURI";
        }

        protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
            e.appendChild(owner(e).createTextNode(uri));
        }
    }
}
