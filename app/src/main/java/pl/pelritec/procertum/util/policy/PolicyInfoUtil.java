package pl.pelritec.procertum.util.policy;

import iaik.asn1.structures.GeneralName;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Klasa pomocnicza zwracająca parametry na podstawie polityki
 * podpisu. Jeśli parametr nie jest określony - zwracane są 
 * wartości domyślne.
 * Wartości domyślne REQ_CHECK:<br/>
 * - ECA, CA - clr dla podpisu kwalifikowanego<br/>
 * - ECA, CA - either dla podpisu niekwalifikowanego<br/>
 *
 */
public class PolicyInfoUtil {
	
	/** logger  */
	private static final Logger log = LoggerFactory.getLogger(PolicyInfoUtil.class);
		
	/** Domyślne ECA REQ_CHECK */
	private static final EnuRevReq DEFAULT_NONQUALIFIED_END_REV_REQ = EnuRevReq.eitherCheck;		
	/** Domyślne CA REQ_CHECK */
	private static final EnuRevReq DEFAULT_NONQUALIFIED_CA_REV_REQ = EnuRevReq.eitherCheck;		
	/** Domyślne ECA REQ_CHECK dla certyfikatów kwalifikowanych */
	private static final EnuRevReq DEFAULT_QUALIFIED_END_REV_REQ = EnuRevReq.clrCheck;		
	/** Domyślne CA REQ_CHECK dla certyfikatów kwalifikowanych */
	private static final EnuRevReq DEFAULT_QUALIFIED_CA_REV_REQ = EnuRevReq.clrCheck;		
			
	
	/**
	 * Metoda zwraca pierwszą nazwę typu dNSName, iPAddress lub
	 * uniformResourceIdentifier z pola policyIssuerName polityki podpisu.
	 * @param signaturePolicy polityka podpisu z której pobieramy URL
	 * @return odczytana nazwa lub null jeśli nie mogła być odczytana
	 */
	public static String getPolicyURL(SignaturePolicy signaturePolicy) {
		// Only the first name of type dNSName, iPAddress or uniformResourceIdentifier is returned,
		// whichever comes first in the list. Names of any other type are skipped. Null is returned
		// when none of these three types is present.
		String policyURL = null;
		Enumeration<?> names = signaturePolicy.getSignPolicyInfo().getPolicyIssuerName().getNames();
		while(names.hasMoreElements()) {
			// Every element is cast to GeneralName, so an element of another class ends the loop
			// with a ClassCastException.
			GeneralName gn = (GeneralName)names.nextElement();
			if(gn.getType() == GeneralName.dNSName) {
				policyURL = gn.getName().toString();
				break;
			}else 
			if(gn.getType() == GeneralName.iPAddress) {
				policyURL = gn.getName().toString();
				break;
			}else
			if(gn.getType() == GeneralName.uniformResourceIdentifier) {
				policyURL = gn.getName().toString();
				break;
			}
		}
		return policyURL;
	}
	
	/**
	 * Zwraca parametry walidacji certyfikatów urzędów certyfikacji Timestampu
	 * z polityki podpisu.
	 * @param signaturePolicy polityka podpisu
	 * @return parametr 'CAEnuRevReq' z 'TimestampTrustCondition'
	 * @throws UniETSIException gdy polityka nie posiada wymaganych pól
	 */
	public static int getCAEnuRevReqTTS(SignaturePolicy signaturePolicy) throws UniETSIException{		
		if(signaturePolicy==null) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}		
		if(log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatów urzędów certyfikacji z CommonRules->TimestampTrustCondition");
		// Each link down to ttsRevReq is checked so that a partial policy gives a UniETSIException
		// naming the missing path rather than a NullPointerException.
		if(signaturePolicy.getSignPolicyInfo() != null && 
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null){
			CertRevReq cr= signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();			
			// This returns the raw integer code. The getApplicable methods below turn it into an
			// EnuRevReq with EnuRevReq.fromInt.
			return cr.getCACerts().getEnuRevReq().getEnuRevReq();	
		}else{
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::caCerts");
		}								
	}
	
	/**
	 * Zwraca parametry walidacji certyfikatu końcowego Timestampu
	 * z polityki podpisu.
	 * @param signaturePolicy polityka podpisu
	 * @return parametr 'endCertEnuRevReq' z 'TimestampTrustCondition'
	 * @throws UniETSIException gdy polityka nie posiada wymaganych pól
	 */
	public static int getEndEnuRevReqTTS(SignaturePolicy signaturePolicy) throws UniETSIException{		
		if(signaturePolicy==null) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}				
		if(log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatu końcowego TST z CommonRules->TimestampTrustCondition");
		   if(signaturePolicy.getSignPolicyInfo() != null && 
			   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
			   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
			   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null &&
			   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null){
		   CertRevReq cr= signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();			
		   return cr.getEndCertRevReq().getEnuRevReq().getEnuRevReq();
		}else{
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::endCertRevReq");
		}				
	}
	
	/**
	 * Zwraca parametry walidacji certyfikatów urzędów certyfikacji Podpisującego
	 * z polityki podpisu.
	 * @param signaturePolicy polityka podpisu
	 * @return parametr 'CAEnuRevReq' z 'SigningCertTrustCondition'
	 * @throws UniETSIException gdy polityka nie posiada wymaganych pól
	 */
	public static int getCAEnuRevReqSigner(SignaturePolicy signaturePolicy) throws UniETSIException{		
		if(signaturePolicy==null) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}		
		if(log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatów urzędów certyfikacji z CommonRules->SigningCertTrustCondition");
		// This is the same chain as in the timestamp variant, but it ends at signerRevReq under
		// SigningCertTrustCondition.
		if(signaturePolicy.getSignPolicyInfo() != null && 
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null){
			CertRevReq cr= signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();			
			return cr.getCACerts().getEnuRevReq().getEnuRevReq();						
		}else{
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::signerRevReq::caCerts");
		}		
	}
	
	/**
	 * Zwraca parametry walidacji certyfikatu końcowego Podpisującego
	 * z polityki podpisu.
	 * @param signaturePolicy polityka podpisu
	 * @return parametr 'endCertEnuRevReq' z 'SigningCertTrustCondition'
	 * @throws UniETSIException gdy polityka nie posiada wymaganych pól
	 */
	public static int getEndEnuRevReqSigner(SignaturePolicy signaturePolicy) throws UniETSIException{		
		if(signaturePolicy==null) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}		
		if(log.isDebugEnabled())
			log.debug("Pobieram z polityki podpisu zasady weryfikacji certyfikatu końcowego z CommonRules->SigningCertTrustCondition");		
		if(signaturePolicy.getSignPolicyInfo() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null &&
		   signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null){
			CertRevReq cr= signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();			
		    return cr.getEndCertRevReq().getEnuRevReq().getEnuRevReq();
		}else{
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::signerRevReq::endCertRevReq");
		}
	}
	
	/**
	 * Zwraca zasady zobowiązań (CommitmentRules) z polityki podpisu.
	 * @param signaturePolicy polityka podpisu
	 * @return zasady zobowiązań zawarte w polityce podpisu
	 * @throws UniETSIException gdy polityka nie posiada wymaganych pól
	 */
	public static CommitmentRules getCommitmentRules(SignaturePolicy signaturePolicy) throws UniETSIException {
		CommitmentRules res = null;
		if(null == signaturePolicy) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}				
		
		// A missing SignPolicyInfo or SignatureValidationPolicy is an error, but missing
		// CommitmentRules is not. In that case null is returned as it is.
		if(signaturePolicy.getSignPolicyInfo() != null) {			
			if(signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null) {
				res = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommitmentRules();
			}else{
				throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
			}
		}else{
			throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
		}		
		return res;
	}
	
	/**
	 * Zwraca parametr walidacji certyfikatu końcowego Timestampu
	 * z polityki podpisu, a jeśli tam nie jest zdefiniowany - z zasad podpisującego.
	 * @param policyInfo informacje o polityce podpisu, nie może być <code>null</code>
	 * @param verifyQualified czy weryfikujemy certyfikaty dla 
	 *        podpisu kwalifikowanego (decyduje o wartości domyślnej)
	 * @return parametr 'endCertEnuRevReq' dla certyfikatu TSA
	 * @throws UniETSIException gdy polityka zawiera niepuste zasady zobowiązań
	 * @throws PKIException 
	 * @see #getApplicableEndEnuRevReqSigner(PolicyInfo, boolean)
	 */
	public static EnuRevReq getApplicableEndEnuRevReqTTS(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if(policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' can't be null");
		}
		// Commitment rules are rejected before any revocation field is read, so such a policy
		// fails here even if its ttsRevReq is complete.
		if(true == policyInfo.hasNonEmptyCommitmentRules()) {
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
		}
		EnuRevReq res = null;
		// A UniETSIException from the policy read is only logged, so the signer rules are tried
		// next instead of the whole lookup failing. Other PKIException types still reach the
		// caller.
		try {
			res = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqTTS());
		}catch(UniETSIException e1) {
			// nie znaleziono wymaganych pól w polityce
			log.warn("Nie mozna odczytać 'endCertRevReq' z polityki podpisu z TimestampTrustCondition.", e1);
		}
		// The fallback order is TimestampTrustCondition, then SigningCertTrustCondition, then the
		// default chosen by verifyQualified. For example, a non-qualified check with neither field
		// present ends with eitherCheck, and a qualified one ends with clrCheck.
		if(null == res) {
			if(log.isDebugEnabled())
				log.debug("Wymaganie 'endEnuRevReq' dla cert. TSA nie jest określone w polityce podpiu lub jest 'noCheck'; odczytuję z zasad dla podpisującego");
			// The signer lookup does not check commitment rules itself. The check at the top of
			// this method covers this path.
			res = getApplicableEndEnuRevReqSigner(policyInfo, verifyQualified);
		}
		if(log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'endEnuRevReq' dla cert. TSA: " + res);
		return res;
	}
	
	/**
	 * Zwraca parametr walidacji certyfikatów urzędów certyfikacji Timestampu
	 * z polityki podpisu, a jeśli tam nie jest zdefiniowany - z zasad podpisującego.
	 * @param policyInfo informacje o polityce podpisu, nie może być <code>null</code>
	 * @param verifyQualified czy weryfikujemy certyfikaty dla 
	 *        podpisu kwalifikowanego (decyduje o wartości domyślnej)
	 * @return parametr 'CAEnuRevReq' dla certyfikatów urzędów TSA
	 * @throws UniETSIException gdy polityka zawiera niepuste zasady zobowiązań
	 * @throws PKIException 
	 * @see #getApplicableCAEnuRevReqSigner(PolicyInfo, boolean)
	 */
	public static EnuRevReq getApplicableCAEnuRevReqTTS(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if(policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' can't be null");
		}		
		// jesli występuje obsluga zobowiazań to rzuc wyjatek
		if(true == policyInfo.hasNonEmptyCommitmentRules()) {
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
		}
		EnuRevReq res = null;
		try {
			// A missing caCerts field is logged and swallowed, as with endCertRevReq above, so the
			// signer rules decide.
			res = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqTTS());
		}catch(UniETSIException e1) {
			// nie znaleziono wymaganych pól w polityce
			log.warn("Nie mozna odczytać zasad weryfikacji 'caCert' z polityki podpisu z TimestampTrustCondition.", e1);
		}
		if(null == res) {
			if(log.isDebugEnabled())
				log.debug("Wymaganie 'CAEnuRevReq' dla cert. TSA nie jest określone w polityce podpiu lub jest 'noCheck'; odczytuję z zasad dla podpisującego");
			// This falls back the same way as the end-certificate case: signer CA rule first, then
			// the default for verifyQualified.
			res = getApplicableCAEnuRevReqSigner(policyInfo, verifyQualified);
		}
		if(log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'CAEnuRevReq' dla cert. TSA: " + res);
		return res;
	}
	
	/**
	 * Zwraca parametr walidacji certyfikatu podpisującego 
	 * z polityki podpisu lub wartość domyślną, jeśli nie jest określony.
	 * @param policyInfo informacje o polityce podpisu, nie może być <code>null</code>
	 * @param verifyQualified czy weryfikujemy certyfikat podpisującego 
	 *        dla podpisu kwalifikowanego (decyduje o wartości domyślnej)
	 * @return parametr 'endCertEnuRevReq' z 'SigningCertTrustCondition'
	 * lub wartość domyślna
	 * @throws PKIException 
	 */
	public static EnuRevReq getApplicableEndEnuRevReqSigner(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if(policyInfo == null) {
			throw new IllegalArgumentException("'signaturePolicy' can't be null");
		}		
		EnuRevReq res = null;
		try {
			// Only UniETSIException is caught here. Any other PKIException from the policy read
			// propagates to the caller.
			res = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqSigner());
		}catch(UniETSIException e) {
			// nie znaleziono wymaganych pól w polityce
			log.warn("Nie mozna odczytać 'endCertRevReq' z polityki podpisu z SigningCertTrustCondition.", e);
		}
		if(null == res) {
			if(log.isDebugEnabled())
				log.debug("Wymaganie 'EndEnuRevReq' dla cert. podpisującego nie jest określone w polityce podpisu");						
			// Null here means the policy gave no usable value. The default is clrCheck for
			// qualified verification and eitherCheck otherwise, taken from the class constants.
			res = verifyQualified ? DEFAULT_QUALIFIED_END_REV_REQ : DEFAULT_NONQUALIFIED_END_REV_REQ;			
		}
		if(log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'EndEnuRevReq' dla cert. podpisującego: " + res);
		return res;
	}
	
	/**
	 * Zwraca parametr walidacji certyfikatów urzędów certyfikacji podpisującego 
	 * z polityki podpisu lub wartość domyślną, jeśli nie jest określony.
	 * @param policyInfo informacje o polityce podpisu, nie może być <code>null</code>
	 * @param verifyQualified czy weryfikujemy certyfikat podpisującego 
	 *        dla podpisu kwalifikowanego (decyduje o wartości domyślnej)
	 * @return parametr 'CAEnuRevReq' z 'SigningCertTrustCondition'
	 * lub wartość domyślna
	 * @throws PKIException 
	 */
	public static EnuRevReq getApplicableCAEnuRevReqSigner(PolicyInfo policyInfo, boolean verifyQualified) throws PKIException {
		if(policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' can't be null");
		}		
		EnuRevReq res = null;
		try {
			// This is the same handling as for the end certificate: a UniETSIException is logged
			// and leaves res null so that the default applies.
			res = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqSigner());
		}catch(UniETSIException e) {
			// nie znaleziono wymaganych pól w polityce
			log.warn("Nie mozna odczytać zasad weryfikacji 'caCert' z polityki podpisu z SigningCertTrustCondition.", e);
		}
		if(null == res) {
			if(log.isDebugEnabled())
				log.debug("Wymaganie 'CAEnuRevReq' dla cert. podpisującego nie jest określone w polityce podpisu");						
			// Qualified verification uses clrCheck for CA certificates and non-qualified uses
			// eitherCheck.
			res = verifyQualified ? DEFAULT_QUALIFIED_CA_REV_REQ : DEFAULT_NONQUALIFIED_CA_REV_REQ;			
		}
		if(log.isDebugEnabled())
			log.debug("Przyjęto wymaganie 'caEnuRevReq' dla cert. podpisującego: " + res);
		return res;
	}
	
	/**
	 * Zwraca listę punktów zaufania (certyfikatów, nie URLi) 
	 * odczytanych z polityki podpisu.
	 * Jeśli nie uda się odczytać z zasady dla certyfikatu
	 * podpisującego to zwraca pustą listę.
	 * @param policyInfo informacje o polityce podpisu, nie może być <code>null</code>
	 * @return certyfikaty punktów zaufania z 'SigningCertTrustCondition'
	 * @throws IllegalArgumentException jeśli <code>policyInfo == null</code>
	 * @throws PKIException 
	 */
	public static Collection<X509Certificate> getApplicableTrustPointsSigner(PolicyInfo policyInfo) throws PKIException {
		if(policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' can't be null");
		}				
		Collection<X509Certificate> res = null;
		// Certificate decoding failures and PKIExceptions are both only logged at debug level. To
		// the caller, an unreadable trust point list looks the same as an absent one.
		try {
			res = policyInfo.getSignerTrustPoints();
		}catch(CertificateException e) {
			// coś nie tak z certem punktu
			if(log.isDebugEnabled())
				log.debug("Nie udało się odczytać " +
						  "'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", e);
		}catch(PKIException e) {
			if(log.isDebugEnabled())
				log.debug("Nie udało się odczytać " +
						  "'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", e);
		}		
		// This method never returns null. An absent or unreadable list becomes a new empty
		// ArrayList.
		if(null == res) {
			res = new ArrayList<X509Certificate>();
			if(log.isDebugEnabled())
				log.debug("W polityce podpisu 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' " +
					  	  "nie występuje lub jest puste.");
		}
		return res;
	}
	
	/**
	 * Zwraca listę punktów zaufania (certyfikatów, nie URLi) 
	 * odczytanych z polityki podpisu (TimestampTrustCondition
	 * lub SigningCertTrustCondition).
	 * Jeśli nie uda się odczytać z 'TimestampTrustCondition'
	 * lub lista jest pusta, to czyta z 'SigningCertTrustCondition'.
	 * @param policyInfo informacje o polityce podpisu, nie może być <code>null</code>
	 * @return certyfikaty punktów zaufania dla TSA
	 * @throws IllegalArgumentException jeśli <code>policyInfo == null</code>
	 * @throws PKIException 
	 */
	public static Collection<X509Certificate> getApplicableTrustPointsTts(PolicyInfo policyInfo) throws PKIException {
		if(policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' can't be null");
		}				
		Collection<X509Certificate> res = null;
		try {
			// Failures here are only logged, because the signer trust points below serve as the
			// fallback.
			res = policyInfo.getTtsTrustPoints();
		}catch(CertificateException e) {
			// coś nie tak z certem punktu
			if(log.isDebugEnabled())
				log.debug("Nie udało się odczytać " +
						  "'TimestampTrustCondition-CertificateTrustTrees-trustpoint' " +
						  "z polityki podpisu; próbuje odczytać z SigningCertTrustCondition", e);
		}catch(PKIException e) {
			if(log.isDebugEnabled())
				log.debug("Nie udało się odczytać " +
						  "'TimestampTrustCondition-CertificateTrustTrees-trustpoint' " +
						  "z polityki podpisu; próbuje odczytać z SigningCertTrustCondition", e);
		}		
		// An empty TTS list counts as undefined, so it cannot limit timestamp trust to no trust
		// points. The signer list is used instead, and that list may itself be empty.
		if(null == res || res.isEmpty()) {
			res = getApplicableTrustPointsSigner(policyInfo);
		}
		return res;
	}
}
