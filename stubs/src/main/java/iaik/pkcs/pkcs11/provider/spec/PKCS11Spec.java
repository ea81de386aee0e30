/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.spec.PKCS11Spec (not served by any registry): session
   choices for PKCS#11 key generation specs. */
package iaik.pkcs.pkcs11.provider.spec;

public class PKCS11Spec {
    public static final boolean USE_READ_WRITE_SESSION = true;
    public static final boolean USE_USER_SESSION = true;
}
