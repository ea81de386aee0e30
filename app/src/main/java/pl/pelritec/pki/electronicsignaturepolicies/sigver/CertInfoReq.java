/*
 * Wraps one integer requirement level, kept as an int and encoded as an ASN.1 ENUMERATED; the
 * constants name the levels 0, 1 and 2.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertInfoReq extends ParentStructure {

	public static final int NONE = 0;
	public static final int SIGNERONLY = 1;
	public static final int FULLPATH = 2;

	private int value;

	/**
	 * The value is stored unchecked, so a number outside the constants is kept and encoded as it
	 * is.
	 */
	public CertInfoReq(int value) {
		this.value = value;
	}

	public CertInfoReq(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public int getCertInfoReq() {
		return value;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// obj must be an ENUMERATED whose value is an Integer, or the casts throw
		// ClassCastException.
		value = ((Integer) ((ENUMERATED) obj).getValue()).intValue();
	}

	public ASN1Object toASN1Object() {
		return new ENUMERATED(value);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\ncertInfoReq: ");
		sb.append(value);
		return sb.toString();
	}
}
