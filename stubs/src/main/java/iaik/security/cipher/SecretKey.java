/* Stand-in for IAIK's iaik.security.cipher.SecretKey (not served by any registry): raw secret key bytes with their
   algorithm name (a javax.crypto.SecretKey, like the JDK's SecretKeySpec). */
package iaik.security.cipher;

import java.util.Arrays;

public class SecretKey implements javax.crypto.SecretKey {
    private static final long serialVersionUID = 1L;
    private final byte[] key;
    private final String algorithm;

    public SecretKey(byte[] key, String algorithm) {
        this.key = key.clone();
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public boolean equals(Object o) {
        return o instanceof javax.crypto.SecretKey && Arrays.equals(key, ((javax.crypto.SecretKey) o).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
