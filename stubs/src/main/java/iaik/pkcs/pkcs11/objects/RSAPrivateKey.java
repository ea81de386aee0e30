/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.RSAPrivateKey (not served by any registry): an RSA private
   key object or template; modulus and public exponent are the readable parts. */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class RSAPrivateKey extends PrivateKey {

    protected final ByteArrayAttribute modulus = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_MODULUS));
    protected final ByteArrayAttribute publicExponent = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_PUBLIC_EXPONENT));

    public RSAPrivateKey() {
        keyType.setLongValue(PKCS11Constants.CKK_RSA);
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }
}
