/*
 * Maps signer rules to two lists of qualified properties: one for properties that must be signed
 * and one for those that must be unsigned. Both use QPropertiesListType and are filled by JAXB
 * through field access.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Reguły podpisującego: wymagane podpisane i niepodpisane właściwości kwalifikowane. */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignerRulesType {

	@XmlElement(name = "MandatedSignedQProperties")
	protected QPropertiesListType mandatedSignedQProperties;

	public QPropertiesListType getMandatedSignedQProperties() {
		return mandatedSignedQProperties;
	}

	@XmlElement(name = "MandatedUnsignedQProperties")
	protected QPropertiesListType mandatedUnsignedQProperties;

	public QPropertiesListType getMandatedUnsignedQProperties() {
		return mandatedUnsignedQProperties;
	}
}
