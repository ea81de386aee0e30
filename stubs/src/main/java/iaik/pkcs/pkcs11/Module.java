/* Stand-in for IAIK's iaik.pkcs.pkcs11.Module (not served by any registry): one PKCS#11 library, shared
   per path, handing on to the JDK's PKCS#11 wrapper. initialize reports CKR_CRYPTOKI_ALREADY_INITIALIZED as
   a PKCS11Exception, which the callers take as success. */
package iaik.pkcs.pkcs11;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Module {

    private static final Map<String, Module> modules = new HashMap<String, Module>();

    private final PKCS11 pkcs11;

    private Module(PKCS11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    public static synchronized Module getInstance(String pkcs11ModulePath) throws IOException {
        Module module = modules.get(pkcs11ModulePath);
        if (module == null) {
            module = new Module(new PKCS11(pkcs11ModulePath));
            modules.put(pkcs11ModulePath, module);
        }
        return module;
    }

    public PKCS11 getPKCS11Module() {
        return pkcs11;
    }

    public void initialize(InitializeArgs initArgs) throws TokenException {
        pkcs11.C_Initialize();
    }

    public void finalize(Object reserved) throws TokenException {
        try {
            pkcs11.C_Finalize();
        } catch (PKCS11Exception e) {
            throw new TokenException(e);
        }
    }

    public Info getInfo() throws TokenException {
        return new Info(pkcs11.C_GetInfo());
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids = pkcs11.C_GetSlotList(tokenPresent);
        Slot[] slots = new Slot[ids.length];
        for (int i = 0; i < ids.length; i++) {
            slots[i] = new Slot(this, ids[i]);
        }
        return slots;
    }
}
