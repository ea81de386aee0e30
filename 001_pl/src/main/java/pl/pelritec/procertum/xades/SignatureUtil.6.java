package pl.pelritec.procertum.xades;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.xml.crypto.XMLStructure;
import pl.pelritec.procertum.ObjectID;

/**
 * Only static helpers; the class is abstract and package-private, so it is never instantiated and
 * is used only from within this package.
 */
abstract class SignatureUtil {
	
	
	
	
    /**
	 * Metoda zwraca listę obiektów reprezentujących niepodpisywaną właściwość 
	 * o podanym identyfikatorze.
	 * @param xadesSignature 
	 * @param objectId Jedna ze stałych zdefiniowanych w klasie {@link ObjectID}.
	 * @return Lista obiektów xades reprezentujących szukaną właściwość; lista jest pusta, jeśli
	 * szukana nie znajduje się w podpisie. W przypadku {@link CounterSignature} lista
	 * może zawierać wiele obiektów.
	 */
	public static List getUnsignedProperty(XAdESSignature xadesSignature, iaik.asn1.ObjectID objectId) {
		// A fresh list is always returned, never null. It is empty when any level of the property
		// tree is absent or the objectId matches no branch.
		List<XMLStructure> ret = new ArrayList<XMLStructure>();
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return ret;
		}
		UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
		if (null == unsignedProperties) {
			return ret;
		}
		UnsignedSignatureProperties unsignedSignatureProperties = unsignedProperties.getUnsignedSignatureProperties();
		if (null == unsignedSignatureProperties) {
			return ret;
		}
		// --- kontrasygnaty
		if (objectId.equals(ObjectID.countersignature)) {
			List counterSignatures = unsignedSignatureProperties.getCounterSignatures();
			if (null != counterSignatures) {
				Iterator iterator = counterSignatures.iterator();
				while (iterator.hasNext()) {
					Object oCounterSignature = iterator.next();
					CounterSignature counterSignature = (CounterSignature)oCounterSignature;
					ret.add(counterSignature);
				}
			}
		}
		// --- znaczniki czasu podpisu
		else if (objectId.equals(ObjectID.timeStampToken)) {
			List signatureTimeStamps = unsignedSignatureProperties.getSignatureTimeStamps(); 
			if (null != signatureTimeStamps) {
				Iterator iterator = signatureTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oSignatureTimeStamp = iterator.next();
					SignatureTimeStamp signatureTimeStamp = (SignatureTimeStamp)oSignatureTimeStamp;
					ret.add(signatureTimeStamp);
				}
				
				// chronologicznie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						SignatureTimeStamp timeStamp1 = (SignatureTimeStamp)o1;
						SignatureTimeStamp timeStamp2 = (SignatureTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
				
			}
		}
		// --- odwołania do certyfikatów
		else if (objectId.equals(ObjectID.id_aa_ets_certificaterefs)) {
			CompleteCertificateRefs completeCertificateRefs = unsignedSignatureProperties.getCompleteCertificateRefs();
			if (null != completeCertificateRefs) {
				ret.add(completeCertificateRefs);
			}
		}
		// --- odwołania do CRL(ów)
		else if (objectId.equals(ObjectID.id_aa_ets_revocationRefs)) {
			CompleteRevocationRefs completeRevocationRefs = unsignedSignatureProperties.getCompleteRevocationRefs();
			if (null != completeRevocationRefs) {
				ret.add(completeRevocationRefs);
			}
		}
		// --- wartości certyfikatów
		else if (objectId.equals(ObjectID.id_aa_ets_certValues)) {
			CertificateValues certificateValues = unsignedSignatureProperties.getCertificateValues();
			if (null != certificateValues) {
				ret.add(certificateValues); 
			}
		}
		// --- wartości CRL(ów)
		else if (objectId.equals(ObjectID.id_aa_ets_revocationValues)) {
			RevocationValues revocationValues = unsignedSignatureProperties.getRevocationValues();
			if (null != revocationValues) {
				// Values are added as single objects, so this list has at most one element.
				ret.add(revocationValues); 
			}
		}
		// --- odwołania do certyfikatów atrybutów
		else if (objectId.equals(ObjectID.id_aa_ets_attrCertificateRefs)) {
			AttributeCertificateRefs attributeCertificateRefs = unsignedSignatureProperties.getAttributeCertificateRefs();
			if (null != attributeCertificateRefs) {
				ret.add(attributeCertificateRefs); 
			}
		}
		// --- odwołania do CRL(ów) atrybutów
		else if (objectId.equals(ObjectID.id_aa_ets_attrRevocationRefs)) {
			AttributeRevocationRefs attributeRevocationRefs = unsignedSignatureProperties.getAttributeRevocationRefs();
			if (null != attributeRevocationRefs) {
				ret.add(attributeRevocationRefs); 
			}
		}
		// --- znaczniki czasu SigAndRefsTimeStamp
		else if (objectId.equals(ObjectID.id_aa_ets_escTimeStamp)) {
			// This branch and the RefsOnlyTimeStamp branch read the same getRefsTimeStamps list
			// and split it by runtime type. For example, [RefsOnly, SigAndRefs] yields only the
			// SigAndRefs entry here.
			List refsTimeStamps = unsignedSignatureProperties.getRefsTimeStamps();
			if (null != refsTimeStamps) {
				Iterator iterator = refsTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oRefsOnlyTimeStamp = iterator.next();
					if (oRefsOnlyTimeStamp instanceof SigAndRefsTimeStamp) {
						SigAndRefsTimeStamp sigAndRefsTimeStamp = (SigAndRefsTimeStamp)oRefsOnlyTimeStamp;
						ret.add(sigAndRefsTimeStamp);
					}
				}
				
				// sortowanie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						XAdESTimeStamp timeStamp1 = (XAdESTimeStamp)o1;
						XAdESTimeStamp timeStamp2 = (XAdESTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
				
			}
		}
		// --- znaczniki czasu RefsOnlyTimeStamp
		else if (objectId.equals(ObjectID.id_aa_ets_certCRLTimestamp)) {
			List refsTimeStamps = unsignedSignatureProperties.getRefsTimeStamps();
			if (null != refsTimeStamps) {
				Iterator iterator = refsTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oRefsOnlyTimeStamp = iterator.next();
					if (oRefsOnlyTimeStamp instanceof RefsOnlyTimeStamp) {
						RefsOnlyTimeStamp refsOnlyTimeStamp = (RefsOnlyTimeStamp)oRefsOnlyTimeStamp;
						ret.add(refsOnlyTimeStamp); 
					}
				}
				
				// sortowanie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						XAdESTimeStamp timeStamp1 = (XAdESTimeStamp)o1;
						XAdESTimeStamp timeStamp2 = (XAdESTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
				
			}
		}
		// --- archiwalne znaczniki czasu
		else if (objectId.equals(ObjectID.id_aa_ets_archiveTimestamp)) {
			List archiveTimeStamps = unsignedSignatureProperties.getArchiveTimeStamps();
			if (null != archiveTimeStamps) {
				Iterator iterator = archiveTimeStamps.iterator();
				while (iterator.hasNext()) {
					Object oArchiveTimeStamp = iterator.next();
					ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp)oArchiveTimeStamp;
					ret.add(archiveTimeStamp); 
				}
				
				// sortowanie od najstarszego do najmłodszego
				Collections.sort(ret, new Comparator() {
					public int compare(Object o1, Object o2) {
						ArchiveTimeStamp timeStamp1 = (ArchiveTimeStamp)o1;
						ArchiveTimeStamp timeStamp2 = (ArchiveTimeStamp)o2; 
						
						Date date1 = timeStamp1.getTimeStampToken().getTime();
						Date date2 = timeStamp2.getTimeStampToken().getTime();
						return date1.compareTo(date2);
					}
				});
			}
		}
		
		return ret;
	}
	
	/**	
	 * Metoda zwraca obiekt xades reprezentujący podpisywaną 
	 * właściwość o podanym identyfikatorze.
	 * @param xadesSignature 
	 * @param objectId Jedna ze stałych zdefiniowanych w klasie {@link ObjectID}.
	 * @return Obiekt xades leżący u podstaw szukanej właściwości lub null, jeśli
	 * szukana nie znajduje się w podpisie.
	 */
	public static Object getSignedProperty(XAdESSignature xadesSignature, iaik.asn1.ObjectID objectId) {
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return null;
		}
		SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
		if (null == signedProperties) {
			return null;
		}
		SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();
		if (null == signedSignatureProperties) {
			return null;
		}
		if (objectId.equals(ObjectID.signingTime)) {
			return signedSignatureProperties.getSigningTime();
		}
		else if (objectId.equals(ObjectID.signingCertificate)) {
			return signedSignatureProperties.getSigningCertificate();
		}
		// --- atrybut policyId/SignaturePolicyIdentifier
		if (objectId.equals(ObjectID.policyId)) {
			return signedSignatureProperties.getSignaturePolicyIdentifier();
		}
		// An unrecognised objectId returns null, indistinguishable from an absent property.
		return null;
	}
	
	/**
	 * Metoda zwraca listę obiektów reprezentujących podpisywaną właściwość 
	 * obiektów danych o podanej nazwie.
	 * @param xadesSignature 
	 * @param propertyName Obsługiwana jest tylko wartość "dataObjectFormat".
	 * @return Lista obiektów xades reprezentujących formaty danych lub null.
	 */
	public static List<XMLStructure> getSignedDataObjectProperty(XAdESSignature xadesSignature, String propertyName) {
		QualifyingProperties qualifyingProperties = xadesSignature.getQualifyingProperties();
		if (null == qualifyingProperties) {
			return null;
		}
		SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
		if (null == signedProperties) {
			return null;
		}
		SignedDataObjectProperties signedDataObjectProperties = signedProperties.getSignedDataObjectProperties();
		if (null == signedDataObjectProperties) {
			return null;
		}
		// propertyName must not be null, because equals is called on it. Any other value gives
		// null, the same result as a missing property.
		if (propertyName.equals("dataObjectFormat")) {
			return signedDataObjectProperties.getDataObjectFormats();
		}
		return null;
	}
	
	/**
	 * Metoda zwraca listę obiektów reprezentujących formaty danych podpisanych
	 * obiektów danych. 
	 * @param xadesSignature 
	 * @return Lista obiektów typu {@link DataObjectFormat}. Lista może być pusta.
	 * Nigdy null.
	 */
	public static List<DataObjectFormat> getDataObjectFormats(XAdESSignature xadesSignature) {
		List<DataObjectFormat> ret = new ArrayList<DataObjectFormat>();
		List signedDataObjectProperty = getSignedDataObjectProperty(xadesSignature, "dataObjectFormat");
		if (null != signedDataObjectProperty) {
			// A new factory and a new XSecProvider instance are created on every call that finds
			// formats.
			QualifyingPropertiesFactory factory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
			Iterator iterator = signedDataObjectProperty.iterator();
			while (iterator.hasNext()) {
				Object oObject = iterator.next();
				// Each format must carry an object reference, because its URI is read to build the
				// new object. The returned formats carry only description, identifier, MIME type,
				// encoding and reference URI.
				DataObjectFormat dataObjectFormat = (DataObjectFormat)oObject;
				
				// kopia formatu utworzona przez fabrykę
				DataObjectFormat df = factory.newDataObjectFormat(
						dataObjectFormat.getDescription(),
						dataObjectFormat.getObjectIdentifier(),
						dataObjectFormat.getMIMEType(),
						dataObjectFormat.getEncoding(),
						dataObjectFormat.getObjectReference().getURI());
				ret.add(df);
				
			}
		}
		return ret;
	}
	
	/**
	 * Pobiera wszystkie podpisywane atrybuty 
	 */
	public static List<Object> getAllSignedSignatureProperties(final XAdESSignature signature) {
		// A null signature is rejected with IllegalArgumentException before any lookup. Every
		// other path returns a possibly empty list, never null.
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			SignedProperties sp = qp.getSignedProperties();
			if (sp != null) {
				SignedSignatureProperties ssp = sp.getSignedSignatureProperties();
				if (ssp != null) {
					// Each getter may return null. The five entries are added unconditionally in a
					// fixed order (policy, production place, role, certificate, signing time), and
					// the nulls are stripped afterwards.
					res.add(ssp.getSignaturePolicyIdentifier());
					res.add(ssp.getSignatureProductionPlace());
					res.add(ssp.getSignerRole());
					res.add(ssp.getSigningCertificate());
					res.add(ssp.getSigningTime());
				}
			}
		}
		while (res.remove(null));		
		return res;
	}
	
	/**
	 * Pobiera wszystkie podpisywane obiekty danych podpisu XAdES
	 */
	public static List<Object> getAllSignedDataObjectProperties(final XAdESSignature signature) {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			SignedProperties sp = qp.getSignedProperties();
			if (sp != null) {
				SignedDataObjectProperties sdop = sp.getSignedDataObjectProperties();
				if (sdop != null) {
					List adots = null;
					// Whole library lists are appended. Null elements inside them are also removed
					// by the loop at the end.
					if (null != (adots = sdop.getAllDataObjectsTimeStamps())) {
						res.addAll(adots);
					}
					List cti = null;
					if (null != (cti = sdop.getCommitmentTypeIndications())) {
						res.addAll(cti);
					}
					List dof = null;
					if (null != (dof = sdop.getDataObjectFormats())) {
						res.addAll(dof);
					}
					List idot = null;
					if (null != (idot = sdop.getIndividualDataObjectsTimeStamps())) {
						res.addAll(idot);
					}
				}
			}
		}
		while (res.remove(null));	
		return res;
	}
	
	/**
	 * Pobiera wszystkie niepodpisywane właściwości obiektów danych podpisu XAdES
	 */
	public static List<Object> getAllUnsignedDataObjectProperties(final XAdESSignature signature) {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			UnsignedProperties usp = qp.getUnsignedProperties();
			if (usp != null) {
				UnsignedDataObjectProperties usdop = usp.getUnsignedDataObjectProperties();
				List usdopl;
				// Both the container and its list may be absent, and either case leaves the result
				// empty.
				if (usdop != null && null != (usdopl = usdop.getUnsignedDataObjectProperties())) {
					res.addAll(usdopl);
				}
			}
		}
		while (res.remove(null));	
		return res;
	}
	
	/**
	 * Pobiera wszystkie niepodpisywane właściwości podpisu XAdES
	 */
	public static List<Object> getAllUnsignedSignatureProperties(final XAdESSignature signature) {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}
		List<Object> res = new ArrayList<Object>();
		QualifyingProperties qp = signature.getQualifyingProperties();
		if (qp != null) {
			UnsignedProperties usp = qp.getUnsignedProperties();
			if (usp != null) {
				UnsignedSignatureProperties ussp = usp.getUnsignedSignatureProperties();
				if (ussp != null) {
					// The result groups archive timestamps first and signature timestamps last.
					// The refs timestamps list contributes both the RefsOnlyTimeStamp and
					// SigAndRefsTimeStamp kinds.
					List atst; if (null != (atst = ussp.getArchiveTimeStamps())) res.addAll(atst);
					AttrAuthoritiesCertValues aacv; if (null != (aacv = ussp.getAttrAuthoritiesCertValues())) res.add(aacv);
					AttributeCertificateRefs acr; if (null != (acr = ussp.getAttributeCertificateRefs())) res.add(acr);
					AttributeRevocationRefs arr; if (null != (arr = ussp.getAttributeRevocationRefs())) res.add(arr);
					AttributeRevocationValues arv; if (null != (arv = ussp.getAttributeRevocationValues())) res.add(arv);
					CertificateValues cv; if (null != (cv = ussp.getCertificateValues())) res.add(cv);
					CompleteCertificateRefs ccr; if (null != (ccr = ussp.getCompleteCertificateRefs())) res.add(ccr);
					CompleteRevocationRefs crr; if (null != (crr = ussp.getCompleteRevocationRefs())) res.add(crr);
					List cs; if (null != (cs = ussp.getCounterSignatures())) res.addAll(cs);
					List rtst; if (null != (rtst = ussp.getRefsTimeStamps())) res.addAll(rtst);
					RevocationValues rv; if (null != (rv = ussp.getRevocationValues())) res.add(rv);
					List stst; if (null != (stst = ussp.getSignatureTimeStamps())) res.addAll(stst);
				}
			}
		}
		while (res.remove(null));	
		return res;
	}
	
	/**
	 * Metoda sprawdza obecność podpisanej właściwości o szukanym identyfikatorze.
	 * @see #getSignedProperty(XAdESSignature, iaik.asn1.ObjectID)
	 * @return true, jeżeli szukana właściwość istnieje w podpisie. false w przeciwnym wypadku
	 */	
	public static boolean hasSignedProperty(XAdESSignature signature, iaik.asn1.ObjectID objectId) {
		// True only when the property exists. An unrecognised objectId gives null and so false.
		return getSignedProperty(signature, objectId) != null;
	}
	
	/**
	 * Metoda sprawdza obecność niepodpisanej właściwości o szukanym identyfikatorze.
	 * @see #getUnsignedProperty(XAdESSignature, iaik.asn1.ObjectID)
	 * @return true, jeżeli szukana właściwość istnieje w podpisie. false w przeciwnym wypadku
	 */	
	public static boolean hasUnsignedProperty(XAdESSignature signature, iaik.asn1.ObjectID objectId) {
		// An unrecognised objectId gives an empty list, so the result is false rather than an
		// exception.
		return getUnsignedProperty(signature, objectId).size() > 0;
	}
	
	
	/**
	 * Metoda zwraca znacznik czasu {@link RefsOnlyTimeStamp}.
	 * Wiele takich znaczników w podpisie nie jest obsługiwanych.
	 * @return null jeżeli elementu RefsOnlyTimeStamp nie znaleziono 
	 */
	public static RefsOnlyTimeStamp getFirstRefsOnlyTimeStamp(XAdESSignature xadesSignature) {
		List timeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_certCRLTimestamp);
		if (null == timeStamps) {
			return null;
		}
		// With zero matches the loop does not run and null is returned. More than one match is
		// rejected with an unchecked exception rather than picking one.
		if (timeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_certCRLTimestamp' nie są aktualnie obsługiwane");
		}
		RefsOnlyTimeStamp firstXadesTimeStamp = null;
		Iterator iterator = timeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			RefsOnlyTimeStamp xadesTimeStamp = (RefsOnlyTimeStamp)oObject;
			// Keeps the timestamp with the earliest token time. A later or equal time does not
			// replace the current one, so on ties the first in list order wins.
			if (null == firstXadesTimeStamp) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
			else if (firstXadesTimeStamp.getTimeStampToken().getTime().compareTo(xadesTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
		}
		return firstXadesTimeStamp;
	}
	
	/**
	 * Metoda zwraca znacznik czasu {@link SigAndRefsTimeStamp}.
	 * Wiele takich znaczników w podpisie nie jest obsługiwanych.
	 * @return null jeżeli elementu SigAndRefsTimeStamp nie znaleziono 
	 */
	public static SigAndRefsTimeStamp getFirstSigAndRefsTimeStamp(XAdESSignature xadesSignature) {
		List timeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_escTimeStamp);
		if (null == timeStamps) {
			return null;
		}
		if (timeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_escTimeStamp' nie są aktualnie obsługiwane");
		}
		SigAndRefsTimeStamp firstXadesTimeStamp = null;
		Iterator iterator = timeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			SigAndRefsTimeStamp xadesTimeStamp = (SigAndRefsTimeStamp)oObject;
			if (null == firstXadesTimeStamp) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
			else if (firstXadesTimeStamp.getTimeStampToken().getTime().compareTo(xadesTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstXadesTimeStamp = xadesTimeStamp;
			}
		}
		return firstXadesTimeStamp;
	}
	
	/**
	 * Metoda zwraca znacznik czasu podpisu {@link SignatureTimeStamp}.
	 * Wiele takich znaczników w podpisie nie jest obsługiwanych.
	 * @return null jeżeli elementu SignatureTimeStamp nie znaleziono 
	 */
	public static SignatureTimeStamp getFirstSignatureTimeStamp(XAdESSignature xadesSignature) {
		List signatureTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.timeStampToken);
		if (null == signatureTimeStamps) {
			return null;
		}
		// wielokrotne znaczniki czasu nie są obsługiwane
		if (signatureTimeStamps.size() > 1) {
			throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są aktualnie obsługiwane");
		}
		SignatureTimeStamp firstSignatureTimeStamp = null;
		Iterator iterator = signatureTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			SignatureTimeStamp signatureTimeStamp = (SignatureTimeStamp)oObject;
			if (null == firstSignatureTimeStamp) {
				firstSignatureTimeStamp = signatureTimeStamp;
			}
			else if (firstSignatureTimeStamp.getTimeStampToken().getTime().compareTo(signatureTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstSignatureTimeStamp = signatureTimeStamp;
			}
		}
		return firstSignatureTimeStamp;
	}
	
	/**
	 * Metoda zwraca najwcześniejszy archiwalny znacznik czasu.
	 * @return najwcześniejszy znacznik czasu {@link ArchiveTimeStamp}
	 * lub null jeżeli takiego elementu nie znaleziono 
	 */
	public static ArchiveTimeStamp getFirstArchiveTimeStamp(XAdESSignature xadesSignature) {
		List archiveTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
		ArchiveTimeStamp firstArchiveTimeStamp = null;
		// Unlike the single-timestamp getters, any number of archive timestamps is accepted. The
		// list from getUnsignedProperty is never null, so no check is needed. For example, times
		// 12:00, 08:00, 10:00 give the 08:00 timestamp.
		Iterator iterator = archiveTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp)oObject;
			if (null == firstArchiveTimeStamp) {
				firstArchiveTimeStamp = archiveTimeStamp;
			}
			else if (firstArchiveTimeStamp.getTimeStampToken().getTime().compareTo(archiveTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstArchiveTimeStamp = archiveTimeStamp;
			}
		}
			
		return firstArchiveTimeStamp;
	}
	
	/**
	 * Metoda zwraca czas wygenerowania najwcześniejszego archiwalnego znacznika czasu.
	 * @return czas najwcześniejszego znacznika czasu {@link ArchiveTimeStamp}
	 * lub null jeżeli takiego elementu nie znaleziono 
	 */
	public static Date getFirstArchiveTimeStampTime(XAdESSignature xadesSignature) {
		List archiveTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
		Date firstArchiveTimeStamp = null;
		// Same earliest-time search as getFirstArchiveTimeStamp, but it returns the token time
		// itself. It is null when no archive timestamp exists.
		Iterator iterator = archiveTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp)oObject;
			if (null == firstArchiveTimeStamp) {
				firstArchiveTimeStamp = archiveTimeStamp.getTimeStampToken().getTime();
			}
			else if (firstArchiveTimeStamp.compareTo(archiveTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstArchiveTimeStamp = archiveTimeStamp.getTimeStampToken().getTime();
			}
		}
			
		return firstArchiveTimeStamp;
	}
	
	/**
	 * Metoda zwraca czas wygenerowania najwcześniejszego znacznika czasu podpisu.
	 * @return czas najwcześniejszego znacznika czasu {@link SignatureTimeStamp}
	 * lub null jeżeli takiego elementu nie znaleziono 
	 */
	public static Date getFirstSignatureTimeStampTime(XAdESSignature xadesSignature) {
		List signatureTimeStamps = getUnsignedProperty(xadesSignature, ObjectID.timeStampToken);
		Date firstArchiveTimeStamp = null;
		// Any number of signature timestamps is accepted here, unlike getFirstSignatureTimeStamp,
		// which throws for more than one. The earliest token time wins.
		Iterator iterator = signatureTimeStamps.iterator();
		while (iterator.hasNext()) {
			Object oObject = iterator.next();
			SignatureTimeStamp signatureTimeStamp = (SignatureTimeStamp)oObject;
			if (null == firstArchiveTimeStamp) {
				firstArchiveTimeStamp = signatureTimeStamp.getTimeStampToken().getTime();
			}
			else if (firstArchiveTimeStamp.compareTo(signatureTimeStamp.getTimeStampToken().getTime()) > 0) {
				firstArchiveTimeStamp = signatureTimeStamp.getTimeStampToken().getTime();
			}
		}
			
		return firstArchiveTimeStamp;
	}
	
}
