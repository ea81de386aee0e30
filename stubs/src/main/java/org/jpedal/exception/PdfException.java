/* Stand-in for JPedal's org.jpedal.exception.PdfException (JPedal is not served by any registry). */
package org.jpedal.exception;

public class PdfException extends Exception {
    private static final long serialVersionUID = 1L;

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
