/*
 * Wraps certificate-store manager failures as a PKIException; each constructor passes its
 * arguments unchanged to the matching superclass constructor.
 */
package pl.pelritec.procertum.certificatestoremanager;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniCertificateStoreManagerException extends PKIException {
    public UniCertificateStoreManagerException(PKIException exception){ super(exception); }
    public UniCertificateStoreManagerException(Exception exception){ super(exception); }
    /**
     * Pairs a cause with a PKIErrorCode; the varargs parameters may be empty and are passed along
     * with the code.
     */
    public UniCertificateStoreManagerException(Exception exception, PKIErrorCode code, String... parameters){ super(exception,code,parameters); }
    public UniCertificateStoreManagerException(PKIErrorCode code, String... parameters){ super(code,parameters); }
}
