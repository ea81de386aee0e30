/* Stand-in for nCipher's com.ncipher.nfast.marshall.M_Cmd_Reply_GetRTC (HSM client, not served by any registry). */
package com.ncipher.nfast.marshall;

public class M_Cmd_Reply_GetRTC {
    public M_RTCTime time;
}
