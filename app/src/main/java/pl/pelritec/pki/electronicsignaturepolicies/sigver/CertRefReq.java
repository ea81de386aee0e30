/*
 * Wraps one integer requirement level, kept as an int and encoded as an ASN.1 ENUMERATED; the
 * constants name only levels 1 and 2.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertRefReq extends ParentStructure {

	public static final int SIGNERONLY = 1;
	public static final int FULLPATH = 2;
	
	private int value;

	/**
	 * Stored unchecked, so any int is kept and later encoded as it is.
	 */
	public CertRefReq(int value) {
		this.value = value;
	}

	public CertRefReq(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public int getCertRefReq() {
		return value;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// obj must be an ENUMERATED carrying an Integer, or the casts throw ClassCastException.
		value = ((Integer) ((ENUMERATED) obj).getValue()).intValue();
	}

	public ASN1Object toASN1Object() {
		return new ENUMERATED(value);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\ncertRefReq: ");
		sb.append(this.value);
		return sb.toString();
	}

}
