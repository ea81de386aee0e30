/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException (not served by any
   registry): the token refused the user's PIN (or no PIN was given). */
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {

    public IAIKPkcs11AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
