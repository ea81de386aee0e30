/*
 * Checks revocation status for the test PKI's certificates, using its local CRL and OCSP servers.
 * The combined check in UniX509Factory is exercised through its exception codes for each
 * EnuRevReq, and the CRL and OCSP checkers are called directly. One test redirects the primary CRL
 * address and drops the cached CRLs, then restores both, so no certificate source gives an answer.
 * The last test checks that adding a policy to one CertPoliciesProcessor leaves the default set
 * that new processors start from unchanged.
 */
package pl.pelritec.procertum.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.TestHosts;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.crl.UniCRLFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.ocsp.UniOCSP;
import pl.pelritec.procertum.ocsp.UniOCSPFactory;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;

/**
 * Certificate status of the test PKI's certificates from its local CRL and OCSP servers, named in the
 * certificates' CDP and AIA.
 */
public class CertificateStatusTest {

    /**
     * Runs once before the tests. The store manager is reset so it does not reuse a store left by
     * earlier test classes.
     */
    @BeforeClass
    public static void settings() throws Exception {
        TestHosts.pki();
        UniCertificateStoreManagerFactory.getInstance().reset();
    }

    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(TestHosts.pki(), name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Passes only if verification throws UniX509StatusException with the expected code. A normal
     * return fails, and the message names the certificate and the check.
     */
    private static void assertStatus(PKIErrorCode expected, String name, EnuRevReq revReq) throws Exception {
        try {
            UniX509Factory.getInstance().verifyCertificate(cert(name), revReq, null, null);
            fail(name + " " + revReq + ": no " + expected);
        } catch (UniX509StatusException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }

    @Test
    public void goodAndRevokedByCrlAndOcsp() throws Exception {
        // Returning without an exception means the certificate passed both the CRL and the OCSP
        // check.
        UniX509Factory.getInstance().verifyCertificate(cert("sign"), EnuRevReq.bothCheck, null, null);
        assertStatus(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, "revoked", EnuRevReq.clrCheck);
        assertStatus(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, "revoked", EnuRevReq.ocspCheck);
        // With eitherCheck, a revoked certificate is reported with the OCSP code.
        assertStatus(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, "revoked", EnuRevReq.eitherCheck);
    }

    @Test
    public void checkersAnswerDirectly() throws Exception {
        assertEquals(CertStatus.UNREVOKED, UniCRLFactory.getInstance().verifyCertificate(cert("sign"), null));
        // The CRL checker reports the revocation reason, here keyCompromise, rather than a plain
        // revoked status.
        assertEquals(CertStatus.keyCompromise, UniCRLFactory.getInstance().verifyCertificate(cert("revoked"), null));
        assertEquals(UniOCSP.CertStatus.GOOD, UniOCSPFactory.getInstance().getOCSPStatus(cert("sign"), null));
        assertEquals(UniOCSP.CertStatus.REVOKED, UniOCSPFactory.getInstance().getOCSPStatus(cert("revoked"), null));
    }

    @Test
    public void undeterminedWhereNeitherAnswers() throws Exception {
        // the OCSP responder's certificate names no CRL or OCSP address, and no CRL of its issuer is held
        String primaryCrls = System.getProperty("pl.pelritec.procertum.crl.primaryCrls");
        // Points the primary CRLs at an address. resetCRLs drops the cached CRLs so the new value
        // takes effect.
        System.setProperty("pl.pelritec.procertum.crl.primaryCrls", TestHosts.url() + "/none.crl");
        try {
            UniCRLFactory.getInstance().resetCRLs();
            assertStatus(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, "ocsp", EnuRevReq.eitherCheck);
        } finally {
            // Restores the saved address and drops its CRLs again, so later tests fetch fresh
            // ones.
            System.setProperty("pl.pelritec.procertum.crl.primaryCrls", primaryCrls);
            UniCRLFactory.getInstance().resetCRLs();
        }
    }

    @Test
    public void policiesAddedForOneCheckLeaveTheDefaultSetAlone() throws Exception {
        CertPoliciesProcessor.setDefaultPolicySet(Collections.singleton("1.2.3"));
        try {
            new CertPoliciesProcessor().addToUserInitialPolicySet("1.2.4");
            // A fresh processor still holds only the default set, so the addition stays with the
            // instance that made it.
            assertEquals(Collections.singleton("1.2.3"), new CertPoliciesProcessor().getUserInitialPolicySet());
        } finally {
            // Reloads the policies, undoing the default set changed above for later tests.
            CertPoliciesProcessor.reloadPolicies();
        }
    }
}
