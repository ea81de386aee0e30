/*
 * Only an Identifier child in the XAdES 1.3.2 namespace is matched. An Identifier element in
 * another namespace or none is ignored, and getIdentifier then returns null.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Identyfikator obiektu w postaci XAdES (ObjectIdentifierType, przestrzeń nazw XAdES 1.3.2). */
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectIdentifierType {

	@XmlElement(name = "Identifier", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	protected IdentifierType identifier;

	public IdentifierType getIdentifier() {
		return identifier;
	}
}
