/*
 * Holds a CertificateEntry together with its PrivateKey as one mutable pair.
 */
package pl.pelritec.keys;

import java.security.PrivateKey;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

public class CertificateKey {
	private CertificateEntry certificate;
	private PrivateKey privateKey;
	
	public CertificateKey(CertificateEntry certificateEntry, PrivateKey privateKey)
	{
		// Only this constructor checks for null. The no-argument constructor leaves both fields
		// null and the setters accept null, so the getters may return null.
		if ((certificateEntry == null) || (privateKey == null)) {
			throw new IllegalArgumentException("certificateEntry or privateKey is null");
		}
		this.certificate = certificateEntry;
		this.privateKey = privateKey;
	}

	public CertificateKey() {
	}

	public CertificateEntry getCertificate() {
		return certificate;
	}

	public void setCertificate(CertificateEntry certificateEntry) {
		this.certificate = certificateEntry;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
