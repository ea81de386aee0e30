/* Stand-in for IAIK's iaik.cms.RecipientInfo (not served by any registry): a recipient of an EnvelopedData; content keys are
   unwrapped through the installed SecurityProvider. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

public abstract class RecipientInfo {
    public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;
    public static final int KEY_AGREE_RECIPIENT_INFO = 1;
    public static final int KEK_RECIPIENT_INFO = 2;

    protected AlgorithmID keyEncryptionAlgorithm;
    protected byte[] encryptedKey;
    String contentKeyAlgorithm = "DESede";

    public abstract int getRecipientInfoType();

    public abstract KeyIdentifier[] getRecipientIdentifiers();

    /** Unwraps the content-encryption key with the recipient's key (private key, or the KEK). */
    public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgorithmName)
            throws CMSException, InvalidKeyException;

    abstract org.bouncycastle.asn1.cms.RecipientInfo toBC(SecretKey cek) throws CMSException;

    public SecretKey decryptKey(Key key) throws CMSException, InvalidKeyException {
        return decryptKey(key, null, contentKeyAlgorithm);
    }

    public AlgorithmID getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    /** The identifier naming the certificate, or null if this recipient is not for it. */
    public KeyIdentifier isRecipientInfoFor(X509Certificate cert) {
        for (KeyIdentifier id : getRecipientIdentifiers()) {
            if (id instanceof CertificateIdentifier && ((CertificateIdentifier) id).identifiesCert(cert)) return id;
        }
        return null;
    }
}
