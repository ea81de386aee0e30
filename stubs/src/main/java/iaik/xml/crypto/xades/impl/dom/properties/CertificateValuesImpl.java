/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl (not served by any registry): xades:CertificateValues / AttrAuthoritiesCertValues. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.CertificateValues;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public abstract class CertificateValuesImpl extends XAdESStructure {

    protected final List<EncapsulatedX509CertificateImpl> certificates = new ArrayList<EncapsulatedX509CertificateImpl>();

    protected CertificateValuesImpl(List<?> certificates, String id) {
        for (Object o : certificates) {
            this.certificates.add((EncapsulatedX509CertificateImpl) o);
        }
        this.id = id;
    }

    protected CertificateValuesImpl(Element e) {
        super(e);
        for (Element c : children(e, NS, "EncapsulatedX509Certificate")) {
            certificates.add(new EncapsulatedX509CertificateImpl(c));
        }
    }

    public List getCertificates() {
        return certificates;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        for (EncapsulatedX509CertificateImpl c : certificates) {
            c.marshal(context, e, null);
        }
    }

    public static class Values extends CertificateValuesImpl implements CertificateValues {

        public Values(List<?> certificates, String id) {
            super(certificates, id);
        }

        public Values(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "CertificateValues";
        }
    }

    public static class AttrAuthorities extends CertificateValuesImpl implements AttrAuthoritiesCertValues {

        public AttrAuthorities(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "AttrAuthoritiesCertValues";
        }
    }
}
