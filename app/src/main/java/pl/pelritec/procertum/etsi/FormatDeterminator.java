package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa udostepnia mozliwosc okreslenia formatu podpisu CAdES.
 */
class FormatDeterminator {

    /**
     * Works out which CAdES format a signature or countersignature meets by ORing one bit per
     * CAdES element found among its attributes.
     */
    private static Logger log = LoggerFactory.getLogger(FormatDeterminator.class);

    /* wartosci masek dla poszczegolnych elementow podpisu */
    
    /** The Constant SIGNING_CERTIFICATE. */
    private static final int SIGNING_CERTIFICATE = 0x1;
    
    /** The Constant SIGNATURE_TIMESTAMPS. */
    private static final int SIGNATURE_TIMESTAMPS = 0x2;
    
    /** The Constant COMPLETE_REVOCATION_REFS. */
    private static final int COMPLETE_REVOCATION_REFS = 0x4;
    
    /** The Constant COMPLETE_CERTIFICATE_REFS. */
    private static final int COMPLETE_CERTIFICATE_REFS = 0x8;
    
    /** The Constant CERTIFICATE_VALUES. */
    private static final int CERTIFICATE_VALUES = 0x10;
    
    /** The Constant REVOCATION_VALUES. */
    private static final int REVOCATION_VALUES = 0x20;
    
    /** The Constant REFS_ONLY_TIMESTAMPS. */
    private static final int REFS_ONLY_TIMESTAMPS = 0x40;
    
    /** The Constant SIG_AND_REFS_TIMESTAMPS. */
    private static final int SIG_AND_REFS_TIMESTAMPS = 0x80;
    
    /** The Constant ARCHIVE_TIMESTAMPS. */
    private static final int ARCHIVE_TIMESTAMPS = 0x100;
    
    /** The Constant MESSAGE_DIGEST. */
    private static final int MESSAGE_DIGEST = 0x200;
    
    /** The Constant CONTENT_TYPE. */
    private static final int CONTENT_TYPE = 0x400;

    // Maski dla poszczegolnych formatow podpisow
    /** The Constant CADES_FLAGS. */
    static final int CADES_FLAGS              = MESSAGE_DIGEST | SIGNING_CERTIFICATE;
    
    /** The Constant CADES_T_FLAGS. */
    static final int CADES_T_FLAGS            = SIGNING_CERTIFICATE | SIGNATURE_TIMESTAMPS | MESSAGE_DIGEST;
    
    /** The Constant CADES_C_FLAGS. */
    static final int CADES_C_FLAGS            = SIGNING_CERTIFICATE | SIGNATURE_TIMESTAMPS | COMPLETE_CERTIFICATE_REFS | COMPLETE_REVOCATION_REFS | MESSAGE_DIGEST;
    
    /** The Constant CADES_X_LONG_FLAGS. */
    static final int CADES_X_LONG_FLAGS       = CADES_C_FLAGS | CERTIFICATE_VALUES | REVOCATION_VALUES;
    
    /** The Constant CADES_X_TYPE_1_FLAGS. */
    static final int CADES_X_TYPE_1_FLAGS     = CADES_C_FLAGS | SIG_AND_REFS_TIMESTAMPS;
    
    /** The Constant CADES_X_TYPE_2_FLAGS. */
    static final int CADES_X_TYPE_2_FLAGS     = CADES_C_FLAGS | REFS_ONLY_TIMESTAMPS;
    
    /** The Constant CADES_X_LONG_TYPE_1_FLAGS. */
    static final int CADES_X_LONG_TYPE_1_FLAGS = CADES_X_LONG_FLAGS | SIG_AND_REFS_TIMESTAMPS;
    
    /** The Constant CADES_X_LONG_TYPE_2_FLAGS. */
    static final int CADES_X_LONG_TYPE_2_FLAGS = CADES_X_LONG_FLAGS | REFS_ONLY_TIMESTAMPS;
    
    /** The Constant CADES_A_FLAGS. */
    static final int CADES_A_FLAGS            = SIGNING_CERTIFICATE | SIGNATURE_TIMESTAMPS | CERTIFICATE_VALUES | REVOCATION_VALUES | ARCHIVE_TIMESTAMPS | MESSAGE_DIGEST;
    

    /**
     * Sprawdza czy wskazany sigId podpis spełnia dany format
     * 
     * @param signature strumień zawierający podpisane dane
     * @param format format
     * @param sigId identyfikator podpisu badanego, liczony od 0
     * @return true, jesli podpis dany format spełnia
     * @throws PKIException
     * @throws IOException
     */
    public static boolean isAtLeast(InputStream signature, int sigId, ValidationDataFormat format) throws PKIException, IOException {

        if (null == format) {
            throw new IllegalArgumentException("'format' mustn't be null");
        }

        // Odnalezienie podpisu
    	Object sig = getSignatureById(signature, sigId);
        
        // sigId counts from 0. Any value other than a SignerInfo or CounterSignature is rejected
        // in the dispatcher.
        return isAtLeast(sig, format);
	}

    /**
     * Sprawdza czy wskazany podpis spełnia dany format
     * 
     * @param sig SignerInfo lub CounterSignature
     * @param format format
     * @return true, jesli podpis dany format spełnia
     * @throws UniETSIException
     */
    static boolean isAtLeast(Object sig, ValidationDataFormat format) throws UniETSIException {
        
        if (sig instanceof SignerInfo) {
            return isAtLeast((SignerInfo)sig, format);
        } else if (sig instanceof CounterSignature) {
            return isAtLeast((CounterSignature)sig, format);
        } else {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }
    }
        
    /**
     * Sprawdza czy wskazany sig podpis spełnia dany format
     * 
     * @param sig SignerInfo
     * @param format format
     * @return true, jesli podpis dany format spełnia
     * @throws UniETSIException
     */
    static boolean isAtLeast(SignerInfo sig, ValidationDataFormat format) throws UniETSIException {

        if (log.isDebugEnabled()) {
            log.debug("Sprawdzenie czy wskazany podpis CAdES spe\u0142nia warunki minimalne formatu " + format);
        }
        
        // Jesli podpis nie jest podpisem to blad
        int sigFlags = getPropertiesFlags(sig);
        // A SignerInfo without a contentType signed attribute is not treated as a signature.
        // Countersignatures skip this test.
        if (hasContentType(sigFlags)) {
            return isAtLeast(getPropertiesFlags(sig), format);
        } else {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
    }

    /**
     * Sprawdza czy wskazana kontrasygnata spełnia dany format
     * 
     * @param csig CounterSignature
     * @param format format
     * @return true, jesli kontrasygnata dany format spełnia
     * @throws UniETSIException
     */
    static boolean isAtLeast(CounterSignature csig, ValidationDataFormat format) throws UniETSIException {

        if (log.isDebugEnabled()) {
            log.debug("Sprawdzenie czy wskazana kontrasygnata CAdES spe\u0142nia warunki minimalne formatu " + format);
        }
        
        // Countersignatures are not required to carry contentType.
        return isAtLeast(getPropertiesFlags(csig), format);
    }

    /**
     * Sprawdza czy checkedFlags zawierają wymagane flagi
     * 
     * @param checkedFlags flagi do sprawdzenia
     * @param format format 
     * @return true, jesli sprawdzane flagi zawieraja wszystkie flagi wskazanego formatu
     */
    private static boolean isAtLeast(int checkedFlags, ValidationDataFormat format) {
        // Sprawdzanie czy wszystkie wymagane atrybuty sa obecne
        boolean res = (checkedFlags & format.getFlags()) == format.getFlags();
        
        if (log.isDebugEnabled()) {
            log.debug("Podpis " + (res ? "spe\u0142nia warunki minimalne " : "NIE spe\u0142nia warunk\u00f3w minimalnych ") + "(wymagane flagi: " + format.getFlags() + ", checkedFlags: " + checkedFlags + ")");
        }
        
        return res;
    }

    /**
     * Sprawdza czy podany format jest najwyzszym, do jakiego mozna zaliczyc wskazany sigId podpis
     * 
     * @param signature zawiera podpisane dane
     * @param format format
     * @param sigId identyfikator podpisu badanego, liczony od 0
     * @return true, jesli wskazany format jest najwyzszym, do jakiego mozna zaliczyc podpis
     * @throws PKIException
     * @throws IOException
     */
    public static boolean isAtMost(InputStream signature, int sigId, ValidationDataFormat format) throws PKIException, IOException {

        if (null == format) {
            throw new IllegalArgumentException("'format' mustn't be null");
        }

        // Odnalezienie podpisu
        Object sig = getSignatureById(signature, sigId);

        return isAtMost(sig, format);
	}

    /**
     * Sprawdza czy podany format jest najwyzszym, do jakiego mozna zaliczyc wskazany podpis
     * 
     * @param sig SignerInfo lub CounterSignature
     * @param format format podpisu
     * @return true, jesli wskazany format jest najwyzszym, do jakiego mozna zaliczyc podpis
     * @throws UniETSIException
     */
    static boolean isAtMost(Object sig, ValidationDataFormat format) throws UniETSIException {

        if (sig instanceof SignerInfo) {
            return isAtMost((SignerInfo)sig, format);
        } else if (sig instanceof CounterSignature) {
            return isAtMost((CounterSignature)sig, format);
        } else {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }
    }

    /**
     * Sprawdza czy podany format jest najwyzszym, do jakiego mozna zaliczyc wskazany podpis
     * 
     * @param sig SignerInfo
     * @param format format podpisu
     * @return true, jesli wskazany format jest najwyzszym, do jakiego mozna zaliczyc podpis
     * @throws UniETSIException 
     */
    static boolean isAtMost(SignerInfo sig, ValidationDataFormat format) throws UniETSIException {
        
        if (log.isDebugEnabled()) {
            log.debug("Sprawdzenie czy format '" + format + "' jest najwy\u017cszy, do jakiego mo\u017cna zaliczy\u0107 podany podpis CAdES");
        }
        
        // Jesli podpis nie jest podpisem to blad
        int sigFlags = getPropertiesFlags(sig);
        // Same contentType rule as isAtLeast.
        if (hasContentType(sigFlags)) {
            return isAtMost(sigFlags, format);
        } else {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
    }
    
    /**
     * Sprawdza czy podany format jest najwyzszym, do jakiego mozna zaliczyc wskazana kontrasygnate
     * 
     * @param sig CounterSignature
     * @param format format podpisu
     * @return true, jesli wskazany format jest najwyzszym, do jakiego mozna zaliczyc kontrasygnate
     */
    static boolean isAtMost(CounterSignature sig, ValidationDataFormat format) {
        return isAtMost(getPropertiesFlags(sig), format);
    }

    /**
     * Sprawdza czy podany format jest najwyzszym, ktory spelnia wskazany zestaw flag
     * 
     * @param checkedFlags flagi do sprawdzenia
     * @param format format 
     * @return true, jesli zestaw flag spelnia dany format i nie spelnia zadnego formatu o wyzszym poziomie
     */
    private static boolean isAtMost(int checkedFlags, ValidationDataFormat format) {
        
        /* Sprawdzenie, czy:
         *   - spelnia podana wartosc maskowa
         *   - nie spelnia zadnej wartosci maskowej o wyzszym poziomie
         */
        // Czy spelnia ta maske
        if (!isAtLeast(checkedFlags, format)) {
            return false; // nie spelnia
        }
        
        // czy nie spelnia maski o wyzszym poziomie
        ValidationDataFormat[] vdfs = ValidationDataFormat.values();
        int level = format.getLevel();
        for (ValidationDataFormat vdf : vdfs) {
            if (vdf.getLevel() > level && isAtLeast(checkedFlags, vdf)) {
                return false;
            }
        }
        
        // nie spelnia zadnego formatu o wyzszym poziomie
        return true;
    }
    
	/**
	 * Okresla jakie elementy maja sie w podpisie
	 * okresla to poprzez przypisanie czesci elementom wartosci potegi dwojki, uzyskane wartosci pozwalaja na okreslenie
	 * jakie elementy znajduja sie w podpisie po zsumowaniu wszystkich wartosci elementów
	 *
	 * mozliwe elementy podpisu
	 * 1) signingCertificate
	 * 2) signature timestamp
	 * 4) complete revocation refs
	 * 8) complete certificate refs
	 * 16) cert values
	 * 32) revocation values
	 * 64) refsOnlyTimeStamPRoot
	 * 128) TimeStampSignatureAndRefsRoot
	 * 256) archive timestamps
	 * 512) message digest
	 * 1024) content type
	 * 
	 * @param sig sprawdzany podpis
	 * @return flagi okreslajace jakie elementy znajduja sie w podpisie
	 */
    private static int getPropertiesFlags(Object sig) {

        // Without -ea a null passes this line and falls through to the IllegalArgumentException
        // below, because instanceof is false for null.
        assert sig != null;

        Attribute[] signedAttrs;
        Attribute[] unsignedAttrs;

        if (sig instanceof SignerInfo) {
            SignerInfo s = (SignerInfo)sig;
            signedAttrs = s.getSignedAttributes();
            unsignedAttrs = s.getUnsignedAttributes();

        } else if (sig instanceof CounterSignature) {

            CounterSignature c = (CounterSignature)sig;
            signedAttrs = c.getSignedAttributes();
            unsignedAttrs = c.getUnsignedAttributes();

        } else {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }

        return getPropertiesFlags(signedAttrs, unsignedAttrs);
    }

    /**
     * Okresla jakie elementy maja sie w podpisie
     * 
     * @param signedAttrs podpisane atrybuty
     * @param unsignedAttrs niepodpisane atrybuty
     * @return flagi okreslajace jakie elementy znajduja sie w podpisie
     */
    private static int getPropertiesFlags(Attribute[] signedAttrs, Attribute[] unsignedAttrs) {

        // Each attribute type sets its bit once, so repeated attributes change nothing. Types not
        // listed here are ignored, and null arrays count as empty.
        int res = 0;

        if (log.isDebugEnabled()) {
            log.debug("Okre\u015blanie jakie elementy zawarte s\u0105 w podpisie:");
        }
        
        // --- Atrybuty podpisane ---
        if (signedAttrs == null) {
            signedAttrs = new Attribute[0];
        }
        for (Attribute attr : signedAttrs) {

            if(attr.getType().equals(ObjectID.signingCertificate)) {
                // sprawdzenie czy typ podpisanego atrybutu to signing certificate
                res |= SIGNING_CERTIFICATE;
                if (log.isDebugEnabled()) {
                    log.debug("signingCertificate (" + SIGNING_CERTIFICATE + ")");
                }
            } else if (attr.getType().equals(ObjectID.contentType)) {
                res |= CONTENT_TYPE;
                if (log.isDebugEnabled()) {
                    log.debug("contentType (" + CONTENT_TYPE + ")");
                }
            } else if (attr.getType().equals(ObjectID.messageDigest)) {
                res |= MESSAGE_DIGEST;
                if (log.isDebugEnabled()) {
                    log.debug("messageDigest (" + MESSAGE_DIGEST + ")");
                }
            }
        }

        // --- Atrybuty niepodpisane ---
        if (unsignedAttrs == null) {
            unsignedAttrs = new Attribute[0];
        }
        for (Attribute attr : unsignedAttrs) {
            // Only the unsigned timeStampToken sets the signature-timestamp bit.
            if(attr.getType().equals(ObjectID.timeStampToken)) { // sprawdzenie czy typ atrybutu to timestamp
                res |= SIGNATURE_TIMESTAMPS; // dodanie podpisu timestampow 
                if (log.isDebugEnabled()) {
                    log.debug("timeStampToken (" + SIGNATURE_TIMESTAMPS + ")");
                }
            } else if(attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs)) { // sprawdzenie czy zawiera certificaterefs
                res |= COMPLETE_CERTIFICATE_REFS;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_certificaterefs (" + COMPLETE_CERTIFICATE_REFS + ")");
                }
            } else if(attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs)) { // sprawdzenie czy zawiera revocationRefs
                res |= COMPLETE_REVOCATION_REFS;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_revocationRefs (" + COMPLETE_REVOCATION_REFS + ")");
                }
            } else if(attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues)) { // sprawdzenie czy zawiera certValues
                res |= CERTIFICATE_VALUES;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_certValues (" + CERTIFICATE_VALUES + ")");
                }
            } else if(attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues)) { // sprawdzenie czy zawiera revocationValues
                res |= REVOCATION_VALUES;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_revocationValues (" + REVOCATION_VALUES + ")");
                }
            } else if(attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp)) { // sprawdzenie czy zawiera refsOnlyTimestamp
                res |= REFS_ONLY_TIMESTAMPS;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_certCRLTimestamp (" + REFS_ONLY_TIMESTAMPS + ")");
                }
            } else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp)) { // sprawdzenie czy zawiera sigAndRefsTimestamp
                res |= SIG_AND_REFS_TIMESTAMPS;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_escTimeStamp (" + SIG_AND_REFS_TIMESTAMPS + ")");
                }
            } else if(attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp)) {
                res |= ARCHIVE_TIMESTAMPS;
                if (log.isDebugEnabled()) {
                    log.debug("id_aa_ets_archiveTimestamp (" + ARCHIVE_TIMESTAMPS + ")");
                }
            }
        }
  
        if (log.isDebugEnabled()) {
            log.debug("Flagi dla sprawdzanego podpisu: " + res);
        }

        return res;
    }

    /**
     * Okresla najwyzsze mozliwe formaty, do jakich moze byc zaliczony wskazany sigId podpis
     * 
     * @param signature podpisane dane
     * @param sigId unikalny identyfikator podpisu, liczony od zera
     * @return formaty podpisu.
     * @throws PKIException, IOException
     */
    public static Set<ValidationDataFormat> getFormats(InputStream signature, int sigId) throws PKIException, IOException {
    	
    	Object sig = getSignatureById(signature, sigId);
        
        return getFormats(sig);
	}

    /**
     * Okresla najwyzsze mozliwe formaty, do jakich moze byc zaliczony wskazany podpis
     * 
     * @param sig SignerInfo lub CounterSignature
     * @return formaty podpisu.
     */
    static Set<ValidationDataFormat> getFormats(Object sig) throws PKIException {

        if (sig instanceof SignerInfo) {
            return getFormats((SignerInfo)sig);
        } else if (sig instanceof CounterSignature) {
            return getFormats((CounterSignature)sig);
        } else {
            throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
        }    }

    /**
     * Okresla najwyzsze mozliwe formaty, do jakich moze byc zaliczony wskazany sig
     * 
     * @param sig SignerInfo
     * @return formaty podpisu.
     */
    static Set<ValidationDataFormat> getFormats(SignerInfo sig) throws PKIException {
        
        // Jesli podpis nie jest podpisem to blad
        int sigFlags = getPropertiesFlags(sig);
        if (hasContentType(sigFlags)) {
            return getFormats(sigFlags);
        } else {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
    }

    /**
     * Okresla najwyzsze mozliwe formaty, do jakich moze byc zaliczony wskazany zestaw flag
     * 
     * @param sigFlags flagi
     * @return formaty podpisu.
     */
    private static Set<ValidationDataFormat> getFormats(int sigFlags) {
        
        // Collects every format that is met with no higher-level format also met. The set is empty
        // only when the flags meet no format's mask.
        Set<ValidationDataFormat> res = new HashSet<ValidationDataFormat>(2);
        ValidationDataFormat[] vdfs = ValidationDataFormat.values();
        
        for (ValidationDataFormat vdf : vdfs) {
            
            if (isAtMost(sigFlags, vdf)) {
                res.add(vdf);
            }
        }
        
        return res;
    }

    /**
     * Okresla najwyzsze mozliwe formaty, do jakich moze byc zaliczony wskazany sig
     * 
     * @param sig CounterSignature
     * @return formaty podpisu.
     */
    static Set<ValidationDataFormat> getFormats(CounterSignature sig) {
        
        int sigFlags = getPropertiesFlags(sig);
        return getFormats(sigFlags);
    }

    /**
     * Sprawdza, czy wskazany zestaw flag wskazuje na podpis
     * 
     * @param sigFlags flagi do sprawdzenia
     * @return true -- wskazany zestaw flag odpowiada podpisowi
     */
    private static boolean hasContentType(int sigFlags) {
        // Checks the contentType bit only.
        return (sigFlags & CONTENT_TYPE) != 0;
    }

    /**
     * Odnajduje w podanym signature podpis wskazany przez sigId.
     * 
     * @param signature podpisane dane
     * @param sigId numer podpisu
     * @return Object SignerInfo lub CounterSignature
     * @throws UniETSIException, IOException
     */
	private static Object getSignatureById(InputStream signature, int sigId) throws UniETSIException, IOException {

        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // Signatures are numbered from 0, so negative ids are rejected before the stream is read.
        if (sigId < 0) {
            throw new IllegalArgumentException("'signatureId' mustn't less than zero");
        }

        // Uzyskiwanie SignedDataStream
		SignedDataStream sds = UniETSIUtils.inputStream2SignedDataStream(signature, null);
        
		// Odnalezienie podpisu
		Object sigFound = UniETSIUtils.searchForSignById(sds, sigId);
        
		// Jesli nie istnieje to wyjatek
		if (null == sigFound) {
            log.warn("Nie znaleziono wskazanego podpisu o podanym ID (id: " + sigId);
		    // The id goes into the exception so the caller can tell which signature was missing.
		    throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, ""+sigId);
		}
		
		return sigFound;
    }
}
