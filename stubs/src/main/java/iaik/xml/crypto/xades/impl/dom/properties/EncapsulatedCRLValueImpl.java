/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl (not served by any registry): xades:EncapsulatedCRLValue. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedCRLValue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.w3c.dom.Element;

public class EncapsulatedCRLValueImpl extends EncapsulatedPKIDataImpl implements EncapsulatedCRLValue {

    public EncapsulatedCRLValueImpl(X509CRL crl, String id, String encoding) {
        super(encoded(crl), id, encoding);
    }

    public EncapsulatedCRLValueImpl(Element e) {
        super(e);
    }

    private static byte[] encoded(X509CRL crl) {
        try {
            return crl.getEncoded();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String getLocalName() {
        return "EncapsulatedCRLValue";
    }

    public X509CRL getCRL() {
        try {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new IllegalStateException("Invalid encapsulated CRL: " + e.getMessage(), e);
        }
    }
}
