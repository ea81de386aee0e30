/*
 * Stores revocation references as two parallel lists, one CRL collection and one OCSP collection
 * per CrlOcspRef, so index i in both lists describes the same entry. The building constructor and
 * decode both add to the two lists together, which keeps their sizes equal. toASN1Object relies on
 * this by walking crlRefs and reading ocspRefs at the same index. Empty collections are left out
 * of the encoding, and otherRev fields are skipped on decode and never written.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wartość atrybutu id-aa-ets-revocationRefs (ETSI TS 101 733).
 * 
 * <pre>
 * CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef
 * CrlOcspRef ::= SEQUENCE {
 *     crlids    [0] CRLListID OPTIONAL,      -- SEQUENCE { crls SEQUENCE OF CrlValidatedID }
 *     ocspids   [1] OcspListID OPTIONAL,     -- SEQUENCE { ocspResponses SEQUENCE OF OcspResponsesID }
 *     otherRev  [2] OtherRevRefs OPTIONAL
 * }
 * </pre>
 * Element i list {@link #getCRLRefs()} i {@link #getOCSPRefs()} odpowiada i-temu CrlOcspRef (pusty, gdy brak).
 */
public class CompleteRevocationRefs extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.22", "id-aa-ets-revocationRefs");

	static {
		AttributeValue.register(oid, CompleteRevocationRefs.class);
	}

	/**
	 * Each inner collection may be empty but is never null, because every path adds a freshly
	 * created list.
	 */
	private List<Collection<CrlValidatedID>> crlRefs = new ArrayList<Collection<CrlValidatedID>>();
	private List<Collection<OcspResponsesID>> ocspRefs = new ArrayList<Collection<OcspResponsesID>>();

	public CompleteRevocationRefs() {
	}

	public CompleteRevocationRefs(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Tworzy odnośniki (skrót SHA-1) do list CRL i odpowiedzi OCSP; i-te kolekcje obu list tworzą i-ty CrlOcspRef.
	 */
	public CompleteRevocationRefs(List<Collection<X509CRL>> crlVals, List<Collection<OCSPResponse>> ocspVals) throws CodingException {
		// The entry count is the longer input. For example, 2 CRL groups and 3 OCSP groups give 3
		// entries, the third with an empty CRL collection. A null list counts as size 0.
		int n = Math.max(crlVals == null ? 0 : crlVals.size(), ocspVals == null ? 0 : ocspVals.size());
		try {
			for (int i = 0; i < n; i++) {
				Collection<CrlValidatedID> crls = new ArrayList<CrlValidatedID>();
				// Missing positions and null groups both produce an empty collection instead of
				// skipping the index, so pairing by position still holds.
				if (crlVals != null && i < crlVals.size() && crlVals.get(i) != null) {
					for (X509CRL crl : crlVals.get(i)) {
						crls.add(new CrlValidatedID(crl, AlgorithmID.sha1));
					}
				}
				Collection<OcspResponsesID> ocsps = new ArrayList<OcspResponsesID>();
				if (ocspVals != null && i < ocspVals.size() && ocspVals.get(i) != null) {
					for (OCSPResponse ocsp : ocspVals.get(i)) {
						// Only responses whose body is a BasicOCSPResponse are referenced; others
						// are dropped silently, which can leave the OCSP collection empty.
						if (ocsp.getResponse() instanceof BasicOCSPResponse) {
							ocsps.add(new OcspResponsesID((BasicOCSPResponse) ocsp.getResponse(), AlgorithmID.sha1));
						}
					}
				}
				crlRefs.add(crls);
				ocspRefs.add(ocsps);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CodingException("Brak algorytmu skrótu: " + e.getMessage());
		}
	}

	public List<Collection<CrlValidatedID>> getCRLRefs() {
		return crlRefs;
	}

	public List<Collection<OcspResponsesID>> getOCSPRefs() {
		return ocspRefs;
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public void decode(ASN1Object obj) throws CodingException {
		crlRefs.clear();
		ocspRefs.clear();
		for (int i = 0; i < obj.countComponents(); i++) {
			ASN1Object crlOcspRef = obj.getComponentAt(i);
			Collection<CrlValidatedID> crls = new ArrayList<CrlValidatedID>();
			Collection<OcspResponsesID> ocsps = new ArrayList<OcspResponsesID>();
			for (int j = 0; j < crlOcspRef.countComponents(); j++) {
				// Every field of a CrlOcspRef is cast to a context-tagged element; tag 2
				// (otherRev) and any other tag are skipped below.
				CON_SPEC component = (CON_SPEC) crlOcspRef.getComponentAt(j);
				int tag = component.getAsnType().getTag();
				if (tag != 0 && tag != 1) {
					continue;
				}
				// CRLListID i OcspListID: SEQUENCE z jedną listą
				ASN1Object list = component.getValue().getComponentAt(0);
				for (int k = 0; k < list.countComponents(); k++) {
					if (tag == 0) {
						crls.add(new CrlValidatedID(list.getComponentAt(k)));
					} else {
						ocsps.add(new OcspResponsesID(list.getComponentAt(k)));
					}
				}
			}
			// Both collections are added even when empty, so an entry with no readable fields
			// still keeps its index.
			crlRefs.add(crls);
			ocspRefs.add(ocsps);
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < crlRefs.size(); i++) {
			SEQUENCE crlOcspRef = new SEQUENCE();
			// An empty collection writes no field. When both are empty the entry encodes as an
			// empty SEQUENCE, which decode reads back as two empty collections.
			if (!crlRefs.get(i).isEmpty()) {
				SEQUENCE crls = new SEQUENCE();
				for (CrlValidatedID crl : crlRefs.get(i)) {
					crls.addComponent(crl.toASN1Object());
				}
				SEQUENCE crlListID = new SEQUENCE();
				crlListID.addComponent(crls);
				// The tagged field wraps a one-field CRLListID SEQUENCE around the list, the same
				// nesting that decode unpacks via component 0.
				crlOcspRef.addComponent(new CON_SPEC(0, crlListID, false));
			}
			if (!ocspRefs.get(i).isEmpty()) {
				SEQUENCE ocsps = new SEQUENCE();
				for (OcspResponsesID ocsp : ocspRefs.get(i)) {
					ocsps.addComponent(ocsp.toASN1Object());
				}
				SEQUENCE ocspListID = new SEQUENCE();
				ocspListID.addComponent(ocsps);
				crlOcspRef.addComponent(new CON_SPEC(1, ocspListID, false));
			}
			seq.addComponent(crlOcspRef);
		}
		return seq;
	}
}
