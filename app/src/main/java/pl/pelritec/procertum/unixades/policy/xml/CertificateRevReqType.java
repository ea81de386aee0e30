/*
 * JAXB binds the EndRevReq and CACerts children to fields by element name. Either getter returns
 * null when its element is absent.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Wymagania sprawdzania odwołań dla certyfikatu końcowego i certyfikatów CA. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateRevReqType {

	@XmlElement(name = "EndRevReq")
	protected RevocationReqType endRevReq;

	public RevocationReqType getEndRevReq() {
		return endRevReq;
	}

	@XmlElement(name = "CACerts")
	protected RevocationReqType caCerts;

	public RevocationReqType getCACerts() {
		return caCerts;
	}
}
