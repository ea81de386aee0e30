/*
 * Pairs an attribute type OID with a value of any ASN.1 type and converts the pair to and from a
 * two-element SEQUENCE, the element form used by AttributeValueConstraints.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class AttributeTypeAndValue extends ParentStructure
{
	private ObjectID type;
	private ASN1Object any;
	
	public AttributeTypeAndValue(ObjectID type, ASN1Object any)
	{
		this.type = type;
		this.any = any;
	}
	public AttributeTypeAndValue(ASN1Object asn1object) throws CodingException
	{
		decode(asn1object);
	}
	
	public ObjectID getType()
	{
		return type;
	}
	
	public ASN1Object getAny()
	{
		return any;
	}
	
	public void decode(ASN1Object asn1object) throws CodingException
	{
		// Component 0 must be an ObjectID or the cast throws ClassCastException. Component 1 is
		// kept as the raw ASN.1 object without interpretation, and any further components are
		// ignored.
		type = (ObjectID)asn1object.getComponentAt(0);
		any = asn1object.getComponentAt(1);
	}
	
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE attributeTypeAndValue = new SEQUENCE();
		attributeTypeAndValue.addComponent(type);
		attributeTypeAndValue.addComponent(any);
		return attributeTypeAndValue;
	}
	
	public String toString()
	{
		StringBuffer stringBuffOut = new StringBuffer();
		stringBuffOut.append("\ntype: ");
		stringBuffOut.append(type.toString());
		stringBuffOut.append("\nany: ");
		stringBuffOut.append(any.toString());
		return stringBuffOut.toString();
	}
}
