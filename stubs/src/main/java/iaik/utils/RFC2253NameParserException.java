/* Stand-in for IAIK's iaik.utils.RFC2253NameParserException (not served by any registry): an RFC 2253 name that cannot be parsed. */
package iaik.utils;

public class RFC2253NameParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public RFC2253NameParserException(String msg) {
        super(msg);
    }
}
