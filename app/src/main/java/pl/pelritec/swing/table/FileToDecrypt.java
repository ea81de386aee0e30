/*
 * Wraps an encrypted envelope for the decrypt table. The constructor asks EnvelopeUtils for the
 * envelope's format and content type and, for an external envelope, for its companion cryptogram
 * file. Readiness then depends on that file. The remaining fields start empty and are filled
 * through setters with the decryption outcome, output paths, signature details and verification
 * status.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeFormat;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;

/**
 * Koperta do odszyfrowania: format i rodzaj koperty rozpoznane przy dodaniu; dla koperty
 * zewnetrznej plik szyfrogramu szukany obok koperty (moze go wskazac uzytkownik).
 */
public class FileToDecrypt extends FileToProcess {

    private static final long serialVersionUID = 1L;

    private boolean decrypted;
    private final EnvelopeFormat envelopeFormat;
    private final EnvelopeType envelopeContentType;
    /**
     * Filled in the constructor only for external envelopes and null otherwise; setCryptogramFile
     * can replace it later, which changes what isReadyToProcess returns.
     */
    private File cryptogramFile;
    private File decryptedFile;
    private File signatureFile;
    private List<SignatureInfo> signatureInfos;
    private SingleVerificationStatus verificationStatus;

    /**
     * The super constructor hashes the file before format detection; an IOException here
     * propagates to FileTableModel.append, which then adds nothing from that batch.
     */
    public FileToDecrypt(File file) throws IOException {
        super(file);
        envelopeFormat = EnvelopeUtils.getEnvelopeFormat(this);
        envelopeContentType = EnvelopeUtils.getEnvelopeType(this);
        if (envelopeContentType.isExternal()) {
            cryptogramFile = EnvelopeUtils.getCryptogramFileForEnvelope(this);
        }
    }

    /**
     * The entry itself is the envelope, so the result is this object.
     */
    public File getEnvelopeFile() {
        return this;
    }

    public EnvelopeFormat getEnvelopeFormat() {
        return envelopeFormat;
    }

    public EnvelopeType getEnvelopeContentType() {
        return envelopeContentType;
    }

    @Override
    public boolean isReadyToProcess() {
        // An internal envelope only has to exist; an external one also needs a non-null cryptogram
        // file that exists on disk.
        return super.isReadyToProcess() && (envelopeContentType.isExternal() == false || (cryptogramFile != null && cryptogramFile.exists()));
    }

    public File getCryptogramFile() {
        return cryptogramFile;
    }

    public void setCryptogramFile(File cryptogramFile) {
        this.cryptogramFile = cryptogramFile;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    public File getDecryptedFile() {
        return decryptedFile;
    }

    public void setDecryptedFile(File decryptedFile) {
        this.decryptedFile = decryptedFile;
    }

    public File getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(File signatureFile) {
        this.signatureFile = signatureFile;
    }

    public List<SignatureInfo> getSignatureInfos() {
        return signatureInfos;
    }

    public void setSignatureInfos(List<SignatureInfo> signatureInfos) {
        this.signatureInfos = signatureInfos;
    }

    public SingleVerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(SingleVerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }
}
