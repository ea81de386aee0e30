/* Stand-in for IAIK's iaik.asn1.CodingException (not served by any registry): an ASN.1 encoding/decoding error. */
package iaik.asn1;

public class CodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public CodingException() {
    }

    public CodingException(String msg) {
        super(msg);
    }
}
