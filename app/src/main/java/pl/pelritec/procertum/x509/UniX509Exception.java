/*
 * PKIException subtype whose four constructors pass a cause, an error code with message
 * parameters, or both straight to the parent, adding no state of their own.
 */
package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniX509Exception extends PKIException {

    public UniX509Exception(PKIException e) {
        super(e);
    }

    public UniX509Exception(Exception e) {
        super(e);
    }

    public UniX509Exception(Exception e, PKIErrorCode errorCode, String ... params) {
        super(e, errorCode, params);
    }

    public UniX509Exception(PKIErrorCode errorCode, String ... params) {
        super(errorCode, params);
    }
}
