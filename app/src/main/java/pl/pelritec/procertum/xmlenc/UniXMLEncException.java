/*
 * Exception type for XML encryption failures; every constructor passes its arguments unchanged to
 * PKIException, wrapping a cause, carrying an error code with string parameters, or both.
 */
package pl.pelritec.procertum.xmlenc;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniXMLEncException extends PKIException {
	public UniXMLEncException(PKIException e)
	{
		super(e);
	}               
	public UniXMLEncException(Exception e)
	{
		super(e);
	}
	public UniXMLEncException(Exception e, PKIErrorCode pkiErrorCode, String... parameters)
	{
		super(e, pkiErrorCode, parameters);
	}
	public UniXMLEncException(PKIErrorCode pkiErrorCode, String... parameters)
	{
		super(pkiErrorCode, parameters);
	}
}
