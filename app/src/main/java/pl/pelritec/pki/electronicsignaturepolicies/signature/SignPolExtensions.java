/*
 * Holds the RFC 3125 list of policy extensions as two Vectors that share indexes, one for OIDs and
 * one for raw values. Both addSignPolExtn and decode fill the two Vectors together. toASN1Object
 * and toString walk them in step, building one SEQUENCE of OID and OCTET STRING for each entry, in
 * insertion order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Rozszerzenia polityki podpisu (RFC 3125).
 * 
 * <pre>
 * SignPolExtensions ::= SEQUENCE OF SignPolExtn
 * SignPolExtn ::= SEQUENCE {
 *     extnID      OBJECT IDENTIFIER,
 *     extnValue   OCTET STRING
 * }
 * </pre>
 */
public class SignPolExtensions extends ParentStructure {

	/** Identyfikatory rozszerzeń, w kolejności kodowania. */
	private Vector<ObjectID> extnIDs = new Vector<ObjectID>();
	/** Wartości rozszerzeń (pod tymi samymi indeksami co identyfikatory). */
	private Vector<byte[]> extnValues = new Vector<byte[]>();

	public SignPolExtensions() {
	}

	public SignPolExtensions(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Dodaje rozszerzenie na koniec listy.
	 */
	public void addSignPolExtn(ObjectID extnID, byte[] extnValue) {
		// Adding to both Vectors in one call keeps their indexes aligned. The byte array is stored
		// as given, so later changes to that array show up when it is encoded. Duplicate OIDs are
		// kept.
		extnIDs.add(extnID);
		extnValues.add(extnValue);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Clearing first makes decode replace the list rather than add to it.
		extnIDs.clear();
		extnValues.clear();
		int n = obj.countComponents();
		for (int i = 0; i < n; i++) {
			ASN1Object extn = obj.getComponentAt(i);
			// Each entry must be an OID followed by an OCTET STRING, or the casts throw. Only the
			// octets are kept, so a value is stored as raw bytes.
			addSignPolExtn((ObjectID) extn.getComponentAt(0), ((OCTET_STRING) extn.getComponentAt(1)).getValue());
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < extnIDs.size(); i++) {
			SEQUENCE extn = new SEQUENCE();
			extn.addComponent(extnIDs.get(i));
			// The value is wrapped back into an OCTET STRING, which mirrors the getValue call in
			// decode.
			extn.addComponent(new OCTET_STRING(extnValues.get(i)));
			seq.addComponent(extn);
		}
		return seq;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < extnIDs.size(); i++) {
			sb.append("\nsignPolExtn: ");
			sb.append(extnIDs.get(i).getID());
			// Only the value's size is printed, never its contents. For example, a 3-byte value
			// prints as " (3 B)".
			sb.append(" (" + extnValues.get(i).length + " B)");
		}
		return sb.toString();
	}
}
