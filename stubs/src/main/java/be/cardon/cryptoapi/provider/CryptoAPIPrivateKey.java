/* Stand-in for be.cardon.cryptoapi.provider.CryptoAPIPrivateKey (Windows CryptoAPI bridge, not served by any
   registry): a non-exportable key of a CryptoAPI store; here it wraps a key of the PKCS#12 file backing the store. */
package be.cardon.cryptoapi.provider;

import java.security.PrivateKey;

import be.cardon.nativecall.cryptoapi.CryptoAPIException;

public class CryptoAPIPrivateKey implements PrivateKey {
    private static final long serialVersionUID = 1L;
    final transient PrivateKey key;

    CryptoAPIPrivateKey(PrivateKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

    /** CryptoAPI caches the card PIN; there is no cache here. */
    public void flushPinCache() throws CryptoAPIException {
    }
}
