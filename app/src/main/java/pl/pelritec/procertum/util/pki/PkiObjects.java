/*
 * Static helpers that load IAIK X509 CRLs and certificates and JDK KeyStores from a path, a File
 * or an InputStream, and create empty keystores. Each path overload builds a File. Each File
 * overload opens a FileInputStream, hands it to the InputStream overload and closes it in finally.
 * The InputStream overloads do the parsing and turn any exception into PkiObjectsException.
 * Overloads without a type argument use JKS.
 */
package pl.pelritec.procertum.util.pki;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.commons.io.IOUtils;

public final class PkiObjects {

    public static final String JKS = "JKS";

    /**
     * Keystore type used by every overload that takes no type; it is the name passed to
     * KeyStore.getInstance.
     */
    public static final String DEFAULT_KEYSTORE = JKS;

    private PkiObjects() {
        // no instance
    }

    public static X509CRL openCrl(String filePath) throws PkiObjectsException {
        return openCrl(new File(filePath));
    }

    public static X509CRL openCrl(File file) throws PkiObjectsException {
        // Declared outside the try so finally can close it; it stays null when the file can't be
        // opened, and closeQuietly ignores a null stream.
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return openCrl(is);
        } catch (FileNotFoundException e) {
            // Only a failure to open the file is caught here, because the stream overload already
            // wraps parse errors in PkiObjectsException.
            throw new PkiObjectsException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * This method does not close the stream; the File overloads close the streams they open, and
     * callers passing their own stream must close it themselves.
     */
    public static X509CRL openCrl(InputStream is) throws PkiObjectsException {
        try {
            return new X509CRL(is);
        } catch (Exception e) {
            throw new PkiObjectsException(e);
        }
    }

    public static X509Certificate openCertificate(String filePath) throws PkiObjectsException {
        return openCertificate(new File(filePath));
    }

    public static X509Certificate openCertificate(File file) throws PkiObjectsException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return openCertificate(is);
        } catch (FileNotFoundException e) {
            throw new PkiObjectsException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public static X509Certificate openCertificate(InputStream is) throws PkiObjectsException {
        try {
            return new X509Certificate(is);
        } catch (Exception e) {
            throw new PkiObjectsException(e);
        }
    }

    public static KeyStore openKeyStore(String filePath, char[] password) throws PkiObjectsException {
        return openKeyStore(new File(filePath), DEFAULT_KEYSTORE, password);
    }

    public static KeyStore openKeyStore(File file, char[] password) throws PkiObjectsException {
        return openKeyStore(file, DEFAULT_KEYSTORE, password);
    }

    public static KeyStore openKeyStore(File file, String keyStoreType, char[] password) throws PkiObjectsException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return openKeyStore(is, keyStoreType, password);
        } catch (Exception e) {
            // Catches Exception, so failures to open the file and errors thrown by the stream
            // overload both leave as PkiObjectsException.
            throw new PkiObjectsException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public static KeyStore openKeyStore(InputStream is, char[] password) throws PkiObjectsException {
        return openKeyStore(is, DEFAULT_KEYSTORE, password);
    }

    public static KeyStore openKeyStore(InputStream is, String keyStoreType, char[] password) throws PkiObjectsException {
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            // Errors such as an unknown type from getInstance or a wrong password from load leave
            // through the catch below as PkiObjectsException.
            ks.load(is, password);
            return ks;
        } catch (Exception e) {
            throw new PkiObjectsException(e);
        }
    }

    public static KeyStore createEmptyKeystore() throws PkiObjectsException {
        return createEmptyKeystore(DEFAULT_KEYSTORE);
    }

    public static KeyStore createEmptyKeystore(String keyStoreType) throws PkiObjectsException {
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream is how the JDK KeyStore API initialises an empty store; a
            // store that was never loaded rejects further use.
            ks.load(null, null);
            return ks;
        } catch (Exception e) {
            throw new PkiObjectsException(e);
        }
    }

}
