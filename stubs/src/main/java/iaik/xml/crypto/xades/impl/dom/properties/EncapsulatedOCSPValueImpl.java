/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl (not served by any registry): xades:EncapsulatedOCSPValue (a DER OCSPResponse). */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedOCSPValue;

import org.w3c.dom.Element;

public class EncapsulatedOCSPValueImpl extends EncapsulatedPKIDataImpl implements EncapsulatedOCSPValue {

    public EncapsulatedOCSPValueImpl(byte[] ocspResponse, String id, String encoding) {
        super(ocspResponse, id, encoding);
    }

    public EncapsulatedOCSPValueImpl(Element e) {
        super(e);
    }

    protected String getLocalName() {
        return "EncapsulatedOCSPValue";
    }

    public byte[] getOCSPResponse() {
        return encoded.clone();
    }
}
