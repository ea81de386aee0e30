/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl (not served by any registry): xades:UnsignedProperties (with UnsignedDataObjectProperties kept as DOM). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public class UnsignedPropertiesImpl extends XAdESStructure implements UnsignedProperties {

    private final UnsignedSignatureProperties signatureProperties;
    private final UnsignedDataObjectProperties dataObjectProperties;

    public UnsignedPropertiesImpl(UnsignedSignatureProperties signatureProperties,
            UnsignedDataObjectProperties dataObjectProperties, String id) {
        this.signatureProperties = signatureProperties;
        this.dataObjectProperties = dataObjectProperties;
        this.id = id;
    }

    public UnsignedPropertiesImpl(Element e) {
        super(e);
        Element c;
        this.signatureProperties = (c = child(e, NS, "UnsignedSignatureProperties")) == null ? null : new UnsignedSignaturePropertiesImpl(c);
        this.dataObjectProperties = (c = child(e, NS, "UnsignedDataObjectProperties")) == null ? null : new DataObjectPropertiesImpl(c);
    }

    protected String getLocalName() {
        return "UnsignedProperties";
    }

    public UnsignedSignatureProperties getUnsignedSignatureProperties() {
        return signatureProperties;
    }

    public UnsignedDataObjectProperties getUnsignedDataObjectProperties() {
        return dataObjectProperties;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (signatureProperties != null) {
            ((XAdESStructure) signatureProperties).marshal(context, e, null);
        }
        if (dataObjectProperties != null) {
            e.appendChild(owner(e).importNode(((XAdESStructure) dataObjectProperties).getNode(), true));
        }
    }

    /** xades:UnsignedDataObjectProperties read from a signature (each child a generic property). */
    public static class DataObjectPropertiesImpl extends XAdESStructure implements UnsignedDataObjectProperties {

        private final List<UnsignedDataObjectProperty> properties = new ArrayList<UnsignedDataObjectProperty>();

        public DataObjectPropertiesImpl(Element e) {
            super(e);
            for (final Element c : children(e)) {
                properties.add(new PropertyImpl(c));
            }
        }

        protected String getLocalName() {
            return "UnsignedDataObjectProperties";
        }

        public List getUnsignedDataObjectProperties() {
            return properties;
        }
    }

    static class PropertyImpl extends XAdESStructure implements UnsignedDataObjectProperty {

        PropertyImpl(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return element.getLocalName();
        }

        public String toString() {
            return element.getLocalName();
        }
    }
}
