/* Stand-in for IAIK's iaik.tsp.transport.http.TspHttpClient (not served by any registry): sends an RFC 3161 time-stamp
   request to a TSA by HTTP POST (application/timestamp-query) with HttpURLConnection. */
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TspHttpClient {
    private final URL url;

    public TspHttpClient(URL url) {
        this.url = url;
    }

    public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
        byte[] body = request.getEncoded();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(30000);
        con.setReadTimeout(60000);
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        con.setRequestProperty("Content-Length", String.valueOf(body.length));
        OutputStream out = con.getOutputStream();
        out.write(body);
        out.close();
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) data.write(buf, 0, n);
            in.close();
        }
        con.disconnect();
        String type = con.getContentType();
        if (code == HttpURLConnection.HTTP_OK && (type == null || type.toLowerCase().startsWith("application/timestamp-reply")
                || type.toLowerCase().startsWith("application/timestamp-response"))) {
            return new TspHttpResponse(code, new TimeStampResp(data.toByteArray()), null);
        }
        return new TspHttpResponse(code, null, new String(data.toByteArray(), "ISO-8859-1"));
    }
}
