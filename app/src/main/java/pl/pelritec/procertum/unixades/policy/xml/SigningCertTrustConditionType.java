/*
 * Maps the trust conditions for the signer's certificate: which trust trees apply and which
 * revocation checks are required. JAXB reads both into the fields, and callers only read them.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Warunki zaufania dla certyfikatu podpisującego. */
@XmlAccessorType(XmlAccessType.FIELD)
public class SigningCertTrustConditionType {

	@XmlElement(name = "SignerTrustTrees")
	protected CertificateTrustTreesType signerTrustTrees;

	public CertificateTrustTreesType getSignerTrustTrees() {
		return signerTrustTrees;
	}

	@XmlElement(name = "SignerRevReq")
	protected CertificateRevReqType signerRevReq;

	public CertificateRevReqType getSignerRevReq() {
		return signerRevReq;
	}
}
