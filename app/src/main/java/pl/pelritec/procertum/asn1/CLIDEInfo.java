package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

import java.math.BigInteger;

/**
 * ASN.1 SEQUENCE holding, in this order, an optional version INTEGER, CLIDEPrivKeyInfo, the
 * clideReqId OCTET STRING, CLIDELogHash and an optional bicasContract OCTET STRING.
 */
public class CLIDEInfo implements ASN1Type {
	// Klasa implementuje atrybut ASN.1 clideInfo (identyfikator 1.2.616.1.113527.3.1.1.2)

	/**
	 * Identyfikator obiektowy atrybutu.
	 */
	public static ObjectID objectID = new ObjectID("1.2.616.1.113527.3.1.1.2", "clideInfoId");

	/**
	 * Null when the version is absent, and toASN1Object then leaves it out.
	 */
	private INTEGER version;
	private CLIDEPrivKeyInfo privKeyInfo;
	private OCTET_STRING clideReqId;
	private CLIDELogHash logHash;
	/**
	 * Null when absent; when present it is always the last element of the encoding.
	 */
	private OCTET_STRING bicasContract;

	/**
	 * Tworzy obiekt CLIDEInfo
	 * @param privKeyInfo
	 * @param clideReqId
	 * @param logHash
	 */
	public CLIDEInfo(CLIDEPrivKeyInfo privKeyInfo, byte[] clideReqId, CLIDELogHash logHash) {
		// A null version is omitted from the encoding rather than written as a default value.
		this(null, privKeyInfo, new OCTET_STRING(clideReqId), logHash, null);
	}

	/**
	 * Tworzy obiekt CLIDEInfo
	 * @param version
	 * @param privKeyInfo
	 * @param clideReqId
	 * @param logHash
	 */
	public CLIDEInfo(int version, CLIDEPrivKeyInfo privKeyInfo, byte[] clideReqId, CLIDELogHash logHash) {
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, null);
	}

	/**
	 * Tworzy obiekt CLIDEInfo
	 * @param version
	 * @param privKeyInfo
	 * @param clideReqId
	 * @param logHash
	 */
	public CLIDEInfo(BigInteger version, CLIDEPrivKeyInfo privKeyInfo, byte[] clideReqId, CLIDELogHash logHash) {
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, null);
	}

	/**
	 * Tworzy obiekt CLIDEInfo
	 * @param privKeyInfo
	 * @param clideReqId
	 * @param logHash
	 * @param bicasContract
	 */
	public CLIDEInfo(CLIDEPrivKeyInfo privKeyInfo, byte[] clideReqId, CLIDELogHash logHash, byte[] bicasContract) {
		this(null, privKeyInfo, new OCTET_STRING(clideReqId), logHash, new OCTET_STRING(bicasContract));
	}

	/**
	 * Tworzy obiekt CLIDEInfo
	 * @param version
	 * @param privKeyInfo
	 * @param clideReqId
	 * @param logHash
	 * @param bicasContract
	 */
	public CLIDEInfo(int version, CLIDEPrivKeyInfo privKeyInfo, byte[] clideReqId, CLIDELogHash logHash, byte[] bicasContract) {
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, new OCTET_STRING(bicasContract));
	}

	/**
	 * Tworzy obiekt CLIDEInfo
	 * @param version
	 * @param privKeyInfo
	 * @param clideReqId
	 * @param logHash
	 * @param bicasContract
	 */
	public CLIDEInfo(BigInteger version, CLIDEPrivKeyInfo privKeyInfo, byte[] clideReqId, CLIDELogHash logHash, byte[] bicasContract) {
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, new OCTET_STRING(bicasContract));
	}

	/**
	 * Tworzy obiekt CLIDEInfo
	 * @param version
	 * @param privKeyInfo
	 * @param clideReqId
	 * @param logHash
	 * @param bicasContract
	 */
	public CLIDEInfo(INTEGER version, CLIDEPrivKeyInfo privKeyInfo, OCTET_STRING clideReqId, CLIDELogHash logHash, OCTET_STRING bicasContract) {
		// Values are stored as given with no null checks; toASN1Object calls methods on
		// privKeyInfo and logHash, so those two must be set.
		this.version = version;
		this.privKeyInfo = privKeyInfo;
		this.clideReqId = clideReqId;
		this.logHash = logHash;
		this.bicasContract = bicasContract;
	}

	/**
	 * Dekoduje obiekt CLIDEInfo.
	 * @param object
	 * @throws CodingException
	 */
	public CLIDEInfo(ASN1Object object) throws CodingException {
		decode(object);
	}

	/**
	 * Dekoduje obiekt.
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object objectToDecode) throws CodingException {
		if (!(objectToDecode instanceof SEQUENCE))
			throw new CodingException("Object is not CLIDEInfo");
		SEQUENCE sequence = (SEQUENCE) objectToDecode;
		int size = sequence.countComponents();
		// Three elements is the minimum (key info, request id, log hash) and five means both
		// optional parts are present.
		if (size <3 || size > 5 )
			throw new CodingException("Object is not CLIDEInfo");
		
		// Slots follow field positions, not element positions, so slot 0 stays null when the
		// version is missing.
		Object[] components = new Object[5];
		ASN1Object asn1Object;
		int componentNumber = 0;
		for (int j=0; j<size; j++){
			asn1Object = sequence.getComponentAt(j);
		// A first element that is not an INTEGER skips slot 0 and falls through to be decoded as
		// key info. For example, a four-element sequence starting with an INTEGER fills slots 0 to
		// 3, and one starting with a SEQUENCE fills slots 1 to 4.
		switch (componentNumber) {
		case 0:
			if (asn1Object instanceof INTEGER){
				components[componentNumber]=asn1Object;	
				break;
			}
			// brak wersji - element jest juz informacja o kluczu
			componentNumber++;
		case 1:
			try {
				components[componentNumber] = new CLIDEPrivKeyInfo(asn1Object);
			} catch (CodingException e) {
				// The nested decoder's message is replaced by this class's own message.
				throw new CodingException("Object is not CLIDEInfo");
			}
			break;
		case 2:
			if (!(asn1Object instanceof OCTET_STRING))
				throw new CodingException("Object is not CLIDEInfo");
			components[componentNumber] = asn1Object;
			break;
		case 3:
			try {
				components[componentNumber] = new CLIDELogHash(asn1Object);
			} catch (CodingException e) {
				throw new CodingException("Object is not CLIDEInfo");
			}
			break;
		case 4:
			if (!(asn1Object instanceof OCTET_STRING))
				throw new CodingException("Object is not CLIDEInfo");
			components[componentNumber] = asn1Object;
			break;
		}
		componentNumber++;
		}
		if (components[3] == null || componentNumber > 5)
			throw new CodingException("Object is not CLIDEInfo");
		// Fields are assigned only after every element has passed its check, so a rejected input
		// leaves the previous values in place.
		version = (INTEGER) components[0];
		privKeyInfo = (CLIDEPrivKeyInfo) components[1];
		clideReqId = (OCTET_STRING) components[2];
		logHash = (CLIDELogHash) components[3];
		bicasContract = (OCTET_STRING) components[4];
	}

	/**
	 * Tworzy reprezentację obiektu jako ASN1Object
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE result = new SEQUENCE();
		// Optional parts are written only when set, which matches decode accepting 3 to 5
		// elements.
		if (null != version)
			result.addComponent(version);
		result.addComponent(privKeyInfo.toASN1Object());
		result.addComponent(clideReqId);
		result.addComponent(logHash.toASN1Object());
		if (null != bicasContract)
			result.addComponent(bicasContract);
		return result;
	}

	/**
	 * @return Returns the version.
	 */
	public INTEGER getVersion() {
		return version;
	}

	/**
	 * @return Returns the privKeyInfo.
	 */
	public CLIDEPrivKeyInfo getPrivKeyInfo() {
		return privKeyInfo;
	}

	/**
	 * @return Returns the clideReqId.
	 */
	public OCTET_STRING getClideReqId() {
		return clideReqId;
	}

	/**
	 * @return Returns the logHash.
	 */
	public CLIDELogHash getLogHash() {
		return logHash;
	}
	
	/**
	 * @return Returns the bicasContract.
	 */
	public OCTET_STRING getBicasContract() {
		return bicasContract;
	}

	/**
	 * Transponuje obiekt do atrybutu.
	 * @return Atrybut.
	 */
	public Attribute getAttribute() {
		// The attribute captures the encoding as it is at the moment of this call.
		return new CLIDEInfoAttribute(this);
	}
}
