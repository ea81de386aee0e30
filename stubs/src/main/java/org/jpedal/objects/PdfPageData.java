/* Stand-in for JPedal's org.jpedal.objects.PdfPageData (JPedal is not served by any registry): page sizes and
   rotation of an open document, read from Apache PDFBox's page objects (pages numbered from 1). */
package org.jpedal.objects;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfPageData {
    private final PDDocument document;

    public PdfPageData(PDDocument document) {
        this.document = document;
    }

    public int getRotation(int page) {
        return document.getPage(page - 1).getRotation();
    }

    public int getMediaBoxWidth(int page) {
        return (int) document.getPage(page - 1).getMediaBox().getWidth();
    }

    public int getMediaBoxHeight(int page) {
        return (int) document.getPage(page - 1).getMediaBox().getHeight();
    }
}
