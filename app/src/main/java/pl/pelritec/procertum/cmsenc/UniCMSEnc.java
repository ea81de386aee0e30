/*
 * Encrypts and decrypts CMS EnvelopedData through the IAIK library, using one lazily created
 * shared instance. Encryption builds a triple-DES envelope with one RSA key-transport recipient
 * per certificate and stores those certificates as originator info. It then writes either an
 * IMPLICIT envelope with the ciphertext inside or an EXPLICIT one whose ciphertext goes to a
 * separate stream. Decryption parses the envelope, recovers the content key for the caller's
 * recipient, and reads the ciphertext from the envelope when it holds content or from the caller's
 * stream otherwise. Private helpers classify the envelope and match a private key to a recipient,
 * looking in the originator certificates first and then in the certificate store.
 */
package pl.pelritec.procertum.cmsenc;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedData;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IaikProvider;
import iaik.cms.InputStreamCipherEngine;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.OriginatorInfo;
import iaik.cms.OriginatorPublicKey;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.smime.ess.utils.ESSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.key.KeyUtils;

/**
 * EncryptionEngine klasy CMSEnc.
 */
public class UniCMSEnc {

	/**
	 * Created on the first call to getInstance; the class keeps no other state, so all callers
	 * share this one instance.
	 */
	private static UniCMSEnc instance = null;
	private static final Logger log = LoggerFactory.getLogger(UniCMSEnc.class);

	/**
	 * Synchronized so the null check and the assignment run as one step, and two threads calling
	 * at once cannot each build an instance.
	 */
	public synchronized static UniCMSEnc getInstance() {
		if (instance == null)
			instance = new UniCMSEnc();
		return instance;
	}

	private UniCMSEnc() {
	}

	/**
	 * Metoda służąca do deszyfrowania danych przy pomocy klucza prywatnego
	 * 
	 * @param envelopedDataStream
	 *            strumień zawierający kopertę (struktura EnvelopedData)
	 * @param cipherData
	 *            strumień zawierający dane zaszyfrowane (może być null, jeśli
	 *            koperta zawiera dane zaszyfrowane)
	 * @param key
	 *            klucz prywatny, który posłuży do deszyfrowania
	 * @param decryptedDataStream
	 *            strumień danych odszyfrowanych - wynik działania funkcji
	 * @throws IOException
	 * @throws UniCMSEncException
	 */
	public void decrypt(InputStream envelopedDataStream, InputStream cipherData, Key key, OutputStream decryptedDataStream)
			throws IOException, UniCMSEncException {
		log.info("Rozpoczęcie deszyfrowania z użyciem klucza prywatnego");
		try {
			// Parsowanie przekazanego strumienia w celu uzyskania zaparsowanej
			// postaci oraz dostępu do metod struktur
			log.debug("Parsowanie przekazanego strumienia w celu utworzenia reprezentacji struktur EnvelopedData i EncryptedContentInfo");
			// The whole structure is parsed from the stream here, but it is held through the
			// EnvelopedDataStream type, whose methods are all this method needs.
			EnvelopedDataStream env = new EnvelopedData(envelopedDataStream);
			EncryptedContentInfoStream contentInfo = env.getEncryptedContentInfo();

			log.debug("Wydobycie ze struktury EnvelopedData odszyfrowanego tajnego klucza dla odbiorcy identyfikowanego podanym kluczem prywatnym");
			// The content key is recovered before any ciphertext is read, so a key that matches no
			// recipient fails before anything is written; getSecretKey signals no match with null,
			// not an exception.
			Key secretKey = getSecretKey(key, env);
			if (null == secretKey) {
				log.debug("Nie znaleziono odbiorcy identyfikowanego przekazanym kluczem");
				throw new CMSException("W kopercie nie znaleziono odbiorcy");
			} else {
				log.debug("Znaleziono odbiorcę identyfikowanego podanym kluczem");
			}

			// Embedded content takes priority: for an IMPLICIT envelope the caller's cipherData is
			// ignored, and for an EXPLICIT one the caller's stream must hold the ciphertext.
			if (contentInfo.hasContent()) {
				log.debug("EncryptedContentInfo zawiera zaszyfrowane dane");
				log.debug("Dane zaszyfrowane pobieramy z elementu EncryptedContentInfo");
				cipherData = contentInfo.getInputStream();
			} else {
				log.debug("EncryptedContentInfo niezawiera zaszyfrowanych danych");
				log.debug("Dane zaszyfrowane pobieramy z przekazanego strumienia");
			}
			log.debug("Deszyfrowanie danych");
			SecurityProvider provider = new IaikProvider();
			AlgorithmID algorithm = contentInfo.getContentEncryptionAlgorithm();
			// The cipher parameters come from the content encryption AlgorithmID recorded in the
			// envelope, so decryption is set up with the same parameters that encryption used.
			AlgorithmParameters algorithmParameters = provider.getAlgorithmParameters(algorithm);
			InputStreamCipherEngine cipher = 
					provider.getInputStreamCipherEngine(algorithm, Cipher.DECRYPT_MODE, secretKey, algorithmParameters);
			InputStream decryptionStream = cipher.cipher(cipherData,
					2048);

			log.debug("Zapisz odszyfrowanych danych w podanym strumieniu");
			IOUtils.copy(decryptionStream, decryptedDataStream);
		} catch (CMSParsingException e) {
			throw new UniCMSEncException(e);
		} catch (CertificateEncodingException e) {
			throw new UniCMSEncException(e);
		} catch (CertificateException e) {
			throw new UniCMSEncException(e);
		} catch (InvalidKeyException e) {
			throw new UniCMSEncException(e);
		} catch (CMSException e) {
			throw new UniCMSEncException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new UniCMSEncException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new UniCMSEncException(e);
		}
		log.info("Deszyfrowanie z użyciem klucza prywatnego zakończone pomyślnie");
	}
	
	/**
	 * Metoda służąca do deszyfrowania danych przy pomocy certyfikatu
	 * 
	 * @param envelopedData
	 *            strumień zawierający kopertę (struktura EnvelopedData)
	 * @param cipherData
	 *            strumień zawierający dane zaszyfrowane
	 * @param cert
	 *            certyfikat, który posłuży do deszyfrowania
	 * @param key
	 *            klucz prywatny odpowiadający certyfikatowi, który posłuży do
	 *            deszyfrowania
	 * @param os
	 *            strumień danych odszyfrowanych - wynik działania funkcji
	 * @throws IOException
	 * @throws UniCMSEncException
	 * @throws PKIException 
	 */
	public void decrypt(InputStream envelopedData, InputStream cipherData,
			X509Certificate cert, Key key, OutputStream os) throws IOException,
			UniCMSEncException, PKIException {
		// These checks sit outside the try below, so they reach the caller as
		// IllegalArgumentException and are not wrapped; cipherData is not checked because an
		// IMPLICIT envelope does not use it.
		if (envelopedData == null)
			throw new IllegalArgumentException("envelopedData is null");
		if (cert == null)
			throw new IllegalArgumentException("cert is null");
		if (key == null)
			throw new IllegalArgumentException("key is null");
		if (os == null)
			throw new IllegalArgumentException("os is null");
		iaik.x509.X509Certificate iaikCert = null;
		try {
			// Recipient lookups in the envelope compare against the IAIK form of the certificate.
			iaikCert = CertificateUtils.convert(cert);
		} catch (CertificateException e) {
			throw new UniCMSEncException(e);
		}
		try {
			EnvelopedDataStream env = new EnvelopedData(envelopedData);
			EncryptedContentInfoStream eci = env.getEncryptedContentInfo();
			InputStream decryptionStream = null;
			if (getEnevelopeType(eci) == EnvelopeType.IMPLICIT) {
				// IMPLICIT: setupCipher finds the recipient for the certificate, unwraps the
				// content key with the private key, and prepares the envelope's own content stream
				// so that it yields plaintext.
				env.setupCipher(key, iaikCert);
				decryptionStream = eci.getInputStream();
			} else {
				SecurityProvider provider = new IaikProvider();
				// EXPLICIT: the ciphertext is outside the envelope, so the recipient is found by
				// certificate and the content key is unwrapped by hand.
				RecipientInfo recipient = env.getRecipientInfo(iaikCert);
				if (recipient == null) {
					log.error("W kopercie nie znaleziono podanego odbiorcy");
					throw new CMSException("W kopercie nie znaleziono podanego odbiorcy");
				}
				AlgorithmID alg = eci.getContentEncryptionAlgorithm();
				SecretKey secret = recipient.decryptKey(key, recipient.isRecipientInfoFor(iaikCert), alg.getRawImplementationName());
				AlgorithmParameters algorithmParameters = provider.getAlgorithmParameters(alg);
				InputStreamCipherEngine cipher = provider.getInputStreamCipherEngine(alg, Cipher.DECRYPT_MODE, secret, algorithmParameters);
				decryptionStream = cipher.cipher(cipherData, 2048);
			}
			// This guard sits inside the try, so its RuntimeException also reaches the caller
			// wrapped in UniCMSEncException.
			if (decryptionStream == null) {
				log.error("decryptionStream is null");
				throw new RuntimeException("Błąd podczas deszyfrowania: decryptionStream is null");
			}
			IOUtils.copy(decryptionStream, os);
		} catch (Exception e) {
			// Every failure inside the try reaches the caller as UniCMSEncException, whether
			// checked or unchecked, including a missing recipient.
			throw new UniCMSEncException(e);
		}
	}

	/**
	 * Resolves the certificate that a recipient identifier names, searching the envelope's
	 * originator certificates before the certificate store. Returns null when neither has it or
	 * when the store lookup throws; errors converting the originator certificates do propagate.
	 */
	private iaik.x509.X509Certificate findIdentifiedCertificate(EnvelopedDataStream envelopedData,
			CertificateIdentifier certificateIdentifier) throws CertificateException {
		iaik.x509.X509Certificate[] x509Certificates;
		// Starts empty so that an envelope without originator certificates still passes a non-null
		// array to the conversion.
		Certificate[] certificates = new Certificate[0];
		if (null != envelopedData.getOriginatorInfo()) {
			if (envelopedData.getOriginatorInfo().containsCertificates()) {
				certificates = envelopedData.getOriginatorInfo().getCertificates();
			}
		}
		x509Certificates = ESSUtil.convertCertificateChain(certificates);
		if (x509Certificates != null)
			for (iaik.x509.X509Certificate certificate : x509Certificates) {
				if (certificateIdentifier.identifiesCert(certificate))
					return certificate;
			}
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		try {
			X509Certificate cert = csm.getCertificate(certificateIdentifier);
			if (cert == null)
				return null;
			return CertificateUtils.convert(cert);
		} catch (Exception e) {
			// catch exceptions and return a result anyway
			log.warn("", e);
			// A store error is logged and treated as not found, which makes the caller fall back
			// to trying the private key directly.
			return null;
		}
	}

	/**
	 * Metoda pozwalająca na uzyskanie listy części składowych koperty
	 * 
	 * @param envelopedData
	 *            strumień zawierający kopertę (struktura EnvelopedData)
	 * @return List<EncryptedDataInfo> lista części składowych koperty
	 * @throws IOException
	 * @throws UniCMSEncException
	 */
	public List<EncryptedDataInfo> getEncryptedDataElements(InputStream envelopedData)
			throws IOException, PKIException {
		// Returns a list with exactly one element, describing the whole envelope; any parse or
		// certificate error is wrapped as UniCMSEncException.
		try {
			List<EncryptedDataInfo> result = new ArrayList<EncryptedDataInfo>();
			result.add(new UniCMSEncEncryptedDataInfo(new EnvelopedData(
					envelopedData)));
			return result;
		} catch (Exception e) {
			throw new UniCMSEncException(e);
		}
	}

	/**
	 * IMPLICIT means the encrypted content is embedded in the envelope; EXPLICIT means it is
	 * detached.
	 */
	private EnvelopeType getEnevelopeType(EncryptedContentInfoStream eci) {
		if (eci.hasContent()) // Strumień zawiera zaszyfrowane dane co ozmacza
								// ze jest to koperta typu IMPLICIT
			return EnvelopeType.IMPLICIT;
		else
			return EnvelopeType.EXPLICIT;
	}
	

	
	/**
	 * Decrypts the content key of the first recipient whose first identifier names the given
	 * certificate, or whose originator public key pairs with privateKey. For any other identifier
	 * kind it tries the private key and moves on if that fails. Returns null when no recipient
	 * yields a key.
	 */
	private Key getSecretKey(iaik.x509.X509Certificate certificate, Key privateKey, 
			EnvelopedDataStream envelopedData) throws CertificateEncodingException, CertificateException, InvalidKeyException, CMSException {
		Key result = null;
			RecipientInfo[] recipientInfos = envelopedData.getRecipientInfos();
			for (RecipientInfo recipientInfo : recipientInfos) {
				KeyIdentifier[] keyIdentifiers = recipientInfo
						.getRecipientIdentifiers();
				// only the first identifier of each recipient is examined
				if (keyIdentifiers.length > 0) {
					KeyIdentifier keyIdentifier = keyIdentifiers[0];

					if (keyIdentifier instanceof CertificateIdentifier) {
						CertificateIdentifier certificateIdentifier = (CertificateIdentifier) keyIdentifier;
						if (certificateIdentifier.identifiesCert(certificate)) {
							result = recipientInfo.decryptKey(privateKey);
							return result;
						}
					} else if (keyIdentifier instanceof OriginatorPublicKey) {
						OriginatorPublicKey originatorPublicKey = (OriginatorPublicKey) keyIdentifier;
						if (KeyUtils.isKeyPair(privateKey, originatorPublicKey.getPublicKey())) {
							result = recipientInfo.decryptKey(privateKey);
							return result;
						}
					}
					else {
						try {
							result = recipientInfo.decryptKey(privateKey);
							return result;
						}
						catch (CMSException e) {
							// ignore the exception
						} catch (InvalidKeyException e) {
							// ignore the exception
						}
					}
				}

			}
		return result;
	}

	/**
	 * Matches recipients using the private key alone: a recipient is chosen when privateKey pairs
	 * with the public key of the certificate or originator key that its identifier points to.
	 * Trial decryption, with its errors swallowed, is used when the certificate cannot be resolved
	 * or the identifier is of another kind.
	 */
	private Key getSecretKey(Key privateKey, 
			EnvelopedDataStream envelopedData) throws CertificateEncodingException, CertificateException, InvalidKeyException, CMSException {
		Key result = null;
			RecipientInfo[] recipientInfos = envelopedData.getRecipientInfos();
			for (RecipientInfo recipientInfo : recipientInfos) {
				KeyIdentifier[] keyIdentifiers = recipientInfo
						.getRecipientIdentifiers();
				// only the first identifier of each recipient is examined
				if (keyIdentifiers.length > 0) {
					KeyIdentifier keyIdentifier = keyIdentifiers[0];

					iaik.x509.X509Certificate certificate = null;
					if (keyIdentifier instanceof CertificateIdentifier) {
						CertificateIdentifier certificateIdentifier = (CertificateIdentifier) keyIdentifier;
						// A null result here means the certificate is unknown, not that it failed
						// to match.
						certificate = findIdentifiedCertificate(envelopedData, certificateIdentifier);
						if (null != certificate) {
							// If the certificate is known but its key does not pair with
							// privateKey, this recipient is skipped without a decryption attempt;
							// if the keys do pair, a decryption failure propagates instead of
							// moving on.
							if (KeyUtils.isKeyPair(privateKey, certificate.getPublicKey())) {
								result = recipientInfo.decryptKey(privateKey);
								return result;
							}
						}
						else {
							// With no certificate to compare against, the key is simply tried;
							// CMSException and InvalidKeyException are swallowed, so the loop
							// continues with the next recipient.
							try {
								result = recipientInfo.decryptKey(privateKey);
								return result;
							}
							catch (CMSException e) {
								// ignore the exception
							} catch (InvalidKeyException e) {
								// ignore the exception
							}
						}
					} else if (keyIdentifier instanceof OriginatorPublicKey) {
						OriginatorPublicKey originatorPublicKey = (OriginatorPublicKey) keyIdentifier;
						if (KeyUtils.isKeyPair(privateKey, originatorPublicKey.getPublicKey())) {
							result = recipientInfo.decryptKey(privateKey);
							return result;
						}
					}
					else {
						try {
							result = recipientInfo.decryptKey(privateKey);
							return result;
						}
						catch (CMSException e) {
							// ignore the exception
						} catch (InvalidKeyException e) {
							// ignore the exception
						}
					}
				}

			}
		// Still null when every recipient was skipped or failed; decrypt turns that case into a
		// CMSException.
		return result;
	}

	/**
	 * Parses the envelope and reports whether it is IMPLICIT or EXPLICIT; only parsing errors are
	 * wrapped, and IOException propagates as declared.
	 */
	public EnvelopeType getSignatureType(InputStream envelopedData)
			throws UniCMSEncException, IOException {

		try {
			EnvelopedData unienv = new EnvelopedData(envelopedData);
			// Struktura EnvelopedData zawiera dane zaszyfrowane co ozmacza ze
			// jest to koperta typu IMPLICIT
			return getEnevelopeType(unienv.getEncryptedContentInfo());
		} catch (CMSParsingException e) {
			throw new UniCMSEncException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Metoda służąca do szyfrowania danych
	 * @param dataToEncrypt strumień z danymi, które mają za zostać zaszyfrowane
	 * @param certs listę odbiorców, którzy mają mieć dostęp do danych
	 * @param envelope strumień, na który ma zostać zapisana koperta
	 * @param encrypted strumień, na który mają ząpisane dane zaszyfrowane (ma na znaczenie tylko, jeśli koperta jest typu EXPLICIT)
	 * @throws IOException
	 * @throws PKIException
	 */
	public void encrypt(InputStream dataToEncrypt,
			EnvelopeType            envelopeType,
			OutputStream			envelope,
			OutputStream			encrypted,
			X509Certificate ... certs) throws IOException, PKIException {
		log.info("Szyfrowanie CMSEnc...");
		if (null == dataToEncrypt)
			throw new IllegalArgumentException("Parameter dataToEncrypt is null");
		if (null == certs)
			throw new IllegalArgumentException("Parameter certs is null");
		if (null == envelope)
			throw new IllegalArgumentException("Parameter envelope is null");
		// The envelope type decides whether encrypted is required: EXPLICIT writes the ciphertext
		// there, and IMPLICIT ignores it, which lets the single-certificate overload pass null.
		if (envelopeType.equals(EnvelopeType.EXPLICIT) && encrypted == null)
			throw new IllegalArgumentException("If envelope type is EXPLICIT encrypted parameter can not be null");
		EnvelopedDataStream envelopedData = null;
		try {
			// Ustal domyślny algorytm szyfrowania danych
			AlgorithmID alg = AlgorithmID.des_EDE3_CBC;
			// Stwórz nową koperte podając jej strumień do zaszyfrowania
			envelopedData = new EnvelopedDataStream(dataToEncrypt, alg);
			// Stwórz listę danych odbiorcy zawierająca informacje na temat odbiorcy zawarte m.in. w jego certyfikacie
			List<RecipientInfo> recipients = new ArrayList<RecipientInfo>();
			// The IAIK forms of the recipient certificates are saved as originator info, so
			// decryption can resolve recipient identifiers without the certificate store.
			List<X509Certificate> certificates = new ArrayList<X509Certificate>();
			for (X509Certificate cert : certs) {
				// algorytm szyfrowania umożliwiający szyfrowanie asymetryczne (z użyciem klucza prywatnego i publicznego)
				KeyTransRecipientInfo ri =
					new KeyTransRecipientInfo(CertificateUtils.convert(cert),
						(AlgorithmID) AlgorithmID.rsaEncryption.clone());
				recipients.add(ri);
				// The property is read for every recipient; any value that BooleanUtils reads as
				// true, such as true, yes or on, turns off the key-encipherment check.
				String disableCheckStr = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.cmsenc.disableCertUsageCheck", "false");
				if (!BooleanUtils.toBoolean(disableCheckStr)) {
					try {
					if (!CertificateUsage.isForKeyEncipherment(cert)) {
						// This is thrown inside the outer try, so it gets wrapped again: the
						// caller receives an EXTERNAL_EXCEPTION whose cause carries
						// CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT together with the subject and
						// serial number.
						throw new UniCMSEncException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT,
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
					} catch (CertificateException e) {
						throw new UniCMSEncException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
					}
				}
				certificates.add(CertificateUtils.convert(cert));				
			}
			// With certificates A and B, the envelope gets two key-transport entries, and each of
			// them wraps the same content key.
			envelopedData.setRecipientInfos(recipients.toArray(new RecipientInfo[0]));
			OriginatorInfo originatorInfo = new OriginatorInfo();
			originatorInfo.setCertificates(certificates.toArray(new iaik.x509.X509Certificate[0]));
			envelopedData.setOriginatorInfo(originatorInfo);
		} catch (Exception e) {
			log.error("Błąd podczas tworzenia koperty", e);
			throw new UniCMSEncException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
		} 
		// Detaches the ciphertext: the content stream is copied to encrypted and then cleared, so
		// the envelope written below has no content and is classified as EXPLICIT when decrypted.
		// This has to happen before writeTo.
		if (EnvelopeType.EXPLICIT.equals(envelopeType)) {
			InputStream is = envelopedData.getEncryptedContentInfo().getInputStream();
			IOUtils.copy(is, encrypted);
			envelopedData.getEncryptedContentInfo().setInputStream(null);
		}			
		ContentInfoStream contentInfo = new ContentInfoStream(envelopedData);
		try {
			// Zapisz zawartość koperty do wskazanego strumienia wyjściowego
			contentInfo.writeTo(envelope);
		} catch (CMSException e) {
			log.error("Błąd podczas szyfrowania", e);
			throw new UniCMSEncException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
		}
		log.info("Szyfrowanie CMSEnc zakończone");
	}

	/**
	 * Metoda służąca do szyfrowania danych
	 */
	public void encrypt(InputStream dataToEncrypt, X509Certificate cert, OutputStream destination) throws IOException, PKIException {
		// Uses IMPLICIT with a single recipient, so the ciphertext is embedded in destination and
		// no second stream is needed.
		encrypt(dataToEncrypt, EnvelopeType.IMPLICIT, destination, null, cert);
	}
}
