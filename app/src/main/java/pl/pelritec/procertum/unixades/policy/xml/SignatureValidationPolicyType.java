/*
 * Splits the validation policy into common rules and commitment rules. JAXB fills both fields from
 * elements qualified in the package's ETSI namespace.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Reguły walidacji podpisu. */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureValidationPolicyType {

	@XmlElement(name = "CommonRules")
	protected CommonRulesType commonRules;

	public CommonRulesType getCommonRules() {
		return commonRules;
	}

	/**
	 * Stays null when no CommitmentRules element is present.
	 */
	@XmlElement(name = "CommitmentRules")
	protected CommitmentRulesListType commitmentRules;

	public CommitmentRulesListType getCommitmentRules() {
		return commitmentRules;
	}
}
