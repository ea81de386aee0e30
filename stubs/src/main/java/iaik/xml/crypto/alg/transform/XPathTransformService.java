/* Stand-in for IAIK's iaik.xml.crypto.alg.transform.XPathTransformService (not served by any
 * registry): the XPath filtering transform, handed on to Santuario's. */
package iaik.xml.crypto.alg.transform;

public class XPathTransformService extends ApacheTransformService {

    public XPathTransformService() {
        super("http://www.w3.org/TR/1999/REC-xpath-19991116");
    }
}
