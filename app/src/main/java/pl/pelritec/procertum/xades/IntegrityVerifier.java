package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.SigningCertificate;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.Algorithms;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.util.FieldUtils;

/**
 * Weryfikacja integralności podpisów XAdES
 * 
 */
class IntegrityVerifier extends SignatureVerifier {
	
    /** Logger */
    protected static final Logger log = LoggerFactory.getLogger(IntegrityVerifier.class);
    
    @Override
    protected void verifySignatureElement(Element signatureElement, boolean isCountersignature, XMLSignaturePolicy signaturePolicy,
            boolean qualified) throws IOException, UniXAdESVerifyException, PKIException {

        SigVerCheckList checkList = getCheckList();
        checkList.putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.TODO);
        
        try {
            log.debug("Pobranie z podpisu certyfikatu podpisującego");
            signingCertificate = new XAdESSignatureInfo(verifiedSignature).getCertificate();
            // The key selector must be in place before SignatureValue and core validation, since
            // both resolve the verification key through validateContext.
            validateContext.setKeySelector(new ValidateKeySelector(signingCertificate.getPublicKey()));
            
            log.debug("Walidacja sygnatury id: {}" , verifiedSignature.getId());
            List<javax.xml.crypto.dsig.Reference> references = verifiedSignature.getSignedInfo().getReferences();
            // References are checked first, and the first invalid one throws, so the certificate
            // and value checks are skipped for a signature with a bad reference.
            validateReferences(signatureElement, references, verifyProperties);
            
            log.debug("Walidacja elementu SigningCertificate");
            SigningCertificate signingCertificateElement = (SigningCertificate) SignatureUtil.getSignedProperty(verifiedSignature, ObjectID.signingCertificate);
            // A signature without a SigningCertificate property is accepted here, with only a
            // debug message.
            if (null != signingCertificateElement) {
            	log.debug("Walidacja elementów Cert zawartych w elemencie SigningCertificate");
            	List<CertID> certIDs = signingCertificateElement.getCertIDs();
            	if (CollectionUtils.isNotEmpty(certIDs)) {
            		log.debug("Znaleziono {} elementów Cert w elemencie SigningCertificate", certIDs.size());
            		X500Principal certificateIssuer = signingCertificate.getIssuerX500Principal();
            		BigInteger certificateSerialNumber = signingCertificate.getSerialNumber();
            		
            		boolean found = false;
            		for (CertID certID: certIDs) {
            			// The flag is re-read for each Cert element and defaults to false. With
            			// the default, the issuer is compared through PrincipalUtils.equals2; in
            			// both modes the serial number must also be equal.
            			boolean strictChecking = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.strictSigningCertificateAttributeCheck", "false"));
            			
            			boolean equals = false;
            			if (strictChecking) {
            				equals = PrincipalUtils.equals(certificateIssuer, certID.getIssuerSerial().getIssuerName()) && 
            						certID.getIssuerSerial().getSerialNumber().equals(certificateSerialNumber);
            			}
            			else {
            				equals = PrincipalUtils.equals2(certificateIssuer, certID.getIssuerSerial().getIssuerName()) && 
            						certID.getIssuerSerial().getSerialNumber().equals(certificateSerialNumber);
            			}
                            	
            			if (equals) {
            				log.debug("Znaleziono element Cert odpowiadający certyfikatowi podpisującemu");
            				log.debug("Walidacja integralności znalezionego elementu");
            				// These debug lines always compute a SHA1 digest of the certificate
            				// for display, whatever digest algorithm the CertDigest element
            				// actually uses.
            				log.debug("CertDigest value from signature:           {}", HexUtil.bytesToHex(certID.getCertDigest().getDigestValue()));
                            log.debug("CertDigest value calculated:               {}", HexUtil.bytesToHex(Digest.digest(signingCertificate.getEncoded(), "SHA1")));
                            log.debug("CertDigest value from signature base64:    {}", Base64.encode(certID.getCertDigest().getDigestValue()));
                            log.debug("CertDigest value calculated base64:        {}", Base64.encode(Digest.digest(signingCertificate.getEncoded(), "SHA1")));
            				// The real check: certID.validate is given the certificate's encoded
            				// bytes as octet-stream data, so a CertDigest that does not match them
            				// fails verification.
            				if (!certID.validate(validateContext, new OctetStreamData(new ByteArrayInputStream(signingCertificate.getEncoded())))) {
            					log.debug("Walidacja elementu Cert odpowiadającego certyfikatowi podpisującemu nie powiodła się");
            					throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_VALIDATION_FAILED);
            				}
            				
            				log.debug("Walidacja elementu Cert odpowiadającego certyfikatowi podpisującemu zakończona");
            				found = true;
            				// Only the first Cert matching issuer and serial is digest-checked;
            				// any further Cert elements are not examined.
            				break;
            			}
            		}
            		
            		// Reached when Cert elements exist but none names the signing certificate's
            		// issuer and serial number.
            		if (!found) {
            			log.debug("Nie znaleziono elementu Cert odpowiadającego certyfikatowi podpisującemu");
            			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_IS_NOT_FOUND_IN_SIGNINGCERTIFICATE_ELEMENT);
            		}
            	}
            	else {
            		log.debug("Nie znaleziono elementów Cert w elemencie SigningCertificate");
            	}
            }
            else {
            	log.debug("Nie znaleziono elementu SigningCertificate");
            }
            
            //sprawdzanie poprawności samej sygnatury
            log.debug("Walidacja wartości sygnatury id: {}" , verifiedSignature.getId());
            try {
                // An unsupported SignatureMethod is reported as a UniXAdESVerifyException before
                // any cryptographic check of the value.
                Algorithms.checkSupportedAlgorithm(verifiedSignature.getSignedInfo().getSignatureMethod().getAlgorithm());
            } catch (PKIException e) {
                throw new UniXAdESVerifyException(e);
            }
            if (!verifiedSignature.getSignatureValue().validate(validateContext)) {
                log.debug("Walidacja wartości sygnatury id: {} nie powiodła się" , verifiedSignature.getId());
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED,
                        verifiedSignature.getId());
            }
            log.debug("Walidacja wartości sygnatury id: {} zakończona", verifiedSignature.getId());

            log.debug("Walidacja sygnatury id: {}" , verifiedSignature.getId());
            // Core validation of the whole signature comes after the separate reference and value
            // checks, so it only fails here if those passed individually.
            if (!verifiedSignature.validate(validateContext)) {
            	log.debug("Walidacja sygnatury id: {} nie powiodła się" , verifiedSignature.getId());
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_CORE_VALIDATION_FAILED, verifiedSignature.getId());
            }
            checkList.putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
            log.debug("Walidacja sygnatury id: {} zakończona", verifiedSignature.getId());
        }
        catch (CharConversionException e) {
			// Each external exception is wrapped with its class name as the error argument,
			// keeping the original as the cause.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        catch (LSException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
        catch (XMLSignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
        catch (CertificateEncodingException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
        catch (CodingException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
        catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
    }

	/**
	 * Checks each reference of SignedInfo in order and throws on the first that is unsupported or
	 * invalid; returning normally means all references passed.
	 */
	private void validateReferences(Element signatureElement, List<javax.xml.crypto.dsig.Reference> references, VerifyProperties verifyProperties) throws UniXAdESVerifyException, XMLSignatureException {
    	for (javax.xml.crypto.dsig.Reference reference: references) {
    		log.debug("Walidacja sygnatury id: {} referencja id: {} URI: {}", new Object[] {verifiedSignature.getId(), reference.getId(), reference.getURI()});            
    		
    		// References of type Manifest are refused outright, so signatures built on Manifest
    		// are reported as unsupported rather than validated.
    		if ("http://www.w3.org/2000/09/xmldsig#Manifest".equals(reference.getType())) {
    			throw new UniXAdESVerifyException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "Reference with type: http://www.w3.org/2000/09/xmldsig#Manifest");
            }
    		
    		try {
	    		Algorithms.checkSupportedAlgorithm(reference.getDigestMethod().getAlgorithm());
	    	}
	    	catch (PKIException e) {
	    		throw new UniXAdESVerifyException(e);
	    	}
    		
    		// Unlike the SigningCertificate flag, this one comes from the verifyProperties
    		// argument and defaults to false.
    		boolean verifyByHash = BooleanUtils.toBoolean(verifyProperties.getProperty("pl.pelritec.procertum.verifyByHash", "false"));
    			
			boolean valid = false;
			// Hash mode applies only to references with no Type or Type Object. For example, the
			// XAdES SignedProperties reference has its own Type and is always validated through
			// validateContext in the else branch.
			if (verifyByHash && (reference.getType() == null || reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object"))) {
				byte[] digestValueInReference = reference.getDigestValue();
				byte[] digestValuePassed = null;
	
				// The data source is looked up by reference Id first, then by URI. A missing
				// source throws IllegalArgumentException outside the try block, so it is not
				// wrapped.
				ReferenceDataSource referenceDataSource = dataSourceMap.get(reference.getId());
                if (referenceDataSource == null) {
                    referenceDataSource = dataSourceMap.get(reference.getURI());
                }
				
                if (referenceDataSource == null) {
					throw new IllegalArgumentException("W mapie źródeł danych nie przekazano źródła danych powiązanego z przetwarzaną referencją");
				}

                try {
                    // In hash mode the source stream must contain the precomputed digest itself,
                    // not the signed data. For a SHA-256 reference, it must yield exactly the 32
                    // bytes of DigestValue for Arrays.equals to succeed.
                    digestValuePassed = IOUtils.toByteArray(referenceDataSource.getInputStream());
                    if (Arrays.equals(digestValueInReference, digestValuePassed)) {
                        // The private fields valid_ and calculatedDigestValue_ of the reference
                        // object are written by reflection, so it is recorded as valid without
                        // reference.validate being called.
                        FieldUtils.writeField(reference, "valid_", Boolean.valueOf(true), true);
                        FieldUtils.writeField(reference, "calculatedDigestValue_", digestValuePassed, true);
                        valid = true;
                    }
				} catch (Exception e) {
					log.error("Błąd podczas weryfikacji referencji", e);
					throw new UniXAdESVerifyException(e);
				}
			}
			else {
				if (reference.validate(validateContext)) {
					valid = true;
				}
			}
						
        	// A digest mismatch in hash mode and a failed library validation both end here,
        	// reporting the signature Id and reference Id.
        	if (!valid) {
        		log.error("Walidacja sygnatury id: {} referencja id: {} URI: {} nie powiodła się" , new Object[] {verifiedSignature.getId(), reference.getId(), reference.getURI()});
	            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, verifiedSignature.getId(), reference.getId());
        	}
        	else if (log.isDebugEnabled()) {
        		log.debug("Walidacja sygnatury id: {} referencja id: {} URI: {} zakończona" , new Object[] {verifiedSignature.getId(), reference.getId(), reference.getURI()});	            
        	}       	
        	
    	}
	}

	
	public IntegrityVerifier(InputStream signature, VerifyProperties verifyProperties) throws IOException, PKIException {
		super(signature, verifyProperties);
		// Setting format after super means this value replaces whatever the base constructor
		// assigned.
		format = ValidationDataFormat.XADES;
	}

}
