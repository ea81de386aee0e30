/* Stand-in for IAIK's iaik.cms.InvalidSignatureValueException (not served by any registry): a signature value that does not verify. */
package iaik.cms;

import java.security.SignatureException;

public class InvalidSignatureValueException extends SignatureException {
    public InvalidSignatureValueException(String message) {
        super(message);
    }

    public InvalidSignatureValueException(String message, CertificateIdentifier signerID) {
        super(message + (signerID == null ? "" : " (" + signerID + ")"));
    }
}
