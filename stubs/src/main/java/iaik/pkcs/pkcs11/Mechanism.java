/* Stand-in for IAIK's iaik.pkcs.pkcs11.Mechanism (not served by any registry): a PKCS#11 mechanism code. */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Mechanism {

    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

    private final long code;

    public Mechanism(long code) {
        this.code = code;
    }

    public long getMechanismCode() {
        return code;
    }
}
