/* Stand-in for be.cardon.nativecall.cryptoapi.CryptoAPIRuntimeException (Windows CryptoAPI bridge, not served by any registry). */
package be.cardon.nativecall.cryptoapi;

public class CryptoAPIRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CryptoAPIRuntimeException(String msg) {
        super(msg);
    }
}
