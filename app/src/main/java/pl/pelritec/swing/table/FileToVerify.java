/*
 * Represents a signature file in the verify table. The constructor detects the signature format
 * and whether the signature is external, looks up the signed document for external signatures, and
 * derives the expected document extension from the signature's own name. Signature details are
 * parsed lazily from the file, and verification results are stored through setters. Exporting the
 * embedded content can point the signed document at the exported copy.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.SignatureUtils.SignFormat;
import pl.pelritec.procertum.util.SignatureUtils.SignType;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Plik podpisu do weryfikacji: format i rodzaj podpisu rozpoznane przy dodaniu, dla podpisu
 * zewnetrznego plik podpisanego dokumentu (nazwa podpisu bez ostatniego rozszerzenia).
 */
public class FileToVerify extends FileToProcess {

    private static final long serialVersionUID = 1L;

    private boolean verified;
    /**
     * Holds the SignFormat; getSignatureType returns it.
     */
    private final SignFormat signatureType;
    private final SignType signatureContentType;
    private File signedDocumentFile;
    private final String signedDocumentType;
    private SingleVerificationStatus verificationStatus;
    private List<SignatureInfo> signatureInfos;

    public FileToVerify(File file) throws IOException {
        super(file);
        signatureType = SignatureUtils.getSignatureFormat(this);
        signatureContentType = SignatureUtils.getSignatureType(this, signatureType);
        // Only external signatures get a signed-document lookup; for others the field stays null
        // unless it is set later.
        if (signatureContentType.isExternal()) {
            signedDocumentFile = SignatureUtils.findSignedFileForSignature(this);
        }
        // Example: "umowa.pdf.xades" gives the document name "umowa.pdf" and the type "pdf", while
        // "umowa.xml" gives "umowa" and an empty type.
        signedDocumentType = FilenameUtils.getExtension(getSignedDocumentFileName());
    }

    /** Format podpisu (XAdES, ETSI, PDF). */
    public SignFormat getSignatureType() {
        return signatureType;
    }

    /** Rodzaj podpisu (wewnetrzny, zewnetrzny, ...). */
    public SignType getSignatureContentType() {
        return signatureContentType;
    }

    /** Nazwa podpisanego dokumentu: nazwa pliku podpisu bez ostatniego rozszerzenia. */
    public String getSignedDocumentFileName() {
        return FilenameUtils.removeExtension(getName());
    }

    /** Rozszerzenie podpisanego dokumentu wynikajace z nazwy podpisu, moze byc puste. */
    public String getSignedDocumentType() {
        return signedDocumentType;
    }

    /** Gdy nazwa podpisu nie wskazuje typu dokumentu, mozna wybrac dokument dowolnego typu. */
    public boolean isAllowChangeSignedDocumentType() {
        return signedDocumentType.length() == 0;
    }

    public File getSignedDocumentFile() {
        return signedDocumentFile;
    }

    public void setSignedDocumentFile(File signedDocumentFile) {
        this.signedDocumentFile = signedDocumentFile;
    }

    @Override
    public boolean isReadyToProcess() {
        // An external signature needs a signed document to be set; whether that file exists on
        // disk is not checked here, unlike in the decrypt entry.
        return super.isReadyToProcess() && (signatureContentType.isExternal() == false || signedDocumentFile != null);
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public SingleVerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(SingleVerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    /** Podpisy w pliku (XAdES albo ETSI), czytane przy pierwszym uzyciu. */
    public synchronized List<SignatureInfo> getSignatureInfos() throws IOException, PKIException {
        // Only a non-null result is cached. For a format that is neither XAdES nor ETSI nothing is
        // parsed, so each call reopens the file and returns null. A parse failure throws and
        // leaves the cache empty, so the next call tries again.
        if (signatureInfos == null) {
            InputStream in = new FileInputStream(this);
            try {
                if (signatureType.isXades()) {
                    signatureInfos = UniXAdESFactory.getInstance().getSignatures(in);
                } else if (signatureType.isEtsi()) {
                    signatureInfos = UniETSIFactory.getInstance().getSignatures(in);
                }
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        return signatureInfos;
    }

    /**
     * Exports with no resource id and no delete-on-exit, and leaves the signed document unchanged.
     */
    public void exportSignatureContent(File outputFile) throws IOException, PKIException {
        exportSignatureContent(outputFile, null, false);
    }

    /** Eksportuje tresc podpisu, ktora staje sie dokumentem podpisu (do podgladu). */
    public void exportSignatureContent(File outputFile, boolean deleteOnExit) throws IOException, PKIException {
        exportSignatureContent(outputFile, null, deleteOnExit);
        // Assigned only after the export returns; if the export throws, the previous signed
        // document is kept.
        signedDocumentFile = outputFile;
    }

    /**
     * The other overloads funnel here; a null resourceId is passed to SignatureUtils unchanged.
     */
    public void exportSignatureContent(File outputFile, String resourceId, boolean deleteOnExit) throws IOException, PKIException {
        SignatureUtils.exportSignatureContent(this, outputFile, resourceId, deleteOnExit);
    }
}
