/*
 * Pairs signer rules and verifier rules as a two-element ASN.1 SEQUENCE with the signer rules
 * first; each half is parsed and encoded by its own class.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignerAndVerifierRules extends ParentStructure {

	private SignerRules signerRules;
	private VerifierRules verifierRules;

	public SignerAndVerifierRules(SignerRules sRules, VerifierRules vRules) {
		this.signerRules = sRules;
		this.verifierRules = vRules;

	}

	public SignerAndVerifierRules(ASN1Object obj) throws CodingException {
		decode(obj);

	}

	public SignerRules getSignerRules() {
		return signerRules;
	}

	public VerifierRules getVerifierRules() {
		return verifierRules;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Positional decode: component 0 must be the signer rules and component 1 the verifier
		// rules, and any further components are ignored.
		this.signerRules = new SignerRules(obj.getComponentAt(0));
		this.verifierRules = new VerifierRules(obj.getComponentAt(1));
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// Both halves must be set: a null one throws NullPointerException here and in toString.
		seq.addComponent(signerRules.toASN1Object());
		seq.addComponent(verifierRules.toASN1Object());
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nsignerRules: ");
		sb.append(signerRules.toString());
		sb.append("\nverifierRules: ");
		sb.append(verifierRules.toString());
		return sb.toString();
	}
}
