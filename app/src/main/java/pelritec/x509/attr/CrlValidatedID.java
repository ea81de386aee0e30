/*
 * References one CRL by a hash of its encoding plus an optional identifier made of issuer, issue
 * time and CRL number. The identifier is held as raw ASN.1, so decoded values re-encode unchanged.
 * The hash is delegated to OtherHash, whose stored form decides which of the two hash getters
 * returns a value.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * Odnośnik do listy CRL (ETSI TS 101 733).
 * 
 * <pre>
 * CrlValidatedID ::= SEQUENCE {
 *     crlHash        OtherHash,
 *     crlIdentifier  CrlIdentifier OPTIONAL
 * }
 * CrlIdentifier ::= SEQUENCE {
 *     crlissuer      Name,
 *     crlIssuedTime  UTCTime,
 *     crlNumber      INTEGER OPTIONAL
 * }
 * </pre>
 */
public class CrlValidatedID {

	private OtherHash crlHash;
	private ASN1Object crlIdentifier;

	public CrlValidatedID(ASN1Object obj) throws CodingException {
		crlHash = new OtherHash(obj.getComponentAt(0));
		if (obj.countComponents() > 1) {
			// The identifier stays undecoded; only its presence matters, to toASN1Object.
			crlIdentifier = obj.getComponentAt(1);
		}
	}

	/**
	 * Tworzy odnośnik do listy CRL: skrót listy podanym algorytmem, wystawca, data wydania i numer listy.
	 */
	public CrlValidatedID(X509CRL crl, AlgorithmID hashAlgorithm) throws CodingException, NoSuchAlgorithmException {
		try {
			// The whole CRL encoding is hashed; with AlgorithmID.sha1 the result is stored in the
			// bare OCTET STRING form.
			crlHash = new OtherHash(crl.getEncoded(), hashAlgorithm);
		} catch (CRLException e) {
			throw new CodingException("Błąd kodowania listy CRL: " + e.getMessage());
		}
		SEQUENCE id = new SEQUENCE();
		id.addComponent(DerCoder.decode(crl.getIssuerX500Principal().getEncoded()));
		id.addComponent(new UTCTime(crl.getThisUpdate()));
		// getExtensionValue returns the extension value wrapped in a DER OCTET STRING. The bytes
		// are therefore decoded twice: once to unwrap the OCTET STRING and once to read the
		// INTEGER inside. When the CRL lacks this extension, the optional crlNumber field is
		// omitted.
		byte[] crlNumber = crl.getExtensionValue("2.5.29.20");
		if (crlNumber != null) {
			id.addComponent((INTEGER) DerCoder.decode(((OCTET_STRING) DerCoder.decode(crlNumber)).getValue()));
		}
		crlIdentifier = id;
	}

	public byte[] getSha1HashValue() throws CodingException {
		// Returns null when the hash was stored in the algorithm-and-value form.
		return crlHash.getSha1HashValue();
	}

	public byte[] getOtherHashValue() throws CodingException {
		return crlHash.getOtherHashValue();
	}

	public AlgorithmID getOtherHashAlgorithm() {
		return crlHash.getOtherHashAlgorithm();
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(crlHash.toASN1Object());
		if (crlIdentifier != null) {
			seq.addComponent(crlIdentifier);
		}
		return seq;
	}
}
