/*
 * Reads and writes the per-signature validation data kept in a PDF's DSS dictionary. Reading finds
 * the signature's entry under DSS/VRI and copies the stream bytes of its Cert, OCSP and CRL arrays
 * into a PdfDSSObject. Writing stores each DER blob as a compressed stream and lists its reference
 * both in a new VRI entry and in the document-wide Certs, OCSPs or CRLs array. It then writes VRI,
 * DSS and the catalog as new objects. Both directions derive the key with getVRIKey, so an entry
 * is found only for the same /Contents bytes it was written for.
 */
package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PRStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Obsługa słownika DSS (Document Security Store, ETSI TS 102 778-4, PAdES-LTV): dane do walidacji
 * podpisu zapisane w katalogu dokumentu, przypisane do podpisu we wpisie VRI (klucz: SHA-1 zawartości
 * /Contents podpisu, szesnastkowo, wielkie litery).
 */
public class SignaturePDFUtil {

	/**
	 * Plural names (Certs, OCSPs, CRLs) are DSS-level arrays shared by all signatures; the
	 * singular ones are the arrays inside one VRI entry.
	 */
	private static final PdfName DSS = new PdfName("DSS");
	private static final PdfName VRI = new PdfName("VRI");
	private static final PdfName CERTS = new PdfName("Certs");
	private static final PdfName OCSPS = new PdfName("OCSPs");
	private static final PdfName CRLS = new PdfName("CRLs");
	private static final PdfName CERT = new PdfName("Cert");
	private static final PdfName OCSP = new PdfName("OCSP");
	private static final PdfName CRL = new PdfName("CRL");

	/**
	 * Zwraca dane walidacyjne z wpisu VRI podpisu lub null, gdy dokument nie ma DSS albo wpisu dla podpisu.
	 */
	public static PdfDSSObject getDSSFromPDF(PdfReader reader, String signatureName) throws NoSuchAlgorithmException, IOException {
		PdfDictionary dss = reader.getCatalog().getAsDict(DSS);
		// A missing DSS or VRI yields null rather than an empty object, while arrays missing
		// inside an existing entry only leave the matching lists empty.
		if (dss == null || dss.getAsDict(VRI) == null) {
			return null;
		}
		PdfDictionary vri = dss.getAsDict(VRI).getAsDict(getVRIKey(reader.getAcroFields(), signatureName));
		if (vri == null) {
			return null;
		}
		PdfDSSObject result = new PdfDSSObject();
		readStreams(vri.getAsArray(CERT), result.getCertList());
		readStreams(vri.getAsArray(OCSP), result.getOcspList());
		readStreams(vri.getAsArray(CRL), result.getCrlList());
		return result;
	}

	/**
	 * Dopisuje dane walidacyjne podpisu do DSS dokumentu (wpis VRI podpisu oraz tablice Certs, OCSPs, CRLs)
	 * w przyrostowej aktualizacji otwartej przez stamper.
	 */
	public static void addDSSToPDF(PdfStamper stamper, String signatureName, PdfDSSObject dssObject) throws NoSuchAlgorithmException, IOException {
		PdfReader reader = stamper.getReader();
		PdfWriter writer = stamper.getWriter();
		PdfDictionary catalog = reader.getCatalog();
		PdfDictionary dss = catalog.getAsDict(DSS);
		if (dss == null) {
			dss = new PdfDictionary();
		}
		PdfDictionary vriAll = dss.getAsDict(VRI);
		if (vriAll == null) {
			vriAll = new PdfDictionary();
		}
		PdfDictionary vri = new PdfDictionary();
		// writeStreams also appends to the shared arrays in dss, so these calls must come before
		// dss itself is written below.
		vri.put(CERT, writeStreams(writer, dssObject.getCertList(), dss, CERTS));
		vri.put(OCSP, writeStreams(writer, dssObject.getOcspList(), dss, OCSPS));
		vri.put(CRL, writeStreams(writer, dssObject.getCrlList(), dss, CRLS));
		// Children are written before parents because each container stores the indirect reference
		// returned for the one below it. A second call for the same signature replaces its VRI
		// entry, but the earlier streams stay listed in the shared arrays.
		vriAll.put(getVRIKey(reader.getAcroFields(), signatureName), writer.addToBody(vri).getIndirectReference());
		dss.put(VRI, writer.addToBody(vriAll).getIndirectReference());
		catalog.put(DSS, writer.addToBody(dss).getIndirectReference());
		// nowa wersja katalogu w aktualizacji przyrostowej, pod tym samym numerem obiektu
		writer.addToBody(catalog, (PdfIndirectReference) reader.getTrailer().get(PdfName.ROOT));
	}

	private static PdfArray writeStreams(PdfWriter writer, List<byte[]> values, PdfDictionary dss, PdfName allName) throws IOException {
		PdfArray refs = new PdfArray();
		PdfArray all = dss.getAsArray(allName);
		if (all == null) {
			all = new PdfArray();
			dss.put(allName, all);
		}
		// An empty list still leaves an empty shared array in dss and returns an empty array for
		// the VRI entry.
		for (byte[] value : values) {
			PdfStream stream = new PdfStream(value);
			stream.flateCompress();
			PdfIndirectReference ref = writer.addToBody(stream).getIndirectReference();
			refs.add(ref);
			all.add(ref);
		}
		return refs;
	}

	private static void readStreams(PdfArray array, List<byte[]> values) throws IOException {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.size(); i++) {
			// Entries may be indirect references, which getPdfObject resolves; any entry that does
			// not resolve to a stream is skipped.
			PdfObject obj = PdfReader.getPdfObject(array.getPdfObject(i));
			if (obj instanceof PRStream) {
				values.add(PdfReader.getStreamBytes((PRStream) obj));
			}
		}
	}

	private static PdfName getVRIKey(AcroFields acroFields, String signatureName) throws NoSuchAlgorithmException {
		byte[] contents = acroFields.getSignatureDictionary(signatureName).getAsString(PdfName.CONTENTS).getOriginalBytes();
		// SHA-1 gives 20 bytes, so the key is 40 hex characters. For example, byte -1 masks to 255
		// and prints as FF, and byte 10 prints as 0A.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(contents);
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return new PdfName(sb.toString());
	}
}
