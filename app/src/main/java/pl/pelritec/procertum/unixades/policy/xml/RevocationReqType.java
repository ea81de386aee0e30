/*
 * Wraps a single EnuRevReq child. getEnuRevReq returns null when that element is missing or its
 * text matches no constant.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Wymaganie sprawdzania odwołań. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RevocationReqType {

	@XmlElement(name = "EnuRevReq")
	protected EnuRevReqType enuRevReq;

	public EnuRevReqType getEnuRevReq() {
		return enuRevReq;
	}
}
