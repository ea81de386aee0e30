package pl.pelritec.procertum.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

/**
 * Listener wykorzystywany przy skladaniu pierwszego podpisu.
 * Dodaje certyfikaty oraz atrybuty podpisane i niepodpisane do pierwszego podpisu
 *
 */
class FirstSignatureListener extends UniSDSEncodeListener {

	/**
	 * Listener for the first signer of a new SignedData. Failures are kept in the inherited
	 * exception field and rethrown as CMSException, which carries only the message, so callers can
	 * still reach the original cause.
	 */
	private static final Logger log = LoggerFactory.getLogger(FirstSignatureListener.class); 
    X509Certificate signer;
    PrivateKey privateKey;
    SignaturePolicy signaturePolicy;
    private boolean qualified = false;
    AlgorithmID digestAlg_;
    AlgorithmID signatureAlg_;
    int mode = 1;

    /**
     * Sets the defaults: RSA signature with SHA-1 digest. Both public constructors run this first,
     * so signatureAlg_ stays rsaEncryption unless a non-null override is passed.
     */
    FirstSignatureListener() {
    	signatureAlg_ = AlgorithmID.rsaEncryption;
        digestAlg_ = AlgorithmID.sha1;
        setDigestAlgorithms(new AlgorithmID[]{digestAlg_});
    }
    
    /**
     * Instantiates a new first signature listener.
     * 
     * @param signer the signer
     * @param privateKey the private key
     * @param mode the mode
     * @param signaturePolicy the signature policy
     * @param qualified the qualified
     * @param digestAlgorithm the digest algorithm
     */
    public FirstSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy, boolean qualified, AlgorithmID digestAlgorithm) {
        this();
        this.signaturePolicy = signaturePolicy;
        this.qualified = qualified;
        this.signer = signer;
        // Replaces the SHA-1 default, so the digest list is registered again below to match.
        this.digestAlg_ = digestAlgorithm;
        this.privateKey = privateKey;
        this.mode = mode;
        setDigestAlgorithms(new AlgorithmID[]{digestAlgorithm});
    }
    
    /**
     * Instantiates a new first signature listener.
     * 
     * @param signer the signer
     * @param privateKey the private key
     * @param mode the mode
     * @param signaturePolicy the signature policy
     * @param qualified the qualified
     * @param digestAlgorithm the digest algorithm
     * @param signatureAlgorithm the signature algorithm
     */
    public FirstSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy, boolean qualified, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) {
        this(signer, privateKey, mode, signaturePolicy, qualified, digestAlgorithm);
        // A null signatureAlgorithm keeps the rsaEncryption default rather than clearing it.
        if (signatureAlgorithm != null) {
        	signatureAlg_ = signatureAlgorithm;	
		}
        setDigestAlgorithms(new AlgorithmID[]{digestAlgorithm});
    }
    
    /* (non-Javadoc)
     * @see pl.pelritec.procertum.etsi.UniSDSEncodeListener#beforeComputeSignature(iaik.cms.SignedDataStream)
     */
    protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException {
        try {
            log.debug("Dodawanie certyfikat\u00f3w do podpisu");
            // Certificates go in before the SignerInfo is built. Signed attributes must be
            // attached before the signature is computed, because the signature covers them.
            SignedDataBuilder.addCertificates(signedData, signer, signaturePolicy);
            SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signer), digestAlg_, privateKey);
            
            log.debug("Dodawanie atrybut\u00f3w podpisanych");
            SignerInfoBuilder.addSignedAttributes(signerInfo, signaturePolicy, signer, signProperties);
            signedData.addSignerInfo(signerInfo);
        } catch (Exception e) {
            this.exception = e;
            throw new CMSException(e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see pl.pelritec.procertum.etsi.UniSDSEncodeListener#afterComputeSignature(iaik.cms.SignedDataStream)
     */
    protected void afterComputeSignature(SignedDataStream signedData) throws CMSException {
        // Index 0 is this listener's own signer, since it produces the first signature.
        SignerInfo signerInfo = signedData.getSignerInfos()[0];
        try {
            log.debug("Sprawdzanie zgodno\u015bci parameter\u00f3w podpisu z polityk\u0105 podpisu");
            // BooleanUtils accepts "true", "on" or "yes", in any case, as true. Any other value,
            // or no value, keeps the policy check on.
            boolean disableSignaturePolicyCheck = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.disableSignaturePolicyCheck", "false"));
            if (!disableSignaturePolicyCheck) {
            	PolicyConditionsChecker.checkPolicyConditions(signaturePolicy, signedData, signedData.getSignerInfos()[0], signer, this.mode, signProperties, null, null);	
    		}               
            
            log.debug("Dodawanie atrybut\u00f3w niepodpisanych");
            // Unsigned attributes lie outside the signature, so they can only be added once it has
            // been computed.
            SignerInfoBuilder.addUnsignedAttributes(signedData, signerInfo, signaturePolicy, qualified, signer, signProperties);
            // Checks signer 0 against the signer certificate's key after every attribute is in
            // place. A failure is reported like any other error.
            signedData.verify(signer.getPublicKey(), 0);
        } catch (Exception e) {
            this.exception = e;
            throw new CMSException(e.getMessage());
        }
    }
}
