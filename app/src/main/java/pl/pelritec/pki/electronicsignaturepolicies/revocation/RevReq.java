/*
 * Converts the RFC 3125 RevReq structure between ASN.1 and a required EnuRevReq plus optional
 * SignPolExtensions. The parts are read by position, and the extensions are treated as present
 * only when a second component exists.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * <pre>
 * RevReq ::= SEQUENCE {
 *     enuRevReq  EnuRevReq,
 *     exRevReq   SignPolExtensions OPTIONAL
 * }
 * </pre>
 */
public class RevReq extends ParentStructure {

	private EnuRevReq enuRevReq;
	private SignPolExtensions exRevReq = null;

	/**
	 * This constructor leaves exRevReq null, so encoding writes only the enumerated value.
	 */
	public RevReq(EnuRevReq enuRevReq) {
		this.enuRevReq = enuRevReq;
	}

	public RevReq(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public EnuRevReq getEnuRevReq() {
		return enuRevReq;
	}

	public SignPolExtensions getExRevReq() {
		return exRevReq;
	}

	public void decode(ASN1Object obj) throws CodingException {
		enuRevReq = new EnuRevReq(obj.getComponentAt(0));
		// Presence is decided only by the component count. With two components, the second is
		// parsed as extensions, and with one, any extensions from an earlier decode are cleared to
		// null.
		exRevReq = obj.countComponents() > 1 ? new SignPolExtensions(obj.getComponentAt(1)) : null;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(enuRevReq.toASN1Object());
		if (exRevReq != null) {
			// The extensions are appended untagged, directly after the ENUMERATED, which is what
			// decode expects at index 1.
			seq.addComponent(exRevReq.toASN1Object());
		}
		return seq;
	}

	public String toString() {
		return enuRevReq.toString() + "\texRevReq: " + (exRevReq != null ? exRevReq.toString() : "null");
	}
}
