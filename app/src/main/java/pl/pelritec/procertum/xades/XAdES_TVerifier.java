package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa wykonująca weryfikację podpisu w standardzie XAdES-T.
 */
class XAdES_TVerifier extends XAdESVerifier {
	
    private static final Logger log = LoggerFactory.getLogger(XAdES_TVerifier.class);


    /**
     * Dodanie do sygnatury znacznika czasu
     * @param signaturePolicy polityka podpisu
     * @param qualified podpis kwalifikowany
     * @throws UniX509Exception błąd weryfikacji certyfikatu
     * @throws IOException błąd odczytu
     * @throws PKIException ogólny błąd
     */
    private void addSignatureTimeStamp(XMLSignaturePolicy signaturePolicy, boolean qualified) throws UniX509Exception, IOException, UniXAdESVerifyException, PKIException {

        // The suffix, "-" plus a random 36-character UUID, keeps the ids of the added elements
        // unique. The three checked library exceptions become a PKIException with
        // EXTERNAL_EXCEPTION and the class name.
        try {
            log.debug("Tworzenie struktury XAdES-T podpisu");

            // add SignatureTimeStamp to document
            SignatureUtil.addTimeStamp(signatureDocument, verifiedSignature, "-" + UUID.randomUUID().toString(),
                    							signaturePolicy, qualified, verifyProperties
            );

            log.debug("Tworzenie struktury XAdES-T podpisu zakończone");

        }catch (XPathExpressionException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }catch (InvalidAlgorithmParameterException e){
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }catch (NoSuchAlgorithmException e){
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Weryfikacja znacznika czasu na podpisie
     * @param timeStamp znacznik
     * @param verifiedSignature podpis
     * @throws IOException błąd odczytu
     * @throws UniXAdESVerifyException błąd weryfikacji podpisu
     * @throws PKIException błąd ogólny
     */
    protected void verifyTimeStamp(XAdESTimeStamp timeStamp, XAdESSignature verifiedSignature, XMLSignaturePolicy signaturePolicy, boolean qualified, Date verifyTime) throws IOException, UniXAdESVerifyException, PKIException {

        // walidacja znacznika czasu
        validateTimeStamp(verifiedSignature, timeStamp);

        // validateTimeStamp runs first, so an invalid time-stamp signature fails before any trust
        // check. Next the TSA certificate must meet the policy trust condition, and only then is
        // its path verified. Status errors are rethrown as UniXAdESVerifyException with the same
        // error code and parameters.
        try {
            log.debug("Weryfikacja znacznika czasu id: " + timeStamp.getId() + " sygnatury id: " + verifiedSignature.getId());

            
           	PolicyConditionsChecker.checkTimeStampTrustCondition(signaturePolicy, timeStamp.getTimeStampToken().getTSACertificate(), false);



            // weryfikacja certyfikatu znacznika czasu
            verifyTimeStampCertificate(timeStamp, signaturePolicy, false, verifyTime);
        } catch (UniX509StatusException e) {
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }

        log.debug("Weryfikacja znacznika czasu sygnatury id: " + verifiedSignature.getId() + " zakończona");


    }



    /**
     * Walidacja poprawności podpisu znacznika czasu
     * @param verifiedSignature podpis
     * @param timeStamp znacznik
     * @throws UniXAdESVerifyException błąd weryfikacji podpisu
     */
    private void validateTimeStamp(XAdESSignature verifiedSignature, XAdESTimeStamp timeStamp) throws UniXAdESVerifyException {

        // A false validation result and an XMLSignatureException both end in
        // UNI_TST_TIME_STAMP_VERIFY_ERROR with the time-stamp id. On success
        // SIGNATURE_TST_INTEGRITY_VERIFICATION is also marked succeeded.
        try {
            log.debug("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: " + verifiedSignature.getId());
            // walidacja podpisu znacznika czasu
            if (!timeStamp.validate(validateContext)) {
                log.error("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: " + verifiedSignature.getId() + " nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, timeStamp.getId());
            }
            log.debug("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: " + verifiedSignature.getId() + " zakończona");
            SigVerCheckList chList = getCheckList();
            chList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
        } catch (XMLSignatureException e) {
            log.error("Walidacja podpisu znacznika czasu id: " + timeStamp.getId() + " sygnatury id: " + verifiedSignature.getId() + " nieudana", e);
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, timeStamp.getId());
        }
    }


    /**
     * Extends XAdES-BES verification with the signature time-stamp. If the signer certificate
     * failed the current-time status check, it is rechecked at the first valid time-stamp time.
     * Otherwise, for XAdES-T and above except XAdES-A, a missing time-stamp is added and the
     * time-stamp is verified.
     */
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCountersignature, XMLSignaturePolicy signaturePolicy, boolean qualified) throws IOException, UniXAdESVerifyException, PKIException {

     
    	PKIException exceptionToThrow = null;
        SigVerCheckList chList = getCheckList();
        
        // Registered before the XAdES-BES pass, so these tasks are in the check list even if that
        // pass throws.
        chList.putTasks(new SigVerTask [] {
            SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
        	SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION,
        	SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
        	SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION
        });
        
        // wyjątek z weryfikacji XAdES-BES jest zapamiętywany i rzucany później
        try {
            // Exceptions from XAdES-BES are held so the check list can still be examined. Non-PKI
            // exceptions are wrapped.
            super.verifySignatureElement(signatureElement, isCountersignature, signaturePolicy, qualified);
        } catch (PKIException e) {
            exceptionToThrow = e;
        } catch (Exception e) {
            exceptionToThrow = new PKIException(e);
        }
    	try {
			// A failed required task rethrows the held exception. If nothing was held, the check
			// list and the exceptions disagree, and a RuntimeException is thrown.
			chList.require(Status.SUCCEEDED, new SigVerTask [] {
					SigVerTask.INTEGRITY_VERIFICATION,
			        SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
			        SigVerTask.SIGNER_CERT_PATH_BUILDING
					});
		} catch (TaskStatusRequirementException e1) {
			if (null == exceptionToThrow) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e1);
			}
			throw exceptionToThrow;
		}
		
    	// This fallback can replace the earlier failure. If the certificate verifies at the
    	// time-stamp time, the method returns normally and the held exception is dropped. If no
    	// valid time-stamp date is found, or this check fails, the held exception is thrown and
    	// the fallback's own error is only logged.
    	if(
    		false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
    	) {
		    // Weryfikacja certyfikatu na aktualna date sie nie powiodla,
        	// wiec certyfikat jest weryfikowany na date z pierwszego waznego znacznika czasu podpisu.
        	// Jesli to sie nie uda, rzucany jest zapamietany wyjatek.
    		
    		Date firstValidSignatureTimestampDate = getFirstValidSignatureTimeStampDate(verifiedSignature, null, signaturePolicy, qualified);
    		
    		if (null == firstValidSignatureTimestampDate) {
    			if (null == exceptionToThrow) {
    				throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
    			}
    			throw exceptionToThrow;
    		}
    		
            // A non-null date means the time-stamp passed validateTimeStamp and verifyTimeStamp,
            // so its tasks are marked succeeded.
            chList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            chList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
            chList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
		    
            try {
                verifySigningCertificate(signaturePolicy, qualified, firstValidSignatureTimestampDate);
                chList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);

            } catch (Exception e) {
                log.error("Błąd podczas weryfikacji certyfikatu na czas ze znacznika czasu", e);
                throw exceptionToThrow;
            }
    	} else {
        
    		// Formats below XAdES-T, and XAdES-A, end here without adding or checking a
    		// time-stamp.
    		if(
    				format.getLevel() < ValidationDataFormat.XADES_T.getLevel() ||
    				ValidationDataFormat.XADES_A.equals(format)
    		) {
    			return;
    		}

	        // When no time-stamp exists, one is added and then fetched again from the signature,
	        // so the new element is the one verified. An existing time-stamp is verified as it is.
	        SignatureTimeStamp sigTst = SignatureUtil.getFirstSignatureTimeStamp(verifiedSignature);
	        if (null == sigTst) {
	        	addSignatureTimeStamp(signaturePolicy, qualified);
	        	sigTst = SignatureUtil.getFirstSignatureTimeStamp(verifiedSignature);
	        	chList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
	        	chList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
	        }
	        verifyTimeStamp(sigTst, verifiedSignature, signaturePolicy, qualified, null);
	        chList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
	        chList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
	        chList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
	        
    	}

    }

    
    /**
     * Rozpoznanie daty na pierwszym znaczniku czasu podpisu.
     * 
     * @param verifiedSignature podpis
     * @param verifyTime czas weryfikacji certyfikatu znacznika czasu
     * @param signaturePolicy polityka podpisu
     * @param qualified podpis kwalifikowany
     * @return czas z pierwszego znacznika czasu lub null, jeśli go brak albo nie jest poprawny
     */
    protected Date getFirstValidSignatureTimeStampDate(XAdESSignature verifiedSignature, Date verifyTime, XMLSignaturePolicy signaturePolicy, boolean qualified) {
		// Returns null rather than throwing in four cases: there is no time-stamp, its signature
		// is invalid, a check in verifyTimeStamp fails (this is logged), or it carries no token.
		Date firstDate = null;

		// pobranie SignatureTimeStamp
		SignatureTimeStamp firstTst = SignatureUtil.getFirstSignatureTimeStamp(verifiedSignature);

		// jesli nie znaleziono znacznika, zwracany jest null
		if (null == firstTst) {		
		} else {

			// walidacja podpisu znacznika czasu
			try {
				validateTimeStamp(verifiedSignature, firstTst);
			} catch (UniXAdESVerifyException e) {
				// brak poprawnosci samego znacznika czasu
				return null;
			}

			// weryfikacja certyfikatu i statusu znacznika czasu i poprawnosci danych
			try {
	    		verifyTimeStamp(firstTst, verifiedSignature, signaturePolicy, qualified, verifyTime);
	    	    TimeStampToken firstTstToken = firstTst.getTimeStampToken();
	    	    if (null != firstTstToken) {
	    	    	firstDate = firstTstToken.getTime();
	    	    }
	        	
	        } catch (Exception e) {
	    		log.error("Znacznik czasu z podpisu nie jest zaufany lub ważny", e);		
	        }
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Pierwszy ważny czas ze znacznika czasu z podpisu: {}", firstDate);
		}
		return firstDate;
	}
	
    /**
     * Konstruktor. Jako parametr przyjmuje strumień, który ma zawierać podpis w standardzie XAdES-T
     *
     * @param signature      dokument xml z sygnaturą
     * @param verifyProperties ustawienia walidacji
     */
    public XAdES_TVerifier(InputStream signature, VerifyProperties verifyProperties, ValidationDataFormat format) throws IOException, PKIException {
        super(signature, verifyProperties);
        this.format = format;
    }
    
}
