/*
 * Reverses the parent's extension test: directories pass, and so do files without any of the
 * listed extensions.
 */
package pl.pelritec.swing.filefilters;

import java.io.File;

/**
 * Filtr plikow o dowolnych rozszerzeniach poza podanymi.
 */
public class AcceptAllExceptExtensionFileFilter extends ExtensionFileFilter {

    /**
     * Keeps the plain description, so getDescription leaves out the "(*.ext, ...)" list the parent
     * appends, which here would name the excluded types.
     */
    private final String description;

    public AcceptAllExceptExtensionFileFilter(String description, String[] extensions) {
        super(description, extensions);
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || hasExtension(f) == false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
