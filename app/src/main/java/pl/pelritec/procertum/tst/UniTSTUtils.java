package pl.pelritec.procertum.tst;

import iaik.tsp.TimeStampToken;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;

/**
 * Zdefiniowane metody wykorzystywane w ramach usługi TST
 */
public class UniTSTUtils {


    private final static Logger log = LoggerFactory.getLogger(UniTSTUtils.class);

	
	/**
	 * Pobiera certyfikat podpisujący znacznik czasu zawarty w znaczniku.
	 * Jeśli znacznik nie zawiera certyfikatu, przeszukiwany jest magazyn certyfikatów
	 * UniCertificateStoreManager. Następnie sprawdzane jest, czy certyfikat jest zaufany.
	 * 
	 * @param timeStampToken Token znacznika czasu
	 * @return <code>X509Certificate</code>
	 * @throws UniTSTException jeśli nie odnaleziono certyfikatu podpisującego lub nie jest on zaufany
	 * @throws UniCertificateStoreManagerException błąd procesu weryfikacji certyfikatu
	 * @throws PKIException inne błędy
	 */
    public static X509Certificate getSigningCertificate(TimeStampToken  timeStampToken)
			throws UniTSTException, UniCertificateStoreManagerException, PKIException {
		// szukamy po kolei
		// 1. certyfikat podpisujący zawarty w znaczniku czasu
		// 2. certyfikat identyfikowany przez SignerInfo w magazynie certyfikatów
		X509Certificate result = null;
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		
		log.debug("Pobieranie certyfikatu podpisującego znacznik czasu");

		
		// 1.
		log.debug("Pobieranie certyfikatu zawartego w znaczniku czasu");
		// A certificate embedded in the token takes precedence; the store is consulted only when
		// the token carries none.
		result = timeStampToken.getSigningCertificate();
		if(null==result) {
			log.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
			// 2. szukamy w managerze certyfikatu identyfikowanego przez SignerIdentifier
			log.debug("Szukamy w magazynie certyfikatów certyfkatu identyfikowanego przez pole SignerIdentifier pola SignerInfo znacznika czasu");
			// A null result from the store ends the lookup with SIGNER_CERTIFICATE_NOT_FOUND.
			result = csm.getCertificate(timeStampToken.getSignerInfo().getSignerIdentifier());
			if (null==result) {
				log.debug("Nie znaleziono certyfikatu w magazynie certyfikatów");
				throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_NOT_FOUND);
			}
			log.debug("Znaleziono certyfikat w magazynie certyfikatów");
		}
		else {
			log.debug("Znacznik czasu zawiera certyfikat podpisujący");
			if(log.isDebugEnabled()) {
				try {
					// Encoding errors here are only logged, so debug output can never abort the
					// lookup.
					log.debug("Certyfikat: "+Base64.encode(result.getEncoded()));
				} catch (Exception e) {
					log.debug("Błąd podczas kodowania certyfikatu TSA",e);
				}
			}
		}
		
		// sprawdzenie czy certyfikat podpisujący jest zaufany
		log.debug("Sprawdzenie czy certyfikat podpisujący jest zaufany");
		try {
			// The returned path is discarded; the call matters only for its exception. An embedded
			// certificate is checked as well.
			csm.getCertificationPath(result);
			log.debug("Certyfikat podpisujący jest zaufany");
		} catch (UniCertificateStoreManagerException e) {
			// Only a NOT_FOUND store error becomes NOT_TRUSTED; every other store error propagates
			// unchanged.
			if (e.getErrorCode() == PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND) {
				log.debug("Certyfikat podpisujący nie jest zaufany");
				throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED);
			}
			throw e;
		}
		
		
		log.debug("Pobieranie certyfikatu podpisującego znacznik czasu zakończone powodzeniem");
		return result;
	}
	
	

}
