/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey (not served by any registry): a
   private key that stays on the token. The RSA form answers modulus and public exponent (read from the
   token); the secret parts are not readable and their getters throw. */
package iaik.pkcs.pkcs11.provider.keys;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements PrivateKey {

    protected IAIKPKCS11PrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
        super(tokenManager, keyObject);
    }

    public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
        if (keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey) {
            return new RSA(tokenManager, (iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject);
        }
        return new IAIKPKCS11PrivateKey(tokenManager, keyObject);
    }

    /** Not extractable: no encoding. */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    public static class RSA extends IAIKPKCS11PrivateKey implements RSAPrivateCrtKey {

        private final BigInteger modulus;
        private final BigInteger publicExponent;

        RSA(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPrivateKey keyObject) {
            super(tokenManager, keyObject);
            modulus = positive(keyObject.getModulus());
            publicExponent = positive(keyObject.getPublicExponent());
        }

        @Override
        public BigInteger getModulus() {
            return modulus;
        }

        @Override
        public BigInteger getPublicExponent() {
            return publicExponent;
        }

        private static UnsupportedOperationException onToken() {
            return new UnsupportedOperationException("the private key stays on the token");
        }

        @Override
        public BigInteger getPrivateExponent() {
            throw onToken();
        }

        @Override
        public BigInteger getPrimeP() {
            throw onToken();
        }

        @Override
        public BigInteger getPrimeQ() {
            throw onToken();
        }

        @Override
        public BigInteger getPrimeExponentP() {
            throw onToken();
        }

        @Override
        public BigInteger getPrimeExponentQ() {
            throw onToken();
        }

        @Override
        public BigInteger getCrtCoefficient() {
            throw onToken();
        }
    }
}
