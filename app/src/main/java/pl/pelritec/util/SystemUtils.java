/*
 * Looks for a native library file by name and returns the full path of the first match, or null if
 * none is found. The directories searched are the working directory and every entry of
 * java.library.path, plus /usr/lib and /usr/local/lib on macOS. In each directory it tries the
 * name from System.mapLibraryName, then, off Windows, name.so, then, on macOS, libname.dylib.
 * Exceptions raised while probing a file are logged or swallowed, and the search goes on.
 */
package pl.pelritec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

	private  static final Logger log = LoggerFactory.getLogger(SystemUtils.class);
	
	public SystemUtils() {
		super();
	}

    public static String findLibraryPathByName(String libraryName)
    {
        // The working directory is put first, so a copy of the library there wins over the one in
        // java.library.path.
        final String searchPath = new File("").getAbsolutePath() + File.pathSeparator
                + System.getProperty("java.library.path");
        final List<String> javaLibraryPaths = new ArrayList<String>();
        javaLibraryPaths.addAll((Arrays.asList(searchPath.split(File.pathSeparator))));
        
        if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) 
        {
        	javaLibraryPaths.add("/usr/lib");
        	javaLibraryPaths.add("/usr/local/lib");
		}
        
        for (String path : javaLibraryPaths)
        {
            log.debug("Przeszukiwanie katalogu " + new File(path).getAbsolutePath());
            try
            {                
                // For library "foo" on Linux in "/opt/x", mapLibraryName gives "/opt/x/libfoo.so",
                // and the block below then tries "/opt/x/foo.so".
                String filename = path + File.separator + System.mapLibraryName(libraryName);
                if (new File(filename).exists())
                {
                    log.info("Biblioteka "+libraryName+" została odnaleziona w " + path);
                    return filename;
                }   
                log.debug("Biblioteka "+libraryName+" nie została odnaleziona. Plik " + filename + " nie istnieje");            
            }
            catch (Throwable e)
            {
            	log.error("Błąd podczas sprawdzania istnienia sterownika", e);
            }
            // This branch also runs on macOS, so three candidate names are checked in each
            // directory there.
            if (!org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) 
            {
	            try
	            {
	                String filename = path + File.separator + libraryName + ".so";
	                if (new File(filename).exists())
	                {
	                    log.info("Biblioteka "+libraryName+" zostala odnaleziona w " + path);
	                    return filename;
	                }   
	                log.debug("Biblioteka "+libraryName+" nie została odnaleziona. Plik " + filename + " nie istnieje");            
	            }
	            catch (Throwable e) {}
            }
            if (org.apache.commons.lang.SystemUtils.IS_OS_MAC)
            {
            	try
                {
                    String filename = path + File.separator+"lib" + libraryName + ".dylib";
                    if (new File(filename).exists())
                    {
                        log.info("Biblioteka "+libraryName+" zostala odnaleziona w " + path);
                        return filename;
                    }   
                    log.debug("Biblioteka "+libraryName+" nie została odnaleziona. Plik " + filename + " nie istnieje");            
                    continue;
                }
                catch (Throwable e)
                {
                	log.error("Błąd podczas sprawdzania istnienia sterownika", e);
                }  
            }
        }
        log.debug("Biblioteka " + libraryName + " nie została odnaleziona w systemie.");
        // Returned only after every candidate in every directory has been found missing, so
        // callers must handle null.
        return null;
    }

}
