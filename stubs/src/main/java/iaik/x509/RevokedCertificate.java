/* Stand-in for IAIK's iaik.x509.RevokedCertificate (not served by any registry): a CRL entry that hands
   the JDK's X509CRLEntry methods on to the JDK's entry and adds IAIK's typed entry extensions. */
package iaik.x509;

import iaik.asn1.ObjectID;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class RevokedCertificate extends X509CRLEntry {

    private final X509CRLEntry entry;

    RevokedCertificate(X509CRLEntry entry) {
        this.entry = entry;
    }

    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.getExtension(entry, oid);
    }

    @Override
    public Date getRevocationDate() {
        return entry.getRevocationDate();
    }

    @Override
    public BigInteger getSerialNumber() {
        return entry.getSerialNumber();
    }

    @Override
    public X500Principal getCertificateIssuer() {
        return entry.getCertificateIssuer();
    }

    @Override
    public CRLReason getRevocationReason() {
        return entry.getRevocationReason();
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return entry.getEncoded();
    }

    @Override
    public boolean hasExtensions() {
        return entry.hasExtensions();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return entry.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return entry.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return entry.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return entry.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
