/*
 * Round-trips electronic signature policy structures through DER with the IAIK ASN.1 classes. Each
 * test builds a policy object or a raw ASN.1 sequence, encodes it with DerCoder, decodes it back
 * into the policy class and checks the fields. The cases are CommonRules holding only a signing
 * certificate trust condition, SignPolExtensions and DirectoryString, and NameConstraints whose
 * subtrees leave out the DEFAULT minimum.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

import org.junit.Test;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.GeneralSubtree;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.NameConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.EnuRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.RevReq;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;

/**
 * Kodowanie i dekodowanie struktur polityki podpisu RFC 3125.
 */
public class CommonRulesTest {

	@Test
	public void signingCertTrustConditionRoundTrips() throws Exception {
		// End-certificate requirement 1 and CA requirement 0 differ, so the decoded values show
		// the two fields were not swapped.
		CertRevReq revReq = new CertRevReq(new RevReq(new EnuRevReq(1)), new RevReq(new EnuRevReq(0)));
		SigningCertTrustCondition sctc = new SigningCertTrustCondition(new CertificateTrustTrees(), revReq);
		// CommonRules ::= SEQUENCE { ..., signingCertTrustCondition [1] ... }
		iaik.asn1.SEQUENCE seq = new iaik.asn1.SEQUENCE();
		// The condition is wrapped in explicit tag [1]. The other optional fields are absent, so
		// the timestamp trust condition decodes as null.
		seq.addComponent(new iaik.asn1.CON_SPEC(1, sctc.toASN1Object(), false));
		CommonRules rules = new CommonRules(DerCoder.decode(DerCoder.encode(seq)));
		assertEquals(1, rules.getSigningCertTrustCondition().getSignerRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq());
		assertEquals(0, rules.getSigningCertTrustCondition().getSignerRevReq().getCACerts().getEnuRevReq().getEnuRevReq());
		assertEquals(0, rules.getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints().size());
		assertNull(rules.getTimestampTrustCondition());
		// Equal encoded lengths show that re-encoding neither adds nor drops components, without
		// comparing the bytes themselves.
		assertEquals(DerCoder.encode(seq).length, rules.getEncoded().length);
	}

	@Test
	public void extensionsAndDirectoryStringRoundTrip() throws Exception {
		SignPolExtensions ext = new SignPolExtensions();
		ext.addSignPolExtn(new ObjectID("1.2.3"), new byte[] { 1, 2 });
		// The extension list is decoded from the encoding and re-encoded, and the two encodings
		// are compared by length.
		SignPolExtensions back = new SignPolExtensions(DerCoder.decode(DerCoder.encode(ext.toASN1Object())));
		assertEquals(DerCoder.encode(ext.toASN1Object()).length, DerCoder.encode(back.toASN1Object()).length);

		DirectoryString ds = new DirectoryString(new UTF8String("Zastosowanie"));
		assertEquals("Zastosowanie", new DirectoryString(DerCoder.decode(ds.getEncoded())).toString());
	}

	@Test
	public void nameConstraintsWithTheDefaultMinimumLeftOutDecode() throws Exception {
		// GeneralSubtree ::= SEQUENCE { base, minimum [0] DEFAULT 0, maximum [1] OPTIONAL }; DER omits the default
		GeneralName base = new GeneralName(GeneralName.dNSName, "example.pl");
		iaik.asn1.SEQUENCE bare = new iaik.asn1.SEQUENCE();
		bare.addComponent(base.toASN1Object());
		iaik.asn1.SEQUENCE withMaximum = new iaik.asn1.SEQUENCE();
		withMaximum.addComponent(base.toASN1Object());
		// The second subtree has maximum 2 under explicit tag [1]. Neither subtree writes a
		// minimum, so both must decode it as zero, and the first has no maximum.
		withMaximum.addComponent(new iaik.asn1.CON_SPEC(1, new iaik.asn1.INTEGER(2), false));
		iaik.asn1.SEQUENCE subtrees = new iaik.asn1.SEQUENCE();
		subtrees.addComponent(bare);
		subtrees.addComponent(withMaximum);
		iaik.asn1.SEQUENCE seq = new iaik.asn1.SEQUENCE();
		seq.addComponent(new iaik.asn1.CON_SPEC(0, subtrees, false));
		NameConstraints constraints = new NameConstraints(DerCoder.decode(DerCoder.encode(seq)));
		GeneralSubtree first = (GeneralSubtree) constraints.getPermittedSubtrees().getGeneralSubtrees().get(0);
		GeneralSubtree second = (GeneralSubtree) constraints.getPermittedSubtrees().getGeneralSubtrees().get(1);
		assertEquals(BigInteger.ZERO, first.getMinimum());
		assertNull(first.getMaximum());
		assertEquals(BigInteger.ZERO, second.getMinimum());
		assertEquals(BigInteger.valueOf(2), second.getMaximum());
	}
}
