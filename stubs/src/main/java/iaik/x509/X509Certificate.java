/* Stand-in for IAIK's iaik.x509.X509Certificate (not served by any registry): a java.security.cert
   X509Certificate that hands every JDK method on to the certificate the JDK's CertificateFactory parses,
   and adds IAIK's typed extensions (X509Extensions registry), Name-typed DNs, fingerprints and the
   ASN.1 form. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] encoded) throws CertificateException {
        cert = parse(encoded);
    }

    public X509Certificate(InputStream in) throws IOException, CertificateException {
        cert = parse(readObject(in));
    }

    /**
     * This stub parses with the JDK's X.509 CertificateFactory, so it accepts only what the
     * installed JDK provider can decode, unlike IAIK, which decodes the certificate with its own
     * ASN.1 code.
     */
    private static java.security.cert.X509Certificate parse(byte[] encoded) throws CertificateException {
        if (encoded == null) {
            throw new CertificateException("no certificate data");
        }
        return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** Reads one DER object (or, for text input such as PEM, the rest of the stream). */
    static byte[] readObject(InputStream in) throws IOException {
        int tag = in.read();
        if (tag < 0) {
            throw new EOFException("end of stream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (tag != 0x30) {
            copy(in, out, -1);
            return out.toByteArray();
        }
        int first = readByte(in);
        out.write(first);
        if (first == 0x80) {
            copy(in, out, -1);
            return out.toByteArray();
        }
        long length = first;
        if (first > 0x80) {
            int n = first & 0x7f;
            if (n > 4) {
                throw new IOException("DER length too long");
            }
            length = 0;
            for (int i = 0; i < n; i++) {
                int b = readByte(in);
                out.write(b);
                length = (length << 8) | b;
            }
        }
        copy(in, out, length);
        return out.toByteArray();
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("truncated DER object");
        }
        return b;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long length) throws IOException {
        byte[] buf = new byte[8192];
        long left = length;
        while (length < 0 || left > 0) {
            int n = in.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, left));
            if (n < 0) {
                if (length < 0) {
                    return;
                }
                throw new EOFException("truncated DER object");
            }
            out.write(buf, 0, n);
            left -= n;
        }
    }

    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.getExtension(cert, oid);
    }

    public byte[] getFingerprint(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(toByteArray());
    }

    public byte[] getFingerprintSHA() {
        try {
            return getFingerprint("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public AlgorithmID getSignatureAlgorithm() {
        try {
            X509CertificateStructure s = X509CertificateStructure.getInstance(
                    org.bouncycastle.asn1.ASN1Object.fromByteArray(toByteArray()));
            return new AlgorithmID(iaik.asn1.BC.fromBC(s.getSignatureAlgorithm()));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the signature algorithm: " + e, e);
        }
    }

    public byte[] toByteArray() {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(toByteArray());
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Name toName(X500Principal p) {
        try {
            return new Name(p.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode the name " + p + ": " + e, e);
        }
    }

    /** The issuer as an IAIK Name. */
    @Override
    public Name getIssuerDN() {
        return toName(cert.getIssuerX500Principal());
    }

    /** The subject as an IAIK Name. */
    @Override
    public Name getSubjectDN() {
        return toName(cert.getSubjectX500Principal());
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return cert.toString();
    }
}
