/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey (not served by any registry): a
   public key object on the token; the RSA form gives its X.509 (SubjectPublicKeyInfo) encoding through the
   JDK's RSA KeyFactory, so it compares byte for byte with a certificate's key. */
package iaik.pkcs.pkcs11.provider.keys;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import iaik.pkcs.pkcs11.provider.TokenManager;

public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements PublicKey {

    protected IAIKPKCS11PublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
        super(tokenManager, keyObject);
    }

    public static IAIKPKCS11PublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
        if (keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
            return new RSA(tokenManager, (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyObject);
        }
        return new IAIKPKCS11PublicKey(tokenManager, keyObject);
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    public static class RSA extends IAIKPKCS11PublicKey implements RSAPublicKey {

        private final BigInteger modulus;
        private final BigInteger publicExponent;

        RSA(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPublicKey keyObject) {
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

        /** The same key as a software key of the JDK. */
        public RSAPublicKey toSoftwareKey() throws GeneralSecurityException {
            return (RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
        }

        @Override
        public String getFormat() {
            return "X.509";
        }

        @Override
        public byte[] getEncoded() {
            try {
                return toSoftwareKey().getEncoded();
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
    }
}
