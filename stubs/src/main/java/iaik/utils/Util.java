/* Stand-in for IAIK's iaik.utils.Util (not served by any registry): the helpers the project calls: certificate
   conversion and chain ordering, hex printing, indentation. */
package iaik.utils;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Util {
    private Util() {
    }

    public static iaik.x509.X509Certificate convertCertificate(java.security.cert.X509Certificate cert) throws CertificateException {
        if (cert == null || cert instanceof iaik.x509.X509Certificate) {
            return (iaik.x509.X509Certificate) cert;
        }
        return new iaik.x509.X509Certificate(cert.getEncoded());
    }

    /**
     * Orders certificates into a chain by issuer/subject: the end-entity certificate first (rootFirst false) or the
     * root first (rootFirst true). Certificates that do not belong to the chain are left out.
     */
    public static iaik.x509.X509Certificate[] arrangeCertificateChain(iaik.x509.X509Certificate[] certs, boolean rootFirst) {
        List<iaik.x509.X509Certificate> pool = new ArrayList<iaik.x509.X509Certificate>(Arrays.asList(certs));
        iaik.x509.X509Certificate leaf = null;
        for (iaik.x509.X509Certificate c : pool) {
            boolean issuesOther = false;
            for (iaik.x509.X509Certificate o : pool) {
                if (o != c && o.getIssuerX500Principal().equals(c.getSubjectX500Principal())
                    && !o.getSubjectX500Principal().equals(o.getIssuerX500Principal())) {
                    issuesOther = true;
                }
            }
            if (!issuesOther) {
                leaf = c;
                break;
            }
        }
        List<iaik.x509.X509Certificate> chain = new ArrayList<iaik.x509.X509Certificate>();
        for (iaik.x509.X509Certificate c = leaf != null ? leaf : certs[0]; c != null;) {
            chain.add(c);
            pool.remove(c);
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                break;
            }
            iaik.x509.X509Certificate next = null;
            for (iaik.x509.X509Certificate o : pool) {
                if (o.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                    next = o;
                    break;
                }
            }
            c = next;
        }
        if (rootFirst) {
            java.util.Collections.reverse(chain);
        }
        return chain.toArray(new iaik.x509.X509Certificate[0]);
    }

    /** Hex of the bytes, upper case, separated by ':'. */
    public static String toString(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    /** Each line of text prefixed with indent (the first line only when indentFirstLine). */
    public static String printIndented(String text, boolean indentFirstLine, String indent) {
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            if (i > 0 || indentFirstLine) {
                sb.append(indent);
            }
            sb.append(lines[i]);
        }
        return sb.toString();
    }
}
