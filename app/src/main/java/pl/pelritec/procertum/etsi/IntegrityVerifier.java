/*
 * Checks the cryptographic integrity of one CMS signer, which is either a top-level SignerInfo or
 * a CounterSignature over a parent signer, using the public key of the signer's certificate.
 * verify checks the argument types, stores the certificate in the inherited signingCertificate
 * field and checks that the digest algorithm is supported. It then verifies the signature and
 * records SUCCEEDED in the inherited check list; any failure ends as an exception instead. The two
 * verifyCounterSignature overloads walk nested countersignatures depth-first. For each child they
 * find the certificate in the signed data and check its usage, as set by verifyQualified, before
 * recursing. isVerifyIntegrityEnabled is a hook that here always allows verification.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.Algorithms;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

class IntegrityVerifier extends SignatureVerifier
    {
    private static final Logger log = LoggerFactory.getLogger(IntegrityVerifier.class);

    /**
     * When true, certificates of nested countersigners must pass CertificateUsage.isQualified;
     * when false they need only the digital-signature usage check. It stays false with the
     * no-argument constructor.
     */
    protected boolean verifyQualified = false;

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
    public IntegrityVerifier() {}
    
    public IntegrityVerifier(boolean verifyQualified) {
        this.verifyQualified = verifyQualified;
    }

    /**
     * signer must be a SignerInfo or a CounterSignature, and parent must be non-null for a
     * CounterSignature; signerCert supplies the public key for every check below.
     */
    public void verify(SignedDataStream signedData, Object signer, Object parent, X509Certificate signerCert, MessageDigest md) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
        if (false == signer instanceof SignerInfo && false == signer instanceof CounterSignature )
            throw new IllegalArgumentException("signer must be instance of SignerInfo or CounterSignature");
        if (signer instanceof CounterSignature && null==parent )
            throw new IllegalArgumentException("parameter parent cannot be null if signer is instance of CounterSignature");
        
    	// Stored before any check, so the field stays set even when a later step throws.
    	signingCertificate = signerCert;

    	// - sprawdzenie czy algorytm skrótu jest obsługiwany.
        checkSupportedAlgorithms(signer);

        if (signer instanceof SignerInfo) {
            SignerInfo si = (SignerInfo)signer;
        
            if (isVerifyIntegrityEnabled()) {
            	// SignedDataStream.verify picks a signer by its position, so the index is found by
            	// equality in getSignerInfos. A bad signature comes out of this call as an
            	// exception, so reaching the next line means the check passed.
            	signedData.verify(signerCert.getPublicKey(), getSignerInfoIndex(si, signedData));
            }
            // Only success is ever written here; failures never reach this line because they leave
            // by exception.
            getCheckList().putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
        } else if (signer instanceof CounterSignature) {
            CounterSignature cs = (CounterSignature)signer;
            
            if (isVerifyIntegrityEnabled()) {
                // The parent's type chooses what the countersignature was computed over: the
                // SignerInfo's signature value or that of the enclosing countersignature.
                if (parent instanceof SignerInfo) {                // weryfikacja kontrasygnaty do podpisu
                    // A false result becomes InvalidSignatureValueException carrying the signer
                    // identifier, so the status below is written only after a true result.
                    if( ! cs.verify(signerCert.getPublicKey(), (SignerInfo)parent ))
                        throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", cs.getSignerIdentifier() );
                }
                else if (parent instanceof CounterSignature ) {   // wiele kontrasygnat
                    if( ! cs.verify(signerCert.getPublicKey(), (CounterSignature)parent ))
                        throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", cs.getSignerIdentifier() );
                }
            }
            getCheckList().putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            log.info("Weryfikacja integralności podpisu przeprowadzona pomyślnie");
        }
    }
        
	/**
	 * Reads the digest algorithm from whichever signer type is given and passes its OID string to
	 * Algorithms.checkSupportedAlgorithm; the type checks in verify ensure one branch is taken.
	 */
	private void checkSupportedAlgorithms(Object signer) throws PKIException {
		AlgorithmID digestAlgorithm = null;
		if (signer instanceof SignerInfo) {
			SignerInfo si = (SignerInfo)signer;
			digestAlgorithm = si.getDigestAlgorithm();
		} else if (signer instanceof CounterSignature) {
			CounterSignature cs = (CounterSignature)signer;
			digestAlgorithm = cs.getDigestAlgorithm();
			}
		Algorithms.checkSupportedAlgorithm(digestAlgorithm.getAlgorithm().getID());
		}


    
    /**
     * Verifies a countersignature over a top-level SignerInfo, turning a false result into
     * UniETSIException, and then descends into its own countersignatures. Each child's certificate
     * must be found among the signed data's certificates and pass the usage check before the child
     * is verified with this countersignature as its parent.
     */
    protected void verifyCounterSignature(SignedDataStream signedData, CounterSignature counterSignature,
                                          java.security.cert.X509Certificate cert, SignerInfo signerInfo)
                throws SignatureException, CodingException, CMSException,
                CertificateException, IOException, InvalidKeyException,
                NoSuchProviderException, KeyStoreException,
                NoSuchAlgorithmException, PKIException
        {
		if (false == counterSignature.verify(cert.getPublicKey(), signerInfo)) {
			log.error("Błąd podczas weryfikacji kontrasygnaty: {}", counterSignature.getSignerIdentifier());
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, counterSignature.getSignerIdentifier().toString());
		}
		if (log.isDebugEnabled()) {
			log.debug("Poprawnie zweryfikowano kontrasygnatę: {}", counterSignature.getSignerIdentifier());
		}

		// SPRAWDZANIE KONTRASYGNATU KONTRASYGNATY
        Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();
        if (childCounterSignatures!=null)
            for (int j=0; j<childCounterSignatures.length; j++) {
                if (childCounterSignatures[j].getType().equals(ObjectID.countersignature)) {
                    CounterSignature childCounterSignature = (CounterSignature)childCounterSignatures[j].getAttributeValue();
                    CertificateIdentifier certificateIdentifier = childCounterSignature.getSignerIdentifier();
                    // The child's certificate is resolved only from the certificates inside
                    // signedData; if none matches, the result is CERTIFICATE_NOT_FOUND.
                    X509Certificate counterCert = UniETSIUtils.getCertificate( signedData, certificateIdentifier );
                    if (null==counterCert)
                        throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, certificateIdentifier.toString());

					// The qualified check replaces the digital-signature check rather than adding
					// to it: with verifyQualified true, a qualified certificate is accepted
					// without calling isForDigitalSignature.
					if (verifyQualified) {
						boolean isQualified = CertificateUsage.isQualified(counterCert);
						if (false == isQualified) {
							throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateInfoUtil.getSubjectAndSerialNumberString(counterCert));
							}
						}
					else {
                    	if (false == CertificateUsage.isForDigitalSignature(counterCert)) {
                    		throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateInfoUtil.getSubjectAndSerialNumberString(counterCert));
                    		}
                    	}

					try {
						// Because counterSignature is typed CounterSignature, this resolves to the
						// other overload, as the child signs this countersignature and not the
						// SignerInfo. Example: for SignerInfo S with countersignature A, and A
						// with countersignature B, this method verifies A and then calls the other
						// overload for B with A as parent. A SignatureException from any deeper
						// level is rewrapped with the child's identifier.
						verifyCounterSignature(signedData, childCounterSignature, counterCert, counterSignature);
						}
					catch (SignatureException e) {
						log.error("Błąd podczas weryfikacji kontrasygnaty: "+certificateIdentifier.toString());
						throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, certificateIdentifier.toString());
						}

                    }
                }
        }


    /**
     * Handles the second and deeper levels of nesting with the same checks as the SignerInfo
     * overload, but it verifies against the enclosing countersignature.
     */
    protected void verifyCounterSignature(SignedDataStream signedData, CounterSignature counterSignature,
                                          java.security.cert.X509Certificate cert, CounterSignature parentCounterSignature)
                throws SignatureException, CodingException, CMSException,
                CertificateException, IOException, InvalidKeyException,
                NoSuchProviderException, KeyStoreException,
                NoSuchAlgorithmException, PKIException
        {
		if (false == counterSignature.verify(cert.getPublicKey(), parentCounterSignature)) {
			log.error("Błąd podczas weryfikacji kontrasygnaty: {}", counterSignature.getSignerIdentifier());
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, counterSignature.getSignerIdentifier().toString());
		}
		if (log.isDebugEnabled()) {
			log.debug("Poprawnie zweryfikowano kontrasygnatę: {}", counterSignature.getSignerIdentifier());
		}
		
         // SPRAWDZANIE KONTRASYGNATU KONTRASYGNATY
         Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();
         if (childCounterSignatures!=null)
             for (int j=0; j<childCounterSignatures.length; j++) {
                 if (childCounterSignatures[j].getType().equals(ObjectID.countersignature)) {
                     CounterSignature childCounterSignature = (CounterSignature)childCounterSignatures[j].getAttributeValue();
                     CertificateIdentifier certificateIdentifier = childCounterSignature.getSignerIdentifier();
                     X509Certificate counterCert = UniETSIUtils.getCertificate( signedData, certificateIdentifier );
                     if (null==counterCert) {
                    	 throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, certificateIdentifier.toString());
                     }

					 if (verifyQualified) {
						 boolean isQualified = CertificateUsage.isQualified(counterCert);
						 if (false == isQualified) {
							 throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateInfoUtil.getSubjectAndSerialNumberString(counterCert));
							 }
						 }
					else {
                     	if (false == CertificateUsage.isForDigitalSignature(counterCert)) {
                     		throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateInfoUtil.getSubjectAndSerialNumberString(counterCert));
                     		}
                     	}

					try {
						// Recurses into this same overload with the current countersignature as
						// the new parent, so recursion depth follows nesting depth and stops at a
						// countersignature without countersignature attributes.
						verifyCounterSignature(signedData, childCounterSignature, counterCert, counterSignature);
						}
					catch (SignatureException e) {
						log.error("Błąd podczas weryfikacji kontrasygnaty: {}", certificateIdentifier.toString());
						throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, certificateIdentifier.toString());
						}

                     }
                 }
         }
    
    
    /**
     * Linear search using SignerInfo.equals; returns the first matching position, or -1 when there
     * is no match or signedData has no signer infos.
     */
    protected int getSignerInfoIndex(SignerInfo signerInfo, SignedDataStream signedData) {
		SignerInfo[] signerInfos = signedData.getSignerInfos();
		if (signerInfos != null) {
			for (int i = 0; i < signerInfos.length; i++) {
				if (signerInfo.equals(signerInfos[i])) {
					return i;
					}
				}
			}
		return -1;
		}

	/**
	 * Subclasses may override this; here it always returns true, so both verification branches in
	 * verify always run.
	 */
	protected boolean isVerifyIntegrityEnabled() {
		return true;
		}
	
    } // klasa IntegrityVerifier
