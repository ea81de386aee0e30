/*
 * A PKIException subclass whose four constructors each hand a cause, an error code with
 * parameters, or both straight to the parent constructor.
 */
package pl.pelritec.procertum.util.policy;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class SignaturePolicyConditionsException extends PKIException{	

	public SignaturePolicyConditionsException(Throwable e){
		super(e);
	}
	
	public SignaturePolicyConditionsException(PKIException caused) {
		super(caused);
	}

	/**
	 * The params varargs are passed on unchanged, and a call with none passes an empty array.
	 */
	public SignaturePolicyConditionsException(Throwable caused, PKIErrorCode errorCode, String... params) {
		super(caused, errorCode, params);
	}

	public SignaturePolicyConditionsException(PKIErrorCode errorCode, String... params) {
		super(errorCode, params);
	}
	
	
}
