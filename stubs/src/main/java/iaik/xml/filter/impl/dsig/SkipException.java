/* Stand-in for IAIK's iaik.xml.filter.impl.dsig.SkipException (not served by any registry): thrown by
 * a filter's skip test; the node in question is then left out. */
package iaik.xml.filter.impl.dsig;

public class SkipException extends Exception {

    private static final long serialVersionUID = 1L;

    public SkipException(String message) {
        super(message);
    }
}
