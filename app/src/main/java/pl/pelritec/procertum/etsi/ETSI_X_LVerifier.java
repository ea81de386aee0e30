/*
 * Verifies a CMS signature at the ES-X Long level and, when possible, extends it to that form,
 * which embeds the certificates and revocation data (CRLs and OCSP responses) as unsigned
 * attributes. verify first runs the inherited ES-X checks and holds back any exception they raise,
 * then reads any certificate and revocation values already on the signer. If the signer's path
 * validated currently or at timestamp time, the refs and timestamp tasks demanded by the chosen
 * validation format are required. When neither values attribute exists yet, values taken from the
 * inherited certVals, crlVals and ocspVals fields are attached. Otherwise the embedded values are
 * checked and the signer certificate is validated against them. Each step records its outcome as a
 * task status in the shared checklist.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.OtherCertID;
import pelritec.x509.attr.RevocationValues;

/**
 * Adds the ES-X Long layer on top of ETSI_XVerifier; its own task,
 * SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, tracks the fallback validation that
 * uses embedded values.
 */
public class ETSI_X_LVerifier extends ETSI_XVerifier {

	private static final Logger log = LoggerFactory.getLogger(ETSI_X_LVerifier.class);

	/**
	 * Konstruktor
	 * 
	 * @param verifyProperties
	 *            Wlasciwosci weryfikacji
	 */
	protected ETSI_X_LVerifier(boolean verifyQualified, VerifyProperties verifyProperties, ValidationDataFormat validationFormat, boolean extend) {
		super(verifyQualified, verifyProperties, validationFormat, extend);
	}

	/**
	 * Metoda weryfikuje podpis
	 * 
	 * @param signer
	 *            weryfikowany podpisujacy dane w strukturze CMS
	 * @param parent
	 *            - walidowany podpis kontrasygnatury
	 * @param signerCert
	 *            - certyfikat podpisujacego
	 * @param md
	 *            - funkcja skrotu
	 * @throws CertificateException
	 *             - w razie niemoznosci utworzenia certyfikatu std X.509 z
	 *             bytow certyfikatu
	 * @throws CodingException
	 *             - w razie niemoznosci dekodowania atrybutu
	 * @throws IOException
	 *             - w razie niemoznosci odczytu/parsowania atrybutu
	 * @throws PKIException
	 *             - np w razie niemoznosci znalezienia certyfikatu w certstore
	 */
	@Override
	public void verify(SignedDataStream signedData, Object signer, Object parent, X509Certificate signerCert, MessageDigest md) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {

		// Adds the values-based status task to the checklist before anything else runs; only the
		// fallback branch further down sets it to SUCCEEDED or FAILED.
		getCheckList().putTasks(new SigVerTask[] { SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION });

		// wykonanie weryfikacji punktow podstawowych
		PKIException exceptionToThrow = null;
		// A failure of the base checks is captured rather than thrown, so the required-task checks
		// and the fallback on embedded values still run; any other exception, runtime ones
		// included, is wrapped so that one PKIException can be rethrown later.
		try {
			super.verify(signedData, signer, parent, signerCert, md);
		} catch (PKIException e) {
			exceptionToThrow = e;
		} catch (Exception e) {
			exceptionToThrow = new PKIException(e);
		}
		
		// weryfikacja wymaganych (nie) powodzenia czesci weryfikacji podpisu
		try {
			// Integrity, policy/structure and path building must all have succeeded, since nothing
			// later can make up for them. When they did not, the captured base exception is
			// reported in preference, and a RuntimeException is raised only if a task failed
			// without the base checks throwing.
			getCheckList().require(Status.SUCCEEDED, new SigVerTask[] { 
					SigVerTask.INTEGRITY_VERIFICATION, 
					SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
					SigVerTask.SIGNER_CERT_PATH_BUILDING});
		} catch (TaskStatusRequirementException e) {
			if (null == exceptionToThrow) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			} else {
				throw exceptionToThrow;
			}
		}

		// pobranie certificate values i revocation values z signer 
		CertificateValues certificateValues = getCertificateValues(signer);
		RevocationValues revocationValues = getRevocationValues(signer);

		// weryfikacja sygnatury - certyfikat podpisujacego
		if (Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) || Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
			// Formats below ES_X_LONG need nothing from this class, so the outcome of the base
			// checks is final here; a plain return means they passed.
			if (validationDataFormat.getLevel() < ValidationDataFormat.ES_X_LONG.getLevel()) {
				// uproszczenie error'ow
				if (null != exceptionToThrow) {
					throw exceptionToThrow;
				} else {
					return;
				}
			}

			try {
				// weryfikacja poprawnosci referencji revocation i certificate
				if (ValidationDataFormat.ES_X_LONG_TYPE_1.equals(validationDataFormat)) {
					getCheckList().require(Status.SUCCEEDED, new SigVerTask[] {
							SigVerTask.CERT_AND_REV_REFS_OK,
							SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION,
							SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION } );
				} else if (ValidationDataFormat.ES_X_LONG_TYPE_2.equals(validationDataFormat)) {
					getCheckList().require(Status.SUCCEEDED, new SigVerTask[] {
							SigVerTask.CERT_AND_REV_REFS_OK,
							SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION,
							SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION });
				} else if (ValidationDataFormat.ES_X_LONG.equals(validationDataFormat)){
					// zweryfikowanie referencji, jesli flaga jest zdefiniowana
					if (isValidateRefsWithValuesEnabled()) {
						getCheckList().require(Status.SUCCEEDED, new SigVerTask[] {
								SigVerTask.CERT_AND_REV_REFS_OK
						});
					}
				}

				// Values are attached only when neither attribute exists yet. If just one of them
				// is present nothing is added, and if both are present they are left untouched.
				// The inherited four-argument verifySigningCertificate runs at the first signature
				// timestamp's time before addValues writes into signer.
				if (null == certificateValues && null == revocationValues) {
					// wykonanie weryfikacji certyfikatu
					verifySigningCertificate(signer, signaturePolicy, verifyQualified, getFirstSignatureTimeStampDate(signer));
					// dodanie do atrybutów niepodpisanych ich odpowiedników
					addValues(signedData, signer, signaturePolicy);
				}
			} catch (InvalidKeyException e) {
				getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
			} catch (NoSuchAlgorithmException e) {
				getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
			} catch (KeyStoreException e) {
				getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
			} catch (NoSuchProviderException e) {
				getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				log.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
			} catch (TaskStatusRequirementException e) {
				log.error("", e);
				if (null == exceptionToThrow) {
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
				}
				throw exceptionToThrow;
			}
			// Even after values were added, an earlier failure of the base checks still fails the
			// call.
			if (null != exceptionToThrow) {
				throw exceptionToThrow;
			}
		} else {
			// certyfikat podpisujacego nie jest wazny i/lub nie przeszedl weryfikacji statusu na czas znacznika czasu
			// -> weryfikacja za pomoca certificate values i revocation values

			// jesli nie ma certificate values i revocation values na signer, to nie ma co zrobic

			if (null == certificateValues || null == revocationValues) {
				if (null == exceptionToThrow) {
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
				} else {
					throw exceptionToThrow;
				}
			}

			// When this block succeeds, the captured base exception is not rethrown and verify
			// returns normally. A signature whose live status checks failed is therefore accepted
			// when its embedded values validate. For PKIException and the four wrapped exceptions,
			// the task status is written before the exception leaves.
			try {
				verifyValues(certificateValues, revocationValues, signedData, signer, signaturePolicy);
				verifySigningCertificate(certificateValues, revocationValues, signer, signaturePolicy);
				getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.SUCCEEDED);
			} catch (PKIException e) {
				getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw e;
			} catch (InvalidKeyException e) {
				getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
			} catch (NoSuchAlgorithmException e) {
				getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
			} catch (KeyStoreException e) {
				getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
			} catch (NoSuchProviderException e) {
				getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
			}
		}
	}

	/**
	 * Pobranie atrybutu RevocationValues
	 * 
	 * @param signer
	 *            -
	 */
	protected RevocationValues getRevocationValues(Object signer) throws CodingException {

		// get RevocationValues
		Attribute revocationValuesAttr = null;

		// znajdz najpierw w atrybutach niepodpisanych
		if (signer instanceof SignerInfo) {
			// The unsigned revocationValues attribute is preferred. A signer that is neither
			// SignerInfo nor CounterSignature leaves both lookups null, so the method then returns
			// null.
			revocationValuesAttr = ((SignerInfo) signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		} else if (signer instanceof CounterSignature) {
			revocationValuesAttr = ((CounterSignature) signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		}

		// jesli nie ma w atrybutach niepodpisanych to znajdz w signed Attribute - revocationInfoArchival
		if (revocationValuesAttr == null) {
			// The fallback is the signed revocationInfoArchival attribute, whose value is decoded
			// below with the same RevocationValues structure.
			if (signer instanceof SignerInfo) {
				revocationValuesAttr = ((SignerInfo) signer).getSignedAttribute(ObjectID.revocationInfoArchival);
			} else if (signer instanceof CounterSignature) {
				revocationValuesAttr = ((CounterSignature) signer).getSignedAttribute(ObjectID.revocationInfoArchival);
			}
		}

		if (revocationValuesAttr != null) {
			RevocationValues revocationValues = new RevocationValues();
			// A value that does not decode as RevocationValues ends the call with CodingException.
			revocationValues.decode(revocationValuesAttr.getAttributeValue().toASN1Object());
			return revocationValues;

		} else {
			return null;
		}
	}

	/**
	 * Pobranie atrybutu CertificateValues
	 * 
	 * @param signer
	 *            -
	 */
	protected CertificateValues getCertificateValues(Object signer) throws CodingException {

		Attribute certificateValuesAttr = null;

		// Unlike revocation values, certificate values are looked up only among unsigned
		// attributes, with no signed fallback. A null result means the attribute is absent or the
		// signer is of another type.
		if (signer instanceof SignerInfo) {
			certificateValuesAttr = ((SignerInfo) signer).getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
		} else if (signer instanceof CounterSignature) {
			certificateValuesAttr = ((CounterSignature) signer).getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
		}

		if (certificateValuesAttr != null) {
			CertificateValues certificateValues = new CertificateValues();
			certificateValues.decode(certificateValuesAttr.getAttributeValue().toASN1Object());
			return certificateValues;
		} else {
			return null;
		}
	}

	//--------------------------------------------------------------------------------------------////
	//--------------------------- metody odpowiedzialne za verify values -------------------------////
	//--------------------------------------------------------------------------------------------////
	private void verifyValues(CertificateValues certificateValues, RevocationValues revocationValues, SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws InvalidKeyException, CertificateException, PKIException, KeyStoreException, CodingException, NoSuchProviderException, NoSuchAlgorithmException, IOException {

		// Certificate values are checked first, so a failure there throws before the revocation
		// values step runs.
		verifyCertificateValues(certificateValues, signedData, signer, signaturePolicy);
		verifyRevocationValues(revocationValues, signedData, signer, signaturePolicy);
	}

	//--------------------------------------------------------------------------------------------////
	//---------------------------- metody odpowiedzialne za add Values -----------------------------////
	//--------------------------------------------------------------------------------------------////
	
	/**
	 * Metoda dodaje atrybuty ES-X Long, czyli de facto attaches values.
	 * 
	 * @throws UniCertificateStoreManagerException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 * @throws SignatureException
	 * @throws CMSException
	 */
	protected void addValues(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws InvalidKeyException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, NoSuchAlgorithmException, NoSuchProviderException, IOException, PKIException, CodingException, SignatureException, CMSException {

		log.info("Tworzenie struktury ES-X Long podpisu");

		// Dodanie atrybutu CertificateValues i RevocationValues
		log.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");
		// Certificate values are added before revocation values, and both must succeed for
		// addValues to return normally.
		addCertificateValues(signedData, signer, signaturePolicy);
		addRevocationValues(signedData, signer, signaturePolicy);
		log.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");

		log.info("Tworzenie struktury ES-X Long podpisu zakończone");
	}

	
	/**
	 * Dodanie atrybutu CertificateValues, tj. zbioru certyfikatów
	 * wykorzystanych w weryfikacji całej ścieżki certyfikacji.
	 * 
	 * @throws UniCertificateStoreManagerException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws PKIException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 */
	protected void addCertificateValues(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws InvalidKeyException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, NoSuchAlgorithmException, NoSuchProviderException, IOException, PKIException, CodingException {
		
		List<java.security.cert.X509Certificate> certValsForVals = new ArrayList<java.security.cert.X509Certificate>();
		// The first entry of certVals is left out; for example, [A, B, C] is passed on as [B, C].
		// subList returns a view backed by certVals, so the ArrayList created above is discarded,
		// and an empty certVals makes subList throw.
		certValsForVals = certVals.subList(1, certVals.size());

		SignerInfoBuilder.addCertificateValues2(signedData, signer, signaturePolicy, certValsForVals);
	}

	//--------------------------------------------------------------------------------------------////
	//----------------------------- metody odpowiedzialne za certificate values --------------------////
	//--------------------------------------------------------------------------------------------////

	/**
	 * Weryfikacja atrybutu CertificateValues
	 * 
	 * @param certificateValues
	 *            - atrybut id_aa_ets_certValues
	 * @throws UniETSIVerifyException
	 *             - wyrzucany jesli nie uda się zbudować ścieżki certyfikacji
	 *             ze zbioru certyfikatów
	 */
	private void verifyCertificateValues(CertificateValues certificateValues, SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws CodingException, CertificateException, PKIException, KeyStoreException, IOException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {

		log.debug("Weryfikacja atrybutu CertificateValues");
		// pobranie certyfikatow
		X509Certificate certs[] = certificateValues.getCertificates();
		// w zaleznosci od flagi walidowac, czy w walidowanej strukturze byla
		// lista odniesien certyfikatow (lista CertificateRefs) do certyfikatow
		// w certificatesValues
		if (isValidateRefsWithValuesEnabled() == true) {
			log.debug("Weryfikacja zgodności CertificateRefs z CertificateValues");
			Attribute certificateRefsAttr = null;

			if (signer instanceof SignerInfo) {
				certificateRefsAttr = ((SignerInfo) signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
			} else if (signer instanceof CounterSignature) {
				certificateRefsAttr = ((CounterSignature) signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
			} else {
				// Any other signer type is rejected here, unlike in the attribute getters, which
				// simply return null.
				throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
			}
			if (certificateRefsAttr == null) {
				log.error("Brak atrybutu CertificateRefs przy weryfikacji CertificateValues");
				// With refs validation on, a missing refs attribute fails the check and is
				// reported with the element name CompleteCertificateRefs.
				throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CANNOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES, "CompleteCertificateRefs");
			}

			// dekoduj atrybut
			CompleteCertificateRefs completeCertificateRefs;
			completeCertificateRefs = new CompleteCertificateRefs(certificateRefsAttr.getAttributeValue().toASN1Object());

			Collection<OtherCertID> certificateRefs = completeCertificateRefs.getCertificateRefs();
			for (Iterator<OtherCertID> iter = certificateRefs.iterator(); iter.hasNext();) {

				OtherCertID element = iter
						.next();
				boolean valueFound = false;

				// A linear search tests each reference with identifiesCert against the embedded
				// certificates until the first match, so the cost is references times
				// certificates. For example, 3 refs against 4 certificates take at most 12 tests.
				for (int i = 0; i < certs.length; i++) {
					if (element.identifiesCert(certs[i])) { valueFound = true; break; }
				}

				if (false == valueFound) {
					log.error("Nie znaleziono wymaganej wartości w atrybucie CertificateValues. Wymagany certyfikat: " + element.toString());
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CANNOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES,
							element.toString());
				}
			}
			log.debug("Weryfikacja zgodności CertificateRefs z CertificateValues zakończona");
		}

		// jesli atrybut zawiera zbior certyfikatow
		if (certs != null) {
			// The signer certificate field and the embedded IAIK certificates are converted to the
			// java.security.cert form that the store manager takes.
			java.security.cert.X509Certificate jSignerCert = CertificateUtils.convert(signingCertificate);
			java.security.cert.X509Certificate[] jCerts = CertificateUtils.convert(certs);

			// Spróbuj zbudować ścieżkę certyfikacji
			try {
				UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
				csm.getCertificationPathFromCollection(Arrays.asList(jCerts), jSignerCert);
			} catch (Exception e) {
				log.error("Nie udało się zbudować ścieżki certyfikacji z CertificateValues");
				throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_INCOMPLETE_CERTIFICATE_VALUES_ATTRIBUTE_CANT_BUILD_PATH);
			}
			log.debug("Weryfikacja atrybutu CertificateValues zakończona");
		} else { // w przeciwnym wypadku (tj. brak zbioru certyfikatow w atrybucie
					// CertificateValues) wyrzucam wyjatek
			log.error("Brak certyfikatów w atrybucie CertificateValues");
			throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_MISSING_REQUIRED_CERTIFICATE_VALUES_ATTRIBUTE);
		}
	}

	/**
	 * Zwraca wartość flagi dot. tego czy należy weryfikować listę certyfikatów
	 * (CertificateRefs) z atrybutem CertificateValues w formacie podpisu
	 * ES-X Long.
	 * 
	 * @return true, jesli referencje maja byc weryfikowane
	 */
	protected boolean isValidateRefsWithValuesEnabled() {
		// Subclasses can override this to skip the refs-versus-values checks. The base answer is
		// always true, so by default ES_X_LONG verification requires CERT_AND_REV_REFS_OK and
		// verifyCertificateValues demands the refs attribute.
		return true;
	}

	//--------------------------------------------------------------------------------------------////
	//------------------------------- metody odpowiedzialne za add revocation values --------------////
	//--------------------------------------------------------------------------------------------////
	
	/**
	 * Dodaje atrybut RevocationValues, tj. listę biezacych informacji o
	 * statusie weryfikacji użytych w ścieżce certyfikacji certyfikatów
	 * (CRL'i i odpowiedzi OCSP).
	 * 
	 * @throws UniCertificateStoreManagerException
	 * @throws UniCRLException
	 * @throws UniOCSPException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws UniX509StatusException 
	 * @throws PKIException 
	 * @throws SignatureException 
	 * @throws IOException 
	 * @throws CMSException 
	 */
	protected void addRevocationValues(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws CodingException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, UniCRLException, UniOCSPException, UniX509StatusException, IOException, PKIException, CMSException {
		log.debug("Dodawanie atrybutu RevocationValues");
		Vector<X509CRL> crls = new Vector<X509CRL>();
		Vector<BasicOCSPResponse> ocsps = new Vector<BasicOCSPResponse>();
		// crlVals and ocspVals are collections of collections. They are flattened into single
		// vectors in iteration order, and duplicates are kept.
		for (Iterator<Collection<X509CRL>> iter =  crlVals.iterator(); iter.hasNext();) {
			Collection<X509CRL> element = iter.next();
			for (Iterator<X509CRL> iterator = element.iterator(); iterator.hasNext();) {
				X509CRL crl = iterator.next();
				crls.add(crl);
			}
		}
		
		for (Iterator<Collection<OCSPResponse>> iter = ocspVals.iterator(); iter.hasNext();) {
			Collection<OCSPResponse> element = iter.next();
			for (Iterator<OCSPResponse> iterator = element.iterator(); iterator.hasNext();) {
				OCSPResponse ocsp = iterator.next();
				// Each OCSPResponse is unwrapped to its BasicOCSPResponse by a cast, so a response
				// of another type ends the call with ClassCastException.
				BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocsp.getResponse();
				ocsps.add(basicOCSPResponse);
			}
		}
		
		RevocationValues rv = new RevocationValues(crls, ocsps);
		// The encoded RevocationValues becomes the attribute's single value under the unsigned
		// revocationValues OID, which is the same OID that getRevocationValues looks up first.
		Attribute revocationValuesAttr = new Attribute(ObjectID.id_aa_ets_revocationValues, new ASN1Object[] { (rv.toASN1Object()) });
		
		// A signer of any other type gets no attribute and raises no error.
		if (signer instanceof SignerInfo)
			((SignerInfo) signer).addUnSignedAttribute(revocationValuesAttr);
		else if (signer instanceof CounterSignature)
			((CounterSignature) signer).addUnsignedAttributes(new Attribute[] { revocationValuesAttr });
		
		log.debug("Dodawanie atrybutu RevocationValues zakończone");
	}

	private void verifyRevocationValues(RevocationValues revocationValues, SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws CodingException {

		log.debug("Weryfikacja atrybutu RevocationValues");

		log.debug("Weryfikacja zgodności RevocationRefs z RevocationValues");
		// TODO: Sprawdzenie zgodnosci odnosnikow RevocationRefs z RevocationValues
		
		log.debug("Weryfikacja zgodności RevocationRefs z RevocationValues zakończona");

		log.debug("Weryfikacja atrybutu RevocationValues zakończona");
	}

	/**
	 * Weryfikacja certyfikatu podpisujacego na podstawie atrybutow
	 * CertificateValues i RevocationValues.
	 * 
	 * @param certificateValues
	 * @param revocationValues
	 * @throws PKIException 
	 */
	private void verifySigningCertificate(CertificateValues certificateValues, RevocationValues revocationValues, Object signer, SignaturePolicy signaturePolicy) throws IOException, UniX509Exception, PKIException, CertificateException, CMSParsingException, CodingException {
		// The validation time comes from the first signature timestamp and the revocation time
		// from the first refs timestamp. Either stays null when its timestamp is missing, and null
		// is passed to the checker as it is.
		TimeStampToken firstSignatureTimeStamp = this.getFirstSignatureTimeStampToken(signer);
		TimeStampToken firstRefsTimeStamp = this.getFirstRefsTimeStamp(signer);
		Date verifyTime = null;
		if (null != firstSignatureTimeStamp) {
			verifyTime = firstSignatureTimeStamp.getTSTInfo().getGenTime();
		}
		Date verifyRevTime = null;
		if (null != firstRefsTimeStamp) {
			verifyRevTime = firstRefsTimeStamp.getTSTInfo().getGenTime();
		}
		List<java.security.cert.X509Certificate> allCertificateVals = new Vector<java.security.cert.X509Certificate>();
		List<java.security.cert.X509Certificate> certificateVals = Arrays.asList(CertificateUtils.convert(certificateValues.getCertificates()));
		// The signer certificate must lead the list given to the checker. If the embedded set
		// already starts with it, the list is reused; otherwise it is prepended, so that embedded
		// [CA, root] becomes [signer, CA, root]. An empty embedded set makes get(0) throw.
		if (certificateVals.get(0).equals(this.signingCertificate)) {
			allCertificateVals = certificateVals;
		} else {
			allCertificateVals.add(this.signingCertificate);
			allCertificateVals.addAll(certificateVals);
		}
		// These locals shadow the fields of the same names used by addRevocationValues. CRLs are
		// copied as objects and OCSP responses as their encoded bytes, and a null list from
		// RevocationValues yields an empty one.
		List<java.security.cert.X509CRL> crlVals = new ArrayList<java.security.cert.X509CRL>();
		List<byte[]> ocspVals = new ArrayList<byte[]>();
		Vector<X509CRL> crls = revocationValues.getCRLs();
		if (null != crls) {
			for (X509CRL crl : crls) {
				crlVals.add(crl);
			}
		}
		List<BasicOCSPResponse> ocsps = revocationValues.getOCSPs();
		if (null != ocsps) {
			for (BasicOCSPResponse ocsp : ocsps) {
				ocspVals.add(ocsp.getEncoded());
			}
		}
		// The path is built from the inherited certVals and signingCertificate, not from the
		// embedded values, while the embedded certificates, CRLs and OCSP data reach the checker
		// as separate arguments.
		CertificationPath certificationPath = csm.getCertificationPath(this.certVals, this.signingCertificate);
		PolicyConditionsChecker.checkSignerCertificateWithValues(signaturePolicy, certificationPath, verifyTime, verifyRevTime, allCertificateVals, crlVals, ocspVals, this.verifyQualified);
	}

}
