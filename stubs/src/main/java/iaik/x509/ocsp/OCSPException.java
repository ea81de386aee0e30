/* Stand-in for IAIK's iaik.x509.ocsp.OCSPException (not served by any registry). */
package iaik.x509.ocsp;

public class OCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public OCSPException(String message) {
        super(message);
    }
}
