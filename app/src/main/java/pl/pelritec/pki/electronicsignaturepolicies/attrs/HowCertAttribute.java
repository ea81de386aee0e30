/*
 * Wraps the integer choice of how an attribute may be certified and converts it to and from an
 * ASN.1 ENUMERATED.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class HowCertAttribute extends ParentStructure
{
	/**
	 * Values used for howCertAttribute are 0 for claimed, 1 for certified and 2 for either.
	 * Neither constructor checks that a value lies in this range.
	 */
	public final static int CLAIMEDATTRIBUTE  	  = 0;
	public final static int CERTIFIEDATTRIBUTES =	1;
	public final static int EITHER 				= 2;
	
	private int howCertAttribute;
	
	public HowCertAttribute(int s)
	{
		this.howCertAttribute = s;
	}
	
	public HowCertAttribute(ASN1Object asn1object) throws CodingException
	{
		decode(asn1object);
	}
	
	public int getHowCertAttribute()
	{
		return howCertAttribute;
	}
	
	public void decode(ASN1Object asn1Object) throws CodingException
	{
		// The object must be an ENUMERATED whose value is an Integer, which is then unboxed;
		// otherwise a ClassCastException is thrown.
		ENUMERATED enumerated = (ENUMERATED)asn1Object;
		howCertAttribute = (Integer)enumerated.getValue();
	}
	
	public ASN1Object toASN1Object()
	{
		ENUMERATED enumerated = new ENUMERATED(howCertAttribute);
		return enumerated;
	}
	
	public String toString()
	{
		StringBuffer stringBuffOut = new StringBuffer();
		stringBuffOut.append("\nhowCertAttribute: ");
		stringBuffOut.append(howCertAttribute);
		return stringBuffOut.toString();
	}
}
