/*
 * Holds the certificates of a certValues attribute as raw ASN.1 trees. The trees come either from
 * a decoded attribute value or from Java certificates, and toASN1Object wraps them back into a
 * SEQUENCE in the same order. Certificates are parsed into IAIK objects only when getCertificates
 * is called, so a malformed element shows up there as a CertificateException, not during decode.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Wartość atrybutu id-aa-ets-certValues (ETSI TS 101 733).
 * 
 * <pre>
 * CertificateValues ::= SEQUENCE OF Certificate
 * </pre>
 */
public class CertificateValues extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.23", "id-aa-ets-certValues");

	static {
		// Registering the class under this OID lets IAIK's attribute handling create a
		// CertificateValues when it meets this attribute type.
		AttributeValue.register(oid, CertificateValues.class);
	}

	/** Certyfikaty w postaci ASN.1, w kolejności atrybutu. */
	private List<ASN1Object> certificates = new ArrayList<ASN1Object>();

	public CertificateValues() {
	}

	public CertificateValues(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public CertificateValues(X509Certificate[] certs) throws CodingException {
		try {
			for (X509Certificate cert : certs) {
				// Each certificate's DER encoding is parsed into an ASN.1 tree, so toASN1Object
				// can add it back without re-encoding the certificate object.
				certificates.add(DerCoder.decode(cert.getEncoded()));
			}
		} catch (CertificateEncodingException e) {
			throw new CodingException("Błąd kodowania certyfikatu: " + e.getMessage());
		}
	}

	public iaik.x509.X509Certificate[] getCertificates() throws CertificateException {
		iaik.x509.X509Certificate[] certs = new iaik.x509.X509Certificate[certificates.size()];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = new iaik.x509.X509Certificate(DerCoder.encode(certificates.get(i)));
		}
		return certs;
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Clearing first means a second decode replaces the list rather than appending to it.
		certificates.clear();
		for (int i = 0; i < obj.countComponents(); i++) {
			certificates.add(obj.getComponentAt(i));
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		for (ASN1Object cert : certificates) {
			seq.addComponent(cert);
		}
		return seq;
	}
}
