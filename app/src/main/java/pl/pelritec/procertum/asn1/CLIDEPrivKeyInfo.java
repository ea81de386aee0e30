package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Informacje o źródle klucza prywatnego CLIDE.
 */
public class CLIDEPrivKeyInfo implements ASN1Type {
	/**
	 * Encoded as a SEQUENCE holding exactly one INTEGER.
	 */
	private INTEGER keySource;

	/**
	 * Tworzy nowe informacje o kluczu.
	 * @param keySource
	 */
	public CLIDEPrivKeyInfo(BigInteger keySource) {
		this(new INTEGER(keySource));
	}

	/**
	 * Tworzy nowe informacje o kluczu.
	 * @param keySource
	 */
	public CLIDEPrivKeyInfo(int keySource) {
		this(new INTEGER(keySource));
	}

	/**
	 * Tworzy nowe informacje o kluczu.
	 * @param keySource
	 */
	public CLIDEPrivKeyInfo(INTEGER keySource) {
		this.keySource = keySource;
	}

	/**
	 * Dekoduje obiekt CLIDEPrivKeyInfo
	 * @param object
	 * @throws CodingException
	 */
	public CLIDEPrivKeyInfo(ASN1Object object) throws CodingException {
		decode(object);
	}

	/**
	 * @see ASN1Type#decode(ASN1Object)
	 */
	public void decode(ASN1Object objectToDecode) throws CodingException {
		if (!(objectToDecode instanceof SEQUENCE))
			throw new CodingException("Object is not CLIDEPrivKeyInfo");
		SEQUENCE sequence = (SEQUENCE) objectToDecode;
		int size = sequence.countComponents();
		// An empty sequence or one with extra elements is rejected.
		if (1 != size)
			throw new CodingException("Object is not CLIDEPrivKeyInfo");

		ASN1Object asn1Object = sequence.getComponentAt(0);
		if (!(asn1Object instanceof INTEGER))
			throw new CodingException("Object is not CLIDEPrivKeyInfo");
		this.keySource = (INTEGER) asn1Object;
	}

	/**
	 * @see ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() {
		// Wrapping keySource in a SEQUENCE lets CLIDEInfo.decode tell it apart from the optional
		// leading version INTEGER.
		SEQUENCE result = new SEQUENCE();
		result.addComponent(keySource);
		return result;
	}

	/**
	 * @return Returns the keySource.
	 */
	public INTEGER getKeySource() {
		return keySource;
	}
}
