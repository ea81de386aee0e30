/*
 * Runs the XAdES signing and verification paths against a SoftHSM2 token and software keys from
 * the test PKI of TestHosts. openCard runs once before all tests. It skips the class when the
 * SoftHSM2 library is absent, prepares the PKI, the token and a temporary configuration file, then
 * picks the card key whose certificate equals sign.pem. Each test writes its document into a
 * TemporaryFolder and signs it through signer(). It then checks the result with UniXAdES directly
 * or through verifyAsPanel, which drives SignatureVerifier with the shared UserConfiguration and a
 * ResultCounter. certificate, key and crypto are static and shared by every test, so the tests
 * depend on openCard having filled them.
 */
package pl.pelritec.pcja.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.table.FileToVerify;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;
import pl.pelritec.procertum.xades.ValidationDataFormat;

/**
 * The rules under the XAdES jobs of SignVerifyPanelsTest: a document changed after signing (detached, enveloped)
 * is invalid, a revoked or expired signer is reported, a counter-signed enveloping signature verifies, with the
 * Sign panel's engine (UniXAdESFactory, its policy, the card key from Crypto) and the Verify panel's checks.
 */
public class XAdESJobTest {

    /**
     * Parsed from sign.pem in openCard; the card entry holding an equal certificate supplies key.
     */
    private static X509Certificate certificate;
    private static PrivateKey key;
    /** Held for the class, as the panel holds it: a collected Crypto logs out of the card. */
    private static Crypto crypto;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void openCard() throws Exception {
        // A failed assumption in @BeforeClass marks every test of the class as skipped, not
        // failed, where the SoftHSM2 PKCS#11 library is not installed.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        File pki = TestHosts.pki();
        // Called before Crypto is built on the token; its return value is not used here because
        // pki already names the directory.
        TestHosts.token();
        // Each run gets a new temporary directory for the configuration file.
        TestHosts.configuration(new File(Files.createTempDirectory("xades").toFile(), "SmartSign.xml"));
        try (InputStream in = new FileInputStream(new File(pki, "sign.pem"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        crypto = new Crypto(true, false);
        // Every certificate entry is scanned, so if several match, the key of the last one is
        // kept. If none match, key stays null and the assertion below stops the class.
        for (CertificateEntry entry : crypto.getCertificates()) {
            if (entry.getCertificate().equals(certificate)) {
                key = crypto.getPrivateKey(entry);
            }
        }
        assertNotNull("signing key on the card", key);
    }

    /** The Sign panel's engine at level BES: UniXAdESFactory with its policy. */
    private static UniXAdES signer() throws Exception {
        UniXAdES xades = UniXAdESFactory.getInstance();
        // The policy is read from the test classpath, and each call returns an engine with this
        // policy set, so tests do not share engine state.
        xades.setSignaturePolicy(XAdESJobTest.class.getClassLoader().getResourceAsStream("policy/xades.xml"));
        return xades;
    }

    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        // Content is written as UTF-8 bytes, so the signed digest does not depend on the
        // platform's default encoding.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static InputStream in(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    private static InputStream in(File file) throws Exception {
        return new FileInputStream(file);
    }

    /** The Verify panel's path: SignatureVerifier with the user's settings, the detached document selected. */
    private static FileToVerify verifyAsPanel(File signature, File document, ResultCounter counter) throws Exception {
        FileToVerify file = new FileToVerify(signature);
        // A null document is for signatures that carry their own content, as in the enveloping
        // test.
        if (document != null) {
            file.setSignedDocumentFile(document);
        }
        UserConfiguration config = UserConfiguration.getInstance();
        // BES level and no export are written into the shared UserConfiguration on every call, so
        // settings left by an earlier test are overwritten before verifying.
        config.setVerifyType(SignatureUtils.VerifyType.BES);
        config.setExportDataAfterVerify(false);
        // SignatureVerifier records the outcome on file and adds it to counter; callers read both
        // afterwards.
        SignatureVerifier.verify(file, counter, config);
        return file;
    }

    @Test
    public void detachedBesVerifiesAndChangedDocumentIsInvalid() throws Exception {
        File document = file("umowa.txt", "Umowa nr 1/2026");
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        // The detached signature refers to the document by its URI rather than embedding it, so
        // later changes to the file are seen at verification.
        signer().signBinary(document.toURI(), certificate, key, SignatureType.DETACHED, signature);
        // Saved beside the document so that verifyAsPanel can read the signature as a file.
        File signatureFile = new File(document.getPath() + ".xades");
        Files.write(signatureFile.toPath(), signature.toByteArray());

        // A fresh engine without a policy lists the signatures; exactly one is expected, made with
        // the card certificate.
        List<SignatureInfo> infos = UniXAdESFactory.getInstance().getSignatures(in(signature.toByteArray()));
        assertEquals(1, infos.size());
        assertEquals(certificate, infos.get(0).getCertificate());
        // One counter spans both verifications: the first adds a success and the changed document
        // adds a failure, giving 1 and 1 at the end.
        ResultCounter counter = new ResultCounter();
        assertTrue(verifyAsPanel(signatureFile, document, counter).isOk());

        // Rewriting the file with different content after signing makes its digest differ from the
        // one in the detached signature.
        Files.write(document.toPath(), "Umowa nr 2/2026".getBytes(StandardCharsets.UTF_8));
        FileToVerify changed = verifyAsPanel(signatureFile, document, counter);
        assertFalse("a document changed after signing is reported invalid", changed.isOk());
        assertTrue(changed.getVerificationStatus().isVerifiedNegatively());
        assertEquals(1, counter.getSuccess());
        assertEquals(1, counter.getFailed());
    }

    /** A detached BES signature of the document made with the software key NAME.p12 of the test PKI. */
    private static byte[] signWithP12(String name, File document) throws Exception {
        KeyStore.PrivateKeyEntry p12 = TestHosts.key(name);
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        signer().signBinary(document.toURI(), (X509Certificate) p12.getCertificate(), p12.getPrivateKey(),
                SignatureType.DETACHED, signature);
        return signature.toByteArray();
    }

    @Test
    public void revokedAndExpiredSignersAreReported() throws Exception {
        File document = file("pismo.txt", "Pismo");
        byte[] signature = signWithP12("revoked", document);
        UniXAdES xades = signer();
        // validate is expected to accept the signature of the revoked signer without throwing;
        // only verify, which checks certificate status, must fail.
        xades.validate(in(signature), in(document));
        try {
            xades.verify(in(signature), in(document), ValidationDataFormat.XADES, new ByteArrayOutputStream());
            fail("a revoked signer is reported");
        } catch (PKIException e) {
            // Only the suffix of the error code is checked, so any code ending in _STATUS_REVOKED
            // passes; the code is the assertion message when it does not.
            assertTrue(e.getErrorCode().toString(), e.getErrorCode().toString().endsWith("_STATUS_REVOKED"));
        }

        // an expired signer through the Verify panel's path: verified negatively, the code named in the report
        File signatureFile = new File(document.getPath() + ".xades");
        Files.write(signatureFile.toPath(), signWithP12("expired", document));
        ResultCounter counter = new ResultCounter();
        FileToVerify expired = verifyAsPanel(signatureFile, document, counter);
        assertFalse(expired.isOk());
        assertTrue(expired.getVerificationStatus().isVerifiedNegatively());
        assertEquals(1, counter.getFailed());
        // The report must start with the signer's name and a colon and carry the
        // CERTIFICATE_EXPIRED code followed by a bracket; the whole message is shown if this
        // fails.
        assertTrue(expired.getErrorMessage(), expired.getErrorMessage().startsWith("Ewa Expired: ") && expired.getErrorMessage().contains("CERTIFICATE_EXPIRED ["));
    }

    @Test
    public void envelopingIsCounterSigned() throws Exception {
        File document = file("dane.bin", "dane binarne");
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        UniXAdES xades = signer();
        xades.signBinary(document.toURI(), certificate, key, SignatureType.ENVELOPING, signature);
        // The id of the first signature names the one the counter-signature is attached to.
        String id = xades.getSignatures(in(signature.toByteArray())).get(0).getId();

        ByteArrayOutputStream counterSigned = new ByteArrayOutputStream();
        // counterSign reads the original signature and writes a new document to counterSigned with
        // the counter-signature added.
        xades.counterSign(in(signature.toByteArray()), id, certificate, key, counterSigned);

        List<SignatureInfo> infos = xades.getSignatures(in(counterSigned.toByteArray()));
        // The counter-signature is reported under the original signature, not as a second
        // top-level signature.
        assertEquals(1, infos.get(0).getCounterSignatures().size());
        File signatureFile = new File(document.getPath() + ".xades");
        Files.write(signatureFile.toPath(), counterSigned.toByteArray());
        // No document is passed because an enveloping signature contains its data.
        FileToVerify verified = verifyAsPanel(signatureFile, null, new ResultCounter());
        assertEquals(SignatureUtils.SignType.ENVELOPING, verified.getSignatureContentType());
        assertTrue(verified.getErrorMessage(), verified.isOk());
    }

    @Test
    public void envelopedXmlChangedAfterSigningIsInvalid() throws Exception {
        File document = file("faktura.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Faktura><Kwota>100</Kwota></Faktura>");
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        UniXAdES xades = signer();
        xades.signXML(document.toURI(), certificate, key, SignatureType.ENVELOPED, signature);
        String id = xades.getSignatures(in(signature.toByteArray())).get(0).getId();
        // Validation of the unchanged enveloped signature, by id, must pass before the tampered
        // copy is tried.
        xades.validate(id, in(signature.toByteArray()), document.getParent());

        // Changing the amount inside the signed XML from 100 to 900 leaves the signature element
        // intact but breaks the digest over the enveloped content.
        String changed = new String(signature.toByteArray(), StandardCharsets.UTF_8).replace("<Kwota>100<", "<Kwota>900<");
        try {
            xades.validate(id, in(changed.getBytes(StandardCharsets.UTF_8)), document.getParent());
            fail("an enveloped document changed after signing is reported invalid");
        } catch (UniXAdESVerifyException expected) {
        }
    }

    @Test
    public void envelopedSignatureOfBinaryFilesIsRefused() throws Exception {
        File document = file("dane.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Dane>1</Dane>");
        try {
            // This overload takes the document URIs last; ENVELOPED must be refused with
            // IllegalArgumentException, as the single-file signBinary does.
            signer().signBinary(certificate, key, SignatureType.ENVELOPED, new ByteArrayOutputStream(), document.toURI());
            fail("an ENVELOPED signature of binary data is refused, as by the single-file signBinary");
        } catch (IllegalArgumentException expected) {
        }
    }
}
