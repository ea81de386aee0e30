package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/**
 * Hash logu CLIDE.
 * <br>logRotation - czy nastąpiła rotacja
 * <br>logCorruption - czy nastąpiło uszkodzenie bazy
 * <br>hash - wartość hasha logu
 *
 */
public class CLIDELogHash implements ASN1Type {
	/**
	 * Encoded as a SEQUENCE of exactly three elements: logRotation BOOLEAN, logCorruption BOOLEAN,
	 * then the hash OCTET STRING. None of them is optional.
	 */
	private BOOLEAN logRotation;
	private BOOLEAN logCorruption;
	private OCTET_STRING hash;

	/**
	 * Tworzy nowy Hash Logu CLIDE.
	 * @param logRotation Czy nastąpiła rotacja.
	 * @param logCorruption Czy nastąpiło uszkodzenie bazy.
	 * @param hash Wartość hasha logu
	 */
	public CLIDELogHash(boolean logRotation, boolean logCorruption, byte[] hash) {
		this(new BOOLEAN(logRotation), new BOOLEAN(logCorruption), new OCTET_STRING(hash));
	}

	/**
	 * Tworzy nowy Hash Logu CLIDE.
	 * @param logRotation Czy nastąpiła rotacja.
	 * @param logCorruption Czy nastąpiło uszkodzenie bazy.
	 * @param hash Wartość hasha logu
	 */
	public CLIDELogHash(BOOLEAN logRotation, BOOLEAN logCorruption, OCTET_STRING hash) {
		this.logRotation = logRotation;
		this.logCorruption = logCorruption;
		this.hash = hash;
	}

	/**
	 * Dekoduje obiekt CLIDE Log Hash.
	 * @param object
	 * @throws CodingException
	 */
	public CLIDELogHash(ASN1Object object) throws CodingException {
		decode(object);
	}

	/**
	 * @see ASN1Type#decode(ASN1Object)
	 */
	public void decode(ASN1Object objectToDecode) throws CodingException {
		if (!(objectToDecode instanceof SEQUENCE))
			throw new CodingException("Object is not CLIDELogHash");
		SEQUENCE sequence = (SEQUENCE) objectToDecode;
		int size = sequence.countComponents();
		// Any other count, including an empty sequence, is rejected before any element is read.
		if (3 != size)
			throw new CodingException("Object is not CLIDELogHash");

		ASN1Object[] components = new ASN1Object[3];
		ASN1Object asn1Object = sequence.getComponentAt(0);
		if (!(asn1Object instanceof BOOLEAN))
			throw new CodingException("Object is not CLIDELogHash");
		else
			components[0] = asn1Object;
		asn1Object = sequence.getComponentAt(1);
		if (!(asn1Object instanceof BOOLEAN))
			throw new CodingException("Object is not CLIDELogHash");
		else
			components[1] = asn1Object;
	    asn1Object = sequence.getComponentAt(2);
	    if (!(asn1Object instanceof OCTET_STRING))
	           throw new CodingException("Object is not CLIDELogHash");
	        else
	            components[2] = asn1Object;
		// Fields change only after all three element types have matched, so a rejected input
		// leaves the object as it was.
		logRotation = (BOOLEAN) components[0];
		logCorruption = (BOOLEAN) components[1];
		hash = (OCTET_STRING) components[2];
		}
	
	/**
	 * @see ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE result = new SEQUENCE();
		// The order must match decode: both flags first, then the hash.
		result.addComponent(logRotation);
		result.addComponent(logCorruption);
		result.addComponent(hash);
		return result;
	}

	/**
	 * @return Returns the logRotation.
	 */
	public BOOLEAN getLogRotation() {
		return logRotation;
	}

	/**
	 * @return Returns the logCorruption.
	 */
	public BOOLEAN getLogCorruption() {
		return logCorruption;
	}
	/**
	 * @return Returns the Hash.
	 */
	public OCTET_STRING getHash() {
		return hash;
	}
}
