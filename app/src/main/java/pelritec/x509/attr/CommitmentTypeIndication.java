/*
 * Represents a commitment-type indication as an identifier OID plus an optional qualifier block.
 * The qualifier block is kept as raw ASN.1, so a decoded value re-encodes with its qualifiers
 * unchanged. Values come from decode or from the OID constructor, to which a caller can pass one
 * of the public proofOf constants. toASN1Object writes the OID first and the qualifiers only when
 * present.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;

/**
 * Wartość atrybutu id-aa-ets-commitmentType (ETSI TS 101 733).
 * 
 * <pre>
 * CommitmentTypeIndication ::= SEQUENCE {
 *     commitmentTypeId          CommitmentTypeIdentifier,
 *     commitmentTypeQualifier   SEQUENCE SIZE (1..MAX) OF CommitmentTypeQualifier OPTIONAL
 * }
 * </pre>
 */
public class CommitmentTypeIndication extends AttributeValue {

	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.16", "id-aa-ets-commitmentType");

	public static final ObjectID proofOfOrigin = new ObjectID("1.2.840.113549.1.9.16.6.1", "id-cti-ets-proofOfOrigin");
	public static final ObjectID proofOfReceipt = new ObjectID("1.2.840.113549.1.9.16.6.2", "id-cti-ets-proofOfReceipt");
	public static final ObjectID proofOfDelivery = new ObjectID("1.2.840.113549.1.9.16.6.3", "id-cti-ets-proofOfDelivery");
	public static final ObjectID proofOfSender = new ObjectID("1.2.840.113549.1.9.16.6.4", "id-cti-ets-proofOfSender");
	public static final ObjectID proofOfApproval = new ObjectID("1.2.840.113549.1.9.16.6.5", "id-cti-ets-proofOfApproval");
	public static final ObjectID proofOfCreation = new ObjectID("1.2.840.113549.1.9.16.6.6", "id-cti-ets-proofOfCreation");

	static {
		// Registration maps this OID to the class, so IAIK's attribute handling can instantiate it
		// when parsing.
		AttributeValue.register(objectID, CommitmentTypeIndication.class);
	}

	private ObjectID commitmentTypeIdentifier;
	/** Kwalifikatory w postaci ASN.1 (zachowywane przy ponownym kodowaniu); {@code null}, gdy brak. */
	private ASN1Object commitmentTypeQualifier;

	/**
	 * Leaves the identifier null, so decode has to run before the value is read or encoded.
	 */
	public CommitmentTypeIndication() {
	}

	/**
	 * Built this way the qualifier stays null, so toASN1Object yields a one-element SEQUENCE
	 * holding only the OID.
	 */
	public CommitmentTypeIndication(ObjectID commitmentTypeIdentifier) {
		this.commitmentTypeIdentifier = commitmentTypeIdentifier;
	}

	public CommitmentTypeIndication(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public ObjectID getCommitmentTypeIdentifier() {
		return commitmentTypeIdentifier;
	}

	public ObjectID getAttributeType() {
		return objectID;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// The first component is cast to ObjectID, so a value starting with any other type fails
		// with a ClassCastException rather than a CodingException.
		commitmentTypeIdentifier = (ObjectID) obj.getComponentAt(0);
		// The qualifier is set to null when only the OID is present, so decoding over an existing
		// object does not keep stale qualifiers.
		commitmentTypeQualifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(commitmentTypeIdentifier);
		if (commitmentTypeQualifier != null) {
			seq.addComponent(commitmentTypeQualifier);
		}
		return seq;
	}
}
