/*
 * Concrete exception for an undetermined CRL status, declared by
 * UniCRLImpl.verifyCertificateOnGivenData; its four constructors forward unchanged to
 * UniCRLStatusException, accepting a cause with an error code, a bare cause, an error code alone,
 * or a PKIException.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniCRLStatusUNDETERMINEDException extends UniCRLStatusException {
	
	public UniCRLStatusUNDETERMINEDException(Exception e, PKIErrorCode code,
			String... params) {
		super(e, code, params);
	}

	public UniCRLStatusUNDETERMINEDException(Exception e) {
		super(e);
	}

	public UniCRLStatusUNDETERMINEDException(PKIErrorCode code,
			String... params) {
		super(code, params);
	}

	public UniCRLStatusUNDETERMINEDException(PKIException e) {
		super(e);

	}
}
