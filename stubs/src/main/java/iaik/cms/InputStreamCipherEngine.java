/* Stand-in for IAIK's iaik.cms.InputStreamCipherEngine (not served by any registry): en/decrypts a stream with a JCE Cipher. */
package iaik.cms;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class InputStreamCipherEngine {
    private final Cipher cipher;

    InputStreamCipherEngine(Cipher cipher) {
        this.cipher = cipher;
    }

    public InputStream cipher(InputStream is, int bufferSize) {
        return new CipherInputStream(new java.io.BufferedInputStream(is, Math.max(bufferSize, 1)), cipher);
    }
}
