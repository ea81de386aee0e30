/*
 * Because the field is a byte[], JAXB decodes the TrustPoint element's base64 text into the raw
 * bytes; the field stays null if the element is missing.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Zaufany punkt certyfikacji (certyfikat w DER). */
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateTrustPointType {

	@XmlElement(name = "TrustPoint")
	protected byte[] trustPoint;

	public byte[] getTrustPoint() {
		return trustPoint;
	}
}
