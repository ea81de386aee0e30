/*
 * Drives PAdES signing and verification through the Sign panel's file-signing routine and the
 * Verify panel's verifier, and checks the resulting PDF bytes directly. The first test needs a
 * PKCS#11 token and signs one PDF twice in place, skips a third signing, adds validation data, and
 * then alters a copy. The second test signs with a key store entry and adds a document time-stamp,
 * then checks how that stamp takes the place of a signature time-stamp at level T and at
 * PAdES-LTV. The helpers write each result to the temporary folder so the verifier reads it from
 * disk the way the panel would.
 */
package pl.pelritec.pcja.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.pdf.ValidationDataFormat;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.FileToVerify;

/**
 * PAdES through the panels: the Sign panel with PDF signing on signs a .pdf in place at level T (card key) and
 * takes a signed PDF as its own signature (a second signature added, or skipped, as chosen in its question); the
 * Verify panel's verifier checks each signature, reports a PDF changed after signing or after a document time-stamp
 * (but not a PAdES-LTV update), and takes a document time-stamp for the signature's, also at PAdES-LTV.
 */
public class PAdESPanelTest {

    /**
     * Supplies the button labels of the override question, so the tests match the text the dialog
     * actually shows.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    /**
     * Key in the PDF catalog that holds the DSS; the tests check for its presence to detect that
     * validation data was added.
     */
    private static final PdfName DSS = new PdfName("DSS");

    /**
     * Gives each test its own directory, which is removed afterwards, for the configuration file
     * and every PDF written.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lets a lambda that throws checked exceptions, such as a reflective panel call, be handed to
     * answer.
     */
    interface Step {
        void run() throws Throwable;
    }

    /** Runs the step while a timer answers the Sign panel's override question with the button labelled so. */
    private static void answer(List<String> offered, String label, Step step) throws Throwable {
        // Fires every 200 ms on the event thread. It records the labels of every button in each
        // showing dialog, clicks the first button whose text equals the label, and otherwise
        // disposes the dialog so the step cannot block on it. Labels are added on every tick, so
        // the list can hold duplicates.
        Timer answerer = new Timer(200, e -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog) {
                    List<JButton> buttons = new ArrayList<JButton>();
                    buttons(window, buttons);
                    for (JButton button : buttons) {
                        offered.add(button.getText());
                    }
                    for (JButton button : buttons) {
                        if (button.getText().equals(label)) {
                            button.doClick();
                            // Leaves the listener for this tick, so no further window is inspected
                            // until the next firing.
                            return;
                        }
                    }
                    window.dispose();
                }
            }
        });
        answerer.start();
        try {
            step.run();
        } finally {
            answerer.stop();
        }
    }

    /**
     * Collects buttons depth-first in component order, and does not descend into a button's own
     * children.
     */
    private static void buttons(Component component, List<JButton> found) {
        if (component instanceof JButton) {
            found.add((JButton) component);
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                buttons(child, found);
            }
        }
    }

    /**
     * Loads a certificate from the test PKI directory. The stream is closed by try-with-resources
     * whether or not parsing succeeds.
     */
    private static X509Certificate pem(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(TestHosts.pki(), name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Selects the token entry whose certificate equals the one in the PEM file and gives the panel
     * both that entry and its private key. Fails with AssertionError when no certificate on the
     * token matches.
     */
    private static void useKey(SignPanel panel, Crypto crypto, String pem) throws Exception {
        X509Certificate certificate = pem(pem);
        for (CertificateEntry e : crypto.getCertificates()) {
            if (e.getCertificate().equals(certificate)) {
                SignPanelFilesTest.set(panel, "signerCertificateEntry", e);
                SignPanelFilesTest.set(panel, "privateKey", crypto.getPrivateKey(e));
                return;
            }
        }
        throw new AssertionError(pem + " not on the token");
    }

    private static FileToVerify verifyAsPanel(File pdf, ResultCounter counter) throws Exception {
        FileToVerify file = new FileToVerify(pdf);
        // Confirms the file is detected as a PDF signature before verifying it, so a wrong format
        // detection fails here and not in the verifier.
        assertEquals(SignatureUtils.SignFormat.PDF, file.getSignatureType());
        SignatureVerifier.verify(file, counter, UserConfiguration.getInstance());
        return file;
    }

    /** PADES_LTV on the PDF: the output holds a DSS and the Verify panel finds it valid with no change under a signature. */
    private static byte[] ltv(UniPDF uniPdf, byte[] pdf, File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        uniPdf.verify(new ByteArrayInputStream(pdf), ValidationDataFormat.PADES_LTV, out);
        // Written to disk first because the panel's verifier reads the file, not the byte array.
        Files.write(file.toPath(), out.toByteArray());
        assertNotNull(new PdfReader(out.toByteArray()).getCatalog().get(DSS));
        FileToVerify verified = verifyAsPanel(file, new ResultCounter());
        assertTrue(verified.getErrorMessage(), verified.isOk());
        for (SignatureInfo info : uniPdf.getSignatures(new FileInputStream(file))) {
            assertTrue("validation data is no change", info.getAnnotations().isEmpty());
        }
        return out.toByteArray();
    }

    /** Text added to page 1 of the PDF by a later revision without a signature: still valid; signatures shown with a change. */
    private static int signaturesWithChange(byte[] pdf, File appended, ResultCounter counter) throws Exception {
        try (FileOutputStream out = new FileOutputStream(appended)) {
            // Opens the stamper in append mode, so the earlier revisions and their signed byte
            // ranges stay unchanged and the new text becomes a further revision without a
            // signature.
            PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
            PdfContentByte over = stamper.getOverContent(1);
            over.beginText();
            over.setFontAndSize(BaseFont.createFont(), 12);
            over.showTextAligned(PdfContentByte.ALIGN_LEFT, "Aneks", 36, 36, 0);
            over.endText();
            // Closed inside the try block so the revision is complete before the stream is closed
            // and the file is verified.
            stamper.close();
        }
        assertTrue(verifyAsPanel(appended, counter).isOk());
        int withChange = 0;
        for (SignatureInfo info : UniPDFFactory.getInstance().getSignatures(new FileInputStream(appended))) {
            // Counts the signatures that report at least one change made after them. One added
            // revision over two signatures gives 1, because only the last signature reports it.
            withChange += info.getAnnotations().isEmpty() ? 0 : 1;
        }
        return withChange;
    }

    @Test(timeout = 120000)
    public void pdfSignedInPlaceCountersignedSkippedAndVerified() throws Throwable {
        // Skips the test instead of failing it when the PKCS#11 library at that path is missing.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        TestHosts.token();
        File dir = folder.getRoot();
        TestHosts.configuration(new File(dir, "SmartSign.xml"));
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setPdfSignAllowed(true);
        settings.setSignOption(SignatureUtils.SignFormat.XADES);
        settings.setSignVerifyType(SignatureUtils.VerifyType.T);
        settings.setSelectedTsaAddress(TestHosts.url() + "/tsa");
        settings.setSignTimestampRequest(false);
        settings.setAskForSignReason(false);
        settings.setSaveSignatureToSpecifiedLocation(false);
        settings.setCommitmentType(UserConfiguration.CommitmentType.PROOF_OF_ORIGIN);
        settings.setVerifyType(SignatureUtils.VerifyType.BES);

        File pdf = new File(dir, "umowa.pdf");
        Document doc = new Document();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            PdfWriter.getInstance(doc, out);
            doc.open();
            doc.add(new Paragraph("Umowa nr 1/2026"));
            doc.close();
        }

        Crypto crypto = new Crypto(true, false);
        SignPanel panel = new SignPanel();
        SignPanelFilesTest.set(panel, "crypto", crypto);
        // The crypto object is set before the key is chosen and the engines are initialised, since
        // useKey asks it for the token's certificates.
        useKey(panel, crypto, "sign.pem");
        SignPanelFilesTest.call(panel, "initSigningEngines");

        ResultCounter counter = new ResultCounter();
        FileToSign sign = new FileToSign(pdf);
        SignPanelFilesTest.call(panel, "signFile", sign, counter);
        assertTrue(sign.getErrorMessage(), sign.isOk());
        // In-place signing: the output file is the input file itself, not a copy next to it.
        assertEquals(pdf.getAbsoluteFile(), sign.getSignatureFile().getAbsoluteFile());
        List<SignatureInfo> infos = UniPDFFactory.getInstance().getSignatures(new FileInputStream(pdf));
        assertEquals(1, infos.size());
        assertTrue("nothing written after the signature", infos.get(0).getAnnotations().isEmpty());
        assertFalse("signature time-stamp from the local TSA", infos.get(0).getSignatureTimeStamps().isEmpty());
        // PAdES-LTV of the T signature: an update adding only the DSS
        ltv(UniPDFFactory.getInstance(), Files.readAllBytes(pdf.toPath()), new File(dir, "dlugoterminowa.pdf"));

        // the signed PDF loaded again is its own signature: a second signature is added to it
        FileToSign again = new FileToSign(pdf);
        // Loading an already signed PDF marks it as a change to an existing signature, which leads
        // to the override question.
        assertTrue(again.isChangingSign());
        assertEquals(SignatureUtils.SignFormat.PDF, again.getSignatureFormat());
        useKey(panel, crypto, "sign2.pem");
        List<String> offered = new ArrayList<String>();
        answer(offered, BUNDLE.getString("Dialogs.override.add"), () -> SignPanelFilesTest.call(panel, "signFile", again, counter));
        // Checked before the skip run below, which appends more labels to the same list.
        assertFalse("a PDF is never overwritten by a new signature", offered.contains(BUNDLE.getString("Dialogs.override.override")));
        assertTrue(again.getErrorMessage(), again.isOk());
        assertEquals(2, PDFUtil.getSignatureNames(new FileInputStream(pdf)).size());

        byte[] twice = Files.readAllBytes(pdf.toPath());
        // each signature carries its time-stamp and the commitment type of the settings
        for (String name : PDFUtil.getSignatureNames(new ByteArrayInputStream(twice))) {
            // Only the first signer of each signature's CMS data is examined, and each signature
            // is expected to hold one.
            SignerInformation signer = (SignerInformation) new CMSSignedData(PDFUtil.getSignature(new ByteArrayInputStream(twice), name))
                    .getSignerInfos().getSigners().iterator().next();
            assertNotNull(name, signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
            assertNotNull(name, signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_commitmentType));
        }
        for (SignatureInfo info : UniPDFFactory.getInstance().getSignatures(new ByteArrayInputStream(twice))) {
            assertTrue("a second signature is no change", info.getAnnotations().isEmpty());
        }
        // A third load of the twice-signed file; answering skip must leave it unsigned and
        // byte-for-byte equal to the twice-signed content.
        FileToSign third = new FileToSign(pdf);
        answer(offered, BUNDLE.getString("Dialogs.override.skip"), () -> SignPanelFilesTest.call(panel, "signFile", third, counter));
        assertFalse(third.isSigned());
        assertArrayEquals(twice, Files.readAllBytes(pdf.toPath()));
        // Signing is finished, so the token session ends here; verification below does not need
        // the key.
        crypto.logout();

        ResultCounter verified = new ResultCounter();
        FileToVerify file = verifyAsPanel(pdf, verified);
        assertTrue(file.getErrorMessage(), file.isOk());
        // The verified counter counts per file, not per signature: one PDF with two signatures
        // adds one success.
        assertEquals(1, verified.getSuccess());

        // text added to page 1 by a later revision without a signature: still valid, shown under the last signature
        assertEquals(1, signaturesWithChange(twice, new File(dir, "dopisana.pdf"), verified));
        // PAdES-LTV of both signatures: one update each, the document written once
        assertEquals(2, PDFUtil.getSignatureNames(new ByteArrayInputStream(
                ltv(UniPDFFactory.getInstance(), twice, new File(dir, "dlugoterminowa2.pdf")))).size());

        // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets in
        // the array.
        String text = new String(twice, StandardCharsets.ISO_8859_1);
        // Points at the second character after "(D:" in the first PDF date string. If that string
        // were absent, indexOf gives -1 and at would be 3.
        int at = text.indexOf("(D:") + 4;
        File changed = new File(dir, "zmieniona.pdf");
        byte[] bytes = twice.clone();
        // Changes a single byte: '1' becomes '2' and any other character becomes '1', for example
        // '0' becomes '1'. The content no longer matches what was signed, so the verifier must
        // report an integrity error.
        bytes[at] = (byte) (bytes[at] == '1' ? '2' : '1');
        Files.write(changed.toPath(), bytes);
        FileToVerify bad = verifyAsPanel(changed, verified);
        assertFalse(bad.isOk());
        assertTrue(bad.getErrorMessage(), bad.getErrorMessage().contains("INTEGRITY_VALIDATION_ERROR"));
        // Exactly one failure on this counter, because both earlier verifications on it succeeded.
        assertEquals(1, verified.getFailed());
    }

    /**
     * A BES signature followed by a document time-stamp: the Verify panel's verifier checks the one signature, and
     * at level T the time-stamp stands for the signature's own (none is added, as one is without it); at PAdES-LTV
     * the DSS is added to either, followed by a document time-stamp where there was none.
     */
    @Test(timeout = 120000)
    public void documentTimeStampStandsForTheSignatureTimeStamp() throws Throwable {
        File dir = folder.getRoot();
        TestHosts.configuration(new File(dir, "SmartSign.xml"));
        // Needs no token: the key comes from a key store entry, so this test is not skipped when
        // the PKCS#11 library is missing.
        UserConfiguration.getInstance().setVerifyType(SignatureUtils.VerifyType.BES);
        KeyStore.PrivateKeyEntry p12 = TestHosts.key("sign");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, pdf);
        doc.open();
        doc.add(new Paragraph("Umowa nr 2/2026"));
        doc.close();

        UniPDF uniPdf = UniPDFFactory.getInstance();
        SignProperties properties = new SignProperties();
        properties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", TestHosts.url() + "/tsa");
        uniPdf.setSignProperties(properties);
        VerifyProperties verifyProperties = new VerifyProperties();
        verifyProperties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", TestHosts.url() + "/tsa");
        uniPdf.setVerifyProperties(verifyProperties);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        uniPdf.sign(new ByteArrayInputStream(pdf.toByteArray()), (X509Certificate) p12.getCertificate(),
                p12.getPrivateKey(), signed);
        ByteArrayOutputStream stamped = new ByteArrayOutputStream();
        uniPdf.addDocumentTimeStamp(new ByteArrayInputStream(signed.toByteArray()), stamped);
        // The count is the signature plus the document time-stamp, since both occupy signature
        // fields.
        assertEquals(2, PDFUtil.getSignatureNames(new ByteArrayInputStream(stamped.toByteArray())).size());

        File file = new File(dir, "ostemplowana.pdf");
        Files.write(file.toPath(), stamped.toByteArray());
        ResultCounter counter = new ResultCounter();
        FileToVerify verified = verifyAsPanel(file, counter);
        assertTrue(verified.getErrorMessage(), verified.isOk());
        // The document time-stamp is not listed as a signature, so only the one BES signature is
        // reported.
        assertEquals(1, uniPdf.getSignatures(new FileInputStream(file)).size());

        String name = uniPdf.getSignatures(new ByteArrayInputStream(signed.toByteArray())).get(0).getId();
        ByteArrayOutputStream withoutStamp = new ByteArrayOutputStream();
        uniPdf.verify(new ByteArrayInputStream(signed.toByteArray()), name, ValidationDataFormat.PADES_T, withoutStamp);
        // Without a document time-stamp, PADES_T adds one time-stamp field, so the signed PDF goes
        // from 1 field to 2.
        assertEquals(2, PDFUtil.getSignatureNames(new ByteArrayInputStream(withoutStamp.toByteArray())).size());
        ByteArrayOutputStream withStamp = new ByteArrayOutputStream();
        uniPdf.verify(new ByteArrayInputStream(stamped.toByteArray()), name, ValidationDataFormat.PADES_T, withStamp);
        // With the document time-stamp already present, PADES_T adds nothing: the count stays at
        // 2.
        assertEquals(2, PDFUtil.getSignatureNames(new ByteArrayInputStream(withStamp.toByteArray())).size());

        // PAdES-LTV of the BES signature: the DSS, then a document time-stamp over it; with a time-stamp, the DSS
        byte[] ltv = ltv(uniPdf, signed.toByteArray(), new File(dir, "ltv.pdf"));
        AcroFields fields = new PdfReader(ltv).getAcroFields();
        String stamp = null;
        // Keeps the last listed field that covers the whole document. After LTV of an unstamped
        // PDF, that should be the document time-stamp added over the DSS.
        for (Object other : fields.getSignatureNames()) {
            stamp = fields.signatureCoversWholeDocument((String) other) ? (String) other : stamp;
        }
        assertTrue(stamp != null && !stamp.equals(name));
        // The revision that ends at the stamp already holds the DSS, which shows the DSS was
        // written before the time-stamp covering it.
        assertNotNull(new PdfReader(fields.extractRevision(stamp)).getCatalog().get(DSS));
        // a page changed after the document time-stamp is shown under the signature
        assertEquals(1, signaturesWithChange(ltv, new File(dir, "ltv-dopisana.pdf"), counter));
        // LTV of the stamped PDF adds the DSS but no further document time-stamp, so the field
        // count stays at 2.
        assertEquals(2, PDFUtil.getSignatureNames(new ByteArrayInputStream(ltv(uniPdf, stamped.toByteArray(), new File(dir, "ltv2.pdf")))).size());
    }
}
