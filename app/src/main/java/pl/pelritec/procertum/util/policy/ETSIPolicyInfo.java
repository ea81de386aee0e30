package pl.pelritec.procertum.util.policy;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 *
 * Obiekt ta kapsułkuje aktualną politykę podpisu obowiązującą pod wywoływaną funkcjonalnością podpisu. 
 */
public class ETSIPolicyInfo implements PolicyInfo {
	
	/** Obiekt 	SignaturePolicy (dane odczytywane z pliku podpisu, jeśli był tam dostępny atrybut, inaczej dane z zewnątrz). */
	private SignaturePolicy signaturePolicy = null;


    /**
     * Konstruktor.
     * @param signaturePolicy Obiekt 		SignaturePolicy. Dane odczytywane z pliku podpisu, jeśli był tam dostępny atrybut, inaczej dane z zewnątrz. Parametr wymagany.
     * @throws IllegalArgumentException Gdy <b>signaturePolicy</b> niezdefiniowane.
     */
	public ETSIPolicyInfo(SignaturePolicy signaturePolicy) {
		
		
		// Rejecting null here is what lets every other method dereference signaturePolicy without
		// a check. The field is assigned nowhere else.
		if (signaturePolicy == null)
			throw new IllegalArgumentException("Parameter signaturePolicy is null");
		this.signaturePolicy = signaturePolicy;		
	}


    /**
     * Zwraca adres polityki podpisu, odczytany z pierwszej nazwy wystawcy polityki o typie 2.
     * @return String Adres polityki podpisu lub null, gdy nie znaleziono.
     */
	public String getPolicyURL() {
    	String policyURL = null;
    	
        // Only the first issuer name of type 2 is used; in the X.509 GeneralName choice that tag
        // is dNSName. Later names of any type are ignored.
        Enumeration enumeration = signaturePolicy.getSignPolicyInfo().getPolicyIssuerName().getNames();
        while(enumeration.hasMoreElements()) {
            GeneralName element = (GeneralName)(enumeration.nextElement());
            if(element.getType() == GeneralName.dNSName) {
                policyURL = element.getName().toString();            
                break;
            }
        }
        // Stays null when the issuer has no name of type 2, including when it has no names at all.
        return policyURL;
	}
	
    
    /**
     * Zwraca identyfikator polityki podpisu (zawsze pusty).
     * @return 	String Pusty identyfikator polityki podpisu.
     */
	public String getPolicyId() {
    	// This is always the empty string, never null, so callers cannot tell an absent identifier
    	// from an empty one.
    	String policyID = null;
    	policyID = "";
    	return policyID;
	}
	
	
    /**
     * Zwraca wymaganie sprawdzania odwołań dla certyfikatów CA znacznika czasu (ttsRevReq::caCerts).
     * @return int Wartość enuRevReq.
     * 
     * @throws PKIException Gdy polityka nie zawiera ttsRevReq.
     */
	public int getCAEnuRevReqTTS() throws PKIException {
    	CertRevReq certRevReq = null;
        // Each link down to ttsRevReq is checked, so a policy without it fails with a named field
        // instead of a NullPointerException.
        if(signaturePolicy.getSignPolicyInfo() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null) {
               certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();
        } else {
               // The message carries the field path the caller asked for. The endCertRevReq
               // variant uses its own path with the same error code.
               throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
                       "TimestampTrustCondition::ttsRevReq::caCerts");
        }
           
        // Only the chain down to ttsRevReq is guarded; caCerts and its enuRevReq below it must be
        // present in the policy.
        return certRevReq.getCACerts().getEnuRevReq().getEnuRevReq();
	}
    
    
    /**
     * Zwraca wymaganie sprawdzania odwołań dla certyfikatu końcowego znacznika czasu (ttsRevReq::endCertRevReq).
     * @return int Wartość enuRevReq.
     * @throws PKIException Gdy polityka nie zawiera ttsRevReq.
     */
	public int getEndEnuRevReqTTS() throws PKIException {
    	CertRevReq certRevReq = null;
        // Same guard as the caCerts variant. Only the message path differs if it fails.
        if(signaturePolicy.getSignPolicyInfo() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null) {
               certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();
        } else {
               throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
                       "TimestampTrustCondition::ttsRevReq::endCertRevReq");
        }
           
        // Only the chain down to ttsRevReq is guarded; endCertRevReq and its enuRevReq below it
        // must be present in the policy.
        return certRevReq.getEndCertRevReq().getEnuRevReq().getEnuRevReq();
	}
	
	
    /**
     * Zwraca wymaganie sprawdzania odwołań dla certyfikatów CA podpisującego (signerRevReq::caCerts).
     * @return int Wartość enuRevReq lub 3, gdy polityka nie zawiera signerRevReq.
     * @throws PKIException
     */	
	public int getCAEnuRevReqSigner() throws PKIException {
		CertRevReq certRevReq = null;
        if(signaturePolicy.getSignPolicyInfo() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null) {
               certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();
        } else {
        	// Unlike the time-stamp getters, a missing signerRevReq, or any missing link above it,
        	// does not throw. It yields the fixed value 3.
        	return 3;
           
        }
           
        return certRevReq.getCACerts().getEnuRevReq().getEnuRevReq();
	}
    
    
    /**
     * Zwraca wymaganie sprawdzania odwołań dla certyfikatu podpisującego (signerRevReq::endCertRevReq).
     * @return int Wartość enuRevReq lub 3, gdy polityka nie zawiera signerRevReq.
     * @throws PKIException
     */	
	public int getEndEnuRevReqSigner() throws PKIException {
    	CertRevReq certRevReq = null;
        if(signaturePolicy.getSignPolicyInfo() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null) {
               certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();
        } else {
        	// This gives the same default of 3 as the CA variant, so both signer getters agree
        	// when signerRevReq is absent.
        	return 3;
        }
           
        return certRevReq.getEndCertRevReq().getEnuRevReq().getEnuRevReq();
	}
	

    /**
     * Czy dołączenie do podpisu atrybutu signedPropertyOID jest wymagane w polityce?.
     * @param signedPropertyOID Numer obiektu reprezentujący informacje podpisanego atrybutu Klasa. Parametr wymagany.
     * @return boolean Wartość logiczna oznaczająca dołączenie do atrybutu. Jeśli identyfikator atybutu podpisanego zostanie odnaleziony w polityce to funkcja zwraca true, jeśli nie zwracane jest false.
     */
	public boolean isSignedPropertyRequired(ObjectID signedPropertyOID) {

		// The chain down to mandatedSignedAttr is not guarded, so the policy must contain signer
		// rules with that list.
		Vector<ObjectID> mandatedSignedAttrs = signaturePolicy.getSignPolicyInfo().
		getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().
		getSignerRules().getMandatedSignedAttr().getObjectsIDs();
		boolean res=false;
		//Wyszukanie identyfikatora wśród wymaganych atrybutów podpisanych
		Iterator iter = mandatedSignedAttrs.iterator();
		while(iter.hasNext())
		{
			ObjectID element = (ObjectID)(iter.next());
			// The argument is the receiver of equals, so a null OID throws only when the list is
			// non-empty. An empty list always gives false.
			if (signedPropertyOID.equals(element))
			{
				res=true;
				break;
			}					
		}
		return res;
	}
	

    /**
     * Czy dołączenie do podpisu atrybutu unsignedPropertyOID jest wymagane w polityce?.
     * @param unsignedPropertyOID Numer obiektu reprezentujący informacje niepodpisanego atrybutu Klasa. Parametr wymagany.
     * @return boolean Wartość logiczna oznaczająca dołączenie do atrybutu. Jeśli identyfikator atybutu niepodpisanego zostanie odnaleziony w polityce to funkcja zwraca true, jeśli nie zwracane jest false.
     */
	public boolean isUnsignedPropertyRequired(ObjectID unsignedPropertyOID) {

		// This has the same precondition as the signed variant: signer rules with
		// mandatedUnsignedAttr must be present.
		Vector<ObjectID> mandatedUnsignedAttrs = signaturePolicy.getSignPolicyInfo().
		getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().
		getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();
		boolean res=false;
		//Wyszukanie identyfikatora wśród wymaganych atrybutów niepodpisanych
		Iterator iter = mandatedUnsignedAttrs.iterator();
		while(iter.hasNext())
		{
			ObjectID element = (ObjectID)(iter.next());
			// The same null rule applies as for signed attributes: a null argument throws only
			// when the list is non-empty.
			if (unsignedPropertyOID.equals(element))
			{
				res=true;
				break;
			}					
		}
		return res;
	}
	
	
    /**
     * Zwraca wymagane atrybuty podpisane.
     * @return Collection<ObjectID> Lista obiektów reprezentujących identyfikatory dołączanych atrybutów podpisanych.
     */
	public Collection<ObjectID> getMandatedSignedAttr() {
		Vector<ObjectID> mandatedSignedAttrs = signaturePolicy.getSignPolicyInfo().
		getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().
		getSignerRules().getMandatedSignedAttr().getObjectsIDs();
		// This returns the result of getObjectsIDs as it is obtained; this method makes no copy of
		// its own.
		return mandatedSignedAttrs;
	}

	
    /**
     * Zwraca wymagane atrybuty nie podpisane.
     * @return Collection<ObjectID> Lista obiektów reprezentujących identyfikatory dołączanych atrybutów niepodpisanych.
     */
	public Collection<ObjectID> getMandatedUnsignedAttr() {
		Vector<ObjectID> mandatedUnsignedAttrs = signaturePolicy.getSignPolicyInfo().
		getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().
		getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();
		// This returns the result of getObjectsIDs as it is obtained; this method makes no copy of
		// its own.
		return mandatedUnsignedAttrs;		
	}

	
    /**
     * Zwraca certyfikaty punktów zaufania dla certyfikatu podpisującego.
     * @return Collection<X509Certificate> Certyfikaty punktów zaufania.
     * @throws PKIException Gdy polityka nie zawiera punktów zaufania lub punkt zaufania nie ma certyfikatu.
     */
	public Collection<X509Certificate> getSignerTrustPoints() throws PKIException {
		// Any missing link down to the trust-point vector throws. A policy without signer trust
		// trees therefore never yields an empty collection here.
		if(signaturePolicy.getSignPolicyInfo() != null &&
		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null &&
		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees() != null &&
		signaturePolicy.getSignPolicyInfo().  getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints() != null)
		{
			Vector trustPoints = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().
			getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints();
			
			ArrayList<X509Certificate> res = new ArrayList<X509Certificate>(trustPoints.size());
			// Every element is cast to CertificateTrustPoint. Null entries are skipped, but a
			// trust point without a certificate aborts the whole call, and no partial list is
			// returned.
			for(Object o : trustPoints){
				CertificateTrustPoint certTrustPoint = (CertificateTrustPoint)o;
				if(null == certTrustPoint){
					continue;
				}
				X509Certificate cert = ((CertificateTrustPoint)o).getTrustPoint() ;
				if(null != cert){
					res.add(cert);
				} else {
					throw new PKIException(
							PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
							"signerTrustTrees-CertificateTrustTrees-trustpoint");
				}
			}
			
			// An empty trust-point vector gives an empty list, not an exception.
			return res;
		}
		else
		{
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
					"signerTrustTrees-CertificateTrustTrees-trustpoint");
		}
	}

	
    /**
     * Zwraca certyfikaty punktów zaufania dla znacznika czasu.
     * @return Collection<X509Certificate> Certyfikaty punktów zaufania lub null, gdy polityka ich nie określa.
     * @throws PKIException Gdy polityka nie zawiera warunków zaufania dla znacznika czasu lub punkt zaufania nie ma certyfikatu.
     */
	public Collection<X509Certificate> getTtsTrustPoints() throws PKIException
	{
		// Only a missing TimestampTrustCondition, or a missing link above it, throws. The trust
		// trees inside it are optional.
		if(signaturePolicy.getSignPolicyInfo() != null &&
		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
		signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null)
		{
			// If the condition is present but has no trust trees or no trust points, the result is
			// null rather than an empty list, so callers must check for null.
			if(signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees() != null &&
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules(  ).getTimestampTrustCondition().getTTSCertifcateTrustTrees().getCertificateTrustPoints() != null)
			{
				Vector trustPoints = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().
				getTimestampTrustCondition().getTTSCertifcateTrustTrees().getCertificateTrustPoints();
				
				ArrayList<X509Certificate> res = new ArrayList<X509Certificate>(trustPoints.size());
				// This uses the same rule as the signer loop: null entries are skipped and a
				// certificate-less trust point throws.
				for(Object o : trustPoints){
					CertificateTrustPoint certTrustPoint = (CertificateTrustPoint)o;
					if(null == certTrustPoint){
						continue;
					}
					X509Certificate cert = ((CertificateTrustPoint)o).getTrustPoint() ;
					if(null != cert){
						res.add(cert);
					} else {
						throw new PKIException(
								PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
								"TtsTrustTrees-CertificateTrustTrees-trustpoint");
					}
				}
				return res;
			}
			else
			{
				return null;
			}
		}
		else
		{
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, 
					"TtsTrustTrees-CertificateTrustTrees-trustpoint");
		}
	}
	

    /**
     * Zwraca zakodowaną politykę podpisu.
     * @return byte[] Zakodowany obiekt SignaturePolicy.
     * @throws PKIException Gdy kodowanie się nie powiodło.
     */
	public byte[] getContent() throws PKIException {
		try {
			// A CodingException is wrapped as CODING_ERROR with the cause kept, so callers only
			// handle PKIException.
			return signaturePolicy.getEncoded();
		} catch (CodingException e) {
			throw new PKIException(e, PKIErrorCode.CODING_ERROR, "SignaturePolicy");
		}
	}
	

    /**
     * Zwraca okres karencji (cautionPeriod) z warunków zaufania dla znacznika czasu.
     * @return DeltaTime Okres karencji lub null, gdy polityka go nie określa.
     * @throws PKIException
     */
	public DeltaTime getCautionPeriodTTS() throws PKIException {
    	DeltaTime deltaTime = null;
        // This never throws. Any missing link, or an absent cautionPeriod, gives null.
        if(signaturePolicy.getSignPolicyInfo() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null &&
           signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod() != null) {
               	deltaTime = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod();
        } 
           
        return deltaTime;
	}
    
    
    /**
     * Czy warunki zaufania do 'wystawcy certyfikatu' są zdefiniowane.
     * @return boolean Wartość logiczna informująca czy warunki zaufania do 'wystawcy certyfikatu' są zdefiniowane.
     */
	public boolean hasSigningCertTrustCondition() {
		// The chain is walked one level at a time, and any missing level means false rather than
		// an exception.
		SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == signPolicyInfo) 
		{
			return false;
		}
		SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		if (null == signatureValidationPolicy) 
		{
			return false;
		}
		CommonRules commonRules = signatureValidationPolicy.getCommonRules();
		if (null == commonRules) 
		{
			return false;
		}
		return null != commonRules.getSigningCertTrustCondition() ;
	}
	
	
    /**
     * Czy warunki zaufania dla znacznika czasu są zdefiniowane.
     * @return boolean Wartość logiczna informująca czy warunki zaufania dla znacznika czasu są zdefiniowane.
     */
	public boolean hasTimeStampTrustCondition() {
		// The chain is walked one level at a time, and any missing level means false rather than
		// an exception.
		SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		if (null == signPolicyInfo) 
		{
			return false;
		}
		SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		if (null == signatureValidationPolicy) 
		{
			return false;
		}
		CommonRules commonRules = signatureValidationPolicy.getCommonRules();
		if (null == commonRules) 
		{
			return false;
		}
		return null != commonRules.getTimestampTrustCondition() ;
	}
	
	/**
     * Czy zawiera niepusty obiekt CommitmentRules.
     * @return boolean Wartość logiczna czy zawiera niepusty obiekt CommitmentRules.
     * @throws UniETSIException
     */
	public boolean hasNonEmptyCommitmentRules() throws UniETSIException {
		// A UniETSIException from PolicyInfoUtil propagates unchanged.
		Vector commRulesVec = PolicyInfoUtil.getCommitmentRules(signaturePolicy)
				.getCommitmentRules();
		boolean res = false;
		// A null vector is treated the same as an empty one; both give false.
		if (commRulesVec != null) {
			res= !commRulesVec.isEmpty();
		}
		return res;
	}
}
