package pl.pelritec.procertum.util.internet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Narzedzia obsługi formatu MIME.
 * 
 */
public class MIMEUtils {
    
    private static final Logger log = LoggerFactory.getLogger(MIMEUtils.class);
    
    
    /**
     * Zwraca nazwę pliku odczytaną z opisu MIME zawartości pliku (content description MIME stream)
     * 
     * @param contentDesc treść opisu archiwum MIME (zawartość strumieniowa)
     * @return nazwa pliku pobrana z opisu MIME albo null gdy nazwy nie znaleziono
     */
    public static String getContentDispositionFilename(String contentDesc) {
        // A null or blank description yields null without scanning.
        if (StringUtils.isBlank(contentDesc)) {
            return null;
        }
        String contentFileName = null;
        LineIterator it = new LineIterator(new StringReader(contentDesc));
        while (it.hasNext()) {
            String line = it.next();
            // The prefix test is case-sensitive, so only lines starting with exactly this spelling
            // reach the case-insensitive pattern below.
            if (!line.startsWith("Content-Disposition")) {
                continue;
            }

            // The pattern expects one space after the colon, the layout
            // createMimeContentDescription writes. The lazy group stops at the first closing
            // quote.
            Pattern p = Pattern.compile("Content-Disposition: filename=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(line);
            if (m.find()) {
                contentFileName = m.group(1);
                if (contentFileName.startsWith("=?") && contentFileName.endsWith("?=")) {
                    try {
                        contentFileName = new QCodec().decode(contentFileName);
                    } catch (DecoderException e) {
                        log.warn("Cannot decode filename: " + contentFileName, e);
                    }
                }
                // The first matching line wins; later Content-Disposition lines are ignored.
                break;
            }
        }
        return contentFileName;
    }
    
    /**
     * Metoda generująca informacje o formacie MIME
     * 
     * @param filename nazwa pliku
     * @param contentType typ zawartości, gdy null lub blank ustawiony zostaje typ <code>application/octet-stream</code>
     * @param description opis zawartości
     * @return string zawierający nagłówek MIME
     * @throws EncoderException jeśli wystąpi błąd kodowania opisu
     */
    public static String createMimeContentDescription(String filename, String contentType, String description) throws EncoderException {
        if (filename == null) {
            throw new IllegalArgumentException("filename is null");
        }
        List<Header> desc = new ArrayList<Header>();
        
        desc.add(new Header("MIME-Version", "1.0"));
        
        if (StringUtils.isNotBlank(contentType)) {
            desc.add(new Header("Content-Type", contentType));
        } else if (StringUtils.isBlank(contentType)) {
            desc.add(new Header("Content-Type", "application/octet-stream"));
        }
        
        desc.add(new Header("Content-Transfer-Encoding", "binary"));
        
        if (StringUtils.isNotBlank(description)) {
            String encodedDesc = description;
            // Text with any character outside printable ASCII becomes a Q-encoded word in
            // ISO-8859-2 of the form "=?ISO-8859-2?Q?...?=". Printable ASCII text is written as
            // is.
            if (!StringUtils.isAsciiPrintable(description)) {
                encodedDesc = new QCodec("ISO-8859-2").encode(description);
            }
            desc.add(new Header("Content-Description", encodedDesc));
        }
        
        String encodedFilename = filename;
        // A name with a double quote or a line break becomes a Q-encoded word in UTF-8.
        if (StringUtils.containsAny(filename, new char[] {'"', '\r', '\n'})) {
            encodedFilename = new QCodec("UTF-8").encode(filename).replace("\"", "=22");
        }
        desc.add(new Header("Content-Disposition", "filename=\"" + encodedFilename + "\""));
        
        // Headers are joined with a bare "\n" and no trailing newline. Content-Disposition always
        // comes last.
        return pl.pelritec.procertum.util.StringUtils.join(desc, "\n");
    }
}
