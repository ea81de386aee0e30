/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.Key (not served by any registry): common key attributes. */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Key extends Object {

    protected final LongAttribute keyType = attribute(new LongAttribute(PKCS11Constants.CKA_KEY_TYPE));
    protected final ByteArrayAttribute id = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_ID));

    public ByteArrayAttribute getId() {
        return id;
    }
}
