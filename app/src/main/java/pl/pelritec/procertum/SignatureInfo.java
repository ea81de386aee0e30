package pl.pelritec.procertum;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Implementations should return non-null lists from getCounterSignatures and getAnnotations,
 * because SignatureTree calls size() on both without a null check. Annotation ids are values such
 * as the constants below.
 */
public interface SignatureInfo {
    
    /** Adnotacje o ile ostaly naniesione lub zmodyfikowane po zlozeniu podpisu. */
    public static final int ANNOTATION_EDITABLE_FIELDS = 1;
    
    /**
     * SignatureTree shows its own message for this id. Every other id, including
     * ANNOTATION_EDITABLE_FIELDS, gets the generic annotation message.
     */
    public static final int ANNOTATION_VRI_PDF_CHANGE = 2;
    
    /**
     * Zwraca identyfikator podpisu.
     * 
     * @return identyfikator podpisu
     */
    public String getId();
    
    /**
     * Zwraca certyfikat, którym jest złożony podpis.
     * 
     * @return certyfikat, którym jest złożony podpis
     */
    public X509Certificate getCertificate();
    
    /**
     * Zwraca listę kontrasygnat. 
     * 
     * @return listę kontrasygnat
     */
    public List<SignatureInfo> getCounterSignatures();
    
    /**
     * Zwraca datę i czas złożenia podpisu.
     * 
     * @return data i czas złożenia podpisu
     */
    public Date getSigningTime();
    
    /**
     * Zwraca listę referencji do plików, nad którymi został złożony podpis,
     * lub pustą listę.
     * 
     * @return listę referencji do plików, nad którymi został złożony podpis,
     *         lub pustą listę
     */
    public List<SignedDataReference> getSignedDataReferences();
    
    /**
     * Zwraca listę wartości OCSP dla certyfikatu podpisującego. 
     * 
     * @return listę wartości OCSP dla certyfikatu podpisującego
     */
    public List<byte[]> getOCSPValues();
    
    /**
     * Zwraca listę SignatureTimestampów.
     * 
     * @return listę SignatureTimestampów
     */
    public List<byte[]> getSignatureTimeStamps();
    
    /**
     * Zwraca SignatureTimestamp, jaki został nałożony pierwszy.
     * 
     * @return SignatureTimestamp, jaki został nałożony pierwszy
     */
    public byte[] getFirstTimeStamp();
    
    /**
     * Zwraca listę ArchiveTimestampów.
     * 
     * @return listę ArchiveTimestampów
     */
    public List<byte[]> getArchiveTimeStamps();
    
    /**
     * Zwraca nazwę pliku zawierającego treść, od którego został złożony podpis.
     * 
     * @return nazwę pliku zawierającego treść, od którego został złożony podpis
     */
    public String getContentFileName();

    /**
     * Zwraca listę identyfikatorów zdarzeń, które zaszły w podpisie po jego złożeniu.
     *
     * @return listę identyfikatorów zdarzeń
     */
    public List<Integer> getAnnotations();

    public String getSignatureAlgorithm();
}
