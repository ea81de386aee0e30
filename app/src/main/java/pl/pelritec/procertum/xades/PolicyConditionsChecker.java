package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa zawiera metody do sprawdzania zgodności warunków zawartych w polityce
 * podpisu i warunków dotyczących podpisu w dokumencie. Zgodność sprawdzana jest
 * dla warunków nakładanych na zestaw atrybutów podpisanych i niepodpisanych
 * oraz na grupę zaufanych urzędów certyfikacji wystawiających certyfikaty dla
 * podpisujących i dla znaczników czasu.
 **/
class PolicyConditionsChecker {

    private static final Logger log 
        = LoggerFactory.getLogger(PolicyConditionsChecker.class);

    /**
     * Uzupełnianie list przekazywyanych w parametrach 
     * @param collectionCRLVals kolekcja zawierająca kolekcje uzyskane z procesu
     * walidacji odwołań certyfikatów, które należy dodać do listy crlVals
     * (pomijane są listy CRL już w niej obecne)
     * @param collectionOCSPVals kolekcja zawierająca kolekcje uzyskane z procesu
     * walidacji odowłań certyfikatów, które należy dodać do listy ocspVals
     * @param crlVals lista uzupełnianych list CRL
     * @param ocspVals lista uzupełnianych odpowiedzi OCSP
     * @throws PKIException 
     * 
     */
    private static void convertVals(
            List<Collection<X509CRL>> collectionCRLVals,
            List<Collection<byte[]>> collectionOCSPVals, List<X509CRL> crlVals,
            List<byte[]> ocspVals) throws PKIException {
        // Merges in place into the caller's lists. CRLs are added only if no CRL with identical
        // encoded bytes is already present. OCSP responses are always appended. Empty inputs leave
        // both lists unchanged.
        try {
            for (Collection<X509CRL> crls : collectionCRLVals) {
                for (X509CRL crl : crls) {
                    X509CRL searchedCrl = null;
                    for (X509CRL checkedCRL : crlVals) {
                        // Matching uses the DER encoding, not object identity. Two CRL objects
                        // with the same bytes count as one, even across different inner
                        // collections, because crlVals grows while the loop runs.
                        if (Arrays.equals(crl.getEncoded(), checkedCRL
                                .getEncoded())) {
                            searchedCrl = checkedCRL;
                            break;
                        }
                    }
                    if (searchedCrl == null){
                        crlVals.add(crl);
                    }
                }
            }
            // OCSP responses are not deduplicated. A response returned for two paths ends up in
            // ocspVals twice.
            for (Collection<byte[]> ocsps : collectionOCSPVals) {
                for (byte[] ocsp : ocsps) {
                    ocspVals.add(ocsp);
                }
            }
        } catch (CRLException e) {
            // Only getEncoded can fail here. The CRL exception is reported as an external error
            // carrying the exception's class name.
            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }


    /**
     * Sprawdzanie zgodności certyfikatu podpisującego z polityką podpisu.
     * Sprawdzane są: obsługa rozszerzeń krytycznych w ścieżce certyfikacji,
     * przeznaczenie certyfikatu podpisującego (keyUsage), kwalifikowany
     * charakter wystawcy (dla podpisu kwalifikowanego) oraz obecność
     * certyfikatu głównego ścieżki wśród akceptowanych certyfikatów
     * wystawców końcowych polityki.
     * 
     * @param signaturePolicy
     *            Obiekt zawierający informacje o poltyce podpisu XAdES.
     * @param certificationPath
     *            Obiekt zawierający ścieżkę certyfikacji.
     * @param qualified
     *            Informacja o tym, czy podpis jest podpisem kwalifikowanym.
     * @throws UniXAdESVerifyException
     *             Sygnatura nie jest zgodana z polityką podpisu.
     * @throws PKIException 
     */
    private static void checkSignerTrustTrees(
            XMLSignaturePolicy signaturePolicy,
            CertificationPath certificationPath, boolean qualified)
             throws UniXAdESVerifyException, PKIException {
        // The checks run in a fixed order. Critical extensions come first, then key usage, then
        // the issuer's qualified status, then the trust points. The first failure is the one
        // reported.
        log.debug("Sprawdzenie obecności certyfikatu "
                + "wystawcy końcowego certyfikatu podpisującego "
                + "w CertificateTrustTrees polityki podpisu");

        /*
         * Sprawdzamy, czy cała ścieżka certyfikacji zawiera tylko obsługiwane
         * rozszerzenia krytyczne.
         */
        try {
            // This covers every certificate on the path, not just the signer's. An unsupported
            // critical extension anywhere rejects the signature before key usage is examined.
            CertificateExtensionsSupport
                    .checkUnsupportedCriticalExtensions(certificationPath.getPath());
        } catch (CertificateException e) {
            throw new PKIException(
                    e, PKIErrorCode.EXTERNAL_EXCEPTION, 
                    e.getClass().getName());
           
        }
        
        
        try {
            // A qualified signature requires CertificateUsage.isQualified on the target
            // certificate. A failure is reported as CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION.
            if (qualified) {
                /*
                 * Podpis ma być podpisem kwalifikowanym (ścieżka certyfikacji
                 * ma być kwalifikowana).
                 */
                log.debug("Certyfikat ma być użyty do podpisu kwalifikowanego. "
                        + "Sprawdzenie czy ma ustawiony tylko bit "
                        + "NonRepudiation w keyUsage");

                if (!CertificateUsage
                        .isQualified(certificationPath.getTargetCertificate())) {
                    log.error("Certyfikat ma nieprawidłowe wartości bitów "
                            + "w keyUsage");
                    throw new UniXAdESVerifyException(
                            PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                            CertificateInfoUtil
                                    .getSubjectAndSerialNumberString(
                                            certificationPath.getTargetCertificate()));
                    
                } else {
                    log.debug("Certyfikat ma prawidłowe wartości flag w keyUsage");
                    
                }
            } else {
                /*
                 * Podpis nie jest podpisem kwalifikowanym, certyfikat podpisującego
                 * ma być użyty do podpisu zwykłego.
                 */
                if (log.isDebugEnabled()) {
                    log
                        .debug("Certyfikat ma byc użyty do podpisu zwykłego. "
                            + "Sprawdzanie czy może być użyty.");
                }
                // A non-qualified signature only requires the certificate to pass
                // isForDigitalSignature.
                if (!CertificateUsage
                        .isForDigitalSignature(certificationPath
                            .getTargetCertificate())) {
                    throw new UniXAdESVerifyException(
                            PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, 
                            CertificateInfoUtil.getSubjectAndSerialNumberString(
                                    certificationPath.getTargetCertificate()));
                    
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Certyfikat może być użyty do podpisu zwykłego.");
                    }
                }
            }
        } catch (CertificateException e) {
            throw new PKIException(
                    e, PKIErrorCode.EXTERNAL_EXCEPTION, 
                    e.getClass().getName());
           
        }

        // The issuer's qualified status is checked only after key usage has passed, so a key usage
        // error takes precedence. For a non-qualified signature this step is skipped.
        if (qualified) {
            log
                    .debug("Certyfikat ma być użyty do podpisu kwalifikowanego. "
                            + "Sprawdzenie czy wystawca koncowy certyfikatu "
                            + "jest kwalifikowany");

            if (!certificationPath.isQualified()) {
                log.debug("Wystawca końcowy certyfikatu nie jest "
                          + "wystawcą kwalifikowanym");
                throw new UniXAdESVerifyException(
                        PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT, 
                        CertificateInfoUtil.getSubjectAndSerialNumberString(
                                certificationPath.getTargetCertificate()));
            }
        }
        try {
            log.debug("Pobieranie z polityki listy akceptowanych certyfikatów "
                      + "wystawców końcowych");
            // The trust points come from the policy. An empty collection means the policy places
            // no restriction on the signer's root.
            Collection<X509Certificate> trustedCertificates = 
                new XAdESPolicyInfo(
                    signaturePolicy).getSignerTrustPoints();
    
            if (trustedCertificates.size() > 0) {
                log.debug("Pobrano listę akceptowanych certyfikatów "
                         + "wystawców końcowych");
                for (X509Certificate trustedCertificate : trustedCertificates) {
                    log.debug("Porównywanie certyfikatu zaufanego: ["
                              + trustedCertificate.getSubjectDN().getName()
                              + "] z certyfikatem ["
                         + certificationPath.getRootCertificate()
                                    .getSubjectDN().getName() + "]");
                    // The root is matched by comparing full encoded certificates. The subject DNs
                    // appear only in the log, so a different certificate with the same DN does not
                    // match.
                    if (Arrays.equals(certificationPath.getRootCertificate()
                    .getEncoded(), trustedCertificate.getEncoded())) {
                        log.debug("Odnaleziono w liście certyfikatów "
                        + "akceptowanych wystawców końcowych, certyfikat "
                        + "wystawcy certyfikatu podpisującego");
                        // The first matching trust point ends the whole check successfully.
                        return;
                    }
                    log.debug("Certyfikat zaufany nie jest zgodny z certyfikatem "
                    + "wystawcy");
                }
                log.debug("Końcowy wystawca certyfikatu podpisującego nie "
                          + "występuje w liście akceptowanych certyfikatów "
                          + "podpisujących polityki");
                // This throws only when the policy lists trust points and none of them equals the
                // root.
                throw new UniXAdESVerifyException(
                        PKIErrorCode.UNI_XADES_VERIFY_CERTIFICATE_ISSUER_IS_NOT_SIGNER_TRUST_POINT);
            } else {
                // With no trust points the method returns normally, and the earlier checks alone
                // decide the result.
                log.debug("Lista pobranych certyfikatów jest pusta. Nie ma "
                         + "ograniczeń co do użycia certyfikatów podpisujących");
            }
        } catch (CertificateException e) {
            throw new PKIException(
                    e, PKIErrorCode.EXTERNAL_EXCEPTION, 
                    e.getClass().getName());
           
        }
    }

    /**
     * Sprawdzenie elementów zestawu mandatedSignedAttr.
     * 
     * @param signature
     *            Obiekt zawierający dane sygnatury XMLDSig.
     * @param signaturePolicy
     *            Obiekt zawierajacy dane polityki podpisu.
     * @throws UniXAdESVerifyException
     *             Sygnatura nie jest zgodana z polityką podpisu,
     *             gdy nie znaleziono właściwości z zestawu
     *             mandatedSignedAttr w sygnaturze XAdES.
     * @throws PKIException 
     * @see pl.pelritec.procertum.xades.SignatureUtil#hasSignedProperty(XAdESSignature,ObjectID)
     * @see pl.pelritec.procertum.util.policy.PolicyInfo#getMandatedSignedAttr() dostęp do wielowartościowego atrybuty polityki podpisu mandatedSignedQAttr.
     */
    private static void checkMandatedSignedAttr(XAdESSignature signature,
            XMLSignaturePolicy signaturePolicy)
            throws UniXAdESVerifyException, PKIException {
        log.debug("Testowanie zgodności zestawu właściwości podpisanych " 
                   + " sygnatury z polityką podpisu");
        // Every OID listed as mandatory signed must be a signed property of the signature. If the
        // policy lacks this field, the PKIException propagates; unlike the unsigned case, it is
        // not treated as an empty list.
        PolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
        Collection<ObjectID> mandatedQAttr = policyInfo
                .getMandatedSignedAttr();
        for (ObjectID objectID : mandatedQAttr) {
            log.debug("Sprawdzenie obecności właściwości id: "
                      + objectID.getID() + " w atrybutach podpisanych");
            if (!SignatureUtil.hasSignedProperty(signature, objectID)) {
                log.debug("Właściwość id: " + objectID.getID() 
                          + " nie została znaleziona wśród atrybutów "
                          + "podpisanych");
                // The first missing OID aborts the check, and its ID is the error parameter. Any
                // remaining OIDs are not examined.
                throw new UniXAdESVerifyException(
                        PKIErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, 
                    objectID.getID());
            }
            log.debug("Właściwość id: " + objectID.getID()
                + "została znaleziona wśród atrybutów podpisanych");
        }
    }

    /**
     * Sprawdzenie elementów zestawu mandatedUnsignedAttr.
     * 
     * @param signature
     *            Obiekt zawierający dane sygnatury XMLDSig.
     * @param signaturePolicy
     *            Obiekt zawierajacy dane polityki podpisu.
     * @throws UniXAdESVerifyException
     *             Sygnatura nie jest zgodana z polityką podpisu,
     *             gdy nie znaleziono właściwości z zestawu mandatedUnsignedAttr 
     *             w sygnaturze XAdES.
     * @throws PKIException 
     * @see pl.pelritec.procertum.xades.SignatureUtil#hasUnsignedProperty(XAdESSignature,ObjectID)
     * @see pl.pelritec.procertum.util.policy.XAdESPolicyInfo#getMandatedUnsignedAttr() dostęp do wielowartościowego atrybuty polityki podpisu mandatedUnsignedAttr.
     */
    private static void checkMandatedUnsignedAttr(XAdESSignature signature,
            XMLSignaturePolicy signaturePolicy)
            throws UniXAdESVerifyException, PKIException {
        log.debug("Testowanie zestawu właściwości nie podpisanych.");
        XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
        Collection<ObjectID> mandatedQAttr = null;
        // A policy without the mandated unsigned attribute field is treated as requiring none. Any
        // other policy error is rethrown unchanged.
        try {
            mandatedQAttr = policyInfo
                    .getMandatedUnsignedAttr();
        } catch (PKIException e) {
            /* Gdy w polityce nie znaleziono atrybutu przyjmuje się, że 
             * nie zawiera on wymaganych elementów zestawu nie podpisanych
             */
            if (PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD
                .equals(e.getErrorCode())) {
                return;
            }
            throw e;
        }
            
        
        // An empty list passes.
        for (ObjectID objectID : mandatedQAttr) {
            log.debug("Sprawdzenie obecności właściwości id: " 
                      + objectID.getID() 
                      + "w atrybutach nie podpisanych.");
            if (!SignatureUtil.hasUnsignedProperty(signature, objectID)) {
                log.debug("Właściwość id: " + objectID.getID()  
                          + " nie została znaleziona wśród atrybutów "
                          + "nie podpisanych.");
                throw new UniXAdESVerifyException(
                        PKIErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, 
                    objectID.getID());
            }
            log.debug("Właściwość id: " + objectID.getID()
                + " została znaleziona wśród atrybutów nie podpisanych.");
        }
    }

    /**
     * Sprawdzenie zgodności wystawcy certyfikatu znacznika czasu według reguł
     * zawartych w polityce podpsu.
     * 
     * @param signaturePolicy
     *            Obiekt zawierający dane polityki podpisu.
     * @param certificate
     *            Certyfikat ze znacznika czasu.
     * @param requireQualified
     *            Czy certyfikat ma być wystawiony przez kwalifikowanego wystawcę.
     * @throws UniCertificateStoreManagerException 
     * @throws PKIException 
     *             Wystawca certyfikatu nie spełnia warunków zawartych w
     *             polityce podpisu.
     */
    static void checkTimeStampTrustCondition(
            XMLSignaturePolicy signaturePolicy, X509Certificate certificate,
            boolean requireQualified)
            throws UniCertificateStoreManagerException, PKIException {
        
        // The time stamp certificate's trust check is delegated to the shared checker, built with
        // the same policy and qualified requirement.
        AbstractPolicyConditionsChecker polCondChecker = 
            new AbstractPolicyConditionsChecker(
                new XAdESPolicyInfo(
                    signaturePolicy), requireQualified);
        try {
            polCondChecker.checkTtsCertificateTrustTrees(certificate);
        } catch (SignaturePolicyConditionsException e) {

            // The policy-condition failure is rewrapped so that callers receive a XAdES
            // verification error, not the generic policy exception.
            throw new UniXAdESVerifyException(e);
        }
    }

    /**
     * Weryfikacja ścieżki certyfikacji certyfikatu podpisującego zgodnie z
     * wymaganiami dotyczącymi odwołań certyfikatów zawartymi w polityce podpisu.
     * 
     * @param signaturePolicy
     *            Obiekt zawierający dane polityki podpisu.
     * @param certificationPath
     *            Obiekt zawierający ścieżkę certyfikacji.
     * @param verifyTime
     *            Data i czas względem których przeprowadzana jest weryfikacja
     *            certyfikatu.
     * @param verifyQualified
     *            Czy podpis ma być podpisem kwalifikowanym.
     * @param certVals
     *            Obiekt zawierający certyfikaty dla ścieżek certyfikacji
     *            podpisującego.
     * @param crlVals
     *            Obiekt zawierający odwołania certyfikatów dla ścieżek
     *            certyfikacji podpisującego.
     * @param ocspVals
     *            Obiekt zawierający odpowiedzi OCSP dla ścieżek certyfikacji
     *            podpisującego.
     * @throws IOException 
     * @throws PKIException 
     * @throws UniXAdESVerifyException 
     * @throws UniX509Exception 
     */
    static void checkSignerCertificate(XMLSignaturePolicy signaturePolicy,
            CertificationPath certificationPath, Date verifyTime,
            List<X509Certificate> certVals,
            List<X509CRL> crlVals,
            List<byte[]> ocspVals,
            boolean verifyQualified) throws IOException, 
            UniX509Exception, UniXAdESVerifyException, PKIException {
        // Separate revocation requirements are taken for the end certificate and for the CA
        // certificates. Both depend on whether a qualified signature is being verified.
        PolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
        EnuRevReq endCertRevReq = 
            PolicyInfoUtil.getApplicableEndEnuRevReqSigner(
                policyInfo, verifyQualified);
        EnuRevReq caCertRevReq = 
            PolicyInfoUtil.getApplicableCAEnuRevReqSigner(
                policyInfo, verifyQualified);

        try {
            // These lists receive the CRLs and OCSP responses gathered during path validation.
            // Each element is one collection.
            List<Collection<X509CRL>> collectionCRLVals = new ArrayList<Collection<X509CRL>>();
            List<Collection<byte[]>> collectionOCSPVals = new ArrayList<Collection<byte[]>>();
            // data ostrożności nie jest tu wyliczana
            Date cautionDate = null;
            // The caution date is passed as null here. The variant that verifies on given data
            // derives it from the policy instead.
            UniX509Factory.getInstance().verifyCertificationPath(
                    certificationPath, endCertRevReq, caCertRevReq, verifyTime,
                    cautionDate,
                certVals,
                collectionCRLVals,
                collectionOCSPVals);
            
            // The merge runs only after validation succeeds. If validation throws, the caller's
            // crlVals and ocspVals are left untouched.
            convertVals(collectionCRLVals, collectionOCSPVals, crlVals, ocspVals);
            
            
        } catch (NoSuchProviderException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (NoSuchAlgorithmException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (InvalidKeyException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (CertificateException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (UniX509StatusException e) {

            // Status failures keep their own error code and parameters. This separates them from
            // technical failures, which all become EXTERNAL_EXCEPTION.
            throw new UniXAdESVerifyException(e, e.getErrorCode(), 
                e.getErrorCodeParams());
        }
    }

    /**
     * Weryfikacja ścieżki certyfikacji certyfikatu podpisującego w oparciu
     * o przekazane dane weryfikacyjne.
     * 
     * @param signaturePolicy
     *            Obiekt zawierający dane polityki podpisu.
     * @param certificationPath
     *            Obiekt zawierający ścieżkę certyfikacji.
     * @param verifyTime
     *            Data i czas względem których przeprowadzana jest weryfikacja
     *            certyfikatu.
     * @param verifyRevTime
     *            Data i czas względem których sprawdzane są odwołania
     *            certyfikatów.
     * @param verifyQualified
     *            Czy podpis ma być podpisem kwalifikowanym.
     * @param certVals
     *            Obiekt zawierający certyfikaty dla ścieżek certyfikacji
     *            podpisującego.
     * @param crlVals
     *            Obiekt zawierający odwołania certyfikatów dla ścieżek
     *            certyfikacji podpisującego.
     * @param ocspVals
     *            Obiekt zawierający odpowiedzi OCSP dla ścieżek certyfikacji
     *            podpisującego.
     * @throws IOException 
     * @throws PKIException 
     * @throws UniXAdESVerifyException 
     * @throws UniX509Exception 
     */
    static void checkSignerCertificateWithValues(XMLSignaturePolicy signaturePolicy,
            CertificationPath certificationPath, Date verifyTime,
            Date verifyRevTime,
            List<X509Certificate> certVals,
            List<X509CRL> crlVals,
            List<byte[]> ocspVals,
            boolean verifyQualified) throws IOException, 
            UniX509Exception, UniXAdESVerifyException, PKIException {
        // The revocation requirements are chosen the same way as in checkSignerCertificate.
        PolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
        EnuRevReq endCertRevReq = 
            PolicyInfoUtil.getApplicableEndEnuRevReqSigner(
                policyInfo, verifyQualified);
        EnuRevReq caCertRevReq = 
            PolicyInfoUtil.getApplicableCAEnuRevReqSigner(
                policyInfo, verifyQualified);

        try {
            // wyliczenie daty ostrożności
            Date cautionDate = null;
            
            // A caution date is computed from verifyTime only when the policy defines a caution
            // period for time stamps; otherwise null is passed.
            DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
            if (cautionPeriod != null) {
                cautionDate = DateTimeUtil.calculateCautionDate(verifyTime,
                        cautionPeriod);
            }
            // Here the supplied certVals, crlVals and ocspVals are input to validation rather than
            // lists to fill. Revocation is checked at verifyRevTime, which may differ from
            // verifyTime.
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData(
                    certificationPath, endCertRevReq, caCertRevReq, verifyTime,
                    verifyRevTime,
                    cautionDate,
                    certVals,
                    crlVals,
                    ocspVals);
        } catch (NoSuchProviderException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (NoSuchAlgorithmException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (InvalidKeyException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (SignatureException e) {

            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
           
        } catch (KeyStoreException e) {
            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, 
                    PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UniX509StatusException e) {

            throw new UniXAdESVerifyException(e, e.getErrorCode(), 
                    e.getErrorCodeParams());
        }
    }
    
    
    
    /**
     * Wywołuje funckję sprawdzającą zgodność certyfikatu podpisującego z polityką
     * podpisu.
     * 
     * @param signaturePolicy
     *            Obiekt zawierający dane polityki podpisu.
     * @param certificationPath
     *            Obiekt zawierający ścieżkę certyfikacji.
     * @param qualified
     *            Czy podpis ma być podpisem kwalifikowanym.
     * @throws PKIException 
     * @see #checkSignerTrustTrees(XMLSignaturePolicy, CertificationPath, boolean)
     */
    static void checkSigningCertTrustCondition(
            XMLSignaturePolicy signaturePolicy,
            CertificationPath certificationPath, boolean qualified) throws IOException,
            UniX509Exception, UniXAdESVerifyException, PKIException {
        log.debug("Sprawdzanie zgodności certyfikatu podpisującego z polityką podpisu");
        checkSignerTrustTrees(signaturePolicy, certificationPath, qualified);
    }

    /**
     * Wywołuje funkcje sprawdzające zgodność zestawów atrybutów podpisanych
     * (mandatedSignedAttr) i atrybutów nie podpisanych (mandatedUnsignedAttr)
     * sygnatury.
     * 
     * @param signature
     *            Obiekt zawierający dane sygnatury XAdES.
     * @param signaturePolicy
     *            Obiekt zawierający dane polityki podpisu.
     * @param qualified
     *            Czy podpis ma być podpisem kwalifikowanym.
     * @throws PKIException 
     * @see #checkMandatedSignedAttr(XAdESSignature, XMLSignaturePolicy) checkMandatedSignedAttr(signature, signaturePolicy)
     * @see #checkMandatedUnsignedAttr(XAdESSignature, XMLSignaturePolicy) checkMandatedUnsignedAttr(signature, signaturePolicy)
     */
    static void checkPolicyConditions(XAdESSignature signature,
            XMLSignaturePolicy signaturePolicy,
            boolean qualified) throws IOException, 
            UniX509StatusException, UniX509Exception, PKIException {
        
        // Signed properties are checked before unsigned ones. If both are missing, the
        // signed-property error is the one thrown.
        checkMandatedSignedAttr(signature, signaturePolicy);
        
        checkMandatedUnsignedAttr(signature, signaturePolicy);
    }
}
