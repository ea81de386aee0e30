package pl.pelritec.pcja;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Crypto over the SoftHSM2 token of TestHosts (stubs/softhsm/make-token.sh): it lists the token's certificate,
 * and the key it gives for it signs on the token (PIN from secret.defaultPIN).
 */
public class CryptoTokenTest {

    private static X509Certificate certificate;

    @BeforeClass
    public static void makeToken() throws Exception {
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        File pki = TestHosts.token().getParentFile();
        // a fresh user configuration from the defaults, whose Linux driver is SoftHSM2's library
        TestHosts.configuration(new File(Files.createTempDirectory("conf").toFile(), "SmartSign.xml"));
        try (FileInputStream in = new FileInputStream(new File(pki, "sign.pem"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void listsTokenCertificateAndSignsWithItsKey() throws Exception {
        Crypto crypto = new Crypto(true, false);
        CertificateEntry entry = null;
        for (CertificateEntry candidate : crypto.getCertificates()) {
            if (candidate.getCertificate().equals(certificate)) {
                entry = candidate;
            }
        }
        assertNotNull("certificate on the token is listed", entry);

        PrivateKey key = crypto.getPrivateKey(entry);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update("dane do podpisu".getBytes("UTF-8"));
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update("dane do podpisu".getBytes("UTF-8"));
        assertTrue(verifier.verify(signature));
        crypto.logout();
    }
}
