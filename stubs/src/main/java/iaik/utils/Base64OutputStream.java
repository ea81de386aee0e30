/* Stand-in for IAIK's iaik.utils.Base64OutputStream (not served by any registry): writes the Base64 encoding of the
   bytes written to it (76-character lines ended by the given separator; none when it is empty); close() writes
   the last group with padding. Encoding hands on to BouncyCastle's Base64. */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Base64;

public class Base64OutputStream extends FilterOutputStream {
    private final byte[] lineSeparator;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int column;
    private boolean closed;

    public Base64OutputStream(OutputStream out) {
        this(out, new byte[] { '\r', '\n' });
    }

    public Base64OutputStream(OutputStream out, byte[] lineSeparator) {
        super(out);
        this.lineSeparator = lineSeparator == null ? new byte[0] : lineSeparator.clone();
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        pending.write(b, off, len);
        byte[] p = pending.toByteArray();
        int whole = p.length / 3 * 3;
        if (whole > 0) {
            emit(Base64.encode(java.util.Arrays.copyOf(p, whole)));
            pending.reset();
            pending.write(p, whole, p.length - whole);
        }
    }

    private void emit(byte[] chars) throws IOException {
        for (byte c : chars) {
            if (lineSeparator.length > 0 && column == 76) {
                out.write(lineSeparator);
                column = 0;
            }
            out.write(c);
            column++;
        }
    }

    public void close() throws IOException {
        if (!closed) {
            closed = true;
            if (pending.size() > 0) {
                emit(Base64.encode(pending.toByteArray()));
            }
            out.flush();
            out.close();
        }
    }
}
