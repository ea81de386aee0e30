package pl.pelritec.itext.ext;

import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificateV2;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Operacje na identyfikatorach certyfikatów ESS (RFC 5035) atrybutu SigningCertificateV2.
 */
public class SigningCertificateUtil {

	/**
	 * Zwraca identyfikator ESSCertIDv2 wskazujący certyfikat (skrót certyfikatu i, jeśli jest, numer
	 * seryjny) lub null, gdy atrybut nie wskazuje tego certyfikatu.
	 */
	public static ESSCertID getESSCertID(X509Certificate certificate, SigningCertificateV2 signingCertificate)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		for (ESSCertID id : signingCertificate.getESSCertIDs()) {
			MessageDigest md = MessageDigest.getInstance(id.getHashAlgorithm().getName());
			if (!Arrays.equals(md.digest(certificate.getEncoded()), id.getCertHash())) {
				continue;
			}
			if (id.getIssuerSerial() != null) {
				BigInteger serial = id.getIssuerSerial().getSerialNumber();
				if (!certificate.getSerialNumber().equals(serial)) {
					continue;
				}
			}
			return id;
		}
		return null;
	}
}
