/* Stand-in for IAIK's iaik.pkcs.pkcs11.objects.Object (not served by any registry): a PKCS#11 object or
   search template. getInstance reads an object by its raw handle (CKA_CLASS first; then each attribute of
   the matching class on its own, so a sensitive one does not stop the rest). */
package iaik.pkcs.pkcs11.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Object {

    private final Map<Long, Attribute> attributes = new LinkedHashMap<Long, Attribute>();

    private long objectHandle = -1;

    protected final LongAttribute objectClass = attribute(new LongAttribute(PKCS11Constants.CKA_CLASS));
    protected final BooleanAttribute token = attribute(new BooleanAttribute(PKCS11Constants.CKA_TOKEN));
    protected final BooleanAttribute private_ = attribute(new BooleanAttribute(PKCS11Constants.CKA_PRIVATE));
    protected final CharArrayAttribute label = attribute(new CharArrayAttribute(PKCS11Constants.CKA_LABEL));

    public Object() {
    }

    protected <A extends Attribute> A attribute(A attribute) {
        attributes.put(attribute.getType(), attribute);
        return attribute;
    }

    public static Object getInstance(Session session, long objectHandle) throws TokenException {
        PKCS11 p11 = session.getToken().getSlot().getModule().getPKCS11Module();
        long objectClass = read(p11, session, objectHandle, PKCS11Constants.CKA_CLASS).getLong();
        Object object;
        // Only X.509 certificates and RSA keys get their own classes here, while IAIK's
        // getInstance also builds classes such as DSA and EC keys, secret keys and data objects.
        if (objectClass == PKCS11Constants.CKO_CERTIFICATE) {
            object = read(p11, session, objectHandle, PKCS11Constants.CKA_CERTIFICATE_TYPE).getLong() == PKCS11Constants.CKC_X_509
                    ? new X509PublicKeyCertificate() : new Object();
        } else if (objectClass == PKCS11Constants.CKO_PUBLIC_KEY || objectClass == PKCS11Constants.CKO_PRIVATE_KEY) {
            boolean rsa = read(p11, session, objectHandle, PKCS11Constants.CKA_KEY_TYPE).getLong() == PKCS11Constants.CKK_RSA;
            if (objectClass == PKCS11Constants.CKO_PUBLIC_KEY) {
                object = rsa ? new RSAPublicKey() : new PublicKey();
            } else {
                object = rsa ? new RSAPrivateKey() : new PrivateKey();
            }
        } else {
            object = new Object();
        }
        object.objectHandle = objectHandle;
        for (Attribute attribute : object.attributes.values()) {
            try {
                attribute.read(read(p11, session, objectHandle, attribute.getType()));
            } catch (TokenException e) {
                // not readable (sensitive) or not held by this object: left absent
            }
        }
        return object;
    }

    private static CK_ATTRIBUTE read(PKCS11 p11, Session session, long objectHandle, long type) throws TokenException {
        CK_ATTRIBUTE[] template = { new CK_ATTRIBUTE(type) };
        p11.C_GetAttributeValue(session.getSessionHandle(), objectHandle, template);
        return template[0];
    }

    /** The present attributes as a PKCS#11 template. */
    public CK_ATTRIBUTE[] toTemplate() {
        List<CK_ATTRIBUTE> template = new ArrayList<CK_ATTRIBUTE>();
        for (Attribute attribute : attributes.values()) {
            if (attribute.isPresent()) {
                template.add(attribute.toCK());
            }
        }
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    public BooleanAttribute getToken() {
        return token;
    }

    public BooleanAttribute getPrivate() {
        return private_;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " #" + objectHandle + " " + label;
    }
}
