/* Stand-in for IAIK's iaik.cms.InvalidContentHashException (not served by any registry): the content digest differs from the signed one. */
package iaik.cms;

import java.security.SignatureException;

public class InvalidContentHashException extends SignatureException {
    public InvalidContentHashException(String message) {
        super(message);
    }
}
