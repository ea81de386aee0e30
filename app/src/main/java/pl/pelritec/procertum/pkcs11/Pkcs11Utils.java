/*
 * Finds which PKCS#11 driver libraries from a given list can actually be loaded, and returns the
 * name or path that worked for each. A driver is first loaded by its plain name through the system
 * loader; if that throws, its path is looked up on java.library.path and loaded from there. One
 * driver name on Windows is instead loaded from a DLL inside a vendor install directory, which
 * getCryptoCardSuiteHome locates through a registry query or a default folder under PROGRAMFILES.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs11Utils {

    private static final Logger log = LoggerFactory.getLogger(Pkcs11Utils.class);

    /**
     * Zwraca listę ścieżek do sterowników z podanej listy, które są obecne w systemie
     *
     * @param driversToTest lista nazw dostępnych sterowników PKCS11
     * @return lista ścieżek do sterowników z podanej listy, które są obecne w systemie
     */
    public static List<String> getOnlyExistingDrivers(List<String> driversToTest) {

        List<String> loadedDrivers = new ArrayList<String>();
        for (String driver : driversToTest) {
            try {

                // For this name on Windows, only the install directory is tried. If that directory
                // is not found, nothing is added and there is no library-path search, because no
                // exception is thrown.
                if (driver.equalsIgnoreCase("CCPkiP11") && SystemUtils.IS_OS_WINDOWS) {

                    File cryptoCardSuitHome = getCryptoCardSuiteHome();
                    if (cryptoCardSuitHome != null) {
                        String driverPath = new File(cryptoCardSuitHome, "CCPkiP11.dll").getAbsolutePath();

                        // sprawdz czy biblioteke da sie zaladowac z katalogu instalacji
                        PKCS11Connector.connectToPKCS11Module(driverPath);
                        // Added only after the module connects without throwing, so the result
                        // holds only loadable drivers.
                        loadedDrivers.add(driverPath);
                        log.info("Odnaleziono sterownik " + driver + " w ścieżce: " + driverPath);
                    }

                } else {

                    // sprawdz czy biblioteke da sie zaladowac z systemu
                    PKCS11Connector.connectToPKCS11Module(driver);
                    loadedDrivers.add(driver);
                    log.info("Znaleziono w systemie sterownik: " + driver);
                }

            } catch (Throwable e) {

                if (log.isDebugEnabled()) {
                    log.debug("Nie udało się wczytać z systemu sterownika: " + driver, e);
                } else {
                    log.info("Nie udało się wczytać z systemu sterownika: " + driver);
                }

                log.info("Szukanie sterownika " + driver + " w java.library.path");
                // A null result means the library was not found on the path, and the driver is
                // skipped.
                String driverPath = pl.pelritec.util.SystemUtils.findLibraryPathByName(driver);
                if (driverPath != null) {
                    try {
                        log.info("Odnaleziono sterownik " + driver + " w ścieżce: " + driverPath);

                        PKCS11Connector.connectToPKCS11Module(driverPath);
                        loadedDrivers.add(driverPath);
                        log.info("Załadowano sterownik: " + driverPath);

                    } catch (Throwable ex) {
                        log.error("Błąd podczas ładowania sterownika: " + driver, ex);
                    }
                } else {
                    log.info("Nie odnaleziono sterownika " + driver + " w java.library.path");
                }
            }
        }
        // Order follows the input list; the list is empty if no driver could be loaded.
        return loadedDrivers;
    }

    /**
     * Zwraca katalog, w którym znajduje się instalacja oprogramowania CryptoCard Suite systemu Windows
     *
     * @return katalog, w którym znajduje się instalacja oprogramowania CryptoCard Suite systemu Windows
     */
    public static File getCryptoCardSuiteHome() {
        // Off Windows there is no registry, so null is returned at once.
        if (SystemUtils.IS_OS_WINDOWS == false) {
            return null;
        }

        File cryptoCardHomeFile = null;
        Process process = null;

        try {
            // odczytaj z rejestru katalog instalacji CryptoCard Suite

            String regEncoding = "CP852";
            String regQueryCmd = "reg query \"%s\" /v \"%s\"";
            String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\CryptoTech\\CCSuite";
            String field = "ProductFolder";
            String query = String.format(regQueryCmd, key, field);

            process = Runtime.getRuntime().exec(query);
            // The process is awaited before its output is read; any text on the error stream is
            // treated as a failure.
            process.waitFor();

            String errorMsg = IOUtils.toString(process.getErrorStream(), regEncoding);
            if (StringUtils.isNotBlank(errorMsg)) {
                // The thrown exception falls into the catch below, leaving the home unset so the
                // default folder is tried.
                throw new IOException(errorMsg);
            }

            String answer = IOUtils.toString(process.getInputStream(), regEncoding);

            LineIterator iter = new LineIterator(new StringReader(answer));

            // The line after the key line holds the value name, its type and its data. For
            // example, "    ProductFolder    REG_SZ    C:\Dir" becomes "C:\Dir" once both tokens
            // are removed and the text is trimmed.
            while (iter.hasNext() == true) {
                String line = iter.nextLine();
                if (line.equals(key) == true) {
                    if (iter.hasNext() == true) {
                        String path = iter.nextLine().replaceAll("ProductFolder", "").replaceAll("REG_SZ", "").trim();
                        cryptoCardHomeFile = new File(path);
                    }
                    // The search stops at the first line matching the key, even if no data line
                    // follows it.
                    break;
                }
            }

        } catch (Exception e) {
            // Registry failures are logged only at debug level and are otherwise ignored, in
            // favour of the fallback.
            if (log.isDebugEnabled()) {
                log.debug("Błąd podczas wyszukiwania instalacji oprogramowania CryptoCard Suite", e);
            }
        } finally {
            // All three streams are closed and the process is destroyed whether or not the query
            // succeeded.
            if (process != null) {
                IOUtils.closeQuietly(process.getOutputStream());
                IOUtils.closeQuietly(process.getInputStream());
                IOUtils.closeQuietly(process.getErrorStream());
                process.destroy();
            }
        }

        if (cryptoCardHomeFile == null || cryptoCardHomeFile.exists() == false) {
            log.debug("Nie znaleziono w rejestrze informacji o instalacji oprogramowania CryptoCard Suite");

            log.debug("Wyszukiwanie oprogramowania CryptoCard Suite w domyślnej ścieżce instalacji");
            // doPrivileged lets the environment read run with this class's own permissions when a
            // security manager is active.
            File cryptoTechHomeFile = AccessController.doPrivileged(new PrivilegedAction<File>() {

                @Override
                public File run() {
                    // If PROGRAMFILES is unset, getenv returns null and the File is built from the
                    // child name alone, as a relative path.
                    return new File(System.getenv("PROGRAMFILES"), "CryptoTech");
                }
            });

            cryptoCardHomeFile = new File(cryptoTechHomeFile, "CryptoCard");
        }

        // A directory is returned only if it exists on disk, whichever way it was found; otherwise
        // the result is null.
        if (cryptoCardHomeFile != null && cryptoCardHomeFile.exists() == true) {
            log.info("Odnaleziono oprogramowanie CryptoCard Suite zainstalowane w ścieżce: " + cryptoCardHomeFile);
            return cryptoCardHomeFile;
        }

        log.info("Nie odnaleziono oprogramowania CryptoCard Suite");

        return null;

    }
}
