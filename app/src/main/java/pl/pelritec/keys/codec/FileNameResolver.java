package pl.pelritec.keys.codec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * Klasa pomocnicza pozwalająca na odnajdowanie plików, które wskazywane
 * są nieprawidłowo (np. z nazwą zakodowaną jak w URL).
 */
public class FileNameResolver {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * Zwraca obiekt określający plik podrzędny względem podanego katalogu
     * @param parent katalog nadrzędny dla wyszukiwanego pliku
     * @param fileName nazwa / ścieżka pliku do odnalezienia
     * 
     * @return obiekt typu File jeżeli plik istnieje
     * @throws FileNotFoundException jeśli nie udało się znaleźć podanego pliku
     * @throws IOException jeśli nie udało się zdekodować nazwy pliku
     */
    public static File decodeFileName(File parent, String fileName) throws FileNotFoundException, IOException {
        // First try the name exactly as given. A real file whose name holds "%" or "+" is then
        // found before decoding changes it.
        File file = new File(parent, fileName);
        // najprostsza wersja - istnieje taki plik i już
        if (file.isFile()) {
            return file;
        }
        
        // jeśli w nazwie są rzeczy typu "k%20org", to uda się odszukać 
        // plik po dekodowaniu (a jeśli nie - to pliku nie ma)
        URLCodec codec = new URLCodec();
        try {
            // URL decoding turns "k%20org" into "k org" and "+" into a space. A malformed escape
            // such as "%zz" raises DecoderException.
            String decodedFilename = codec.decode(fileName, "UTF-8");
            file = new File(parent, decodedFilename);
            
            if (file.isFile()) {
                return file;
            }
            
            // Only a regular file counts, not a directory. This exception passes through, since
            // only DecoderException is caught, and it names the undecoded input.
            throw new FileNotFoundException(String.format("%s: %s", 
                    bundle.getString("CodecUtils.decodeFileName.fileNotFoundException"),
                    fileName));        
        } catch (DecoderException ex) {
            throw new IOException(String.format("%s: %s", 
                    bundle.getString("CodecUtils.decodeFileName.decoderException"),
                    fileName), ex);                    
        }                 
    }            
}
