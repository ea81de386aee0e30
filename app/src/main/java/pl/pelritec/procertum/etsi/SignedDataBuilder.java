/*
 * Adds the certificates that a signature policy requires to a CMS SignedDataStream. The policy's
 * mandated certificate info decides how much goes in: nothing, only the signer certificate, or the
 * whole certification path from the certificate store manager. Each certificate passes through
 * addCertificate, which skips duplicates and checks critical extensions before adding.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;

class SignedDataBuilder {
	private static final Logger log = LoggerFactory.getLogger(SignedDataBuilder.class);

	
	static void addCertificates(SignedDataStream signedData,
			X509Certificate cert, SignaturePolicy signaturePolicy)
			throws InvalidKeyException, NoSuchProviderException,
			CertificateException, KeyStoreException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, CodingException,
			IOException, PKIException {

		CertInfoReq certInfoReg = null;
		// A NullPointerException anywhere along this policy chain is treated as "no requirement"
		// and the method returns without adding anything.
		try {
			certInfoReg = signaturePolicy.getSignPolicyInfo()
					.getSignatureValidationPolicy().getCommonRules()
					.getSignerAndVerifierRules().getSignerRules()
					.getMandatedCertificateInfo();
		} catch (NullPointerException e) {
			// some part of the policy chain is missing
			return;
		}

		// Value 0 adds nothing, value 1 adds only the signer certificate, and any other value adds
		// every certificate on the signer's path.
		if (certInfoReg.getCertInfoReq() == 0)
			return;
		if (certInfoReg.getCertInfoReq() == 1) {
			addCertificate(signedData, cert);
		} else {
			// add the whole certification path
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory
					.getInstance();
			CertificationPath path = null;
			path = csm.getCertificationPath(cert);
			Vector<java.security.cert.X509Certificate> v = path.getPath();
			Iterator<java.security.cert.X509Certificate> iter = v.iterator();
			while (iter.hasNext()) {
				java.security.cert.X509Certificate element = iter.next();
				// Path entries are JCA certificates, so each is re-encoded into an IAIK
				// X509Certificate before being added.
				addCertificate(signedData, new X509Certificate(element
						.getEncoded()));
			}
		}

	}

	/**
	 * Adds one certificate unless an equal one is already present, so calling it repeatedly for
	 * the same path adds each certificate once.
	 */
	static void addCertificate(SignedDataStream signedData, X509Certificate cert)
			throws CertificateException, PKIException {

		X509Certificate[] certs = signedData.getX509Certificates();
		for (int i = 0; i < certs.length; i++) {
			if (certs[i].equals(cert)) {
				return;
			}
		}

		// The critical extensions check runs only for certificates not yet present, after the
		// duplicate scan and before the certificate is added.
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);
		X509Certificate[] newCert = { cert };
		signedData.addCertificates(newCert);
	}


}
