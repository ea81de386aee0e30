/*
 * Maps the SignPolicyInfo element of a signature policy. JAXB writes the fields directly because
 * access is by field, and the getters only read them, so values come solely from unmarshalling.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Informacje polityki podpisu (SignPolicyInfo). */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignPolicyInfoType {

	@XmlElement(name = "SignPolicyIdentifier")
	protected ObjectIdentifierType signPolicyIdentifier;

	public ObjectIdentifierType getSignPolicyIdentifier() {
		return signPolicyIdentifier;
	}

	/**
	 * Holds the text of FieldOfApplication, or null when the element is absent.
	 */
	@XmlElement(name = "FieldOfApplication")
	protected String fieldOfApplication;

	public String getFieldOfApplication() {
		return fieldOfApplication;
	}

	@XmlElement(name = "SignatureValidationPolicy")
	protected SignatureValidationPolicyType signatureValidationPolicy;

	public SignatureValidationPolicyType getSignatureValidationPolicy() {
		return signatureValidationPolicy;
	}
}
