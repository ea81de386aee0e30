/*
 * Declares access to registered key stores of certificates, each kept under an alias and
 * optionally flagged as qualified, together with a certificate cache that can be filled and
 * cleared. Certificates can be looked up by subject, by issuer and serial number, by digest, by
 * authority key identifier or by CMS certificate identifier. Issuer lookups and certification path
 * building rest on these lookups, and private keys can be read with a password. reset and
 * removeCertificateStores give a way back to an empty state.
 */
package pl.pelritec.procertum.certificatestoremanager;

import iaik.cms.CertificateIdentifier;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Magazyny certyfikatów zaufanych: wyszukiwanie certyfikatów i budowa ścieżek certyfikacji. Implementację tworzy {@link UniCertificateStoreManagerFactory}.
 */
public interface UniCertificateStoreManager {

	void addCertificateToCache(X509Certificate certificate) throws PKIException;

	void clearCertificateCache();

	void addCertificateStore(KeyStore keyStore, String alias) throws UniCertificateStoreManagerException;

	/**
	 * The qualified flag set here is the kind of distinction that the findCertificate overload
	 * with pOnlyQualified takes as an argument.
	 */
	void addCertificateStore(KeyStore keyStore, String alias, boolean qualified) throws UniCertificateStoreManagerException;

	KeyStore getCertificateStore(String alias);

	void removeCertificateStore(String alias);

	Collection<X509Certificate> getCertificates(String pAlias) throws PKIException;

	void removeCertificateStores();

	Collection<X509Certificate> getCertificates(Principal pSubject) throws PKIException;

	/**
	 * Most lookups come in pairs, one searching by the given key alone and one that also receives
	 * an explicit certificateCollection argument.
	 */
	Collection<X509Certificate> getCertificates(Collection<X509Certificate> certificateCollection, Principal pSubject) throws PKIException;

	X509Certificate getCertificate(Principal pIssuer, BigInteger pSerialNo) throws PKIException;

	X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, Principal pIssuer, BigInteger pSerialNo) throws PKIException;

	X509Certificate getCertificate(byte[] pDigest) throws PKIException;

	X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, byte[] pDigest) throws PKIException;

	X509Certificate getCertificate(AuthorityKeyIdentifier pAuthorityKeyIdentifier) throws PKIException;

	X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, AuthorityKeyIdentifier pAuthorityKeyIdentifier)
			throws UniCertificateStoreManagerException, PKIException;

	X509Certificate getCertificate(CertificateIdentifier pCertificateIdentifier) throws UniCertificateStoreManagerException, PKIException;

	X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, CertificateIdentifier pCertificateIdentifier)
			throws UniCertificateStoreManagerException, PKIException;

	X509Certificate getIssuerCertificate(X509Certificate pCert) throws UniCertificateStoreManagerException, PKIException;

	X509Certificate getIssuerCertificate(Collection<X509Certificate> certificateCollection, X509Certificate pCert)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * The password is a char array, so the caller can overwrite it once the key has been read.
	 */
	PrivateKey getPrivateKey(X509Certificate pCert, char password[]) throws PKIException;

	boolean findCertificate(X509Certificate pCertificate) throws PKIException;

	boolean findCertificate(X509Certificate soughtCertificate, boolean pOnlyQualified) throws PKIException;

	CertificationPath getCertificationPath(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException;

	CertificationPath getCertificationPath(Collection<X509Certificate> certificateCollection, X509Certificate cert)
			throws UniCertificateStoreManagerException, PKIException;

	CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection, X509Certificate cert)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * This form has no separate end-certificate argument, unlike the two-argument one above;
	 * everything it uses comes from the collection.
	 */
	CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection)
			throws UniCertificateStoreManagerException, PKIException;

	List<String> getCertificateStoreAliases();

	void reset() throws PKIException;
}
