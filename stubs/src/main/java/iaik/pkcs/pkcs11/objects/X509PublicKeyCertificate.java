/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate (not served by any registry): an
   X.509 certificate object or template (CKO_CERTIFICATE, CKC_X_509). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * This stub has fields for only these six attributes; IAIK's class also has CKA_URL and the
 * subject and issuer public-key hash attributes, which have no counterpart here.
 */
public class X509PublicKeyCertificate extends Object {

    protected final LongAttribute certificateType = attribute(new LongAttribute(PKCS11Constants.CKA_CERTIFICATE_TYPE));
    protected final ByteArrayAttribute id = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_ID));
    protected final ByteArrayAttribute subject = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_SUBJECT));
    protected final ByteArrayAttribute issuer = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_ISSUER));
    protected final ByteArrayAttribute serialNumber = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_SERIAL_NUMBER));
    protected final ByteArrayAttribute value = attribute(new ByteArrayAttribute(PKCS11Constants.CKA_VALUE));

    public X509PublicKeyCertificate() {
        objectClass.setLongValue(PKCS11Constants.CKO_CERTIFICATE);
        certificateType.setLongValue(PKCS11Constants.CKC_X_509);
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public ByteArrayAttribute getIssuer() {
        return issuer;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }
}
