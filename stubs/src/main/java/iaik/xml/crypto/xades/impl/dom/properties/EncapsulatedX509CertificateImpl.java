/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl (not served by any registry): xades:EncapsulatedX509Certificate. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedX509Certificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

public class EncapsulatedX509CertificateImpl extends EncapsulatedPKIDataImpl implements EncapsulatedX509Certificate {

    public EncapsulatedX509CertificateImpl(X509Certificate certificate, String id, String encoding) {
        super(encoded(certificate), id, encoding);
    }

    public EncapsulatedX509CertificateImpl(Element e) {
        super(e);
    }

    private static byte[] encoded(X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String getLocalName() {
        return "EncapsulatedX509Certificate";
    }

    public X509Certificate getX509Certificate() {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new IllegalStateException("Invalid encapsulated certificate: " + e.getMessage(), e);
        }
    }
}
