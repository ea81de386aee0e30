/* Stand-in for IAIK's iaik.cms.attributes.CounterSignature (not served by any registry): the countersignature attribute
   value, a SignerInfo over another signer's signature value (the work is in iaik.cms.SignerInfoBase). */
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfoBase;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class CounterSignature extends SignerInfoBase {
    public CounterSignature() {
    }

    public CounterSignature(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public CounterSignature(IssuerAndSerialNumber signerId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
            PrivateKey privateKey) {
        super(signerId, digestAlgorithm, signatureAlgorithm, privateKey);
    }

    /** Countersigns the signature value of the given SignerInfo or CounterSignature. */
    public void counterSign(SignerInfoBase signer) throws CMSException {
        signCounter(hash(signer));
    }

    /** True if this countersignature is a valid signature over the given signer's signature value. */
    public boolean verify(PublicKey publicKey, SignerInfoBase signer) throws SignatureException {
        try {
            return verifyCounter(publicKey, hash(signer));
        } catch (CMSException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    private byte[] hash(SignerInfoBase signer) throws CMSException {
        try {
            return java.security.MessageDigest.getInstance(digestName()).digest(signer.getSignatureValue());
        } catch (NoSuchAlgorithmException e) {
            throw new CMSException("Unsupported digest algorithm: " + e.getMessage());
        }
    }
}
