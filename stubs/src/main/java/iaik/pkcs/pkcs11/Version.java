/* Stand-in for IAIK's iaik.pkcs.pkcs11.Version (not served by any registry): a PKCS#11 CK_VERSION. */
package iaik.pkcs.pkcs11;

public class Version {

    private final int major;
    private final int minor;

    Version(sun.security.pkcs11.wrapper.CK_VERSION version) {
        this.major = version.major & 0xFF;
        this.minor = version.minor & 0xFF;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
