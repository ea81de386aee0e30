/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.PublicKey (not served by any registry): a public key
   object or template (CKA_CLASS = CKO_PUBLIC_KEY). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class PublicKey extends Key {

    protected final BooleanAttribute verify = attribute(new BooleanAttribute(PKCS11Constants.CKA_VERIFY));

    public PublicKey() {
        objectClass.setLongValue(PKCS11Constants.CKO_PUBLIC_KEY);
    }

    public BooleanAttribute getVerify() {
        return verify;
    }
}
