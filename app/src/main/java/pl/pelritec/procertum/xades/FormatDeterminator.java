package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa służy do ustalania formatu XAdES podpisu (lub wielu podpisów)
 *
 */
class FormatDeterminator {
	/** Logger */
	private static Logger log = LoggerFactory.getLogger(FormatDeterminator.class);
	
	/**
	 * Each property is a single bit, so a signature's contents fit in one int and format checks
	 * are plain mask tests.
	 */
	private static final int SIGNING_CERTIFICATE = 0x001;
	private static final int SIGNATURE_TIMESTAMPS = 0x002;
	private static final int COMPLETE_REVOCATION_REFS = 0x004;
	private static final int COMPLETE_CERTIFICATE_REFS = 0x008;
	private static final int CERTIFICATE_VALUES = 0x010;
	private static final int REVOCATION_VALUES = 0x020;
	private static final int REFS_ONLY_TIMESTAMPS = 0x040;
	private static final int SIG_AND_REFS_TIMESTAMPS = 0x080;
	private static final int ARCHIVE_TIMESTAMPS = 0x100;
	
	/**
	 * Composite masks, for example XADES_C_FLAGS = 0x001|0x002|0x008|0x004 = 0x00F and
	 * XADES_X_LONG_TYPE_1_FLAGS = 0x00F|0x010|0x020|0x080 = 0x0BF.
	 */
	static final int XADES_FLAGS = SIGNING_CERTIFICATE;
	static final int XADES_T_FLAGS = XADES_FLAGS | SIGNATURE_TIMESTAMPS;
	static final int XADES_C_FLAGS = XADES_T_FLAGS | COMPLETE_CERTIFICATE_REFS
			| COMPLETE_REVOCATION_REFS;
	static final int XADES_X_TYPE_1_FLAGS = XADES_C_FLAGS | SIG_AND_REFS_TIMESTAMPS;
	static final int XADES_X_TYPE_2_FLAGS = XADES_C_FLAGS | REFS_ONLY_TIMESTAMPS;
	static final int XADES_X_LONG_FLAGS = XADES_C_FLAGS | CERTIFICATE_VALUES | REVOCATION_VALUES;
	static final int XADES_X_LONG_TYPE_1_FLAGS = XADES_X_LONG_FLAGS | SIG_AND_REFS_TIMESTAMPS;
	static final int XADES_X_LONG_TYPE_2_FLAGS = XADES_X_LONG_FLAGS | REFS_ONLY_TIMESTAMPS;
	/**
	 * This mask builds on XADES_T_FLAGS, not XADES_C_FLAGS, so the refs elements are not required:
	 * 0x001|0x002|0x010|0x020|0x100 = 0x133.
	 */
	static final int XADES_A_FLAGS = XADES_T_FLAGS | CERTIFICATE_VALUES | REVOCATION_VALUES | ARCHIVE_TIMESTAMPS;

    /**
     * Metoda ustala czy podpis o wskazanym identyfikatorze spełnia  minimalne warunki
     * dla podanego formatu
     * 
     * @param signature strumień z podpisem 
     * @param signatureId id badanego podpisu
     * @param format wzorcowy format
     * 
     * @exception PKIException jeśli nie udało się sparsować podpisu
     * @exception IOException jeśli wystąpił błąd wejścia-wyjścia
     * @return true jeśli podpis spełnia wymagania dla podanego formatu, false jeśli nie
     */
    public static boolean isAtLeast(InputStream signature, String signatureId,
            ValidationDataFormat format) throws PKIException, IOException {
        // Nulls are rejected before the stream is parsed.
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        if (null == signatureId) {
            throw new IllegalArgumentException("'signatureId' mustn't be null");
        }
        if (null == format) {
            throw new IllegalArgumentException("'format' mustn't be null");
        }
        
        XAdESSignature sig = SignatureUtil.getSignature(signature, signatureId);
        
        return isAtLeast(sig, format);
    }

    /**
     * Metoda ustala czy podpis :XAdESSignature spełnia minimalne warunki
     * dla podanego formatu
     * 
     * @param sig dane podpisu
     * @param format wzorcowy format 
     * 
     * @return true jeśli podpis spełnia wymagania dla podanego formatu, false jeśli nie
     **/
    static boolean isAtLeast(XAdESSignature sig, ValidationDataFormat format) {
        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled())
            log.debug("Sprawdzenie czy wskazany podpis XAdES spełnia warunki minimalne formatu " + format + "(signatureId: " + sig.getId() +  ")");

        return isAtLeast(getPropertiesFlags(sig), format);
    }

    public static boolean isAtMost(InputStream signature, String signatureId,
            ValidationDataFormat format) throws PKIException, IOException {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        if (null == signatureId) {
            throw new IllegalArgumentException("'signatureId' mustn't be null");
        }
        if (null == format) {
            throw new IllegalArgumentException("'format' mustn't be null");
        }
        
        XAdESSignature sig = SignatureUtil.getSignature(signature, signatureId);
        
        return isAtMost(sig, format);
    }

    static boolean isAtMost(XAdESSignature sig, ValidationDataFormat format) {
        if (log.isDebugEnabled())
            log.debug("Sprawdzenie czy format '" + format + "' jest najwyższy, do jakiego można zaliczyć podany podpis XAdES "+ "(signatureId: " + sig.getId() +  ")");
       
        return isAtMost(getPropertiesFlags(sig), format);
    }
	
    /**
     * Plain assignment works because res is still 0 at this point. Each unsigned property type
     * only sets its bit, so repeats change nothing and unlisted types are ignored.
     */
    private static int getPropertiesFlags(XAdESSignature sig) {
        assert (null != sig);
        int res = 0;
//      sprawdzenie występowania konkretnych elementów
        if (null != SignatureUtil.getSignedProperty(sig, ObjectID.signingCertificate))
            res = SIGNING_CERTIFICATE;
//      niepodpisane właściwości podpisu
        for (Object prop : SignatureUtil.getAllUnsignedSignatureProperties(sig)) {
          // The first matching instanceof wins, so each property contributes at most one bit.
          if (prop instanceof SignatureTimeStamp) {
              res |= SIGNATURE_TIMESTAMPS;
          } else if (prop instanceof CompleteCertificateRefs) {
              res |= COMPLETE_CERTIFICATE_REFS;
          } else if (prop instanceof CompleteRevocationRefs) {
              res |= COMPLETE_REVOCATION_REFS;
          } else if (prop instanceof CertificateValues) {
              res |= CERTIFICATE_VALUES;
          } else if (prop instanceof RevocationValues) {
              res |= REVOCATION_VALUES;
          } else if (prop instanceof RefsOnlyTimeStamp) {
              res |= REFS_ONLY_TIMESTAMPS;
          } else if (prop instanceof SigAndRefsTimeStamp) {
              res |= SIG_AND_REFS_TIMESTAMPS;
          } else if (prop instanceof ArchiveTimeStamp) {
              res |= ARCHIVE_TIMESTAMPS;
          }
        }
        if (log.isDebugEnabled())
          log.debug("Flagi dla sprawdzanego podpisu: " + res);
        return res;
    }

    private static boolean isAtLeast(int checkedFlags, ValidationDataFormat format) {
        // All required bits must be present and extra bits are ignored. For example, flags 0x003
        // meet XADES_T (0x003) and XADES (0x001) but not XADES_C (0x00F).
        boolean res = (format.getFlags() & checkedFlags) == format.getFlags();
        if (log.isDebugEnabled())
            log.debug("Podpis " + (res ? "spełnia warunki minimalne " : "NIE spełnia warunków minimalnych ")
                    + "(wymagane flagi: " + format.getFlags() + ")");
        return res;
    }
    
    private static boolean isAtMost(int checkedFlags, ValidationDataFormat format) {
        // A format is the highest match only if no format with a strictly greater level is also
        // met. Formats at equal level are not compared, so several can qualify at once.
        if (!isAtLeast(checkedFlags, format)) //podpis nie spełnia minimalnych wymagań
          return false;
        int level = format.getLevel();
        for (ValidationDataFormat vdf : ValidationDataFormat.values()) { //sprawdzam czy istnieje bardziej wymagający format, który podpis też spełnia
          if ((vdf.getLevel() > level) && isAtLeast(checkedFlags, vdf))
            return false;
        }
        return true;
    }
    
    /**
     * Metoda ustala set formatów do których kwalifikuje się podpis o wskazanym identyfikatorze
     * 
     * @param signature strumień z podpisem 
     * @param signatureId id badanego podpisu
     * 
     * @exception PKIException jeśli nie udało się sparsować podpisu
     * @exception IOException jeśli wystąpił błąd wejścia-wyjścia
     * @return Set akceptowalnych formatów
     */
    public static Set<ValidationDataFormat> getFormats(InputStream signature, String signatureId)
            throws PKIException, IOException {
        XAdESSignature sig = SignatureUtil.getSignature(signature, signatureId);
        return getFormats(sig);
    }

    /**
     * Metoda ustala set formatów do których kwalifikuje się podpis
     * 
     * @param sig dane podpisu 
     * 
     * @return Set akceptowalnych formatów
     */
    static Set<ValidationDataFormat> getFormats(XAdESSignature sig) {
        int sigFlags = getPropertiesFlags(sig);
        // The capacity of 2 is only an initial size. The set may be empty when the signature meets
        // no format.
        Set<ValidationDataFormat> res = new HashSet<ValidationDataFormat>(2);
        for (ValidationDataFormat vdf : ValidationDataFormat.values()) {
            if (isAtMost(sigFlags, vdf)) {
                res.add(vdf);
            }
        }
        return res;
    }
}
