/* Stand-in for IAIK's iaik.pkcs.pkcs11.SessionInfo (not served by any registry): a session's
   CK_SESSION_INFO. */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SESSION_INFO;

public class SessionInfo {

    private final CK_SESSION_INFO info;

    SessionInfo(CK_SESSION_INFO info) {
        this.info = info;
    }

    public long getDeviceError() {
        return info.ulDeviceError;
    }
}
