/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key (not served by any registry): a JCA key
   standing for a key object on a token (its raw object handle), used through its TokenManager's provider. */
package iaik.pkcs.pkcs11.provider.keys;

import java.math.BigInteger;
import java.security.Key;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

public abstract class IAIKPKCS11Key implements Key {

    private final transient TokenManager tokenManager;
    private final transient iaik.pkcs.pkcs11.objects.Key keyObject;

    protected IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
        this.tokenManager = tokenManager;
        this.keyObject = keyObject;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public iaik.pkcs.pkcs11.objects.Key getKeyObject() {
        return keyObject;
    }

    public byte[] getKeyID() {
        return keyObject.getId().getByteArrayValue();
    }

    @Override
    public String getAlgorithm() {
        return keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey || keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey
                ? "RSA" : "PKCS11";
    }

    static BigInteger positive(ByteArrayAttribute attribute) {
        return attribute.getByteArrayValue() == null ? null : new BigInteger(1, attribute.getByteArrayValue());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + keyObject;
    }
}
