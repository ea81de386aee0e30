/*
 * Verifies ES-X signatures and can extend them. It builds on the ES-C checks inherited from
 * ETSI_CVerifier and adds either an ESC timestamp (Type 1) or a CertCRL timestamp (Type 2) to the
 * signer. verify runs the base verification first and holds back any exception it raised. It then
 * requires the integrity, policy/structure and path-building tasks to have succeeded. After that
 * it either attaches a freshly requested token or checks the tokens already present in the
 * signer's unsigned attributes. The Type 1 imprint digests the signature value, the signature
 * timestamp and both refs attributes, while the Type 2 imprint digests only the two refs
 * attributes. Results are recorded in the shared check list, and the held-back base exception is
 * thrown last.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.TimestampUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

/** weryfikator technologiczny :
 * Verifikator założeń ETSI dla podpisu X (ES-X Type 1 z atrybutem ESCTimeStamp lub ES-X Type 2 z atrybutem
 * CertCRLTimeStamp)
 * */
class ETSI_XVerifier extends ETSI_CVerifier {
	/** logger */
	private static final Logger log = LoggerFactory.getLogger(ETSI_XVerifier.class);
	
	/**
	 * Whether a missing X timestamp may be added to the signer. Every shown constructor overwrites
	 * it, so the initializer only matters if another constructor is added.
	 */
	private boolean extend = true;
	/** Konstruktor
	 * @param verifyQualified Determines if the verifier should verify certificate-path qualified status.
	 * @param verifyProperties properities used to derive some of the verification properties
	 * @param validationFormat docelowy format danych weryfikacyjnych
	 * @param extend czy brakujący znacznik czasu ma zostać dodany
	 */
	ETSI_XVerifier(boolean verifyQualified, VerifyProperties verifyProperties, ValidationDataFormat validationFormat, boolean extend) {
		super(verifyQualified, verifyProperties);
		this.extend = extend;
		// validationDataFormat is an inherited field. verify compares its level against the ES-X
		// levels, and both verify methods compare it against ES_A to decide whether TSA
		// certificates are checked now or later.
		this.validationDataFormat = validationFormat;
	}

	/**
	 * Weryfikuje sygnaturę X na poziomie technologicznym. Jeśli atrybutów ESCTimeStamp i CertCRLTimeStamp brak,
	 * a flaga 'extend' jest ustawiona, dodaje odpowiedni znacznik czasu.
	 */
	@Override
	public void verify(SignedDataStream signedData, Object signer, Object parent, X509Certificate signerCert, MessageDigest md)
	throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
		
		// Registers the two X timestamp tasks so their status is tracked. They become SUCCEEDED
		// only when a token is attached or a present token's TSA certificate is verified at the
		// current time.
		SigVerCheckList checkList = getCheckList();
		checkList.putTasks(new SigVerTask[] {SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, 
				SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION});
		// The base failure is captured rather than thrown, so the X timestamp work below still
		// runs when base verification failed for reasons outside the three required tasks.
		PKIException exceptionToThrow = null;
		try {
			super.verify(signedData, signer, parent, signerCert, md);
		} catch (PKIException e) {
			exceptionToThrow = e;
		}
		catch (Exception e) {
			// Non-PKI exceptions from the base verifier are wrapped so that a single PKIException
			// can be rethrown at the end.
			exceptionToThrow = new PKIException(e);
		}
		try {
			// require throws when any of the three listed tasks is not SUCCEEDED. In that case the
			// stored base exception is rethrown and no timestamp is added or checked.
			getCheckList().require(Status.SUCCEEDED, new SigVerTask[] {SigVerTask.INTEGRITY_VERIFICATION, 
					SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SigVerTask.SIGNER_CERT_PATH_BUILDING});
		} catch (TaskStatusRequirementException e) {
			/** W przypadku niepowodzenia jednego z wymaganych tasków - 
			  przerywamy weryfikację */
			if (null == exceptionToThrow) {
				// Reached only if a required task failed while base verification returned
				// normally.
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			}
			throw exceptionToThrow;
		}
		// X timestamps are handled only when the target format reaches at least the ES-X Type 1 or
		// Type 2 level. Lower targets skip straight to the deferred exception.
		if (validationDataFormat.getLevel() >= ValidationDataFormat.ES_X_TYPE_1.getLevel() || validationDataFormat.getLevel() >= ValidationDataFormat.ES_X_TYPE_2.getLevel()) {
			
			try {
				// Both attributes stay null for a signer that is neither a SignerInfo nor a
				// CounterSignature, so such a signer takes the extension branch.
				Attribute escTimeStampAttr = null;
				Attribute certCRLTimeStampAttr = null;
				if (signer instanceof SignerInfo) {
					escTimeStampAttr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_escTimeStamp);
					certCRLTimeStampAttr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
				}
				else if (signer instanceof CounterSignature) {
					escTimeStampAttr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_escTimeStamp);
					certCRLTimeStampAttr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
				}
				/** Jeśli żaden z tych atrybutów nie istnieje i ustawiona jest flaga 'extend', dodajemy znacznik czasu
	    		  odpowiedni dla docelowego formatu, ale tylko jeśli referencje certyfikatów i odwołań są poprawne.
	    		 */
	    		if (null == escTimeStampAttr && null == certCRLTimeStampAttr) {
	    			// Extension needs the extend flag and a successful CERT_AND_REV_REFS_OK task,
	    			// because both imprints are computed over the certificate and revocation refs
	    			// attributes.
	    			if (extend && checkList.getTaskInfo(SigVerTask.CERT_AND_REV_REFS_OK).equals(Status.SUCCEEDED)) {
	    				// The exact target format picks the token type: the Type 1 formats get an
	    				// ESC timestamp and the Type 2 formats get a CertCRL timestamp. Any other
	    				// format at or above the X level, such as ES_A, adds nothing here.
	    				if (ValidationDataFormat.ES_X_TYPE_1.equals(validationDataFormat) || ValidationDataFormat.ES_X_LONG_TYPE_1.equals(validationDataFormat)) {
							addESCTimeStamp(signedData, signer, signaturePolicy);
	    				}
						else if (ValidationDataFormat.ES_X_TYPE_2.equals(validationDataFormat) || ValidationDataFormat.ES_X_LONG_TYPE_2.equals(validationDataFormat)) {
							addRefsTimeStamp(signedData, signer, signaturePolicy);
						}
	    			}
	    		} else {
	    			// When at least one of the two attributes is present, both kinds are verified.
	    			// Each verify method only logs when its own attribute is absent.
	    			verifyRefsTimeStamps(signedData, signer, signaturePolicy);
	    		}
			} catch (InvalidKeyException e) {
				// These four checked exceptions are logged with the signer's subject and serial
				// number and then wrapped as UniETSIException with EXTERNAL_EXCEPTION and the
				// exception's simple name. Other declared exceptions propagate unchanged.
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
			} catch (NoSuchAlgorithmException e) {
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
			} catch (KeyStoreException e) {
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
			} catch (NoSuchProviderException e) {
				log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
			}
		}
		

		/**
		 * Wyjątek z weryfikacji bazowej zgłaszany jest dopiero po sprawdzeniu znaczników czasu
		 */
		if (null != exceptionToThrow) {
			// This is thrown even after a token was attached above. The signer may therefore
			// already carry a new unsigned attribute when the base failure reaches the caller.
			throw exceptionToThrow;
		}
			
	}
	
	/** Weryfikuje ESCTimeStamp oraz CertCRLTimeStamp
	 * 
	 * @param signedData
	 * @param signer
	 * @param signaturePolicy
	 * @throws InvalidKeyException
	 * @throws UniTSTException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws NoSuchProviderException
	 * @throws CodingException
	 * @throws PKIException
	 * @throws IOException
	 * @throws CMSException
	 */
	private void verifyRefsTimeStamps(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws InvalidKeyException, UniTSTException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException, CodingException, PKIException, IOException, CMSException {
		
		// The ESC check runs first. An exception there prevents the CertCRL check from running.
		verifyESCTimeStamp(signedData, signer, signaturePolicy);
		verifyCertsCRLTimeStamp(signedData, signer, signaturePolicy);
	}
	
	
	/** Dodaje ESCTimeStamp do UnsignedAttributes
	 * @param signedData
	 * @param signer
	 * @param signaturePolicy
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CodingException
	 * @throws UniTSTException
	 * @throws PKIException
	 * @throws CMSException
	 * @throws InvalidKeyException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws NoSuchProviderException
	 */
	private void addESCTimeStamp(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws NoSuchAlgorithmException, FileNotFoundException, IOException, CodingException, UniTSTException, PKIException, CMSException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
		
		log.info("Dodawanie atrybutu ESCTimeStamp");
		// The digest algorithm comes from the pl.pelritec.procertum.tst.digestAlg property and
		// defaults to SHA1. That default gives a 20-byte imprint, and the token records the
		// algorithm for later verification.
		byte[] hash = getXType1MessageImprint(signedData, signer, CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA1"));
		// The token is obtained through TimestampUtils using this verifier's verifyProperties,
		// unlike addRefsTimeStamp, which uses the UniTSTFactory instance.
		byte[] timeStampTokenBytes = TimestampUtils.getTimestampTokenFromHash(hash, verifyProperties);
		TimeStampToken timeStampToken = new TimeStampToken(timeStampTokenBytes);
		// The policy's timestamp trust condition is applied to the new token with the same false
		// flag the verify paths use, before the attribute is built.
		PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, false, timeStampToken);
		Attribute escTimeStampAttr = new Attribute(ObjectID.id_aa_ets_escTimeStamp, new ASN1Object[] {timeStampToken.toASN1Object()});
		// SignerInfo and CounterSignature use different adder methods. For any other signer type
		// the attribute is built but attached nowhere, yet the task below is still marked.
		if (signer instanceof SignerInfo) {
			((SignerInfo)signer).addUnSignedAttribute(escTimeStampAttr);
		} else if (signer instanceof CounterSignature) {
			((CounterSignature)signer).addUnsignedAttributes(new Attribute[] {escTimeStampAttr});
		}
		// Marked as succeeded for the freshly obtained token. Here the TSA certificate goes
		// through only the policy trust check above, not verifyTimeStampCertificate.
		getCheckList().putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
		log.info("Dodawanie atrybutu ESCTimeStamp zakończone");
	}
	
	/** Weryfikuje poprawność atrybutów ESCTimeStamp, o ile istnieją. Atrybut który istnieje ale jest niepoprawny
	 * powoduje błąd.
	 * @param signedData
	 * @param signer
	 * @param signaturePolicy
	 * @throws CodingException
	 * @throws UniTSTException
	 * @throws PKIException
	 * @throws IOException
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws NoSuchProviderException
	 */
	private void verifyESCTimeStamp(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws CodingException, UniTSTException, PKIException, IOException, CMSException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
		log.info("Weryfikacja atrybutu ESCTimeStamp");
		// Every ESC attribute on the signer is checked in turn. A null array means none are
		// present, and the first failing token throws and ends verification.
		Attribute[] attrs = SignerInfoBuilder.getUnsignedAttributes(signer, ObjectID.id_aa_ets_escTimeStamp);
		if (null != attrs) {
			Attribute attr = null;
			for (int i = 0; i < attrs.length; i++) {
				attr = attrs[i];
				// Any one of these missing leaves nothing to rebuild the imprint from, so it is
				// reported as a validation failure before getXType1MessageImprint runs.
				if (null == getFirstSignatureTimeStampToken(signer)
						|| null == SignerInfoBuilder.getUnsignedAttribute(signer, ObjectID.id_aa_ets_certificaterefs)
						|| null == SignerInfoBuilder.getUnsignedAttribute(signer, ObjectID.id_aa_ets_revocationRefs)) {
					log.error("Błąd weryfikacji znacznika czasu ESCTimeStamp. Brak danych wymaganych do wyliczenia skrótu");
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
				}
				TimeStampToken tst = new TimeStampToken(attr.getAttributeValue().toASN1Object());
				byte[] hash = getXType1MessageImprint(signedData, signer, tst.getTSTInfo().getMessageImprint().getHashAlgorithm().getName());
				// Byte-wise comparison of the token's hashed message with the recomputed imprint.
				// Any change to the signature value, the signature timestamp or either refs
				// attribute after stamping makes them differ.
				if (false == Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), hash)) {
					log.error("Błąd weryfikacji znacznika czasu ESCTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
				}
				// The TSA certificate is taken from the token itself. The step below therefore
				// checks the token's signature against that certificate, while standing of the
				// certificate is left to the policy and certificate checks that follow.
				java.security.cert.X509Certificate tsaCertificate = UniTSTUtils.getSigningCertificate(tst);
				/** Weryfikacja podpisu znacznika czasu certyfikatem TSA */
					try {
						tst.verifyTimeStampToken(tsaCertificate);
					} catch (TspVerificationException e) {
						log.error("",e);
						// The library's verification exception is logged and replaced by the ETSI
						// error code, so callers see a single failure code for every ESC problem.
						throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
					}
					/** Weryfikacja certyfikatu wystawcy znacznika czasu */
					log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
					// Below ES_A the TSA certificate is checked at the current time (null time
					// argument) and the task is marked. At ES_A or above the check is deferred and
					// this task is not marked here.
					if (validationDataFormat.getLevel() < ValidationDataFormat.ES_A.getLevel()) {
						log.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu"
								+ "znacznika czasu na czas bieżący");
						PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, false, tst);
						verifyTimeStampCertificate(tsaCertificate, signaturePolicy, false, null);
						getCheckList().putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
						
					} else log.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu"
							+ "znacznika czasu zostanie przeprowadzona"
							+ "na późniejszym etapie weryfikacji");
			}
			log.info("Weryfikacja elementu ESCTimeStamp zakończona");
 		}
		else {
			log.info("Brak elementu ESCTimeStamp w sygnaturze");
		}
	}
	
	/**
	 * Computes the Type 1 imprint by streaming four parts into one digest: the raw signature
	 * value, then the DER-derived value of the signature timestamp, the certificate refs and the
	 * revocation refs, in that order. Reordering or re-encoding any part changes the hash, and
	 * existing tokens would no longer match.
	 */
	private byte[] getXType1MessageImprint(SignedDataStream signedData, Object signer, String algName) throws NoSuchAlgorithmException, IOException, UniETSIException, CodingException, CMSException {
		// The algorithm is the configured one when adding a token and the stored token's own when
		// verifying, so a token made under a different setting still matches.
		MessageDigest md = MessageDigest.getInstance(algName);
		// NullOutputStream discards the bytes, and DigestOutputStream feeds each write into md, so
		// only the digest is kept and no buffer of the whole input is built.
		DigestOutputStream digestOS = new DigestOutputStream(new NullOutputStream(), md);
		
		byte[] signatureValue = null;
		if (signer instanceof SignerInfo) {
			signatureValue = ((SignerInfo) signer).getSignatureValue();
		} else if (signer instanceof CounterSignature) {
			signatureValue = ((CounterSignature) signer).getSignatureValue();
		}
		// For a signer of another type signatureValue is null and commons-io writes nothing. Such
		// a signer then reaches the IllegalArgumentException at the refs lookup.
		IOUtils.write(signatureValue, digestOS);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] value = null;
		// The signer must carry a signature timestamp, and both refs attributes below must exist.
		// verifyESCTimeStamp checks this before computing the imprint.
		TimeStampToken signatureTimeStampToken = getFirstSignatureTimeStampToken(signer);
		DerCoder.encodeTo(signatureTimeStampToken.toASN1Object(), baos);
		// Each part is DER-encoded into a fresh buffer, and only what ASN1Utils.getValueFromTLV
		// extracts from that encoding is digested.
		value = ASN1Utils.getValueFromTLV((baos.toByteArray()));
		IOUtils.write(value, digestOS);
		
		Attribute completeCertificateRefsAttr = null;
		if (signer instanceof SignerInfo) {
			completeCertificateRefsAttr = (((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs));
		} else if (signer instanceof CounterSignature) {
			completeCertificateRefsAttr = (((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs));
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		baos = new ByteArrayOutputStream();
		DerCoder.encodeTo(completeCertificateRefsAttr.getAttributeValue().toASN1Object(), baos);
		value = ASN1Utils.getValueFromTLV((baos.toByteArray()));
		IOUtils.write(value, digestOS);
		
		Attribute completeRevocationRefsAttr = null;
		if (signer instanceof SignerInfo) {
			completeRevocationRefsAttr = (((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs));
		} else if (signer instanceof CounterSignature) {
			completeRevocationRefsAttr = (((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs));
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		baos = new ByteArrayOutputStream();
		DerCoder.encodeTo(completeRevocationRefsAttr.getAttributeValue().toASN1Object(), baos);
		value = ASN1Utils.getValueFromTLV((baos.toByteArray()));
		IOUtils.write(value, digestOS);
		
		// digest() finalizes the hash and resets md. It is called exactly once, after all four
		// parts are written.
		byte[] hash = digestOS.getMessageDigest().digest();
		if (log.isDebugEnabled()) {
			log.debug("Skrót wyliczony dla ESCTimeStamp: " + HexUtil.bytesToHex(hash));
		}
		return hash;
	}

	/**
	 * Adds a CertCRL timestamp over the Type 2 imprint. If the attribute is already present, it
	 * verifies that attribute instead, so no second token is requested for the same signer.
	 */
	private void addRefsTimeStamp(SignedDataStream signedData, final Object signer, SignaturePolicy signaturePolicy) throws CodingException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, UniCRLException, UniOCSPException, UniX509StatusException, IOException, PKIException, CMSException {
		
		log.info("Dodawanie atrybutu CertCRLTimeStamp");
		Attribute attr = null;
		if (signer instanceof SignerInfo) {
			attr = ((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
		} else if (signer instanceof CounterSignature) {
			attr = ((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
		}
		/** Atrybut już istnieje - weryfikujemy go zamiast dodawać nowy. */
		if (null != attr) {
			log.info("Atrybut CertCRLTimeStamp już istnieje");
			verifyCertsCRLTimeStamp(signedData, signer, signaturePolicy);
		} else {
			/** Brak atrybutu - pobieramy znacznik czasu dla referencji certyfikatów i odwołań
			  * i dodajemy go jako atrybut niepodpisany
		    	*/
			byte[] hash = getXType2MessageImprint(signedData, signer, CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA1"));
			// The token comes from the UniTSTFactory instance, whose request takes only the hash.
			UniTST tst = UniTSTFactory.getInstance();
			byte[] timeStampTokenBytes = tst.getTimeStampFromHash(hash);
			TimeStampToken timeStampToken = new TimeStampToken(timeStampTokenBytes);
			PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, false, timeStampToken);
			timeStampToken.toByteArray();
			// The attribute is created under id_aa_ets_certCRLTimestamp, which is the OID the
			// verify paths read back.
			Attribute escTimeStampAttr = new Attribute(ObjectID.id_aa_ets_certCRLTimestamp, new ASN1Object[] {timeStampToken.toASN1Object()});
			if (signer instanceof SignerInfo) {
				((SignerInfo)signer).addUnSignedAttribute(escTimeStampAttr);
			} else if (signer instanceof CounterSignature) {
				((CounterSignature)signer).addUnsignedAttributes(new Attribute[] {escTimeStampAttr});
			}
			// The task is marked right after attaching, with only the policy trust check applied
			// to the new token's TSA certificate.
			getCheckList().putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
		}
		log.info("Dodawanie atrybutu CertCRLTimeStamp zakończone");
	}
	
	private void verifyCertsCRLTimeStamp(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) throws CodingException, UniTSTException, PKIException, IOException, CMSException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
		log.info("Weryfikacja elementu CertCRLTimeStamp");
		Attribute[] attrs = null;
		if (signer instanceof SignerInfo) {
			// Attributes are read directly from the two supported signer types. For any other type
			// attrs stays null and only the absence is logged.
			attrs = ((SignerInfo) signer).getUnsignedAttributes(ObjectID.id_aa_ets_certCRLTimestamp);
		} else if (signer instanceof CounterSignature) {
			attrs = ((CounterSignature)signer).getUnsignedAttributes(ObjectID.id_aa_ets_certCRLTimestamp);
		}
		
		if (null != attrs) {
			Attribute attr = null;
			for (int i = 0; i < attrs.length; i++) {
				attr = attrs[i];
				TimeStampToken tst = new TimeStampToken(attr.getAttributeValue().toASN1Object());
				// The imprint is recomputed with the hash algorithm named inside each token, not
				// the configured default.
				byte[] hash = getXType2MessageImprint(signedData, signer, tst.getTSTInfo().getMessageImprint().getHashAlgorithm().getName());
				// A mismatch means the refs attributes no longer hold the data that was stamped.
				if (false == Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), hash)) {
					log.error("Błąd weryfikacji znacznika czasu CertCRLTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
				}
				java.security.cert.X509Certificate tsaCertificate = UniTSTUtils.getSigningCertificate(tst);
				/** Weryfikacja podpisu znacznika czasu certyfikatem TSA */
					try {
						tst.verifyTimeStampToken(tsaCertificate);
					} catch (TspVerificationException e) {
						log.error("",e);
						throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
					}
					/** Weryfikacja certyfikatu wystawcy znacznika czasu */
					log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
					// The same level rule as for ESC tokens applies: the TSA certificate is
					// checked at the current time below ES_A and deferred from ES_A up.
					if (validationDataFormat.getLevel() < ValidationDataFormat.ES_A.getLevel()) {
						log.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu"
								+ "znacznika czasu na czas bieżący");
						PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, false, tst);
						verifyTimeStampCertificate(tsaCertificate, signaturePolicy, false, null);
						getCheckList().putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
						
					} else log.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu"
							+ "znacznika czasu zostanie przeprowadzona"
							+ "na późniejszym etapie weryfikacji");
			} 
			log.info("Weryfikacja elementu CertCRLTimeStamp zakończona");
		} else {
			log.info("Brak elementu CertCRLTimeStamp w sygnaturze");
		}
	}
	
	/**
	 * Computes the Type 2 imprint by digesting only the certificate refs value and then the
	 * revocation refs value, encoded exactly as the last two parts of the Type 1 imprint. A signer
	 * of any other type throws IllegalArgumentException before anything is digested.
	 */
	private byte[] getXType2MessageImprint(SignedDataStream signedData, Object signer, String algName) throws IOException, CodingException, NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance(algName);
		final DigestOutputStream digestOS = new DigestOutputStream(new NullOutputStream(), md);

		ByteArrayOutputStream baos = null;
		byte[] value = null;
		Attribute completeCertificateRefsAttr = null;
		if (signer instanceof SignerInfo) {
			completeCertificateRefsAttr = (((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs));
		} else if (signer instanceof CounterSignature) {
			completeCertificateRefsAttr = (((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs));
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		baos = new ByteArrayOutputStream();
		DerCoder.encodeTo(completeCertificateRefsAttr.getAttributeValue().toASN1Object(), baos);
		value = ASN1Utils.getValueFromTLV((baos.toByteArray()));
		IOUtils.write(value, digestOS);
		
		Attribute completeRevocationRefsAttr = null;
		if (signer instanceof SignerInfo) {
			completeRevocationRefsAttr = (((SignerInfo)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs));
		} else if (signer instanceof CounterSignature) {
			completeRevocationRefsAttr = (((CounterSignature)signer).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs));
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		baos = new ByteArrayOutputStream();
		DerCoder.encodeTo(completeRevocationRefsAttr.getAttributeValue().toASN1Object(), baos);
		value = ASN1Utils.getValueFromTLV((baos.toByteArray()));
		IOUtils.write(value, digestOS);
		
		// Finalizes once after both parts are written. With SHA1 the result is 20 bytes and is
		// compared against the token's hashed message.
		byte[] hash = digestOS.getMessageDigest().digest();
		if (log.isDebugEnabled()) {
			log.debug("Skrót wyliczony dla CertCRLTimeStamp: " + HexUtil.bytesToHex(hash));
		}
		return hash;
	}
}
