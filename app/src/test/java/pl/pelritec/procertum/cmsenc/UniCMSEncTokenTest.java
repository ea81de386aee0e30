package pl.pelritec.procertum.cmsenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.procertum.dialogs.EnvelopedDataPanel;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeFormat;
import pl.pelritec.swing.table.FileToDecrypt;

/**
 * The Decrypt panel's CMS path: UniCMSEnc envelopes for the enc certificate, their recipients and type, and
 * decryption with the card's enc key got through Crypto.
 */
public class UniCMSEncTokenTest {

    private static final byte[] DATA = "poufne dane w kopercie CMS".getBytes();
    private static File pki;
    private static Crypto crypto;

    private static X509Certificate certificate(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(pki, name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static PrivateKey cardKey(String name) throws Exception {
        X509Certificate certificate = certificate(name);
        for (CertificateEntry entry : crypto.getCertificates()) {
            if (entry.getCertificate().equals(certificate)) {
                return crypto.getPrivateKey(entry);
            }
        }
        throw new AssertionError(name + " not on the card");
    }

    @BeforeClass
    public static void card() throws Exception {
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        TestHosts.token();
        pki = TestHosts.pki();
        Config.setDecryptEnabled(true);
        TestHosts.configuration(new File(Files.createTempDirectory("cmsenc").toFile(), "SmartSign.xml"));
        crypto = new Crypto(true, false);
    }

    /** Decrypts as DecryptPanel.decryptFile does: kind and cipher data from FileToDecrypt, the card's key. */
    private static byte[] decrypt(FileToDecrypt envelope, PrivateKey key) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(envelope)) {
            if (envelope.getEnvelopeContentType().isInternal()) {
                UniCMSEnc.getInstance().decrypt(in, null, key, plain);
            } else {
                try (FileInputStream cipher = new FileInputStream(envelope.getCryptogramFile())) {
                    UniCMSEnc.getInstance().decrypt(in, cipher, key, plain);
                }
            }
        }
        return plain.toByteArray();
    }

    @Test
    public void envelopeListsRecipientAndDecryptsWithCardKey() throws Exception {
        File envelope = new File(Files.createTempDirectory("env").toFile(), "dane.txt.env");
        try (FileOutputStream out = new FileOutputStream(envelope)) {
            UniCMSEnc.getInstance().encrypt(new ByteArrayInputStream(DATA), certificate("enc"), out);
        }
        assertEquals(EnvelopeType.IMPLICIT, UniCMSEnc.getInstance().getSignatureType(new FileInputStream(envelope)));

        // the envelope viewer (-se) loads it
        assertEquals(envelope, new EnvelopedDataPanel(envelope).getEncryptedData());
        FileToDecrypt toDecrypt = new FileToDecrypt(envelope);
        assertEquals(EnvelopeFormat.CMS, toDecrypt.getEnvelopeFormat());
        assertTrue(toDecrypt.getEnvelopeContentType().isInternal());
        assertEquals(certificate("enc"), EnvelopeUtils.getDataRecipientsInfo(toDecrypt).iterator().next().getX509Certificate());
        assertArrayEquals(DATA, decrypt(toDecrypt, cardKey("enc")));
    }

    @Test
    public void detachedEnvelopeDecryptsWithTheCipherDataBesideIt() throws Exception {
        File dir = Files.createTempDirectory("enc").toFile();
        File envelope = new File(dir, "dane.txt.env");
        try (FileOutputStream out = new FileOutputStream(envelope);
                FileOutputStream cipher = new FileOutputStream(new File(dir, "dane.txt.enc"))) {
            UniCMSEnc.getInstance().encrypt(new ByteArrayInputStream(DATA), EnvelopeType.EXPLICIT, out, cipher, certificate("enc"));
        }
        assertEquals(EnvelopeType.EXPLICIT, UniCMSEnc.getInstance().getSignatureType(new FileInputStream(envelope)));

        FileToDecrypt toDecrypt = new FileToDecrypt(envelope);
        assertTrue(toDecrypt.getEnvelopeContentType().isExternal());
        assertEquals(new File(dir, "dane.txt.enc").getAbsoluteFile(), toDecrypt.getCryptogramFile().getAbsoluteFile());
        assertArrayEquals(DATA, decrypt(toDecrypt, cardKey("enc")));
    }

    @Test
    public void envelopeForAnotherRecipientIsReported() throws Exception {
        UniCMSEnc cms = UniCMSEnc.getInstance();
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        cms.encrypt(new ByteArrayInputStream(DATA), certificate("enc"), envelope);
        try {
            cms.decrypt(new ByteArrayInputStream(envelope.toByteArray()), null, cardKey("sign"), new ByteArrayOutputStream());
            fail("decrypted with another recipient's key");
        } catch (UniCMSEncException expected) {
            assertEquals("W kopercie nie znaleziono odbiorcy", expected.getCause().getMessage());
        }
    }
}
