package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESTimeStamp;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * klasa przeznaczona do weryfikacji podpisów w formacie XAdES-A
 */
class XAdES_AVerifier extends XAdES_X_LVerifier {
	
	private static final Logger log = LoggerFactory.getLogger(XAdES_AVerifier.class);
	
	/**
	 * Dodaje znacznik czasu ArchiveTimeStamp do sygnatury
	 * 
	 * @param signaturePolicy - używana polityka podpisu
	 * @param qualified - poświadczenie kwalifikowanym znacznikiem czasu
	 * @param baseURI bazowy URI kontekstu walidacji
	 * @param dereferencer obiekt tłumaczący identyfikatory Id danych podpisywanych na rzeczywiste dane
	 * 
	 * @throws PKIException
	 */
	private void addArchiveTimeStamp(
			XMLSignaturePolicy 	signaturePolicy,
			boolean							qualified,
			String							baseURI,
			URIDereferencer 				dereferencer)
			throws PKIException   {
		
		// A new random suffix on every call means that repeated archive stamping of the same
		// signature never reuses an Id suffix.
		String idSuffix = "-"+UUID.randomUUID().toString();
		try {
		
			log.debug("Tworzenie struktury XAdES-A podpisu");
			SignatureUtil.addArchiveTimeStamp(
					signatureDocument,this.verifiedSignature, idSuffix, 
					signaturePolicy, qualified, baseURI, dereferencer, verifyProperties);
			
		} catch (XPathExpressionException e) {
			// The three checked exceptions are all wrapped the same way: EXTERNAL_EXCEPTION with
			// the exception class name as the parameter.
			throw new PKIException (e,
					PKIErrorCode.EXTERNAL_EXCEPTION,
					e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException (e,
					PKIErrorCode.EXTERNAL_EXCEPTION,
					e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			
			throw new PKIException (e,
					PKIErrorCode.EXTERNAL_EXCEPTION,
					e.getClass().getName());
		}		
	}
	

	private void verifyArchiveTimeStamp(
			DOMValidateContext 		 			validateContext,
			ArchiveTimeStamp 					archiveTimeStamp,
			XMLSignaturePolicy 	signaturePolicy, 
			boolean									qualified,
			Date verifyDate)
		throws PKIException, IOException {

		// A null verifyDate means verification at the current time.
		log.debug("Weryfikacja elementu ArchiveTimeStamp id: "
				+archiveTimeStamp.getId()+" sygnatury id: "
				+this.verifiedSignature.getId()
				+". Weryfikacja na: "+(null == verifyDate?"czas bieżący":verifyDate.toString())+"");
		
		try {
			log.debug("Walidacja elementu ArchiveTimeStamp id: "
					+archiveTimeStamp.getId()+" sygnatury id: "
					+this.verifiedSignature.getId());
			// A failed validation is reported with both the signature Id and the archive timestamp
			// Id.
			if (false == archiveTimeStamp.validate(validateContext)) {
				log.debug("Walidacja elementu ArchiveTimeStamp id: "
						+archiveTimeStamp.getId()+" sygnatury id: "
						+this.verifiedSignature.getId()
						+" nieudana");
				throw new UniXAdESVerifyException (
						PKIErrorCode.UNI_XADES_VERIFY_ARCHIVE_TIME_STAMP_VALIDATION_FAILED,
	        			verifiedSignature.getId(),
	        			archiveTimeStamp.getId());
			}

			log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
        	// The trust check and the certificate check both pass false for the qualified flag,
        	// whatever value the caller gives.
        	PolicyConditionsChecker.checkTimeStampTrustCondition(
        			signaturePolicy, archiveTimeStamp.getTimeStampToken().getTSACertificate(),
        			false);
        	verifyTimeStampCertificate(
        			archiveTimeStamp, signaturePolicy, false, verifyDate);
		 
		 } catch (XMLSignatureException e) {
			 throw new PKIException (e,
						PKIErrorCode.EXTERNAL_EXCEPTION,
						e.getClass().getName());
		 }
		 log.debug("Walidacja elementu ArchiveTimeStamp id: "
					+archiveTimeStamp.getId()+" sygnatury id: "
					+this.verifiedSignature.getId()
					+" zakończona");
	}

	/**
	 * walidacja elementów XAdES-A podpisu</br>
	 * 
	 * @param signatureElement element sygnatury
	 * @param archiveTimeStamps archiwalne znaczniki czasu
	 * @param signaturePolicy polityka podpisu
	 * @param qualified wskazuje czy poświadczenie znacznika czasu jest dokonywane kwalifikowanym pomiar czasu
	 * @throws UniXAdESVerifyException
	 * @throws PKIException 
	 * @throws IOException 
	 */
	private void verifyArchiveTimeStamps(
			Element 																signatureElement,
			List<ArchiveTimeStamp>	archiveTimeStamps,
			XMLSignaturePolicy 		signaturePolicy,
			boolean																	qualified)
			throws UniXAdESVerifyException, PKIException, IOException    {
			
		log.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: "+this.verifiedSignature.getId());
	
		/**
		 * każdy znacznik weryfikowany na czas następnego, ostatni na czas bieżący
		 */
		for (int i=0; i<archiveTimeStamps.size(); i++) {

			// Each stamp is verified at the time of the next one, and the last one at the current
			// time (null). Example: for stamps at T1, T2 and T3, stamp 1 is verified at T2, stamp
			// 2 at T3 and stamp 3 now. This relies on the list being in chronological order. An
			// empty list does nothing here.
			if (archiveTimeStamps.size() == i+1) {
				verifyArchiveTimeStamp(
						validateContext, 
						archiveTimeStamps.get(i),
						signaturePolicy,
						qualified,
						null);	
			} else {
				verifyArchiveTimeStamp(
						validateContext, 
						archiveTimeStamps.get(i),
						signaturePolicy,
						qualified,
						archiveTimeStamps.get(i+1).getTimeStampToken().getTime());	
			}

		}
		log.debug("Weryfikacja wszystkich elementów ArchiveTimeStamp sygnatury id: "
				+this.verifiedSignature.getId()
				+" zakończona");		
	}
	
	  private void verifySignatureTimeStampCertificates (
					XMLSignaturePolicy signaturePolicy, 
					boolean							qualified,
					Date verifyDate) 
					throws IOException, UniXAdESVerifyException, PKIException   {

		  try {
	            List<SignatureTimeStamp> timeStamps
	            	= SignatureUtil.getUnsignedProperty (
							this.verifiedSignature,
							ObjectID.timeStampToken);
	            
	            // Every signature timestamp found is checked as non-qualified at verifyDate. No
	            // timestamps means no checks.
	            for (SignatureTimeStamp timeStamp: timeStamps) {
	            	/**
	            	 * certyfikat wystawcy ZS podpisu z własności nieopodpisanych powinien
	            	 * spełniać warunku podstawowe dla znaczników czasu używanych do dodawania
	            	 * własności
	            	 */
	            	PolicyConditionsChecker.checkTimeStampTrustCondition(
	            			signaturePolicy, timeStamp.getTimeStampToken().getTSACertificate(),
	            			false);
	            	verifyTimeStampCertificate(
			        		timeStamp, signaturePolicy, false, verifyDate);                    
	            }

				
	        } catch (UniX509StatusException e) {
	    		// The status error is rethrown with its own error code and parameters.
	    		throw new UniXAdESVerifyException (
	    				e,
	    				e.getErrorCode(),
	    				e.getErrorCodeParams());
	        }


		  
	  }
	  
		private void verifyRefsTimeStampCertificates (
				XMLSignaturePolicy signaturePolicy, 
				boolean							qualified,
				Date verifyDate) 
				throws IOException, UniXAdESVerifyException, PKIException   {

	        try {
	            List<XAdESTimeStamp> timeStamps
	            	= SignatureUtil.getUnsignedProperty (
							this.verifiedSignature,
							ObjectID.id_aa_ets_escTimeStamp);
	            for (XAdESTimeStamp timeStamp: timeStamps) {

	            	// The escTimeStamp stamps are always checked as non-qualified.
	            	PolicyConditionsChecker.checkTimeStampTrustCondition(
	            			signaturePolicy, timeStamp.getTimeStampToken().getTSACertificate(),
	            			false);
	            	verifyTimeStampCertificate(
			        		timeStamp, signaturePolicy, false, verifyDate);                    
	            }
	        } catch (PKIException e) {
	        	// The error is logged and rethrown unchanged.
	        	log.error("Błąd podczas weryfikacji znacznika czasu id_aa_ets_escTimeStamp",e);
	        	throw e;
	        }


	        try {
	            List<XAdESTimeStamp> timeStamps
	            	= SignatureUtil.getUnsignedProperty (
							this.verifiedSignature,
							ObjectID.id_aa_ets_certCRLTimestamp);
	            for (XAdESTimeStamp timeStamp: timeStamps) {

	            	// Unlike the escTimeStamp stamps above, the certCRLTimestamp stamps use the
	            	// caller's qualified flag.
	            	PolicyConditionsChecker.checkTimeStampTrustCondition(
	            			signaturePolicy, timeStamp.getTimeStampToken().getTSACertificate(),
	            			qualified);
	            	verifyTimeStampCertificate(
			        		timeStamp, signaturePolicy, qualified, verifyDate);                    
	            }

	        } catch (PKIException e) {
	        	log.error("Błąd podczas weryfikacji znacznika czasu id_aa_ets_certCRLTimestamp",e);
	        	throw e;
	        }


		}
	
    @Override
	protected void verifySignatureElement(
			Element signatureElement, 
			boolean 				isCountersignature,
			XMLSignaturePolicy 		signaturePolicy, 
			boolean 				qualified) 
			throws IOException,UniXAdESVerifyException, PKIException {
    	/**
    	 * w przypadku wykrycia błędu wyjątek zgłoszony jako błąd odpowiadający 
    	 * niższemu poziomowi.
    	 */
    	 
		/**
		 *  TODO;
		 *  należy pomyśleć nad mechanizmem parowania awarii
		 *  Rezultatem może być info (w komunikacie) lub wyjątek
		 *  
		 *  czy sprawdzić tu sekwencję: kolejny znacznik TS
		 *  powinien być późniejszy niż ta bezpośrednio przed nim, ale wcześniejszy niż wszystkie dalej
		 */
		SigVerCheckList chList = getCheckList();
    	// These tasks go into the checklist before the base verification runs, and the steps below
    	// mark them SUCCEEDED.
    	chList.putTasks(
				SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
				SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
				SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION,
				SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION);
    			
    	PKIException exceptionToThrow = null;
		// As in the base class, an exception from the lower level is held so that the archive
		// timestamps can still be checked.
		try {

			super.verifySignatureElement(signatureElement, isCountersignature, signaturePolicy, qualified);
	
		} catch (PKIException e) {
			exceptionToThrow = e;
		} catch (Exception e) {
			exceptionToThrow = new PKIException (e);
		}

		
		
		
		try {
			// Integrity, policy/structure and signer path building must all have succeeded.
			// Otherwise the held exception is thrown, or a RuntimeException if nothing was thrown.
			chList.require(Status.SUCCEEDED,
					SigVerTask.INTEGRITY_VERIFICATION,
					SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
					SigVerTask.SIGNER_CERT_PATH_BUILDING);
		} catch (TaskStatusRequirementException e) {
			if (null == exceptionToThrow)
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			throw exceptionToThrow;
		}
    	
  		
		// The archive branch below runs only when the signer path failed at all three times:
		// current, TST and TST on values. Otherwise the else branch at the end handles the
		// signature.
		RefsOnlyTimeStamp firstRefsOnlyTimeStamp = null;
		ArchiveTimeStamp firstArchiveTimeStamp = null;
		SigAndRefsTimeStamp firstSigAndRefsTimeStamp = null;
		
		/**
		 * walidacja i weryfikacja certyfikatu znacznika czasu podpisu. certyfikatu wystawcy
		 * mogą być członami niespójnych łańcuchów zaufania (jeden do ZS, a inny do CRL) ale ze
		 * sobą będą bezpośrednio związane (bezpośredni łańcuch weryfikacji).
		 * Jeśli tylko cała sygnatura i pozostałości kwalifikowana to musi być certyfikat
		 * kwalifikowany i tak ma być. 
		 * Ale może być tak, że całość sygn i 
		 * pozostałości ma być niekwalifikowanym ale CRL musi być kwalifikowanym.
		 */

    	/**
    	 * uwzględnienie wymogu zachowania spójności znaczników czasu przedstawionego przy
    	 * omawianiu RefOnlyTimeStamp (znacznik czasu po zbieraniu wartości musi być ostatnim
    	 * ze znaczników dla podpisu.
    	 */
		if ((false == Status.SUCCEEDED.equals(chList.getTaskInfo(
						SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)))
				&& (false == Status.SUCCEEDED.equals(chList.getTaskInfo(
										SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)))
				&& (false == Status.SUCCEEDED.equals(chList.getTaskInfo(
										SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION)))) {
				

			/**
			 * uzyskanie wszystkie archiwalne znaczniki czasu
			 */
			List<ArchiveTimeStamp> archiveTimeStamps = 
				SignatureUtil.getArchiveTimeStamps(
						this.verifiedSignature);
			
			// Without archive timestamps there is nothing that can cover the failed signer checks,
			// so the held exception is thrown.
			if ((null == archiveTimeStamps) || (true == archiveTimeStamps.isEmpty())) {

				if (null == exceptionToThrow)
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
				throw exceptionToThrow;

			}		
			 
			// An exception from the archive timestamps is thrown at once and is not collected.
			// Later steps dereference firstArchiveTimeStamp without a null check.
			this.verifyArchiveTimeStamps(
					signatureElement,
					archiveTimeStamps,
					signaturePolicy,
					qualified);
			
			/** uzyskajuemy pierwszy archiwalny znacznik czasu (chronologiczny)*/
			firstArchiveTimeStamp = SignatureUtil.getFirstArchiveTimeStamp(this.verifiedSignature);
			
			/** uzyskanie pierwszego znacznika czasu podpisu i poz (chronologiczny)*/
			firstSigAndRefsTimeStamp = SignatureUtil.getFirstSigAndRefsTimeStamp(this.verifiedSignature);
			// The sig-and-refs and refs-only stamps may be null. Their checks below are skipped
			// when they are.
			firstRefsOnlyTimeStamp = SignatureUtil.getFirstRefsOnlyTimeStamp(this.verifiedSignature);
			
			// This block runs only if the signature TST path has not succeeded, either at the
			// current time or at the X time. In each try, only the first exception is kept and
			// later ones are dropped, so the remaining checks still run.
			if ((false == Status.SUCCEEDED.equals(chList.getTaskInfo(
								SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)))
					&& (false == Status.SUCCEEDED.equals(chList.getTaskInfo(
								SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION)))) {

				/** baza dla sukcesu kategorii certpath */
				try {

					// The sig-and-refs stamp is verified at the time of the first archive stamp.
					if (null != firstSigAndRefsTimeStamp) {
						/** walidacja certów sig&&ref znacznika */
						this.verifySigAndRefsTimeStamp(
								firstSigAndRefsTimeStamp,
								signaturePolicy,
								qualified,
								firstArchiveTimeStamp.getTimeStampToken().getTime());

		    			chList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
		    					Status.SUCCEEDED);
					}
				} catch (PKIException e) {if (null == exceptionToThrow) exceptionToThrow = e;}

				try {
					// The refs-only stamp is also verified at the time of the first archive stamp.
					if (null != firstRefsOnlyTimeStamp) {
						/** walidacja znacznika podpisu*/
						this.verifyRefsOnlyTimeStamp(
								firstRefsOnlyTimeStamp,
								signaturePolicy,
								qualified,
								firstArchiveTimeStamp.getTimeStampToken().getTime());

		    			chList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
		    					Status.SUCCEEDED);
					}

				} catch (PKIException e) {if (null == exceptionToThrow) exceptionToThrow = e;}

				/**
				 * Weryfikacja certyfikatów z własności nieopodpisanej znaczników
				 * czasu podpisu. Jeśli podpis był weryfikowany dla czasu bieżącego
				 * to nie muszą być tak samo stare.
				 */
				if (true == Status.SUCCEEDED.equals(chList.getTaskInfo(
							SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {
						/** znaczniki z certami podpisu weryfikowane na poprawność dla czasu pierwszego znacznika podpisu (sukces ścieżki)*/
					
					try {
						// When the sig-and-refs stamp succeeded, the signature TST certificates
						// are checked at its earlier time. The else branch falls back to the first
						// archive stamp time.
						if (null != SignatureUtil.getFirstSignatureTimeStamp(this.verifiedSignature)) {
							/** certyfikaty znacznika podpisu walidowane i poskutku spełniajace wymogi */
							this.verifySignatureTimeStampCertificates(
									signaturePolicy,
									qualified,		
									firstSigAndRefsTimeStamp.getTimeStampToken().getTime());
							
							chList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION,
									Status.SUCCEEDED);
							
						}
					} catch (PKIException e) {if (null == exceptionToThrow) exceptionToThrow = e;}
					
				} else {
					try {
						// This is skipped when the signature has no signature timestamp.
						if (null != SignatureUtil.getFirstSignatureTimeStamp(this.verifiedSignature)) {
							/** certyfikaty znacznika podpisu walidowane i poskutku spełniajace wymogi */
							this.verifySignatureTimeStampCertificates(
									signaturePolicy,
									qualified,		
									firstArchiveTimeStamp.getTimeStampToken().getTime());
							
							
							chList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
									Status.SUCCEEDED);
						}
					} catch (PKIException e) {if (null == exceptionToThrow) exceptionToThrow = e;}
				}
			}
			
			// verifyTime is the first signature timestamp time if any signature TST path
			// succeeded. Otherwise it is the first sig-and-refs time when a sig-and-refs task
			// succeeded, else the first archive time.
			Date verifyTime = null;
			Date verifyRevTime = null;
			
			
			/*uzyskaj datę znacznika weryfikacji wartości walidacyjnych podpisu. domyślnie
			 * weryfikowanie w chwili ich zbierania.
			 * TODO; kwalifikowane rejestratory czasu musza być niezależne
			 *  co oznacza inne nośniki certów, konta, fizyczne rejestratory czasu
			 *  To sprawdzane jest przy pobieraniu sygnatur i certyfikatów i znaczników
			 *  */
			
    		if (
					(true == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)))
					||
					(true == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION)))
					||
					(true == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) ) {


    			verifyTime = SignatureUtil.getFirstSignatureTimeStampTime(this.verifiedSignature);
    		} else {
    			if (false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))
    					&&
    					false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION)))
    				verifyTime = firstArchiveTimeStamp.getTimeStampToken().getTime();
    			else verifyTime = firstSigAndRefsTimeStamp.getTimeStampToken().getTime();
    		}

    		/**
    		 * datę czasu bieżacego przekazuje się dla pierwszego sukcesu, CT albo SigAndRefs
    		 */
    		if (true == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))
    				||
    				true == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION))) {

    			/**
    			 * przekazywanie czasu znacznika fazy weryfikacji i pozostałości
    			 * 
    			 * przyjmuje się że: 
    			 * 1. data znacznika sig&ref nastąpiła przed zebraniem wartości walidacyjnych
    			 * co daje podstawe do przekazania czasu znacznika dla weryfikacji statusu CRL,
    			 * dla fazy kontroli CRL odstępstw
    			 *  
    			 *  2. faza weryfikacji(NIE dotyczy to czasu jaki ma byc wykorzystany do weryfikacji 
    			 *  wartości walidacyjnych zebranych później - do tego kontektstu to: znacznik podpisu&ref
    			 *  ---RefOnly + RefsOnly=(Sig&Refs) archiwalne znaczniki podpisu będące bazą dla potwierdzenia 1.)
    			 *  -> faza weryfikacji nie posiada nie podstaw dla przewidzenia czasu zbierania warios walidacyjnych
    			 *  dlatego data podpisu ze sig&ref
    			 *  
    			 *  
    			 *  */
    			verifyRevTime = firstSigAndRefsTimeStamp.getTimeStampToken().getTime();
    		}

    		/**
    		 *czas znaczników  XAdES-C do sprawdzenai CRL
    		 *najkrótszy ze znaczników fazy weryfikacji (1.), co daje najdłuższe ekstrapolowane okno weryfikacji. 
    		 */
    		if ((true ==
    			Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION)))
    			||
    			(true ==
    			Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION)))) {
    			// This lowers verifyRevTime to the refs-only time when that time is earlier, or
    			// sets it when no sig-and-refs time was taken.
    			Date firstRefsOnlyTimeStampDate = firstRefsOnlyTimeStamp.getTimeStampToken().getTime();

    			/** znacznik sig&ref nie istnial w chwili zbierania wart walid. */
    			if (null == verifyRevTime || verifyRevTime.after(firstRefsOnlyTimeStampDate))
    				verifyRevTime = firstRefsOnlyTimeStampDate;    			

    		}
    		
    		/**
    		 * najkrótszy istotny dla ekstrapolacji:
    		 * Używane do dataekstrapolacji SigAndRefsTimeStamp.
    		 * */
    		Date firstArchiveTimeStampDate = firstArchiveTimeStamp.getTimeStampToken().getTime();
			// The first archive time is always a candidate, so verifyRevTime ends up as the
			// earliest candidate that succeeded. Example: sig-and-refs 10:00, refs-only 09:00,
			// archive 12:00 gives 09:00.
			if ( verifyRevTime == null || verifyRevTime.after(firstArchiveTimeStampDate) )
				verifyRevTime = firstArchiveTimeStampDate;    			

    		
			/**
			 * uzyskajuemy zebrane wartości walidacyjne
			 */
            CertificateValues certificateValues
            	= SignatureUtil.getCertificateValues(this.verifiedSignature);
            
            RevocationValues revocationValues
            	= SignatureUtil.getRevocationValues(this.verifiedSignature);

			// The collected certificate and revocation values are checked with the two times
			// chosen above.
			this.verifyCertificate(certificateValues, revocationValues, signaturePolicy, qualified, 
					verifyTime, verifyRevTime);


    		// This branch ends without rethrowing exceptionToThrow. For XADES_A, a new archive
    		// stamp is added unless this is a countersignature.
    		if (ValidationDataFormat.XADES_A.equals(format)) {
    			
    			/**
    			 * kontrasygnatury nie mogą zawierać własności ArchiveProperties
    			 */
    			if (true == isCountersignature) {
    				log.debug("Weryfikowana sygnatura kest kontrasygnatą."+
    						" Na poziomie XAdES-A nie dodajemy do niej archiwalnego znacznika czasu");
    				return;
    			}
    			/**
    			 * jeśli XAdES_A to dodajemy ArchiveTimeStamp
    			 * 
    			 * TODO;
    			 * -jeśli error verify ale żadne weryfikacje nie udane nie dodajemy 
    			 * nowego TS puki nie otrzymamy sygnatury bez błędów podstawowych
    			 */	
    			this.addArchiveTimeStamp(
    					signaturePolicy, qualified,
    					this.validateContext.getBaseURI(),
    					this.validateContext.getURIDereferencer());
    		}    				
    	} else {

    		// On this branch the signer path already succeeded. For formats other than XADES_A,
    		// the held exception, if any, is thrown and nothing is added.
    		if (false == ValidationDataFormat.XADES_A.equals(format)) {

    			if (null != exceptionToThrow)
    				throw exceptionToThrow;
    			return;
    		}
    		
			/**
			 * kontrasygnatury nie mogą zawierać własności ArchiveProperties
			 */
			if (true == isCountersignature) {
				log.debug("Weryfikowana sygnatura kest kontrasygnatą."+
						" Na poziomie XAdES-A nie dodajemy do niej archiwalnego znacznika czasu");
				return;
			}

			try {
				// A new archive stamp is added only after CERT_AND_REV_VALUES_OK succeeded.
				// Otherwise the held exception, or a RuntimeException, is thrown.
				chList.require(Status.SUCCEEDED,
						SigVerTask.CERT_AND_REV_VALUES_OK);
			} catch (TaskStatusRequirementException e) {
				if (null == exceptionToThrow)
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
				throw exceptionToThrow;
			}
    		/**
    		 * jeśli XAdES_A to dodajemy ArchiveTimeStamp
    		 * 
    		 * TODO;
    		 * -jeśli error verify ale żadne weryfikacje nie udane nie dodajemy 
    		 * nowego TS puki nie otrzymamy sygnatury bez błędów podstawowych
    		 */	
    		this.addArchiveTimeStamp(
    				signaturePolicy, qualified,
    				this.validateContext.getBaseURI(),
    				this.validateContext.getURIDereferencer());
    	
    	}
    	

	}
	
	/**
	 * 
	 * @param signature 
	 * @param verifyProperties
	 * @param format
	 * @throws IOException
	 * @throws PKIException
	 */
	public XAdES_AVerifier(InputStream signature, 
						   VerifyProperties verifyProperties,
						   ValidationDataFormat format)
						   throws IOException, PKIException {
		super(signature, verifyProperties, format);
		// The caller's format is stored again after the base constructor, and it decides whether
		// archive stamps are added.
		this.format = format;
	}
}
