/*
 * Verifies CAdES signatures at the ES-C level and, when needed, completes them, building on the
 * timestamp-level checks of the parent verifier. verify runs the parent check first and keeps any
 * exception it raised. It then reads the shared checklist of task statuses to decide whether to go
 * on. When the signer lacks both complete-reference attributes, they are built from the certVals,
 * crlVals and ocspVals fields and added as unsigned attributes. When either attribute is present,
 * only the presence of both is checked. Either path marks CERT_AND_REV_REFS_OK as succeeded once
 * it finishes without an exception.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;

/**
 * Weryfikacja podpisów typu ETSI C.
 * 
 */
class ETSI_CVerifier extends ETSI_TVerifier {

	private static final Logger	log	= LoggerFactory.getLogger(ETSI_CVerifier.class);

	/**
	 * Fixing validationDataFormat at ES_C means the level check later in verify lets the C-level
	 * steps run, unless the field is lowered before that check.
	 */
	ETSI_CVerifier(boolean verifyQualified, VerifyProperties verifyProperties) {
		super(verifyQualified, verifyProperties);
		this.validationDataFormat = ValidationDataFormat.ES_C;
	}

	@Override
	public void verify(SignedDataStream signedData, Object signer, Object parent,
	        X509Certificate signerCert, MessageDigest messageDigest)
	        throws CodingException, IOException, CertificateException,
	        PKIException, CMSException, SignatureException {
		
		PKIException exceptionToThrow = null;
		SigVerCheckList checkList = getCheckList();
		
		// Registers the reference task before the parent runs, so it is listed on the checklist
		// even if verification stops early; only the paths below mark it succeeded.
		checkList.putTasks(SigVerTask.CERT_AND_REV_REFS_OK);
		// A failure of the parent verification is held rather than thrown, so the checklist can be
		// inspected first; other exceptions are wrapped so that a single PKIException type can be
		// rethrown later.
		try	{
			super.verify(signedData, signer, parent, signerCert, messageDigest);
		}
		catch (PKIException e) {
			exceptionToThrow = e;
		}
		catch (Exception e) {
			exceptionToThrow = new PKIException(e);
		}
		
		try {
			// Without intact content, a valid policy and structure, and a built signer path,
			// nothing at the C level is meaningful. The saved parent exception is rethrown as the
			// cause; a RuntimeException signals that a task failed with no exception recorded.
			checkList.require(
				Status.SUCCEEDED, 
				SigVerTask.INTEGRITY_VERIFICATION,
				SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, 
				SigVerTask.SIGNER_CERT_PATH_BUILDING);
		}
		catch (TaskStatusRequirementException e)	{
			if (null == exceptionToThrow) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception",e);
			}
			else {
				throw exceptionToThrow;
			}
		}
		
		// Reached when the signer path status could be confirmed neither now nor at timestamp
		// time. The references are still checked so the checklist can record them, any failure
		// there is only logged, and the method then ends by rethrowing the exception saved from
		// the parent.
		if (	(false == Status.SUCCEEDED.equals(this.getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)))
			&&	(false == Status.SUCCEEDED.equals(this.getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)))) {
			
			try {
				verifyCompleteRefs(signedData, signer, signaturePolicy);
			} catch (Exception e) {
				log.error("", e);
			}
			finally {
				throw exceptionToThrow;
			}
		}
		
		// If the recorded format is below ES_C, the C-level steps below are skipped and the
		// outcome of the parent verification alone decides the result.
		if (this.validationDataFormat.getLevel() < ValidationDataFormat.ES_C.getLevel()) {
			if (null != exceptionToThrow)	{
				throw exceptionToThrow;
			}
			else {
				return;
			}
		}
		
			
		try {
			// Adding or accepting references needs the signature timestamp's own certificate path
			// to be built and currently valid; failures are reported the same way as the earlier
			// requirement.
			checkList.require(Status.SUCCEEDED,
			                SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
			                SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION);
		}
		catch (TaskStatusRequirementException e)	{
			if (null == exceptionToThrow) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception",e);
			}
			else {
				throw exceptionToThrow;
			}
		}

		try {
			CompleteCertificateRefs certificateRefsAttr = 
				UniETSIUtils.getCompleteCertificateRefs(signer);
			
			CompleteRevocationRefs revocationRefsAttr = 
				UniETSIUtils.getCompleteRevocationRefs(signer);
			
			// Attributes are created only when both are absent. If just one is present,
			// verifyCompleteRefs rejects the signature for the missing one instead of adding it.
			if (null == certificateRefsAttr && null == revocationRefsAttr)	{
				addCompleteRefs(signedData, signer, signaturePolicy);
			}
			else {
				verifyCompleteRefs(signedData, signer, signaturePolicy);
			}
		}
		catch (InvalidKeyException e) {
			// The four security exceptions are handled alike: they log the signer's subject and
			// serial number, then rethrow as UniETSIException with EXTERNAL_EXCEPTION and the
			// exception's class name as detail.
			log.error("Błąd podczas weryfikacji podpisu: " 
			            + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, 
			        "InvalidKeyException");
		}
		catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas weryfikacji podpisu: " 
			            + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, 
			        "NoSuchAlgorithmException");
		}
		catch (KeyStoreException e) {
			log.error("Błąd podczas weryfikacji podpisu: " 
			            + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, 
			        "KeyStoreException");
		}
		catch (NoSuchProviderException e) {
			log.error("Błąd podczas weryfikacji podpisu: " 
			            + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, 
			        "NoSuchProviderException");
		}
	}
	
	/**
	 * When adding is enabled, the signing certificate is verified first, at the time of the first
	 * signature timestamp. The certificate refs and then the revocation refs are added after that.
	 * When adding is disabled nothing is written, yet the task is still marked succeeded.
	 */
	protected void addCompleteRefs(SignedDataStream signedData, Object signer, 
	        SignaturePolicy signaturePolicy) throws InvalidKeyException, 
	        NoSuchAlgorithmException, CertificateException, KeyStoreException, 
	        UniCertificateStoreManagerException, NoSuchProviderException, 
	        CodingException, IOException, PKIException, SignatureException, 
	        CMSException {
		
		if (isAddCompleteRefsEnabled())	{
			
			log.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu");
			verifySigningCertificate(signer, signaturePolicy, verifyQualified, getFirstSignatureTimeStampDate(signer));
			addCompleteCertificateRefs(signedData, signer, signaturePolicy);
			addCompleteRevocationRefs(signedData, signer, signaturePolicy);
			getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
			log.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu zakończone");
		}
		else {
			getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
		}
	}
	
	/**
	 * Klasy dziedziczące mogą przedefiniować 
	 * tę metodę tak, aby nie dodawać CompleteRefs.
	 * @return <code>true</code> jeśli do podpisu dodawane są atrybuty,
	 * <code>false</code> jeśli nie.
	 */
	protected boolean isAddCompleteRefsEnabled() {
		// Returning false makes addCompleteRefs mark the reference task succeeded without writing
		// any attribute.
		return true;
	}
	
	/**
	 * Dodaje do wskazanego podpisu atrybut {@link CompleteCertificateRefs}.
	 * 
	 * @param signedData <code>SignedDataStream</code>
	 * @param signer     <code>SignerInfo</code> lub <code>CounterSignature</code>
	 * @param signaturePolicy	polityka
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws NoSuchProviderException
	 * @throws CodingException
	 * @throws IOException 
	 * @throws PKIException 
	 */
	protected void addCompleteCertificateRefs(
	        SignedDataStream signedData, 
	        Object signer, 
	        SignaturePolicy signaturePolicy) 
		throws InvalidKeyException, 
			   NoSuchAlgorithmException, 
			   CertificateException, 
			   KeyStoreException, 
			   UniCertificateStoreManagerException, 
			   NoSuchProviderException, 
			   CodingException, 
			   IOException, 
			   PKIException {

		log.debug("Dodawanie CompleteCertificateRefs");
		
		List<java.security.cert.X509Certificate> certValsForRefs 
		    = new ArrayList<java.security.cert.X509Certificate>();
		
		// The refs skip the first entry of certVals. With three collected certificates, refs are
		// built for entries 1 and 2; with one, the list is empty. subList returns a view, so
		// certVals must not be structurally changed while SignerInfoBuilder uses it, and it must
		// hold at least one entry or subList throws.
		certValsForRefs = certVals.subList(1, certVals.size());

        SignerInfoBuilder.addCompleteCertificateRefs2(signedData,
                signer,
                signaturePolicy, certValsForRefs);

		log.debug("Dodawanie CompleteCertificateRefs zakończone");
	}

	/**
	 * Only checks that both attributes are present, certificate refs first, so a signature missing
	 * both is reported for CompleteCertificateRefs. Their contents are not compared with the
	 * collected values.
	 */
	protected void verifyCompleteRefs(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) 
		throws
			CodingException, UniETSIVerifyException
	{
		verifyCompleteCertificateRefs(signedData, signer, signaturePolicy);
		verifyCompleteRevocationRefs(signedData, signer, signaturePolicy);
		
		getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
	}
	
	private void verifyCompleteRevocationRefs(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) 
		throws UniETSIVerifyException
	{
		CompleteRevocationRefs revocationRefsAttr = null;
		// A decoding error is logged and treated like a missing attribute, so it surfaces as the
		// missing-property error below.
		try {
			revocationRefsAttr = UniETSIUtils.getCompleteRevocationRefs(signer);
		} catch (CodingException e) {
			log.error("", e);
		}
		if(revocationRefsAttr == null) {
		  throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteRevocationRefs");
		}
	}
	
	private void verifyCompleteCertificateRefs(SignedDataStream signedData, Object signer, SignaturePolicy signaturePolicy) 
		throws UniETSIVerifyException
	{
		CompleteCertificateRefs certificateRefsAttr = null;
		// Same handling as for revocation refs: a decoding failure ends in the missing-property
		// error naming CompleteCertificateRefs.
		try {
			certificateRefsAttr = UniETSIUtils.getCompleteCertificateRefs(signer);
		} catch (CodingException e) {
			log.error("", e);
		}
		if(certificateRefsAttr == null) {
		  throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteCertificateRefs");
		}
	}

	
	/**
	 * Dodaje do wskazanego podpisu niepodpisany atrybut
	 * {@link CompleteRevocationRefs} zbudowany z zebranych list CRL
	 * i odpowiedzi OCSP.
	 * 
	 * @param signedData <code>SignedDataStream</code>
	 * @param signer     <code>SignerInfo</code> lub <code>CounterSignature</code>
	 * @param signaturePolicy	polityka
	 */
	private void addCompleteRevocationRefs(SignedDataStream signedData, Object signer,
			SignaturePolicy signaturePolicy) 
					throws
						CodingException,
					   	InvalidKeyException, 
					   	KeyStoreException,
					   	CertificateException, 
					   	SignatureException,
					   	UniX509Exception, 
					   	NoSuchProviderException, 
					   	NoSuchAlgorithmException,
					   	UniCertificateStoreManagerException, 
					   	UniCRLException,
					   	UniOCSPException, 
					   	UniX509StatusException, 
					   	IOException, 
					   	PKIException, 
					   	CMSException
	{

		log.debug("Dodawanie atrybutu CompleteRevocationRefs");
		
		// The reference attribute is built from the crlVals and ocspVals fields; refs for empty
		// collections are encoded as CompleteRevocationRefs makes them.
		CompleteRevocationRefs revocationRefs = new CompleteRevocationRefs(crlVals,ocspVals);

		// The attribute carries exactly one value, the ASN.1 form of the refs, under the
		// revocation-refs object identifier.
		Attribute revocationRefsAttr = new Attribute(ObjectID.id_aa_ets_revocationRefs, 
				new ASN1Object[] {revocationRefs.toASN1Object()});
		// SignerInfo and CounterSignature take unsigned attributes through different methods. For
		// any other signer type the attribute is not added and no error is raised.
		if (signer instanceof SignerInfo) {
		  ((SignerInfo)signer).addUnSignedAttribute(revocationRefsAttr);  
		} else if (signer instanceof CounterSignature) {
		  ((CounterSignature)signer).addUnsignedAttributes(new Attribute[] {revocationRefsAttr});
		}
		
		log.debug("Dodawanie atrybutu CompleteRevocationRefs zakończone");
	}

	

}
