/*
 * Converts the RFC 3125 CommonRules structure between its ASN.1 form and typed fields. Each of the
 * six optional parts is held in its own field and is null when absent. decode reads the parts by
 * their context tag numbers, and toASN1Object writes the non-null parts back in tag order 0 to 5.
 * Each part's own class decodes and encodes its inner content.
 */
package pl.pelritec.pki.electronicsignaturepolicies.common;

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
 * Reguły wspólne dla wszystkich typów zobowiązań (RFC 3125).
 * 
 * <pre>
 * CommonRules ::= SEQUENCE {
 *     signerAndVeriferRules      [0] SignerAndVerifierRules OPTIONAL,
 *     signingCertTrustCondition  [1] SigningCertTrustCondition OPTIONAL,
 *     timeStampTrustCondition    [2] TimestampTrustCondition OPTIONAL,
 *     attributeTrustCondition    [3] AttributeTrustCondition OPTIONAL,
 *     algorithmConstraintSet     [4] AlgorithmConstraintSet OPTIONAL,
 *     signPolExtensions          [5] SignPolExtensions OPTIONAL
 * }
 * </pre>
 */
public class CommonRules extends ParentStructure {

	/**
	 * A null field means the part is absent. toASN1Object leaves out null parts, and toString
	 * prints them as "null".
	 */
	private SignerAndVerifierRules signerAndVerifierRules = null;
	private SigningCertTrustCondition signingCertTrustCondition = null;
	private TimestampTrustCondition timestampTrustCondition = null;
	private AttributeTrustCondition attributeTrustCondition = null;
	private AlgorithmConstraintSet algorithmConstraintSet = null;
	private SignPolExtensions signPolExtensions = null;

	/**
	 * All parts start out absent, so encoding an instance made this way gives an empty SEQUENCE.
	 */
	public CommonRules() {
	}

	public CommonRules(ASN1Object obj) throws CodingException {
		decode(obj);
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

	public AttributeTrustCondition getAttributeTrustCondition() {
		return attributeTrustCondition;
	}

	public AlgorithmConstraintSet getAlgorithmConstraintSet() {
		return algorithmConstraintSet;
	}

	public SignPolExtensions getSignPolExtensions() {
		return signPolExtensions;
	}

	/**
	 * Każdy składnik musi być oznaczony znacznikiem kontekstowym; nieznane znaczniki są pomijane.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		// decode does not clear the fields first. If decode is called again on an instance that
		// already holds data, any part missing from the new input keeps its earlier value.
		int n = obj.countComponents();
		for (int i = 0; i < n; i++) {
			// Each component must be a CON_SPEC. Any other component type makes the cast throw a
			// ClassCastException, not a CodingException.
			CON_SPEC component = (CON_SPEC) obj.getComponentAt(i);
			// The tags are explicit, matching the false flag used in toASN1Object, so getValue
			// returns the complete inner structure that is passed to each part's constructor.
			ASN1Object value = (ASN1Object) component.getValue();
			// If a tag appears more than once, the later component replaces the earlier one. For
			// example, two [1] components leave only the second SigningCertTrustCondition.
			switch (component.getAsnType().getTag()) {
			case 0:
				signerAndVerifierRules = new SignerAndVerifierRules(value);
				break;
			case 1:
				signingCertTrustCondition = new SigningCertTrustCondition(value);
				break;
			case 2:
				timestampTrustCondition = new TimestampTrustCondition(value);
				break;
			case 3:
				attributeTrustCondition = new AttributeTrustCondition(value);
				break;
			case 4:
				algorithmConstraintSet = new AlgorithmConstraintSet(value);
				break;
			case 5:
				signPolExtensions = new SignPolExtensions(value);
				break;
			default:
				break;
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		if (signerAndVerifierRules != null) {
			// The false flag selects explicit tagging, which decode undoes with getValue. The
			// checks run in tag order 0 to 5, so the output follows the component order defined
			// for the SEQUENCE.
			seq.addComponent(new CON_SPEC(0, signerAndVerifierRules.toASN1Object(), false));
		}
		if (signingCertTrustCondition != null) {
			seq.addComponent(new CON_SPEC(1, signingCertTrustCondition.toASN1Object(), false));
		}
		if (timestampTrustCondition != null) {
			seq.addComponent(new CON_SPEC(2, timestampTrustCondition.toASN1Object(), false));
		}
		if (attributeTrustCondition != null) {
			seq.addComponent(new CON_SPEC(3, attributeTrustCondition.toASN1Object(), false));
		}
		if (algorithmConstraintSet != null) {
			seq.addComponent(new CON_SPEC(4, algorithmConstraintSet.toASN1Object(), false));
		}
		if (signPolExtensions != null) {
			seq.addComponent(new CON_SPEC(5, signPolExtensions.toASN1Object(), false));
		}
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nsignerAndVerifierRules: ").append(signerAndVerifierRules);
		sb.append("\nsigningCertTrustCondition: ").append(signingCertTrustCondition);
		sb.append("\ntimeStampTrustCondition: ").append(timestampTrustCondition);
		sb.append("\nattributeTrustCondition: ").append(attributeTrustCondition);
		sb.append("\nalgorithmConstraintSet: ").append(algorithmConstraintSet);
		sb.append("\nsignPolExtensions: ").append(signPolExtensions);
		return sb.toString();
	}
}
