/*
 * Verifies a CAdES signature or countersignature beyond the cryptographic check of the parent
 * verify. It first requires the integrity task to have succeeded, then checks how the signer
 * certificate may be used and builds its path. Next it picks a signature policy from the policyId
 * attribute, a forced BES or EPES mode, or a default BES policy file, and rejects unsupported
 * signed and unsigned attributes. It then applies policy conditions, may add a signature time
 * stamp, and checks the signer certificate status and caution period once per instance. Policies
 * fetched over HTTP go into a static map shared by all instances and keyed by the hex of their
 * hash, and nested countersignatures are verified recursively.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.itext.ext.SigningCertificateUtil;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.policy.CAdESPolicyUtils;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.util.transport.HttpTransport;

import pelritec.x509.attr.SigPolicyQualifierInfo;
import pelritec.x509.attr.SignaturePolicyId;

/**
 * Weryfikator podpisów CAdES (UniETSI).
 * 
 */
class ETSIVerifier extends IntegrityVerifier {
	private final static Logger log = LoggerFactory.getLogger(ETSIVerifier.class);
	
	/**
	 * Classpath resource or file path used for qualified verification when the configured property
	 * is blank; the non-qualified constant below plays the same role for the other branch.
	 */
	private static final String DEFAULT_BES_VERIFICATION_QUALIFIED_POLICY = "policy/default_bes_verification_qualified.spol";
	private static final String DEFAULT_BES_VERIFICTION_NON_QUALIFIED_POLICY = "policy/default_bes_verification.spol";
	/**
	 * Keyed by the uppercase or lowercase hex text that HexUtil produces from a policy hash;
	 * getSignaturePolicy reads it and downloadPolicy fills it, so a policy is fetched over the
	 * network only once per process for a given hash.
	 */
	protected static Map<String, SignaturePolicy> policyCache;
	/**
	 * The constructor replaces this default instance with the caller's properties, which may be
	 * null only if nothing later reads them.
	 */
	protected VerifyProperties		verifyProperties	= new VerifyProperties();
	/**
	 * Set from the factory in the constructor; the non-qualified branches in verify and
	 * verifyCounterSignature declare their own local csm from the factory, shadowing this field.
	 */
	protected UniCertificateStoreManager csm;
	
	static {
		// The synchronized wrapper makes each single put or get atomic across threads; a
		// containsKey followed by get is still two separate calls.
		policyCache = Collections.synchronizedMap(new HashMap<String, SignaturePolicy>());
	}

	/**
	 * Also sets the inherited validationDataFormat to ES, the level this verifier reports for the
	 * data it handles.
	 */
	public ETSIVerifier(boolean verifyQualified, VerifyProperties verifyProperties) {
		super();
		this.csm = UniCertificateStoreManagerFactory.getInstance();
		this.verifyQualified = verifyQualified;
		this.verifyProperties = verifyProperties;
		this.validationDataFormat = ValidationDataFormat.ES;
	}
		
	/**
	 * Order matters: the parent check runs first, its outcome is judged through the task check
	 * list, then policy selection, attribute checks, policy conditions, optional time stamping and
	 * finally certificate status, each successful stage marked SUCCEEDED in the check list.
	 */
	@Override
	public void verify(SignedDataStream signedData, 
							Object signer, 
							Object parent,
							X509Certificate signerCert, 
							MessageDigest md) throws CodingException, IOException, CertificateException, PKIException, 
									CMSException, SignatureException 
	{	
		/*
		 * Pierwszy blok try-catch obejmuje wywołanie metody super (weryfikacja podpisu CMS). Jeśli weryfikacja zakończy
		 * się niepowodzeniem zostanie przechwycony wyjątek. Przed przejściem do dalszych kroków należy zweryfikować
		 * statusy zadań nadrzędnych. Jeżeli nie zostaną zaliczone należy rzucić przechwycony wyjątek.
		 */
		PKIException exceptionToThrow = null;
		// A failure of the parent check is stored instead of thrown so that the check list, not
		// the exception, decides whether verification may continue.
		try {
			super.verify(signedData, signer, parent, signerCert, md);
		}
		catch(PKIException e) {
			exceptionToThrow = e;
		}
		catch(Exception e) {
			// Non-PKI exceptions are wrapped so a single PKIException type can be rethrown below.
			exceptionToThrow = new PKIException(e);
		}
		
		// If INTEGRITY_VERIFICATION did not succeed, the stored exception is rethrown; if the
		// integrity task succeeded, any stored exception is dropped and verification goes on.
		try {
			getCheckList().require(Status.SUCCEEDED, new SigVerTask[] {
				SigVerTask.INTEGRITY_VERIFICATION
			});
		}
		catch(TaskStatusRequirementException e) {
			// A failed task with no stored exception means the check list and the parent check
			// disagree, so an unchecked exception carries the requirement error as its cause.
			if( null == exceptionToThrow ) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			}
			throw exceptionToThrow;
		}

		//dodaj zadania wykonywane przez weryfikator ETSI
		getCheckList().putTasks(new SigVerTask[] {
			SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
			SigVerTask.SIGNER_CERT_PATH_BUILDING,
			SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION,
		});

		// Weryfikacja wykorzystania certyfikatu podpisującego
		if (verifyQualified) {
			// For qualified verification the usage check is left to checkIsInQualifiedPath, which
			// signals failure by throwing; the non-qualified branch instead requires the
			// digitalSignature usage.
			CertificateUsage.checkIsInQualifiedPath(signerCert);
		} else {
			if (!CertificateUsage.isForDigitalSignature(signerCert)) {
				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
						CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			}
			// Budowanie ścieżki certyfikacji
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
            		// The returned path is not stored here; verifySigningCertificate builds the
            		// path again later for the status checks.
            		csm.getCertificationPath(signerCert);
		}
		
		// Marked only after the usage and path checks above returned without throwing.
		getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);

		// At most one of the two flags becomes true; a missing property or any value other than
		// BES or EPES (case-insensitive) leaves both false and selects the automatic branch below.
		boolean forceEPES = false;
		boolean forceBES = false;

		String verifySignatureFormat = verifyProperties.getProperty("pl.pelritec.procertum.etsi.verifySignatureFormat");
		if (verifySignatureFormat != null) {
			if (verifySignatureFormat.equalsIgnoreCase("BES")) {
				forceBES = true;
			} else if (verifySignatureFormat.equalsIgnoreCase("EPES")) {
				forceEPES = true;
			}
		}

		// EPES mode requires a policyId signed attribute; signers of any other type pass the
		// presence check unchanged. getSignaturePolicy may still return null here when the
		// attribute value is ASN.1 NULL.
		if (true == forceEPES) {
			// podpis EPES musi zawierać identyfikator polityki podpisu
			if (signer instanceof SignerInfo) {
				if (null == ((SignerInfo) signer).getSignedAttribute(ObjectID.policyId)) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_EPES_SIGNATURE);
				}
			} else if (signer instanceof CounterSignature) {
				if (null == ((CounterSignature) signer).getSignedAttribute(ObjectID.policyId)) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_EPES_SIGNATURE);
				}
			}
			signaturePolicy = getSignaturePolicy(signer);

		}
		// weryfikacja podpisu BES - specjalna. Polega to na tym, że implicite
		// nie musi zawierać żadnej polityki podpisu.
		// bo gdyby zawierał a nie byłaby to polityka BES (a np EPES lub jakaś
		// firmowa) nie moglibyśmy mieć pewności, że weryfikowany podpis jest
		// typu BES
		else if (true == forceBES) {
			// BES mode rejects any policyId attribute and always verifies against the default BES
			// policy for the qualified or non-qualified case.
			if (signer instanceof SignerInfo) {
				if (((SignerInfo) signer).getSignedAttribute(ObjectID.policyId) != null) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE);
				}
			} else if (signer instanceof CounterSignature) {
				if (((CounterSignature) signer).getSignedAttribute(ObjectID.policyId) != null) {
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_IS_NOT_BES_SIGNATURE);
				}
			}
			signaturePolicy = getDefaultBESVerificationPolicy(verifyQualified);
		} else {
			// Automatic mode uses the signature's own policy and falls back to the default BES
			// policy when getSignaturePolicy returns null, that is, when the attribute is absent
			// or holds ASN.1 NULL.
			signaturePolicy = getSignaturePolicy(signer);
			if (null == signaturePolicy) {
				signaturePolicy = getDefaultBESVerificationPolicy(verifyQualified);
			}
		}
		
		// Sprawdzenie obsługi atrybutów podpisu oraz zgodności atrybutów
		// SigningCertificate (SigningCertificateV2) z certyfikatem podpisującym
		checkSignedAttributes(signedData, signer, signerCert);
		// Runs after checkSignedAttributes, so a signature failing both checks reports the
		// signed-attribute problem.
		checkUnsignedAttributes(signer);
		try {
			// Subclasses can supply extra attribute values for the policy conditions check; this
			// class passes an empty map.
			Map<iaik.asn1.ObjectID, Object> otherAttributesValues = getOtherAttributesValues();

			PolicyConditionsChecker.checkPolicyConditions(signaturePolicy, signedData, signer, signerCert,
							signedData.getMode(), null, verifyProperties, otherAttributesValues);

			// dodawanie podpisowi atrybutów wg polityki
			addMandatedUnsignedAttributes(signer, signaturePolicy);

			// W tym miejscu nie jest jeszcze należycie zweryfikowana polityka.. podczas dalszej weryfikacji znacznika czasu mogą zostać wykonane takie
			// działania, które wymagają weryfikacji tejże polityki.
			getCheckList().putTask(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED);
			
			// A null verifyTime makes checkCautionPeriod measure against the current system time.
			verifySigningCertificate(signer, signaturePolicy, verifyQualified, null);
			// Reached only when verifySigningCertificate returned normally, including when it
			// skipped work because the certificate was already verified.
			getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
				
		} catch (InvalidKeyException e) {
			// Each checked key, keystore, provider or algorithm exception becomes an
			// EXTERNAL_EXCEPTION whose detail is the simple exception class name, after logging
			// the signer subject and serial number.
			log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
		} catch (KeyStoreException e) {
			log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
		} catch (NoSuchProviderException e) {
			log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
		} catch (NoSuchAlgorithmException e) {
			log.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
		}
	}


	/**
	 * Extension point; the returned map is handed to PolicyConditionsChecker.checkPolicyConditions
	 * in verify.
	 */
	protected Map<iaik.asn1.ObjectID, Object> getOtherAttributesValues() {
		return new HashMap<iaik.asn1.ObjectID, Object>();
	}

	/**
	 * Sprawdzanie atrybutów podpisanych (signedAttributes).
	 * Weryfikator sprawdza na podstawie implementacji klasy SignatureAttributeSupport 
	 * czy atrybuty są przez niego obsługiwane. Atrybuty nieobsługiwane
	 * nie mogą znaleźć się w podpisie.
	 * Atrybuty przetwarzane (SESC, SESC_V2, experimentalIssuerAndSerialNumber)
	 * są sprawdzane o tyle, że jeżeli pojawią się w podpisie to weryfikator sprawdza czy atrybuty podpisujące
	 * wskazują na faktycznie certyfikat, który podpisał dokument.
	 * @param signedData Obiekt SignedDataStream podpisu
	 * @param signer Obiekt SignerInfo podpisu. 
	 * @param signerCert Certyfikat, który składał podpis elektroniczny.
	 */
	private void checkSignedAttributes(SignedDataStream signedData, 
										Object signer,										
										X509Certificate signerCert) 
				throws SignatureException, SignatureAttributeSupportException
	{
		if( log.isDebugEnabled() ) {
			log.debug("Sprawdzanie atrybutów podpisanych...");
		}
		// Stays null when the signer is neither SignerInfo nor CounterSignature, and then both
		// checks below are skipped.
		Attribute[] signedAttrs = null;
		if( signer instanceof SignerInfo ) {
			signedAttrs = ((SignerInfo)signer).getSignedAttributes();
		}
		else if( signer instanceof CounterSignature ) {
			signedAttrs = ((CounterSignature)signer).getSignedAttributes();
		}
		
		//Sprawdź czy podpis nie zawiera atrybutów nieobsługiwanych
		//przez naszą implementację
		if( signedAttrs != null ) {
			// A set collapses repeated attribute types, so each OID is checked once even if the
			// signature carries it several times.
			Set<iaik.asn1.ObjectID> signedAttrsOIds = new HashSet<iaik.asn1.ObjectID>(signedAttrs.length);
			for( int i=0; i< signedAttrs.length; i++ ) {
				signedAttrsOIds.add( signedAttrs[i].getType() );
			}
			//usuń ewentualne null'e
			signedAttrsOIds.remove(null);
			ETSISignatureAttrSupport sap = new ETSISignatureAttrSupport();
			try {
				// checkSignedAttr throws for the first OID the ETSI support class does not accept;
				// the exception is logged and passed on unchanged.
				sap.checkSignedAttr(signedAttrsOIds.toArray(new iaik.asn1.ObjectID[0]));
			}
			catch(SignatureAttributeSupportException e) {
				if( log.isDebugEnabled() ) {
					log.debug("Podpis zawiera nieobsługiwany atrybut podpisany");
				}
				throw e;
			}
		}
		if( log.isDebugEnabled() ) {
			log.debug("Podpis nie zawiera nieobsługiwanych atrybutów podpisanych");
		}
		//Sprawdź czy podpis zawiera atrybuty SigningCertificate,
		//SigningCertificate V2 oraz experimentalIssuerAndSerialNumber
		//i czy też identyfikują faktycznie certyfikat podpisujący
		if( signedAttrs != null ) {
			// Second pass: only the three certificate-identifying attribute types are compared
			// with signerCert; all other types were already cleared by the support check.
			for( int i=0; i< signedAttrs.length; i++ ) {				
				Attribute attr = signedAttrs[i];
				if( attr.getType().equals(iaik.asn1.ObjectID.signingCertificate) ||
					attr.getType().equals(SigningCertificateV2.oid) ||
					attr.getType().equals(ObjectID.experimentalIssuerAndSerialNumber)) {
						boolean ok = false;
						try {
							if( attr.getType().equals(iaik.asn1.ObjectID.signingCertificate) ) {
								// Only the first value of the attribute is decoded; any further
								// values are not examined.
								SigningCertificate sc = new SigningCertificate(attr.getValue()[0]);
								ok = sc.isSignerCertificate(signerCert);
							}
							else if( attr.getType().equals(SigningCertificateV2.oid)) {
								SigningCertificateV2 scv2 = new SigningCertificateV2(attr.getValue()[0]);
								// The helper returns the ESSCertID in the V2 attribute that
								// matches signerCert, or null when none does, which maps to ok
								// false.
								if(SigningCertificateUtil.getESSCertID(signerCert, scv2) == null)
									ok = false;
								else
									ok = true;
							}
							else {
								ok = experimentalIssuerAndSerialNumberIdentifiesCert(attr,
																					 signerCert);
							}
						}
						catch(Exception e) { 
							log.error("Błąd podczas sprawdzania atrybutu SigningCertificate", e);
							throw new SignatureException("Błąd podczas sprawdzania atrybutu SigningCertificate", e);
						}	
						// A mismatch means the attribute names a different certificate than the
						// one that verified the signature.
						if( !ok ) {
							throw new SignatureException("Atrybut SignerCertificate nie zgadza się "+
									"z rzeczywistym certyfikatem podpisującym");
						}
				}
			}
		}
		
	}


	/**
	 * Sprawdzenie wartości atrybutu experimentalIssuerAndSerialNumber (0.2.262.1.10.1.2) 
	 * @param attr Atrybut node id 0.2.262.1.10.1.2
	 * @param cert Certyfikat do sprawdzenia.
	 * @return boolean informacja, czy na podstawie atrybutu attr weryfikacja wykazała zgodność certyfikatu cert.
	 * @throws CodingException
	 */ 
	private boolean experimentalIssuerAndSerialNumberIdentifiesCert(Attribute attr, 
			X509Certificate cert) throws CodingException {
		// Expects the first attribute value to be a sequence with the issuer Name at index 0 and
		// the serial INTEGER at index 1; both must equal the certificate's issuer and serial.
		// Example: same issuer with serial 5 in both gives true, serial 6 against 5 gives false.
		boolean identifiesCert = false;
		ASN1Object object = attr.getValue()[0];
		// The type is checked after the value is read; a wrong type still ends in
		// IllegalArgumentException before any comparison.
		if( false == attr.getType().equals(ObjectID.experimentalIssuerAndSerialNumber) ) {
			throw new IllegalArgumentException("Illegal attribute type. Expected type: " + ObjectID.experimentalIssuerAndSerialNumber.getNameAndID());
		}
		ASN1Object comp0 = object.getComponentAt(0);
		ASN1Object comp1 = object.getComponentAt(1);
		// A missing component is reported as a CodingException.
		if( comp0 == null || comp1 == null ) {
			throw new iaik.asn1.CodingException("Cannot decode experimentalIssuerAndSerialNumber attribute");
		}
		
		Name issuer = new Name(comp0);
		BigInteger serialNumber = (BigInteger)((INTEGER)comp1).getValue();
		// The certificate's issuer is re-parsed from its DER encoding so both sides are compared
		// as IAIK Name objects rather than as strings.
		Name issuerFormCert = new iaik.asn1.structures.Name(((java.security.cert.X509Certificate)cert).getIssuerX500Principal().getEncoded());
		BigInteger serialNumberFromCert = ((java.security.cert.X509Certificate)cert).getSerialNumber();
		identifiesCert = issuer.equals(issuerFormCert);
		if( identifiesCert && serialNumber.equals(serialNumberFromCert) ) {
			return true;
		}
		return false;
	}


	/**
	 * Sprawdzanie atrybutów niepodpisanych.
	 * Weryfikator pobiera z podpisu atrybuty niepodpisane
	 * i sprawdza czy są obsługiwane.
	 * 
	 * @param signer Obiekt signer podpisu.
	 */
	private void checkUnsignedAttributes(Object signer) 
			throws SignatureException, SignatureAttributeSupportException
	{
		if( log.isDebugEnabled() ) {
			log.debug("Sprawdzanie atrybutów niepodpisanych...");
		}
		// Stays null for signer types other than SignerInfo and CounterSignature, which skips the
		// support check.
		Attribute[] unsignedAttrs = null;
		if( signer instanceof SignerInfo ) {
			unsignedAttrs = ((SignerInfo)signer).getUnsignedAttributes();
		}
		else if( signer instanceof CounterSignature ) {
			unsignedAttrs = ((CounterSignature)signer).getUnsignedAttributes();
		}
		
		//Sprawdź czy podpis nie zawiera atrybutów nieobsługiwanych
		//przez naszą implementację
		if( unsignedAttrs != null ) {
			// Same de-duplication as for signed attributes: repeated types such as several time
			// stamps count once.
			Set<iaik.asn1.ObjectID> unsignedAttrsOIds = new HashSet<iaik.asn1.ObjectID>(unsignedAttrs.length);
			for( int i=0; i<unsignedAttrs.length; i++ ) {
				unsignedAttrsOIds.add( unsignedAttrs[i].getType() );
			}
			//usuń ewentualne nulle
			unsignedAttrsOIds.remove(null);
			ETSISignatureAttrSupport sap = new ETSISignatureAttrSupport();
			try {
				// Throws SignatureAttributeSupportException for an unsupported unsigned OID; it is
				// logged at debug level and rethrown.
				sap.checkUnsignedAttr(unsignedAttrsOIds.toArray(new iaik.asn1.ObjectID[0]));
			}
			catch(SignatureAttributeSupportException e) {
				if( log.isDebugEnabled() ) {
					log.debug("Podpis zawiera nieobsługiwany atrybut niepodpisany");
				}
				throw e;
			}		
		}
		if( log.isDebugEnabled() ) {
			log.debug("Podpis nie zawiera nieobsługiwanych atrybutów niepodpisanych");
		}
	}


	/**
	 * Pobranie domyślnej polityki podpisu dla weryfikacji podpisów BES.
	 */
	protected SignaturePolicy getDefaultBESVerificationPolicy( boolean qualified ) 
			throws IOException, UniETSIException
	{
			// The policy location comes from CommonProperties first and from the built-in constant
			// when the property is blank, i.e. null, empty or whitespace.
			SignaturePolicy sp = null;
			String policy = null;
			if( qualified ) {
				policy = 
					CommonProperties.getInstance().getProperty("pl.pelritec.procertum.etsi.policy.verification.qualified");
				if( StringUtils.isBlank(policy) ) {
					policy = DEFAULT_BES_VERIFICATION_QUALIFIED_POLICY;
				}
			}
			else {
				policy = 
					CommonProperties.getInstance().getProperty("pl.pelritec.procertum.etsi.policy.verification.nonqualified");
				if( StringUtils.isBlank(policy) ) {
					policy = DEFAULT_BES_VERIFICTION_NON_QUALIFIED_POLICY;
				}
			}
			// The location is tried as a classpath resource first and only then as a file system
			// path; a missing file raises FileNotFoundException, an IOException declared by this
			// method.
			InputStream is = getClass().getClassLoader().getResourceAsStream(policy);
			if( is == null ) {
				 is = new FileInputStream(policy);
			}
			
			try {
				// The whole stream is parsed as one ASN.1 object and wrapped as a SignaturePolicy;
				// the result is not placed in policyCache.
				ASN1 asn1 = new ASN1(is);
				sp = new SignaturePolicy(asn1.toASN1Object());
				if( log.isDebugEnabled() ) {
					log.debug("Ustawiono domyślną politykę weryfikacji podpisu: " + PolicyInfoUtil.getPolicyURL(sp) + " (" + sp.getSignPolicyInfo().getSignPolicyIdentifier().getID() + ")");
				}
				return sp;
			}
			catch (CodingException e) {
				log.error("Błąd podczas pobierania domyślnej polityki weryfikacji podpisu", e);
				// Parsing errors are logged with their cause and reported as
				// UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED.
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
			}
			finally {
				// The stream is closed on success and on failure alike.
				is.close();
			}		
	}


	/**
	 * Verifies one countersignature against its parent SignerInfo and then walks every nested
	 * countersignature depth-first; the recursion stops at countersignatures that carry no
	 * countersignature attributes.
	 */
	@Override
	protected void verifyCounterSignature(SignedDataStream signedData, 
			CounterSignature counterSignature, 
			java.security.cert.X509Certificate cert, 
			SignerInfo signerInfo) throws SignatureException, CodingException, CMSException, CertificateException, 
					IOException, InvalidKeyException, NoSuchProviderException, KeyStoreException,
					NoSuchAlgorithmException, PKIException
	{
		
		// The countersignature value is checked with the given certificate's public key over the
		// parent signer's signature; a false result becomes
		// UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER.
		if( false == counterSignature.verify(cert.getPublicKey(), signerInfo) ) {
			log.error("Błąd podczas weryfikacji kontrasygnaty: " + counterSignature.getSignerIdentifier());
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, counterSignature.getSignerIdentifier().toString());
		}
		else {
			if( log.isDebugEnabled() ) {
				log.debug("Poprawnie zweryfikowano kontrasygnatę: " + counterSignature.getSignerIdentifier());
			}
		}
		
		// Nested countersignatures are stored as unsigned attributes of this countersignature;
		// other unsigned attribute types are skipped.
		Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();
		if( childCounterSignatures != null ) {
			for( int j=0; j<childCounterSignatures.length; j++ ) {
				if(childCounterSignatures[j].getType().equals(iaik.asn1.ObjectID.countersignature)) {
					CounterSignature childCounterSignature = (CounterSignature)childCounterSignatures[j].getAttributeValue();				
					CertificateIdentifier certificateIdentifier = childCounterSignature.getSignerIdentifier();
					//znajdź certyfikat podpisujący
					X509Certificate counterCert = UniETSIUtils.getCertificate(signedData, certificateIdentifier);
					if( null == counterCert ) {
						throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND,certificateIdentifier.toString());
					}
					
					// Weryfikacja wykorzystania certyfikatu podpisującego
					if (verifyQualified) {
						// Same usage rules as for the main signer in verify: qualified path check,
						// or digitalSignature usage plus path building.
						CertificateUsage.checkIsInQualifiedPath(counterCert);
					} else {
						if (!CertificateUsage.isForDigitalSignature(counterCert)) {
							throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
									CertificateInfoUtil.getSubjectAndSerialNumberString(counterCert));
						}
						// Budowanie ścieżki certyfikacji
						UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
            					csm.getCertificationPath(counterCert);
					}

					
					try {
						// Because the parent argument is a CounterSignature, this call resolves to
						// the overload below, which continues the recursion.
						verifyCounterSignature(signedData, childCounterSignature, counterCert, counterSignature);
					}
					catch(SignatureException e) {
						log.error("Błąd podczas weryfikacji kontrasygnaty: " + certificateIdentifier.toString());
						throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, certificateIdentifier.toString() );
					}
				}
			}
		}		
	}


	/**
	 * Counterpart of the method above for a countersignature whose parent is itself a
	 * countersignature; the recursion depth equals the nesting depth of countersignatures.
	 */
	@Override
	protected void verifyCounterSignature(SignedDataStream signedData, 
			CounterSignature counterSignature, 
			java.security.cert.X509Certificate cert, 
			CounterSignature parentCounterSignature) throws SignatureException, CodingException, 
					CMSException, CertificateException, IOException, InvalidKeyException, NoSuchProviderException, 
					KeyStoreException, NoSuchAlgorithmException, PKIException
	{

		// The signature is checked against the parent countersignature's value, not against the
		// top-level SignerInfo.
		if( false == counterSignature.verify(cert.getPublicKey(), parentCounterSignature) ) {
			log.error("Błąd podczas weryfikacji kontrasygnaty: " + counterSignature.getSignerIdentifier());
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, counterSignature.getSignerIdentifier().toString());
		}
		else {
			if( log.isDebugEnabled() ) {
				log.debug("Poprawnie zweryfikowano kontrasygnatę: " + counterSignature.getSignerIdentifier());
			}
		}
		// Each countersignature-type unsigned attribute is handled in attribute order; an
		// exception on one stops the remaining siblings.
		Attribute[] childCounterSignatures = counterSignature.getUnsignedAttributes();
		if( childCounterSignatures != null ) {
			for( int j=0; j<childCounterSignatures.length; j++ ) {
				if(childCounterSignatures[j].getType().equals(iaik.asn1.ObjectID.countersignature)) {
					CounterSignature childCounterSignature = (CounterSignature)childCounterSignatures[j].getAttributeValue();
					//pobierz certyfikat
					CertificateIdentifier certificateIdentifier = childCounterSignature.getSignerIdentifier();
					X509Certificate counterCert = UniETSIUtils.getCertificate(signedData, certificateIdentifier);				
					// An unknown nested signer certificate ends verification with
					// CERTIFICATE_NOT_FOUND.
					if( null == counterCert ) {
						throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND,certificateIdentifier.toString());
					}
					
					// Weryfikacja wykorzystania certyfikatu podpisującego
					if (verifyQualified) {
						CertificateUsage.checkIsInQualifiedPath(counterCert);
					} else {
						if (!CertificateUsage.isForDigitalSignature(counterCert)) {
							throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
									CertificateInfoUtil.getSubjectAndSerialNumberString(counterCert));
						}
						// Budowanie ścieżki certyfikacji
						UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
            					csm.getCertificationPath(counterCert);
					}
					
					try {
						// Recurses with the current countersignature as the new parent.
						verifyCounterSignature(signedData, childCounterSignature, counterCert, counterSignature);
					}
					catch(SignatureException e) {
						log.error("Błąd podczas weryfikacji kontrasygnaty: " + certificateIdentifier.toString());
						throw new UniETSIException(e,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, certificateIdentifier.toString() );
					}
					
				}
			}
		}		
	}


	/**
	 * Dodanie wymaganych przez politykę podpisu atrybutów niepodpisanych (obsługiwany jest SignatureTimeStampToken).
	 * Znacznik czasu podpisu jest dodawany tylko wtedy, gdy podpis jeszcze go nie zawiera.
	 * @param signer Obiekt, który reprezentuje podpisującego (SignerInfo lub CounterSignature)
	 * @param signaturePolicy Obiekt reprezentujący politykę podpisu.
	 * @throws PKIException
	 * @throws CodingException
	 */
	private void addMandatedUnsignedAttributes( Object signer,
												SignaturePolicy signaturePolicy ) 
			throws CodingException, PKIException
	{
		// Only the signature time stamp is handled; every other mandated unsigned OID is logged
		// and ignored. Example: a policy mandating the time stamp plus one other OID adds a time
		// stamp when missing and just logs the other.
		log.info("Dodawanie wymaganych przez politykę podpisu atrybutów");
		// Each link of the policy chain is null-checked so a policy without verifier rules or
		// mandated unsigned attributes adds nothing.
		if( signaturePolicy != null &&
			signaturePolicy.getSignPolicyInfo() != null && 
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null &&
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null &&
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules() != null &&
			signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getVerifierRules().getMandatedUnsignedAttr() != null ) {
			
			// A raw Vector whose elements are cast to IAIK ObjectID in the loop.
			Vector objIDs = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getVerifierRules().getMandatedUnsignedAttr().getObjectsIDs();
			Iterator iter = objIDs.iterator();
			while(iter.hasNext()) {
				iaik.asn1.ObjectID element = (iaik.asn1.ObjectID)iter.next();
				if(element.equals(iaik.asn1.ObjectID.timeStampToken)) {
					log.debug("Polityka wymaga dodania przez weryfikatora znacznika czasu podpisu (SignatureTimeStampToken)");
					// A time stamp is added only when the signer has none, so repeated
					// verification does not stack time stamps.
					Attribute attr = SignerInfoBuilder.getUnsignedAttribute(signer, iaik.asn1.ObjectID.timeStampToken);
					if( null == attr ) {
						SignerInfoBuilder.addTimeStamp(signer, signaturePolicy, false, verifyProperties);
						// Inherited flag recording that this verifier changed the signature by
						// adding a time stamp.
						timeStampAdded = true;	
					}
					else {
						log.info("Znacznik czasu podpisu już istnieje");
					}
					
				}
				else {
					log.info("Brak obsługi atrybutu " + element + " w polityce podpisu");
				}
			}
		}
	}

	/**
	 * Sprawdza, czy podpis lub kontrasygnatura posiada atrybut zawierający
	 * politykę podpisu (dla podpisów CAdES).
	 * @param signer Obiekt SignerInfo lub CounterSignature do sprawdzenia.
	 * @return Obiekt SignaturePolicy zawierający politykę podpisu
	 * @throws CodingException 
	 * @throws IOException 
	 * @throws MalformedURLException 
	 * @throws UnknownHostException 
	 * @throws UniETSIException 
	 */
	protected SignaturePolicy getSignaturePolicy(Object signer) 
					throws CodingException, UnknownHostException, MalformedURLException, IOException, UniETSIException
	{
		// Returns null when the signer has no policyId attribute or its value is ASN.1 NULL
		// (implied policy); otherwise resolves the policy by its hash through the cache, a
		// configured URL, or the first URI qualifier, and throws IllegalArgumentException when
		// none yields a policy.
		SignaturePolicy policy = null;
		Attribute attr = null;

		
		if( signer instanceof SignerInfo ) {
			attr = ((SignerInfo)signer).getSignedAttribute(ObjectID.policyId);
		}
		else if( signer instanceof CounterSignature ) {
			attr = ((CounterSignature)signer).getSignedAttribute(ObjectID.policyId);
		}

		if( attr != null ) {
			AttributeValue value = attr.getAttributeValue();
			// A null or ASN.1 NULL value is treated like an absent policy, which makes verify fall
			// back to the default BES policy in automatic mode.
			if ( value.toASN1Object().getValue()==null||value.toASN1Object().getValue() instanceof NULL){
				
				return null;
			}
			SignaturePolicyId spi = new SignaturePolicyId(value.toASN1Object());
			byte[] policyHashSPI = null;
			try {
				// Any failure while reading the hash is rethrown as CodingException carrying the
				// original message and stack trace.
				policyHashSPI = spi.getHashValue();
			} catch (Exception e) {
				CodingException codingException = new CodingException(e.getMessage());
				codingException.setStackTrace(e.getStackTrace());
				throw codingException;
			}
			
			// Hex text of the hash from the signature, the same key form that downloadPolicy uses
			// when it caches a policy.
			String policyHashString = HexUtil.bytesToHex(policyHashSPI);
			
			// sprawdzanie cache
			if (policyCache.containsKey(policyHashString)) {
				policy = policyCache.get(policyHashString);
			} else {
				// pobieranie polityki spod adresu skonfigurowanego dla identyfikatora polityki
				String policyURL = CommonProperties.getInstance().getProperty(
						"pl.pelritec.procertum.etsi.policy." + spi.getSigPolicyID().getID());
				if (StringUtils.isNotBlank(policyURL)) {
					log.debug("Pobieranie polityki podpisu z: " + policyURL);
					policy = downloadPolicy(policyURL, policyHashSPI);
				}

				// Qualifiers matter only when no URL was configured; downloadPolicy throws rather
				// than returning null, so policy is still null here only if the property was
				// blank.
				SEQUENCE qualifiers = spi.getSigPolicyQualifiers();

				if (qualifiers != null) {
					Enumeration enumeration = qualifiers.getComponents();
					while (enumeration.hasMoreElements()) {
						SigPolicyQualifierInfo element = null;
						try {
							element = new SigPolicyQualifierInfo((ASN1Object) enumeration.nextElement());
						} catch (Exception e) {
							CodingException codingException = new CodingException(e.getMessage());
							codingException.setStackTrace(e.getStackTrace());
							throw codingException;
						}
						// Only SPuri qualifiers are used, and the first one stops the loop after a
						// download; other qualifier types are skipped.
						if (element.getSigPolicyQualifierId().equals(ObjectID.id_spq_ets_sqt_uri)) {
							if (policy == null) {
								IA5String url = element.getSPuri();
								log.debug("Pobieranie polityki podpisu z: " + url.getValue());
								policy = downloadPolicy((String) url.getValue(), policyHashSPI);
								break;
							}
						}
					}
				}
			}
			// Reached when the policy is neither cached, configured nor reachable through a URI
			// qualifier.
			if (policy == null) {
				throw new IllegalArgumentException("Failed to locate signature policy. Policy ID: " + spi.getSigPolicyID().getID());
			}
		}
		return policy;
	}

	/**
	 * Fetches a policy over HTTP GET, decodes it as DER, checks it against the hash taken from the
	 * signature and caches it under its own hash.
	 */
	private SignaturePolicy downloadPolicy(String policyURL, byte[] policyHashSPI) throws CodingException,
			MalformedURLException, UniETSIException {
		SignaturePolicy policy = null;
		byte[] policyBytes = null;
		// A malformed URL string raises MalformedURLException before any network access; it is not
		// wrapped.
		URL url = new URL(policyURL);
		try {
			policyBytes = HttpTransport.doGET(url);
		} catch (Exception e) {
			log.error("Błąd podczas pobierania polityki podpisu", e);
			// Transport failures become SIGNATURE_POLICY_DOWNLOAD_ERROR with the URL as detail.
			throw new UniETSIException(e, PKIErrorCode.SIGNATURE_POLICY_DOWNLOAD_ERROR, url.toString());
		}
		try {
			policy = new SignaturePolicy(DerCoder.decode(policyBytes));
		} catch (Exception e) {
			log.error("Błąd podczas parsowania polityki podpisu", e);
			throw new UniETSIException(e, PKIErrorCode.SIGNATURE_POLICY_DECODING_ERROR, url.toString());
		}
		
		// The hash comparison runs before caching, so only a policy that passed this check is
		// stored.
		CAdESPolicyUtils.validateSignaturePolicyHash(policy, policyHashSPI);
		
			byte[] policyHash = policy.getSignPolicyHash();
			// The cache key is derived from the downloaded policy's own hash value.
			policyCache.put(HexUtil.bytesToHex(policyHash), policy);
		return policy;
	}



	/**
	 * Picks the signature time stamp with the latest generation time; on equal times the earlier
	 * attribute is kept. Example: tokens at 10:00, 12:00 and 11:00 give the 12:00 one. Returns
	 * null when there is none.
	 */
	protected SignatureTimeStampToken getLatestSignatureTimeStampToken( Object signer ) 
			throws CodingException, CMSParsingException, UniETSIException
	{
		
		
		SignatureTimeStampToken signatureTST = null;
		Date latestDate = null;
		Attribute[] attrs = null;
		if( signer instanceof SignerInfo ) {
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		} else if( signer instanceof CounterSignature ) {
			attrs = ((CounterSignature)signer).getUnsignedAttributes();
		} else {
			// Only the two CMS signer types carry unsigned attributes here; anything else is
			// rejected.
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		for(Attribute attr: attrs) {
			if(attr.getType().equals(SignatureTimeStampToken.oid)) {
				// The attribute value itself is returned, while its generation time is read from a
				// TimeStampToken re-parsed from the same ASN.1.
				SignatureTimeStampToken currSTST = (SignatureTimeStampToken) attr.getAttributeValue();				
				TimeStampToken currentTst = new TimeStampToken(currSTST.toASN1Object());
				Date currDate = currentTst.getTSTInfo().getGenTime();
				if( null == latestDate ||
					currDate.after(latestDate) ) {
					signatureTST = currSTST;
					latestDate = currDate;
				}
			}
		}
	
		return signatureTST;
	}
	
	/**
	 * Returns the token of the given attribute type with the earliest generation time, or null
	 * when none matches; on equal times the one earlier in attribute order wins because before is
	 * strict.
	 */
	protected TimeStampToken getFirstTimeStampToken( Object signer, iaik.asn1.ObjectID oid ) throws CodingException, CMSParsingException
	{
		TimeStampToken tst = null;
		Date firstDate = null;
		Attribute[] attrs = null;
		if( signer instanceof SignerInfo ) {
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		} else if( signer instanceof CounterSignature ) {
			attrs = ((CounterSignature)signer).getUnsignedAttributes();
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		for(Attribute attr: attrs) {
			if(attr.getType().equals(oid)) {
				TimeStampToken currentTst =	new TimeStampToken(attr.getAttributeValue().toASN1Object());
				Date currDate = currentTst.getTSTInfo().getGenTime();
				if( null == firstDate ||
					currDate.before(firstDate)) {
					tst = currentTst;
					firstDate = currDate;					
				}
			}
		}
		return tst;
	}
	
	protected TimeStampToken getFirstSignatureTimeStampToken( Object signer ) 
	throws CodingException, CMSParsingException
	{
		// Earliest token of the signature time stamp type.
		return getFirstTimeStampToken(signer, SignatureTimeStampToken.oid);
	}
	
	/**
	 * Generation time of the earliest signature time stamp, or null when the signer has none.
	 */
	protected Date getFirstSignatureTimeStampDate( Object signer ) 
			throws CodingException, UniTSTException, NoSuchAlgorithmException, 
					PKIException, IOException, CMSException
	{
		Date d = null;
		TimeStampToken tst = getFirstSignatureTimeStampToken(signer);
		if( tst != null ) {
			d = tst.getTSTInfo().getGenTime();
		}
		return d;
	}
	
	/**
	 * Generation time of the earliest CertCRL time stamp, or null when absent.
	 */
	protected Date getFirstCertCRLTimeStampDate( SignerInfo signerInfo ) 
			throws CodingException, UniTSTException, NoSuchAlgorithmException, 
					PKIException, IOException, CMSException
	{
		Date d = null;
		TimeStampToken tst = getFirstCertCRLTimeStampToken(signerInfo);
		if( tst != null ) {
			d = tst.getTSTInfo().getGenTime();
		}
		return d;
	}
	
	protected TimeStampToken getFirstCertCRLTimeStampToken( SignerInfo signerInfo )	
	throws CMSParsingException, CodingException {
		return getFirstTimeStampToken(signerInfo, ObjectID.id_aa_ets_certCRLTimestamp);
	}
	
	/**
	 * Generation time of the earliest ESC time stamp, or null when absent.
	 */
	protected Date getFirstESCTimeStampDate( SignerInfo signerInfo ) 
	throws CodingException, UniTSTException, NoSuchAlgorithmException, 
			PKIException, IOException, CMSException
	{
		Date d = null;
		TimeStampToken tst = getFirstESCTimeStampToken(signerInfo);
		if( tst != null ) {
			d = tst.getTSTInfo().getGenTime();
		}
		return d;
	}
	
	protected TimeStampToken getFirstESCTimeStampToken( Object signer ) throws CMSParsingException, CodingException {
		return getFirstTimeStampToken(signer, ObjectID.id_aa_ets_escTimeStamp);
	}

	
	/**
	 * Earliest of the first ESC time stamp and the first CertCRL time stamp. Example: ESC at 09:00
	 * and CertCRL at 08:00 gives the CertCRL token; equal times also give the CertCRL token
	 * because before is strict; null only when both are absent.
	 */
	protected TimeStampToken getFirstRefsTimeStamp(Object signer) throws CMSParsingException, CodingException {
		TimeStampToken tst1 = getFirstTimeStampToken(signer, ObjectID.id_aa_ets_escTimeStamp);
		TimeStampToken tst2 = getFirstTimeStampToken(signer, ObjectID.id_aa_ets_certCRLTimestamp);
		
		if(tst1 == null)
			return tst2;
		else if(tst2 == null)
			return tst1;
		else if( tst1.getTSTInfo().getGenTime().before(tst2.getTSTInfo().getGenTime()))
			return tst1;
		else
			return tst2;
	}
	
	
	
	/**
	 * Generation time of the earliest archive time stamp, or null when absent.
	 */
	protected Date getFirstArchiveTimeStampDate( Object signer ) 
	throws CodingException, UniTSTException, NoSuchAlgorithmException, 
			PKIException, IOException, CMSException
	{
		Date d = null;
		TimeStampToken tst = getFirstArchiveTimeStampToken(signer);
		
		if( tst != null ) {
			d = tst.getTSTInfo().getGenTime();
		}
		return d;
	}
	
	protected TimeStampToken getFirstArchiveTimeStampToken( Object signer ) throws CMSParsingException, CodingException {
		return getFirstTimeStampToken(signer, ObjectID.id_aa_ets_archiveTimestamp);
	}

	/**
	 * Archive time stamp that follows tst in time, used to step through the archive chain in
	 * order.
	 */
	protected TimeStampToken getNextArchiveTimeStampToken( SignerInfo signerInfo, TimeStampToken tst ) throws CMSParsingException, CodingException {
		return getNextTimeStampToken(signerInfo, ObjectID.id_aa_ets_archiveTimestamp, tst);
	}
	
	/**
	 * Returns the token of the given type whose time is the smallest one strictly after the given
	 * token's time. Example: given 10:00 and tokens at 09:00, 11:00 and 12:00, the 11:00 one;
	 * tokens at exactly 10:00 are skipped, and null means no later token.
	 */
	protected TimeStampToken getNextTimeStampToken( SignerInfo signerInfo, iaik.asn1.ObjectID oid, TimeStampToken timeStampToken ) 
			throws CMSParsingException, CodingException 
	{
		TimeStampToken tst = null;
		Date tstDate = timeStampToken.getTSTInfo().getGenTime();
		Date nextDate = null;
		Attribute[] attrs = signerInfo.getUnsignedAttributes();
		for(Attribute attr: attrs) {
			if(attr.getType().equals(oid)) {
				TimeStampToken currentTst =	new TimeStampToken(attr.getAttributeValue().toASN1Object());
				Date currDate = currentTst.getTSTInfo().getGenTime();
				if( currDate.after(tstDate)) {
					if( null == nextDate ||
						currDate.before(nextDate)) {
						tst = currentTst;
						nextDate = currDate;
					}
				}
			}
		}
		
		return tst;
	}
	
	public VerifyProperties getVerifyProperties() {
		return verifyProperties;
	}

	public void setVerifyProperties(VerifyProperties verifyProperties) {
		this.verifyProperties = verifyProperties;
	}
	
	/**
	 * Uses a fresh factory instance, not the csm field.
	 */
	public CertificationPath buildPath( java.security.cert.X509Certificate cert )
		throws UniCertificateStoreManagerException, PKIException
	{
		return UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
	}

	/*
	 * Weryfikacja certyfikatu podpisującego: budowanie ścieżki certyfikacji, sprawdzenie
	 * okresu karencji oraz warunków polityki podpisu. Certyfikat jest weryfikowany tylko raz.
	 */
	protected void verifySigningCertificate( Object signer, 
			SignaturePolicy signaturePolicy,
			boolean qualified,
			Date verifyTime)
	throws IOException,
	PKIException, InvalidKeyException,
	CertificateException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException,
	CodingException, CMSException 
	{
		
		// The inherited flag makes the whole check run at most once per instance; later calls
		// return without work even with another policy or verifyTime.
		if( !signingCertificateVerified ) {
			log.debug("Certyfikat podpisujący nie został jeszcze zweryfikowany");
			
			log.info("Budowanie ścieżki certyfikacji certyfikatu podpisującego");
			// Works on the inherited signingCertificate rather than on the signer argument, which
			// is used only for the caution period.
			CertificationPath certificationPath = UniCertificateStoreManagerFactory.getInstance()
					.getCertificationPath(signingCertificate);

			log.info("Sprawdzenie statusu certyfikatu podpisującego sygnatury: " + 
						CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate) +
						" na listach CRL i OCSP zgodnie z polityką podpisu");							

			// The caution period is checked before the policy's status conditions, so a too-recent
			// signature fails before revocation data is evaluated.
			checkCautionPeriod(signer, signaturePolicy, verifyTime);
			
			// Warunki wymagane przez politykę podpisu dla sprawdzenia certyfikatu podpisującego (np wymagany OCSP)
			PolicyConditionsChecker.checkSignerCertificate(signaturePolicy, certificationPath, verifyTime, certVals, crlVals, ocspVals, verifyQualified);
			
			// The trust condition check is the last step; it runs only after the status checks
			// returned without throwing.
			log.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
		    //sprawdzenie zgodności certyfikatu z polityką (np "trustedCertCondition")
			PolicyConditionsChecker.checkSigningCertTrustCondition(signaturePolicy, CertificateUtils.convert(signingCertificate));

			// Set only after every check passed; an exception leaves it false so a later call
			// repeats the full verification.
			signingCertificateVerified = true;
			
		} 
		else {
			log.debug("Certyfikat podpisujący został już zweryfikowany");
		}
	}


	/**
	 * Sprawdza, czy od czasu podpisu (atrybut SigningTime) do czasu weryfikacji (parametr verifyTime
	 * lub aktualny czas systemowy) upłynął okres karencji (cautionPeriod) wymagany przez politykę podpisu.
	 * Jeśli warunek nie zostaje spełniony - metoda rzuca wyjątek.
	 * 
	 * @param signer
	 * @param signaturePolicy
	 * @param verifyTime
	 * @throws UniETSIException
	 * @throws PKIException
	 * @throws CodingException
	 */
	protected void checkCautionPeriod( Object signer, SignaturePolicy signaturePolicy, Date verifyTime)
			throws UniETSIException, PKIException, CodingException
	{
		// A null policy is handed to ETSIPolicyInfo as is; the caution period comes from that
		// wrapper.
		log.debug("Sprawdzanie cautionPeriod");
		PolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
		
		DeltaTime expectedDeltaTime = policyInfo.getCautionPeriodTTS();
		
		// A null caution period means the policy sets none, and the whole check is skipped.
		if( expectedDeltaTime != null ) {

			
			//pobierz czas podpisu i oblicz deltaTime względem czasu weryfikacji
			Attribute signingTimeAttr = null;
			if( signer instanceof SignerInfo ) {
				signingTimeAttr = ( (SignerInfo)signer ).getSignedAttribute(iaik.asn1.ObjectID.signingTime);
			} else if( signer instanceof CounterSignature ) {
				signingTimeAttr = ( (CounterSignature)signer ).getSignedAttribute(iaik.asn1.ObjectID.signingTime);
			}
			// When the policy sets a caution period, the signature must carry SigningTime;
			// otherwise verification stops naming that property.
			if( null == signingTimeAttr ) {
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, "SigningTime");
			}
			Date signingTime = (((SigningTime)signingTimeAttr.getAttributeValue()).get());
			// The parameter is reassigned locally, so the caller's null is not changed.
			if( null == verifyTime ) {
				verifyTime = new Date();
			}
			
			if(log.isDebugEnabled()) {
				log.debug("Obliczanie wartości DeltaTime, signingTime=" + signingTime + ", verifyTime=" + verifyTime);
			}
			DeltaTime deltaTime = DeltaTime.calculateDeltaTime(signingTime, verifyTime);
			if(log.isDebugEnabled()) {
				log.debug("Weryfikacja DeltaTime, deltaTime=" + deltaTime + ", expectedDeltaTime=" + expectedDeltaTime);
			}
			// Fails when the delta is null or compare returns less than 1, so under the usual sign
			// convention the elapsed time must exceed the period. Example: a 24 hour period,
			// signed at 10:00 and checked at 09:00 next day, gives 23 hours and fails.
			if( deltaTime == null || DeltaTime.compare(deltaTime, expectedDeltaTime) < 1) {
				throw new UniETSIException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,					
					DateFormatUtils.format(signingTime, "yyyy-MM-dd HH:mm:ss"),
					DateTimeUtil.formatDeltaTime(expectedDeltaTime));
			}
			log.debug("Weryfikacja DeltaTime zakończona");
		}
	}
	

}
