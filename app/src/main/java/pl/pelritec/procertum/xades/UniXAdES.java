/*
 * Declares the operations of a XAdES signature service as families of overloads. They create
 * signatures over references, XML or binary input, and add further signatures and
 * counter-signatures to an existing signature document. Other families validate, verify with
 * output in a chosen ValidationDataFormat, and read signatures, embedded objects, signed content
 * and OCSP values. Every signing, adding, counter-signing and verifying overload has a Qualified
 * twin with the same parameter list, but the validate family has none. Apart from the readers and
 * getters, results are written to a caller-supplied OutputStream rather than returned.
 */
package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import javax.xml.crypto.dsig.XMLObject;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Podpisy XAdES: tworzenie, weryfikacja, rozszerzanie i odczyt podpisów. Implementację tworzy {@link UniXAdESFactory}.
 */
public interface UniXAdES {

	/**
	 * Takes the certificate, private key and Reference values and writes its output to
	 * destination. Because references is varargs, a call that lists none still compiles and passes
	 * an empty array.
	 */
	void sign(X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			Reference... references) throws IOException, PKIException;

	/**
	 * Has the same parameter list as sign, so only the method name selects the qualified variant.
	 * Argument types cannot tell the two apart.
	 */
	void signQualified(X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			Reference... references) throws IOException, PKIException;

	/**
	 * Reads an existing signature from the signature stream and writes the result to destination.
	 * baseDir is a plain String, and dataSources may be empty. It declares UniTSTException and
	 * UniXAdESException, which sign does not, so callers switching between them must handle more
	 * exceptions.
	 */
	void addSign(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignQualified(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * Validate overloads combine an optional signatureId, an optional baseDir, and either data
	 * sources or a signedData stream. A call that passes no data sources binds to the matching
	 * fixed-arity overload further down, because Java prefers it over this varargs form.
	 */
	void validate(InputStream signature,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * The leading String here is signatureId, while other overloads take baseDir as a String after
	 * the stream. Only argument position decides which meaning a String gets.
	 */
	void validate(String signatureId,
			InputStream signature,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * The path follows the stream here. A two-argument call with no data sources resolves to the
	 * fixed-arity validate(InputStream, String) instead.
	 */
	void validate(InputStream signature,
			String baseDir,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(String signatureId,
			InputStream signature,
			String baseDir,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Unlike validate, verify takes a ValidationDataFormat and a destination stream to write into.
	 * validate returns nothing and has no output stream.
	 */
	void verify(InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verify(String signatureId,
			InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verify(InputStream signature,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Takes the same arguments as verify. A call without data sources binds to the fixed-arity
	 * verifyQualified overloads further down.
	 */
	void verifyQualified(InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(String signatureId,
			InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(InputStream signature,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * signXML overloads choose the source by type: a stream, a URI, both together, or a trailing
	 * URI list. A literal null as the first argument is ambiguous between the InputStream and URI
	 * forms and needs a cast.
	 */
	void signXML(InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, PKIException;

	void signXML(URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, PKIException;

	/**
	 * Adds elementToSign as a String right after the source. A null source needs the same cast as
	 * in the forms without an element.
	 */
	void signXML(InputStream dataToSign,
			String elementToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, PKIException;

	void signXML(URI fileToSign,
			String elementToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, PKIException;

	/**
	 * Takes both a stream and a URI. Unlike the single-source signXML forms, it declares
	 * UniXAdESException, so callers must handle it.
	 */
	void signXML(InputStream dataToSign,
			URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, UniXAdESException, PKIException;

	void signXML(InputStream dataToSign,
			URI fileToSign,
			String elementToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, UniXAdESException, PKIException;

	/**
	 * filesToSign comes last because a varargs parameter must. A call listing no files still
	 * compiles and passes an empty array.
	 */
	void signXML(X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination,
			URI... filesToSign) throws IOException, PKIException;

	/**
	 * signBinary offers signXML's source choices without the elementToSign forms. A null first
	 * argument is again ambiguous between InputStream and URI.
	 */
	void signBinary(InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, PKIException;

	void signBinary(URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, PKIException;

	/**
	 * Declares only IOException and PKIException, whereas the signXML form with the same two
	 * inputs also declares UniXAdESException.
	 */
	void signBinary(InputStream dataToSign,
			URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination) throws IOException, PKIException;

	void signBinary(X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination,
			URI... filesToSign) throws IOException, PKIException;

	/**
	 * Five of the seven qualified XML overloads declare UniCertificateStoreManagerException.
	 * Callers covering several forms therefore need to catch it alongside IOException and
	 * PKIException.
	 */
	void signXMLQualified(InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(InputStream dataToSign,
			String elementToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(URI fileToSign,
			String elementToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	/**
	 * Callers of this two-input form must handle UniXAdESException.
	 * UniCertificateStoreManagerException is not declared here.
	 */
	void signXMLQualified(InputStream dataToSign,
			URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniXAdESException, PKIException;

	void signXMLQualified(InputStream dataToSign,
			URI fileToSign,
			String elementToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	/**
	 * Declares only IOException and PKIException, like its non-qualified twin.
	 */
	void signXMLQualified(X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination,
			URI... filesToSign
			) throws IOException, PKIException;

	/**
	 * The three stream or URI forms of signBinaryQualified declare
	 * UniCertificateStoreManagerException. The trailing varargs URI form does not.
	 */
	void signBinaryQualified(InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signBinaryQualified(URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signBinaryQualified(InputStream dataToSign,
			URI fileToSign,
			X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination
			) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signBinaryQualified(X509Certificate certificate,
			PrivateKey key,
			SignatureType signatureType,
			OutputStream destination,
			URI... filesToSign
			) throws IOException, PKIException;

	/**
	 * Takes no signatureId. The overload that follows lets the caller name which signature in the
	 * input is targeted.
	 */
	void counterSign(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * Puts the signature stream before signatureId, the reverse of validate and verify, where the
	 * id comes first. Swapping the two does not compile because their types differ.
	 */
	void counterSign(InputStream signature,
			String signatureId,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void counterSignQualified(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, UniCertificateStoreManagerException, PKIException;

	void counterSignQualified(InputStream signature, String signatureId,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniCertificateStoreManagerException, UniXAdESException, PKIException;

	/**
	 * addSignXML comes in five shapes: signature only, with baseDir, with a dataToSign stream, and
	 * with data sources with or without baseDir. A four-argument call binds to this fixed-arity
	 * form rather than the varargs one.
	 */
	void addSignXML(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * A literal null in second position is ambiguous between this String baseDir form and the
	 * InputStream dataToSign form, so it needs a cast.
	 */
	void addSignXML(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignXML(InputStream signature,
			InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * Reached only when at least one data source is listed or an array is passed explicitly.
	 * Otherwise the fixed-arity form above wins.
	 */
	void addSignXML(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignXML(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * Repeats addSignXML's five shapes and the same four declared exceptions. The
	 * null-in-second-position ambiguity applies here as well.
	 */
	void addSignBinary(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignBinary(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignBinary(InputStream signature,
			InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignBinary(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignBinary(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * The qualified add forms without data sources declare UniCertificateStoreManagerException but
	 * not UniTSTException. The two data-source forms below declare UniTSTException instead.
	 */
	void addSignXMLQualified(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination
			) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException;

	void addSignXMLQualified(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination
			) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException;

	void addSignXMLQualified(InputStream signature,
			InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination
			) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException;

	void addSignXMLQualified(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignXMLQualified(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * Splits its declared exceptions in the same way as addSignXMLQualified. Forms without data
	 * sources add UniCertificateStoreManagerException, and those with data sources add
	 * UniTSTException.
	 */
	void addSignBinaryQualified(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination
			) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException;

	void addSignBinaryQualified(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination
			) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException;

	void addSignBinaryQualified(InputStream signature,
			InputStream dataToSign,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination
			) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException;

	void addSignBinaryQualified(InputStream signature,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignBinaryQualified(InputStream signature,
			String baseDir,
			X509Certificate certificate,
			PrivateKey key,
			OutputStream destination,
			ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;

	/**
	 * The fixed-arity validate forms start here. These are what validate calls without data
	 * sources resolve to.
	 */
	void validate(InputStream signature
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(InputStream signature,
			String baseDir
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Takes the signed content as a second stream. validate(signature, null) is ambiguous between
	 * this form and the baseDir form and will not compile without a cast.
	 */
	void validate(InputStream signature,
			InputStream signedData
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(InputStream signature,
			InputStream signedData,
			String baseDir
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Puts the id first and the signature stream second. A two-argument call with a String and a
	 * stream always resolves here.
	 */
	void validate(String signatureId,
			InputStream signature
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(String signatureId,
			InputStream signature,
			String baseDir
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Passing null as the third argument is ambiguous against the baseDir form, which also has
	 * three parameters.
	 */
	void validate(String signatureId,
			InputStream signature,
			InputStream signedData
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(String signatureId,
			InputStream signature,
			InputStream signedData,
			String baseDir
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * The fixed-arity verify forms start here. A call with only signature, format and destination
	 * resolves to this one.
	 */
	void verify(InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verify(String signatureId,
			InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verify(InputStream signature,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verify(String signatureId,
			InputStream signature,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * signedData sits where baseDir sits in the neighbouring form, so a literal null in that
	 * position needs a cast.
	 */
	void verify(InputStream signature,
			InputStream signedData,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verify(String signatureId,
			InputStream signature,
			InputStream signedData,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Takes both signedData and baseDir, in that order, before the format and destination.
	 */
	void verify(InputStream signature,
			InputStream signedData,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * These fixed-arity verifyQualified forms mirror the seven verify forms above one for one.
	 */
	void verifyQualified(InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(String signatureId,
			InputStream signature,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(InputStream signature,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(String signatureId,
			InputStream signature,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(InputStream signature,
			InputStream signedData,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(String signatureId,
			InputStream signature,
			InputStream signedData,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(InputStream signature,
			InputStream signedData,
			String baseDir,
			ValidationDataFormat validationDataFormat,
			OutputStream destination
			) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Returns the signature policy as bytes, the same form that setSignaturePolicy(byte[])
	 * accepts.
	 */
	byte[] getSignaturePolicy();

	/**
	 * Both setSignaturePolicy overloads declare UniXAdESException. Calling
	 * setSignaturePolicy(null) does not compile, because byte[] and InputStream both accept null
	 * and neither is more specific.
	 */
	void setSignaturePolicy(byte[] signaturePolicy) throws UniXAdESException;

	void setSignaturePolicy(InputStream signaturePolicy) throws UniXAdESException;

	/**
	 * Returns a List of SignatureInfo read from the signature stream.
	 */
	List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException;

	/**
	 * Looks up an object by its String id and returns the standard javax.xml.crypto.dsig XMLObject
	 * type.
	 */
	XMLObject getXMLObjectById(InputStream signature, String objectId) throws IOException, PKIException;

	/**
	 * Writes content from the signature stream to destination. The four-argument form also takes
	 * signatureId and referenceId.
	 */
	void getContent(InputStream signature, OutputStream destination) throws IOException, PKIException;

	/**
	 * signatureId and referenceId are both Strings, so passing them in the wrong order still
	 * compiles.
	 */
	void getContent(InputStream signature, String signatureId, String referenceId, OutputStream destination)
			throws IOException, PKIException;

	/**
	 * Both arguments are InputStreams, so swapping signature and document compiles and only the
	 * parameter names mark their order.
	 */
	void checkDataAndSignature(InputStream signature, InputStream document) throws IOException, PKIException;

	/**
	 * Returns OCSP values as a list of byte arrays rather than typed objects.
	 */
	List<byte[]> getOCSPValues(InputStream signature) throws IOException, PKIException;

	/**
	 * A setter and getter pair for SignProperties. Unlike setSignaturePolicy, the setter declares
	 * no checked exception.
	 */
	void setSignProperties(SignProperties signProperties);

	SignProperties getSignProperties();

	/**
	 * A setter and getter pair for VerifyProperties, which also declares no checked exception.
	 */
	void setVerifyProperties(VerifyProperties props);

	VerifyProperties getVerifyProperties();
}
