package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import javax.xml.crypto.MarshalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
 * Metody pomocnicze dla podpisów XAdES wczytanych do dokumentu DOM.
 */
public class UniXAdESUtils {

	/**
	 * Klasa logujaca.
	 */
	private static final Logger log = LoggerFactory.getLogger(UniXAdESUtils.class);

	/**
	 * Zwraca informacje o podpisach najwyższego poziomu zawartych w dokumencie.
	 *
	 * @param signatureDocument dokument z podpisem
	 * @return lista informacji o podpisach (kontrasygnaty są zawarte w informacji o podpisie)
	 */
	public static List<SignatureInfo> getSignatures(Document signatureDocument)
			throws MarshalException, IOException, PKIException {
		List<SignatureInfo> result = new SignatureInfoList();
		for (XAdESSignature signature : SignatureUtil.getSignatures(signatureDocument, true)) {
			result.add(new XAdESSignatureInfo(signature));
		}
		log.debug("Liczba podpisów w dokumencie: {}", result.size());
		return result;
	}

	/**
	 * Wypakowuje dane z elementu Object wskazanego referencją pierwszego podpisu.
	 *
	 * @param signatureDocument dokument z podpisem
	 * @param destination strumień docelowy
	 */
	public static void getContent(Document signatureDocument, OutputStream destination)
			throws IOException, PKIException {
		new SignatureBuilder(signatureDocument, new SignProperties()).getContent(destination);
	}

	/**
	 * Sprawdza, czy pierwszy podpis ma dokładnie jedną referencję i wskazuje ona dane
	 * zawarte w podpisie (ENVELOPING).
	 *
	 * @param signatures lista informacji o podpisach
	 * @return true, jeżeli dane można wypakować z podpisu
	 */
	public static boolean isEnvelopingWithSingleReference(List<SignatureInfo> signatures) {
		if (null == signatures || signatures.isEmpty()) {
			return false;
		}
		List<SignedDataReference> references = signatures.get(0).getSignedDataReferences();
		return references.size() == 1 && isEnveloping(references.get(0).getURI());
	}

	/**
	 * Sprawdza, czy podpis zawiera referencję typu ENVELOPING.
	 *
	 * @param signature informacja o podpisie
	 * @return true, jeżeli co najmniej jedna referencja wskazuje dane zawarte w podpisie
	 */
	public static boolean hasEnvelopingReference(SignatureInfo signature) {
		for (SignedDataReference reference : signature.getSignedDataReferences()) {
			if (isEnveloping(reference.getURI())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sprawdza, czy podpis zawiera referencję do danych lokalnych (plik wskazany ścieżką
	 * względną lub URI file:), dla których trzeba wskazać katalog z danymi.
	 *
	 * @param signature informacja o podpisie
	 * @return true, jeżeli co najmniej jedna referencja wskazuje plik lokalny
	 */
	public static boolean hasReferencesToLocalData(SignatureInfo signature) {
		for (SignedDataReference reference : signature.getSignedDataReferences()) {
			URI uri = reference.getURI();
			// URI pusty (ENVELOPED) i URI zaczynający się od # (ENVELOPING) wskazują dane w dokumencie
			if (null != uri && uri.toString().trim().length() > 0 && !isEnveloping(uri)
					&& (null == uri.getScheme() || "file".equalsIgnoreCase(uri.getScheme()))) {
				log.debug("Referencja do danych lokalnych: {}", uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sprawdza, czy właściwości podpisu i obiektów danych są obsługiwane przez bibliotekę.
	 *
	 * @param signature weryfikowany podpis
	 * @param signaturePropertiesSupport obsługiwane właściwości podpisu
	 * @param dataObjectPropertiesSupport obsługiwane właściwości obiektów danych
	 * @throws SignatureAttributeSupportException gdy podpis zawiera nieobsługiwaną właściwość
	 */
	public static void checkAttrSupport(XAdESSignature signature,
			XAdESSignaturePropertiesSupport signaturePropertiesSupport,
			XAdESDataObjectPropertiesSupport dataObjectPropertiesSupport)
			throws SignatureAttributeSupportException {
		log.debug("Sprawdzanie obsługi właściwości podpisu id: {}", signature.getId());
		signaturePropertiesSupport.checkSignedAttr(
				getClasses(SignatureUtil.getAllSignedSignatureProperties(signature)));
		signaturePropertiesSupport.checkUnsignedAttr(
				getClasses(SignatureUtil.getAllUnsignedSignatureProperties(signature)));
		dataObjectPropertiesSupport.checkSignedAttr(
				getClasses(SignatureUtil.getAllSignedDataObjectProperties(signature)));
		dataObjectPropertiesSupport.checkUnsignedAttr(
				getClasses(SignatureUtil.getAllUnsignedDataObjectProperties(signature)));
	}

	private static Class<?>[] getClasses(List<Object> properties) {
		Class<?>[] result = new Class<?>[properties.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = properties.get(i).getClass();
		}
		return result;
	}

	/**
	 * Referencja ENVELOPING wskazuje identyfikatorem (#id) element Object w podpisie.
	 */
	private static boolean isEnveloping(URI uri) {
		return null != uri && uri.toString().startsWith("#");
	}
}
