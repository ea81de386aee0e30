/* Stand-in for IAIK's iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl (not served by any registry): xades:CounterSignature holding a ds:Signature over the countersigned SignatureValue. */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CounterSignatureImpl extends XAdESStructure implements CounterSignature {

    private XAdESSignature signature;

    public CounterSignatureImpl(XAdESSignature signature) {
        this.signature = signature;
    }

    public CounterSignatureImpl(Element e) {
        super(e);
    }

    protected String getLocalName() {
        return "CounterSignature";
    }

    /** The countersignature (read from the element's ds:Signature when this property was unmarshalled). */
    public XAdESSignature getSignature() {
        if (signature == null && element != null) {
            Element s = child(element, DS, "Signature");
            if (s != null) {
                try {
                    XMLSignature sig = factory().unmarshalXMLSignature(new DOMStructure(s));
                    signature = new XAdESSignatureImpl(sig, s);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read countersignature: " + e.getMessage(), e);
                }
            }
        }
        return signature;
    }

    /** A sign context whose parent is the xades:CounterSignature element the countersignature goes into. */
    public static class DOMCounterSignContext extends DOMSignContext {

        public DOMCounterSignContext(KeySelector keySelector, Node parent) {
            super(keySelector, parent);
        }
    }
}
