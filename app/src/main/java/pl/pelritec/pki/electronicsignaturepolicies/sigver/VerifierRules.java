/*
 * Parses and builds a SEQUENCE of the mandated unsigned attributes followed by optional
 * extensions; unlike SignerRules, the extensions carry no context tag and are found by position
 * alone.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class VerifierRules extends ParentStructure {

	private CMSAttrs mandatedUnsignedAttr;
	/**
	 * null means absent, and toASN1Object then writes only the attributes.
	 */
	private SignPolExtensions signPolExtensions=null;

	public VerifierRules(CMSAttrs ua) {
		this.mandatedUnsignedAttr = ua;
	}

	public VerifierRules(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public CMSAttrs getMandatedUnsignedAttr() {
		return mandatedUnsignedAttr;
	}

	public SignPolExtensions getSignPolExtensions() {
		return signPolExtensions;
	}

	public void setSignPolExtensions(SignPolExtensions spe) {
		this.signPolExtensions = spe;
	}

	public void decode(ASN1Object obj) throws CodingException {
		this.mandatedUnsignedAttr = new CMSAttrs(obj.getComponentAt(0));
		int k = obj.countComponents();
		// Extensions are taken only when there are exactly two components; with any other count
		// the field keeps its current value, which is null for a newly decoded object.
		if (k == 2)
			signPolExtensions = new SignPolExtensions((obj.getComponentAt(1)));
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(mandatedUnsignedAttr.toASN1Object());
		if (signPolExtensions != null) {
			// Written untagged as the second component, the position decode reads it back from.
			seq.addComponent(signPolExtensions.toASN1Object());
		}
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nmandatedUnsignedAttr: ");
		sb.append(mandatedUnsignedAttr.toString());
		sb.append("\nsignPolExtensions: ");
		if (signPolExtensions != null)
			sb.append(signPolExtensions.toString());
		else
			sb.append("null");

		return sb.toString();
	}

}
