/*
 * Verifies a signature policy against the policy hash held in a signature. The hash stored inside
 * the policy must equal the signature's hash. A hash recomputed over the policy's own encoding,
 * with its hash field cleared and using the algorithm the policy names, must equal it as well.
 * Either mismatch, or any failure while hashing, throws UniETSIException with the same error code.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;

public class CAdESPolicyUtils {

	
	private static final Logger log = LoggerFactory.getLogger(CAdESPolicyUtils.class);
	
	/**
	 * policyHashSPI is the hash taken from the signature; both comparisons use Arrays.equals, so a
	 * null on only one side counts as a mismatch.
	 */
	public static void validateSignaturePolicyHash(SignaturePolicy policy, byte[] policyHashSPI) throws UniETSIException, CodingException {
		
		byte[] policyHash = policy.getSignPolicyHash();
		
        /* Porownaj wczesniej obliczony skrot z aktualnym*/
        if (false == Arrays.equals(policyHash, policyHashSPI) ) {
        	log.error("Skrót pobrany z polityki niezgodny ze skrótem w strukturze podpisu");
        	log.error("Skrót z pobranej polityki:             {}", HexUtil.bytesToHex(policyHash));
        	log.error("Skrót z zapisany w strukturze podpisu: {}", HexUtil.bytesToHex(policyHashSPI));
            throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT);
        }
        
        //A teraz sobie go przelicz odpowiednio.
        SignaturePolicy copyOfPolicy = new SignaturePolicy(DerCoder.decode(policy.getEncoded()));
        // Cleared so the digest covers the policy content without the hash value it is checked
        // against.
        copyOfPolicy.setSignPolicyHash(null);
        
        
        byte[] calculatedPolicyHash = null;
		try
        {
	        //Oblicz skrot z sciagnietej polityki
	        calculatedPolicyHash = Digest.digest(new ByteArrayInputStream(ASN1Utils.getValueFromTLV(DerCoder.encode(copyOfPolicy.toASN1Object()))),
	        		copyOfPolicy.getSignPolicyHashAlg().getImplementationName());
        }
		catch (Exception e)
        {
			// Any hashing failure, such as an unknown algorithm name, reports the same code as a
			// real mismatch; only the log keeps the cause.
			log.error("Błąd podczas weryfikacji polityki podpisu", e);
            throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT);
        }
        
        if (false == Arrays.equals(calculatedPolicyHash, policyHashSPI) ) {
        	log.error("Skrót wyliczony z polityki niezgodny ze skrótem w strukturze podpisu");
        	log.error("Skrót z pobranej polityki:             {}", HexUtil.bytesToHex(calculatedPolicyHash));
        	log.error("Skrót z zapisany w strukturze podpisu: {}", HexUtil.bytesToHex(policyHashSPI));
            throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOWNLOADED_POLICY_HASH_DIFFERENT);
        }
        
    }
	
}
