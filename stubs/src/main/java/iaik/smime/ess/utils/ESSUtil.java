/* Stand-in for IAIK's iaik.smime.ess.utils.ESSUtil (not served by any registry): turns JDK certificates into the
   iaik.x509.X509Certificate stand-in. */
package iaik.smime.ess.utils;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class ESSUtil {
    private ESSUtil() {
    }

    public static X509Certificate convertCertificate(java.security.cert.X509Certificate cert) throws CertificateException {
        if (cert == null || cert instanceof X509Certificate) return (X509Certificate) cert;
        return new X509Certificate(cert.getEncoded());
    }

    public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
        if (chain == null) return null;
        X509Certificate[] r = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) r[i] = convertCertificate((java.security.cert.X509Certificate) chain[i]);
        return r;
    }
}
