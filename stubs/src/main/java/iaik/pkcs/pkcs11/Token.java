/* Stand-in for IAIK's iaik.pkcs.pkcs11.Token (not served by any registry): the token in a slot; opens
   sessions through the JDK's PKCS#11 wrapper. */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Token {

    private final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    public long getTokenID() {
        return slot.getSlotID();
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return new TokenInfo(slot.getModule().getPKCS11Module().C_GetTokenInfo(slot.getSlotID()));
    }

    /**
     * The application and notify arguments are ignored in this stub, while IAIK's Token passes
     * them on when it opens the session so that notification callbacks can be set up.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify) throws TokenException {
        long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0L) | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0L);
        return new Session(this, slot.getModule().getPKCS11Module().C_OpenSession(slot.getSlotID(), flags));
    }

    public void closeAllSessions() throws TokenException {
        slot.getModule().getPKCS11Module().C_CloseAllSessions(slot.getSlotID());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Token && ((Token) obj).slot.equals(slot);
    }

    @Override
    public int hashCode() {
        return slot.hashCode();
    }

    @Override
    public String toString() {
        return "Token in slot " + slot.getSlotID();
    }
}
