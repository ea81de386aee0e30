/*
 * Checked exception signalling a cancelled operation. Its default message comes from the Bundle
 * resource, and it carries a forAll flag that callers can set or read; the flag defaults to false.
 */
package pl.pelritec.pcja.exceptions;

import java.util.ResourceBundle;

public class OperationCancelledException extends Exception {
  /**
   * The bundle is loaded once at class initialization; a missing key makes the no-message
   * constructors throw instead.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      "pl/pelritec/pcja/Bundle");
  private boolean forAll = false;

  public OperationCancelledException() {
    super(bundle.getString("Operacja anulowana"));
  }

  public OperationCancelledException(boolean forAll) {
    super(bundle.getString("Operacja anulowana"));
    this.forAll = forAll;
  }

  public OperationCancelledException(String msg) {
    super(msg);
  }

  public OperationCancelledException(String msg, boolean forAll) {
    super(msg);
    this.forAll = forAll;
  }

  public boolean isForAll() {
    return forAll;
  }

  public void setForAll(boolean forAll) {
    this.forAll = forAll;
  }
}
