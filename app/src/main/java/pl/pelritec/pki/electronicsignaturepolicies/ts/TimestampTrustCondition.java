/*
 * Holds the five optional parts of a time-stamp trust condition and converts them to and from
 * ASN.1 with the IAIK classes. decode walks the tagged components of an ASN1Object and stores each
 * one in the field chosen by its tag, 0 to 4. toASN1Object does the reverse, writing only the
 * non-null fields under the same tags. The inherited getEncoded and decode(InputStream) wrap these
 * two methods with DER coding. The getters and setters read and write the fields with no checks.
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.NameConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class TimestampTrustCondition extends ParentStructure {

	/**
	 * Each field stays null until it is set or decoded; null means the part is left out of the
	 * encoding and prints as "null".
	 */
	private CertificateTrustTrees certificateTrustTrees = null;
	private CertRevReq certRevReq = null;
	private NameConstraints nameConstraints = null;
	private DeltaTime cautionPeriod = null;
	private DeltaTime signatureTimestampDelay = null;

	/**
	 * Leaves every field null, so toASN1Object on a fresh instance yields an empty SEQUENCE.
	 */
	public TimestampTrustCondition() {
	}

	public TimestampTrustCondition(ASN1Object o) throws CodingException {
		decode(o);
	}

	public CertificateTrustTrees getTTSCertifcateTrustTrees() {
		return certificateTrustTrees;
	}

	public CertRevReq getTTSRevReq() {
		return certRevReq;
	}

	public NameConstraints getTTSNameConstraints() {
		return nameConstraints;
	}

	public DeltaTime getCautionPeriod() {
		return cautionPeriod;
	}

	public DeltaTime getSignatureTimestampDelay() {
		return signatureTimestampDelay;
	}

	public void setTTSCertificateTrustTrees(CertificateTrustTrees certificateTrustTrees) {
		this.certificateTrustTrees = certificateTrustTrees;
	}

	public void setTTSRevReq(CertRevReq certRevReq) {
		this.certRevReq = certRevReq;
	}

	public void setTTSNameConstraints(NameConstraints nameConstraints) {
		this.nameConstraints = nameConstraints;
	}

	public void setCautionPeriod(DeltaTime cautionPeriod) {
		this.cautionPeriod = cautionPeriod;
	}

	public void setSignatureTimestampDelay(DeltaTime signatureTimestampDelay) {
		this.signatureTimestampDelay = signatureTimestampDelay;
	}

	/**
	 * Every component must be a CON_SPEC or the cast throws ClassCastException. Tags above 4 are
	 * skipped without error, and a repeated tag keeps the last value. Fields whose tag is absent
	 * are not reset, so decoding into an instance that already holds values keeps those values.
	 */
	public void decode(ASN1Object object) throws CodingException {
		int numberOfComponents = object.countComponents();
		if (numberOfComponents > 0) {
			for (int i = 0; i < numberOfComponents; i++) {
				CON_SPEC con = (CON_SPEC) object.getComponentAt(i);
				// For example, a component tagged [1] is parsed as CertRevReq and a component
				// tagged [3] as cautionPeriod.
				if (con.getAsnType().getTag() == 0) {
					certificateTrustTrees = new CertificateTrustTrees(
							(ASN1Object) con.getValue());
				} else if (con.getAsnType().getTag() == 1) {
					certRevReq = new CertRevReq(
							(ASN1Object) con.getValue());
				} else if (con.getAsnType().getTag() == 2) {
					nameConstraints = new NameConstraints(
							(ASN1Object) con.getValue());
				} else if (con.getAsnType().getTag() == 3) {
					cautionPeriod = new DeltaTime(
							(ASN1Object) con.getValue());
				} else if (con.getAsnType().getTag() == 4) {
					signatureTimestampDelay = new DeltaTime(
							(ASN1Object) con.getValue());
				}
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		// Components are added in tag order 0 to 4, whatever order decode saw them in.
		SEQUENCE trustTS = new SEQUENCE();
		if (certificateTrustTrees != null) {
			// The false argument makes the tag explicit, which matches decode reading the wrapped
			// object through con.getValue().
			trustTS.addComponent(new CON_SPEC(0, certificateTrustTrees.toASN1Object(), false));
		}
		if (certRevReq != null) {
			trustTS.addComponent(new CON_SPEC(1, certRevReq.toASN1Object(), false));
		}
		if (nameConstraints != null) {
			trustTS.addComponent(new CON_SPEC(2, nameConstraints.toASN1Object(), false));
		}
		if (cautionPeriod != null) {
			trustTS.addComponent(new CON_SPEC(3, cautionPeriod.toASN1Object(), false));
		}
		if (signatureTimestampDelay != null) {
			trustTS.addComponent(new CON_SPEC(4, signatureTimestampDelay.toASN1Object(), false));
		}

		return trustTS;
	}

	/**
	 * Prints one labelled line per field in tag order, with "null" for absent parts.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nttsCertificateTrustTrees: ");
		if (certificateTrustTrees != null) {
			sb.append(this.certificateTrustTrees.toString());
		} else {
			sb.append("null");
		}

		sb.append("\nttsRevReq: ");
		if (certRevReq != null) {
			sb.append(this.certRevReq.toString());
		} else {
			sb.append("null");
		}

		sb.append("\nttsNameConstraints: ");
		if (nameConstraints != null) {
			sb.append(this.nameConstraints.toString());
		} else {
			sb.append("null");
		}

		sb.append("\ncautionPeriod: ");
		if (cautionPeriod != null) {
			sb.append(this.cautionPeriod.toString());
		} else {
			sb.append("null");
		}

		sb.append("\nsignatureTimestampDelay: ");
		if (signatureTimestampDelay != null) {
			sb.append(this.signatureTimestampDelay.toString());
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
}
