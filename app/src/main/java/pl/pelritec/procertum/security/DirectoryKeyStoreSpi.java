/*
 * Treats a filesystem directory as a certificate-only key store. engineLoad reads the directory
 * path from the stream, parses each regular file in it as an X.509 certificate and records it
 * under its file name. Two maps are kept in step so lookups work both ways, alias to certificate
 * and certificate to alias. engineSetCertificateEntry writes the certificate's encoded bytes to a
 * file named after the alias inside that directory, and only then updates both maps.
 */
package pl.pelritec.procertum.security;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeyStore implementation allowing interpret certificates in given directory on the filesystem.
 */
public class DirectoryKeyStoreSpi extends KeyStoreSpi
{
    private static final Logger log = LoggerFactory.getLogger(DirectoryKeyStoreSpi.class);
    /**
     * Maps alias (file name) to certificate, with one entry per parsed file, so its size is the
     * store size.
     */
    private Map<String, X509Certificate> certsAliases = null;
    /**
     * Reverse map keyed by certificate. Certificate equality compares encoded forms, so two files
     * holding the same certificate share one key, and that key keeps the name of whichever file
     * was put last.
     */
    private Map<X509Certificate, String> certs = null;
    private File dir = null;

    public DirectoryKeyStoreSpi()
    {
        certsAliases = new HashMap<String, X509Certificate>();
        certs = new HashMap<X509Certificate, String>();
    }

    private X509Certificate getCertificate(String alias)
    {
        X509Certificate result = certsAliases.get(alias);
        return result;
    }

    /**
     * Overwrites (append false) the file named by the alias with the certificate's encoded form.
     * Before any load, dir is null, and File(null, alias) resolves the alias against the working
     * directory. Any failure, including an encoding error, becomes a KeyStoreException, and the
     * stream is still closed.
     */
    private void zapiszCertyfikat(Certificate cert, String alias) throws KeyStoreException
    {
        BufferedOutputStream bos = null;
        try
        {
            File plikCertyfikatu = new File(dir, alias);
            bos = new BufferedOutputStream(new FileOutputStream(plikCertyfikatu, false));
            bos.write(cert.getEncoded());
            bos.flush();

        }
        catch (Exception e)
        {
            log.error("Nie udało się zapisać certyfikatu do pliku", e);
            throw new KeyStoreException("Nie udało się zapisać certyfikatu do pliku", e);

        }
        finally
        {
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * Keeps regular files only, so subdirectories are skipped; File.listFiles guarantees no order.
     */
    private File[] getFilesFromFolder(File dir)
    {
        File listaPlikow[] = null;

        listaPlikow = dir.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                if (pathname.isFile()) return true;
                else return false;
            }
        });

        return listaPlikow;
    }

    // metoda pomocnicza
    // zwraca w postaci tablicy te certyfikaty, ktore mozna odczytac z reposytorium
    public X509Certificate[] getCertificates()
    {
        // Built from the reverse map, so a certificate present in several files appears once. For
        // example, files a.cer and b.cer with equal content give engineSize 2 but only one element
        // here.
        return certs.keySet().toArray(new X509Certificate[certs.keySet().size()]);
    }

    public Enumeration<String> engineAliases()
    {
        // Walks the live key set of the alias map, not a copy.
        return new Enumeration<String>()
        {
            Iterator<String> it = certsAliases.keySet().iterator();

            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public String nextElement()
            {
                // Only the check-and-advance holds the store's lock; hasMoreElements reads the
                // iterator without it.
                synchronized (DirectoryKeyStoreSpi.this)
                {
                    if (it.hasNext())
                    {
                        return it.next();
                    }
                }
                throw new NoSuchElementException("FolderKeyStoreSpi enumeration");
            }
        };

    }

    public boolean engineContainsAlias(String alias)
    {
        return certsAliases.keySet().contains(alias);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
    }

    public Certificate engineGetCertificate(String alias)
    {
        return getCertificate(alias);
    }

    public String engineGetCertificateAlias(Certificate cert)
    {
        return certs.get(cert);
    }

    public Certificate[] engineGetCertificateChain(String alias)
    {
        // TODO
        return null;
    }

    public Date engineGetCreationDate(String alias)
    {
        // TODO
        return null;
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // TODO: implementacja obslugi pliku np. ukraine.cer
        return null;
    }

    public boolean engineIsCertificateEntry(String alias)
    {
        return certsAliases.containsKey(alias);
    }

    public boolean engineIsKeyEntry(String alias)
    {
        // TODO
        return false;
    }

    /**
     * Ladowanie repozytorium.
     * @param stream - standardowy InputStream gdzie ladujemy sciezke do katalogu z kertyfikatami
     */
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // The whole stream content, decoded with the platform default charset, is taken as the
        // directory path.
        String dirName = IOUtils.toString(stream);

        File[] wszystkiePliki =
        {
                null
        };

        // Loading does not clear the maps, so entries from an earlier load stay alongside the new
        // ones.
        dir = new File(dirName);

        if (!dir.isDirectory() || !dir.exists()) throw new IOException("Podana ścieżka z plikami certyfikatów nie istnieje lub nie jest ona katalogiem: " + dirName);

        wszystkiePliki = getFilesFromFolder(dir);

        for (int i = 0; i < wszystkiePliki.length; i++)
        {
            File aktualnyPlik = null;
            X509Certificate certFromFile = null;
            FileInputStream fis = null;

            try
            {
                aktualnyPlik = wszystkiePliki[i];
                fis = new FileInputStream(aktualnyPlik);
                // A file that is not a certificate raises CertificateException or IOException; it
                // is logged and skipped, so one bad file does not stop the load.
                certFromFile = new iaik.x509.X509Certificate(fis);
                log.info("Znaleziono certyfikat: " + certFromFile.getSubjectDN().toString());
                // The file name becomes the alias; a later file with the same certificate replaces
                // its reverse entry.
                certsAliases.put(aktualnyPlik.getName(), certFromFile);
                certs.put(certFromFile, aktualnyPlik.getName());

            }
            catch (CertificateException e)
            {
                log.error("Nie udało sie odczytać certyfikatu z pliku " + aktualnyPlik, e);
            }
            catch (IOException e)
            {
                log.error("Nie udało się odczytać pliku " + aktualnyPlik, e);
            }
            finally
            {
                IOUtils.closeQuietly(fis);
            }
        }
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        // The file is written first, so if writing fails neither map changes.
        zapiszCertyfikat(cert, alias);
        X509Certificate old = certsAliases.put(alias, (X509Certificate) cert);
        // Removes the replaced certificate's reverse entry only if it still points at this alias.
        // Example: alias a held X and is now set to Y, so X->a is removed and Y->a is added. If X
        // instead maps to b because file b held the same certificate, X->b is kept.
        if (old != null && alias.equals(certs.get(old))) certs.remove(old);
        certs.put((X509Certificate) cert, alias);
    }

    public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] chain) throws KeyStoreException
    {
        // not supported
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        // not supported
    }

    public int engineSize()
    {
        // Counts aliases, that is files, not distinct certificates.
        if (certsAliases != null) return certsAliases.size();
        else return 0;
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // no way to implement here - not supported
    }

}
