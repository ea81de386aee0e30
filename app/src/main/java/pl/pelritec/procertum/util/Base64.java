/*
 * Converts between bytes and Base64 text by wrapping IAIK Base64 streams and buffering the whole
 * content in memory with commons-io.
 */
package pl.pelritec.procertum.util;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class Base64 {

    public static String encode(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64 = new Base64OutputStream(baos, new byte[0]);
        IOUtils.copy(is, b64);
        // The stream is flushed and closed before baos is read, so any bytes it still buffers
        // reach baos.
        b64.flush();
        b64.close();

        // Base64 output is ASCII, so US-ASCII maps each byte to one character.
        String encodedData = new String(baos.toByteArray(),0, baos.size(), "US-ASCII");
        return encodedData;
    }

    public static String encode(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64 = new Base64OutputStream(baos, new byte[0]);
        b64.write(data);
        b64.flush();
        b64.close();

        String encodedData = new String(baos.toByteArray(),0, baos.size(), "US-ASCII");
        return encodedData;
    }

    public static byte[] decode(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64InputStream b64 = new Base64InputStream(is, true);
        // Reads is to its end but does not close it, so the caller still owns the input stream.
        IOUtils.copy(b64, baos);

        return baos.toByteArray();
    }

    public static byte[] decode(String data) throws IOException {
        // Base64 text is ASCII, so getBytes with an ASCII-compatible default charset yields the
        // same bytes.
        return decode(new ByteArrayInputStream(data.getBytes()));
    }

    /**
     * Closes os after copying, so the caller cannot write to os afterwards.
     */
    public static void decode(String str, OutputStream os) throws IOException {
        Base64InputStream b64 = new Base64InputStream(new ByteArrayInputStream(str.getBytes()), true);
        IOUtils.copy(b64, os);
        os.flush();
        os.close();
    }
}
