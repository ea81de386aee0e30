package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

/**
 * Oświadczenie QC o typie podpisu podmiotu (certyfikaty z PL): 1 - we własnym imieniu,
 * 2 - upoważniony przedstawiciel, 3 - członek organu.
 * 
 * <pre>
 * SubjectSignatureType ::= ENUMERATED   -- przyjmowany jest też INTEGER
 * </pre>
 */
public class SubjectSignatureTypeQCStatement extends QCStatementInfo {

	/** Identyfikator oświadczenia (łuk 1.2.616 - Polska). */
	public static final ObjectID statementID = new ObjectID("1.2.616.1.113527.2.5.1.7", "SubjectSignatureType");

	private int subjectSignatureType;

	public SubjectSignatureTypeQCStatement() {
	}

	public int getSubjectSignatureType() {
		return subjectSignatureType;
	}

	public ObjectID getStatementID() {
		return statementID;
	}

	public void decode(ASN1Object obj) throws CodingException {
		if (obj instanceof ENUMERATED) {
			subjectSignatureType = ((ENUMERATED) obj).getValue().intValue();
		} else if (obj instanceof INTEGER) {
			subjectSignatureType = ((INTEGER) obj).getValue().intValue();
		} else {
			throw new CodingException("Nieprawidłowy typ podpisu: " + obj);
		}
		value = obj;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return new ENUMERATED(subjectSignatureType);
	}
}
