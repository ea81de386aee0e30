package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/** Identyfikator XAdES: wartość (OID lub URI) z opcjonalnym atrybutem Qualifier. */
@XmlAccessorType(XmlAccessType.FIELD)
public class IdentifierType {

	@XmlValue
	protected String value;

	@XmlAttribute(name = "Qualifier")
	protected String qualifier;

	public String getValue() {
		return value;
	}
}
