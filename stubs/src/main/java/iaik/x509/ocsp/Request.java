/* Stand-in for IAIK's iaik.x509.ocsp.Request (not served by any registry): one entry of an OCSP request
   list. */
package iaik.x509.ocsp;

public class Request {

    private final ReqCert reqCert;

    public Request(ReqCert reqCert) {
        this.reqCert = reqCert;
    }

    public ReqCert getReqCert() {
        return reqCert;
    }

    org.bouncycastle.asn1.ocsp.Request toBC() {
        if (!(reqCert.getReqCert() instanceof CertID)) {
            throw new IllegalStateException("Only a CertID ReqCert can be sent in an OCSP request");
        }
        return new org.bouncycastle.asn1.ocsp.Request(((CertID) reqCert.getReqCert()).toBC(), null);
    }
}
