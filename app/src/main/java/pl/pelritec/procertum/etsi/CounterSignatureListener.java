package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa wywoływana przez bibliotekę IAIK JCE w trakcie generowania
 * podpisu. Wykonuje kontrasygnatę dla struktury SignedData i sprawdza poprawność
 * wygenerowanej kontrasygnaty. Klasa pobiera parametry funkcji kontrasygnaty w konstruktorze.
 */
class CounterSignatureListener extends UniSDSEncodeListener {

	private static final Logger log = LoggerFactory.getLogger(CounterSignatureListener.class);

	/** Certyfikat podpisujący kontrasygnatę */
	X509Certificate counterSigner;
	
	/** Klucz prywatny do podpisu kontrasygnaty */
	PrivateKey privateKey;
	
	/** Algorytm skrótu używany podczas kontrasygnowania */
	AlgorithmID digestAlg;
	
	/** Algorytm podpisu używany podczas kontrasygnowania */
	AlgorithmID signatureAlg;
	
	/** Wymaganie certyfikatu kwalifikowanego */
	private boolean qualified;
	
	/** Polityka podpisu.*/
	SignaturePolicy signaturePolicy;

	/**
	 * -1 means every top-level signer is counter-signed in afterComputeSignature. Zero or more
	 * selects the one signature with that id, which may be a SignerInfo or a nested
	 * countersignature.
	 */
	int idToBeCounterSigned = -1;
	
	/**
	 * Counter for the recursive search: it is incremented once per countersignature visited,
	 * before comparing with idToBeCounterSigned. Ids therefore follow depth-first, pre-order
	 * position. It is never reset here, so one listener serves one search.
	 */
	int signatureIndex = -1;
	
	boolean signatureFound = false;
	
	/**
	 * Certyfikat użytkownika, z którego podpisem ma być
	 * będzie wykonywana kontrasygnata.
	 */
	X509Certificate certOfSignerToBeCounterSigned;

	CounterSignatureListener() {
		super();
		// Default signature algorithm. A null signatureAlgorithm passed to the detailed
		// constructor leaves it in place.
		signatureAlg = AlgorithmID.rsaEncryption;
	}
	
	/**
	 * Konstruktor szczegółowy. Przekazywane są parametry kontrsygnatury.
	 * @param   counterSigner  Certyfikat podpisujący kontrasygnatę
	 * @param   privateKey  Klucz do podpisu
	 * @param   signaturePolicy  Polityka podpisu
	 * @param   qualified  Determinuje czy używany certyfikat musi być certyfikatem kwalifikowanym
	 * @param   digestAlgorithm  Algorytm skrótu
	 * @param   signatureAlgorithm  Algorytm podpisu
     * @param   signatureId  Identyfikator podpisu, który ma zostać kontrasygnowany
	 */
	public CounterSignatureListener(X509Certificate counterSigner,
			PrivateKey privateKey, SignaturePolicy signaturePolicy, boolean qualified,
			AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, int signatureId) {
		this();
		this.counterSigner = counterSigner;
		this.digestAlg = digestAlgorithm;
		this.privateKey = privateKey;
	
		this.idToBeCounterSigned = signatureId;
		this.signaturePolicy = signaturePolicy;
		this.qualified = qualified;
		
		if (signatureAlgorithm != null) {
			this.signatureAlg = signatureAlgorithm;
		}
	}

	/**
	 * @param   counterSigner  Certyfikat podpisujący kontrasygnatę
	 * @param   privateKey  Klucz do podpisu
	 * @param   digestAlgorithm  Algorytm skrótu
     * @param   signatureId  Identyfikator podpisu, który ma zostać kontrasygnowany
	 */
	public CounterSignatureListener(X509Certificate counterSigner,
			PrivateKey privateKey, SignaturePolicy signaturePolicy, boolean qualified,
			AlgorithmID digestAlgorithm, int signatureId) {
		// Passing null keeps the rsaEncryption default set by the no-argument constructor.
		this(counterSigner, privateKey, signaturePolicy, qualified, digestAlgorithm, null, signatureId);
	}
	
	public void setCertOfSignerToBeCounterSigned(
			X509Certificate certOfSignerToBeCounterSigned) {
		this.certOfSignerToBeCounterSigned = certOfSignerToBeCounterSigned;
	}
	
	public X509Certificate getCertOfSignerToBeCounterSigned()
	{
		return certOfSignerToBeCounterSigned;
	}

	/**
	 * Wywoływana przez bibliotekę IAIK JCE przed wykonaniem
	 * podpisu. Nie używana w tym przypadku.
	 */
	protected void beforeComputeSignature(SignedDataStream signedData)
			throws CMSException {

	}
	

	/**
	 * Wywoływana przez bibliotekę IAIK JCE po wykonaniu
     * podpisu. Metoda wykonuje kontrasygnatę dla struktury SignedData.
	 */
	protected void afterComputeSignature(SignedDataStream signedData)
			throws CMSException {
		// Sprawdzanie czy w strukturze jest conajmniej jeden podpis
		log.debug("Sprawdzanie czy w strukturze jest conajmniej jeden podpis");
		// The CMSException thrown here carries only a message, so the specific PKIErrorCode is
		// kept in the inherited exception field for the caller.
		if (  signedData.getSignerInfos().length < 1 ) {
			exception = new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED );
			throw new CMSException ("Brak SignerInfos w strukturze");
		}
		else if ( this.idToBeCounterSigned > -1 ) {
            if (log.isDebugEnabled()) {
                log.debug("Wykonywanie kontrasygnaty podpisu o id " + idToBeCounterSigned);
            }
			// Any failure, checked or runtime, is rethrown as CMSException. The original is kept
			// in exception.
			try {
				searchAndCounterSign(signedData);
			}
			catch (Exception e) {
                log.error("Błąd podczas generowania kontrasygnaty", e);
				this.exception = e;
                throw new CMSException("Błąd podczas generowania kontrasygnaty: " + e.getMessage());
			}
		}
		else {
            if (log.isDebugEnabled()) {
                log.debug("Wykonywanie kontrasygnaty wszystkich podpisów (z pominięciem kontrasygnat)");
            }
			try {
				// Each top-level SignerInfo gets its own new countersignature. Existing
				// countersignatures are not descended into, so they are not counter-signed.
				SignerInfo[] signerInfos = signedData.getSignerInfos();
		
				for (int i = 0; i < signerInfos.length; i++) {
					SignerInfo signerInfo = signerInfos[i];
					CounterSignature cs = counterSign(signedData, signerInfo);
		
					// dodanie CS do sygnowanych danych 
					signerInfo.addUnsignedAttributes( new Attribute[] { new Attribute(cs) } );
				}
			}
			catch (Exception e) {
                log.error("Błąd podczas generowania kontrasygnaty", e);
				this.exception = e;
                throw new CMSException("Błąd podczas generowania kontrasygnaty: " + e.getMessage());
			}
		}
	}
	
	/**
     * Szuka podpisu o identyfikatorze=idToBeCounterSigned i wykonuje do niego kontrasygnatę
     * Do kontrasygnaty używa certyfikatu counterSigner oraz parametrów polityki podpisu signaturePolicy.
     * Metoda wykorzystywana jest podczas dopodpisywania dokumentu kontrasygnatą.
	 * @param signedData
	 * @throws SignatureException
	 * @throws CMSException
	 * @throws CodingException
	 * @throws UniCertificateStoreManagerException
	 * @throws CertificateException
	 * @throws PKIException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 */
	private void searchAndCounterSign(SignedDataStream signedData)
			throws SignatureException, CMSException, CodingException,
			UniCertificateStoreManagerException, CertificateException,
			PKIException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException 
    {
		// Sprawdzanie wersji IAIK
		IAIK iaik = new IAIK();
		// This throws a RuntimeException, which afterComputeSignature catches and wraps like any
		// other failure.
		if (iaik.getVersion() < 3.16) {
			throw new RuntimeException(
					"Nieobsługiwana wersja biblioteki IAIK JCE. Wymagana wersja 3.16 lub wyższa");
		}

		// The lookup may return a SignerInfo or a CounterSignature. Any other result, null
		// included, is reported as an unknown id carrying the requested number.
		Object signatureToSign = UniETSIUtils.searchForSignById(signedData, this.idToBeCounterSigned);
        
		if (signatureToSign instanceof SignerInfo) {
			CounterSignature newCS = counterSign(signedData, signatureToSign);										
			
			((SignerInfo) signatureToSign).addUnSignedAttribute( new Attribute(newCS) );
		} else if (signatureToSign instanceof CounterSignature) {
			CounterSignature newCS = counterSign(signedData, signatureToSign);										
			
			((CounterSignature) signatureToSign).addUnsignedAttributes( new Attribute[] { new Attribute(newCS) } );
		} else {
			// jeżeli nie znaleziono podpisu o podanym id to wystąpi błąd
			throw new UniETSIException( PKIErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND, Integer.toString(this.idToBeCounterSigned) );
		}
	}

	
  
    /** Przeszukuje istniejące kontrasygnaty, w poszukiwaniu id podpisu do którego ma powstać kontrasygnata
     * @param signedData dane sygnowane
     * @param cs kontrasygnatura
     * @throws CMSException Błąd składni CMS
     * @throws CertificateException Błąd certyfikatu podczas kontrasygnowania
     * @throws IOException Błąd odczytu sygnowanych danych
     * @throws InvalidKeyException Nieprawidłowy klucz prywatny
     * @throws NoSuchAlgorithmException Algorytm nie jest obsługiwany
     * @throws KeyStoreException Błąd magazynu przy odczycie certyfikatu
     * @throws NoSuchProviderException Brak providera kryptograficznego
     */
	private void searchAndCounterSign(SignedDataStream signedData,
			CounterSignature cs) throws 
                                        UniCertificateStoreManagerException,
                                        PKIException, CertificateException,
                                        CodingException, IOException,
                                        SignatureException,  CMSException, 
                                        InvalidKeyException, 
                                        NoSuchAlgorithmException, 
                                        KeyStoreException, NoSuchProviderException 
	{		
		// Null when cs has no countersignatures; then cs is left untouched.
		Attribute[] counterSignatureAttrs = SignerInfoBuilder.getUnsignedAttributes(cs, ObjectID.countersignature);
										
		if (counterSignatureAttrs != null)
		{
		
			// przeglądanie kontrasygnat
			for (int j = 0; j < counterSignatureAttrs.length; j++) {
				CounterSignature counterSignature = (CounterSignature)counterSignatureAttrs[j].getAttributeValue();			
				
				// sprawdzenie czy w tym miejscu ma zostać wykonana kontrasygnata
				this.signatureIndex ++;
				
				// dopodpisanie kontrasygnatą
				if ( this.idToBeCounterSigned == this.signatureIndex) {
					this.signatureFound = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Znaleziono podpis o id = " + this.idToBeCounterSigned + " (CounterSignature)");
                    }

					// wygenerowanie nowej kontrasygnaty
					CounterSignature newCS = counterSign(signedData, counterSignature);										
					
					// dodanie nowej kontrasygnaty
					counterSignature.addUnsignedAttributes( new Attribute[] { new Attribute(newCS) } );
					
					// podmiana atrybutu
					counterSignatureAttrs[j] = new Attribute(counterSignature);
					
				} else {
					// nieznaleziono w tym miejscu podpisu więc idz dalej
					searchAndCounterSign(signedData, counterSignature);
					
					// The attribute is rebuilt from the countersignature, which the recursion may
					// have changed, so the array written back below carries the nested additions.
					counterSignatureAttrs[j] = new Attribute(counterSignature);
				}				
				
																										
			}										
							
			
			//////////////////////////////////////////
			// Modyfikacja danych
			SignerInfoBuilder.removeUnSignedAttribute(cs, ObjectID.countersignature);
				
			// dodanie kontrasygnatur
			cs.addUnsignedAttributes(counterSignatureAttrs);
		}
		
	}

	
    /**
     * Generuje podpis (kontrasygnatura) w strukturze CMS
     * @param signedData dane sygnowane
     * @param signatureToSign struktura gdzie ma powstać podpis
     */
	private CounterSignature counterSign(SignedDataStream signedData,
			Object signatureToSign) throws SignatureException, CMSException, 
			InvalidKeyException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException,
			UniCertificateStoreManagerException, NoSuchProviderException,
			IOException, PKIException, CodingException
    {
        if (log.isDebugEnabled()) {
            log.debug("Generowanie struktury kontrasygnaty");
        }
		
		///////////////////////////////////////////
		// budowanie struktury kontrasygnatury
		//
		CounterSignature counterSignature = new CounterSignature(
				new IssuerAndSerialNumber(this.counterSigner), digestAlg,
				signatureAlg, this.privateKey);

		
		// Parametry podpisu
		SignerInfoBuilder.addSignedAttributes(counterSignature, this.signaturePolicy,
				this.counterSigner, this.signProperties);
		
		// Dodanie certyfkatów kontrasygnaty do struktury
		SignedDataBuilder.addCertificate(signedData, this.counterSigner);

		// Podpisanie 
		if (signatureToSign instanceof SignerInfo) {
			counterSignature.counterSign((SignerInfo) signatureToSign);
		}
		
		if (signatureToSign instanceof CounterSignature) {
			counterSignature.counterSign((CounterSignature) signatureToSign);
		}

		// Uzupełnienie struktury kontrasygnatury
		SignerInfoBuilder.addUnsignedAttributes(signedData, counterSignature,
				this.signaturePolicy, this.qualified, this.counterSigner, this.signProperties);

		
		///////////////
		// SPRAWDZENIE
		// 
		if (signatureToSign instanceof SignerInfo) { 
			// Verifying straight away with the counter-signer's public key makes a key/certificate
			// mismatch throw here. The caller's addUnsignedAttributes is then never reached and
			// nothing is attached.
			counterSignature.verify(this.counterSigner.getPublicKey(),
					(SignerInfo) signatureToSign);
		}
		if (signatureToSign instanceof CounterSignature) { 
			counterSignature.verify(this.counterSigner.getPublicKey(),
					(CounterSignature) signatureToSign);
		}
		
        if (log.isDebugEnabled()) {
            log.debug("Generowanie struktury kontrasygnaty zakończone");
        }
		
		return counterSignature;
	}
}
