/*
 * Wraps a PKIException, any other exception, or an error code with text parameters into an
 * exception for XAdES signature operations. Each constructor passes its arguments unchanged to
 * PKIException.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątek zgłaszany przez operacje na podpisach XAdES.
 */
public class UniXAdESException extends PKIException {

	public UniXAdESException(PKIException e) {
		super(e);
	}

	public UniXAdESException(Exception e) {
		super(e);
	}

	public UniXAdESException(Exception e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	public UniXAdESException(PKIErrorCode code, String... params) {
		super(code, params);
	}
}
