/*
 * Stand-in for IAIK's iaik.xml.crypto.xades.dom.DOMExtensionContext (not served by any registry): the context
 * for appending XAdES unsigned properties to a signature. Callers put their time-stamp source into it under
 * "iaik.xml.crypto.xades.timestamp.TimeStampProcessor"; it makes the sign context of a countersignature.
 */
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESStructure;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMExtensionContext extends DOMCryptoContext {

    private Element counterSignatureElement;

    public DOMExtensionContext() {
    }

    /** Remembers the xades:CounterSignature element the next countersignature is to be signed into. */
    public void setCounterSignatureElement(Element element) {
        this.counterSignatureElement = element;
    }

    /**
     * A sign context for the countersignature last appended through this context (its xades:CounterSignature
     * element is the parent); without one, parent is used.
     */
    public CounterSignatureImpl.DOMCounterSignContext createCounterSignContext(KeySelector keySelector, Node parent) {
        Node p = counterSignatureElement != null ? counterSignatureElement : parent;
        counterSignatureElement = null;
        CounterSignatureImpl.DOMCounterSignContext result = new CounterSignatureImpl.DOMCounterSignContext(keySelector, p);
        result.putNamespacePrefix(XAdESStructure.DS, getNamespacePrefix(XAdESStructure.DS, "ds"));
        result.putNamespacePrefix(XAdESStructure.NS, getNamespacePrefix(XAdESStructure.NS, "xades"));
        result.setBaseURI(getBaseURI());
        if (getURIDereferencer() != null) {
            result.setURIDereferencer(getURIDereferencer());
        }
        return result;
    }
}
