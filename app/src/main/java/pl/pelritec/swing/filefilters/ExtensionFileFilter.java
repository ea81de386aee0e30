package pl.pelritec.swing.filefilters;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Filtr plikow o podanych rozszerzeniach (bez kropki, wielkosc liter bez znaczenia); katalogi
 * sa zawsze akceptowane, aby mozna bylo po nich chodzic w oknie wyboru.
 */
public class ExtensionFileFilter extends FileFilter {

    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private final String description;
    private final String[] extensions;

    public ExtensionFileFilter(String description, String[] extensions) {
        this.extensions = extensions;
        StringBuilder sb = new StringBuilder(description == null ? "" : description);
        sb.append(" (");
        for (int i = 0; i < extensions.length; i++) {
            sb.append(i > 0 ? ", " : "").append("*.").append(extensions[i].toLowerCase());
        }
        this.description = sb.append(")").toString().trim();
    }

    public String[] getExtensions() {
        return extensions;
    }

    /** Czy nazwa pliku konczy sie jednym z rozszerzen filtra. */
    protected boolean hasExtension(File f) {
        String ext = FilenameUtils.getExtension(f.getName());
        for (String e : extensions) {
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /** Laczy listy rozszerzen. */
    protected static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || hasExtension(f);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
