/* Stand-in for nCipher's com.ncipher.nfast.marshall.M_ModuleID (HSM client, not served by any registry). */
package com.ncipher.nfast.marshall;

public class M_ModuleID {
    public long value;

    public M_ModuleID(int value) {
        this.value = value;
    }
}
