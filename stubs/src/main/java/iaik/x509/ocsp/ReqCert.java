/* Stand-in for IAIK's iaik.x509.ocsp.ReqCert (not served by any registry): the identifier of a checked
   certificate; only the CertID form (type 0) goes into an RFC 2560 request, the certificate form
   (type 2) is kept for matching. */
package iaik.x509.ocsp;

import iaik.x509.X509Certificate;

public class ReqCert {

    private final int type;
    private final Object value;

    public ReqCert(int type, CertID id) {
        this.type = type;
        this.value = id;
    }

    public ReqCert(int type, X509Certificate cert) {
        this.type = type;
        this.value = cert;
    }

    public Object getReqCert() {
        return value;
    }

    @Override
    public String toString() {
        return "ReqCert(type " + type + "): " + value;
    }
}
