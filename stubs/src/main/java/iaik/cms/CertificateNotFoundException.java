/* Stand-in for IAIK's iaik.cms.CertificateNotFoundException (not served by any registry): no certificate matches a signer identifier. */
package iaik.cms;

public class CertificateNotFoundException extends CMSException {
    public CertificateNotFoundException(String message) {
        super(message);
    }
}
