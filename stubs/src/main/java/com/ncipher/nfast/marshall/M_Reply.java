/* Stand-in for nCipher's com.ncipher.nfast.marshall.M_Reply (HSM client, not served by any registry). */
package com.ncipher.nfast.marshall;

public class M_Reply {
    public Object reply;
}
