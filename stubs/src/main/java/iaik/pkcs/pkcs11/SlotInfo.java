/* Stand-in for IAIK's iaik.pkcs.pkcs11.SlotInfo (not served by any registry): a slot's CK_SLOT_INFO. */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class SlotInfo {

    private final CK_SLOT_INFO info;

    SlotInfo(CK_SLOT_INFO info) {
        this.info = info;
    }

    public String getSlotDescription() {
        return new String(info.slotDescription).trim();
    }

    boolean isTokenPresent() {
        return (info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
    }
}
