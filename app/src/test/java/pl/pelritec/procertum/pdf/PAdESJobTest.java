package pl.pelritec.procertum.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * PAdES as the Sign panel does it with PDF signing on and a time-stamp asked for: signed with the card's key
 * (SoftHSM2 token of TestHosts), a second signature added, each signature validated and verified as the Verify
 * panel does; a PDF changed after signing fails validation.
 */
public class PAdESJobTest {

    private static Crypto crypto;
    private static byte[] signedTwice;

    @BeforeClass
    public static void signOnCard() throws Exception {
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        File pki = TestHosts.token().getParentFile();
        TestHosts.configuration(new File(Files.createTempDirectory("conf").toFile(), "SmartSign.xml"));
        crypto = new Crypto(true, false);

        // SignPanel.initSigningEngines for a T level signature
        SignProperties properties = new SignProperties();
        properties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", TestHosts.url() + "/tsa");
        properties.setProperty("pdf.signature.use.timestamp", Boolean.TRUE.toString());
        properties.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", "PROOF_OF_ORIGIN");
        UniPDF pdfSigner = UniPDFFactory.getInstance();
        pdfSigner.setSignProperties(properties);

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, pdf);
        doc.open();
        doc.add(new Paragraph("Dokument testowy PAdES"));
        doc.close();

        CertificateEntry sign = entry(pki, "sign.pem");
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        pdfSigner.sign(new ByteArrayInputStream(pdf.toByteArray()), sign.getCertificate(), crypto.getPrivateKey(sign), signed);

        CertificateEntry sign2 = entry(pki, "sign2.pem");
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        pdfSigner.addSign(new ByteArrayInputStream(signed.toByteArray()), sign2.getCertificate(), crypto.getPrivateKey(sign2), second);
        signedTwice = second.toByteArray();
    }

    private static CertificateEntry entry(File pki, String pem) throws Exception {
        X509Certificate certificate;
        try (FileInputStream in = new FileInputStream(new File(pki, pem))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        for (CertificateEntry candidate : crypto.getCertificates()) {
            if (candidate.getCertificate().equals(certificate)) {
                return candidate;
            }
        }
        throw new AssertionError(pem + " not on the token");
    }

    @AfterClass
    public static void logout() throws Exception {
        if (crypto != null) {
            crypto.logout();
        }
    }

    @Test
    public void eachSignatureOfTwiceSignedPdfVerifiesWithTimeStamp() throws Exception {
        List<String> names = PDFUtil.getSignatureNames(new ByteArrayInputStream(signedTwice));
        assertEquals(2, names.size());
        UniPDF pdf = UniPDFFactory.getInstance();
        for (String name : names) {
            pdf.validate(new ByteArrayInputStream(signedTwice), name);
            pdf.verify(new ByteArrayInputStream(signedTwice), name);
            pdf.verify(new ByteArrayInputStream(signedTwice), name, ValidationDataFormat.PADES_T, new ByteArrayOutputStream());
            CMSSignedData cms = new CMSSignedData(PDFUtil.getSignature(new ByteArrayInputStream(signedTwice), name));
            SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
            assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        }
    }

    @Test
    public void pdfChangedAfterSigningIsInvalid() throws Exception {
        String text = new String(signedTwice, StandardCharsets.ISO_8859_1);
        byte[] changed = signedTwice.clone();
        int at = text.indexOf("(D:") + 4;
        changed[at] = (byte) (changed[at] == '1' ? '2' : '1');
        try {
            UniPDFFactory.getInstance().validate(new ByteArrayInputStream(changed));
            fail("changed PDF validated");
        } catch (UniPDFException expected) {
            assertEquals(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, expected.getErrorCode());
        }
    }
}
