/*
 * Verifies XAdES signatures in one parsed XML document, leaving the check of a single signature
 * element to subclasses through verifySignatureElement. verifyAllSignatures and
 * verifySignatureById run the same steps. They check reference consistency across the whole
 * document, pick the signature element or elements, and unmarshal each with the IAIK provider. For
 * signatures that are not countersignatures, they match caller-supplied data sources to References
 * and check enveloping data against them. They then build the validate and extension contexts
 * before calling the subclass. Per-signature state lives in protected fields that resetState
 * clears, and subclasses use the protected helpers to check the signer path, caution period,
 * time-stamp certificates and CompleteCertificateRefs.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.CryptoContextUtil;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;
import pl.pelritec.procertum.xades.XAdESSignatureUtil.ReferenceType;
import pl.pelritec.procertum.xades.XAdESSignatureUtil.SignatureEntry;

/**
 * All verification state is kept in instance fields without synchronization, so overlapping calls
 * on one instance would overwrite each other's signature, contexts and collected revocation data.
 */
abstract class AbstractXAdESVerifier {
	
	protected static final Logger logger = LoggerFactory.getLogger(AbstractXAdESVerifier.class);
	
	/**
	 * Parsed once by the constructor and kept for the instance's lifetime; every verification call
	 * and writeDocument work on this same DOM, and resetState never touches it.
	 */
	protected Document document = null;
	/**
	 * Rebuilt for each verified signature after unmarshalling; carries the same dereferencer as
	 * validateContext so detached data resolves the same way in both.
	 */
	protected DOMExtensionContext extensionContext = null;
	/**
	 * Created per signature element in verifyAllSignatures or verifySignatureById before the
	 * signature is unmarshalled from it.
	 */
	protected DOMValidateContext validateContext = null;
	/**
	 * The unmarshalled signature currently being verified; the helpers (checkCautionPeriod,
	 * verifySignerCertificate) read it, so they only make sense after a verify method has set it.
	 */
	protected XAdESSignature signature = null;
	/**
	 * The default instance is replaced by whatever the constructor receives, once the document has
	 * parsed without error.
	 */
	protected VerifyProperties verifyProperties = new VerifyProperties();
	/**
	 * Makes verifySignerCertificate run path building, policy, caution-period and revocation
	 * checks at most once per signature; resetState sets it back to false.
	 */
	protected boolean signerCertVerified = false;
	/**
	 * Must be set before verifySignerCertificate or verifyCertificatesAgainstRefs is called, since
	 * both use it; within this class only resetState assigns it, to null.
	 */
	protected X509Certificate signerCertificate;
	/**
	 * Passed with crls and ocspResponses to SignaturePolicyChecker.checkRevocationStatus for the
	 * signer's path; resetState replaces all three with new empty lists.
	 */
	protected List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	protected List<X509CRL> crls = new ArrayList<X509CRL>(); 
	protected List<byte[]> ocspResponses = new ArrayList<byte[]>();
	
	/**
	 * Records per-task outcomes such as SIGNER_CERT_PATH_BUILDING; recreated by resetState, so
	 * subclasses reading it through getCheckList see only the current signature's results.
	 */
	private SigVerCheckList checkList = new SigVerCheckList();
	
	/**
	 * Static, so the debug flag and stream are shared by every verifier instance and set once when
	 * the class loads.
	 */
	protected static boolean debugEnabled = false;
	/**
	 * When debugging is on, this stream is handed to the IAIK contexts under the
	 * iaik.xml.crypto.debug.OutputStream property.
	 */
	protected static OutputStream debugStream = System.out;
	
	protected ValidationDataFormat dataFormat = ValidationDataFormat.XADES; 
	
	static {
		// BooleanUtils.toBoolean accepts values such as "true", "on" or "yes" regardless of case;
		// anything else, including the default, leaves debugging off.
		debugEnabled = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug", "false"));
		String debugFile = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug.filename", "");
		// The file is opened whenever a name is configured, whether or not debugging is enabled;
		// if it cannot be opened the error is logged and output stays on System.out.
		if (!StringUtils.isBlank(debugFile)) {
			try {
				debugStream = new FileOutputStream(debugFile);
			} catch (FileNotFoundException e) {
				logger.error("", e);
			}			
		}
	}	
	
	/**
	 * Maps a reference Id or URI to the data source for it, in three passes. Sources that name a
	 * reference are bound first, with the Id taking precedence over the URI. References already
	 * bound, and ENVELOPED ones, are then dropped. Unnamed sources take the remaining references
	 * in list order. Example: references R1 (Id a), R2 (URI b), R3 (URI c) with sources S1 (Id a)
	 * and S2 (unnamed) give {a:S1, b:S2}.
	 */
	private Map<String, ReferenceDataSource> matchDataSources(XAdESSignature signature, Map<Reference, Map<String, String>> referenceOptions, ReferenceDataSource... dataSources) throws IOException, SAXException, ParserConfigurationException {
		Map<String, ReferenceDataSource> result = new HashMap<String, ReferenceDataSource>();
		
		logger.debug("Przetwarzanie źródeł danych o określonym identyfikarorze referencji");
		for(ReferenceDataSource ds : dataSources) {
			String refId = ds.getReferenceID();
			String refUri = ds.getReferenceURI();
			
			// The URI branch below is consulted only when the source's reference Id is empty, so a
			// source giving both is matched by Id alone.
			if(!StringUtils.isEmpty(refId)) {
				Object[] params = {ds.getReferenceID(), ds.getReferenceURI()}; 
				logger.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", params);
				// A named source that matches no Reference fails the whole call with
				// IllegalArgumentException instead of being ignored.
				Reference signedRef = XAdESSignatureUtil.findReferenceById(signature, refId);
				if(null == signedRef) {
					String eMsg = "There is no Reference with Id " + refId + " in XAdES signature";
					logger.error(eMsg);
					throw new IllegalArgumentException(eMsg);
				}
				
				ReferenceType type = XAdESSignatureUtil.getReferenceType(signedRef, document);
				
				// Data sources are refused for ENVELOPED references, and the call fails instead of
				// skipping the source.
				if(ReferenceType.ENVELOPED == type) {
					logger.error("Nie można przekazywać źródeł danych dla referencji typu ENVELOPED");
					throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
				}
				
				logger.debug("Dodawanie źródła danych do mapy");
				// Two sources naming the same Id leave only the later one in the map.
				result.put(refId, ds);
			}
			else if(!StringUtils.isEmpty(refUri)) {
				Object[] params = {ds.getReferenceID(), ds.getReferenceURI()}; 
				logger.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", params);
				Reference signedRef = XAdESSignatureUtil.findReferenceByUri(signature, refUri);
				if(null == signedRef) {
					String eMsg = "There is no Reference with URI " + refUri + " in XAdES signature";
					logger.error(eMsg);
					throw new IllegalArgumentException(eMsg);
				}
				
				ReferenceType type = XAdESSignatureUtil.getReferenceType(signedRef, document);
				
				if(ReferenceType.ENVELOPED == type) {
					logger.error("Nie można przekazywać źródeł danych dla referencji typu ENVELOPED");
					throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
				}
				
				logger.debug("Dodawanie źródła danych do mapy");
				result.put(refUri, ds);
			}
		}
		
		// From here on the list holds only references still free for unnamed sources.
		List<Reference> allReferences = XAdESSignatureUtil.getReferences(signature);		
		//usuwanie refarencji wykorzystanych
		Iterator<Reference> referencesIt = allReferences.iterator();
		while(referencesIt.hasNext()) {
			Reference ref = referencesIt.next();
			// A reference is treated as taken if either its Id or its URI is a key, because the
			// first pass may have keyed it by either.
			if(null != result.get(ref.getId())) {
				referencesIt.remove();
				continue;
			}
			
			if(null != result.get(ref.getURI())) {
				referencesIt.remove();
				continue;
			}
			
			if(XAdESSignatureUtil.getReferenceType(ref, document) == ReferenceType.ENVELOPED) {
				referencesIt.remove();
				continue;
			}
		}
		
		logger.debug("Przetwarzanie źródeł danych o nieokreślonym identyfikatorze referencji");
		// Second pass: sources with neither Id nor URI are assigned positionally to what remains.
		for(ReferenceDataSource ds : dataSources) {
			String refId = ds.getReferenceID();
			String refUri = ds.getReferenceURI();
			
			if(StringUtils.isEmpty(refId) && StringUtils.isEmpty(refUri)) {
				
				Object[] params = {ds.getReferenceID(), ds.getReferenceURI()}; 
				logger.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", params);
				
				// More unnamed sources than free references is an error. For example, two unnamed
				// sources against one free reference fail on the second.
				if(allReferences.size() == 0) {
					logger.error("Podpis zawiera mniej referencji niż przekazano źródeł danych");
					throw new IllegalArgumentException("There is not such reference in XAdES signature");
				}
				
				Reference ref = allReferences.get(0);
				String id = null;
				// The key is the reference's Id if present, else its URI; a reference with neither
				// gets no map entry, yet is still consumed below, so its source is dropped.
				if(StringUtils.isNotEmpty((id = ref.getId()))) {
					logger.debug("Dodawanie źródła danych o id: {} do mapy", id);
					result.put(id, ds);
				}
				else {
					String uri = null;
					if(StringUtils.isNotEmpty(uri = ref.getURI())) {
						logger.debug("Dodawanie źródła danych o URI: {} do mapy", uri);
						result.put(uri, ds);
					}
				}
				// Removing the consumed reference makes the next unnamed source take the following
				// one.
				allReferences.remove(ref);
			}
		}
		return result;		
	}
	
	/**
	 * Recomputes a Reference's digest over caller-supplied data and compares it with the stored
	 * DigestValue. The data is rebuilt into a Data object and run through the Reference's
	 * transforms in order. If the result is still a node set it is canonicalised, then digested
	 * with the Reference's own algorithm. Returns false on a digest mismatch, and parser,
	 * algorithm and transform failures become PKIException with EXTERNAL_EXCEPTION.
	 */
	private boolean verifyReferenceData(Reference ref, Document doc, InputStream data, Map<String, String> additionalNamespaces) throws IOException, PKIException {
		try {
			logger.debug("Rozpoczęcie testowania zgodności danych i referencji id: " + ref.getId());
			Map<String, String> nsMap = new HashMap<String, String>();
			
			logger.debug("Pobranie obiektu reprezentującego dane podpisane referencją, zbudowanego na podstawie przekazanych danych");
			Data dataObject = XAdESSignatureUtil.buildSignedData(ref, doc, data, nsMap);
			// When buildSignedData yields nothing there is nothing to compare, and the reference
			// counts as matching.
			if(null == dataObject) return true;
			
			//uzupelnienie mapy namespaces
			nsMap.putAll(DOMUtil.getNameSpaceMap(doc));
			if(null != additionalNamespaces) nsMap.putAll(additionalNamespaces);
			
			DOMExtensionContext verContext = new DOMExtensionContext();
			// A separate context is used here so these transforms do not share state with the
			// signature's own validate context; reference caching follows the debug flag.
			verContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
			if(debugEnabled) {
			  verContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
			}
	
			// set any namespaces needed in the signature
			for (Iterator<Map.Entry<String, String>> it = nsMap.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it
						.next();
				// nsMap is keyed by prefix with the namespace URI as value, hence the swapped
				// arguments to putNamespacePrefix(namespaceURI, prefix).
				verContext.putNamespacePrefix(entry.getValue(), entry.getKey());
			}
				
			logger.debug("Pobranie listy transformat z referencji");
			List<TransformService> transforms = XAdESSignatureUtil.getTransforms(ref, nsMap);
			// perform each transform
			for (Iterator<TransformService> it = transforms.iterator(); it.hasNext();) {
				TransformService transformService = (TransformService) it.next();
				logger.debug("Przetwarzanie danych - transformata: " + transformService.getAlgorithm());
				dataObject = transformService.transform(dataObject, verContext);
			}
			// now if the data has not been converted into octets,
			// apply the canonical XML implementation				
			OctetStreamData octetData;
			// A node-set result is turned into octets with inclusive canonical XML, the default
			// XML Signature applies before digesting node sets.
			if (dataObject instanceof DOMNodeSetData) {
				TransformService transformService =
				TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
				octetData =	(OctetStreamData)transformService.transform(dataObject, verContext);
			}
			else {
				// Any non-node-set result is assumed to be an octet stream already; another Data
				// type would fail this cast with ClassCastException.
				octetData = (OctetStreamData)dataObject;
			}
			
			byte[] octets = IOUtils.toByteArray(octetData.getOctetStream());

			byte[] digestValue = Digest.digest(octets, ref.getDigestMethod().getAlgorithm());			
			if(logger.isDebugEnabled()) {				
				logger.debug("Obliczono skrót z przekazanych danych: " + Base64.encode(digestValue));
				logger.debug("Skrót z referencji: " + Base64.encode(ref.getDigestValue()));
			}
            // The match is exact, byte for byte. A digest of a different length, for example from
            // another algorithm, never matches.
            return Arrays.equals(digestValue, ref.getDigestValue());

		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	/**
	 * Checks caller data against enveloping references only; detached ones are handled through the
	 * dereferencer during core validation instead. For each BINARY_ENVELOPING or XML_ENVELOPING
	 * reference the source is looked up by Id, then by URI. References without a source are
	 * skipped. A mismatch throws UniXAdESException carrying the reference Id.
	 */
	private void verifySignedDataReferences(Document doc, XAdESSignature signature, Map<String, ReferenceDataSource> dataSources, Map<Reference, Map<String, String>> referenceOptions) throws DOMException, IOException, UniXAdESException, PKIException {
		logger.debug("Pobieranie referencji do podpisanych danych z podpisu");
		List<Reference> references = XAdESSignatureUtil.getReferences(signature);
		for(Reference ref : references) {
			logger.debug("Analiza referencji Id: {} URI: {}", ref.getId(), ref.getURI());
			ReferenceType type = XAdESSignatureUtil.getReferenceType(ref, doc);
			
			if(ReferenceType.BINARY_ENVELOPING != type && ReferenceType.XML_ENVELOPING != type) {
				logger.debug("Referencja nie jest typu ENVELOPING - zostanie pominięta");
				continue;
			}
			
			logger.debug("Referencja jest typu ENVELOPING - będzie przetwarzana");
			
			// A reference without an Id looks up null here, which finds nothing because
			// matchDataSources stores only non-empty keys.
			ReferenceDataSource ds = dataSources.get(ref.getId());
			
			if(null == ds) {
				ds = dataSources.get(ref.getURI());
			}
			
			if(null == ds) {
				logger.debug("W mapie źródeł danych nie przekazano źródła danych powiązanego z przetwarzaną referencją");
				continue;
			}
			logger.debug("W mapie źródeł danych przekazano źródło danych powiązane z przetwarzaną referencją");
			
			switch (type) {
			case BINARY_ENVELOPING:
				logger.debug("Pobieranie podpisanych danych z podpisu");
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				XAdESSignatureUtil.extractSignedData(doc, signature, ref.getId(), buffer);
				logger.debug("Porównywanie pobranych danych z referencji z danymi w źródle danych");
				// Binary content is compared as raw bytes taken out of the signature, with no
				// transforms or digesting involved.
				if(!IOUtils.contentEquals(ds.getInputStream(), new ByteArrayInputStream(buffer.toByteArray()))) {
					logger.error("Dane podpisane referencją są inne niż dane w źródle danych");
					throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, ref.getId());
				}
				logger.debug("Dane pobrane z podpisu są takie same jak dane w źródle danych");
				break;
				
			default:
				logger.debug("Weryfikacja zgodności danych z referencji z danymi w źródle danych");
				// Callers in this class pass an empty options map, so this yields null and only
				// the data's and document's namespaces apply.
				if(!verifyReferenceData(ref, doc, ds.getInputStream(), referenceOptions.get(ref))) {
					logger.error("Dane podpisane referencją są inne niż dane w źródle danych");
					throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, ref.getId());
				}
				logger.debug("Dane podpisane referencją są takie same jak dane w źródle danych");
				break;
			}
		}
		logger.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi zakończona.");
	}
	
	/**
	 * Builds a dereferencer that serves caller data for DETACHED references, keyed by each
	 * reference's URI, so core validation reads that content from the source. Enveloping or
	 * enveloped references are never registered, even if a source was matched to them. A
	 * dereferencer object is returned even when nothing was registered.
	 */
	private URIDereferencer createDereferencer(XAdESSignature signature, Map<String, ReferenceDataSource> dataSources) {
		DataSourceDereferencer dereferencer = new DataSourceDereferencer();
		for(Object obj : signature.getSignedInfo().getReferences()) {
			Reference ref = (Reference)obj;			
			ReferenceDataSource ds = null;
			
			// Lookup order mirrors matchDataSources: Id first, then URI.
			if(StringUtils.isNotEmpty(ref.getId())) {
				ds = dataSources.get(ref.getId());
			}
			
			if(ds == null && StringUtils.isNotEmpty(ref.getURI())) {
				ds = dataSources.get(ref.getURI());
			}
			
			ReferenceType type = XAdESSignatureUtil.getReferenceType(ref, document);
			if(null != ds && type == ReferenceType.DETACHED) {
				dereferencer.addDataSource(ref.getURI(), ds);
			}
		}
		return dereferencer;
	}	
	
	
	/**
	 * Prepares the XAdES extension context for the current document, with caching off and the ds
	 * and xades prefixes bound. An optional dereferencer is attached. The base is always turned
	 * into a file: URI through java.io.File, so a relative path such as "." resolves against the
	 * working directory.
	 */
	private DOMExtensionContext createExtensionContext(String baseUri, URIDereferencer dereferencer) throws XPathExpressionException {
		DOMExtensionContext result = CryptoContextUtil.createExtensionContext(document);
		result.setProperty("javax.xml.crypto.dsig.cacheReference", false);
		result.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		result.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
		result.setBaseURI((new File(baseUri)).toURI().toASCIIString()); //$NON-NLS-1$
		if(null != dereferencer) result.setURIDereferencer(dereferencer);
		return result;
	}
	
	/**
	 * The whole stream is parsed into the document before anything else; parser and marshalling
	 * failures become PKIException and no instance is created.
	 */
	protected AbstractXAdESVerifier(InputStream documentStream, VerifyProperties verifyProperties) throws IOException, PKIException {
		super();
		
		try {
			document = XAdESSignatureUtil.parseDocument(documentStream);
			this.verifyProperties = verifyProperties;
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	/**
	 * Sprawdza, czy od czasu podpisu upłynął okres karencji (CautionPeriod) określony w polityce podpisu
	 */
	protected void checkCautionPeriod(XMLSignaturePolicy policy, Date currentDate) throws UniXAdESVerifyException, PKIException {
		// A null date means "now"; verifySignerCertificate always passes null, so its
		// caution-period check uses the current time, not its own currentDate.
		if(null == currentDate) {
			currentDate = new Date();
		}
		XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);		
		DeltaTime deltaTimeTTS = policyInfo.getCautionPeriodTTS();
		
		Date time = null;
		
		// A policy without a caution period skips the check entirely.
		if(null != deltaTimeTTS) {
			logger.debug(
				"Kontrolujemy czas jaki upłynął od wystawienia znacznika czasu lub czasu podpisu."
				+ " CautionPeriod:"
				+ " DeltaSeconds = " + deltaTimeTTS.getDeltaSeconds()
				+ " DeltaMinutes = " + deltaTimeTTS.getDeltaMinutes()
				+ " DeltaHours = " + deltaTimeTTS.getDeltaHours()
				+ " DeltaDays = " + deltaTimeTTS.getDeltaDays()
			);
			
			// Elapsed time is measured from the SigningTime signed property only; when the
			// property or its date is missing, nothing is checked.
			SigningTime signingTimeProp = (SigningTime)XAdESSignatureUtil.getSignatureProperty(signature, ObjectID.signingTime);
			if(null != signingTimeProp) {
				time = signingTimeProp.getDate();
			}
			
			if(null != time) {
				logger.debug("Czas od testu CautionPeriod: " + time.toString() + " czas do testu CautionPeriod: " + currentDate.toString());
			}
			else {
				logger.debug("Nie określony czas od testu CautionPeriod");			
			}
			
			// The check fails when the elapsed time compares less than or equal to the caution
			// period, so exactly reaching it also fails. For example, with a one-hour period,
			// signing at 10:00 and checking at 10:30 throws.
			if(time != null && DeltaTime.calculateDeltaTime(time, currentDate).compare(deltaTimeTTS) <= 0) {
				logger.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i stworzeniem struktury XAdES-C lub XAdES-X-L");
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED, 
						DateFormatUtils.format(time, "yyyy-MM-dd HH:mm:ss"), 
						DateTimeUtil.formatDeltaTime(deltaTimeTTS)
					);
			}
		}
	}
	
	
	/**
	 * Buduje ścieżkę certyfikacji, sprawdza czy ścieżka jest zgodna z polityką oraz sprawdza czy certyfikat podpisu nie został unieważniony
	 */
	protected void verifySignerCertificate(XMLSignaturePolicy signaturePolicy, boolean onlineValidation, Date currentDate) throws IOException, UniXAdESVerifyException, PKIException {
		// A second call for the same signature returns here; only resetState makes the full check
		// run again.
		if(signerCertVerified) {
			logger.debug("Certyfikat podpisujący został już zweryfikowany");
			return;
		}
		
		logger.debug("Certyfikat podpisujący nie został jeszcze zweryfikowany");
		// Budowanie sciezki certyfikacji
		logger.info("Budowanie ścieżki certyfikacji certyfikatu podpisującego");
		// The path is built from signerCertificate, which must already be set.
		CertificationPath ce = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signerCertificate);
		
		logger.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
		/*
		 * Sprawdzenie czy certyfikat podpisujący jest zgodny z polityką podpisu
		 */
		SignaturePolicyChecker.checkPolicyCompliance(signaturePolicy, ce, onlineValidation);
		
		// Reached only if checkPolicyCompliance returned normally, so success is recorded only
		// after the path matched the policy.
		getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);
		
		/*
		 * Sprawdzenie czy minął odpowiedni dla danej polityki okres czasu
		 */		
		checkCautionPeriod(signaturePolicy, null);

		/*
		 * Sprawdzenie czy certyfikat nie jest unieważniony na listach CRL i OCSP
		 */				

		logger.info("Sprawdzenie statusu certyfikatu podpisującego sygnatury id: " + signature.getId() + " na listach CRL i OCSP zgodnie z polityką podpisu");
		// currentDate is used here for revocation, while the caution-period check above used the
		// current time.
		SignaturePolicyChecker.checkRevocationStatus(signaturePolicy, ce, currentDate, certificates, crls, ocspResponses, onlineValidation);
		
		// Set last, so a failure in any step leaves it false and a later call repeats every step.
		signerCertVerified = true;
	}
	
	
	/**
	 * Weryfikuje ścieżkę certyfikacji certyfikatu serwera znacznika czasu
	 */
	protected void verifyTimeStampServer(XAdESTimeStamp xadesTimeStamp, XMLSignaturePolicy signaturePolicy, boolean onlineValidation, Date currentDate) throws IOException, UniXAdESVerifyException, PKIException {
		// Guarded so the subject and serial string is only built when debug logging is on.
		if(logger.isDebugEnabled()) {
			logger.debug("Weryfikacja certyfikatu serwera znacznika czasu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(xadesTimeStamp.getTimeStampToken().getTSACertificate()));
		}
		// Local lists keep the time-stamp authority's path data apart from the signer's
		// certificates, crls and ocspResponses fields.
		List<X509Certificate> tspCertificates = new ArrayList<X509Certificate>();
		List<X509CRL> tspCrls = new ArrayList<X509CRL>();
		List<byte[]> tspOcspResponses = new ArrayList<byte[]>();
		try {
			XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
			// Revocation requirements for the end certificate and for CA certificates both depend
			// on the policy and on whether online validation is allowed.
			EnuRevReq endEnuRevReqTTS = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, onlineValidation);
			EnuRevReq caEnuRevReqTTS = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, onlineValidation);
			
			// Uses the Ext path verification, which receives empty lists.
			// verifyTimeStampCertificate instead verifies only on data the caller supplies.
			UniX509Factory.getInstance().verifyCertificationPathExt(xadesTimeStamp.getTimeStampToken().getTSACertificate(), endEnuRevReqTTS, caEnuRevReqTTS, currentDate, null, tspCertificates, tspCrls, tspOcspResponses);

		} catch (NoSuchProviderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			// Status failures keep their error code and parameters but surface as a verification
			// error, not as an external exception.
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
	}
	
	/**
	 * Weryfikuje certyfikat podpisu znacznika czasu w oparciu o dane przekazane w parametrach
	 */
	protected void verifyTimeStampCertificate(XAdESTimeStamp xadesTimeStamp, List<X509Certificate> tsCertificates, List<X509CRL> tsCrls, List<byte[]> tsOcspResponses, XMLSignaturePolicy signaturePolicy, boolean onlineValidation, Date currentDate) throws IOException, UniXAdESVerifyException, PKIException {
		if(logger.isDebugEnabled()) {
			logger.debug("Weryfikacja certyfikatu znacznika czasu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(xadesTimeStamp.getTimeStampToken().getTSACertificate()));
		}
		try {
			XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
			EnuRevReq endEnuRevReqTTS = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, onlineValidation);
			EnuRevReq caEnuRevReqTTS = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, onlineValidation);
			
			// Verification is limited to the given certificates, CRLs and OCSP responses, for
			// example ones carried in the signature.
			UniX509Factory.getInstance().verifyCertificationPathOnGivenData((X509Certificate)xadesTimeStamp.getTimeStampToken().getTSACertificate(), endEnuRevReqTTS, caEnuRevReqTTS, currentDate, null, null, tsCertificates, tsCrls, tsOcspResponses);

		} catch (NoSuchProviderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
	}
	
	/**
	 * Sprawdza czy dany certyfikat znajduje się w CompleteCertificateRefs
	 */
	protected boolean matchesCertificateRef(X509Certificate certificate, CompleteCertificateRefs certRefs) throws IOException, PKIException {
		// Returns true at the first CertID whose digest, issuer name and serial number all match
		// the certificate, and false if none does, including for an empty list.
		List<CertID> refs = certRefs.getCertRefs();		
		try {
			for(CertID ref : refs) {
				logger.debug("Szukanie w CompleteCertificateRefs elementu odpowiadającego certyfikatowi: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
				// The digest is recomputed for each CertID because every reference names its own
				// digest algorithm.
				byte[] digest = Digest.digest(certificate.getEncoded(), ref.getCertDigest().getDigestMethod().getAlgorithm());
				logger.debug("Porównanie skrótu certyfikatu ze ścieżki ze skrótem zawartym w elemencie atrybutu CompleteCertificateRefs");
				if( !Arrays.equals(digest, ref.getCertDigest().getDigestValue())) {
					logger.debug("Skrót zawarty w elemencie atrybutu CompleteCertificateRefs jest inny niż skrót certyfikatu ze ścieżki");
					continue;
				}
				
				logger.debug("Skrót certyfikatu ze ścieżki jest zgodna z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				logger.debug("Porównanie nazwy wystawcy certyfikatu ze ścieżki z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				// X500Principal.equals compares canonical forms, so issuer names that differ only
				// in spacing or case of attribute types still match.
				X500Principal issuer = new X500Principal(ref.getIssuerSerial().getIssuerName());
				if( !certificate.getIssuerX500Principal().equals(issuer)) {
					logger.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
					continue;
				}
				
				logger.debug("Nazwa wystawcy certyfikatu ze ścieżki jest zgodna z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				logger.debug("Porównanie numeru seryjnego certyfikatu ze ścieżki z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");
				if( !certificate.getSerialNumber().equals(ref.getIssuerSerial().getSerialNumber())) {
					logger.debug("Numer seryjny certyfikatu zawarty w elemencie atrybutu CompleteCertificateRefs jest inny niż numer seryjny certyfikatu ze ścieżki");
					continue;
				}
				logger.debug("Numer seryjny certyfikatu ze ścieżki jest zgodny z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");
				
				logger.debug("Znaleziono w CompleteCertificateRefs element odpowiadający certyfikatowi: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
				return true;
			}
		} catch (CertificateEncodingException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	
		return false;
		
	}
	
	/**
	 * Every certificate except the signer's must have a matching CertID, else verification fails
	 * naming that certificate. The signer's certificate is recognised by identical DER encoding.
	 * Each certificate, signer included, also goes through checkUnsupportedCriticalExceptions. An
	 * empty collection passes.
	 */
	protected void verifyCertificatesAgainstRefs(CompleteCertificateRefs refs, Collection<X509Certificate> certificates) throws IOException, UniXAdESVerifyException, PKIException {
		try {
			logger.debug("Kontrola zgodnośći elementów atrybutu CompleteCertificateRefs z certyfikatami ścieżki certyfikacji");
			for(X509Certificate cert : certificates) {
				// certyfikat podpisujący nie musi występować w CompleteCertificateRefs
				if(!Arrays.equals(cert.getEncoded(), signerCertificate.getEncoded()) && !matchesCertificateRef(cert, refs)) {
					throw new UniXAdESVerifyException(
							PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_COMPLETE_CERTIFICATE_REFS, 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
						);
				}
				
				CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);
			}
			logger.debug("Elementy atrybutu CompleteCertificateRefs są zgodne z certyfikatami ścieżki certyfikacji");
			
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
	}
	
	protected void verifyCertificateValues(CompleteCertificateRefs refs, CertificateValues values) throws IOException, UniXAdESVerifyException, PKIException {
		// Encapsulated certificates are unwrapped so the same reference check applies to them.
		// Every certificate in CertificateValues except the signer's needs a
		// CompleteCertificateRefs entry.
		List<EncapsulatedX509Certificate> certs = values.getCertificates();
		List<X509Certificate> cv = new ArrayList<X509Certificate>();
		for(EncapsulatedX509Certificate cert : certs) {
			cv.add(cert.getX509Certificate());
		}
		this.verifyCertificatesAgainstRefs(refs, cv);
	}
		
	protected void serializeElement(Element el, OutputStream os) throws IOException {
		try {
		     //To serialize the Element, create an LSSerializer
		     DOMImplementationLS lsImpl = (DOMImplementationLS)DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
		     LSSerializer writer = lsImpl.createLSSerializer();
		     LSOutput lsOutput = lsImpl.createLSOutput();
			 lsOutput.setByteStream(os);
			 
			 //Serialize to the output stream
		     writer.write(el, lsOutput);
	
		} catch ( Exception e ) {
			// Any exception while obtaining or running the serializer stops here, so callers get
			// no exception for a failed serialization.
			os.write("".getBytes());
		}		
	}	
	
	/**
	 * Called once per selected element after signature, validateContext and extensionContext are
	 * set. For countersignatures no data sources were matched and no dereferencer was installed.
	 */
	protected abstract void verifySignatureElement(Element el, boolean isCountersignature, XMLSignaturePolicy signaturePolicy, boolean onLineValidation) throws IOException, UniXAdESVerifyException, PKIException;
		
	/**
	 * Weryfikuje wszystkie sygnatury po kolei, rozpoczynając od ostatniej sygnatury
	 * @param documentBaseURI Bazowy identyfikator URI dokumentu URI dla dokumentów, 
	 *                                    względem których podpis jest składany np. http://site.example/path/
	 * 				  Wykorzystywany do rozwiązywania odwołań doczepionych
	 */
	public final void verifyAllSignatures(String documentBaseURI, boolean onLineValidation, XMLSignaturePolicy signaturePolicy, ReferenceDataSource ... referenceDataSource) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {		
		logger.info("Weryfikacja wszystkich sygnatur w podpisie");
		
		// Both document-wide consistency checks run before any signature is touched, so one
		// inconsistent pair fails the whole verification.
		if(!XAdESSignatureUtil.checkEquivalentSignatureReferences(document)) {
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
		}
		
		if(!XAdESSignatureUtil.checkCountersignatureReferences(document)) {
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
		}
		
		List<SignatureEntry> signatures = XAdESSignatureUtil.getSignatureEntries(document, false);
		if(0 == signatures.size()) {
			throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
		}
		
		// A null base URI falls back to the current directory.
		if(documentBaseURI == null) documentBaseURI = ".";

		// Signatures are verified from last to first, with state reset before each. Entries [A, B,
		// C] are checked as C, B, A, and the fields finally describe A.
		for(int ii = signatures.size() - 1 ; ii >= 0 ; ii--) {
			resetState();
			Element signatureElement = signatures.get(ii).getElement();
			boolean countersignature = signatures.get(ii).isCountersignature();
			
			// The validate context is rebuilt for each element so earlier properties and
			// dereferencers do not carry over.
			validateContext = CryptoContextUtil.createValidateContext(null, signatureElement, document);
			validateContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
			validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
			validateContext.setDefaultNamespacePrefix("");
		    validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
		    if(debugEnabled) {
		      validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
		    }
			validateContext.setBaseURI((new File(documentBaseURI)).toURI().toASCIIString()); //$NON-NLS-1$
			
			try {
				XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
		    	// unmarshal the XMLSignature
		    	signature = (XAdESSignature)factory.unmarshalXMLSignature(validateContext);
		    	URIDereferencer dereferencer = null;
		    	// The same data sources are matched independently against each signature that is
		    	// not a countersignature; countersignatures skip matching and enveloping-data
		    	// checks.
		    	if(!countersignature) {
		        	// Left empty, so verifyReferenceData later receives no extra namespaces.
		        	Map<Reference, Map<String, String>> refOpts = new HashMap<Reference, Map<String, String>>();
		    		Map<String, ReferenceDataSource> dataSources = matchDataSources(signature, refOpts, referenceDataSource);
			    	dereferencer = createDereferencer(signature, dataSources);
			    	if(null != dereferencer) validateContext.setURIDereferencer(dereferencer);
					logger.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi.");
					verifySignedDataReferences(document, signature, dataSources, refOpts);
		    	}
		    	// Built after the dereferencer so detached content resolves the same way in XAdES
		    	// property processing as in core validation.
		    	extensionContext = createExtensionContext(documentBaseURI, dereferencer);				
			} catch (XPathExpressionException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (MarshalException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (SAXException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (ParserConfigurationException e) {
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} 
			// Called outside the try block, so exceptions from the subclass propagate unwrapped.
			verifySignatureElement(signatureElement, signatures.get(ii).isCountersignature(), signaturePolicy, onLineValidation);
		}
		logger.info("Weryfikacja wszystkich sygnatur w podpisie zakończona");
	}

	/**
	 * Weryfikuje sygnaturę o zadanym id
	 * @param documentBaseURI Bazowy identyfikator URI dokumentu URI dla dokumentów, 
	 *                                    względem których podpis jest składany np. http://site.example/path/
	 * 				  Wykorzystywany do rozwiązywania odwołań doczepionych
	 */
	public final void verifySignatureById(String signatureId, String documentBaseURI, boolean onLineValidation, XMLSignaturePolicy signaturePolicy, ReferenceDataSource ... referenceDataSource) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		logger.info("Weryfikacja sygnatury");
		
		// Only one signature is verified here, so a single reset at the start is enough.
		resetState();
		if(!XAdESSignatureUtil.checkEquivalentSignatureReferences(document)) {
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
		}
		
		if(!XAdESSignatureUtil.checkCountersignatureReferences(document)) {
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
		}
		
		// An unknown Id fails with UNI_XADES_SIGNATURE_ID_NOT_FOUND carrying the requested Id.
		SignatureEntry sigEntry = XAdESSignatureUtil.findSignatureEntryById(signatureId, document);
		if(null == sigEntry) {
			throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);
		}
		boolean countersignature = sigEntry.isCountersignature();
		
		if(documentBaseURI == null) documentBaseURI = ".";
		
		// Unlike verifyAllSignatures, this path does not set an empty default namespace prefix.
		validateContext = CryptoContextUtil.createValidateContext(null, sigEntry.getElement(), document);
		validateContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
	    validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
	    if(debugEnabled) {
	      validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
	    }
		validateContext.setBaseURI((new File(documentBaseURI)).toURI().toASCIIString());
					
		try {
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
	    	// unmarshal the XMLSignature
	    	signature = (XAdESSignature)factory.unmarshalXMLSignature(validateContext);
	    	URIDereferencer dereferencer = null;
	    	if(!countersignature) {
		    	Map<Reference, Map<String, String>> refOpts = new HashMap<Reference, Map<String, String>>();
	    		Map<String, ReferenceDataSource> dataSources = matchDataSources(signature, refOpts, referenceDataSource);
		    	dereferencer = createDereferencer(signature, dataSources);
		    	if(null != dereferencer) validateContext.setURIDereferencer(dereferencer);
				logger.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi.");
				verifySignedDataReferences(document, signature, dataSources, refOpts);
	    	}
	    	extensionContext = createExtensionContext(documentBaseURI, dereferencer);				
		} catch (XPathExpressionException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (MarshalException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 

		verifySignatureElement(sigEntry.getElement(), sigEntry.isCountersignature(), signaturePolicy, onLineValidation);
		logger.info("Weryfikacja sygnatury zakończona");
	}
	
	
	public List<SignatureEntry> getSignatures() { 
		// Passes true where verifyAllSignatures passes false, so the listed entries may differ
		// from those verified.
		return XAdESSignatureUtil.getSignatureEntries(document, true);
	}
	
	/**
	 * Writes the document as it is held in memory; serializer setup and transformer failures
	 * become PKIException.
	 */
	public final void writeDocument(OutputStream os) throws PKIException {
		try {
			XAdESSignatureUtil.serializeDocument(document, os);
		} catch (ParserConfigurationException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformerException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
    /**
     * @return the checkList
     */
    protected SigVerCheckList getCheckList()
    {
        return checkList;
    }
	
	/**
	 * Clears everything tied to one signature. The document, verifyProperties, dataFormat and
	 * static debug settings survive, so one instance can verify several signatures in turn.
	 */
	protected void resetState() {
		logger.debug("Resetowanie zmiennych stanu weryfikacji...");
		// New objects are created, not cleared, so any list or check list handed out earlier keeps
		// its contents.
		checkList = new SigVerCheckList();
		certificates = new ArrayList<X509Certificate>();
		crls = new ArrayList<X509CRL>(); 
		extensionContext = null;
		ocspResponses = new ArrayList<byte[]>();
		signerCertificate = null;
		signerCertVerified = false;
		signature = null;
		validateContext = null;
		logger.debug("Pomyślnie zresetowano zmienne stanu weryfikacji");
	}
}
