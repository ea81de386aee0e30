/*
 * Runs UniXMLEnc against a SoftHSM token. Setup skips every test when the SoftHSM library is
 * missing; otherwise it turns on encryption and decryption in Config, points the configuration at
 * a fresh temporary file, loads the enc certificate from the test PKI and opens a Crypto over the
 * token. Each test encrypts for a PEM certificate. Where a test decrypts, it uses the private key
 * that cardKey finds on the token by matching that certificate. The static fields therefore have
 * to be set before any test runs.
 */
package pl.pelritec.procertum.xmlenc;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;
import pl.pelritec.swing.table.FileToDecrypt;

/**
 * The rules of the XML envelopes under the Encrypt and Decrypt panels (whose jobs are CipherPanelsTest's):
 * cipher data detached in .xnc found beside the envelope by FileToDecrypt, a key of another recipient and a
 * certificate not for key encipherment refused.
 */
public class UniXMLEncTokenTest {

    /**
     * Encoded with the platform charset, but the same bytes are both encrypted and compared, so
     * the charset does not affect the assertions.
     */
    private static final byte[] DATA = "poufne dane do zaszyfrowania".getBytes();
    private static X509Certificate enc;
    private static Crypto crypto;

    /**
     * Reads <name>.pem from the given directory; for example, the name sign opens sign.pem in the
     * folder that TestHosts.pki() returns.
     */
    static X509Certificate certificate(File pki, String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(pki, name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Walks the token's certificate entries and returns the private key of the first entry whose
     * certificate equals the given one. With no match it throws AssertionError, so a missing key
     * fails the test instead of passing null on to decryption.
     */
    static PrivateKey cardKey(Crypto crypto, X509Certificate certificate) throws Exception {
        for (CertificateEntry entry : crypto.getCertificates()) {
            if (entry.getCertificate().equals(certificate)) {
                return crypto.getPrivateKey(entry);
            }
        }
        throw new AssertionError("certificate not on the card");
    }

    @BeforeClass
    public static void card() throws Exception {
        // In JUnit 4 an assumption that fails inside @BeforeClass marks every test of the class as
        // skipped rather than failed, which is what happens on machines without SoftHSM at this
        // path.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        TestHosts.token();
        Config.setEncryptEnabled(true);
        Config.setDecryptEnabled(true);
        // A new temporary directory on each run keeps configuration files left by earlier runs
        // away from these tests.
        TestHosts.configuration(new File(Files.createTempDirectory("xmlenc").toFile(), "SmartSign.xml"));
        enc = certificate(TestHosts.pki(), "enc");
        crypto = new Crypto(true, false);
    }

    /** Decrypts as DecryptPanel.decryptFile does: format and kind from FileToDecrypt, the card's key. */
    private static byte[] decrypt(FileToDecrypt envelope, PrivateKey key) throws Exception {
        UniXMLEnc xmlEnc = UniXMLEncFactory.getInstance();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(envelope)) {
            // An internal envelope carries its own cipher data, so one stream is enough. Otherwise
            // the cipher data is read from the separate file that FileToDecrypt points to.
            if (envelope.getEnvelopeContentType().isInternal()) {
                xmlEnc.decryptBinary(in, key, plain);
            } else {
                try (FileInputStream cipher = new FileInputStream(envelope.getCryptogramFile())) {
                    xmlEnc.decryptBinary(in, cipher, key, plain);
                }
            }
        }
        return plain.toByteArray();
    }

    @Test
    public void detachedCipherDataIsFoundBesideTheEnvelope() throws Exception {
        File dir = Files.createTempDirectory("xnc").toFile();
        File envelope = new File(dir, "dane.txt.xnv");
        File cipher = new File(dir, "dane.txt.xnc");
        try (FileOutputStream out = new FileOutputStream(envelope)) {
            // Passing the URI of cipher makes the envelope refer to detached cipher data at that
            // path; the decryption at the end of the test reads it back from dane.txt.xnc.
            UniXMLEncFactory.getInstance().encryptBinary(new ByteArrayInputStream(DATA), Collections.singletonList(enc),
                    cipher.toURI(), out);
        }

        // The envelope and its cipher file share the base name dane.txt in one directory, and the
        // test expects FileToDecrypt to pair them that way.
        FileToDecrypt toDecrypt = new FileToDecrypt(envelope);
        assertEquals(EnvelopeType.EXCLUSIVE, toDecrypt.getEnvelopeContentType());
        // Both sides go through getAbsoluteFile, so a relative form and an absolute form of the
        // same path still compare equal.
        assertEquals(cipher.getAbsoluteFile(), toDecrypt.getCryptogramFile().getAbsoluteFile());
        assertArrayEquals(DATA, decrypt(toDecrypt, cardKey(crypto, enc)));
    }

    @Test
    public void fileForAnotherRecipientIsNotDecrypted() throws Exception {
        UniXMLEnc xmlEnc = UniXMLEncFactory.getInstance();
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        xmlEnc.encryptBinary(new ByteArrayInputStream(DATA), Collections.singletonList(enc), envelope);
        try {
            // The key belongs to the sign certificate, while enc is the only recipient. fail()
            // throws an AssertionError, which this catch does not take, so reaching it fails the
            // test.
            xmlEnc.decryptBinary(new ByteArrayInputStream(envelope.toByteArray()),
                    cardKey(crypto, certificate(TestHosts.pki(), "sign")), new ByteArrayOutputStream());
            fail("decrypted with another recipient's key");
        } catch (UniXMLEncException expected) {
            assertEquals(PKIErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA, expected.getErrorCode());
        }
    }

    @Test
    public void certificateNotForKeyEnciphermentIsRefusedAsRecipient() throws Exception {
        try {
            UniXMLEncFactory.getInstance().encryptBinary(new ByteArrayInputStream(DATA),
                    Collections.singletonList(certificate(TestHosts.pki(), "sign")), new ByteArrayOutputStream());
            fail("encrypted for a signing certificate");
        } catch (UniXMLEncException expected) {
            assertEquals(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT, expected.getErrorCode());
        }
    }

    @Test
    public void eachEncryptedElementHasItsOwnIdAndDecryptsById() throws Exception {
        UniXMLEnc xmlEnc = UniXMLEncFactory.getInstance();
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        // The XPath //Strona selects both Strona elements, so two EncryptedData elements, each
        // with an id, are expected.
        xmlEnc.encryptXML(new ByteArrayInputStream("<Umowa><Strona>Anna</Strona><Strona>Bogdan</Strona></Umowa>".getBytes()),
                "//Strona", Collections.singletonList(enc), envelope);
        List<String> ids = xmlEnc.getEncryptedDataElementIds(new ByteArrayInputStream(envelope.toByteArray()));
        assertEquals(2, ids.size());
        // The HashSet drops duplicates, so a size of 2 proves the two ids differ; the list itself
        // serves as the failure message.
        assertEquals(ids.toString(), 2, new HashSet<String>(ids).size());

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The test takes index 1 to be the second Strona, Bogdan, so it relies on the ids coming
        // back in document order; only that one element is decrypted.
        xmlEnc.decryptXML(new ByteArrayInputStream(envelope.toByteArray()), ids.get(1), cardKey(crypto, enc), plain);
        assertTrue(plain.toString(), plain.toString().contains("<Strona>Bogdan</Strona>"));
    }
}
