/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignedSignaturePropertiesImpl (not served by any registry): xades:SignedSignatureProperties. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class SignedSignaturePropertiesImpl extends XAdESStructure implements SignedSignatureProperties {

    private final SigningTime signingTime;
    private final SigningCertificate signingCertificate;
    private final SignaturePolicyIdentifier policyIdentifier;
    private final SignatureProductionPlace productionPlace;
    private final SignerRole signerRole;

    public SignedSignaturePropertiesImpl(SigningTime signingTime, SigningCertificate signingCertificate,
            SignaturePolicyIdentifier policyIdentifier, SignatureProductionPlace productionPlace,
            SignerRole signerRole, String id) {
        this.signingTime = signingTime;
        this.signingCertificate = signingCertificate;
        this.policyIdentifier = policyIdentifier;
        this.productionPlace = productionPlace;
        this.signerRole = signerRole;
        this.id = id;
    }

    public SignedSignaturePropertiesImpl(Element e) {
        super(e);
        Element c;
        this.signingTime = (c = child(e, NS, "SigningTime")) == null ? null : new SigningTimeImpl(c);
        this.signingCertificate = (c = child(e, NS, "SigningCertificate")) == null ? null : new SigningCertificateImpl(c);
        this.policyIdentifier = (c = child(e, NS, "SignaturePolicyIdentifier")) == null ? null : new SignaturePolicyIdentifierImpl(c);
        this.productionPlace = (c = child(e, NS, "SignatureProductionPlace")) == null ? null : new SignatureProductionPlaceImpl(c);
        this.signerRole = (c = child(e, NS, "SignerRole")) == null ? null : new SignerRoleImpl(c);
    }

    protected String getLocalName() {
        return "SignedSignatureProperties";
    }

    public SigningTime getSigningTime() {
        return signingTime;
    }

    public SigningCertificate getSigningCertificate() {
        return signingCertificate;
    }

    public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
        return policyIdentifier;
    }

    public SignatureProductionPlace getSignatureProductionPlace() {
        return productionPlace;
    }

    public SignerRole getSignerRole() {
        return signerRole;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        Object[] parts = {signingTime, signingCertificate, policyIdentifier, productionPlace, signerRole};
        for (Object p : parts) {
            if (p != null) {
                ((XAdESStructure) p).marshal(context, e, null);
            }
        }
    }
}
