/*
 * Abstract base for signature verifiers that holds the state its subclasses share: the signing
 * certificate, collected certificate, CRL and OCSP validation values, the chosen validation data
 * format, status flags and a check list. The verify method has an empty body here, so calling it
 * on a type that does not override it does nothing. verifyTimeStampCertificate reads revocation
 * requirements for time-stamp certificates from a signature policy and then validates the
 * time-stamp certificate's certification path at a given time. Library exceptions from that check
 * are rewrapped as project exceptions.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

abstract class SignatureVerifier
{
	protected boolean timeStampAdded = false;
	protected X509Certificate signingCertificate; 
	protected List<java.security.cert.X509Certificate> certVals = new ArrayList<java.security.cert.X509Certificate>();
	/**
	 * CRLs and OCSP responses are each stored as one collection per list entry, unlike certVals,
	 * which holds single certificates.
	 */
	protected List<Collection<X509CRL>> crlVals = new ArrayList<Collection<X509CRL>>();
	protected List<Collection<OCSPResponse>> ocspVals = new ArrayList<Collection<OCSPResponse>>();
	protected ValidationDataFormat validationDataFormat = null;
	protected boolean signingCertificateVerified = false;
	private SigVerCheckList checkList = new SigVerCheckList();
	private static final Logger log = LoggerFactory.getLogger(SignatureVerifier.class);
	
	protected SignaturePolicy signaturePolicy = null;

	
	/**
	 * No-op by default; the parameters and declared exceptions define the contract a concrete
	 * verifier fills in.
	 */
	public void verify(SignedDataStream signedData, Object signer, Object parent, X509Certificate signerCert, MessageDigest md) throws CodingException,
			IOException, CertificateException, PKIException, CMSException, SignatureException 
	{
	}
	

	protected void verifyTimeStampCertificate(java.security.cert.X509Certificate timeStampCert,
			SignaturePolicy signaturePolicy, boolean requireQualified,
			Date verifyTime) throws UniETSIVerifyException, PKIException, IOException
	{
		// Both null checks run before any logging or policy lookup, so a missing argument fails
		// fast with IllegalArgumentException rather than a PKIException.
		if (null == timeStampCert) {
			throw new IllegalArgumentException("'timeStampCert' mustn't be null");
		}
		if (null == signaturePolicy) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}
		
		try {
			log.debug("Weryfikacja certyfikatu znacznika czasu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(timeStampCert) +
					"; signaturePolicy: " + signaturePolicy + "; qualified: " + requireQualified + "; verifyTime: " + verifyTime);
			
			PolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
			// The end-entity TSA certificate and the CA certificates above it get separate
			// revocation requirements, and both depend on whether a qualified time stamp is
			// required.
			EnuRevReq endTsaRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, requireQualified);
			EnuRevReq caTsaRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, requireQualified);
			// Always null here, so path verification is called without a caution date.
			Date cautionDate = null;
			UniX509Factory.getInstance().verifyCertificationPath(timeStampCert,endTsaRevReq, caTsaRevReq, verifyTime, cautionDate);
			
		} catch (UniX509StatusException e) {
			throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchProviderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
	}

	/**
	 * Returns the same instance on every call; the field is never reassigned, so callers add their
	 * results to one shared list.
	 */
	protected SigVerCheckList getCheckList()
	{
		return checkList;
	}
}
