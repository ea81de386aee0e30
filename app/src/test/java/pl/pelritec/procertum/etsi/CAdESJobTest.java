/*
 * Exercises UniETSI for CAdES the way the Sign and Verify panels configure it. signer builds an
 * engine from a policy resource and sign properties, optionally with a time-stamp authority;
 * verifier builds one with verify properties only. verifyAll replays the Verify panel: it collects
 * every signature and counter-signature id, validates and verifies each one, and carries any
 * extended output forward. The tests sign with a token key or with software keys, extend
 * signatures to X-Long and X type 1, and add parallel and counter signatures. They expect specific
 * PKIException reasons for a revoked signer, tampered content and a substituted ESCTimeStamp, and
 * a refusal when the key does not belong to the certificate.
 */
package pl.pelritec.procertum.etsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.gui.SignatureVerifier;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.table.FileToVerify;

/**
 * CAdES as the Sign panel (sign.option ETSI) and the Verify panel drive UniETSI: policies cades.spol / cades_t.spol,
 * the panels' property keys, parallel and counter signatures, verification and tampered content.
 */
public class CAdESJobTest {

    private static final byte[] DATA = "Dokument do podpisu CAdES".getBytes();
    /**
     * Compared with each signer's digest algorithm identifier to show that SHA-256 is used when
     * none is configured.
     */
    private static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";
    /**
     * The unsigned attribute that the X type 1 extension adds; the substitution test replaces its
     * value.
     */
    private static final DERObjectIdentifier ESC_TIME_STAMP = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.25");

    /** UniETSI set up as SignPanel.initSigningEngines does, then content attributes as the sign loop sets them. */
    private static UniETSI signer(boolean timestamp) throws Exception {
        UniETSI etsi = UniETSIFactory.getInstance();
        SignProperties properties = new SignProperties();
        String policy = "policy/cades.spol";
        // A time-stamped engine needs a TSA address and the time-stamp flag, and it signs under
        // the _t policy instead of the plain one.
        if (timestamp) {
            properties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", TestHosts.url() + "/tsa");
            properties.setProperty("pdf.signature.use.timestamp", Boolean.TRUE.toString());
            policy = "policy/cades_t.spol";
        }
        // The commitment type is set for both variants, the time-stamped one and the plain one.
        properties.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", "PROOF_OF_ORIGIN");
        // The policy stream is closed as soon as setSignaturePolicy returns, so the engine has to
        // read it during that call.
        try (InputStream in = CAdESJobTest.class.getClassLoader().getResourceAsStream(policy)) {
            etsi.setSignaturePolicy(in);
        }
        etsi.setSignProperties(properties);
        VerifyProperties verifyProperties = new VerifyProperties();
        // Every sign property is copied into the verify properties, so verify calls on this
        // engine, which the tests use to extend signatures, see the same TSA address and flag.
        for (String key : properties.stringPropertyNames()) {
            verifyProperties.set(key, properties.getProperty(key));
        }
        etsi.setVerifyProperties(verifyProperties);
        // The engine's sign properties are read back after being set, the content attributes are
        // added on top, and the whole set is stored again. The file name set here is what
        // getContentFileName later reports.
        SignProperties etsiSignProperties = etsi.getSignProperties();
        etsiSignProperties.setProperty("content.filename", "dokument.txt");
        etsiSignProperties.setProperty("content.type", "text/plain");
        etsi.setSignProperties(etsiSignProperties);
        return etsi;
    }

    /** UniETSI set up as SignatureVerifier.configureVerifyProperties does. */
    private static UniETSI verifier(boolean timestamp) throws Exception {
        // A fresh engine with no policy and no sign properties, used only to check signatures.
        UniETSI etsi = UniETSIFactory.getInstance();
        VerifyProperties verifyProperties = new VerifyProperties();
        if (timestamp) {
            verifyProperties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", TestHosts.url() + "/tsa");
            verifyProperties.setProperty("pdf.signature.use.timestamp", Boolean.TRUE.toString());
        }
        etsi.setVerifyProperties(verifyProperties);
        return etsi;
    }

    /** Verifies every signature and counter-signature as the Verify panel does (ids from its collectSignatureIds,
        validate, then verify by id, the written file taken as the new signature file). */
    private static byte[] verifyAll(UniETSI etsi, byte[] signature, byte[] explicit, ValidationDataFormat format) throws Exception {
        // The ids cover parallel signatures and their counter-signatures, so two parallel
        // signatures with one counter-signature give three entries.
        Map<String, X509Certificate> ids = SignatureVerifier.collectSignatureIds(new ByteArrayInputStream(signature), SignatureUtils.SignFormat.ETSI);
        for (String id : ids.keySet()) {
            // Each call gets new streams over the signature and the content, because an earlier
            // call has already read its own streams.
            etsi.validate(new ByteArrayInputStream(signature), id, explicit == null ? null : new ByteArrayInputStream(explicit));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            etsi.verify(new ByteArrayInputStream(signature), id, explicit == null ? null : new ByteArrayInputStream(explicit), format, out);
            // An empty output means verify wrote nothing back, and the current bytes are kept. A
            // non-empty output replaces the signature, so later ids are checked against the
            // extended file.
            if (out.size() > 0) {
                signature = out.toByteArray();
            }
        }
        return signature;
    }

    @Test
    public void signsImplicitBesWithCardKeyAndVerifies() throws Exception {
        // Skips this test when the token library is missing; the other tests use software keys
        // from TestHosts.key.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        TestHosts.token();
        File pki = TestHosts.pki();
        TestHosts.configuration(new File(Files.createTempDirectory("cades").toFile(), "SmartSign.xml"));
        X509Certificate expected;
        try (InputStream in = new FileInputStream(new File(pki, "sign.pem"))) {
            expected = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        Crypto crypto = new Crypto(true, false);
        CertificateEntry entry = null;
        // There is no break, so if several entries matched, the last would win; assertNotNull
        // fails the test when none matches.
        for (CertificateEntry candidate : crypto.getCertificates()) {
            if (candidate.getCertificate().equals(expected)) {
                entry = candidate;
            }
        }
        assertNotNull(entry);
        PrivateKey key = crypto.getPrivateKey(entry);

        UniETSI etsi = signer(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), entry.getCertificate(), key, SignatureType.IMPLICIT, out);
        // Logout comes after signing, and everything below checks the signature bytes with a new
        // engine that never needs the card.
        crypto.logout();
        byte[] signature = out.toByteArray();

        UniETSI check = verifier(false);
        assertEquals(SignatureType.IMPLICIT, check.getSignatureType(new ByteArrayInputStream(signature)));
        // IMPLICIT carries the content, so no explicit stream is passed, and the content read back
        // must equal DATA.
        verifyAll(check, signature, null, ValidationDataFormat.ES);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        check.getContent(new ByteArrayInputStream(signature), content);
        assertArrayEquals(DATA, content.toByteArray());
        // The file name comes from the content.filename property set in signer.
        assertEquals("dokument.txt", check.getSignatures(new ByteArrayInputStream(signature)).get(0).getContentFileName());
    }

    @Test
    public void implicitSignatureExtendedToXLongAsSignPanelDoes() throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        UniETSI etsi = signer(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(), SignatureType.IMPLICIT, out);
        byte[] signature = out.toByteArray();
        // "Rozszerzenie podpisu do postaci X-L": verify with ES_X_LONG, output replaces the file
        ByteArrayOutputStream upgraded = new ByteArrayOutputStream();
        // Given ES_X_LONG, verify writes the extended signature, which must be larger than its
        // input because attributes are added.
        etsi.verify(new ByteArrayInputStream(signature), new ByteArrayInputStream(DATA), ValidationDataFormat.ES_X_LONG, upgraded);
        assertTrue(upgraded.size() > signature.length);
        signature = upgraded.toByteArray();
        // Only the first signer is examined, and this signature has just one.
        SignerInformation signerInfo = (SignerInformation) new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
        assertEquals("SHA-256 by default", SHA256_OID, signerInfo.getDigestAlgOID());
        // The four unsigned attributes an X-Long signature is expected to carry, checked by
        // identifier.
        for (String oid : new String[] { "1.2.840.113549.1.9.16.2.21", "1.2.840.113549.1.9.16.2.22", "1.2.840.113549.1.9.16.2.23",
                "1.2.840.113549.1.9.16.2.24" }) {
            assertNotNull(oid, signerInfo.getUnsignedAttributes().get(new DERObjectIdentifier(oid)));
        }
        // verifyAll must hand back the same bytes, so verify either writes nothing or writes an
        // identical file.
        byte[] verified = verifyAll(verifier(true), signature, null, ValidationDataFormat.ES_X_LONG);
        assertArrayEquals("an X-L signature is verified without being extended again", signature, verified);
    }

    /** An implicit signature with a time-stamp (the "sign" key), extended by verifying it at each format in turn. */
    private static byte[] signedAndExtended(ValidationDataFormat... formats) throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        UniETSI etsi = signer(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(), SignatureType.IMPLICIT, out);
        byte[] signature = out.toByteArray();
        // Each format's output becomes the next input, so the pair ES_X_TYPE_1, ES_X_LONG yields a
        // type 1 signature that is then extended again to X-Long.
        for (ValidationDataFormat format : formats) {
            ByteArrayOutputStream upgraded = new ByteArrayOutputStream();
            etsi.verify(new ByteArrayInputStream(signature), new ByteArrayInputStream(DATA), format, upgraded);
            signature = upgraded.toByteArray();
        }
        return signature;
    }

    @Test
    public void escTimeStampMadeWithAnotherDigestVerifies() throws Exception {
        // the ESCTimeStamp imprint is made with the default digest (SHA1)
        byte[] signature = signedAndExtended(ValidationDataFormat.ES_X_TYPE_1);
        assertNotNull(((SignerInformation) new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next())
                .getUnsignedAttributes().get(ESC_TIME_STAMP));
        // CommonProperties is one shared instance, so the finally block removes the digest
        // setting; left in place, it would stay in effect for later tests in the same JVM.
        pl.pelritec.procertum.internal.CommonProperties.getInstance().setProperty("pl.pelritec.procertum.tst.digestAlg", "SHA-256");
        try {
            // Verification must pass even though the configured time-stamp digest now differs from
            // the one used for the imprint.
            verifyAll(verifier(true), signature, null, ValidationDataFormat.ES_X_TYPE_1);
        } finally {
            pl.pelritec.procertum.internal.CommonProperties.getInstance().remove("pl.pelritec.procertum.tst.digestAlg");
        }
    }

    @Test
    public void xLongSignatureWithMismatchedEscTimeStampIsRefused() throws Exception {
        byte[] signature = signedAndExtended(ValidationDataFormat.ES_X_TYPE_1, ValidationDataFormat.ES_X_LONG);
        // the ESCTimeStamp replaced by the signature time-stamp: a valid token over other data
        CMSSignedData cms = new CMSSignedData(signature);
        SignerInformation signerInfo = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        Hashtable<Object, Object> attributes = signerInfo.getUnsignedAttributes().toHashtable();
        // Gives ESCTimeStamp the values of the signature time-stamp attribute, a genuine token
        // whose imprint covers other data.
        attributes.put(ESC_TIME_STAMP, new Attribute(ESC_TIME_STAMP, signerInfo.getUnsignedAttributes().get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14")).getAttrValues()));
        signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(attributes));
        // The rebuilt signer replaces the whole signer set, which is exact here because the
        // signature has a single signer.
        signature = CMSSignedData.replaceSigners(cms, new SignerInformationStore(java.util.Collections.singletonList(signerInfo))).getEncoded();
        try {
            verifyAll(verifier(true), signature, null, ValidationDataFormat.ES_X_LONG);
            fail("X-L signature with a mismatched ESCTimeStamp verified");
        } catch (pl.pelritec.procertum.exception.PKIException expected) {
            assertTrue(expected.toString(), expected.toString().contains("ESC_TIME_STAMP_VALIDATION_FAILED"));
        }
    }

    @Test
    public void revokedSignerIsReported() throws Exception {
        KeyStore.PrivateKeyEntry revoked = TestHosts.key("revoked");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Signing with the revoked key succeeds; the revocation must show up only at verification.
        signer(false).sign(new ByteArrayInputStream(DATA), (X509Certificate) revoked.getCertificate(), revoked.getPrivateKey(), SignatureType.IMPLICIT, out);
        try {
            verifyAll(verifier(false), out.toByteArray(), null, ValidationDataFormat.ES);
            fail("revoked signer verified");
        } catch (pl.pelritec.procertum.exception.PKIException expected) {
            assertTrue(expected.toString(), expected.toString().contains("REVOKED"));
        }
    }

    @Test
    public void explicitTWithParallelAndCounterSignatureVerifies() throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        KeyStore.PrivateKeyEntry sign2 = TestHosts.key("sign2");
        UniETSI etsi = signer(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // EXPLICIT keeps DATA out of the signature, so every later call that needs the content is
        // given DATA or the file beside the .sig.
        etsi.sign(new ByteArrayInputStream(DATA), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(), SignatureType.EXPLICIT, out);
        byte[] signature = out.toByteArray();
        assertEquals(SignatureType.EXPLICIT, etsi.getSignatureType(new ByteArrayInputStream(signature)));

        // równoległy podpis (ADD_TO_EXISTING_SIGNATURE_ONCE): validate, then addSign
        etsi.validate(new ByteArrayInputStream(signature), new ByteArrayInputStream(DATA));
        out = new ByteArrayOutputStream();
        // addSign needs the explicit content again, since the signature does not carry it, and
        // adds a second top-level signer.
        etsi.addSign(new ByteArrayInputStream(signature), new ByteArrayInputStream(DATA), (X509Certificate) sign2.getCertificate(), sign2.getPrivateKey(), out);
        signature = out.toByteArray();
        List<SignatureInfo> infos = etsi.getSignatures(new ByteArrayInputStream(signature));
        assertEquals(2, infos.size());

        // kontrasygnata wybranego podpisu
        out = new ByteArrayOutputStream();
        // Counter-signs the first listed signature; the counter-signature nests under it and does
        // not count as a top-level signature.
        etsi.counterSign(new ByteArrayInputStream(signature), infos.get(0).getId(), (X509Certificate) sign2.getCertificate(), sign2.getPrivateKey(), out);
        signature = out.toByteArray();
        infos = etsi.getSignatures(new ByteArrayInputStream(signature));
        assertEquals(2, infos.size());
        assertEquals(1, infos.get(0).getCounterSignatures().size());
        // Walks each parallel signer's counter-signers to check that they also default to SHA-256.
        for (Object parallel : new CMSSignedData(signature).getSignerInfos().getSigners()) {
            for (Object counter : ((SignerInformation) parallel).getCounterSignatures().getSigners()) {
                assertEquals("counter-signature SHA-256 by default", SHA256_OID, ((SignerInformation) counter).getDigestAlgOID());
            }
        }
        assertEquals(3, SignatureVerifier.collectSignatureIds(new ByteArrayInputStream(signature), SignatureUtils.SignFormat.ETSI).size());

        // the Verify panel finds the signed document beside dokument.txt.sig
        File dir = Files.createTempDirectory("cades").toFile();
        Files.write(new File(dir, "dokument.txt").toPath(), DATA);
        File sigFile = new File(dir, "dokument.txt.sig");
        Files.write(sigFile.toPath(), signature);
        // FileToVerify classifies the .sig and is expected to locate dokument.txt, the same name
        // without .sig, in the same directory.
        FileToVerify toVerify = new FileToVerify(sigFile);
        assertEquals(SignatureUtils.SignFormat.ETSI, toVerify.getSignatureType());
        assertEquals(SignatureUtils.SignType.EXPLICIT, toVerify.getSignatureContentType());
        assertEquals(new File(dir, "dokument.txt"), toVerify.getSignedDocumentFile());

        // After the ES_T pass, each top-level signature must carry exactly one signature
        // time-stamp.
        signature = verifyAll(verifier(true), signature, Files.readAllBytes(toVerify.getSignedDocumentFile().toPath()), ValidationDataFormat.ES_T);
        for (SignatureInfo info : etsi.getSignatures(new ByteArrayInputStream(signature))) {
            assertEquals(1, info.getSignatureTimeStamps().size());
        }
    }

    @Test
    public void tamperedContentIsReportedInvalid() throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        UniETSI etsi = signer(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(), SignatureType.EXPLICIT, out);
        // Differs from DATA in a single final letter, which is enough for the content to no longer
        // match the signature.
        byte[] tampered = "Dokument do podpisu CAdEZ".getBytes();
        try {
            verifyAll(verifier(false), out.toByteArray(), tampered, ValidationDataFormat.ES);
            fail("tampered content verified");
        } catch (pl.pelritec.procertum.exception.PKIException expected) {
            // The reason code in the exception text names the mismatch between the signed data and
            // the given content.
            assertTrue(expected.toString(), expected.toString().contains("SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA"));
        }
    }

    @Test
    public void dsaKeyOfAnotherPairIsRefused() throws Exception {
        // the certificate's DSA key (made by openssl) and another key on the same parameters
        File dir = Files.createTempDirectory("dsa").toFile();
        // Makes 1024-bit DSA parameters with a 160-bit q, then a self-signed certificate whose new
        // key uses those parameters; the openssl tool must be runnable.
        String[][] commands = {
                { "openssl", "genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024",
                        "-pkeyopt", "dsa_paramgen_q_bits:160", "-out", "p.pem" },
                { "openssl", "req", "-x509", "-newkey", "dsa:p.pem", "-nodes", "-keyout", "a.key", "-out", "a.crt", "-subj", "/CN=DSA", "-days", "30" } };
        for (String[] command : commands) {
            TestHosts.run(dir, command);
        }
        X509Certificate certificate;
        try (InputStream in = new FileInputStream(new File(dir, "a.crt"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The certificate's p, q and g seed a Java DSA generator, so the new key has the right
        // type and parameters but does not match the certificate's public value.
        DSAParams params = ((DSAPublicKey) certificate.getPublicKey()).getParams();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        try {
            // sign is given the certificate together with a private key from the other pair, and
            // it must refuse with the message checked below.
            signer(false).sign(new ByteArrayInputStream(DATA), certificate, generator.generateKeyPair().getPrivate(), SignatureType.IMPLICIT,
                    new ByteArrayOutputStream());
            fail("signed with a key that is not the certificate's");
        } catch (IllegalArgumentException expected) {
            assertEquals("Signing key and certificate public key are not pair", expected.getMessage());
        }
    }
}
