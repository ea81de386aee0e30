package pl.pelritec.pki.electronicsignaturepolicies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;

import org.junit.Test;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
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
		CertRevReq revReq = new CertRevReq(new RevReq(new EnuRevReq(1)), new RevReq(new EnuRevReq(0)));
		SigningCertTrustCondition sctc = new SigningCertTrustCondition(new CertificateTrustTrees(), revReq);
		// CommonRules ::= SEQUENCE { ..., signingCertTrustCondition [1] ... }
		iaik.asn1.SEQUENCE seq = new iaik.asn1.SEQUENCE();
		seq.addComponent(new iaik.asn1.CON_SPEC(1, sctc.toASN1Object(), false));
		CommonRules rules = new CommonRules(DerCoder.decode(DerCoder.encode(seq)));
		assertEquals(1, rules.getSigningCertTrustCondition().getSignerRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq());
		assertEquals(0, rules.getSigningCertTrustCondition().getSignerRevReq().getCACerts().getEnuRevReq().getEnuRevReq());
		assertEquals(0, rules.getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints().size());
		assertNull(rules.getTimestampTrustCondition());
		assertEquals(DerCoder.encode(seq).length, rules.getEncoded().length);
	}

	@Test
	public void extensionsAndDirectoryStringRoundTrip() throws Exception {
		SignPolExtensions ext = new SignPolExtensions();
		ext.addSignPolExtn(new ObjectID("1.2.3"), new byte[] { 1, 2 });
		SignPolExtensions back = new SignPolExtensions(DerCoder.decode(DerCoder.encode(ext.toASN1Object())));
		assertEquals(DerCoder.encode(ext.toASN1Object()).length, DerCoder.encode(back.toASN1Object()).length);

		DirectoryString ds = new DirectoryString(new UTF8String("Zastosowanie"));
		assertEquals("Zastosowanie", new DirectoryString(DerCoder.decode(ds.getEncoded())).toString());
	}
}
