/* Stand-in for IAIK's iaik.xml.crypto.utils.URIDereferencerImpl (not served by any registry): the
 * default URI dereferencer (same-document, file and http references), handed on to Santuario's;
 * secure validation is left off unless the caller set it, so file and relative references resolve. */
package iaik.xml.crypto.utils;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignatureFactory;

public class URIDereferencerImpl implements URIDereferencer {

    private static final String SECURE_VALIDATION = "org.apache.jcp.xml.dsig.secureValidation";
    private static final URIDereferencer SANTUARIO = new DOMXMLSignatureFactory().getURIDereferencer();

    public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
        if (context != null && context.getProperty(SECURE_VALIDATION) == null) {
            context.setProperty(SECURE_VALIDATION, Boolean.FALSE);
        }
        return SANTUARIO.dereference(uriReference, context);
    }
}
