/*
 * Maps the trust conditions for time-stamp authority certificates, plus a caution period. It uses
 * the same trust-tree and revocation types as the signer's certificate conditions.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Warunki zaufania dla znaczników czasu. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeStampTrustConditionType {

	@XmlElement(name = "TtsCertificateTrustTrees")
	protected CertificateTrustTreesType ttsCertificateTrustTrees;

	public CertificateTrustTreesType getTtsCertificateTrustTrees() {
		return ttsCertificateTrustTrees;
	}

	@XmlElement(name = "TtsRevReq")
	protected CertificateRevReqType ttsRevReq;

	public CertificateRevReqType getTtsRevReq() {
		return ttsRevReq;
	}

	/**
	 * Holds CautionPeriod as a DeltaTimeType, or null when the policy omits it.
	 */
	@XmlElement(name = "CautionPeriod")
	protected DeltaTimeType cautionPeriod;

	public DeltaTimeType getCautionPeriod() {
		return cautionPeriod;
	}
}
