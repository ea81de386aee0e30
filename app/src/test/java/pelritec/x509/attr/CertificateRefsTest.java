/*
 * Tests that certificate references and certificate values survive DER encoding. A helper makes
 * throwaway self-signed RSA certificates, which are put into CompleteCertificateRefs or
 * CertificateValues, encoded and decoded, and the decoded object is compared with the originals.
 */
package pelritec.x509.attr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import iaik.asn1.DerCoder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/**
 * Odnośniki do certyfikatów i wartości certyfikatów (CompleteCertificateRefs, CertificateValues).
 */
public class CertificateRefsTest {

	/**
	 * Issuer and subject are the same name, the certificate is signed with its own fresh key, and
	 * it is valid from one minute ago to one hour ahead; the serial lets tests check issuer-serial
	 * matching.
	 */
	private static X509Certificate cert(String cn, long serial) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setIssuerDN(new X500Principal("CN=" + cn + ",O=Test,C=PL"));
		gen.setSubjectDN(new X500Principal("CN=" + cn + ",O=Test,C=PL"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		return gen.generate(kp.getPrivate());
	}

	@Test
	public void refsIdentifyTheirCertificatesOnly() throws Exception {
		// Distinct names and serials: only a is referenced, so b must not be identified.
		X509Certificate a = cert("A", 10);
		X509Certificate b = cert("B", 11);
		CompleteCertificateRefs refs = new CompleteCertificateRefs(new X509Certificate[] { a });
		CompleteCertificateRefs back = new CompleteCertificateRefs(DerCoder.decode(DerCoder.encode(refs.toASN1Object())));
		assertEquals(1, back.getCertificateRefs().size());
		OtherCertID id = back.getCertificateRefs().iterator().next();
		assertTrue(id.identifiesCert(a));
		assertFalse(id.identifiesCert(b));
		assertNotNull(id.getSha1HashValue());
		// The issuer-serial of the decoded reference must carry the serial 10 that a was made
		// with.
		assertEquals(BigInteger.valueOf(10), id.getIssuerSerial().getSerialNumber());
	}

	@Test
	public void certificateValuesGiveTheCertificatesBack() throws Exception {
		X509Certificate a = cert("A", 12);
		CertificateValues values = new CertificateValues(new X509Certificate[] { a });
		CertificateValues back = new CertificateValues(DerCoder.decode(DerCoder.encode(values.toASN1Object())));
		// X509Certificate equality compares encodings, so this checks that the decoded bytes are
		// identical.
		assertEquals(a, back.getCertificates()[0]);
	}
}
