package pl.pelritec.procertum.xmlenc;

import be.cardon.nativecall.cryptoapi.CryptoAPIRuntimeException;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.key.KeyUtils;

/**
 * Klasa realizująca szyfrowanie i deszyfrowanie dokumentów zgodnie ze specyfikacją
 * standardu XMLEnc : <a href="http://www.w3.org/TR/xmlenc-core/">http://www.w3.org/TR/xmlenc-core/</a>.
 * <br>
 * Obsługiwane operacje:
 * <br>- szyfrowanie danych binarnych (element "EncryptedData", opcjonalnie z elementem "CipherReference"),
 * <br>- szyfrowanie całej zawartości głównego tagu dokumentu XML,
 * <br>- szyfrowanie wybranych (wyrażeniem XPath) elementów dokumentu XML,
 * <br>- deszyfrowanie elementów "EncryptedData" dokumentu.
 * <br>
 * Klucz tajny szyfrujący dane jest umieszczany w elementach "EncryptedKey", zaszyfrowany
 * kluczami publicznymi odbiorców (certyfikatami lub kluczami publicznymi).
 */
class EncryptedDataBuilder
{
	/**
	 * Selektor klucza zwracający zawsze klucz podany przy tworzeniu.
	 */
    private static class UniXMLEncKeySelector extends KeySelector implements KeySelectorResult
    {

    	private Key key;
    	
        public UniXMLEncKeySelector(Key key)
        {
        	this.key = key;
		}
    	
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
											AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException
		{
			return this;
		}
		
		public Key getKey() 
		{
			return key;
		}
	}
	
	private final Logger log = LoggerFactory.getLogger(EncryptedDataBuilder.class);
	
	private Document document;
	
	/**
	 * Pobiera identyfikator (URI) algorytmu XMLEnc dla zadanego klucza.
	 * 
	 * @param key klucz, dla którego ma zostać pobrany identyfikator algorytmu
	 * @return URI algorytmu
	 * @throws InvalidKeyException gdy klucz AES nie jest w formacie RAW lub ma nieobsługiwaną długość
	 * @throws NoSuchAlgorithmException gdy algorytm klucza nie jest obsługiwany
	 */
	private String getAlgorithmURI(Key key) throws InvalidKeyException, NoSuchAlgorithmException
	{
		String rawAlgorithmName = key.getAlgorithm().toUpperCase();
		String keyFormat        = key.getFormat();
                
		if (rawAlgorithmName.equals("AES")) {
		    if (!keyFormat.equals("RAW")) 
			throw new InvalidKeyException("Key must be RAW!");

		    int keySize = key.getEncoded().length * 8;

		    switch (keySize) {
			case 128:
				return "http://www.w3.org/2001/04/xmlenc#aes128-cbc"; 
			case 192:
				return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
			case 256:
				return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

			default:
				throw new InvalidKeyException(
				    "Bad key size: " + keySize 
				    + ". Expected: 128, 192 or 256"
				);
		    }

		} else if (rawAlgorithmName.equals("AES128-CBC")) {
		    return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";

		} else if (rawAlgorithmName.equals("AES128_CBC")) {
		    return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";

		} else if (rawAlgorithmName.equals("AES192-CBC")) {
		    return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";

                } else if (rawAlgorithmName.equals("AES192_CBC")) {
                    return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";

                } else if (rawAlgorithmName.equals("AES256-CBC")) {
		    return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

                } else if (rawAlgorithmName.equals("AES256_CBC")) {
                    return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

		} else if (rawAlgorithmName.equals("DESEDE")) {
		    return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

		} else if (rawAlgorithmName.equals("RSA")) {
		    return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

		} else if (rawAlgorithmName.equals("RSA-1-5")) {
		    return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";


		} else if (rawAlgorithmName.equals("RSA-1_5")) {
                    return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";


                } else if (rawAlgorithmName.equals("RSA_1-5")) {
                    return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

                } else if (rawAlgorithmName.equals("RSA_1_5")) {
                    return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

		} else if (rawAlgorithmName.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5".toUpperCase())) {
		    return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

		} else if (rawAlgorithmName.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc".toUpperCase())) {
		    return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";

		} else if (rawAlgorithmName.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc".toUpperCase())) {
		    return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";

		} else if (rawAlgorithmName.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc".toUpperCase())) {
		    return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

		} else {
	        throw new NoSuchAlgorithmException("XMLEnc does not support algorithm: " + key.getAlgorithm());
		}
		
	}
	
	/**
	 * Generuje tajny klucz AES 256.
	 * 
	 * @return obiekt klucza (wygenerowany nowy tajny klucz)
	 * 
	 * @throws NoSuchAlgorithmException zgłoszony, gdy algorytm AES nie jest dostępny
	 * @throws NoSuchProviderException zgłoszony, gdy dostawca IAIK nie jest dostępny
	 */
	private Key generateSecretKey() throws NoSuchAlgorithmException, NoSuchProviderException
	{
	    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "IAIK");
	    keyGenerator.init(256);
	    return keyGenerator.generateKey();	    
	}
	
	/**
	 * Określa klucz szyfrujący.
	 * Jeśli przekazano:
	 * - certyfikat / klucz publiczny - generowany jest nowy symetryczny klucz tajny,
	 * - inny obiekt - jest on traktowany jako klucz symetryczny i użyty bezpośrednio.
	 * 
	 * @param key certyfikat / klucz publiczny lub klucz tajny
	 * @return klucz szyfrujący element "EncryptedData"
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	private Key getEncryptionKey(Object key) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Key result = null;
		
		log.debug("Okre\u015blanie klucza szyfruj\u0105cego");
		
		boolean isCertOrPublicKey =
			(key instanceof X509Certificate) ||
			(key instanceof PublicKey);

		if (isCertOrPublicKey) {
		    
		    log.debug("Przekazanym elementem jest certyfikat lub klucz publiczny.");
		    log.debug("Generowanie szyfruj\u0105cego symetrycznego klucza tajnego");
		    
		    result = generateSecretKey();
			
		} else {
			log.debug("Przekazanym elementem jest klucz symetryczny.");
			log.debug("Kluczem szyfruj\u0105cym jest podany element");
			
			result = (Key) key;
		}
		
		return result;

	}
	
	/**
	 * Sprawdza, czy podany klucz jest kluczem referencyjnym obiektu "EncryptedData"
	 * (czyli tworzy parę z kluczem publicznym wskazanym w jego KeyInfo).
	 * 
	 * @param key klucz, który ma zostać sprawdzony
	 * @param encryptedType obiekt, względem którego sprawdzany jest klucz
	 * @return true - jeśli referencja ma miejsce, false w przeciwnym przypadku
	 * @throws KeyException
	 */
	private boolean isKeyReferenced(Key key, EncryptedType encryptedType) throws KeyException
	{
		
		KeyInfo keyInfo = encryptedType.getKeyInfo();
		
		if (null != keyInfo) {
			
            List<XMLStructure> keyInfoElements = keyInfo.getContent();

            for (XMLStructure keyInfoElement : keyInfoElements) {
				
                if (keyInfoElement instanceof KeyValue) {
                
                    if (KeyUtils.isKeyPair(key, ((KeyValue)keyInfoElement).getPublicKey(), false))
                        return true;
					else
						return false;
					
                } else if (keyInfoElement instanceof X509Data) {

					List x509DataElements = ((X509Data)keyInfoElement).getContent();
					
                    for (Object x509DataElement : x509DataElements) {
                        
                        if (x509DataElement instanceof X509Certificate) {

                        	if (KeyUtils.isKeyPair(
                        			key, 
									((X509Certificate)x509DataElement).getPublicKey(),
									false
                                ))
								return true;
							else
								return false;
						}
					}
				}
				
			}
		}
		
		return false;
		
	}
	
	/** 
	 * Pobiera odszyfrowaną wartość klucza z elementów "EncryptedKey".
	 * 
	 * @param referencedKey klucz do deszyfrowania elementów "EncryptedKey"
	 * @param keyInfoElements zawartość elementu "KeyInfo" obiektu "EncryptedData"
	 * @param keyReferenceRequired true - przekazany klucz musi być kluczem referencyjnym
	 * @return odszyfrowana wartość klucza lub null, jeśli nie udało się jej odszyfrować
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyException
	 * @throws MarshalException
	 * @throws XMLEncryptionException
	 * @throws UniXMLEncException
	 */
	private byte[] getDecryptedKey(Key referencedKey, List<XMLStructure> keyInfoElements, boolean keyReferenceRequired) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyException, MarshalException, XMLEncryptionException, UniXMLEncException, PKIException
	{
		InputStream inputStream;
		ByteArrayOutputStream buffer;
		
		for (XMLStructure keyInfoElement : keyInfoElements) {

		    if (keyInfoElement instanceof EncryptedKey) {
				
				inputStream = null;
				
				try {
                    inputStream = decryptEncryptedType((EncryptedKey)keyInfoElement, referencedKey, null, ".", true);
				} catch (UniXMLEncException e) {
                    if (e.getErrorCode() != PKIErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA)
                        throw e;
                    else
                        inputStream = null;
				}
				
				if (null != inputStream) {
					
					buffer = new ByteArrayOutputStream();
					IOUtils.copy(inputStream, buffer);
					
					if (buffer.toByteArray().length > 0)
						return buffer.toByteArray();
					
				}
			}
		}

        // drugie przejście: bez wymogu, by klucz był kluczem referencyjnym
        if (!keyReferenceRequired) {
            for (XMLStructure keyInfoElement : keyInfoElements) {
                if (keyInfoElement instanceof EncryptedKey) {
                    inputStream = null;
                    try {
                        inputStream = decryptEncryptedType((EncryptedKey) keyInfoElement, referencedKey, null, ".", false);
                        System.out.println(inputStream.getClass().getName());
                    }
                    catch (UniXMLEncException e) {
                        if (e.getErrorCode() != PKIErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA)
                            throw e;
                        else
                            inputStream = null;
                    }
                    if (null != inputStream) {
                        buffer = new ByteArrayOutputStream();
                        IOUtils.copy(inputStream, buffer);
                        if (buffer.toByteArray().length > 0)
                            return buffer.toByteArray();
                    }
                }
            }
        }
		
		return null;
	}

	/**
	 * Określa klucz deszyfrujący obiekt "EncryptedData" na podstawie podanego klucza.
	 * 
	 * Kolejno:
	 * - próba odszyfrowania elementów "EncryptedKey" kluczem referencyjnym,
	 * - użycie podanego klucza, jeśli jest on wskazany w KeyInfo,
	 * - próba odszyfrowania elementów "EncryptedKey" bez wymogu referencji.
	 * 
	 * @param encryptedType obiekt "EncryptedData" podlegający deszyfrowaniu
	 * @param referencedKey klucz referencyjny do deszyfrowania
	 * @param keyReferenceRequired true - przekazany klucz musi być kluczem referencyjnym
	 * @return klucz do deszyfrowania obiektu "EncryptedData", null - gdy klucz nie pasuje do obiektu
	 * @throws MarshalException
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyException
	 * @throws XMLEncryptionException 
	 * @throws UniXMLEncException 
	 */
	private Key getDecryptionKey(EncryptedType encryptedType, Key referencedKey, boolean keyReferenceRequired) throws MarshalException, IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyException, XMLEncryptionException, UniXMLEncException, PKIException
	{
	    try {
    		
    		KeyInfo keyInfo = encryptedType.getKeyInfo();
    		
    		if (null != keyInfo) {
    			
    			List<XMLStructure> keyInfoElements = keyInfo.getContent();
    			
    			byte[] keyBytes;
    			
    			// odszyfrowanie klucza z EncryptedKey kluczem referencyjnym
    			if ((null != keyInfoElements) && (keyInfoElements.size() > 0))  {
    				
    				keyBytes = getDecryptedKey(referencedKey, keyInfoElements, true);
    				
    				if (null != keyBytes)
                    	return new SecretKeySpec(keyBytes, encryptedType.getEncryptionMethod().getAlgorithm());
    				
    			}
    			
    			// klucz wskazany bezpośrednio w KeyInfo służy do deszyfrowania
    			if (isKeyReferenced(referencedKey, encryptedType))
    				return referencedKey;
    			
    			// odszyfrowanie klucza z EncryptedKey bez wymogu referencji
    			if ((null != keyInfoElements) && (keyInfoElements.size() > 0))  {
    				
    				keyBytes = getDecryptedKey(referencedKey, keyInfoElements, false);
    				
    				if (null == keyBytes)
    					return null;
    				
                	return new SecretKeySpec(keyBytes, encryptedType.getEncryptionMethod().getAlgorithm());
                	
    			}
    			
    			return (keyReferenceRequired) ? null : referencedKey;
    			
    		}
	    } catch (CryptoAPIRuntimeException e) {
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	    }

		// brak KeyInfo
		return (keyReferenceRequired) ? null : referencedKey;
		
	}
	
	/** 
	 * Tworzy obiekt EncryptedKey dla przekazanego klucza publicznego odbiorcy.
	 * 
	 * @param referencedKey    klucz publiczny odbiorcy, którym szyfrowany jest klucz szyfrujący
	 * @param encryptionKey    klucz szyfrujący obiekt "EncryptedData"
	 * @param referenceCert    certyfikat odbiorcy lub null, jeśli podano sam klucz publiczny
	 * @param idSuffix         przyrostek identyfikatorów
	 * @return obiekt typu "EncryptedKey" z kluczem szyfrującym zaszyfrowanym kluczem publicznym odbiorcy
	 * @throws KeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws MarshalException
	 * @throws XMLEncryptionException
	 */
	private EncryptedKey createEncryptedKey(PublicKey referencedKey, Key encryptionKey, X509Certificate referenceCert, String idSuffix) throws KeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, MarshalException, XMLEncryptionException
	{
		
		log.debug("Tworzenie elementu EncryptedKey");
		
		KeyInfo internalKeyInfo = null;
		
		XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
		KeyInfoFactory       keyInfoFactory       = KeyInfoFactory.getInstance("DOM", new XSecProvider());
		
		if (null != referenceCert) {
			
			log.debug("Podano certyfikat, element encrypted key zawiera\u0142 b\u0119dzie element X509Data zawieraj\u0105cy podany certyfikat");
			
		    X509Data x509Data = keyInfoFactory.newX509Data(Collections.nCopies(1, referenceCert));
		    
		    log.debug("Tworzenie elementu KeyInfo");
		    
		    internalKeyInfo = keyInfoFactory.newKeyInfo(Collections.nCopies(1, x509Data));
	        
		} else {
		    
			log.debug("Nie podano certyfikatu, element encrypted key zawiera\u0142 b\u0119dzie element KeyValue zawieraj\u0105cy podany klucz publiczny");
			log.debug("Tworzenie elementu KeyInfo");
			
			internalKeyInfo = keyInfoFactory.newKeyInfo(Collections.nCopies(1, keyInfoFactory.newKeyValue(referencedKey)));
			
		}
		
		log.debug("Tworzenie elementu EncryptionMethod");
		
		EncryptionMethod encryptionMethod = xmlEncryptionFactory.newEncryptionMethod(
		    getAlgorithmURI(referencedKey), 
		    null, 
		    null
		);
		
		EncryptedKey encryptedKey = xmlEncryptionFactory.newEncryptedKey(
		    new ToBeEncryptedKey(encryptionKey), // szyfrowana jest wartość klucza
		    encryptionMethod,
		    internalKeyInfo, 
		    null, 
		    null, 
		    "ID",
		    null, 
			""
		);
		
		log.debug("Szyfrowanie elementu EncryptedKey");
		
		encryptedKey.encrypt(new DOMEncryptContext(
		    new UniXMLEncKeySelector(referencedKey) // EncryptedKey jest szyfrowany kluczem publicznym odbiorcy
		));
		
		log.debug("Tworzenie elementu EncryptedKey zako\u0144czone");
		
		return encryptedKey;
		
	}
	
	private KeyInfo createKeyInfo(Key encryptKey, String idSuffix, List<? extends Object> identifiers) throws KeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, MarshalException, XMLEncryptionException, CertificateEncodingException, CertificateException
	{
		
		log.debug("Tworzenie elementu KeyInfo");

		List<EncryptedKey> encryptedKeys = new ArrayList<EncryptedKey>();

		log.debug("Przetwarzanie listy identyfikator\u00f3w {} element\u00f3w", identifiers.size());
		
		for (Object identifier : identifiers) {

			log.debug("Przetwarzanie elementu typu: {}", identifier.getClass().getName());
			
			if (identifier instanceof X509Certificate) {
				
				log.debug("Element nie jest certyfikatem, b\u0119dzie umieszczony w elemencie EncryptedKey");
				
				encryptedKeys.add(
				    createEncryptedKey(((X509Certificate)identifier).getPublicKey(), encryptKey, (X509Certificate)identifier, idSuffix)
				);
				
				continue;
				
			}
			
			if (identifier instanceof PublicKey) {

				log.debug("Element nie jest kluczem publicznym, b\u0119dzie umieszczony w elemencie EncryptedKey");

				encryptedKeys.add(
				    createEncryptedKey(((PublicKey)identifier), encryptKey, null, idSuffix)
				);
				
				continue;
				
			}

			log.debug("Element nie jest kluczem publicznym ani certyfikatem, nie b\u0119dzie umieszczony w elemencie EncryptedKey");
			
		}
		
		KeyInfo result = null;
		
		if (encryptedKeys.size() > 0) {
			
			log.debug("Utworzono {} element\u00f3w EncryptedKey, tworzymy element KeyInfo", encryptedKeys.size());
			
			KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance("DOM", new XSecProvider());
			
			result = keyInfoFactory.newKeyInfo(encryptedKeys, "KeyInfo" + idSuffix);
			
		} else {
			
			log.debug("Nie utworzono element\u00f3w EncryptedKey, nie tworzymy elementu KeyInfo");
			
		}
		
		return result;
	}

	/**
	 * Tworzy obiekt "EncryptedData" dla przekazanych parametrów.
	 * 
	 * @param toBeEncrypted dane do zaszyfrowania
	 * @param encryptKey klucz szyfrujący
	 * @param cipherDataSource miejsce zapisu szyfrogramu lub null
	 * @param idSuffix przyrostek identyfikatorów
	 * @param keyInfo element KeyInfo lub null
	 * @return utworzony obiekt "EncryptedData"
	 * @throws KeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws MarshalException
	 * @throws XMLEncryptionException
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 */
	private EncryptedData createEncryptedData(ToBeEncrypted toBeEncrypted, Key encryptKey, ReferenceDataSource cipherDataSource, String idSuffix, KeyInfo keyInfo) throws KeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, MarshalException, XMLEncryptionException, CertificateEncodingException, CertificateException
	{
		
		log.debug("Tworzenie elementu EncryptedData");
		
		XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());

		log.debug("Tworzenie elementu EncryptionMethod");

		EncryptionMethod encryptionMethod = xmlEncryptionFactory.newEncryptionMethod(
		    getAlgorithmURI(encryptKey),
		    null, 
		    null
		);

		EncryptedData encryptedDataElement;
		
		if (null != cipherDataSource) {
			
			log.debug("Podana zosta\u0142a lokalizacja zaszyfrowanych danych, tworzenie elementu CipherReference");
			
	        CipherReference cipherReference = xmlEncryptionFactory.newCipherReference(cipherDataSource.getReferenceURI(),
	                null);

	        encryptedDataElement = xmlEncryptionFactory.newEncryptedData(
			    toBeEncrypted,
			    encryptionMethod,
			    keyInfo, 
	            null,
	    		"EncryptedData" + idSuffix,
	    		cipherReference
			);

		} else {

			log.debug("Nie zosta\u0142a podana lokalizacja zaszyfrowanych danych, EncryptedData nie zawiera elementu CipherReference");
			
			encryptedDataElement = xmlEncryptionFactory.newEncryptedData(
	    		toBeEncrypted,
	    		encryptionMethod,
				keyInfo,
	    		null,
	    		"EncryptedData" + idSuffix
			);
			
		}
		
		log.debug("Tworzenie elementu EncryptedData zako\u0144czone");
		
		return encryptedDataElement;
		
	}
	
	/**
	 * Szyfruje całą podaną listę węzłów jako jeden element "EncryptedData" z elementami "EncryptedKey"
	 * dla wskazanych odbiorców.
	 * 
	 * @param nodeList    lista węzłów XML tworzona np. poprzez "Node.getChildNodes()"
	 * @param identifiers lista certyfikatów / kluczy publicznych odbiorców szyfrowanych danych
	 * @throws XMLEncryptionException 
	 * @throws MarshalException 
	 * @throws InvalidAlgorithmParameterException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateEncodingException 
	 * @throws CertificateException 
	 * @throws KeyException 
	 * @throws NoSuchProviderException 
	 * 
	 */
	private void encryptNodeList(NodeList nodeList, List<? extends Object> identifiers) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateEncodingException, KeyException, CertificateException, MarshalException, XMLEncryptionException, NoSuchProviderException
	{
		String idSuffix = "-" + UUID.randomUUID().toString();
		Key     encryptKey = getEncryptionKey(identifiers.get(0));
		
		// utwórz szyfrator (potem wywołaj "encrypt")
        XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        
        CanonicalizationMethod canM = xmlEncryptionFactory.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#WithComments", null);
        
        EncryptedData encryptedDataElement = createEncryptedData(
            new DOMToBeEncryptedXML(nodeList, canM),
    		encryptKey,
			null,
			idSuffix,
			createKeyInfo(encryptKey, idSuffix, identifiers)
		);

        DOMEncryptContext encryptContext = new DOMEncryptContext(
            new UniXMLEncKeySelector(encryptKey)
        );

		encryptedDataElement.encrypt(encryptContext);
	
	}
	
	/**
	 * Szyfruje każdy element z podanej listy osobno (węzły niebędące elementami są pomijane).
	 * Każdy obiekt "EncryptedData" otrzymuje elementy "EncryptedKey" dla wskazanych odbiorców.
	 * 
	 * @param nodeList lista węzłów do zaszyfrowania
	 * @param identifiers lista certyfikatów / kluczy publicznych odbiorców szyfrowanych danych
	 * @throws NoSuchProviderException 
	 * @throws MarshalException 
	 * @throws KeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws InvalidAlgorithmParameterException 
	 * @throws XMLEncryptionException 
	 * @throws CertificateEncodingException 
	 */
	private void encryptNodes(NodeList nodeList, List<? extends Object> identifiers) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateEncodingException, KeyException, CertificateException, MarshalException, XMLEncryptionException, NoSuchProviderException
	{

	    Node nodeToEncrypt;
        String idSuffix;
		
		Key    encryptKey  = getEncryptionKey(identifiers.get(0));
		
        Element elementToEncrypt;
		
		// utwórz szyfrator (potem wywołaj "encrypt")
        XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        
        CanonicalizationMethod canM = xmlEncryptionFactory.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#WithComments", null);
		
		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
		    nodeToEncrypt = nodeList.item(nodeIndex);

		    // szyfrowane są wyłącznie elementy
		    if (Node.ELEMENT_NODE == nodeToEncrypt.getNodeType()) {
				
                elementToEncrypt = (Element) nodeToEncrypt;
                idSuffix = "-" + UUID.randomUUID().toString();

                EncryptedData encryptedData = createEncryptedData(
                        new DOMToBeEncryptedXML(elementToEncrypt, canM),
                		encryptKey,
            			null,
            			idSuffix,
            			createKeyInfo(encryptKey, idSuffix, identifiers)
        		);
                
                DOMEncryptContext encryptContext = new DOMEncryptContext(
                    new UniXMLEncKeySelector(encryptKey)
                );
                
                encryptedData.encrypt(encryptContext);

		    }
			
		}
		
	}
	
	/**
	 * Przeprowadza rzeczywiste deszyfrowanie na podstawie przekazanych parametrów.
	 * 
	 * @param encryptedType obiekt "EncryptedData" (lub "EncryptedKey") podlegający deszyfrowaniu
	 * @param referencedKey klucz do deszyfrowania obiektu
	 * @param cipherData zaszyfrowane dane wskazywane przez CipherReference lub null
	 * @param baseURI bazowe URI kontekstu deszyfrowania
	 * @param keyReferenceRequired true - przekazany klucz musi być kluczem referencyjnym
	 * @return strumień danych odszyfrowanych z przekazanego obiektu
	 * @throws MarshalException
	 * @throws XMLEncryptionException
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyException
	 * @throws UniXMLEncException 
	 */
	private InputStream decryptEncryptedType(EncryptedType encryptedType, Key referencedKey, InputStream cipherData, String baseURI, boolean keyReferenceRequired) throws MarshalException, XMLEncryptionException, IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyException, UniXMLEncException, PKIException
	{
		// 1. pobieranie klucza szyfrującego obiekt
		log.debug("Pobieranie klucza szyfruj\u0105cego");
		
		Key encryptionKey = getDecryptionKey(encryptedType, referencedKey, keyReferenceRequired);
		
		if (null == encryptionKey)
			throw new UniXMLEncException(PKIErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA);
		
		String encryptionKeyAlgorithm = getAlgorithmURI(encryptionKey);
		
		if (!encryptionKeyAlgorithm.equals(encryptedType.getEncryptionMethod().getAlgorithm()))
			throw new UniXMLEncException(PKIErrorCode.UNI_XMLENC_KEY_TYPE_IS_NOT_COMPATIBLE_WITH_ENCRYPTION_ALGORITHM, encryptionKeyAlgorithm, encryptedType.getEncryptionMethod().getAlgorithm());
		
		// 2. utworzenie kontekstu deszyfrującego i 3. deszyfrowanie
        DOMDecryptContext decryptContext = new DOMDecryptContext(
            new UniXMLEncKeySelector(encryptionKey),
            (Element) ((DOMStructure) encryptedType).getNode()
		);
        decryptContext.setBaseURI(baseURI);
		
		if (null != cipherData) {
            decryptContext.setURIDereferencer(new EncryptURIDereferencer(cipherData));
		}
		
	    return encryptedType.decrypt(decryptContext);
	    
	}

	/**
	 * Przeprowadza rzeczywiste deszyfrowanie i podmianę na podstawie przekazanych parametrów.
	 * 
	 * @param encryptedData   - obiekt "EncryptedData"
	 * @param referencedKey   - klucz do deszyfrowania obiektu "EncryptedData"
	 * @param baseURI         - bazowe URI kontekstu deszyfrowania
	 * @param keyReferenceRequired - true - przekazany klucz musi być kluczem referencyjnym
	 * @throws MarshalException
	 * @throws XMLEncryptionException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyException
	 * @throws IOException
	 */
	private void decryptEncryptedDataAndReplace(EncryptedData encryptedData, Key referencedKey, String baseURI, boolean keyReferenceRequired) throws MarshalException, XMLEncryptionException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyException, IOException, UniXMLEncException, PKIException
	{
		// 1. pobieranie klucza szyfrującego obiekt
		log.debug("Pobieranie klucza szyfruj\u0105cego");
		
		Key encryptionKey = getDecryptionKey(encryptedData, referencedKey, keyReferenceRequired);
		
		if (null == encryptionKey)
			throw new UniXMLEncException(PKIErrorCode.UNI_XMLENC_KEY_OWNER_IS_NOT_RECIPIENT_OF_ENCRYPTED_DATA);

        String encryptionKeyAlgorithm = getAlgorithmURI(encryptionKey);
		
		if (!encryptionKeyAlgorithm.equals(encryptedData.getEncryptionMethod().getAlgorithm()))
			throw new UniXMLEncException(PKIErrorCode.UNI_XMLENC_KEY_TYPE_IS_NOT_COMPATIBLE_WITH_ENCRYPTION_ALGORITHM, encryptionKeyAlgorithm, encryptedData.getEncryptionMethod().getAlgorithm());
		
		// 2. utworzenie kontekstu deszyfrującego i 3. deszyfrowanie
        DOMDecryptContext decryptContext = new DOMDecryptContext(
            new UniXMLEncKeySelector(encryptionKey),
            (Element) ((DOMStructure) encryptedData).getNode()
		);

        decryptContext.setBaseURI(baseURI);
        encryptedData.decryptAndReplace(decryptContext);
	    
	}

	/**
	 * Inicjalizacja obiektu przechowującego DOM dokumentu.
	 * 
	 * @param dataInputStream strumień danych XML
	 * @throws IOException
	 * @throws PKIException 
	 */
	public EncryptedDataBuilder(InputStream dataInputStream) throws IOException, PKIException
	{
	    try {
		document = DOMUtils.parse(dataInputStream);
	    } catch (LSException e) {
	      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	    } catch (ParserConfigurationException e) {
	      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	    } catch (SAXException e) {
	      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	    }
	}
	
    /**
     * Inicjalizuje nowy pusty dokument XML.
     * @throws PKIException 
     */
	public EncryptedDataBuilder() throws PKIException
	{
	  try {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
    
         document = documentBuilderFactory.newDocumentBuilder().newDocument();
	  } catch (ParserConfigurationException e) {
	      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  }
	}
	
    /**
     * Szyfruje strumień danych binarnych, umieszczając element "EncryptedData" w przechowywanym dokumencie XML.
     * 
     * @param dataToEncrypt dane do zaszyfrowania
     * @param identifiers identyfikatory (certyfikaty, klucze publiczne) odbiorców danych
     *                    lub klucz tajny jako pierwszy element
     * @param cipherDataSource (opcjonalnie) miejsce zapisu szyfrogramu lub null, jeśli szyfrogram
     *                         ma pozostać w elemencie "EncryptedData"
     * @throws PKIException 
     */
	public void encryptBinaryData(InputStream dataToEncrypt, List<? extends Object> identifiers, ReferenceDataSource cipherDataSource) throws PKIException
	{
	  try {
		log.debug("Szyfrowanie danych binarnych");
		
		String idSuffix = "-" + UUID.randomUUID().toString();
		Key    encryptKey  = getEncryptionKey(identifiers.get(0));
    
	    EncryptedData encryptedDataElement = createEncryptedData(
    		new ToBeEncryptedOctetStream(new BufferedInputStream(dataToEncrypt)),
    		encryptKey,
			cipherDataSource,
			idSuffix,
			createKeyInfo(encryptKey, idSuffix, identifiers)
		);
	    
	    log.debug("Szyfrowanie elementu EncryptedData");
	    
        DOMEncryptContext encryptContext = new DOMEncryptContext(
            new UniXMLEncKeySelector(encryptKey),
            document
        );
        encryptedDataElement.encrypt(encryptContext);
	    
	    if (null != cipherDataSource) {
	    	log.debug("Podana zosta\u0142a lokalizacja zaszyfrowanych danych, zapis zaszyfrowanych danych ");
	    	IOUtils.copy(
	    		encryptedDataElement.getCipherText(),
	    		cipherDataSource.getOutputStream()
	    	);
	    }
	    
	    log.debug("Szyfrowanie danych binarnych zako\u0144czone");
      } catch (NoSuchAlgorithmException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (InvalidAlgorithmParameterException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (MarshalException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (XMLEncryptionException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (KeyException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (IOException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (CertificateEncodingException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (CertificateException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (NoSuchProviderException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      }
	}
    
    /**
     * Szyfruje całą zawartość głównego tagu dokumentu XML jako jeden element "EncryptedData".
     * 
     * @param identifiers certyfikaty / klucze publiczne odbiorców szyfrowanych danych
     *                    lub klucz tajny jako pierwszy element
     * @throws PKIException 
     */
	public void encryptXML(List<? extends Object> identifiers) throws PKIException
	{
	  try {
	    log.debug("Szyfrowanie ca\u0142ego dokumentu XML");
	    
	    log.debug("Pobieranie listy tag\u00f3w zawartych w tagu g\u0142\u00f3wnym szyfrowanego dokumentu XML");

	    NodeList nodes = document.getDocumentElement().getChildNodes();
	    
	    log.debug("Szyfrowanie pobranych tag\u00f3w {}.", nodes.getLength());
	    
	    encryptNodeList(nodes, identifiers);
	    
	    log.debug("Szyfrowanie ca\u0142ego dokumentu XML zako\u0144czona");
      } catch (NoSuchAlgorithmException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (InvalidAlgorithmParameterException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (MarshalException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (XMLEncryptionException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (KeyException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (CertificateEncodingException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (CertificateException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (NoSuchProviderException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      }
	}
	
	/**
	 * Szyfruje osobno każdy element dokumentu XML wskazany wyrażeniem XPath.
	 * 
	 * @param elementsToEncrypt wyrażenie XPath wskazujące szyfrowane tagi dokumentu
	 * @param identifiers certyfikaty / klucze publiczne odbiorców szyfrowanych danych
	 *                    lub klucz tajny jako pierwszy element
	 * @throws PKIException 
	 */
	public void encryptXML(String elementsToEncrypt, List<? extends Object> identifiers) throws PKIException
	{
	  try {
	    log.debug("Szyfrowanie wybranych tag\u00f3w ({}) dokumentu XML", elementsToEncrypt);
	    
	    log.debug("Pobieranie listy tag\u00f3w na podstawie wyra\u017cenia XPath: {}", elementsToEncrypt);

	    NodeList nodes = (NodeList) XPathFactory
		    .newInstance()
		    .newXPath()
		    .evaluate(
				elementsToEncrypt,
				document,
				XPathConstants.NODESET
			);
		
	    log.debug("Szyfrowanie pobranych tag\u00f3w {}.", nodes.getLength());
	    
	    encryptNodes(nodes, identifiers);
	    
	    log.debug("Szyfrowanie wybranych tag\u00f3w dokumentu XML zako\u0144czona");
      } catch (XPathExpressionException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      } catch (NoSuchAlgorithmException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } catch (InvalidAlgorithmParameterException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } catch (MarshalException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } catch (XMLEncryptionException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } catch (KeyException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } catch (CertificateEncodingException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } catch (CertificateException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  } catch (NoSuchProviderException e) {
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	  }
	
	}
	
	/**
	 * Deszyfruje wszystkie elementy "EncryptedData" w dokumencie, zastępując je odszyfrowaną treścią.
	 * 
	 * @param secretKey klucz deszyfrujący
	 * @param baseURI bazowe URI kontekstu deszyfrowania
	 * @throws IOException
     * @throws PKIException 
	 * @throws UniXMLEncException 
	 */
	public void decrypt(Key secretKey, String baseURI) throws IOException, UniXMLEncException, PKIException 
	{
		log.debug("Deszyfrowanie dokumentu XML (wszystkie elementy EncryptedData)");
		
		log.debug("Szukanie element\u00f3w EncryptedData");
		
		List<Element> encryptedDataElements = EncryptedDataUtil.getEncryptedDataElements(document);
		
		log.debug("Znaleziono " + encryptedDataElements.size() + " element\u00f3w EncryptedData");
		
		try {
		    
		    XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
			
			for (Element encryptedDataElement : encryptedDataElements) {
				
                DOMDecryptContext decryptContext = new DOMDecryptContext(
				    new KeySelectorImpl(),
				    encryptedDataElement
                );
				
			    decryptEncryptedDataAndReplace(
				    (EncryptedData) xmlEncryptionFactory.unmarshalEncryptedType(decryptContext),
					secretKey,
					baseURI,
					false
				);
				
			}
		
		} catch (InvalidAlgorithmParameterException e) {
	      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (MarshalException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (XMLEncryptionException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		
	}
	
	/**
	 * Deszyfruje wybrany element "EncryptedData" w dokumencie (poprzez identyfikator).
	 * 
	 * @param secretKey klucz deszyfrujący
	 * @param id - identyfikator wybranego elementu
	 * @param baseURI bazowe URI kontekstu deszyfrowania
	 * @throws IOException
     * @throws PKIException 
     * @throws UniXMLEncException 
	 */
	public void decrypt(Key secretKey, String id, String baseURI) throws IOException, UniXMLEncException, PKIException 
	{
		log.debug("Deszyfrowanie dokumentu XML (element EncryptedData id: " + id + ")");
		
		log.debug("Szukanie elementu EncryptedData");
		
		Element encryptedDataElement = EncryptedDataUtil.getEncryptedDataElement(document, id);
		
		if (null == encryptedDataElement) {
			log.error("Nie znaleziono szukanego elementu");
			throw new UniXMLEncException(PKIErrorCode.UNI_XMLENC_ENCRYPTED_DATA_ELEMENT_NOT_FOUND, id);
		}

		log.debug("Znaleziono szukany element");
		
		try {
		    XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
			
            DOMDecryptContext decryptContext = new DOMDecryptContext(
			    new KeySelectorImpl(),
                encryptedDataElement
            );
			
			decryptEncryptedDataAndReplace(
			    (EncryptedData) xmlEncryptionFactory.unmarshalEncryptedType(decryptContext),
				secretKey,
				baseURI,
				false
            );
		} catch (InvalidAlgorithmParameterException e) {
		      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	    } catch (NoSuchAlgorithmException e) {
	      throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (MarshalException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (XMLEncryptionException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
	}
	
    /**
     * Zwraca odszyfrowane dane dokumentu będącego elementem "EncryptedData".
     * 
     * @param secretKey klucz deszyfrujący
     * @param cipherData zaszyfrowane dane wskazywane przez CipherReference lub null
     * @param baseURI bazowe URI kontekstu deszyfrowania
     * @return strumień danych odszyfrowanych z wewnętrznego dokumentu
     * @throws IOException
     * @throws UniXMLEncException 
     * @throws PKIException 
     */
    public InputStream getDecryptedDocumentData(Key secretKey, InputStream cipherData, String baseURI) throws IOException, UniXMLEncException, PKIException
    {
        log.debug("Deszyfrowanie danych binarnych");

        if (!EncryptedDataUtil.isEncryptedDataDocument(document)) {
            log.error("Dokument nie jest elementem EncryptedData");
            throw new UniXMLEncException(PKIErrorCode.UNI_XMLENC_DOCUMENT_IS_NOT_ENCRYPTED_DATA);
        }
        
        try {

            log.debug("Deszyfrowanie danych binarnych zawartych w dokumencie");

            XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());

            DOMDecryptContext decryptContext = new DOMDecryptContext(
                new KeySelectorImpl(), 
                document.getDocumentElement()
            );
            
            return decryptEncryptedType(
                (EncryptedType) xmlEncryptionFactory.unmarshalEncryptedType(decryptContext),
                secretKey,
                cipherData,
                baseURI,
                false
            );

        } catch (MarshalException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (XMLEncryptionException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }
	
	/**
	 * Zwraca listę strumieni danych odszyfrowanych z kolejnych elementów "EncryptedData" dokumentu.
	 * 
     * @param secretKey klucz deszyfrujący
     * @param baseURI bazowe URI kontekstu deszyfrowania
	 * @return lista strumieni danych
     * @throws IOException
     * @throws UniXMLEncException 
     * @throws PKIException 
	 */
	public List<InputStream> getDecryptedElementsData(Key secretKey, String baseURI) throws IOException, UniXMLEncException, PKIException
	{
		List<InputStream>   result = new ArrayList<InputStream>();
		
		List<Element> encryptedDataElements = EncryptedDataUtil.getEncryptedDataElements(document);

		try {
		
		    XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
			
            for (Element encryptedDataElement : encryptedDataElements) {
                
    		    DOMDecryptContext decryptContext = new DOMDecryptContext(
                    new KeySelectorImpl(), 
                    encryptedDataElement
                );
                
                result.add( 
                    decryptEncryptedType(
                        (EncryptedType) xmlEncryptionFactory.unmarshalEncryptedType(decryptContext),
        			    secretKey,
            			null,
        				baseURI,
        				false
                    )
                );
            }
            
		} catch (MarshalException e) {
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XMLEncryptionException e) {
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyException e) {
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		
		return result;
		
    }
	
    /**
     * Zwraca strumień danych odszyfrowanych z elementu "EncryptedData" o podanym id.
     * 
     * @param secretKey klucz deszyfrujący
     * @param id identyfikator elementu dokumentu XML, z którego zostaną pobrane (i odszyfrowane) dane
     * @return strumień danych odszyfrowanych z elementu 
     * @throws IOException
     * @throws UniXMLEncException 
     * @throws PKIException 
     */
    public InputStream getDecryptedElementData(Key secretKey, String id) throws IOException, UniXMLEncException, PKIException
    {
        Element encryptedDataElement = EncryptedDataUtil.getEncryptedDataElement(document, id);
        
        if (null == encryptedDataElement) {
            log.error("Nie znaleziono szukanego elementu");
            throw new UniXMLEncException(PKIErrorCode.UNI_XMLENC_ENCRYPTED_DATA_ELEMENT_NOT_FOUND, id);
        }
        
        try {
            
            XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());

            DOMDecryptContext decryptContext = new DOMDecryptContext(
                new KeySelectorImpl(),
                encryptedDataElement
            );
        
            return
                decryptEncryptedType(
                    (EncryptedType) xmlEncryptionFactory.unmarshalEncryptedType(decryptContext),
                    secretKey,
                    null,
                    new File(".").toURI().toString(),
                    false
                );
                        
        } catch (MarshalException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (XMLEncryptionException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyException e) {
          throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        
    }
	
	/**
	 * Zwraca listę elementów "EncryptedData" dokumentu jako obiekty "EncryptedData".
	 * 
	 * @return lista obiektów "EncryptedData"
     * @throws PKIException 
	 */
	public List<EncryptedData> getEncryptedDataElements() throws PKIException
	{
		List<EncryptedData>     result = new ArrayList<EncryptedData>();
		
        XMLEncryptionFactory xmlEncryptionFactory = XMLEncryptionFactory.getInstance("DOM", new XSecProvider());
        List<Element> encryptedDataElements = EncryptedDataUtil.getEncryptedDataElements(document);

        EncryptedData encryptedData;
        
        for (Element encryptedDataElement : encryptedDataElements) {
            
            DOMDecryptContext decryptContext = new DOMDecryptContext(
                new KeySelectorImpl(), 
                encryptedDataElement
            );
            
            try {
              encryptedData = (EncryptedData) xmlEncryptionFactory.unmarshalEncryptedType(decryptContext);
              result.add(encryptedData);
            } catch (MarshalException e) {
              throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            }
            
        }
		
		return result;
		
	}
	
	/**
	 * Zwraca identyfikatory zawartych w dokumencie elementów EncryptedData.
	 */
	public List<String> getEncryptedDataElementIds()
	{
		List<String> result = new ArrayList<String>();
		
		List<Element> encryptedDataElements = EncryptedDataUtil.getEncryptedDataElements(document);
		
		String id;
		
        for (Element encryptedDataElement : encryptedDataElements) {
			
            id = encryptedDataElement.getAttribute("Id");

            // brak identyfikatora zastępowany pustym napisem
            if (null == id) 
                id = "";
        
            result.add(id);
		}
		
		return result;
	}
		
	/**
	 * Zapis DOM do strumienia (dokument).
	 * @throws PKIException 
	 */
	public void save(OutputStream destination) throws PKIException{
		try{
			DOMUtils.serialize(document, destination);
		}catch(TransformerException e){
		  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
}
