/*
 * Verification of the XAdES-X stage, layered on the inherited C-level checks, for
 * SigAndRefsTimeStamp (X type 1) and RefsOnlyTimeStamp (X type 2) elements. verifySignatureElement
 * is the entry point. It runs the superclass verification and keeps any exception for later. It
 * then reads both kinds of stamp from the unsigned properties of verifiedSignature and picks one
 * of two paths. If the signer certificate status never succeeded, it tries to recover a trusted
 * time through the stamps. Otherwise, for X formats, it verifies the stamps that are present or
 * adds a new one. Every step records its progress in the check list shared through getCheckList(),
 * which later conditions read back.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa odpowiedzialna za weryfikację podpisów XAdES-X-Type 1/2.
 *
 */
class XAdES_XVerifier extends XAdES_CVerifier {

    protected static final Logger log = LoggerFactory.getLogger(XAdES_XVerifier.class);

    /**
     * Metoda dodaje RefsOnlyTimeStamps do weryfikowanej sygnatury.
     *
     * @param signaturePolicy Polityka podpisu
     */
    private void addRefsOnlyTimeStamp(XMLSignaturePolicy signaturePolicy, boolean qualified, String idSuffix) throws PKIException {
        try {
            log.info("Tworzenie struktury XAdES-X (RefsOnlyTimeStamp) podpisu");
            // The random suffix built in addRefsTimeStamps is passed through unchanged, together
            // with the shared signatureDocument, the verifiedSignature and the verifyProperties.
            SignatureUtil.addRefsOnlyTimeStamp(signatureDocument, verifiedSignature, idSuffix, signaturePolicy, qualified,
                    verifyProperties);
            log.info("Tworzenie struktury XAdES-X (RefsOnlyTimeStamp) podpisu zakończone");
        } catch (XPathExpressionException e) {
            // Each of the three checked XML and crypto exceptions is wrapped as
            // EXTERNAL_EXCEPTION, with the exception class name as its parameter, so callers only
            // have to handle PKIException.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Metoda dodaje SigAndRefsTimeStamps do weryfikowanej sygnatury.
     *
     * @param signaturePolicy Polityka podpisu
     */
    private void addSigAndRefsTimeStamp(XMLSignaturePolicy signaturePolicy, boolean qualified, String idSuffix) throws PKIException {
        try {
            log.info("Tworzenie struktury XAdES-X (SignAndRefsTimeStamp) podpisu");
            // Mirrors addRefsOnlyTimeStamp, but calls the SignatureUtil helper for the
            // SigAndRefsTimeStamp element.
            SignatureUtil.addSigAndRefsTimeStamp(signatureDocument, verifiedSignature, idSuffix, signaturePolicy,
                    qualified, verifyProperties);
            log.info("Tworzenie struktury XAdES-X (SignAndRefsTimeStamp) podpisu zakończone");
        } catch (XPathExpressionException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Metoda dodaje RefsOnlyTimeStamp lub SigAndRefsTimeStamp (zależnie od formatu) do weryfikowanej sygnatury i
     * aktualizuje listę wykonanych weryfikacji.
     *
     * @param signaturePolicy Polityka podpisu
     */
    private void addRefsTimeStamps(XMLSignaturePolicy signaturePolicy, boolean qualified) throws PKIException {
        // The suffix is a fresh UUID on every call, so it is "-" followed by 36 characters and
        // differs between two additions made to the same document.
        final String idSuffix = "-" + UUID.randomUUID().toString();
        final SigVerCheckList chList = getCheckList();
        // Type 1 formats are checked first. If the format is neither type 1 nor type 2, nothing is
        // added and the check list is left untouched.
        if (this.isSigAndRefsTstRequired()) {
            addSigAndRefsTimeStamp(signaturePolicy, qualified, idSuffix);
            // The new stamp is not validated after it is created: both its integrity task and its
            // current-time task are marked SUCCEEDED directly.
            chList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            chList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        } else if (this.isRefsOnlyTstRequired()) {
            addRefsOnlyTimeStamp(signaturePolicy, qualified, idSuffix);
            chList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            chList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        }
    }

    /**
     * Metoda wywołuje walidację RefsOnlyTimeStamp i jego zaufanego certyfikatu (weryfikację statusu certyfikatu
     * znacznika na czas weryfikacji).
     *
     * @param refsTimeStamp   RefsOnlyTimeStamp
     * @param signaturePolicy Polityka podpisu
     * @param verifyTime      Czas weryfikacji znacznika lub null dla czasu bieżącego
     */
    protected void verifyRefsOnlyTimeStamp(RefsOnlyTimeStamp refsTimeStamp, XMLSignaturePolicy signaturePolicy, boolean qualified, Date verifyTime) throws IOException, UniXAdESVerifyException, PKIException {
        log.debug(
                "Weryfikacja elementu RefsOnlyTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                        + "; czas weryfikacji: " + verifyTime);
        // This method marks only the integrity task. The current-time task is set by the callers,
        // after the method returns without an exception.
        final SigVerCheckList chList = getCheckList();
        try {
            log.debug("Walidacja elementu RefsOnlyTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId());
            // validate uses the inherited validateContext. A false result stops verification with
            // the signature id and the stamp id, before the integrity task is marked, so the task
            // keeps its earlier status.
            if (!refsTimeStamp.validate(validateContext)) {
                log.debug(
                        "Walidacja elementu RefsOnlyTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                                + " nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFS_ONLY_TIME_STAMP_VALIDATION_FAILED,
                        verifiedSignature.getId(),
                        refsTimeStamp.getId());
            }
            chList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);

            log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
            // The TSA certificate from the stamp's token must first meet the policy's timestamp
            // trust condition. Only then is its status checked by verifyTimeStampCertificate at
            // verifyTime.
            PolicyConditionsChecker.checkTimeStampTrustCondition(signaturePolicy,
                    refsTimeStamp.getTimeStampToken().getTSACertificate(),
                    false);
            verifyTimeStampCertificate(refsTimeStamp, signaturePolicy, qualified, verifyTime);

        } catch (XMLSignatureException e) {
            // An XMLSignatureException thrown by validate is wrapped as EXTERNAL_EXCEPTION, like
            // the other external failures in this class.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UniX509StatusException e) {
            // A certificate status failure is turned into a UniXAdESVerifyException with the same
            // error code and parameters. Callers therefore see validation failures and status
            // failures as one exception type.
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
        log.debug(
                "Walidacja elementu RefsOnlyTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                        + " zakończona");
        log.debug(
                "Weryfikacja elementu RefsOnlyTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                        + " zakończona");
    }

    /**
     * Metoda wywołuje walidację SigAndRefsTimeStamp i jego zaufanego certyfikatu (weryfikację statusu certyfikatu
     * znacznika na czas weryfikacji).
     *
     * @param refsTimeStamp    SigAndRefsTimeStamp
     * @param signaturePolicy  Polityka podpisu
     * @param verifyTime       Czas weryfikacji znacznika lub null dla czasu bieżącego
     *
     * @throws UniXAdESVerifyException W przypadku gdy walidacja lub weryfikacja znacznika nie powiodła się
     */
    protected void verifySigAndRefsTimeStamp(
            SigAndRefsTimeStamp refsTimeStamp,
            XMLSignaturePolicy signaturePolicy, boolean qualified, Date verifyTime) throws IOException, UniXAdESVerifyException, PKIException {
        log.debug(
                "Weryfikacja elementu SigAndRefsTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                        + "; czas weryfikacji: " + verifyTime);
        // Same steps as verifyRefsOnlyTimeStamp, but with the SigAndRefsTimeStamp error code and
        // integrity task. The current-time task is again left to the callers.
        final SigVerCheckList chList = getCheckList();
        try {
            log.debug("Walidacja elementu SigAndRefsTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId());
            // A false result from validate throws before the integrity task is marked SUCCEEDED.
            if (!refsTimeStamp.validate(validateContext)) {
                log.debug(
                        "Walidacja elementu SigAndRefsTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                                + " nieudana");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIG_AND_REFS_TIME_STAMP_VALIDATION_FAILED,
                        verifiedSignature.getId(),
                        refsTimeStamp.getId());
            }
            chList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, Status.SUCCEEDED);

            log.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
            // The trust condition for the TSA certificate is checked before its status at
            // verifyTime.
            PolicyConditionsChecker.checkTimeStampTrustCondition(signaturePolicy,
                    refsTimeStamp.getTimeStampToken().getTSACertificate(),
                    false);
            verifyTimeStampCertificate(refsTimeStamp, signaturePolicy, qualified, verifyTime);

        } catch (XMLSignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UniX509StatusException e) {
            // Status exceptions are converted here, so every certificate problem reaches the
            // callers as a UniXAdESVerifyException.
            throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
        log.debug(
                "Walidacja elementu SigAndRefsTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                        + " zakończona");
        log.debug(
                "Weryfikacja elementu SigAndRefsTimeStamp id: " + refsTimeStamp.getId() + " sygnatury id: " + verifiedSignature.getId()
                        + " na czas " + verifyTime + " zakończona");
    }

    /**
     * Metoda weryfikuje pierwszy znacznik SigAndRefsTimeStamp i zwraca jego czas (lub null, jeśli znacznik nie
     * istnieje lub jego weryfikacja się nie powiodła).
     *
     * @param signature       Weryfikowana sygnatura
     * @param verifyTime      Czas weryfikacji znacznika lub null dla czasu bieżącego
     * @param signaturePolicy Polityka podpisu
     *
     * @return Czas pierwszego znacznika lub null, jeśli weryfikacja się nie powiodła
     */
    protected Date getFirstValidSigAndRefsTimeStampDate(XAdESSignature signature, Date verifyTime, XMLSignaturePolicy signaturePolicy, boolean qualified) {
        // The result stays null if there is no stamp, if verification throws, or if the stamp has
        // no token.
        Date firstDate = null;

        SigAndRefsTimeStamp firstTst = SignatureUtil.getFirstSigAndRefsTimeStamp(signature);

        try {
            if (null != firstTst) {
                // Verification can also mark the integrity task in the check list as a side
                // effect, even when a later step fails.
                verifySigAndRefsTimeStamp(firstTst, signaturePolicy, qualified, verifyTime);
                TimeStampToken firstTstToken = firstTst.getTimeStampToken();
                if (null != firstTstToken) {
                    firstDate = firstTstToken.getTime();
                }
            }
        } catch (UniXAdESVerifyException e) {
            // Failures are only logged at debug level and never propagated. Callers must read null
            // as "no trusted time" and must not expect an exception.
            if (log.isDebugEnabled()) {
                log.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
            }
        } catch (PKIException e) {
            if (log.isDebugEnabled()) {
                log.debug("Znacznik czasu 'id_aa_ets_escTimeStamp' nie jest zaufany lub ważny", e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Pierwszy ważny czas ze znacznika 'id_aa_ets_escTimeStamp': " + firstDate);
        }

        return firstDate;
    }

    /**
     * Metoda weryfikuje pierwszy znacznik RefsOnlyTimeStamp i zwraca jego czas (lub null, jeśli znacznik nie
     * istnieje lub jego weryfikacja się nie powiodła).
     *
     * @param signature       Weryfikowana sygnatura
     * @param verifyTime      Czas weryfikacji znacznika lub null dla czasu bieżącego
     * @param signaturePolicy Polityka podpisu
     *
     * @return Czas pierwszego znacznika lub null, jeśli weryfikacja się nie powiodła
     */
    protected Date getFirstValidRefsOnlyTimeStampDate(XAdESSignature signature, Date verifyTime, XMLSignaturePolicy signaturePolicy, boolean qualified) {
        // The result stays null when there is no RefsOnlyTimeStamp, when its verification throws,
        // or when it has no token.
        Date firstDate = null;

        RefsOnlyTimeStamp firstTst = SignatureUtil.getFirstRefsOnlyTimeStamp(signature);

        try {
            if (null != firstTst) {
                // Verification at verifyTime may mark the RefsOnlyTimeStamp integrity task before
                // any later failure.
                verifyRefsOnlyTimeStamp(firstTst, signaturePolicy, qualified, verifyTime);
                TimeStampToken firstTstToken = firstTst.getTimeStampToken();
                if (null != firstTstToken) {
                    firstDate = firstTstToken.getTime();
                }
            }
        } catch (UniXAdESVerifyException e) {
            // The error is swallowed. The null date is the only sign that the stamp could not be
            // verified or trusted.
            if (log.isDebugEnabled()) {
                log.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub ważny", e);
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub ważny", e);
            }
        } catch (PKIException e) {
            if (log.isDebugEnabled()) {
                log.debug("Znacznik czasu 'id_aa_ets_certCRLTimestamp' nie jest zaufany lub ważny", e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Pierwszy ważny czas ze znacznika 'id_aa_ets_certCRLTimestamp': " + firstDate);
        }
        return firstDate;
    }

    /**
     * Metoda wywołuje walidację wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp oraz ich zaufanych
     * certyfikatów (weryfikacja statusu certyfikatów znacznika na bieżący czas).
     *
     * @param refsTimeStamps   Lista wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp
     * @param signaturePolicy  Polityka podpisu
     */
    private void verifyRefsTimeStamps(Element signatureElement, List<XMLStructure> refsTimeStamps, XMLSignaturePolicy signaturePolicy, boolean qualified) throws IOException, UniXAdESVerifyException, PKIException {
        // This is the strict variant. The first stamp that fails stops the loop, and its exception
        // reaches the caller.
        log.debug(
                "Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + verifiedSignature.getId());
        // The current-time task is set only after a stamp has passed. Elements of any other type
        // in the list are skipped without any check.
        final SigVerCheckList chList = getCheckList();
        for (XMLStructure refsTimeStamp : refsTimeStamps) {
            if (refsTimeStamp instanceof RefsOnlyTimeStamp) {
                // Passing null as verifyTime checks the TSA certificate status at the current
                // time.
                verifyRefsOnlyTimeStamp((RefsOnlyTimeStamp) refsTimeStamp, signaturePolicy, qualified, null);
                chList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
            } else if (refsTimeStamp instanceof SigAndRefsTimeStamp) {
                verifySigAndRefsTimeStamp((SigAndRefsTimeStamp) refsTimeStamp, signaturePolicy, qualified, null);
                chList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
            }
        }
        log.debug(
                "Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + verifiedSignature.getId()
                        + " zakończona");
    }

    /**
     * Metoda wywołuje walidację wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp oraz ich certyfikatów (weryfikacja statusu
     * certyfikatów na bieżący czas) w trybie cichym.
     *
     * @param refsTimeStamps   Lista wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp
     * @param signaturePolicy  Polityka podpisu
     */
    private void verifyRefsTimeStampsQuietly(Element signatureElement, List<XMLStructure> refsTimeStamps, XMLSignaturePolicy signaturePolicy, boolean qualified) {
        // This is the lenient variant. Each stamp is checked on its own, and a failure only logs
        // and moves on to the next element. The current-time task therefore becomes SUCCEEDED if
        // at least one stamp of that kind passes.
        log.debug(
                "Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + verifiedSignature.getId());
        final SigVerCheckList chList = getCheckList();
        for (XMLStructure refsTimeStamp : refsTimeStamps) {
            if (refsTimeStamp instanceof RefsOnlyTimeStamp) {
                // The catch covers only this stamp's verification, so one failing stamp does not
                // stop the rest of the list from being checked.
                try {
                    verifyRefsOnlyTimeStamp((RefsOnlyTimeStamp) refsTimeStamp, signaturePolicy, qualified, null);
                    chList.putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
                } catch (UniXAdESVerifyException e) {
                    log.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
                } catch (IOException e) {
                    log.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
                } catch (PKIException e) {
                    log.debug("Znacznik RefsOnlyTimeStamp nie może być zaufany na czas bieżący");
                }
            } else if (refsTimeStamp instanceof SigAndRefsTimeStamp) {
                try {
                    verifySigAndRefsTimeStamp((SigAndRefsTimeStamp) refsTimeStamp, signaturePolicy, qualified, null);
                    chList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
                } catch (UniXAdESVerifyException e) {
                    log.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
                } catch (IOException e) {
                    log.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
                } catch (PKIException e) {
                    log.debug("Znacznik SigAndRefsTimeStamp nie może być zaufany na czas bieżący");
                }
            }
        }
        log.debug(
                "Weryfikacja wszystkich elementów RefsOnlyTimeStamp i SigAndRefsTimeStamp sygnatury id: " + verifiedSignature.getId()
                        + " zakończona");
    }

    /**
     * Metoda wywołuje odpowiednie metody weryfikacji podpisu.
     *
     * @param signatureElement  Badany podpis
     * @param signaturePolicy   Polityka podpisu
     */
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCountersignature, XMLSignaturePolicy signaturePolicy, boolean qualified) throws IOException, UniXAdESVerifyException, PKIException {

        // These three tasks are put on the check list before the inherited verification runs. This
        // class sets them to SUCCEEDED only later, when their checks pass.
        final SigVerCheckList chkList = getCheckList();
        chkList.putTasks(
                SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,
                SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION,
                SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION);

        // A failure in the superclass verification is stored rather than thrown, so the timestamp
        // steps below can still run. Exceptions that are not PKIException are wrapped in one.
        PKIException exceptionToThrow = null;
        try {
            super.verifySignatureElement(signatureElement, isCountersignature, signaturePolicy, qualified);

        } catch (PKIException e) {
            exceptionToThrow = e;
        } catch (Exception e) {
            exceptionToThrow = new PKIException(e);
        }

        try {
            // Integrity, policy and structure, and signer path building must all have succeeded,
            // or nothing further can be judged. If one failed, the stored exception is thrown. A
            // RuntimeException is thrown instead when the superclass reported no error, because
            // the check list and the exception state disagree.
            chkList.require(
                    Status.SUCCEEDED,
                    SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SigVerTask.SIGNER_CERT_PATH_BUILDING
            );
        } catch (TaskStatusRequirementException e) {
            if (null == exceptionToThrow) // Nie spodziewamy się, by tak się stało
            {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            } else // Jest jakiś wyjątek - propagujemy go wyżej
            {
                throw exceptionToThrow;
            }
        }

        // Pobieramy listę RefsOnlyTimeStamps i SigAndRefsTimeStamps
        List<XMLStructure> sigAndRefsTimeStamps = SignatureUtil.getUnsignedProperty(verifiedSignature,
                ObjectID.id_aa_ets_escTimeStamp);
        // Both property lists can be null. They are merged with all SigAndRefsTimeStamps first,
        // followed by the RefsOnlyTimeStamps.
        List<XMLStructure> refsOnlyTimeStamps = SignatureUtil.getUnsignedProperty(verifiedSignature,
                ObjectID.id_aa_ets_certCRLTimestamp);
        List<XMLStructure> refsTimeStamps = new ArrayList<XMLStructure>();
        // A null list is treated as empty, so refsTimeStamps is never null.
        if (null != sigAndRefsTimeStamps) {
            refsTimeStamps.addAll(sigAndRefsTimeStamps);
        }
        if (null != refsOnlyTimeStamps) {
            refsTimeStamps.addAll(refsOnlyTimeStamps);
        }

        // Neither the current status nor the status at timestamp time of the signer certificate
        // succeeded. The stamps are then checked leniently, and if the signature timestamp chain
        // is intact apart from its current status, a trusted time is rebuilt through the
        // SigAndRefsTimeStamp. This branch always ends by throwing the exception saved from the
        // superclass.
        if (false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
                false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
            // Status certyfikatu nie został sprawdzony / nie powiódł się nigdy na żaden czas

            verifyRefsTimeStampsQuietly(signatureElement, refsTimeStamps, signaturePolicy, qualified);

            // Wyszperać 1) czas w SigAndRefsTST oraz 2) ten czas w TST
            if (false == Status.SUCCEEDED.equals(chkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
                    true == Status.SUCCEEDED.equals(chkList.getTaskInfo(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION)) &&
                    true == Status.SUCCEEDED.equals(chkList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING)) &&
                    true == Status.SUCCEEDED.equals(chkList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))) {
                // Znacznik SigAndRefsTimeStamp został zweryfikowany na czas bieżący
                Date sigAndRefsTstTime = getFirstValidSigAndRefsTimeStampDate(verifiedSignature, null, signaturePolicy, qualified);
                // The recovery is a chain of times. The SigAndRefsTimeStamp, trusted now, gives
                // time A. The signature timestamp, checked as of A, gives time B. The signer
                // certificate is then checked as of B. Each step runs only if the one before it
                // produced a date.
                if (null != sigAndRefsTstTime) {
                    // udało się ustalić czas znacznika SigAndRefsTimeStamp
                    chkList.putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);

                    // Ustalenie czasu znacznika podpisu ważnego na podany wyżej czas (X-T 1)
                    Date sigTstTime = getFirstValidSignatureTimeStampDate(verifiedSignature, sigAndRefsTstTime, signaturePolicy, qualified);
                    // A null here means no signature timestamp could be verified as of the
                    // SigAndRefsTimeStamp time, so the signer certificate is not checked at any
                    // timestamp time.
                    if (null != sigTstTime) {
                        // udalo ustalić się czas podpisu na podstawie znaczenika czasu X-T 1
                        chkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);


                        // Sprawdzenie czy certyfikat jest wazny w czasie wystawiania znacznika czasu (X-T2)
                        verifySigningCertificate(signaturePolicy, qualified, sigTstTime);

                        // This task is marked only after verifySigningCertificate returns without
                        // throwing. If it throws, that exception replaces the one saved from the
                        // superclass.
                        chkList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
                    }
                }
            }
            // The tasks marked above stay recorded in the check list for the caller even though
            // the method exits with an exception.
            throw exceptionToThrow;
        } else if (this.isSigAndRefsTstRequired() || this.isRefsOnlyTstRequired()) {
            // Wymagane wykonanie integralnościowej weryfikacji znaczników

            try {
                // Before the stamps of the X formats are trusted or created, the signature
                // timestamp must have a built path and intact integrity, and the certificate and
                // revocation references must be in order.
                chkList.require(
                        Status.SUCCEEDED,
                        SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                        SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                        SigVerTask.CERT_AND_REV_REFS_OK);
            } catch (TaskStatusRequirementException e) {
                // Same rule as the earlier requirement check: throw the saved exception, or a
                // RuntimeException when no failure was reported.
                if (null == exceptionToThrow) // Nie spodziewamy się, by tak się stało
                {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
                } else // Jest jakiś wyjątek - propagujemy go wyżej
                {
                    throw exceptionToThrow;
                }
            }

            // Więc weryfikujemy już kompleksowo znaczniki zgodnie z bieżącym czasem
            if (this.isSigAndRefsTstRequired()) {
                // Only the list that matches the format is verified, and it is verified strictly.
                // A missing or empty list leads to a new stamp being added through
                // addRefsTimeStamps.
                if (null != sigAndRefsTimeStamps && sigAndRefsTimeStamps.size() > 0) {
                    verifyRefsTimeStamps(signatureElement, sigAndRefsTimeStamps, signaturePolicy, qualified);
                } else {
                    addRefsTimeStamps(signaturePolicy, qualified);
                }
            } else if (this.isRefsOnlyTstRequired()) {
                // For type 2 formats, only the RefsOnlyTimeStamps are checked. Any
                // SigAndRefsTimeStamps that are present are ignored here.
                if (null != refsOnlyTimeStamps && refsOnlyTimeStamps.size() > 0) {
                    verifyRefsTimeStamps(signatureElement, refsOnlyTimeStamps, signaturePolicy, qualified);
                } else {
                    addRefsTimeStamps(signaturePolicy, qualified);
                }
            }
        } else if (null != exceptionToThrow) {
            // For formats other than X type 1 or 2, no timestamp work is done: a failure saved
            // from the superclass is rethrown, and otherwise the method returns normally.
            throw exceptionToThrow;
        }
    }

    /**
     * Metoda sprawdza, czy wymagane jest wykonywanie weryfikacji elementu SigAndRefsTimeStamp.
     *
     * @return True, jeśli wymagane jest wykonywanie weryfikacji tego elementu, w przeciwnym razie false
     */
    private boolean isSigAndRefsTstRequired() {
        // The result depends only on the format field set in the constructor. It is true for
        // XAdES-X type 1 and XAdES-X-Long type 1.
        return (ValidationDataFormat.XADES_X_TYPE_1.equals(super.format)
                || ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(super.format));
    }

    /**
     * Metoda sprawdza, czy wymagane jest wykonywanie weryfikacji elementu RefsOnlyTimeStamp.
     *
     * @return True, jeśli wymagane jest wykonywanie weryfikacji tego elementu, w przeciwnym razie false
     */
    private boolean isRefsOnlyTstRequired() {
        // True only for XAdES-X type 2 and XAdES-X-Long type 2. It cannot be true together with
        // isSigAndRefsTstRequired, because the format is a single value.
        return (ValidationDataFormat.XADES_X_TYPE_2.equals(super.format)
                || ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(super.format));
    }

    /**
     * @see XAdES_CVerifier#XAdES_CVerifier(java.io.InputStream, pl.pelritec.procertum.VerifyProperties, pl.pelritec.procertum.xades.ValidationDataFormat)
     */
    public XAdES_XVerifier(InputStream signature, VerifyProperties verifyProperties, ValidationDataFormat type) throws IOException, PKIException {
        // The superclass constructor receives the same type. The format field is then assigned
        // again, and the type and long-form checks in this class read it.
        super(signature, verifyProperties, type);
        this.format = type;
    }
}
