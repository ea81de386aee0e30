/*
 * Answers signature-policy queries by reading a parsed XML signature policy that is held in a
 * single field set by the constructor. Each query walks the policy tree downward from
 * SignPolicyInfo through SignatureValidationPolicy and CommonRules. When a node the query needs is
 * missing, it throws a PKIException naming that field. When a whole optional section is absent, it
 * returns -1, null, false or an empty collection instead. The getters that read trust conditions
 * first call hasSigningCertTrustCondition or hasTimeStampTrustCondition. That call checks every
 * link of the chain that the getter then dereferences without null checks. Revocation requirements
 * are reported as small integers from 0 to 5, and property identifiers are turned into ObjectID
 * values only when they pass an OID syntax check.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.unixades.policy.xml.CertificateRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustPointType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustTreesType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRuleType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRulesListType;
import pl.pelritec.procertum.unixades.policy.xml.CommonRulesType;
import pl.pelritec.procertum.unixades.policy.xml.DeltaTimeType;
import pl.pelritec.procertum.unixades.policy.xml.EnuRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.IdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.ObjectIdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.QPropertiesListType;
import pl.pelritec.procertum.unixades.policy.xml.RevocationReqType;
import pl.pelritec.procertum.unixades.policy.xml.SelectedCommitmentType;
import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;
import pl.pelritec.procertum.unixades.policy.xml.SignatureValidationPolicyType;
import pl.pelritec.procertum.unixades.policy.xml.SignerAndVerifierRulesType;
import pl.pelritec.procertum.unixades.policy.xml.SignerRulesType;
import pl.pelritec.procertum.unixades.policy.xml.SigningCertTrustConditionType;
import pl.pelritec.procertum.unixades.policy.xml.TimeStampTrustConditionType;

/**
 * PolicyInfo view over an XMLSignaturePolicy; it stores no derived state, so every call reads the
 * wrapped policy afresh.
 */
public class XAdESPolicyInfo implements PolicyInfo {

	/**
	 * Never null after construction, so no method checks it before dereferencing.
	 */
	private XMLSignaturePolicy signaturePolicy;

	/**
	 * @param pSignaturePolicy
	 *            Polisa XAdES
	 * @throws IllegalArgumentException
	 *             jeżeli pSignaturePolicy == null
	 */
	public XAdESPolicyInfo(XMLSignaturePolicy pSignaturePolicy) {
		// Rejecting null here is what lets every other method call signaturePolicy without a
		// guard.
		if (pSignaturePolicy == null) {
			throw new IllegalArgumentException(
					"Parameter pSignaturePolicy is null");
		}
		signaturePolicy = pSignaturePolicy;
	}

	/**
	 * Pobiera URL polisy.
	 * 
	 * @return URL polisy (zawsze pusty).
	 */
	public String getPolicyURL() {
		// The XML policy model used here offers no URL, so callers always receive an empty string,
		// never null.
		return "";
	}

	/**
	 * Pobiera identyfikator polisy.
	 * 
	 * @return identyfikator polisy.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public String getPolicyId() throws PKIException {
		// Each of the three links below is mandatory for an identifier, so a missing one throws
		// with that link's element name rather than returning null.
		SignPolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == signPolicyInfo) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignPolicyInfo");
		}

		ObjectIdentifierType signPolicyIdentifier = signPolicyInfo.getSignPolicyIdentifier();
		if (null == signPolicyIdentifier) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignPolicyIdentifier");
		}

		IdentifierType identifier = signPolicyIdentifier.getIdentifier();
		if (null == identifier) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"identifier");
		}

		// Returns the identifier's text as stored; its format is not checked here.
		return identifier.getValue();
	}

	/**
	 * Pobiera żądane sprawdzanie unieważnienia certyfikatów weryfikacji
	 * znakowania czasem.
	 * 
	 * @return z zakresu 0-5 lub -1 jeśli polisa tego nie żąda
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public int getCAEnuRevReqTTS() throws PKIException {
		// An absent time-stamp trust condition means the policy asks for nothing, reported as -1
		// instead of an exception.
		if (!hasTimeStampTrustCondition()) {
			return -1;
		}
		// The unguarded chain is safe only because hasTimeStampTrustCondition has just confirmed
		// that SignPolicyInfo, SignatureValidationPolicy, CommonRules and the condition itself are
		// non-null.
		TimeStampTrustConditionType timeStampTrustCondition = signaturePolicy
				.getSignPolicyInfo().getSignatureValidationPolicy()
				.getCommonRules().getTimeStampTrustCondition();
		// Once the condition exists, its TtsRevReq, CACerts and EnuRevReq become required, and
		// each missing one throws with its own name.
		CertificateRevReqType ttsRevReq = timeStampTrustCondition
				.getTtsRevReq();
		if (null == ttsRevReq) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"TtsRevReq");
		}
		RevocationReqType caCerts = ttsRevReq.getCACerts();
		if (null == caCerts) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"CACerts");
		}
		EnuRevReqType enuRevReq = caCerts.getEnuRevReq();
		if (enuRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"EnuRevReq");
		}
		// Maps the enumeration to its fixed code, for example BOTHCHECK gives 2 and NOCHECK gives
		// 4; any constant outside these six falls to -1, the same value as "not requested".
		switch (enuRevReq) {
		case CLRCHECK:
			return 0;
		case OCSPCHECK:
			return 1;
		case BOTHCHECK:
			return 2;
		case EITHERCHECK:
			return 3;
		case NOCHECK:
			return 4;
		case OTHER:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Pobiera żądane sprawdzanie unieważnienia certyfikatów TSS.
	 * 
	 * @return z zakresu 0-5 lub -1 jeśli polisa tego nie żąda.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public int getEndEnuRevReqTTS() throws PKIException {
		if (!hasTimeStampTrustCondition()) {
			return -1;
		}
		TimeStampTrustConditionType timeStampTrustCondition = signaturePolicy
				.getSignPolicyInfo().getSignatureValidationPolicy()
				.getCommonRules().getTimeStampTrustCondition();
		CertificateRevReqType ttsRevReq = timeStampTrustCondition
				.getTtsRevReq();
		if (ttsRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"TtsRevReq");
		}
		// Same walk as getCAEnuRevReqTTS, but reads the requirement for the end-entity (time-stamp
		// server) certificate instead of the CA certificates.
		RevocationReqType endRevReq = ttsRevReq.getEndRevReq();
		if (endRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"EndRevReq");
		}
		EnuRevReqType enuRevReq = endRevReq.getEnuRevReq();
		if (enuRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"EnuRevReq");
		}
		// Same numbering as the other three revocation getters, so callers can compare their
		// results directly.
		switch (enuRevReq) {
		case CLRCHECK:
			return 0;
		case OCSPCHECK:
			return 1;
		case BOTHCHECK:
			return 2;
		case EITHERCHECK:
			return 3;
		case NOCHECK:
			return 4;
		case OTHER:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Pobiera żądane sprawdzanie unieważnienia certyfikatów wydajacych
	 * certyfikaty weryfikacji podpisu..
	 * 
	 * @return z zakresu 0-5 lub -1 jeśli polisa tego nie żąda.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public int getCAEnuRevReqSigner() throws PKIException {
		// Mirrors the time-stamp variant, but is gated by the signing-certificate trust condition;
		// if that condition is absent the result is -1.
		if (!hasSigningCertTrustCondition()) {
			return -1;
		}
		// The chain is guarded by hasSigningCertTrustCondition just above; calling it without that
		// check could throw NullPointerException.
		SigningCertTrustConditionType signingCertTrustCondition = signaturePolicy
				.getSignPolicyInfo().getSignatureValidationPolicy()
				.getCommonRules().getSigningCertTrustCondition();
		CertificateRevReqType signerRevReq = signingCertTrustCondition
				.getSignerRevReq();
		if (signerRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignerRevReq");
		}
		// Reads the CA-certificate branch of SignerRevReq; getEndEnuRevReqSigner reads the sibling
		// EndRevReq branch.
		RevocationReqType caCerts = signerRevReq.getCACerts();
		if (caCerts == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"CACerts");
		}
		EnuRevReqType enuRevReq = caCerts.getEnuRevReq();
		if (enuRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"EnuRevReq");
		}
		switch (enuRevReq) {
		case CLRCHECK:
			return 0;
		case OCSPCHECK:
			return 1;
		case BOTHCHECK:
			return 2;
		case EITHERCHECK:
			return 3;
		case NOCHECK:
			return 4;
		case OTHER:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Pobiera żądane sprawdzanie unieważnienia certyfikatów weryfikacji
	 * podpisu.
	 * 
	 * @return z zakresu 0-5 lub -1 jeśli polisa tego nie żąda.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public int getEndEnuRevReqSigner() throws PKIException {
		if (!hasSigningCertTrustCondition()) {
			return -1;
		}
		SigningCertTrustConditionType signingCertTrustCondition = signaturePolicy
				.getSignPolicyInfo().getSignatureValidationPolicy()
				.getCommonRules().getSigningCertTrustCondition();
		CertificateRevReqType signerRevReq = signingCertTrustCondition
				.getSignerRevReq();
		if (signerRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignerRevReq");
		}
		// End-entity branch for the signer's own certificate; a missing EndRevReq is an error even
		// when CACerts is present.
		RevocationReqType endRevReq = signerRevReq.getEndRevReq();
		if (endRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"EndRevReq");
		}
		EnuRevReqType enuRevReq = endRevReq.getEnuRevReq();
		if (enuRevReq == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"EnuRevReq");
		}
		switch (enuRevReq) {
		case CLRCHECK:
			return 0;
		case OCSPCHECK:
			return 1;
		case BOTHCHECK:
			return 2;
		case EITHERCHECK:
			return 3;
		case NOCHECK:
			return 4;
		case OTHER:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Sprawdza, czy żądane pole podpisywane jest na liście pól, które muszą
	 * zostać podpisane przez podpisującego.
	 * 
	 * @param oid
	 *            pole do sprawdzenia.
	 * @return true jeśli pole podpisywane, false wpp.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public boolean isSignedPropertyRequired(ObjectID oid) throws PKIException {
		// A null query cannot match any listed property, so it answers false without touching the
		// policy.
		if (oid == null)
			return false;

		SignPolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == signPolicyInfo) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignPolicyInfo");
		}

		SignatureValidationPolicyType signatureValidationPolicy = signPolicyInfo
				.getSignatureValidationPolicy();
		if (null == signatureValidationPolicy) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignatureValidationPolicy");
		}

		CommonRulesType commonRules = signatureValidationPolicy.getCommonRules();
		if (null == commonRules) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"CommonRules");
		}

		SignerAndVerifierRulesType signerAndVerifierRules = commonRules
				.getSignerAndVerifierRules();
		// Missing SignerAndVerifierRules is read as "nothing mandated" and gives false, whereas a
		// missing SignerRules beneath an existing SignerAndVerifierRules throws.
		if (null == signerAndVerifierRules) {
			return false;
		}

		SignerRulesType signerRules = signerAndVerifierRules.getSignerRules();
		if (null == signerRules) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignerRules");
		}

		QPropertiesListType mandatedProperties = signerRules
				.getMandatedSignedQProperties();
		// For signed properties the list itself is mandatory once SignerRules exists, unlike the
		// unsigned variant, which returns false here.
		if (null == mandatedProperties) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"MandatedSignedQProperties");
		}

		List<String> propertyIds = mandatedProperties.getQPropertyID();
		if (null == propertyIds) {
			return false;
		}
		// Linear scan that returns at the first match, so duplicate entries do not change the
		// result.
		for (String propertyId : propertyIds) {
			// Entries that isOID rejects, such as a plain name rather than dotted digits, are
			// skipped instead of parsed; only the remaining entries are compared with oid by
			// ObjectID equality.
			if (pl.pelritec.procertum.ObjectID.isOID(propertyId)
					&& oid.equals(new ObjectID(propertyId))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sprawdza, czy żądane pole niepodpisywane jest na liście pól
	 * niepodpisywanych wymaganych przez polisę.
	 * 
	 * @param oid
	 *            pole do sprawdzenia.
	 * @return true jeśli pole jest wymagane, false wpp.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public boolean isUnsignedPropertyRequired(ObjectID oid)
			throws PKIException {
		if (oid == null)
			return false;

		SignPolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == signPolicyInfo) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignPolicyInfo");
		}

		SignatureValidationPolicyType signatureValidationPolicy = signPolicyInfo
				.getSignatureValidationPolicy();
		if (null == signatureValidationPolicy) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignatureValidationPolicy");
		}

		CommonRulesType commonRules = signatureValidationPolicy.getCommonRules();
		if (null == commonRules) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"CommonRules");
		}

		SignerAndVerifierRulesType signerAndVerifierRules = commonRules
				.getSignerAndVerifierRules();
		if (null == signerAndVerifierRules) {
			return false;
		}

		SignerRulesType signerRules = signerAndVerifierRules.getSignerRules();
		if (null == signerRules) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignerRules");
		}

		QPropertiesListType mandatedProperties = signerRules
				.getMandatedUnsignedQProperties();
		// An absent unsigned-properties list means none are mandated, so the answer is false
		// rather than an exception.
		if (null == mandatedProperties) {
			return false;
		}

		List<String> propertyIds = mandatedProperties.getQPropertyID();
		if (null == propertyIds) {
			return false;
		}
		// Same filter-then-compare loop as isSignedPropertyRequired, applied to the unsigned list.
		for (String propertyId : propertyIds) {
			if (pl.pelritec.procertum.ObjectID.isOID(propertyId)
					&& oid.equals(new ObjectID(propertyId))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Pobiera zaufane Trust Points dla certyfikatów weryfikacji podpisu
	 * wymagane przez polisę.
	 * 
	 * @return zaufane Trust Points dla certyfikatów weryfikacji podpisu.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public Collection<X509Certificate> getSignerTrustPoints()
			throws CertificateException, PKIException {
		// Returned as-is when the policy has no signing-certificate trust condition, so callers
		// get an empty list, never null.
		List<X509Certificate> result = new ArrayList<X509Certificate>();

		if (hasSigningCertTrustCondition()) {
			SigningCertTrustConditionType signingCertTrustCondition = signaturePolicy
					.getSignPolicyInfo().getSignatureValidationPolicy()
					.getCommonRules().getSigningCertTrustCondition();
			CertificateTrustTreesType certificateTrustTrees = signingCertTrustCondition
					.getSignerTrustTrees();
			// Once the trust condition exists, its trust trees are required; the message carries
			// the parent path to tell it apart from the time-stamp variant.
			if (null == certificateTrustTrees) {
				throw new PKIException(
						PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
						"SigningCertTrustCondition::SignerTrustTrees");
			}

			// The list is untyped and each element is cast to CertificateTrustPointType; a missing
			// list simply leaves the result empty.
			List trustPoints = certificateTrustTrees
					.getCertificateTrustPoint();
			if (null != trustPoints) {
				for (Object trustPoint : trustPoints) {
					byte[] certificate = ((CertificateTrustPointType) trustPoint)
							.getTrustPoint();
					// Trust points without certificate bytes are skipped rather than treated as
					// errors.
					if (certificate != null) {
						// Each DER blob is parsed into a certificate object. A parsing failure
						// propagates as the declared CertificateException, so one bad entry fails
						// the whole call and no partial list is returned.
						result.add(new iaik.x509.X509Certificate(certificate));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Pobiera zaufane Trust Points dla certyfikatów weryfikacji Time Stamp
	 * wymagane przez polisę.
	 * 
	 * @return zaufane Trust Points dla certyfikatów weryfikacji Time Stamp
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public Collection<X509Certificate> getTtsTrustPoints()
			throws CertificateException, PKIException {
		// Empty when the policy has no time-stamp trust condition.
		List<X509Certificate> result = new ArrayList<X509Certificate>();

		if (hasTimeStampTrustCondition()) {
			TimeStampTrustConditionType timeStampTrustCondition = signaturePolicy
					.getSignPolicyInfo().getSignatureValidationPolicy()
					.getCommonRules().getTimeStampTrustCondition();
			CertificateTrustTreesType certificateTrustTrees = timeStampTrustCondition
					.getTtsCertificateTrustTrees();
			// The trust trees are required whenever a time-stamp trust condition is present.
			if (null == certificateTrustTrees) {
				throw new PKIException(
						PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
						"TtsCertificateTrustTrees");
			}

			List trustPoints = certificateTrustTrees
					.getCertificateTrustPoint();
			if (null != trustPoints) {
				// Same decode loop as getSignerTrustPoints; entries without bytes are skipped.
				for (Object trustPoint : trustPoints) {
					byte[] certificate = ((CertificateTrustPointType) trustPoint)
							.getTrustPoint();
					if (certificate != null) {
						result.add(new iaik.x509.X509Certificate(certificate));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Zwraca zawartość polisy.
	 * 
	 * @return zawartość polisy.
	 */
	public byte[] getContent() {
		// Delegates straight to the wrapped policy without copying here.
		return signaturePolicy.getContent();
	}

	/**
	 * Pobiera Caution Period dla Time Stamp.
	 * 
	 * @return Caution Period dla Time Stamp lub null jeśli polisa go nie żąda.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public DeltaTime getCautionPeriodTTS() throws PKIException {
		// Both an absent trust condition and an absent caution period give null, so callers cannot
		// tell those two cases apart.
		if (!hasTimeStampTrustCondition()) {
			return null;
		}
		TimeStampTrustConditionType timeStampTrustCondition = signaturePolicy
				.getSignPolicyInfo().getSignatureValidationPolicy()
				.getCommonRules().getTimeStampTrustCondition();
		DeltaTimeType cautionPeriod = timeStampTrustCondition
				.getCautionPeriod();
		if (null == cautionPeriod) {
			return null;
		}
		// Copies the four components in days, hours, minutes, seconds order; for example 0 days, 2
		// hours, 0 minutes, 0 seconds gives a two-hour caution period.
		return new DeltaTime(cautionPeriod.getDeltaDays(),
				cautionPeriod.getDeltaHours(), cautionPeriod.getDeltaMinutes(),
				cautionPeriod.getDeltaSeconds());
	}

	/**
	 * Pobiera atrybuty podpisane wymagane przez polisę.
	 * 
	 * @return atrybuty.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public Collection<ObjectID> getMandatedSignedAttr() throws PKIException {
		// Filled only with entries that parse as OIDs; it stays empty when the policy mandates
		// nothing.
		List<ObjectID> result = new ArrayList<ObjectID>();

		SignPolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (signPolicyInfo == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignPolicyInfo");
		}
		SignatureValidationPolicyType signatureValidationPolicy = signPolicyInfo
				.getSignatureValidationPolicy();
		if (signatureValidationPolicy == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignatureValidationPolicy");
		}

		CommonRulesType commonRules = signatureValidationPolicy.getCommonRules();
		if (commonRules == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"CommonRules");
		}

		SignerAndVerifierRulesType signerAndVerifierRules = commonRules
				.getSignerAndVerifierRules();
		// Absent SignerAndVerifierRules yields the empty list, matching isSignedPropertyRequired
		// returning false in the same case.
		if (signerAndVerifierRules == null) {
			return result;
		}

		SignerRulesType signerRules = signerAndVerifierRules.getSignerRules();
		if (signerRules == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignerRules");
		}

		QPropertiesListType mandatedProperties = signerRules
				.getMandatedSignedQProperties();
		// Mandatory here, consistent with isSignedPropertyRequired.
		if (mandatedProperties == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"MandatedSignedQProperties");
		}

		List<String> ids = mandatedProperties.getQPropertyID();
		if (null != ids) {
			for (String id : ids) {
				// Non-OID identifiers are dropped silently; with two OIDs and one name listed, the
				// result holds two elements in list order, including any duplicates.
				if (pl.pelritec.procertum.ObjectID.isOID(id)) {
					result.add(new ObjectID(id));
				}
			}
		}
		return result;
	}

	/**
	 * Pobiera atrybuty niepodpisane wymagane przez polisę.
	 * 
	 * @return atrybuty.
	 * @throws PKIException
	 *             w razie problemow.
	 */
	public Collection<ObjectID> getMandatedUnsignedAttr() throws PKIException {
		// Same walk as getMandatedSignedAttr, but reads the unsigned-properties list.
		List<ObjectID> result = new ArrayList<ObjectID>();

		SignPolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (signPolicyInfo == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignPolicyInfo");
		}
		SignatureValidationPolicyType signatureValidationPolicy = signPolicyInfo
				.getSignatureValidationPolicy();
		if (signatureValidationPolicy == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignatureValidationPolicy");
		}

		CommonRulesType commonRules = signatureValidationPolicy.getCommonRules();
		if (commonRules == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"CommonRules");
		}

		SignerAndVerifierRulesType signerAndVerifierRules = commonRules
				.getSignerAndVerifierRules();
		if (signerAndVerifierRules == null) {
			return result;
		}

		SignerRulesType signerRules = signerAndVerifierRules.getSignerRules();
		if (signerRules == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"SignerRules");
		}

		QPropertiesListType mandatedProperties = signerRules
				.getMandatedUnsignedQProperties();
		// Unlike isUnsignedPropertyRequired, which returns false when this list is absent, this
		// method throws, so the two can disagree on the same policy.
		if (mandatedProperties == null) {
			throw new PKIException(
					PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,
					"MandatedUnignedQProperties");
		}

		List<String> ids = mandatedProperties.getQPropertyID();
		if (null != ids) {
			for (String id : ids) {
				// Same OID filter as the signed variant; order and duplicates are kept.
				if (pl.pelritec.procertum.ObjectID.isOID(id)) {
					result.add(new ObjectID(id));
				}
			}
		}

		return result;
	}

	/**
	 * Sprawdza, czy polisa żąda sprawdzenia warunków zaufania certyfikatów.
	 * 
	 * @return true jeśli żąda sprawdzenia, false wpp.
	 */
	public boolean hasSigningCertTrustCondition() {
		// Never throws; it returns false at the first missing link, which is what makes the
		// unguarded chains in the getters safe after a true result.
		SignPolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == signPolicyInfo) {
			return false;
		}

		SignatureValidationPolicyType signatureValidationPolicy = signPolicyInfo
				.getSignatureValidationPolicy();
		if (null == signatureValidationPolicy) {
			return false;
		}

		CommonRulesType commonRules = signatureValidationPolicy.getCommonRules();
		if (null == commonRules) {
			return false;
		}
		// True only when every link down to SigningCertTrustCondition exists.
		return null != commonRules.getSigningCertTrustCondition();
	}

	/**
	 * Sprawdza, czy polisa żąda sprawdzenia warunków zaufania certyfikatów dla
	 * usługi znakowania czasem.
	 * 
	 * @return true jeśli żąda sprawdzenia, false wpp.
	 */
	public boolean hasTimeStampTrustCondition() {
		// Same null-tolerant walk as hasSigningCertTrustCondition, ending at
		// TimeStampTrustCondition.
		SignPolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == signPolicyInfo) {
			return false;
		}
		SignatureValidationPolicyType signatureValidationPolicy = signPolicyInfo
				.getSignatureValidationPolicy();
		if (null == signatureValidationPolicy) {
			return false;
		}

		CommonRulesType commonRules = signatureValidationPolicy.getCommonRules();
		if (null == commonRules) {
			return false;
		}
		return null != commonRules.getTimeStampTrustCondition();
	}

	/**
	 * Sprawdza, czy polisa zawiera sekcję reguł zobowiązań (CommitmentRules)
	 * i czy jest ona niepusta.
	 * 
	 * @return true jeśli sekcja istnieje i jest niepusta, false wpp.
	 */
	public boolean hasNonEmptyCommitmentRules() {
		// Stays false if the section, its list, or every rule in it is empty.
		boolean res = false;
		SignPolicyInfoType polInfo;
		SignatureValidationPolicyType sigValPol;
		CommitmentRulesListType commRules;
		CommitmentRuleType commRule;
		SelectedCommitmentType selCommType;
		List<CommitmentRuleType> commRuleList;
		// Assignments inside the condition rely on && short-circuiting: each variable is set and
		// tested before the next getter is called on it, and a missing link skips the loop.
		if ((polInfo = signaturePolicy.getSignPolicyInfo()) != null
				&& (sigValPol = polInfo.getSignatureValidationPolicy()) != null
				&& (commRules = sigValPol.getCommitmentRules()) != null
				&& (commRuleList = commRules.getCommitmentRule()) != null) {
			// Stops at the first rule that counts as non-empty; later rules are not examined.
			for (Iterator<CommitmentRuleType> iter = commRuleList.iterator(); iter
					.hasNext();) {
				commRule = iter.next();
				selCommType = commRule.getSelCommitmentTypes();
				// A rule counts when its selected commitment types exist without the Empty marker.
				// For example, a rule whose selection has Empty set and no other sections does not
				// count, and the loop moves on.
				if (selCommType != null && selCommType.getEmpty() == null) {
					res = true;
					break;
				} else if (commRule.getSignerAndVerifierRules() != null
						|| commRule.getSigningCertTrustCondition() != null
						|| commRule.getTimeStampTrustCondition() != null
						|| commRule.getRoleTrustCondition() != null
						|| commRule.getAlgorithmConstraintSet() != null
						|| commRule.getSignPolExtension() != null) {
					res = true;
					break;
				}
			}
		}
		// False for a policy without commitment rules, and also when every listed rule is empty by
		// the two tests above.
		return res;
	}

}
