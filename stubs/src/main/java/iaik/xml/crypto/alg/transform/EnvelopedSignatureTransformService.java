/* Stand-in for IAIK's iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService (not served
 * by any registry): the enveloped-signature transform, handed on to Santuario's. */
package iaik.xml.crypto.alg.transform;

public class EnvelopedSignatureTransformService extends ApacheTransformService {

    public EnvelopedSignatureTransformService() {
        super("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
    }
}
