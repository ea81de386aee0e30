package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Skrót obiektu (ETSI TS 101 733).
 * 
 * <pre>
 * OtherHash ::= CHOICE {
 *     sha1Hash   OtherHashValue,          -- OCTET STRING, skrót SHA-1
 *     otherHash  OtherHashAlgAndValue
 * }
 * OtherHashAlgAndValue ::= SEQUENCE {
 *     hashAlgorithm  AlgorithmIdentifier,
 *     hashValue      OCTET STRING
 * }
 * </pre>
 */
class OtherHash {

	/** Algorytm skrótu; {@code null} dla postaci sha1Hash. */
	private AlgorithmID hashAlgorithm;
	private byte[] hashValue;

	OtherHash(ASN1Object obj) throws CodingException {
		if (obj instanceof OCTET_STRING) {
			hashValue = ((OCTET_STRING) obj).getValue();
		} else {
			hashAlgorithm = new AlgorithmID(obj.getComponentAt(0));
			hashValue = ((OCTET_STRING) obj.getComponentAt(1)).getValue();
		}
	}

	/**
	 * Liczy skrót danych; dla SHA-1 tworzy postać sha1Hash, dla innych algorytmów otherHash.
	 */
	OtherHash(byte[] data, AlgorithmID alg) throws NoSuchAlgorithmException {
		hashValue = MessageDigest.getInstance(alg.getName()).digest(data);
		if (!AlgorithmID.sha1.equals(alg)) {
			hashAlgorithm = alg;
		}
	}

	byte[] getSha1HashValue() {
		return hashAlgorithm == null ? hashValue : null;
	}

	byte[] getOtherHashValue() {
		return hashAlgorithm == null ? null : hashValue;
	}

	AlgorithmID getOtherHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Sprawdza, czy skrót odpowiada podanym danym.
	 */
	boolean matches(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance(hashAlgorithm == null ? "SHA-1" : hashAlgorithm.getName());
			return Arrays.equals(hashValue, md.digest(data));
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	ASN1Object toASN1Object() {
		if (hashAlgorithm == null) {
			return new OCTET_STRING(hashValue);
		}
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(hashAlgorithm.toASN1Object());
		seq.addComponent(new OCTET_STRING(hashValue));
		return seq;
	}
}
