/* Stand-in for com.lowagie.text.exceptions.TSAClientException of the patched iText 2.1.7 the project was written
   against (stock iText 2.1.7 lacks it): the checked exception a TSAClient throws when the TSA fails; the cause is kept. */
package com.lowagie.text.exceptions;

public class TSAClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public TSAClientException(Throwable cause) {
        super(cause);
    }
}
