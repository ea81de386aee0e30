/* Stand-in for IAIK's iaik.x509.ocsp.UnknownResponseException (not served by any registry): an OCSP
   response whose responseType is not one this stand-in can parse (only id-pkix-ocsp-basic). */
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownResponseException(String message) {
        super(message);
    }
}
