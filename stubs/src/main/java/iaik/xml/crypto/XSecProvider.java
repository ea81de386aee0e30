/* Stand-in for IAIK's iaik.xml.crypto.XSecProvider (not served by any registry): a JSR 105 provider
 * whose factories and transforms hand on to Santuario xmlsec's DOM implementation. */
package iaik.xml.crypto;

import java.security.Provider;

import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;

public class XSecProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "XSec";

    private static final String SANTUARIO = "org.apache.jcp.xml.dsig.internal.dom.";
    private static final String OWN = "iaik.xml.crypto.alg.transform.";

    static {
        // Santuario resolves only same-document references by default; the program signs files too.
        org.apache.xml.security.Init.init();
        ResourceResolver.register(new ResolverLocalFilesystem(), false);
    }

    public XSecProvider() {
        super(NAME, "1.0", "XML Signature and XML Encryption (DOM) over Apache Santuario");
        put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XMLSignatureFactory");
        put("KeyInfoFactory.DOM", SANTUARIO + "DOMKeyInfoFactory");
        put("XMLEncryptionFactory.DOM", "javax.xml.crypto.enc.XMLEncryptionFactory");
        put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315", SANTUARIO + "DOMCanonicalXMLC14NMethod");
        put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", SANTUARIO + "DOMCanonicalXMLC14NMethod");
        put("TransformService.http://www.w3.org/2006/12/xml-c14n11", SANTUARIO + "DOMCanonicalXMLC14N11Method");
        put("TransformService.http://www.w3.org/2006/12/xml-c14n11#WithComments", SANTUARIO + "DOMCanonicalXMLC14N11Method");
        put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#", SANTUARIO + "DOMExcC14NMethod");
        put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#WithComments", SANTUARIO + "DOMExcC14NMethod");
        put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature", OWN + "EnvelopedSignatureTransformService");
        put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116", OWN + "XPathTransformService");
        put("TransformService.http://www.w3.org/2002/06/xmldsig-filter2", OWN + "ApacheTransformService");
        put("TransformService.http://www.w3.org/2000/09/xmldsig#base64", OWN + "ApacheTransformService");
        put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116", OWN + "ApacheTransformService");
    }
}
