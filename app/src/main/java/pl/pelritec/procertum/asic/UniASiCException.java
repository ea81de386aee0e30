/*
 * Wraps ASiC failures as a PKIException. Each constructor passes a cause, an error code with
 * message parameters, or both, unchanged to the matching superclass constructor.
 */
package pl.pelritec.procertum.asic;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa reprezentująca wyjątek klasy UniASiC
 */
@SuppressWarnings("serial")
public class UniASiCException extends PKIException {

	public UniASiCException(PKIException e) {
		super(e);
	}

	public UniASiCException(Exception e) {
		super(e);
	}

	public UniASiCException(Exception e, PKIErrorCode code,String... params) {
		super(e,code,params);
	}

	public UniASiCException(PKIErrorCode code,String... params) {
		super(code,params);
	}

}
