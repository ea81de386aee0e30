/*
 * Holds a signer-attribute value as claimed attributes, a certified attribute certificate, or
 * both, with null marking a choice that did not occur. decode fills the two fields from the tagged
 * CHOICE elements. toASN1Object writes at most one element per choice, claimed first, so a
 * re-encoded value can differ in element count from what was decoded.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.attr.AttributeCertificate;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wartość atrybutu id-aa-ets-signerAttr (ETSI TS 101 733).
 * 
 * <pre>
 * SignerAttribute ::= SEQUENCE OF CHOICE {
 *     claimedAttributes    [0] ClaimedAttributes,     -- SEQUENCE OF Attribute
 *     certifiedAttributes  [1] CertifiedAttributes    -- AttributeCertificate
 * }
 * </pre>
 */
public class SignerAttribute extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.18", "id-aa-ets-signerAttr");

	static {
		// Registration maps this OID to the class for IAIK's attribute parsing.
		AttributeValue.register(oid, SignerAttribute.class);
	}

	private List<Attribute> claimedAttributes;
	private AttributeCertificate certifiedAttributes;

	public SignerAttribute() {
	}

	public boolean isClaimedAttributes() {
		// True after decode saw at least one [0] element, even an empty one.
		return claimedAttributes != null;
	}

	public boolean isCertifiedAttributes() {
		return certifiedAttributes != null;
	}

	public List<Attribute> getClaimedAttributes() {
		// Returns the internal list, so changes through it are written by the next toASN1Object.
		return claimedAttributes;
	}

	public AttributeCertificate getCertifiedAttributes() {
		return certifiedAttributes;
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Both fields are reset so that a choice absent from this input reads as null, not as a
		// leftover from an earlier decode.
		claimedAttributes = null;
		certifiedAttributes = null;
		for (int i = 0; i < obj.countComponents(); i++) {
			CON_SPEC choice = (CON_SPEC) obj.getComponentAt(i);
			ASN1Object value = choice.getValue();
			if (choice.getAsnType().getTag() == 0) {
				// Several [0] elements are merged into one list in order, and re-encoding writes
				// them as a single [0] element.
				if (claimedAttributes == null) {
					claimedAttributes = new ArrayList<Attribute>();
				}
				for (int j = 0; j < value.countComponents(); j++) {
					claimedAttributes.add(new Attribute(value.getComponentAt(j)));
				}
			} else if (choice.getAsnType().getTag() == 1) {
				try {
					// A later [1] element replaces an earlier one, so only the last attribute
					// certificate survives. The value is re-encoded to DER and parsed, and a
					// CertificateException becomes a CodingException.
					certifiedAttributes = new AttributeCertificate(DerCoder.encode(value));
				} catch (CertificateException e) {
					throw new CodingException("Błędny certyfikat atrybutów: " + e.getMessage());
				}
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		// With both fields null, as after the empty constructor, the result is an empty SEQUENCE.
		SEQUENCE seq = new SEQUENCE();
		if (claimedAttributes != null) {
			SEQUENCE claimed = new SEQUENCE();
			for (Attribute attr : claimedAttributes) {
				claimed.addComponent(attr.toASN1Object());
			}
			seq.addComponent(new CON_SPEC(0, claimed, false));
		}
		if (certifiedAttributes != null) {
			seq.addComponent(new CON_SPEC(1, certifiedAttributes.toASN1Object(), false));
		}
		return seq;
	}
}
