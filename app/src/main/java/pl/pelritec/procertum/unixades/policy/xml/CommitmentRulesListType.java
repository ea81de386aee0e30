/*
 * Gathers every CommitmentRule child into a list in document order. The list starts empty instead
 * of null.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Lista reguł zobowiązań. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CommitmentRulesListType {

	@XmlElement(name = "CommitmentRule")
	protected List<CommitmentRuleType> commitmentRule = new ArrayList<CommitmentRuleType>();

	/**
	 * Returns the live list; elements added or removed by a caller change this object.
	 */
	public List<CommitmentRuleType> getCommitmentRule() {
		return commitmentRule;
	}
}
