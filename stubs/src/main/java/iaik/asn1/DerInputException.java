/* Stand-in for IAIK's iaik.asn1.DerInputException (not served by any registry): a malformed DER input. */
package iaik.asn1;

import java.io.IOException;

public class DerInputException extends IOException {
    private static final long serialVersionUID = 1L;

    public DerInputException(String msg) {
        super(msg);
    }
}
