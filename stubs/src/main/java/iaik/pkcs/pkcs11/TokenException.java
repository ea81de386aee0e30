/* Stand-in for IAIK's iaik.pkcs.pkcs11.TokenException (not served by any registry): a PKCS#11 failure,
   optionally carrying the exception it encapsulates. */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    private Exception encapsulatedException;

    public TokenException(String message) {
        super(message);
    }

    public TokenException(Exception encapsulatedException) {
        super(encapsulatedException);
        this.encapsulatedException = encapsulatedException;
    }

    public TokenException(String message, Exception encapsulatedException) {
        super(message, encapsulatedException);
        this.encapsulatedException = encapsulatedException;
    }

    public Exception getEncapsulatedException() {
        return encapsulatedException;
    }
}
