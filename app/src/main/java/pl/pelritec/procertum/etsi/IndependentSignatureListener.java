package pl.pelritec.procertum.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.HexUtil;

/**
 * Listener wykorzystywany przy dodawaniu kolejnego, niezaleznego podpisu do istniejacego podpisu
 *
 */
class IndependentSignatureListener extends UniSDSEncodeListener {

	/**
	 * Listener that adds one more independent signer next to the existing ones. The content must
	 * hash to the same digest as the first signature's.
	 */
	private static final Logger log = LoggerFactory.getLogger(IndependentSignatureListener.class);

    X509Certificate signer;
    PrivateKey privateKey;
    private boolean qualified = false;
    SignaturePolicy signaturePolicy;
    AlgorithmID digestAlg_;
    AlgorithmID signatureAlg_;
    int mode = 1;
    private SignerInfo addedSignerInfo;

    /**
	 * Instantiates a new independent signature listener.
	 *
	 * @param signer the signer
	 * @param privateKey the private key
	 * @param mode the mode
	 * @param signaturePolicy the signature policy
	 * @param qualified the qualified
	 * @param digestAlgorithm the digest algorithm
	 */
	public IndependentSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode,
			SignaturePolicy signaturePolicy, boolean qualified, AlgorithmID digestAlgorithm) {
		// signatureAlg_ is left unset here, and only the seven-argument constructor assigns it.
		// This constructor does not register digest algorithms.
		this.signaturePolicy = signaturePolicy;
		this.qualified = qualified;
		this.signer = signer;
		this.digestAlg_ = digestAlgorithm;
		this.privateKey = privateKey;
		this.mode = mode;
	}
    
    /**
	 * Instantiates a new independent signature listener.
	 *
	 * @param signer the signer
	 * @param privateKey the private key
	 * @param mode the mode
	 * @param signaturePolicy the signature policy
	 * @param qualified the qualified
	 * @param digestAlgorithm the digest algorithm
	 * @param signatureAlgorithm the signature algorithm
	 */
	public IndependentSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode,
			SignaturePolicy signaturePolicy, boolean qualified, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm) {
		this(signer, privateKey, mode, signaturePolicy, qualified, digestAlgorithm);
		if (signatureAlgorithm != null) {
			signatureAlg_ = signatureAlgorithm;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pl.pelritec.procertum.etsi.UniSDSEncodeListener#beforeComputeSignature(iaik
	 * .cms.SignedDataStream)
	 */
	protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException {

        log.debug("beforeComputeSignature");

		try {

            log.debug("Sprawdzanie czy w podpisie jest conajmniej jeden podpis");
			// A new independent signature can only be added next to an existing one.
			if (signedData.getSignerInfos().length < 1) {
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
			}

            // Runs before anything is added, so a content mismatch stops the process before the
            // SignedData is changed.
            checkDigests(signedData);
			
			log.debug("Dodawanie certyfikat\u00f3w do podpisu");
			SignedDataBuilder.addCertificates(signedData, signer, signaturePolicy);
			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signer), digestAlg_, privateKey);

			log.debug("Dodawanie atrybut\u00f3w podpisanych");
			SignerInfoBuilder.addSignedAttributes(signerInfo, signaturePolicy, signer, signProperties);
			signedData.addSignerInfo(signerInfo);
			// Kept so that afterComputeSignature works on this signer rather than on signer 0.
			this.addedSignerInfo = signerInfo;
		} catch (Exception e) {
			this.exception = e;
			throw new CMSException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pl.pelritec.procertum.etsi.UniSDSEncodeListener#afterComputeSignature(iaik
	 * .cms.SignedDataStream)
	 */
	@Override
	protected void afterComputeSignature(SignedDataStream signedData) throws CMSException {
		try {
			log.debug("Sprawdzanie zgodno\u015bci paramter\u00f3w podpisu z polityk\u0105");
			// Unlike the first signature, this check always runs and receives no properties.
			PolicyConditionsChecker.checkPolicyConditions(signaturePolicy, signedData, addedSignerInfo, signer, this.mode, null, null, null);

			log.debug("Dodawanie atrybut\u00f3w niepodpisanych");
			SignerInfoBuilder.addUnsignedAttributes(signedData, addedSignerInfo, signaturePolicy, qualified, signer,
					signProperties);
			// Verifies the signer at the last index with the new signer's public key.
			signedData.verify(signer.getPublicKey(), signedData.getSignerInfos().length - 1);
		} catch (Exception e) {
			this.exception = e;
			throw new CMSException(e.getMessage());
		}
	}
	
	/**
     * Sprawdza czy hash podpisywanych danych (dataDigest) zgadza sie z hashem pierwszego podpisu
     * 
     * @param signedData SignedDataStream do ktorego ma dokonać podpisania
     * @throws UniETSIVerifyException jesli hash nie zgadza sie
     * @throws CMSException 
     */
    private void checkDigests(SignedDataStream signedData) throws UniETSIVerifyException, CMSException {

        // dataDigest comes from the inherited state and must be set before this listener runs.
        if (dataDigest == null) {
            throw new IllegalArgumentException("dataDigest is null");
        }
        
        // The existing first signer's signed digest must equal the digest of the data now being
        // signed. Different content is rejected.
        byte[] firstHash = signedData.getSignerInfos()[0].getSignedDigest();
        log.debug("First signature hash: {}", HexUtil.bytesToHex(firstHash));
        log.debug("Next signature hash:  {}", HexUtil.bytesToHex(dataDigest));
        if (!Arrays.equals(firstHash, dataDigest)) {
            throw new UniETSIVerifyException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
        }
    }

}
