/*
 * Each QPropertyID child becomes one string of its text, in document order. The list starts empty
 * and the getter returns it live.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Lista identyfikatorów (OID) właściwości kwalifikowanych. */
@XmlAccessorType(XmlAccessType.FIELD)
public class QPropertiesListType {

	@XmlElement(name = "QPropertyID")
	protected List<String> qPropertyID = new ArrayList<String>();

	public List<String> getQPropertyID() {
		return qPropertyID;
	}
}
