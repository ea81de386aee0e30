/*
 * Converts the RFC 3125 CertRevReq structure between ASN.1 and its two RevReq parts, one for the
 * end certificate and one for the CA certificates. Both parts are required and are read by
 * position. The CA part is wrapped in an explicit context tag [0].
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Wymagania sprawdzania odwołań dla certyfikatu końcowego i certyfikatów CA (RFC 3125).
 * 
 * <pre>
 * CertRevReq ::= SEQUENCE {
 *     endCertRevReq  RevReq,
 *     caCerts        [0] RevReq
 * }
 * </pre>
 */
public class CertRevReq extends ParentStructure {

	private RevReq endCertRevReq;
	private RevReq caCerts;

	public CertRevReq(RevReq endCertRevReq, RevReq caCerts) {
		this.endCertRevReq = endCertRevReq;
		this.caCerts = caCerts;
	}

	public CertRevReq(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public RevReq getEndCertRevReq() {
		return endCertRevReq;
	}

	public RevReq getCACerts() {
		return caCerts;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Components are read by position, not by tag. The first is the untagged end-certificate
		// requirement.
		endCertRevReq = new RevReq(obj.getComponentAt(0));
		// The second component must be a CON_SPEC. Its tag number is not checked, and the inner
		// value is unwrapped before it is parsed.
		caCerts = new RevReq((ASN1Object) ((CON_SPEC) obj.getComponentAt(1)).getValue());
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(endCertRevReq.toASN1Object());
		// The false flag makes the tag explicit, so decode's getValue gets back the same RevReq
		// SEQUENCE.
		seq.addComponent(new CON_SPEC(0, caCerts.toASN1Object(), false));
		return seq;
	}

	public String toString() {
		// Both parts must be set, because toString and toASN1Object call methods on each part.
		return "\nendCertRevReq: " + endCertRevReq.toString() + "\ncaCerts: " + caCerts.toString();
	}
}
