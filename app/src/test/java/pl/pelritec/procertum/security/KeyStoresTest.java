/*
 * Exercises two KeyStore implementations only through the standard java.security.KeyStore API.
 * JDBCKeyStore gets a Properties object naming the driver, URL, table and columns, and runs over
 * an in-memory H2 table. DirectoryKeyStore is loaded from a stream whose bytes are a directory
 * path, and its aliases are file names. Certificates come from the test PKI's PEM files, and each
 * store is checked both ways: alias to certificate and certificate back to alias.
 */
package pl.pelritec.procertum.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

import pl.pelritec.TestHosts;

/**
 * The certificate stores of the library: a database table over JDBC (H2) and a folder of certificate files.
 */
public class KeyStoresTest {

    /**
     * Each call parses the file anew. Equality checks still hold because certificates compare
     * equal by their encoded form.
     */
    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(TestHosts.pki(), name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void jdbcStoreKeepsCertificatesInTable() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below closes;
        // without it, the table would vanish before JDBCKeyStore connects.
        String url = "jdbc:h2:mem:certs;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url)) {
            // The three columns are the ones named by the table.alias, table.certificate and
            // table.certsha1 properties below.
            c.createStatement().execute("CREATE TABLE pno_certs (identity VARCHAR(64), cert CLOB, hash VARCHAR(40))");
        }
        Properties props = new Properties();
        props.put("driver", "org.h2.Driver");
        props.put("url", url);
        props.put("table", "pno_certs");
        props.put("table.alias", "identity");
        props.put("table.certificate", "cert");
        props.put("table.certsha1", "hash");
        KeyStore ks = new JDBCKeyStore(props);
        // A KeyStore must be loaded before any other call. This store takes its connection from
        // the properties, so both arguments are null.
        ks.load(null, null);
        ks.setCertificateEntry("jan", cert("sign"));
        ks.setCertificateEntry("root", cert("root"));

        // Compared as sets because the order of the aliases enumeration is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("jan", "root")), new HashSet<>(Collections.list(ks.aliases())));
        assertEquals(2, ks.size());
        assertEquals(cert("sign"), ks.getCertificate("jan"));
        assertEquals("root", ks.getCertificateAlias(cert("root")));
        // An unknown alias yields null rather than an exception.
        assertNull(ks.getCertificate("nobody"));
        ks.deleteEntry("jan");
        assertFalse(ks.containsAlias("jan"));
        // Deleting the alias also removes the reverse lookup from certificate to alias.
        assertNull(ks.getCertificateAlias(cert("sign")));
    }

    @Test
    public void directoryStoreReadsCertificateFiles() throws Exception {
        // The directory holds a PEM file, a DER file written from getEncoded, a text file and a
        // subdirectory. Only the two certificate files become aliases, each under its full file
        // name.
        File dir = Files.createTempDirectory("certs").toFile();
        Files.copy(new File(TestHosts.pki(), "sign.pem").toPath(), new File(dir, "sign.pem").toPath());
        Files.write(new File(dir, "root.cer").toPath(), cert("root").getEncoded());
        Files.write(new File(dir, "notes.txt").toPath(), "not a certificate".getBytes());
        new File(dir, "sub").mkdir();
        KeyStore ks = new DirectoryKeyStore();
        // The path travels as the stream's bytes in the platform charset, and no password is
        // given.
        ks.load(new ByteArrayInputStream(dir.getPath().getBytes()), null);

        assertEquals(new HashSet<>(Arrays.asList("sign.pem", "root.cer")), new HashSet<>(Collections.list(ks.aliases())));
        assertEquals(cert("sign"), ks.getCertificate("sign.pem"));
        assertEquals("root.cer", ks.getCertificateAlias(cert("root")));
        // a certificate file holds no key
        assertTrue(ks.isCertificateEntry("sign.pem"));
        assertFalse(ks.isKeyEntry("sign.pem"));

        // A second store loaded from the same directory sees the new entry, which shows the entry
        // was written as a file there.
        ks.setCertificateEntry("enc.cer", cert("enc"));
        KeyStore again = new DirectoryKeyStore();
        again.load(new ByteArrayInputStream(dir.getPath().getBytes()), null);
        assertTrue(again.containsAlias("enc.cer"));
        assertEquals(cert("enc"), again.getCertificate("enc.cer"));
    }

    /** A driver class that is not on the class path fails the load. */
    @Test(expected = IOException.class)
    public void jdbcStoreRefusesUnknownDriver() throws Exception {
        // Only the driver and url are given.
        Properties props = new Properties();
        props.put("driver", "org.example.NoSuchDriver");
        props.put("url", "jdbc:h2:mem:nodriver");
        new JDBCKeyStore(props).load(null, null);
    }

    /** A certificate set again under an existing file name replaces the old one for its alias. */
    @Test
    public void directoryStoreForgetsReplacedCertificate() throws Exception {
        File dir = Files.createTempDirectory("certs").toFile();
        Files.write(new File(dir, "jan.cer").toPath(), cert("sign").getEncoded());
        KeyStore ks = new DirectoryKeyStore();
        ks.load(new ByteArrayInputStream(dir.getPath().getBytes()), null);

        // Reuses the alias of an existing file with a different certificate, and the old
        // certificate's reverse lookup then yields null.
        ks.setCertificateEntry("jan.cer", cert("enc"));
        assertEquals("jan.cer", ks.getCertificateAlias(cert("enc")));
        assertNull(ks.getCertificateAlias(cert("sign")));
    }
}
