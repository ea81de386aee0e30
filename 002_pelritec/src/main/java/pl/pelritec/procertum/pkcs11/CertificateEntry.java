/*
 * Pairs an X.509 certificate with the TokenInfo of the token it was read from, and works out two
 * costly facts about that certificate only when first asked: whether it is qualified and its
 * certification path. Both results are cached in fields after the first call. Identity (equals and
 * hashCode) depends on the certificate alone, so entries holding the same certificate but
 * different TokenInfo count as equal.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.TokenInfo;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.util.cert.CertificateUsage;

public class CertificateEntry {
	private static final Logger log = LoggerFactory.getLogger(CertificateEntry.class);

	private X509Certificate certificate = null;
	private TokenInfo tokenInfo = null;
	/**
	 * Three states: null means not yet checked, otherwise the cached result of the check or of
	 * setCertificateQualified.
	 */
	private Boolean qualified = null;

	/** Ścieżka certyfikacji */
	private CertificationPath certificationPath = null;

	public CertificateEntry(X509Certificate certificate, TokenInfo tokenInfo) {
		super();
		this.certificate = certificate;
		this.tokenInfo = tokenInfo;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	public void setTokenInfo(TokenInfo tokenInfo) {
		this.tokenInfo = tokenInfo;
	}

	/**
	 * If CertificateUsage.isQualified throws, qualified stays null, so this call returns false and
	 * the next call tries the check again.
	 */
	public boolean isCertificateQualified() {
		if (qualified == null) {
			try {
				qualified = CertificateUsage.isQualified(certificate);
			} catch (CertificateException ex) {
				log.error("Błąd podczas sprawdzania, czy certyfikat jest kwalifikowany", ex);
			}
		}
		return qualified != null && qualified;
	}

	/**
	 * Replaces any cached result, so isCertificateQualified then returns this value without
	 * running the check.
	 */
	public void setCertificateQualified(boolean qualified) {
		this.qualified = qualified;
	}

	/**
	 * Unlike the qualified check, a failure here is also cached: any exception leaves a
	 * CertificationPath built from the certificate alone, and no later call rebuilds it.
	 */
	public CertificationPath getCertificationPath() {
		if (this.certificationPath == null) {
			try {
	            this.certificationPath = 
		                UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);
	    	} catch (Exception e) {
	        	log.error("Wystąpił błąd podczas budowania ścieżki certyfikacji", ExceptionUtils.getCause(e));
	            this.certificationPath = new CertificationPath(certificate);
	    	}			
		}
		return this.certificationPath;
	}

	/**
	 * Uses only the certificate, matching equals; calling setCertificate while the entry is in a
	 * hashed collection changes its hash and hides it from lookups.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((certificate == null) ? 0 : certificate.hashCode());
		return result;
	}

	/**
	 * TokenInfo and the cached fields are ignored, and two entries whose certificates are both
	 * null are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CertificateEntry other = (CertificateEntry) obj;
		if (certificate == null) {
			if (other.certificate != null)
				return false;
		} else if (!certificate.equals(other.certificate))
			return false;
		return true;
	}
}
