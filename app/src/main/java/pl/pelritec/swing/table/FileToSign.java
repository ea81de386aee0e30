/*
 * Decides at construction what signing the entry will do. SignatureUtils classifies the file: a
 * XAdES, ETSI or PDF signature is itself the target; for any other file, a signature lying next to
 * it is looked up. When a signature file is known, its format and type are recorded. The signer
 * certificate and the signed flag are set later by the signing step.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FilenameUtils;

import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.SignatureUtils.SignFormat;
import pl.pelritec.procertum.util.SignatureUtils.SignType;

/**
 * Plik do podpisania. Jesli sam jest podpisem XAdES/ETSI albo podpisanym PDF, podpis jest zmieniany (dodanie
 * podpisu rownoleglego, kontrasygnata); w przeciwnym razie szukany jest istniejacy podpis obok pliku.
 */
public class FileToSign extends FileToProcess {

    private static final long serialVersionUID = 1L;

    private boolean signed;
    private final boolean changingSign;
    private File signatureFile;
    private SignFormat signatureFormat;
    private SignType signatureType;
    private X509Certificate signerCertificate;

    public FileToSign(File file) throws IOException {
        super(file);
        SignFormat format = SignatureUtils.getSignatureFormat(this);
        // Computed once and final, so later setSignatureFile calls do not change whether the entry
        // counts as changing a signature.
        changingSign = format.isXades() || format.isEtsi() || format.isPdf();
        if (changingSign) {
            signatureFile = this;
        } else {
            // For an ordinary file, the format detected on the file itself is discarded and
            // re-read from the found signature, or set to null when no signature is found.
            signatureFile = SignatureUtils.findSignatureForFile(this);
            format = signatureFile != null ? SignatureUtils.getSignatureFormat(signatureFile) : null;
        }
        // With no signature file, both format and type stay null.
        if (signatureFile != null) {
            signatureFormat = format;
            signatureType = SignatureUtils.getSignatureType(signatureFile, format);
        }
    }

    public boolean isChangingSign() {
        return changingSign;
    }

    public boolean isPdf() {
        // Lower-casing first makes the check case-insensitive, so "Umowa.PDF" counts; only the
        // name is examined, not the content.
        return FilenameUtils.isExtension(getName().toLowerCase(), "pdf");
    }

    public boolean isXml() {
        return FilenameUtils.isExtension(getName().toLowerCase(), "xml");
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public File getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(File signatureFile) {
        this.signatureFile = signatureFile;
    }

    public SignFormat getSignatureFormat() {
        return signatureFormat;
    }

    public void setSignatureFormat(SignFormat signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public SignType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(SignType signatureType) {
        this.signatureType = signatureType;
    }

    public X509Certificate getSignerCertificate() {
        return signerCertificate;
    }

    public void setSignerCertificate(X509Certificate signerCertificate) {
        this.signerCertificate = signerCertificate;
    }
}
