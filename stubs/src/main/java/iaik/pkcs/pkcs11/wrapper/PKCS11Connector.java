/* Stand-in for IAIK's iaik.pkcs.pkcs11.wrapper.PKCS11Connector (not served by any registry): loads a
   PKCS#11 library (shared per path through iaik.pkcs.pkcs11.Module); throws when it cannot be loaded. */
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

import iaik.pkcs.pkcs11.Module;

public class PKCS11Connector {

    public static void connectToPKCS11Module(String pkcs11ModulePath) throws IOException {
        Module.getInstance(pkcs11ModulePath);
    }
}
