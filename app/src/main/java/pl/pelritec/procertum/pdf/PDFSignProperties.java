package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.SignProperties;

/**
 * Właściwości podpisu PDF. Poza kluczami SignProperties UniPDF czyta klucze "pdf.*"
 * (np. pdf.signature.visible, pdf.signature.rectangle, pdf.signature.image, pdf.signature.page.no).
 */
public class PDFSignProperties extends SignProperties {
}
