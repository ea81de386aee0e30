/*
 * Keeps an ordered list of OtherCertID references and writes them back in the same order. The list
 * is built either by hashing given certificates or by decoding each element of the attribute's
 * SEQUENCE. getCertificateRefs returns the internal list, so changes made through it appear in the
 * next toASN1Object.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wartość atrybutu id-aa-ets-certificateRefs (ETSI TS 101 733).
 * 
 * <pre>
 * CompleteCertificateRefs ::= SEQUENCE OF OtherCertID
 * </pre>
 */
public class CompleteCertificateRefs extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.21", "id-aa-ets-certificateRefs");

	static {
		// Registration maps this OID to the class for IAIK's attribute parsing.
		AttributeValue.register(oid, CompleteCertificateRefs.class);
	}

	private List<OtherCertID> certificateRefs = new ArrayList<OtherCertID>();

	public CompleteCertificateRefs() {
	}

	public CompleteCertificateRefs(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Tworzy odnośniki (skrót SHA-1, wystawca i numer seryjny) do podanych certyfikatów, w ich kolejności.
	 */
	public CompleteCertificateRefs(X509Certificate[] certs) throws CodingException {
		try {
			for (X509Certificate cert : certs) {
				// With SHA-1, OtherHash stores the bare sha1Hash form, and issuer and serial are
				// always added, so each encoded reference has two components.
				certificateRefs.add(new OtherCertID(cert, AlgorithmID.sha1));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CodingException("Brak algorytmu skrótu: " + e.getMessage());
		}
	}

	public Collection<OtherCertID> getCertificateRefs() {
		return certificateRefs;
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Clearing first means a repeated decode replaces earlier references instead of adding to
		// them.
		certificateRefs.clear();
		for (int i = 0; i < obj.countComponents(); i++) {
			certificateRefs.add(new OtherCertID(obj.getComponentAt(i)));
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		for (OtherCertID ref : certificateRefs) {
			seq.addComponent(ref.toASN1Object());
		}
		return seq;
	}
}
