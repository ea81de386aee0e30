package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.crl.UniCRL;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.crl.UniCRLFactory;
import pl.pelritec.procertum.crl.UniCRLStatusUNDETERMINEDException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSP;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.ocsp.UniOCSPFactory;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.ocsp.OCSPInfoUtil;

/**
 * Every public method returns void, so returning normally means all requested checks passed, and
 * any failure is reported by an exception. The only fields are the store manager and the two
 * lazily created revocation clients.
 */
class UniX509Impl implements UniX509 {

	private static final Logger log = LoggerFactory.getLogger(UniX509Impl.class);
	/**
	 * Obtained once for each instance from the factory. Every issuer lookup, store-based path
	 * lookup and collection-based path build in this class goes through it.
	 */
	private final UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
	/**
	 * Shared by all instances and assigned only in initCrlIfNeeded while the class lock is held.
	 * Because it is volatile, a client created on one thread is visible to CRL helpers running on
	 * other threads.
	 */
	private static volatile UniCRL uniCrl = null;
	/**
	 * OCSP client for this instance, created on first use by initOcspIfNeeded. Every OCSP helper
	 * calls that method before it dereferences this field.
	 */
	private UniOCSP uniOcsp = null;
	
	
	/**
	 * Checks one certificate without building a path: critical extensions, dates and the issuer's
	 * signature first, then revocation. The single-certificate checkStatus receives endCertRevReq
	 * even when cert is a CA certificate, because it takes the requirement exactly as given.
	 */
	@Override
	public void verifyCertificate(X509Certificate cert,
			EnuRevReq endCertRevReq, Date date, Date cautionDate) throws InvalidKeyException,
			NoSuchProviderException, CertificateException, KeyStoreException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException,
			UniX509StatusException, UniX509Exception, UniOCSPException, 
			UniCRLException, PKIException
	{
		// Only cert and endCertRevReq are required. A null date or cautionDate is accepted and
		// passed on.
		if ( (null == cert)
			 || (null == endCertRevReq) )
		{
			throw new IllegalArgumentException("cert or endCertRevReq is null");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; endCertRevReq: " + endCertRevReq + "; date: " + date + ")");
		}
		
		// Runs before the revocation step, so an expired or wrongly signed certificate fails
		// without any OCSP or CRL lookup.
		verifyCertificateSignature(cert, date);
		// No collections are passed, so nothing gathered by the OCSP or CRL helpers is returned to
		// the caller.
		checkStatus(cert, date, cautionDate, endCertRevReq, null, null);
	}

	/* (non-Javadoc)
	 * @see pl.pelritec.procertum.x509.UniX509#verifyCertificateSignature(java.security.cert.X509Certificate, java.util.Date)
	 */
	@Override
	public void verifyCertificateSignature(X509Certificate cert, Date date)
			throws InvalidKeyException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, IOException, UniX509StatusException,
			CertificateException, UniCertificateStoreManagerException, PKIException
	{
		// Checks this certificate only against its direct issuer from the store. The issuer's own
		// validity, signature and revocation status are not examined here.
		if (null == cert)
		{
			throw new IllegalArgumentException("cert is null");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja podpisu certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + date + ")");
		}

		// Critical-extension screening comes before the date and signature checks, so such a
		// certificate is refused even if it is otherwise valid.
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);
		
		// A null date means the current time. The replacement value is local to this call and is
		// not seen by the caller.
		if (null == date)
		{
			date = new Date();
		}

		//
		// sprawdzanie czy data jest wewnatrz przedzialu zaznacznego w certyfikacie
		//
		try
		{
			// checkValidity throws CertificateExpiredException when date is after notAfter and
			// CertificateNotYetValidException when it is before notBefore. Both are rewrapped with
			// the subject and serial number, so callers can branch on PKIErrorCode instead of on
			// JDK types.
			cert.checkValidity(date);
		}
		catch (CertificateExpiredException e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Przeterminowany certyfikat ", e);
			}
			
			throw new UniX509StatusException(e, PKIErrorCode.CERTIFICATE_EXPIRED, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		catch (CertificateNotYetValidException e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Certyfikat jeszcze nieważny", e);
			}
			
			throw new UniX509StatusException(e, PKIErrorCode.CERTIFICATE_NOT_YET_VALID, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
		//
		// szukanie issuera w baze
		//
		X509Certificate issuerCert = certStoreManager.getIssuerCertificate(cert);

		//
		// jezeli nie znaleziono wystawcy, to rzcuamy wyjatkiem
		//
		if (null == issuerCert)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Nie znaleziono certyfikatu wystawcy (cert:" + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			
			throw new UniX509Exception(PKIErrorCode.UNI_X509_ISSUER_NOT_FOUND, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		//
		// weryfikacja podpisu certyfikatu kluczem publicznym wystawcy
		//
		try
		{
			// Only SignatureException is translated below. InvalidKeyException,
			// NoSuchAlgorithmException, NoSuchProviderException and CertificateException thrown by
			// verify reach the caller unchanged.
			cert.verify(issuerCert.getPublicKey());
		}
		catch (SignatureException e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Niepoprawny podpis certyfikatu (cert:" + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
			}
			
			// A bad signature is reported as a plain CertificateException that keeps the original
			// cause, not as a UniX509StatusException with an error code.
			throw new CertificateException("Niepoprawny podpis certyfikatu: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
		}

	}
	
	/**
	 * Gets the path for cert from the certificate store and delegates to the path overload with no
	 * collections, so nothing is recorded. An incomplete path is reported by that delegate, not
	 * here.
	 */
	@Override
	public void verifyCertificationPath(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date cautionDate) throws InvalidKeyException, NoSuchProviderException,
			CertificateException, KeyStoreException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, PKIException
	{
		if ( (null == cert)
			 || (null == endCertRevReq)
			 || (null == caCertsRevReq) )
		{
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + ")");
		}
		

		// The store chooses the chain, and it may be incomplete. The delegate turns an incomplete
		// chain into UNI_X509_INCOMPLETE_CERT_PATH.
		CertificationPath certPath = certStoreManager.getCertificationPath(cert);
		
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, cautionDate);

		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie" +
					"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + ")");
		}
		
	}

	/**
	 * Same as the plain overload, but it also returns the evidence. certVals receives the whole
	 * path in path order, while crlVals and ocspVals receive one collection for each certificate
	 * whose status was actually checked; the trusted root is skipped. Any of the three lists may
	 * be null to skip that output.
	 */
	@Override
	public void verifyCertificationPath(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date cautionDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws KeyStoreException, InvalidKeyException, CertificateException,
			SignatureException, UniX509Exception, NoSuchProviderException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException,
			IOException, UniCRLException, UniOCSPException, UniX509StatusException, 
			PKIException
	{
		if ( (null == cert)
			 || (null == endCertRevReq)
			 || (null == caCertsRevReq) )
		{
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + 
					"; issuers: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
		
		// The lists are cleared first, so earlier content never mixes with this call's results. If
		// verification fails, certVals stays empty and crlVals and ocspVals keep only the entries
		// for certificates that passed before the failure.
		if (null != certVals)
		{
			certVals.clear();
		}
		if (null != crlVals)
		{
			crlVals.clear();
		}
		if (null != ocspVals)
		{
			ocspVals.clear();
		}
		
		CertificationPath certPath = certStoreManager.getCertificationPath(cert);
		// certVals is not passed down. crlVals and ocspVals are filled one entry at a time inside
		// checkStatus. Example: for path [end, sub-CA, root], crlVals ends with two collections
		// (end, sub-CA) and certVals with three certificates.
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, cautionDate, crlVals, ocspVals);
		
		// Reached only when the whole verification succeeded, so certVals is filled only after
		// success.
		List<X509Certificate> certs = certPath.getPath();
		
		if (null != certVals)
		{
			certVals.addAll(certs);
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie" +
					"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; endCertRevReq: " + endCertRevReq + 
					"; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + 
					"; issuers: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
	}
	
	/**
	 * Ext variant: certVals, crlVals and ocspVals are parallel lists in which index i holds a
	 * certificate and the CRLs and OCSP responses already known for it. They are not cleared, and
	 * data supplied for a certificate makes the matching source check for that certificate be
	 * skipped. The path still comes from the certificate store, not from certVals.
	 */
	@Override
	public void verifyCertificationPathExt(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws KeyStoreException, InvalidKeyException, CertificateException,
			SignatureException, UniX509Exception, NoSuchProviderException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException,
			IOException, UniCRLException, UniOCSPException, UniX509StatusException,
			PKIException
	{
		if ( (null == cert)
				 || (null == endCertRevReq)
				 || (null == caCertsRevReq) )
			{
				throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
			}
			
			if (log.isDebugEnabled())
			{
				log.debug("Weryfikacja ścieżki certyfikacji (cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
						"; date: " + date + 
						"; issuers: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
						"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
						"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
			}

			// Equal sizes keep the index alignment that the Ext helpers depend on. Example: sizes
			// 2, 2 and 1 are rejected before any store lookup.
			if ( (certVals.size() != crlVals.size()) || (certVals.size() != ocspVals.size()) )
			{
				throw new IllegalArgumentException("certVals, crlVals and ocspVals are not the same size");
			}
			
			CertificationPath certPath = certStoreManager.getCertificationPath(cert);
			// The delegate extends the lists with the path certificates that are new to them and
			// then checks status.
			verifyCertificationPathExt(certPath, endCertRevReq, caCertsRevReq, date, cautionDate, certVals, crlVals, ocspVals);

			if (log.isDebugEnabled())
			{
				log.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie" +
						"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; endCertRevReq: " + endCertRevReq + 
						"; caCertsRevReq: " + caCertsRevReq + 
						"; date: " + date + 
						"; issuers: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
						"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
						"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
			}
			
	}
	
	/**
	 * Ext check on a given path. Unlike the plain path methods, every certificate is
	 * status-checked, including the root, with the requirement chosen per certificate by whether
	 * it is a CA certificate. The three lists are changed in place and must be non-null.
	 */
	@Override
	public void verifyCertificationPathExt(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws InvalidKeyException, NoSuchProviderException, CertificateException,
			NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException,
			PKIException
	{
		if ( (null == certPath)
			 || (null == endCertRevReq)
			 || (null == caCertsRevReq) )
		{
			throw new IllegalArgumentException("certPath, endCertRevReq or caCertsRevReq is null");
		}		
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji (certPath: " + certPath + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
		
		// An incomplete path is refused before any extension, date or status work and is
		// identified by its target certificate.
		if (!certPath.isComplete())
		{
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}
		
		List<X509Certificate> certs = certPath.getPath();

		// Critical extensions are checked on every certificate in the path, not only on the
		// target.
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certs);
		
		// Appends each path certificate that is not yet in certVals, together with an empty CRL
		// collection and an empty OCSP collection, so the three lists stay the same length.
		// Certificates already present keep their supplied data. Example: certVals [A], crlVals
		// [[crl]], ocspVals [[]] and path [A, B, R] give certVals [A, B, R], crlVals [[crl], [],
		// []] and ocspVals [[], [], []].
		for (X509Certificate certFromPath : certs)
		{
			if (!certVals.contains(certFromPath))
			{
				certVals.add(certFromPath);
				crlVals.add(new ArrayList<X509CRL>());
				ocspVals.add(new ArrayList<byte[]>());
			}
		}

		// All dates along the path are checked before any revocation lookup, so an expired CA
		// fails before OCSP or CRL is consulted.
		checkDateInPath(certPath, date);
		checkStatusExt(certPath, date, cautionDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie(certPath: " + 
					certPath + "; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + "; certVals: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
	}

	/**
	 * Walks the path in its own order and stops at the first certificate whose status check
	 * throws.
	 */
	private void checkStatusExt(CertificationPath certPath, Date date,
			Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws CertificateException, UnknownHostException, IOException,
			UniX509Exception, PKIException, NoSuchAlgorithmException
	{
		for (X509Certificate cert : certPath.getPath())
		{ 
			checkStatusExt(cert, date, cautionDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
		}
	}

	/**
	 * Per-certificate Ext dispatch: the requirement is caCertsRevReq for CA certificates and
	 * endCertRevReq otherwise. Both original requirements and all three lists are still handed on
	 * to the helpers.
	 */
	private void checkStatusExt(X509Certificate cert, Date date,
			Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, 
			List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws CertificateException, UnknownHostException,
			IOException, UniX509StatusException, UniCRLException, UniOCSPException, 
			PKIException, NoSuchAlgorithmException
	{
	
		EnuRevReq revReq = caCertsRevReq;
		if (!CertificateUsage.isCaCert(cert))
		{
			revReq = endCertRevReq;
		}

		if (log.isDebugEnabled())
		{
			log.debug("Sprawdzanie statusu certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + ( (null == date) ? "<null>" : date) + 
					"; revReq: " + revReq.toString() + ")");
		}
		
		// Each case ends by returning or throwing, and none falls through to the next. A value
		// with no case here ends in UnsupportedOperationException.
		switch (revReq)
		{
			case noCheck:
				return;
			case ocspCheck:
				verifyOnOcspExt(cert, date, cautionDate, endCertRevReq, caCertsRevReq,
						certVals, crlVals, ocspVals);
				return;
			// OCSP is tried first, and CRL is tried only when OCSP gives no usable answer. A
			// definite OCSP verdict such as revoked is final. A missing or unknown OCSP status, or
			// any other exception, moves on to the CRL check, and the register collects the
			// reasons so the final error can name both failures.
			case eitherCheck:
				ExceptionRegister<Exception> statusUndeterminedExceptionRegister = new CumulativeExceptionRegister<Exception>();
				try
				{
					verifyOnOcspExt(cert, date, cautionDate, endCertRevReq, caCertsRevReq,
							certVals, crlVals, ocspVals);
					return;
				}
				catch (UniX509StatusException e)
				{	
					if (PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) ||
							PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()))
					{
						statusUndeterminedExceptionRegister.register(e);
						log.warn("Nie można zweryfikować certyfikatu na OCSP", e);
					}
					else
					{
						// Revoked and other definite OCSP results are rethrown at once, without
						// trying CRL.
						throw e;
					}
				}	
				catch(Exception e)
				{	
					// Any other exception from the OCSP attempt, including the RuntimeException
					// for a certificate missing from certVals, is recorded and the CRL check still
					// runs.
					statusUndeterminedExceptionRegister.register(e);
					log.warn("Nie można zweryfikować certyfikatu na OCSP", e);
				}
				try
				{
					verifyOnCrlExt(cert, date, cautionDate, endCertRevReq,
							caCertsRevReq, certVals, crlVals, ocspVals);
					return;
				}
				catch (UniX509StatusException e)
				{
					// Only an undetermined CRL result is merged with the OCSP reasons into
					// UNI_X509_STATUS_UNDETERMINED. Revoked or on-hold CRL results are rethrown
					// unchanged.
					if (PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()))
					{
						statusUndeterminedExceptionRegister.register(e);
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
								statusUndeterminedExceptionRegister.getMessage());
					}
					throw e;
				}
				catch(Exception e)
				{	
					// Any other CRL failure also ends as UNI_X509_STATUS_UNDETERMINED, with a
					// message built from every registered exception.
					statusUndeterminedExceptionRegister.register(e);
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
							statusUndeterminedExceptionRegister.getMessage());
				}
			// CRL is consulted before OCSP, and the first failing source stops the check. A
			// revoked CRL entry is therefore reported without asking OCSP.
			case bothCheck:
				verifyOnCrlExt(cert, date, cautionDate, endCertRevReq,
						caCertsRevReq, certVals, crlVals, ocspVals);
				verifyOnOcspExt(cert, date, cautionDate, endCertRevReq,
						caCertsRevReq, certVals, crlVals, ocspVals);
				return;
			case clrCheck:
				verifyOnCrlExt(cert, date, cautionDate, endCertRevReq,
						caCertsRevReq, certVals, crlVals, ocspVals);
				return;
		}
		
		// Reached only for an EnuRevReq value that has no case above.
		throw new UnsupportedOperationException(revReq.toString());
	}

	/**
	 * Ext OCSP check for one certificate. It validates its arguments, then asks the OCSP client
	 * only when no response is yet stored at this certificate's index. GOOD returns normally.
	 * UNKNOWN and a null status become two distinct codes that eitherCheck treats as undetermined.
	 * Any other status counts as revoked.
	 */
	private void verifyOnOcspExt(X509Certificate cert, Date date,
			Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, 
			List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, 
			List<Collection<byte[]>> ocspVals)
			throws CertificateException, NoSuchAlgorithmException, UnknownHostException,
			PKIException, IOException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu na OCSP ze zwracaniem danych (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + ( (null == date) ? "<null>" : date) + ")");
		}
		
		if (null == cert)
		{
			throw new IllegalArgumentException("cert is null");
		}
		if (null == endCertRevReq)
		{
			throw new IllegalArgumentException("endCertRevReq is null");
		}
		if (null == caCertsRevReq)
		{
			throw new IllegalArgumentException("caCertsRevReq is null");
		}
		// The lists must be non-empty and contain no nulls, because this certificate's index is
		// used to read ocspVals directly.
		if (null == certVals || certVals.isEmpty() || certVals.contains(null))
		{
			throw new IllegalArgumentException("certVals is null, empty or contains null");
		}
		if (null == crlVals || crlVals.isEmpty() || crlVals.contains(null))
		{
			throw new IllegalArgumentException("crlVals is null, empty or contains null");
		}
		if (null == ocspVals || ocspVals.isEmpty() || ocspVals.contains(null))
		{
			throw new IllegalArgumentException("ocspVals is null, empty or contains null");
		}
		
		// Must run before uniOcsp is read below, because the client is created lazily.
		initOcspIfNeeded();

		// indexOf uses equals, so it finds the entry added by verifyCertificationPathExt. A
		// certificate missing from certVals raises RuntimeException. Under eitherCheck the
		// catch-all records it, the CRL helper then fails the same way, and the result is
		// UNI_X509_STATUS_UNDETERMINED.
		int ind = certVals.indexOf(cert);
		if (-1 == ind)
		{
			String msg = "Nie dodano wczesniej certyfikatu do certVals (cert: " + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")";
			if (log.isDebugEnabled())
			{
				log.debug(msg);
			}
			throw new RuntimeException(msg);
		}
		// A non-empty OCSP collection at this index counts as a response already available, so the
		// method returns without contacting the OCSP client.
		if (false == ocspVals.get(ind).isEmpty())
		{
			if (log.isDebugEnabled())
			{
				log.debug("Dla podanego certyfikatu jest w ocspVals odp. OCSP więc nie sprawdzamy statusu na OCSP (cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			return;
		}
		
		UniOCSP.CertStatus status = null;
		// The OCSP client receives both requirements, both dates and all three lists.
		status = uniOcsp.getOCSPStatusExt(cert, date, cautionDate, endCertRevReq, caCertsRevReq, 
				certVals, crlVals, ocspVals);
		
		// A null status becomes UNI_X509_OCSP_NO_STATUS_FOR_CERT, one of the two codes that
		// eitherCheck treats as undetermined.
		if (null == status)
		{
			log.warn("Brak statusu OCSP dla certyfikatu (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
		switch (status)
		{
		case GOOD:
			if (log.isDebugEnabled())
			{
				log.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; date: " + ( (null == date) ? "<null>" : date) + ")");
			}
			return;
		case UNKNOWN:
			if (log.isDebugEnabled())
			{
				log.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; date: " + ( (null == date) ? "<null>" : date) + ")");
			}
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		// Every status other than GOOD and UNKNOWN is reported as revoked.
		default:
			if (log.isDebugEnabled())
			{
				log.debug("Certyfikat unieważniony na OCSP (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
					"; date: " + ( (null == date) ? "<null>" : date) + ")");
			}
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
	}

	/**
	 * Ext CRL check, parallel to verifyOnOcspExt. It looks the certificate up in certVals, skips
	 * the check when CRLs are already present at that index, and otherwise asks the shared CRL
	 * client. UNREVOKED passes, UNDETERMINED becomes UNI_X509_CRL_STATUS_UNDETERMINED,
	 * certificateHold becomes ON_HOLD, and anything else becomes REVOKED. Unlike the OCSP side, it
	 * does not validate its arguments first.
	 */
	private void verifyOnCrlExt(X509Certificate cert, Date date,
			Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws UniCRLException, MalformedURLException, UniX509StatusException,
			CertificateException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu na CRL ze zwracaniem danych(cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
					"; date: " + date + "; endCertRevReq: " + endCertRevReq + 
					"; caCertsRevReq: " + caCertsRevReq + 
					"; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
		
			// Creates the shared CRL client if no instance has done so yet. This must run before
			// uniCrl is read.
			initCrlIfNeeded();

			int ind = certVals.indexOf(cert);
			if (-1 == ind)
			{
				String msg = "Nie dodano wczesniej certyfikatu do certVals (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")";
				if (log.isDebugEnabled())
				{
					log.debug(msg);
				}
				throw new RuntimeException(msg);
			}
			// Example: with crlVals [[crl], [], []], the certificate at index 0 returns here,
			// while those at indices 1 and 2 go to the CRL client.
			if (false == crlVals.get(ind).isEmpty())
			{
				if (log.isDebugEnabled())
				{
					log.debug("Dla podanego certyfikatu jest w crlVals CRL więc nie sprawdzamy statusu na CRL (cert: " + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				}
				return;
			}
		
			try
			{
				CertStatus status = uniCrl.verifyCertificateExt(cert, date, cautionDate, 
						endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

				switch (status)
				{
					case UNREVOKED:
						if (log.isDebugEnabled())
						{
							log.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
								"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						break;
					case UNDETERMINED:
						if (log.isDebugEnabled())
						{
							log.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
								"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					case certificateHold:
						if (log.isDebugEnabled())
						{
							log.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
								"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					default:
						if (log.isDebugEnabled())
						{
							log.debug("Certyfikat unieważniony na listach CRL (cert: " + 
									CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
									"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED,
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
			catch(UniCRLStatusUNDETERMINEDException e)
			{
				// The CRL client can signal an undetermined result by exception as well as by
				// status value. Both become UNI_X509_CRL_STATUS_UNDETERMINED, the code that
				// eitherCheck recognises.
				throw new UniX509StatusException(e, PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
	}

	/* (non-Javadoc)
	 * @see pl.pelritec.procertum.x509.UniX509#verifyCertificationPath(pl.pelritec.procertum.certificatestoremanager.CertificationPath, pl.pelritec.procertum.x509.EnuRevReq, pl.pelritec.procertum.x509.EnuRevReq, java.util.Date, java.util.Date)
	 */
	@Override
	public void verifyCertificationPath(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate) throws InvalidKeyException, NoSuchProviderException,
			CertificateException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, PKIException
	{
		// Convenience overload that collects no CRL or OCSP data.
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq,
				date, cautionDate, null, null);
	}

	/**
	 * Plain check on a given path: refuses an incomplete path, screens critical extensions, checks
	 * every certificate's dates, then checks status for each certificate while skipping the
	 * trusted root. crlVals and ocspVals may be null. When present, they are appended to rather
	 * than cleared, one collection for each checked certificate.
	 */
	@Override
	public void verifyCertificationPath(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date cautionDate, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws InvalidKeyException, NoSuchProviderException,
			CertificateException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, PKIException
	{
		if ( (null == certPath)
			 || (null == endCertRevReq)
			 || (null == caCertsRevReq) )
		{
			throw new IllegalArgumentException("certPath, endCertRevReq or caCertsRevReq is null");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji (certPath: " + certPath + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
		
		if (!certPath.isComplete())
		{
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}

		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());
		
		checkDateInPath(certPath, date);
		
		checkStatus(certPath, date, cautionDate, endCertRevReq, caCertsRevReq, crlVals, ocspVals);

		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie" +
					"(certPath: " + certPath + "; endCertRevReq: " + 
					endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + ")");
		}
		
	}

	/**
	 * Visits the path in order and skips a certificate equal to the root of a complete path. For
	 * each other certificate, a fresh collection is created for each list the caller wants, filled
	 * during the status check, and appended only after that check succeeds. The i-th appended
	 * entry therefore belongs to the i-th non-root certificate.
	 */
	private void checkStatus(CertificationPath certPath, Date date,
			Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) 
		throws CertificateException, UnknownHostException, IOException, 
			UniX509Exception, PKIException
	{
		for (X509Certificate cert : certPath.getPath())
		{ 
			// isComplete is tested first, so getRootCertificate is consulted only on a complete
			// path.
			if (certPath.isComplete() && certPath.getRootCertificate().equals(cert))
			{
				log.info("Weryfikacja statusu certyfikatu: {} pominięta. Certyfikat jest zaufanym certyfikatem ROOT", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				continue;
			}
			
			Collection<X509CRL> currCrlVals = null;
			if (crlVals != null)
			{
				currCrlVals = new ArrayList<X509CRL>();
			}
			Collection<byte[]> currOcspVals = null;
			if (ocspVals != null)
			{
				currOcspVals = new ArrayList<byte[]>();
			}
			
			// CA certificates use caCertsRevReq and all others use endCertRevReq. The
			// single-certificate overload receives only the chosen one.
			if (!CertificateUsage.isCaCert(cert))
			{
				checkStatus(cert, date, cautionDate, endCertRevReq, currCrlVals, currOcspVals);
			}
			else
			{
				checkStatus(cert, date, cautionDate, caCertsRevReq, currCrlVals, currOcspVals);
			}
			
			// Reached only when checkStatus returned normally, so a failing certificate leaves no
			// entry while earlier entries remain.
			if (null != crlVals)
			{
				crlVals.add(currCrlVals);
			}
			
			if (null != ocspVals)
			{
				ocspVals.add(currOcspVals);
			}
		}
		
	}

	/**
	 * Single-certificate dispatch used by the plain methods. When the collections are non-null,
	 * they receive whatever the OCSP and CRL helpers gather for this certificate.
	 */
	private void checkStatus(X509Certificate cert, Date date, Date cautionDate,
			EnuRevReq revReq, Collection<X509CRL> crlVals, Collection<byte[]> ocspVals)
		throws CertificateException, UnknownHostException, IOException,
			UniX509StatusException, UniCRLException, UniOCSPException, PKIException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sprawdzanie statusu certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + ( (null == date) ? "<null>" : date) + 
					"; revReq: " + revReq.toString() + ")");
		}
		
		// Every case returns or throws, so eitherCheck never falls into bothCheck.
		switch (revReq)
		{
			case noCheck:
				return;
			case ocspCheck:
				verifyOnOcsp(cert, date, cautionDate, ocspVals);
				return;
			// Same fallback as the Ext dispatch, with one extra branch: UniOCSPException is always
			// recorded as undetermined and CRL is then tried. The warning is not logged when its
			// code is UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND.
			case eitherCheck:
				ExceptionRegister<Exception> statusUndeterminedExceptionRegister = new CumulativeExceptionRegister<Exception>();
				try
				{
					verifyOnOcsp(cert, date, cautionDate, ocspVals);
					return;
				}
				catch (UniX509StatusException e)
				{	
					if (PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) ||
							PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()))
					{
						statusUndeterminedExceptionRegister.register(e);
						log.warn("Nie można zweryfikować certyfikatu na OCSP", e);
					}
					else
					{
						throw e;
					}
				}
				catch (UniOCSPException e)
				{	
					statusUndeterminedExceptionRegister.register(e);
					if(!PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND.equals(e.getErrorCode())){
						log.warn("Nie można zweryfikować certyfikatu na OCSP", e);
					}				
				}
				catch(Exception e)
				{	
					statusUndeterminedExceptionRegister.register(e);
					log.warn("Nie można zweryfikować certyfikatu na OCSP", e);
				}
				try
				{
					// When OCSP gave an unusable answer, ocspVals may already hold its bytes,
					// because verifyOnOcsp stores them before judging the status.
					verifyOnCrl(cert, date, cautionDate, crlVals);
					return;
				}
				catch (UniX509StatusException e)
				{
					// An undetermined CRL result is logged at error level and combined with the
					// OCSP reasons into UNI_X509_STATUS_UNDETERMINED. Definite CRL results are
					// rethrown.
					if (PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()))
					{
						statusUndeterminedExceptionRegister.register(e);
						log.error("Nie udało się zweryfikować certyfikatu na CRL", e);
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
								statusUndeterminedExceptionRegister.getMessage());
					}
					throw e;
				}
				catch(Exception e)
				{	
					statusUndeterminedExceptionRegister.register(e);
					log.error("Nie udało się zweryfikować certyfikatu na CRL", e);
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
							statusUndeterminedExceptionRegister.getMessage());
				}
			// CRL runs first, then OCSP. Both must pass, and the first failure ends the check.
			case bothCheck:
				verifyOnCrl(cert, date, cautionDate, crlVals);
				verifyOnOcsp(cert, date, cautionDate, ocspVals);
				return;
			case clrCheck:
				verifyOnCrl(cert, date, cautionDate, crlVals);
				return;
		}

		throw new UnsupportedOperationException(revReq.toString());
	}

	/**
	 * Asks the OCSP client for this certificate's status at date. When ocspVals is wanted, a byte
	 * stream is passed for the client to write into. Its bytes are appended right after the call
	 * and before the status is judged, so an UNKNOWN or revoked answer is kept too. If the call
	 * throws, nothing is appended.
	 */
	private void verifyOnOcsp(X509Certificate cert, Date date, Date cautionDate, Collection<byte[]> ocspVals) 
		throws CertificateException, UnknownHostException, UniOCSPException, IOException, UniX509StatusException, UniX509Exception, UniOCSPException, PKIException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + ( (null == date) ? "<null>" : date) + ")");
		}

			initOcspIfNeeded();

			UniOCSP.CertStatus status = null;
			if (ocspVals != null)
			{
				ByteArrayOutputStream ocspStream = new ByteArrayOutputStream();
				status = uniOcsp.getOCSPStatus(cert, date, cautionDate, ocspStream);
				// The commons-io stream returns an empty array when nothing was written, so an
				// empty entry is still appended.
				ocspVals.add(ocspStream.toByteArray());
			}
			else
			{
				status = uniOcsp.getOCSPStatus(cert, date, cautionDate, null);
			}
			
			// A null status maps to UNI_X509_OCSP_NO_STATUS_FOR_CERT. eitherCheck treats that code
			// as undetermined and responds by trying CRL.
			if (null == status)
			{
				log.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
				throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

			}
			
			// GOOD returns normally, UNKNOWN gets its own code, and every other status counts as
			// revoked.
			switch (status)
			{
			case GOOD:
				if (log.isDebugEnabled())
				{
					log.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ( (null == date) ? "<null>" : date) + ")");
				}
				return;
			case UNKNOWN:
				if (log.isDebugEnabled())
				{
					log.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + ( (null == date) ? "<null>" : date) + ")");
				}
				throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			default:
				if (log.isDebugEnabled())
				{
					log.debug("Certyfikat unieważniony na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
							"; date: " + ( (null == date) ? "<null>" : date) + ")");
				}
				throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
	}
	
	/**
	 * Synchronized on the instance, so concurrent first calls on one object create a single OCSP
	 * client.
	 */
	private synchronized void initOcspIfNeeded() 
	{
		if (null == uniOcsp)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Inicjalizacja uniOcsp w UniX509");
			}
			uniOcsp = UniOCSPFactory.getInstance();
		}
	}

	/**
	 * Asks the shared CRL client for the status at date and maps the CertStatus value to an
	 * outcome. Only UNREVOKED passes.
	 */
	private void verifyOnCrl(X509Certificate cert, Date date, Date cautionDate, Collection<X509CRL> crlVals)
		throws CertificateException, UniX509StatusException, UniCRLException, MalformedURLException, UniX509Exception
	{
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu na CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + date + ")");
		}
		
			initCrlIfNeeded();
			
			try
			{
				// crlVals, which may be null, is handed to the CRL client together with both
				// dates.
				CertStatus status = uniCrl.verifyCertificate(cert, date, cautionDate, crlVals);

				switch (status)
				{
					case UNREVOKED:
						if (log.isDebugEnabled())
						{
							log.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
								"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						break;
					case UNDETERMINED:
						if (log.isDebugEnabled())
						{
							log.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
								"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					case certificateHold:
						if (log.isDebugEnabled())
						{
							log.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
								"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					default:
						if (log.isDebugEnabled())
						{
							log.debug("Certyfikat unieważniony na listach CRL (cert: " + 
									CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
									"; date: " + ( (null == date) ? "<null>" : date) + ")");
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
			catch(UniCRLStatusUNDETERMINEDException e)
			{
				// Logged here at error level. The eitherCheck branch of checkStatus logs again
				// when it catches the wrapped exception.
				log.error("Nie udało się zweryfikować certyfikatu na CRL", e);
				
				throw new UniX509StatusException(e, PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
	}
	
	/**
	 * Static and synchronized on the class, so one shared CRL client is created even when several
	 * instances initialise it at the same time. A UniCRLException or MalformedURLException from
	 * the factory propagates and leaves the field null, so a later call tries again.
	 */
	private static synchronized void initCrlIfNeeded() 
		throws UniCRLException, MalformedURLException
	{
		if (null == uniCrl)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Inicjalizacja uniCrl w UniX509");
			}
			uniCrl = UniCRLFactory.getInstance();
		}
	}

	/**
	 * Checks every certificate in the path, root included, against one instant in path order, and
	 * reports the first expired or not-yet-valid one with its subject and serial. Example: for
	 * path [end, CA, root] where only the CA expired yesterday and date is null, the end
	 * certificate passes and the CA raises CERTIFICATE_EXPIRED.
	 */
	private void checkDateInPath(CertificationPath certPath, Date date) 
		throws UniX509StatusException
	{
		if (null == certPath)
		{
			throw new IllegalArgumentException("certPath is null");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Sprawdzanie daty ważności ścieżki certyfikacji (endCert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()) +
						"; date: " + date + ")");
		}
		Vector<X509Certificate> certVector = certPath.getPath();

		// A null date means the current time, as in verifyCertificateSignature.
		if (null == date)
		{
			date = new Date();
		}

		for (X509Certificate cert : certVector)
		{
			try 
			{
				cert.checkValidity(date);
			}
			catch (CertificateNotYetValidException e1) 
			{
				String certSubjAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
				if (log.isDebugEnabled())
				{
					log.debug("Certyfikat nie jest jeszcze ważny (cert: " + certSubjAndSerial + ")");
				}
				throw new UniX509StatusException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, certSubjAndSerial);
			}
			catch (CertificateExpiredException e1)
			{
				String certSubjAndSerial = CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
				if (log.isDebugEnabled())
				{
					log.debug("Certyfikat jest przeterminowany (cert: " + certSubjAndSerial + ")");
				}
				throw new UniX509StatusException(PKIErrorCode.CERTIFICATE_EXPIRED, certSubjAndSerial);
			}
		}
	}

	/**
	 * Checks the path using caller-supplied data only. The path is built from certVals rather than
	 * taken from the store, status checks read crlVals and ocspVals, and valsVerDate is passed
	 * down to the OCSP and CRL components alongside date.
	 */
	@Override
	public void verifyCertificationPathOnGivenData(X509Certificate cert,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date valsVerDate, Date cautionDate, List<X509Certificate> certVals, 
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
			throws KeyStoreException, InvalidKeyException,
			CertificateException, SignatureException, UniX509Exception,
			NoSuchProviderException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, IOException, UniCRLException,
			UniOCSPException, UniX509StatusException, PKIException 
	{
		if ( (null == cert)
				 || (null == endCertRevReq)
				 || (null == caCertsRevReq) )
			{
				throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
			}
			
			if (log.isDebugEnabled())
			{
				log.debug("Weryfikacja ścieżki certyfikacji na podanych danych(cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
						"; date: " + date + "; valsVerDate: " + valsVerDate + 
						"; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
						"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
						"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
			}
			
			// The store manager builds the chain from certVals with cert as its target. A chain it
			// cannot finish is reported by the delegate as UNI_X509_INCOMPLETE_CERT_PATH.
			CertificationPath certPath = certStoreManager.getCertificationPathFromCollection(certVals, cert);
			
			verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, date, valsVerDate, 
					cautionDate, certVals, crlVals, ocspVals);
			
			if (log.isDebugEnabled())
			{
				log.debug("Weryfikacja ścieżki certyfikacji na podanych danych zakończona pozytywnie(cert: " + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
							"; endCertRevReq: " + endCertRevReq + 
							"; caCertsRevReq: " + caCertsRevReq + 
							"; date: " + date + 
							"; valsVerDate" + valsVerDate + 
							"; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
							"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
							"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
			}

	}

	/**
	 * Given-data path check: refuses an incomplete path, screens extensions, checks dates, then
	 * checks every certificate against the supplied lists, root included. Unlike the Ext methods,
	 * nothing is appended to the lists, and stored data never causes a source to be skipped.
	 */
	@Override
	public void verifyCertificationPathOnGivenData(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date,
			Date valsVerDate, Date cautionDate, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) 
			throws MalformedURLException, CertificateException, 
				NoSuchAlgorithmException, PKIException
	{
		if (null == certPath)
		{
			throw new IllegalArgumentException("certPath is null");
		}
		if ( (null == endCertRevReq)
			 || (null == caCertsRevReq) )
		{
			throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji na podanych danych(certPath: " + certPath + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + "; valsVerDate: " + valsVerDate + "; certVals: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
		
		if (!certPath.isComplete())
		{
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}
		
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());
		
		checkDateInPath(certPath, date);
		
		checkStatusOnGivenData(certPath, date, valsVerDate, cautionDate,
				endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja ścieżki certyfikacji zakończona pozytywnie" +
					"(certPath: " + certPath + "; endCertRevReq: " + 
					endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; date: " + date + ")");
		}

	}

	/**
	 * Visits the path in order and stops at the first certificate whose status check throws.
	 */
	private void checkStatusOnGivenData(CertificationPath certPath, Date date,
			Date valsVerDate, Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals, 
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) 
			throws MalformedURLException, CertificateException, 
				NoSuchAlgorithmException, PKIException
	{		
		for (X509Certificate cert : certPath.getPath())
		{
			checkStatusOnGivenData(cert, date, valsVerDate, cautionDate, 
					endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
		}
	}

	/**
	 * Per-certificate dispatch for supplied data. The requirement is caCertsRevReq for CA
	 * certificates and endCertRevReq otherwise.
	 */
	private void checkStatusOnGivenData(X509Certificate cert, Date date,
			Date valsVerDate, Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
				throws MalformedURLException, CertificateException, 
					NoSuchAlgorithmException, PKIException 
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sprawdzanie statusu certyfikatu na podanych danych(cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; date: " + date + "; valsVerDate: " + valsVerDate + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}

		EnuRevReq revReq = endCertRevReq;
		if (CertificateUsage.isCaCert(cert))
		{
			revReq = caCertsRevReq;
		}

		switch (revReq)
		{
			// OCSP runs first, then CRL, which is the reverse of the other two dispatchers. When
			// both are required, the first failing source decides the reported error.
			case bothCheck:
					verifyOnOcspOnGivenData(cert, date, valsVerDate, cautionDate, 
							endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
					verifyOnCrlOnGivenData(cert, date, valsVerDate, cautionDate,
							endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
					return;
			case clrCheck:
					verifyOnCrlOnGivenData(cert, date, valsVerDate, cautionDate, 
							endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
					return;
			// Same fallback rules as the Ext dispatch. A definite OCSP verdict is final. A missing
			// or unknown OCSP status, or any other error, moves on to CRL. An undetermined or
			// failing CRL check ends as UNI_X509_STATUS_UNDETERMINED, listing all reasons.
			case eitherCheck:
				ExceptionRegister<Exception> statusUndeterminedExceptionRegister = new CumulativeExceptionRegister<Exception>();
				try
				{
					verifyOnOcspOnGivenData(cert, date, valsVerDate, 
							cautionDate, endCertRevReq, caCertsRevReq,
							certVals, crlVals, ocspVals);
					return;
				}
				catch (UniX509StatusException e)
				{	
					if (PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) ||
							PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()))
					{
						statusUndeterminedExceptionRegister.register(e);
						log.warn("Nie można zweryfikować certyfikatu na OCSP", e);
					}
					else
					{
						throw e;
					}
				}	
				catch(Exception e)
				{	
					statusUndeterminedExceptionRegister.register(e);
					log.warn("Nie można zweryfikować certyfikatu na OCSP", e);
				}
				try
				{
					verifyOnCrlOnGivenData(cert, date, valsVerDate,
							cautionDate, endCertRevReq, caCertsRevReq, 
							certVals, crlVals, ocspVals);
					return;
				}
				catch (UniX509StatusException e)
				{
					if (PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()))
					{
						statusUndeterminedExceptionRegister.register(e);
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
								statusUndeterminedExceptionRegister.getMessage());
					}
					throw e;
				}
				catch(Exception e)
				{	
					statusUndeterminedExceptionRegister.register(e);
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, 
							statusUndeterminedExceptionRegister.getMessage());
				}
			case noCheck:
				return;
			case ocspCheck:
				verifyOnOcspOnGivenData(cert, date, valsVerDate, 
						cautionDate, endCertRevReq, caCertsRevReq, 
						certVals, crlVals, ocspVals);
				return;
		}

		throw new UnsupportedOperationException(endCertRevReq.toString());
	}

	/**
	 * Gets the status from the supplied OCSP data through the client's given-data method. The
	 * argument rules and status mapping are the same as in verifyOnOcspExt, but there is no index
	 * lookup and no skip when responses already exist.
	 */
	private void verifyOnOcspOnGivenData(X509Certificate cert, Date date,
			Date valsVerDate, Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) 
			throws CertificateException, NoSuchAlgorithmException, PKIException 
	{
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu na OCSP (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + ( (null == date) ? "<null>" : date) + ")");
		}
		
		if (null == cert)
		{
			throw new IllegalArgumentException("cert is null");
		}
		if (null == endCertRevReq)
		{
			throw new IllegalArgumentException("endCertRevReq is null");
		}
		if (null == caCertsRevReq)
		{
			throw new IllegalArgumentException("caCertsRevReq is null");
		}
		// These checks run only when OCSP is consulted. A null entry in a list, such as one made
		// from a null collection by the Collection overload, fails here with
		// IllegalArgumentException. Under eitherCheck that exception is recorded and CRL is tried.
		if (null == certVals || certVals.isEmpty() || certVals.contains(null))
		{
			throw new IllegalArgumentException("certVals is null, empty or contains null");
		}
		if (null == crlVals || crlVals.isEmpty() || crlVals.contains(null))
		{
			throw new IllegalArgumentException("crlVals is null, empty or contains null");
		}
		if (null == ocspVals || ocspVals.isEmpty() || ocspVals.contains(null))
		{
			throw new IllegalArgumentException("ocspVals is null, empty or contains null");
		}
		
		initOcspIfNeeded();
		
		UniOCSP.CertStatus status = null;
		
		status = uniOcsp.getOCSPStatusOnGivenData(cert, date, valsVerDate, cautionDate, 
				endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
		
		if (null == status)
		{
			log.warn("Brak statusu OCSP dla certyfikatu (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date + ")");
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
		switch (status)
		{
		case GOOD:
			if (log.isDebugEnabled())
			{
				log.debug("Certyfikat nie jest unieważniony na OCSP (cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; date: " + ( (null == date) ? "<null>" : date) + ")");
			}
			return;
		case UNKNOWN:
			if (log.isDebugEnabled())
			{
				log.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
						"; date: " + ( (null == date) ? "<null>" : date) + ")");
			}
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		default:
			if (log.isDebugEnabled())
			{
				log.debug("Certyfikat unieważniony na OCSP (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
					"; date: " + ( (null == date) ? "<null>" : date) + ")");
			}
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
	}

	/**
	 * Gets the status from the supplied CRL data. The lists are not validated here and go straight
	 * to the CRL client, whose results are mapped exactly as in verifyOnCrl.
	 */
	private void verifyOnCrlOnGivenData(X509Certificate cert, Date date,
			Date valsVerDate, Date cautionDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertsRevReq, List<X509Certificate> certVals,
			List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) 
			throws UniCRLException, MalformedURLException, UniX509StatusException, 
			CertificateException 
	{
		if (log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu na CRL na podanych danych(cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
					"; date: " + date + "; valsVerDate: " + valsVerDate + 
					"; endCertRevReq: " + endCertRevReq + "; caCertsRevReq: " + caCertsRevReq + 
					"; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certVals) + 
					"; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(crlVals) + 
					"; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals) + ")");
		}
		
		initCrlIfNeeded();
		
		try
		{
			CertStatus status = uniCrl.verifyCertificateOnGivenData(cert, date, valsVerDate, cautionDate, 
					endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

			switch (status)
			{
				case UNREVOKED:
					if (log.isDebugEnabled())
					{
						log.debug("Certyfikat nie jest unieważniony na listach CRL (cert: " + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
							"; date: " + ( (null == date) ? "<null>" : date) + ")");
					}
					break;
				case UNDETERMINED:
					if (log.isDebugEnabled())
					{
						log.debug("Nieokreślony status certyfikatu na listach CRL (cert: " + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
							"; date: " + ( (null == date) ? "<null>" : date) + ")");
					}
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				case certificateHold:
					if (log.isDebugEnabled())
					{
						log.debug("Certyfikatu na listach CRL ma status 'zawieszony' (cert: " + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
							"; date: " + ( (null == date) ? "<null>" : date) + ")");
					}
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				default:
					if (log.isDebugEnabled())
					{
						log.debug("Certyfikat unieważniony na listach CRL (cert: " + 
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + 
								"; date: " + ( (null == date) ? "<null>" : date) + ")");
					}
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED,
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		catch(UniCRLStatusUNDETERMINEDException e)
		{
			throw new UniX509StatusException(e, PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
	}

	/**
	 * Collection form of the given-data check. It builds the path from certVals through the store
	 * manager and passes the collections to the overload that turns them into index-aligned lists.
	 */
	@Override
	public void verifyCertificationPathOnGivenData(X509Certificate cert, 
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, 
			Date date, Date revValsVerDate, Date cautionDate, 
			Collection<X509Certificate> certVals, Collection<X509CRL> crlVals, 
			Collection<byte[]> ocspVals) throws KeyStoreException, 
				InvalidKeyException, CertificateException, SignatureException, 
				UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, 
				UniCertificateStoreManagerException, IOException, UniCRLException, 
				UniOCSPException, UniX509StatusException, PKIException 
	{
		if ( (null == cert)
				 || (null == endCertRevReq)
				 || (null == caCertsRevReq) )
		{
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");
		}
			
		CertificationPath certPath = certStoreManager.getCertificationPathFromCollection(certVals, cert);
			
		verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, date, 
				revValsVerDate, cautionDate, certVals, crlVals, ocspVals);
	}

	/**
	 * Converts the flat collections into the list form. certVals is copied into a list, and each
	 * certificate index is paired with the same crlVals and ocspVals objects, so every certificate
	 * is checked against all supplied CRLs and responses.
	 */
	@Override
	public void verifyCertificationPathOnGivenData(CertificationPath certPath, 
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, 
			Date date, Date revValsVerDate, Date cautionDate, 
			Collection<X509Certificate> certVals, Collection<X509CRL> crlVals, 
			Collection<byte[]> ocspVals) throws MalformedURLException, 
				CertificateException, NoSuchAlgorithmException, PKIException 
	{
		if (null == certPath)
		{
			throw new IllegalArgumentException("certPath is null");
		}
		if ( (null == endCertRevReq)
			 || (null == caCertsRevReq) )
		{
			throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");
		}
		
		if (!certPath.isComplete())
		{
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, 
					CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}
		
		// Copied in the collection's iteration order.
		List<X509Certificate> certValsList = new ArrayList<X509Certificate>(certVals);
		// Sized from certVals so that the three lists end up the same length.
		List<Collection<X509CRL>> crlValsList = new ArrayList<Collection<X509CRL>>(certVals.size());
		List<Collection<byte[]>> ocspValsList = new ArrayList<Collection<byte[]>>(certVals.size());
		
		// every certificate gets the same shared CRL and OCSP collections
		Iterator<X509Certificate> iter = certVals.iterator();
		// Example: three certificates give crlValsList [crlVals, crlVals, crlVals], which is three
		// references to one collection rather than three copies.
		while (iter.hasNext())
		{
			crlValsList.add(crlVals);
			ocspValsList.add(ocspVals);
			iter.next();
		}
		
		verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, 
				date, revValsVerDate, cautionDate, certValsList, crlValsList, ocspValsList);

	}

	/**
	 * Delegates to the plain path check with crlVals and ocspVals. It then appends the path's
	 * certificates to certVals only if that check succeeded. certVals is not cleared first and
	 * must be non-null.
	 */
	@Override
	public void verifyCertificationPath(CertificationPath certPath,
			EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq,
			Date date, Date cautionDate,
			List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
			List<Collection<byte[]>> ocspVals) throws InvalidKeyException, 
				NoSuchProviderException, CertificateException, 
				NoSuchAlgorithmException, UniCertificateStoreManagerException, 
				IOException, PKIException 
	{
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, cautionDate,
				crlVals, ocspVals);
		
		List<X509Certificate> certs = certPath.getPath();
		certVals.addAll(certs);

	}

}
