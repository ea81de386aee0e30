/*
 * Binds only the SignerRules child. JAXB fills it through field access, and the getter returns
 * null when the element is absent.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Reguły podpisującego i weryfikującego. */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignerAndVerifierRulesType {

	@XmlElement(name = "SignerRules")
	protected SignerRulesType signerRules;

	public SignerRulesType getSignerRules() {
		return signerRules;
	}
}
