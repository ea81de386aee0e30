/*
 * Reports certificate-policy failures as a PKIException, with each constructor passing its cause,
 * wrapped exception or error code and message parameters straight to the matching superclass
 * constructor.
 */
package pl.pelritec.procertum.util.certpolicies.exceptions;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątki związane z procesorem polityk certyfikacji
 **/
public class CertPoliciesException extends PKIException {

	public CertPoliciesException(Throwable e) {
		super(e);
	}

	public CertPoliciesException(PKIException e) {
		super(e);
	}

	public CertPoliciesException(Throwable e, PKIErrorCode code, String... params) {
		super(e, code, params);
	}

	/**
	 * The policy checker uses this with a mismatch code and the certificate's subject-and-serial
	 * string.
	 */
	public CertPoliciesException(PKIErrorCode code, String... params) {
		super(code, params);
	}
}
