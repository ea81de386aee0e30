/*
 * Implements the encryption and decryption entry points by checking every argument for null,
 * validating the receiver list on the encrypt paths, and then handing the streams to a fresh b
 * instance created for each call. When encrypted binary content is written separately from its XML
 * description, createDataSource chooses the destination object from a URI, an output stream or
 * both. Each encrypt method builds the worker, makes one a call with the input, receivers and
 * optional data source, and then makes a second a call with the XML output stream, always in that
 * order. The static logger is the only state shared between calls.
 */
package pl.pelritec.procertum.xmlenc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.enc.EncryptedData;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.OutputStreamReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSourceSecurity;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.internet.URIUtils;

/**
 * Implementacja operacji szyfrowania i deszyfrowania
 */
class DefaultUniXMLEnc implements UniXMLEnc{

	/**
	 * Shared by all instances; it only writes debug messages that trace which data-source branch
	 * createDataSource takes.
	 */
	private final static Logger LOG = LogManager.getLogger(DefaultUniXMLEnc.class);

	/**
	 * Package-private, so code outside this package cannot construct the class directly.
	 */
	DefaultUniXMLEnc(){
	}

	/**
	 * Picks a ReferenceDataSource from the two arguments, with the stream taking priority over the
	 * URI. With no stream, a scheme-less URI such as "out/cipher.bin" becomes a file source, a
	 * scheme accepted by URLReferenceDataSource becomes a URL source, a "file" scheme it rejects
	 * becomes a file source, and anything else, including a null URI, gives null. With a stream,
	 * the URI only supplies the reference name.
	 */
	private ReferenceDataSource createDataSource(URI fileURI, OutputStream cipherDestination) throws IOException {
		if(null!=fileURI) LOG.debug("Rozpoczęcie tworzenia źródła danych dla URI: "+fileURI.toString()+" escaped: "+fileURI.toASCIIString());
		else LOG.debug("Rozpoczęcie tworzenia źródła danych bez podanej lokalizacji");

		if(null == cipherDestination){
			LOG.debug("Nie podano strumienia na dane. Tworzymy źródło danych z lokalizacji");
			if(null!=fileURI){
				// A URI without a scheme is treated as a local path, so it is checked with the
				// path-string test rather than the URI test used for the "file" scheme further
				// down.
				if(null==fileURI.getScheme()){
					LOG.debug("URI lokalizuje plik w lokalnym systemie plików.");
					if (ReferenceDataSourceSecurity.isUnsafeLocalFilePath(fileURI.toString())) {
						throw new IllegalArgumentException("UNC paths are not allowed for reference data sources");
					}
					return new FileReferenceDataSource(new File(URIUtils.getFullPath(fileURI)), URIUtils.getRawFileName(fileURI));
				}else{
					// The URL source is tried before the "file" check, so a "file" URI goes to
					// FileReferenceDataSource only when supportsProtocol rejects it.
					if(URLReferenceDataSource.supportsProtocol(fileURI)){
						LOG.debug("Źródło danych lokalizuje plik zdalny");
						return new URLReferenceDataSource(new URL(fileURI.toASCIIString()), fileURI.toASCIIString());
					}
					LOG.debug("Protokół podanego URI ("+fileURI.getScheme()+") jest nie obsługiwany przez URLReferenceDataSource.");
					if(fileURI.getScheme().equals("file")){
						LOG.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
						if (ReferenceDataSourceSecurity.isUnsafeLocalFileUri(fileURI)) {
							throw new IllegalArgumentException("UNC paths are not allowed for reference data sources");
						}
						return new FileReferenceDataSource(new File(URIUtils.getFullPath(fileURI)), URIUtils.getRawFileName(fileURI));
					}
					LOG.debug("Protokuł URI nie jest obsługiwany");
					return null;
				}
			}else{
				LOG.debug("Nie określona lokalizacja");
				return null;
			}
		}else{
			LOG.debug("Tworzymy źródło danych ze strumienia");
			// With no URI, the fixed name "DetachedReference" is used as the reference, so every
			// stream-only call gets the same name.
			if(null == fileURI){
				LOG.debug("Nie podana lokalizacja pliku");
				return new OutputStreamReferenceDataSource(cipherDestination, "DetachedReference");
			}else{
				LOG.debug("Podana lokalizacja pliku");
				String fileNameInReference = null;
				if(URLReferenceDataSource.supportsProtocol(fileURI)){
					LOG.debug("Pole ReferenceURI źródła danych zawiera kompletne URI");
					fileNameInReference = fileURI.toASCIIString();
				}else{
					LOG.debug("Pole ReferenceURI źródła danych zawiera nazwę pliku");
					fileNameInReference = URIUtils.getRawFileName(fileURI);
				}
				return new OutputStreamReferenceDataSource(cipherDestination, fileNameInReference);
			}
		}
	}

	/**
	 * Enforces the receiver rules: the list must not be empty, certificates and public keys may be
	 * mixed freely, a private key is never accepted, and a symmetric key must be the only entry.
	 * Because the size check runs as soon as a symmetric key is met, both [certificate, secretKey]
	 * and [secretKey, certificate] are rejected.
	 */
	private void validateReceivers(List<? extends Object> receiverIdentifiers) throws UniXMLEncException, PKIException {
		int symetricKeysCount = 0;
		if(0 == receiverIdentifiers.size()){
			throw new IllegalArgumentException("Encrypted data receiver identifier list is empty.");
		}
		for(Object recv : receiverIdentifiers){
			// The order of the instanceof checks matters: PublicKey and PrivateKey are tested
			// before the plain Key branch, so only keys of neither kind are counted as symmetric.
			if(recv instanceof X509Certificate){
				if(symetricKeysCount > 0){
					throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
				}
				try {
					// A certificate counts as a receiver only if its key usage permits key
					// encipherment; the exception names the subject and serial number so the
					// caller can tell which entry failed.
					if (!CertificateUsage.isForKeyEncipherment((X509Certificate) recv)) {
						throw new UniXMLEncException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT, CertificateInfoUtil.getSubjectAndSerialNumberString((X509Certificate) recv));
					}
				} catch (CertificateException e) {
					// A CertificateException thrown while reading the key usage is wrapped with
					// EXTERNAL_EXCEPTION instead of being passed on unchanged.
					throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION , e.getMessage());
				}
			}else if(recv instanceof PublicKey){
				if(symetricKeysCount > 0){
					throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
				}
			}else if(recv instanceof PrivateKey){
				throw new IllegalArgumentException("Illegal type of encrypted data receiver identifier:"+recv.getClass().getName());
			}else if(recv instanceof Key){
				if(symetricKeysCount > 0){
					throw new IllegalArgumentException("Can not specify more than one symmetric key.");
				}
				// This check makes a symmetric key valid only in a one-element list, whatever
				// other entries the list holds.
				if(receiverIdentifiers.size()>1){
					throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
				}
				symetricKeysCount++;
			}else{
				throw new IllegalArgumentException("Illegal type of encrypted data receiver identifier:"+recv.getClass().getName());
			}
		}
	}

	public void encryptBinary(InputStream dataToEncrypt,
			List<? extends Object> receiversCertificatesOrKeys,
			OutputStream xmlEncryptedDataDestination) throws IOException,
			PKIException {
		
		if(null == dataToEncrypt){
			throw new IllegalArgumentException("Parameter dataToEncrypt is null");
		}
		if(null == receiversCertificatesOrKeys){
			throw new IllegalArgumentException("Parameter identifiers is null");
		}
		if(null == xmlEncryptedDataDestination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
		
		// Validation runs before any worker is created, so a bad receiver list fails before the
		// input stream is passed on.
		validateReceivers(receiversCertificatesOrKeys);
		
		// The worker is created with no arguments and gets a null data source, so this overload
		// takes no detached destination.
		b worker = new b();
		worker.a(dataToEncrypt, receiversCertificatesOrKeys, null);
		worker.a(xmlEncryptedDataDestination);
	}

	public void encryptBinary(InputStream dataToEncrypt,
			List<? extends Object> receiversCertificatesOrKeys,
			OutputStream cipherDataDestination,
			OutputStream xmlEncryptedDataDestination) throws IOException,
			PKIException {
		
		if(null == dataToEncrypt){
			throw new IllegalArgumentException("Parameter dataToEncrypt is null");
		}
		if(null == receiversCertificatesOrKeys){
			throw new IllegalArgumentException("Parameter identifiers is null");
		}
		if(null == cipherDataDestination){
			throw new IllegalArgumentException("Parameter cipherDestination is null");
		}
		if(null == xmlEncryptedDataDestination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
		
		validateReceivers(receiversCertificatesOrKeys);

		b worker = new b();
		// With a null URI, createDataSource always returns an OutputStreamReferenceDataSource
		// named "DetachedReference" around the given stream.
		worker.a(dataToEncrypt, receiversCertificatesOrKeys, createDataSource(null, cipherDataDestination));
		worker.a(xmlEncryptedDataDestination);
	}

	public void encryptBinary(
			InputStream dataToEncrypt,
			List<? extends Object> receiversCertificatesOrKeys,
			URI cipherDataURI,
			OutputStream xmlEncryptedDataDestination) throws IOException,
			PKIException {
		
		if(null == dataToEncrypt){
			throw new IllegalArgumentException("Parameter dataToEncrypt is null");
		}
		if(null == receiversCertificatesOrKeys){
			throw new IllegalArgumentException("Parameter identifiers is null");
		}
		if(null == cipherDataURI){
			throw new IllegalArgumentException("Parameter cipherFileURI is null");
		}
		if(null == xmlEncryptedDataDestination){
			throw new IllegalArgumentException("Parameter destination is null");
		}

		validateReceivers(receiversCertificatesOrKeys);

		b worker = new b();
		// A null stream makes createDataSource resolve the destination from the URI alone, so the
		// URI's scheme decides between a file source and a URL source.
		worker.a(dataToEncrypt, receiversCertificatesOrKeys, createDataSource(cipherDataURI, null));
		worker.a(xmlEncryptedDataDestination);
	}

	public void encryptBinary(InputStream dataToEncrypt,
			List<? extends Object> identifiers, URI cipherDataURI,
			OutputStream cipherDataDestination,
			OutputStream xmlEncryptedDataDestination) throws IOException,
			PKIException {
		
		if(null == dataToEncrypt){
			throw new IllegalArgumentException("Parameter dataToEncrypt is null");
		}
		if(null == identifiers){
			throw new IllegalArgumentException("Parameter identifiers is null");
		}
		if(null == cipherDataURI){
			throw new IllegalArgumentException("Parameter cipherFileURI is null");
		}
		if(null == cipherDataDestination){
			throw new IllegalArgumentException("Parameter cipherDestination is null");
		}
		if(null == xmlEncryptedDataDestination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
		
		validateReceivers(identifiers);
		
		b worker = new b();
		// With both arguments present, the stream is the destination and the URI only supplies the
		// reference name.
		worker.a(dataToEncrypt, identifiers, createDataSource(cipherDataURI, cipherDataDestination));
		worker.a(xmlEncryptedDataDestination);
	}

	public void encryptXML(InputStream dataToEncrypt,
			List<? extends Object> identifiers,
			OutputStream xmlEncryptedDataDestination) throws IOException,
			PKIException {
		if(null == dataToEncrypt){
			throw new IllegalArgumentException("Parameter dataToEncrypt is null");
		}
		if(null == identifiers){
			throw new IllegalArgumentException("Parameter identifiers is null");
		}
		if(null == xmlEncryptedDataDestination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
		
		validateReceivers(identifiers);
		
		// Unlike the binary overloads, the input stream goes to the b constructor, and the first a
		// call receives only the receivers.
		b worker = new b(dataToEncrypt);
		worker.a(identifiers);
		worker.a(xmlEncryptedDataDestination);
	}

	public void encryptXML(InputStream dataToEncrypt,
			String encryptedDataElementId,
			List<? extends Object> identifiers,
			OutputStream xmlEncryptedDataDestination) throws IOException,
			PKIException {

		if(null == dataToEncrypt){
			throw new IllegalArgumentException("Parameter dataToEncrypt is null");
		}
		if(null == encryptedDataElementId){
			throw new IllegalArgumentException("Parameter elementsToEncrypt is null");
		}
		if(null == identifiers){
			throw new IllegalArgumentException("Parameter identifiers is null");
		}
		if(null == xmlEncryptedDataDestination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
		
		validateReceivers(identifiers);
		
		b worker = new b(dataToEncrypt);
		// The element id is passed together with the receivers to the two-argument a overload,
		// before the output call.
		worker.a(encryptedDataElementId, identifiers);
		worker.a(xmlEncryptedDataDestination);
	}

	public void decryptXML(InputStream encryptedData,
			Key receiverKey,
			OutputStream destination) throws IOException,
			UniXMLEncException, PKIException {

		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}
		if(null == receiverKey){
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(null == destination){
			throw new IllegalArgumentException("Parameter destination is null");
		}

		b worker = new b(encryptedData);
		// The current working directory, turned into a URI string, is passed as the base location;
		// results can therefore depend on where the process was started.
		worker.a(receiverKey, new File(".").toURI().toString());
		worker.a(destination);
	}

	public void decryptXML(InputStream encryptedData,
			 String encryptedDataElementId, Key receiverKey,
			OutputStream destination) throws IOException,
			UniXMLEncException, PKIException {
		
		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}
		if(null == encryptedDataElementId){
			throw new IllegalArgumentException("Parameter id is null");
		}
		if(null == receiverKey){
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(null == destination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
	
		b worker = new b(encryptedData);
		// The element id and the working-directory URI follow the key in this three-argument a
		// overload.
		worker.a(receiverKey, encryptedDataElementId, new File(".").toURI().toString());
		worker.a(destination);
	}
	
	public void decryptBinary(InputStream encryptedData, Key receiverKey,
			OutputStream destination) throws IOException,
			UniXMLEncException, PKIException {

		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}
		if(null == receiverKey){
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(null == destination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
		
		b worker = new b(encryptedData);
		// The cast to InputStream fixes at compile time which overload of a receives the null,
		// since a bare null could match more than one.
		InputStream decryptedData = worker.a(receiverKey, (InputStream) null, new File(".").toURI().toString());
		// IOUtils.copy closes neither stream, so the caller still owns destination and must close
		// it.
		IOUtils.copy(decryptedData, destination);
	}

	public void decryptBinary(InputStream encryptedData, String scoAreaBaseDir,
			Key receiverKey, OutputStream destination) throws IOException,
			UniXMLEncException, PKIException {
		
		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}
		if(null == scoAreaBaseDir){
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == receiverKey){
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(null == destination){
			throw new IllegalArgumentException("Parameter destination is null");
		}
		
		b worker = new b(encryptedData);
		InputStream decryptedData = null;
		// The caller's directory replaces the working directory used by the other overloads; a
		// relative path is resolved by File against the working directory before being turned into
		// a URI.
		decryptedData = worker.a(receiverKey, (InputStream) null, new File(scoAreaBaseDir).toURI().toString());
		IOUtils.copy(decryptedData, destination);
	}

	public void decryptBinary(InputStream encryptedData,
			InputStream cipherData, Key receiverKey,
			OutputStream destination) throws IOException, UniXMLEncException, PKIException {
		
		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}
		if(null == cipherData){
			throw new IllegalArgumentException("Parameter cipherData is null");
		}
		if(null == receiverKey){
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(null == destination){
			throw new IllegalArgumentException("Parameter destination is null");
		}

		b worker = new b(encryptedData);
		// Here the separately supplied cipher stream takes the place of the null passed by the
		// other binary overloads.
		InputStream decryptedData = worker.a(receiverKey, cipherData, new File(".").toURI().toString());
		IOUtils.copy(decryptedData, destination);
	}

	public List<InputStream> getDecryptedData(InputStream encryptedData, Key receiverKey) throws IOException, PKIException {
		
		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}
		if(null == receiverKey){
			throw new IllegalArgumentException("Parameter key is null");
		}
		
		b worker = new b(encryptedData);
		// Returns the list produced by b's b method directly, with the working-directory URI as
		// the base location.
		return worker.b(receiverKey, new File(".").toURI().toString());
	}

	public InputStream getDecryptedData(InputStream encryptedData,
			String encryptedDataElementId, Key receiverKey) throws IOException, UniXMLEncException, PKIException {
		
		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}
		if(null == encryptedDataElementId){
			throw new IllegalArgumentException("Parameter id is null");
		}
		if(null == receiverKey){
			throw new IllegalArgumentException("Parameter key is null");
		}
		b worker = new b(encryptedData);
		// No base location is passed here, unlike the list-returning overload above.
		return worker.c(receiverKey, encryptedDataElementId);
	}
	
	public List<String> getEncryptedDataElementIds(InputStream encryptedData) throws IOException, PKIException {
		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}

		b worker = new b(encryptedData);
		// The worker's list of element ids is returned without copying or filtering.
		return worker.b();
	}
	
	public List<EncryptedDataInfo> getEncryptedDataElements(InputStream encryptedData) throws IOException, PKIException {
		if(null == encryptedData){
			throw new IllegalArgumentException("Parameter encryptedData is null");
		}

		b worker = new b(encryptedData);
		
		List<EncryptedDataInfo> retVal = new ArrayList<EncryptedDataInfo>();
		
		// Each EncryptedData is wrapped in order in a UniXMLEncEncryptedDataInfo, so an empty list
		// from the worker gives an empty result.
		List<EncryptedData> encryptedDataList = worker.a();
		for(EncryptedData ed : encryptedDataList){
			retVal.add(new UniXMLEncEncryptedDataInfo(ed));
		}
		return retVal;
	}
	
}
