/*
 * References one OCSP response by responder ID and production time, with an optional hash of the
 * response. It is built either from a parsed BasicOCSPResponse, where the hash is always computed,
 * or from ASN.1, where the hash may be absent. toASN1Object writes the fields back in the same
 * nesting.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.ResponderID;

import java.security.NoSuchAlgorithmException;

/**
 * Odnośnik do odpowiedzi OCSP (ETSI TS 101 733).
 * 
 * <pre>
 * OcspResponsesID ::= SEQUENCE {
 *     ocspIdentifier  OcspIdentifier,
 *     ocspRepHash     OtherHash OPTIONAL
 * }
 * OcspIdentifier ::= SEQUENCE {
 *     ocspResponderID  ResponderID,
 *     producedAt       GeneralizedTime
 * }
 * </pre>
 */
public class OcspResponsesID {

	private ASN1Object ocspResponderID;
	private GeneralizedTime producedAt;
	private OtherHash ocspRepHash;

	public OcspResponsesID(ASN1Object obj) throws CodingException {
		ASN1Object ocspIdentifier = obj.getComponentAt(0);
		ocspResponderID = ocspIdentifier.getComponentAt(0);
		// The time is cast to GeneralizedTime, so any other time type fails with a
		// ClassCastException.
		producedAt = (GeneralizedTime) ocspIdentifier.getComponentAt(1);
		if (obj.countComponents() > 1) {
			ocspRepHash = new OtherHash(obj.getComponentAt(1));
		}
	}

	/**
	 * Tworzy odnośnik do odpowiedzi OCSP; skrót liczony jest z kodowania BasicOCSPResponse.
	 */
	public OcspResponsesID(BasicOCSPResponse response, AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
		// The responder ID is stored as ASN.1; getResponderID builds a new ResponderID from it on
		// each call.
		ocspResponderID = response.getResponderID().toASN1Object();
		producedAt = new GeneralizedTime(response.getProducedAt());
		// The hash covers the BasicOCSPResponse encoding, not any enclosing OCSPResponse.
		ocspRepHash = new OtherHash(response.getEncoded(), hashAlgorithm);
	}

	public ResponderID getResponderID() throws CodingException {
		return new ResponderID(ocspResponderID);
	}

	public GeneralizedTime getProducedAt() {
		return producedAt;
	}

	public byte[] getSha1HashValue() throws CodingException {
		// Null both when no hash was decoded and when the hash uses the algorithm-and-value form,
		// since OtherHash yields a SHA-1 value only for the bare form.
		return ocspRepHash == null ? null : ocspRepHash.getSha1HashValue();
	}

	public ASN1Object toASN1Object() {
		SEQUENCE ocspIdentifier = new SEQUENCE();
		ocspIdentifier.addComponent(ocspResponderID);
		ocspIdentifier.addComponent(producedAt);
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(ocspIdentifier);
		if (ocspRepHash != null) {
			seq.addComponent(ocspRepHash.toASN1Object());
		}
		return seq;
	}
}
