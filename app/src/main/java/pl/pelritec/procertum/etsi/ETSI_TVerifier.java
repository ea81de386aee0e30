/*
 * Verifies a CMS signature to the ES-T level. It runs the base verification, then either lets a
 * trusted signature time stamp stand in for a failed current-status check of the signer's
 * certificate path, or adds a time stamp when the signature has none. Time stamps come from the
 * signer's unsigned attributes. Each is checked against the signer's signature value and the TSA's
 * own signature, then against the policy's trust condition and the TSA certificate. Results are
 * recorded as task statuses in the checklist from getCheckList, which verify reads to pick its
 * branch, and the validationDataFormat level decides which certificate checks run now and which
 * are left to later ES-A or ES-X-L stages.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * ETSI verifier to verify ES-T signature 
 */
class ETSI_TVerifier extends ETSIVerifier {

	/* logger */
	private static final Logger log = LoggerFactory.getLogger(ETSI_TVerifier.class);

	/**
	 * Constructor 
	 */
	ETSI_TVerifier(boolean verifyQualified, VerifyProperties verifyProperties) {
		super(verifyQualified, verifyProperties);
		// Every level comparison in this class reads this field, so it is set after the superclass
		// constructor has run.
		this.validationDataFormat = ValidationDataFormat.ES_T;
	}

	/** 
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.etsi.ETSIVerifier#verify(iaik.cms.SignedDataStream, java.lang.Object, java.lang.Object, iaik.x509.X509Certificate, java.security.MessageDigest)
	 */
	@Override
	public void verify(SignedDataStream signedData, Object signer, Object parent, X509Certificate signerCert, MessageDigest md) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException  {
		// Holds any failure from super.verify so the checklist can still be inspected; it is
		// rethrown only when a required task failed or no trusted time stamp is found.
		PKIException exceptionToThrow = null;
		
		// Registers the extra task so it is part of the checklist; it is marked SUCCEEDED only
		// after the path has been verified at the time-stamp date.
		getCheckList().putTasks(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION);
		
		try {
			super.verify(signedData, signer, parent, signerCert, md);
		} catch(PKIException e) {
			exceptionToThrow = e;
		} catch(Exception e) {
			// Non-PKI failures are wrapped so that a single PKIException can be rethrown later.
			exceptionToThrow = new PKIException(e);
		}
		
		try {
			// Integrity, policy/structure and path building must all have succeeded, whatever
			// super.verify threw. If one did not, the stored exception is rethrown, and a
			// RuntimeException reports a failed task that came with no exception.
			getCheckList().require(Status.SUCCEEDED,SigVerTask.INTEGRITY_VERIFICATION,
                                                   SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                                                   SigVerTask.SIGNER_CERT_PATH_BUILDING);
		} catch (TaskStatusRequirementException e) {
			if (null == exceptionToThrow) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			} else {
				throw exceptionToThrow;
			}
		}
		
		// Only a failed current-status check of the signer path leads to the fallback, which
		// re-verifies the path as of the generation time of a trusted signature time stamp.
		if (false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))) {
			/* weryfikacja bieżącego statusu ścieżki nie przeszła - weryfikujemy na czas zaufanego SignatureTimeStamp */
			Date firstValidSignatureTimestampDate = getFirstValidSignatureTimeStampDate(signer, null);
			// With no trusted time stamp there is no alternative date, so the failure stored from
			// super.verify is rethrown.
			if (null == firstValidSignatureTimestampDate) {
				/* nie odnaleziono zaufanego atrybutu SignatureTimeStamp - nie przeprowadzamy dalszych czynności weryfikacyjnych */
				throw exceptionToThrow;
			} else {
				try {
					// When this passes, the exception stored from super.verify is dropped and the
					// signature counts as verified at the time-stamp date.
					verifySigningCertificate(signer, signaturePolicy, verifyQualified, firstValidSignatureTimestampDate);
					/* ścieżka przeszła - ustawiamy sukces dla tego zadania */
					getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
				} catch (InvalidKeyException e) {
					// Each of the four checked exceptions is logged with the signer certificate's
					// subject and serial number, then wrapped as EXTERNAL_EXCEPTION.
					log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, InvalidKeyException.class.getSimpleName());
				} catch (KeyStoreException e) {
					log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, InvalidKeyException.class.getSimpleName());
				} catch (NoSuchProviderException e) {
					log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, InvalidKeyException.class.getSimpleName());
				} catch (NoSuchAlgorithmException e) {
					log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, InvalidKeyException.class.getSimpleName());
				}
			}
		} else {
			/* weryfikacja bieżącego statusu ścieżki przeszła - docelowo musi być
			 * obecny SignatureTimeStamp, a jeżeli żaden nie jest obecny - musimy dodać go.
			 * */
			if (validationDataFormat.getLevel() < ValidationDataFormat.ES_T.getLevel()) {
				return;
			}
			// On this branch an exception stored from super.verify is never rethrown.
			Date dt = getFirstValidSignatureTimeStampDate(signer, null);
			
			if (null == dt) {
				log.info("Oznaczanie czasem sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				try {
					// A UniETSIException is passed through unchanged; any other failure is wrapped
					// with its class name as the error detail.
					addSignatureTimeStamp(signer);
				} catch (pl.pelritec.procertum.etsi.UniETSIException e) {
					log.error("Błąd podczas dodawania znacznika czasu podpisu", e);
					throw e;
				} catch (Exception e) {
					log.error("Błąd podczas dodawania znacznika czasu podpisu", e);
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
				}
				// Re-reading runs full validation on the newly added attribute, which also marks
				// the TST checklist tasks as SUCCEEDED when it is trusted.
				dt = getFirstValidSignatureTimeStampDate(signer, null);
				log.info("Oznaczanie czasem sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert) + " zakończone");
			}
		}
	}
	
	/**
	 * Returns a signature time stamp that passes every check, or null, and records TST path
	 * success in the checklist. Invalid or unparsable tokens are logged and skipped rather than
	 * thrown, since a signature may lack a trusted time stamp.
	 */
	protected TimeStampToken getFirstValidSignatureTimeStampToken(Object signer, Date verifyTime) {
		TimeStampToken firstTST = null;
		Date firstDate = null;
		Attribute[] attrs = null;
		
		// Any other signer type leaves attrs null, so the method returns null.
		if (signer instanceof SignerInfo) {
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		} else if (signer instanceof CounterSignature) {
			attrs = ((CounterSignature)signer).getUnsignedAttributes();
		}
		
		
		if (null != attrs) {
			for (Attribute attr : attrs) {
				if (null != attr) {
					boolean oneTimestampFound = false;
					// Attributes are matched by the SignatureTimeStampToken OID; other unsigned
					// attributes are ignored.
					if (SignatureTimeStampToken.oid.equals(attr.getType())) {
						if (oneTimestampFound) {
							throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są aktualnie obsługiwane");
						} else {
							oneTimestampFound = true;
						}
						
						try {
							SignatureTimeStampToken currSTST = (SignatureTimeStampToken)attr.getAttributeValue();
							// The attribute value is rebuilt as a TimeStampToken so that its
							// TSTInfo can be read and its signature verified.
							TimeStampToken currentTst = new TimeStampToken(currSTST.toASN1Object());
							Date currDate = currentTst.getTSTInfo().getGenTime();
							// A token is verified only if no token has been accepted yet or its
							// genTime is after the accepted one's. Example: valid tokens at times
							// 1, 3, 2 give 1 and then 3, 2 is skipped, and 3 is returned; if the
							// token at 3 fails, 2 replaces 1.
							if (null == firstDate || currDate.after(firstDate)) {
								try {
									// All three checks must pass without throwing; the TSA
									// certificate is checked as of verifyTime, and callers here
									// pass null.
									verifySignatureTstIntegrity(currentTst, signer);
									PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, false, currentTst);
									verifyTimeStampCertificate(UniTSTUtils.getSigningCertificate(currentTst), signaturePolicy, false, verifyTime);
									
									/* 
									 * jeżeli nie rzuciło wyjątkiem to znacznik czasu jest pozytywnie zweryfikowany
									 */
									firstTST = currentTst;
									firstDate = currDate;
								} catch (UniETSIVerifyException e) {
									log.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e); // nie zgłaszamy błędu, bo podpis może nie mieć zaufanego tst
								} catch (PKIException e) {
									log.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e); // nie zgłaszamy błędu, bo podpis może nie mieć zaufanego tst
								} catch (RuntimeException e) {
									// Runtime exceptions are not treated as an untrusted token and
									// abort the whole search.
									throw e; /* wyjątki czasu wykonania przekazujemy wyżej */
								} catch (Exception e) {
									log.debug("Znacznik czasu podpisu nie może być uznany za zaufany", e); // nie zgłaszamy błędu, bo podpis może nie mieć zaufanego tst
								}
							}
						} catch (CMSParsingException e) {
							// A token that cannot be decoded is logged and skipped; the loop goes
							// on with the next attribute.
							log.error("Błąd podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", e);
						} catch (CodingException e) {
							log.error("Błąd podczas znajdowania pierwszego zaufanego znacznika czasu podpisu", e);
						}
					}
				}
			}
		}
		// Marks both TST path tasks as SUCCEEDED only when a trusted token was accepted; nothing
		// is recorded otherwise.
		if (null != firstTST) {
			/* znaleziono zaufany znacznik czasu */
			java.security.cert.X509Certificate firstTSA = null;
			try {
				// The TSA certificate is needed only for the log line, so a failure here is logged
				// and null is printed instead.
				firstTSA = UniTSTUtils.getSigningCertificate(firstTST);
			} catch(Exception e) {
				log.debug("",e);
			}
			
			SigVerCheckList chl = getCheckList();
			chl.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,                Status.SUCCEEDED);
			chl.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
			
			log.info("Znaleziono w podpisie najstarszy zaufany znacznik czasu z podpisu (cert TSA: "+ (firstTSA != null ? CertificateInfoUtil.getSubjectAndSerialNumberString(firstTSA) : null) +")");
		} else {
			log.info("Nie znaleziono w podpisie zaufanego znacznika czasu z podpisu");
		}
		return firstTST;
	}
	
	/**
	 * Returns the genTime of the token chosen by getFirstValidSignatureTimeStampToken, or null
	 * when none is trusted.
	 */
	protected Date getFirstValidSignatureTimeStampDate(Object signer, Date verifyTime) {
		Date firstDate = null;
		TimeStampToken firstTst = getFirstValidSignatureTimeStampToken(signer, verifyTime);
		if (null != firstTst) {
			firstDate = firstTst.getTSTInfo().getGenTime();
		}
		if (null != firstDate) {
			log.info("Pierwsza zaufany czas podpisu odczytany ze znacznika czasu: " + firstDate);
		}
		return firstDate;
	}
	
	/**
	 * Verifies all signature time stamps of signer.
	 * 
	 * @param signer the signer.
	 * @throws UniTSTException if an error occurs on verification process of signature time stamps.
	 */
	protected void verifySignatureTimeStamps(Object signer, SignaturePolicy signaturePolicy) 
			throws CodingException, UniTSTException, NoSuchAlgorithmException, PKIException, IOException, CMSException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
		// Unlike the search above, every integrity, trust or certificate failure here propagates
		// to the caller.
		log.info("Weryfikacja atrybutu SignatureTimeStamp");
	
		Attribute[] attrs = null;
		if (signer instanceof SignerInfo) {
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		} else if (signer instanceof CounterSignature) {
			attrs = ((CounterSignature)signer).getUnsignedAttributes();
		} else {
			// Only these two signer types have unsigned attributes to read.
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}

		for (int i = 0; i < attrs.length; i++) {
			Attribute attr = attrs[i];

			// Attributes are matched here by ObjectID.timeStampToken.
			if (attr.getType().equals(ObjectID.timeStampToken)) {
				SignatureTimeStampToken stst = (SignatureTimeStampToken) attr.getAttributeValue();
				TimeStampToken tst = new TimeStampToken(stst.toASN1Object());
				// Integrity is always checked, whatever the target level; only the TSA certificate
				// check depends on the level.
				verifySignatureTstIntegrity(tst, signer);
				
				java.security.cert.X509Certificate tsaCertificate = UniTSTUtils.getSigningCertificate(tst);
				// Below ES-A the TSA certificate is checked at the current time (null date). At
				// ES-A and above, that check is left to the later archive stage.
				if (validationDataFormat.getLevel() < ValidationDataFormat.ES_A.getLevel()) {
					/* jesteśmy poniżej ES_A - weryfikacja certyfikatu tsa na czas bieżący */
					log.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu" +
							"znacznika czasu na czas bieżący");
					Date verificationDate = null; /* na czas bieżący */
					PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, false, tst);
					verifyTimeStampCertificate(tsaCertificate, signaturePolicy, false, verificationDate);
				} else {
					/* docelowa weryfikacja obejmuje ES-A i więcej - będzie przeprowadzana oddzielna weryfikacja
					 * na etapie jej obsługi 
					 */
					log.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu" +
							"znacznika czasu zostanie przeprowadzona" +
							"na późniejszym etapie weryfikacji");
				}
			}
		}
		
		/* weryfikacja bieżącego stanu certyfikatu podpisującego przeprowadzana tylko w
		 * przypadku, gdy docelowa weryfikacja nie obejmuje ES-X-L i więcej */
		if (validationDataFormat.getLevel() < ValidationDataFormat.ES_X_LONG.getLevel()) {
			/* jesteśmy poniżej poziomu ES_X_LONG_TYPE_* - weryfikacja podpisującego na 
			 * czas odnalezionego najwcześniej SignatureTimeStamp */
			Date verifyTime = getFirstSignatureTimeStampDate(signer);	
			// Below ES-X-L the signer certificate is verified as of the date from
			// getFirstSignatureTimeStampDate. At ES-X-L and above, it is left to a later stage.
			log.debug("Poziom docelowy weryfikacji nie obejmuje ES-X-L. Przeprowadzamy weryfikację" +
					" certyfikatu podpisującego na czas najwcześniej wystawionego znacznika czasu: " + verifyTime);
			verifySigningCertificate(signer, signaturePolicy, verifyQualified, verifyTime);
		} else {
			/* poziom ES_X_LONG_TYPE_* lub wyżej - odpowiednia weryfikacja dokonana będzie
			 * w późniejszym czasie */
			log.debug("Poziom docelowy weryfikacji obejmuje ES-X-L. Weryfikacja certyfikatu podpisującego " +
					"przeprowadzona zostanie na późniejszym etapie weryfikacji");
		}
		
		log.info("Weryfikacja atrybutu SignatureTimeStamp zakończona");
	}

	/**
	 * Confirms that the token covers this signer's signature value and that the token's own
	 * signature verifies with its TSA certificate. Any mismatch throws UniETSIVerifyException.
	 */
	private void verifySignatureTstIntegrity(TimeStampToken tst,
			Object signer) throws UniETSIVerifyException,
			NoSuchAlgorithmException, IOException {
		/* porównujemy skrót z znaczniku czasu ze skrótem z danych */
		byte[] hash1 = tst.getTSTInfo().getMessageImprint().getHashedMessage();
		
		byte[] data = null;
		if (signer instanceof SignerInfo) {
			data = ((SignerInfo)signer).getSignatureValue();
		} else if (signer instanceof CounterSignature) {
			data = ((CounterSignature)signer).getSignatureValue();
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		// The signature value is hashed with the algorithm named in the token's message imprint;
		// for example, if the imprint names SHA-256, the SHA-256 of the signature bytes must equal
		// the hashed message.
		byte[] hash2 = Digest.digest(new ByteArrayInputStream(data), tst.getTSTInfo().getMessageImprint().getHashAlgorithm());
		
		if (false == Arrays.equals(hash1, hash2)) {
			log.error("Błąd weryfikacji znacznika czasu SignatureTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
			// The error is tagged with the signingCertificate field, identifying the signer rather
			// than the TSA.
			throw new UniETSIVerifyException(
				PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
				CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate)
			);
		}
		
		/* weryfikujemy integralność podpisu znacznika */
		java.security.cert.X509Certificate tsaCert = null;
		try {
			// A token whose signing certificate cannot be obtained cannot be verified, so it fails
			// validation.
			tsaCert = UniTSTUtils.getSigningCertificate(tst);
		} catch(Exception e) {
			log.error("", e);
			throw new UniETSIVerifyException(e, 
					PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
					CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate)
			);
		}
		try {
			// Checked after the hash comparison; a TspVerificationException means the token's own
			// signature does not verify.
			tst.verifyTimeStampToken(tsaCert);
		} catch (TspVerificationException e) {
			log.error("Błąd weryfikacji znacznika czasu SignatureTimeStamp. Naruszona integralność podpisu znacznika");
			throw new UniETSIVerifyException(
				e, 
				PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED,
				CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate)
			);
		}
	}

	/**
	 * Adds a SignatureTimeStamp attribute to the argument signer
	 * @param signer The signer to which the signature time stamp should be added.
	 * @see SignerInfoBuilder#addTimeStamp
	 */
	protected void addSignatureTimeStamp(Object signer) throws CodingException, PKIException, NoSuchAlgorithmException, IOException, CMSException, InvalidKeyException, CertificateException, KeyStoreException, SignatureException, NoSuchProviderException {
		// Below ES-X-L the signer certificate is verified at the current time before stamping, so
		// a failing certificate throws before any attribute is added.
		if (validationDataFormat.getLevel() < ValidationDataFormat.ES_X_LONG_TYPE_1.getLevel()) {
			/* jesteśmy poniżej poziomu ES_X_LONG_TYPE_* - weryfikacja podpisującego na 
			 * czas bieżący */
			log.debug("Poziom docelowy weryfikacji nie obejmuje ES-X-L. Przeprowadzamy weryfikację" +
					" certyfikatu podpisującego na czas bieżący");
			verifySigningCertificate(signer, signaturePolicy, verifyQualified, null);
		} else {
			/* poziom ES_X_LONG_TYPE_* lub wyżej - odpowiednia weryfikacja dokonana będzie
			 * w późniejszym czasie */
			log.debug("Poziom docelowy weryfikacji obejmuje ES-X-L. Weryfikacja certyfikatu podpisującego " +
					"przeprowadzona zostanie na późniejszym etapie weryfikacji");
		}
		
		// The new attribute is added to the signer object itself, which is how the later re-read
		// in verify finds it.
		SignerInfoBuilder.addTimeStamp(signer, signaturePolicy,false,verifyProperties);
	}

}
