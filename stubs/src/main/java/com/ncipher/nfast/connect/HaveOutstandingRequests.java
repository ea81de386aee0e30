/* Stand-in for nCipher's com.ncipher.nfast.connect.HaveOutstandingRequests (HSM client, not served by any registry). */
package com.ncipher.nfast.connect;

public class HaveOutstandingRequests extends Exception {
    private static final long serialVersionUID = 1L;

    public HaveOutstandingRequests(String msg) {
        super(msg);
    }
}
