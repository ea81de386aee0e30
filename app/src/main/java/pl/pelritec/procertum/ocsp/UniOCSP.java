/*
 * Contract for asking an OCSP service about a certificate's status. The overloads take the
 * certificate as an X509Certificate or as encoded bytes, plus an optional responder URL, dates and
 * an optional stream. Two variants also take lists of certificate, CRL and OCSP values with
 * revocation requirements for the end certificate and the CA certificates.
 */
package pl.pelritec.procertum.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Sprawdzanie statusu certyfikatu w usłudze OCSP. Implementację tworzy {@link UniOCSPFactory}.
 */
public interface UniOCSP {

	/**
	 * Status certyfikatu podany w odpowiedzi OCSP.
	 */
	enum CertStatus {
		/**
		 * Callers get one of three values; UNKNOWN is an outcome of its own, neither GOOD nor
		 * REVOKED.
		 */
		GOOD,
		REVOKED,
		UNKNOWN
	}

	CertStatus getOCSPStatus(X509Certificate cert, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException,
			PKIException;

	CertStatus getOCSPStatus(byte[] certBytes, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException,
			UniOCSPException, PKIException;

	CertStatus getOCSPStatus(X509Certificate cert, String url, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException,
			UniOCSPException, PKIException;

	CertStatus getOCSPStatus(byte[] certBytes, String url, Date cautionDate)
			throws CertificateException, UnknownHostException, IOException,
			UniOCSPException, PKIException;

	CertStatus getOCSPStatus(X509Certificate cert, Date cautionDate,
			OutputStream ocspRespStream) throws CertificateException,
			UnknownHostException, IOException, UniOCSPException, PKIException;

	CertStatus getOCSPStatus(X509Certificate cert, Date date, Date cautionDate,
			OutputStream ocspRespStream) throws CertificateException,
			UnknownHostException, IOException, UniOCSPException, PKIException;

	/**
	 * Declares no IOException or UnknownHostException, unlike the other overloads. It takes the
	 * revocation data as ready-made lists of certificates, CRL collections and encoded OCSP
	 * responses.
	 */
	CertStatus getOCSPStatusOnGivenData(X509Certificate cert, Date date,
			Date valsVerDate, Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws CertificateException, NoSuchAlgorithmException, PKIException;

	/**
	 * Takes the same lists as getOCSPStatusOnGivenData but no valsVerDate, and also declares the
	 * network exceptions.
	 */
	CertStatus getOCSPStatusExt(X509Certificate cert, Date date,
			Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException,
			NoSuchAlgorithmException, PKIException, UnknownHostException,
			IOException;
}
