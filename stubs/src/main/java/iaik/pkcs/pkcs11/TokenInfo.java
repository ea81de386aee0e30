/* Stand-in for IAIK's iaik.pkcs.pkcs11.TokenInfo (not served by any registry): a token's CK_TOKEN_INFO
   (label, serial, PIN-lock and clock flags, token time). */
package iaik.pkcs.pkcs11;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    private boolean flag(long flag) {
        return (info.flags & flag) != 0;
    }

    public String getLabel() {
        return new String(info.label).trim();
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID).trim();
    }

    public String getSerialNumber() {
        return new String(info.serialNumber).trim();
    }

    /** The token's clock (UTC "YYYYMMDDhhmmss"), or null without a clock on the token. */
    public Date getTime() {
        if (!isClockOnToken() || info.utcTime == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(new String(info.utcTime, 0, Math.min(14, info.utcTime.length)));
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isClockOnToken() {
        return flag(PKCS11Constants.CKF_CLOCK_ON_TOKEN);
    }

    public boolean isLoginRequired() {
        return flag(PKCS11Constants.CKF_LOGIN_REQUIRED);
    }

    public boolean isProtectedAuthenticationPath() {
        return flag(PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH);
    }

    public boolean isUserPinCountLow() {
        return flag(PKCS11Constants.CKF_USER_PIN_COUNT_LOW);
    }

    public boolean isUserPinFinalTry() {
        return flag(PKCS11Constants.CKF_USER_PIN_FINAL_TRY);
    }

    public boolean isUserPinLocked() {
        return flag(PKCS11Constants.CKF_USER_PIN_LOCKED);
    }

    public boolean isSoPinFinalTry() {
        return flag(PKCS11Constants.CKF_SO_PIN_FINAL_TRY);
    }

    public boolean isSoPinLocked() {
        return flag(PKCS11Constants.CKF_SO_PIN_LOCKED);
    }

    /**
     * Gives only the label and serial number in this stub, while IAIK's TokenInfo lists all the
     * fields of the token info.
     */
    @Override
    public String toString() {
        return getLabel() + " (" + getSerialNumber() + ")";
    }
}
