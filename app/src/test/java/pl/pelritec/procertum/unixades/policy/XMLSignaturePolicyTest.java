/*
 * Parses a small inline policy and checks two things: XMLSignaturePolicy keeps the exact input
 * bytes, and XAdESPolicyInfo built on it answers from the parsed tree. It checks the policy
 * identifier, the revocation requirements for end and CA certificates, the mandated signed and
 * unsigned properties, the trust points and the commitment rules. The caution period is read
 * through the element tree's getters.
 */
package pl.pelritec.procertum.unixades.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

import org.junit.Test;

import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;

/**
 * Odczyt polityki podpisu XAdES w formacie ETSI TR 102 038 i jej interpretacja przez XAdESPolicyInfo.
 */
public class XMLSignaturePolicyTest {

	/**
	 * Mandates one signed and one unsigned property by OID. It requires ocspCheck for the signer's
	 * certificate and clrCheck for CA certificates, leaves SignerTrustTrees empty, sets a caution
	 * period of 0 days 1 hour 2 minutes 3 seconds, and has one commitment rule holding only Empty.
	 */
	private static final String POLICY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<SignaturePolicy xmlns=\"http://uri.etsi.org/102038/v1.1.1#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\">\n"
			+ " <SignPolicyInfo>\n"
			+ "  <SignPolicyIdentifier><xades:Identifier Qualifier=\"OIDAsURN\">urn:oid:1.2.3.4.5</xades:Identifier></SignPolicyIdentifier>\n"
			+ "  <DateOfIssue>2024-01-01T00:00:00Z</DateOfIssue>\n"
			+ "  <SignatureValidationPolicy>\n"
			+ "   <CommonRules>\n"
			+ "    <SignerAndVerifierRules><SignerRules>\n"
			+ "     <MandatedSignedQProperties><QPropertyID>1.2.840.113549.1.9.5</QPropertyID></MandatedSignedQProperties>\n"
			+ "     <MandatedUnsignedQProperties><QPropertyID>1.2.840.113549.1.9.16.2.14</QPropertyID></MandatedUnsignedQProperties>\n"
			+ "    </SignerRules></SignerAndVerifierRules>\n"
			+ "    <SigningCertTrustCondition>\n"
			+ "     <SignerTrustTrees/>\n"
			+ "     <SignerRevReq><EndRevReq><EnuRevReq>ocspCheck</EnuRevReq></EndRevReq><CACerts><EnuRevReq>clrCheck</EnuRevReq></CACerts></SignerRevReq>\n"
			+ "    </SigningCertTrustCondition>\n"
			+ "    <TimeStampTrustCondition><CautionPeriod><DeltaDays>0</DeltaDays><DeltaHours>1</DeltaHours><DeltaMinutes>2</DeltaMinutes><DeltaSeconds>3</DeltaSeconds></CautionPeriod></TimeStampTrustCondition>\n"
			+ "   </CommonRules>\n"
			+ "   <CommitmentRules><CommitmentRule><SelCommitmentTypes><Empty/></SelCommitmentTypes></CommitmentRule></CommitmentRules>\n"
			+ "  </SignatureValidationPolicy>\n"
			+ " </SignPolicyInfo>\n"
			+ "</SignaturePolicy>\n";

	@Test
	public void readsTheElementTreeAndKeepsTheRawContent() throws Exception {
		// UTF-8 matches the encoding declared in the XML prolog.
		byte[] bytes = POLICY.getBytes("UTF-8");
		XMLSignaturePolicy policy = new XMLSignaturePolicy(new ByteArrayInputStream(bytes));
		// The content is returned byte for byte as read.
		assertArrayEquals(bytes, policy.getContent());

		XAdESPolicyInfo info = new XAdESPolicyInfo(policy);
		assertEquals("urn:oid:1.2.3.4.5", info.getPolicyId());
		// In XAdESPolicyInfo's codes, ocspCheck reads as 1 and clrCheck as 0.
		assertEquals(1, info.getEndEnuRevReqSigner());
		assertEquals(0, info.getCAEnuRevReqSigner());
		assertTrue(info.isSignedPropertyRequired(new ObjectID("1.2.840.113549.1.9.5")));
		// An OID that is not listed is not required.
		assertFalse(info.isSignedPropertyRequired(new ObjectID("1.2.840.113549.1.9.3")));
		assertTrue(info.isUnsignedPropertyRequired(new ObjectID("1.2.840.113549.1.9.16.2.14")));
		// An empty SignerTrustTrees element gives no trust points.
		assertTrue(info.getSignerTrustPoints().isEmpty());
		// DeltaHours, written as 1, is read as a BigInteger through the nested getters.
		assertEquals(BigInteger.ONE, policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
				.getTimeStampTrustCondition().getCautionPeriod().getDeltaHours());
		// A rule whose SelCommitmentTypes holds only Empty does not count as non-empty.
		assertFalse(info.hasNonEmptyCommitmentRules());
	}
}
