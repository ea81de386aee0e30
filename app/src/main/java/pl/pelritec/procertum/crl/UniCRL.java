/*
 * Declares certificate status checks against CRLs, returning a CertStatus. The CRLs either come
 * from URLs registered with addURL and loaded or refreshed later, or are passed directly as
 * collections. The extended forms also take separate revocation requirements for the end
 * certificate and for CA certificates, plus lists of certificates, CRL collections and OCSP
 * responses.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Sprawdzanie statusu certyfikatu na podstawie list CRL. Implementację tworzy {@link UniCRLFactory}.
 */
public interface UniCRL {

	void addURL(String url) throws MalformedURLException, UniCRLException;

	void refreshCRLs() throws UniCRLException;

	CertStatus verifyCertificate(X509Certificate cert, Date cautionDate)
			throws CertificateException, UniCRLException;

	CertStatus verifyCertificate(X509Certificate cert, String url,
			Date cautionDate) throws UniCRLException, CertificateException,
			MalformedURLException, CRLException;

	/**
	 * Parameters spell out java.security.cert.X509CRL because the simple name X509CRL is imported
	 * from the IAIK library.
	 */
	CertStatus verifyCertificate(X509Certificate cert,
			Date cautionDate, Collection<java.security.cert.X509CRL> crls)
			throws UniCRLException, CertificateException, MalformedURLException;

	CertStatus verifyCertificate(X509Certificate cert,
			Date verificationDate, Date cautionDate, Collection<java.security.cert.X509CRL> crls)
			throws CertificateException, UniCRLException;

	CertStatus verifyCertificateOnGivenCRLs(X509Certificate cert, Collection<java.security.cert.X509CRL> crlsToUse,
			Date date, Date cautionDate) throws UniCRLException, CRLException, CertificateException;

	void loadCRL(String url) throws UniCRLException,
			MalformedURLException, IOException, CRLException;

	void resetCRLs() throws MalformedURLException, UniCRLException;

	/**
	 * certVals, crlVals and ocspVals are lists of collections; OCSP responses arrive as raw byte
	 * arrays rather than parsed objects. An undetermined status is reported through its own
	 * exception type.
	 */
	CertStatus verifyCertificateOnGivenData(X509Certificate cert,
			Date verificationDate, Date valsVerDate, Date cautionDate,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<java.security.cert.X509CRL>> crlVals,
			List<Collection<byte[]>> ocspVals) throws CertificateException , UniCRLStatusUNDETERMINEDException;

	/**
	 * Takes one EnuRevReq for the end certificate and another for CA certificates, as in
	 * verifyCertificateOnGivenData.
	 */
	CertStatus verifyCertificateExt(X509Certificate cert,
			Date verificationDate, Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> caCerts,
			List<Collection<java.security.cert.X509CRL>> crls, List<Collection<byte[]>> ocsps)
			throws UniCRLException, CertificateException;
}
