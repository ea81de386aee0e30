/*
 * Converts certificates between the JDK and IAIK X509Certificate types, loads IAIK certificates
 * from a file path or stream, and wraps JDK certificates in CertificateEntry objects. The loaders
 * log failures and return null instead of throwing, while lookup by common name throws when
 * nothing matches.
 */
package pl.pelritec.procertum.util.cert;

import iaik.asn1.ObjectID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

public class CertificateUtils {

	private static final Logger log = LoggerFactory.getLogger(CertificateUtils.class);

	/**
	 * konwersja z certyfikatu java'owego do iaik'owego
	 * @param cert
	 * @return
	 */
	public static iaik.x509.X509Certificate convert(X509Certificate cert) throws CertificateException {
		// An instance that is already of the IAIK type is returned as is; anything else is
		// re-parsed from its DER encoding.
		if (cert instanceof iaik.x509.X509Certificate)
			return (iaik.x509.X509Certificate)cert;
		else
			return new iaik.x509.X509Certificate(cert.getEncoded());
	}

	public static X509Certificate[] convert(iaik.x509.X509Certificate[] certs) throws CertificateException {
		X509Certificate[] jCerts = new X509Certificate[certs.length];
		for (int i=0; i<certs.length; i++)
			jCerts[i] = (X509Certificate)certs[i];
		return jCerts;
	}

	public static iaik.x509.X509Certificate[] convert(X509Certificate[] jCerts) throws CertificateException {
		iaik.x509.X509Certificate[] iaikCerts = new iaik.x509.X509Certificate[jCerts.length];
		for (int i=0; i<jCerts.length; i++) {
			// Unlike the single-certificate convert, every element is re-parsed from its encoding,
			// even when it is already an IAIK instance.
			iaikCerts[i] = new iaik.x509.X509Certificate(jCerts[i].getEncoded());
		}
		return iaikCerts;
	}


	/**
	 * Konwersja {@link Collection} która zawiera {@link java.security.cert.X509Certificate} na {@link Collection} ktora zawiera obiekty {@link CertificateEntry}
	 * @param certificates
	 * @return
	 */
	public static Collection<CertificateEntry> convert(Collection<X509Certificate> certificates) {
		ArrayList<CertificateEntry> entries = new ArrayList<CertificateEntry>(certificates.size());
		for (X509Certificate certificate : certificates) {
			// Each entry is created with null as its second argument.
			entries.add(new CertificateEntry(certificate, null));
		}
		return entries;
	}

	public static iaik.x509.X509Certificate openCertificate(String certPath) {
		byte[] certBytes =null;
		try {
			certBytes = FileUtils.readFileToByteArray((new File(certPath)));
		} catch (IOException e) {
			log.error("Nie udało sie wczytać certyfikatu z pliku", e);
			// An unreadable file returns null here; a file that reads but does not parse is logged
			// and also yields null.
			return null;
		}

		iaik.x509.X509Certificate cert = null;
		try {
			cert = new iaik.x509.X509Certificate(certBytes);
		} catch (CertificateException e) {
			log.error("", e);
		}

		return cert;
	}


	public static iaik.x509.X509Certificate openCertificate(InputStream certStream) {
		iaik.x509.X509Certificate cert = null;
		try {
			cert = new iaik.x509.X509Certificate(certStream);
		} catch (IOException e) {
			log.error("Nie udało sie wczytać certyfikatu ze strumienia", e);
			return null;
		} catch (CertificateException e) {
			log.error("", e);
		}

		return cert;
	}

	/**
	 * Returns the first certificate whose subject common-name value equals cn exactly; when none
	 * matches, including when cn is null, IllegalArgumentException is thrown.
	 */
	public static X509Certificate getCertificateByCN(Collection<X509Certificate> certs, String cn) {
		for (X509Certificate certificate : certs) {
			if (PrincipalUtils.getElementsValues(certificate.getSubjectX500Principal(), ObjectID.commonName).equals(cn)) {
				return certificate;
			}
		}
		throw new IllegalArgumentException("Certificate not found");
	}


}
