/* Stand-in for IAIK's iaik.x509.net.ldap.LdapURLConnection (not served by any registry): an ldap:// URL
   connection that searches the directory through JNDI and streams the binary values of the requested
   attribute (certificates, CRLs) one after the other. The URL (RFC 4516 dn?attributes?scope?filter) gives
   the defaults; the request properties "dn", "attributeDescription", "scope" (base/one/sub), "filter" and
   "sizeLimit" override them. A directory error while reading (e.g. the size limit) arrives as an
   IOException whose cause is the NamingException. */
package iaik.x509.net.ldap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapURLConnection extends URLConnection {

    private DirContext context;
    private NamingEnumeration<SearchResult> results;
    private InputStream in;

    public LdapURLConnection(URL url) {
        super(url);
    }

    /** Part index of the RFC 4516 query (0 dn, 1 attributes, 2 scope, 3 filter), "" when absent. */
    private String urlPart(int index) {
        String s = url.getPath() == null ? "" : url.getPath();
        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        if (url.getQuery() != null) {
            s = s + "?" + url.getQuery();
        }
        String[] parts = s.split("\\?", -1);
        try {
            return index < parts.length ? URLDecoder.decode(parts[index].replace("+", "%2B"), "UTF-8") : "";
        } catch (IOException e) {
            return parts[index];
        }
    }

    private String param(String name, int urlIndex, String dflt) {
        String v = getRequestProperty(name);
        if (v == null || v.length() == 0) {
            v = urlPart(urlIndex);
        }
        return v.length() == 0 ? dflt : v;
    }

    @Override
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        String dn = param("dn", 0, "");
        String attribute = param("attributeDescription", 1, "userCertificate;binary").split(",")[0];
        String scope = param("scope", 2, "base");
        String filter = param("filter", 3, "(objectClass=*)");
        String sizeLimit = getRequestProperty("sizeLimit");

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ":" + (url.getPort() < 0 ? 389 : url.getPort()));
        env.put("java.naming.ldap.attributes.binary", attribute);
        if (getConnectTimeout() > 0) {
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
        }
        if (getReadTimeout() > 0) {
            env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope("sub".equalsIgnoreCase(scope) ? SearchControls.SUBTREE_SCOPE
                : "one".equalsIgnoreCase(scope) ? SearchControls.ONELEVEL_SCOPE : SearchControls.OBJECT_SCOPE);
        controls.setReturningAttributes(new String[] { attribute });
        if (sizeLimit != null && sizeLimit.length() > 0) {
            controls.setCountLimit(Long.parseLong(sizeLimit.trim()));
        }
        try {
            context = new InitialDirContext(env);
            results = context.search(dn, filter, controls);
        } catch (NamingException e) {
            disconnect();
            throw new IOException("LDAP search failed: " + e.getMessage(), e);
        }
        in = new ValueStream(attribute);
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return in;
    }

    public void disconnect() {
        try {
            if (results != null) {
                results.close();
            }
            if (context != null) {
                context.close();
            }
        } catch (NamingException e) {
            // closing only
        }
        results = null;
        context = null;
    }

    /** The values of the attribute in all search results, concatenated. */
    private final class ValueStream extends InputStream {
        private final String attribute;
        private NamingEnumeration<?> values;
        private InputStream current = new ByteArrayInputStream(new byte[0]);

        ValueStream(String attribute) {
            this.attribute = attribute;
        }

        private boolean next() throws IOException {
            try {
                while (true) {
                    if (values != null && values.hasMore()) {
                        Object v = values.next();
                        current = new ByteArrayInputStream(v instanceof byte[] ? (byte[]) v
                                : String.valueOf(v).getBytes("UTF-8"));
                        return true;
                    }
                    if (results == null || !results.hasMore()) {
                        return false;
                    }
                    Attribute a = results.next().getAttributes().get(attribute);
                    values = a == null ? null : a.getAll();
                }
            } catch (NamingException e) {
                throw new IOException("LDAP search failed: " + e.getMessage(), e);
            }
        }

        @Override
        public int read() throws IOException {
            int b;
            while ((b = current.read()) < 0) {
                if (!next()) {
                    return -1;
                }
            }
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int n;
            while ((n = current.read(buf, off, len)) < 0) {
                if (!next()) {
                    return -1;
                }
            }
            return n;
        }

        @Override
        public void close() {
            disconnect();
        }
    }
}
