/*
 * Checks whether an already verified CMS signature, its signing certificate and its signing time
 * satisfy an electronic signature policy, and checks signer, certification-path and TSA
 * certificates against that policy's trust and algorithm rules. checkPolicyConditions is the main
 * entry point. It first rejects policies that contain fields this code does not handle, then runs
 * the individual checks in a fixed order: content mode, mandated signed attributes, certificate
 * reference, certificate info and signer trust trees. Most checks reach the signer rules through
 * the chain SignPolicyInfo, SignatureValidationPolicy, CommonRules, SignerAndVerifierRules,
 * SignerRules, and several treat a missing link as "no requirement". Separate public methods
 * validate revocation along a certification path, the TSA certificate of a time-stamp token, and
 * digest/signature algorithms and RSA key lengths. Signers arrive as Object and are handled as
 * either SignerInfo or CounterSignature.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.smime.ess.utils.ESSUtil;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SigningPeriod;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgAndLength;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.attrs.AttributeTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.AcceptablePolicySet;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.NameConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRule;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.SelectedCommitmentTypes;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CMSAttrs;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.VerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

public class PolicyConditionsChecker {
    
    private static final Logger log = LoggerFactory.getLogger(PolicyConditionsChecker.class);
        
    /**
     * Signed-attribute OIDs a policy may list in the signer rules' MandatedSignedAttr.
     * checkSignaturePolicyIsSupported rejects a policy whose list is not a sub-collection of this
     * array. Because each OID appears here exactly once and the sub-collection test counts
     * occurrences, a policy that lists the same OID twice (for example signingTime, signingTime)
     * is rejected as well.
     */
    private static ObjectID[] supportedMandatedSignedAttrs = { 
        ObjectID.contentType, ObjectID.cms_data, ObjectID.messageDigest, ObjectID.signingTime, 
        ObjectID.signingCertificate, SigningCertificateV2.oid, 
        ObjectID.contentHint, pl.pelritec.procertum.ObjectID.policyId 
    };
    
    /**
     * The only unsigned attribute the signer rules may mandate is the signature time-stamp token.
     * Any other OID, or a repeated timeStampToken, makes the policy unsupported.
     */
    private static ObjectID[] supportedSignerMandatedUnsignedAttrs = {
        ObjectID.timeStampToken
    };
    
    /**
     * Same single-entry whitelist as for the signer, applied to the VerifierRules' mandated
     * unsigned attributes.
     */
    private static ObjectID[] supportedVerifierMandatedUnsignedAttrs = {
        ObjectID.timeStampToken
    };
    
    /**
     * Sprawdza czy zweryfikowana trójka (podpis, certyfikat podpisujący, czas utworzenia
     * podpisu) spełnia warunki zawarte w polityce podpisu.
     */
    static void checkPolicyConditions( SignaturePolicy signaturePolicy, SignedDataStream signedData, Object signer
            , X509Certificate cert
            , int mode, SignProperties signProperties, VerifyProperties verifyProperties
            , Map<ObjectID, Object> otherAttributesValues) throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException, CMSException {
        
        log.info("Sprawdzenie zgodno\u015bci podpisu z polityk\u0105 podpisu");
        
        // The support check runs before any signature-specific check, so a policy with unhandled
        // fields is refused without looking at the signature at all.
        try {
            checkSignaturePolicyIsSupported( signaturePolicy );
        } catch (SignaturePolicyConditionsException e) {
            // Rethrown unchanged so that the error code naming the offending policy field reaches
            // the caller intact.
            throw e;
        } catch (Exception e) {
            // Any other failure during the scan is wrapped so callers see a single exception type.
            // An example is a NullPointerException when the policy has no SignPolicyInfo or a
            // signer rule has no CMSAttrs.
            throw new SignaturePolicyConditionsException(e);
        }
        
        checkSigningPeriod( signaturePolicy );
        
        // mode is compared with SignedDataStream.IMPLICIT and EXPLICIT to enforce the policy's
        // externalSignedData flag.
        checkExternalSignedData( signaturePolicy, mode );
        
        // verifyProperties can switch on compatibility mode for counter-signatures, and
        // otherAttributesValues can supply a signing time that is not a signed attribute.
        checkMandatedSignedAttr( signaturePolicy, signer, signProperties, verifyProperties
                , otherAttributesValues);
        
        checkMandatedUnsignedAttr( signaturePolicy, signer );
        
        // The certificate-reference check reads the signingCertificate or SigningCertificateV2
        // attribute of the signer, not the certificates carried in signedData.
        checkMandatedCertificateRef( signaturePolicy, signedData, signer, signProperties, verifyProperties );
        
        checkMandatedCertificateInfo( signaturePolicy, signedData, signer );
        
        // Runs last and works on the supplied certificate rather than the signed data. It builds
        // the path from the certificate store and matches its root against the policy's trust
        // points.
        checkSigningCertTrustCondition( signaturePolicy, cert );
        
        log.info("Sprawdzenie zgodno\u015bci podpisu z polityk\u0105 podpisu zako\u0144czone");
    }

    private static void checkSigningPeriod(SignaturePolicy signaturePolicy) {
        SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
        if(signPolicyInfo != null) {
            SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
            if(signatureValidationPolicy != null) {
                SigningPeriod signingPeriod = signatureValidationPolicy.getSigningPeriod();
                if( signingPeriod != null ) {
                    signingPeriod.getNotBefore();
                    signingPeriod.getNotAfter();
                }
            }
        }
    }

    /**
     * Sprawdza czy polityka podpisu nie zawiera żadnego z nieobsługiwanych pól.
     * @param signaturePolicy jaką należy sprawdzić
     * @throws SignaturePolicyConditionsException jeśli polityka podpisu zawiera nieobsługiwane pole.
     */
    @SuppressWarnings("unused")
    private static void checkSignaturePolicyIsSupported(SignaturePolicy signaturePolicy) throws SignaturePolicyConditionsException {
        SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
        // 1. SignaturePolicyInfo
        SignPolExtensions signPolExtensions = signPolicyInfo.getSignPolExtensions();
        // Only the presence of extensions matters here. Their content is never inspected, so any
        // extension at this level rejects the policy.
        if( signPolExtensions != null )
            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
        // 2. SignatureValidationPolicyInfo
        SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
        // A policy without a SignatureValidationPolicy passes this scan with nothing further
        // checked.
        if(signatureValidationPolicy != null) {
            
            SigningPeriod signingPeriod = signatureValidationPolicy.getSigningPeriod();
            
            signPolExtensions = signatureValidationPolicy.getSignPolExtensions();
            if( signPolExtensions != null )
                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
            
            CommitmentRules commitmentRules = signatureValidationPolicy.getCommitmentRules();
            if( commitmentRules != null ) {
                // Commitment rules are accepted only when absent, empty, or made of a single rule
                // whose selected types contain nothing but the EMPTY marker.
                if( commitmentRules.getCommitmentRules()!=null  &&
                    commitmentRules.getCommitmentRules().size()>0) {
                    Vector<CommitmentRule> commitmentRulesList = commitmentRules.getCommitmentRules();
                    boolean hasOnlyEmptyCommitmentRule = false;
                    // Example: one rule with types [EMPTY] sets the flag and passes. One rule with
                    // [EMPTY, X], or two rules of any kind, leave it false and the policy is
                    // rejected.
                    if( commitmentRulesList.size()==1 ) {
                        SelectedCommitmentTypes selCommitmentTypes = commitmentRulesList.get(0).getSelCommitmentTypes();
                        Vector selectedCommitmentTypes = selCommitmentTypes.getSelectedCommitmentTypes();
                        // The match is a reference comparison with the
                        // SelectedCommitmentTypes.EMPTY constant, so the vector must hold that
                        // very object.
                        if( selectedCommitmentTypes.size()==1 && selectedCommitmentTypes.get(0) == SelectedCommitmentTypes.EMPTY ) {
                            hasOnlyEmptyCommitmentRule = true;
                        } 
                    }
                    if( hasOnlyEmptyCommitmentRule == false )
                        throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
                }
            }
            
            // 3. SignatureValidationPolicyInfo.CommonRules
            CommonRules commonRules = signatureValidationPolicy.getCommonRules();
            // Without CommonRules there are no signer, verifier, trust or time-stamp rules left to
            // scan, so the policy is accepted.
            if(commonRules!=null) {
                
                AlgorithmConstraintSet algorithmConstraintSet = commonRules.getAlgorithmConstraintSet();
                
                AttributeTrustCondition attributeTrustCondition = commonRules.getAttributeTrustCondition();
                // Any attribute trust condition, whatever its content, makes the policy
                // unsupported.
                if( attributeTrustCondition != null )
                    throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AttributeTrustCondition");
                
                signPolExtensions = commonRules.getSignPolExtensions();
                if( signPolExtensions != null )
                    throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
                
                SignerAndVerifierRules signerAndVerifierRules = commonRules.getSignerAndVerifierRules();
                // Signer rules and verifier rules are scanned independently. Either may be missing
                // without failing the scan.
                if( signerAndVerifierRules!=null ) {
                    
                    // 3.2. SignatureValidationPolicyInfo.CommonRules.SignerAndVerifierRules.SignerRules
                    SignerRules signerRules = signerAndVerifierRules.getSignerRules();
                    if( signerRules != null ) {
                        
                        signPolExtensions = signerRules.getSignPolExtensions();
                        if( signPolExtensions != null )
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
                        
                        CertInfoReq mandatedCertificateInfo = signerRules.getMandatedCertificateInfo();
                        
                        CertRefReq mandatedCertificateRef = signerRules.getMandatedCertificateRef();
                        
                        Boolean externalSignedData = signerRules.getExternalSignedData();
                        
                        CMSAttrs mandatedSignedAttr = signerRules.getMandatedSignedAttr();
                        // The CMSAttrs objects are dereferenced directly. A policy whose signer
                        // rules lack them fails with a NullPointerException, which
                        // checkPolicyConditions wraps.
                        Vector<ObjectID> mandatedSignedAttrOIDs = mandatedSignedAttr.getObjectsIDs();
                        // isSubCollection(a, b) holds when every OID occurs in a no more often
                        // than in b. An empty mandated list therefore always passes, and a list
                        // containing, for example, an unrecognised OID fails.
                        if( !CollectionUtils.isSubCollection(mandatedSignedAttrOIDs, Arrays.asList(supportedMandatedSignedAttrs)) )
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "MandatedSignedAttr");
                        
                        CMSAttrs mandatedUnsignedAttr = signerRules.getMandatedUnsignedAttr();
                        Vector<ObjectID> mandatedUnsignedAttrOIDs = mandatedUnsignedAttr.getObjectsIDs();
                        // Example: a list holding only timeStampToken passes. A list holding
                        // timeStampToken twice, or any other OID, fails.
                        if( !CollectionUtils.isSubCollection(mandatedUnsignedAttrOIDs, Arrays.asList(supportedSignerMandatedUnsignedAttrs)) )
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignerMandatedUnsignedAttr");
                        
                    }
                    
                    // 3.3. SignatureValidationPolicyInfo.CommonRules.SignerAndVerifierRules.VerifierRules
                    VerifierRules verifierRules = signerAndVerifierRules.getVerifierRules();
                    // The verifier side only has extensions and mandated unsigned attributes to
                    // check. The same time-stamp-only whitelist applies.
                    if( verifierRules!=null ) {
                        signPolExtensions = verifierRules.getSignPolExtensions();
                        if( signPolExtensions != null )
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
                        
                        CMSAttrs verifierMandatedUnsignedAttr = verifierRules.getMandatedUnsignedAttr();
                        Vector<ObjectID> verifierMandatedUnsignedAttrOIDs = verifierMandatedUnsignedAttr.getObjectsIDs();
                        if( !CollectionUtils.isSubCollection(verifierMandatedUnsignedAttrOIDs, Arrays.asList(supportedVerifierMandatedUnsignedAttrs)) )
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "VerifierMandatedUnsignedAttr");
                    }
                } 
                
                // 3.4. SignatureValidationPolicyInfo.CommonRules.SigningCertTrustCondition
                SigningCertTrustCondition signingCertTrustCondition = commonRules.getSigningCertTrustCondition();
                // Signer trust points may carry an AcceptablePolicySet, which
                // checkSignerTrustTrees enforces later. Trust points with NameConstraints or a
                // PathLenConstraint are refused because nothing here evaluates them.
                if( signingCertTrustCondition != null ) {
                    
                    signingCertTrustCondition.getSignerRevReq();
                    
                    CertificateTrustTrees signerTrustTrees = signingCertTrustCondition.getSignerTrustTrees();
                    // A signing condition is expected to always have signer trust trees. A missing
                    // one surfaces as a NullPointerException, which the caller wraps.
                    Vector<CertificateTrustPoint> certificateTrustPoints = signerTrustTrees.getCertificateTrustPoints();
                    for (CertificateTrustPoint certificateTrustPoint : certificateTrustPoints) {
                        
                        AcceptablePolicySet acceptablePolicySet = certificateTrustPoint.getAcceptablePolicySet();
                        
                        NameConstraints nameConstraints = certificateTrustPoint.getNameConstraints();
                        if( nameConstraints != null )
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");
                        
                        BigInteger pathLenConstraint = certificateTrustPoint.getPathLenConstraint();
                        if( pathLenConstraint != null )
                            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");
                        
                        java.security.cert.X509Certificate trustPoint = certificateTrustPoint.getTrustPoint();
                        
                    }
                    
                } 
                
                // 3.5. SignatureValidationPolicyInfo.CommonRules.TimestampTrustCondition
                TimestampTrustCondition timestampTrustCondition = commonRules.getTimestampTrustCondition();
                // For the time-stamping authority, a signature time-stamp delay is refused, and so
                // are TTS name constraints.
                if( timestampTrustCondition != null ) {
                    
                    timestampTrustCondition.getCautionPeriod();
                    
                    DeltaTime signatureTimestampDelay = timestampTrustCondition.getSignatureTimestampDelay();
                    if( signatureTimestampDelay != null )
                        throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignatureTimestampDelay");
                    
                    CertificateTrustTrees ttsCertifcateTrustTrees = timestampTrustCondition.getTTSCertifcateTrustTrees();
                    // Unlike the signer trees, TSA trust trees are optional here.
                    if( ttsCertifcateTrustTrees != null ) {
                        Vector<CertificateTrustPoint> ttsCertificateTrustPoints = ttsCertifcateTrustTrees.getCertificateTrustPoints();
                        for( CertificateTrustPoint ttsCertificateTrustPoint : ttsCertificateTrustPoints ) {
                            
                            AcceptablePolicySet acceptablePolicySet = ttsCertificateTrustPoint.getAcceptablePolicySet();
                            // In contrast to signer trust points, a TSA trust point must not
                            // restrict certificate policies, so an AcceptablePolicySet is refused
                            // here.
                            if( acceptablePolicySet!=null )
                                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AcceptablePolicySet");
                            
                            NameConstraints nameConstraints = ttsCertificateTrustPoint.getNameConstraints();
                            if( nameConstraints!=null )
                                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");
                            
                            BigInteger pathLenConstraint = ttsCertificateTrustPoint.getPathLenConstraint();
                            if( pathLenConstraint!=null )
                                throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");
                            
                            java.security.cert.X509Certificate tsCertificate = ttsCertificateTrustPoint.getTrustPoint();
                            
                        }
                    }
                    
                    // Checked after the trust-point loop, so a policy with both a bad trust point
                    // and TTS name constraints reports the trust-point field first.
                    NameConstraints ttsNameConstraints = timestampTrustCondition.getTTSNameConstraints();
                    if(ttsNameConstraints!=null)
                        throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "TTSNameConstraints");
                    
                    timestampTrustCondition.getTTSRevReq();
                    
                }
                
            }
        }
    }

    /**
     * Sprawdza zgodność pakietu podpisu z MandatedCertificateInfo polityki podpisu: <br/>
     * (0) certyfikat podpisującego nie może być zawarty w pakiecie podpisu, <br/>
     * (1) certyfikat podpisującego musi być zawarty w pakiecie podpisu, <br/>
     * (inne) certyfikat podpisującego musi być zawarty w pakiecie podpisu, a z 
     * certyfikatów pakietu musi dać się zbudować ścieżkę certyfikacji.
     * 
     * @param signaturePolicy polityka podpisu regulująca tę walidację
     * @param signedData pakiet podpisu używany do pobrania certyfikatów podpisanych
     * @param signer struktura podpisu, dla którego wykonuje się walidacja
     */
    private static void checkMandatedCertificateInfo(SignaturePolicy signaturePolicy,
            SignedDataStream signedData, Object signer)
            throws CMSException, InvalidKeyException, NoSuchProviderException,
            CertificateException, KeyStoreException, NoSuchAlgorithmException,
            UniCertificateStoreManagerException, IOException, PKIException
            {
        CertInfoReq certInfoReg = null;
        try {
            // Any null link in this chain raises a NullPointerException, which is taken to mean
            // the policy states no certificate-info requirement.
            certInfoReg = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateInfo();
        } catch (NullPointerException e) {
            // brak deklaracji -> zakładamy, że nie ma warunków -> walidacja ok
            return;
        }
        
        // In both of the first two branches the certificate is looked up by the signer identifier
        // through UniETSIUtils. For a signer that is neither SignerInfo nor CounterSignature, cert
        // stays null, so value 0 passes and value 1 fails.
        if( certInfoReg.getCertInfoReq() == 0 ) {
            java.security.cert.X509Certificate cert = null;
            if( signer instanceof SignerInfo ) {
                CertificateIdentifier signerIdentifier = ((SignerInfo) signer).getSignerIdentifier();
                cert = UniETSIUtils.getCertificate(signedData, signerIdentifier);
            } else if( signer instanceof CounterSignature ) {
                CertificateIdentifier signerIdentifier = ((CounterSignature) signer).getSignerIdentifier();
                cert = UniETSIUtils.getCertificate(signedData, signerIdentifier);
            }
            if( cert!=null )
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_001);
        } else if( certInfoReg.getCertInfoReq() == 1 ) {
            java.security.cert.X509Certificate cert = null;
            if( signer instanceof SignerInfo ) {
                CertificateIdentifier signerIdentifier = ((SignerInfo) signer).getSignerIdentifier();
                cert = UniETSIUtils.getCertificate(signedData, signerIdentifier);
            } else if( signer instanceof CounterSignature ) {
                CertificateIdentifier signerIdentifier = ((CounterSignature) signer).getSignerIdentifier();
                cert = UniETSIUtils.getCertificate(signedData, signerIdentifier);
            }
            if( null==cert )
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
        } else {
            // This branch looks the certificate up in the signed data directly. A CMSException
            // from the lookup is swallowed so that a missing certificate is reported with the same
            // code as value 1.
            java.security.cert.X509Certificate cert = null;
            try {
                if( signer instanceof SignerInfo )
                    cert = signedData.getCertificate(((SignerInfo) signer).getSignerIdentifier());
                else if( signer instanceof CounterSignature )
                    cert = signedData.getCertificate(((CounterSignature) signer).getSignerIdentifier());
            } catch (CMSException e) {
            }
            if( null==cert )
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
            
            // weryfikacja łańcucha
            X509Certificate[] certs = signedData.getX509Certificates();
            
            // The path is built only from the certificates carried in the package, starting at the
            // signer's certificate. Only whether building succeeds decides the outcome: failure
            // maps to SIGNED_DATA_EXCEPTION_003.
            UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
            CertificationPath path = null;
            try {
                path = csm.getCertificationPath(Arrays.asList(certs), cert);
            } catch (UniCertificateStoreManagerException e) {
                throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_003);
            }
            
            
        }
        
    }

    /**
     * Enforces the policy's MandatedCertificateRef. With value 1 the signer's signing-certificate
     * attribute (v1 or v2) must hold at least one ESSCertID; with any other value it must hold at
     * least two. If the attribute is missing, the check fails unless verifyProperties enables
     * compatibility mode.
     */
    private static void checkMandatedCertificateRef(SignaturePolicy signaturePolicy,
            SignedDataStream signedData, Object signer, SignProperties signProperties, VerifyProperties verifyProperties) throws CodingException, UniETSIException {
        CertRefReq certRefReq = null;
        try {
            // A null link anywhere in the chain means no requirement, and the check returns
            // without error.
            certRefReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef();
        } catch (NullPointerException e) {
            // brak deklaracji -> zakładamy, że nie ma warunków -> walidacja ok
            return;
        }
        if( certRefReq.getCertRefReq() == 1 ) {
            SigningCertificate sc = getSigningCertificate(signer);
            if( null==sc ) {
                // Compatibility mode is read with BooleanUtils.toBoolean, so "true", "on" and
                // "yes" in any letter case enable it. Without verifyProperties it can never be
                // enabled.
                if( verifyProperties!=null ) {
                    String compatibilityMode = verifyProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false");
                    if( BooleanUtils.toBoolean(compatibilityMode)==true )
                        return;
                }
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
            }
            ESSCertID[] essCertIDs = sc.getESSCertIDs();
            // Example: value 1 and an attribute with zero ESSCertIDs fails with
            // SIGNER_INFO_EXCEPTION_002. One or more IDs pass.
            if( essCertIDs.length<1 ) {
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_002);    
            }
        } else {
            SigningCertificate sc = getSigningCertificate(signer);
            if( null==sc ) {
                if( verifyProperties!=null ) {
                    String compatibilityMode = verifyProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false");
                    if( BooleanUtils.toBoolean(compatibilityMode)==true )
                        return;
                }
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
            }
            ESSCertID[] essCertIDs = sc.getESSCertIDs();
            // Example: value 2 and a v2 attribute with a single ESSCertID fails with
            // SIGNER_INFO_EXCEPTION_003. Two or more IDs pass.
            if( essCertIDs.length<2 ) {
                throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_003);    
            }
        }
    }

    /**
     * Returns the signer's signing-certificate attribute as a parsed object, or null when neither
     * version is present or the signer is of another type. The v1 attribute is looked up first, so
     * when both are present v1 wins.
     */
    private static SigningCertificate getSigningCertificate(Object signer) throws UniETSIException, CodingException {
        boolean v2 = false;
        Attribute attr = null;
        if( signer instanceof SignerInfo ) {
            attr = ((SignerInfo) signer).getSignedAttribute(ObjectID.signingCertificate);
        } else if( signer instanceof CounterSignature) {
            attr = ((CounterSignature) signer).getSignedAttribute(ObjectID.signingCertificate);
        }
        if( attr==null ) {
            if( signer instanceof SignerInfo ) {
                attr = ((SignerInfo) signer).getSignedAttribute(SigningCertificateV2.oid);
            } else if( signer instanceof CounterSignature) {
                attr = ((CounterSignature) signer).getSignedAttribute(SigningCertificateV2.oid);
            }
            if( attr!=null ) {
                v2 = true;
            }
        }
        if( attr==null )
            return null;
        
        SigningCertificate sc = null;
        if( v2 ) {
            // Only the first value of the attribute is parsed. SigningCertificateV2 is assigned to
            // a SigningCertificate variable, so both versions flow through the same ESSCertID
            // accessors.
            sc = new SigningCertificateV2(attr.getValue()[0]);
        } else {
            sc = new SigningCertificate(attr.getValue()[0]);
        }
        return sc;
    }
    
    private static void checkMandatedUnsignedAttr(SignaturePolicy signaturePolicy, Object signer) {}

    /**
     * Requires every signed attribute that the policy mandates to be present on the signer. A few
     * substitutions are allowed: signingCertificate may be met by an experimental
     * issuer-and-serial attribute or by SigningCertificateV2, and signingTime may be met by a Date
     * supplied from outside. Throws on the first missing OID.
     */
    private static void checkMandatedSignedAttr(SignaturePolicy signaturePolicy, Object signer
            , SignProperties signProperties, VerifyProperties verifyProperties
            , Map<ObjectID, Object> otherAttributesValues) throws PKIException {
        // The mandated list comes through ETSIPolicyInfo rather than a direct walk of the policy
        // chain, so an absent declaration is handled by that class.
        PolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
        Collection<ObjectID> attrs = policyInfo.getMandatedSignedAttr();
        Iterator<ObjectID> iter = attrs.iterator();
        while (iter.hasNext()) {
            ObjectID oid = iter.next();
            
            // Nie sprawdzamy typu treści podpisywanej jeśli to podpis kontrasygnaty
            if( signer instanceof CounterSignature && oid.equals(ObjectID.contentType) )
                continue;
            
            // For counter-signatures only, compatibility mode waives signingCertificate. This test
            // uses equalsIgnoreCase("true"), so "yes" or "on" switch it on in
            // checkMandatedCertificateRef but not here.
            if( verifyProperties!=null && signer instanceof CounterSignature ) {
                String compatibilityMode = verifyProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false");
                if( compatibilityMode.equalsIgnoreCase("true") && oid.equals(ObjectID.signingCertificate) )
                    continue;
            }
            
            // Typed as Object so the same variable can later hold either a signed Attribute or an
            // externally supplied Date.
            Object attr = null;
            if( signer instanceof SignerInfo ) {
                attr = ((SignerInfo) signer).getSignedAttribute(oid);
            } else if( signer instanceof CounterSignature) {
                attr = ((CounterSignature) signer).getSignedAttribute(oid);
            }
            if( null==attr ) {
                // Fallback order for signingCertificate: the experimental issuer-and-serial
                // attribute first, then SigningCertificateV2. Either one counts as presence.
                if( oid.equals(ObjectID.signingCertificate) ) {
                    if( signer instanceof SignerInfo ) {
                        attr = ((SignerInfo) signer).getSignedAttribute(pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber);
                    } else if( signer instanceof CounterSignature) {
                        attr = ((CounterSignature) signer).getSignedAttribute(pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber);
                    }
                    if( attr==null ) {
                        if( signer instanceof SignerInfo ) {
                            attr = ((SignerInfo) signer).getSignedAttribute(SigningCertificateV2.oid);
                        } else if( signer instanceof CounterSignature) {
                            attr = ((CounterSignature) signer).getSignedAttribute(SigningCertificateV2.oid);
                        }
                    }
                }
                // Only a value stored under signingTime that is a Date counts. A null map, a
                // missing entry or a value of any other type leaves the requirement unmet.
                if( oid.equals(ObjectID.signingTime) && otherAttributesValues!=null ) {
                    Object attributeValue = otherAttributesValues.get(ObjectID.signingTime);
                    if( attributeValue!=null && (attributeValue instanceof Date) ) {
                        // jeśli spełnione warunki to nie zostanie rzucony poniższy wyjątek
                        attr = attributeValue;
                    }
                }
            }
            // The error carries the OID in string form, so callers can report which mandated
            // attribute was missing.
            if( null==attr )
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, oid.toString());
        }
    }

    /**
     * Metoda weryfikuje zgodność certyfikatu TSA znajdującego się w tst z polityką podpisu.
     */
    public static void checkTimestampTrustCondition(SignaturePolicy signaturePolicy, boolean requireQualified, TimeStampToken tst) throws KeyStoreException, InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
        // requireQualified is handed to the generic checker, which applies the policy's TSA trust
        // trees to the certificate.
        AbstractPolicyConditionsChecker polCondChecker = new AbstractPolicyConditionsChecker( new ETSIPolicyInfo(signaturePolicy) , requireQualified);
        java.security.cert.X509Certificate tsaCert = UniTSTUtils.getSigningCertificate(tst);
        // The TSA certificate must be embedded in the token. Tokens without it are refused before
        // any trust or algorithm check.
        if( null==tsaCert )
            throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie s\u0105 obs\u0142ugiwane");
        try {
            polCondChecker.checkTtsCertificateTrustTrees( tsaCert );
        } catch (SignaturePolicyConditionsException e) {
            // Rewrapped so that a trust failure is reported as a verification error rather than as
            // a policy-format error.
            throw new UniETSIVerifyException(e);
        }
        // The token's digest and signature algorithms, together with the TSA key, are then checked
        // against TSACertAlgorithmConstraints. The certificate is converted to the library type
        // that checkAlgorithmConstraintSet expects.
        checkTsaCertAlgorithmConstraintSet( signaturePolicy, tst.getSignerInfo().getDigestAlgorithm(), tst.getSignerInfo().getSignatureAlgorithm(), ESSUtil.convertCertificate(tsaCert) );
    }
    
    /**
     * Enforces the policy's externalSignedData flag against the signature mode. true forbids
     * IMPLICIT (content inside the package), false forbids EXPLICIT, and an absent flag or absent
     * signer rules allow both. A mode value other than these two constants always passes.
     */
    static void checkExternalSignedData(SignaturePolicy signaturePolicy, int mode) throws UniETSIException {
        Boolean externalSignedData = null;
        try {
            SignerRules signerRules = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().
                getCommonRules().getSignerAndVerifierRules().getSignerRules();
            externalSignedData = signerRules.getExternalSignedData();
        } catch (NullPointerException e) {
            // brak deklaracji -> zakładamy, że nie ma warunków -> walidacja ok
            return;
        }
        if( null==externalSignedData )
            return;
        // Auto-unboxing here is safe only because the null case has already returned.
        if( true == externalSignedData ) {
            if( SignedDataStream.IMPLICIT == mode ) {
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_IMPLICIT_SIGNATURE);
            }
        } else {
            if( SignedDataStream.EXPLICIT == mode ) {
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_EXPLICIT_SIGNATURE);
            }
        }
    }
    
    /**
     * Thin wrapper that brackets the trust-tree check with debug logging. It is package-visible so
     * other checks can call it on their own.
     */
    static void checkSigningCertTrustCondition(SignaturePolicy signaturePolicy, X509Certificate cert) throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException {
        log.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu");
        
        checkSignerTrustTrees( signaturePolicy, cert );
        
        log.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu zako\u0144czone");
    }

    /**
     * Accepts the signer when the root of its store-built certification path equals one of the
     * policy's signer trust points, and, if that trust point has an AcceptablePolicySet, every
     * certificate policy of the signer certificate is in that set. Throws
     * UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH when no trust point matches.
     */
    private static void checkSignerTrustTrees(SignaturePolicy signaturePolicy,
            X509Certificate cert) throws CertificateException,
            UniCertificateStoreManagerException, IOException, PKIException,
            InvalidKeyException, NoSuchProviderException, KeyStoreException, NoSuchAlgorithmException {
        log.debug("Weryfikacja zgodności CertificateTrustTrees w SigningCertTrustCondition z polityką podpisu");
        
        SigningCertTrustCondition signingCertTrustCondition = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition();
        if(signingCertTrustCondition==null) {
            log.debug("W polityce brak informacji o certificateTrustPoint");
            return;
        }
        CertificateTrustTrees certificateTrustTrees = signingCertTrustCondition.getSignerTrustTrees();
        Vector certificateTrustPoints = certificateTrustTrees.getCertificateTrustPoints();
        Iterator iter = certificateTrustPoints.iterator();
        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
        CertificationPath path = null;
        // The path is built, and its critical extensions are checked, before the trust-point list
        // is examined. A path with unsupported critical extensions is therefore rejected even when
        // the policy names no trust points.
        path = csm.getCertificationPath(cert);
        CertificateExtensionsSupport.checkUnsupportedCriticalExtensions( path.getPath() );
        // An empty trust-point list places no restriction on the root, so the signer is accepted.
        if( false == iter.hasNext() ) {
            log.debug("W polityce brak informacji o certificateTrustPoint");
            return;
        }
        boolean isOK = false;
        while(iter.hasNext()) {
            CertificateTrustPoint certificateTrustPoint = (CertificateTrustPoint) iter.next();
            java.security.cert.X509Certificate trustPoint = certificateTrustPoint.getTrustPoint();
            java.security.cert.X509Certificate rootCertificate = path.getRootCertificate();
            // Certificate equality compares encoded forms. The first matching trust point decides
            // the result through the break statements, and later trust points with the same root
            // are never considered.
            if( trustPoint.equals(rootCertificate) ) {
                // Certyfikat zgodny. Czy spełnia AcceptablePolicySet?
                AcceptablePolicySet acceptablepolicySet = certificateTrustPoint.getAcceptablePolicySet();
                if(null==acceptablepolicySet) {
                    log.debug("Polityka podpisu nie zawiera AcceptablePolicySet");
                    isOK = true;
                    break;
                } else {
                    log.debug("Polityka podpisu zawiera AcceptablePolicySet");
                    java.security.cert.X509Certificate jCert = cert;
                    // Only the signer certificate's own policies are tested, not those of the
                    // intermediate CAs. A null policy list fails, while an empty list skips the
                    // inner loop and is accepted.
                    Vector certPolicies = Certs.getPoliciesOID(jCert);
                    if( null==certPolicies )
                        throw new UniETSIException(PKIErrorCode.CERTIFICATE_DOES_NOT_HAVE_REQUIRED_ATTRIBUTE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert), "certificationPolicyID");
                    for (Iterator iterator = certPolicies.iterator(); iterator.hasNext();) {
                        ObjectID certPolicy = new ObjectID((String) iterator.next());
                        
                        boolean isPolicyOK = false; // polityk certyfikacji
                        // Every policy OID of the certificate must occur in the set. Example: a
                        // certificate with policies A and B checked against the set {A} passes A,
                        // then fails on B.
                        Vector policies = acceptablepolicySet.getCertPolicyIds();
                        for (Iterator policiesIter = policies.iterator(); policiesIter.hasNext();) {
                            ObjectID certPolicyInSignaturePolicy = (ObjectID) policiesIter.next();
                            if (certPolicy.equals(certPolicyInSignaturePolicy)) {
                                isPolicyOK = true;
                                break;
                            }
                        }
                        if (true != isPolicyOK) {
                            log.error("Polityka certyfikacji certyfikatu podpisuj\u0105cego " +
                                " nie jest zgodna z AcceptablePolicySet polityki podpisu");
                            throw new UniETSIException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);
                        }
                        log.info("Polityka certyfikacji certyfikatu podpisuj\u0105cego " +
                            "jest zgodna z AcceptablePolicySet polityki podpisu");
                    }
                    isOK = true;
                    break;
                }
            } // punkt zaufania inny niż korzeń ścieżki certyfikacji -> sprawdzamy kolejny
        }
        // isOK stays false when no trust point equals the path root, which leads to the trust-path
        // error below.
        if(isOK) {
            log.debug("Certyfikat podpisuj\u0105cego jest zgodny z SigningCertTrustCondition polityki podpisu");
            return;
        }
        log.error("Certyfikat podpisuj\u0105cego nie jest zgodny z SigningCertTrustCondition polityki podpisu");
        throw new UniETSIException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);
    }

    /**
     * Weryfikuje poprawność certyfikatu podpisującego
     * @param crlVals lista wypełniana listami CRL użytymi w walidacji (zawartość 
     * wejściowa jest usuwana)
     * @param ocspVals lista wypełniana odpowiedziami OCSP użytymi w walidacji 
     * (zawartość wejściowa jest usuwana)
     * @throws IOException jeśli weryfikacja CRL i OCSP nie mogła się odbyć ze względu 
     * na błędy komunikacji
     * @throws UniX509Exception jeśli weryfikacja nie powiodła się ze względu na 
     * błędy walidacji obiektów (CRL, OCSP, certyfikat).
     */
    static void checkSignerCertificate
            (SignaturePolicy signaturePolicy, CertificationPath certificationPath, Date verifyTime, List<java.security.cert.X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<OCSPResponse>> ocspVals, boolean verifyQualified)
            throws IOException, UniX509Exception, PKIException
    {
        // The revocation requirements for the end-entity and CA certificates are taken from the
        // policy. verifyQualified selects which of the policy's variants apply.
        PolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
        EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(policyInfo, verifyQualified);
        EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(policyInfo, verifyQualified);
        
        // weryfikacja certyfikatu podpisanego to weryfikacja ścieżki
        try {
            crlVals.clear();
            ocspVals.clear();
            // The path verifier fills these JCA-type and byte-form lists. They are converted
            // afterwards into the caller's CRL and OCSP types, so the outer list order and
            // grouping match what the verifier produced.
            List<Collection<byte[]>> ocspBytesVals = new ArrayList<Collection<byte[]>>();
            List<Collection<java.security.cert.X509CRL>> crlJVals = new ArrayList<Collection<java.security.cert.X509CRL>>();
            Date cautionDate = null;
            UniX509Factory.getInstance().verifyCertificationPath(
                    certificationPath, endCertRevReq, caCertRevReq, verifyTime, cautionDate, certVals, crlJVals, ocspBytesVals
                );
            
            // Each inner collection of encoded responses becomes one Vector of parsed OCSPResponse
            // objects. The first undecodable response aborts the conversion, and ocspVals then
            // holds only the groups converted so far.
            for (Iterator<Collection<byte[]>> iter = ocspBytesVals.iterator(); iter.hasNext();) {
                Collection<byte[]> element = iter.next();
                Collection<OCSPResponse> ocsps = new Vector<OCSPResponse>();
                for (Iterator iterator = element.iterator(); iterator.hasNext();) {
                    try {
                        OCSPResponse resp = new OCSPResponse((byte[]) iterator.next());
                        ocsps.add(resp);
                    } catch (UnknownResponseException e) {
                        log.error("B\u0142\u0105d dekodowania odpowiedzi OCSP (OCSPResponse)", e);
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
                    } catch (CodingException e) {
                        log.error("B\u0142\u0105d dekodowania odpowiedzi OCSP (OCSPResponse)", e);
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
                    }
                }
                ocspVals.add(ocsps);
            }
            
            for (Iterator<Collection<java.security.cert.X509CRL>> iter = crlJVals.iterator(); iter.hasNext();) {
                Collection<java.security.cert.X509CRL> element = iter.next();
                Collection<X509CRL> crls = new Vector<X509CRL>();
                for (Iterator iterator = element.iterator(); iterator.hasNext();) {
                    try {
                        // Each JCA CRL is re-encoded with getEncoded and parsed into the library's
                        // X509CRL. A failure to parse raises UNI_CRL_DECODE_ERROR.
                        X509CRL crl = new X509CRL(((java.security.cert.X509CRL) iterator.next()).getEncoded());
                        crls.add(crl);
                    } catch (CRLException e) {
                        log.error("B\u0142\u0105d dekodowania listy CRL", e);
                        throw new UniCRLException(PKIErrorCode.UNI_CRL_DECODE_ERROR);
                    }
                }
                crlVals.add(crls);
            }
            
        } catch (NoSuchProviderException e) {
            // Provider, algorithm, key and certificate exceptions are all mapped to
            // EXTERNAL_EXCEPTION, with the exception class name as the parameter.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UniX509StatusException e) {
            // Status failures keep their own error code and parameters but are rethrown as a
            // verification exception.
            throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
        
    }
    
    /**
     * Weryfikuje poprawność certyfikatu podpisującego. Jest odpowiednikiem metody
     * checkSignerCertificate posługującym się danymi weryfikacyjnymi.
     */
    public static void checkSignerCertificateWithValues(SignaturePolicy signaturePolicy, CertificationPath certificationPath, Date verifyTime, Date verifyRevTime, List<java.security.cert.X509Certificate> certVals, List<java.security.cert.X509CRL> crlVals, List<byte[]> ocspVals, boolean verifyQualified) throws PKIException, IOException {
        // Uses the same policy-derived revocation requirements as checkSignerCertificate. It
        // verifies only against the supplied certificates, CRLs and encoded OCSP responses, and
        // takes a separate revocation time, verifyRevTime.
        PolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
        EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(policyInfo, verifyQualified);
        EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(policyInfo, verifyQualified);
        try {
            Date cautionDate = null;
            // The typed lists are passed as raw Collections to match the verifier's signature.
            // Their contents must already be the types the verifier expects.
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData(
                    certificationPath, endCertRevReq, caCertRevReq, verifyTime, verifyRevTime, cautionDate, (Collection) certVals, (Collection) crlVals, (Collection) ocspVals
                );
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SignatureException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UniX509StatusException e) {
            throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
        }
    }
    
    /**
     * Null constraints, or a null algorithm, mean that part is not checked. Each given algorithm
     * must appear by OID in the same AlgAndLength list. When the signature algorithm's entry sets
     * a minimum key length, the certificate's key must be RSA with a modulus of at least that many
     * bits.
     */
    private static void checkAlgorithmConstraintSet(
            AlgorithmConstraints algorithmConstraints, AlgorithmID digestAlg
            , AlgorithmID signatureAlg, X509Certificate cert
            ) throws PKIException {
        
        if( algorithmConstraints!=null ) {
            
            if( digestAlg != null ) {
                AlgAndLength digestAlgFromPolicy = getAlgorithm(algorithmConstraints, digestAlg);
                if( digestAlgFromPolicy == null )
                    throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, digestAlg.toString());
            }
            
            if( signatureAlg != null ) {
                AlgAndLength signatuerAlgFromPolicy = getAlgorithm(algorithmConstraints, signatureAlg);
                if( signatuerAlgFromPolicy == null )
                    throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, signatureAlg.toString());
                
                BigInteger minKeyLength = signatuerAlgFromPolicy.getMinKeyLength();
                if( minKeyLength != null ) {
                    // sprawdzenie minimalnej długości klucza
                    PublicKey publicKey = cert.getPublicKey();
                    // A minimum length can be checked only for RSA keys. Any other key type is
                    // refused, with its algorithm name in the error.
                    if( !(publicKey instanceof RSAPublicKey) ) {
                        throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, publicKey.getAlgorithm());
                    }
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                    BigInteger modulus = rsaPublicKey.getModulus();
                    // Example: a minimum of 2048 and a 1024-bit modulus give an error whose
                    // parameter ends in "1024b". A 2048-bit or longer modulus passes.
                    if( !(modulus.bitLength()>=minKeyLength.intValue()) ) {
                        throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, publicKey.getAlgorithm()+" "+modulus.bitLength()+"b");
                    }
                }
            }
            
        }
    }
    
    /**
     * Null-safe walk down to the algorithm constraint set. It returns null when any level is
     * missing, and callers then skip the algorithm checks entirely.
     */
    private static AlgorithmConstraintSet getAlgorithmConstraintSet(
           SignaturePolicy signaturePolicy ) {
        SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
        if( signPolicyInfo != null ) {
            SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
            if( signatureValidationPolicy != null ) {
                CommonRules commonRules = signatureValidationPolicy.getCommonRules();
                if( commonRules != null ) {
                    AlgorithmConstraintSet algorithmConstraintSet = commonRules.getAlgorithmConstraintSet();
                    return algorithmConstraintSet;
                }
            }
        }
        return null;
    }

    /**
     * Applies the policy's TSA algorithm constraints. signer here is the TSA certificate whose key
     * length is checked.
     */
    public static void checkTsaCertAlgorithmConstraintSet(
            SignaturePolicy signaturePolicy, AlgorithmID digestAlg,
            AlgorithmID signatureAlg, X509Certificate signer) throws PKIException {
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet( signaturePolicy );
        if( algorithmConstraintSet != null ) {
            AlgorithmConstraints tsaCertAlgorithmConstraints = algorithmConstraintSet.getTSACertAlgorithmConstraints();
            checkAlgorithmConstraintSet(tsaCertAlgorithmConstraints, digestAlg, signatureAlg, signer);
        }
    }
    
    /**
     * Applies the signer algorithm constraints to the signature's digest and signature algorithms
     * and to the signing certificate's key.
     */
    public static void checkSignerAlgorithmConstraintSet(
           SignaturePolicy signaturePolicy, AlgorithmID digestAlg,
           AlgorithmID signatureAlg, X509Certificate signer) throws PKIException {
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet( signaturePolicy );
        if( algorithmConstraintSet != null ) {
            AlgorithmConstraints signerAlgorithmConstraints = algorithmConstraintSet.getSignerAlgorithmConstraints();
            checkAlgorithmConstraintSet(signerAlgorithmConstraints, digestAlg, signatureAlg, signer);
        }
    }
    
    /**
     * After the signer check, each certificate's signature algorithm is paired with the key of the
     * next certificate in the store-built path. Example: for a path [S, I1, I2, R], EE constraints
     * are checked with alg(S) and key(I1), and CA constraints with alg(I1)/key(I2) and then
     * alg(I2)/key(R). The path needs at least two entries, otherwise get(1) throws.
     */
    public static void checkCertPathAlgorithmConstraintSet(
            SignaturePolicy signaturePolicy, AlgorithmID digestAlg,
            AlgorithmID signatureAlg, X509Certificate signer) throws PKIException, CertificateException {
        checkSignerAlgorithmConstraintSet( signaturePolicy, digestAlg, signatureAlg, signer );
        UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
        CertificationPath path = csm.getCertificationPath(signer);
        Vector<java.security.cert.X509Certificate> certsFromPath = path.getPath();
        java.security.cert.X509Certificate eeCert = certsFromPath.get(1);
        checkEeCertAlgorithmConstraintSet( signaturePolicy, signer.getSignatureAlgorithm(), ESSUtil.convertCertificate(eeCert) );
        // The first two entries are removed so that the loop index i addresses the CA certificates
        // after eeCert. For i = 0 the preceding certificate is eeCert itself.
        certsFromPath.remove(0);
        certsFromPath.remove(0);
        java.security.cert.X509Certificate caCert = null;
        java.security.cert.X509Certificate previousCaCert = null;
        for(int i=0; i<certsFromPath.size(); i++) {
            caCert = (java.security.cert.X509Certificate)certsFromPath.get(i);
            previousCaCert = null;
            if( i>0 ) {
                previousCaCert = (java.security.cert.X509Certificate)certsFromPath.get(i-1);
            } else {
                previousCaCert = eeCert;
            }
            checkCaCertAlgorithmConstraintSet( signaturePolicy, ESSUtil.convertCertificate(previousCaCert).getSignatureAlgorithm(), ESSUtil.convertCertificate(caCert) );
        }
        
        
        
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet( signaturePolicy );
        if( algorithmConstraintSet != null ) {
            AlgorithmConstraints signerAlgorithmConstraints = algorithmConstraintSet.getSignerAlgorithmConstraints();
            checkAlgorithmConstraintSet(signerAlgorithmConstraints, digestAlg, signatureAlg, signer);
        }
    }
    
    
    /**
     * No digest algorithm is passed, so only the signature algorithm and the given certificate's
     * key length are checked, against the EE constraints.
     */
    public static void checkEeCertAlgorithmConstraintSet(
            SignaturePolicy signaturePolicy, AlgorithmID signatureAlgorithmID, X509Certificate eeCert) throws PKIException {
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet( signaturePolicy );
        if( algorithmConstraintSet != null ) {
            AlgorithmConstraints signerAlgorithmConstraints = algorithmConstraintSet.getEECertAlgorithmConstraints();
            checkAlgorithmConstraintSet(signerAlgorithmConstraints, null, signatureAlgorithmID, eeCert);
        }
    }
    
    /**
     * Same as the EE variant, but checked against the CA certificate constraints.
     */
    public static void checkCaCertAlgorithmConstraintSet(
            SignaturePolicy signaturePolicy, AlgorithmID signatureAlgorithmID, X509Certificate caCert) throws PKIException {
        AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet( signaturePolicy );
        if( algorithmConstraintSet != null ) {
            AlgorithmConstraints signerAlgorithmConstraints = algorithmConstraintSet.getCACertAlgorithmConstraints();
            checkAlgorithmConstraintSet(signerAlgorithmConstraints, null, signatureAlgorithmID, caCert);
        }
    }

    /**
     * Linear search that returns the first entry whose OID equals the algorithm's OID. Algorithm
     * parameters are not compared, and the constraints vector must not be null.
     */
    private static AlgAndLength getAlgorithm(AlgorithmConstraints signerAlgorithmConstraints, AlgorithmID digestAlg) {
        Vector<AlgAndLength> algorithmConstraints = signerAlgorithmConstraints.getAlgorithmConstraints();
        for (AlgAndLength algAndLength : algorithmConstraints) {
             ObjectID algID = algAndLength.getAlgID();
             if( digestAlg.getAlgorithm().equals(algID)  ) {
                 return algAndLength;
             }
        }
        return null;
    }
    
}
