/*
 * Exception type for CMS envelope failures; each constructor passes a cause, an error code with
 * message parameters, or both straight to PKIException.
 */
package pl.pelritec.procertum.cmsenc;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniCMSEncException extends PKIException{
	
	public UniCMSEncException(PKIException e) {
		super(e);
	}

	public UniCMSEncException(Exception e) {
		super(e);
	}

	public UniCMSEncException(Exception e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	public UniCMSEncException(PKIErrorCode code, String... params) {
		super(code, params);
	}
	
}
