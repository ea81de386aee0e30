package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Klasa wykonująca weryfikacje podpisu w standardzie XAdES-C.
 *
 *
 * @see XAdESVerifier
 */
class XAdES_CVerifier extends XAdES_TVerifier {

    private static final Logger log = LoggerFactory.getLogger(XAdES_CVerifier.class);



    /**
     * Dodanie do niepodpisanych atrybutów sygnatury wymaganych atrybutów: CompleteCertificateRefs i CompleteRevocationRefs.
     *
     * @param signaturePolicy polityka podpisu
     * @param qualified podpis kwalifikowany
     * @throws IOException błąd odczytu
     * @throws UniX509Exception błąd weryfikacji certyfikatu
     * @throws UniXAdESException błąd tworzenia atrybutów
     * @throws PKIException błąd
     */
    private void addCompleteRefs(XMLSignaturePolicy signaturePolicy, boolean qualified) throws IOException, UniX509Exception, UniXAdESException, PKIException {

        try  {
        	
            // Order matters here. The signing certificate is verified at the time of the first
            // signature time-stamp. The revocation values are then checked against the policy
            // caution period for that same time. Only after both checks are refs built from
            // certVals, crlVals and ocspVals.
            log.info("Tworzenie struktury XAdES-C podpisu");

            // czas z pierwszego znacznika czasu podpisu
            Date firstValidSignatureTstTime = SignatureUtil.getFirstSignatureTimeStampTime(verifiedSignature);

            // weryfikacja certyfikatu podpisującego na czas ze znacznika czasu
            verifySigningCertificate(signaturePolicy, qualified, firstValidSignatureTstTime);

            // sprawdzenie zakresu dat w CRL i OSCP
            SignatureUtil.checkCautionPeriodInRevocationVals(crlVals, ocspVals, firstValidSignatureTstTime,
                    new XAdESPolicyInfo(signaturePolicy));

            // sufiks dla nodów podpisu
            String idSuffix = "-" + UUID.randomUUID().toString();

            // Every created element gets the same suffix: "-" plus a random 36-character UUID, 37
            // characters in all. This keeps its ids distinct from ids already in the document.
            log.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu");

            // utworzenie atrybutów CompleteCertificateRefs i CompleteRevocationRefs
            CompleteCertificateRefs completeCertificateRefs = SignatureUtil.createCompleteCertificateRefs(verifyProperties, certVals, signingCertificate, idSuffix);
            // Both refs are appended together below. The two other validation-ref arguments are
            // passed as null.
            CompleteRevocationRefs completeRevocationRefs = SignatureUtil.createCompleteRevocationRefs(verifyProperties, crlVals, ocspVals, idSuffix);


            // dodanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu
            verifiedSignature.appendValidationRefs(completeCertificateRefs, completeRevocationRefs, null, null, extensionContext);

            log.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu zakończone");

            log.info("Tworzenie struktury XAdES-C podpisu zakończone");

        } catch (CertificateEncodingException e) {
            // Each checked library exception becomes a PKIException with EXTERNAL_EXCEPTION and
            // the exception class name as its parameter. IOException, UniX509Exception,
            // UniXAdESException and PKIException pass through unchanged.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (MarshalException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (XMLSignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CRLException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Weryfikacja atrybutów CompleteCertificateRefs i CompleteRevocationRefs
     * @param completeCertificateRefs atrybut
     * @param completeRevocationRefs atrybut
     * @param signaturePolicy polityka
     * @throws IOException błąd odczytu
     * @throws UniXAdESVerifyException błąd weryfikacji podpisu
     * @throws PKIException błąd
     */
    private void verifyCompleteRefs(CompleteCertificateRefs completeCertificateRefs, CompleteRevocationRefs completeRevocationRefs, XMLSignaturePolicy signaturePolicy) throws IOException, UniXAdESVerifyException, PKIException   {

        // sprawdzenie czy z podpisie są wymagane CompleteCertificateRefs i CompleteRevocationRefs
        if (null == completeCertificateRefs || null == completeRevocationRefs) {
            // Both attributes are required. A missing one, alone or together with the other, fails
            // with INCOMPLETE_XADES_C_STRUCTURE. Only the certificate refs are then compared
            // against certVals.
            log.error("Brak elementu CompleteCertificateRefs lub CompleteRevocationRefs");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_C_STRUCTURE);
        }

        // weryfikacja atrybutu CompleteCertificateRefs
        verifyCompleteCertificateRefs(completeCertificateRefs, certVals);

        // TODO: weryfikacja atrybutu CompleteRevocationRefs

    }

    /**
     * Weryfikacja atrybutów CompleteCertificateRefs i CompleteRevocationRefs
     * @param signaturePolicy polityka
     * @throws IOException błąd odczytu
     * @throws UniXAdESVerifyException błąd weryfikacji podpisu
     * @throws PKIException błąd
     */
    private void verifyCompleteRefs(XMLSignaturePolicy signaturePolicy) throws IOException, UniXAdESVerifyException, PKIException  {
        // Only the first occurrence of each attribute is used. An absent one stays null, which the
        // overload rejects. If the stored structure has another type, the cast fails with
        // ClassCastException.
        CompleteCertificateRefs completeCertificateRefs = null;
        CompleteRevocationRefs completeRevocationRefs = null;
        List<XMLStructure> properties = null;

        // pobranie atrybutu CompleteCertificateRefs
        properties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_certificaterefs);
        if (properties.size() > 0) {
            completeCertificateRefs = (CompleteCertificateRefs)properties.get(0);
        }

        // pobranie atrybutu CompleteRevocationRefs
        properties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_revocationRefs);
        if (properties.size() > 0) {
            completeRevocationRefs = (CompleteRevocationRefs)properties.get(0);
        }

        verifyCompleteRefs(completeCertificateRefs, completeRevocationRefs, signaturePolicy);

    }


    /**
     * Extends the XAdES-T verification with CompleteCertificateRefs and CompleteRevocationRefs.
     * They are added when absent and verified when present, and CERT_AND_REV_REFS_OK is recorded.
     */
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCountersignature, XMLSignaturePolicy signaturePolicy, boolean qualified) throws IOException, UniXAdESVerifyException, PKIException {

        PKIException exceptionToThrow = null;
        SigVerCheckList chList = getCheckList();
        
        // Registered before the XAdES-T pass, so the task is in the check list even when that pass
        // throws.
        chList.putTasks(new SigVerTask [] {
            SigVerTask.CERT_AND_REV_REFS_OK
        });

        // wyjątek z weryfikacji XAdES-T jest zapamiętywany i rzucany później
        try {
            // Exceptions from XAdES-T are held so the check list can still be examined. Non-PKI
            // exceptions are wrapped so that one type is rethrown later.
            super.verifySignatureElement(signatureElement, isCountersignature, signaturePolicy, qualified);
        } catch (PKIException e) {
            exceptionToThrow = e;
        } catch (Exception e) {
            exceptionToThrow = new PKIException(e);
        }
       	try {
			// These three tasks must have succeeded, otherwise the held exception is rethrown. A
			// failed task with no held exception means the check list and the exceptions disagree;
			// that case is reported as a RuntimeException.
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
    	
    	// If neither the current-time status check nor the check at the time-stamp time succeeded,
    	// the signer certificate status is unconfirmed. This branch never returns normally. The
    	// refs are still read and checked, but any failure there is only logged. Then the held
    	// exception is thrown, or a RuntimeException if none was held.
    	if (
        	false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
        	false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))
        ) {
        	// Problem ze statusem certyfikatu podpisującego - tak wygladal stan na koniec XAdES-T
        	
			try {
				verifyCompleteRefs(signaturePolicy);
			} catch (Exception e) {
				log.error("", e);
			}
			
			if (null == exceptionToThrow) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
			}
			throw exceptionToThrow;
        	
        }
    	
        // Refs are created or checked only when the format is at least XAdES-C and is not XAdES-A.
        // For any other format the XAdES-T outcome is final: return if nothing was held, otherwise
        // throw it. The then-branch is empty, so control falls through to the refs step below.
        if (
            	format.getLevel() >= ValidationDataFormat.XADES_C.getLevel() && 
            	false == ValidationDataFormat.XADES_A.equals(format)
        ) {
    	
        	
        } else {
            // format bez wymaganych atrybutów XAdES-C - zwracany jest wynik weryfikacji XAdES-T
            if (null == exceptionToThrow) {
            	return;
            }
            throw exceptionToThrow;
        }

        // dodanie atrybutów, jeśli ich nie ma, lub weryfikacja atrybutów, jeśli istnieją
        try {
			// Refs are built or checked only after the signature time-stamp's certificate path is
			// built and its current status verified. Past this point a held exception is no longer
			// thrown; the method either completes or fails with a new exception.
			chList.require(Status.SUCCEEDED, new SigVerTask [] {
					SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
					SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION
					});
		} catch (TaskStatusRequirementException e1) {
			if (null == exceptionToThrow) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e1);
			}
			throw exceptionToThrow;
		}
        
        CompleteCertificateRefs completeCertificateRefs = null;
        CompleteRevocationRefs completeRevocationRefs = null;
        List<XMLStructure> properties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_certificaterefs);
        
        if (properties.size() > 0) {
            completeCertificateRefs = (CompleteCertificateRefs) properties.get(0);
        }
        
        properties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_revocationRefs);
        if (properties.size() > 0) {
            completeRevocationRefs = (CompleteRevocationRefs) properties.get(0);
        }
        
        // Refs are added only when both are absent. If just one is present, the verify branch is
        // taken and rejects it as an incomplete XAdES-C structure.
        if (null == completeCertificateRefs && null == completeRevocationRefs) {
            addCompleteRefs(signaturePolicy, qualified);
            chList.putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
        } else {
        	verifyCompleteRefs(completeCertificateRefs, completeRevocationRefs, signaturePolicy);
        	chList.putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
        }
        
        
    }

    /**
     * Konstruktor. Jako parametr przyjmuje strumień, który ma zawierać podpis w standardzie XAdES-C
     * @param signature sygnatura
     * @param verifyProperties ustawienia weryfikacji
     * @param format format
     * @throws IOException błąd
     * @throws PKIException błąd
     */
    public XAdES_CVerifier(InputStream signature, VerifyProperties verifyProperties, ValidationDataFormat format) throws IOException, PKIException {
        super(signature, verifyProperties, format);
        this.format = format;
    }


}
