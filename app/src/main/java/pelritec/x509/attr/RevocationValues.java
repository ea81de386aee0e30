/*
 * Holds the CRLs and OCSP responses of a revocation-values attribute as parsed IAIK objects.
 * decode turns the [0] and [1] fields into the two vectors and accepts full OCSPResponse
 * structures as well as BasicOCSPResponse. toASN1Object writes the vectors back as the same tagged
 * fields. A null vector means the field is absent and an empty vector means it is present but
 * empty. The otherRevVals field is ignored on decode and never written.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.Response;

import java.security.cert.CRLException;
import java.util.Vector;

/**
 * Wartość atrybutu id-aa-ets-revocationValues (ETSI TS 101 733).
 * 
 * <pre>
 * RevocationValues ::= SEQUENCE {
 *     crlVals       [0] SEQUENCE OF CertificateList OPTIONAL,
 *     ocspVals      [1] SEQUENCE OF BasicOCSPResponse OPTIONAL,
 *     otherRevVals  [2] OtherRevVals OPTIONAL
 * }
 * </pre>
 * Odczytuje też atrybut revocationInfoArchival (Adobe), w którym zamiast BasicOCSPResponse są pełne OCSPResponse.
 */
public class RevocationValues extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.24", "id-aa-ets-revocationValues");

	static {
		// Registration maps this OID to the class for IAIK's attribute parsing.
		AttributeValue.register(oid, RevocationValues.class);
	}

	private Vector<X509CRL> crls;
	private Vector<BasicOCSPResponse> ocsps;

	public RevocationValues() {
	}

	public RevocationValues(Vector<X509CRL> crls, Vector<BasicOCSPResponse> ocsps) {
		// The vectors are stored by reference, so later changes by the caller change what gets
		// encoded.
		this.crls = crls;
		this.ocsps = ocsps;
	}

	/** Listy CRL; {@code null}, gdy atrybut ich nie zawiera. */
	public Vector<X509CRL> getCRLs() {
		return crls;
	}

	/** Odpowiedzi OCSP; {@code null}, gdy atrybut ich nie zawiera. */
	public Vector<BasicOCSPResponse> getOCSPs() {
		return ocsps;
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Resetting to null first means a field missing from this input reads back as null, not as
		// data from an earlier decode.
		crls = null;
		ocsps = null;
		for (int i = 0; i < obj.countComponents(); i++) {
			// Every component is cast to a context-tagged element; tags other than 0 and 1 fall
			// through both branches and are dropped.
			CON_SPEC component = (CON_SPEC) obj.getComponentAt(i);
			ASN1Object values = component.getValue();
			int tag = component.getAsnType().getTag();
			if (tag == 0) {
				crls = new Vector<X509CRL>();
				for (int j = 0; j < values.countComponents(); j++) {
					try {
						// Each CRL is re-encoded to DER and parsed, and a CRLException is turned
						// into a CodingException.
						crls.add(new X509CRL(DerCoder.encode(values.getComponentAt(j))));
					} catch (CRLException e) {
						throw new CodingException("Błędna lista CRL: " + e.getMessage());
					}
				}
			} else if (tag == 1) {
				ocsps = new Vector<BasicOCSPResponse>();
				for (int j = 0; j < values.countComponents(); j++) {
					ASN1Object ocsp = values.getComponentAt(j);
					byte[] encoded = DerCoder.encode(ocsp);
					// A full OCSPResponse starts with an ENUMERATED responseStatus, while a
					// BasicOCSPResponse starts with a SEQUENCE. The type of the first component
					// therefore tells the two apart.
					if (ocsp.getComponentAt(0) instanceof ENUMERATED) {
						// pełna odpowiedź OCSPResponse (revocationInfoArchival)
						Response response;
						try {
							response = new OCSPResponse(encoded).getResponse();
						} catch (Exception e) {
							throw new CodingException("Błędna odpowiedź OCSP: " + e.getMessage());
						}
						if (!(response instanceof BasicOCSPResponse)) {
							// Responses whose body is not a BasicOCSPResponse are skipped, so the
							// vector can be shorter than the encoded list.
							continue;
						}
						// Only the inner BasicOCSPResponse bytes are kept from here on, so
						// re-encoding writes the basic form even when a full response was read.
						encoded = response.getEncoded();
					}
					ocsps.add(new BasicOCSPResponse(encoded));
				}
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		if (crls != null) {
			SEQUENCE crlVals = new SEQUENCE();
			for (X509CRL crl : crls) {
				try {
					crlVals.addComponent(DerCoder.decode(crl.getEncoded()));
				} catch (CRLException e) {
					throw new CodingException("Błąd kodowania listy CRL: " + e.getMessage());
				}
			}
			// An empty CRL vector still writes an empty [0] field; only null leaves the field out.
			seq.addComponent(new CON_SPEC(0, crlVals, false));
		}
		if (ocsps != null) {
			SEQUENCE ocspVals = new SEQUENCE();
			for (BasicOCSPResponse ocsp : ocsps) {
				ocspVals.addComponent(DerCoder.decode(ocsp.getEncoded()));
			}
			seq.addComponent(new CON_SPEC(1, ocspVals, false));
		}
		return seq;
	}
}
