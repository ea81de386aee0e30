/*
 * JAXB matches element text exactly against the XmlEnumValue strings. For example, "ocspCheck"
 * becomes OCSPCHECK, while any other text, including a different case, maps to no constant.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/** Wymaganie sprawdzania odwołań (jak EnuRevReq z RFC 3125). */
@XmlEnum
public enum EnuRevReqType {

	@XmlEnumValue("clrCheck")
	CLRCHECK,
	@XmlEnumValue("ocspCheck")
	OCSPCHECK,
	@XmlEnumValue("bothCheck")
	BOTHCHECK,
	@XmlEnumValue("eitherCheck")
	EITHERCHECK,
	@XmlEnumValue("noCheck")
	NOCHECK,
	@XmlEnumValue("other")
	OTHER
}
