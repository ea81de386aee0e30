/*
 * Gives read access to a signature policy's identity and content and to what it demands of
 * signatures: revocation-checking levels as int codes for signer and time-stamp certificates,
 * mandated signed and unsigned attributes, trust points and a caution period. Most accessors
 * declare PKIException, so a query can fail whenever the policy cannot be read or decoded.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Informacje z polityki podpisu, wspólne dla polityk CAdES ({@link ETSIPolicyInfo})
 * i XAdES ({@link XAdESPolicyInfo}).
 */
public interface PolicyInfo {

	String getPolicyURL();

	String getPolicyId() throws PKIException;

	int getCAEnuRevReqTTS() throws PKIException;

	int getEndEnuRevReqTTS() throws PKIException;

	int getCAEnuRevReqSigner() throws PKIException;

	int getEndEnuRevReqSigner() throws PKIException;

	boolean isSignedPropertyRequired(ObjectID signedPropertyOID) throws PKIException;

	/**
	 * SignatureBuilder calls this with the time-stamp token OID after signing to decide whether a
	 * time stamp has to be added.
	 */
	boolean isUnsignedPropertyRequired(ObjectID unsignedPropertyOID) throws PKIException;

	Collection<ObjectID> getMandatedSignedAttr() throws PKIException;

	Collection<ObjectID> getMandatedUnsignedAttr() throws PKIException;

	Collection<X509Certificate> getSignerTrustPoints() throws CertificateException, PKIException;

	Collection<X509Certificate> getTtsTrustPoints() throws CertificateException, PKIException;

	/**
	 * @return treść polityki, z której liczony jest skrót polityki
	 */
	byte[] getContent() throws PKIException;

	DeltaTime getCautionPeriodTTS() throws PKIException;

	boolean hasSigningCertTrustCondition();

	boolean hasTimeStampTrustCondition();

	boolean hasNonEmptyCommitmentRules() throws UniETSIException;
}
