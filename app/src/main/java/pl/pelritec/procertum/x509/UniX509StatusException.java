/*
 * PKIException subtype with three constructors that forward a cause, an error code with
 * parameters, or both to the parent unchanged.
 */
package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniX509StatusException extends PKIException {

    public UniX509StatusException(Exception e) {
        super(e);
    }

    public UniX509StatusException(Exception e, PKIErrorCode errorCode, String ... params) {
        super(e, errorCode, params);
    }

    public UniX509StatusException(PKIErrorCode errorCode, String ... params) {
        super(errorCode, params);
    }
}
