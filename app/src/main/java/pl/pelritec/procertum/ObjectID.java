package pl.pelritec.procertum;

import iaik.asn1.DerCoder;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds signature-related OID constants to the IAIK class and maps known OIDs to localised friendly
 * names from the Messages bundle.
 */
public class ObjectID extends iaik.asn1.ObjectID {

	private static final Logger log = LoggerFactory.getLogger(ObjectID.class);
	/**
	 * Bundle for the default locale, read once at class load. It is used only for log messages in
	 * isOID.
	 */
	private static final ResourceBundle bundle =
	    ResourceBundle.getBundle("pl/pelritec/procertum/Messages");

	public ObjectID() {
        super();
    }
    public ObjectID(String id_, String name_, String shortName_) {
        super(id_, name_, shortName_);
    }
    public ObjectID(String id_, String name_) {
        super(id_, name_);
    }

    public ObjectID(String id_) {
        super(id_);
    }
    

	/**
	 * Sprawdza czy wprowadzona wartość jest poprawnym OID'em.
	 * @param value OID.
	 * @return true jeżeli value jest poprawnym OID'em.
	 */
	public static boolean isOID(String value) {
		
		// null, empty or whitespace-only input is rejected without logging.
		if ( StringUtils.isBlank( value ) ) {
			return false;
		}
		
		try {
			// The first and last characters must be digits; any other character makes parseInt
			// throw, which is caught below. For example "1.2.3" passes this step, while ".1.2" and
			// "1.2." do not.
			int i = Integer.parseInt(String.valueOf(value.charAt(0)));
			if ((i < 0) || (i > 9)) {
				// The Polish text is the bundle key, so getString throws MissingResourceException
				// if Messages lacks it.
				log.error(bundle.getString("Niepoprawny OID: ") +
				    value);
				return false;
			}
			i = Integer.parseInt(String.valueOf(value.charAt(value.length() - 1)));
			if ((i < 0) || (i > 9)) {
				log.error(bundle.getString("Niepoprawny OID: ") +
				    value);
				return false;
			}
		} catch (NumberFormatException e1) {
			log.error(bundle.getString("Niepoprawny OID: ") +
			    value, e1);
			return false;
		}

		try {
			// The full parse and DER encoding check the inner arcs, which the first-and-last test
			// does not see.
			iaik.asn1.ObjectID parts =
			    new iaik.asn1.ObjectID(value);
			DerCoder.encode(parts);
		} catch (NumberFormatException e) {
			log.error(bundle.getString("Niepoprawny OID: ") +
			    value, e);
			return false;
		}

		return true;
	}

	
	/**
	 * Identyfikator klucza podmiotu
	 */
	 public static final ObjectID subjectKeyIdentifier = 
	            new ObjectID("2.5.29.14", "subjectKeyIdentifier");
	 
	 /**
	  * Identyfikator klucza urzędu
	  */
	 public static final ObjectID authorityKeyIdentifier =
		        new ObjectID("2.5.29.35", "authorityKeyIdentifier");
	
	 /**
	    Wykaz punktow dystrybucyjnych CRL
	 */
	 
	 public static final ObjectID cRLDistributionPoints =
			 new ObjectID("2.5.29.31", "cRLDistributionPoints");
	 
	 public static final ObjectID subjectAltName =
	            new ObjectID("2.5.29.17", "subjectAltName");
	 
	/**
	 * Polityka certyfikacji
	 */
	 
	 public static final ObjectID policyId =
			 new ObjectID("1.2.840.113549.1.9.16.2.15", "policy-id");
	 
	 
	 public static final ObjectID id_spq_ets_sqt_uri =
			 new ObjectID("1.2.840.113549.1.9.16.5.1", "id-spq-ets-sqt-uri");
	 
	 public static final ObjectID id_spq_ets_sqt_unotice =
			 new ObjectID("1.2.840.113549.1.9.16.5.2", "id-spq-ets-sqt-unotice");
	 
	 /**
	 id-aa-ets-CertificateRefs 
	 references to CA certificates certifying public keys

	 */
	 
	public static final ObjectID id_aa_ets_certificaterefs = new ObjectID(
			"1.2.840.113549.1.9.16.2.21", "id-aa-ets-CertificateRefs");
	 
	/**
	 id_aa_ets_revocationRefs 
	 statuses of the CA certificates
	 */
	 public static final ObjectID id_aa_ets_revocationRefs = new ObjectID(
			"1.2.840.113549.1.9.16.2.22", "id_aa_ets_revocationRefs");
	 
	/**
	 id_aa_ets_certValues 
	 CA certificates
	 */
	public static final ObjectID id_aa_ets_certValues = new ObjectID(
			"1.2.840.113549.1.9.16.2.23", "id_aa_ets_certValues");

	/**
	id_aa_ets_revocationValues 
	revocation information for the CA certificates 
	(CRL,OCSP)
	*/	
	public static final ObjectID id_aa_ets_revocationValues = 
		new ObjectID("1.2.840.113549.1.9.16.2.24", "id_aa_ets_revocationValues");	
	
	
	/** id_aa_ets_escTimeStamp 
	ESC timestamp token 
	to timestamp the references to the CA certificates and their revocation information
	*/
	public static final ObjectID id_aa_ets_escTimeStamp = 
		new ObjectID("1.2.840.113549.1.9.16.2.25", "id_aa_ets_escTimeStamp");	

	/** id_aa_ets_certCRLTimestamp 
	atsv ats hash index containing
	ats hashes 
	certificates 
	revocation information
	*/
	public static final ObjectID id_aa_ets_certCRLTimestamp = 
		new ObjectID("1.2.840.113549.1.9.16.2.26", "id_aa_ets_certCRLTimestamp");	

	/** id_aa_ets_archiveTimestamp 
	timestamp the ats containing
	the ats hashes 
	the certificates
	the revocation information
	*/
	public static final ObjectID id_aa_ets_archiveTimestamp = 
		new ObjectID("1.2.840.113549.1.9.16.2.27", "id_aa_ets_archiveTimestamp");	
	
	
	/** id_aa_ets_attrCertificateRefs 
	references to attribute authority certificates used to validate attribute certificates
	*/
	public static final ObjectID id_aa_ets_attrCertificateRefs = 
		new ObjectID("1.2.840.113549.1.9.16.2.44", "id_aa_ets_attrCertificateRefs");	
	
	
	/**
	id_aa_ets_attrRevocationRefs 
	references to the revocation information of the 
	attribute authority certificates used to validate attribute certificates
	 */		
	public static final ObjectID id_aa_ets_attrRevocationRefs = 
		new ObjectID("1.2.840.113549.1.9.16.2.45", "id_aa_ets_attrRevocationRefs");	
	
	/** id_aa_ets_archiveTimestamp2 
	ats hash index containing
	ats hashes 
	certificates 
	revocation information
			
	*/
	public static final ObjectID id_aa_ets_archiveTimestamp2 = 
		new ObjectID("1.2.840.113549.1.9.16.2.48", "id_aa_ets_archiveTimestamp2");
 
	
	/**
	id-aa-ets-signerLocation
	 Podaje miejsce podpisu
	 */
	 public static final ObjectID id_aa_ets_signerLocation = new ObjectID(
				"1.2.840.113549.1.9.16.2.17", "id_aa_ets_signerLocation");

	 /**
	  id_aa_ets_signerAttr
	  Zbiór atrybutów osoby podpisującej lub z nią związanych
	 */
		
	 public static final ObjectID id_aa_ets_signerAttr= new ObjectID(
				"1.2.840.113549.1.9.16.2.18", "id_aa_ets_signerAttr");
	
			 
	 /**
		  id_aa_ets_contentTimestamp
		 */	
	 public static final ObjectID id_aa_ets_contentTimestamp= new ObjectID(
				"1.2.840.113549.1.9.16.2.20", "id_aa_ets_contentTimestamp");		
	 
		 
		 /**
		  id_aa_ets_commitmentType
		 */	
	 public static final ObjectID id_aa_ets_commitmentType= new ObjectID(
				"1.2.840.113549.1.9.16.2.16","id_aa_ets_commitmentType");
	
	
	/**
	Przeznaczenie klucza (Extended key usage): podpisywanie odpowiedzi DVCS
	*/
	
    static public final ObjectID dvcsSigning = new ObjectID("1.3.6.1.5.5.7.3.10", "dvcsSigning");
    
    /**
    Znacznik czasowy z danych
    */
    
    static public final ObjectID contentTimestamp =
    	new ObjectID("1.2.840.113549.1.9.16.2.20", "contentTimestamp");

    
    /**
     * ten atrybut ma być zawarty w atrybucie autentykowanym i zawiera informację  o nazwie oryginalnego pliku, zawartego jako content podpisu
     */
 
    static public final ObjectID signedFile =
    	new ObjectID("1.2.616.1.113527.3.1.1.3.1", "signedFile");
    
    /**
     * ten atrybut ma być zawarty w atrybucie autentykowanym i zawiera informację  o deklaracjach podpisującego  opisanych w zawartości podpisu
     */
    
    public static final ObjectID signersDeclaration =
        	new ObjectID("1.2.616.1.113527.3.1.1.3.2", "signersDeclaration");
    
    /**
     * Identyfikator certyfikatu wystawcy.
     */
    
    public static final ObjectID experimentalIssuerAndSerialNumber = 
    	new ObjectID("1.2.840.113549.1.9.10","experimentalIssuerAndSerialNumber");

    /**
     * atrybut zawierający nazwe oryginalnego dokumentu w xadesie
     */
    public static final ObjectID signedFilename =
    	new ObjectID("1.2.616.1.113615.20.10.10.10", "signedFilename");
    
    /**
     * Atrybut revocationInfoArchival (1.2.840.113583.1.1.8) - informacje o unieważnieniach certyfikatów
     */
    public static final ObjectID revocationInfoArchival =
    	new ObjectID("1.2.840.113583.1.1.8", "revocationInfoArchival");
            
    /**
     * archiveTimestamp 
     * oid dla archiveTimestamp jest 0.4.0.1733.2.4
	 */ 
    public static final ObjectID archiveTimestamp3 = 
		new ObjectID("0.4.0.1733.2.4", "archiveTimestamp3");
    
    
	/**
	 * Category of business for registered/incorporated organizations. Business
	 * Category OID value must be DirectoryString
	 */
	public static final ObjectID businessCategory = new ObjectID("2.5.4.15",
			"businessCategory");

	/**
	 * a subject general information name attribute for Personal Subjects,
	 * identifying the in-state, province or locality where the subject's
	 * residence is located
	 */
	public static final ObjectID jurisdictionOfIncorporationLocalityName = new ObjectID(
			"1.3.6.1.4.1.311.60.2.1.1", "joLIN");

	/**
	 * a subject general information name attribute for Personal Subjects,
	 * identifying the in- state, province or locality where the subject's
	 * residence is located
	 */
	public static final ObjectID jurisdictionOfIncorporationStateOrProvinceName = new ObjectID(
			"1.3.6.1.4.1.311.60.2.1.2", "joISoPN");

	/**
	 * a subject general information name attribute for Personal Subjects,
	 * identifying the country where the subject's residence is located
	 */
	public static final ObjectID jurisdictionOfIncorporationCountryName = new ObjectID(
			"1.3.6.1.4.1.311.60.2.1.3", "joICN");

	/**
	 * Metoda wyświetla przyjazną nazwę dla {@link ObjectID} dla domyślnej Locale
	 * @param oid identyfikator obiektu
	 * @return przyjazna nazwa
	 */
    public static String getFriendlyName(iaik.asn1.ObjectID oid) {
    	// Delegates with the default locale, so results follow the JVM locale at call time.
    	return getFriendlyName(oid, Locale.getDefault());
    }
    
    /**
     * Metoda wyświetla przyjazną nazwę dla {@link ObjectID}
     * @param oid identyfikator obiektu
     * @param locale locale nazwy; null oznacza domyślną
     * @return przyjazna nazwa lub krótka nazwa OID
     */
    public static String getFriendlyName(iaik.asn1.ObjectID oid, Locale locale) {
    	if (locale == null) {
    		locale = Locale.getDefault();
    	}
    	// Loaded per call so the locale argument is honoured. The static bundle serves only log
    	// messages.
    	ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/Messages", locale);

        // oid must not be null. The first matching branch wins. Every key used below must exist in
        // the Messages bundle, or getString throws MissingResourceException.
        if (oid.equals(subjectKeyIdentifier)) {
            return bundle.getString("Identyfikator klucza podmiotu");
        } else if (oid.equals(authorityKeyIdentifier)) {
            return bundle.getString("Identyfikator klucza urzędu");
        } else if (oid.equals(SubjectDirectoryAttributes.oid)) {
            return bundle.getString("Dodatkowe atrybuty podmiotu");
        } else if (oid.equals(placeOfBirth)) {
            return bundle.getString("Miejsce urodzenia");
        } else if (oid.equals(dateOfBirth)) {
            return bundle.getString("Data urodzenia");
        } else if (oid.equals(emailAddress)) {
            return bundle.getString("Adres poczty elektronicznej");
        } else if (oid.equals(Role.oid)) {
            return bundle.getString("Pełniona rola");
        } else if (oid.equals(dvcsSigning)) {
            return bundle.getString("Podpisywanie odpowiedzi DVCS");
        } else if (oid.equals(ocsp)) {
            return bundle.getString("Podpisywanie odpowiedzi OCSP");
        } else if (oid.equals(subjectAltName)) {
            return bundle.getString("Alternatywne nazwy podmiotu");
        } else if (oid.equals(gender)) {
            return bundle.getString("Płeć");
        } else if (oid.equals(countryOfCitizenship)) {
            return bundle.getString("Obywatelstwo (kraj)");
        } else if (oid.equals(countryOfResidence)) {
            return bundle.getString("Miejsce zamieszkania (kraj)");
        } else if (oid.equals(title)) {
            return bundle.getString("Stanowisko");
        } else if (oid.equals(contentTimestamp)) {
            // contentTimestamp is built from the same identifier string as
            // id_aa_ets_contentTimestamp.
            return bundle.getString("Znacznik czasu z danych");
        } else if (oid.equals(ExtendedKeyUsage.serverAuth)) {
            // ExtendedKeyUsage here is this package's subclass, so these constants are reached
            // through it from the IAIK class.
            return bundle.getString("Uwierzytelnienie serwera");
        } else if (oid.equals(ExtendedKeyUsage.clientAuth)) {
            return bundle.getString("Uwierzytelnienie klienta");
        } else if (oid.equals(ExtendedKeyUsage.codeSigning)) {
            return bundle.getString("Podpisywanie kodu");
        } else if (oid.equals(ExtendedKeyUsage.emailProtection)) {
            return bundle.getString("Bezpieczna poczta e-mail");
        } else if (oid.equals(ExtendedKeyUsage.timeStamping)) {
            return bundle.getString("Znakowanie czasem");
        } else if (oid.equals(ExtendedKeyUsage.ocspSigning)) {
            // Returns the same label as the ocsp branch above.
            return bundle.getString("Podpisywanie odpowiedzi OCSP");
        } else if (oid.equals(ExtendedKeyUsage.smartCardLogon)) {
        	// smartCardLogon is declared in this package's ExtendedKeyUsage, not here.
        	return bundle.getString("Logowanie karty inteligentnej");
        } else if (oid.equals(signedFilename)) {
        	// Unlike the other keys, this bundle key is the English name signedFilename.
        	return bundle.getString("signedFilename");

        } else {
            // Any OID not listed above falls back to its short name, with no localisation.
            return oid.getShortName();
        }
    }

}
