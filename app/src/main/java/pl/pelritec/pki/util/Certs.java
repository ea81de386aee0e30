package pl.pelritec.pki.util;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * Narzędzia do odczytu danych z certyfikatów.
 */
public final class Certs {

	/** OID rozszerzenia certificatePolicies. */
	private static final String CERTIFICATE_POLICIES = "2.5.29.32";

	private Certs() {
	}

	/**
	 * Zwraca identyfikatory polityk certyfikacji z rozszerzenia certificatePolicies.
	 * 
	 * @param cert certyfikat
	 * @return lista OID (jako napisy) lub {@code null}, gdy certyfikat nie ma rozszerzenia albo jest ono niepoprawne
	 */
	public static Vector<String> getPoliciesOID(X509Certificate cert) {
		byte[] extnValue = cert.getExtensionValue(CERTIFICATE_POLICIES);
		if (extnValue == null) {
			return null;
		}
		try {
			byte[] policies = ((ASN1OctetString) ASN1Object.fromByteArray(extnValue)).getOctets();
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(policies);
			Vector<String> oids = new Vector<String>();
			for (int i = 0; i < seq.size(); i++) {
				oids.add(PolicyInformation.getInstance(seq.getObjectAt(i)).getPolicyIdentifier().getId());
			}
			return oids;
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
