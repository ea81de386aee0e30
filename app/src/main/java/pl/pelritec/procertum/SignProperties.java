package pl.pelritec.procertum;

import java.util.Properties;

/**
 * Keys for signing options. Plain text options go through setProperty and getProperty. Values that
 * are not Strings, such as the attribute certificate list, the client certificate or the private
 * key, must be stored with set and read with get. getProperty returns null for non-String values
 * and would fall through to CommonProperties. The four SIGNATURE_PRODUCTION_PLACE_* keys each hold
 * one field of the structure described for SIGNATURE_PRODUCTION_PLACE.
 */
public class SignProperties extends BaseProperties {
	/** Dane podpisywane - opis */
	public static final String CONTENT_DESCRIPTION = "content.description";
	/** Dane podpisywane - nazwa pliku */
	public static final String CONTENT_FILENAME = "content.filename";
	/** Dane podpisywane - typ kodowania MIME (text, image, etc.) */
	public static final String CONTENT_TYPE = "content.type";
	
    /**
     * Type of commitment
     */
    public static final String COMMITMENT_TYPE_INDICATION = "pl.pelritec.procertum.sign.commitmentTypeIndication";

    /**
	 * <b>Deklaracja/oświadczenie osoby podpisującej</b><br><br>
	 * Właściwość służy do zdefiniowania treści oświadczenia
	 * osoby podpisującej.
	 */
	public static final String SIGNER_DECLARATION = "pl.pelritec.procertum.sign.signer.declaration";
	
   	/**
   	 * Właściwość zawiera miejsce wytworzenia podpisu i ma strukturę:
   	 * <code>
   	 * <SigningLocation>
   	 *     <City></City> 					opcjonalnie
   	 *     <StateOrProvince></StateOrProvince> 			opcjonalnie 
   	 *     <PostalCode></PostalCode> 				opcjonalnie
   	 *     <CountryName></CountryName> 			opcjonalnie
   	 * </SigningLocation>
   	 * </code> 
   	 */
   	public static final String SIGNATURE_PRODUCTION_PLACE = "pl.pelritec.procertum.sign.signatureProductionPlace";

	/**
	 * Zawartość pola City {@link #SIGNATURE_PRODUCTION_PLACE}
	 */
	public static final String SIGNATURE_PRODUCTION_PLACE_CITY = "pl.pelritec.procertum.sign.signatureProductionPlace.city";

	/**
	 * Zawartość pola StateOrProvince {@link #SIGNATURE_PRODUCTION_PLACE}
	 */
	public static final String SIGNATURE_PRODUCTION_PLACE_STATE_OR_PROVINCE = "pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince";
	
	/**
	 * Zawartość pola PostalCode {@link #SIGNATURE_PRODUCTION_PLACE}
	 */
	public static final String SIGNATURE_PRODUCTION_PLACE_POSTAL_CODE = "pl.pelritec.procertum.sign.signatureProductionPlace.postalCode";
	
	/**
	 * Zawartość pola CountryName {@link #SIGNATURE_PRODUCTION_PLACE}
	 */
	public static final String SIGNATURE_PRODUCTION_PLACE_COUNTRY_NAME = "pl.pelritec.procertum.sign.signatureProductionPlace.countryName";
	
	/**
     * Zawiera nazwę klucza, którym będzie podpisywana transakcja.
     */
    public static final String SIGNATURE_KEY_NAME = "pl.pelritec.procertum.unixades.keyName"; 
	
    /**
	 *  właściwość informująca o roli osoby podpisującej
	 */
	public static final String SIGNER_ROLE = "pl.pelritec.procertum.sign.role";

	/**
	 * Lista z certyfikatami atrybutowymi przywoływanymi w Signed Properties
	 */
	public static final String ATTRIBUTE_CERTIFICATE = "pl.pelritec.procertum.sign.attribute.certificate"; // Lista obiektów certyfikatów, które mają być użyte jako atrybuty certyfikatu

	/**
	 * Certyfikat klienta (client side identity)
	 */
	public static final String CLIDE_CLIENT_CERTIFICATE = "pl.pelritec.procertum.tst.clide.certificate";

	/**
	 * Klucz prywatny klienta
	 */
	public static final String CLIDE_CLIENT_KEY = "pl.pelritec.procertum.tst.clide.privateKey";
	
	/**
	 * Adres usługi TSA
	 */
	public static final String TSA_ADDRESS = "pl.pelritec.procertum.tst.tsaServerAddress";

	/**
	 * Stosowana metoda kanonizacji sekcji 'SignedInfo'
	 */
	public static final String SIGNED_INFO_CANONICALIZATION_METHOD = "pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod";
	/**
	 * Stosowana metoda kanonizacji referencji w sekcji 'SignedInfo'
	 */
	public static final String REFERENCE_CANONICALIZATION_METHOD = "pl.pelritec.procertum.xades.reference.canonicalizationMethod";
	/**
	 * Czy referencja wskazująca elementu, w którym podpis się znajduje wymaga atrybutu 'Id'
	 */
	public static final String ENVELOPED_REFERENCE_REQUIRES_ID = "pl.pelritec.procertum.xades.envelopedReferenceRequiresId";
	
	/**
	 * Empty table, so every lookup falls back to CommonProperties.
	 */
	public SignProperties() {
		super();
	}

	/**
	 * Konstruktor zwykły
	 * 
	 * @param defaults
	 *            wartości domyślne
	 */
	public SignProperties(Properties defaults) {
		// getProperty consults defaults before CommonProperties, but get does not.
		super(defaults);
	}
	
}
