/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl (not served by any registry): xades:UnsignedSignatureProperties; its properties are kept in document order. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class UnsignedSignaturePropertiesImpl extends XAdESStructure implements UnsignedSignatureProperties {

    private final List<Object> properties = new ArrayList<Object>();

    public UnsignedSignaturePropertiesImpl(List<?> counterSignatures, List<?> signatureTimeStamps,
            CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
            AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs,
            List<?> refsTimeStamps, CertificateValues certificateValues, RevocationValues revocationValues,
            AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues,
            List<?> archiveTimeStamps, String id) {
        addAll(counterSignatures);
        addAll(signatureTimeStamps);
        add(certificateRefs);
        add(revocationRefs);
        add(attributeCertificateRefs);
        add(attributeRevocationRefs);
        addAll(refsTimeStamps);
        add(certificateValues);
        add(revocationValues);
        add(attrAuthoritiesCertValues);
        add(attributeRevocationValues);
        addAll(archiveTimeStamps);
        this.id = id;
    }

    public UnsignedSignaturePropertiesImpl(Element e) {
        super(e);
        for (Element c : children(e)) {
            if (!NS.equals(c.getNamespaceURI())) {
                continue;
            }
            String n = c.getLocalName();
            if ("CounterSignature".equals(n)) {
                properties.add(new CounterSignatureImpl(c));
            } else if (n.endsWith("TimeStamp")) {
                add(XAdESTimeStampImpl.unmarshal(c));
            } else if ("CompleteCertificateRefs".equals(n)) {
                properties.add(new CertificateRefsImpl.Complete(c));
            } else if ("AttributeCertificateRefs".equals(n)) {
                properties.add(new CertificateRefsImpl.Attribute(c));
            } else if ("CompleteRevocationRefs".equals(n)) {
                properties.add(new RevocationRefsImpl.Complete(c));
            } else if ("AttributeRevocationRefs".equals(n)) {
                properties.add(new RevocationRefsImpl.Attribute(c));
            } else if ("CertificateValues".equals(n)) {
                properties.add(new CertificateValuesImpl.Values(c));
            } else if ("AttrAuthoritiesCertValues".equals(n)) {
                properties.add(new CertificateValuesImpl.AttrAuthorities(c));
            } else if ("RevocationValues".equals(n)) {
                properties.add(new RevocationValuesImpl.Values(c));
            } else if ("AttributeRevocationValues".equals(n)) {
                properties.add(new RevocationValuesImpl.Attribute(c));
            }
        }
    }

    private void add(Object o) {
        if (o != null) {
            properties.add(o);
        }
    }

    private void addAll(List<?> l) {
        if (l != null) {
            for (Object o : l) {
                add(o);
            }
        }
    }

    private List<Object> all(Class<?> type) {
        List<Object> result = new ArrayList<Object>();
        for (Object o : properties) {
            if (type.isInstance(o)) {
                result.add(o);
            }
        }
        return result;
    }

    private <T> T first(Class<T> type) {
        List<Object> l = all(type);
        return l.isEmpty() ? null : type.cast(l.get(0));
    }

    protected String getLocalName() {
        return "UnsignedSignatureProperties";
    }

    public List getCounterSignatures() {
        return all(CounterSignatureImpl.class);
    }

    public List getSignatureTimeStamps() {
        return all(XAdESTimeStampImpl.Signature.class);
    }

    public CompleteCertificateRefs getCompleteCertificateRefs() {
        return first(CompleteCertificateRefs.class);
    }

    public CompleteRevocationRefs getCompleteRevocationRefs() {
        return first(CompleteRevocationRefs.class);
    }

    public AttributeCertificateRefs getAttributeCertificateRefs() {
        return first(AttributeCertificateRefs.class);
    }

    public AttributeRevocationRefs getAttributeRevocationRefs() {
        return first(AttributeRevocationRefs.class);
    }

    public List getRefsTimeStamps() {
        List<Object> result = new ArrayList<Object>();
        for (Object o : properties) {
            if (o instanceof XAdESTimeStampImpl.SigAndRefs || o instanceof XAdESTimeStampImpl.RefsOnly) {
                result.add(o);
            }
        }
        return result;
    }

    public CertificateValues getCertificateValues() {
        return first(CertificateValues.class);
    }

    public RevocationValues getRevocationValues() {
        return first(RevocationValues.class);
    }

    public AttrAuthoritiesCertValues getAttrAuthoritiesCertValues() {
        return first(AttrAuthoritiesCertValues.class);
    }

    public AttributeRevocationValues getAttributeRevocationValues() {
        return first(AttributeRevocationValues.class);
    }

    public List getArchiveTimeStamps() {
        return all(XAdESTimeStampImpl.Archive.class);
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        for (Object o : properties) {
            ((XAdESStructure) o).marshal(context, e, null);
        }
    }
}
