/*
 * Keeps an ordered list of named key stores and a shared certificate cache, and answers
 * certificate, issuer, private-key and certification-path queries against them. Lookups usually go
 * from an optional caller collection to the cache and then to the stores in registration order,
 * and many of them copy a hit into the cache so a repeat query is answered there. Path building
 * keeps asking for the issuer of the current certificate until it reaches a self-issued one, then
 * checks path-length constraints and, in most variants, certificate policies. reset() rebuilds the
 * store list from configured files, Windows system stores and optional empty XKMS stores. Access
 * to the store list and to the cache is serialised by locking each collection object itself.
 */
package pl.pelritec.procertum.certificatestoremanager;

import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;
import pl.pelritec.procertum.util.certpolicies.exceptions.CertPoliciesException;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.pki.PkiObjects;
import pl.pelritec.procertum.util.pki.PkiObjectsException;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.util.ClassUtils;
import pl.pelritec.webnotarius.xkms.CertPathFromXKMS;
import pl.pelritec.webnotarius.xkms.XKMS;

/**
 * Implementacja interfejsu <code>UniCertificateStoreManager</code>
 * 
 */
class UniCertificateStoreManagerImpl implements UniCertificateStoreManager
{

    private static final Logger log = LoggerFactory.getLogger(UniCertificateStoreManagerImpl.class);

    /**
     * Definicja tworzonego obiektu
     * <code>KeyStoreHandler</code>.
     * <p>
     * Obiekt <code>KeyStoreHandler</code> zawiera trzy informacje:
     * <ol>
     * <li>Wskaźnik do magazynu certyfikatów.</li>
     * <li>Alias magazynu.</li>
     * <li>Informację, czy magazyn zawiera kwalifikowanych wystawców.</li>
     * </ol>
     * </p>
     */
    static class KeyStoreHandler 
    {
      //---------------------------------------------------------------------
      // atrybuty klasy
      //---------------------------------------------------------------------
        
        /**
         * Alias magazynu.
         */
        private String alias;
        
        /**
         * Wskaźnik do magazynu.
         */
        private KeyStore keyStore;

        /**
         * True when the store holds qualified issuers. findCertificateInStore with pOnlyQualified
         * skips every handler where this is false, and the path builders turn that answer into the
         * root's qualified flag. reset() sets it only for QROOT, QCA and XKMS-QCA.
         */
        private boolean qualified = false;     
      //---------------------------------------------------------------------
      // Konstruktory
      //---------------------------------------------------------------------
        
        /**
         * Tworzy nowy obiekt <code>KeyStoreHandler</code> używając
         * wskaźnika do magazynu i aliasu magazynu.
         * 
         * @param pAlias Alias magazynu
         * @param pKeyStore Wskaźnik do magazynu
         */
        public KeyStoreHandler(String pAlias, KeyStore pKeyStore) 
        {
            // Delegates with qualified set to false, so a store added this way is never searched
            // by a qualified-only query.
            this(pAlias, pKeyStore, false);
        }

        public KeyStoreHandler(String pAlias, KeyStore pKeyStore, boolean pQualified)
        {
            alias = pAlias;
            keyStore = pKeyStore;
            qualified = pQualified;
        }

      //---------------------------------------------------------------------
      // public Methods
      //---------------------------------------------------------------------
        public String getAlias() {
            return alias;
        }

        public KeyStore getKeyStore() {
            return keyStore;
        }
        
        /**
         * Replacing the store takes effect on the next search, because searches read the handler's
         * store each time they run; this setter takes no lock of its own.
         */
        public void setKeyStore(KeyStore pKeyStore) {
            keyStore = pKeyStore;
        }
        public boolean isQualified()
        {
            return qualified;
        }
        /**
         * Changing the flag moves the store in or out of qualified-only searches from the next
         * call onward; like setKeyStore, it does no locking itself.
         */
        public void setQualified(boolean pQualified)
        {
            qualified = pQualified;
        }
    }

  //---------------------------------------------------------------------
  // atrybuty klasy
  //---------------------------------------------------------------------
    /**
     * Wskaźnik do pamięcicertyfikatów.
     */
    private Vector<X509Certificate> certificateCache = new Vector<X509Certificate>();
  
    /**
     * Lista magazynów certyfikatów takich jak pliki keyStore, tokeny i karty
     * inteligentne.
     */
    private List<KeyStoreHandler> certificateStores = new ArrayList<KeyStoreHandler>();
    
    /**
     * Przeszukuje specjalnie przygotowaną listę w poszukiwaniu alisu
     * magazynu, zgodnie z parametrem <code>pAlias</code>.
     * 
     * @param pAlias Alias magazynu certyfikatów, którego wskaźnik
     *          ma zostać zwrócony
     * @return Obiekt <code>KeyStoreHandler</code> zawierający znaleziony
     *          magazyn certyfikatów albo <code>null</code> jeśli
     *          nie znaleziono magazynu
     */
    private KeyStoreHandler findCertificateStore(String pAlias) 
    {
      // Linear scan in list order using case-sensitive String.equals. Every caller holds the
      // certificateStores lock around this call. addCertificateStore rejects null and duplicate
      // aliases, so at most one handler matches and no handler alias is null; a null pAlias
      // therefore matches nothing and the method returns null.
      for (KeyStoreHandler keyStoreHandler : certificateStores) {
        if (keyStoreHandler.getAlias().equals(pAlias))
          return keyStoreHandler;
      }
      return null;
    }
    
    /**
     * Sprawdza, czy podany w parametrze <code>pCertificate</code>
     * certyfikat znajduje się w kolekcji <code>pCertificateCollection</code>.
     * Jeśli nie, to dodaje certyfikat do kolekcji
     * <code>pCertificateCollection</code>.
     * 
     * @param pCertificate Certyfikat, o którego istnienie w kolekcji wiele się pyta 
     * @param pCertificateCollection Kolekcja certyfikatów
     * @throws CertificateEncodingException Nie udało się pobrać zawartości certyfikatu
     *  w formacie kodowania DER.
     */
    private void addCertificateToCollection(X509Certificate pCertificate, Collection<X509Certificate> pCertificateCollection)
      throws CertificateEncodingException 
    {
      // wykrywa nieprzekazane parametry
      if (pCertificate == null)
        return;

      // A null certificate or collection is ignored silently rather than reported, so callers can
      // pass lookup results straight through.
      if (pCertificateCollection == null)
        return;

      // syncronizacja dostępu do kolekcji
      // chroni ją przed usunięciem certyfikatu z kolekcji
      // przez inny wątek
      synchronized(pCertificateCollection)
      {
        // sprawdza czy certyfikat znajduje się w kolekcji
        if (findCertificateInCollection(pCertificate, pCertificateCollection) == false)
        {   // jeśli nie to dodaje go do kolekcji
            // Duplicates are detected by comparing DER encodings, not object identity, so two
            // separately parsed copies of one certificate are kept once. For example, a
            // certificate found both in the cache and in a store appears once in the merged result
            // of getCertificates. The nested lock taken by findCertificateInCollection is on the
            // same monitor, which Java allows to be re-entered.
            pCertificateCollection.add(pCertificate);
        }
      }
    }

    /**
     * Sprawdza czy podany certyfikat <code>pCertificate</code> znajduje się
     * w kolekcji certyfikatów <code>pCertificateCollection</code>.
     *
     * @param pCertificate Certyfikat do znalezienia
     * @param pCertificateCollection Kolekcja certyfikatów
     * @return Jeśli tak to metoda zwraca <code>true</code>. W przeciwnym
     *  razie zwraca <code>false</code>.
     * @throws CertificateEncodingException Nie udało się pobrać zawartości certyfikatu
     *  w formacie kodowania DER.
     */
    private boolean findCertificateInCollection(X509Certificate pCertificate, Collection<X509Certificate> pCertificateCollection)
      throws CertificateEncodingException 
    {
      // wykrywa nieprzekazane parametry
      if ((null == pCertificate) || (null == pCertificateCollection)) // jeśli brak parametru
        return false;
      
      // Vector locks each call on its own but not an iteration, so the whole loop holds the
      // collection's monitor to keep other threads from changing it mid-scan. Both encodings are
      // recomputed for every element, so the cost grows with collection size. An empty collection
      // gives false, and an encoding failure propagates as CertificateEncodingException.
      synchronized(pCertificateCollection)
      {
          for(X509Certificate lCertificate : pCertificateCollection) {
            if (Arrays.equals(pCertificate.getEncoded(), lCertificate.getEncoded())) {
                // jeśli znaleziono zadany certyfikat
                    return true;
            }
        }          
      }
    
      return false;

    }

    /**
     * Collects every certificate whose subject equals pSubject, comparing IAIK Name objects
     * through PrincipalUtils.equals instead of strings. A principal that is not already a Name is
     * re-parsed from its DER encoding, so it must then be an X500Principal or the cast fails.
     * Returns a new Vector that is empty when nothing matches, and leaves the given collection
     * unchanged.
     */
    private Collection<X509Certificate> getCertificatesBySubjectFromCollection(Principal pSubject, Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (pSubject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        if (!(pSubject instanceof Name)) {
            pSubject = new Name(((X500Principal) pSubject).getEncoded());
        }

        Vector<X509Certificate> result = new Vector<X509Certificate>();
        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                // Each candidate's subject is rebuilt from its encoded X500 principal, so both
                // sides of the comparison are IAIK Name objects built from DER.
                Name subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());
                if (PrincipalUtils.equals(subjectName, (Name) pSubject))
                    result.add(certificate);
            }
        }

        return result;
    }

    /**
     * Returns the first certificate in iteration order whose issuer name matches and whose serial
     * is numerically equal to pSerialNo. BigInteger.equals compares values, so a serial given as
     * 10 matches a certificate whose serial is 0x0A. A null issuer, serial or collection throws
     * IllegalArgumentException, and no match gives null.
     */
    private X509Certificate getCertificateByIssuerAndSerialFromCollection(Principal pIssuer, BigInteger pSerialNo, Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (pIssuer == null) {
            throw new IllegalArgumentException("Parameter issuer is null");
        }

        if (pSerialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("certificateCollection is null");
        }

        // Same normalisation as for subjects: a non-Name issuer is re-parsed from its
        // X500Principal encoding so PrincipalUtils.equals compares two Name objects.
        if (!(pIssuer instanceof Name)) {
            pIssuer = new Name(((X500Principal) pIssuer).getEncoded());
        }

        X509Certificate result = null;
        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                Name issuerName = new Name(certificate.getIssuerX500Principal().getEncoded());
                if (PrincipalUtils.equals(issuerName, (Name) pIssuer) && pSerialNo.equals(certificate.getSerialNumber())) {
                    result = certificate;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Same first-match search as the issuer variant, but on subject and serial. Here a failure
     * while parsing a candidate's subject is wrapped in PKIException with CODING_ERROR and ends
     * the search. getCertificate(AuthorityKeyIdentifier) uses it to match the directory name and
     * serial taken from an authority key identifier against certificate subjects and serials.
     */
    private X509Certificate getCertificateBySubjectAndSerialFromCollection(Principal pSubject, BigInteger pSerialNo,
                                                                           Collection<X509Certificate> certificateCollection) throws CodingException, PKIException, SecurityException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        if (pSubject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }

        if (pSerialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        if (!(pSubject instanceof Name)) {
            pSubject = new Name(((X500Principal) pSubject).getEncoded());
        }

        X509Certificate result = null;
        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                Name subjectName;
                try {
                    subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());
                } catch (Exception e) {
                    throw new PKIException(e, PKIErrorCode.CODING_ERROR, "X500Principal");
                }
                if (PrincipalUtils.equals(subjectName, (Name) pSubject) && pSerialNo.equals(certificate.getSerialNumber())) {
                    result = certificate;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Each candidate is re-parsed as an IAIK certificate so its SubjectKeyIdentifier extension can
     * be read; certificates without that extension are skipped. The first one whose identifier
     * bytes equal pKeyIdentifier is returned. A malformed extension raises
     * X509ExtensionInitException, which becomes UniCertificateStoreManagerException and ends the
     * search even if a later certificate would have matched.
     */
    private X509Certificate getCertificateByKeyIdentifierFromCollection(byte[] pKeyIdentifier, Collection<X509Certificate> certificateCollection) throws CertificateException, UniCertificateStoreManagerException {
        if (pKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter keyIdentifier is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        X509Certificate result = null;
        try {
            synchronized (certificateCollection) {
                for (X509Certificate certificate : certificateCollection) {
                    iaik.x509.X509Certificate iaikCertificate = new iaik.x509.X509Certificate(certificate.getEncoded());
                    SubjectKeyIdentifier identifier = (SubjectKeyIdentifier) iaikCertificate.getExtension(SubjectKeyIdentifier.oid);
                    if (identifier != null && Arrays.equals(pKeyIdentifier, identifier.get())) {
                        result = certificate;
                        break;
                    }
                }
            }
        } catch (X509ExtensionInitException e) {
            throw new UniCertificateStoreManagerException(e, PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR, e.getMessage());
        }
        return result;
    }

    /**
     * Wyszukuje certyfikat, którego skrót jest równy skrótowi przekazanemu w parametrze. <p/>
     *
     * @param pDigest                Skrót, dla którego zawartości certyfikat jest szukany
     * @param certificateCollection Kolekcja certyfikatów, w której poszukiwany jest certyfikat
     * @return Jeśli certyfikat istnieje w kolekcji, to metoda zwraca szukany certyfikat. W przeciwnym razie zwraca
     *         null.
     * @throws CertificateException     Opakowuje <I>iaik.x509.X509ExtensionException</I>
     * @throws NoSuchAlgorithmException Gdy podany algorytm nie wystepuje. Przekazywany dalej.
     */
    private X509Certificate getCertificateByDigestFromCollection(byte[] pDigest, Collection<X509Certificate> certificateCollection) throws CertificateException, NoSuchAlgorithmException, PKIException {
        // pDigest is compared with the SHA1 digest of each candidate's full DER encoding, so the
        // caller must hash the same encoding with the same algorithm. The search costs one hash
        // per certificate until the first match. A digest of another length or algorithm never
        // matches, and the method returns null.
        if (pDigest == null) {
            throw new IllegalArgumentException("Parameter digest is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        X509Certificate result = null;
        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                try {
                    // An IOException from the digest helper is wrapped as PKIException with
                    // CODING_ERROR, which ends the search for the remaining certificates as well.
                    byte[] digest = Digest.digest(certificate.getEncoded(), "SHA1");
                    if (Arrays.equals(pDigest, digest)) {
                        result = certificate;
                        break;
                    }
                } catch (IOException e) {
                    throw new PKIException(e, PKIErrorCode.CODING_ERROR, "X509Certificate");
                }
            }
        }
        return result;
    }

    /**
     * Matching is delegated to CertificateIdentifier.identifiesCert, which takes an IAIK
     * certificate, so each candidate is re-parsed from its encoding. The kind of identifier passed
     * in decides which fields are compared. The first certificate that matches is returned, or
     * null when none does.
     */
    private X509Certificate getCertificateByCertificateIdentifierFromCollection(CertificateIdentifier pCertificateIdentifier, Collection<X509Certificate> certificateCollection) throws CertificateException, KeyStoreException, CodingException {
        if (pCertificateIdentifier == null) {
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        X509Certificate result = null;
        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                if (pCertificateIdentifier.identifiesCert(new iaik.x509.X509Certificate(certificate.getEncoded()))) {
                    result = certificate;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Wyszukuje wystawcę certyfikatu.
     *
     * @param pCert                 certyfikat, którego wystawca jest poszukiwany
     * @param certificateCollection Kolekcja certyfikatów
     * @return Jeśli znajdzie, to metoda zwraca obiekt szukanego certyfikatu, w przeciwnym razie metoda zwraca null.
     */
    private X509Certificate getIssuerCertificateFromCollection(X509Certificate pCert, Collection<X509Certificate> certificateCollection) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException, UniCertificateStoreManagerException, PKIException {
        // Returns the first certificate in iteration order for which
        // CertificateUsage.isLegalIssuer(candidate, pCert) holds. The candidate issuer is the
        // first argument and the issued certificate the second, the same order the path builders
        // use. Nothing found gives null, which the path builders read as the end of the chain.
        if (pCert == null) {
            throw new IllegalArgumentException("Parameter cert is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certCollection is null");
        }

        synchronized (certificateCollection) {
            for (X509Certificate certificate : certificateCollection) {
                if (CertificateUsage.isLegalIssuer(certificate, pCert))
                    return certificate;
            }
        }
        return null;
    }


    /**
     * Wyszukuje wystawcę certyfikatu.
     *
     * @param pCert Certyfikat, którego wystawca jest poszukiwany
     * @return Jeśli znajdzie, to metoda zwraca obiekt szukanego certyfikatu, w przeciwnym razie zwraca null.
     */
    private X509Certificate getIssuerCertificateFromStore(X509Certificate pCert) throws KeyStoreException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, CodingException, UniCertificateStoreManagerException, PKIException {
        // Scans every store in registration order and every alias inside it, and returns the first
        // legal issuer after copying it into the cache, so the next getIssuerCertificate for a
        // certificate from the same CA is answered from the cache. The cache lock is taken inside
        // the list lock; no method here takes the list lock while holding the cache lock.
        if (pCert == null) {
            throw new IllegalArgumentException("Parameter cert is null");
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                // przeglądanie kolejno wszystkich aliasów magazynu certyfikatów
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {

                    String alias = aliases.nextElement();

                    // pobieranie certyfikatu o danym aliasie
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

                    if (null != certificate) {
                        // sprawdzenie czy biezacy certyfikat jest certyfikatem prawnym wystawc kandydujacego certyfikatu
                        if (CertificateUsage.isLegalIssuer(certificate, pCert)) {
                            // szukany certyfikat znaleziony
                            addCertificateToCache(certificate);
                            return certificate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Pobiera wszystkie certyfikaty z magazynu certyfikatów o aliasie podanym w parametrze
     * <code>keyStoreAlias</code>.
     *
     * @param keyStoreAlias Alias magazynu certyfikatów, którego zawartość ma zostać przeszkiwana
     * @throws KeyStoreException  gdy magazyn nie został wcześniej zainicjowany
     * @return wszystkie certyfikaty magazynu
     */
    private Collection<X509Certificate> getAllCertificatesFromStore(String keyStoreAlias)
            throws KeyStoreException {
        log.debug("Pobieranie wszystkich certyfikatów z magazynu '" + keyStoreAlias + "'");

        if (keyStoreAlias == null) {
            throw new IllegalArgumentException("Parameter alias is null");
        }

        // tworzenie wskaźnika do wektora
        // przechowującego certyfikaty
        Vector<X509Certificate> result = new Vector<X509Certificate>();


        // Only the handler lookup runs under the list lock. The store already found is read after
        // the lock is released, so a concurrent removal of this alias does not interrupt the read.
        // An unknown alias gives an empty Vector rather than null, and nothing read here is added
        // to the cache.
        KeyStoreHandler keyStoreHandler;
        synchronized (certificateStores) {
            keyStoreHandler = findCertificateStore(keyStoreAlias);
        }

        if (keyStoreHandler != null) {
            KeyStore keyStore = keyStoreHandler.getKeyStore();
            // pobieranie wszystkich aliasów magazynu
            Enumeration<String> aliases = keyStore.aliases();

            // przeszukiwanie aliasów magazynu
            while (aliases.hasMoreElements()) {
                // pobierz alias
                String alias = aliases.nextElement();

                // KeyStore.getCertificate returns the certificate of a trusted-certificate entry
                // or the first certificate of a key entry's chain, and null for entries without a
                // certificate, such as secret keys; those nulls are skipped.
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

                // dodaj certyfikat do wektora
                if (null != certificate) {
                    result.add(certificate);
                }
            }
        }

        log.debug("Zwracanie wszystkich certyfikatów z magazynu '" + keyStoreAlias + "'");

        return result;
    }

    /**
     * Pobiera certyfikat przedstawiony w parametrze.
     *
     * @param pSubject Podmiot, którego certyfikaty są poszukiwane
     * @throws CertificateException Gdy konwersja klasy <code>Certificate</code> na <code>X509Certificate</code> się powiodła. Przekazywany dalej.
     * @throws KeyStoreException Gdy wystąpił błąd podczas pobierania certyfikatu. Przekazywany dalej.
     */
    private Collection<X509Certificate> getCertificatesBySubjectFromStore(Principal pSubject) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Unlike the single-result store lookups, this does not stop at the first match. Every
        // matching certificate from every store is returned and also added to the cache. A
        // certificate held in two stores appears twice in this result; getCertificates removes
        // such duplicates when it merges results.
        if (pSubject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }

        if (!(pSubject instanceof Name)) {
            pSubject = new Name(((X500Principal) pSubject).getEncoded());
        }

        Vector<X509Certificate> result = new Vector<X509Certificate>();
        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                // przeglądanie kolejno wszystkich aliasów magazynu certyfikatów
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // pobieranie aliasu
                    String alias = aliases.nextElement();

                    // pobieranie certyfikatu o danym aliasie
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

                    // sprawdzenie czy uzyskano certyfikat
                    if (null != certificate) {
                        // pobranie nazwy podmiotu certyfikatu
                        Name subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());

                        // porównywanie nazwy podmiotu certyfiatu ze zadaną wartością
                        if (PrincipalUtils.equals(subjectName, (Name) pSubject)) {
                            result.add(certificate);
                            addCertificateToCache(certificate);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Pobiera certyfikat przedstawiony w parametrze.
     *
     * @param pIssuer  Podmiot zarządzający schematem, którego certyfikat jest poszukiwany
     * @param pSerialNo Numer seryjny certyfikatu
     * @throws CertificateException Gdy konwersja klasy <code>Certificate</code> na <code>X509Certificate</code> się powiodła. Przekazywany dalej.
     * @throws KeyStoreException Gdy wystąpił błąd podczas pobierania certyfikatu. Przekazywany dalej.
     */
    private X509Certificate getCertificateByIssuerAndSerialFromStore(Principal pIssuer, BigInteger pSerialNo) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Stops at the first entry, in store order and then alias order, whose issuer name and
        // serial both match, and caches it before returning. An issuer and serial pair names one
        // certificate under X.509 rules, so this order only decides which stored copy is returned
        // when several stores hold the same certificate.
        if (pIssuer == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }

        if (pSerialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }

        if (!(pIssuer instanceof Name)) {
            pIssuer = new Name(((X500Principal) pIssuer).getEncoded());
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                // przeglądanie kolejno wszystkich aliasów magazynu certyfikatów
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // pobieranie aliasu
                    String alias = aliases.nextElement();
                    // pobieranie certyfikatu o danym aliasie
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (null != certificate) {
                        Name issuerName = new Name(certificate.getIssuerX500Principal().getEncoded());
                        BigInteger serialNo = certificate.getSerialNumber();
                        // The serial is compared with BigInteger.equals, so only the numeric value
                        // counts, not how the serial was encoded.
                        if (PrincipalUtils.equals(issuerName, (Name) pIssuer) && serialNo.equals(pSerialNo)) {
                            addCertificateToCache(certificate);
                            return certificate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The same walk as the issuer-and-serial lookup, but it compares the certificate's subject. It
     * is used only by the authority key identifier fallback, where a directory name and serial
     * taken from the identifier are looked for among store certificate subjects.
     */
    private X509Certificate getCertificateBySubjectAndSerialFromStore(Principal pSubject, BigInteger pSerialNo) throws CertificateException, KeyStoreException, CodingException, PKIException, SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (pSubject == null) {
            throw new IllegalArgumentException("Parameter subject is null");
        }

        if (pSerialNo == null) {
            throw new IllegalArgumentException("Parameter serialNo is null");
        }

        if (!(pSubject instanceof Name)) {
            pSubject = new Name(((X500Principal) pSubject).getEncoded());
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                // przeglądanie kolejno wszystkich aliasów magazynu certyfikatów
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // pobieranie aliasu
                    String alias = aliases.nextElement();
                    // pobieranie certyfikatu o danym aliasie
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (null != certificate) {
                        Name subjectName = new Name(certificate.getSubjectX500Principal().getEncoded());
                        BigInteger serialNo = certificate.getSerialNumber();
                        if (PrincipalUtils.equals(subjectName, (Name) pSubject) && serialNo.equals(pSerialNo)) {
                            addCertificateToCache(certificate);
                            return certificate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Pobiera certyfikat z magazynu certyfikatów.
     *
     * @param pKeyIdentifier Klucz certyfikatu używany do jego wyszukania w magazynie certyfikatów
     * @return Certyfikat lub <code>null</code>
     * @throws KeyStoreException gdy magazyn nie został wcześniej zainicjowany
     */
    private X509Certificate getCertificateByKeyIdentifierFromStore(byte[] pKeyIdentifier) throws KeyStoreException, CertificateException, UniCertificateStoreManagerException, PKIException {
        // The try block sits inside the per-store loop, so an extension parse error in any store
        // ends the whole search with UniCertificateStoreManagerException instead of moving on to
        // the next store. The IAIK copy built here is the object that is cached and returned, so
        // callers receive an iaik.x509.X509Certificate instance.
        if (pKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter keyIdentifier is null");
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                try {
                    // pobieranie wszystkich aliasów magazynu
                    Enumeration<String> aliases = keyStore.aliases();
                    // przeszukiwanie aliasów magazynu
                    while (aliases.hasMoreElements()) {
                        // pobieranie aliasu
                        String alias = aliases.nextElement();
                        // pobieranie certyfikatu
                        Certificate storeCertificate = keyStore.getCertificate(alias);
                        if (null != storeCertificate) {
                            iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(storeCertificate.getEncoded());

                            // pobieranie identyfikatora klucza
                            // z rozszerzeniai certyfikatu
                            SubjectKeyIdentifier keyIdentifier = (SubjectKeyIdentifier) certificate.getExtension(SubjectKeyIdentifier.oid);

                            // sprawdzenie czy udało się pobrać identyfikator
                            // klucza z rozszerzenia certyfikatu
                            if (keyIdentifier != null) {
                                // sprawdzenie czy identyfikator klucza jest
                                // identyczny z tym podanym
                                if (Arrays.equals(pKeyIdentifier, keyIdentifier.get())) {
                                    // jeśli tak, to zwraca certyfikat
                                    addCertificateToCache(certificate);
                                    return certificate;
                                }
                            }
                        }
                    }
                } catch (X509ExtensionInitException e) {
                    throw new UniCertificateStoreManagerException(e, PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR, e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Wyszukuje certyfikat, którego skrót jest równy skrótowi przekazanemu w parametrze.
     * <p/>
     *
     * @param pDigest Skrót, dla którego zawartości certyfikat jest szukany
     * @return Jeśli certyfikat istnieje, to metoda zwraca szukany certyfikat. W przeciwnym razie
     *         metoda zwraca null.
     * @throws CertificateException     Opakowuje <I>iaik.x509.X509ExtensionException</I>
     * @throws NoSuchAlgorithmException Gdy podany algorytm nie wystepuje. Przekazywany dalej.
     * @throws KeyStoreException        Gdy wystąpił błąd podczas pobierania certyfikatu. Przekazywany
     *                                  dalej.
     */
    private X509Certificate getCertificateByDigestFromStore(byte[] pDigest) throws CertificateException, KeyStoreException, NoSuchAlgorithmException,
            CertificateEncodingException, PKIException {
        // Hashes each store certificate's DER encoding with SHA1 and returns the first one whose
        // digest equals pDigest, caching it first. Because there is no index, the cost grows with
        // the total number of store entries. Digest errors end the search as PKIException with
        // CODING_ERROR.
        if (pDigest == null) {
            throw new IllegalArgumentException("Parameter digest is null");
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                // przeglądanie kolejno wszystkich aliasów magazynu certyfikatów
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // pobieranie aliasu
                    String alias = aliases.nextElement();

                    // pobieranie certyfikatu o danym aliasie
                    X509Certificate certificate = (X509Certificate) keyStore
                            .getCertificate(alias);

                    // sprawdzenie czy uzyskano certyfikat
                    if (null != certificate) {
                        try {
                            // konwersja certyfikatu
                            byte[] digest = Digest.digest(certificate.getEncoded(), "SHA1");

                            // sprawdzenie do którego certyfikatu pasuje skrót
                            if (Arrays.equals(pDigest, digest)) {
                                // zwraca certyfikat
                                addCertificateToCache(certificate);
                                return certificate;
                            }
                        } catch (IOException e) {
                            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pobiera certyfikat z magazynu certyfikatów.
     *
     * @param pCertificateIdentifier Identyfikator certyfikatu
     * @return Certyfikat lub null jeśli certyfikat nie został znaleziony
     * @throws KeyStoreException    jeśli magazyn certyfikatów nie jest zainicjowany
     * @throws CertificateException jeśli nie zgodny obiekt jest pobrany
     *                              z magazynu certyfikatów
     */
    private X509Certificate getCertificateByCertificateIdentifierFromStore(CertificateIdentifier pCertificateIdentifier) throws CertificateException, KeyStoreException, CodingException, PKIException {
        // Walks the stores in order and gives each certificate, re-parsed as IAIK, to
        // identifiesCert; the first match is cached and returned. A certificate that cannot be
        // re-parsed makes the CertificateException propagate out of the whole search.
        if (pCertificateIdentifier == null) {
            throw new IllegalArgumentException("Parameter certificateIdentifier is null");
        }

        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                // przeglądanie kolejno wszystkich aliasów magazynu certyfikatów
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // pobieranie aliasu
                    String alias = aliases.nextElement();
                    // pobieranie certyfikatu o danym aliasie
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (null != certificate) {
                        if (pCertificateIdentifier.identifiesCert(new iaik.x509.X509Certificate(certificate.getEncoded()))) {
                            addCertificateToCache(certificate);
                            return certificate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Wyszukuje certyfikat ze wskaźnika <code>soughtCertificate</code> w magazynach certyfikatów.
     *
     * @param soughtCertificate Certyfikat szukany w magazynach certyfikatów
     * @return Jeśli metoda znajdzie certyfikat, to zwraca true. W przeciwnym razie wartość false
     */
    private boolean findCertificateInStore(X509Certificate soughtCertificate, boolean pOnlyQualified) throws PKIException, KeyStoreException, CertificateEncodingException {
        // Exact membership test on DER encodings, across stores in registration order. With
        // pOnlyQualified set, only handlers marked qualified are searched, so a certificate
        // present in CA but not in QCA gives false for a qualified query and true for a plain one.
        // Nothing is added to the cache, because this answers whether a certificate belongs to a
        // trust store, which the path builders use to judge roots.
        synchronized (certificateStores) {
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                log.debug("Przeszukiwanie magazynu o aliasie " + keyStoreHandler.getAlias());
                if (pOnlyQualified && !keyStoreHandler.isQualified()) {
                    // jeśli przeszkiwanie ograniczone tylko do kwalifikowanych podmiotów,
                    // a dany magazyn nie zawiera takich podmiotów, to przejdź do następnego magazynu
                    continue;
                }
                KeyStore keyStore = keyStoreHandler.getKeyStore();

                // przeglądanie kolejno wszystkich aliasów magazynu certyfikatów
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    // pobieranie aliasu
                    String alias = aliases.nextElement();

                    // pobieranie certyfikatu o danym aliasie
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

                    // sprawdzenie czy uzyskano certyfikat
                    if (null != certificate) {
                        // sprawdzenie, czy uzyskany certyfikat
                        // jest identyczny z podanym w parametrze
                        if (Arrays.equals(soughtCertificate.getEncoded(), certificate.getEncoded())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Znaleziono poszukiwany certyfikat w magazynie");
                            }
                            return true;
                        }
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Nie znaleziono poszukiwanego certyfikatu w magazynie " + (pOnlyQualified ? "kwalifikowanych" : "niekwalifikowanych") + " wystawców (" +
                    CertificateInfoUtil.getSubjectAndSerialNumberString(soughtCertificate) + ")");
        }
        return false;
    }

    /**
     * Usuwa wszystkie magazyny z listy magazynów certyfikatów.
     *
     * Parametr clearCache jest używany gdy usunięcie magazynów ma doprowadzić
     * do całkowitego czyszczenia pamięci.
     */
    void removeCertificateStores(boolean clearCache)
    {
      // This package-level variant lets the caller keep the cache; the public no-argument version
      // always clears it. When clearing is requested it happens while the list lock is still held,
      // taking the cache lock inside it, which keeps the stores-then-cache lock order.
      synchronized (certificateStores)
      {
        // clear handler collection
        certificateStores.clear();
        if(clearCache)
            clearCertificateCache();
      }
    }

    /**
     * Usuwa magazyn certyfikatów z listy magazynów certyfikatów.
     *
     * Parametr clearCache jest używany gdy usunięcie magazynów ma doprowadzić
     * do całkowitego czyszczenia pamięci.
     *
     * @param alias ALias magazynu certyfikatów, który ma zostać usunięty z listy
     */
    void removeCertificateStore(String alias, boolean clearCache)
    {

      // A missing or null alias removes nothing and does not throw, unlike the public
      // removeCertificateStore(String), which rejects null. When clearCache is set, the cache is
      // cleared even if nothing was removed.
      synchronized (certificateStores)
      {
        // wyszukuje magazyn, aby wyluskać alias
          KeyStoreHandler keyStoreHandler = findCertificateStore(alias);

        if (keyStoreHandler != null)
            certificateStores.remove(keyStoreHandler);

        if(clearCache)
            clearCertificateCache();
      }
    }

//  ---------------------------------------------------------------------
//  Metody interfejsu UniCertificateStoreManager
//  ---------------------------------------------------------------------

    @Override
    public void addCertificateToCache(X509Certificate certificate) throws PKIException {
        // Null is rejected, and a certificate already cached, compared by DER encoding, is
        // ignored. Otherwise a new IAIK certificate parsed from the encoding is stored instead of
        // the caller's object, so later cache hits are IAIK instances. The check and the add run
        // under one cache lock, so two threads caching the same certificate store it once. Parse
        // failures become PKIException with EXTERNAL_EXCEPTION.
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");
        try {
            synchronized (certificateCache) {
                if (findCertificateInCollection(certificate, certificateCache)) {
                    return;
                }
                certificateCache.add(new iaik.x509.X509Certificate(certificate.getEncoded()));
            }
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public void clearCertificateCache() {
        // Only the cache is emptied; registered stores stay, and later store hits refill the
        // cache.
        synchronized (certificateCache) {
            certificateCache.clear();
        }
    }

    /**
     * Dodaje obiekt reprezentujący magazyn za pomocą klasy <code>KeyStore</code>.
     * 
     * @param keyStore magazyn
     * @param alias alias magazynu
     * @throws UniCertificateStoreManagerException jeśli alias magazynu jest już dostępny na liście aliasów magazynów certyfikatów
     */
    @Override
    public void addCertificateStore(KeyStore keyStore, String alias) throws UniCertificateStoreManagerException {
        // Registers the store as non-qualified, so qualified-only membership checks never look at
        // it.
        addCertificateStore(keyStore, alias, false);
    }

    /**
     * Dodaje obiekt reprezentujący magazyn za pomocą klasy <code>KeyStore</code>.
     * 
     * @param keyStore magazyn
     * @param alias alias magazynu
     * @param qualified informacja definiująca, czy magazyn zawiera wyłącznie kwalifikowanych wystawców
     * @throws UniCertificateStoreManagerException jeśli alias magazynu jest już dostępny na liście aliasów magazynów certyfikatów
     */
    @Override
    public void addCertificateStore(KeyStore keyStore, String alias, boolean qualified) throws UniCertificateStoreManagerException {

        // Null arguments are rejected before any lock is taken. The duplicate-alias check and the
        // add run under one list lock, so two threads cannot both register the same alias. The new
        // handler goes to the end of the list, which makes it the last store every search looks
        // at.
        if (keyStore == null)
            throw new IllegalArgumentException("Parameter keyStore is null");

        if (alias == null)
            throw new IllegalArgumentException("Parameter alias is null");
        log.debug("Dodawanie magazynu o aliasie " + alias);

        synchronized (certificateStores) {
            // sprawdzenie czy podany alias już istnieje
          if (findCertificateStore(alias) != null)
            throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ALIAS_ALREADY_EXISTS, "'" + alias + "'");

            // dodanie obiektu zawierającego informację na temat
            // magazynu certyfikatow
            certificateStores.add(new KeyStoreHandler(alias, keyStore, qualified));
        }
    }

    /**
     * Pobiera wskaźnik do obiektu <code>KeyStore</code> za pomocą którego udostępniony
     * jest magazyn certyfikatów zarejestrowanych w obiekcie dostępu. Parametr <code>alias</code>
     * identyfikuje magazyn certyfikatów.
     *
     * @param alias Identyfikator magazynu, którego wskaźnik ma zostać zwrócony
     * @return Obiektu <code>KeyStore</code> lub null jeśli magazyn nie został zarejestrowany
     */
    @Override
    public KeyStore getCertificateStore(String alias) {
        // Returns the live KeyStore held by the handler, not a copy; registerCertificatesFromXkms
        // writes entries into the XKMS stores through this reference. An unregistered alias gives
        // null, and a null alias throws IllegalArgumentException.
        if (null == alias)
            throw new IllegalArgumentException("Parameter alias is null");

        synchronized (certificateStores) {
            // wyszukuje magazyn certyfikatów
          KeyStoreHandler handler = findCertificateStore(alias);

            // jeśli znaleziono magazyn certyfikatów
          if (null != handler)
            // zwraca wskaźnik do niego
            return handler.getKeyStore();
        }

        // jeśli nie znaleziono magazynu certyfikatów
        // zwraca null
        return null;
    }

    /**
     * Usuwa magazyn certyfikatów z listy magazynów certyfikatów.
     *
     * @param alias ALias magazynu certyfikatów, który ma zostać usunięty z listy
     */
    @Override
    public void removeCertificateStore(String alias) {
        // The cache is cleared on every call, even when the alias was not registered, so
        // certificates copied from the removed store are not served from the cache afterwards.
        if (alias == null)
            throw new IllegalArgumentException("Parameter alias is null");

        synchronized (certificateStores) {
            // wyszukuje magazyn, aby wyluskać alias
          KeyStoreHandler keyStoreHandler = findCertificateStore(alias);
          if (null != keyStoreHandler)
            certificateStores.remove(keyStoreHandler);

            // Jeśli usunięto magazyn certyfikatów z modelu dostępu,
            // to trzeba wyczyścić pamięć, aby nie przechowywać w niej
            // ciągle certyfikatów z usuniętego magazynu
            clearCertificateCache();
        }
    }

    /**
     * Pobiera wszystkie certyfikaty z magazynu certyfikatów o podanym aliasie.
     *
     * @throws PKIException będący wynikiem przechwycenia <br>
     *  <li><code>KeyStoreException</code></li>
     * 
     * @return wszystkie certyfikaty z magazynu certyfikatów
     */
    @Override
    public Collection<X509Certificate> getCertificates(String pAlias) throws PKIException {
        // Only KeyStoreException is wrapped; a null alias still reaches the caller as
        // IllegalArgumentException from getAllCertificatesFromStore.
        try {
            return getAllCertificatesFromStore(pAlias);
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }


    /**
     * Usuwa wszystkie magazyny z listy magazynów certyfikatów.
     */
    @Override
    public void removeCertificateStores()
    {
      // Empties the store list and the cache together under the list lock. reset() calls this
      // first, so a reset never mixes old and new stores or serves cached entries from the old
      // ones.
      synchronized (certificateStores)
      {
        // clear handler collection
        certificateStores.clear();
        // wyczyszczenie wszystkich magazynow powoduje
        // wyczyszczenie pamieci tymczasowej
        clearCertificateCache();
      }
    }

    /**
     * Merges subject matches from the cache and from all stores into one new Vector, cache hits
     * first, with duplicates dropped by DER encoding. For example, certificate X cached earlier
     * and also held in CA appears once; a certificate Y found only in QCA is appended after X and
     * also cached by the store scan. Every checked exception from the helpers is wrapped in
     * PKIException.
     */
    @Override
    public Collection<X509Certificate> getCertificates(Principal pSubject) throws PKIException {

        try {
            Vector<X509Certificate> result = new Vector<X509Certificate>();
            Collection<X509Certificate> foundCertificates;
            // The cache lock is released before the store scan starts, so this method never waits
            // for the list lock while holding the cache lock.
            synchronized (certificateCache) {
                foundCertificates = getCertificatesBySubjectFromCollection(pSubject, certificateCache);
            }
            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }
            // The store helper also adds its hits to the cache, so this call can grow the cache
            // even when the cache already held some of the matches.
            foundCertificates = getCertificatesBySubjectFromStore(pSubject);
            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }
            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Looks in the caller's collection first, then the cache, then the stores, and merges the
     * results in that order without duplicates. Matches from the caller's collection are not added
     * to the cache; store matches are.
     */
    @Override
    public Collection<X509Certificate> getCertificates(Collection<X509Certificate> certificateCollection, Principal pSubject) throws PKIException {
        try {
            Vector<X509Certificate> result = new Vector<X509Certificate>();
            // The caller's collection is locked inside the helper, so the caller should not hold
            // other locks on it that another thread might need in a different order.
            Collection<X509Certificate> foundCertificates = getCertificatesBySubjectFromCollection(pSubject, certificateCollection);
            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }
            synchronized (certificateCache) {
                foundCertificates = getCertificatesBySubjectFromCollection(pSubject, certificateCache);
            }
            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }
            foundCertificates = getCertificatesBySubjectFromStore(pSubject);
            for (X509Certificate certificate : foundCertificates) {
                addCertificateToCollection(certificate, result);
            }
            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Cache first, then stores. A store hit is cached inside
     * getCertificateByIssuerAndSerialFromStore, so asking again for the same issuer and serial is
     * answered from the cache. No match anywhere gives null.
     */
    @Override
    public X509Certificate getCertificate(Principal pIssuer, BigInteger pSerialNo) throws PKIException {
        try {
            X509Certificate result = null;
            synchronized (certificateCache) {
                result = getCertificateByIssuerAndSerialFromCollection(pIssuer, pSerialNo, certificateCache);
            }
            if (result == null)
                result = getCertificateByIssuerAndSerialFromStore(pIssuer, pSerialNo);

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * A hit in the caller's collection is copied into the cache and returned without looking at
     * cache or stores; only a miss falls through to the cache and then the stores. So when the
     * same issuer and serial appear in both, the caller's collection takes precedence over the
     * trust stores.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, Principal pIssuer, BigInteger pSerialNo) throws PKIException {
        try {
            X509Certificate result = null;
            result = getCertificateByIssuerAndSerialFromCollection(pIssuer, pSerialNo, certificateCollection);
            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = getCertificateByIssuerAndSerialFromCollection(pIssuer, pSerialNo, certificateCache);
                }
                if (result == null)
                    result = getCertificateByIssuerAndSerialFromStore(pIssuer, pSerialNo);
            }
            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Cache first, then stores, both by comparing SHA1 digests of DER encodings; the store helper
     * caches its hit. Digest-helper failures arrive here already wrapped as PKIException and pass
     * through unchanged.
     */
    @Override
    public X509Certificate getCertificate(byte[] pDigest) throws PKIException {
        try {
            X509Certificate result = null;
            synchronized (certificateCache) {
                result = getCertificateByDigestFromCollection(pDigest, certificateCache);
            }
            if (result == null)
                result = getCertificateByDigestFromStore(pDigest);
            return result;
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * A digest match in the caller's collection is cached and returned at once; otherwise the
     * cache and then the stores are searched, as in the one-argument version.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, byte[] pDigest) throws PKIException {
        try {
            X509Certificate result = null;
            result = getCertificateByDigestFromCollection(pDigest, certificateCollection);
            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = getCertificateByDigestFromCollection(pDigest, certificateCache);
                }
                if (result == null)
                    result = getCertificateByDigestFromStore(pDigest);
            }
            return result;
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Tries two strategies and accepts a result only if it is a CA certificate. First the key
     * identifier is matched against SubjectKeyIdentifier values in the cache and then in the
     * stores. If that yields nothing usable, the authority issuer directory name and serial are
     * matched against subjects and serials in the cache and then the stores. Example: the cache
     * holds an end-entity certificate with the wanted key identifier; isCaCert fails, so the
     * stores are scanned, and if they also give no CA, the name-and-serial pair is tried.
     */
    @Override
    public X509Certificate getCertificate(AuthorityKeyIdentifier pAuthorityKeyIdentifier) throws PKIException {
        if (pAuthorityKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");
        }

        try {
            X509Certificate result = null;
            byte[] keyIdentifier;
            if ((keyIdentifier = pAuthorityKeyIdentifier.getKeyIdentifier()) != null) {
                synchronized (certificateCache) {
                    result = getCertificateByKeyIdentifierFromCollection(keyIdentifier, certificateCache);
                }
                // A non-CA hit from the cache does not end the search: the stores are scanned, and
                // their answer replaces the cache hit even when it is null.
                if (result == null || false == CertificateUsage.isCaCert(result))
                    result = getCertificateByKeyIdentifierFromStore(keyIdentifier);
            }

            if (result == null || false == CertificateUsage.isCaCert(result)) {
                Name certificateIssuerName = null;
                GeneralNames generalNames = null;
                if ((generalNames = pAuthorityKeyIdentifier.getAuthorityCertIssuer()) != null) {
                    // Only directoryName entries are used, and the loop keeps overwriting, so with
                    // two directory names the last one is searched. Other general-name types such
                    // as URIs or e-mail addresses are ignored.
                    Enumeration<GeneralName> certificateIssuerNames = generalNames.getNames();
                    if (certificateIssuerNames != null)
                        while (certificateIssuerNames.hasMoreElements()) {
                            GeneralName generalName = certificateIssuerNames.nextElement();
                            if (generalName.getType() == GeneralName.directoryName)
                                certificateIssuerName = (Name) generalName.getName();
                        }
                }
                BigInteger serialNo = pAuthorityKeyIdentifier.getAuthorityCertSerialNumber();
                // Both the directory name and the serial must be present. An identifier that
                // carries only a key identifier never reaches these lookups, and whatever the
                // first strategy found is kept.
                if (certificateIssuerName != null && serialNo != null) {
                    synchronized (certificateCache) {
                        result = getCertificateBySubjectAndSerialFromCollection(certificateIssuerName, serialNo, certificateCache);
                    }
                    if (result == null || false == CertificateUsage.isCaCert(result))
                        result = getCertificateBySubjectAndSerialFromStore(certificateIssuerName, serialNo);
                }
            }
            // Final guard: however the result was found, a certificate that is not a CA becomes
            // null, so callers never get an end-entity certificate as an authority.
            if (result != null && false == CertificateUsage.isCaCert(result))
                result = null;
            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

    }

    /**
     * The same two strategies as the one-argument version, but each first looks in the caller's
     * collection. A CA hit there is cached and ends that strategy; a miss or a non-CA hit falls
     * back to the cache and then the stores. Example: the collection holds the CA with the right
     * key identifier, so it is returned and cached without any store scan.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, AuthorityKeyIdentifier pAuthorityKeyIdentifier)
            throws UniCertificateStoreManagerException, PKIException {
        if (pAuthorityKeyIdentifier == null) {
            throw new IllegalArgumentException("Parameter authorityKeyIdentifier is null");
        }
        try {
            X509Certificate result = null;
            byte[] keyIdentifier;
            if ((keyIdentifier = pAuthorityKeyIdentifier.getKeyIdentifier()) != null) {
                result = getCertificateByKeyIdentifierFromCollection(keyIdentifier, certificateCollection);
                if (result != null && CertificateUsage.isCaCert(result)) {
                    addCertificateToCache(result);
                } else {
                    synchronized (certificateCache) {
                        result = getCertificateByKeyIdentifierFromCollection(keyIdentifier, certificateCache);
                    }
                    if (result == null || !CertificateUsage.isCaCert(result))
                        result = getCertificateByKeyIdentifierFromStore(keyIdentifier);
                }
            }
            // Reached when the key identifier was absent or led to no CA certificate; the
            // directory name and serial fallback then searches collection, cache and stores in
            // that order.
            if (result == null || !CertificateUsage.isCaCert(result)) {
                Name certificateIssuerName = null;
                if (pAuthorityKeyIdentifier.getAuthorityCertIssuer() != null) {
                    Enumeration<GeneralName> certificateIssuerNames = pAuthorityKeyIdentifier.getAuthorityCertIssuer().getNames();
                    if (certificateIssuerNames != null)
                        while (certificateIssuerNames.hasMoreElements()) {
                            GeneralName generalName = certificateIssuerNames.nextElement();
                            if (generalName.getType() == GeneralName.directoryName)
                                certificateIssuerName = (Name) generalName.getName();
                        }
                }
                BigInteger serialNo = pAuthorityKeyIdentifier.getAuthorityCertSerialNumber();
                if (certificateIssuerName != null && serialNo != null) {
                    result = getCertificateBySubjectAndSerialFromCollection(certificateIssuerName, serialNo, certificateCollection);
                    if (result != null && CertificateUsage.isCaCert(result)) {
                        addCertificateToCache(result);
                    } else {
                        synchronized (certificateCache) {
                            result = getCertificateBySubjectAndSerialFromCollection(certificateIssuerName, serialNo, certificateCache);
                        }
                        if (result == null || false == CertificateUsage.isCaCert(result))
                            result = getCertificateBySubjectAndSerialFromStore(certificateIssuerName, serialNo);
                    }
                }
            }
            // As in the one-argument version, a non-CA result is discarded here, so a non-CA
            // certificate found only by name and serial still gives null.
            if (null != result && false == CertificateUsage.isCaCert(result)) {
                result = null;
            }
            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (SecurityException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchMethodException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvocationTargetException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Cache first, then stores; a store hit is cached by the store helper, and a null identifier
     * throws IllegalArgumentException from the collection helper before any store is touched.
     */
    @Override
    public X509Certificate getCertificate(CertificateIdentifier pCertificateIdentifier) throws UniCertificateStoreManagerException, PKIException {
        try {
            X509Certificate result = null;
            synchronized (certificateCache) {
                result = getCertificateByCertificateIdentifierFromCollection(pCertificateIdentifier, certificateCache);
            }
            if (result != null) {
                return result;
            }
            result = getCertificateByCertificateIdentifierFromStore(pCertificateIdentifier);
            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * A match in the caller's collection is cached and returned; otherwise the cache and then the
     * stores are searched in the same way as the one-argument version.
     */
    @Override
    public X509Certificate getCertificate(Collection<X509Certificate> certificateCollection, CertificateIdentifier pCertificateIdentifier)
            throws UniCertificateStoreManagerException, PKIException {
        try {
            X509Certificate result = null;
            result = getCertificateByCertificateIdentifierFromCollection(pCertificateIdentifier, certificateCollection);
            if (result != null) {
                addCertificateToCache(result);
            } else {
                synchronized (certificateCache) {
                    result = getCertificateByCertificateIdentifierFromCollection(pCertificateIdentifier, certificateCache);
                }
                if (result == null)
                    result = getCertificateByCertificateIdentifierFromStore(pCertificateIdentifier);
            }

            return result;
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.CODING_ERROR);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Searches the cache, then the stores; a store hit is cached. The cache search locks the cache
     * inside getIssuerCertificateFromCollection, so no outer lock is needed here. null means no
     * legal issuer is known, which getCertificationPathInternal treats as the end of an incomplete
     * chain.
     */
    @Override
    public X509Certificate getIssuerCertificate(X509Certificate pCert) throws UniCertificateStoreManagerException, PKIException {
        if (pCert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        X509Certificate result = null;
        try {
            result = getIssuerCertificateFromCollection(pCert, certificateCache);
            if (null == result)
                result = getIssuerCertificateFromStore(pCert);
            return result;
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Caller's collection first, then cache, then stores. Issuers found in the caller's collection
     * are not cached; a store hit is cached by the store helper.
     */
    @Override
    public X509Certificate getIssuerCertificate(Collection<X509Certificate> certificateCollection, X509Certificate pCert)
            throws UniCertificateStoreManagerException, PKIException {

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }
        if (pCert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        X509Certificate result = null;
        try {
            result = getIssuerCertificateFromCollection(pCert, certificateCollection);
            if (null == result) {
                result = getIssuerCertificateFromCollection(pCert, certificateCache);
                if (null == result)
                    result = getIssuerCertificateFromStore(pCert);
            }
            return result;
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * For each store in registration order, looks for a private key that pairs with pCert's public
     * key and returns the first one found. Within a store three lookups run in turn, each only
     * when the earlier ones found nothing. The same password is passed to every getKey call, so it
     * must open every key entry examined. An UnrecoverableKeyException from any entry ends the
     * whole search as PKIException instead of skipping that entry.
     */
    @Override
    public PrivateKey getPrivateKey(X509Certificate pCert, char password[]) throws PKIException {
        if (log.isDebugEnabled()) {
            log.debug("Przeszukiwanie magazynów w poszukiwaniu klucza prywatnego (" + CertificateInfoUtil.getSubjectAndSerialNumberString(pCert) + ")");
        }
        if (pCert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        try {
            PrivateKey result = null;

            synchronized (certificateStores) {
                for (KeyStoreHandler keyStoreHandler : certificateStores) {
                    KeyStore keyStore = keyStoreHandler.getKeyStore();
                    log.debug("Przeszkiwanie magazynu o aliasie " + keyStoreHandler.getAlias());

                    log.debug("Szukanie aliasu obiektu zawierającego podany certyfikat");

                    // przeszukiwnie magazynu certyfikatow
                    String foundAlias = keyStore.getCertificateAlias(pCert);

                    if (null == foundAlias) {
                        log.debug("Żaden obiekt magazynu certyfikatów nie zawiera podanego certyfikatu");
                    } else {
                        log.debug("Znaleziony obiekt (alias: " + foundAlias + ") zawierający podany certyfikat");
                        if (keyStore.isKeyEntry(foundAlias)) {
                            Key key = keyStore.getKey(foundAlias, password);
                            if (key != null) {
                                log.debug("Znaleziony obiekt zawiera klucz");
                                if (key instanceof PrivateKey) {
                                    log.debug("Klucz jest prywatny");
                                    if (KeyUtils.isKeyPair(key, pCert.getPublicKey(), false)) {
                                        log.debug("Klucze stanowią parę");
                                        result = (PrivateKey) key;
                                    } else {
                                        log.debug("Klucze nie stanowią pary");
                                    }
                                } else {
                                    log.debug("Klucz nie jest prywatny");
                                }
                            } else {
                                log.debug("Znaleziony obiekt nie zawiera klucza");
                            }
                        } else {
                            log.debug("Znaleziony alias {} nie jest aliasem klucza", foundAlias);
                        }
                    }
                    // Second lookup: every key entry in the store is tried. The loop does not
                    // break on a match, so if several entries pair with the certificate's key, the
                    // one found last in alias order is kept.
                    if (null == result) {
                        log.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");
                        // pobieranie wszystkich aliasów magazynu
                        Enumeration<String> aliases = keyStore.aliases();
                        // przeszukiwanie aliasów magazynu
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            log.debug("Znaleziono alias: " + alias);
                            if (keyStore.isKeyEntry(alias)) {
                                Key key = keyStore.getKey(alias, password);
                                if (key != null) {
                                    log.debug("Alias " + alias + " zawiera klucz");
                                    if (key instanceof PrivateKey) {
                                        log.debug("Klucz jest prywatny");
                                        if (KeyUtils.isKeyPair(key, pCert.getPublicKey(), false)) {
                                            log.debug("Klucze stanowią parę");
                                            result = (PrivateKey) key;
                                        } else {
                                            log.debug("Klucze nie stanowią pary");
                                        }
                                    } else {
                                        log.debug("Klucz nie jest prywatny");
                                    }
                                } else {
                                    log.debug("Alias " + alias + " nie zawiera klucza");
                                }
                            } else {
                                log.debug("Znaleziony alias {} nie jest aliasem klucza", alias);
                            }
                        }
                    }
                    // Third lookup, only for PKCS#11 token stores: builds a map from each entry's
                    // certificate to its alias and looks pCert up in it. Certificate.equals
                    // compares encodings, so a separately parsed copy of pCert still finds its
                    // alias.
                    if (null == result && keyStore instanceof TokenKeyStore) {
                        log.debug("Szukanie klucza prywatnego stanowiącego parę z kluczem publicznym podanego certyfikatu.");
                        Map<X509Certificate, String> certs = new HashMap<X509Certificate, String>();

                        Enumeration<String> aliases = keyStore.aliases();
                        // przeszukiwanie aliasów magazynu
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            Certificate c = keyStore.getCertificate(alias);
                            if (c != null) {
                                certs.put((X509Certificate) c, alias);
                            }
                        }

                        String alias = certs.get(pCert);
                        Key key = keyStore.getKey(alias, password);
                        if (key != null) {
                            log.debug("Alias " + alias + " zawiera klucz");
                            if (key instanceof PrivateKey) {
                                log.debug("Klucz jest prywatny");
                                if (KeyUtils.isKeyPair(key, pCert.getPublicKey(), false)) {
                                    log.debug("Klucze stanowią parę");
                                    result = (PrivateKey) key;
                                } else {
                                    log.debug("Klucze nie stanowią pary");
                                }
                            } else {
                                log.debug("Klucz nie jest prywatny");
                            }
                        } else {
                            log.debug("Alias " + alias + " nie zawiera klucza");
                        }
                    }

                    // A store with no matching key leads on to the next store, and a match returns
                    // at once, so stores registered earlier take precedence.
                    if (null == result) {
                        log.debug("W magazynie certyfikatów o aliasie " + keyStoreHandler.getAlias() + " nie znaleziono poszukiwanego klucza");
                    } else {
                        log.debug("W magazynie certyfikatów o aliasie " + keyStoreHandler.getAlias() + " znaleziono poszukiwany klucz");
                        return result;
                    }
                }
            }
            log.debug("W magazynie certyfikatów nie znaleziono poszukiwanego klucza");
            return null;
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (UnrecoverableKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    @Override
    public boolean findCertificate(X509Certificate pCertificate) throws PKIException {
        // Searches every registered store, qualified or not.
        return findCertificate(pCertificate, false);
    }

    /**
     * Unlike most lookups, this checks only the stores, never the cache, and never adds to the
     * cache. A certificate seen earlier but held in no store therefore gives false. A null
     * certificate is rejected with IllegalArgumentException, and store or encoding errors are
     * wrapped as PKIException.
     */
    @Override
    public boolean findCertificate(X509Certificate soughtCertificate, boolean pOnlyQualified) throws PKIException {
        if (log.isDebugEnabled()) {
            log.debug("Wyszukiwanie w magazynach certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(soughtCertificate));
        }
        if (soughtCertificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        // przeszukiwnie magazynow certyfikatow
        try {
            return findCertificateInStore(soughtCertificate, pOnlyQualified);
        } catch (CertificateEncodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Builds the path from cache and stores. If that fails with either exception type and XKMS
     * registration succeeds, the path is built once more with the certificates XKMS added to the
     * XKMS stores. If registration returns false, the original exception is rethrown; failures on
     * the second attempt propagate unchanged. Example: the issuer is missing locally and XKMS is
     * enabled and reachable; the first attempt throws CERTIFICATE_NOT_FOUND, the CA goes into
     * XKMS-CA, and the second attempt finds it through the store scan.
     */
    @Override
    public CertificationPath getCertificationPath(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        try {
            return getCertificationPathInternal(cert);
        } catch (UniCertificateStoreManagerException e) {
            if (!registerCertificatesFromXkms(cert)) {
                throw e;
            }
        } catch (PKIException e) {
            if (!registerCertificatesFromXkms(cert)) {
                throw e;
            }
        }
        // jeśli się udało pozyskać certyfikaty z XKMSa, to próbujemy jeszcze raz wygenerować ścieżkę mając/powinno ich być więcej w repozytorium 
        return getCertificationPathInternal(cert);
    }

    /**
     * Returns false when XKMS is disabled or when any exception occurs during the exchange or the
     * store writes, and true otherwise, even when XKMS returned no certificates. The service
     * address is read from a system property, with a built-in default.
     */
    private boolean registerCertificatesFromXkms(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        if (!isXkmsEnabled()) {
            return false;
        }
        Set<String> defaultPolicySet = CertPoliciesProcessor.getDefaultPolicySet();
        try {
            String xkmsUrl = System.getProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl", "https://xkms.example/xkms");
            log.info("Próba pobrania ścieżki certyfikatu przez XKMS {}", xkmsUrl);
            CertPathFromXKMS certListObject = new XKMS().verifyCertificateXKMS(cert, xkmsUrl);
            if (certListObject != null) {
                List<X509Certificate> list = certListObject.getCerts();
                if (list != null) {
                    for (X509Certificate certFromXKMS : list) {
                        // Certificates with the same public key as cert are not stored, which
                        // keeps the target itself out of the stores. Any other returned
                        // certificate not already in some store is written to XKMS-QCA when XKMS
                        // reports the path as qualified, otherwise to XKMS-CA, under its subject
                        // friendly name. setCertificateEntry replaces a trusted-certificate entry
                        // that already has that alias. Both stores exist only after reset() ran
                        // with XKMS enabled.
                        if (!cert.getPublicKey().equals(certFromXKMS.getPublicKey())) {
                            if (!findCertificate(certFromXKMS)) {
                                // nie znaleziono certyfikatu więc dopisujemy do magazynów
                                KeyStore xkmsKeyStore = certListObject.isIsQualified() ? getCertificateStore("XKMS-QCA") : getCertificateStore("XKMS-CA");
                                xkmsKeyStore.setCertificateEntry(CertificateInfoUtil.getSubjectFriendlyName(certFromXKMS), certFromXKMS);
                            }
                        }
                        // The policy OIDs of every returned certificate, including the target, are
                        // added to the set returned by CertPoliciesProcessor.getDefaultPolicySet
                        // before the path is built again. A certificate whose policies cannot be
                        // read is logged and skipped, and does not fail the registration.
                        try {
                            Vector<String> certPolicies = Certs.getPoliciesOID(ESSUtil.convertCertificate(certFromXKMS));
                            if (certPolicies != null) {
                                for (int i = 0; i < certPolicies.size(); i++) {
                                    log.info("Dodanie do zaufanych polityk certyfikacji: " + certPolicies.get(i));
                                    defaultPolicySet.add(certPolicies.get(i));
                                }
                            }
                        } catch (CertificateException ex) {
                            log.error("", ex);
                        }
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            log.error("Błąd pobierania ścieżki certyfikacji przez XKMS", ex);
            return false;
        }
    }

    /**
     * Read from CommonProperties on each call. Only values BooleanUtils.toBoolean accepts as true,
     * such as true, yes or on in any case, enable XKMS; a missing property falls back to false.
     */
    private boolean isXkmsEnabled() {
        return BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.xkmsEnabled", "false"));
    }

    /**
     * Walks upward from cert. Each certificate that is not self-issued is appended and its issuer
     * fetched with getIssuerCertificate, from the cache and then the stores. A self-issued
     * certificate is added as root with a qualified flag from findCertificate(root, true), and the
     * walk ends. Example: leaf L issued by CA C, issued by self-signed R; L and C are appended, R
     * becomes the root, qualified only if R is in a qualified store. A missing issuer ends the
     * loop with null and leaves the path incomplete.
     */
    private CertificationPath getCertificationPathInternal(X509Certificate cert) throws UniCertificateStoreManagerException, PKIException {
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        log.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + cert.getSubjectDN().getName() + "]");

        X509Certificate pathCertificate = cert;

        CertificationPath result = new CertificationPath();

        try {
            while (null != pathCertificate) {
                if (CertificateUsage.isLegalIssuer(pathCertificate, pathCertificate)) {
                    log.debug("Certyfikat jest certyfikatem końcowym");
                    result.addRootCertificate(pathCertificate, findCertificate(pathCertificate, true));
                    break;
                }

                result.addCertificate(pathCertificate);

                log.debug("Dodano do ścieżki certyfikat: {}", pathCertificate.getSubjectX500Principal().toString());

                // getIssuerCertificate caches its store hits, so building the same path a second
                // time is answered from the cache.
                pathCertificate = getIssuerCertificate(pathCertificate);
            }

            // Path-length constraints are checked right after the walk, before the completeness
            // test, so a constraint violation is reported even for a path without a root.
            CertificateUsage.checkPathLenConstraintObedience(result);

        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        // A path with no self-issued root fails with CERTIFICATE_NOT_FOUND. The message carries
        // the issuer of the topmost certificate reached, which is the certificate that could not
        // be located.
        if (!result.isComplete()) {

            // jeśli ścieżka certyfiaktu nie jest kompletna

            log.error("Nie można zbudować pełnej ścieżki certyfikacji certyfikatu: {}, ostatni certyfikat w ścieżce: {}, nieznaleziony certyfikat: {}",
                    new Object[]{
                            result.getTargetCertificate().getSubjectX500Principal().toString(),
                            result.getRootCertificate().getSubjectX500Principal().toString(),
                            result.getRootCertificate().getIssuerX500Principal().toString()
            });

            // zgłoszenie wyjątku
            throw new UniCertificateStoreManagerException(
                    PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                    result.getRootCertificate().getIssuerX500Principal().toString());
        }

        // Policy checking runs unless the disableCertificationPolicyCheck property is true. The
        // other path builders in this class either always check policies or never do, regardless
        // of this property.
        boolean disableCertificationPolicyCheck = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableCertificationPolicyCheck", "false"));

        if (!disableCertificationPolicyCheck) {
            CertPoliciesProcessor cpp = new CertPoliciesProcessor();

            try {
                cpp.checkPoliciesInPath(result);
            } catch (CertPoliciesException e) {
                throw new PKIException(e);
            } catch (CertificateException e) {
                throw new PKIException(e);
            }
        }

        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");

        return result;
    }

    /**
     * The same upward walk, but each issuer is searched in the caller's collection, then the
     * cache, then the stores. There is no XKMS retry, and the policy check cannot be switched off.
     * Issuers taken from the caller's collection are not cached by this walk.
     */
    @Override
    public CertificationPath getCertificationPath(Collection<X509Certificate> certificateCollection, X509Certificate cert)
            throws UniCertificateStoreManagerException, PKIException {
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        log.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + cert.getSubjectDN().getName() + "]");

        X509Certificate pathCertificate = cert;

        CertificationPath result = new CertificationPath();


        try {
            while (null != pathCertificate) {
                if (CertificateUsage.isLegalIssuer(pathCertificate, pathCertificate)) {
                    log.debug("Certyfikat jest certyfikatem końcowym");
                    // The root's qualified flag again comes from membership in a qualified store,
                    // not from the caller's collection.
                    result.addRootCertificate(pathCertificate, findCertificate(pathCertificate, true));
                    break;
                }

                result.addCertificate(pathCertificate);

                log.debug("Dodano certyfikat do ścieżki");

                pathCertificate = getIssuerCertificate(certificateCollection, pathCertificate);
            }

            CertificateUsage.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        // jeśli ścieżka certyfiaktu nie jest kompletna
        if (!result.isComplete()) {
            log.error("Nie można zbudować pełnej ścieżki certyfikacji");

            // zgłoszenie wyjątku
            throw new UniCertificateStoreManagerException(
                    PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                    result.getRootCertificate().getIssuerDN().getName());
        }


        CertPoliciesProcessor cpp = new CertPoliciesProcessor();

        // Any exception from the policy check, checked or unchecked, is wrapped as PKIException.
        try {
            cpp.checkPoliciesInPath(result);
        } catch (Exception e) {
            throw new PKIException(e);
        }

        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");

        return result;
    }

    /**
     * Issuers come only from the caller's collection, never from the cache or stores; the stores
     * only decide whether the root is qualified or trusted. A root that is neither in a qualified
     * store nor in any store fails at once with ROOT_CERTIFICATE_IS_NOT_TRUSTED, before
     * path-length or policy checks.
     */
    @Override
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection, X509Certificate cert)
            throws UniCertificateStoreManagerException, PKIException {
        if (cert == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        log.debug("Tworzenie ścieżki certyfikacji certyfikatu: [" + cert.getSubjectDN().getName() + "]");

        X509Certificate pathCertificate = cert;

        CertificationPath result = new CertificationPath();


        try {
            while (null != pathCertificate) {
                if (CertificateUsage.isLegalIssuer(pathCertificate, pathCertificate)) {
                    log.debug("Certyfikat jest certyfikatem końcowym");
                    result.addRootCertificate(pathCertificate, findCertificate(pathCertificate, true));
                    // findCertificate(pathCertificate) searches all stores, so a non-qualified
                    // root is accepted if any store, qualified or not, contains it.
                    if (!result.isQualified() && !findCertificate(pathCertificate)) {
                        log.error("Certyfikat wystawcy końcowego ścieżki nie jest zaufany");
                        throw new UniCertificateStoreManagerException(
                                PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED,
                                pathCertificate.getIssuerDN().getName());
                    }
                    break;
                }

                result.addCertificate(pathCertificate);

                log.debug("Dodano certyfikat do ścieżki");

                // A missing issuer ends the loop with null, and the path then fails the
                // completeness check below with CERTIFICATE_NOT_FOUND.
                pathCertificate = getIssuerCertificateFromCollection(pathCertificate, certificateCollection);
            }

            CertificateUsage.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        // jeśli ścieżka certyfiaktu nie jest kompletna
        if (!result.isComplete()) {
            log.error("Nie można zbudować pełnej ścieżki certyfikacji");

            // zgłoszenie wyjątku
            throw new UniCertificateStoreManagerException(
                    PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                    result.getRootCertificate().getIssuerDN().getName());
        }


        CertPoliciesProcessor cpp = new CertPoliciesProcessor();

        try {
            cpp.checkPoliciesInPath(result);
        } catch (Exception e) {
            throw new PKIException(e);
        }

        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");

        return result;
    }

    /**
     * Assembles a path from an unordered collection by repeated passes. Each pass places at most
     * one certificate, either above the current top, as its issuer, or below the current bottom,
     * as a certificate the bottom issued. The loop stops when a pass places nothing or no
     * certificates are left. The first certificate of the list seeds the path.
     */
    @Override
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificateCollection)
            throws UniCertificateStoreManagerException, PKIException {

        if (certificateCollection == null) {
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        }

        log.debug("Tworzenie ścieżki certyfikacji z podanych certyfikatów");

        // utworzenie listy z kolekcji certyfikatów
        List<X509Certificate> sourceCertificates = new ArrayList<X509Certificate>();
        // A working copy: certificates are removed from it as they are placed, and the caller's
        // collection is left unchanged.
        sourceCertificates.addAll(certificateCollection);

        CertificationPath result = new CertificationPath();

        try {
            while (sourceCertificates.size() > 0) {
                log.debug("Przeglądanie listy certyfikatów (" + sourceCertificates.size()
                        + " certyfikatów)");
                boolean addCertificate = false;

                // Every branch that removes a certificate from the list breaks out of the for-each
                // loop straight away, so the iterator is never advanced after the list changed.
                for (X509Certificate certificate : sourceCertificates) {
                    // Example with the list [B, R, A], where R is self-signed, R issued B and B
                    // issued A: pass 1 seeds the path with B; pass 2 finds that R issued the top
                    // certificate B and adds R as root; pass 3 sees a complete path and adds A
                    // below B as the new target; the list is then empty.
                    if (result.isEmpty()) {
                        log.debug("Ścieżka certyfikacji jest pusta");
                        // pierwszy certyfikat może być
                        // dowolnym (dowolnego wystawcy)
                        log.debug("Dodawanie pierwszego certyfikatu do ścieżki");
                        log.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                        if (CertificateUsage.isLegalIssuer(certificate, certificate)) {
                            log.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                            log.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                            result.addRootCertificate(certificate, findCertificate(certificate, true));
                        } else {
                            log.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                            log.debug("Dodanie certyfikatu do budowanej ścieżki");
                            result.addCertificate(certificate);
                        }
                        sourceCertificates.remove(certificate);

                        addCertificate = true;
                        break;
                    } else {
                        // istnieje już certyfikat w ścieżce
                        if (false == result.isComplete()) {

                            // ścieżka certyfikacji nie jest zakończona
                            // certyfikatem wystawcy końcowego
                            log.debug("Ścieżka certyfikacji nie zawiera certyfikatu wystawcy końcowego");
                            // While the top of the path is not yet a root, a candidate that issued
                            // the top certificate is placed above it, as root if it is
                            // self-issued.
                            if (CertificateUsage.isLegalIssuer(certificate, result
                                    .getRootCertificate())) {
                                // jeśli certyfikat przeszukiwany wystawił pierwszy certyfikat w
                                // ścieżce
                                log.debug("Dodawanie do ścieżki certyfikatu wystawcy pierwszego certyfikatu w ścieżce");
                                log.debug("Sprawdzenie czy certyfikat jest certyfikatem wystawcy końcowego");
                                if (CertificateUsage.isLegalIssuer(certificate, certificate)) {
                                    log.debug("Certyfikat jest certyfikatem wystawcy końcowego");
                                    log.debug("Dodanie certyfikatu wystawcy końcowego do budowanej ścieżki");
                                    result.addRootCertificate(certificate, findCertificate(
                                            certificate, true));
                                } else {
                                    log.debug("Certyfikat nie jest certyfikatem wystawcy końcowego");
                                    log.debug("Dodanie certyfikatu do budowanej ścieżki");
                                    result.addCertificate(certificate);
                                }
                                sourceCertificates.remove(certificate);
                                addCertificate = true;
                                break;
                            }
                        } else {
                            // ścieżka certyfikacji jest zakończona
                            // certyfikatem wystawcy końcowego
                            log.debug("Ścieżka certyfikacji zawiera certyfikat wystawcy końcowego");
                        }
                        // Whether or not the path is complete, a candidate issued by the current
                        // target, the bottom certificate, is appended below it, so the path can
                        // grow in both directions.
                        if (CertificateUsage.isLegalIssuer(result.getTargetCertificate(),
                                certificate)) {
                            // jeśli do ścieżki certyfikacji można
                            // dodać podany certyfikat
                            log
                                    .debug("Dodawanie do ścieżki certyfikatu wystawionego przez właściciela ostatniego certyfikatu w ścieżce");
                            // dodaje certyfikat do ścieżki
                            result.addTargetCertificate(certificate);
                            // usuwa certyfikat z listy
                            sourceCertificates.remove(certificate);
                            addCertificate = true;
                            break;
                        }
                    }
                }
                // If a full pass places nothing, the remaining certificates do not connect to the
                // path and are left out. An unrelated certificate in the collection causes no
                // error by itself, as long as the assembled path is complete.
                if (false == addCertificate) {
                    log.debug("Nie dodano żadnego certyfikatu. Koniec budowania ścieżki");
                    break;
                }
            }

            // sprawdzenie czy utworzono pełną ścieżkę
            if (result.isComplete() == false) {
                log.error("Nie można zbudować pełnej ścieżki certyfikacji");
                // jeśli nie udało się utworzyć ścieżki certyfikacji
                throw new UniCertificateStoreManagerException(
                        PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                        result.getRootCertificate().getIssuerDN().getName());
            }

            // A non-qualified root must still appear in some store; a qualified root already
            // passed findCertificate(root, true) when it was added.
            if (result.isQualified() == false) {
                log.debug("Certyfikat wystawcy końcowego ścieżki nie jest kwalifikowany");
                log.debug("Sprawdzanie czy certyfikat wystawcy końcowego ścieżki jest zaufany (występuje w magazynach)");
                if (findCertificate(result.getRootCertificate()) == false) {
                    log.error("Certyfikat wystawcy końcowego ścieżki nie jest zaufany");
                    throw new UniCertificateStoreManagerException(
                            PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED,
                            result.getRootCertificate().getIssuerDN().getName());
                } else {
                    log.debug("Certyfikat wystawcy końcowego ścieżki jest zaufany");
                }
            }

            // Unlike the other builders, this one runs no certificate policy check, only the
            // path-length constraint check.
            CertificateUsage.checkPathLenConstraintObedience(result);
        } catch (InvalidKeyException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CertificateException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CodingException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        log.debug("Ścieżka certyfikacji została poprawnie zbudowana");

        return result;
    }

    //---------------------------------------------------------------------
    // Wczytywanie magazynów certyfikatów
    //---------------------------------------------------------------------

    private KeyStore loadKeyStore(String keystorePath, char[] password) {
        // The path is first tried as a classpath resource and, if that is absent, as a file. Any
        // load or I/O failure is logged and gives null, so reset() simply skips that store. The
        // stream is closed in finally however the method exits.
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(keystorePath);
            if (is == null) {
                is = new FileInputStream(keystorePath);
            }

            KeyStore keyStore;

            // Uses the JKS type from the SUN provider when that provider is installed, and
            // otherwise JCEKS from the other named provider. The file must be in whichever format
            // is chosen on the running JVM.
            if (Security.getProvider("SUN") != null) {
                keyStore = KeyStore.getInstance("JKS", "SUN");
            } else {
                keyStore = KeyStore.getInstance("JCEKS", "IBMJCE");
            }

            keyStore.load(is, password);

            return keyStore;
        } catch (KeyStoreException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (NoSuchAlgorithmException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (CertificateException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (FileNotFoundException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (IOException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (NoSuchProviderException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return null;
    }

    /**
     * Becomes false once loading the CryptoAPI provider class or creating it has failed, so later
     * calls on this instance skip the class lookup and only log a warning.
     */
    private boolean tryLoadCryptoAPIProvider = true;
    /**
     * The provider found among installed providers or created by reflection on first use, then
     * reused for every Windows store this instance loads.
     */
    private Provider cryptoAPIProvider;

    private KeyStore loadWindowsKeyStore(String keystoreName, char[] password) {
        try {
            // The provider is first looked up by name among the installed security providers; only
            // if none is registered is the provider class loaded by name and instantiated through
            // its no-argument constructor.
            if ((cryptoAPIProvider == null) && tryLoadCryptoAPIProvider) {
                cryptoAPIProvider = Security.getProvider("MicrosoftCryptoAPIBridge");
                if (cryptoAPIProvider == null) {
                    Class<?> clazz = null;
                    try {
                        clazz = ClassUtils.getClass("be.cardon.cryptoapi.provider.CryptoAPIProvider");
                    } catch (ClassNotFoundException e) {
                        tryLoadCryptoAPIProvider = false;
                        log.debug("Nie znaleziono klasy providera be.cardon.cryptoapi.provider.CryptoAPIProvider. Dostęp do magazynu Windows wyłączony", e);
                    }
                    if (clazz != null) {
                        try {
                            cryptoAPIProvider = (Provider) clazz.newInstance();
                        } catch (Exception e) {
                            tryLoadCryptoAPIProvider = false;
                            log.error("Błąd podczas tworzenia instancji klasy be.cardon.cryptoapi.provider.CryptoAPIProvider", e);
                        }
                    }
                }
            }
            if (cryptoAPIProvider != null) {
                KeyStore keyStore = KeyStore.getInstance("CryptoAPI", cryptoAPIProvider);
                // The store name, CA, ROOT or TRUST as passed by reset(), is handed to load() as
                // the bytes of an input stream in the platform default charset. reset() passes a
                // null password for these stores.
                keyStore.load(new ByteArrayInputStream(keystoreName.getBytes()), password);
                return keyStore;
            } else {
                log.warn("Nie zainstalowano providera be.cardon.cryptoapi.provider.CryptoAPIProvider. Dostęp do magazynu Windows wyłączony");
            }
        } catch (KeyStoreException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (NoSuchAlgorithmException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (CertificateException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (FileNotFoundException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        } catch (IOException e) {
            log.error("Nie udało sie wczytać magazynu certyfikatów", e);
        }

        return null;
    }

    @Override
    public List<String> getCertificateStoreAliases() {
        // Returns a new list of aliases in registration order, which is also the order in which
        // every lookup visits the stores.
        synchronized (certificateStores) {
            List<String> result = new ArrayList<String>(certificateStores.size());
            for (KeyStoreHandler keyStoreHandler : certificateStores) {
                result.add(keyStoreHandler.getAlias());
            }
            return result;
        }
    }

    /**
     * Rebuilds the store list. It clears stores and cache, then registers each store that loads,
     * in the fixed order ROOT, QROOT, CA, QCA, OTHER, then, on x86 Windows, the system CA, ROOT
     * and TRUST stores, and finally two empty XKMS stores when XKMS is enabled. File paths come
     * from CommonProperties with defaults under ks/. A store that fails to load is only logged and
     * skipped.
     */
    @Override
    public void reset() throws PKIException {

        // Because the list is cleared first, the duplicate-alias checks in the addCertificateStore
        // calls below do not see the stores registered by an earlier reset.
        removeCertificateStores();

        // ROOT
        String keystorePath = null;
        keystorePath = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.root", "ks/ROOT.ks");
        KeyStore root = loadKeyStore(keystorePath, "".toCharArray());
        if (root != null) {
            addCertificateStore(root, "ROOT");
        }

        // Qualified ROOT
        keystorePath = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.qroot", "ks/QROOT.ks");
        KeyStore qroot = loadKeyStore(keystorePath, "".toCharArray());
        if (qroot != null) {
            // QROOT and QCA are registered as qualified, so findCertificate(x, true) looks only in
            // them and, when XKMS is enabled, in XKMS-QCA.
            addCertificateStore(qroot, "QROOT", true);
        }

        // CA
        keystorePath = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.ca", "ks/CA.ks");
        KeyStore ca = loadKeyStore(keystorePath, "".toCharArray());
        if (ca != null) {
            addCertificateStore(ca, "CA");
        }

        // Qualified CA
        keystorePath = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.qca", "ks/QCA.ks");
        KeyStore qca = loadKeyStore(keystorePath, "".toCharArray());
        if (qca != null) {
            addCertificateStore(qca, "QCA", true);
        }

        // other
        keystorePath = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.certificatestoremanager.ks.other", "ks/OTHER.ks");
        KeyStore other = loadKeyStore(keystorePath, "".toCharArray());
        if (other != null) {
            addCertificateStore(other, "OTHER");
        }

        // Windows CA
        if (SystemUtils.IS_OS_WINDOWS && SystemUtils.OS_ARCH.equals("x86")) {
            String keystoreName = "CA";
            KeyStore windowsCA = loadWindowsKeyStore(keystoreName, null);
            if (windowsCA != null) {
                addCertificateStore(windowsCA, "Windows-CA");
            }

            // ------------------------------------------------------------
            // Dodaje do listy obiekt wskaźnika do obsługi magazynu Windows ROOT
            // ------------------------------------------------------------

            // Windows ROOT
            keystoreName = "ROOT";
            KeyStore windowsROOT = loadWindowsKeyStore(keystoreName, null);
            if (windowsROOT != null) {
                addCertificateStore(windowsROOT, "Windows-ROOT");
            }

            // Windows TRUST
            keystoreName = "TRUST";
            KeyStore windowsTRUST = loadWindowsKeyStore(keystoreName, null);
            if (windowsTRUST != null) {
                addCertificateStore(windowsTRUST, "Windows-TRUST");
            }
        }

        if (isXkmsEnabled()) {
            // XKMS
            try {
                // The XKMS stores start empty and are filled by registerCertificatesFromXkms.
                // Being registered last, they are searched after every other store.
                addCertificateStore(PkiObjects.createEmptyKeystore(), "XKMS-CA");
                addCertificateStore(PkiObjects.createEmptyKeystore(), "XKMS-QCA", true);
            } catch (PkiObjectsException e) {
                throw new PKIException(e);
            }
        }
    }

}
