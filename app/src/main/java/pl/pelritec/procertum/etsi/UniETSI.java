/*
 * Contract for CAdES signatures: creating a first signature, an additional signature or a
 * countersignature, each in a plain and a qualified variant, reading the content, type and signer
 * list of a signature, and validating or verifying it. The verify methods write validation data in
 * a chosen ValidationDataFormat to an output stream. The signature policy, sign properties and
 * verify properties are kept on the implementation through setters and getters.
 */
package pl.pelritec.procertum.etsi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Podpisy CAdES (ETSI): tworzenie, weryfikacja, rozszerzanie i odczyt podpisów. Implementację tworzy {@link UniETSIFactory}.
 */
public interface UniETSI {

	void addSign(InputStream is, InputStream externalData, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException,
			PKIException;

	void addSignQualified(InputStream is, InputStream externalData, X509Certificate cert, PrivateKey privateKey, OutputStream os)
			throws IOException, PKIException;

	/**
	 * id names the signer to countersign; it is a String here, while SignatureBuilder.counterSign
	 * takes an int.
	 */
	void counterSign(InputStream is, String id, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, PKIException;

	void counterSignQualified(InputStream is, String id, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, PKIException;

	void getContent(InputStream signature, OutputStream os) throws UniETSIException, IOException;

	/**
	 * The policy is exchanged as encoded bytes. The setters accept it as a byte array or read it
	 * from a stream, and the stream form can also fail with IOException.
	 */
	byte[] getSignaturePolicy();

	SignatureType getSignatureType(InputStream signature) throws UniETSIException, IOException;

	void setSignaturePolicy(byte[] signaturePolicy) throws UniETSIException;

	void setSignaturePolicy(InputStream signaturePolicy) throws UniETSIException, IOException;

	void sign(InputStream is, X509Certificate cert, PrivateKey privateKey, SignatureType signatureType, OutputStream os) throws IOException,
			UniETSIException, PKIException;

	void signQualified(InputStream data, X509Certificate cert, PrivateKey privateKey, SignatureType signatureType, OutputStream os)
			throws IOException, UniETSIException, PKIException;

	/**
	 * The validate variants declare only IOException and UniETSIException and take no format. The
	 * verify variants declare PKIException and take a ValidationDataFormat and an output stream
	 * os.
	 */
	void validate(InputStream signature, InputStream explicitData) throws IOException, UniETSIException;

	/**
	 * Overloads with a String id address one signer inside the signature; the others take no id.
	 */
	void validate(InputStream signature, String id, InputStream explicitData) throws IOException, UniETSIException;

	void validate(InputStream signature, InputStream explicitData, OutputStream content) throws IOException, UniETSIException;

	void verify(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws IOException,
			PKIException;

	void verify(InputStream signature, String id, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws IOException,
			PKIException;

	/**
	 * Some overloads accept an extra OutputStream for the content next to os.
	 */
	void verify(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os, OutputStream content)
			throws IOException, PKIException;

	void verifyQualified(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws PKIException,IOException;

	void verifyQualified(InputStream signature, String id, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os) throws PKIException,IOException;

	void verifyQualified(InputStream signature, String id, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os, OutputStream content)
			throws PKIException,IOException;

	void verifyQualified(InputStream signature, InputStream explicitData, ValidationDataFormat validationDataFormat, OutputStream os, OutputStream content)
			throws PKIException,IOException;

	/**
	 * Signer details are returned as a list of SignatureInfo, the same type that IconNode can
	 * carry.
	 */
	List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException;

	void setSignProperties(SignProperties props);

	SignProperties getSignProperties();

	VerifyProperties getVerifyProperties();

	void setVerifyProperties(VerifyProperties props);

	void checkDataAndSignature(InputStream signature, InputStream document) throws IOException, PKIException;
}
