/* Stand-in for IAIK's iaik.cms.EncryptedContentInfoStream (not served by any registry): the (en/de)crypted content of an
   EnvelopedData with its content-encryption algorithm. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Holds the content-encryption algorithm and the encrypted content stream. setupCipher replaces
 * that stream with a decrypting one from SecurityProvider, so reading it afterwards yields
 * plaintext.
 */
public class EncryptedContentInfoStream {
    private final AlgorithmID contentEncryptionAlgorithm;
    private InputStream inputStream;

    EncryptedContentInfoStream(AlgorithmID contentEncryptionAlgorithm, InputStream inputStream) {
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
        this.inputStream = inputStream;
    }

    public AlgorithmID getContentEncryptionAlgorithm() {
        return contentEncryptionAlgorithm;
    }

    public boolean hasContent() {
        return inputStream != null;
    }

    /** The encrypted content; once EnvelopedDataStream.setupCipher has run, the decrypted one. */
    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream is) {
        this.inputStream = is;
    }

    void setupCipher(SecretKey cek) throws CMSException {
        if (inputStream == null) throw new CMSException("The EnvelopedData carries no encrypted content");
        try {
            SecurityProvider p = SecurityProvider.getSecurityProvider();
            inputStream = p.getInputStreamCipherEngine(contentEncryptionAlgorithm, Cipher.DECRYPT_MODE, cek,
                    p.getAlgorithmParameters(contentEncryptionAlgorithm)).cipher(inputStream, 2048);
        } catch (GeneralSecurityException e) {
            throw new CMSException("Unable to set up the content cipher: " + e.getMessage());
        }
    }
}
