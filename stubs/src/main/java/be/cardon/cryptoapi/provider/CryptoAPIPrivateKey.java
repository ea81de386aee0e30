/* Stand-in for be.cardon.cryptoapi.provider.CryptoAPIPrivateKey (Windows CryptoAPI bridge, not served by any
   registry): a non-exportable key of a CryptoAPI store; here it wraps a key of the PKCS#12 file backing the store.
   An RSA key shows only its public parts (the key-pair check of UniCertificateStoreManager and
   EncryptedDataBuilder reads them); its private parts cannot be exported. */
package be.cardon.cryptoapi.provider;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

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

    /** An RSA key of the store. */
    static class Rsa extends CryptoAPIPrivateKey implements RSAPrivateCrtKey {
        private static final long serialVersionUID = 1L;

        Rsa(RSAPrivateCrtKey key) {
            super(key);
        }

        public BigInteger getModulus() {
            return ((RSAPrivateCrtKey) key).getModulus();
        }

        public BigInteger getPublicExponent() {
            return ((RSAPrivateCrtKey) key).getPublicExponent();
        }

        private static BigInteger notExportable() {
            throw new UnsupportedOperationException("A CryptoAPI private key is not exportable");
        }

        public BigInteger getPrivateExponent() {
            return notExportable();
        }

        public BigInteger getPrimeP() {
            return notExportable();
        }

        public BigInteger getPrimeQ() {
            return notExportable();
        }

        public BigInteger getPrimeExponentP() {
            return notExportable();
        }

        public BigInteger getPrimeExponentQ() {
            return notExportable();
        }

        public BigInteger getCrtCoefficient() {
            return notExportable();
        }
    }
}
