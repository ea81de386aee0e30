/*
 * Identifies a certificate by a hash of its encoding and, optionally, its issuer and serial
 * number. It is either decoded from ASN.1 or built from a Java certificate, in which case both
 * parts are filled. identifiesCert compares a candidate certificate against the reference.
 * toASN1Object writes the hash followed by the IssuerSerial when present.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.attr.IssuerSerial;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Odnośnik do certyfikatu (ETSI TS 101 733).
 * 
 * <pre>
 * OtherCertID ::= SEQUENCE {
 *     otherCertHash  OtherHash,
 *     issuerSerial   IssuerSerial OPTIONAL
 * }
 * </pre>
 */
public class OtherCertID {

	private OtherHash otherCertHash;
	private IssuerSerial issuerSerial;

	public OtherCertID(ASN1Object obj) throws CodingException {
		otherCertHash = new OtherHash(obj.getComponentAt(0));
		if (obj.countComponents() > 1) {
			issuerSerial = new IssuerSerial(obj.getComponentAt(1));
		}
	}

	/**
	 * Tworzy odnośnik do certyfikatu: skrót certyfikatu podanym algorytmem oraz wystawca i numer seryjny.
	 */
	public OtherCertID(X509Certificate cert, AlgorithmID hashAlgorithm) throws CodingException, NoSuchAlgorithmException {
		try {
			otherCertHash = new OtherHash(cert.getEncoded(), hashAlgorithm);
		} catch (CertificateEncodingException e) {
			throw new CodingException("Błąd kodowania certyfikatu: " + e.getMessage());
		}
		// IssuerSerial ::= SEQUENCE { issuer GeneralNames, serial INTEGER }, wystawca jako directoryName [4]
		SEQUENCE names = new SEQUENCE();
		// The issuer Name comes from the certificate's DER encoding and is placed under tag [4] as
		// the only name in the GeneralNames SEQUENCE.
		names.addComponent(new CON_SPEC(4, DerCoder.decode(cert.getIssuerX500Principal().getEncoded()), false));
		SEQUENCE is = new SEQUENCE();
		is.addComponent(names);
		is.addComponent(new INTEGER(cert.getSerialNumber()));
		// Parsing the hand-built SEQUENCE through IssuerSerial's ASN.1 constructor gives the same
		// kind of object a decoded reference holds.
		issuerSerial = new IssuerSerial(is);
	}

	public IssuerSerial getIssuerSerial() {
		return issuerSerial;
	}

	public byte[] getSha1HashValue() throws CodingException {
		return otherCertHash.getSha1HashValue();
	}

	public byte[] getOtherHashValue() throws CodingException {
		return otherCertHash.getOtherHashValue();
	}

	public AlgorithmID getOtherHashAlgorithm() {
		return otherCertHash.getOtherHashAlgorithm();
	}

	/**
	 * Sprawdza, czy odnośnik wskazuje dany certyfikat (skrót oraz, jeśli jest, numer seryjny).
	 */
	public boolean identifiesCert(X509Certificate cert) {
		try {
			// Only the serial number is compared; the issuer inside IssuerSerial is not checked. A
			// reference without IssuerSerial goes straight to the hash test.
			if (issuerSerial != null && !issuerSerial.getSerialNumber().equals(cert.getSerialNumber())) {
				return false;
			}
			// OtherHash digests the encoding with its stored algorithm, or with SHA-1 for the bare
			// form, and compares byte for byte; an unavailable algorithm yields false.
			return otherCertHash.matches(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			// A candidate that cannot be encoded counts as not matching instead of raising an
			// exception.
			return false;
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(otherCertHash.toASN1Object());
		if (issuerSerial != null) {
			seq.addComponent(issuerSerial.toASN1Object());
		}
		return seq;
	}

	public String toString() {
		// The bare sha1Hash form stores no algorithm, so a null algorithm prints as SHA-1. For
		// example, a reference built by the certificate constructor with AlgorithmID.sha1 ends in
		// "hash: SHA-1".
		return (issuerSerial != null ? issuerSerial.toString() : "") + " hash: "
				+ (otherCertHash.getOtherHashAlgorithm() != null ? otherCertHash.getOtherHashAlgorithm().getName() : "SHA-1");
	}
}
