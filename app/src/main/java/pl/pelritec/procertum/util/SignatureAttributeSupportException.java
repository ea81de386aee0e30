/*
 * Reports an attribute that is missing from SignatureAttrSupport's supported signed or unsigned
 * set; those checks pass the matching error code and the attribute's toString as the only
 * parameter.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class SignatureAttributeSupportException extends PKIException {

	public SignatureAttributeSupportException(Throwable e) {
		super(e);
	}
	
	public SignatureAttributeSupportException(PKIException e) {
		super(e);
	}
	
	/**
	 * Keeps the cause together with an error code and its message parameters.
	 */
	public SignatureAttributeSupportException(Throwable source, PKIErrorCode errorCode, String... params) {
		super(source, errorCode, params);
	}
	
	public SignatureAttributeSupportException(PKIErrorCode errorCode, String... params) {
		super(errorCode, params);
	}
}
