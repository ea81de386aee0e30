/* Stand-in for nCipher's com.ncipher.nfast.marshall.M_RTCTime (HSM client, not served by any registry): the HSM clock. */
package com.ncipher.nfast.marshall;

public class M_RTCTime {
    public M_Word currenttimehigh;
    public M_Word currenttimelow;
}
