package pl.pelritec.procertum.tst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.JLabel;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.procertum.dialogs.SignaturePanel;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.table.FileToTimestamp;

/**
 * The Timestamp panel's path: UniTSTFactory's client set to the local TSA stamps a file (plain request from
 * its content, signed request from its SHA-1 with the card's key) into the .tsr the panel writes; the token
 * verifies over that file and fails over other data.
 */
public class UniTSTLocalTsaTest {

    private static File file;
    /** Held for the class, as the panel holds it: a collected Crypto logs out of the card. */
    private static Crypto crypto;

    @BeforeClass
    public static void hosts() throws Exception {
        TestHosts.pki();
        Config.setTimestampEnabled(true);
        file = new File(Files.createTempDirectory("tsr").toFile(), "umowa.txt");
        Files.write(file.toPath(), "umowa do oznaczenia czasem".getBytes());
    }

    private static UniTST client() throws Exception {
        UniTST client = UniTSTFactory.getInstance();
        client.setTSAURL(TestHosts.url() + "/tsa");
        return client;
    }

    /** Writes the token as TimestampPanel does and checks it verifies over the file, read back from the .tsr. */
    private static void verifyWritten(UniTST client, byte[] token) throws Exception {
        File tsr = new File(file.getPath() + ".tsr");
        Files.write(tsr.toPath(), token);
        try (FileInputStream in = new FileInputStream(file)) {
            client.verifyTimeStamp(Files.readAllBytes(tsr.toPath()), in);
        }
        // the viewer (-st) shows it as a time-stamp token, not its "no data" label
        try (FileInputStream in = new FileInputStream(tsr)) {
            assertTrue(SignatureUtils.isTimeStampToken(in));
        }
        try (FileInputStream in = new FileInputStream(tsr)) {
            assertFalse(new SignaturePanel(in).getComponent(0) instanceof JLabel);
        }
    }

    @Test
    public void stampsFileAndVerifiesTokenOnlyOverItsData() throws Exception {
        UniTST client = client();
        byte[] token;
        try (FileInputStream in = new FileInputStream(file)) {
            token = client.getTimeStamp(in);
        }
        verifyWritten(client, token);
        try {
            client.verifyTimeStamp(token, new ByteArrayInputStream("inne dane".getBytes()));
            fail("token verified over other data");
        } catch (UniTSTException expected) {
            assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS, expected.getErrorCode());
        }
    }

    @Test
    public void signedRequestFromFileHashWithCardKey() throws Exception {
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        TestHosts.token();
        TestHosts.configuration(new File(Files.createTempDirectory("tst").toFile(), "SmartSign.xml"));
        X509Certificate sign;
        try (FileInputStream in = new FileInputStream(new File(TestHosts.pki(), "sign.pem"))) {
            sign = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        crypto = new Crypto(true, false);
        PrivateKey key = null;
        for (CertificateEntry entry : crypto.getCertificates()) {
            if (entry.getCertificate().equals(sign)) {
                key = crypto.getPrivateKey(entry);
            }
        }
        UniTST client = client();
        verifyWritten(client, client.getTimeStampTokenFromHashAuth(new FileToTimestamp(file).getSha1Hash(), sign, key));
    }
}
