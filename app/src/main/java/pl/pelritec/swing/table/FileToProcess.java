/*
 * Base entry for every file table: a java.io.File for the path, plus mutable processing state. The
 * constructor copies the given path and hashes the content at once, so an unreadable file shows up
 * as an IOException while rows are being added. Status text, result flag, error message and busy
 * flag are updated afterwards by whatever processes the entry.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

/**
 * Plik w tabeli plikow do przetworzenia: stan przetwarzania, komunikat bledu i skrot SHA1
 * zawartosci z chwili dodania.
 */
public class FileToProcess extends File {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as the empty string rather than null, so the status column of a new row is blank.
     */
    private String status = "";
    private boolean ok;
    private String errorMessage;
    /**
     * volatile, so a flag written by a worker thread is seen by the event thread without locking.
     */
    private volatile boolean processing;
    private byte[] sha1Hash;

    public FileToProcess(File file) throws IOException {
        super(file.getPath());
        recalculateHash();
    }

    /** Liczy od nowa skrot SHA1 zawartosci pliku. */
    public void recalculateHash() throws IOException {
        // Directories and missing paths get a null hash instead of an exception.
        if (isFile() == false) {
            sha1Hash = null;
            return;
        }
        // Reads in 8192-byte chunks, so large files are never loaded whole; the stream is closed
        // in finally even when a read fails.
        InputStream in = new FileInputStream(this);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            sha1Hash = md.digest();
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA1 provider is reported as an IOException carrying the cause, matching
            // the declared exception.
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public byte[] getSha1Hash() {
        return sha1Hash;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /** Czy plik ma wszystko, czego wymaga jego przetworzenie. */
    public boolean isReadyToProcess() {
        // Subclasses combine this existence check with their own conditions.
        return exists();
    }
}
