/*
 * Collects every CertificateTrustPoint child in document order. The list is created eagerly, so a
 * tree with no trust points yields an empty list rather than null.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Zbiór zaufanych punktów certyfikacji. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateTrustTreesType {

	@XmlElement(name = "CertificateTrustPoint")
	protected List<CertificateTrustPointType> certificateTrustPoint = new ArrayList<CertificateTrustPointType>();

	/**
	 * Returns the live list, so a caller's changes alter this object.
	 */
	public List<CertificateTrustPointType> getCertificateTrustPoint() {
		return certificateTrustPoint;
	}
}
