/* Stand-in for IAIK's iaik.x509.X509ExtensionException (not served by any registry). */
package iaik.x509;

public class X509ExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    public X509ExtensionException(String message) {
        super(message);
    }
}
