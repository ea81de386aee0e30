/*
 * Wraps a plain file queued for encryption. Beyond the path and content hash taken by the super
 * constructor, nothing is determined at creation. Every result field starts null or false and is
 * set afterwards through its setter, recording the envelope and cryptogram files produced, the
 * envelope type and format chosen, the recipients' certificates and any signatures.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeFormat;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;

/**
 * Plik do zaszyfrowania wraz z wynikami szyfrowania (koperta, szyfrogram, odbiorcy, podpis).
 */
public class FileToEncrypt extends FileToProcess {

    private static final long serialVersionUID = 1L;

    /**
     * Stays false until setEncrypted is called.
     */
    private boolean encrypted;
    private File envelopeFile;
    private File cryptogramFile;
    private File signatureFile;
    private EnvelopeType envelopeType;
    private EnvelopeFormat envelopeFormat;
    /**
     * Lists are kept by reference as passed to the setters, so later changes to a passed list show
     * through the getter.
     */
    private List<X509Certificate> recipientsCertificates;
    private List<SignatureInfo> signatureInfos;

    /**
     * Unlike the decrypt and verify entries, no format detection happens here; the only work is
     * the hashing in FileToProcess, and an IOException from it propagates to the table's append.
     */
    public FileToEncrypt(File file) throws IOException {
        super(file);
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public File getEnvelopeFile() {
        return envelopeFile;
    }

    public void setEnvelopeFile(File envelopeFile) {
        this.envelopeFile = envelopeFile;
    }

    public File getCryptogramFile() {
        return cryptogramFile;
    }

    public void setCryptogramFile(File cryptogramFile) {
        this.cryptogramFile = cryptogramFile;
    }

    public File getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(File signatureFile) {
        this.signatureFile = signatureFile;
    }

    public EnvelopeType getEnvelopeType() {
        return envelopeType;
    }

    public void setEnvelopeType(EnvelopeType envelopeType) {
        this.envelopeType = envelopeType;
    }

    public EnvelopeFormat getEnvelopeFormat() {
        return envelopeFormat;
    }

    public void setEnvelopeFormat(EnvelopeFormat envelopeFormat) {
        this.envelopeFormat = envelopeFormat;
    }

    public List<X509Certificate> getRecipientsCertificates() {
        return recipientsCertificates;
    }

    public void setRecipientsCertificates(List<X509Certificate> recipientsCertificates) {
        this.recipientsCertificates = recipientsCertificates;
    }

    public List<SignatureInfo> getSignatureInfos() {
        return signatureInfos;
    }

    public void setSignatureInfos(List<SignatureInfo> signatureInfos) {
        this.signatureInfos = signatureInfos;
    }
}
