/* Stand-in for JPedal's org.jpedal.examples.viewer.utils.FileFilterer (JPedal is not served by any registry):
   the same filter as the simple viewer's (directories and files with the given extensions). */
package org.jpedal.examples.viewer.utils;

public class FileFilterer extends org.jpedal.examples.simpleviewer.utils.FileFilterer {

    public FileFilterer(String[] extensions, String description) {
        super(extensions, description);
    }
}
