/* Stand-in for javax.xml.crypto.enc.ToBeEncryptedOctetStream of the XML Encryption API (JSR 106, shipped
 * by no JDK): arbitrary octets to encrypt, read from a stream. */
package javax.xml.crypto.enc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ToBeEncryptedOctetStream extends ToBeEncrypted {

    private final InputStream in;

    public ToBeEncryptedOctetStream(InputStream in) {
        this.in = in;
    }

    protected byte[] getOctets() throws XMLEncryptionException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new XMLEncryptionException("Cannot read the data to encrypt", e);
        }
    }
}
