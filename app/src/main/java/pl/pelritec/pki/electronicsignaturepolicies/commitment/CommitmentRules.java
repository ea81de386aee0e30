/*
 * Holds the list of commitment rules in a Vector and maps it to and from an ASN.1 SEQUENCE OF.
 * decode turns each component into a CommitmentRule in order, toASN1Object writes them back in the
 * same order, and toString joins the text of each rule.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * <pre>
 * CommitmentRules ::= SEQUENCE OF CommitmentRule
 * </pre>
 *
 */
public class CommitmentRules extends ParentStructure {
	private Vector commitmentRules = null;
	
	public CommitmentRules() {
		super();
		commitmentRules = new Vector();
	}
	
	public CommitmentRules(ASN1Object obj) throws CodingException {
		super();
		commitmentRules = new Vector();
		decode(obj);
	}
	
	public void addCommitmentRule(CommitmentRule commRule) {
		commitmentRules.add(commRule);
	}
	
	/**
	 * Returns the live Vector, so changes callers make to it alter what is later encoded.
	 */
	public Vector getCommitmentRules() {
		return commitmentRules;
	}
	
	/**
	 * Appends to the existing list instead of replacing it; an empty SEQUENCE leaves the list
	 * unchanged.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		int countComponents = obj.countComponents();
		for(int i = 0; i < countComponents; i++) {
			commitmentRules.add(new CommitmentRule(obj.getComponentAt(i)));
		}
	}

	/**
	 * An empty list encodes as an empty SEQUENCE.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		for(Iterator it = commitmentRules.iterator(); it.hasNext();) {
			CommitmentRule rule = (CommitmentRule)it.next();
			seq.addComponent(rule.toASN1Object());
		}
		return seq;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("\nCommitmentRules: ");
		for(Iterator it = commitmentRules.iterator(); it.hasNext();) {
			CommitmentRule rule = (CommitmentRule)it.next();
			buff.append(rule.toString());
		}
		return buff.toString();
	}
}
