/* Stand-in for nCipher's com.ncipher.nfast.marshall.M_Word (HSM client, not served by any registry): a 32-bit word. */
package com.ncipher.nfast.marshall;

public class M_Word {
    public long value;
}
