/*
 * PKIException subtype for OCSP checks; each constructor passes its arguments to the PKIException
 * constructor of the same shape.
 */
package pl.pelritec.procertum.ocsp;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątek zgłaszany podczas sprawdzania statusu certyfikatu w usłudze OCSP.
 */
public class UniOCSPException extends PKIException {

	/**
	 * Through PKIException(Throwable), the wrapped exception's error code and parameters are
	 * copied.
	 */
	public UniOCSPException(PKIException e) {
		super(e);
	}

	public UniOCSPException(Exception e) {
		super(e);
	}

	public UniOCSPException(Exception e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	public UniOCSPException(PKIErrorCode code, String... params) {
		super(code, params);
	}
}
