/*
 * Holds an X.509 certificate read from a PKCS#11 token, together with the token and its info, and
 * works out two facts about the certificate on demand: whether it is qualified and what its
 * certification path is. Each result is computed on first request and cached in a field. Equality
 * and hashing depend only on the certificate, so entries for the same certificate from different
 * tokens compare equal.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenInfo;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Klasa reprezentująca wpis certyfikat z urządzenia PKCS11.
 */
public class CertificateEntry {

    private static final Logger log = LoggerFactory.getLogger(CertificateEntry.class);

	/** Certyfikat użytkownika */
	private X509Certificate certificate = null;

	/** Wskaźnik do tokenu zawierającego klucz prywatny */
	private Token token = null;

	/** Informacje o tokenie zawierającym klucz prywatny */
	private TokenInfo tokenInfo = null;

	/** Określa czy certyfikat jest kwalifikowany */
	private Boolean certificateQualified = null;

	/** Ścieżka certyfikacji */
	private CertificationPath certificationPath = null;

	/**
	 * Entries built this way have a null token until setToken is called.
	 */
	public CertificateEntry(X509Certificate certificate, TokenInfo tokenInfo) {
		this.certificate = certificate;
		this.tokenInfo = tokenInfo;
	}

	public CertificateEntry(X509Certificate certificate, Token token, TokenInfo tokenInfo) {
		this.certificate = certificate;
		this.token = token;
		this.tokenInfo = tokenInfo;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	public void setTokenInfo(TokenInfo tokenInfo) {
		this.tokenInfo = tokenInfo;
	}

	/**
	 *
	 * @return prawda, jeżeli certyfikat jest kwalifikowany, fałsz <b>w przeciwnym przypadku</b>
	 * @see CertificateUsage
	 */
	public boolean isCertificateQualified() {
		// Null means not yet checked. If the check throws, the field stays null, so the next call
		// tries again and this call returns false.
		if (this.certificateQualified == null) {
			try {
				this.certificateQualified = CertificateUsage.isQualified(this.certificate);
			} catch (CertificateException e) {
				log.error("Błąd podczas sprawdzania, czy certyfikat jest kwalifikowany", e);
			}
		}
		// The null test stops unboxing from throwing when an earlier check failed.
		return this.certificateQualified != null && this.certificateQualified;
	}

	/**
	 * Once set here, the value is cached and isCertificateQualified no longer asks
	 * CertificateUsage.
	 */
	public void setCertificateQualified(boolean certificateQualified) {
		this.certificateQualified = certificateQualified;
	}

	public CertificationPath getCertificationPath() {
		if (this.certificationPath == null) {

			try {
				// spróbuj zbudować ścieżkę certyfikacji
				this.certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(this.certificate);
			} catch(Exception e) {
				// On any failure, a path built from the certificate alone is cached, so the path
				// is not built again on later calls.
				log.error("Wystąpił błąd podczas budowania ścieżki certyfikacji", ExceptionUtils.getCause(e));
				this.certificationPath = new CertificationPath(this.certificate);
			}
		}
		return this.certificationPath;
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Uses the certificate only, to stay consistent with equals; an entry with a null
		// certificate hashes to 31 * 1 + 0 = 31.
		result = PRIME * result + ((certificate == null) ? 0 : certificate.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		final CertificateEntry other = (CertificateEntry) obj;
		// Two entries whose certificates are both null count as equal.
		if (certificate == null) {
			if (other.certificate != null)
				return false;
		} else if (!certificate.equals(other.certificate))
			return false;
		return true;
	}
}
