/*
 * Wraps CRL-related failures as PKIException, passing an optional PKIErrorCode and its string
 * parameters straight to the superclass.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniCRLException extends PKIException {

	/**
	 * "Skonwertowanie" wyjatku na jezyk naszej domeny
	 */
    public UniCRLException ( PKIException e ) {
    	super(e);
    }

    public UniCRLException ( Exception e ) {
    	super(e);
    }

    /**
     * Keeps the cause while also tagging it with an error code, as refreshCrl does for download
     * errors.
     */
    public UniCRLException ( Exception e, PKIErrorCode rodzaj, String... param ) {
     	super(e, rodzaj, param);
    }
    
    public UniCRLException ( PKIErrorCode info, String... param ) {
    	super(info, param);
    }
}
