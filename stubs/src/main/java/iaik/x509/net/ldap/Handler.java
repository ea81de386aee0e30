/* Stand-in for IAIK's ldap URL stream handler (not served by any registry): found by the JDK when
   "java.protocol.handler.pkgs" names iaik.x509.net; opens LdapURLConnections. */
package iaik.x509.net.ldap;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) {
        return new LdapURLConnection(u);
    }

    @Override
    protected int getDefaultPort() {
        return 389;
    }
}
