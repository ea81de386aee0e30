package pl.pelritec.procertum.security;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.TokenException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.MultiDriverUniPkcs11;
import pl.pelritec.procertum.pkcs11.Pkcs11Utils;
import pl.pelritec.procertum.provider.UniSecurityProvider;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * The class for accessing key stores (such as smart cards, Windows Store, etc.).
 *
 */
public class WindowsAndPkcs11KeyStoreSpi extends KeyStoreSpi {
  private static final Logger log = LoggerFactory.getLogger(WindowsAndPkcs11KeyStoreSpi.class);

  private List<CertificateEntry> cardCertificates = new ArrayList<CertificateEntry>();
  private List<CertificateEntry> windowsCertificates = new ArrayList<CertificateEntry>();
  private Set<CertificateEntry> allCerts = new HashSet<CertificateEntry>();

  private boolean capiEnabled = false;
  private boolean pkcs11Enabled = false;

  private List<String> pkcs11DriversList = new ArrayList<String>();
  private MultiDriverUniPkcs11 pkcs11;
  private Provider cryptoAPIProvider;
  private KeyStore myWindowsKeyStore;
  private KeyStore otherWindowsKeyStore;


  /**
   * Inicjalizacja obsługi sprzętowych nośników certyfikatów i magazynu Windows'a.
   *
   * @param pkcs11Drivers - Opcjonalna lista bibliotek implementujących interfejs PKCS#11.
   */
  public WindowsAndPkcs11KeyStoreSpi(String... pkcs11Drivers) {
    this(true, true, pkcs11Drivers);
  }

  public WindowsAndPkcs11KeyStoreSpi(boolean pkcs11Enabled, boolean capiEnabled, String... pkcs11Drivers) {
    pkcs11DriversList.addAll(Arrays.asList(pkcs11Drivers));

    // Zainicjowanie dostawcy bibliotek kryptograficznych
    boolean isNotUsedUniSecutiryProvider = !(SecurityProvider.getSecurityProvider() instanceof UniSecurityProvider);
    if (isNotUsedUniSecutiryProvider) {
      SecurityProvider.setSecurityProvider(new UniSecurityProvider());
    }

    if (SystemUtils.IS_OS_WINDOWS) {
      // An already registered bridge provider is reused. Otherwise a new instance is created, and
      // it is not added to Security.
      cryptoAPIProvider = Security.getProvider("MicrosoftCryptoAPIBridge");
      if (cryptoAPIProvider == null) {
        cryptoAPIProvider = new CryptoAPIProvider();
      }
    }

    // This must come after cryptoAPIProvider is assigned, because initializeCAPI passes it to
    // KeyStore.getInstance.
    setCapiEnabled(capiEnabled);
    setPkcs11Enabled(pkcs11Enabled);
  }

  public boolean isCapiEnabled() {
    return capiEnabled;
  }

  /**
   * Metoda pozwalająca wyłączać/włączać obsługę magazynu Windows API.
   *
   * @param capiEnabled - Wartosc true włączy obsługę CAPI.
   */
  public void setCapiEnabled(boolean capiEnabled) {
    // Any architecture other than "x86" forces CAPI off, so on those systems passing true still
    // runs deinitializeCAPI and leaves both Windows stores null.
    boolean isX86 = SystemUtils.OS_ARCH.equals("x86");
    if (!isX86) {
      capiEnabled = false;
    }

    if (capiEnabled) {
      initializeCAPI();
    } else {
      deinitializeCAPI();
    }
  }

  public boolean isPkcs11Enabled() {
    return pkcs11Enabled;
  }

  public void setPkcs11Enabled(boolean pkcs11Enabled) {
    if (pkcs11Enabled) {
      initializePKCS11();
    } else {
      deinitializePKCS11();
    }
  }

  /**
   * Pobiera kolekcję obiektów typu {@link CertificateEntry} zawierających certyfikaty odnalezione w naportanych magazynach.
   *
   * @return Kolekcja certyfikatów wraz z infomacją o lokalizacji klucza prywatnego.
   * @throws CertificateException Wyjątek jest zgłaszany, gdy wystąpiły problemy z dostępem do certyfikatów.
   * @throws TokenException Wyjątek jest zgłaszany, gdy wystąpił problem z dostepem do obiektów zawartych w tokenie sprzętowym.
   * @throws IOException Wyjątek jest zgłaszany, gdy wystąpił problem podczas inicjalizacji dostępu do tokena sprzętowego.
   */
  public Collection<CertificateEntry> getCertificates() throws CertificateException, TokenException, IOException {
    // The lock is the class object, so it is shared by every instance. The returned set is a
    // copy of the field, which engineLoad clears and refills.
    synchronized (WindowsAndPkcs11KeyStoreSpi.class) {
      return new HashSet<CertificateEntry>(allCerts);
    }
  }

  /**
   * Pobiera referencje do klucza prywatnego skojarzonego z certyfikatem podanym w argumencie.
   *
   * @param cert Certyfikat, do którego części prywatna klucza ma być pobrana
   * @param pin PIN chroniący dostęp do zapisanego w magazynie klucza
   * @return Referencja do klucza prywatnego
   * @throws java.lang.Exception Wyjątek jest zgłaszany, gdy wystąpił problem podczas dostępu do obiektów pamięci sprzętowej lub magazynów.
   */
  public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws Exception {
    return getPrivateKey(new CertificateEntry(cert, null), pin);
  }

  /**
   * Pobiera referencje do klucza prywatnego skojarzonego z certyfikatem podanym w argumencie.
   *
   * @param certEntry Obiekt certyfikatu, wraz informacją o lokalizacji magazynu klucza
   * @param pin PIN chroniący dostęp do zapisanego w magazynie klucza
   * @return Referencja do klucza prywatnego
   * @throws java.lang.Exception Wyjątek jest zgłaszany, gdy wystąpił problem podczas dostępu do obiektów pamięci sprzętowej lub magazynów.
   */
  public PrivateKey getPrivateKey(CertificateEntry certEntry, char[] pin) throws Exception {
    synchronized (WindowsAndPkcs11KeyStoreSpi.class) {
      log.info("Pobieranie referencji do klucza prywatnego dla certyfikatu " + certEntry.getCertificate().getSubjectDN().toString());
      PrivateKey privateKey = null;
      boolean certIsFromCard = false;
      boolean certIsFromWindowsStore = false;
      // A source is consulted only while it is enabled. The lists are refreshed only by
      // engineLoad, so entries from a disabled source may still be in them but are ignored here.
      // Before the first engineLoad both lists are empty and the method returns null.
      if (pkcs11Enabled) {
        certIsFromCard = cardCertificates.contains(certEntry);
      }
      if (capiEnabled) {
        certIsFromWindowsStore = windowsCertificates.contains(certEntry);
      }

      // When a certificate is on a card and also in a Windows store, the card wins and the PIN
      // goes to PKCS#11.
      if (certIsFromCard) {
        log.debug("Pobieranie referencji do klucza prywatnego z karty");
        privateKey = this.pkcs11.getPrivateKey(certEntry.getCertificate(), pin);
      } else if (certIsFromWindowsStore) {
        log.debug("Pobieranie referencji do klucza prywatnego z magazynu Windows");
        String alias;
        boolean certificateWasFound;

        log.debug("Wyszukiwanie klusza prywatnego w magazynie Windows-MY");
        // MY is searched before OTHER, and the Windows keys are requested with a null password.
        // OTHER is tried only if MY gave no private key.
        if (privateKey == null && myWindowsKeyStore != null) {
          alias = myWindowsKeyStore.getCertificateAlias(certEntry.getCertificate());
          certificateWasFound = StringUtils.isNotBlank(alias);
          if (certificateWasFound) {
            Key key = myWindowsKeyStore.getKey(alias, null);
            boolean privateKeyWasFound = key instanceof PrivateKey;
            if (privateKeyWasFound) {
              privateKey = (PrivateKey) key;
            }
          }
        }
        log.debug("Wyszukiwanie klusza prywatnego w magazynie Windows-OTHER");
        if (privateKey == null && otherWindowsKeyStore != null) {
          alias = otherWindowsKeyStore.getCertificateAlias(certEntry.getCertificate());
          certificateWasFound = StringUtils.isNotBlank(alias);
          if (certificateWasFound) {
            Key key = otherWindowsKeyStore.getKey(alias, null);
            boolean privateKeyWasFound = key instanceof PrivateKey;
            if (privateKeyWasFound) {
              privateKey = (PrivateKey) key;
            }
          }
        }
      } else {
        log.error("Certyfikat nie został odnaleziony w magazynach" + certEntry.getCertificate());
      }

      // A missing key yields null rather than an exception.
      if (privateKey == null) {
        log.debug("Klucz prywatny skojarzony z tym certyfikatem nie został odnaleziony: " + certEntry.getCertificate());
        return null;
      }
      return privateKey;
    }
  }

  private void initializeCAPI() {
    boolean capiNotEnabled = !capiEnabled;
    if (SystemUtils.IS_OS_WINDOWS && capiNotEnabled) {
      try {
        log.debug("Inicjowanie magazynu Windows-MY");
        // Only runs on Windows and only when CAPI is off, so enabling it twice does not reload the
        // stores. It relies on the constructor having set cryptoAPIProvider first.
        myWindowsKeyStore = KeyStore.getInstance("CryptoAPI", cryptoAPIProvider);
        // The stream carries the store name rather than key store data. The first store is MY and
        // the second is OTHER.
        myWindowsKeyStore.load(new ByteArrayInputStream("MY".getBytes()), null);

        log.debug("Inicjowanie magazynu Windows-OTHER");
        otherWindowsKeyStore = KeyStore.getInstance("CryptoAPI", cryptoAPIProvider);
        otherWindowsKeyStore.load(new ByteArrayInputStream("OTHER".getBytes()), null);
        // The flag is set only after both stores have loaded. If either load throws, the exception
        // is only logged and capiEnabled stays false, so engineLoad and getPrivateKey skip the
        // Windows stores.
        capiEnabled = true;
      } catch (java.security.cert.CertificateException ex) {
        log.error("Nie mozna wczytac certyfikatow", ex);
      } catch (NoSuchAlgorithmException ex) {
        log.error("Nie mozna odnalezc wymaganych algorytmow", ex);
      } catch (KeyStoreException ex) {
        log.error("Nie mozna wczytac certyfikatow z magazynu", ex);
      } catch (Exception ex) {
        log.error("", ex);
      }
    }
  }

  private void deinitializeCAPI() {
    if (SystemUtils.IS_OS_WINDOWS && capiEnabled) {
      myWindowsKeyStore = null;
      otherWindowsKeyStore = null;
      capiEnabled = false;
    }
  }

  private void initializePKCS11() {
    boolean pkcsNotEnabled = !pkcs11Enabled;
    if (pkcsNotEnabled) {
      // Only drivers kept by Pkcs11Utils.getOnlyExistingDrivers are passed on. Enabling again
      // while already enabled is a no-op.
      List<String> driversToUse = Pkcs11Utils.getOnlyExistingDrivers(pkcs11DriversList);
      pkcs11 = new MultiDriverUniPkcs11(driversToUse.toArray(new String[0]));
      pkcs11.setCachePkcs11Instances(true);
      pkcs11Enabled = true;
    }
  }

  private void deinitializePKCS11() {
    // Disabling when already disabled is a no-op, so finalize is never called on a null pkcs11.
    if (pkcs11Enabled) {
      pkcs11.finalize(null);
      this.pkcs11 = null;
      pkcs11Enabled = false;
    }
  }

  public Enumeration<String> engineAliases() {
    // An alias is the subject and serial number string of each certificate, taken from a snapshot
    // of allCerts made when this method is called.
    final CertificateEntry[] elementData;
    synchronized (WindowsAndPkcs11KeyStoreSpi.class) {
      elementData = allCerts.toArray(new CertificateEntry[0]);
    }
    return new Enumeration<String>() {
            int count = 0;
            public boolean hasMoreElements() {
              return count < elementData.length;
            }

            public String nextElement() {
              synchronized (WindowsAndPkcs11KeyStoreSpi.this) {
                if (count < elementData.length) {
                  return getCertificateAliasName(elementData[count++].getCertificate());
                }
              }
              throw new NoSuchElementException("WindowsAndPkcs11KeyStoreSpi enumeration");
            }
          };
  }


  public boolean engineContainsAlias(String alias) {
    return false;
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {
  }

  public Certificate engineGetCertificate(String alias) {
    Iterator<CertificateEntry> iterator = allCerts.iterator();
    while (iterator.hasNext()) {
      CertificateEntry certEntry = iterator.next();
      // Matching ignores case, and the first hit in the set's iteration order is returned. If
      // nothing matches, including a null alias, the result is null.
      if (getCertificateAliasName( certEntry.getCertificate() ).equalsIgnoreCase(alias))
        return certEntry.getCertificate();
    }
    return null;
  }

  public String engineGetCertificateAlias(Certificate cert) {
    Iterator<CertificateEntry> iterator = allCerts.iterator();
    while (iterator.hasNext()) {
      CertificateEntry certEntry = iterator.next();
      if (certEntry.getCertificate().equals(cert))
        return getCertificateAliasName(certEntry.getCertificate());
      
    }
    return null;
  }

  public Certificate[] engineGetCertificateChain(String alias) {
    return null;
  }

  public Date engineGetCreationDate(String alias) {
    return null;
  }

  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    // The password is used as the PIN. Any failure from getPrivateKey is reported as
    // UnrecoverableKeyException carrying the FaultUtils fault string.
    X509Certificate cert = (X509Certificate)engineGetCertificate(alias);
    try {
      return getPrivateKey(new CertificateEntry(cert, null), password);
    } catch (Exception e) {
      throw new UnrecoverableKeyException( FaultUtils.getFaultString(e) );
    }
  }

  public boolean engineIsCertificateEntry(String alias) {
    return false;
  }

  public boolean engineIsKeyEntry(String alias) {
    return false;
  }

  /**
   * Metoda pobierająca certyfikaty z dostępnych magazynów.
   *
   * @param stream Wartosc null.
   * @param password Password (PIN)
   * @throws IOException It is thrown if it is a problem with reading certificates.
   * @throws NoSuchAlgorithmException No such algorithm.
   * @throws CertificateException Nie można załadować certyfikatów z nośnika.
   */
  public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    log.debug("Pobieranie certyfikatow");
    synchronized (WindowsAndPkcs11KeyStoreSpi.class) {

    // Obsluga kart
    cardCertificates.clear();
    if (pkcs11Enabled) {
      try {
        log.debug("Pobieranie certyfikatów z kart...");
        cardCertificates.addAll(this.pkcs11.getCertificatesExt());
      } catch (TokenException e) {
        log.error("Błąd podczas pobierania caertyfikatów z kart", e);
        throw new IOException(FaultUtils.getFaultString(e));
      }
      if (log.isDebugEnabled()) {
        for (CertificateEntry certificateEntry : cardCertificates ) {
          log.debug(certificateEntry.getCertificate().getSubjectDN().toString());
        }
        log.debug("Pobrano " + cardCertificates.size() + " certyfikatow z kart");
      }
    }

    // Obsluga Windows'a
    windowsCertificates.clear();
    if (capiEnabled) {
      Enumeration<String> aliases;
      try {
        log.debug("Pobieranie certyfikatów z magazynu Windows-MY");
        if (myWindowsKeyStore != null) {
          aliases = myWindowsKeyStore.aliases();
          while (aliases.hasMoreElements()) {
            Certificate certificate;
            certificate = myWindowsKeyStore.getCertificate(aliases.nextElement());
            // Entries that are not X.509 are skipped.
            if (certificate instanceof X509Certificate) {
              windowsCertificates.add(new CertificateEntry((X509Certificate) certificate, null));
            }
          }
        }

        log.debug("Pobieranie certyfikatów z magazynu Windows-OTHER");
        if (otherWindowsKeyStore != null) {
          aliases = otherWindowsKeyStore.aliases();
          while (aliases.hasMoreElements()) {
            Certificate certificate;
            certificate = otherWindowsKeyStore.getCertificate(aliases.nextElement());
            if (certificate instanceof X509Certificate) {
              windowsCertificates.add(new CertificateEntry((X509Certificate) certificate, null));
            }
          }
        }
        if (log.isDebugEnabled()) {
          for (CertificateEntry certificateEntry : windowsCertificates ) {
            log.debug(certificateEntry.getCertificate().getSubjectDN().toString());
          }
          log.debug("Pobrano " + windowsCertificates.size() + " certyfikatow z magazynów Windows'a");
        }
      } catch (Exception ex) {
        log.error("Błąd podczas pobierania certyfikatów z magazynu Windows", ex);
      }
    }

    // Card entries are added first. Because allCerts is a set, an entry equal to one from a card
    // appears once. For example, 3 card entries plus 2 Windows entries, one of them equal to a
    // card entry, give a size of 4.
    allCerts.clear();
    allCerts.addAll(cardCertificates);
    allCerts.addAll(windowsCertificates);
    }
  }

  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
  }

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
  }

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
  }

  public int engineSize() {
    return this.allCerts.size();
  }

  /**
   * Wylogowanie z nośników.
   *
   * @param stream Not used
   * @param password Not used
   * @throws IOException Thrown if it is a problem with saving keys.
   * @throws NoSuchAlgorithmException No such algorithm.
   * @throws CertificateException Thrown if it is a problem with storing certificates.
   */
  public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      // Storing does not write anything. It disables both sources, but allCerts is not cleared, so
      // aliases are still listed while getPrivateKey returns null until the sources are re-enabled
      // and loaded again.
      logout();
  }

  private String getCertificateAliasName(X509Certificate cert) {
      return CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
  }

  public void logout() {
    // Both disable calls are no-ops for a source that is already off.
    this.setCapiEnabled(false);
    this.setPkcs11Enabled(false);
  }

  @Override
  public void engineStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
      logout();
  }
}
