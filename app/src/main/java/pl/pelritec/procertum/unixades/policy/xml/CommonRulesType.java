/*
 * Binds three rule elements that CommitmentRuleType also declares, with the same names and
 * classes, so the same types are read at both levels. Each getter returns null when its element is
 * missing.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Reguły wspólne dla wszystkich typów zobowiązań. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CommonRulesType {

	@XmlElement(name = "SignerAndVerifierRules")
	protected SignerAndVerifierRulesType signerAndVerifierRules;

	public SignerAndVerifierRulesType getSignerAndVerifierRules() {
		return signerAndVerifierRules;
	}

	@XmlElement(name = "SigningCertTrustCondition")
	protected SigningCertTrustConditionType signingCertTrustCondition;

	public SigningCertTrustConditionType getSigningCertTrustCondition() {
		return signingCertTrustCondition;
	}

	@XmlElement(name = "TimeStampTrustCondition")
	protected TimeStampTrustConditionType timeStampTrustCondition;

	public TimeStampTrustConditionType getTimeStampTrustCondition() {
		return timeStampTrustCondition;
	}
}
