/*
 * Finds a native library file by searching a list of directories and returns the full path of the
 * first match, or null if none is found. The directories come from java.library.path, minus some
 * entries, plus two standard directories on macOS. In each directory, in order, it tries up to
 * three file names, depending on the OS.
 */
package pl.pelritec.util;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemUtils {
    private static final Logger LOGGER = LogManager.getLogger(SystemUtils.class);

    public static String findLibraryPathByName(String libraryName) {
        String path = System.getProperty("java.library.path", "");
        String home = System.getProperty("user.home", "");
        // LinkedHashSet keeps the property's order and drops duplicate entries, so each directory
        // is searched once, in the order listed.
        Set<String> paths = new LinkedHashSet<>(Arrays.asList(path.split(File.pathSeparator)));

        paths.remove("");
        // Removes an entry only when its string exactly equals the absolute current working
        // directory.
        paths.remove(new File("").getAbsolutePath());
        if ( ! home.isEmpty()){
            // Any entry whose text begins with the home path is dropped; with home /home/a, the
            // entry /home/a/lib is removed.
            paths.removeIf(p -> p != null && p.startsWith(home));
        }

        // standardowe katalogi bibliotek w macOS
        if (org.apache.commons.lang3.SystemUtils.IS_OS_MAC) {
            // These are added after the property's entries, so they are searched last; the set
            // ignores them if they are already present.
            paths.add("/usr/lib");
            paths.add("/usr/local/lib");
        }

        for (String aPath : paths) {
            LOGGER.debug("Przeszukiwanie katalogu " + new File(aPath).getAbsolutePath());
            // System.mapLibraryName adds the platform prefix and suffix, for example "foo" becomes
            // libfoo.so on Linux.
            if (new File(aPath + File.separator + System.mapLibraryName(libraryName)).exists()) {
                LOGGER.info("Biblioteka "  +libraryName+ " zosta\u0142a odnaleziona w " + aPath);
                return aPath + File.separator + System.mapLibraryName(libraryName);
            } else {
                LOGGER.debug("Biblioteka " +libraryName+ " nie zosta\u0142a odnaleziona. Plik " + aPath + File.separator + System.mapLibraryName(libraryName) + " nie istnieje");
            }

            if (!org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
                // Tries the bare name without the lib prefix, for example foo.so.
                if(new File(aPath + File.separator + libraryName + ".so").exists()) {
                    LOGGER.info("Biblioteka "+ libraryName + " zostala odnaleziona w " + aPath);
                    return aPath + File.separator + libraryName + ".so";
                } else{
                    LOGGER.debug("Biblioteka " +libraryName+ " nie zosta\u0142a odnaleziona. Plik " + aPath + File.separator + libraryName + ".so nie istnieje");
                }
            }

            if (org.apache.commons.lang3.SystemUtils.IS_OS_MAC) {
                if (new File(aPath + File.separator + "lib" + libraryName + ".dylib").exists()) {
                    LOGGER.info("Biblioteka "+ libraryName + " zostala odnaleziona w " + aPath);
                    return aPath + File.separator + "lib" + libraryName + ".dylib";
                } else{
                    LOGGER.debug("Biblioteka " +libraryName+ " nie zosta\u0142a odnaleziona. Plik " + aPath + File.separator + "lib" + libraryName + ".dylib nie istnieje");
                }
            }
        }

        LOGGER.debug("Biblioteka " +libraryName+ " nie zosta\u0142a odnaleziona w systemie.");
        // Null means no candidate file exists, so callers must check for it.
        return null;
    }

}
