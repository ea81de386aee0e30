/* Stand-in for IAIK's iaik.utils.Base64InputStream (not served by any registry): reads the bytes encoded by Base64
   text (line breaks and whitespace skipped; PEM armour lines skipped when the flag is set). Decoding hands on to
   BouncyCastle's Base64. */
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.util.encoders.Base64;

public class Base64InputStream extends FilterInputStream {
    private final boolean skipArmour;
    private InputStream decoded;

    public Base64InputStream(InputStream in) {
        this(in, true);
    }

    public Base64InputStream(InputStream in, boolean skipArmour) {
        super(in);
        this.skipArmour = skipArmour;
    }

    private InputStream decoded() throws IOException {
        if (decoded == null) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0;) {
                if (c == '\n' || c == '\r') {
                    flushLine(line, text);
                } else {
                    line.append((char) c);
                }
            }
            flushLine(line, text);
            try {
                decoded = new ByteArrayInputStream(Base64.decode(text.toByteArray()));
            } catch (RuntimeException e) {
                throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
            }
        }
        return decoded;
    }

    private void flushLine(StringBuilder line, ByteArrayOutputStream text) {
        String l = line.toString().trim();
        line.setLength(0);
        if (skipArmour && l.startsWith("-----")) {
            return;
        }
        for (int i = 0; i < l.length(); i++) {
            if (!Character.isWhitespace(l.charAt(i))) {
                text.write(l.charAt(i));
            }
        }
    }

    public int read() throws IOException {
        return decoded().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return decoded().read(b, off, len);
    }

    public int available() throws IOException {
        return decoded().available();
    }

    public long skip(long n) throws IOException {
        return decoded().skip(n);
    }

    public boolean markSupported() {
        return false;
    }
}
