/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl (not served by any registry): the XAdES time-stamp properties (SignatureTimeStamp, RefsOnlyTimeStamp, SigAndRefsTimeStamp, ArchiveTimeStamp, AllDataObjectsTimeStamp, IndividualDataObjectsTimeStamp): the covered data per XAdES 1.3.2 (implicit mechanism), the token from the caller's TimeStampProcessor, and its verification. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XAdESTimeStampImpl extends XAdESStructure implements XAdESTimeStamp {

    private static final List<String> REFS = Arrays.asList("CompleteCertificateRefs", "CompleteRevocationRefs",
            "AttributeCertificateRefs", "AttributeRevocationRefs");
    private static final List<String> SIG_AND_REFS = Arrays.asList("SignatureTimeStamp", "CompleteCertificateRefs",
            "CompleteRevocationRefs", "AttributeCertificateRefs", "AttributeRevocationRefs");
    private static final List<String> ARCHIVE = Arrays.asList("SignatureTimeStamp", "CompleteCertificateRefs",
            "CompleteRevocationRefs", "AttributeCertificateRefs", "AttributeRevocationRefs", "CertificateValues",
            "RevocationValues", "SigAndRefsTimeStamp", "RefsOnlyTimeStamp", "ArchiveTimeStamp");

    private final String c14nAlgorithm;
    private TSPTimeStampTokenImpl token;

    protected XAdESTimeStampImpl(CanonicalizationMethod c14n, String id) {
        this.c14nAlgorithm = c14n == null ? CanonicalizationMethod.INCLUSIVE : c14n.getAlgorithm();
        this.id = id;
    }

    protected XAdESTimeStampImpl(Element e) {
        super(e);
        Element c = child(e, DS, "CanonicalizationMethod");
        this.c14nAlgorithm = c == null ? CanonicalizationMethod.INCLUSIVE : c.getAttributeNS(null, "Algorithm");
        String t = childText(e, NS, "EncapsulatedTimeStamp");
        try {
            this.token = t == null ? null : new TSPTimeStampTokenImpl(unbase64(t));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid EncapsulatedTimeStamp in " + e.getLocalName(), ex);
        }
    }

    /** The property object for a time-stamp element, by its local name (null for an unknown one). */
    public static XAdESTimeStampImpl unmarshal(Element e) {
        String n = e.getLocalName();
        if ("SignatureTimeStamp".equals(n)) return new Signature(e);
        if ("RefsOnlyTimeStamp".equals(n)) return new RefsOnly(e);
        if ("SigAndRefsTimeStamp".equals(n)) return new SigAndRefs(e);
        if ("ArchiveTimeStamp".equals(n)) return new Archive(e);
        if ("AllDataObjectsTimeStamp".equals(n)) return new AllDataObjects(e);
        if ("IndividualDataObjectsTimeStamp".equals(n)) return new IndividualDataObjects(e);
        return null;
    }

    public TimeStampToken getTimeStampToken() {
        return token;
    }

    /** The octets covered by this time-stamp; with before set, only properties preceding it count. */
    protected abstract byte[] coveredData(Element signature, Element unsignedSignatureProperties, Node before,
            XMLCryptoContext context) throws Exception;

    /** Obtains the token over the covered data from the context's TimeStampProcessor. */
    public void timeStamp(Element signature, Element unsignedSignatureProperties, DOMCryptoContext context)
            throws XMLSignatureException {
        Object processor = context.get(TimeStampProcessor.class.getName());
        if (!(processor instanceof TimeStampProcessor)) {
            throw new XMLSignatureException("No " + TimeStampProcessor.class.getName() + " in the context");
        }
        try {
            byte[] data = coveredData(signature, unsignedSignatureProperties, null, context);
            TimeStampToken t = ((TimeStampProcessor) processor).timeStamp(data);
            this.token = new TSPTimeStampTokenImpl(((TSPTimeStampToken) t).getDEREncoded());
        } catch (XMLSignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLSignatureException("Time-stamping failed: " + e.getMessage(), e);
        }
    }

    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        if (element == null || token == null) {
            throw new XMLSignatureException("Time-stamp " + id + " has no element or token");
        }
        Element signature = (Element) element.getParentNode();
        while (signature != null && !(DS.equals(signature.getNamespaceURI()) && "Signature".equals(signature.getLocalName()))) {
            signature = signature.getParentNode() instanceof Element ? (Element) signature.getParentNode() : null;
        }
        try {
            byte[] data = coveredData(signature, (Element) element.getParentNode(), element, context);
            return token.verify(data);
        } catch (Exception e) {
            throw new XMLSignatureException("Time-stamp " + id + " validation error: " + e.getMessage(), e);
        }
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (token == null) {
            throw new MarshalException("Time-stamp " + id + " has no token");
        }
        create(context, e, null, DS, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", c14nAlgorithm);
        try {
            text(context, e, NS, "EncapsulatedTimeStamp", base64(token.getDEREncoded()));
        } catch (Exception ex) {
            throw new MarshalException(ex);
        }
    }

    // ---- covered data ----

    protected byte[] c14n(Node n) throws Exception {
        return XAdESStructure.c14n(c14nAlgorithm, n);
    }

    protected void properties(ByteArrayOutputStream out, Element usp, Node before, List<String> names) throws Exception {
        for (Element c : children(usp)) {
            if (c == before) {
                break;
            }
            if (NS.equals(c.getNamespaceURI()) && names.contains(c.getLocalName())) {
                out.write(c14n(c));
            }
        }
    }

    /** The transformed data of the signature's references (all but the SignedProperties one when asked). */
    protected static void references(ByteArrayOutputStream out, Element signature, XMLCryptoContext context,
            boolean withSignedProperties) throws Exception {
        DOMValidateContext vc = new DOMValidateContext(new KeySelector() {
            public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
                throw new KeySelectorException("no key needed");
            }
        }, signature);
        vc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        vc.setProperty("org.apache.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        if (context != null) {
            vc.setBaseURI(context.getBaseURI());
            if (context.getURIDereferencer() != null) {
                vc.setURIDereferencer(context.getURIDereferencer());
            }
        }
        registerIds(vc, owner(signature).getDocumentElement());
        XMLSignature s = factory().unmarshalXMLSignature(vc);
        for (Object o : s.getSignedInfo().getReferences()) {
            Reference r = (Reference) o;
            if (!withSignedProperties && "http://uri.etsi.org/01903#SignedProperties".equals(r.getType())) {
                continue;
            }
            r.validate(vc);
            out.write(r.getDigestInputStream().readAllBytes());
        }
    }

    public static class Signature extends XAdESTimeStampImpl implements SignatureTimeStamp {

        public Signature(CanonicalizationMethod c14n, String id) {
            super(c14n, id);
        }

        public Signature(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "SignatureTimeStamp";
        }

        protected byte[] coveredData(Element sig, Element usp, Node before, XMLCryptoContext ctx) throws Exception {
            return c14n(child(sig, DS, "SignatureValue"));
        }
    }

    public static class RefsOnly extends XAdESTimeStampImpl implements RefsOnlyTimeStamp {

        public RefsOnly(CanonicalizationMethod c14n, String id) {
            super(c14n, id);
        }

        public RefsOnly(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "RefsOnlyTimeStamp";
        }

        protected byte[] coveredData(Element sig, Element usp, Node before, XMLCryptoContext ctx) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            properties(out, usp, before, REFS);
            return out.toByteArray();
        }
    }

    public static class SigAndRefs extends XAdESTimeStampImpl implements SigAndRefsTimeStamp {

        public SigAndRefs(CanonicalizationMethod c14n, String id) {
            super(c14n, id);
        }

        public SigAndRefs(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "SigAndRefsTimeStamp";
        }

        protected byte[] coveredData(Element sig, Element usp, Node before, XMLCryptoContext ctx) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(c14n(child(sig, DS, "SignatureValue")));
            properties(out, usp, before, SIG_AND_REFS);
            return out.toByteArray();
        }
    }

    public static class Archive extends XAdESTimeStampImpl implements ArchiveTimeStamp {

        public Archive(CanonicalizationMethod c14n, String id) {
            super(c14n, id);
        }

        public Archive(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "ArchiveTimeStamp";
        }

        protected byte[] coveredData(Element sig, Element usp, Node before, XMLCryptoContext ctx) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            references(out, sig, ctx, true);
            for (String n : new String[] {"SignedInfo", "SignatureValue", "KeyInfo"}) {
                Element c = child(sig, DS, n);
                if (c != null) {
                    out.write(c14n(c));
                }
            }
            properties(out, usp, before, ARCHIVE);
            for (Element o : children(sig, DS, "Object")) {
                if (child(o, NS, "QualifyingProperties") == null) {
                    out.write(c14n(o));
                }
            }
            return out.toByteArray();
        }
    }

    public static class AllDataObjects extends XAdESTimeStampImpl implements AllDataObjectsTimeStamp {

        public AllDataObjects(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "AllDataObjectsTimeStamp";
        }

        protected byte[] coveredData(Element sig, Element usp, Node before, XMLCryptoContext ctx) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            references(out, sig, ctx, false);
            return out.toByteArray();
        }
    }

    public static class IndividualDataObjects extends XAdESTimeStampImpl implements IndividualDataObjectsTimeStamp {

        public IndividualDataObjects(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "IndividualDataObjectsTimeStamp";
        }

        protected byte[] coveredData(Element sig, Element usp, Node before, XMLCryptoContext ctx) throws Exception {
            throw new XMLSignatureException("IndividualDataObjectsTimeStamp (xades:Include) is not supported");
        }
    }
}
