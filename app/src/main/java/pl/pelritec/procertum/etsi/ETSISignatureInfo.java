/*
 * Reads one signature from a CMS SignedDataStream, either a top-level SignerInfo or a
 * CounterSignature, and extracts the data a SignatureInfo reports. It extracts the signer
 * certificate, the signing time, the signed digest, the signature algorithm name, the content file
 * name and the encoded signature and archive timestamps. Both constructors pass the signer to
 * init, which rejects any other type and then reads each item in turn. The counter-signature list
 * starts empty and is filled only through addCounterSignature. The getters return the internal
 * lists directly, so callers see and can change the same instances.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;
import iaik.tsp.TimeStampToken;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.internet.MIMEUtils;

class ETSISignatureInfo implements SignatureInfo {
	private static final Logger log = LoggerFactory.getLogger(ETSISignatureInfo.class);
	
	/**
	 * A value of -1 means no position was assigned, and toString then falls back to
	 * Object.toString.
	 */
	private int index = -1;

	private Date signingTime = null;

	private X509Certificate cert = null;

	private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
	
	private List<SignedDataReference> signedDataReference = new ArrayList<SignedDataReference>();
	
	private String contentFileName = null;
	private List<byte[]> signatureTimestamps = new ArrayList<byte []>();
	private List<byte[]> archiveTimestamps = new ArrayList<byte []>();
	private String signatureAlgorithm = null;
	
	/**
	 * The two typed constructors limit callers to the two supported signer types while sharing a
	 * single init that takes an Object.
	 */
	ETSISignatureInfo(SignedDataStream signedData, SignerInfo signerInfo, int index) throws CMSException, CodingException, UniETSIException 	{
		init(signedData, signerInfo, index);
	}
	
	ETSISignatureInfo(SignedDataStream signedData, CounterSignature counterSignature, int index) throws CMSException, CodingException, UniETSIException {
		init(signedData, counterSignature, index);
	}

	private void init(SignedDataStream signedData, Object signer, int index) throws UniETSIException, CodingException, CMSException, CMSParsingException{
	    
		// The type check runs first, so every cast in the branches below can assume one of the two
		// types.
		checkSignerInfoOrCountersignature(signer);
		
		this.index = index;
		
		/////////////////////////////////////////////////////////////
		// pobranie certyfikatu
		
		CertificateIdentifier signerIdentifier = null;
		
		if (signer instanceof SignerInfo) {
			signerIdentifier = ((SignerInfo)signer).getSignerIdentifier();
		} else {
			signerIdentifier = ((CounterSignature)signer).getSignerIdentifier();
		}
		// Any failure of the lookup becomes CERTIFICATE_NOT_FOUND with the signer identifier as
		// its detail, and the original cause is only logged.
		try { 
			this.cert = UniETSIUtils.getCertificate( signedData, signerIdentifier );
		}
		catch (Exception e) {
			log.error("Nie znaleziono certyfikatu podpisującego w SignedData i magazynach", e);
			throw new UniETSIException( PKIErrorCode.CERTIFICATE_NOT_FOUND, signerIdentifier.toString());
		}

		/////////////////////////////////////////////////////////////
		// pobranie czasu podpisu
		
		Attribute attr = null; 
		if (signer instanceof SignerInfo) {
			attr = ((SignerInfo)signer).getSignedAttribute(ObjectID.signingTime);
		} else {
			attr = ((CounterSignature)signer).getSignedAttribute(ObjectID.signingTime);
		}
		
		// Signing time is optional, and getSigningTime returns null when the attribute is absent.
		if (attr != null)
		{
			SigningTime attrValue = (SigningTime)attr.getAttributeValue();	
			this.signingTime = attrValue.get();
		}
		else 
		{
			this.signingTime = null;
		}
		
		///////////////////////////////////////////////////////////////
		// pobranie messageDigest z podpisanego dokumentu do podpisu
		// pobranie podpisywanej treści

		if (signer instanceof SignerInfo) {
			attr = ((SignerInfo)signer).getSignedAttribute(ObjectID.messageDigest);
		} else {
			attr = ((CounterSignature)signer).getSignedAttribute(ObjectID.messageDigest);
		}
		
			// A reference is added only when a messageDigest signed attribute exists, so the list
			// holds either zero or one entry.
			if (attr != null) { 
				if (signer instanceof SignerInfo) {
					SignedDataReference ref = new SignedDataReference(((SignerInfo)signer).getSignedDigest());
					signedDataReference.add(ref);
				} else {
					SignedDataReference ref = new SignedDataReference(((CounterSignature)signer).getSignedDigest());
					signedDataReference.add(ref);
				}
			}
		
		if (signer instanceof SignerInfo) {
			this.signatureAlgorithm = ((SignerInfo)signer).getSignatureAlgorithm().getName();
		} else {
			this.signatureAlgorithm = ((CounterSignature)signer).getSignatureAlgorithm().getName();
		}

		// Only a top-level SignerInfo is searched for a file name, and a counter-signature keeps
		// null.
		if (signer instanceof SignerInfo) {
			this.contentFileName = getContentFileName( (SignerInfo)signer );
		}

		List<TimeStampToken> signatureTokens = getTimestamps(signer, ObjectID.timeStampToken);
		for (TimeStampToken timeStampToken : signatureTokens) {
			signatureTimestamps.add(timeStampToken.getEncoded());
		}
		
		// Archive timestamps are read only from the id_aa_ets_archiveTimestamp attribute type.
		List<TimeStampToken> archiveTokens = getTimestamps(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp);
		for (TimeStampToken timeStampToken : archiveTokens) {
			archiveTimestamps.add(timeStampToken.getEncoded());
		}
	}
	
	/**
	 * Pobranie listy tokenów znaczników czasu.
	 * 
	 * @param signer Podpis lub kontrasygantura
	 * @param type Rodzaj tokenów do pobrania (podpisowy lub archiwalny).
	 * @return Lista tokenów
	 * @throws CMSParsingException
	 * @throws CodingException
	 */
	private List<TimeStampToken> getTimestamps(Object signer, ObjectID type) throws CMSParsingException, CodingException {
		
		checkSignerInfoOrCountersignature(signer);
		
		List<TimeStampToken> tokens = new ArrayList<TimeStampToken>();
	
		// pobranie atrybutów
		Attribute[] timestampTokenAttributes = null;
		
		if (signer instanceof SignerInfo) {
			timestampTokenAttributes = ((SignerInfo)signer).getUnsignedAttributes(type);
		} else {
			timestampTokenAttributes = ((CounterSignature)signer).getUnsignedAttributes(type);
		}
		
		// The result is an empty list, never null, when the signer has no attribute of the
		// requested type.
		if (timestampTokenAttributes != null) { 
			for(Attribute timeStampTokenAttribute : timestampTokenAttributes) {
				TimeStampToken token = new TimeStampToken( timeStampTokenAttribute.getAttributeValue().toASN1Object() );
				tokens.add(token);
			}
			// Sorting with TimeStampTokenComparator fixes which token getFirstTimeStamp later
			// returns.
			Collections.sort(tokens, new TimeStampTokenComparator());
			
		}
		return tokens;
	}
	
	private String getContentFileName( SignerInfo signerInfo ) 
		throws CodingException 
	{
		String contentFileName = null;
		Attribute[] attrs = signerInfo.getSignedAttributes( ObjectID.contentHint );
		if( attrs != null) { 
			// Each contentHint attribute overwrites the previous result, so with two hints the
			// file name from the second one is kept.
			for( Attribute attr : attrs ) {
				ContentHints contentHint = new ContentHints( (ASN1Object) attr.getAttributeValue().toASN1Object() );
				String contentDesc = contentHint.getContentDescription();
				
				contentFileName = MIMEUtils.getContentDispositionFilename( contentDesc );
			}
		}
		
		// The signedFilename attribute is consulted only when the content hints yielded null,
		// empty or whitespace-only text, and again the last attribute wins.
		if( StringUtils.isBlank( contentFileName ) ) {
			attrs = signerInfo.getSignedAttributes( pl.pelritec.procertum.ObjectID.signedFilename );
			if( attrs != null) {
				for( Attribute attr : attrs ) {				
					try {
						contentFileName = UniETSIUtils.getSignedFileName( attr );
					} catch ( UnsupportedEncodingException e ) {
						// The checked encoding error is rethrown unchecked because this method
						// declares only CodingException.
						throw new RuntimeException(e);
					}
				}
			}
		}
		
		return contentFileName;
	}

	/**
	 * The id is the decimal form of the constructor index, for example index 2 gives "2".
	 */
	public String getId() {
		return Integer.toString(index);
	}
	
	
	public String	toString() {
		if( index > -1 ) {
			return "" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + " ("+ index + ")";
		} else {
			return super.toString();
		}
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	public List<SignatureInfo> getCounterSignatures() {
		return counterSignatures;
	}
	
	public void addCounterSignature( SignatureInfo counterSignatureInfo ) {
		this.counterSignatures.add( counterSignatureInfo );
	}
	
	public Date getSigningTime() {
		return signingTime;
	}	
	
	public List<SignedDataReference> getSignedDataReferences() {
		return signedDataReference;
	}

	/**
	 * There are no OCSP values or annotations, so both methods return the immutable empty list.
	 */
	public List<byte[]> getOCSPValues() {
		return Collections.emptyList();
	}
	
	public List<byte[]> getSignatureTimeStamps() {
		return signatureTimestamps;
	}
	
	/**
	 * @return Znacznik czasowy podpisu lub kontrsygnatury
	 */
	public byte[] getFirstTimeStamp() {
		// Returns null when the signer carried no timeStampToken attribute.
		if (signatureTimestamps.size() > 0) {
			return signatureTimestamps.get(0);
		} else {
			return null;
		}
	}
	
	public List<byte[]> getArchiveTimeStamps() {
		return archiveTimestamps;
	}
	
	public String getContentFileName() {
		return this.contentFileName;
	}
	
	private void checkSignerInfoOrCountersignature(Object o)
	{
		// A null argument also fails here, because instanceof is false for null.
		if (!(o instanceof SignerInfo) && !(o instanceof CounterSignature)) {
			throw new IllegalArgumentException("SignerInfo or CounterSignature object expected");
		}
	}

	@Override
	public List<Integer> getAnnotations() {
		return Collections.emptyList();
	}


	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
}
