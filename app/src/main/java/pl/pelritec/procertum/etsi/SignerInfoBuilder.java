/*
 * Builds the ETSI electronic signature attributes of a CMS signer, which is either a SignerInfo or
 * a CounterSignature passed as Object and dispatched by instanceof. Signed attributes are added in
 * two passes: addSignedAttributes first calls addMandatorySignedAttributes for content type,
 * signing certificate reference and policy identifier, then adds the attributes the signature
 * policy's signer rules mandate, plus optional ones driven by SignProperties keys. Unsigned
 * attributes are added later by separate methods that extend an existing signature: a signature
 * time-stamp, complete certificate references and certificate values. Both time-stamp methods
 * obtain their token through getTimeStamp, which also applies the policy's timestamp trust check.
 * The last three static helpers read, filter or remove unsigned attributes by OID.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.internet.MIMEUtils;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CommitmentTypeIndication;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.SignaturePolicyId;

/**
 * Stateless holder of static helpers; every method gets what it needs as arguments, so calls share
 * no state beyond the signer object they modify.
 */
class SignerInfoBuilder {

	private static final Logger log = LoggerFactory.getLogger(SignerInfoBuilder.class);
	
	/**
	 * Dodawanie atrybutów podpisanych do struktury SignerInfo.
	 * 
	 * @param signatureToSign struktura SignerInfo lub CounterSignature
	 * @param signaturePolicy polityka podpisu
	 * @param cert certyfikat, którym obliczono podpis
	 * @param signProperties dodatkowe parametry ustawiane podczas podpisu
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws PKIException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 */
	static void addSignedAttributes(Object signatureToSign, SignaturePolicy signaturePolicy, X509Certificate cert, SignProperties signProperties) throws CMSException, 
		NoSuchAlgorithmException, CertificateException, KeyStoreException, 
		UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException, NoSuchProviderException, CodingException {

		log.debug("Dodawanie atrybutów podpisanych");
		
		// Any object other than SignerInfo or CounterSignature is rejected before anything is
		// changed on it.
		if((signatureToSign instanceof SignerInfo) || 
				(signatureToSign instanceof CounterSignature)) {
			//msg ok
		} else {
			throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");
		}
		
		// The mandatory attributes are attached to the signer in their own call before the policy
		// is read here, so if a later step throws, the signer already carries them.
		addMandatorySignedAttributes(signatureToSign, signaturePolicy, cert, signProperties);
		
		// Dodajemy atrybuty z polityki
		boolean contentHintAdded = false; //czy dodano ContentHint
		try {
			//konstruuj atrybuty podpisane
			SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
			SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
			// The policy's signer rules list the OIDs that must appear among the signed
			// attributes; the loop maps each one to an attribute built here, or skips it because
			// it is added elsewhere, or rejects it.
			Vector<ObjectID> mandatedSignedAttrs = signatureValidationPolicy.getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();
			
			List<Attribute> attributesList = new ArrayList<Attribute>();
			Iterator<ObjectID> iter = mandatedSignedAttrs.iterator();
			while (iter.hasNext()) {
				ObjectID oid   = iter.next();
				//nie dodajemy messageDigest i contentType bo one są dodawane gdzie indziej
				if(oid.equals(ObjectID.messageDigest))
					continue;
				
				Attribute attr = null;
				// Content type is added by addMandatorySignedAttributes, and only for a
				// SignerInfo, so a CounterSignature gets none even when the policy lists it.
				if(oid.equals(ObjectID.contentType))
					continue;
				
				if(oid.equals(ObjectID.signingTime)) {
					// Built with the no-argument constructor at the moment the attributes are
					// assembled, not taken from any property.
					SigningTime sigingTime = new SigningTime();
					attr = new Attribute(sigingTime);
					attributesList.add(attr);
				} else if(oid.equals(ObjectID.signingCertificate)	||
							oid.equals(SigningCertificateV2.oid) ||
							oid.equals(pl.pelritec.procertum.ObjectID.policyId)
						) {
					//dodane wśród atrybutów obowiązkowych
				} else if(oid.equals(ObjectID.contentHint)) {
					// When the policy mandates a content hint, the filename is required and a
					// blank one aborts with IllegalArgumentException; type and description may be
					// null and are passed as they are to MIMEUtils, e.g. filename "a.pdf" with no
					// type or description.
					String filename = signProperties.getProperty("content.filename");
					String description = signProperties.getProperty("content.description");
					String contentType = signProperties.getProperty("content.type");
					
					if(StringUtils.isBlank(filename))
						throw new IllegalArgumentException("Nie ustawiono parametru SignProperties.CONTENT_FILENAME");
					
					String contentDescription = MIMEUtils.createMimeContentDescription(filename, contentType, description);
					
					// The signedFile content type marks this hint as describing the signed file,
					// unlike the signersDeclaration hint built further down.
					ContentHints contentHints = new ContentHints(pl.pelritec.procertum.ObjectID.signedFile);
					contentHints.setContentDescription(contentDescription);
					attributesList.add(new Attribute(contentHints));
					// Remembered so the optional hint below is not added a second time.
					contentHintAdded = true;
				} else {
					// Any other OID names an attribute this code cannot build, so the policy is
					// reported as unsupported with that OID's text; by then the mandatory
					// attributes are already on the signer.
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY, oid.toString());
				}
			}	//while
			
			// Optional content hint, enabled by default; BooleanUtils.toBoolean treats "true",
			// "yes" and "on" in any case as true and anything else as false. Example: property
			// unset, policy silent on content hints, content.filename "report.pdf" gives a hint
			// anyway; a blank filename here just skips it, with no error as in the mandated case.
			boolean addContentHint = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided","true"));
			if(!contentHintAdded && addContentHint) {
				//dodaj content hint mimo, że nie jest wymagany
				String filename = signProperties.getProperty("content.filename");
				if(StringUtils.isNotBlank(filename)) {
					String description = signProperties.getProperty("content.description");
					String contentType = signProperties.getProperty("content.type");
					
					String contentDescription = MIMEUtils.createMimeContentDescription(filename, contentType, description);
					
					ContentHints contentHints = new ContentHints(pl.pelritec.procertum.ObjectID.signedFile);
					contentHints.setContentDescription(contentDescription);
					attributesList.add(new Attribute(contentHints));
				}
			}
			
			//deklaracja podpisującego
			String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration", null); 
			// The declaration text is stored as its own ContentHints attribute typed
			// signersDeclaration, so a signer can end up with two ContentHints attributes told
			// apart by their content type OID.
			if(StringUtils.isNotBlank(signerDeclaration)) {
				ContentHints contentHints = new ContentHints(pl.pelritec.procertum.ObjectID.signersDeclaration);
				contentHints.setContentDescription(signerDeclaration);
				attributesList.add(new Attribute(contentHints));
			}
			
			//commitmentTypeIndication
			addCommitmentTypeIndication(attributesList, signProperties);
			
			//attributeCertificate
			addAttributeCertificate(attributesList, signProperties);
			
			//dodaj atrybuty
			Attribute[] attributes = attributesList.toArray(new Attribute[attributesList.size()]);
			// The whole list is attached in one call after it is complete, so an exception inside
			// the loop attaches none of these attributes.
			if(signatureToSign instanceof SignerInfo)
				((SignerInfo)signatureToSign).addSignedAttributes(attributes);
			else if(signatureToSign instanceof CounterSignature)
				((CounterSignature)signatureToSign).addSignedAttributes(attributes);
		} catch (CodingException e) {
			log.error("Błąd podczas dodawania atrybutów podpisanych do struktury SignerInfo", e);
			// Only the message is carried into the CMSException; the original stack trace appears
			// only in the log.
			throw new CMSException(e.getMessage());
		} catch (EncoderException e) {
			log.error("Błąd podczas dodawania atrybutów podpisanych do struktury SignerInfo", e);
			throw new CMSException(e.getMessage());
		}
		
		log.debug("Dodawanie atrybutów podpisanych zakończone");
	}

	/**
	 * Dodaj atrybut certyfikatu atrybutów.
	 */
	private static void addAttributeCertificate(
			List<Attribute> attributesList, SignProperties signProperties) throws CertificateException, IOException {

		
		// Only a null property skips the attribute; any other value is decoded as Base64 and
		// parsed as an attribute certificate, and parse failures propagate to the caller.
		String attributeCertificateBase64 = signProperties.getProperty("pl.pelritec.procertum.sign.attribute.certificate", null); 
		if(attributeCertificateBase64!=null) {
			byte[] attributeCertificateBytes = Base64.decode(attributeCertificateBase64);
			AttributeCertificate attributeCertificate = new AttributeCertificate(attributeCertificateBytes);
			
			// Stored as a single-valued attribute under the signer-attributes OID, holding the
			// certificate's ASN.1 form.
			attributesList.add(new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_signerAttr,
					new ASN1Object[] {attributeCertificate.toASN1Object()}));
		}
		
	}

	/**
	 * Dodaj atrybut commitment type indication.
	 * @param attributesList
	 * @param properties
	 * @throws CodingException 
	 */
	private static void addCommitmentTypeIndication(List<Attribute> attributesList,
			SignProperties properties) throws CodingException {
		// The property names a commitment type by a fixed upper-case string. Example:
		// "PROOF_OF_ORIGIN" selects proofOfOrigin; the match is exact and case-sensitive, so
		// "proof_of_origin", an unset property or any other text leaves cti null and adds nothing,
		// without error.
		String commitmentTypeIndication = properties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null); 
		ObjectID cti = null;
		
		if("PROOF_OF_APPROVAL".equals(commitmentTypeIndication))
			cti = CommitmentTypeIndication.proofOfApproval;
		if("PROOF_OF_CREATION".equals(commitmentTypeIndication))
			cti = CommitmentTypeIndication.proofOfCreation;
		if("PROOF_OF_DELIVERY".equals(commitmentTypeIndication))
			cti = CommitmentTypeIndication.proofOfDelivery;
		if("PROOF_OF_ORIGIN".equals(commitmentTypeIndication))
			cti = CommitmentTypeIndication.proofOfOrigin;
		if("PROOF_OF_RECEIPT".equals(commitmentTypeIndication))
			cti = CommitmentTypeIndication.proofOfReceipt;
		if("PROOF_OF_SENDER".equals(commitmentTypeIndication))
			cti = CommitmentTypeIndication.proofOfSender;
		
		if(cti != null) {
			// Exactly one commitment type OID, with no qualifiers, is encoded.
			CommitmentTypeIndication ctiAttr = new CommitmentTypeIndication(cti);
			attributesList.add(new Attribute(CommitmentTypeIndication.objectID, new ASN1Object[] {ctiAttr.toASN1Object()}));
		}
		
	}

	/**
	 * Dodawanie obowiązkowych atrybutów podpisanych
	 * 
	 * @param signatureToSign struktura SignerInfo lub CounterSignature
	 * @param signaturePolicy polityka podpisu
	 * @param cert certyfikat, którym obliczono podpis
	 * @param signProperties dodatkowe parametry ustawiane podczas podpisu
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws PKIException
	 */
	@SuppressWarnings("unused")
	private static void addMandatorySignedAttributes(Object signatureToSign, SignaturePolicy signaturePolicy, 
			X509Certificate cert, SignProperties signProperties) throws InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchProviderException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, 
			CodingException, IOException, PKIException {

		log.debug("Dodawanie obowiązkowych atrybutów podpisanych");
		
		if((signatureToSign instanceof SignerInfo) || 
				(signatureToSign instanceof CounterSignature)) {
			//msg ok
		} else {
			throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");
		}

		List<Attribute> attributesList = new ArrayList<Attribute>();
		Attribute attr = null;
		
		// Only a SignerInfo gets a content type, and it is always cms_data whatever content is
		// being signed.
		if(signatureToSign instanceof SignerInfo) {
			//cms-content-type
			CMSContentType contentType = new CMSContentType(ObjectID.cms_data);
			attr = new Attribute(contentType);
			attributesList.add(attr);
		}
		
		//signingCertificate
		boolean useSigningCertificateV2 = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.useSigningCertificateV2","false"));
		//jeszcze sprawdz czy użyć v2 czy polityka podpisu nam tego przypadkiem nie każe
		Vector<ObjectID> mandatedSignedAttrsFromPolicy = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();
		// The policy overrides the property: if it mandates SigningCertificateV2, V2 is used even
		// when the property is "false", so the property can only switch V2 on, never force V1
		// against the policy.
		if(mandatedSignedAttrsFromPolicy.contains(SigningCertificateV2.oid)) {
			useSigningCertificateV2 = true;
		}
			
		if(useSigningCertificateV2) {
			// The cast holds because createSigningCertificate with v2 true always returns a
			// SigningCertificateV2.
			SigningCertificateV2 signingCertificateV2Refs = (SigningCertificateV2) createSigningCertificate(cert, signaturePolicy, true);
			attr = new Attribute(SigningCertificateV2.oid, new ASN1Object[] {signingCertificateV2Refs.toASN1Object()});
			attributesList.add(attr);
		} else {
			SigningCertificate signingCertificateRefs = createSigningCertificate(cert, signaturePolicy, false);
			attr = new Attribute(ObjectID.signingCertificate, new ASN1Object[] {signingCertificateRefs.toASN1Object()});
			attributesList.add(attr);
		}
		
		
		//signature-policy
		boolean addPolicyId = false;
		// Whether to add the policy identifier is decided from the ETSIPolicyInfo view of the
		// policy, not from the raw OID vector read above.
		PolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
		Collection<ObjectID> mandatedSignedAttrs = policyInfo.getMandatedSignedAttr();
		if(mandatedSignedAttrs.contains(pl.pelritec.procertum.ObjectID.policyId))
			addPolicyId = true;

		//dodanie policyId może być wymuszone parametrem
		if(!addPolicyId) {
			// The force flag is consulted only when the policy itself does not mandate the
			// identifier.
			boolean forceAddPolicyId = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.forceAddPolicyId","false"));
			if(forceAddPolicyId)
				addPolicyId = true;
		}
		
		if(addPolicyId) {
			// The identifier combines the policy OID with the hash algorithm and hash value of the
			// policy document, so a verifier can match it against that document.
			SignaturePolicyId spi = new SignaturePolicyId(signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier(), 
					signaturePolicy.getSignPolicyHashAlg(), 
					new OCTET_STRING(signaturePolicy.getSignPolicyHash()));
			//dodaj URL polityki jako kwalifikator
			String policyURL = PolicyInfoUtil.getPolicyURL(signaturePolicy);
			// The URL qualifier is added only when PolicyInfoUtil finds one; otherwise the
			// identifier carries no qualifiers.
			if(policyURL != null) {
				spi.setSigPolicyQualifiers(new IA5String[]{new IA5String(policyURL)});
			}
			attr = new Attribute(pl.pelritec.procertum.ObjectID.policyId, new ASN1Object[] {spi.toASN1Object()});
			attributesList.add(attr);
		} else {
			//w trybie zgodności dodaj pusty atrybut policyId
			String compatibilityMode = signProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "true");
			// Compatibility mode defaults to on. Example: policy not mandating policyId, force
			// flag unset, compatibility unset gives a policyId attribute whose value is ASN.1 NULL
			// instead of a SignaturePolicyId; setting it to "false" leaves the attribute out
			// entirely.
			if(BooleanUtils.toBoolean(compatibilityMode)) {
				attr = new Attribute(pl.pelritec.procertum.ObjectID.policyId, new ASN1Object[] {new NULL()});
				attributesList.add(attr);
			}
		}
		
		Attribute[] attributes = attributesList.toArray(new Attribute[attributesList.size()]);
		// The mandatory set is attached here in one call, before the caller builds and attaches
		// its own list.
		if(signatureToSign instanceof SignerInfo)
			((SignerInfo)signatureToSign).addSignedAttributes(attributes);
		else if(signatureToSign instanceof CounterSignature)
			((CounterSignature)signatureToSign).addSignedAttributes(attributes);
		
		log.debug("Dodawanie obowiązkowych atrybutów podpisanych zakończone");
		
	}

	/**
	 * Returns a SigningCertificateV2 when v2 is true and a SigningCertificate otherwise,
	 * referencing either only the signer's certificate or its whole certification path, as the
	 * policy's mandated certificate reference requires.
	 */
	private static SigningCertificate createSigningCertificate(X509Certificate cert, SignaturePolicy signaturePolicy, boolean v2) throws NoSuchAlgorithmException, CodingException, InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException {
		
		CertRefReq certRefReq = null;
		try {
			// The catch covers a missing link anywhere along this getter chain, not only a missing
			// certificate reference at its end.
			certRefReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef();
		} catch(NullPointerException e) {
			//nieustawione parametry polityki
			//traktuj jakby ec_only zostalo ustawione
			if(v2)
				return new SigningCertificateV2(new Certificate[] {cert}, true);
			else
				return new SigningCertificate(new Certificate[] {cert}, true);
		}

		// Any value other than 1 falls through to referencing the full path built by the
		// certificate store manager.
		if(certRefReq.getCertRefReq() == 1) {
			//tylko certyfikat podpisującego
			if(v2)
				return new SigningCertificateV2(new Certificate[] {cert}, true);
			else
				return new SigningCertificate(new Certificate[] {cert}, true);
		}
		
		// budujemy sobie łańcuch certyfikatów
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		// The path is built by the shared store manager and its errors propagate to the caller.
		CertificationPath path = csm.getCertificationPath(cert);
		Vector<java.security.cert.X509Certificate> v  = path.getPath();
		// The array keeps the path's order; each certificate is re-created from its DER encoding
		// because the path holds JCA certificates while the array is of the library's
		// X509Certificate type.
		X509Certificate[] certificates = new X509Certificate[v.size()];
		int i = 0;
		Iterator<java.security.cert.X509Certificate> iter = v.iterator();
		
		while(iter.hasNext()) {
			java.security.cert.X509Certificate element = iter.next();
			certificates[i] = new X509Certificate(element.getEncoded());
			i++;
		}

		if(v2)
			return new SigningCertificateV2(certificates, true);
		else
			return new SigningCertificate(certificates, true);
	}
	
	
	/**
	 * Dodawanie atrybutów niepodpisanych dla SignerInfo i CounterSignature
	 * 
	 * @param signedData
	 * @param signatureToSign
	 * @param signaturePolicy
	 * @param qualified
	 * @param cert
	 * @param properties
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 * @throws CodingException
	 * @throws CMSException
	 */
	static void addUnsignedAttributes(SignedDataStream signedData, Object signatureToSign, SignaturePolicy signaturePolicy, boolean qualified, 
			X509Certificate cert, BaseProperties properties) throws NoSuchAlgorithmException, PKIException, 
			CodingException, CMSException {
		
		//konstruuj atrybuty niepodpisane
		SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
		SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		// Only signature time-stamps can be produced for the policy's mandated unsigned
		// attributes; any other OID aborts with an unsupported-policy error before anything is
		// attached.
		Vector<ObjectID> mandatedSignedAttrs = signatureValidationPolicy.getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();

		List<Attribute> attributesList = new ArrayList<Attribute>();
		Iterator<ObjectID> iter = mandatedSignedAttrs.iterator();
		while (iter.hasNext()) {
			ObjectID oid   = iter.next();
			
			Attribute attr = null;
			if(!oid.equals(ObjectID.timeStampToken))
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY, oid.toString());
			
			// Each timeStampToken entry requests its own token, so two entries mean two TSA
			// requests. Here the trust check runs with the qualified parameter as given.
			TimeStampToken tst  		= getTimeStamp(signatureToSign, signaturePolicy, qualified, properties);
			SignatureTimeStampToken stst= new SignatureTimeStampToken(tst.toASN1Object());
			attr = new Attribute(stst);
			attributesList.add(attr);
		}
		
		
		// With no mandated unsigned attributes the signer is not touched; otherwise the collected
		// list is set on it in one call.
		if(!attributesList.isEmpty()) {
			Attribute[] attributes = attributesList.toArray(new Attribute[attributesList.size()]);
			if(signatureToSign instanceof SignerInfo)
				((SignerInfo)signatureToSign).setUnsignedAttributes(attributes);
			else if(signatureToSign instanceof CounterSignature)
				((CounterSignature)signatureToSign).setUnsignedAttributes(attributes);
		}
		
	}
	
	/**
	 * Adds one signature time-stamp to an already signed signer, producing the ES-T form; unlike
	 * addUnsignedAttributes it appends a single attribute instead of setting the list, and wraps
	 * CMS and coding failures as UniTSTException.
	 */
	static void addTimeStamp(Object signer, SignaturePolicy signaturePolicy, boolean qualified, 
			BaseProperties properties) throws CodingException, PKIException {
		
		log.info("Tworzenie struktury ES-T podpisu");
		
		try {
			TimeStampToken tst  		= getTimeStamp(signer, signaturePolicy, qualified, properties);
			SignatureTimeStampToken stst= new SignatureTimeStampToken(tst.toASN1Object());
			if(signer instanceof SignerInfo)
				((SignerInfo)signer).addUnSignedAttribute(new Attribute(stst));
			else if(signer instanceof CounterSignature)
				((CounterSignature)signer).addUnsignedAttributes(new Attribute[] {new Attribute(stst)}); 
		} catch (CMSException e) {
			throw new UniTSTException(e);
		} catch (CodingException e) {
			throw new UniTSTException(e);
		}
		
		log.info("Tworzenie struktury ES-T podpisu zakończone");
	}
	
	private static TimeStampToken getTimeStamp(Object signer, SignaturePolicy signaturePolicy, boolean qualified, 
			BaseProperties properties) throws PKIException {
		byte[] signatureValue 		= null;
		// The signature value is what the TSA time-stamps, so this can only run after the
		// signature has been computed.
		if(signer instanceof SignerInfo)
			signatureValue = ((SignerInfo)signer).getSignatureValue();
		else if(signer instanceof CounterSignature)
			signatureValue = ((CounterSignature)signer).getSignatureValue();
		
		TimeStampToken tst 			= null;
		
		try {
			UniTST uniTST 		= UniTSTFactory.getInstance();
			
			byte[] tstBytes = null;
			java.security.cert.X509Certificate cert = null;
			PrivateKey privateKey = null;
			
			//adres serwera TSA
			String tsaServerAddress = properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://time.certum.pl");
			// The TSA address comes from the properties, with a built-in default when the key is
			// absent.
			uniTST.setTSAURL(tsaServerAddress);
			
			//ustawienia związane z certyfikatem dla auth
			cert = (java.security.cert.X509Certificate)properties.get("pl.pelritec.procertum.tst.clide.certificate");
			privateKey = (PrivateKey)properties.get("pl.pelritec.procertum.tst.clide.privateKey");
			
			// Both absent gives a plain request, exactly one present is a configuration error, and
			// both present give an authenticated request. Example: a certificate set without its
			// private key throws IllegalArgumentException.
			if(cert==null && privateKey==null) {
				//nie ustawiono certyfikatu -> nie używaj TST z certyfikatem
				tstBytes = uniTST.getTimeStamp(signatureValue);
			} else if(cert==null || privateKey==null) {
				throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
			} else {
				//użyj TSA z certyfikatem
				tstBytes = uniTST.getTimeStampTokenAuth(new ByteArrayInputStream(signatureValue), cert, privateKey);
			}
			// The raw response bytes are parsed into a token; request and parse failures are all
			// rethrown as UniTSTException.
			tst	= new TimeStampToken(tstBytes);
		} catch (CodingException e) {
			throw new UniTSTException(e);
		} catch (CMSException e) {
			throw new UniTSTException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new UniTSTException(e);
		} catch (IOException e) {
			throw new UniTSTException(e);
		} catch (PKIException e) {
			throw new UniTSTException(e);
		} 
		
		//---- sprawdź warunki zaufania do znacznika czasu wg polityki
		try {
			// The trust check runs only when a policy is given, with the qualified flag passed
			// through; its checked exceptions are rethrown as UniTSTException, so a token that
			// fails it is never returned.
			if(signaturePolicy != null) {
				PolicyConditionsChecker.checkTimestampTrustCondition(signaturePolicy, qualified, tst);
			}
		} catch (KeyStoreException e) {
			throw new UniTSTException(e);
		} catch (InvalidKeyException e) {
			throw new UniTSTException(e);
		} catch (NoSuchProviderException e) {
			throw new UniTSTException(e);
		} catch (CertificateException e) {
			throw new UniTSTException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new UniTSTException(e); 
		} catch (UniCertificateStoreManagerException e) {
			throw new UniTSTException(e);
		} catch (IOException e) {
			throw new UniTSTException(e);
		}
		
		
		return tst;
	}
	
	static void addCompleteCertificateRefs(SignedDataStream signedData, SignerInfo signerInfo, 
			SignaturePolicy signaturePolicy) throws NoSuchAlgorithmException, CodingException, 
			CertificateException, KeyStoreException, UniCertificateStoreManagerException, 
			IOException, PKIException, InvalidKeyException, NoSuchProviderException {
		
		
		// The signer's certificate is looked up in the signed data by the signer identifier, then
		// its path is built by the store manager.
		X509Certificate cert = UniETSIUtils.getCertificate(signedData, signerInfo.getSignerIdentifier());
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		CertificationPath path = csm.getCertificationPath(cert);
		
		//sprawdź niewspierane rozszerzenia krytyczne
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
		
		// The critical-extension check runs before the attribute is built, so a path that fails it
		// leaves signerInfo unchanged.
		CompleteCertificateRefs ccr = new CompleteCertificateRefs(path.toArray());
		
		Attribute attr = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs, new ASN1Object[] {ccr.toASN1Object()});
		signerInfo.addUnSignedAttribute(attr);
		
	}
	
	/**
	 * Same attribute as addCompleteCertificateRefs, but built from a certificate list supplied by
	 * the caller, passed on in list order, and usable for either signer type.
	 */
	static void addCompleteCertificateRefs2(SignedDataStream signedData, Object signer, 
			SignaturePolicy signaturePolicy, List<java.security.cert.X509Certificate> certVals) throws NoSuchAlgorithmException, 
			CertificateException, CodingException, PKIException {
		
		//sprawdź niewspierane rozszerzenia
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certVals);

		// The extension check above runs first, so a list that fails it adds nothing to the
		// signer.
		CompleteCertificateRefs ccr = new CompleteCertificateRefs(certVals.toArray(new java.security.cert.X509Certificate[0]));
		
		Attribute attr = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs, new ASN1Object[] {ccr.toASN1Object()});
		if(signer instanceof SignerInfo)
			((SignerInfo)signer).addUnSignedAttribute(attr);
		else if(signer instanceof CounterSignature)
			((CounterSignature)signer).addUnsignedAttributes(new Attribute[] {attr});
		
	}

	
	
	static void addCertificateValues(SignedDataStream signedData, SignerInfo signerInfo, 
			SignaturePolicy signaturePolicy) throws CertificateException, KeyStoreException, 
			UniCertificateStoreManagerException, IOException, PKIException, NoSuchAlgorithmException, 
			CodingException, InvalidKeyException, NoSuchProviderException {
		
		X509Certificate cert = UniETSIUtils.getCertificate(signedData, signerInfo.getSignerIdentifier());
		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		// The certificate values come from the path the store manager builds for the signer's
		// certificate, after the critical-extension check.
		CertificationPath path = csm.getCertificationPath(cert);
		
		//sprawdź niewspierane rozszerzenia krytyczne
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
		
		CertificateValues certificateValues = new CertificateValues(path.toArray());
		
		Attribute attr = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues, new ASN1Object[] {certificateValues.toASN1Object()});
		signerInfo.addUnSignedAttribute(attr);
		
	}
	
	static void addCertificateValues2(SignedDataStream signedData, Object signer, 
			SignaturePolicy signaturePolicy, List<java.security.cert.X509Certificate> certVals) throws NoSuchAlgorithmException, 
			CertificateException, CodingException, PKIException {
		
		//sprawdź niewspierane rozszerzenia
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certVals);

		// Built from the caller's list in its order instead of a freshly built path, for either
		// signer type.
		CertificateValues certificateValues = new CertificateValues(certVals.toArray(new java.security.cert.X509Certificate[0]));
		
		Attribute attr = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues, new ASN1Object[] {certificateValues.toASN1Object()});
		if(signer instanceof SignerInfo)
			((SignerInfo)signer).addUnSignedAttribute(attr);
		else if(signer instanceof CounterSignature)
			((CounterSignature)signer).addUnsignedAttributes(new Attribute[] {attr});
	
	}

	

	/**
	 * Rebuilds the unsigned attributes without any entry of the given type, so every match is
	 * removed. Example: [timestamp, certRefs, timestamp] with the timestamp OID becomes
	 * [certRefs]; with no unsigned attributes at all an empty array is set.
	 */
	public static void removeUnSignedAttribute(CounterSignature cs, ObjectID oid) {
		List<Attribute> newAttrs = new ArrayList<Attribute>();
		Attribute[] attrs = cs.getUnsignedAttributes();
		if(attrs != null) {
			for(int i=0; i < attrs.length; i++) {
				if(false == attrs[i].getType().equals(oid))
					newAttrs.add(attrs[i]);
			}
		}
		
		cs.setUnsignedAttributes(newAttrs.toArray(new Attribute[newAttrs.size()]));
	}
	
	/**
	 * Pobiera atrybut z atrybutów niepodpisanych.
	 * 
	 * @param signer struktura SignerInfo lub CounterSignature
	 * @param oid identyfikator obiektowy atrybutu
	 * @return atrybut lub null jeśli takiego w signer nie ma
	 */
	public static Attribute getUnsignedAttribute(Object signer, ObjectID oid) {
		// Returns the first attribute whose type equals the OID; null when none matches, when
		// there are no unsigned attributes, or when signer is neither supported type.
		Attribute attr = null;
		Attribute[] attrs = null;
		if(signer instanceof SignerInfo)
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		else if(signer instanceof CounterSignature)
			attrs = ((CounterSignature)signer).getUnsignedAttributes();
		
		if(attrs != null) {
			for(int i=0; i < attrs.length; i++) {
				if(attrs[i].getType().equals(oid)) {
					attr = attrs[i];
					break;
				}
			}
		}
		
		return attr;
	}

	public static Attribute[] getUnsignedAttributes(Object signer, ObjectID oid) {
		Attribute[] attrs = null;
		if(signer instanceof SignerInfo)
			attrs = ((SignerInfo)signer).getUnsignedAttributes();
		else if(signer instanceof CounterSignature)
			attrs = ((CounterSignature)signer).getUnsignedAttributes();
		
		// Returns every matching attribute in their original order, or an empty array when
		// attributes exist but none match; null only when there are no unsigned attributes or
		// signer is neither supported type, so callers must handle both outcomes.
		if(attrs != null) {
			List<Attribute> filteredAttrs = new ArrayList<Attribute>();
			
			for(int i=0; i < attrs.length; i++) {
				if(attrs[i].getType().equals(oid)) {
					filteredAttrs.add(attrs[i]);
				}
			}
			
			return filteredAttrs.toArray(new Attribute[filteredAttrs.size()]);
		}
		
		return null;
	}

	
}
