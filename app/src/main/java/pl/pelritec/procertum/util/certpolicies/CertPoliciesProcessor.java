package pl.pelritec.procertum.util.certpolicies;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.certpolicies.exceptions.CertPoliciesException;

/**
 * Checks a certification path against a set of accepted policy OIDs. A null set switches checking
 * off entirely.
 */
public class CertPoliciesProcessor {
	
	private static final Logger log = LoggerFactory.getLogger(CertPoliciesProcessor.class);

	/**
	 * Domyślny zbiór polityk certyfikacji, wczytywany z pliku konfiguracyjnego.
	 */	
	private static Set<String> defaultPolicySet;
	static {
		// Runs once when the class loads. Later changes to the configuration take effect only
		// after reloadPolicies is called again.
		reloadPolicies();
	}
	
	private Set<String> userInitialPolicySet;
	
	/**
	 * Domyslnie zostaną użyte polityki określone w zmiennej defaultPolicySet.
	 */	
	public CertPoliciesProcessor(){
		// Stores a copy of the shared static set, so addToUserInitialPolicySet on this instance
		// leaves defaultPolicySet unchanged. A null default stays null (no checking).
		setUserInitialPolicySet(null == defaultPolicySet ? null : new HashSet<String>(defaultPolicySet));
	}
	
	/**
	 * <p><b>UWAGA.</b><p>Jeśli zostanie przekazany {@code null}, polityki nie będą sprawdzane.
	 * 
	 */	
	public CertPoliciesProcessor(Set<String> policies){
		setUserInitialPolicySet(policies);
	}

	/**
	 * Powoduje przeladowanie polityk z pliku konfiguracyjnego
	 */
	public static void reloadPolicies() {
		CommonProperties commProp = CommonProperties.getInstance();
		
		// ----- Inicjalizacja tablicy polityk z pliku konfiguracyjnego ----- //
		
		String userInitialPolicySet = null;
		String propName = "pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet"; 
		try{
			userInitialPolicySet = commProp.getProperty(propName);
		} catch (Exception e){
			log.warn("Błąd w czasie odczytu '"+propName+"' z pliku ustawień");
		}
		// A missing or blank property leaves defaultPolicySet null, which turns policy checking
		// off for default-constructed instances.
		if(null != userInitialPolicySet && !StringUtils.isBlank(userInitialPolicySet)){
			Set<String> temp = new HashSet<String>();
			// Example: " 1.2.3 , ,1.2.4" gives {"1.2.3", "1.2.4"}. Blank entries are dropped and
			// the rest are trimmed.
			String[] policyArray = StringUtils.split(userInitialPolicySet, ",");
			for (String policy : policyArray) {
				if(!StringUtils.isBlank(policy)){
					temp.add(policy.trim());
				}
			}
			// An all-blank list maps to null (no checking) rather than to an empty set, which
			// would reject every certificate that has policies.
			if(temp.isEmpty()){
				temp = null;
			}
			// Assigns a new set instead of editing the old one, so instances built earlier keep
			// the set they already hold.
			defaultPolicySet = temp;
		} else{
			defaultPolicySet = null;
		}
		
		log.info(propName+" = "+defaultPolicySet);
	}

	/**
	 * @return domyślny zbiór polityk, {@code null} jeśli nie określono
	 **/
	public static Set<String> getDefaultPolicySet() {
		return defaultPolicySet;
	}

	/**
	 * Dodaje polityki do domyślnego zbioru polityk
	 * @param defaultPolicySet polityki do dodania; {@code null} lub pusty zbiór jest pomijany
	 */
	public static void setDefaultPolicySet(Set<String> defaultPolicySet) {
		
		// Pusty lub nieokreślony zbiór nie zmienia polityk domyślnych
		if(null == defaultPolicySet || defaultPolicySet.size() == 0){
			return;
		}
		if(null == CertPoliciesProcessor.defaultPolicySet){
			// Entries are added, never replaced. Instances created while the default was null
			// still hold null.
			CertPoliciesProcessor.defaultPolicySet = new HashSet<String>();
		}
		CertPoliciesProcessor.defaultPolicySet.addAll(defaultPolicySet);
	}
	
	/**
	 * @return zbiór polityk użytkownika, {@code null} jeśli polityki nie są sprawdzane
	 **/
	public Set<String> getUserInitialPolicySet() {
		return userInitialPolicySet;
	}

	/**
	 * Ustawia zbiór polityk użytkownika
	 * @param policies zbiór polityk; {@code null} wyłącza sprawdzanie polityk
	 */
	public void setUserInitialPolicySet(Set<String> policies) {
		this.userInitialPolicySet = policies;
	}

	/**
	 * Dodaje polityki do zbioru polityk użytkownika.
	 * 
	 * @param policies OID'y polityk
	 */
	public void addToUserInitialPolicySet(String ...policies){
		// Requires a non-null set; with checking switched off (null) this throws
		// NullPointerException.
		this.userInitialPolicySet.addAll(Arrays.asList(policies));
	}
	
	/**<p>Weryfikuje, czy ścieżka certyfikacji jest zgodna z polityką certyfikacji.</p>
	 *
	 * <ul>
	 * <li>certyfikaty ze ścieżki certyfikacji są sprawdzane od końca ścieżki</li>
	 * <li>każdy certyfikat musi zawierać przynajmniej jedną politykę z bieżącego zbioru akceptowalnych polityk lub politykę anyPolicy; certyfikat bez polityk traktowany jest jak zawierający anyPolicy</li>
	 * <li>o ile nie wyłączono tego w ustawieniach, po sprawdzeniu certyfikatu zbiór akceptowalnych polityk jest zawężany do polityk wymienionych w certyfikacie, chyba że certyfikat zawiera anyPolicy</li>
	 * <li>jeśli zbiór polityk użytkownika to {@code null}, polityki nie są sprawdzane</li>
	 * </ul>
	 * 
	 * @param certPath ścieżka certyfikacji
	 * @throws CertPoliciesException polityki certyfikacji nie są zgodne
	 * @throws CertificateException błąd w czasie sprawdzania polityki certyfikacji
	 **/	
	public void checkPoliciesInPath(CertificationPath certPath) throws CertPoliciesException, CertificateException{

		if(null == certPath){
			throw new IllegalArgumentException("'certPath' mustn't be null");
		}
		Vector<X509Certificate> certs = certPath.getPath();
		if(certs.isEmpty()){
			throw new IllegalArgumentException("'certPath' mustn't be empty");
		}
		
		Set<String> expectedPolicySet = getUserInitialPolicySet();
		X509Certificate currCert;
		
		// Od końca
		for(int i = certs.size(); i > 0; i--){

			currCert = certs.get(i-1);
			
			// Checks first, then narrows, so a certificate is never judged against its own
			// policies.
			checkPoliciesFromCert(currCert, expectedPolicySet);

			// The property is read again for every certificate.
			boolean disablePolicySetUpdate = BooleanUtils.toBoolean(
					CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.certpolicies.disablePolicySetUpdate", "false")
					);
			
			if(!disablePolicySetUpdate){
				expectedPolicySet = getUpdatedExpectedPolicySet(currCert, expectedPolicySet);
			}
		}
	}

	private Set<String> getUpdatedExpectedPolicySet(X509Certificate cert,
			Set<String> expectedPolicySet) throws CertificateException {

		// Uses the raw OID list rather than getPoliciesInternal, so a certificate without the
		// extension (null) leaves the set unchanged.
		Vector<String> certPolicies = Certs.getPoliciesOID(CertificateUtils.convert(cert));

		/*
		 * Brak polityk w certyfikacie, brak zbioru oczekiwanego lub anyPolicy → bez zawężania.
		 */
		if(null == certPolicies || null == expectedPolicySet || certPolicies.contains(ObjectID.anyPolicy.getID())){
			return expectedPolicySet;
		}

		HashSet<String> newExpectedPolicySet = new HashSet<String>();

		// Intersection. Expected {A,B} and certificate {B,C} gives {B}. With no overlap the set
		// becomes empty, and later certificates pass only through anyPolicy.
		for (String policyFromCert : certPolicies) {
			if(expectedPolicySet.contains(policyFromCert)){
				newExpectedPolicySet.add(policyFromCert);
			}
		}

		return newExpectedPolicySet;
	}

	private void checkPoliciesFromCert(X509Certificate cert, Set<String> expectedPolicySet)
			throws CertPoliciesException, CertificateException {

		// Metoda nie sprawdza polityk, więc zwracamy sukces
		if(expectedPolicySet == null){
			return;
		}
		
		/*
		 * W przypadku gdy rozszerzenie CertificatePolicies nie występuje w certyfikacie metoda
		 * zwraca wektor zawierający OID anyPolicy (2.5.29.32.0)
		 */
		
		Vector<String> certPolicies = getPoliciesInternal(CertificateUtils.convert(cert));

		if(null == certPolicies){
			return;
		}
		for (String currPolicy : certPolicies) {
            // anyPolicy in the certificate is accepted against any expected set, even an empty
            // one.
            if(expectedPolicySet.contains(currPolicy) || currPolicy.equals((ObjectID.anyPolicy).getID())){
				/*
				 * Wystarczy jedna zgodna polityka w certyfikacie.
				 */
                return;
            }
		}

		log.debug("Polityki certyfikacji certyfikatu: {}", certPolicies);
		log.debug("Zaufane polityki certyfikacji: {}", expectedPolicySet);
		
        // Reached only when no policy of the certificate is expected and none is anyPolicy.
        throw new CertPoliciesException(PKIErrorCode.CERT_POLICY_DOES_NOT_MATCH_TRUSTED_POLICIES, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
	    
	}
	
	/**<p>Odczytuje z certyfikatu zakodowane polityki certyfikacji i zwraca ich listę</p>
	 * <p>Metoda nie zwraca {@code null} w żadnym przypadku</p> 	
	 * 
	 * @param cert certyfikat
	 * @return lista polityk certyfikacji, wartość "2.5.29.32.0" (anyPolicy) wskazuje na brak zdefiniowanych wymagań co do polityk certyfikacji 
	 **/
	private Vector<String> getPoliciesInternal(iaik.x509.X509Certificate cert){
		
		Vector<String> certPolicies = Certs.getPoliciesOID(cert);
		
		if (certPolicies == null) {
			certPolicies = new Vector<String>();
		}
		// A certificate with no policies is treated as carrying anyPolicy, so it always passes
		// checkPoliciesFromCert.
		if (certPolicies.isEmpty()){
			certPolicies.add((ObjectID.anyPolicy).getID());
		}
		return certPolicies;
	}
	
}
