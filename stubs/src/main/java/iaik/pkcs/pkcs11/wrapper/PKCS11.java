/* Stand-in for IAIK's low-level PKCS#11 wrapper (not served by any registry): the native calls behind
   Module/Session, handing on to the JDK's sun.security.pkcs11.wrapper.PKCS11 (one per library, shared);
   C_Initialize, C_InitPIN, C_SetPIN and C_CloseAllSessions, which that wrapper hides or lacks, go to the
   same library through JNA. JDK errors come out as iaik PKCS11Exception. */
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

public class PKCS11 {

    private interface Call<T> {
        T run() throws sun.security.pkcs11.wrapper.PKCS11Exception;
    }

    private final String path;
    private final sun.security.pkcs11.wrapper.PKCS11 jdk;

    public PKCS11(String path) throws IOException {
        this.path = path;
        try {
            // C_Initialize is left to C_Initialize below, so finalize and initialize can repeat.
            jdk = sun.security.pkcs11.wrapper.PKCS11.getInstance(path, "C_GetFunctionList", null, true);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static <T> T call(Call<T> c) throws PKCS11Exception {
        try {
            return c.run();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    private void jna(String name, Object... args) throws PKCS11Exception {
        Function f = NativeLibrary.getInstance(path).getFunction(name);
        long rv = ((NativeLong) f.invoke(NativeLong.class, args)).longValue();
        if (rv != PKCS11Constants.CKR_OK) {
            throw new PKCS11Exception(rv);
        }
    }

    /** PINs go to the library as single bytes per char, as the JDK wrapper sends them to C_Login. */
    private static byte[] bytes(char[] pin) {
        byte[] b = new byte[pin == null ? 0 : pin.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) pin[i];
        }
        return b;
    }

    /** C_Initialize with CKF_OS_LOCKING_OK (CK_C_INITIALIZE_ARGS: four mutex callbacks, flags, reserved). */
    public void C_Initialize() throws PKCS11Exception {
        Memory args = new Memory(5L * Native.POINTER_SIZE + NativeLong.SIZE);
        args.clear();
        args.setNativeLong(4L * Native.POINTER_SIZE, new NativeLong(sun.security.pkcs11.wrapper.PKCS11Constants.CKF_OS_LOCKING_OK));
        jna("C_Initialize", args);
    }

    public void C_Finalize() throws PKCS11Exception {
        call(() -> { jdk.C_Finalize(null); return null; });
    }

    public void C_InitPIN(long session, char[] pin) throws PKCS11Exception {
        byte[] p = bytes(pin);
        jna("C_InitPIN", new NativeLong(session), p, new NativeLong(p.length));
    }

    public void C_SetPIN(long session, char[] oldPin, char[] newPin) throws PKCS11Exception {
        byte[] o = bytes(oldPin);
        byte[] n = bytes(newPin);
        jna("C_SetPIN", new NativeLong(session), o, new NativeLong(o.length), n, new NativeLong(n.length));
    }

    public void C_CloseAllSessions(long slot) throws PKCS11Exception {
        jna("C_CloseAllSessions", new NativeLong(slot));
    }

    public CK_INFO C_GetInfo() throws PKCS11Exception {
        return call(() -> jdk.C_GetInfo());
    }

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        return call(() -> jdk.C_GetSlotList(tokenPresent));
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slot) throws PKCS11Exception {
        return call(() -> jdk.C_GetSlotInfo(slot));
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slot) throws PKCS11Exception {
        return call(() -> jdk.C_GetTokenInfo(slot));
    }

    /**
     * Opens the session with no application pointer and no notify callback, both of which the
     * PKCS#11 C_OpenSession lets the caller pass.
     */
    public long C_OpenSession(long slot, long flags) throws PKCS11Exception {
        return call(() -> jdk.C_OpenSession(slot, flags, null, null));
    }

    public void C_CloseSession(long session) throws PKCS11Exception {
        call(() -> { jdk.C_CloseSession(session); return null; });
    }

    public CK_SESSION_INFO C_GetSessionInfo(long session) throws PKCS11Exception {
        return call(() -> jdk.C_GetSessionInfo(session));
    }

    public void C_Login(long session, long userType, char[] pin) throws PKCS11Exception {
        call(() -> { jdk.C_Login(session, userType, pin); return null; });
    }

    public void C_Logout(long session) throws PKCS11Exception {
        call(() -> { jdk.C_Logout(session); return null; });
    }

    public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        call(() -> { jdk.C_FindObjectsInit(session, template); return null; });
    }

    public long[] C_FindObjects(long session, long max) throws PKCS11Exception {
        return call(() -> jdk.C_FindObjects(session, max));
    }

    public void C_FindObjectsFinal(long session) throws PKCS11Exception {
        call(() -> { jdk.C_FindObjectsFinal(session); return null; });
    }

    public void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        call(() -> { jdk.C_GetAttributeValue(session, object, template); return null; });
    }

    public long C_CreateObject(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        return call(() -> jdk.C_CreateObject(session, template));
    }

    public void C_DestroyObject(long session, long object) throws PKCS11Exception {
        call(() -> { jdk.C_DestroyObject(session, object); return null; });
    }

    public long[] C_GenerateKeyPair(long session, long mechanism, CK_ATTRIBUTE[] publicTemplate, CK_ATTRIBUTE[] privateTemplate)
            throws PKCS11Exception {
        return call(() -> jdk.C_GenerateKeyPair(session, new CK_MECHANISM(mechanism), publicTemplate, privateTemplate));
    }

    /**
     * Takes the mechanism and key and runs C_SignInit, then C_Sign, as one call, where the PKCS#11
     * API makes them two calls; the mechanism is built from its type alone, with no parameter.
     */
    public byte[] C_Sign(long session, long mechanism, long key, byte[] data) throws PKCS11Exception {
        return call(() -> {
            jdk.C_SignInit(session, new CK_MECHANISM(mechanism), key);
            return jdk.C_Sign(session, data);
        });
    }

    /**
     * Likewise joins C_DecryptInit and C_Decrypt, which PKCS#11 keeps as two calls, and passes a
     * mechanism type with no parameter.
     */
    public byte[] C_Decrypt(long session, long mechanism, long key, byte[] data) throws PKCS11Exception {
        return call(() -> {
            jdk.C_DecryptInit(session, new CK_MECHANISM(mechanism), key);
            byte[] out = new byte[Math.max(data.length, 1024)];
            int n = jdk.C_Decrypt(session, 0L, data, 0, data.length, 0L, out, 0, out.length);
            return java.util.Arrays.copyOf(out, n);
        });
    }
}
