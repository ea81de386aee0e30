/*
 * Accepts every file and directory. Only the description is localised, and it is read from
 * ExtensionFileFilter's shared bundle on each call.
 */
package pl.pelritec.swing.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtr akceptujacy wszystkie pliki.
 */
public class AcceptAllFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        return true;
    }

    @Override
    public String getDescription() {
        return ExtensionFileFilter.BUNDLE.getString("AcceptAllFileFilter.description");
    }
}
