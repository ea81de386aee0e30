/* Stand-in for IAIK's iaik.xml.crypto.utils.URIException (not served by any registry): a URI
 * reference that cannot be parsed. */
package iaik.xml.crypto.utils;

public class URIException extends Exception {

    private static final long serialVersionUID = 1L;

    public URIException(String message) {
        super(message);
    }
}
