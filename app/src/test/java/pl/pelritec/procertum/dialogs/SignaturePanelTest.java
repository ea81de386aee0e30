/*
 * Opens SignaturePanel on signatures made in the test and drives it by calling its private
 * handlers through reflection. The signatures are an enveloping XAdES with a counter-signature,
 * implicit and explicit CAdES, a detached XAdES inside an ASiC zip, and the CMS of a signed PDF.
 * Results are read from the panel's fields: the tree model's child counts, the two attribute
 * tables' row counts and the integrity verdict text. A Swing timer, started before each test and
 * stopped after it, stands in for the user by answering file choosers with target and disposing
 * every other dialog. target and approveOnce are the state a test sets before a handler call to
 * steer what the timer does.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * The signature viewer (SignaturePanel) on a XAdES file, a CAdES .sig and an ASiC container: tree, attribute
 * tables, integrity check and saving the signed content, driven through the panel's own handlers; a PDF's signature. A timer answers
 * the panel's file choosers with {@link #target} and closes its message dialogs.
 */
public class SignaturePanelTest {

    /**
     * These bytes are signed and are expected back when content is saved; the changed-document
     * cases use a different text.
     */
    private static final byte[] DATA = "Umowa nr 1/2026".getBytes(StandardCharsets.UTF_8);

    private Timer closer;
    private File target;
    /** The file chooser is answered once; later choosers are closed (cancelled). */
    private boolean approveOnce;

    @Before
    public void startCloser() {
        // javax.swing.Timer fires on the event thread, so this scan over the open windows touches
        // Swing from its own thread, every 200 ms until stopCloser.
        closer = new Timer(200, e -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof javax.swing.JDialog) {
                    JFileChooser chooser = find(window, JFileChooser.class);
                    // A chooser is answered only while target is set; with target null it falls to
                    // the dispose branch and so counts as cancelled.
                    if (chooser != null && target != null) {
                        chooser.setSelectedFile(target);
                        chooser.approveSelection();
                        // With approveOnce set, target is cleared right after the first approval,
                        // so a later chooser is closed instead of answered.
                        if (approveOnce) {
                            target = null;
                        }
                    } else {
                        // Message dialogs, confirmations and unanswered choosers are all disposed
                        // here, which is how the tests dismiss the panel's messages and leave the
                        // overwrite question without an answer.
                        window.dispose();
                    }
                }
            }
        });
        closer.start();
    }

    @After
    public void stopCloser() {
        closer.stop();
    }

    /**
     * Searches depth first: it checks the component itself, then each child in order, and returns
     * the first match, or null when the subtree holds none.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void call(SignaturePanel panel, String handler) throws Exception {
        // The handlers are private and take an ActionEvent, and setAccessible lets the test run
        // them without any button press.
        Method m = SignaturePanel.class.getDeclaredMethod(handler, java.awt.event.ActionEvent.class);
        m.setAccessible(true);
        // The cast passes null as one argument. Passed bare, null would be taken as the whole
        // varargs array, and invoke would refuse it for the wrong number of arguments.
        m.invoke(panel, (Object) null);
    }

    /** The tree's nodes below the root: signatures, and under each its counter-signatures. */
    private static TreeModel tree(SignaturePanel panel) throws Exception {
        // The sigTree field is searched for a JTree, so this works whether the field is the tree
        // itself or a component that holds it.
        return find((Component) TestHosts.field(panel, "sigTree"), JTree.class).getModel();
    }

    /** Tables filled for the selected signature, the certificate path shown, then the integrity check's verdict. */
    private static String checkDetailsAndIntegrity(SignaturePanel panel) throws Exception {
        // Non-empty tables show that the panel filled in details for the selected signature.
        assertTrue(((JTable) TestHosts.field(panel, "signatureTableMain")).getRowCount() > 0);
        assertTrue(((JTable) TestHosts.field(panel, "signedAttributesTable")).getRowCount() > 0);
        call(panel, "showCertHandler");
        // The integrity handler writes its verdict into the text area, whose text is returned for
        // the caller to match.
        call(panel, "verifyIntegrityButtonHandler");
        return ((JTextArea) TestHosts.field(panel, "signAndCertInfoTextArea")).getText();
    }

    @Test
    public void xadesEnvelopingWithCounterSignatureIsShownCheckedAndSaved() throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        KeyStore.PrivateKeyEntry sign2 = TestHosts.key("sign2");
        File document = new File(Files.createTempDirectory("panel").toFile(), "dane.txt");
        Files.write(document.toPath(), DATA);
        UniXAdES xades = UniXAdESFactory.getInstance();
        xades.setSignaturePolicy(getClass().getClassLoader().getResourceAsStream("policy/xades.xml"));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        xades.signBinary(document.toURI(), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(),
                pl.pelritec.procertum.xades.SignatureType.ENVELOPING, signature);
        // A counter-signature is attached by signature id, so the id of the first signature is
        // read back from the enveloping output.
        String id = xades.getSignatures(new ByteArrayInputStream(signature.toByteArray())).get(0).getId();
        ByteArrayOutputStream counterSigned = new ByteArrayOutputStream();
        xades.counterSign(new ByteArrayInputStream(signature.toByteArray()), id, (X509Certificate) sign2.getCertificate(), sign2.getPrivateKey(), counterSigned);

        SignaturePanel panel = new SignaturePanel(new ByteArrayInputStream(counterSigned.toByteArray()));
        TreeModel model = tree(panel);
        // One top-level signature, with one child node under it for the counter-signature made
        // with sign2.
        assertEquals(1, model.getChildCount(model.getRoot()));
        assertEquals(1, model.getChildCount(model.getChild(model.getRoot(), 0)));
        assertEquals("Podpis jest poprawny.", checkDetailsAndIntegrity(panel));

        // approveOnce is false here, so target stays set and the save chooser is answered with
        // this new file.
        target = new File(document.getParentFile(), "zapisane.txt");
        call(panel, "sigSaveContentHandler");
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cadesSignatureIsShownCheckedAndSavedAndChangedDocumentIsInvalid() throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        UniETSI etsi = UniETSIFactory.getInstance();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("policy/cades.spol")) {
            etsi.setSignaturePolicy(in);
        }
        ByteArrayOutputStream implicit = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(), SignatureType.IMPLICIT, implicit);
        SignaturePanel panel = new SignaturePanel(new ByteArrayInputStream(implicit.toByteArray()));
        assertEquals(1, tree(panel).getChildCount(tree(panel).getRoot()));
        assertEquals("Podpis jest poprawny.", checkDetailsAndIntegrity(panel));
        // The file does not exist yet, so the first save creates it with the signed content.
        File existing = new File(Files.createTempDirectory("panel").toFile(), "dokument.txt");
        target = existing;
        call(panel, "sigSaveContentHandler");
        assertArrayEquals(DATA, Files.readAllBytes(existing.toPath()));
        // closing the overwrite question without an answer keeps the existing file
        byte[] old = "Umowa nr 2/2026".getBytes(StandardCharsets.UTF_8);
        // The file now holds other text. approveOnce clears target after the chooser, so the
        // overwrite question that follows is disposed unanswered and the old text must survive.
        Files.write(existing.toPath(), old);
        approveOnce = true;
        call(panel, "sigSaveContentHandler");
        assertArrayEquals(old, Files.readAllBytes(existing.toPath()));

        ByteArrayOutputStream explicit = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(), SignatureType.EXPLICIT, explicit);
        panel = new SignaturePanel(new ByteArrayInputStream(explicit.toByteArray()));
        // The explicit signature holds no content, so the panel checks it against the document
        // given here, which differs from what was signed.
        panel.setSignedDocument("Umowa nr 2/2026".getBytes(StandardCharsets.UTF_8));
        assertTrue(checkDetailsAndIntegrity(panel).startsWith("Weryfikacja podpisu nie powiodła się."));
    }

    /**
     * Uses the same layout as the ASiC test's container: the mimetype entry first, the document as
     * umowa.txt, and the signature at META-INF/signatures.xml.
     */
    private static byte[] container(byte[] document, byte[] signature) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/vnd.etsi.asic-e+zip".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("umowa.txt"));
            zip.write(document);
            zip.putNextEntry(new ZipEntry("META-INF/signatures.xml"));
            zip.write(signature);
        }
        return out.toByteArray();
    }

    @Test
    public void asicContainerIsShownAndChecked() throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        File document = new File(Files.createTempDirectory("panel").toFile(), "umowa.txt");
        Files.write(document.toPath(), DATA);
        UniXAdES xades = UniXAdESFactory.getInstance();
        xades.setSignaturePolicy(getClass().getClassLoader().getResourceAsStream("policy/xades.xml"));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        xades.signBinary(document.toURI(), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(),
                pl.pelritec.procertum.xades.SignatureType.DETACHED, signature);

        SignaturePanel panel = new SignaturePanel(new ByteArrayInputStream(container(DATA, signature.toByteArray())));
        assertEquals(1, tree(panel).getChildCount(tree(panel).getRoot()));
        assertEquals("Podpis jest poprawny.", checkDetailsAndIntegrity(panel));

        // The signature is the same and only the document text in the zip has changed, so the
        // verdict must be a failure.
        panel = new SignaturePanel(new ByteArrayInputStream(container("Umowa nr 2/2026".getBytes(StandardCharsets.UTF_8), signature.toByteArray())));
        assertTrue(checkDetailsAndIntegrity(panel).startsWith("Weryfikacja podpisu nie powiodła się."));
    }

    /** A signature that cannot be read opens no empty viewer: the error goes to the caller, which shows it. */
    @Test(expected = IllegalArgumentException.class)
    public void unreadableSignatureOpensNoViewer() {
        // Every read on this stream throws IOException, and the dialog's constructor must surface
        // that as IllegalArgumentException instead of returning an empty viewer.
        new SignatureDialog((java.awt.Frame) null, new InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("odczyt");
            }
        });
    }

    /** The Verify panel's "show signature" on a PDF: the CMS of the chosen signature field in the viewer. */
    @Test
    public void pdfSignatureIsShown() throws Exception {
        KeyStore.PrivateKeyEntry sign = TestHosts.key("sign");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a one-paragraph PDF in memory with the com.lowagie classes and signs it through
        // UniPDF, which gives a signature field to extract.
        com.lowagie.text.Document doc = new com.lowagie.text.Document();
        com.lowagie.text.pdf.PdfWriter.getInstance(doc, pdf);
        doc.open();
        doc.add(new com.lowagie.text.Paragraph("Umowa nr 1/2026"));
        doc.close();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        UniPDFFactory.getInstance().sign(new ByteArrayInputStream(pdf.toByteArray()), (X509Certificate) sign.getCertificate(), sign.getPrivateKey(), signed);
        // The first signature's id names the field whose CMS PDFUtil.getSignature extracts for the
        // panel.
        String id = UniPDFFactory.getInstance().getSignatures(new ByteArrayInputStream(signed.toByteArray())).get(0).getId();

        SignaturePanel panel = new SignaturePanel(new ByteArrayInputStream(PDFUtil.getSignature(new ByteArrayInputStream(signed.toByteArray()), id)));
        // Only display is checked here: one signature in the tree, filled tables and the
        // certificate handler, with no integrity check.
        assertEquals(1, tree(panel).getChildCount(tree(panel).getRoot()));
        assertTrue(((JTable) TestHosts.field(panel, "signatureTableMain")).getRowCount() > 0);
        assertTrue(((JTable) TestHosts.field(panel, "signedAttributesTable")).getRowCount() > 0);
        call(panel, "showCertHandler");
    }
}
