/* Stand-in for nCipher's com.ncipher.nfast.marshall.M_Command (HSM client, not served by any registry). */
package com.ncipher.nfast.marshall;

public class M_Command {
    public long cmd;
    public long flags;
    public Object args;

    public M_Command(long cmd, int flags, Object args) {
        this.cmd = cmd;
        this.flags = flags;
        this.args = args;
    }
}
