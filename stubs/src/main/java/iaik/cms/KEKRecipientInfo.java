/* Stand-in for IAIK's iaik.cms.KEKRecipientInfo (not served by any registry): a recipient holding a previously distributed
   symmetric key-encryption key (BouncyCastle 1.46 asn1.cms.KEKRecipientInfo); the key is unwrapped with the JCE
   AESWrap/DESedeWrap ciphers. */
package iaik.cms;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class KEKRecipientInfo extends RecipientInfo {
    private final byte[] keyIdentifier;

    KEKRecipientInfo(org.bouncycastle.asn1.cms.KEKRecipientInfo bc) {
        keyIdentifier = bc.getKekid().getKeyIdentifier().getOctets();
        keyEncryptionAlgorithm = BCUtil.alg(bc.getKeyEncryptionAlgorithm());
        encryptedKey = bc.getEncryptedKey().getOctets();
    }

    public int getRecipientInfoType() {
        return KEK_RECIPIENT_INFO;
    }

    public KeyIdentifier[] getRecipientIdentifiers() {
        return new KeyIdentifier[] {new KeyIdentifier() {
            public String toString() {
                return "KEKIdentifier: " + new java.math.BigInteger(1, keyIdentifier).toString(16);
            }
        }};
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public SecretKey decryptKey(Key kek, KeyIdentifier recipientIdentifier, String cekAlgorithmName)
            throws CMSException, InvalidKeyException {
        String oid = BCUtil.oid(keyEncryptionAlgorithm);
        String wrap = oid.startsWith("2.16.840.1.101.3.4.1.") ? "AESWrap" : "DESedeWrap";
        try {
            Cipher c = Cipher.getInstance(wrap);
            c.init(Cipher.UNWRAP_MODE, kek);
            return (SecretKey) c.unwrap(encryptedKey, cekAlgorithmName, Cipher.SECRET_KEY);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CMSException("Unable to unwrap the content-encryption key: " + e.getMessage());
        }
    }

    org.bouncycastle.asn1.cms.RecipientInfo toBC(SecretKey cek) throws CMSException {
        // In this stub a KEK recipient can only be parsed and unwrapped. Encoding one always
        // fails, so an EnvelopedData holding one cannot be written. IAIK can create and encode KEK
        // recipients.
        throw new CMSException("Creating KEK recipients is not supported");
    }
}
