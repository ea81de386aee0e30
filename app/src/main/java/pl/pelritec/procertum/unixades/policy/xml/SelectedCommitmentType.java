package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Wybrane typy zobowiązań: Empty (dowolny/brak) albo rozpoznany typ zobowiązania. */
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectedCommitmentType {

	@XmlElement(name = "Empty")
	protected Object empty;

	public Object getEmpty() {
		return empty;
	}
}
