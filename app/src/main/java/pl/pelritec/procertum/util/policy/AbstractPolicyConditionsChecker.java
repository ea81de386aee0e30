/*
 * Checks whether a time-stamp authority certificate is acceptable under a signature policy. It
 * builds the certificate's path through the store manager and rejects unsupported critical
 * extensions on that path. It checks TSA key usage, qualified or not according to the constructor
 * flag, and demands a qualified path when the flag is set. Finally the path's root must appear
 * among the policy's TSA trust points, unless that list is empty. Every failure is thrown as an
 * exception, so returning normally means the certificate is accepted.
 */
package pl.pelritec.procertum.util.policy;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

public class AbstractPolicyConditionsChecker {

	
	private static final Logger log = LoggerFactory.getLogger(AbstractPolicyConditionsChecker.class);
	
	/**
	 * Policy whose TSA trust points are read by the check; the constructor rejects null.
	 */
	protected PolicyInfo policyInfo;
	
	/**
	 * When true, the key-usage check asks for a qualified TSA, a failure carries the qualified
	 * error code, and the certification path must be qualified.
	 */
	protected boolean requireQualifiedTsa;
	
	public AbstractPolicyConditionsChecker(PolicyInfo policyInfo, boolean requireQualifiedTsa) {
		if (policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' mustn't be null");
		}
		this.policyInfo = policyInfo;
		this.requireQualifiedTsa = requireQualifiedTsa;
	}
    
    
    /**
     * Policy failures come out as SignaturePolicyConditionsException carrying the certificate's
     * subject and serial number, and a CertificateException comes out as PKIException with
     * EXTERNAL_EXCEPTION and the exception's class name.
     */
    public void checkTtsCertificateTrustTrees(
			X509Certificate certificate) throws 
					UniCertificateStoreManagerException, 
					SignaturePolicyConditionsException, 
					PKIException {
		try {
			log.debug("Budowanie ścieżki certyfikacji certyfikatu znacznika czasu");
			
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			CertificationPath path = csm.getCertificationPath(certificate);
			
			// Given the certificates from path.getPath(), not only the TSA certificate, so this
			// runs before the usage check.
			CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
			
			// This inner catch maps a CertificateException from the usage check in the same way as
			// the outer catch.
			try {
			if (false == CertificateUsage.isTsa(certificate, requireQualifiedTsa)) {
				log.error("Certyfikat TSA ma nieprawidłowe użycie klucza (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate) + ")");
				
				PKIErrorCode errorCode;
				if (requireQualifiedTsa) {
					errorCode = PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA_QUALIFIED;
				}
				else {
					errorCode = PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA;
				}
				
				throw new SignaturePolicyConditionsException(
						errorCode, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			}
			} catch (CertificateException e) {
				  throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
			
			if (requireQualifiedTsa) {
				log.debug("Certyfikat TST ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy wystawca koncowy certyfikatu jest kwalifikowany");
				// Only the path's qualification is tested here; when the flag is false this step
				// is skipped.
				if (path.isQualified() == false) {
					log.debug("Wystawca końcowy certyfikatu TSA nie jest wystawcą kwalifikowanym");
					throw new SignaturePolicyConditionsException(
							PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT,
							CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
				}
			}
			

			log.debug("Sprawdzenie obecności certyfikatu znacznika czasu w CertificateTrustTrees polityki podpisu");
			

			log.debug("Pobieranie z polityki listy akceptowanych certyfikatów znacznika czasu");
			Collection<X509Certificate> trustedCertificates = PolicyInfoUtil.getApplicableTrustPointsTts(this.policyInfo);
			
			// An empty trust-point list means the policy sets no limit, so any root that passed
			// the checks above is accepted.
			if (trustedCertificates.size() > 0) {
				log.debug("Pobrano listę akceptowanych certyfikatów znacznika czasu");
				
				X509Certificate trustedCertificate;
				Iterator<X509Certificate> iterator = trustedCertificates.iterator();
				// Walks the trust points until one has the same encoding as the path's root,
				// testing hasNext first so that running out throws. Example: with points [A, B]
				// and a root equal to B, A differs, B matches and the loop ends; with a root
				// matching neither, the third pass finds no next element and throws
				// TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR.
				do {
					if (false == iterator.hasNext()) {
						log.debug("Końcowy wystawca certyfikatu znacznika czasu ({}) nie występuje w liście akceptowanych certyfikatów znacznika czasu polityki", path.getRootCertificate().getSubjectX500Principal().toString());
						throw new SignaturePolicyConditionsException(
							PKIErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR, 
							CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
					}
					trustedCertificate = iterator.next();
					log.debug("Porównywanie certyfikatów: [" + trustedCertificate.getSubjectDN().getName()
							+ "] i [" + path.getRootCertificate().getSubjectDN().getName() + "]");
				} while (false == Arrays.equals(
						path.getRootCertificate().getEncoded(),
						trustedCertificate.getEncoded()));
				
			}
			else {
				log.debug("Lista pobranych certyfikatów jest pusta. Nie ma ograniczeń co do użycia certyfikatów znacznika czasu");
			}
			
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		
	}
    
	
}
