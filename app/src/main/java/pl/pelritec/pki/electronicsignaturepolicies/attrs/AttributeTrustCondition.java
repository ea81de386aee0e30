/*
 * Models the trust condition for attributes: whether an attribute is mandated, how it may be
 * certified, and three optional parts (trust trees for attribute certificates, revocation
 * requirements and attribute constraints). It is read from and written to an ASN.1 SEQUENCE whose
 * first two components are a BOOLEAN and an ENUMERATED. These are followed by the optional parts,
 * wrapped in context tags 0, 1 and 2. CertificateTrustTrees, CertRevReq and AttributeConstraints
 * handle the encoding and decoding of their own parts.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/*
 * Trust Conditions for Attributes Certificates.
 */
public class AttributeTrustCondition extends ParentStructure
{
	private boolean attributeMandated;
	private HowCertAttribute howCertAttribute;
	private CertificateTrustTrees attrCertificateTrustTrees = null;
	private CertRevReq attrRevReq = null;
	private AttributeConstraints attributeConstraints = null;
	
	/**
	 * Builds a condition with only the two required values. The optional parts stay null until a
	 * setter fills them, and null parts are left out of the encoding.
	 */
	public AttributeTrustCondition(boolean attributeMandated, HowCertAttribute howCertAttribute)
	{
		this.attributeMandated = attributeMandated;
		this.howCertAttribute = howCertAttribute;
	}
	public AttributeTrustCondition(ASN1Object asn1object) throws CodingException
	{
		decode(asn1object);
	}
	
	public boolean getAttributeMandated()
	{
		return attributeMandated;
	}
	
	public HowCertAttribute getHowCertattribute()
	{
		return howCertAttribute;
	}
	
	public CertificateTrustTrees getAttrCertificateTrustTrees()
	{
		return attrCertificateTrustTrees;
	}
	
	public CertRevReq getAttrRevReq()
	{
		return attrRevReq;
	}
	
	public AttributeConstraints getAttributeConstraints()
	{
		return attributeConstraints;
	}
	
	public void setAttrCertificateTrustTrees(CertificateTrustTrees s)
	{
		this.attrCertificateTrustTrees = s;
	}
	
	public void setAttrRevReq(CertRevReq s)
	{
		this.attrRevReq = s;
	}
	
	public void setAttributeConstraints(AttributeConstraints s)
	{
		this.attributeConstraints = s;
	}
	
	public void decode(ASN1Object asn1object) throws CodingException
	{
		// Positions 0 and 1 are required: the first must be a BOOLEAN and the second is handed to
		// HowCertAttribute, so a different type at either position throws ClassCastException.
		attributeMandated = ((Boolean)((BOOLEAN)asn1object.getComponentAt(0)).getValue()).booleanValue();
		howCertAttribute = new HowCertAttribute(asn1object.getComponentAt(1));
		int size = asn1object.countComponents();
		if(size > 2)
		{
			// Optional parts are matched by tag, not position, so any order is accepted; an
			// unknown tag is skipped and a repeated tag replaces the earlier value. Fields that
			// are not found are not cleared, so calling decode again on a filled object keeps its
			// older optional parts.
			for(int i = 2; i < size; i++)
			{
				CON_SPEC componentCon = (CON_SPEC)asn1object.getComponentAt(i);
				if(componentCon.getAsnType().getTag() == 0)
				{
					attrCertificateTrustTrees = new CertificateTrustTrees((ASN1Object)componentCon.getValue());
				}
				else
					if(componentCon.getAsnType().getTag() == 1)
					{
						attrRevReq = new CertRevReq((ASN1Object)componentCon.getValue());
					}
					else
						if(componentCon.getAsnType().getTag() == 2)
						{
							attributeConstraints = new AttributeConstraints((ASN1Object)componentCon.getValue());
						}
			}
		}
	}
	
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE attributeTrustCondition = new SEQUENCE();
		// Required values go first, then the optional parts in tag order 0, 1, 2, which is the
		// layout decode reads back.
		attributeTrustCondition.addComponent(new BOOLEAN(attributeMandated));
		attributeTrustCondition.addComponent(howCertAttribute.toASN1Object());
		if(attrCertificateTrustTrees != null)
		{
			attributeTrustCondition.addComponent(new CON_SPEC(0, attrCertificateTrustTrees.toASN1Object(), false));
		}
		if(attrRevReq != null)
		{
			attributeTrustCondition.addComponent(new CON_SPEC(1, attrRevReq.toASN1Object(), false));
		}
		if(attributeConstraints != null)
		{
			attributeTrustCondition.addComponent(new CON_SPEC(2, attributeConstraints.toASN1Object(), false));
		}
		return attributeTrustCondition;
	}
	
	public String toString()
	{
		StringBuffer stringBuffOut = new StringBuffer();
		stringBuffOut.append("\nattributeMandated: ");
		stringBuffOut.append(attributeMandated);
		stringBuffOut.append("\nhowCertAttribute: ");
		stringBuffOut.append(howCertAttribute.toString());
		stringBuffOut.append("\nattrCertificateTrustTrees: ");
		if(attrCertificateTrustTrees != null)
		{
			stringBuffOut.append(attrCertificateTrustTrees.toString());
		}
		else
		{
			stringBuffOut.append("null");
		}
		stringBuffOut.append("\tattrRevReq: ");
		if(attrRevReq != null)
		{
			stringBuffOut.append(attrRevReq.toString());
		}
		else
		{
			stringBuffOut.append("null");
		}
		stringBuffOut.append("\tattributeConstraints: ");
		if(attributeConstraints != null)
		{
			stringBuffOut.append(attributeConstraints.toString());
		}
		else
		{
			stringBuffOut.append("null");
		}
		return stringBuffOut.toString();
	}
}
