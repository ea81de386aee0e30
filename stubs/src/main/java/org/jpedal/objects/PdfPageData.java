/* Stand-in for JPedal's org.jpedal.objects.PdfPageData (JPedal is not served by any registry): page sizes and
   rotation of an open document, read from Apache PDFBox's page objects (pages numbered from 1; a page number
   below 1, which the area selector passes before any page change, reads the first page). */
package org.jpedal.objects;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfPageData {
    private final PDDocument document;

    public PdfPageData(PDDocument document) {
        this.document = document;
    }

    private org.apache.pdfbox.pdmodel.PDPage page(int page) {
        return document.getPage(Math.max(page, 1) - 1);
    }

    public int getRotation(int page) {
        return page(page).getRotation();
    }

    public int getMediaBoxWidth(int page) {
        return (int) page(page).getMediaBox().getWidth();
    }

    public int getMediaBoxHeight(int page) {
        return (int) page(page).getMediaBox().getHeight();
    }
}
