/*
 * Narrows UniXAdESException to failures raised while verifying a XAdES signature, so these can be
 * caught separately from other XAdES errors. Its four constructors mirror the parent's and forward
 * their arguments unchanged.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątek zgłaszany podczas weryfikacji podpisu XAdES.
 */
public class UniXAdESVerifyException extends UniXAdESException {

	public UniXAdESVerifyException(PKIException e) {
		super(e);
	}

	public UniXAdESVerifyException(Exception e) {
		super(e);
	}

	public UniXAdESVerifyException(Exception e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	public UniXAdESVerifyException(PKIErrorCode code, String... params) {
		super(code, params);
	}
}
