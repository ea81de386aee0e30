/*
 * Exception type for this package; each constructor passes its arguments unchanged to
 * PKIException, so it carries the same cause, error code and parameters.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniETSIException extends PKIException {

	public UniETSIException(PKIException e) {
		super(e);
	}

	public UniETSIException(Exception e) {
		super(e);
	}

	public UniETSIException(Exception e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	public UniETSIException(PKIErrorCode code, String... params) {
		super(code, params);
	}

}
