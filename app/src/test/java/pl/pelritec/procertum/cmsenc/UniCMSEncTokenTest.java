/*
 * Runs UniCMSEnc against keys held on a token, and every test is skipped where the token library
 * is not installed. Class setup prepares the token, its PEM certificates and a configuration once.
 * cardKey finds the card's private key by matching a PEM certificate. decrypt repeats the Decrypt
 * panel's choice between an internal envelope and one whose cipher data lies in a separate file
 * located by FileToDecrypt. One test round-trips an explicit envelope through that path, and the
 * other decrypts with the wrong recipient's key and expects the engine's recipient error.
 */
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
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.swing.table.FileToDecrypt;

/**
 * The rules of UniCMSEnc's envelopes beyond the Decrypt panel's CMS job (CipherPanelsTest): an explicit envelope
 * with its cipher data beside it, its type, and an envelope for another recipient reported.
 */
public class UniCMSEncTokenTest {

    /**
     * Encoded with the platform charset, which does not matter here because the same bytes are
     * both encrypted and compared.
     */
    private static final byte[] DATA = "poufne dane w kopercie CMS".getBytes();
    private static File pki;
    private static Crypto crypto;

    private static X509Certificate certificate(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(pki, name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Returns the key of the first card entry whose certificate equals the PEM one; when none
     * matches, an AssertionError names the missing certificate.
     */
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
        // Assume makes JUnit skip every test in the class, rather than fail them, when the token
        // library file is absent.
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
            // An internal envelope carries its cipher data itself, so null is passed as the second
            // stream. Otherwise the cryptogram file FileToDecrypt found is opened and handed over
            // beside the envelope.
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
    public void detachedEnvelopeDecryptsWithTheCipherDataBesideIt() throws Exception {
        File dir = Files.createTempDirectory("enc").toFile();
        File envelope = new File(dir, "dane.txt.env");
        try (FileOutputStream out = new FileOutputStream(envelope);
                FileOutputStream cipher = new FileOutputStream(new File(dir, "dane.txt.enc"))) {
            // EXPLICIT writes the envelope to out and the cipher data to the second stream. Here
            // that pair is dane.txt.env and dane.txt.enc in one directory, which is the pairing
            // FileToDecrypt is expected to find.
            UniCMSEnc.getInstance().encrypt(new ByteArrayInputStream(DATA), EnvelopeType.EXPLICIT, out, cipher, certificate("enc"));
        }
        assertEquals(EnvelopeType.EXPLICIT, UniCMSEnc.getInstance().getSignatureType(new FileInputStream(envelope)));

        FileToDecrypt toDecrypt = new FileToDecrypt(envelope);
        assertTrue(toDecrypt.getEnvelopeContentType().isExternal());
        // Absolute files are compared so that a relative path and an absolute path to the same
        // file still match.
        assertEquals(new File(dir, "dane.txt.enc").getAbsoluteFile(), toDecrypt.getCryptogramFile().getAbsoluteFile());
        assertArrayEquals(DATA, decrypt(toDecrypt, cardKey("enc")));
    }

    @Test
    public void envelopeForAnotherRecipientIsReported() throws Exception {
        UniCMSEnc cms = UniCMSEnc.getInstance();
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        cms.encrypt(new ByteArrayInputStream(DATA), certificate("enc"), envelope);
        try {
            // The envelope was made for the enc certificate, so the sign key is not among its
            // recipients and decryption must throw.
            cms.decrypt(new ByteArrayInputStream(envelope.toByteArray()), null, cardKey("sign"), new ByteArrayOutputStream());
            fail("decrypted with another recipient's key");
        } catch (UniCMSEncException expected) {
            // The engine's reason is carried on the cause, not on the UniCMSEncException itself.
            assertEquals("W kopercie nie znaleziono odbiorcy", expected.getCause().getMessage());
        }
    }
}
