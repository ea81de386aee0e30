/*
 * Checked exception thrown by the PKI loading helpers, usually carrying the underlying parsing,
 * I/O or keystore error as its cause.
 */
package pl.pelritec.procertum.util.pki;

public class PkiObjectsException extends Exception {

    private static final long serialVersionUID = 6290815737238634251L;

    public PkiObjectsException() {
        super();
    }

    public PkiObjectsException(String message) {
        super(message);
    }

    public PkiObjectsException(String message, Throwable cause) {
        super(message, cause);
    }

    public PkiObjectsException(Throwable cause) {
        super(cause);
    }

}
