package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 *
 * klasa przeznaczona do weryfikacji podpisów w formacie XAdES</br>
 *
 */
class XAdESVerifier extends IntegrityVerifier {
	
	 protected static final Logger log = LoggerFactory.getLogger(XAdESVerifier.class);	
	 
	/**
	 * 
	 * weryfikacja podpisu
	 * 
	 * @param signaturePolicy - polityka do weryfikacji
	 * @param qualified - wskazuje czy weryfikacji dokonuje się dla celów kwalifikowanego poświadczenia czasu
	 * @param isCounterSignature - wskazuje czy jest weryfikowana kontrasygnatura
	 * 					 	
	 * @throws IOException
	 * @throws PKIException
	 */
	 private void verifyInternal(XMLSignaturePolicy 	signaturePolicy,
			 					 boolean 				qualified,
			 					 boolean 				isCounterSignature)  
			 					throws IOException, PKIException  {
		 
		 log.info("Weryfikacja sygnatury id: "+this.verifiedSignature.getId());
		 log.info("Sprawdzenie zgodności sygnatury id: "+this.verifiedSignature.getId()+" z polityką podpisu");
		 // The policy check and the attribute-support check must both return normally before
		 // SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION is marked SUCCEEDED. If either one throws,
		 // that task stays unmarked.
		 PolicyConditionsChecker.checkPolicyConditions
		 	(this.verifiedSignature, signaturePolicy, qualified);

		 checkAttrSupport(this.verifiedSignature);
		 SigVerCheckList checkList = getCheckList();
		 checkList.putTask(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED);
		 
		 /**
		  * TODO capability. sprawdzanie capability i reguł selekcji
		  */
		 /** weryfikacja certyfikatu podpisującego.  */
		 this.verifySigningCertificate(
				 signaturePolicy, qualified, null);
		 // This line is reached only when verifySigningCertificate returns without throwing.
		 checkList.putTask(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
		 
		 log.debug("Weryfikacja sygnatury id: "+this.verifiedSignature.getId()+" zakończona");
	 }
	 
	 @Override
	protected void verifySignatureElement(
			Element signatureElement, 
			boolean 				isCountersignature, 
			XMLSignaturePolicy signaturePolicy, 
			boolean 				qualified) 
			throws IOException,UniXAdESVerifyException, PKIException {
		 
		 /**
		 * W przypadku zakończenia weryfikacji wyjątkiem to dane z pierwszej napotkanej
		 * kategorii błędu.
		 *  Wcześniej musi być zakończona realizacja zadań co najmniej z kategorii
		 *  INTEGRITY - inaczej nie można uznać że dostarczone sygnatury nie zostały naruszone
		 */
		PKIException exceptionToThrow = null;
		// An exception from the base verification is held, not thrown, so the checklist can decide
		// whether verification goes on.
		try {

			super.verifySignatureElement(signatureElement, isCountersignature, signaturePolicy, qualified);
	
		} catch (PKIException e) {
			exceptionToThrow = e;
		} catch (Exception e) {
			exceptionToThrow = new PKIException (e);
		}

		try {
			// Only a failed INTEGRITY_VERIFICATION stops here. Then the held exception is thrown,
			// or a RuntimeException if the base step failed without throwing. When integrity
			// succeeded, a held exception is dropped and verification continues.
			getCheckList().require(Status.SUCCEEDED, SigVerTask.INTEGRITY_VERIFICATION);
		} catch (TaskStatusRequirementException e) {
			if (null == exceptionToThrow)
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			throw exceptionToThrow;
		}
		
		
		SigVerCheckList chList = getCheckList();
		
		// These three tasks go into the checklist before verifyInternal runs. verifyInternal marks
		// the first and the third SUCCEEDED as it passes each step.
		chList.putTasks(
				SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
				SigVerTask.SIGNER_CERT_PATH_BUILDING,								//potrzebne dla certpath onvalues
				SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION);
		

		
		verifyInternal(
				signaturePolicy, qualified, isCountersignature);

		
	}
	 
	/**
	 * 
	 * sprawdzenie czy atrybuty obsługiwane są przez bibliotekę
	 * 
	 * @param sig - weryfikowana sygnatura
	 * @throws SignatureAttributeSupportException
	 */
	private static void checkAttrSupport(XAdESSignature sig) 
		throws SignatureAttributeSupportException {
	
		XAdESSignaturePropertiesSupport signaturePropertiesSupport 
			= new XAdESSignaturePropertiesSupport();
		XAdESDataObjectPropertiesSupport dataObjectPropertiesSupport 
			= new XAdESDataObjectPropertiesSupport();
		
		// Fresh support objects are built on every call, so no state carries over between
		// signatures.
		UniXAdESUtils.checkAttrSupport(
				sig, signaturePropertiesSupport, dataObjectPropertiesSupport);
	}			
	 
	/**
	 * 	
	 * @param signature
	 * @param verifyProperties
	 * @throws IOException
	 * @throws PKIException
	 */
	public XAdESVerifier(InputStream 				signature, 
						 VerifyProperties 			verifyProperties)
						 throws IOException, PKIException {
		super(signature, verifyProperties);
		// Records XADES as the format of this verifier once the base constructor has finished.
		format = ValidationDataFormat.XADES;
	}
}
