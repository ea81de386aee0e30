/* Stand-in for JPedal's org.jpedal.objects.PdfPageData (JPedal is not served by any registry): page sizes and
   rotation of a document, read from Apache PDFBox's page objects when the data is made, so they stay readable
   after the document is closed (pages numbered from 1; a page number below 1, which the area selector passes
   before any page change, reads the first page). */
package org.jpedal.objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class PdfPageData {
    private final int[] rotation;
    private final int[] width;
    private final int[] height;

    public PdfPageData(PDDocument document) {
        int pages = document.getNumberOfPages();
        rotation = new int[pages];
        width = new int[pages];
        height = new int[pages];
        for (int i = 0; i < pages; i++) {
            PDPage page = document.getPage(i);
            rotation[i] = page.getRotation();
            width[i] = (int) page.getMediaBox().getWidth();
            height[i] = (int) page.getMediaBox().getHeight();
        }
    }

    private static int index(int page) {
        return Math.max(page, 1) - 1;
    }

    public int getRotation(int page) {
        return rotation[index(page)];
    }

    public int getMediaBoxWidth(int page) {
        return width[index(page)];
    }

    public int getMediaBoxHeight(int page) {
        return height[index(page)];
    }
}
