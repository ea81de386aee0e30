/* Stand-in for IAIK's iaik.cms.CertificateIdentifier (not served by any registry): a key identifier that names a certificate. */
package iaik.cms;

import iaik.x509.X509Certificate;

public interface CertificateIdentifier extends KeyIdentifier {
    boolean identifiesCert(X509Certificate cert);
}
