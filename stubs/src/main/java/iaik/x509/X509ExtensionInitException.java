/* Stand-in for IAIK's iaik.x509.X509ExtensionInitException (not served by any registry): an extension
   that is present but cannot be decoded; remembers whether it was marked critical. */
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

    private static final long serialVersionUID = 1L;

    private final boolean criticalExtension;

    public X509ExtensionInitException(String message, boolean criticalExtension) {
        super(message);
        this.criticalExtension = criticalExtension;
    }

    public boolean isCriticalExtension() {
        return criticalExtension;
    }
}
