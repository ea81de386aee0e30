/* Stand-in for IAIK's iaik.cms.CMSException (not served by any registry): a CMS processing error. */
package iaik.cms;

public class CMSException extends Exception {
    public CMSException() {
    }

    public CMSException(String message) {
        super(message);
    }
}
