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
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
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
import org.w3c.dom.DOMImplementation;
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
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa bazowa dla weryfikatorów XAdES.
 *
 * Klasa zawiera atrybuty oraz metody do obsługi sygnatury wykorzystywane przez inne, bardziej
 * wyspecjalizowane klasy
 */
abstract class SignatureVerifier {

	/**
	 * Per-signature results live in instance fields that every verify call overwrites, so one
	 * instance serves one verification at a time.
	 */
	protected static final Logger	log = LoggerFactory.getLogger(SignatureVerifier.class);

	/**
	 * Obsługa debugowania podpisów z biblioteki iaik.
	 */
	protected static boolean			debug_iaik = false;

	protected static OutputStream	debugOutputStream = System.out;

	/**
	 * These settings are read once, when the class loads; later property changes have no effect.
	 */
	static
	{
		// BooleanUtils.toBoolean accepts "true", "on" and "yes" in any case; anything else,
		// including a missing property, turns debugging off.
		debug_iaik = BooleanUtils.toBoolean(CommonProperties.getInstance()
			.getProperty("pl.pelritec.procertum.xades.debug", "false"));
		String debugFilename = CommonProperties.getInstance()
			.getProperty("pl.pelritec.procertum.xades.debug.filename", "");
		// A blank or whitespace-only name keeps the output on System.out.
		if(!StringUtils.isBlank(debugFilename))
		{
			try
			{
				// The file is opened once and shared by every verifier through this static field.
				debugOutputStream = new FileOutputStream(debugFilename);
			}
			catch(FileNotFoundException ex)
			{
				// If the file cannot be opened, the error is only logged and debug output stays on
				// System.out.
				log.error("", ex);
			}
		}

	}

	/**
	 * Format danych walidacyjnych dostępnych w podpisie.
	 */
	protected ValidationDataFormat	format = ValidationDataFormat.XADES;

	/**
	 * Dokument podpisu.
	 */
	protected Document					signatureDocument = null;

	/**
	 * Kontekst przetwarzania dokumentu podpisu.
	 */
	protected DOMExtensionContext		extensionContext = null;

	/**
	 * Kontekst weryfikacji podpisu.
	 */
	protected DOMValidateContext		validateContext = null;

	/**
	 * Zweryfikowany podpis.
	 */
	protected XAdESSignature			verifiedSignature = null;

	/**
	 * Parametry weryfikacji.
	 */
	protected VerifyProperties			verifyProperties = new VerifyProperties();

	/**
	 * Flaga określająca czy certyfikat podpisuący został już zweryfikowany.
	 */
	protected boolean						signingCertificateVerified = false;

	/**
	 * Certyfikat podpisujący dla weryfikowanej sygnatury.
	 */
	protected X509Certificate			signingCertificate;

	/**
	 * Lista certyfikatów potrzebnych do zbudowania ścieżki certyfikacji.
	 */
	protected List<X509Certificate>	certVals = new ArrayList<X509Certificate>();

	/**
	 * Lista list CRL potrzebnych do weryfikacji statusu certyfikatu.
	 */
	protected List<X509CRL>					crlVals = new ArrayList<X509CRL>();

	/**
	 * Lista odpowiedzi OCSP potrzebnych do weryfikacji statusu certyfikatu.
	 */
	protected List<byte[]>					ocspVals = new ArrayList<byte[]>();

	/**
	 * Lista kontrolna zadań weryfikacji podpisu.
	 */
	private SigVerCheckList					checkList = new SigVerCheckList();

	/**
	 * Keys are reference Ids or URIs. The map is rebuilt for each non-countersignature and is null
	 * after a reset or for countersignatures.
	 */
	protected Map<String, ReferenceDataSource> dataSourceMap;

	/**
	 * Mapuje identyfikatory przekazanych źródeł danych (referencji) na źródła danych. Sprawdza
	 * prawidłowość przekazanych referencji oraz informacji jakie zawierają.
	 *
	 * @param signature 	weryfikowany podpis
	 * @param dataSources 	lista źródeł danych
	 * @param nameSpaceMap 	mapa namespace'ów wykorzystywanych w transformatach
	 * @return mapa identyfikatorów referencji na źródła danych
	 * @throws IOException  	wystąpił błąd odczytu źródeł danych
	 * @throws SAXException 	wystąpił błąd przy parsowaniu dokumentu podpisu
	 * @throws ParserConfigurationException 	wpisano nieprawidłowe parametry konfiguracji
	 */
	@SuppressWarnings("unchecked")
	private Map<String, ReferenceDataSource> getDataSourceMap(XAdESSignature signature,
		Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap, ReferenceDataSource... dataSources)
		throws IOException, SAXException, ParserConfigurationException
	{

		// Two passes build the map. Sources that name a reference are keyed by that Id or URI.
		// Sources naming neither then take the remaining free references in signature order.
		// Example: references R1 (Id "a"), R2 (no Id, URI "b") and R3 (no Id, URI "c"), with
		// sources S1 (Id "a"), S2 (empty) and S3 (empty). The result is a→S1, b→S2 and c→S3.
		Map<String, ReferenceDataSource> result = new HashMap<String, ReferenceDataSource>();
		log.debug("Przetwarzanie żródeł danych o określonym identyfikarorze referencji");

		for(ReferenceDataSource dataSource : dataSources)
		{
			String referenceId = dataSource.getReferenceID();
			String referenceURI = dataSource.getReferenceURI();
			// When a source gives both an Id and a URI, only the Id is used, both for lookup and
			// as the map key.
			if(!StringUtils.isEmpty(referenceId))
			{
				Object[] logParams = { dataSource.getReferenceID(), dataSource.getReferenceURI() };
				log.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", logParams);
				javax.xml.crypto.dsig.Reference reference = SignatureUtil.getDataReference(signature, referenceId);

				if(null == reference)
				{
					String msg = "There is no Reference with Id " + referenceId + " in XAdES signature";
					log.error(msg);
					throw new IllegalArgumentException(msg);
				}

				SignatureUtil.ReferenceType referenceType = SignatureUtil.getReferenceType(reference, signatureDocument);
				// Data sources may not be given for ENVELOPED references. Naming one fails the
				// call instead of being ignored.
				if(SignatureUtil.ReferenceType.ENVELOPED == referenceType)
				{
					log.error("Nie można przekazywać źródeł danych dla referencji typu ENVELOPED");
					throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
				}
				log.debug("Dodawanie żródła danych do mapy");
				// A second source with the same Id replaces the first without any error, because
				// this is a plain HashMap put.
				result.put(referenceId, dataSource);
			}
			else
			{
				if(!StringUtils.isEmpty(referenceURI))
				{
					Object[] logParams = { dataSource.getReferenceID(), dataSource.getReferenceURI() };
					log.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", logParams);
					javax.xml.crypto.dsig.Reference reference = SignatureUtil.findReferenceByURI(signature, referenceURI);
					if(null == reference)
					{
						String msg = "There is no Reference with URI " + referenceURI + " in XAdES signature";
						log.error(msg);
						throw new IllegalArgumentException(msg);
					}

					SignatureUtil.ReferenceType referenceType = SignatureUtil.getReferenceType(reference, signatureDocument);
					if(SignatureUtil.ReferenceType.ENVELOPED == referenceType)
					{
						log.error("Nie można przekazywać źródeł danych dla referencji typu ENVELOPED");
						throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
					}

					log.debug("Dodawanie żródła danych do mapy");
					// Keys are therefore a mix of reference Ids and URIs. Every lookup elsewhere
					// tries the Id first and the URI second, in the same order as here.
					result.put(referenceURI, dataSource);
				}
			}
		}

		// pobranie wszystkich referencji w podpisie
		List<javax.xml.crypto.dsig.Reference> references = SignatureUtil.getDataReferences(signature);

		// usunięcie z listy referencji - referencje na które przekazano źródła
		// danych oraz referencji typu ENVELOPED
		Iterator<javax.xml.crypto.dsig.Reference> referencesIterator = references.iterator();

		// Pruning leaves only references that no source has claimed and that are not ENVELOPED, in
		// signature order. The positional pass below hands these out in that order.
		while(referencesIterator.hasNext())
		{
			javax.xml.crypto.dsig.Reference reference = referencesIterator.next();
			if(null != result.get(reference.getId()))
			{
				referencesIterator.remove();
				continue;
			}
			if(null != result.get(reference.getURI()))
			{
				referencesIterator.remove();
				continue;
			}
			if(SignatureUtil.getReferenceType(reference, signatureDocument) == SignatureUtil.ReferenceType.ENVELOPED)
			{
				referencesIterator.remove();
			}
		}
		log.debug("Przetwarzanie żródeł danych o nieokreślonym identyfikatorze referencji");

		for(ReferenceDataSource dataSource : dataSources)
		{
			String referenceId = dataSource.getReferenceID();
			String referenceURI = dataSource.getReferenceURI();
			// A source with neither Id nor URI is skipped by the first pass and matched here by
			// position: the first such source takes the first free reference, and so on.
			if(StringUtils.isEmpty(referenceId) && StringUtils.isEmpty(referenceURI))
			{
				Object[] logParams = { dataSource.getReferenceID(), dataSource.getReferenceURI() };
				log.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", logParams);

				// More anonymous sources than free references fail the whole call with an
				// unchecked IllegalArgumentException.
				if(references.size() == 0)
				{
					log.error("Podpis zawiera mniej referencji niż przekazano żródeł danych");
					throw new IllegalArgumentException("There is not such reference in XAdES signature");
				}

				javax.xml.crypto.dsig.Reference reference = references.get(0);
				String key;
				// A reference's Id wins over its URI as the key. If it has neither, the source
				// uses up the reference but is put in no map entry.
				if(StringUtils.isNotEmpty(key = reference.getId()))
				{
					log.debug("Dodawanie żródła danych o id: {} do mapy", key);
					result.put(key, dataSource);
				}
				else if(StringUtils.isNotEmpty(key = reference.getURI()))
				{
					log.debug("Dodawanie żródła danych o URI: {} do mapy", key);
					result.put(key, dataSource);
				}
				// Removing the reference makes the next anonymous source take the following free
				// reference rather than the same one.
				references.remove(reference);
			}
		}

		return result;
	}

	/**
	 * Weryfikuje zgodność przekazanych danych z danymi podpisanymi daną referencją.
	 *
	 * @param reference referencja dla której sprawdzana jest zgodność danych
	 * @param signatureDocument dokument XMLowy podpisu
	 * @param signedData strumień z podpisywanymi danymi
	 * @param referenceNameSpaceMap mapa namespace'ów używanych w referencji
	 * @return true dane zgodne, false - nie zgodne
	 * @throws IOException wyjątek wejścia/wyjścia
	 * @throws PKIException wyjątek identyfikujący błąd
	 */
	@SuppressWarnings("unchecked")
	private boolean verifyReferenceWithData(javax.xml.crypto.dsig.Reference reference, Document signatureDocument,
		InputStream signedData, Map<String, String> referenceNameSpaceMap) throws IOException, PKIException
	{
		try
		{
			log.debug("Rozpoczęcie testowania zgodności danych i referencji id: " + reference.getId());
			HashMap<String, String> nameSpaceMap = new HashMap<String, String>();

			log.debug("Pobranie obiektu reprezentującego dane podpisane referencją, zbudowanego na podstawie przekazanych danych");
			// When no data object can be built there is nothing to compare, and the reference
			// counts as matching.
			Data data = SignatureUtil.getReferencedData(reference, signatureDocument, signedData, nameSpaceMap);
			if(null == data)
			{
				return true;
			}

			// The map is keyed by prefix. Document namespaces go in first and the reference's own
			// map second, so the reference's prefixes win when the same prefix appears in both.
			nameSpaceMap.putAll(DOMUtil.getNameSpaceMap(signatureDocument));
			if(null != referenceNameSpaceMap)
			{
				nameSpaceMap.putAll(referenceNameSpaceMap);
			}

			DOMExtensionContext cryptoContext = new DOMExtensionContext();
			// Reference caching follows the debug flag, so digested input is kept only when IAIK
			// debugging is on.
			cryptoContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug_iaik);
			if(debug_iaik)
			{
				cryptoContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugOutputStream);
			}

			for(Map.Entry<String, String> entry : nameSpaceMap.entrySet())
			{
				// The map holds prefix→namespace URI, while putNamespacePrefix takes the URI
				// first, hence the swapped arguments.
				cryptoContext.putNamespacePrefix(entry.getValue(), entry.getKey());
			}

			log.debug("Pobranie listy transformat z referencji");
			List<TransformService> transformServices = SignatureUtil.getTransformServices(reference, nameSpaceMap);
			OctetStreamData transformedData;

			// Transforms run in the order listed in the reference, each one's output feeding the
			// next.
			for(TransformService transformService : transformServices)
			{
				log.debug("Przetwarzanie danych - transformata: " + transformService.getAlgorithm());
				data = transformService.transform(data, cryptoContext);
			}

			// A node set cannot be digested directly. It is first turned into octets with
			// inclusive Canonical XML 1.0 without comments, the default XML Signature uses for
			// this step.
			if(data instanceof DOMNodeSetData)
			{
				transformedData = (OctetStreamData) TransformService.getInstance(
					"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM").transform(data, cryptoContext);
			}
			else
			{
				// Any other result is taken to be an octet stream. A different Data type here ends
				// in a ClassCastException.
				transformedData = (OctetStreamData) data;
			}

			// The digest algorithm comes from the reference's DigestMethod. An algorithm the
			// Digest helper does not support surfaces as a PKIException.
			byte[] signedDataDigest = Digest.digest(transformedData.getOctetStream(),
				reference.getDigestMethod().getAlgorithm());

			if(log.isDebugEnabled())
			{
				log.debug("Obliczono skrót z przekazanych danych: " + Base64.encode(signedDataDigest));
				log.debug("Skrót z referencji: " + Base64.encode(reference.getDigestValue()));
			}

			// The match is an exact byte comparison of the recomputed digest with the stored
			// DigestValue.
			return Arrays.equals(signedDataDigest, reference.getDigestValue());
		}

		catch(ParserConfigurationException e)
		{
			// Every checked library exception is wrapped the same way: EXTERNAL_EXCEPTION with the
			// exception class name as its parameter.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(SAXException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(InvalidAlgorithmParameterException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(TransformException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

	}

	/**
	 * Weryfikuje zgodność przekazanych danych podpisanych referencjami typu ENVELOPING z danymi w
	 * źródle danych. W przypadku stwierdzenia niezgodności zgłasza wyjątek.
	 *
	 * @param signatureDocument dokument XML podpisu
	 * @param signature weryfikowany podpis
	 * @param dataSourceMap mapa źródeł danych
	 * @param nameSpaceMap mapa namespace'ów używanych w referencjach
	 * @throws DOMException
	 * @throws IOException wystąpił błąd odczytu danych z źródła danych
	 * @throws UniXAdESException
	 * @throws PKIException
	 * @throws NoSuchAlgorithmException niewłaściwy algorytm
	 */
	private void verifyDataSources(Document signatureDocument, XAdESSignature signature,
		Map<String, ReferenceDataSource> dataSourceMap,
		Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap) throws DOMException, IOException,
		UniXAdESException, PKIException, NoSuchAlgorithmException
	{
		// With verifyByHash set to a true value no content is compared at all. The default is
		// false.
		boolean verifyByHash = BooleanUtils.toBoolean(verifyProperties.getProperty("pl.pelritec.procertum.verifyByHash",
			"false"));
		if(verifyByHash) return;
		log.debug("Weryfikacja zgodności źródeł danych z danymi podpisanymi");

		log.debug("Pobieranie referencji do podpisanych danych z podpisu");
		List<javax.xml.crypto.dsig.Reference> references = SignatureUtil.getDataReferences(signature);
		for(javax.xml.crypto.dsig.Reference reference : references)
		{
			log.debug("Analiza referencji Id: {} URI: {}", new Object[] { reference.getId(), reference.getURI() });
			SignatureUtil.ReferenceType referenceType = SignatureUtil.getReferenceType(reference, signatureDocument);
			// Only ENVELOPING references are compared here. DETACHED ones are checked through the
			// dereferencer during core validation, and ENVELOPED ones never have sources.
			if(SignatureUtil.ReferenceType.BINARY_ENVELOPING == referenceType
				|| SignatureUtil.ReferenceType.XML_ENVELOPING == referenceType)
			{
				log.debug("Referencja jest typu ENVELOPING - będzie przetwarzana");
				ReferenceDataSource dataSource = dataSourceMap.get(reference.getId());
				if(null == dataSource)
				{
					dataSource = dataSourceMap.get(reference.getURI());
				}
				// An ENVELOPING reference without a source is not an error; the embedded content
				// is left unchecked here.
				if(null != dataSource)
				{
					log.debug("W mapie źródeł danych przekazano źródło danych powiązane z przetwarzaną referencją");
					switch(referenceType)
					{
						case BINARY_ENVELOPING:
						{
							log.debug("Pobieranie podpisanych danych z podpisu");
							ByteArrayOutputStream content = new ByteArrayOutputStream();
							// Binary content is compared byte for byte with the source, with no
							// transforms or digest.
							SignatureUtil.getSignatureReferenceContent(signatureDocument, signature, reference.getId(),
								content);
							log.debug("Porównywanie pobranych danych z referencji z danymi w źródle danych");
							// contentEquals reads the source stream to its end.
							if(!IOUtils.contentEquals(dataSource.getInputStream(), new ByteArrayInputStream(content
								.toByteArray())))
							{
								log.error("Dane podpisane referencją są inne niż dane w źródle danych");
								throw new UniXAdESException(
									PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
									reference.getId());
							}
							break;
						}
						default:
						{
							log.debug("Weryfikacja zgodności danych z referencji z danymi w źródle danych");
							// XML ENVELOPING content is compared by digest after the reference's
							// transforms, using any namespaces recorded for this reference.
							if(!verifyReferenceWithData(reference, signatureDocument, dataSource.getInputStream(),
								nameSpaceMap.get(reference)))
							{
								log.error("Dane podpisane referencją są inne niż dane w źródle danych");
								throw new UniXAdESException(
									PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE,
									reference.getId());
							}
							log.debug("Dane podpisane referencją są takie same jak dane w źródle danych");
						}
					}
				}
				else
				{
					log.debug("W mapie źródeł danych nie przekazano źródła danych powiązanego z przetwarzaną referencją");
				}
			}
			else
			{
				log.debug("Referencja nie jest typu ENVELOPING - zostanie pominięta");
			}
		}
		log.debug("Weryfikacja zgodności źródeł danych z danymi podpisanymi zakończona");
	}

	/**
	 * Tworzy dereferencer URI referencji typu DETACHED na dane przekazane do weryfikacji.
	 *
	 * @param signature weryfikowany podpis
	 * @param dataSourceMap mapa źródeł danych
	 * @return dereferencer URI referencji typu DETACHED
	 */
	private URIDereferencer createValidateDereferencer(XAdESSignature signature,
		Map<String, ReferenceDataSource> dataSourceMap)
	{
		// A dereferencer is returned even when no reference matched, so it is never null.
		ValidateURIDereferencer result = new ValidateURIDereferencer();
		// Every SignedInfo reference is scanned, not only the data references used when building
		// the map.
		List<javax.xml.crypto.dsig.Reference> references = signature.getSignedInfo().getReferences();
		for(javax.xml.crypto.dsig.Reference reference : references)
		{
			ReferenceDataSource dataSource = null;
			if(StringUtils.isNotEmpty(reference.getId()))
			{
				dataSource = dataSourceMap.get(reference.getId());
			}
			if(dataSource == null && StringUtils.isNotEmpty(reference.getURI()))
			{
				dataSource = dataSourceMap.get(reference.getURI());
			}
			SignatureUtil.ReferenceType referenceType = SignatureUtil.getReferenceType(reference, signatureDocument);
			// Only DETACHED references are redirected. The source is registered under the
			// reference's URI even when it was found by Id, because dereferencing goes by URI.
			if(null != dataSource && referenceType == SignatureUtil.ReferenceType.DETACHED)
			{
				result.addDereference(reference.getURI(), dataSource);
			}
		}

		return result;
	}

	/**
	 * Tworzy kontekst ekstenzji wykorzystywanych podczas weryfikacji.
	 *
	 * @param baseDir path weryfikowanego pliku
	 * @param validateDereferencer dereferencer URI dla referencji DETACHED
	 * @return kontekst ekstenzji
	 * @throws XPathExpressionException
	 */
	private DOMExtensionContext createExtensionContext(String baseDir, URIDereferencer validateDereferencer)
		throws XPathExpressionException
	{
		DOMExtensionContext result = CryptoContextUtil.createExtensionContext(signatureDocument);

		// Unlike the validate context, this context never caches reference data, whatever the
		// debug flag is.
		result.setProperty("javax.xml.crypto.dsig.cacheReference", false);
		result.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
		result.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
		// Relative URIs resolve against baseDir. File.toURI adds a trailing slash only if the
		// directory exists when called; otherwise the last path segment is treated as a file name
		// during resolution.
		result.setBaseURI((new File(baseDir)).toURI().toASCIIString());
		// This stays null for countersignatures, which keeps the default dereferencer from
		// CryptoContextUtil.
		if(null != validateDereferencer)
		{
			result.setURIDereferencer(validateDereferencer);
		}
		return result;
	}

	/**
	 * Konstruktor klasy bazowej.
	 *
	 * @param signature 	strumień z podpisem
	 * @param verifyProperties parametry weryfikacji
	 * @throws IOException jeśli nie powiedzie się odczyt podpisu ze strumienia
	 * @throws PKIException
	 */
	protected SignatureVerifier(InputStream signature, VerifyProperties verifyProperties) throws IOException,
		PKIException
	{
		try
		{
			// The given properties replace the default instance even when null is passed.
			// verifyDataSources reads them for every non-countersignature.
			signatureDocument = SignatureUtil.parseSignature(signature);
			this.verifyProperties = verifyProperties;
		}
		catch(ParserConfigurationException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(SAXException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(MarshalException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

	}

	/**
	 * Weryfikuje atrybut CautionPeriodTTS policy o ile jest skonfigurowany. Czas weryfikacji musi
	 * być wyższy od czasu
	 * wystawienia znacznika czasu/podpisu + zadeklarowany czas CautionPeriod
	 *
	 * @param signaturePolicy 	polityka podpisu
	 * @param verifyTime 	czas verykacji
	 * @throws UniXAdESVerifyException 	wyjątek - CautionPeriod zakwestionowany
	 * 	PKIException wyjątek identyfikujący błąd wykonania.
	 */
	protected void verifyCautionPeriod(XMLSignaturePolicy signaturePolicy, Date verifyTime)
		throws UniXAdESVerifyException, PKIException
	{
		// A null verifyTime means the current time.
		if(null == verifyTime)
		{
			verifyTime = new Date();
		}
		XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
		DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
		// A policy with no CautionPeriodTTS skips the check entirely.
		if(null != cautionPeriod)
		{
			log.debug("Kontrolujemy czas jaki upłynął od wystawienia znacznika czasu lub czasu podpisu. CautionPeriod: DeltaSeconds = "
				+ cautionPeriod.getDeltaSeconds()
				+ " DeltaMinutes = "
				+ cautionPeriod.getDeltaMinutes()
				+ " DeltaHours = "
				+ cautionPeriod.getDeltaHours()
				+ " DeltaDays = "
				+ cautionPeriod.getDeltaDays());

			Date testTime = null;

			// Only the SigningTime signed property is used as the start point. Without it,
			// testTime stays null and the check passes. verifiedSignature must already be set.
			SigningTime signingTime = (SigningTime) SignatureUtil.getSignedProperty(verifiedSignature,
				ObjectID.signingTime);

			if(null != signingTime)
			{
				testTime = signingTime.getDate();
			}
			if(null != testTime)
			{
				log.debug("Czas od testu CautionPeriod: " + testTime.toString() + " czas do testu CautionPeriod: "
					+ verifyTime.toString());
			}
			else
			{
				log.debug("Nie określony czas od testu CautionPeriod");
			}
			// The check fails when the elapsed time does not exceed the period. Example: signing
			// time 12:00:00 with a one-hour period is rejected at 13:00:00 and accepted at
			// 13:00:01, provided compare orders the deltas this way.
			if(testTime != null
				&& DeltaTime.calculateDeltaTime(testTime, verifyTime).compare(cautionPeriod) <= 0)
			{
				log.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i stworzeniem struktury XAdES-C lub XAdES-X-L");
				throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
					DateFormatUtils.format(testTime, "yyyy-MM-dd HH:mm:ss"), DateTimeUtil
						.formatDeltaTime(cautionPeriod));
			}
		}
	}

	/**
	 * Weryfikuje certyfikat podpisujący. Buduje ścieżkę certyfikacji, sprawdza jej zgodność
	 * z polityką, kontroluje CautionPeriod oraz weryfikuje status certyfikatu podpisującego
	 * na listach CRL i w odpowiedziach OCSP.
	 *
	 * @param signaturePolicy polityka wykorzystywana do weryfikacji podpisu
	 * @param qualified flaga określająca czy podpis jest kwalifikowany
	 * @param verifyTime czas wykonania weryfikacji
	 * @throws IOException wyjątek wejścia/wyjścia
	 * @throws UniXAdESVerifyException 
	 * 	PKIException
	 */
	protected void verifySigningCertificate(XMLSignaturePolicy signaturePolicy, boolean qualified, Date verifyTime)
		throws IOException, UniXAdESVerifyException, PKIException
	{
		// The flag makes repeated calls within one verification state do nothing. Only
		// resetVerificationState clears it.
		if(!signingCertificateVerified)
		{
			log.debug("Certyfikat podpisujący nie został jeszcze zweryfikowany");
			log.info("Budowanie ścieżki certyfikacji certyfikatu podpisującego");
			// signingCertificate must be set before this call.
			CertificationPath certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(
				signingCertificate);

			log.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
			PolicyConditionsChecker.checkSigningCertTrustCondition(signaturePolicy, certificationPath, qualified);

			// The path-building task is recorded only after the policy trust check returns; if
			// that check throws, no entry is made.
			SigVerCheckList checkList = getCheckList();
			checkList.putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);
			// The caution period is measured up to the current time, not up to verifyTime.
			verifyCautionPeriod(signaturePolicy, null);
			log.info("Sprawdzenie statusu certyfikatu podpisującego sygnatury id: " + verifiedSignature.getId()
				+ " na listach CRL i OCSP zgodnie z polityką podpisu");
			PolicyConditionsChecker.checkSignerCertificate(signaturePolicy, certificationPath, verifyTime,
				certVals, crlVals, ocspVals, qualified);

			// The flag is set only after every check passes, so an exception leaves it false and a
			// later call repeats all the work.
			signingCertificateVerified = true;
		}
		else
		{
			log.debug("Certyfikat podpisujący został już zweryfikowany");
		}
	}

	/**
	 * Weryfikuje certyfikat serwera XADES TSA.
	 *
	 * @param timeStamp znacznik czasu
	 * @param signaturePolicy :	polityka podpisu - wykorzystywana w celu określenia list certyfikatów
	 * 							do weryfikacji certyfikatów usługi kwalifikowanej
	 * @param qualified : flaga - czy weryfikacja szczegółowa - wg siatki usługi kwalifikowanej
	 * @param verifyTime czas weryfikacji 
	 * @throws IOException :wyjątek wejścia/wyjścia
	 * @throws UniXAdESVerifyException :wyjątek - błędny certyfikat
	 * @throws PKIException :wyjątek identyfikujący błąd wykonania.
	 */
	protected void verifyTimeStampCertificate(XAdESTimeStamp timeStamp, XMLSignaturePolicy signaturePolicy,
		boolean qualified, Date verifyTime)
		throws IOException, UniXAdESVerifyException, PKIException
	{
		if(log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu serwera znacznika czasu: {}",
				CertificateInfoUtil.getSubjectAndSerialNumberString(timeStamp.getTimeStampToken().getTSACertificate()));
		}
		try
		{
			PolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);

			// The qualified flag selects which of the policy's revocation requirement sets applies
			// to the TSA end certificate and to its CA certificates.
			EnuRevReq endTsaRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, qualified);
			EnuRevReq caTsaRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, qualified);

			Date cautionDate = null;

			List<X509Certificate> tstCertVals = new ArrayList<X509Certificate>();
			List<Collection<X509CRL>> tstCrlVals = new ArrayList<Collection<X509CRL>>();
			List<Collection<byte[]>> tstOcspVals = new ArrayList<Collection<byte[]>>();
			// The TSA path is checked as of verifyTime, with no caution date.
			UniX509Factory.getInstance().verifyCertificationPathExt(timeStamp.getTimeStampToken().getTSACertificate(),
				endTsaRevReq, caTsaRevReq, verifyTime, cautionDate, tstCertVals, tstCrlVals, tstOcspVals);
		}
		catch(NoSuchProviderException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(SignatureException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(KeyStoreException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(CertificateException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(InvalidKeyException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(UniX509StatusException e)
		{
			// Status failures become verification failures that keep their error code and
			// parameters. Other crypto errors become PKIExceptions.
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
	}

	/**
	 * Weryfikuje certyfikat serwera XADES TSA na podstawie przekazanych danych walidacyjnych.
	 *
	 * @param timeStamp znacznik czasu
	 * @param certVals lista certyfikatów potrzebnych do zbudowania ścieżki certyfikacji
	 * @param crlVals lista list CRL potrzebnych do weryfikacji statusu certyfikatu
	 * @param ocspVals lista odpowiedzi OCSP potrzebnych do weryfikacji statusu certyfikatu
	 * @param signaturePolicy polityka podpisu
	 * @param qualified flaga określająca czy weryfikacja ma być przeprowadzana zgodnie z siatką usługi kwalifikowanej
	 * @param verifyTime czas weryfikacji podpisu
	 * @throws IOException wyjątek wejścia/wyjścia
	 * @throws UniXAdESVerifyException wyjątek weryfikacji podpisu
	 * 	PKIException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void verifyTimeStampCertificateOnValues(XAdESTimeStamp timeStamp, List<X509Certificate> certVals,
		List<X509CRL> crlVals, List<byte[]> ocspVals, XMLSignaturePolicy signaturePolicy, boolean qualified,
		Date verifyTime)
		throws IOException, UniXAdESVerifyException, PKIException
	{
		if(log.isDebugEnabled())
		{
			log.debug("Weryfikacja certyfikatu znacznika czasu: {}",
				CertificateInfoUtil.getSubjectAndSerialNumberString(timeStamp.getTimeStampToken().getTSACertificate()));
		}
		try
		{
			PolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);

			EnuRevReq endTsaRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, qualified);
			EnuRevReq caTsaRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, qualified);

			Date cautionDate = null;
			// Only the given lists are used as validation data here. The raw casts pass the typed
			// lists where the factory takes untyped Collections.
			UniX509Factory.getInstance().verifyCertificationPathOnGivenData(
				(X509Certificate) timeStamp.getTimeStampToken().getTSACertificate(), endTsaRevReq, caTsaRevReq,
				verifyTime, (Date) null, cautionDate, (Collection) certVals, (Collection) crlVals,
				(Collection) ocspVals);
		}
		catch(NoSuchProviderException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(SignatureException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(KeyStoreException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(CertificateException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(InvalidKeyException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(UniX509StatusException e)
		{
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
	}

	/**
	 * Szuka referencji do certyfikatu w atrybucie CompleteCertificateRefs. Szukanie polega na
	 * wyliczeniu skrótu certyfikatu podanego w parametrze i
	 * porównaniu go ze skrótem certyfikatu zawartym w elemencie atrybutu, dodatkowa identyfikacja
	 * to porównanie nazwy wystawcy oraz numeru seryjnego certyfikatu
	 *
	 * @param certificate certyfikat dla którego szukana jest referencja
	 * @param completeCertificateRefs atrybut CompleteCertificateRefs w którego elementach szukana jest referencja certyfikatu
	 * @return true jeśli referencja do przekazanego certyfikatu została znaleziona w atrybucie CompleteCertificateRefs, w przeciwnym razie false
	 * @throws IOException wyjątek wejścia/wyjścia
	 * 	PKIException
	 */
	protected boolean findCertificateRef(X509Certificate certificate, CompleteCertificateRefs completeCertificateRefs)
		throws IOException, PKIException
	{
		try
		{
			@SuppressWarnings("unchecked")
			List<CertID> certificateRefs = (List<CertID>) completeCertificateRefs.getCertRefs();

			// A match needs digest, issuer and serial number all equal. The first full match
			// returns true, and an empty CompleteCertificateRefs always gives false.
			for(CertID certificateID : certificateRefs)
			{
				log.debug("Szukanie w CompleteCertificateRefs elementu odpowiadającego certyfikatowi: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));

				// The digest is recomputed for each entry with that entry's own algorithm, since
				// entries may use different ones.
				byte[] pathCertificateDigest = Digest.digest(certificate.getEncoded(), certificateID.getCertDigest()
					.getDigestMethod().getAlgorithm());
				log.debug("Porównanie skrótu certyfikatu ze ścieżki ze skrótem zawartym w elemencie atrybutu CompleteCertificateRefs");
				if(!Arrays.equals(pathCertificateDigest, certificateID.getCertDigest().getDigestValue()))
				{
					log.debug("Skrót zawarty w elemencie atrybutu CompleteCertificateRefs jest inny niż skrót certyfikatu ze ścieżki");
					continue;
				}
				log.debug("Skrót certyfikatu ze ścieżki jest zgodna z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				log.debug("Porównanie nazwy wystawcy certyfikatu ze ścieżki z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				// X500Principal equality compares canonical forms, so spacing or case differences
				// in the stored name still match. A malformed name throws
				// IllegalArgumentException.
				if(!certificate.getIssuerX500Principal().equals(
					new X500Principal(certificateID.getIssuerSerial().getIssuerName())))
				{
					log.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
					continue;
				}
				log.debug("Nazwa wystawcy certyfikatu ze ścieżki jest zgodna z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				log.debug("Porównanie numeru seryjnego certyfikatu ze ścieżki z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");
				if(!certificate.getSerialNumber().equals(certificateID.getIssuerSerial().getSerialNumber()))
				{
					log.debug("Numer seryjny certyfikatu zawarty w elemencie atrybutu CompleteCertificateRefs jest inny niż numer seryjny certyfikatu ze ścieżki");
					continue;
				}
				log.debug("Numer seryjny certyfikatu ze ścieżki jest zgodny z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");
				log.debug("Znaleziono w CompleteCertificateRefs element odpowiadający certyfikatowi: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
				return true;
			}
			return false;
		}
		catch(CertificateEncodingException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	
	/**
	 * Sprawdza czy każdemu z certyfikatów ze ścieżki odpowiada element atrybutu
	 * CompleteCertificateRefs. Wyjątkiem jest certyfikat podpisujący dla którego szukanie odpowiedniego elementu jest pomijane.
	 *
	 * @param 	completeCertificateRefs : atrybut CompleteCertificateRefs do sprawdzenia
	 * @param 	certificates 	:certyfikaty ze ścieżki certyfikacji
	 * @throws 	IOException :wyjątek wejścia/wyjścia
	 * @throws 	UniXAdESVerifyException wyjątek kontroli listy certyfikatów
	 * @throws 	PKIException : wyjątek wykonania 
	 */
	protected void verifyCompleteCertificateRefs(CompleteCertificateRefs completeCertificateRefs,
		Collection<X509Certificate> certificates)
		throws IOException, UniXAdESVerifyException, PKIException
	{
		try
		{
			log.debug("Kontrola zgodności elementów atrybutu CompleteCertificateRefs z certyfikatami ścieżki certyfikacji");
			for(X509Certificate certificate : certificates)
			{
				// The signing certificate is recognised by identical DER encoding and needs no
				// reference. signingCertificate must be non-null here.
				if(!Arrays.equals(certificate.getEncoded(), signingCertificate.getEncoded()))
				{
					if(!findCertificateRef(certificate, completeCertificateRefs))
					{
						throw new UniXAdESVerifyException(
							PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_COMPLETE_CERTIFICATE_REFS,
							CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
					}
				}
				
				// The critical-extension check runs for every certificate, the signing one
				// included.
				CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(certificate);
			}
			log.debug("Elementy atrybutu CompleteCertificateRefs są zgodne z certyfikatami ścieżki certyfikacji");
		}
		catch(CertificateEncodingException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(CertificateException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Sprawdza czy każdemu z certyfikatów dostępnych w atrybucie CertificateValues odpowiada element
	 * atrybutu CompleteCertificateRefs.
	 *
	 * @param completeCertificateRefs atrybut CompleteCertificateRefs do sprawdzenia
	 * @param certificateValues atrybut CertificateValues
	 * @throws IOException wyjątek wejścia/wyjścia
	 * @throws UniXAdESVerifyException
	 * @throws PKIException
	 */
	@SuppressWarnings("unchecked")
	protected void verifyCompleteCertificateRefs(CompleteCertificateRefs completeCertificateRefs,
		CertificateValues certificateValues) throws IOException, UniXAdESVerifyException, PKIException
	{
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();

		List<EncapsulatedX509Certificate> values = certificateValues.getCertificates();

		for(EncapsulatedX509Certificate value : values)
		{
			// Certificates keep their order from CertificateValues.
			certificates.add(value.getX509Certificate());
		}

		verifyCompleteCertificateRefs(completeCertificateRefs, certificates);
	}

	/**
	 * Zapisuje dokument podpisu do strumienia; przy błędzie serializacji zapisuje pustą zawartość.
	 *
	 * @param element element DOM
	 * @param destination strumień przeznaczenia
	 * @throws IOException jeśli nie powiedzie się zapis do strumienia
	 */
	protected void elementToStream(Element element, OutputStream destination) throws IOException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			DOMImplementation domImp = db.getDOMImplementation();
			DOMImplementationLS domLS = (DOMImplementationLS) domImp.getFeature("LS", "3.0");
			LSSerializer serializer = domLS.createLSSerializer();
			LSOutput out = domLS.createLSOutput();
			out.setByteStream(destination);
			serializer.write(element, out);

		}
		catch(Exception e)
		{
			// The exception is not rethrown. Only a failure writing to the destination surfaces as
			// IOException, and bytes written before the failure stay in the stream.
			destination.write("".getBytes());
		}
	}

	/**
	 * Weryfikuje element podpisu.
	 *
	 * @param signature element XML do weryfikacji
	 * @param counterSignature true - element podpisu reprezentuje kontrasygnaturę, false - inny 
	 * @param signaturePolicy polityka wykorzystywana podczas weryfikacji 
	 * @param qualified true: podpis kwalifikowany, false - podpis nie jest kwalifikowany
	 * @throws IOException wyjątek wejścia/wyjścia
	 * @throws UniXAdESVerifyException wyjątek przetwarzania elementu XML
	 * @throws PKIException 
	 */
	protected abstract void verifySignatureElement(Element signature, boolean counterSignature,
		XMLSignaturePolicy signaturePolicy, boolean qualified)
		throws IOException, UniXAdESVerifyException, PKIException;

	/**
	 * Weryfikuje wszystkie sygnatury w podpisie.
	 *
	 * @param baseDir katalog bazowy dla plików przetwarzanych przez ekstensje
	 * @param qualified true: podpis kwalifikowany, false - podpis nie jest kwalifikowany
	 * @param signaturePolicy polityka wykorzystywana podczas weryfikacji
	 * @param dataSources źródła danych podpisanych
	 * @throws IOException wyjątek wejścia/wyjścia
	 * @throws UniXAdESException wyjątek bazowy dla błędów wykonania
	 * @throws UniXAdESVerifyException wyjątek weryfikacji
	 * @throws PKIException 
	 */
	public final void verify(String baseDir, boolean qualified, XMLSignaturePolicy signaturePolicy,
		ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		log.info("Weryfikacja wszystkich sygnatur w podpisie");
		// These whole-document checks run before any single signature is touched, and a failure
		// aborts the entire verification.
		if(!SignatureUtil.verifyEquivalentSignaturesIntegrity(signatureDocument))
		{
			throw new UniXAdESVerifyException(
				PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
		}
		if(!SignatureUtil.verifyCountersignaturesIntegrity(signatureDocument))
		{
			throw new UniXAdESVerifyException(
				PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
		}

		List<SignatureUtil.WrappedSignatureElement> signatures = SignatureUtil.getSignatureElements(signatureDocument,
			false);
		// A document without signature elements is an error rather than an empty success.
		if(0 == signatures.size())
		{
			throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
		}

		// A null baseDir means the current working directory.
		if(baseDir == null) baseDir = ".";
		// Signatures are processed from the end of the list to the start. The first exception ends
		// the loop, so entries before the failing one are not verified.
		for(int i = signatures.size() - 1; i >= 0; i--)
		{
			// State is reset for each signature so certificates, CRLs, OCSP responses and the
			// checklist do not carry over. After the loop the fields hold the results of list
			// entry 0, which is processed last.
			resetVerificationState();
			Element signature = signatures.get(i).getElement();
			boolean counterSignatureProcessing = signatures.get(i).isCountersignature();
			validateContext = CryptoContextUtil.createValidateContext(null, signature, signatureDocument);

			validateContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
			// Only this path sets an empty default prefix; the single-signature verify leaves it
			// unset.
			validateContext.setDefaultNamespacePrefix("");
			validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug_iaik);
			if(debug_iaik)
			{
				validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugOutputStream);
			}
			validateContext.setBaseURI((new File(baseDir)).toURI().toASCIIString());

			try
			{
				// The IAIK provider is passed explicitly, and the cast to XAdESSignature depends
				// on it. A new provider instance is created for every signature.
				verifiedSignature = (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider())
					.unmarshalXMLSignature(validateContext);

				URIDereferencer validateDereferencer = null;
				// For countersignatures no sources are mapped or compared. dataSourceMap stays
				// null and the context keeps its default dereferencer.
				if(!counterSignatureProcessing)
				{

					Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap = new HashMap<javax.xml.crypto.dsig.Reference, Map<String, String>>();
					// The same dataSources are matched afresh against each non-countersignature,
					// so positional matching restarts from the first free reference every time.
					dataSourceMap = getDataSourceMap(verifiedSignature, nameSpaceMap, dataSources);

					validateDereferencer = createValidateDereferencer(verifiedSignature, dataSourceMap);
					if(null != validateDereferencer)
					{
						// This must happen before verifySignatureElement so that DETACHED
						// references resolve to the supplied data during core validation, not to
						// their URI.
						validateContext.setURIDereferencer(validateDereferencer);
					}
					// ENVELOPING content is compared with the sources before the subclass
					// validates the signature, so a mismatch fails ahead of any signature value
					// check.
					verifyDataSources(signatureDocument, verifiedSignature, dataSourceMap, nameSpaceMap);
				}
				extensionContext = createExtensionContext(baseDir, validateDereferencer);
			}
			catch(XPathExpressionException e)
			{
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
			catch(MarshalException e)
			{

				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
			catch(SAXException e)
			{
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
			catch(ParserConfigurationException e)
			{
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
			catch(DOMException e)
			{
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}
			catch(NoSuchAlgorithmException e)
			{
				throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			}

			// The subclass works on verifiedSignature, validateContext, extensionContext and
			// dataSourceMap as set above, so these assignments must come first.
			verifySignatureElement(signature, signatures.get(i).isCountersignature(), signaturePolicy, qualified);
		}
		log.info("Weryfikacja wszystkich sygnatur w podpisie zakończona");
	}

	/**
	 * Weryfikuje sygnaturę określoną identyfikatorem.
	 *
	 * @param signatureId identyfikator sygnatury
	 * @param baseDir katalog bazowy dla plików przetwarzanych przez ekstensje
	 * @param qualified true: podpis kwalifikowany, false - podpis nie jest kwalifikowany
	 * @param signaturePolicy polityka wykorzystywana podczas weryfikacji
	 * @param dataSources źródła danych podpisanych
	 * @throws IOException wyjątek wejścia/wyjścia
	 * @throws UniXAdESException wyjątek bazowy dla błędów wykonania
	 * @throws UniXAdESVerifyException wyjątek weryfikacji
	 * @throws PKIException 
	 */
	@SuppressWarnings("unchecked")
	public final void verify(String signatureId, String baseDir, boolean qualified,
		XMLSignaturePolicy signaturePolicy, ReferenceDataSource... dataSources) throws IOException,
		UniXAdESException, UniXAdESVerifyException, PKIException
	{
		log.info("Weryfikacja sygnatury");
		// Here the reset happens once, before the integrity checks, since only one signature is
		// processed.
		resetVerificationState();
		if(!SignatureUtil.verifyEquivalentSignaturesIntegrity(signatureDocument))
		{
			throw new UniXAdESVerifyException(
				PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES);
		}

		if(!SignatureUtil.verifyCountersignaturesIntegrity(signatureDocument))
		{
			throw new UniXAdESVerifyException(
				PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE);
		}

		SignatureUtil.WrappedSignatureElement signature = SignatureUtil.getSignatureElement(signatureId,
			signatureDocument);

		// An unknown Id fails with the Id as the error parameter.
		if(null == signature) { throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND,
			signatureId); }

		if(baseDir == null) baseDir = ".";
		boolean counterSignatureProcessing = signature.isCountersignature();
		validateContext = CryptoContextUtil.createValidateContext(null, signature.getElement(), signatureDocument);

		validateContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
		validateContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

		validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debug_iaik);
		if(debug_iaik)
		{
			validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugOutputStream);
		}
		validateContext.setBaseURI((new File(baseDir)).toURI().toASCIIString());

		try
		{
			verifiedSignature = (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider())
				.unmarshalXMLSignature(validateContext);

			URIDereferencer validateDereferencer = null;
			// As in the loop above, a countersignature gets no data source mapping or comparison.
			if(!counterSignatureProcessing)
			{
				Map<javax.xml.crypto.dsig.Reference, Map<String, String>> nameSpaceMap = new HashMap<javax.xml.crypto.dsig.Reference, Map<String, String>>();
				dataSourceMap = getDataSourceMap(verifiedSignature, nameSpaceMap, dataSources);

				validateDereferencer = createValidateDereferencer(verifiedSignature, dataSourceMap);
				if(null != validateDereferencer)
				{
					validateContext.setURIDereferencer(validateDereferencer);
				}

				// weryfikacja zgodności danych
				log.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi.");
				verifyDataSources(signatureDocument, verifiedSignature, dataSourceMap, nameSpaceMap);
			}
			extensionContext = createExtensionContext(baseDir, validateDereferencer);

		}
		catch(XPathExpressionException e)
		{

			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(MarshalException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(SAXException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(ParserConfigurationException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(DOMException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

		verifySignatureElement(signature.getElement(), signature.isCountersignature(), signaturePolicy, qualified);

		log.info("Weryfikacja sygnatury zakończona");
	}

	/**
	 * Pobiera sygnatury ekwiwalentne zawarte w dokumencie podpisu.
	 *
	 * @return lista sygnatur
	 */
	public List<SignatureUtil.WrappedSignatureElement> getEquivalentSignatures()
	{
		return SignatureUtil.getSignatureElements(signatureDocument, true);
	}

	/**
	 * Zapisuje dokument podpisu do strumienia.
	 *
	 * @param destination strumień docelowy
	 * @throws PKIException 
	 */
	public final void saveSignature(OutputStream destination) throws PKIException
	{
		try
		{
			SignatureUtil.saveSignature(signatureDocument, destination);
		}
		catch(ParserConfigurationException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		catch(TransformerException e)
		{

			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Pobiera listę kontrolną zadań weryfikacji podpisu.
	 *
	 * @return lista kontrolna weryfikacji
	 */
	protected SigVerCheckList getCheckList()
	{
		// This returns the current instance. resetVerificationState replaces it, so a reference
		// taken earlier keeps the earlier results.
		return checkList;
	}

	/**
	 * Czyści stan zmiennych przechowujących podczas weryfikacji.
	 */
	protected void resetVerificationState()
	{
		log.debug("Resetowanie zmiennych stanu weryfikacji...");
		// New objects are created instead of clearing the old ones, so lists handed out earlier
		// keep their contents. format, verifyProperties and signatureDocument are not reset.
		checkList = new SigVerCheckList();
		certVals = new ArrayList<X509Certificate>();
		crlVals = new ArrayList<X509CRL>();
		extensionContext = null;
		ocspVals = new ArrayList<byte[]>();
		signingCertificate = null;
		signingCertificateVerified = false;
		verifiedSignature = null;
		validateContext = null;
		dataSourceMap = null;
		log.debug("Pomyślnie zresetowano zmienne stanu weryfikacji");
	}
}
