/*
 * Declares the PDF signing and verification operations that callers reach through one object.
 * Documents are passed as an InputStream, signed output goes to an OutputStream, and the
 * certificate and private key are given on each call rather than stored. Sign and verify settings
 * travel as SignProperties and VerifyProperties objects, each with its own setter and getter.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.PdfReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;

/**
 * Podpisy PDF (PAdES): podpisywanie i weryfikacja dokumentów PDF. Implementację tworzy {@link UniPDFFactory}.
 */
public interface UniPDF {

	/**
	 * Unlike signQualified and the addSign variants, this method also declares
	 * IllegalArgumentException. Other failures surface as IOException or UniPDFException.
	 */
	void sign(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException, IllegalArgumentException;

	void signQualified(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException;

	void addSign(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException;

	void addSignQualified(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException;

	void validate(InputStream document) throws IOException, UniPDFException;

	/**
	 * Each overload taking a String id has a counterpart without it that otherwise declares the
	 * same exceptions.
	 */
	void validate(InputStream document, String id) throws IOException, UniPDFException;

	void verify(InputStream document) throws IOException, UniPDFException;

	void verify(InputStream document, String id) throws IOException, UniPDFException;

	void verifyQualified(InputStream document) throws IOException, UniPDFException;

	void verifyQualified(InputStream document, String id) throws IOException, UniPDFException;

	/**
	 * The overloads that write validation data to an OutputStream do not declare IOException. An
	 * implementation must therefore report stream failures through UniPDFException or an unchecked
	 * exception.
	 */
	void verify(InputStream document, String id, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException;

	void verify(InputStream document, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException;

	void verifyQualified(InputStream document, String id, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException;

	void verifyQualified(InputStream document, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException;

	void setSignProperties(SignProperties props);

	SignProperties getSignProperties();

	void setVerifyProperties(VerifyProperties props);

	VerifyProperties getVerifyProperties();

	/**
	 * Takes an iText PdfReader the caller has already opened, not a stream, and it declares no
	 * checked exceptions.
	 */
	List<String> getSignatureOnlyNames(PdfReader reader);

	List<SignatureInfo> getSignatures(InputStream document) throws IOException, UniPDFException, IllegalArgumentException;

	String getHashAlg() throws IllegalArgumentException;

	String getSignatureProductionPlace();

	String getSignersDeclaration();

	byte[] getSignaturePolicy();

	/**
	 * This is the only setter that declares UniPDFException, so a policy value can be rejected at
	 * the moment it is set.
	 */
	void setSignaturePolicy(byte[] signaturePolicy) throws UniPDFException;

	void addDocumentTimeStamp(InputStream document, OutputStream out)
			throws IllegalArgumentException, IOException, UniPDFException;

	byte[] getUserPassword();

	byte[] getOwnerPassword();
}
