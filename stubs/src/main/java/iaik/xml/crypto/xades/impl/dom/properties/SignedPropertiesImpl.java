/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl (not served by any registry): xades:SignedProperties. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class SignedPropertiesImpl extends XAdESStructure implements SignedProperties {

    private final SignedSignatureProperties signatureProperties;
    private final SignedDataObjectProperties dataObjectProperties;

    public SignedPropertiesImpl(SignedSignatureProperties signatureProperties,
            SignedDataObjectProperties dataObjectProperties, String id) {
        this.signatureProperties = signatureProperties;
        this.dataObjectProperties = dataObjectProperties;
        this.id = id;
    }

    public SignedPropertiesImpl(Element e) {
        super(e);
        Element c;
        this.signatureProperties = (c = child(e, NS, "SignedSignatureProperties")) == null ? null : new SignedSignaturePropertiesImpl(c);
        this.dataObjectProperties = (c = child(e, NS, "SignedDataObjectProperties")) == null ? null : new SignedDataObjectPropertiesImpl(c);
    }

    protected String getLocalName() {
        return "SignedProperties";
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return signatureProperties;
    }

    public SignedDataObjectProperties getSignedDataObjectProperties() {
        return dataObjectProperties;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (signatureProperties != null) {
            ((XAdESStructure) signatureProperties).marshal(context, e, null);
        }
        if (dataObjectProperties != null) {
            ((XAdESStructure) dataObjectProperties).marshal(context, e, null);
        }
    }
}
