/* Stand-in for IAIK's iaik.security.provider.IAIK (not served by any registry): a java.security.Provider named
   "IAIK" that publishes BouncyCastle 1.46's services (a copy of BC's service table, less key stores and
   certificate path services), plus the IAIK-style algorithm names used by the project and the stand-ins
   ("SHA256/RSA", "RawRSA", ...). */
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK extends Provider {
    private static final long serialVersionUID = 1L;
    private static Map<Object, Object> table;
    /** Services left to the JDK: the program inserts this provider at position 2, and BouncyCastle 1.46's
        key stores and certificate path classes would shadow the JDK's (newer PKCS#12 files, PKIX). */
    private static final String SHADOW = "KeyStore|CertificateFactory|CertPathValidator|CertPathBuilder|CertStore|SecureRandom";

    public IAIK() {
        // version: that of the IAIK JCE API stood in for (the counter-signing code asks for 3.16 or later)
        super("IAIK", 3.16, "IAIK stand-in: BouncyCastle 1.46 services under the name IAIK");
        putAll(table());
    }

    private static synchronized Map<Object, Object> table() {
        if (table == null) {
            BouncyCastleProvider bc = new BouncyCastleProvider();
            if (Security.getProvider(bc.getName()) == null) {
                Security.addProvider(bc);
            }
            Map<Object, Object> t = new HashMap<Object, Object>();
            for (Map.Entry<Object, Object> e : bc.entrySet()) {
                String k = String.valueOf(e.getKey());
                if (!k.startsWith("Provider.") && !k.matches("(Alg\\.Alias\\.)?(" + SHADOW + ")\\..*")) {
                    t.put(e.getKey(), e.getValue());
                }
            }
            String[][] aliases = { { "SHA/RSA", "SHA1WithRSAEncryption" }, { "MD5/RSA", "MD5WithRSAEncryption" },
                { "SHA224/RSA", "SHA224WithRSAEncryption" }, { "SHA256/RSA", "SHA256WithRSAEncryption" },
                { "SHA384/RSA", "SHA384WithRSAEncryption" }, { "SHA512/RSA", "SHA512WithRSAEncryption" },
                { "SHA/ECDSA", "ECDSA" }, { "RawRSA", "RSA" }, { "RawRSA/PKCS1", "RSA" }, { "RawDSA", "NONEWITHDSA" },
                { "RawECDSA", "NONEwithECDSA" } };
            for (String[] a : aliases) {
                String target = a[1];
                Object resolved = t.get("Alg.Alias.Signature." + target);
                if (t.containsKey("Signature." + target) || resolved != null) {
                    t.put("Alg.Alias.Signature." + a[0], resolved != null ? resolved : target);
                }
            }
            // XML digest method URIs, which the XAdES verifiers hand to MessageDigest.getInstance
            String[][] digests = { { "http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1" },
                { "http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA-224" }, { "http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256" },
                { "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384" }, { "http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512" } };
            for (String[] d : digests) {
                t.put("Alg.Alias.MessageDigest." + d[0], d[1]);
            }
            table = t;
        }
        return table;
    }
}
