/* Stand-in for IAIK's iaik.pkcs.pkcs11.wrapper.PKCS11Constants (not served by any registry): the PKCS#11
   return values the project compares against (values from the PKCS#11 standard). */
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {
    long CKR_OK = 0x00L;
    long CKR_FUNCTION_FAILED = 0x06L;
    long CKR_ARGUMENTS_BAD = 0x07L;
    long CKR_PIN_INCORRECT = 0xA0L;
    long CKR_PIN_INVALID = 0xA1L;
    long CKR_PIN_LEN_RANGE = 0xA2L;
    long CKR_PIN_LOCKED = 0xA4L;
    long CKR_TOKEN_NOT_PRESENT = 0xE0L;
    long CKR_TOKEN_NOT_RECOGNIZED = 0xE1L;
    long CKR_TOKEN_WRITE_PROTECTED = 0xE2L;
    long CKR_USER_ALREADY_LOGGED_IN = 0x100L;
    long CKR_USER_NOT_LOGGED_IN = 0x101L;
    long CKR_CRYPTOKI_NOT_INITIALIZED = 0x190L;
    long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;
}
