/*
 * Holds an optional set of allowed attribute type OIDs and an optional set of allowed
 * type-and-value pairs, and converts them to and from an ASN.1 SEQUENCE of context-tagged parts.
 * Tag 0 carries the type list and tag 1 the value list. toASN1Object writes them in that order and
 * skips any part that is null, so it writes an empty SEQUENCE when both are unset. decode fills
 * the fields from such a sequence and leaves an absent part null.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class AttributeConstraints extends ParentStructure
{
	private AttributeTypeConstraints attributeTypeConstraints = null;
	private AttributeValueConstraints attributeValueConstraints = null;
	
	public AttributeConstraints()
	{
		
	}
	
	public AttributeConstraints(ASN1Object asn1object) throws CodingException
	{
		decode(asn1object);
	}
	
	public AttributeTypeConstraints getAttributeTypeConstraints()
	{
		return attributeTypeConstraints;
	}
	
	public AttributeValueConstraints getAttributeValueConstraints()
	{
		return attributeValueConstraints;
	}
	public void setAttributeTypeConstraints(AttributeTypeConstraints s)
	{
		this.attributeTypeConstraints = s;
	}
	
	public void setAttributeValueConstraints(AttributeValueConstraints s)
	{
		this.attributeValueConstraints = s;
	}
	
	public void decode(ASN1Object object) throws CodingException
	{
		// An empty sequence leaves both fields as they were, which is null for a fresh instance.
		// Every component is cast to CON_SPEC, so an untagged component throws ClassCastException.
		int componentsNumber = object.countComponents();
		if(componentsNumber > 0)
		{
			CON_SPEC firstComponent = (CON_SPEC)object.getComponentAt(0);
			if(firstComponent.getAsnType().getTag() == 0)
			{
				attributeTypeConstraints = new AttributeTypeConstraints((ASN1Object)firstComponent.getValue());
			}
			else
				if(firstComponent.getAsnType().getTag() == 1)
				{
					attributeValueConstraints = new AttributeValueConstraints((ASN1Object)firstComponent.getValue());
				}
			// A second component is read as value constraints without looking at its tag. This
			// matches the order toASN1Object writes: the type list under [0], then the value list
			// under [1].
			if(componentsNumber == 2)
			{
				CON_SPEC secondComponent = (CON_SPEC)object.getComponentAt(1);
				attributeValueConstraints = new AttributeValueConstraints((ASN1Object)secondComponent.getValue());
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE attributeConstraints = new SEQUENCE();
		if(attributeTypeConstraints != null)
		{
			CON_SPEC attributeTypeConstraintsCon = new CON_SPEC(0, attributeTypeConstraints.toASN1Object(), false);
			attributeConstraints.addComponent(attributeTypeConstraintsCon);
		}
		if(attributeValueConstraints != null)
		{
			CON_SPEC attributeValueConstraintsCon = new CON_SPEC(1, attributeValueConstraints.toASN1Object(), false);
			attributeConstraints.addComponent(attributeValueConstraintsCon);
		}
		return attributeConstraints;
	}
	
	public String toString()
	{
		StringBuffer stringBufferOut = new StringBuffer();
		stringBufferOut.append("\nAttributeTypeConstraints: ");
		stringBufferOut.append(attributeTypeConstraints);
		stringBufferOut.append("\tattributeValueConstraints: ");
		stringBufferOut.append(attributeValueConstraints);
		return stringBufferOut.toString();
	}
	
}
