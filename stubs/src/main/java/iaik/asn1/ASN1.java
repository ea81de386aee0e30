/* Stand-in for IAIK's iaik.asn1.ASN1 (not served by any registry): DER (or PEM/Base64) encoded data decoded to an
   ASN1Object, handing on to BouncyCastle 1.46. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.util.encoders.Base64;

public class ASN1 {
    private final ASN1Object object;

    public ASN1(ASN1Object object) {
        this.object = object;
    }

    public ASN1(byte[] data) throws CodingException {
        this.object = DerCoder.decode(unarmour(data));
    }

    public ASN1(InputStream is) throws CodingException, IOException {
        if (is == null) {
            throw new CodingException("No data to decode");
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0;) {
            bout.write(buf, 0, n);
        }
        this.object = DerCoder.decode(unarmour(bout.toByteArray()));
    }

    /** Accepts Base64 (optionally PEM armoured) text as well as binary DER. */
    private static byte[] unarmour(byte[] data) throws CodingException {
        if (data == null || data.length == 0 || data[0] == 0x30 || data[0] == (byte) 0xA0 || data[0] < 0x20) {
            return data;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : new String(data).split("\r?\n")) {
            if (!line.startsWith("-----")) {
                sb.append(line.trim());
            }
        }
        try {
            return Base64.decode(sb.toString());
        } catch (RuntimeException e) {
            return data;
        }
    }

    public ASN1Object toASN1Object() {
        return object;
    }

    public byte[] toByteArray() {
        return DerCoder.encode(object);
    }
}
