/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl (not served by any registry): xades:OCSPIdentifier (responder by name or key hash, ProducedAt). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OCSPIdentifier;

import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.w3c.dom.Element;

public class OCSPIdentifierImpl extends XAdESStructure implements OCSPIdentifier {

    private final ResponderID responderId;
    private final Date producedAt;
    private final String uri;

    public OCSPIdentifierImpl(String responderName, Date producedAt, String uri) {
        this.responderId = new ResponderID(responderName, null);
        this.producedAt = seconds(producedAt);
        this.uri = uri;
    }

    public OCSPIdentifierImpl(byte[] responderKeyHash, Date producedAt, String uri) {
        this.responderId = new ResponderID(null, responderKeyHash);
        this.producedAt = seconds(producedAt);
        this.uri = uri;
    }

    public OCSPIdentifierImpl(Element e) {
        super(e);
        this.uri = attr(e, "URI");
        Element r = child(e, NS, "ResponderID");
        String key = childText(r, NS, "ByKey");
        this.responderId = new ResponderID(childText(r, NS, "ByName"), key == null ? null : unbase64(key));
        this.producedAt = parseDate(childText(e, NS, "ProducedAt"));
    }

    /** ProducedAt as written in XML (xsd:dateTime to the second), so read and built identifiers compare equal. */
    private static Date seconds(Date d) {
        return new Date(d.getTime() / 1000 * 1000);
    }

    /** The identifier of a DER OCSPResponse (its basic response's responder and producedAt). */
    static OCSPIdentifierImpl fromResponse(byte[] ocspResponse, String uri) {
        try {
            BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(ocspResponse).getResponseObject();
            ASN1TaggedObject t = (ASN1TaggedObject) basic.getResponderId().toASN1Object().getDERObject();
            if (t.getTagNo() == 1) {
                X500Principal name = new X500Principal(X509Name.getInstance(t, true).getEncoded());
                return new OCSPIdentifierImpl(name.getName(), basic.getProducedAt(), uri);
            }
            return new OCSPIdentifierImpl(ASN1OctetString.getInstance(t, true).getOctets(), basic.getProducedAt(), uri);
        } catch (Exception e) {
            throw new IllegalArgumentException("Argument is not a valid DER encoded OCSPResponse: " + e.getMessage(), e);
        }
    }

    protected String getLocalName() {
        return "OCSPIdentifier";
    }

    public String getURI() {
        return uri;
    }

    public ResponderID getResponderId() {
        return responderId;
    }

    public Date getProducedAt() {
        return producedAt;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (uri != null) {
            e.setAttributeNS(null, "URI", uri);
        }
        Element r = create(context, e, null, NS, "ResponderID");
        if (responderId.byName() != null) {
            text(context, r, NS, "ByName", responderId.byName());
        } else {
            text(context, r, NS, "ByKey", base64(responderId.byKey()));
        }
        text(context, e, NS, "ProducedAt", formatDate(producedAt));
    }
}
