/*
 * Lists CAdES signature formats, each with a numeric level and a flag mask, and answers at-least,
 * at-most and which-formats questions by delegating to FormatDeterminator. Each question takes
 * either a signature stream plus a signature id, or a signer object that has already been parsed.
 * getFormatsOfSingleSignature first parses the stream and checks that it holds one signer without
 * countersignatures, then asks for that signer's formats.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import pl.pelritec.procertum.exception.PKIException;

public enum ValidationDataFormat {

    /**
     * Levels rise from ES (1) to ES_A (6), but several variants share a level: both X types are
     * level 4 and the three X-Long forms are level 5, so only the flag mask tells them apart.
     */
    ES                  (  1, FormatDeterminator.CADES_FLAGS),
    ES_T                (  2, FormatDeterminator.CADES_T_FLAGS),
    ES_C                (  3, FormatDeterminator.CADES_C_FLAGS),
    ES_X_TYPE_1         (  4, FormatDeterminator.CADES_X_TYPE_1_FLAGS),
    ES_X_TYPE_2         (  4, FormatDeterminator.CADES_X_TYPE_2_FLAGS),
    ES_X_LONG           (  5, FormatDeterminator.CADES_X_LONG_FLAGS),
    ES_X_LONG_TYPE_1    (  5, FormatDeterminator.CADES_X_LONG_TYPE_1_FLAGS),
    ES_X_LONG_TYPE_2    (  5, FormatDeterminator.CADES_X_LONG_TYPE_2_FLAGS),
    ES_A                (  6, FormatDeterminator.CADES_A_FLAGS);
    
    private int level = 0;
    private int flags;
    
    ValidationDataFormat(int level, int flags) {
        this.level = level;
        this.flags = flags;
    }

    public int getLevel() {
        return level;
    }
    
    /**
     * Package-private, so the flag mask is read only inside this package, for example by
     * FormatDeterminator.
     */
    int getFlags() {
        return flags;
    }
    
    public boolean isAtLeast(InputStream signature, int signatureId) throws IOException, PKIException {
        return FormatDeterminator.isAtLeast(signature, signatureId, this);
    }

    boolean isAtLeast(Object sig) throws PKIException {
        return FormatDeterminator.isAtLeast(sig, this);
    }

    public boolean isAtMost(InputStream signature, int signatureId) throws IOException, PKIException {
        return FormatDeterminator.isAtMost(signature, signatureId, this);
    }

    public boolean isAtMost(Object sig) throws PKIException {
        return FormatDeterminator.isAtMost(sig, this);
    }
    
    
    
    
    public static Set<ValidationDataFormat> getFormats(InputStream signature, int signatureId) throws IOException, PKIException {
        return FormatDeterminator.getFormats(signature, signatureId);
    }

    static Set<ValidationDataFormat> getFormats(Object sig) throws PKIException {
        return FormatDeterminator.getFormats(sig);
    }

    /**
     * Funkcji można użyć tylko dla podpisu w wersji <strong>nie-kontrasygnowanej</strong>.
     * @param signature
     * @return
     * @throws IOException
     * @throws PKIException
     */
    public static Set<ValidationDataFormat> getFormatsOfSingleSignature(InputStream signature) throws IOException, PKIException {
        // Parsing goes through inputStream2SignedDataStream with no document, so a detached
        // signature is read against empty content.
        SignedDataStream sds = UniETSIUtils.inputStream2SignedDataStream(signature, null);
        SignerInfo[] signerInfos = sds.getSignerInfos();
        // Exactly one SignerInfo is required; zero signers or more than one are rejected.
        if (signerInfos.length != 1) {
            throw new IllegalArgumentException("Funkcja przyjmuje tylko pojedyńczy podpis");
        }
        SignerInfo sig = signerInfos[0];
        // A signer carrying a countersignature attribute is rejected, because it is no longer a
        // single signature.
        if (null != sig.getUnsignedAttribute(ObjectID.countersignature)) {
            throw new IllegalArgumentException("Przekazany podpis nie może mić kontrasygnat");
        }
        
        return getFormats(sig);
    }
    
}
