/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl (not served by any registry): xades:CRLRef (digest of a CRL and its CRLIdentifier). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.DigestAlgAndValue;

import java.math.BigInteger;
import java.security.cert.X509CRL;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.w3c.dom.Element;

public class CRLRefImpl extends XAdESStructure implements CRLRef {

    private final DigestAlgAndValue digest;
    private final CRLIdentifier identifier;

    public CRLRefImpl(X509CRL crl, DigestMethod digestMethod, String uri) {
        try {
            this.digest = new DigestAlgAndValue(digestMethod, digest(digestMethod.getAlgorithm(), crl.getEncoded()));
            BigInteger number = null;
            byte[] ext = crl.getExtensionValue(X509Extensions.CRLNumber.getId());
            if (ext != null) {
                DERObject o = X509ExtensionUtil.fromExtensionValue(ext).getDERObject();
                number = DERInteger.getInstance(o).getValue();
            }
            this.identifier = new CRLIdentifier(uri, crl.getIssuerX500Principal().getName(), crl.getThisUpdate(), number);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot reference CRL: " + e.getMessage(), e);
        }
    }

    public CRLRefImpl(Element e) {
        super(e);
        Element d = child(e, NS, "DigestAlgAndValue");
        this.digest = new DigestAlgAndValue(digestMethod(child(d, DS, "DigestMethod").getAttributeNS(null, "Algorithm")),
                unbase64(childText(d, DS, "DigestValue")));
        Element i = child(e, NS, "CRLIdentifier");
        this.identifier = i == null ? null : new CRLIdentifier(attr(i, "URI"), childText(i, NS, "Issuer"),
                parseDate(childText(i, NS, "IssueTime")), parseInteger(childText(i, NS, "Number")));
    }

    protected String getLocalName() {
        return "CRLRef";
    }

    public CRLIdentifier getCRLIdentifier() {
        return identifier;
    }

    public DigestAlgAndValue getDigestAlgAndValue() {
        return digest;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        digestAlgAndValue(context, e, "DigestAlgAndValue", digest.getDigestMethod(), digest.getDigestValue());
        Element i = create(context, e, null, NS, "CRLIdentifier");
        if (identifier.getURI() != null) {
            i.setAttributeNS(null, "URI", identifier.getURI());
        }
        text(context, i, NS, "Issuer", identifier.getIssuer());
        text(context, i, NS, "IssueTime", formatDate(identifier.getIssuerTime()));
        if (identifier.getNumber() != null) {
            text(context, i, NS, "Number", identifier.getNumber().toString());
        }
    }
}
