/* Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampTokenException (not served by any registry). */
package iaik.xml.crypto.xades.timestamp;

public class TimeStampTokenException extends Exception {

    public TimeStampTokenException(String message) {
        super(message);
    }

    public TimeStampTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
