package pl.pelritec.procertum.pdf.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.swing.AbstractButton;

import org.junit.Assume;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.TestHosts;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;

/**
 * Demo's visible signature: a PDF chosen in SignatureAreaSelectorPanel, page 2 shown, an area dragged with the
 * mouse; signed through the panel's properties; the signature field sits on page 2 in that rectangle. The same
 * choice in PdfSignaureSelectionDialog (SignatureAreaSelector).
 */
public class VisibleSignatureTest {

    private static File twoPages() throws Exception {
        File pdf = File.createTempFile("visible", ".pdf");
        pdf.deleteOnExit();
        Document doc = new Document(PageSize.A4);
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Strona 1"));
        doc.newPage();
        doc.add(new Paragraph("Strona 2"));
        doc.close();
        return pdf;
    }

    /** The user drags from (100, 150) to (300, 250) on the shown page. */
    private static void drag(UniPdfDecoder viewer) {
        viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 150, 1, false, MouseEvent.BUTTON1));
        viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_DRAGGED, 0, 0, 300, 250, 1, false, MouseEvent.BUTTON1));
        viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_RELEASED, 0, 0, 300, 250, 1, false, MouseEvent.BUTTON1));
    }

    /** PdfSignaureSelectionDialog keeps the page the area was drawn on when the user pages back, and approves. */
    @Test
    public void selectionDialogReportsPageAndAreaOfTheSelection() throws Exception {
        Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        PdfSignaureSelectionDialog dialog = new PdfSignaureSelectionDialog(null, false);
        try {
            dialog.setSelectedDocument(twoPages());
            SignatureAreaSelector selector = dialog.getSignatureAreaSelectorPanel();
            selector.gotoNextPage();
            drag(selector.getPdfDecoder());
            selector.gotoPreviousPage();
            find(dialog.getContentPane(), "Zatwierdź").doClick();
            assertEquals(PdfSignaureSelectionDialog.SignaureSelectionAction.APPROVE, dialog.getAction());
            assertEquals(2, selector.getSelectedPageNo());
            com.lowagie.text.Rectangle area = selector.getSelectedArea();
            float h = PageSize.A4.getHeight();
            assertEquals(100f, area.getLeft(), 0.5f);
            assertEquals(h - 250, area.getBottom(), 0.5f);
            assertEquals(300f, area.getRight(), 0.5f);
            assertEquals(h - 150, area.getTop(), 0.5f);
        } finally {
            dialog.dispose();
        }
    }

    private static AbstractButton find(Container in, String text) {
        for (Component c : in.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = find((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void signatureFieldOnSelectedPageAndArea() throws Exception {
        Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        File pki = TestHosts.pki();
        File pdf = twoPages();

        SignatureAreaSelectorPanel panel = new SignatureAreaSelectorPanel();
        panel.setSelectedDocument(pdf);
        panel.gotoNextPage();
        drag(panel.getPdfDecoder());

        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(pki, "sign.p12"))) {
            p12.load(in, "1234".toCharArray());
        }
        String alias = p12.aliases().nextElement();
        PrivateKey key = (PrivateKey) p12.getKey(alias, "1234".toCharArray());
        X509Certificate cert = (X509Certificate) p12.getCertificate(alias);

        // Demo.SignAction
        UniPDF pdfMan = UniPDFFactory.getInstance();
        pdfMan.getSignProperties().putAll(panel.getSignProperties());
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(pdf)) {
            pdfMan.sign(in, cert, key, signed);
        }

        AcroFields fields = new PdfReader(new ByteArrayInputStream(signed.toByteArray())).getAcroFields();
        ArrayList<?> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        float[] pos = fields.getFieldPositions((String) names.get(0));
        float h = PageSize.A4.getHeight();
        assertEquals(2f, pos[0], 0f);
        assertEquals(100f, pos[1], 0.5f);
        assertEquals(h - 250, pos[2], 0.5f);
        assertEquals(300f, pos[3], 0.5f);
        assertEquals(h - 150, pos[4], 0.5f);
    }
}
