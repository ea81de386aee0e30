/* Stand-in for IAIK's iaik.cms.CMSSignatureException (not served by any registry): a failed signature check with its cause and signer. */
package iaik.cms;

public class CMSSignatureException extends CMSException {
    private final Exception wrapped;
    private final CertificateIdentifier signerID;

    public CMSSignatureException(String message, Exception wrapped, CertificateIdentifier signerID) {
        super(message);
        this.wrapped = wrapped;
        this.signerID = signerID;
        if (wrapped != null) initCause(wrapped);
    }

    public Exception getWrappedException() {
        return wrapped;
    }

    public CertificateIdentifier getSignerID() {
        return signerID;
    }
}
