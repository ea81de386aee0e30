package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Kwalifikator identyfikatora polityki podpisu (ETSI TS 101 733).
 * 
 * <pre>
 * SigPolicyQualifierInfo ::= SEQUENCE {
 *     sigPolicyQualifierId  SigPolicyQualifierId,
 *     sigQualifier          ANY DEFINED BY sigPolicyQualifierId
 * }
 * SPuri ::= IA5String     -- dla id-spq-ets-uri (1.2.840.113549.1.9.16.5.1)
 * </pre>
 */
public class SigPolicyQualifierInfo {

	public static final ObjectID id_spq_ets_uri = new ObjectID("1.2.840.113549.1.9.16.5.1", "id-spq-ets-uri");

	private ObjectID sigPolicyQualifierId;
	private ASN1Object sigQualifier;

	public SigPolicyQualifierInfo(ASN1Object obj) throws CodingException {
		sigPolicyQualifierId = (ObjectID) obj.getComponentAt(0);
		sigQualifier = obj.getComponentAt(1);
	}

	/** Kwalifikator URI polityki (SPuri). */
	public SigPolicyQualifierInfo(IA5String uri) {
		sigPolicyQualifierId = id_spq_ets_uri;
		sigQualifier = uri;
	}

	public ObjectID getSigPolicyQualifierId() {
		return sigPolicyQualifierId;
	}

	/** Adres polityki, gdy kwalifikator jest typu SPuri; inaczej {@code null}. */
	public IA5String getSPuri() {
		return sigQualifier instanceof IA5String ? (IA5String) sigQualifier : null;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(sigPolicyQualifierId);
		seq.addComponent(sigQualifier);
		return seq;
	}
}
