/* Stand-in for be.cardon.nativecall.cryptoapi.CryptoAPIException (Windows CryptoAPI bridge, not served by any registry). */
package be.cardon.nativecall.cryptoapi;

public class CryptoAPIException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptoAPIException(String msg) {
        super(msg);
    }
}
