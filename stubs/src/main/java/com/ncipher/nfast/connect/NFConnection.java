/* Stand-in for nCipher's com.ncipher.nfast.connect.NFConnection (HSM client, not served by any registry): no nCipher
   HSM exists on this host, so opening a connection fails. */
package com.ncipher.nfast.connect;

import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_Reply;

public class NFConnection {
    public NFConnection(int priority) {
        throw new IllegalStateException("No nCipher HSM (hardserver) on this host");
    }

    public M_Reply transact(M_Command command) {
        throw new IllegalStateException("No nCipher HSM (hardserver) on this host");
    }

    public void close(boolean force) throws HaveOutstandingRequests {
    }
}
