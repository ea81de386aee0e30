/* Stand-in for JPedal's org.jpedal.examples.viewer.utils.FileFilterer (JPedal is not served by any registry):
   a file chooser filter accepting directories and files with the given extensions. */
package org.jpedal.examples.viewer.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterer extends FileFilter {
    private final String[] extensions;
    private final String description;

    public FileFilterer(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase())) return true;
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
