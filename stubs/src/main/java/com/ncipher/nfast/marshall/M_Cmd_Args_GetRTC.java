/* Stand-in for nCipher's com.ncipher.nfast.marshall.M_Cmd_Args_GetRTC (HSM client, not served by any registry). */
package com.ncipher.nfast.marshall;

public class M_Cmd_Args_GetRTC {
    public M_ModuleID module;
    public long flags;
}
