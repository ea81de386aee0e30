/*
 * Exception type thrown by the PDF helpers; each constructor forwards its arguments unchanged to
 * the matching PKIException constructor (error code with message parameters, cause, or another
 * PKIException).
 */
package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniPDFException extends PKIException {
	private static final long serialVersionUID = 4169810044258276303L;

	public UniPDFException(PKIErrorCode errorCode, String...messageParams) {
		super(errorCode, messageParams);
    }

	public UniPDFException(PKIException pkiException) {
		super(pkiException);
	}

	public UniPDFException(Throwable throwable, PKIErrorCode errorCode, String...messageParams) {
		super(throwable, errorCode, messageParams);
	}

	public UniPDFException(Throwable throwable) {
		super(throwable);
	}

}
