/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.PrivateKey (not served by any registry): a private key
   object or template (CKA_CLASS = CKO_PRIVATE_KEY). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Only sensitive, extractable, sign and decrypt are defined here, while IAIK's PrivateKey also
 * holds attributes such as CKA_UNWRAP and CKA_SIGN_RECOVER.
 */
public class PrivateKey extends Key {

    protected final BooleanAttribute sensitive = attribute(new BooleanAttribute(PKCS11Constants.CKA_SENSITIVE));
    protected final BooleanAttribute extractable = attribute(new BooleanAttribute(PKCS11Constants.CKA_EXTRACTABLE));
    protected final BooleanAttribute sign = attribute(new BooleanAttribute(PKCS11Constants.CKA_SIGN));
    protected final BooleanAttribute decrypt = attribute(new BooleanAttribute(PKCS11Constants.CKA_DECRYPT));

    public PrivateKey() {
        objectClass.setLongValue(PKCS11Constants.CKO_PRIVATE_KEY);
    }

    public BooleanAttribute getSensitive() {
        return sensitive;
    }

    public BooleanAttribute getExtractable() {
        return extractable;
    }

    public BooleanAttribute getSign() {
        return sign;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }
}
