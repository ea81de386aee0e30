/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl (not served by any registry): xades:OCSPRef (OCSPIdentifier and digest of the DER OCSPResponse). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;

import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Element;

public class OCSPRefImpl extends XAdESStructure implements OCSPRef {

    private final OCSPIdentifierImpl identifier;
    private final DigestAlgAndValue digest;

    public OCSPRefImpl(OCSPIdentifier identifier, DigestMethod digestMethod, byte[] ocspResponse) {
        try {
            this.identifier = (OCSPIdentifierImpl) identifier;
            this.digest = new DigestAlgAndValue(digestMethod, digest(digestMethod.getAlgorithm(), ocspResponse));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot reference OCSP response: " + e.getMessage(), e);
        }
    }

    public OCSPRefImpl(OCSPIdentifier identifier, DigestMethod digestMethod, InputStream ocspResponse) {
        this(identifier, digestMethod, readAll(ocspResponse));
    }

    public OCSPRefImpl(byte[] ocspResponse, DigestMethod digestMethod, String uri) {
        this(OCSPIdentifierImpl.fromResponse(ocspResponse, uri), digestMethod, ocspResponse);
    }

    public OCSPRefImpl(Element e) {
        super(e);
        this.identifier = new OCSPIdentifierImpl(child(e, NS, "OCSPIdentifier"));
        Element d = child(e, NS, "DigestAlgAndValue");
        this.digest = d == null ? null : new DigestAlgAndValue(
                digestMethod(child(d, DS, "DigestMethod").getAttributeNS(null, "Algorithm")),
                unbase64(childText(d, DS, "DigestValue")));
    }

    private static byte[] readAll(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String getLocalName() {
        return "OCSPRef";
    }

    public OCSPIdentifier getOCSPIdentifier() {
        return identifier;
    }

    public DigestAlgAndValue getDigestAlgAndValue() {
        return digest;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        identifier.marshal(context, e, null);
        if (digest != null) {
            digestAlgAndValue(context, e, "DigestAlgAndValue", digest.getDigestMethod(), digest.getDigestValue());
        }
    }
}
