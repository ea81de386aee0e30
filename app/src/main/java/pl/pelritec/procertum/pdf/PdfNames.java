package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.PdfName;

/**
 * Nazwy PDF używane przez podpisy PAdES, których brak w iText 2.1.7.
 */
public class PdfNames {
	/** Typ słownika znacznika czasu dokumentu (PAdES-LTV) */
	public static final PdfName DOCUMENT_TIMESTAMP = new PdfName("DocTimeStamp");
	/** SubFilter podpisu CAdES (PAdES-BES/EPES) */
	public static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");
	/** SubFilter znacznika czasu dokumentu RFC 3161 */
	public static final PdfName ETSI_RFC3161 = new PdfName("ETSI.RFC3161");
}
