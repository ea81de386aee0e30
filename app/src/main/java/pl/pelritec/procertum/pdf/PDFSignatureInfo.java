package pl.pelritec.procertum.pdf;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;

/**
 * In this class, countersignatures, OCSP values and archive timestamps are always empty, and
 * getContentFileName always returns null.
 */
public class PDFSignatureInfo implements SignatureInfo {
		
	private String id;
	
	private X509Certificate certificate;
	
	private byte [] firstTimeStamp;
	
	private List<byte[]> signatureTimeStamps;
	
	private List<SignedDataReference> signedDataReferences;
	
	private Date signingTime;

	private String signatureAlgorithm;

    private List<Integer> annotations = new ArrayList<Integer>();
	/**
	 * Zwraca certyfikat, którym jest złożony podpis.
	 * 
	 * @return certyfikat, którym jest złożony podpis
	 */
	@Override
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * Zwraca nazwę pliku zawierającego treść, od którego został złożony podpis.
	 * 
	 * @return zawsze null
	 */
	@Override
	public String getContentFileName() {
		return null;
	}

	/**
	 * Zwraca listę kontrasygnat. 
	 * 
	 * @return listę kontrasygnat
	 */
	@Override
	public List<SignatureInfo> getCounterSignatures() {
		// Collections.emptyList is immutable, so adding to the returned list throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}
	
	/**
	 * Zwraca SignatureTimestamp, jaki został nałożony pierwszy.
	 * 
	 * @return SignatureTimestamp, jaki został nałożony pierwszy
	 */
	@Override
	public byte[] getFirstTimeStamp() {
		// This returns null until setFirstTimeStamp is called.
		return firstTimeStamp;
	}
	
	public void setFirstTimeStamp(byte [] firstTimeStamp) {
		this.firstTimeStamp = firstTimeStamp;
	}

	/**
	 * Zwraca identyfikator podpisu.
	 * 
	 * @return identyfikator podpisu
	 */
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Zwraca listę wartości OCSP dla certyfikatu podpisującego.
	 *  
	 * @return listę wartości OCSP dla certyfikatu podpisującego
	 */
	@Override
	public List<byte[]> getOCSPValues() {
		return Collections.emptyList();
	}

	/**
	 * Zwraca listę SignatureTimestampów.
	 *  
	 * @return listę SignatureTimestampów
	 */
	@Override
	public List<byte[]> getSignatureTimeStamps() {
		// The list is created lazily, so the result is never null. The stored list itself is
		// returned, so changes made by the caller persist.
		if (signatureTimeStamps == null) {
			this.signatureTimeStamps = new ArrayList<byte[]>(); 
		}
		return signatureTimeStamps;
	}
	
	public void setSignatureTimeStamps(List<byte[]> signatureTimeStamps) {
		// A null value is allowed here; the getter replaces it with an empty list.
		this.signatureTimeStamps = signatureTimeStamps;
	}

	/**
	 * Zwraca listę referencji do plików, nad którymi został złożony podpis,
	 * lub pustą listę.
	 * 
	 * @return listę referencji do plików, nad którymi został złożony podpis,
	 *         lub pustą listę
	 */
	@Override
	public List<SignedDataReference> getSignedDataReferences() {
		if (signedDataReferences == null) {
			this.signedDataReferences = new ArrayList<SignedDataReference>();
		}
		return signedDataReferences;
	}
	
	public void setSignedDataReferences(List<SignedDataReference> signedDataReferences) {
		this.signedDataReferences = signedDataReferences;
	}

	/**
	 * Zwraca datę i czas złożenia podpisu.
	 * 
	 * @return data i czas złożenia podpisu
	 */
	@Override
	public Date getSigningTime() {
		return this.signingTime;
	}
	
	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	@Override
	public List<byte[]> getArchiveTimeStamps() {
		return Collections.emptyList();
	}

    @Override
    public List<Integer> getAnnotations() {
    	// The result is never null: the field starts as an empty list, and setAnnotations replaces
    	// null with one.
    	return annotations;
    }

	public void setAnnotations(List<Integer> list) {
		if (null == list) {
			this.annotations = new ArrayList<Integer>();
			return;
		}
		// This removes nulls and duplicates while keeping first-seen order, so [2, null, 1, 2]
		// becomes [2, 1]. A new list is stored, so later changes to the argument do not affect it.
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (Integer item : list) {
			if (null != item) {
				set.add(item);
			}
		}
		this.annotations = new ArrayList<Integer>(set);
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	
	public void setSignatureAlgorithm(String sigAlgorithm) {
		this.signatureAlgorithm = sigAlgorithm;
	}
}
