/*
 * Abstract base for CRL status exceptions that adds no fields: each of its four constructors
 * passes its arguments unchanged to the matching UniCRLException constructor.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public abstract class UniCRLStatusException extends UniCRLException {

	public UniCRLStatusException(Exception e, PKIErrorCode code,
			String... params) {
		super(e, code, params);
	}

	public UniCRLStatusException(Exception e) {
		super(e);
	}

	public UniCRLStatusException(PKIErrorCode code, String... params) {
		super(code, params);
	}

	public UniCRLStatusException(PKIException e) {
		super(e);
	}

}
