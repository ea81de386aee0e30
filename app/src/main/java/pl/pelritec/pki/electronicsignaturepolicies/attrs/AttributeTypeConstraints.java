/*
 * Keeps an ordered list of attribute type OIDs and converts it to and from an ASN.1 SEQUENCE of
 * ObjectIDs, preserving element order in both directions. AttributeConstraints stores it under
 * context tag 0.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class AttributeTypeConstraints extends ParentStructure
{
	private Vector attributeTypes = new Vector();

	public AttributeTypeConstraints()
	{
		
	}
	
	public AttributeTypeConstraints(ASN1Object asn1object) throws CodingException
	{
		decode(asn1object);
	}
	
	public void addAttributeType(ObjectID oid)
	{
			attributeTypes.add(oid);
	}
	
	/**
	 * Returns the live Vector, so changes made by the caller show up in later encoding. Duplicates
	 * are not filtered, so an OID added twice is encoded twice.
	 */
	public Vector getAttributeTypes()
	{
		return attributeTypes;
	}
	
	public void decode(ASN1Object object) throws CodingException
	{
		// Appends to the existing list rather than replacing it, so decoding into a populated
		// instance yields the old entries followed by the decoded ones. Each component must be an
		// ObjectID or the cast throws.
		int countComponents = object.countComponents();
			for (int i = 0; i < countComponents; i++) 
			{
				ObjectID objectIDList = (ObjectID)object.getComponentAt(i);
				attributeTypes.add(objectIDList);
			}
	}

	public ASN1Object toASN1Object()
	{
		SEQUENCE attributeTypeConstraints = new SEQUENCE();
			Iterator iterator = attributeTypes.iterator();
			while (iterator.hasNext())
			{
				ObjectID objectID = (ObjectID)iterator.next();
				attributeTypeConstraints.addComponent(objectID);
			}
		return attributeTypeConstraints;
	}
	
	public String toString()
	{
		StringBuffer stringBuffOut = new StringBuffer();
		stringBuffOut.append("\nAttributeTypeConstraints: ");
		Iterator iterator = attributeTypes.iterator();
		while (iterator.hasNext())
		{
			ObjectID objectID = (ObjectID)iterator.next();
			stringBuffOut.append("\tcertPolicyId: ");
			stringBuffOut.append(objectID);
		}
		return stringBuffOut.toString();
	}
	
}
