/* Stand-in for IAIK's iaik.pkcs.pkcs11.wrapper.PKCS11Exception (not served by any registry): a PKCS#11
   return value; the message is the CKR_ name, looked up through the JDK's own PKCS11Exception. */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {

    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super(new sun.security.pkcs11.wrapper.PKCS11Exception(errorCode, null).getMessage());
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
