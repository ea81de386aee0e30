/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedPKIDataImpl (not served by any registry): the EncapsulatedPKIDataType base (base64 DER with Id and Encoding). */
package iaik.xml.crypto.xades.impl.dom.properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;

public abstract class EncapsulatedPKIDataImpl extends XAdESStructure {

    protected final byte[] encoded;
    private final String encoding;

    protected EncapsulatedPKIDataImpl(byte[] encoded, String id, String encoding) {
        this.encoded = encoded.clone();
        this.id = id;
        this.encoding = encoding;
    }

    protected EncapsulatedPKIDataImpl(Element e) {
        super(e);
        this.encoded = unbase64(e.getTextContent());
        this.encoding = attr(e, "Encoding");
    }

    protected void marshalContent(DOMCryptoContext context, Element e) throws MarshalException {
        if (encoding != null) {
            e.setAttributeNS(null, "Encoding", encoding);
        }
        e.appendChild(owner(e).createTextNode(base64(encoded)));
    }
}
