/* Stand-in for the outside servers the program talks to: a CA's RFC 3161 time-stamp authority, its OCSP responder
 * and CRL distribution point, the vendor's update server (latest.xml) and an LDAP directory of the recipients'
 * certificates. Serves them on 127.0.0.1 only, from a test PKI made by stubs/hosts/make-pki.sh (DIR): time-stamps
 * and OCSP responses are made by BouncyCastle 1.46 with the TSA/OCSP keys of DIR, certificate status comes from the
 * CA's openssl index (DIR/ca/index.txt) at each request, files are read from DIR at each request; the directory is
 * UnboundID's in-memory LDAP server on PORT+1.
 * Command line: java -cp ... stubs.hosts.LocalServers DIR [PORT]; in tests: LocalServers.start(dir, port) / stop(). */
package stubs.hosts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public final class LocalServers {

    /** Base DN of the directory (the test PKI's names: C=PL, O=SmartSign Test). */
    public static final String LDAP_BASE = "o=SmartSign Test,c=PL";
    /** Policy OID of the time-stamps when the request names none (2.999 is the example arc). */
    static final String TSA_POLICY = "2.999.1.1";
    static final String[] REASONS = {"unspecified", "keyCompromise", "CACompromise", "affiliationChanged", "superseded",
            "cessationOfOperation", "certificateHold", "", "removeFromCRL"};

    private static HttpServer http;
    private static ExecutorService executor;
    private static InMemoryDirectoryServer ldap;

    private final File dir;
    private final X509Certificate ca, tsaCert, ocspCert;
    private final PrivateKey tsaKey, ocspKey;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    private LocalServers(File dir) throws Exception {
        this.dir = dir;
        ca = cert("root.pem");
        tsaCert = cert("tsa.pem");
        ocspCert = cert("ocsp.pem");
        tsaKey = key("tsa.key");
        ocspKey = key("ocsp.key");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LocalServers DIR [PORT]   (DIR made by stubs/hosts/make-pki.sh)");
            System.exit(2);
        }
        int port = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        String u = "http://127.0.0.1:" + port;
        System.out.println("TSA  " + u + "/tsa\nOCSP " + u + "/ocsp\nCRL  " + u + "/crl\nCA   " + u + "/ca.crt\nUPD  "
                + u + "/latest.xml\nLDAP ldap://127.0.0.1:" + (port + 1) + "/" + LDAP_BASE);
    }

    /** Starts the servers for the PKI in dir on port (0: the port the PKI was made for, DIR/port); returns it. */
    public static synchronized int start(File dir, int port) throws Exception {
        stop();
        if (port <= 0) {
            port = Integer.parseInt(new String(Files.readAllBytes(new File(dir, "port").toPath()), StandardCharsets.US_ASCII).trim());
        }
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        LocalServers s = new LocalServers(dir);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-servers");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(executor);
        http.createContext("/", s::handle);
        http.start();
        try {
            ldap = s.directory(port + 1);
            ldap.startListening();
        } catch (Exception e) {
            stop();
            throw e;
        }
        return port;
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        if (ldap != null) {
            ldap.shutDown(true);
            ldap = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type;
        try {
            if (path.equals("/tsa") && ex.getRequestMethod().equals("POST")) {
                out = timeStamp(ex.getRequestBody().readAllBytes());
                type = "application/timestamp-reply";
            } else if (path.equals("/ocsp") && ex.getRequestMethod().equals("POST")) {
                out = ocsp(ex.getRequestBody().readAllBytes());
                type = "application/ocsp-response";
            } else if (path.startsWith("/ocsp/")) {
                String b64 = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(6), "US-ASCII");
                out = ocsp(Base64.getDecoder().decode(b64));
                type = "application/ocsp-response";
            } else if (path.equals("/crl")) {
                out = file("crl.der");
                type = "application/pkix-crl";
            } else if (path.equals("/ca.crt")) {
                out = file("root.crt");
                type = "application/pkix-cert";
            } else if (path.equals("/latest.xml")) {
                out = file("latest.xml");
                type = "application/xml";
            } else {
                status = 404;
                out = "not found\n".getBytes(StandardCharsets.US_ASCII);
                type = "text/plain";
            }
        } catch (Exception e) {
            status = 500;
            out = (e + "\n").getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        System.err.println(ex.getRequestMethod() + " " + path + " " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** RFC 3161: a TimeStampResp for a TimeStampReq, signed with the TSA key. */
    private byte[] timeStamp(byte[] body) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKey, tsaCert, TSPAlgorithms.SHA256, TSA_POLICY);
        tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(tsaCert, ca)), "BC"));
        tokens.setAccuracySeconds(1);
        tokens.setTSA(new GeneralName(new X509Principal(tsaCert.getSubjectX500Principal().getEncoded())));
        TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        TimeStampRequest req;
        try {
            req = new TimeStampRequest(signedRequestContent(body));
        } catch (Exception e) {
            // Here a body that fails to parse and a CMS-signed request whose signature does not
            // verify both get the same rejection, with failure info bit 5 (badDataFormat), rather
            // than separate RFC 3161 failure reasons.
            return gen.generateFailResponse(2, 1 << 5, "bad request").getEncoded(); // rejection, badDataFormat
        }
        return gen.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date(), "BC").getEncoded();
    }

    /** An authenticated request comes as CMS SignedData holding the TimeStampReq: its signature must verify. */
    private static byte[] signedRequestContent(byte[] body) throws Exception {
        CMSSignedData signed;
        try {
            signed = new CMSSignedData(body);
        } catch (CMSException plain) {
            return body;
        }
        CertStore certs = signed.getCertificatesAndCRLs("Collection", "BC");
        for (Object o : signed.getSignerInfos().getSigners()) {
            SignerInformation signer = (SignerInformation) o;
            // Only the signature is checked, against the first certificate in the request matching
            // the signer; that certificate is not validated against the CA here.
            X509Certificate cert = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();
            if (!signer.verify(cert, "BC")) {
                throw new CMSException("bad request signature");
            }
        }
        return (byte[]) signed.getSignedContent().getContent();
    }

    /** RFC 2560: a BasicOCSPResponse signed by the OCSP responder, from the CA's index at this moment. */
    private byte[] ocsp(byte[] body) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(body);
        } catch (Exception e) {
            return new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
        }
        String[] index = new String(file("ca/index.txt"), StandardCharsets.UTF_8).split("\n");
        BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(ocspCert.getPublicKey());
        Date now = new Date();
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            // Each single response carries only thisUpdate, with no nextUpdate and no extensions,
            // and a certificate ID whose issuer is not this CA is answered as unknown rather than
            // rejected.
            gen.addResponse(id, id.matchesIssuer(ca, "BC") ? status(index, id.getSerialNumber()) : new UnknownStatus(), now, null, null);
        }
        X509Extension nonce = req.getRequestExtensions() == null ? null
                : req.getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            Vector<Object> oids = new Vector<>(), values = new Vector<>();
            oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            values.add(nonce);
            gen.setResponseExtensions(new X509Extensions(oids, values));
        }
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
                gen.generate("SHA256WITHRSA", ocspKey, new X509Certificate[] {ocspCert}, now, "BC")).getEncoded();
    }

    /** Status of a serial in an openssl CA index (V/E valid, R revoked "time[,reason]", absent unknown). */
    static CertificateStatus status(String[] index, BigInteger serial) throws Exception {
        for (String line : index) {
            String[] f = line.split("\t");
            if (f.length < 4 || !new BigInteger(f[3], 16).equals(serial)) {
                continue;
            }
            // Any matching line not marked R, including an expired one marked E, is reported as
            // good.
            if (!f[0].equals("R")) {
                return CertificateStatus.GOOD;
            }
            String[] rev = f[2].split(",");
            SimpleDateFormat fmt = new SimpleDateFormat(rev[0].length() > 13 ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A revocation with no reason, or with a reason word not found in REASONS, is sent as
            // 0 (unspecified).
            int reason = rev.length > 1 ? Arrays.asList(REASONS).indexOf(rev[1]) : 0;
            return new RevokedStatus(fmt.parse(rev[0]), Math.max(reason, 0));
        }
        return new UnknownStatus();
    }

    /** The directory: the CA (certificate and CRL) and one person entry per certificate of DIR allowing keyEncipherment. */
    private InMemoryDirectoryServer directory(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=PL");
        // With the schema set to null the in-memory directory checks no object classes or
        // attribute syntaxes when entries are added, unlike a directory server that enforces its
        // schema.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add(new Entry("c=PL", new Attribute("objectClass", "top", "country"), new Attribute("c", "PL")));
        server.add(new Entry(LDAP_BASE, new Attribute("objectClass", "top", "organization"), new Attribute("o", "SmartSign Test")));
        server.add(new Entry("cn=" + cn(ca) + "," + LDAP_BASE, new Attribute("objectClass", "top", "applicationProcess", "certificationAuthority"),
                new Attribute("cn", cn(ca)), new Attribute("cACertificate;binary", ca.getEncoded()),
                new Attribute("certificateRevocationList;binary", file("crl.der")), new Attribute("authorityRevocationList;binary", file("crl.der"))));
        File[] pems = dir.listFiles((d, n) -> n.endsWith(".pem") && !n.equals("root.pem") && !n.equals("crl.pem"));
        Arrays.sort(pems);
        for (File pem : pems) {
            X509Certificate c = cert(pem.getName());
            if (c.getKeyUsage() == null || !c.getKeyUsage()[2]) {
                continue;
            }
            String dn = "cn=" + Rdn.escapeValue(cn(c)) + "," + LDAP_BASE;
            if (server.getEntry(dn) != null) {
                // A second certificate with the same CN is added as another userCertificate value
                // of the existing entry, so one person can hold several certificates.
                server.modify(dn, new Modification(ModificationType.ADD, "userCertificate;binary", c.getEncoded()));
                continue;
            }
            String sn = cn(c).substring(cn(c).lastIndexOf(' ') + 1);
            server.add(new Entry(dn, new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
                    new Attribute("cn", cn(c)), new Attribute("sn", sn), new Attribute("userCertificate;binary", c.getEncoded())));
        }
        return server;
    }

    private static String cn(X509Certificate c) throws Exception {
        for (Rdn rdn : new LdapName(c.getSubjectX500Principal().getName()).getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN")) {
                return rdn.getValue().toString();
            }
        }
        return c.getSubjectX500Principal().getName();
    }

    private byte[] file(String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private X509Certificate cert(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** An unencrypted PKCS#8 PEM key ("BEGIN PRIVATE KEY", as openssl writes it). */
    private PrivateKey key(String name) throws Exception {
        String pem = new String(file(name), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }
}
