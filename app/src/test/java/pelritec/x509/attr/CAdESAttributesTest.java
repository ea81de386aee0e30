/*
 * Round-trip tests for CAdES attribute classes: each test builds a value, DER-encodes and decodes
 * it with the IAIK coder, and checks that the rebuilt object still holds what was put in.
 */
package pelritec.x509.attr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import org.junit.Test;

/**
 * Kodowanie i dekodowanie wartości atrybutów CAdES (ETSI TS 101 733).
 */
public class CAdESAttributesTest {

	@Test
	public void commitmentTypeIndicationIsReadBackFromTheAttribute() throws Exception {
		CommitmentTypeIndication cti = new CommitmentTypeIndication(CommitmentTypeIndication.proofOfApproval);
		Attribute attr = new Attribute(CommitmentTypeIndication.objectID, new ASN1Object[] { cti.toASN1Object() });
		// The value is wrapped in an Attribute before encoding, so reading it back also goes
		// through the Attribute's value accessor.
		Attribute decoded = new Attribute(DerCoder.decode(DerCoder.encode(attr.toASN1Object())));
		CommitmentTypeIndication back = new CommitmentTypeIndication(decoded.getAttributeValue().toASN1Object());
		assertEquals(CommitmentTypeIndication.proofOfApproval, back.getCommitmentTypeIdentifier());
	}

	@Test
	public void signaturePolicyIdKeepsHashAndUriQualifier() throws Exception {
		// A 32-byte hash, the SHA-256 length, with the first byte set, so a value lost or shifted
		// in coding would not compare equal.
		byte[] hash = new byte[32];
		hash[0] = 7;
		SignaturePolicyId spi = new SignaturePolicyId(new ObjectID("1.2.3.4"), AlgorithmID.sha256, new OCTET_STRING(hash));
		spi.setSigPolicyQualifiers(new IA5String[] { new IA5String("http://policy.example/p.der") });
		SignaturePolicyId back = new SignaturePolicyId(DerCoder.decode(DerCoder.encode(spi.toASN1Object())));
		assertEquals("1.2.3.4", back.getSigPolicyID().getID());
		assertEquals(AlgorithmID.sha256, back.getHashAlgorithm());
		assertArrayEquals(hash, back.getHashValue());
		assertEquals(1, back.getSigQualifiers().length);
		assertEquals("http://policy.example/p.der", back.getSigQualifiers()[0].getValue());
		// The qualifier is also read in raw form to check that the string was stored under the URI
		// qualifier id.
		SigPolicyQualifierInfo q = new SigPolicyQualifierInfo(back.getSigPolicyQualifiers().getComponentAt(0));
		assertTrue(q.getSigPolicyQualifierId().equals(SigPolicyQualifierInfo.id_spq_ets_uri));
	}

	@Test
	public void emptyRevocationValuesAndRefsRoundTrip() throws Exception {
		// Empty CRL and OCSP collections must come back as empty lists.
		RevocationValues rv = new RevocationValues(new java.util.Vector<iaik.x509.X509CRL>(),
				new java.util.Vector<iaik.x509.ocsp.BasicOCSPResponse>());
		RevocationValues back = new RevocationValues();
		back.decode(DerCoder.decode(DerCoder.encode(rv.toASN1Object())));
		assertEquals(0, back.getCRLs().size());
		assertEquals(0, back.getOCSPs().size());

		// One empty CRL group and null OCSP refs; after decoding, the CRL side keeps its single
		// group and the OCSP side's first group is empty, so null is read back as an empty group.
		CompleteRevocationRefs refs = new CompleteRevocationRefs(
				java.util.Arrays.<java.util.Collection<iaik.x509.X509CRL>> asList(new java.util.ArrayList<iaik.x509.X509CRL>()),
				null);
		CompleteRevocationRefs refsBack = new CompleteRevocationRefs(DerCoder.decode(DerCoder.encode(refs.toASN1Object())));
		assertEquals(1, refsBack.getCRLRefs().size());
		assertTrue(refsBack.getOCSPRefs().get(0).isEmpty());
	}
}
