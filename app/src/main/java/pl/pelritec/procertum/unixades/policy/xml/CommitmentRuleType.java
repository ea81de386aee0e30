/*
 * JAXB fills each field from the child element of the same name, and any element left absent keeps
 * its field null. The three Object-typed fields are not bound to a generated class, so JAXB stores
 * whatever representation it builds for that content instead of typed values.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Reguła dla wybranych typów zobowiązań. Elementy, których biblioteka nie interpretuje
 * (RoleTrustCondition, AlgorithmConstraintSet, SignPolExtensions), są tylko sprawdzane na obecność.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CommitmentRuleType {

	@XmlElement(name = "SelCommitmentTypes")
	protected SelectedCommitmentType selCommitmentTypes;

	public SelectedCommitmentType getSelCommitmentTypes() {
		return selCommitmentTypes;
	}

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

	/**
	 * Declared as Object, so no schema class shapes its content and callers get only the raw
	 * unmarshalled value.
	 */
	@XmlElement(name = "RoleTrustCondition")
	protected Object roleTrustCondition;

	public Object getRoleTrustCondition() {
		return roleTrustCondition;
	}

	@XmlElement(name = "AlgorithmConstraintSet")
	protected Object algorithmConstraintSet;

	public Object getAlgorithmConstraintSet() {
		return algorithmConstraintSet;
	}

	/**
	 * The field is single-valued, so if the element appears more than once JAXB keeps only the
	 * last occurrence.
	 */
	@XmlElement(name = "SignPolExtensions")
	protected Object signPolExtension;

	public Object getSignPolExtension() {
		return signPolExtension;
	}
}
