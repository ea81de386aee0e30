/* Stand-in for IAIK's iaik.x509.V3Extension (not served by any registry): base of the typed X.509 v3
   extensions. X509Certificate/X509CRL/RevokedCertificate build the subclass registered in X509Extensions
   and hand it the decoded extnValue through init. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {

    protected boolean critical;

    public V3Extension() {
    }

    public abstract ObjectID getObjectID();

    public abstract void init(ASN1Object obj) throws X509ExtensionException;

    public abstract ASN1Object toASN1Object() throws X509ExtensionException;

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    @Override
    public String toString() {
        try {
            return getObjectID().getName() + ": " + toASN1Object();
        } catch (X509ExtensionException e) {
            return getObjectID().getName() + ": " + e.getMessage();
        }
    }
}
