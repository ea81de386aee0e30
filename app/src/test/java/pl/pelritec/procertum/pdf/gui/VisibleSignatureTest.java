package pl.pelritec.procertum.pdf.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.AbstractButton;

import org.junit.Assume;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The signature area chosen in PdfSignaureSelectionDialog (SignatureAreaSelector): page 2 shown, an area dragged
 * with the mouse, the page kept when the user pages back. Signing with the chosen area is DemoTest's.
 */
public class VisibleSignatureTest {

    /** A two-page PDF in a temporary file: page 1 A4, page 2 A5 (an area is measured on its own page). */
    static File twoPages() throws Exception {
        File pdf = File.createTempFile("visible", ".pdf");
        pdf.deleteOnExit();
        Document doc = new Document(PageSize.A4);
        PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Strona 1"));
        doc.setPageSize(PageSize.A5);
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
            float h = PageSize.A5.getHeight();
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
}
