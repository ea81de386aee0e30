/*
 * Declares certificate checks that take a single certificate or a prebuilt CertificationPath,
 * EnuRevReq revocation-check requirements, a validation Date and a caution Date. verifyCertificate
 * and verifyCertificateSignature concern one certificate, while the verifyCertificationPath
 * families take separate requirements for the end certificate and for the CA certificates.
 * Overloads with certVals, crlVals and ocspVals carry certificates, CRLs and OCSP responses as
 * byte arrays alongside the path, and the OnGivenData variants add one more Date. Every method
 * returns void, so failure is reported only by exception.
 */
package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;

/**
 * Weryfikacja certyfikatów X.509 i ich statusu (CRL, OCSP). Implementację tworzy {@link UniX509Factory}.
 */
public interface UniX509 {

	/**
	 * Two Date parameters sit side by side here and in every overload, so swapping date and
	 * cautionDate compiles without any warning.
	 */
	void verifyCertificate(X509Certificate cert,
			EnuRevReq endCertRevReq, Date date, Date cautionDate) throws InvalidKeyException,
			NoSuchProviderException, CertificateException, KeyStoreException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException,
			UniX509StatusException, UniX509Exception, UniOCSPException,
			UniCRLException, PKIException;

	/**
	 * Unlike the other methods it takes no revocation requirement and no caution date, only a
	 * certificate and a date.
	 */
	void verifyCertificateSignature(X509Certificate cert, Date date)
			throws InvalidKeyException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, IOException, UniX509StatusException,
			CertificateException, UniCertificateStoreManagerException, PKIException;

	/**
	 * The end-certificate requirement comes first and the CA requirement second; both are
	 * EnuRevReq, so swapping them also compiles.
	 */
	void verifyCertificationPath(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date cautionDate) throws InvalidKeyException, NoSuchProviderException,
			CertificateException, KeyStoreException, NoSuchAlgorithmException, SignatureException,
			UniCertificateStoreManagerException, IOException, PKIException;

	/**
	 * crlVals and ocspVals are lists of collections, so each list position holds a whole
	 * collection of CRLs or of encoded OCSP responses.
	 */
	void verifyCertificationPath(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date cautionDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws KeyStoreException, InvalidKeyException, CertificateException,
			SignatureException, UniX509Exception, NoSuchProviderException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException,
			IOException, UniCRLException, UniOCSPException, UniX509StatusException,
			PKIException;

	/**
	 * Same parameter types and order as the list overload of verifyCertificationPath above, so
	 * only the method name decides which behaviour a call gets.
	 */
	void verifyCertificationPathExt(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws KeyStoreException, InvalidKeyException, CertificateException,
			SignatureException, UniX509Exception, NoSuchProviderException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException,
			IOException, UniCRLException, UniOCSPException, UniX509StatusException,
			PKIException;

	/**
	 * Declares fewer checked exceptions than the X509Certificate variant, for example no
	 * KeyStoreException, SignatureException or UniX509Exception, so an implementation has to
	 * report such failures through the declared types such as PKIException.
	 */
	void verifyCertificationPathExt(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws InvalidKeyException, NoSuchProviderException, CertificateException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException,
			PKIException;

	void verifyCertificationPath(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate) throws InvalidKeyException, NoSuchProviderException,
			CertificateException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, PKIException;

	/**
	 * Takes crlVals and ocspVals but no certVals, unlike the CertificationPath overload at the
	 * end.
	 */
	void verifyCertificationPath(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws InvalidKeyException, NoSuchProviderException,
			CertificateException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, PKIException;

	/**
	 * valsVerDate sits between date and cautionDate, three Date parameters in a row whose order
	 * only the names reveal.
	 */
	void verifyCertificationPathOnGivenData(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date valsVerDate, Date cautionDate, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws KeyStoreException, InvalidKeyException,
			CertificateException, SignatureException, UniX509Exception,
			NoSuchProviderException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, UniCRLException,
			UniOCSPException, UniX509StatusException, PKIException;

	void verifyCertificationPathOnGivenData(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date valsVerDate, Date cautionDate, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws MalformedURLException, CertificateException,
			NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
			SignatureException, KeyStoreException, PKIException;

	/**
	 * Passing literal null for all three value arguments is ambiguous against the List variant
	 * above and does not compile, since neither signature is more specific; a cast such as
	 * (Collection<X509CRL>) null for crlVals selects this overload.
	 */
	void verifyCertificationPathOnGivenData(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date revValsVerDate, Date cautionDate,
			Collection<X509Certificate> certVals, Collection<X509CRL> crlVals,
			Collection<byte[]> ocspVals) throws KeyStoreException,
			InvalidKeyException, CertificateException, SignatureException,
			UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, UniCRLException,
			UniOCSPException, UniX509StatusException, PKIException;

	/**
	 * Same List/Collection overload choice as for the X509Certificate variants, here for a
	 * CertificationPath.
	 */
	void verifyCertificationPathOnGivenData(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date revValsVerDate, Date cautionDate,
			Collection<X509Certificate> certVals, Collection<X509CRL> crlVals,
			Collection<byte[]> ocspVals) throws MalformedURLException,
			CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, KeyStoreException, PKIException;

	void verifyCertificationPath(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date cautionDate,
			List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
			List<Collection<byte[]>> ocspVals) throws InvalidKeyException,
			NoSuchProviderException, CertificateException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException,
			IOException, PKIException;
}
