/*
 * Reads signature data from PDF files through iText's PdfReader and AcroFields. It lists signature
 * field names, returns a named signature's location, reason or raw /Contents bytes, and finds the
 * first document timestamp that follows a given signature in revision order, parsing it as a
 * TimeStampToken. The name-lookup methods share one pattern: an empty signature list or an
 * unmatched name gives an IllegalArgumentException, and any other failure is wrapped in
 * UniPDFException.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import iaik.asn1.CodingException;
import iaik.cms.CMSParsingException;
import iaik.tsp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

public class PDFUtil {

	/**
	 * A PDF that iText rejects as invalid becomes an IllegalArgumentException, while other
	 * IOExceptions pass through to the caller unchanged.
	 */
	public static List<String> getSignatureNames(InputStream pdf) throws IOException {
		try {
			PdfReader reader = new PdfReader(pdf);
			AcroFields acroFields = reader.getAcroFields();

			return acroFields.getSignatureNames();
		} catch (InvalidPdfException ex) {
			throw new IllegalArgumentException("Unsupported PDF file", ex);
		}
	}

	/**
	 * Names are matched exactly and case-sensitively. If the dictionary has no /Location entry,
	 * getAsString returns null and the call ends with a UniPDFException rather than returning
	 * null.
	 */
	public static String getLocation(InputStream pdf, String signatureName) throws IOException, UniPDFException {
		PdfReader reader;
		try {
			reader = new PdfReader(pdf);
			AcroFields acroFields = reader.getAcroFields();
			ArrayList<String> signatureNames = acroFields.getSignatureNames();
			if (signatureNames.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}

			for (String name : signatureNames) {
				if (!name.equals(signatureName)) {
					continue;
				}
				PdfDictionary dic = acroFields.getSignatureDictionary(name);
				return dic.getAsString(PdfName.LOCATION).toString();
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UniPDFException(ex);
		}
		// This point is reached only when the document has signatures but none of them has the
		// requested name.
		throw new IllegalArgumentException("No signatures with id '" + signatureName + "' found in document");
	}

	/**
	 * Uses the same lookup and error handling as getLocation, but reads the /Reason entry.
	 */
	public static String getReason(InputStream pdf, String signatureName) throws IOException, UniPDFException {
		PdfReader reader;
		try {
			reader = new PdfReader(pdf);
			AcroFields acroFields = reader.getAcroFields();
			ArrayList<String> signatureNames = acroFields.getSignatureNames();
			if (signatureNames.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}

			for (String name : signatureNames) {
				if (!name.equals(signatureName)) {
					continue;
				}
				PdfDictionary dic = acroFields.getSignatureDictionary(name);
				return dic.getAsString(PdfName.REASON).toString();
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UniPDFException(ex);
		}
		throw new IllegalArgumentException("No signatures with id '" + signatureName + "' found in document");
	}

	/**
	 * Wraps the stream in a PdfReader and delegates, turning an invalid PDF into an
	 * IllegalArgumentException.
	 */
	public static byte[] getSignature(InputStream pdf, String signatureId) throws IllegalArgumentException,
			IOException, UniPDFException {
		try {
			PdfReader reader = new PdfReader(pdf);
			return getSignature(reader, signatureId);
		} catch (InvalidPdfException ex) {
			throw new IllegalArgumentException("Unsupported PDF file", ex);
		}
	}

	public static byte[] getSignature(PdfReader reader, String signatureId) throws IllegalArgumentException,
			IOException, UniPDFException {

		try {
			AcroFields acroFields = reader.getAcroFields();
			ArrayList<String> signatureNames = acroFields.getSignatureNames();
			if (signatureNames.isEmpty()) {
				throw new IllegalArgumentException("No signatures found in document");
			}

			for (String name : signatureNames) {
				if (!name.equals(signatureId)) {
					continue;
				}
				PdfDictionary dic = acroFields.getSignatureDictionary(name);

				// The signature bytes come out of the /Contents string as stored, with no decoding
				// or parsing here.
				byte[] pkcs7EncodedStructure = dic.getAsString(PdfName.CONTENTS).getOriginalBytes();

				return pkcs7EncodedStructure;
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UniPDFException(ex);
		}
		throw new IllegalArgumentException("No signatures with id '" + signatureId + "' found in document");
	}
	
	/**
	 * Returns null when no document timestamp follows signatureName. Otherwise the timestamp's
	 * /Contents bytes are parsed, and parsing errors surface as CMSParsingException or
	 * CodingException.
	 */
	public static TimeStampToken getFirstDocumentTimestampToken(PdfReader reader, String signatureName) throws CMSParsingException, CodingException {
		String documentTimeStampName = getFirstDocumentTimeStampName(reader, signatureName);

		if (documentTimeStampName != null) {
			AcroFields acroFields = reader.getAcroFields();
			PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(documentTimeStampName);
			PdfString contents = signatureDictionary.getAsString(PdfName.CONTENTS);

			TimeStampToken token = new TimeStampToken(contents.getOriginalBytes());

			return token;
		}
		return null;
	}
	
	/**
	 * Looks only at signatures of later revisions than signatureName (iText lists the names in no
	 * set order, so they are put in revision order first). Returns null if that name is unknown,
	 * is the last one, or no later entry has /Type DocTimeStamp.
	 */
	public static String getFirstDocumentTimeStampName(PdfReader reader, String signatureName) {
		String result = null;
		final AcroFields acroFields = reader.getAcroFields();
		ArrayList<String> signatureNames = acroFields.getSignatureNames();
		// Subtracting revisions puts the lower revision first. For example, revisions 1 and 3 give
		// -2, so the revision-1 name sorts before the revision-3 name.
		Collections.sort(signatureNames, new Comparator<String>() {
			public int compare(String a, String b) {
				return acroFields.getRevision(a) - acroFields.getRevision(b);
			}
		});
		// indexOf gives -1 when signatureName is not among the document's signatures.
		int signatureIndex = signatureNames.indexOf(signatureName);

		// With three sorted names and signatureName at index 2, it is the last one, so nothing is
		// searched and null is returned.
		if (signatureIndex != -1 && signatureIndex != signatureNames.size() - 1) { // go to next signature

			ListIterator<String> iterator = signatureNames.listIterator(signatureIndex + 1);

			while (iterator.hasNext()) { // go to next signature and find first documentTimeStamp

				String name = iterator.next();
				PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(name);
				PdfName type = (PdfName) signatureDictionary.get(PdfName.TYPE);

				// The constant is the receiver, so a dictionary without /Type (where type is null)
				// simply fails the test instead of throwing.
				if (PdfNames.DOCUMENT_TIMESTAMP.equals(type)) {
					result = name;
					break;
				}
			}
		}
		return result;
	}
}
