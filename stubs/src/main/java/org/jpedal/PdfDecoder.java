/* Stand-in for JPedal's org.jpedal.PdfDecoder (a PDF renderer not served by any registry): a Swing panel showing
   one page of a PDF at its top left corner, 72 dpi times the scale, rendered by Apache PDFBox 2.0. Only the
   members the project's area selector calls. */
package org.jpedal;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jpedal.exception.PdfException;
import org.jpedal.objects.PdfPageData;

public class PdfDecoder extends JPanel {
    private static final long serialVersionUID = 1L;

    private byte[] data;
    private PDDocument document;
    private boolean encrypted;
    private BufferedImage pageImage;
    private int lastPageDecoded;
    private float scale = 1f;
    private PdfPageData pageData;

    public void openPdfFile(String path) throws PdfException {
        try {
            open(java.nio.file.Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            throw new PdfException("Nie można odczytać pliku " + path, e);
        }
    }

    public void openPdfFileFromInputStream(InputStream in, boolean closeStream) throws PdfException {
        try {
            open(in.readAllBytes());
            if (closeStream) in.close();
        } catch (IOException e) {
            throw new PdfException("Nie można odczytać dokumentu PDF", e);
        }
    }

    private void open(byte[] bytes) throws PdfException {
        closePdfFile();
        data = bytes;
        try {
            document = PDDocument.load(bytes);
            encrypted = document.isEncrypted();
            pageData = new PdfPageData(document);
        } catch (InvalidPasswordException e) {
            encrypted = true;
        } catch (IOException e) {
            throw new PdfException("Niepoprawny dokument PDF", e);
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** True once the document could be opened (without a password or with the one given). */
    public boolean isFileViewable() {
        return document != null;
    }

    public void setEncryptionPassword(String password) throws PdfException {
        try {
            document = PDDocument.load(data, password);
            pageData = new PdfPageData(document);
        } catch (IOException e) {
            throw new PdfException("Niepoprawne hasło dokumentu", e);
        }
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public int getlastPageDecoded() {
        return lastPageDecoded;
    }

    /** The page data of the open document, or of the last one after it is closed. */
    public PdfPageData getPdfPageData() {
        return pageData;
    }

    /** Renders page (from 1) and shows it. */
    public void decodePage(int page) throws Exception {
        pageImage = new PDFRenderer(document).renderImage(page - 1, scale);
        lastPageDecoded = page;
        setPreferredSize(new Dimension(pageImage.getWidth(), pageImage.getHeight()));
        revalidate();
        repaint();
    }

    public void setPageParameters(float scale, int page) {
        this.scale = scale;
        if (document != null && page >= 1 && page <= getPageCount()) {
            try {
                decodePage(page);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void closePdfFile() {
        try {
            if (document != null) document.close();
        } catch (IOException e) {
            // the document is dropped anyway
        }
        document = null;
        pageImage = null;
        lastPageDecoded = 0;
    }

    /** JPedal's font substitution table; PDFBox substitutes fonts itself, so there is nothing to set. */
    public static void setFontReplacements(PdfDecoder decoder) {
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (pageImage != null) g.drawImage(pageImage, 0, 0, null);
    }
}
