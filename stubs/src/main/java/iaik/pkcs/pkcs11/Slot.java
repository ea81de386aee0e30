/* Stand-in for IAIK's iaik.pkcs.pkcs11.Slot (not served by any registry): a slot of a Module; equal
   slots (same module, same ID) are equal objects, as the callers key maps by slot. */
package iaik.pkcs.pkcs11;

public class Slot {

    private final Module module;
    private final long slotID;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public Module getModule() {
        return module;
    }

    public long getSlotID() {
        return slotID;
    }

    public SlotInfo getSlotInfo() throws TokenException {
        return new SlotInfo(module.getPKCS11Module().C_GetSlotInfo(slotID));
    }

    /** The token in this slot, or null when none is present. */
    public Token getToken() throws TokenException {
        return getSlotInfo().isTokenPresent() ? new Token(this) : null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Slot && ((Slot) obj).module == module && ((Slot) obj).slotID == slotID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(slotID) ^ System.identityHashCode(module);
    }

    @Override
    public String toString() {
        return "Slot " + slotID;
    }
}
