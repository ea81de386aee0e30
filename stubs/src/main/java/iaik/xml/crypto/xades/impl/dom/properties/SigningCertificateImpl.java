/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateImpl (not served by any registry): xades:SigningCertificate (a list of xades:Cert). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigningCertificate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class SigningCertificateImpl extends XAdESStructure implements SigningCertificate {

    private final List<CertIDImpl> certIDs = new ArrayList<CertIDImpl>();

    public SigningCertificateImpl(List<?> certIDs) {
        for (Object o : certIDs) {
            this.certIDs.add((CertIDImpl) o);
        }
    }

    public SigningCertificateImpl(Element e) {
        super(e);
        for (Element c : children(e, NS, "Cert")) {
            certIDs.add(new CertIDImpl(c));
        }
    }

    protected String getLocalName() {
        return "SigningCertificate";
    }

    public List getCertIDs() {
        return certIDs;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        for (CertIDImpl c : certIDs) {
            c.marshal(context, e, null);
        }
    }
}
