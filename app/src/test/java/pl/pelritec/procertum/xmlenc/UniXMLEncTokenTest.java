package pl.pelritec.procertum.xmlenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import iaik.x509.net.ldap.LdapURLConnection;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.procertum.dialogs.EnvelopedDataPanel;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeFormat;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.table.FileToDecrypt;
import stubs.hosts.LocalServers;

/**
 * The Encrypt and Decrypt panels' XML path: UniXMLEncFactory encrypts for the enc certificate (from a file or
 * the directory; cipher data inside or detached in .xnc; plain or signed first) and decrypts, as FileToDecrypt
 * recognises the envelope, with the card's enc key got through Crypto.
 */
public class UniXMLEncTokenTest {

    private static final byte[] DATA = "poufne dane do zaszyfrowania".getBytes();
    private static X509Certificate enc;
    private static Crypto crypto;

    static X509Certificate certificate(File pki, String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(pki, name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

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
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        TestHosts.token();
        Config.setEncryptEnabled(true);
        Config.setDecryptEnabled(true);
        TestHosts.configuration(new File(Files.createTempDirectory("xmlenc").toFile(), "SmartSign.xml"));
        enc = certificate(TestHosts.pki(), "enc");
        crypto = new Crypto(true, false);
    }

    /** Decrypts as DecryptPanel.decryptFile does: format and kind from FileToDecrypt, the card's key. */
    private static byte[] decrypt(FileToDecrypt envelope, PrivateKey key) throws Exception {
        UniXMLEnc xmlEnc = UniXMLEncFactory.getInstance();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(envelope)) {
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
    public void encryptsFileForRecipientAndDecryptsItWithCardKey() throws Exception {
        File dir = Files.createTempDirectory("xnv").toFile();
        File envelope = new File(dir, "dane.txt.xnv");
        try (FileOutputStream out = new FileOutputStream(envelope)) {
            UniXMLEncFactory.getInstance().encryptBinary(new ByteArrayInputStream(DATA), Collections.singletonList(enc), out);
        }

        // the envelope viewer (-se) loads it
        assertEquals(envelope, new EnvelopedDataPanel(envelope).getEncryptedData());
        FileToDecrypt toDecrypt = new FileToDecrypt(envelope);
        assertEquals(EnvelopeFormat.XML, toDecrypt.getEnvelopeFormat());
        assertEquals(EnvelopeType.INCLUSIVE, toDecrypt.getEnvelopeContentType());
        assertEquals(enc, EnvelopeUtils.getDataRecipientsInfo(toDecrypt).iterator().next().getX509Certificate());
        assertArrayEquals(DATA, decrypt(toDecrypt, cardKey(crypto, enc)));
    }

    @Test
    public void detachedCipherDataIsFoundBesideTheEnvelope() throws Exception {
        File dir = Files.createTempDirectory("xnc").toFile();
        File envelope = new File(dir, "dane.txt.xnv");
        File cipher = new File(dir, "dane.txt.xnc");
        try (FileOutputStream out = new FileOutputStream(envelope)) {
            UniXMLEncFactory.getInstance().encryptBinary(new ByteArrayInputStream(DATA), Collections.singletonList(enc),
                    cipher.toURI(), out);
        }

        FileToDecrypt toDecrypt = new FileToDecrypt(envelope);
        assertEquals(EnvelopeType.EXCLUSIVE, toDecrypt.getEnvelopeContentType());
        assertEquals(cipher.getAbsoluteFile(), toDecrypt.getCryptogramFile().getAbsoluteFile());
        assertArrayEquals(DATA, decrypt(toDecrypt, cardKey(crypto, enc)));
    }

    @Test
    public void recipientFoundInDirectoryCanDecryptWithCard() throws Exception {
        // MultiCertificateSelectionPanel's LDAP search: userCertificate;binary of entries matching the text
        System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
        URL base = new URL(TestHosts.url());
        LdapURLConnection conn = (LdapURLConnection) new URL("ldap", base.getHost(), base.getPort() + 1, "").openConnection();
        conn.setRequestProperty("dn", LocalServers.LDAP_BASE);
        conn.setRequestProperty("attributeDescription", "userCertificate;binary");
        conn.setRequestProperty("scope", "sub");
        conn.setRequestProperty("filter", "(|(cn=*Kowalski*)(mail=*Kowalski*)(sn=*Kowalski*))");
        List<X509Certificate> found = new ArrayList<X509Certificate>();
        try (InputStream in = conn.getInputStream()) {
            while (true) {
                found.add(new iaik.x509.X509Certificate(in));
            }
        } catch (EOFException end) {
            // koniec wyników
        }
        assertTrue(found.contains(enc));

        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        UniXMLEncFactory.getInstance().encryptBinary(new ByteArrayInputStream(DATA),
                Collections.singletonList(found.get(found.indexOf(enc))), envelope);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        UniXMLEncFactory.getInstance().decryptBinary(new ByteArrayInputStream(envelope.toByteArray()), cardKey(crypto, enc), plain);
        assertArrayEquals(DATA, plain.toByteArray());
    }

    @Test
    public void signedThenEncryptedFileDecryptsToItsEnvelopingSignature() throws Exception {
        File dir = Files.createTempDirectory("xades-xnv").toFile();
        File file = new File(dir, "dane.txt");
        Files.write(file.toPath(), DATA);
        X509Certificate sign = certificate(TestHosts.pki(), "sign");
        // EncryptPanel: an enveloping XAdES into dane.txt.xades, encrypted with its cipher data detached
        UniXAdES xades = UniXAdESFactory.getInstance();
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        xades.signBinary(file.toURI(), sign, cardKey(crypto, sign), SignatureType.ENVELOPING, signature);
        File envelope = new File(dir, "dane.txt." + SignatureUtils.XADES_SIG_EXTS[0] + ".xnv");
        try (FileOutputStream out = new FileOutputStream(envelope)) {
            UniXMLEncFactory.getInstance().encryptBinary(new ByteArrayInputStream(signature.toByteArray()),
                    Collections.singletonList(enc), new File(dir, "dane.txt." + SignatureUtils.XADES_SIG_EXTS[0] + ".xnc").toURI(), out);
        }

        // DecryptPanel: the decrypted file is an enveloping signature over the original content
        File decrypted = new File(dir, "dane.txt." + SignatureUtils.XADES_SIG_EXTS[0]);
        Files.write(decrypted.toPath(), decrypt(new FileToDecrypt(envelope), cardKey(crypto, enc)));
        assertEquals(SignatureUtils.SignType.ENVELOPING, SignatureUtils.getSignatureType(decrypted));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(decrypted)) {
            xades.getContent(in, content);
        }
        assertArrayEquals(DATA, content.toByteArray());
        try (FileInputStream in = new FileInputStream(decrypted)) {
            xades.validate(in);
        }
    }

    @Test
    public void fileForAnotherRecipientIsNotDecrypted() throws Exception {
        UniXMLEnc xmlEnc = UniXMLEncFactory.getInstance();
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        xmlEnc.encryptBinary(new ByteArrayInputStream(DATA), Collections.singletonList(enc), envelope);
        try {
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
}
