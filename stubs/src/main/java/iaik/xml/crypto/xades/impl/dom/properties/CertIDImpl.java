/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl (not served by any registry): xades:Cert (CertDigest and IssuerSerial of a certificate). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.IssuerSerial;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;

public class CertIDImpl extends XAdESStructure implements CertID {

    private final String uri;
    private final DigestAlgAndValue certDigest;
    private final IssuerSerial issuerSerial;

    public CertIDImpl(String uri, X509Certificate certificate, DigestMethod digestMethod) {
        try {
            this.uri = uri;
            this.certDigest = new DigestAlgAndValue(digestMethod,
                    digest(digestMethod.getAlgorithm(), certificate.getEncoded()));
            this.issuerSerial = new IssuerSerial(certificate.getIssuerX500Principal().getName(),
                    certificate.getSerialNumber());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot reference certificate: " + e.getMessage(), e);
        }
    }

    public CertIDImpl(Element e) {
        super(e);
        this.uri = attr(e, "URI");
        Element d = child(e, NS, "CertDigest");
        this.certDigest = new DigestAlgAndValue(digestMethod(child(d, DS, "DigestMethod").getAttributeNS(null, "Algorithm")),
                unbase64(childText(d, DS, "DigestValue")));
        Element s = child(e, NS, "IssuerSerial");
        this.issuerSerial = new IssuerSerial(childText(s, DS, "X509IssuerName"),
                parseInteger(childText(s, DS, "X509SerialNumber")));
    }

    protected String getLocalName() {
        return "Cert";
    }

    public String getURI() {
        return uri;
    }

    public DigestAlgAndValue getCertDigest() {
        return certDigest;
    }

    public IssuerSerial getIssuerSerial() {
        return issuerSerial;
    }

    public boolean validate(XMLValidateContext context, OctetStreamData certificateData) throws XMLSignatureException {
        try {
            InputStream in = certificateData.getOctetStream();
            byte[] d = digest(certDigest.getDigestMethod().getAlgorithm(), in.readAllBytes());
            return Arrays.equals(d, certDigest.getDigestValue());
        } catch (Exception e) {
            throw new XMLSignatureException(e);
        }
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (uri != null) {
            e.setAttributeNS(null, "URI", uri);
        }
        digestAlgAndValue(context, e, "CertDigest", certDigest.getDigestMethod(), certDigest.getDigestValue());
        Element s = create(context, e, null, NS, "IssuerSerial");
        text(context, s, DS, "X509IssuerName", issuerSerial.getIssuerName());
        text(context, s, DS, "X509SerialNumber", issuerSerial.getSerialNumber().toString());
    }
}
