package pl.pelritec.procertum.tst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Config;
import pl.pelritec.procertum.dialogs.SignaturePanel;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureUtils;

/**
 * UniTSTFactory's client set to the local TSA stamps a file into the .tsr the Timestamp panel writes (the
 * panel's plain and signed requests are CipherPanelsTest's); the token verifies over that file, the viewer (-st)
 * shows it, and it fails over other data.
 */
public class UniTSTLocalTsaTest {

    private static File file;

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
    public void refusedAddressLeavesTheFormerInUse() throws Exception {
        UniTST client = client();
        try {
            client.setTSAURL("ftp://127.0.0.1/tsa");
            fail("an ftp address is refused");
        } catch (PKIException expected) {
            assertEquals(PKIErrorCode.UNSUPPORTED_PROTOCOL, expected.getErrorCode());
        }
        try (FileInputStream in = new FileInputStream(file)) {
            verifyWritten(client, client.getTimeStamp(in));
        }
    }
}
