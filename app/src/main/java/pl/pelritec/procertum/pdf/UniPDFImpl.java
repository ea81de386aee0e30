/*
 * Signs PDF documents through iText's PdfStamper, checks and verifies the signatures already in
 * them, lists their details, and appends RFC 3161 document timestamps. Signing reads its settings
 * from a lazily created SignProperties: hash algorithm, PAdES profile, visibility, image, page,
 * passwords and timestamp use. It reserves a fixed hole for /Contents, signs the byte range either
 * with PdfPKCS7 or with the UniETSI CAdES engine, and writes the padded result into the hole.
 * Verification buffers the input, checks each non-timestamp signature's integrity and key usage,
 * and then runs a PAdES_LTV_Verifier that may append validation data. That verifier reports
 * through propertyChange, which sets a flag shared across the call; the flag makes verifyInternal
 * finish by adding a document timestamp.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfRevisionObject;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfSignatureChanges;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.ocsp.OCSPException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.itext.ext.PdfDSSObject;
import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Implements UniPDF and also listens to its own verifiers, so one instance carries the per-call
 * flag set by propertyChange.
 */
class UniPDFImpl implements UniPDF, PropertyChangeListener{

	/**
	 * Used when the defaultDigestAlg property is missing or blank; it is already in the form the
	 * SUN provider accepts.
	 */
	private static final String DEFAULT_HASH_ALGORITHM_NAME = "SHA-256";
	
	private static final Logger log = LoggerFactory.getLogger(UniPDFImpl.class);

	/**
	 * Compared case-insensitively with the configured profile: a match selects the
	 * adbe.pkcs7.detached sub-filter, and any other value selects ETSI CAdES signing through
	 * UniETSI.
	 */
	private static final String DEFAULT_PADES_PROFILE = "Basic";
	
	/**
	 * Passed to every PdfStamper call; iText treats the zero char as "keep the reader's PDF
	 * version".
	 */
	private char pdfVersion = 0;
	private SignProperties signProperties;
	/**
	 * Handed to the CAdES engine only, so it has no effect under the Basic profile.
	 */
	private byte[] signaturePolicy;
	private VerifyProperties verifyProperties;
	/**
	 * Reset at the start of each verifyInternal and set only by propertyChange while a verifier
	 * runs.
	 */
	private boolean addDocumentTimestamp;
	/**
	 * Created on first use by getSignatures, which adds every changed non-/Sig revision object to
	 * it on each call.
	 */
	private List<PdfRevisionObject> addedPdfObjects; 
	UniPDFImpl(){
		
		// Loads an iText class at construction, so a missing iText library fails here as a
		// RuntimeException rather than partway through the first signing.
		try {
			Class.forName( "com.lowagie.text.Document" );
		} catch ( ClassNotFoundException e ) {
			throw new RuntimeException( e );
		}
	}
	
	public void sign(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException, IllegalArgumentException {
		// Requires the certificate to allow digital signatures; signInternal then also rejects
		// documents that already carry signatures.
		validateSignInputs(document, cert, privateKey, os);
		signInternal(document, cert, privateKey, os, false, false);
	}
	
	public void signQualified(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException {
		// Requires a qualified certificate; the qualified flag only changes behaviour in the CAdES
		// branch of signInternal.
		validateSingQualifiedInputs(document, cert, privateKey, os);
		signInternal(document, cert, privateKey, os, false, true);	
	}
	
	public void addSign(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException {
		// Appends the signature as an incremental update, so signatures already in the document
		// keep covering their original bytes.
		validateSignInputs(document, cert, privateKey, os);
		signInternal(document, cert, privateKey, os, true, false);
	}
	
	public void addSignQualified(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IOException, UniPDFException {
		validateSingQualifiedInputs(document, cert, privateKey, os);
		signInternal(document, cert, privateKey, os, true, true);
	}
	
	/**
	 * Builds the signature in three stages: configure the appearance and dictionary, call preClose
	 * to fix the byte range with a reserved hole, then sign that range and close with the padded
	 * signature. Every failure inside the try, including the IllegalArgumentException for
	 * already-signed input, reaches the caller as UniPDFException. The exceptions are an invalid
	 * PDF, which becomes IllegalArgumentException, and a bad password, which gets its own error
	 * code.
	 */
	protected void signInternal(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os, boolean append, boolean qualified) throws UniPDFException {
		// Outside the try, so an unknown algorithm name reaches the caller as a plain
		// IllegalArgumentException before any input is read.
		String alg = getHashAlg();
		PdfName pdfFilter = PdfSignatureAppearance.WINCER_SIGNED;
		// Both stay null, so no CRL or OCSP data goes into the signature.
		CRL[] crlList = null;
		byte[] ocsp = null;
		try {
			// The full certification path from the store manager becomes the chain for both the
			// appearance and the PKCS#7 structure.
			UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
			CertificationPath path = csm.getCertificationPath(cert);
			Certificate[] chainFull = path.getPath().toArray(new Certificate[0]);
			byte[] ownerPassword = getOwnerPassword();
			byte[] userPassword = getUserPassword();
			PdfReader reader;
			// The owner password wins when both are set, because opening with it grants full
			// permissions for the rewrite.
			if(null!=ownerPassword) 
				reader = new PdfReader(document, ownerPassword);
			else if(null!=userPassword)
				reader = new PdfReader(document, userPassword);
			else
				reader = new PdfReader(document);
			
			// A full rewrite would change the bytes that earlier signatures cover, so non-append
			// signing accepts only unsigned documents.
			if (!append){
				AcroFields acroFields = reader.getAcroFields();
				ArrayList<String> signatureNames = acroFields.getSignatureNames();
				if (signatureNames.size() > 0){
					// Caught by the generic catch at the end of this method and wrapped in
					// UniPDFException.
					throw new IllegalArgumentException("Can't sign signed PDF with sign() method. Please use addSign() method.");
				}
			}
			// A null temp file keeps the stamped output in memory until close.
			PdfStamper stamper = PdfStamper.createSignature(reader, os, pdfVersion, null, append);
			if(!append)
			{
				// Encryption is reapplied only on a full rewrite; an incremental update keeps the
				// existing encryption. With only a user password, that password also serves as the
				// owner password.
				if(null!=userPassword || null!=ownerPassword)
				{
					if(null==ownerPassword)
						stamper.setEncryption(userPassword, userPassword, reader.getPermissions(), true); 
					else 
						stamper.setEncryption(userPassword, ownerPassword, reader.getPermissions(), true);
				}
			}
			PdfSignatureAppearance signatureAppearance = stamper.getSignatureAppearance();
			
			// An embedded Times-Roman font with the Cp1250 encoding, so layer-2 text can show
			// Central European characters.
			BaseFont bfTimesNewRoman = BaseFont.createFont("Times-Roman",
					"Cp1250", true);
			Font layer2Font = new Font(bfTimesNewRoman);
			signatureAppearance.setLayer2Font(layer2Font);
			
			
			// The chain supplies the signer details for the appearance text; the signature
			// dictionary itself is replaced below.
			signatureAppearance.setCrypto(privateKey, chainFull, crlList, pdfFilter);
			signatureAppearance.setReason(getSignersDeclaration());
			signatureAppearance.setLocation(getSignatureProductionPlace());
			
			if (isSignatureVisible()){
				addSignatureVisualization(signatureAppearance);
			}
			// Read through getSignProperties, so an absent properties object still yields Basic.
			String profile = getSignProperties().getProperty("pl.pelritec.procertum.pdf.pades.profile", DEFAULT_PADES_PROFILE);
			PdfSignature pdfSignature = null;
			if(profile.equalsIgnoreCase(DEFAULT_PADES_PROFILE))
				pdfSignature = new PdfSignature(pdfFilter, PdfName.ADBE_PKCS7_DETACHED);
			else pdfSignature = new PdfSignature(pdfFilter, PdfNames.ETSI_CADES_DETACHED);
			// setCryptoDictionary replaces the dictionary iText would have built, so reason,
			// location and date must be copied into it by hand.
			pdfSignature.setReason(signatureAppearance.getReason());
			pdfSignature.setLocation(signatureAppearance.getLocation());
			pdfSignature.setDate(new PdfDate(signatureAppearance.getSignDate()));
			signatureAppearance.setCryptoDictionary(pdfSignature);
			
			// Signature bytes reserved in the file; the encoded CMS must fit, or the step below
			// throws.
			int contentEstimated = 15000;
			
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			// /Contents is written as hex, two characters per byte, plus two angle brackets: 15000
			// * 2 + 2 = 30002 characters excluded from the byte range.
			exc.put(PdfName.CONTENTS, Integer
					.valueOf(contentEstimated * 2 + 2));
			// After preClose the document layout is fixed and getRangeStream yields exactly the
			// bytes the signature must cover.
			signatureAppearance.preClose(exc);
			
			byte[] encodedSig = null;
			
			if(profile.equalsIgnoreCase(DEFAULT_PADES_PROFILE)){
				// The final false means no raw RSA data is embedded, which gives a detached PKCS#7
				// over the external hash.
				PdfPKCS7 pkcs7Signature = new PdfPKCS7(privateKey, chainFull, crlList, alg, null, false);
				addCommitmenTypeAttribyte(pkcs7Signature);
				byte[] hash = digest(signatureAppearance, alg);
				// The same calendar goes into the authenticated attributes and the final encoding,
				// so the signed signing time matches the one written out.
				Calendar cal = Calendar.getInstance();
				TSAClient tsc = null;
				// Timestamping is used only when pdf.signature.use.timestamp is "true";
				// getEncodedPKCS7 then requests a token from the TSA client.
				if (isUseTimestamp()){
					log.debug("Using timestamp");
					tsc = new UniTSAClient(getSignProperties());
				}
				// The private key signs the authenticated attribute bytes, which embed the
				// document hash, rather than the hash itself.
				byte[] ats = pkcs7Signature.getAuthenticatedAttributeBytes(hash, cal, ocsp);
				pkcs7Signature.update(ats, 0, ats.length);
				encodedSig = pkcs7Signature.getEncodedPKCS7(hash, cal, tsc, ocsp);
				
				
				// Decodes the produced signature with IAIK and verifies it against a fresh range
				// stream and the signer certificate. A mismatch throws, so a broken signature is
				// never written into the document.
				SignedData sd = new SignedData(DerCoder.decode(encodedSig));
				sd.setInputStream(signatureAppearance.getRangeStream());
				sd.verify(ESSUtil.convertCertificate(cert));
				
			}else{
				UniETSI cades = UniETSIFactory.getInstance();
				// The CAdES engine gets its own copy of the properties, so it never holds the
				// instance that getSignProperties returns.
				SignProperties cadesProps = new SignProperties();
				cadesProps.putAll(getSignProperties());
				cades.setSignProperties(cadesProps);
				
				byte[] signaturePolicy = getSignaturePolicy();
				cades.setSignaturePolicy(signaturePolicy);
				
				ByteArrayOutputStream signature = new ByteArrayOutputStream();
				// The range stream is the signed content; the qualified flag chooses between
				// signQualified and sign.
				if(qualified)
					cades.signQualified(signatureAppearance.getRangeStream(), cert, privateKey, SignatureType.EXPLICIT, signature);
				else
					cades.sign(signatureAppearance.getRangeStream(), cert, privateKey, SignatureType.EXPLICIT, signature);
				
				encodedSig = signature.toByteArray();
			}
						
			// An encoding larger than the 15000 reserved bytes cannot fit the hole, so signing
			// aborts and the exception is wrapped as UniPDFException.
			if (contentEstimated < encodedSig.length)
				throw new Exception("Not enough space");
			// Zero padding makes the hex string exactly fill the reserved 30002 characters, as
			// close() requires.
			byte[] paddedSig = new byte[contentEstimated];
			System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
			
			PdfDictionary dic2 = new PdfDictionary();
			dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
			
			// Writes /Contents into the hole and flushes the completed document to os.
			signatureAppearance.close(dic2);
		}
		catch(InvalidPdfException ex) {
			throw new IllegalArgumentException("Unsupported PDF file", ex);
		}
		catch (BadPasswordException ex) {
			throw new UniPDFException(ex, PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED);
		}
		catch (ExceptionConverter e) {
			Exception cause = e.getException();
			if (cause instanceof TSAClientException){
				TSAClientException tsaClientException = (TSAClientException) cause;
				throw new UniPDFException(tsaClientException.getCause());
			} else {
				throw new UniPDFException(cause);
			}
		}
		catch (Exception e) {
			throw new UniPDFException(e);
		}
	}
	
	/**
	 * Maps the commitmentTypeIndication property to a commitment type OID. The checks use equals,
	 * so at most one matches; a missing or unknown value adds no attribute.
	 */
	private void addCommitmenTypeAttribyte(PdfPKCS7 pkcs7Signature) {
		
		String property = signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
		DERObjectIdentifier cti = null;
		
		if ("PROOF_OF_APPROVAL".equals(property)) {
			cti = CommitmentTypeIdentifier.proofOfApproval;
		} 
		
		if ( "PROOF_OF_CREATION".equals(property)) {
			cti = CommitmentTypeIdentifier.proofOfCreation;
		} 
		
		if ("PROOF_OF_DELIVERY".equals(property)) {
			cti = CommitmentTypeIdentifier.proofOfDelivery;
		} 
		
		if ("PROOF_OF_ORIGIN".equals(property)) {
			cti = CommitmentTypeIdentifier.proofOfOrigin;
		} 
		
		if ("PROOF_OF_RECEIPT".equals(property)) {
			cti = CommitmentTypeIdentifier.proofOfReceipt;
		} 
		
		if ("PROOF_OF_SENDER".equals(property)) {
			cti = CommitmentTypeIdentifier.proofOfSender;
		} 
		
		if (cti != null) {
			pkcs7Signature.setCommitmentTypeIndication(cti);
		}
		
	}

	/**
	 * A random UUID in the field name keeps a new visible field from clashing with fields left by
	 * earlier signatures.
	 */
	protected void addSignatureVisualization(PdfSignatureAppearance signatureAppearance){
		com.lowagie.text.Rectangle rectangle = getSignatureRectangle();
		int showSignatureOnPageNo = getSignaturePageNo();
		String fieldName = "Signature-"+UUID.randomUUID().toString();
		signatureAppearance.setVisibleSignature(rectangle, showSignatureOnPageNo, fieldName); 
		addGrapthicToSignature(signatureAppearance); 		
	}
	
	/**
	 * Does nothing when no image could be loaded. Otherwise it switches to Acrobat 6 layers and
	 * renders the graphic next to the description; an empty layer-2 text hides the description
	 * when signatureInfoTextVisible is false.
	 */
	protected void addGrapthicToSignature(PdfSignatureAppearance signatureAppearance){
		Image signatureImage = getSignatureImage(); 
		if(signatureImage == null) { return; }
		signatureAppearance.setAcro6Layers(true);
		if(!isSignatureInfoVisible()) { signatureAppearance.setLayer2Text(""); }
		signatureAppearance.setSignatureGraphic(signatureImage);
		signatureAppearance.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
	}
	
	private boolean isSignatureInfoVisible(){
		// Defaults to visible; BooleanUtils.toBoolean also accepts "yes" and "on", unlike isTrue,
		// which accepts only "true".
		return BooleanUtils.toBoolean( getSignProperties().getProperty("pl.pelritec.procertum.pdf.signatureInfoTextVisible", "true") );
	}
	
	/**
	 * pdf.signature.image may be a String location, a URL or raw bytes. Any other type, or a load
	 * failure, yields null, and a failure is logged as a warning.
	 */
	protected Image getSignatureImage(){
		Object value = getSignProperties().get("pdf.signature.image");
		Image image = null;
		if(value!=null){
			try{
				if(value instanceof String)
					image = Image.getInstance((String)value);
				else if(value instanceof URL)
					image = Image.getInstance((URL)value);
				else if(value instanceof byte[])
					image = Image.getInstance((byte[])value);
			}catch(Exception e){
				log.warn("Nie mo\u017cna za\u0142adowa\u0107 grafiki do wy\u015bwietlenia w polu wizualizacji podpisu", e);
			}
		}
		return image;
	}
	
	/**
	 * Defaults to page 1. A String is parsed and a Number is truncated with intValue; a
	 * non-positive result falls back to 1. For example, "3" gives 3, "0" gives 1 with a warning,
	 * and "abc" logs a warning and stays 1.
	 */
	protected int getSignaturePageNo(){
		Object value = getSignProperties().get("pdf.signature.page.no");
		
		Integer pageNo = 1;
		boolean showWarning = false;
		
		if (value != null){
			showWarning = true;
			
			if (value instanceof String){
				try{
					String valueString = (String) value;
					pageNo = Integer.parseInt(valueString);
				} catch (NumberFormatException ex){
					log.warn("Niepoprawna warto\u015b\u0107 parametru pdf.signature.page.no. Oczekiwano warto\u015bci liczbowej, a otrzymano inn\u0105. Przekazana warto\u015b\u0107: " + value);
				}
			} else if (value instanceof Number){
				pageNo = ((Number) value).intValue();
			} else {
				log.warn("Niepoprawna warto\u015b\u0107 parametru pdf.signature.page.no. Oczekiwano warto\u015bci liczbowej, a otrzymano inn\u0105. Przekazana warto\u015b\u0107: " + value);
			}
			
			
		
			if (pageNo == null || pageNo <= 0){
				pageNo = 1;
				
				if (showWarning){
					log.warn("Ustawiam parametr pdf.signature.page.no na warto\u015b\u0107 domy\u015bln\u0105 (1).");
				}
			}
		}
		
		return pageNo;
	}
	
	
	
	/**
	 * Checks only signature integrity, with no certificate path, revocation or key-usage checks.
	 */
	public void validate(InputStream document) throws IOException, UniPDFException {
		if (document == null) { throw new IllegalArgumentException("Document input stream is null"); }

		validateSignature(document, null);
	}

	public void validate(InputStream document, String id) throws IOException, UniPDFException {
		if (document == null) { throw new IllegalArgumentException("Document input stream is null"); }
		if (StringUtils.isBlank(id)) { throw new IllegalArgumentException("Signature id is null"); }

		validateSignature(document, id);
	}


	/**
	 * Unlike verifyInternal, this takes every signature name, including document timestamps. A
	 * blank id checks all signatures in order, and the first failure stops the loop.
	 */
	protected void validateSignature(InputStream input, String id) throws IllegalArgumentException, IOException, UniPDFException{
		try{
			PdfReader reader = new PdfReader(input);

			AcroFields acroFields = reader.getAcroFields();
			ArrayList<String> signatureNames = acroFields.getSignatureNames();

			if(signatureNames.isEmpty()){ throw new IllegalArgumentException("PDF document doesn't have any signatures to be validate"); }

			if(StringUtils.isNotBlank(id)){
				validateSelectedSignatureIntegrityInternal(acroFields, id);
			}else{
				for (String name : signatureNames) {
					validateSelectedSignatureIntegrityInternal(acroFields, name);
				}
			}
		}catch(InvalidPdfException ex){
			throw new IllegalArgumentException("Unsupported PDF file",ex);
		}catch(IllegalArgumentException ex){
			throw ex;
		}catch(Exception e){
			throw new UniPDFException(e);
		}
	}

	/**
	 * Returns the signing certificate so callers can run further checks on it. verifySignature
	 * parses the signature, and pk.verify compares the recomputed digest of the signed range and
	 * checks the signature value.
	 */
	protected X509Certificate validateSelectedSignatureIntegrityInternal(AcroFields acroFields, String signatureName) throws UniPDFException{
		try{
			log.debug("Signature name: " + signatureName);
			log.debug("Signature covers whole document: " + acroFields.signatureCoversWholeDocument(signatureName));
			log.debug("Document revision: " + acroFields.getRevision(signatureName) + " of " + acroFields.getTotalRevisions());

			// A name without a signature gives null here, reported as an IllegalArgumentException
			// naming the signature.
			PdfPKCS7 pk = acroFields.verifySignature(signatureName);
			if(pk==null)
				throw new IllegalArgumentException("Signature '"+signatureName+"' not found");

			log.debug("Subject: " + PdfPKCS7.getSubjectFields(pk.getSigningCertificate()));

			if (pk.verify()){
				return pk.getSigningCertificate();
			}else{
				throw new UniPDFException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
			}
		}catch(SignatureException ex){
			throw new UniPDFException(ex, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, signatureName);
		}
	}

	/**
	 * The verify overloads without an output stream pass null, so any appended validation data or
	 * document timestamp is discarded, and they use the PADES format.
	 */
	public void verify(InputStream document) throws IOException, UniPDFException {
		validateVerifyInputs(document);

		verifyInternal(document, false, null, ValidationDataFormat.PADES, null);
	}

	public void verify(InputStream document, String id) throws IOException, UniPDFException {
		validateVerifyInputs(document);
		if (StringUtils.isBlank(id)) { throw new IllegalArgumentException("Signature id is null or empty"); }

		verifyInternal(document, false, id, ValidationDataFormat.PADES, null);
	}

	public void verifyQualified(InputStream document) throws IOException, UniPDFException {
		validateVerifyInputs(document);

		verifyInternal(document, true, null, ValidationDataFormat.PADES, null);
	}

	public void verifyQualified(InputStream document, String id) throws IOException, UniPDFException {
		validateVerifyInputs(document);
		if (StringUtils.isBlank(id)) { throw new IllegalArgumentException("Signature id is null or empty"); }

		verifyInternal(document, true, id, ValidationDataFormat.PADES, null);
	}

	/**
	 * With an output stream, the latest version of the document is always written to out: either
	 * the data appended during verification or the original bytes.
	 */
	public void verify(InputStream document, String id, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException {
		validateVerifyInputs(document);
		if (StringUtils.isBlank(id)) { throw new IllegalArgumentException("Signature id is null or empty"); }

		verifyInternal(document, false, id, validationDataFormat, out);
	}

	public void verify(InputStream document, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException {
		validateVerifyInputs(document);

		verifyInternal(document, false, null, validationDataFormat, out);
	}

	public void verifyQualified(InputStream document, String id, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException {
		validateVerifyInputs(document);
		if (StringUtils.isBlank(id)) { throw new IllegalArgumentException("Signature id is null or empty"); }

		verifyInternal(document, true, id, validationDataFormat, out);
	}

	public void verifyQualified(InputStream document, ValidationDataFormat validationDataFormat, OutputStream out) throws UniPDFException {
		validateVerifyInputs(document);

		verifyInternal(document, true, null, validationDataFormat, out);
	}



	/**
	 * Verifies signatures one after another, each against the newest version of the document,
	 * because verifying one may append validation data. Take signatures A and B. If verifying A
	 * appends a DSS, B is read from A's output. If B then appends nothing, the loop ends with
	 * tmpOut empty and copyOfOriginalDocument holding A's output, and that is what gets written or
	 * timestamped.
	 */
	protected void verifyInternal(InputStream document, boolean qualified, String signatureId, ValidationDataFormat validationDataFormat,
			OutputStream out) throws UniPDFException {
		// Cleared first because the instance may be reused; only a verifier event raised during
		// this call should trigger timestamping.
		addDocumentTimestamp = false;
		
		try {
			ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
			ByteArrayOutputStream copyOfOriginalDocument = new ByteArrayOutputStream();
			// The input is buffered because the same bytes are reread several times: by the first
			// reader, as a fallback, and for the final copy.
			IOUtils.copy(document, copyOfOriginalDocument);
			PdfReader reader = new PdfReader(copyOfOriginalDocument.toByteArray());
			
			// Document timestamps are skipped here; they are validated only when asked for by id.
			List<String> signatureNames = getSignatureOnlyNames(reader);
			if(signatureNames.isEmpty()){ throw new IllegalArgumentException("PDF document doesn't have any signatures to verify"); }

			if (StringUtils.isBlank(signatureId)) {
				PdfReader currentReader = reader;
				ByteArrayOutputStream currentTmpOut = tmpOut;
				ByteArrayOutputStream currentCopyOfOriginalDocument = copyOfOriginalDocument;
				for (String name : signatureNames) {
					currentTmpOut = new ByteArrayOutputStream();
					verifySelectedSignatureInternal(currentReader, name, qualified, validationDataFormat, currentTmpOut);
					// Output exists only when the verifier appended data; otherwise the next
					// signature is read again from the current bytes.
					if (currentTmpOut.toByteArray().length > 0) {
						currentReader = new PdfReader(currentTmpOut.toByteArray());
						currentCopyOfOriginalDocument = new ByteArrayOutputStream();
						IOUtils.write(currentTmpOut.toByteArray(), currentCopyOfOriginalDocument);
					} else {
						currentReader = new PdfReader(currentCopyOfOriginalDocument.toByteArray());
					}
				}
				tmpOut = currentTmpOut;
				copyOfOriginalDocument = currentCopyOfOriginalDocument;
				reader = currentReader;
			} else {
				verifySelectedSignatureInternal(reader, signatureId, qualified, validationDataFormat, tmpOut);
			}
			
			// Appends an RFC 3161 document timestamp to the newest bytes, configured from the
			// verify properties. It runs only when the verifier asked for one and there is a
			// stream to write to.
			if ((addDocumentTimestamp) && (out!=null) ) {
				PdfReader readerForDts = null;

				if (tmpOut.toByteArray().length > 0) {
					readerForDts = new PdfReader(tmpOut.toByteArray());
				} else {
					readerForDts = new PdfReader(copyOfOriginalDocument.toByteArray());
				}
			
				PdfStamper stamperForDts = PdfStamper.createSignature(readerForDts, out, pdfVersion, null, true);
				PdfSignatureAppearance signatureAppearanceForDts = stamperForDts.getSignatureAppearance();
				
				BaseFont bfTimesNewRoman = BaseFont.createFont("Times-Roman", "Cp1250", true);
				Font layer2Font = new Font(bfTimesNewRoman);
				signatureAppearanceForDts.setLayer2Font(layer2Font);
				
				TSAClient tsc = new UniTSAClient(getVerifyProperties());
				addDocumentTimeStamp(signatureAppearanceForDts, null, tsc);
				
			} else {
				if (out != null){
					if (tmpOut.toByteArray().length > 0) {
						IOUtils.write(tmpOut.toByteArray(), out);
					} else {
						IOUtils.write(copyOfOriginalDocument.toByteArray(), out);
					}
				}
			}
		} catch (InvalidPdfException ex) {
			throw new IllegalArgumentException("Unsupported PDF file", ex);
		} catch(IllegalArgumentException ex){
			throw ex;
		} catch(UniPDFException ex){
			throw ex;
		} catch(PKIException e){
			throw new UniPDFException(e, e.getErrorCode(), e.getErrorCodeParams());
		} catch (Exception e) {
			throw new UniPDFException(e);
		}
	}
								
	/**
	 * Checks integrity, then qualification when requested, then key usage, which depends on the
	 * signature type. It then maps the requested format to an ETSI level: PADES_T gives ES_T,
	 * PADES_LTV gives ES_X_LONG, and anything else gives ES. The PAdES_LTV_Verifier then runs over
	 * the single SignerInfo.
	 */
	protected void verifySelectedSignatureInternal(PdfReader reader, String signatureName, boolean verifyQualified, ValidationDataFormat validationDataFormat, OutputStream out) throws CertificateException, PKIException, InvalidKeyException, KeyStoreException,
			SignatureException, NoSuchProviderException, NoSuchAlgorithmException, IOException, OCSPException, CodingException, CRLException, DocumentException, CMSException{

		AcroFields acroFields = reader.getAcroFields();
		X509Certificate certificate = validateSelectedSignatureIntegrityInternal(acroFields, signatureName);
		
		if(verifyQualified){
			if (!CertificateUsage.isQualified(certificate)){
				throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			}
		}
		
		PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(signatureName);
		PdfName type = (PdfName) signatureDictionary.get(PdfName.TYPE);
		
		// A document-timestamp signature needs a timestamping certificate; every other signature
		// needs the digitalSignature usage.
		if (PdfNames.DOCUMENT_TIMESTAMP.equals(type)){
			if(!CertificateUsage.isForTimeStamping(ESSUtil.convertCertificate(certificate))){
				throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA, CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			}
		}else{
			if(!CertificateUsage.isForDigitalSignature(certificate)){
				throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			}
		}
		
		boolean verifyIntegrity = false;
		pl.pelritec.procertum.etsi.ValidationDataFormat etsiValidationDataFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES;
		boolean iTextAppendFlag = false;
		if(ValidationDataFormat.PADES_T.equals(validationDataFormat)){
			etsiValidationDataFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_T;
		} else if(ValidationDataFormat.PADES_LTV.equals(validationDataFormat)){
			etsiValidationDataFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
			// Validation data is appended only for PADES_LTV when the signature's DSS has no
			// certificates yet; otherwise out receives nothing, and the caller falls back to the
			// earlier bytes.
			if (isLtv(reader, signatureName)){
				iTextAppendFlag = false;
			} else {
				iTextAppendFlag = true; 
			}
		}else{
			etsiValidationDataFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES;
		}

		PdfStamper stamper = null;
		if (iTextAppendFlag) {
			// The stamper runs in append mode, so the verifier's additions become an incremental
			// update that leaves earlier signatures intact.
			stamper = new PdfStamper(reader, out, pdfVersion, true); 
		}

		PAdES_LTV_Verifier verifier = new PAdES_LTV_Verifier(reader, stamper, signatureName, 
				verifyIntegrity, verifyQualified, getVerifyProperties(), etsiValidationDataFormat, false);
		// Registering this instance lets the verifier trigger the document timestamp through
		// propertyChange.
		verifier.addPropertyChangeListener(this);
		
		// Reads the raw CMS bytes from the signature dictionary and parses them with IAIK for the
		// verifier.
		byte[] signatureBytes = PDFUtil.getSignature(reader, signatureName);

		SignedData signedData = new SignedData(
				new ByteArrayInputStream(signatureBytes));
		
		
		SignerInfo[] signerInfos = signedData.getSignerInfos();
		
		
		 // The verifier works on a single signer, so CMS structures with zero or several
		 // SignerInfos are rejected.
		 if (signerInfos.length != 1) {
		 throw new IllegalArgumentException("PDF signature SignerInfo length != 1");
		 }
		 
		SignerInfo signerInfo = signerInfos[0];

		
		verifier.verify(signedData, signerInfo, null,
				ESSUtil.convertCertificate(certificate),
				null
		);
		
		// Closing writes the appended revision to out; without the stamper, nothing is written.
		if (iTextAppendFlag) {
			stamper.close();
		}
	}

	/**
	 * Treats a signature as already LTV when its DSS entry lists at least one certificate; a
	 * missing DSS or an empty list means false.
	 */
	private boolean isLtv(PdfReader reader, String signatureName) throws NoSuchAlgorithmException, IOException {
		PdfDSSObject vri = SignaturePDFUtil.getDSSFromPDF(reader, signatureName);
		if (vri != null && vri.getCertList() != null && vri.getCertList().size() > 0) {
			return true;
		} 
		return false;
	}
		
	/**
	 * Reserves room for the TSA's estimated token size, marks the dictionary as /DocTimeStamp with
	 * the ETSI.RFC3161 sub-filter, and timestamps a SHA-1 digest of the byte range. For an
	 * estimate of 4096 bytes, the hole is 4096 * 2 + 2 = 8194 hex characters. A token larger than
	 * the estimate aborts with "Not enough space".
	 */
	private void addDocumentTimeStamp(PdfSignatureAppearance sap, PdfPKCS7 pkcs7Signature, TSAClient tsa) throws Exception {
		int contentEstimated = tsa.getTokenSizeEstimate();

		PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfNames.ETSI_RFC3161);
		dic.put(PdfName.TYPE, PdfNames.DOCUMENT_TIMESTAMP);

		sap.setCryptoDictionary(dic);
		HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		exc.put(PdfName.CONTENTS, Integer.valueOf(contentEstimated * 2 + 2));
		sap.preClose(exc);

		InputStream data = sap.getRangeStream();
		byte[] dataToTimestamp = digest(data, "SHA1");

		byte[] timeStampToken = tsa.getTimeStampToken(pkcs7Signature, dataToTimestamp);

		if (contentEstimated < timeStampToken.length)
			throw new Exception("Not enough space");

		// Zero padding fills the hole exactly, as in signInternal.
		byte[] paddedTimestamp = new byte[contentEstimated];
		System.arraycopy(timeStampToken, 0, paddedTimestamp, 0, timeStampToken.length);

		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(paddedTimestamp).setHexWriting(true));
		sap.close(dic2);
	}
	
	public void setSignProperties(SignProperties props) {
		// A null here makes getSignProperties create a fresh PDFSignProperties on its next call.
		this.signProperties = props;
	}

	public SignProperties getSignProperties(){
		// Creates the PDF-specific defaults on first access, so the getters that go through this
		// method always see a non-null object.
		if(signProperties==null)
			signProperties = new PDFSignProperties();
		return this.signProperties;
	}
	
	public void setVerifyProperties(VerifyProperties props) {
		this.verifyProperties = props;
	}

	public VerifyProperties getVerifyProperties(){
		// Creates empty defaults on first access; verification and its timestamp client read
		// these, not the sign properties.
		if(verifyProperties==null)
			verifyProperties = new VerifyProperties();
		return this.verifyProperties;
	}

	/**
	 * Returns the signature field names in AcroFields order, leaving out any whose dictionary has
	 * /Type /DocTimeStamp.
	 */
	public List<String> getSignatureOnlyNames(PdfReader reader) {
		List<String> result = new ArrayList<String>();
		AcroFields acroFields = reader.getAcroFields();
		ArrayList<String> signatureNames = acroFields.getSignatureNames();
		for (String name : signatureNames) {
			PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(name);
			PdfName type = (PdfName) signatureDictionary.get(PdfName.TYPE);
			
			if(PdfNames.DOCUMENT_TIMESTAMP.equals(type)) continue; 
			result.add(name);
		}
		
		return result;
	}

	/**
	 * Reads the whole document into memory, because both PdfReader and PdfSignatureChanges need
	 * the bytes. Each changed object that is not a /Sig counts as an annotation of its parent
	 * signature. Each entry gets the signing certificate, signing time, first timestamp token and
	 * one reference with an empty URI. For example, two changed objects attributed to "Sig1" give
	 * Sig1's annotation list the values [1, 1].
	 */
	public List<SignatureInfo> getSignatures(InputStream document) throws IOException, UniPDFException, IllegalArgumentException {

		ArrayList<SignatureInfo> signatureInfos = new ArrayList<SignatureInfo>();
		try{
			byte[] documentToBytes = IOUtils.toByteArray(document);
			PdfReader reader = new PdfReader(documentToBytes);
			AcroFields acroFields = reader.getAcroFields();
			List<String> signatureNames = getSignatureOnlyNames(reader);
			
			PdfSignatureChanges myRevision = new PdfSignatureChanges(documentToBytes);
			
			List<PdfAnnotations> pdfAnnotationsList = new ArrayList<PdfAnnotations>();
			
			
			
			List<PdfRevisionObject> changedObject = myRevision.getChangedObject();
			Iterator<PdfRevisionObject> myIterator = changedObject.iterator();
			
			while (myIterator.hasNext()){
				PdfRevisionObject myObject = (PdfRevisionObject) myIterator.next();
				PdfAnnotations pdfAnnotations = new PdfAnnotations();
				// Signature objects themselves are skipped; only other changes are attributed to
				// signatures.
				if (!myObject.getType().equals(PdfName.SIG)) {
					if (addedPdfObjects == null){
						addedPdfObjects = new ArrayList<PdfRevisionObject>();
					}
					addedPdfObjects.add(myObject);
					pdfAnnotations.setSignatureName(myObject.getParentSignature());
					pdfAnnotations.setSignaturePosition(myObject.getSignaturePosition());
					pdfAnnotationsList.add(pdfAnnotations);
				}
			}
			
			for (String name : signatureNames) {

				PdfPKCS7 pk = acroFields.verifySignature(name);
				PDFSignatureInfo pdfSignatureInfo = new PDFSignatureInfo();
				pdfSignatureInfo.setId(name);
				// Reads the certificate without verifying the signature; use validate or verify
				// for integrity checks.
				pdfSignatureInfo.setCertificate(pk.getSigningCertificate());
				
				for (PdfAnnotations ann : pdfAnnotationsList) {
				    if (ann.getSignatureName().equals(name)) {	
				    	pdfSignatureInfo.getAnnotations().add(1);
				    }
				} 
				
				pdfSignatureInfo.setAnnotations(pdfSignatureInfo.getAnnotations());
				
				Calendar signDate = pk.getSignDate();
				if(signDate != null) {
					pdfSignatureInfo.setSigningTime(signDate.getTime());
				}
				
				TimeStampToken timeStampToken = pk.getTimeStampToken();
				if (timeStampToken != null) {
					// The same encoded token is stored both as the first timestamp and as the
					// first entry of the timestamp list.
					byte[] tokenContent = timeStampToken.getEncoded();
					pdfSignatureInfo.setFirstTimeStamp(tokenContent);
					pdfSignatureInfo.getSignatureTimeStamps().add(tokenContent);
				}
				pdfSignatureInfo.getSignedDataReferences().add(new SignedDataReference(new URI(""), null, null));
				signatureInfos.add(pdfSignatureInfo); 
			}

		}catch(InvalidPdfException ex){
			throw new IllegalArgumentException("Unsupported PDF file",ex);
		}catch (IllegalArgumentException ex){
			throw ex;
		} catch (Exception e){
			log.error("B\u0142\u0105d podczas pobierania informacji o podpisie PDF", e);
			throw new UniPDFException(e);
		}
		
		return signatureInfos;
	}
	
	/**
	 * Trims the configured name. A blank value gives SHA-256; any other value must be known to
	 * IAIK AlgorithmID and is returned as given, not normalized. For example, " sha256 " returns
	 * "sha256", which digest later maps to "SHA-256".
	 */
	public String getHashAlg() throws IllegalArgumentException{
		String value = (String)getSignProperties().get("pl.pelritec.procertum.pdf.defaultDigestAlg");
		value = StringUtils.trimToNull(value);
		if(value==null){
			log.debug("Using default hash algorithm: " + DEFAULT_HASH_ALGORITHM_NAME);
			return DEFAULT_HASH_ALGORITHM_NAME;
		}else{
			AlgorithmID algorithmId = AlgorithmID.getAlgorithmID(value);
			if(algorithmId==null){
				throw new IllegalArgumentException("Invalid PDF signature algorithm name: " + value);
			}else{
				return value;
			}
		}
	}

	
	/**
	 * Joins the non-blank parts in the order city, postal code, state, country, separated by "; ".
	 * City "Paris" and country "FR" give "Paris; FR"; with all four parts blank, the result is
	 * null.
	 */
	public String getSignatureProductionPlace(){
		
		SignProperties signProperties = getSignProperties();
		String city = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.city");
		String postalCode = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
		String state = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
		String country = (String) signProperties.get("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");
		
		StringBuilder sb = new StringBuilder();
		appendLocation(sb, city);
		appendLocation(sb, postalCode);
		appendLocation(sb, state);
		appendLocation(sb, country);
		
		return StringUtils.trimToNull(sb.toString());
	}

	/**
	 * The separator is skipped when the text already ends with ';', so city "A;" followed by
	 * postal code "1" gives "A;1".
	 */
	private StringBuilder appendLocation(StringBuilder sb, String value){
		if(StringUtils.isNotBlank(value)){
			if(sb.length()>0){
				if(!sb.toString().endsWith(";"))
					sb.append("; ");
			}
			sb.append(value);
		}
		return sb;
	}
	
	/**
	 * Becomes the signature's /Reason; null when the property is not set.
	 */
	public String getSignersDeclaration(){
		return (String)signProperties.get("pl.pelritec.procertum.sign.signer.declaration");
	}
	
	/**
	 * Accepts only an iText Rectangle under pdf.signature.rectangle. Any other value falls back to
	 * the box from (100,100) to (300,200), which is 200 by 100 points on the chosen page.
	 */
	protected com.lowagie.text.Rectangle getSignatureRectangle() throws ClassCastException{
		com.lowagie.text.Rectangle rectangle = null;
		
		Object value = getSignProperties().get("pdf.signature.rectangle");
		
		if(value!=null && value instanceof Rectangle){
				rectangle = (Rectangle)value;
		}
		
		if(rectangle==null){
			log.debug("Using default signature rectangle dimmenstions");
			rectangle = new com.lowagie.text.Rectangle(100, 100, 300, 200);
		}
		
		return rectangle;
	}
	
	private void validateInputs(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IllegalArgumentException{
		// All four arguments are checked before any certificate lookup or reading of the stream.
		if(document==null) { throw new IllegalArgumentException("document input stream is null"); }
		if(cert==null) { throw new IllegalArgumentException("signing certificate is null"); }
		if(privateKey == null) { throw new IllegalArgumentException("privateKey is null"); }
		if(os==null) { throw new IllegalArgumentException("document output stream is null"); }

	}

	private void validateSignInputs(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IllegalArgumentException, UniPDFException{
		validateInputs(document, cert, privateKey, os);
		try {
			// Certificate parsing and PKI errors are wrapped as UniPDFException, while a wrong key
			// usage is an IllegalArgumentException.
			if(!CertificateUsage.isForDigitalSignature(cert)) { throw new IllegalArgumentException("Certificate is not for digital signature purpose"); }
		} catch (CertificateException e) {
			throw new UniPDFException(e);
		} catch (PKIException e) {
			throw new UniPDFException(e);
		}
	}

	private void validateSingQualifiedInputs(InputStream document, X509Certificate cert, PrivateKey privateKey, OutputStream os) throws IllegalArgumentException, UniPDFException{
		validateInputs(document, cert, privateKey, os);
		try {
			// A non-qualified certificate is reported with the same non-repudiation error code
			// that verification uses.
			if(!CertificateUsage.isQualified(cert)) { throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateInfoUtil.getSubjectAndSerialNumberString(cert)); }
		} catch (CertificateException e) {
			throw new UniPDFException(e);
		}
	}		
	
	protected void validateVerifyInputs(InputStream document) {
		if (document == null){ throw new IllegalArgumentException("document input stream is null"); }
	}

	protected boolean isUseTimestamp() {
		// Off unless the property is the text "true", ignoring case and surrounding spaces.
		return isTrue("pdf.signature.use.timestamp");
	}
	
	protected boolean isSignatureVisible() {
		return isTrue("pdf.signature.visible");
	}
	
	/**
	 * A missing property or missing properties object counts as false.
	 */
	protected boolean isTrue(String keyName) {
		Boolean value = isPropertySetToTrue(keyName);
		if (value == null){ 
			return false;
		} else {
			return value.booleanValue();
		}
	}

	private Boolean isPropertySetToTrue(String keyName) {
		SignProperties signProperties = getSignProperties();
		if (signProperties == null){ return null; }
		Object value = signProperties.get(keyName);
		if(value==null){ return null; }
		// Uses toString, so a Boolean TRUE value works as well as the string "true"; any other
		// text gives false.
		return StringUtils.trimToEmpty(value.toString()).equalsIgnoreCase("true");
	}
	

	protected byte[] digest(PdfSignatureAppearance signatureAppearance, String algorithmName) throws NoSuchAlgorithmException,IOException, NoSuchProviderException {
		InputStream input = null;
		try{
			// Each getRangeStream call gives a new stream over the signed ranges; this one is
			// closed even when hashing fails.
			input = signatureAppearance.getRangeStream();
			return digest(input, algorithmName);
		}finally{
			IOUtils.closeQuietly(input);
		}
	}

	protected byte[] digest(InputStream data, String algorithmName) throws NoSuchAlgorithmException, IOException, NoSuchProviderException {
		// Always uses the SUN provider, so the algorithm name must be one SUN recognizes after
		// normalization.
		String providerName = "SUN";
		
		algorithmName = fixAlgNameToSunName(algorithmName);

		MessageDigest digest = MessageDigest.getInstance(algorithmName, providerName);
		DigestInputStream dis = new DigestInputStream(data, digest);
		// Reading the stream to the end through DigestInputStream feeds every byte into the
		// digest; the bytes themselves are discarded.
		IOUtils.copy(dis, new NullOutputStream());

		byte[] hash = digest.digest();
		return hash;
	}

	/**
	 * Maps only sha256, sha384 and sha512, ignoring case, to their hyphenated forms; any other
	 * name, such as "SHA1", passes through unchanged.
	 */
	private String fixAlgNameToSunName(String algorithmName) {
		if(algorithmName.equalsIgnoreCase("sha256")) return "SHA-256";
		if(algorithmName.equalsIgnoreCase("sha384")) return "SHA-384";
		if(algorithmName.equalsIgnoreCase("sha512")) return "SHA-512";
		return algorithmName;
	}
	

	public byte[] getSignaturePolicy() {
		return signaturePolicy;
	}

	/**
	 * Stores the array reference as given; it is read only when signing under a non-Basic profile.
	 */
	public void setSignaturePolicy(byte[] signaturePolicy) throws UniPDFException{
		this.signaturePolicy = signaturePolicy; 
	}

	/**
	 * The PdfReader is created before the try, so an unreadable document throws IOException
	 * directly. Everything after that is wrapped in UniPDFException. The timestamp is always
	 * appended incrementally, and the TSA client is configured from the sign properties.
	 */
	public void addDocumentTimeStamp(InputStream document, OutputStream out)
			throws IllegalArgumentException, IOException, UniPDFException {
				PdfReader reader = new PdfReader(document);
				PdfStamper stamper;
			try {
				boolean append = true; 
				stamper = PdfStamper.createSignature(reader, out, pdfVersion, null, append);
				PdfSignatureAppearance signatureAppearance = stamper.getSignatureAppearance();
				
				BaseFont bfTimesNewRoman = BaseFont.createFont("Times-Roman",
						"Cp1250", true);
				Font layer2Font = new Font(bfTimesNewRoman);
				signatureAppearance.setLayer2Font(layer2Font);
				
				TSAClient tsc = new UniTSAClient(getSignProperties());
				addDocumentTimeStamp(signatureAppearance, null, tsc);
			} catch (DocumentException e) {
				throw new UniPDFException(e);
			} catch (Exception e) {
				throw new UniPDFException(e);
			}

	}

	public void propertyChange(PropertyChangeEvent evt) {
		// The verifier fires this event when a document timestamp should be added; verifyInternal
		// checks the flag once every signature has been verified.
		if (evt.getPropertyName().equals("ADD_DOCUMENT_TIME_STAMP")) {
			addDocumentTimestamp = true;
		}
		
	}
	
	public byte[] getUserPassword()
	{
		// Only a byte[] value counts as a password; a String or any other type is treated as
		// absent.
		Object value = getSignProperties().get("pdf.user.password");
		if(null!=value && value instanceof byte[]) return (byte[])value;
		return null;
	}
	
	public byte[] getOwnerPassword()
	{
		// Like the user password, this is accepted only as byte[]; signInternal prefers it when
		// opening the document.
		Object value = getSignProperties().get("pdf.owner.password");
		if(null!=value && value instanceof byte[]) return (byte[])value;
		return null;
	}
	
}
