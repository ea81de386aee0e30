/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception (not served by any registry): an
   unchecked provider failure; its message names the PKCS#11 return value (CKR_...) where there is one. */
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11Exception extends RuntimeException {

    public IAIKPkcs11Exception(String message) {
        super(message);
    }

    public IAIKPkcs11Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
