/*
 * Declares stream-based encryption and decryption operations. encryptBinary and encryptXML read
 * from an InputStream and write to an OutputStream for a list of identifiers. decryptXML,
 * decryptBinary and getDecryptedData also take a Key. getEncryptedDataElementIds and
 * getEncryptedDataElements only read an input stream and return lists of String ids or
 * EncryptedDataInfo entries. Every method declares IOException and PKIException. The decrypt
 * methods and the id-taking getDecryptedData also declare UniXMLEncException.
 */
package pl.pelritec.procertum.xmlenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.Key;
import java.util.List;
import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Szyfrowanie i deszyfrowanie XML (XML Encryption). Implementację tworzy {@link UniXMLEncFactory}.
 */
public interface UniXMLEnc {

	/**
	 * identifiers is typed List<? extends Object>, so the signature accepts a list of any element
	 * type; each implementation decides which element types it handles.
	 */
	void encryptBinary(InputStream dataToEncrypt,
			List<? extends Object> identifiers,
			OutputStream destination)
			throws IOException, PKIException;

	void encryptBinary(InputStream dataToEncrypt,
			List<? extends Object> identifiers,
			OutputStream cipherDestination,
			OutputStream destination)
			throws IOException, PKIException;

	void encryptBinary(InputStream dataToEncrypt,
			List<? extends Object> identifiers,
			URI cipherFileURI,
			OutputStream destination)
			throws IOException, PKIException;

	void encryptBinary(InputStream dataToEncrypt,
			List<? extends Object> identifiers,
			URI cipherFileURI,
			OutputStream cipherDestination,
			OutputStream destination)
			throws IOException, PKIException;

	void encryptXML(InputStream dataToEncrypt,
			List<? extends Object> identifiers,
			OutputStream destination)
			throws IOException, PKIException;

	void encryptXML(InputStream dataToEncrypt,
			String elementsToEncrypt,
			List<? extends Object> identifiers,
			OutputStream destination)
			throws IOException, PKIException;

	void decryptXML(InputStream encryptedData,
			Key key,
			OutputStream destination)
			throws IOException, UniXMLEncException, PKIException;

	void decryptXML(InputStream encryptedData,
			String id,
			Key key,
			OutputStream destination)
			throws IOException, UniXMLEncException, PKIException;

	void decryptBinary(InputStream encryptedData,
			Key key,
			OutputStream destination)
			throws IOException, UniXMLEncException, PKIException;

	void decryptBinary(InputStream encryptedData,
			String baseDir,
			Key key,
			OutputStream destination)
			throws IOException, UniXMLEncException, PKIException;

	void decryptBinary(InputStream encryptedData,
			InputStream cipherData,
			Key key,
			OutputStream destination)
			throws IOException, UniXMLEncException, PKIException;

	/**
	 * Returns a List of streams, while the overload that takes an id returns a single stream and
	 * may also throw UniXMLEncException.
	 */
	List<InputStream> getDecryptedData(InputStream encryptedData,
			Key key)
			throws IOException, PKIException;

	InputStream getDecryptedData(InputStream encryptedData,
			String id,
			Key key)
			throws IOException, UniXMLEncException, PKIException;

	List<String> getEncryptedDataElementIds(InputStream encryptedData)
			throws IOException, PKIException;

	List<EncryptedDataInfo> getEncryptedDataElements(InputStream encryptedData)
			throws IOException, PKIException;
}
