/* Stand-in for IAIK's iaik.cms.CMSParsingException (not served by any registry): a CMS structure that does not parse. */
package iaik.cms;

public class CMSParsingException extends CMSException {
    public CMSParsingException(String message) {
        super(message);
    }
}
