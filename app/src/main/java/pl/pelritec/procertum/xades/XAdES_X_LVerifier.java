/*
 * Checks and completes the XAdES-X-L layer of a signature: the embedded CertificateValues and
 * RevocationValues. These values are matched against the signature's CompleteCertificateRefs and
 * CompleteRevocationRefs, and they are added to the signature when both are missing.
 * verifySignatureElement first runs the inherited verification and holds back any exception it
 * raises. It then takes one of three paths. If no signer-path status check succeeded, it tries to
 * prove status from the embedded values (verifyValues, then verifyCertificate). If the format is
 * an X-L variant or XADES_A, it adds the values or checks that they are complete. Otherwise it
 * rethrows the held exception. State is shared through inherited fields, mainly verifiedSignature,
 * format, signingCertificate and the certVals, crlVals and ocspVals lists, and outcomes are
 * recorded as task statuses in the check list.
 */
package pl.pelritec.procertum.xades;

import iaik.cms.CMSException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.XAdESTimeStamp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.OCSPUtils;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Relies on inherited state: verifiedSignature is read for unsigned properties and extended by
 * addValues, and format picks the branch taken in verifySignatureElement.
 */
class XAdES_X_LVerifier extends XAdES_XVerifier {

    private static final Logger log = LoggerFactory.getLogger(XAdES_X_LVerifier.class);

    /**
     * For each CertID in the signature's CompleteCertificateRefs, scans the given certificates for
     * one whose digest, serial number and issuer all match. The first reference with no match
     * throws CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES. Extra certificates that no
     * reference names are accepted. With no refs property, or an empty ref list, there is nothing
     * to prove, so it returns without reading certificateValues at all.
     */
    private void verifyCertificateValuesComplete(CertificateValues certificateValues) throws IOException, UniXAdESVerifyException, PKIException {

        log.debug("Testowanie kompletności atrybutu CertificateValues");

        CompleteCertificateRefs completeCertificateRefs = null;
        // Only the first property with this OID is used and is cast straight to
        // CompleteCertificateRefs; any later ones are ignored.
        List<XMLStructure> unsignedProperties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_certificaterefs);
        if (unsignedProperties.size() > 0) {
            completeCertificateRefs = (CompleteCertificateRefs) unsignedProperties.get(0);
        }

        if (null == completeCertificateRefs) {
            log.debug("Brak atrybutu CompleteCertificateRefs. Atrybut CertificateValues jest kompletny");
            return;
        }

        List<CertID> certRefs = completeCertificateRefs.getCertRefs();

        if ((null == certRefs) || (0 == certRefs.size())) {
            log.debug("Lista referencji w atrybucie CompleteCertificateRefs jest pusta. Atrybut CertificateValues jest kompletny");
            return;
        }

        List<EncapsulatedX509Certificate> certValues = certificateValues.getCertificates();

        // A null certificate list is an error only when references exist, because the
        // empty-reference cases above have already returned; e.g. two CertIDs and a null list
        // throws INCOMPLETE_XADES_X_L_STRUCTURE.
        if (null == certValues) {
            log.error("Pobrana lista certyfikatów z CertificateValues ma wartość null");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
        }

        byte[] digest;
        X509Certificate certificate;
        boolean found = false;

        try {
            log.debug("Wyszukiwanie wśród certyfikatów CertificateValues takich, które odpowiadają elementom z CompleteCertificateRefs");
            for (CertID certID : certRefs) {
                log.debug("Szukanie certyfikatu: [Subject: " + certID.getIssuerSerial().getIssuerName() + "; " +
                        "SerialNo: " + certID.getIssuerSerial().getSerialNumber().toString() + "]");
                // found is reset for each reference, so every CertID needs its own match; one
                // certificate may satisfy several references.
                found = false;
                for (EncapsulatedX509Certificate encapsulatedCertificate : certValues) {
                    certificate = encapsulatedCertificate.getX509Certificate();
                    log.debug("Porównanie z certyfikatem: [Subject: " + certificate.getSubjectX500Principal().getName() + "]");
                    // The digest is recomputed per candidate with the algorithm named by this
                    // CertID, so refs using different algorithms (say one SHA-1, one SHA-256) can
                    // be checked against the same certificate list.
                    digest = Digest.digest(certificate.getEncoded(), certID.getCertDigest().getDigestMethod().getAlgorithm());
                    // All three conditions must hold; digest equality alone is not enough, and the
                    // issuer string from the ref is wrapped in X500Principal so
                    // X500Principal.equals compares distinguished names in canonical form rather
                    // than as raw text.
                    if (Arrays.equals(certID.getCertDigest().getDigestValue(), digest) &&
                            certID.getIssuerSerial().getSerialNumber().equals(certificate.getSerialNumber()) &&
                            (new X500Principal(certID.getIssuerSerial().getIssuerName())).equals(certificate.getIssuerX500Principal())) {

                        // A matching certificate is also passed to
                        // CertificateExtensionsSupport.checkUnsupportedCriticalExceptions;
                        // anything it throws propagates before found is set.
                        CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(certificate);

                        log.debug("Znaleziono szukany certyfikat");
                        found = true;
                        // Stopping at the first match means duplicate copies of a certificate in
                        // the values list do no harm.
                        break;
                    }
                }

                // nie znaleziono szukanego certyfikatu
                if (!found) {
                    log.error("Nie znaleziono szukanego certyfikatu");
                    // The error carries the issuer name and serial number of the missing
                    // reference, so the message identifies which CertID was not embedded.
                    throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES,
                            certID.getIssuerSerial().getIssuerName(), certID.getIssuerSerial().getSerialNumber().toString());
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Checked exceptions from digesting and certificate decoding are wrapped as
            // EXTERNAL_EXCEPTION with the class name; CertificateEncodingException must be caught
            // before its superclass CertificateException or the code would not compile.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Matches each CRLRef against the embedded CRLs by digest of the encoded CRL, issuer principal
     * and thisUpdate time. Unlike the certificate check, it does not return early when there are
     * no refs. It still requires a non-null CRL list and always runs the caution-period check over
     * every embedded CRL.
     */
    private void verifyCRLValuesComplete(RevocationValues revocationValues, Date startCautionPeriod, PolicyInfo policyInfo) throws IOException, UniXAdESVerifyException, PKIException {

        log.debug("Testowanie kompletnośći elementu CRLValues atrybutu RevocationValues");

        CompleteRevocationRefs completeRevocationRefs = null;
        List<XMLStructure> unsignedProperties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_revocationRefs);
        if (unsignedProperties.size() > 0) {
            completeRevocationRefs = (CompleteRevocationRefs) unsignedProperties.get(0);
        }
        List<CRLRef> crlRefs = null;
        boolean hasCrlRefs = false;

        if (null == completeRevocationRefs) {
            log.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
        }
        else {
            crlRefs = completeRevocationRefs.getCRLRefs();
            // hasCrlRefs is false when the refs property is absent, its CRL list is null or that
            // list is empty; it only decides whether the matching loop runs.
            hasCrlRefs = (null != crlRefs) && (0 != crlRefs.size());
        }

        if (!hasCrlRefs) {
            log.debug("Lista referencji w atrybucie CompleteCRLRefs jest pusta. Element CRLValues atrybutu RevocationValues jest kompletny");
        }

        List<EncapsulatedCRLValue> crlValues = revocationValues.getCRLValues();

        // A null list fails even without refs, because the caution-period check below needs it.
        if (null == crlValues) {
            log.debug("Lista elementów pobrana z CRLValues ma wartość null");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
        }

        byte[] digest;
        boolean found = false;

        try {
            if (hasCrlRefs) {
                log.debug("Wyszukiwanie wśród list CRL w RevocationValues takich, które odpowiadają elementom CRLRefs atrybutu CompleteRevocationRefs");
                for (CRLRef crlRef : crlRefs) {
                    log.debug("Szukanie listy CRL: [issuer: {}, issueTime: {}]",
                            crlRef.getCRLIdentifier().getIssuer(), crlRef.getCRLIdentifier().getIssuerTime());
                    found = false;
                    for (EncapsulatedCRLValue crlValue : crlValues) {
                        log.debug("Porównywanie z listą CRL: [issuer: {}, issueTime: {}]",
                                crlValue.getCRL().getIssuerX500Principal().getName(), crlValue.getCRL().getThisUpdate());
                        // The digest algorithm comes from the reference being searched, so each
                        // CRLRef is checked with its own algorithm.
                        digest = Digest.digest(crlValue.getCRL().getEncoded(), crlRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
                        if (Arrays.equals(crlRef.getDigestAlgAndValue().getDigestValue(), digest) &&
                                crlValue.getCRL().getIssuerX500Principal().equals(new X500Principal(crlRef.getCRLIdentifier().getIssuer())) &&
                                crlValue.getCRL().getThisUpdate().equals(crlRef.getCRLIdentifier().getIssuerTime())) {
                            log.debug("Znaleziono szukaną listę CRL");
                            found = true;
                            break;
                        }
                    }

                    // nie znaleziono listy CRL
                    if (!found) {
                        log.error("Nie znaleziono szukanej listy CRL");
                        // The error reports the issuer and issue time of the first reference that
                        // has no matching CRL; later references are not examined.
                        throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CRL_VALUES,
                                crlRef.getCRLIdentifier().getIssuer(), crlRef.getCRLIdentifier().getIssuerTime().toString());
                    }
                }
            }
            else if (log.isDebugEnabled()) {
                log.debug("Brak CrlRefs - nie sprawdzam czy w CrlValues znajdują się CRLe wymienione w CrlRefs");
            }

            // sprawdzanie okresu ostrożności dla listy CRL
            SignatureUtil.checkCautionPeriodInEncapCrlVals(crlValues, startCautionPeriod, policyInfo.getCautionPeriodTTS());
        }
        catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CRLException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Matches each OCSPRef against the embedded responses. A response must have the same digest
     * over its raw bytes and the same producedAt time. The responder name or key is then compared
     * only when the reference carries one; a null name or key in the reference matches any
     * response. Example: a ref with byName null and byKey K matches a response with an equal
     * digest, equal producedAt and key K. As with CRLs, the caution-period check runs even when
     * there are no refs.
     */
    private void verifyOCSPValuesComplete(RevocationValues revocationValues, Date startCautionPeriod, PolicyInfo policyInfo) throws IOException, UniXAdESVerifyException, PKIException {

        log.debug("Testowanie kompletnośći elementu OCSPValues atrybutu RevocationValues");

        CompleteRevocationRefs completeRevocationRefs = null;
        List<XMLStructure> unsignedProperties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_revocationRefs);
        if (unsignedProperties.size() > 0) {
            completeRevocationRefs = (CompleteRevocationRefs) unsignedProperties.get(0);
        }
        List<OCSPRef> ocspRefs = null;
        boolean hasOcspRefs = false;
        if (null == completeRevocationRefs) {
            log.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
        }
        else {
            ocspRefs = completeRevocationRefs.getOCSPRefs();
            hasOcspRefs = (null != ocspRefs) && (ocspRefs.size() > 0);
        }

        if (!hasOcspRefs) {
            log.debug("Lista referencji w atrybucie CompleteOCSPRefs jest pusta. Element OCSPValues atrybutu RevocationValues jest kompletny");
        }

        List<EncapsulatedOCSPValue> ocspValues = revocationValues.getOCSPValues();

        // Null OCSP values fail even without refs, since the caution-period check below iterates
        // them.
        if (null == ocspValues) {
            log.debug("Lista elementów pobrana z CRLValues ma wartość null");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
        }

        byte[] digest;
        boolean found = false;

        try {
            // One factory per call is used to turn each candidate response into an OCSPRef, purely
            // to obtain its identifier (responder and producedAt) for comparison.
            QualifyingPropertiesFactory qualifyingPropertiesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

            if (hasOcspRefs) {
                log.debug("Wyszukiwanie wśród odpowiedzi OCSP w RevocationValues takich, które odpowiadają elementom OCSPRefs atrybutu CompleteRevocationRefs");
                for (OCSPRef ocspRef : ocspRefs) {
                    log.debug("Szukanie odpowiedzi OCSP: [Responder: " + ocspRef.getOCSPIdentifier().getResponderId().byName() + "]");
                    found = false;
                    for (EncapsulatedOCSPValue ocspValue : ocspValues) {
                        OCSPIdentifier ocspIdentifier = SignatureUtil.getOCSPIdentifier(ocspValue.getOCSPResponse());
                        DigestMethod digestMethodAlg = ocspRef.getDigestAlgAndValue().getDigestMethod();
                        // The OCSPRef built here is only read for its identifier; the digest that
                        // decides the match is computed separately on the raw response bytes.
                        OCSPRef ocspValueRef = qualifyingPropertiesFactory.newOCSPRef(
                                ocspIdentifier, digestMethodAlg, new ByteArrayInputStream(ocspValue.getOCSPResponse()));

                        log.debug("Porównywanie z odpowiedzią OCSP: [Responder: " + ocspValueRef.getOCSPIdentifier().getResponderId().byName() + "]");
                        digest = Digest.digest(ocspValue.getOCSPResponse(), ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
                        // producedAt is compared with Date.equals, so the times must agree to the
                        // millisecond.
                        if (Arrays.equals(ocspRef.getDigestAlgAndValue().getDigestValue(), digest) &&
                                ocspValueRef.getOCSPIdentifier().getProducedAt().equals(ocspRef.getOCSPIdentifier().getProducedAt())) {

                            String byName = ocspRef.getOCSPIdentifier().getResponderId().byName();
                            // When the reference names the responder, the names must be equal
                            // strings; a null name skips this test.
                            if ((byName == null) ||
                                    byName.equals(ocspValueRef.getOCSPIdentifier().getResponderId().byName())) {

                                byte[] byKey = ocspRef.getOCSPIdentifier().getResponderId().byKey();
                                // Likewise for the responder key: it is compared by content with
                                // Arrays.equals only when the reference supplies one.
                                if ((byKey == null) ||
                                        Arrays.equals(ocspValueRef.getOCSPIdentifier().getResponderId().byKey(), byKey)) {
                                    log.debug("Znaleziono szukaną odpowiedź OCSP");
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    // nie znaleziono odpowiedzi ocsp
                    if (!found) {
                        log.error("Nie znaleziono szukanej odpowiedzi OCSP");
                        // The error carries the responder name and producedAt time of the
                        // unmatched reference; the name may be null when the reference identifies
                        // the responder by key.
                        throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_OCSP_VALUES,
                                ocspRef.getOCSPIdentifier().getResponderId().byName(), ocspRef.getOCSPIdentifier().getProducedAt().toString());
                    }
                }
            }
            else if (log.isDebugEnabled()) {
                log.debug("Brak OcspRefs - nie sprawdzam czy w OcspValues znajdują się odpowiedzi OCSP wymienione w OcspRefs");
            }

            // sprawdzanie okresu ostrożności dla odpowiedzi OCSP
            SignatureUtil.checkCautionPeriodInEncapOcspVals(ocspValues, startCautionPeriod, policyInfo.getCautionPeriodTTS());
        }
        catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Both elements must be present. Then certificates, CRLs and OCSP responses are checked in
     * that order, and the two revocation checks share one XAdESPolicyInfo and start time.
     * CERT_AND_REV_VALUES_OK is set only if all three checks pass, since each failure throws
     * first.
     */
    private void verifyValues(CertificateValues certificateValues, RevocationValues revocationValues, Date startCautionPeriod, XMLSignaturePolicy signaturePolicy) throws IOException, UniXAdESVerifyException, PKIException {
        // sprawdzenie obecności elementów CertificateValues i RevocationValues
        if ((null == certificateValues) || (null == revocationValues)) {
            log.error("Brak elementu CertificateValues lub RevocationValues");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
        }

        verifyCertificateValuesComplete(certificateValues); // sprawdzanie kompletności elementu CertificateValues atrybutu UnsignedProperties

        PolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
        verifyCRLValuesComplete(revocationValues, startCautionPeriod, policyInfo);  // sprawdzanie kompletności CRLs w elemencie RevocationValues
        verifyOCSPValuesComplete(revocationValues, startCautionPeriod, policyInfo); // sprawdzanie kompletności OCSPs w elemencie RevocationValues

        getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_OK, Status.SUCCEEDED);  // informacja o poprawnym zakończeniu zadania
    }

    /**
     * Flattens the embedded values into plain lists: X.509 certificates, X509CRLs, and OCSP
     * responses reduced to basic-response bytes. It builds a certification path for
     * signingCertificate from the embedded certificates alone. It then runs the caution-period
     * check at verifyTime and the policy checks at verifyTime and verifyRevTime. A null
     * certificateValues gives an empty certificate list, but revocationValues is dereferenced
     * directly and must be non-null.
     */
    protected void verifyCertificate(CertificateValues certificateValues, RevocationValues revocationValues, XMLSignaturePolicy signaturePolicy,
                                           boolean verifyQualified, Date verifyTime, Date verifyRevTime) throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException {
        List<X509Certificate> certVals = new ArrayList<X509Certificate>();
        List<X509CRL> crlVals = new ArrayList<X509CRL>();
        List<byte[]> ocspVals = new ArrayList<byte[]>();

        List<EncapsulatedX509Certificate> certificates = null;

        if (null != certificateValues) {
            certificates = certificateValues.getCertificates();
        }

        if (null != certificates) {
            for (EncapsulatedX509Certificate certificate : certificates) {
                certVals.add(certificate.getX509Certificate());
            }
        }

        List<EncapsulatedCRLValue> crls = revocationValues.getCRLValues();
        if (null != crls) {
            for (EncapsulatedCRLValue crl : crls) {
                crlVals.add(crl.getCRL());
            }
        }

        try {
            List<EncapsulatedOCSPValue> ocsps = revocationValues.getOCSPValues();
            if (null != ocsps) {
                for (EncapsulatedOCSPValue ocsp : ocsps) {
                    // Each encapsulated response is stored as the basic OCSP response extracted by
                    // OCSPUtils; a CMSException from that extraction is wrapped as
                    // EXTERNAL_EXCEPTION.
                    ocspVals.add(OCSPUtils.getBasicOCSPResponseFromBytes(ocsp.getOCSPResponse()));
                }
            }
        } catch (CMSException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        CertificationPath certificationPath =
                UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certVals, signingCertificate);

        // The caution period is checked here on the flattened lists at verifyTime, separately from
        // the per-element checks in verifyValues.
        SignatureUtil.checkCautionPeriodInRevocationVals(crlVals, ocspVals, verifyTime, new XAdESPolicyInfo(signaturePolicy));

        // Receives both times: verifyTime for the signing moment and verifyRevTime, derived by the
        // caller from the refs time stamps, for the revocation status.
        PolicyConditionsChecker.checkSignerCertificateWithValues(signaturePolicy, certificationPath, verifyTime, verifyRevTime, certVals, crlVals, ocspVals, verifyQualified);
    }

    /**
     * Upgrades the signature to X-L by embedding values built from the inherited certVals, crlVals
     * and ocspVals. It refuses when an archive time stamp of either OID is already present. Every
     * check runs before appendValidationValues, so a failure leaves the signature unchanged.
     */
    private void addValues(XMLSignaturePolicy signaturePolicy, boolean qualified)
            throws IOException, UniXAdESVerifyException, PKIException {
        try {
            log.info("Tworzenie struktury XAdES-XL podpisu");

            List<XMLStructure> archiveTimeStamp = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_archiveTimestamp);
            if (archiveTimeStamp != null && !archiveTimeStamp.isEmpty()) {
                // This is an unchecked exception, so none of the catch clauses below wrap it and
                // it reaches the caller as is.
                throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp");
            }

            archiveTimeStamp = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_archiveTimestamp2);
            if (archiveTimeStamp != null && !archiveTimeStamp.isEmpty()) {
                throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp2");
            }

            Date firstSignatureTstTime = SignatureUtil.getFirstSignatureTimeStampTime(verifiedSignature);
            // The first signature time stamp time is used both for verifying the signing
            // certificate and as the start of the caution period for the CRL and OCSP checks
            // below.
            verifySigningCertificate(signaturePolicy, qualified, firstSignatureTstTime);

            CompleteCertificateRefs completeCertificateRefs = null;
            List<XMLStructure> unsignedProperties = SignatureUtil.getUnsignedProperty(verifiedSignature, ObjectID.id_aa_ets_certificaterefs);
            if (unsignedProperties.size() > 0) {
                completeCertificateRefs = (CompleteCertificateRefs) unsignedProperties.get(0);
            }

            if (null != completeCertificateRefs) {
                // When the signature already carries CompleteCertificateRefs, they must agree with
                // certVals before those certificates are embedded.
                verifyCompleteCertificateRefs(completeCertificateRefs, certVals);
            }

            // dodanie atrybutów CertificateValues i RevocationValues do podpisu
            log.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");
            // One random suffix is shared by both new elements, so their ids differ from any
            // earlier ones but can be linked to each other.
            final String idSuffix = "-" + UUID.randomUUID().toString();
            CertificateValues certificateValues = SignatureUtil.createCertificateValues(certVals, idSuffix);
            RevocationValues revocationValues = SignatureUtil.createRevocationValues(crlVals, ocspVals, idSuffix);

            // The freshly built values go through the same completeness checks as existing ones,
            // so every reference already in the signature must be covered by what is about to be
            // embedded.
            verifyCertificateValuesComplete(certificateValues);  // sprawdzanie kompletności CertificateValues
            XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
            verifyCRLValuesComplete(revocationValues, firstSignatureTstTime, policyInfo);   // sprawdzanie kompletności CRLs w RevocationValues
            verifyOCSPValuesComplete(revocationValues, firstSignatureTstTime, policyInfo);  // sprawdzanie kompletności OCSPs w RevocationValues

            // Runs only after all checks have passed.
            verifiedSignature.appendValidationValues(certificateValues, revocationValues, null, null, extensionContext);

            SigVerCheckList chList = getCheckList();
            chList.putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.SUCCEEDED);  // informacja o poprawnym zakończeniu zadania
            log.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
            log.info("Tworzenie struktury XAdES-XL podpisu zakończone");
        } catch (MarshalException e) {
            // Marshalling, signature, CRL and algorithm failures raised while building and
            // appending the values are all wrapped as EXTERNAL_EXCEPTION with the exception class
            // name.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (XMLSignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CRLException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Any exception from the inherited verification is held back rather than thrown, because the
     * embedded values may still prove the signer's status. Exceptions other than PKIException are
     * wrapped in PKIException. The held exception is rethrown on every path that cannot make up
     * for the failure.
     */
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCountersignature,
                                             XMLSignaturePolicy signaturePolicy, boolean qualified) throws IOException, UniXAdESVerifyException, PKIException {
        SigVerCheckList chList = getCheckList();

        // dodanie zadania
        chList.putTasks(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION);

        PKIException exceptionToThrow = null;

        try {
            super.verifySignatureElement(signatureElement, isCountersignature, signaturePolicy, qualified);
        }
        catch (PKIException e) {
            exceptionToThrow = e;
        }
        catch (Exception e) {
            exceptionToThrow = new PKIException(e);
        }

        try {
            // Integrity, policy/structure and path-building checks are mandatory. If any did not
            // succeed, the held exception is rethrown, or a RuntimeException is raised when the
            // parent threw nothing.
            chList.require(Status.SUCCEEDED, SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SigVerTask.SIGNER_CERT_PATH_BUILDING);
        }
        catch (TaskStatusRequirementException e) {
            if (null == exceptionToThrow) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }
            throw exceptionToThrow;
        }

        CertificateValues certificateValues = SignatureUtil.getCertificateValues(verifiedSignature);
        RevocationValues revocationValues = SignatureUtil.getRevocationValues(verifiedSignature);

        // Jesli nie ma potwierdzenia weryfikacji statusow w chwili biezacej  (SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)
        // ani statusow w chwili znacznika czasu podpisu (SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)
        if ((false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))) &&
                (false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)))) {
            // Jesli nie ma potwierdzenia weryfikacji statusow sciezki certyfikacji znacznika czasu podpisu
            // w chwili biezacej (SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)
            // ani w chwili znacznika czasu X (SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION):
            if ((false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION))) &&
                    (false == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION)))) {
                // This path needs the signature time stamp's path status confirmed, either
                // currently or at the X time stamp time; otherwise the held failure stands.
                throw exceptionToThrow;
            }

            // Brak atrybutow CertificateValues i RevocationValues
            if ((null == certificateValues) && (null == revocationValues)) {
                // Only the case where both are missing rethrows here; if just one is missing,
                // verifyValues reports an incomplete X-L structure.
                throw exceptionToThrow;
            }

            // Pobranie pierwszych poprawnie zweryfikowanych znacznikow czasu RefsOnly i SigAndRefs
            XAdESTimeStamp firstRefsTimeStamp = null;
            // Each refs time stamp counts only when its current verification succeeded; an
            // unverified one stays null.
            if (true == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION))) {
                firstRefsTimeStamp = SignatureUtil.getFirstRefsOnlyTimeStamp(verifiedSignature);
            }

            XAdESTimeStamp firstSigAndRefsTimeStamp = null;
            if (true == Status.SUCCEEDED.equals(chList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))) {
                firstSigAndRefsTimeStamp = SignatureUtil.getFirstSigAndRefsTimeStamp(verifiedSignature);
            }

            // Czas weryfikacji statusow wyznaczany na podstawie tych znacznikow czasu
            Date verifyRevTime = null;
            // The revocation check time comes from the two time stamps via getFirstDate; either
            // argument may be null.
            verifyRevTime = SignatureUtil.getFirstDate(firstRefsTimeStamp, firstSigAndRefsTimeStamp);

            // Czas weryfikacji: czas pierwszego znacznika czasu podpisu
            Date verifyTime = SignatureUtil.getFirstSignatureTimeStampTime(verifiedSignature);

            // Completeness is checked before the path is verified, so verifyCertificate never sees
            // a null revocationValues.
            verifyValues(certificateValues, revocationValues, verifyTime, signaturePolicy);
            verifyCertificate(certificateValues, revocationValues, signaturePolicy, qualified, verifyTime, verifyRevTime);
            chList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.SUCCEEDED);

        }
        else if (
                (ValidationDataFormat.XADES_X_LONG.equals(format)) ||
                        (ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(format)) ||
                        (ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(format)) ||
                        (ValidationDataFormat.XADES_A.equals(format))
                ) {
            try {
                // Type 1 also needs a verified SigAndRefs time stamp, type 2 a verified RefsOnly
                // time stamp, and plain X-L only the refs; XADES_A adds no requirement here.
                if (ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(format)) {
                    chList.require(Status.SUCCEEDED, SigVerTask.CERT_AND_REV_REFS_OK,
                            SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION,
                            SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION);
                }
                else if (ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(format)) {
                    chList.require(Status.SUCCEEDED, SigVerTask.CERT_AND_REV_REFS_OK,
                            SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION,
                            SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION);
                }
                else if (ValidationDataFormat.XADES_X_LONG.equals(format)) {
                    chList.require(Status.SUCCEEDED, SigVerTask.CERT_AND_REV_REFS_OK);
                }

                // brak atrybutow CertificateValues i RevocationValues - dodanie ich do podpisu
                if ((null == certificateValues) && (null == revocationValues)) {
                    addValues(signaturePolicy, qualified);
                }
                else {
                    // atrybuty istnieja - weryfikacja ich kompletnosci
                    verifyValues(certificateValues, revocationValues,
                            SignatureUtil.getFirstSignatureTimeStampTime(verifiedSignature), signaturePolicy);
                }
                // Set on both the adding and the checking path once they return without throwing.
                chList.putTask(SigVerTask.CERT_AND_REV_VALUES_OK, Status.SUCCEEDED);  // informacja o poprawnym zakończeniu zadania
            } catch (TaskStatusRequirementException e) {
                log.debug("", e);
                // A failed requirement is logged at debug level and replaced by the held exception
                // from the inherited verification.
                throw exceptionToThrow;
            }
        }
        else {
            // For other formats the outcome is simply that of the inherited verification.
            if (null == exceptionToThrow) {
                // operacja zakonczyla sie sukcesem
            } else {
                throw exceptionToThrow;
            }
        }
    }

    /**
     * The constructor stores type in format, which verifySignatureElement later reads to choose
     * its branch and its required tasks.
     */
    public XAdES_X_LVerifier(InputStream signature, VerifyProperties verifyProperties, ValidationDataFormat type) throws IOException, PKIException {
        super(signature, verifyProperties, type);
        this.format = type;
    }
}
