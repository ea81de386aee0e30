/*
 * Converts the RFC 3125 trust condition for a signing certificate between ASN.1 and its two
 * required parts: the trust trees and the revocation-check requirements (CertRevReq). Both are
 * read and written by position, with no tags, and the order of the two components is fixed.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Warunki zaufania dla certyfikatu podpisującego (RFC 3125).
 * 
 * <pre>
 * SigningCertTrustCondition ::= SEQUENCE {
 *     signerTrustTrees  CertificateTrustTrees,
 *     signerRevReq      CertRevReq
 * }
 * </pre>
 */
public class SigningCertTrustCondition extends ParentStructure {

	private CertificateTrustTrees signerTrustTrees;
	private CertRevReq signerRevReq;

	/**
	 * Both arguments must be non-null, because toASN1Object and toString call methods on each of
	 * them.
	 */
	public SigningCertTrustCondition(CertificateTrustTrees signerTrustTrees, CertRevReq signerRevReq) {
		this.signerTrustTrees = signerTrustTrees;
		this.signerRevReq = signerRevReq;
	}

	public SigningCertTrustCondition(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public CertificateTrustTrees getSignerTrustTrees() {
		return signerTrustTrees;
	}

	public CertRevReq getSignerRevReq() {
		return signerRevReq;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Parsing is positional, so the trust trees must come first. A swapped or missing
		// component fails inside the part's own decoding.
		signerTrustTrees = new CertificateTrustTrees(obj.getComponentAt(0));
		// CertRevReq parses this SEQUENCE itself, including its tagged [0] CA part.
		signerRevReq = new CertRevReq(obj.getComponentAt(1));
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(signerTrustTrees.toASN1Object());
		// The write order matches what decode expects, so decoding the output restores both parts
		// in the same positions.
		seq.addComponent(signerRevReq.toASN1Object());
		return seq;
	}

	public String toString() {
		return "\nsignerTrustTrees: " + signerTrustTrees.toString() + "\nsignerRevReq: " + signerRevReq.toString();
	}
}
