package pl.pelritec.procertum.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;

/** PAdES: a PDF signed by UniPDFImpl (key from a PKCS#12 made here, its self-signed certificate trusted) verifies. */
public class UniPDFTest {
	private static final String ROOT_KS = "pl.pelritec.procertum.certificatestoremanager.ks.root";

	@After
	public void tearDown() throws Exception {
		System.clearProperty(ROOT_KS);
		UniCertificateStoreManagerFactory.getInstance().reset();
	}

	@Test
	public void signAndVerify() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X509Principal dn = new X509Principal("CN=Test PAdES, O=Pelritec, C=PL");
		gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		gen.setIssuerDN(dn);
		gen.setSubjectDN(dn);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyCertSign));
		X509Certificate cert = gen.generate(kp.getPrivate(), "BC");

		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("signer", kp.getPrivate(), "test".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream p12Bytes = new ByteArrayOutputStream();
		p12.store(p12Bytes, "test".toCharArray());
		p12 = KeyStore.getInstance("PKCS12");
		p12.load(new ByteArrayInputStream(p12Bytes.toByteArray()), "test".toCharArray());
		PrivateKey key = (PrivateKey) p12.getKey("signer", "test".toCharArray());

		File rootKs = File.createTempFile("ROOT", ".ks");
		rootKs.deleteOnExit();
		KeyStore root = KeyStore.getInstance("JKS");
		root.load(null, null);
		root.setCertificateEntry("root", cert);
		FileOutputStream fos = new FileOutputStream(rootKs);
		root.store(fos, "".toCharArray());
		fos.close();
		System.setProperty(ROOT_KS, rootKs.getPath());
		UniCertificateStoreManagerFactory.getInstance().reset();

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, pdf);
		doc.open();
		doc.add(new Paragraph("Dokument testowy PAdES"));
		doc.close();

		UniPDF uniPdf = UniPDFFactory.getInstance();
		PDFSignProperties props = new PDFSignProperties();
		props.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", "PROOF_OF_ORIGIN");
		props.setProperty("pl.pelritec.procertum.sign.signer.declaration", "Test");
		uniPdf.setSignProperties(props);
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		uniPdf.sign(new ByteArrayInputStream(pdf.toByteArray()), cert, key, signed);

		UniPDFFactory.getInstance().verify(new ByteArrayInputStream(signed.toByteArray()));
		UniPDFFactory.getInstance().validate(new ByteArrayInputStream(signed.toByteArray()));

		List<SignatureInfo> infos = UniPDFFactory.getInstance().getSignatures(new ByteArrayInputStream(signed.toByteArray()));
		assertEquals(1, infos.size());
		assertEquals(cert, infos.get(0).getCertificate());

		String name = PDFUtil.getSignatureNames(new ByteArrayInputStream(signed.toByteArray())).get(0);
		CMSSignedData cms = new CMSSignedData(PDFUtil.getSignature(new ByteArrayInputStream(signed.toByteArray()), name));
		AttributeTable attrs = ((SignerInformation) cms.getSignerInfos().getSigners().iterator().next()).getSignedAttributes();
		assertNotNull(attrs.get(PKCSObjectIdentifiers.id_aa_ets_commitmentType));
	}
}
