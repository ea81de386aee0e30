/* Stand-in for IAIK's iaik.cms.KeyTransRecipientInfo (not served by any registry): an RSA key-transport recipient
   (BouncyCastle 1.46 asn1.cms.KeyTransRecipientInfo); wrapping/unwrapping goes through the installed SecurityProvider. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.RecipientIdentifier;

public class KeyTransRecipientInfo extends RecipientInfo {
    private final CertificateIdentifier recipientId;
    private PublicKey publicKey;

    public KeyTransRecipientInfo(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm) {
        this.recipientId = new IssuerAndSerialNumber(recipient);
        this.publicKey = recipient.getPublicKey();
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    KeyTransRecipientInfo(org.bouncycastle.asn1.cms.KeyTransRecipientInfo bc) {
        RecipientIdentifier rid = bc.getRecipientIdentifier();
        recipientId = rid.isTagged() ? new SubjectKeyID(ASN1OctetString.getInstance(rid.getId()).getOctets())
                : new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(rid.getId()));
        keyEncryptionAlgorithm = BCUtil.alg(bc.getKeyEncryptionAlgorithm());
        encryptedKey = bc.getEncryptedKey().getOctets();
    }

    public int getRecipientInfoType() {
        return KEY_TRANSPORT_RECIPIENT_INFO;
    }

    public KeyIdentifier[] getRecipientIdentifiers() {
        return new KeyIdentifier[] {recipientId};
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgorithmName)
            throws CMSException, InvalidKeyException {
        if (!(key instanceof PrivateKey)) throw new InvalidKeyException("A private key is needed to decrypt the content key");
        try {
            return SecurityProvider.getSecurityProvider().decryptKey(encryptedKey, keyEncryptionAlgorithm, (PrivateKey) key,
                    cekAlgorithmName);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CMSException("Unable to decrypt the content-encryption key: " + e.getMessage());
        }
    }

    org.bouncycastle.asn1.cms.RecipientInfo toBC(SecretKey cek) throws CMSException {
        try {
            encryptedKey = SecurityProvider.getSecurityProvider().encryptKey(cek, keyEncryptionAlgorithm, publicKey);
        } catch (GeneralSecurityException e) {
            throw new CMSException("Unable to encrypt the content-encryption key: " + e.getMessage());
        }
        // Only issuer-and-serial-number identifiers can be encoded here: a parsed recipient
        // identified by subject key identifier fails this cast. IAIK also encodes recipients
        // identified by subject key identifier.
        return new org.bouncycastle.asn1.cms.RecipientInfo(new org.bouncycastle.asn1.cms.KeyTransRecipientInfo(
                new RecipientIdentifier(((IssuerAndSerialNumber) recipientId).toBC()), BCUtil.bc(keyEncryptionAlgorithm),
                new DEROctetString(encryptedKey)));
    }
}
