/* Stand-in for IAIK's iaik.x509.ocsp.CertID (not served by any registry): hash algorithm, hashes of the
   issuer's name and public key, and the serial number (RFC 2560), built on BouncyCastle 1.46. */
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {

    private final org.bouncycastle.asn1.ocsp.CertID value;

    public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey, BigInteger serialNumber)
            throws NoSuchAlgorithmException {
        String alg = hashAlgorithm.getAlgorithm().getID();
        value = new org.bouncycastle.asn1.ocsp.CertID(
                new AlgorithmIdentifier(new DERObjectIdentifier(alg), DERNull.INSTANCE),
                new DEROctetString(hash(alg, issuerName.getEncoded())),
                new DEROctetString(hash(alg, keyBits(issuerKey))), new DERInteger(serialNumber));
    }

    CertID(org.bouncycastle.asn1.ocsp.CertID value) {
        this.value = value;
    }

    static byte[] hash(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /** The subjectPublicKey BIT STRING contents of key. */
    static byte[] keyBits(PublicKey key) {
        try {
            return SubjectPublicKeyInfo.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(key.getEncoded()))
                    .getPublicKeyData().getBytes();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the public key: " + e, e);
        }
    }

    org.bouncycastle.asn1.ocsp.CertID toBC() {
        return value;
    }

    /** Same hash algorithm, issuer name hash, issuer key hash and serial number. */
    boolean matches(org.bouncycastle.asn1.ocsp.CertID other) {
        return value.getHashAlgorithm().getObjectId().equals(other.getHashAlgorithm().getObjectId())
                && Arrays.equals(value.getIssuerNameHash().getOctets(), other.getIssuerNameHash().getOctets())
                && Arrays.equals(value.getIssuerKeyHash().getOctets(), other.getIssuerKeyHash().getOctets())
                && value.getSerialNumber().getValue().equals(other.getSerialNumber().getValue());
    }

    public BigInteger getSerialNumber() {
        return value.getSerialNumber().getValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertID && matches(((CertID) o).value);
    }

    @Override
    public int hashCode() {
        return getSerialNumber().hashCode();
    }

    @Override
    public String toString() {
        return "CertID(hashAlgorithm=" + value.getHashAlgorithm().getObjectId().getId() + ", serialNumber="
                + getSerialNumber().toString(16) + ")";
    }
}
