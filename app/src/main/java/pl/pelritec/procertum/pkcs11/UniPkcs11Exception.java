/*
 * Wraps errors from the PKCS#11 layer as a PKIException, passing an optional cause, error code and
 * message parameters unchanged to the superclass.
 */
package pl.pelritec.procertum.pkcs11;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniPkcs11Exception extends PKIException {

    public UniPkcs11Exception(PKIException e) {
        super(e);
    }

    public UniPkcs11Exception(Exception e) {
        super(e);
    }

    public UniPkcs11Exception(Exception e, PKIErrorCode code, String ... params) {
        super(e, code, params);
    }

    public UniPkcs11Exception(PKIErrorCode code, String ... params) {
        super(code, params);
    }
}
