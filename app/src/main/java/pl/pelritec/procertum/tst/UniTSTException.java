package pl.pelritec.procertum.tst;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * "Vendor" implementacja {@link PKIException} dla potrzeb UniTST (UniCert)
 * podstawiająca {@link PKIErrorCode}
 * 
 */
public class UniTSTException extends PKIException {
	/**
	 * Wewnętrzny wyjątek
	 * 
	 * @param e {@link PKIException}
	 */
	public UniTSTException(PKIException e) {
		// Every constructor only delegates to PKIException; the subclass exists so time-stamp
		// errors can be caught by type.
		super(e);
	}

	/**
	 * Wewnętrzny wyjątek
	 * 
	 * @param e {@link Exception}
	 */
	public UniTSTException(Exception e) {
		super(e);
	}

	/**
	 * Wewnętrzny wyjątek
	 * 
	 * @param e {@link Exception}
	 * @param code {@link PKIErrorCode}
	 * @param params parametry wewnętrznego wyjątku
	 */
	public UniTSTException(Exception e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	/**
	 * Wewnętrzny wyjątek
	 * 
	 * @param code {@link PKIErrorCode}
	 * @param params parametry wewnętrznego wyjątku
	 */
	public UniTSTException(PKIErrorCode code, String... params) {
		super(code, params);
	}
}
