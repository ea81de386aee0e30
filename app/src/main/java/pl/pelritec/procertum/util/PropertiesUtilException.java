/*
 * Carries the failures of PropertiesUtil: either a wrapped cause or a PKIErrorCode with
 * parameters, such as CERTIFICATE_NOT_FOUND with the issuer name, or INVALID_HASH_VALUE.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class PropertiesUtilException extends PKIException {

	public PropertiesUtilException(Throwable e) {
		super(e);
	}
	
	public PropertiesUtilException(PKIErrorCode code, String... params) {
		super(code, params);
	}

}
