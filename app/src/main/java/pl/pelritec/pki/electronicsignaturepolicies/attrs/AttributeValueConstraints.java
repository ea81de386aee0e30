/*
 * Keeps an ordered list of AttributeTypeAndValue pairs and converts it to and from an ASN.1
 * SEQUENCE whose elements are each a SEQUENCE of an OID and a value. AttributeTypeAndValue decodes
 * and encodes each element, and order is kept in both directions. AttributeConstraints stores it
 * under context tag 1.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class AttributeValueConstraints extends ParentStructure
{
	/*
	 * Sequence[
	 * 			Sequence[ObjectID, Object]
	 * 			Sequence[ObjectID, Object]
	 * 			]
	 * AttributeTypeAndValue
	 */
	private Vector attributeValueConstraints = new Vector();
	
	public AttributeValueConstraints()
	{
		
	}
	
	public AttributeValueConstraints(ASN1Object asn1object) throws CodingException
	{
		decode(asn1object);
	}
	
	/**
	 * Wraps the OID and value in a new AttributeTypeAndValue and appends it. No check is made for
	 * an existing entry with the same OID.
	 */
	public void addAttributeTypeAndValue(ObjectID type, ASN1Object any)
	{
		AttributeTypeAndValue attributeTypeAndValue = new AttributeTypeAndValue(type, any);
		attributeValueConstraints.add(attributeTypeAndValue);
	}

	public void addAttributeTypeAndValue(AttributeTypeAndValue attributeTypeAndValue)
	{
		attributeValueConstraints.add(attributeTypeAndValue);
	}
	
	/**
	 * Returns the live Vector of AttributeTypeAndValue objects, so edits by the caller change what
	 * toASN1Object writes.
	 */
	public Vector getAttributeValueConstraints()
	{
		return attributeValueConstraints;
	}
		
	
	public void decode(ASN1Object object) throws CodingException
	{
		// Adds to the current list instead of replacing it; an empty SEQUENCE adds nothing.
		int countComponents = object.countComponents();
			for (int i = 0; i < countComponents; i++) 
			{
				ASN1Object attributeTypeAndValues = (ASN1Object)object.getComponentAt(i);
				attributeValueConstraints.add(new AttributeTypeAndValue(attributeTypeAndValues));
			}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE attributeValueConstraintsSeq = new SEQUENCE();
			Iterator iterator = attributeValueConstraints.iterator();
			while (iterator.hasNext())
			{
				AttributeTypeAndValue attributeTypeAndValueList = (AttributeTypeAndValue)iterator.next();
				attributeValueConstraintsSeq.addComponent(attributeTypeAndValueList.toASN1Object());
			}
		return attributeValueConstraintsSeq;
	}

	public String toString()
	{
		StringBuffer stringBuffOut = new StringBuffer();
		stringBuffOut.append("\nAttributeValueConstraints: ");
		Iterator iterator = attributeValueConstraints.iterator();
		while (iterator.hasNext())
		{
			AttributeTypeAndValue attributeTypeAndValueList = (AttributeTypeAndValue)iterator.next();
			stringBuffOut.append(attributeTypeAndValueList.toString());
		}
		return stringBuffOut.toString();
	}
}
