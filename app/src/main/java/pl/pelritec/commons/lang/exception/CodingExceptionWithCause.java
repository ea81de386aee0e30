/*
 * Wraps another throwable in the IAIK ASN.1 CodingException type through initCause. When no
 * message is given, the cause's toString becomes the message, and a null cause gives a null
 * message.
 */
package pl.pelritec.commons.lang.exception;

import iaik.asn1.CodingException;

public class CodingExceptionWithCause extends CodingException {

	private static final long serialVersionUID = 1L;

	public CodingExceptionWithCause(String strMsg, Throwable cause) {
		super(strMsg);
		initCause(cause);
	}

	public CodingExceptionWithCause(Throwable cause) {
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}

}
