package pl.pelritec.procertum.certificatestoremanager;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.HexUtil;

/**
 * Ta sama obsługa jak Collection<X509Certificate>, na dodatek trzymamy isQualified i isComplete.
 * Podczas dodawania certyfikatu jako isQualified podajemy czy to CA jest kwalifikowane.
 */
public class CertificationPath {
    /**
     * Index 0 holds the target certificate and the last element holds the root. Only
     * addRootCertificate and complete set the complete and qualified flags.
     */
    private static final Logger log = LoggerFactory.getLogger(CertificationPath.class);

    /**
     * Czy ścieżka jest pełna.
     */
    private boolean complete = false;
    /**
     * Czy zakończona ścieżka to kwalifikowana.
     */
    private boolean qualified = false;
    /**
     * Ścieżka certyfikacji.
     */
    private Vector<X509Certificate> path = new Vector<X509Certificate>();

    /**
     * Konstruktor domyślny.
     */
    public CertificationPath() {
    }

    /**
     * Tworzy nową ścieżkę certyfikacji zawierającą tylko certyfikat docelowy.
     *
     * @param targetCertificate Certyfikat docelowy.
     */
    public CertificationPath(X509Certificate targetCertificate) {
        if (targetCertificate == null)
            throw new IllegalArgumentException("Parameter targetCertificate is null");
        path.add(targetCertificate);
    }

    /**
     * Tworzy obiekt na podstawie kolekcji certyfikatów.
     *
     * @param certificateCollection kolekcja certyfikatów.
     * @param qualified             Nie jest wykorzystywany.
     * @throws UniCertificateStoreManagerException
     *          Błąd magazynu certyfikatów.
     * @throws PKIException Błąd PKI.
     */
    public CertificationPath(Collection<X509Certificate> certificateCollection, boolean qualified) throws UniCertificateStoreManagerException, PKIException {

        if (null == certificateCollection)
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        if (certificateCollection.size() == 0)
            throw new IllegalArgumentException("Parameter certificateCollection is empty");

        // The collection's iteration order becomes the path order, so it has to run from target to
        // root. The complete and qualified flags stay false whatever qualified is passed.
        log.debug("Budowanie ścieżki certyfikacji z kolekcji certyfikatów");

        // Z samej kolekcji nie ustalamy kwalifikowalności ani kompletności ścieżki
        path.addAll(certificateCollection);
    }


    /**
     * Sprawdza, czy ścieżka certyfikacji jest pusta.
     *
     * @return true jeśli ścieżka nie zawiera żadnego certyfikatu.
     */
    public boolean isEmpty() {
      return path.isEmpty();
    }

    /**
     * Czy ścieżka jest pełna.
     *
     * @return true jeśli ściezka jest pełna.
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Czy zakończona ścieżka to kwalifikowana.
     * @return isQualified
     */
    public boolean isQualified() {
        return qualified;
    }

    /**
     * Zwraca certyfikat docelowy z ścieżki certyfikacji.
     *
     * @return Certyfikat docelowy.
     */
    public X509Certificate getTargetCertificate() {
        // On an empty path firstElement throws NoSuchElementException, so call isEmpty first.
        return path.firstElement();
    }

    /**
     * Zwraca ostatni certyfikat ścieżki certyfikacji (certyfikat root).
     *
     * @return Certyfikat root certyfikacji.
     */
    public X509Certificate getRootCertificate() {
        // Returns whatever was added last, even when the path is not complete.
        return path.lastElement();
    }

    /**
     * Dodaje certyfikat docelowy do ścieżki certyfikacji.
     * @param certificate Certyfikat docelowy.
     */
    public void addTargetCertificate(X509Certificate certificate) {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");
        // Inserts at index 0 and shifts the existing certificates toward the root end.
        path.add(0, certificate);
    }

    /**
     * Dodaje certyfikat do ścieżki certyfikacji.
     * @param certificate Certyfikat.
     */
    public void addCertificate(X509Certificate certificate) {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");
        // Appends at the end, so a call made after addRootCertificate places the certificate
        // behind the root.
        path.add(certificate);
    }

    /**
     * Dodaje certyfikat certification root authority do ścieżki certyfikacji.
     * @param certificate Certyfikat.
     */
    public void addRootCertificate(X509Certificate certificate) {
        // Marks the path complete but not qualified.
        this.addRootCertificate(certificate, false);
    }

    /**
     * Dodaje certyfikat certification root authority do ścieżki certyfikacji.
     * @param certificate Certyfikat.
     */
    public void addRootCertificate(X509Certificate certificate, boolean qualified) {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        path.add(certificate);
        // The last call decides the flag and overwrites the value set for an earlier root.
        this.qualified = qualified;
        this.complete = true;
    }

    /**
     * Marks the path complete without adding a certificate, so the root has to be last already.
     */
    public void complete(boolean qualified) {
        complete = true;
        this.qualified = qualified;
    }

    /**
     * Zwraca ścieżkę jako Vector.
     * @return Ścieżka certyfikacji.
     */
    public Vector<X509Certificate> getPath() {
        // Returns the internal Vector itself, so changes made through it alter this path.
        return path;
    }

    public X509Certificate[] toArray() {
        // Copies into a new array, so later changes to the path do not show up in it.
        return path.toArray(new X509Certificate[path.size()]);
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer("CertificationPath = [\n");
        Iterator<X509Certificate> iter = getPath().iterator();
        while (iter.hasNext()) {
            X509Certificate element = iter.next();
            // Writes one line per certificate: the subject DN, then the serial number in hex.
            str.append(element.getSubjectDN().toString()).append(", ").append(HexUtil.biToHex(element.getSerialNumber()));
            if (iter.hasNext())
                str.append(",\n");
        }
        str.append("\n]");
        return str.toString();
    }
}
