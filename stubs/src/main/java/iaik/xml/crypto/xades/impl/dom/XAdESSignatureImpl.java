/*
 * Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl (not served by any registry): a XAdES
 * signature over Santuario's JSR 105 DOM XMLSignature. Signing marshals the QualifyingProperties (held in a
 * ds:Object) into the target document first so the SignedProperties reference resolves, adding that reference
 * (re-building the Santuario signature) when the SignedInfo lacks it; validation is handed on to Santuario; the
 * append* methods add unsigned properties (countersignatures, time-stamps, validation data) to the DOM.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESStructure;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XAdESSignatureImpl implements XAdESSignature {

    private static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

    private XMLSignature signature;
    private Element signatureElement;
    private QualifyingPropertiesImpl qualifyingProperties;

    /** A new (not yet signed) signature; its QualifyingProperties, if any, sit in one of its ds:Objects. */
    public XAdESSignatureImpl(XMLSignature signature) {
        this.signature = signature;
        for (Object o : signature.getObjects()) {
            for (Object c : ((XMLObject) o).getContent()) {
                if (c instanceof QualifyingPropertiesImpl) {
                    qualifyingProperties = (QualifyingPropertiesImpl) c;
                }
            }
        }
    }

    /** A signature read from its ds:Signature element. */
    public XAdESSignatureImpl(XMLSignature signature, Element signatureElement) {
        this.signature = signature;
        this.signatureElement = signatureElement;
        readQualifyingProperties();
    }

    private void readQualifyingProperties() {
        for (Element o : XAdESStructure.children(signatureElement, XAdESStructure.DS, "Object")) {
            Element q = XAdESStructure.child(o, XAdESStructure.NS, "QualifyingProperties");
            if (q != null) {
                qualifyingProperties = new QualifyingPropertiesImpl(q);
                return;
            }
        }
    }

    /** The ds:Signature element (null before signing). */
    public Node getNode() {
        return signatureElement;
    }

    public QualifyingProperties getQualifyingProperties() {
        return qualifyingProperties;
    }

    public String getId() {
        return signature.getId();
    }

    public KeyInfo getKeyInfo() {
        return signature.getKeyInfo();
    }

    public SignedInfo getSignedInfo() {
        return signatureElement == null ? signature.getSignedInfo() : new DOMSignedInfo(signature.getSignedInfo());
    }

    public List getObjects() {
        List<?> objects = signature.getObjects();
        if (signatureElement == null) {
            return objects;
        }
        List<Element> elements = XAdESStructure.children(signatureElement, XAdESStructure.DS, "Object");
        if (elements.size() != objects.size()) {
            return objects;
        }
        List<XMLObject> result = new ArrayList<XMLObject>();
        for (int i = 0; i < objects.size(); i++) {
            result.add(new DOMObject((XMLObject) objects.get(i), elements.get(i)));
        }
        return result;
    }

    public SignatureValue getSignatureValue() {
        return signature.getSignatureValue();
    }

    public KeySelectorResult getKeySelectorResult() {
        return signature.getKeySelectorResult();
    }

    public boolean isFeatureSupported(String feature) {
        return signature.isFeatureSupported(feature);
    }

    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        context.setProperty("org.apache.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        return signature.validate(context);
    }

    public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException {
        DOMSignContext dsc = (DOMSignContext) context;
        Node parent = dsc.getParent();
        Node next = dsc.getNextSibling();
        if (qualifyingProperties != null && qualifyingProperties.getNode() == null) {
            DocumentFragment holder = XAdESStructure.owner(parent).createDocumentFragment();
            Element q = qualifyingProperties.marshal(dsc, holder, null);
            XAdESStructure.registerIds(dsc, q);
        }
        addSignedPropertiesReference();
        signature.sign(context);
        Node s = next != null ? next.getPreviousSibling() : parent.getLastChild();
        if (s instanceof Element && XAdESStructure.DS.equals(s.getNamespaceURI()) && "Signature".equals(s.getLocalName())) {
            signatureElement = (Element) s;
        }
    }

    private void addSignedPropertiesReference() throws XMLSignatureException {
        SignedProperties sp = qualifyingProperties == null ? null : qualifyingProperties.getSignedProperties();
        if (sp == null || ((XAdESStructure) sp).getId() == null) {
            return;
        }
        SignedInfo si = signature.getSignedInfo();
        List<Reference> references = new ArrayList<Reference>();
        for (Object o : si.getReferences()) {
            Reference r = (Reference) o;
            if (SIGNED_PROPERTIES.equals(r.getType())) {
                return;
            }
            references.add(r);
        }
        try {
            XMLSignatureFactory f = XAdESStructure.factory();
            DigestMethod dm = references.isEmpty() ? f.newDigestMethod(DigestMethod.SHA256, null)
                    : references.get(0).getDigestMethod();
            references.add(f.newReference("#" + ((XAdESStructure) sp).getId(), dm, null, SIGNED_PROPERTIES, null));
            SignedInfo nsi = f.newSignedInfo(si.getCanonicalizationMethod(), si.getSignatureMethod(), references, si.getId());
            signature = f.newXMLSignature(nsi, signature.getKeyInfo(), signature.getObjects(), signature.getId(),
                    signature.getSignatureValue().getId());
        } catch (Exception e) {
            throw new XMLSignatureException("Cannot add the SignedProperties reference", e);
        }
    }

    // ---- unsigned properties ----

    private Element unsignedSignatureProperties(DOMExtensionContext context) throws MarshalException {
        if (qualifyingProperties == null || qualifyingProperties.getNode() == null || signatureElement == null) {
            throw new MarshalException("Signature " + getId() + " has no marshalled QualifyingProperties");
        }
        Element q = (Element) qualifyingProperties.getNode();
        Element up = XAdESStructure.child(q, XAdESStructure.NS, "UnsignedProperties");
        if (up == null) {
            up = XAdESStructure.create(context, q, null, XAdESStructure.NS, "UnsignedProperties");
        }
        Element usp = XAdESStructure.child(up, XAdESStructure.NS, "UnsignedSignatureProperties");
        if (usp == null) {
            usp = XAdESStructure.create(context, up, up.getFirstChild(), XAdESStructure.NS, "UnsignedSignatureProperties");
        }
        return usp;
    }

    private void append(DOMExtensionContext context, Object... properties) throws MarshalException {
        Element usp = unsignedSignatureProperties(context);
        for (Object p : properties) {
            if (p != null) {
                ((XAdESStructure) p).marshal(context, usp, null);
            }
        }
        refresh();
    }

    private void appendTimeStamp(XAdESTimeStamp timeStamp, DOMExtensionContext context)
            throws MarshalException, XMLSignatureException {
        Element usp = unsignedSignatureProperties(context);
        ((XAdESTimeStampImpl) timeStamp).timeStamp(signatureElement, usp, context);
        ((XAdESStructure) timeStamp).marshal(context, usp, null);
        refresh();
    }

    private void refresh() {
        qualifyingProperties = new QualifyingPropertiesImpl((Element) qualifyingProperties.getNode());
    }

    public void appendCounterSignature(CounterSignature counterSignature, DOMExtensionContext context)
            throws MarshalException, XMLSignatureException {
        Element usp = unsignedSignatureProperties(context);
        Element e = ((XAdESStructure) counterSignature).marshal(context, usp, null);
        context.setCounterSignatureElement(e);
        refresh();
    }

    public void appendSignatureTimeStamp(SignatureTimeStamp timeStamp, DOMExtensionContext context)
            throws MarshalException, XMLSignatureException {
        appendTimeStamp(timeStamp, context);
    }

    public void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
            AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs,
            DOMExtensionContext context) throws MarshalException, XMLSignatureException {
        append(context, certificateRefs, revocationRefs, attributeCertificateRefs, attributeRevocationRefs);
    }

    public void appendValidationRefsTimeStamp(XAdESTimeStamp timeStamp, DOMExtensionContext context)
            throws MarshalException, XMLSignatureException {
        appendTimeStamp(timeStamp, context);
    }

    public void appendValidationValues(CertificateValues certificateValues, RevocationValues revocationValues,
            AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues,
            DOMExtensionContext context) throws MarshalException, XMLSignatureException {
        append(context, certificateValues, revocationValues, attrAuthoritiesCertValues, attributeRevocationValues);
    }

    public void appendArchiveTimeStamp(ArchiveTimeStamp timeStamp, DOMExtensionContext context)
            throws MarshalException, XMLSignatureException {
        appendTimeStamp(timeStamp, context);
    }

    // ---- DOM views of a read signature's parts ----

    /** A ds:Object of a read signature, also usable as a DOMStructure (its element). */
    private static class DOMObject extends DOMStructure implements XMLObject {

        private final XMLObject object;

        DOMObject(XMLObject object, Element element) {
            super(element);
            this.object = object;
        }

        public List getContent() {
            return object.getContent();
        }

        public String getId() {
            return object.getId();
        }

        public String getMimeType() {
            return object.getMimeType();
        }

        public String getEncoding() {
            return object.getEncoding();
        }
    }

    /** The SignedInfo of a read signature whose references are also DOMStructures (their elements). */
    private class DOMSignedInfo implements SignedInfo {

        private final SignedInfo signedInfo;

        DOMSignedInfo(SignedInfo signedInfo) {
            this.signedInfo = signedInfo;
        }

        public CanonicalizationMethod getCanonicalizationMethod() {
            return signedInfo.getCanonicalizationMethod();
        }

        public SignatureMethod getSignatureMethod() {
            return signedInfo.getSignatureMethod();
        }

        public List getReferences() {
            Element si = XAdESStructure.child(signatureElement, XAdESStructure.DS, "SignedInfo");
            List<Element> elements = XAdESStructure.children(si, XAdESStructure.DS, "Reference");
            List<?> references = signedInfo.getReferences();
            if (elements.size() != references.size()) {
                return references;
            }
            List<Reference> result = new ArrayList<Reference>();
            for (int i = 0; i < references.size(); i++) {
                result.add(new DOMReference((Reference) references.get(i), elements.get(i)));
            }
            return result;
        }

        public String getId() {
            return signedInfo.getId();
        }

        public InputStream getCanonicalizedData() {
            return signedInfo.getCanonicalizedData();
        }

        public boolean isFeatureSupported(String feature) {
            return signedInfo.isFeatureSupported(feature);
        }
    }

    private static class DOMReference extends DOMStructure implements Reference {

        private final Reference reference;

        DOMReference(Reference reference, Element element) {
            super(element);
            this.reference = reference;
        }

        public List getTransforms() {
            return reference.getTransforms();
        }

        public DigestMethod getDigestMethod() {
            return reference.getDigestMethod();
        }

        public String getId() {
            return reference.getId();
        }

        public byte[] getDigestValue() {
            return reference.getDigestValue();
        }

        public byte[] getCalculatedDigestValue() {
            return reference.getCalculatedDigestValue();
        }

        public boolean validate(XMLValidateContext context) throws XMLSignatureException {
            return reference.validate(context);
        }

        public Data getDereferencedData() {
            return reference.getDereferencedData();
        }

        public InputStream getDigestInputStream() {
            return reference.getDigestInputStream();
        }

        public String getURI() {
            return reference.getURI();
        }

        public String getType() {
            return reference.getType();
        }
    }
}
