/*
 * Entry for the timestamp table. It pairs the file with its timestamp token file and caches the
 * token's generation time, which is recomputed whenever the token file is set; a stamped flag
 * records completion.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Plik do oznaczenia czasem wraz z plikiem znacznika czasu.
 */
public class FileToTimestamp extends FileToProcess {

    private static final long serialVersionUID = 1L;

    private boolean stamped;
    private File timestampFile;
    private long timestampDate;

    public FileToTimestamp(File file) throws IOException {
        super(file);
    }

    public boolean isStamped() {
        return stamped;
    }

    public void setStamped(boolean stamped) {
        this.stamped = stamped;
    }

    public File getTimestampFile() {
        return timestampFile;
    }

    /** Ustawia plik znacznika i odczytuje z niego czas znacznika (0, gdy nie da sie go odczytac). */
    public void setTimestampFile(File timestampFile) {
        this.timestampFile = timestampFile;
        // The time is reset first, so a null file or a failed read never leaves the value of a
        // previous token.
        timestampDate = 0;
        if (timestampFile != null && timestampFile.isFile()) {
            try {
                byte[] data = FileUtils.readFileToByteArray(timestampFile);
                TimeStampToken token;
                try {
                    // Two encodings are accepted: a bare CMS-signed token or, if that parse fails,
                    // a full time-stamp response from which the token is taken.
                    token = new TimeStampToken(new CMSSignedData(data));
                } catch (Exception notToken) {
                    token = new TimeStampResponse(data).getTimeStampToken();
                }
                // Any failure here, including a response that carries no token, is caught below
                // and leaves the time at 0.
                timestampDate = token.getTimeStampInfo().getGenTime().getTime();
            } catch (Exception ex) {
                timestampDate = 0;
            }
        }
    }

    /** Czas znacznika w milisekundach; 0 gdy nieznany. */
    public long getTimestampDate() {
        return timestampDate;
    }
}
