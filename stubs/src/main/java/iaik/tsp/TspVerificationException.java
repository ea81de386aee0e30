/* Stand-in for IAIK's iaik.tsp.TspVerificationException (not served by any registry): a time-stamp token that does not verify. */
package iaik.tsp;

public class TspVerificationException extends Exception {
    public TspVerificationException(String message) {
        super(message);
    }
}
