/*
 * Checked application exception carrying an optional message and no cause.
 */
package pl.pelritec.pcja.exceptions;

public class ApplicationException extends Exception {
  public ApplicationException() {
  }

  public ApplicationException(String msg) {
    super(msg);
  }
}
