/* Stand-in for IAIK's iaik.utils.ASN1InputStream (not served by any registry): a stream of ASN.1 data that reads
   binary DER/BER as is and Base64 (optionally PEM armoured) text as the bytes it encodes. */
package iaik.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.util.encoders.Base64;

public class ASN1InputStream extends FilterInputStream {
    public ASN1InputStream(InputStream in) {
        super(detect(in));
    }

    private static InputStream detect(InputStream in) {
        BufferedInputStream b = new BufferedInputStream(in);
        try {
            b.mark(1);
            int first = b.read();
            b.reset();
            if (first < 0 || first == 0x30 || first == 0x80 || first < 0x20 && first != '\r' && first != '\n' && first != '\t') {
                return b;
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = b.read(buf)) > 0;) {
                bout.write(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (String line : new String(bout.toByteArray(), "US-ASCII").split("\r?\n")) {
                if (!line.startsWith("-----")) {
                    sb.append(line.trim());
                }
            }
            try {
                return new ByteArrayInputStream(Base64.decode(sb.toString()));
            } catch (RuntimeException e) {
                return new ByteArrayInputStream(bout.toByteArray());
            }
        } catch (IOException e) {
            return b;
        }
    }
}
