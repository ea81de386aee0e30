/*
 * Parses and builds the signer-rules SEQUENCE: an optional leading BOOLEAN, the signed then the
 * unsigned CMSAttrs, then optional context-tagged [0] certificate-reference level, [1]
 * certificate-info level and [2] extensions. decode walks the components with a cursor and fills
 * in SIGNERONLY and NONE when [0] or [1] is absent. The two-list constructor sets the same
 * defaults and the setters replace them.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignerRules extends ParentStructure {

	// Opcjonalnie
	private Boolean externalSignedData = null;

	private CMSAttrs mandatedSignedAttr;
	private CMSAttrs mandatedUnsignedAttr;
	private CertRefReq mandatedCertificateRef;
	private CertInfoReq mandatedCertificateInfo;

	//Opcjonalnie
	private SignPolExtensions signPolExtensions = null;

	/**
	 * Starts with the same defaults that decode uses when [0] and [1] are missing.
	 */
	public SignerRules(CMSAttrs sA, CMSAttrs uA) {
		this.mandatedSignedAttr = sA;
		this.mandatedUnsignedAttr = uA;
		this.mandatedCertificateRef = new CertRefReq(CertRefReq.SIGNERONLY);
		this.mandatedCertificateInfo = new CertInfoReq(CertInfoReq.NONE);
	}

	public SignerRules(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public Boolean getExternalSignedData() {
		return externalSignedData;
	}

	public CMSAttrs getMandatedSignedAttr() {
		return mandatedSignedAttr;
	}

	public CMSAttrs getMandatedUnsignedAttr() {
		return mandatedUnsignedAttr;
	}

	public CertRefReq getMandatedCertificateRef() {
		return mandatedCertificateRef;
	}

	public CertInfoReq getMandatedCertificateInfo() {
		return mandatedCertificateInfo;
	}

	public SignPolExtensions getSignPolExtensions() {
		return signPolExtensions;
	}

	public void setMandatedCertificateReq(CertRefReq cRef) {
		this.mandatedCertificateRef = cRef;
	}

	public void setMandatedCertificateReq(int cRef) {
		this.mandatedCertificateRef = new CertRefReq(cRef);
	}

	public void setMandatedCertificateInfo(CertInfoReq cInfo) {
		this.mandatedCertificateInfo = cInfo;
	}

	public void setMandatedCertificateInfo(int cInfo) {
		this.mandatedCertificateInfo = new CertInfoReq(cInfo);
	}

	public void setExternalSignedData(boolean b) {
		this.externalSignedData = new Boolean(b);
	}

	public void setSignPolExtensions(SignPolExtensions spe) {
		this.signPolExtensions = spe;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// i is the index of the next unread component and k is the count; a BOOLEAN is recognised
		// only at position 0.
		int i = 0;
		int k = obj.countComponents();
		if (obj.getComponentAt(i) instanceof BOOLEAN) {
			externalSignedData = (Boolean) ((BOOLEAN) (obj
					.getComponentAt(i++))).getValue();
		}
		mandatedSignedAttr = new CMSAttrs(obj.getComponentAt(i++));
		mandatedUnsignedAttr = new CMSAttrs(obj.getComponentAt(i++));
		// Any element here must be a CON_SPEC, or the cast throws. One that is not tagged [0] is
		// not consumed: i is stepped back so the [1] check below sees it again.
		if (k > i) {
			CON_SPEC con_spec = (CON_SPEC) obj.getComponentAt(i++);
			if (con_spec.getAsnType().getTag() == 0)
				mandatedCertificateRef = new CertRefReq((ASN1Object) con_spec
						.getValue());
			else {
				mandatedCertificateRef = new CertRefReq(CertRefReq.SIGNERONLY); // domyslna
				// wartosc
				i--;
			}
		} else
			mandatedCertificateRef = new CertRefReq(CertRefReq.SIGNERONLY); // domyslna
																			// wartosc

		if (k > i) {
			// Same pattern for [1]: when it is absent NONE is used, and an element with another
			// tag is put back for the extensions check.
			CON_SPEC con_spec = (CON_SPEC) obj.getComponentAt(i++);
			if (con_spec.getAsnType().getTag() == 1)
				mandatedCertificateInfo = new CertInfoReq(
						(ASN1Object) con_spec.getValue());
			else {
				mandatedCertificateInfo = new CertInfoReq(CertInfoReq.NONE); // domyslna
				// wartosc
				i--;
			}
		} else
			mandatedCertificateInfo = new CertInfoReq(CertInfoReq.NONE); // domyslna

		// Extensions are read only when exactly one component is left and it has tag 2. Example:
		// the components signed, unsigned, [2] give k = 3; both checks above step back to i = 2,
		// so k - 1 == i and the extensions are decoded.
		if (k - 1 == i) {
			CON_SPEC con_spec = (CON_SPEC) obj.getComponentAt(i);
			if (con_spec.getAsnType().getTag() == 2)
				signPolExtensions = new SignPolExtensions((ASN1Object) con_spec
						.getValue());
		}

	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		if (externalSignedData != null)
			seq.addComponent(new BOOLEAN(externalSignedData));
		seq.addComponent(mandatedSignedAttr.toASN1Object());
		seq.addComponent(mandatedUnsignedAttr.toASN1Object());
		// [0] and [1] are always written, even when they hold the defaults, so decoding the result
		// gives the same values; with false the inner value is tagged explicitly, which matches
		// decode reading it through getValue().
		seq.addComponent(new CON_SPEC(0, mandatedCertificateRef
				.toASN1Object(), false));
		seq.addComponent(new CON_SPEC(1, mandatedCertificateInfo
				.toASN1Object(), false));
		if (signPolExtensions != null)
			seq
					.addComponent(new CON_SPEC(2, signPolExtensions
							.toASN1Object(), false));

		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nexternalSignedData: ");
		if (externalSignedData != null)
			sb.append(externalSignedData.toString());
		else
			sb.append("null");
		sb.append("\nmandatedSignedAttr: ");
		sb.append(mandatedSignedAttr.toString());
		sb.append("\nmandatedUnsignedAttr: ");
		sb.append(mandatedUnsignedAttr.toString());

		sb.append("\nmandatedCertificateRef: ");
		sb.append(mandatedCertificateRef.toString());
		sb.append("\nmandatedCertificateInfo: ");
		sb.append(mandatedCertificateInfo.toString());
		sb.append("\nsignPolExtensions: ");
		if (signPolExtensions != null)
			sb.append(signPolExtensions.toString());
		else
			sb.append("null");

		return sb.toString();

	}
}
