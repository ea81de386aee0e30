/* Stand-in for IAIK's iaik.xml.crypto.utils.URI (not served by any registry): a URI reference split
 * into its RFC 3986 parts (scheme, authority, path, query, fragment), escaped and unescaped. */
package iaik.xml.crypto.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URI {

    private static final Pattern PARTS = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?$", Pattern.DOTALL);

    private final String scheme;
    private final String authority;
    private final String path;
    private final String query;
    private final String reference;
    private final boolean empty;

    public URI(String uri) throws URIException {
        if (uri == null) {
            throw new URIException("URI is null");
        }
        Matcher m = PARTS.matcher(uri);
        // The pattern matches any string, so the only input that throws here is one with a '%' not
        // followed by two hex digits; "a%4" fails, while "a%41" passes.
        if (!m.matches() || uri.indexOf('%') >= 0 && !uri.matches("(?s)([^%]|%[0-9A-Fa-f]{2})*")) {
            throw new URIException("Invalid URI: " + uri);
        }
        scheme = m.group(2);
        authority = m.group(4);
        path = m.group(5);
        query = m.group(7);
        reference = m.group(9);
        empty = uri.length() == 0;
    }

    public URI(String scheme, String authority, String path, String query, String reference) {
        this.scheme = scheme;
        this.authority = authority;
        this.path = path;
        this.query = query;
        this.reference = reference;
        this.empty = scheme == null && authority == null && (path == null || path.length() == 0) && query == null
                && reference == null;
    }

    public String getScheme() {
        return scheme;
    }

    public String getAuthority() {
        return authority;
    }

    public String getAuthorityUnescaped() {
        return unescape(authority);
    }

    public String getPath() {
        return path;
    }

    public String getPathUnescaped() {
        return unescape(path);
    }

    public String getQuery() {
        return query;
    }

    /** @return the fragment (after '#'), or null */
    public String getReference() {
        return reference;
    }

    /** @return true for the empty URI reference "" (the whole document) */
    public boolean isEmpty() {
        return empty;
    }

    /** @return true for a same-document reference "#fragment" */
    public boolean isReference() {
        return scheme == null && authority == null && (path == null || path.length() == 0) && query == null
                && reference != null;
    }

    private static String unescape(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
