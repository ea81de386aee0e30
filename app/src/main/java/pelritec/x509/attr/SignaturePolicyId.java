/*
 * Represents an explicit signature policy: the policy OID, its hash as an algorithm plus value,
 * and optional qualifiers kept as a raw SEQUENCE. Values come from the three-argument constructor,
 * optionally followed by setSigPolicyQualifiers, or from decode. getSigQualifiers reads the
 * qualifiers back by parsing each entry through SigPolicyQualifierInfo and keeping the URI ones.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;

/**
 * Wartość atrybutu id-aa-ets-sigPolicyId w postaci jawnego identyfikatora polityki (ETSI TS 101 733).
 * 
 * <pre>
 * SignaturePolicyId ::= SEQUENCE {
 *     sigPolicyId          SigPolicyId,             -- OBJECT IDENTIFIER
 *     sigPolicyHash        SigPolicyHash,           -- OtherHashAlgAndValue
 *     sigPolicyQualifiers  SEQUENCE SIZE (1..MAX) OF SigPolicyQualifierInfo OPTIONAL
 * }
 * </pre>
 */
public class SignaturePolicyId extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.15", "id-aa-ets-sigPolicyId");

	private ObjectID sigPolicyId;
	/**
	 * The policy hash always carries an explicit algorithm, unlike OtherHash's bare SHA-1 form, so
	 * algorithm and value are stored separately.
	 */
	private AlgorithmID hashAlgorithm;
	private OCTET_STRING hashValue;
	private SEQUENCE sigPolicyQualifiers;

	/**
	 * Leaves every field null, so decode has to fill them before the getters or toASN1Object are
	 * used.
	 */
	public SignaturePolicyId() {
	}

	public SignaturePolicyId(ObjectID sigPolicyId, AlgorithmID hashAlgorithm, OCTET_STRING hashValue) {
		this.sigPolicyId = sigPolicyId;
		this.hashAlgorithm = hashAlgorithm;
		this.hashValue = hashValue;
	}

	public SignaturePolicyId(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Ustawia kwalifikatory polityki: każdy adres staje się kwalifikatorem SPuri.
	 */
	public void setSigPolicyQualifiers(IA5String[] uris) {
		// Earlier qualifiers are replaced, not extended. An empty array gives an empty SEQUENCE,
		// which toASN1Object still writes because only null is omitted.
		sigPolicyQualifiers = new SEQUENCE();
		for (IA5String uri : uris) {
			sigPolicyQualifiers.addComponent(new SigPolicyQualifierInfo(uri).toASN1Object());
		}
	}

	public ObjectID getSigPolicyID() {
		return sigPolicyId;
	}

	public AlgorithmID getHashAlgorithm() {
		return hashAlgorithm;
	}

	public byte[] getHashValue() {
		// Returns the bytes inside the OCTET STRING, or null while no hash is set.
		return hashValue == null ? null : hashValue.getValue();
	}

	/** Kwalifikatory (SEQUENCE OF SigPolicyQualifierInfo) lub {@code null}, gdy ich brak. */
	public SEQUENCE getSigPolicyQualifiers() {
		return sigPolicyQualifiers;
	}

	/** Adresy polityki z kwalifikatorów SPuri lub {@code null}, gdy kwalifikatorów brak. */
	public IA5String[] getSigQualifiers() throws CodingException {
		// Null means there is no qualifiers field at all; when qualifiers exist but none is a URI,
		// the result is an empty array.
		if (sigPolicyQualifiers == null) {
			return null;
		}
		java.util.List<IA5String> uris = new java.util.ArrayList<IA5String>();
		for (int i = 0; i < sigPolicyQualifiers.countComponents(); i++) {
			// getSPuri yields null for a qualifier value that is not an IA5String, and such
			// entries are dropped. Example: qualifiers [URI a, non-URI, URI b] give an array of
			// two.
			IA5String uri = new SigPolicyQualifierInfo(sigPolicyQualifiers.getComponentAt(i)).getSPuri();
			if (uri != null) {
				uris.add(uri);
			}
		}
		return uris.toArray(new IA5String[uris.size()]);
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public void decode(ASN1Object obj) throws CodingException {
		sigPolicyId = (ObjectID) obj.getComponentAt(0);
		ASN1Object hash = obj.getComponentAt(1);
		hashAlgorithm = new AlgorithmID(hash.getComponentAt(0));
		hashValue = (OCTET_STRING) hash.getComponentAt(1);
		// Components after the third are not read, and the third is cast to SEQUENCE.
		sigPolicyQualifiers = obj.countComponents() > 2 ? (SEQUENCE) obj.getComponentAt(2) : null;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE hash = new SEQUENCE();
		hash.addComponent(hashAlgorithm.toASN1Object());
		// The stored OCTET STRING is written as is, so a decoded value reuses its original hash
		// object.
		hash.addComponent(hashValue);
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(sigPolicyId);
		seq.addComponent(hash);
		if (sigPolicyQualifiers != null) {
			seq.addComponent(sigPolicyQualifiers);
		}
		return seq;
	}
}
