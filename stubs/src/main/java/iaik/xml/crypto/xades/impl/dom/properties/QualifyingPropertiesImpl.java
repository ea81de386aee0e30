/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl (not served by any registry): xades:QualifyingProperties (placed in a ds:Object of the signature). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.UnsignedProperties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class QualifyingPropertiesImpl extends XAdESStructure implements QualifyingProperties {

    private final SignedProperties signedProperties;
    private final UnsignedProperties unsignedProperties;
    private final String target;

    public QualifyingPropertiesImpl(SignedProperties signedProperties, UnsignedProperties unsignedProperties,
            String target, String id) {
        this.signedProperties = signedProperties;
        this.unsignedProperties = unsignedProperties;
        this.target = target;
        this.id = id;
    }

    public QualifyingPropertiesImpl(Element e) {
        super(e);
        this.target = attr(e, "Target");
        Element c;
        this.signedProperties = (c = child(e, NS, "SignedProperties")) == null ? null : new SignedPropertiesImpl(c);
        this.unsignedProperties = (c = child(e, NS, "UnsignedProperties")) == null ? null : new UnsignedPropertiesImpl(c);
    }

    protected String getLocalName() {
        return "QualifyingProperties";
    }

    public String getTarget() {
        return target;
    }

    public SignedProperties getSignedProperties() {
        return signedProperties;
    }

    public UnsignedProperties getUnsignedProperties() {
        return unsignedProperties;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        e.setAttributeNS(null, "Target", target == null ? "" : target);
        String ds = prefix(context, DS);
        if (ds.length() > 0) {
            declare(e, ds, DS);
        }
        if (signedProperties != null) {
            ((XAdESStructure) signedProperties).marshal(context, e, null);
        }
        if (unsignedProperties != null) {
            ((XAdESStructure) unsignedProperties).marshal(context, e, null);
        }
    }
}
