/*
 * Holds the RFC 3125 revocation-check choice as a plain int and converts it to and from an ASN.1
 * ENUMERATED.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Wymaganie sprawdzania odwołań (RFC 3125).
 * 
 * <pre>
 * EnuRevReq ::= ENUMERATED {
 *     clrCheck (0), ocspCheck (1), bothCheck (2), eitherCheck (3), noCheck (4), other (5)
 * }
 * </pre>
 */
public class EnuRevReq extends ParentStructure {

	private int enuRevReq;

	public EnuRevReq(int enuRevReq) {
		this.enuRevReq = enuRevReq;
	}

	public EnuRevReq(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public int getEnuRevReq() {
		return enuRevReq;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// The input must be an ENUMERATED, or the cast throws. The value is stored without
		// checking that it falls within 0 to 5, so any number is kept.
		enuRevReq = ((ENUMERATED) obj).getValue().intValue();
	}

	public ASN1Object toASN1Object() {
		// Encodes the stored int exactly as it is, including values outside the listed range.
		return new ENUMERATED(enuRevReq);
	}

	public String toString() {
		return "\nenuRevReq: " + enuRevReq;
	}
}
