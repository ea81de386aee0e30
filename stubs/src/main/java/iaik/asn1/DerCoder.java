/* Stand-in for IAIK's iaik.asn1.DerCoder (not served by any registry): DER encoding/decoding of ASN1Objects,
   handed on to BouncyCastle 1.46 (DEROutputStream / ASN1InputStream). */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;

public final class DerCoder {
    private DerCoder() {
    }

    public static byte[] encode(ASN1Object obj) {
        return BC.der(BC.toBC(obj));
    }

    public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
        os.write(encode(obj));
    }

    public static ASN1Object decode(byte[] encoded) throws CodingException {
        if (encoded == null) {
            throw new CodingException("No data to decode");
        }
        try {
            return read(new ASN1InputStream(encoded));
        } catch (IOException e) {
            throw new CodingException("DER decoding failed: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CodingException("DER decoding failed: " + e);
        }
    }

    public static ASN1Object decode(InputStream is) throws CodingException, IOException {
        if (is == null) {
            throw new CodingException("No data to decode");
        }
        try {
            // Only the first object is read; bytes after it stay in the stream, and I/O errors
            // pass through unwrapped.
            return read(new ASN1InputStream(is));
        } catch (RuntimeException e) {
            throw new CodingException("DER decoding failed: " + e);
        }
    }

    private static ASN1Object read(ASN1InputStream in) throws IOException, CodingException {
        DERObject o = in.readObject();
        if (o == null) {
            throw new CodingException("No ASN.1 object in the input");
        }
        return BC.fromBC(o);
    }
}
