/*
 * Models one commitment rule of a signature policy and converts it to and from an IAIK ASN.1
 * SEQUENCE. The mandatory selected commitment types come from a constructor. The six optional rule
 * parts are attached by setters or filled in by decode, which reads the first component as the
 * selected types and dispatches each later component on its context tag, 0 to 5. toASN1Object
 * reverses this: it writes the selected types first, then each non-null part under its tag in
 * ascending order. toString prints every part and writes null for absent ones.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.attrs.AttributeTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Constraints on the field CommitmentTypeIndication
 * 
 * <pre>
 * CommitmentRule ::= SEQUENCE {
 *     selCommitmentTypes   SelectedCommitmentTypes,
 *     signerAndVerifierRules   [0] SignerAndVerifierRules OPTIONAL,
 *     signingCertTrustCondition  [1] SigningCertTrustCondition OPTIONAL,
 *     timeStampTrustCondition    [2] TimestampTrustCondition OPTIONAL,
 *     attributeTrustCondition    [3] AttributeTrustCondition OPTIONAL,
 *     algorithmConstraintSet     [4] AlgorithmConstraintSet OPTIONAL,
 *     signPolExtensions         [5] SignPolExtensions OPTIONAL
 * }
 * </pre>
 *
 */
public class CommitmentRule extends ParentStructure {
	
	/**
	 * Mandatory first component. toASN1Object and toString dereference it without a null check, so
	 * it must be set, through a constructor or decode, before either is called.
	 */
	private SelectedCommitmentTypes selCommitmentTypes; //Set of CommitmentTypes for which the rules apply
	/**
	 * Each optional part stays null until a setter or decode assigns it. A null part is left out
	 * of the encoding and shown as null by toString.
	 */
	private SignerAndVerifierRules signerAndVerifierRules = null;
	private SigningCertTrustCondition signingCertTrustCondition = null;
	private TimestampTrustCondition timestampTrustCondition = null;
	private AttributeTrustCondition attributeTrustCondition = null;
	private AlgorithmConstraintSet algorithmConstraintSet = null;
	private SignPolExtensions signPolExtensions = null;
	
	/**
	 * Builds a rule with only the mandatory part; the optional parts are added afterwards through
	 * the setters.
	 */
	public CommitmentRule(SelectedCommitmentTypes selCommitmentTypes) {
		super();
		this.selCommitmentTypes = selCommitmentTypes;
	}
	
	/**
	 * Decodes a rule from an already parsed ASN.1 object; any CodingException from the nested
	 * decoding constructors propagates out of this constructor.
	 */
	public CommitmentRule(ASN1Object obj) throws CodingException {
		super();
		decode(obj);
	}
	
	
	public SelectedCommitmentTypes getSelCommitmentTypes() {
		return selCommitmentTypes;
	}
	public SignerAndVerifierRules getSignerAndVerifierRules() {
		return signerAndVerifierRules;
	}
	public SigningCertTrustCondition getSigningCertTrustCondition() {
		return signingCertTrustCondition;
	}
	
	public TimestampTrustCondition getTimestampTrustCondition() {
		return timestampTrustCondition;
	}
	
	public AttributeTrustCondition getAttributeTrustCondtion() {
		return attributeTrustCondition;
	}
	
	public AlgorithmConstraintSet getAlgorithmConstraintSet() {
		return algorithmConstraintSet;
	}
	
	public SignPolExtensions getSignPolExtensions() {
		return signPolExtensions;
	}
	
	public void setSignerAndVerifierRules(SignerAndVerifierRules signerAndVerifierRules) {
		this.signerAndVerifierRules = signerAndVerifierRules;
	}
	public void setSigningCertTrustCondition(SigningCertTrustCondition signingCertTrustCondition) {
		this.signingCertTrustCondition = signingCertTrustCondition;
	}
	public void setTimestampTrustCondition(TimestampTrustCondition timestampTrustCondition) {
		this.timestampTrustCondition = timestampTrustCondition;
	}
	
	public void setAttributeTrustCondition(AttributeTrustCondition attributeTrustCondition) {
		this.attributeTrustCondition = attributeTrustCondition;
	}
	
	public void setAlgorithmConstraintSet(AlgorithmConstraintSet algorithmConstraintSet) {
		this.algorithmConstraintSet = algorithmConstraintSet;
	}
	
	public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
		this.signPolExtensions = signPolExtensions;
	}


	/**
	 * Expects a SEQUENCE whose component 0 is the selected commitment types and whose later
	 * components are context-specific tagged values. Each tagged value is unwrapped with getValue
	 * and passed to the decoding constructor of the matching type, so tags may arrive in any
	 * order. A repeated tag overwrites the earlier value, a tag outside 0 to 5 is skipped, and
	 * fields whose tag is absent keep their current value.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		int countComponents = obj.countComponents();
		selCommitmentTypes = new SelectedCommitmentTypes(obj.getComponentAt(0));
		for(int i = 1; i < countComponents; i++) {
			// Every component after the first is cast to CON_SPEC, so an untagged component in
			// that position ends decoding with a ClassCastException.
			CON_SPEC component = (CON_SPEC)obj.getComponentAt(i);
			// For example, a component tagged [2] fails the tests for 0 and 1 and ends up as the
			// timestamp trust condition.
			if(component.getAsnType().getTag() == 0) {
				signerAndVerifierRules = new SignerAndVerifierRules((ASN1Object)component.getValue());
			} else if (component.getAsnType().getTag() == 1) {
				signingCertTrustCondition = new SigningCertTrustCondition((ASN1Object)component.getValue());
			} else if (component.getAsnType().getTag() == 2) {
				timestampTrustCondition = new TimestampTrustCondition((ASN1Object)component.getValue());
			} else if (component.getAsnType().getTag() == 3) {
				attributeTrustCondition = new AttributeTrustCondition((ASN1Object)component.getValue());
			} else if (component.getAsnType().getTag() == 4) {
				algorithmConstraintSet = new AlgorithmConstraintSet((ASN1Object)component.getValue());
			} else if (component.getAsnType().getTag() == 5) {
				signPolExtensions = new SignPolExtensions((ASN1Object)component.getValue());
			}
		}
	}

	/**
	 * Writes the parts in a fixed order, selected types first and then tags 0 to 5, whatever order
	 * they were set or decoded in. For example, a rule holding only signing-cert and algorithm
	 * conditions encodes as SEQUENCE { selected types, [1] ..., [4] ... }.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(selCommitmentTypes.toASN1Object());
		if(signerAndVerifierRules != null) {
			// The false argument makes the tag explicit, so the tag wraps the full encoding of the
			// part; this matches decode, which reads the inner object back with getValue.
			seq.addComponent(new CON_SPEC(0, signerAndVerifierRules.toASN1Object(), false));
		}
		
		if(signingCertTrustCondition != null) {
			seq.addComponent(new CON_SPEC(1, signingCertTrustCondition.toASN1Object(), false));
		}
		
		if(timestampTrustCondition != null) {
			seq.addComponent(new CON_SPEC(2, timestampTrustCondition.toASN1Object(), false));
		}
		
		if(attributeTrustCondition != null) {
			seq.addComponent(new CON_SPEC(3, attributeTrustCondition.toASN1Object(), false));
		}
		
		if(algorithmConstraintSet != null) {
			seq.addComponent(new CON_SPEC(4, algorithmConstraintSet.toASN1Object(), false));
		}
		
		if(signPolExtensions != null) {
			seq.addComponent(new CON_SPEC(5, signPolExtensions.toASN1Object(), false));
		}
		
		return seq;
	}
	
	/**
	 * Each part gets its own labelled line, except the signer and verifier rules label, which
	 * follows the selected types after a tab instead of a newline.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("\nselCommitmentTypes: ");
		buff.append(selCommitmentTypes.toString());

		buff.append("\tsignerAndVerifierRules: ");
		if(signerAndVerifierRules != null) {
			buff.append(signerAndVerifierRules.toString());
		} else {
			buff.append("null");
		}
		buff.append("\nsigningCertTrustCondition: ");
		if(signingCertTrustCondition != null) {
			buff.append(signingCertTrustCondition.toString());
		} else {
			buff.append("null");
		}
		
		buff.append("\ntimeStampTrustCondition: ");
		if(timestampTrustCondition != null) {
			buff.append(timestampTrustCondition.toString());
		} else {
			buff.append("null");
		}
		
		buff.append("\nattributeTrustCondition: ");
		if(attributeTrustCondition != null) {
			buff.append(attributeTrustCondition.toString());
		} else {
			buff.append("null");
		}
		
		buff.append("\nalgorithmConstraintSet: ");
		if(algorithmConstraintSet != null) {
			buff.append(algorithmConstraintSet.toString());
		} else {
			buff.append("null");
		}
		
		buff.append("\nsignPolExtenstions: ");
		if(signPolExtensions != null) {
			buff.append(signPolExtensions.toString());
		} else {
			buff.append("null");
		}
		
		return buff.toString();
		
	}

}
