/*
 * Checked exception that can carry a message and a wrapped cause, or neither.
 */
package pl.pelritec.pcja.exceptions;

public class ChainedException extends Exception {
  public ChainedException() {
  }

  public ChainedException(String msg) {
    super(msg);
  }

  public ChainedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
