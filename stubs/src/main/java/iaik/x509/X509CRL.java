/* Stand-in for IAIK's iaik.x509.X509CRL (not served by any registry): a java.security.cert.X509CRL that
   hands every JDK method on to the CRL the JDK's CertificateFactory parses, and adds IAIK's typed
   extensions, a Name-typed issuer, certificate lookup and the indirect-CRL flag. */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CRL extends java.security.cert.X509CRL {

    private final java.security.cert.X509CRL crl;

    public X509CRL(byte[] encoded) throws CRLException {
        crl = parse(encoded);
    }

    public X509CRL(InputStream in) throws CRLException, IOException {
        crl = parse(X509Certificate.readObject(in));
    }

    /**
     * This stub parses with the JDK's X.509 CertificateFactory, so it accepts only what the
     * installed JDK provider can decode, unlike IAIK, which decodes the CRL with its own ASN.1
     * code.
     */
    private static java.security.cert.X509CRL parse(byte[] encoded) throws CRLException {
        if (encoded == null) {
            throw new CRLException("no CRL data");
        }
        try {
            return (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                    .generateCRL(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new CRLException(e);
        }
    }

    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.getExtension(crl, oid);
    }

    /** The entry of cert on this CRL, or null when it is not revoked here. */
    public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
        X509CRLEntry entry = crl.getRevokedCertificate(cert);
        return entry == null ? null : new RevokedCertificate(entry);
    }

    public boolean isIndirectCRL() {
        try {
            IssuingDistributionPoint idp = (IssuingDistributionPoint) getExtension(IssuingDistributionPoint.oid);
            return idp != null && idp.isIndirectCRL();
        } catch (X509ExtensionInitException e) {
            return false;
        }
    }

    /** The issuer as an IAIK Name. */
    @Override
    public Name getIssuerDN() {
        try {
            return new Name(crl.getIssuerX500Principal().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode the CRL issuer: " + e, e);
        }
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return crl.getIssuerX500Principal();
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public int getVersion() {
        return crl.getVersion();
    }

    @Override
    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        X509CRLEntry entry = crl.getRevokedCertificate(serialNumber);
        return entry == null ? null : new RevokedCertificate(entry);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate certificate) {
        return containsCertificate(certificate);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        Set<? extends X509CRLEntry> entries = crl.getRevokedCertificates();
        if (entries == null) {
            return null;
        }
        Set<RevokedCertificate> result = new LinkedHashSet<RevokedCertificate>();
        for (X509CRLEntry e : entries) {
            result.add(new RevokedCertificate(e));
        }
        return result;
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return crl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return crl.toString();
    }
}
