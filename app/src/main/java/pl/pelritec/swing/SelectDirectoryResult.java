/*
 * Immutable holder for the chosen directory, the subdirectory flag and the file filter. Each value
 * is stored exactly as given, including null.
 */
package pl.pelritec.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Wynik okna wyboru katalogu: katalog, czy przeszukiwac podkatalogi i wybrany filtr plikow.
 */
public class SelectDirectoryResult {

    /**
     * The fields are final and set only in the constructor, so an instance can be shared between
     * threads once it is constructed.
     */
    private final File directory;
    private final boolean searchSubdirectories;
    private final FileFilter fileFilter;

    public SelectDirectoryResult(File directory, boolean searchSubdirectories, FileFilter fileFilter) {
        this.directory = directory;
        this.searchSubdirectories = searchSubdirectories;
        this.fileFilter = fileFilter;
    }

    public File getDirectory() {
        return directory;
    }

    public boolean isSearchSubdirectories() {
        return searchSubdirectories;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }
}
