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
import pl.pelritec.procertum.util.SignatureUtils.SignType;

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
		return references.size() == 1 && getSignType(references.get(0)) == SignType.ENVELOPING;
	}

	/**
	 * Sprawdza, czy podpis zawiera referencję typu ENVELOPING.
	 *
	 * @param signature informacja o podpisie
	 * @return true, jeżeli co najmniej jedna referencja wskazuje dane zawarte w podpisie
	 */
	public static boolean hasEnvelopingReference(SignatureInfo signature) {
		for (SignedDataReference reference : signature.getSignedDataReferences()) {
			if (getSignType(reference) == SignType.ENVELOPING) {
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
			if (getSignType(reference) == SignType.DETACHED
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
	 * Referencja bez URI nie wskazuje danych i daje typ UNKNOWN.
	 */
	private static SignType getSignType(SignedDataReference reference) {
		return null == reference.getURI() ? SignType.UNKNOWN : SignType.fromURI(reference.getURI());
	}
}
