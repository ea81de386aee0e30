package pl.pelritec.procertum;

import java.util.Properties;

/**
 * Keys for verification options. Lookups fall back as in BaseProperties: first to the constructor
 * defaults, then to CommonProperties.
 */
public class VerifyProperties extends BaseProperties{
	
	/**
	 * <b>Ścisłe weryfikowanie żądanych zawartości certyfikatu przy podpisywaniu</b><br><br>
	 * Właściwość służy do zdefiniowania listy żądanych zawartości certyfikatu
	 * osoby podpisującej. W przypadku w której nie
	 * odnaleziono certyfikatu składanego podpisu zawierającego prawidłową
	 * zawartość wymaganych atrybutów powinien zostać zgłoszony odpowiedni
	 * komunikat.
	 */
	public static final String STRICT_SIGNING_CERTIFICATE_ATTRIBUTE_CHECK = "pl.pelritec.procertum.strictSigningCertificateAttributeCheck";

	/**
	 * Czy wykonywać weryfikację na podstawie skrótu (verify by hash).
	 */
	public static final String VERIFY_BY_HASH = "pl.pelritec.procertum.verifyByHash";
	
	/**
	 * Konstruktor domyślny
	 */
	public VerifyProperties() {
		super();
	}
	
	/**
	 * Konstruktor zwykły 
	 * @param defaults wartości domyślne
	 */
	public  VerifyProperties(Properties defaults){
		super(defaults);
	 }
}
