/* Stand-in for IAIK's iaik.pkcs.pkcs11.Info (not served by any registry): the library's CK_INFO, read
   through the JDK's PKCS#11 wrapper. */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_INFO;

public class Info {

    private final CK_INFO info;

    Info(CK_INFO info) {
        this.info = info;
    }

    public Version getLibraryVersion() {
        return new Version(info.libraryVersion);
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID).trim();
    }
}
