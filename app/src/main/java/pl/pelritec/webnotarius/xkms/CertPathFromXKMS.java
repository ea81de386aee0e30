package pl.pelritec.webnotarius.xkms;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Ścieżka certyfikacji zwrócona przez usługę XKMS.
 */
public class CertPathFromXKMS {

	private final List<X509Certificate> certs;
	private final boolean qualified;

	public CertPathFromXKMS(List<X509Certificate> certs, boolean qualified) {
		this.certs = certs;
		this.qualified = qualified;
	}

	/** Certyfikaty ścieżki w kolejności z odpowiedzi usługi. */
	public List<X509Certificate> getCerts() {
		return certs;
	}

	/** Czy sprawdzany certyfikat jest kwalifikowany (zawiera oświadczenie QcCompliance). */
	public boolean isIsQualified() {
		return qualified;
	}
}
