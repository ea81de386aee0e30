/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.RSAPublicKey (not served by any registry): an RSA public key
   object or template. */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class RSAPublicKey extends PublicKey {

    protected final ByteArrayAttribute modulus = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_MODULUS));
    protected final LongAttribute modulusBits = attribute(new LongAttribute(PKCS11Constants.CKA_MODULUS_BITS));
    protected final ByteArrayAttribute publicExponent = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_PUBLIC_EXPONENT));

    public RSAPublicKey() {
        keyType.setLongValue(PKCS11Constants.CKK_RSA);
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public LongAttribute getModulusBits() {
        return modulusBits;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }
}
