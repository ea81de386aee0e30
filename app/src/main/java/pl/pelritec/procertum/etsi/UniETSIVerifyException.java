/*
 * Verification-specific subtype of UniETSIException, so callers can catch signature verification
 * failures apart from other failures; each constructor passes its arguments unchanged to the
 * matching superclass constructor.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątek weryfikacji podpisu (rozszerza {@link UniETSIException})
 */
public class UniETSIVerifyException extends UniETSIException {
    public UniETSIVerifyException(PKIException e) {
        super(e);
    }
    public UniETSIVerifyException(Exception e) {
        super(e);
    }
    public UniETSIVerifyException(Exception e, PKIErrorCode code, String ... params) {
        super(e, code, params);
    }
    public UniETSIVerifyException(PKIErrorCode code, String ... params) {
        super(code, params);
    }
}
