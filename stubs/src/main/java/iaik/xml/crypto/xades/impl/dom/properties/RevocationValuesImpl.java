/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl (not served by any registry): xades:RevocationValues / AttributeRevocationValues (CRLValues, OCSPValues, OtherValues). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.RevocationValues;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public abstract class RevocationValuesImpl extends XAdESStructure {

    protected final List<EncapsulatedCRLValueImpl> crlValues = new ArrayList<EncapsulatedCRLValueImpl>();
    protected final List<EncapsulatedOCSPValueImpl> ocspValues = new ArrayList<EncapsulatedOCSPValueImpl>();
    protected final List<OtherValueImpl> otherValues = new ArrayList<OtherValueImpl>();

    protected RevocationValuesImpl(List<?> crlValues, List<?> ocspValues, List<?> otherValues, String id) {
        if (crlValues != null) {
            for (Object o : crlValues) {
                this.crlValues.add((EncapsulatedCRLValueImpl) o);
            }
        }
        if (ocspValues != null) {
            for (Object o : ocspValues) {
                this.ocspValues.add((EncapsulatedOCSPValueImpl) o);
            }
        }
        if (otherValues != null) {
            for (Object o : otherValues) {
                this.otherValues.add((OtherValueImpl) o);
            }
        }
        this.id = id;
    }

    protected RevocationValuesImpl(Element e) {
        super(e);
        Element c;
        if ((c = child(e, NS, "CRLValues")) != null) {
            for (Element v : children(c, NS, "EncapsulatedCRLValue")) {
                crlValues.add(new EncapsulatedCRLValueImpl(v));
            }
        }
        if ((c = child(e, NS, "OCSPValues")) != null) {
            for (Element v : children(c, NS, "EncapsulatedOCSPValue")) {
                ocspValues.add(new EncapsulatedOCSPValueImpl(v));
            }
        }
        if ((c = child(e, NS, "OtherValues")) != null) {
            for (Element v : children(c, NS, "OtherValue")) {
                otherValues.add(new OtherValueImpl(v));
            }
        }
    }

    public List getCRLValues() {
        return crlValues;
    }

    public List getOCSPValues() {
        return ocspValues;
    }

    public List getOtherValues() {
        return otherValues;
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (!crlValues.isEmpty()) {
            Element c = create(context, e, null, NS, "CRLValues");
            for (EncapsulatedCRLValueImpl v : crlValues) {
                v.marshal(context, c, null);
            }
        }
        if (!ocspValues.isEmpty()) {
            Element c = create(context, e, null, NS, "OCSPValues");
            for (EncapsulatedOCSPValueImpl v : ocspValues) {
                v.marshal(context, c, null);
            }
        }
        if (!otherValues.isEmpty()) {
            Element c = create(context, e, null, NS, "OtherValues");
            for (OtherValueImpl v : otherValues) {
                c.appendChild(owner(c).importNode(v.getNode(), true));
            }
        }
    }

    public static class Values extends RevocationValuesImpl implements RevocationValues {

        public Values(List<?> crlValues, List<?> ocspValues, List<?> otherValues, String id) {
            super(crlValues, ocspValues, otherValues, id);
        }

        public Values(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "RevocationValues";
        }
    }

    public static class Attribute extends RevocationValuesImpl implements AttributeRevocationValues {

        public Attribute(Element e) {
            super(e);
        }

        protected String getLocalName() {
            return "AttributeRevocationValues";
        }
    }
}
