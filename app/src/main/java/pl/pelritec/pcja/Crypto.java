package pl.pelritec.pcja;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.cms.CertificateNotFoundException;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.TokenException;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.exceptions.ApplicationException;
import pl.pelritec.pcja.exceptions.OperationCancelledException;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.RefreshCertificatesListener;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.provider.UniSecurityProvider;
import pl.pelritec.procertum.provider.delegate.DelegateProvider;
import pl.pelritec.procertum.security.WindowsAndPkcs11KeyStoreSpi;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.xml.crypto.alg.transform.UniXPathTransformService;

/**
 * Klasa pomocnicza realizująca operacje kryptograficzne na certyfikatach
 * oraz kluczach prywatnych.
 */
public class Crypto implements RefreshCertificatesListener {

    private static final Logger LOG = LoggerFactory.getLogger(Crypto.class);

    /** Dynamiczne zasoby klasy Crypto */
    private static ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /** Flaga określająca, czy dostawcy usług kryptograficznych zostali zainstalowani */
    private static boolean providersInstalled = false;

    /** Magazyn kluczy */
    private WindowsAndPkcs11KeyStoreSpi keyStore;

    /** Ustawienia użytkownika */
    private UserConfiguration configuration;

    /**
     * Konstruktor domyślny, korzystający zarówno z nośników PKCS#11,
     * jak i z magazynu certyfikatów Windows.
     * 
     * @throws IOException
     * @throws ConfigurationException
     */
    public Crypto() throws ConfigurationException, IOException {
        this(true, true);
    }

    /**
     * Konstruktor, umożliwiający wybór modułów magazynujących
     * klucze i certyfikaty.
     * 
     * @param pkcs11Enabled
     *            czy korzystać z modułów dostępowych do danych na nośnikach
     *            (smartcardach, tokenach USB) czytelnych za pomocą
     *            interfejsu PKCS#11 (domyślnie: {@code true})
     * @param capiEnabled
     *            czy korzystać z magazynu certyfikatów Windows (CAPI)
     *            (domyślnie: {@code true})
     * @throws IOException
     * @throws ConfigurationException
     */
    public Crypto(boolean pkcs11Enabled, boolean capiEnabled) throws ConfigurationException, IOException {
        // Instalacja dostawców
        installProviders();

        // Odczytanie konfiguracji
        configuration = UserConfiguration.getInstance();

        // Odczytanie listy sterowników
        List<String> drivers = null;
        // With PKCS#11 disabled, or no drivers configured, an empty array is passed, so the key
        // store gets no driver list to load.
        if (pkcs11Enabled) {
            drivers = configuration.getDrivers();
            if (drivers == null) {
                drivers = Collections.emptyList();
            }
        } else {
            drivers = Collections.emptyList();
        }

        // Inicjacja magazynu kluczy i certyfikatów używając
        // danych konfiguracyjnych
        keyStore = new WindowsAndPkcs11KeyStoreSpi(pkcs11Enabled, capiEnabled, drivers.toArray(new String[0]));

        // Any failure while reading certificates and keys is logged and rethrown as IOException,
        // so a failed load never yields a half-built object.
        try {
            // Wczytanie certyfikatów i kluczy z nośników danych
            keyStore.engineLoad(null, null);
        } catch (Exception e) {
            LOG.error("B\u0142ad podczas wczytywania listy certyfikat\u00f3w", e);
            throw new IOException(e);
        }
    }

    /**
     * Metoda instalujące dostawców usług kryptograficznych w ramach
     * bieżącej maszyny wirtualnej Javy JVM.
     */
    public static void installProviders() {
        // The static flag keeps repeated construction from inserting the providers again. It is
        // set only after every insertion succeeds, so a failed attempt leaves it false and the
        // next call tries again.
        if (!providersInstalled) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Lista provider\u00f3w przed:");
                Provider[] providers = Security.getProviders();
                for (int i = 0; i < providers.length; i++) {
                    LOG.debug("[" + i + "] " + providers[i]);
                }
            }

            // Positions are 1-based. On Windows the CryptoAPI provider comes before IAIK and XSec,
            // and the existing provider at position 2 and those after it move down.
            try {
                // MS Windows operating system
                if (SystemUtils.IS_OS_WINDOWS) {
                    Security.insertProviderAt(new CryptoAPIProvider(), 2);
                    Security.insertProviderAt(new IAIK(), 3);
                    Security.insertProviderAt(new XSecProvider(), 4);
                }
                // Linux operating system
                else if (SystemUtils.IS_OS_LINUX) {
                    Security.insertProviderAt(new IAIK(), 2);
                    Security.insertProviderAt(new XSecProvider(), 3);
                }
                // MacOS X operating system
                else if (SystemUtils.IS_OS_MAC) {
                    // On macOS the delegate provider takes position 1, ahead of every provider
                    // already installed. This is the only branch that changes the PKCS#11 provider
                    // position.
                    Security.insertProviderAt(new DelegateProvider(), 1);
                    Security.insertProviderAt(new IAIK(), 2);
                    Security.insertProviderAt(new XSecProvider(), 3);

                    UniPkcs11.setProviderPosition(-1);
                }
                // nieobsługiwany system operacyjny
                else {
                    // This is thrown inside the try block, so an unsupported system also shows the
                    // error dialog and ends up wrapped in a second RuntimeException.
                    throw new RuntimeException("Nieobs\u0142ugiwany system operacyjny: " + SystemUtils.OS_NAME);
                }

                // Ustawienie dostawcy bezpieczeństwa dla IAIK CMS
                SecurityProvider.setSecurityProvider(new UniSecurityProvider());

                // The flag is set before the XPath transform service is installed, so a failure in
                // that install is not retried on later calls.
                providersInstalled = true;
            } catch (Exception ex) {
                LOG.error("B\u0142\u0105d podczas inicjacji dostawc\u00f3w us\u0142ug kryptograficznych", ex);
                Dialogs.getInstance().showErrorDialog(messages.getString("Crypto.initializeProviders.initializationError"), ex);
                throw new RuntimeException(ex);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Lista provider\u00f3w po:");
                Provider[] providers = Security.getProviders();
                for (int i = 0; i < providers.length; i++) {
                    LOG.debug("[" + i + "] " + providers[i]);
                }
            }

            // Instalacja usługi transformacji XPath.
            UniXPathTransformService.install();
        }
    }

    /**
     * Zgłasza podany wyjątek jako {@link IOException}.
     * 
     * @param exception
     *            wyjątek, który ma zostać zgłoszony
     * @throws IOException
     *             w postaci nie zmienionej jeżeli {@code exception} jest typu {@link IOException},
     *             w przeciwnym wypadku opakowany w nowy {@link IOException}
     */
    private void rethrowAsIOException(Exception exception) throws IOException {
        // This method always throws. Code placed after its call is never reached when it runs.
        if (exception instanceof IOException) {
            throw (IOException) exception;
        }

        throw new IOException(exception);
    }

    /**
     * Pobiera certyfikat do uwierzytelnienia z listy certyfikatów
     * w ramach aktualnej konfiguracji.
     * 
     * @return certyfikat do uwierzytelnienia
     * @throws IOException
     * @throws CertificateException
     */
    public CertificateEntry getClideCertificate() throws OperationCancelledException, IOException, CertificateException {
        // The authentication certificate is chosen with the qualified filter hidden and unchecked,
        // and without any purpose filtering.
        return selectCertificate(messages.getString("Crypto.getClideCertificate.title"), false, false);
    }

    /**
     * Pobiera certyfikat do podpisu z listy certyfikatów
     * w ramach aktualnej konfiguracji.
     * 
     * @return certyfikat do podpisu
     * @throws IOException
     * @throws CertificateException
     */
    public CertificateEntry getSignCertificate() throws OperationCancelledException, IOException, CertificateException {
        // Only certificates for signing are offered. The qualified filter starts in the state the
        // user last left it in; without a configuration it starts checked.
        if (configuration != null) {
            return showCertificateDialog(messages.getString("Crypto.getSignCertificate.title"), true, configuration.getShowQualifiedSelected().booleanValue(), true,
                    false);
        } else {
            return showCertificateDialog(messages.getString("Crypto.getSignCertificate.title"), true, true, true, false);
        }
    }

    /**
     * Pobiera wybrane przez użytkownika certyfikaty do szyfrowania.
     * 
     * @return lista wybranych certyfikatów
     * @throws OperationCancelledException
     *             jeżeli nie wybrano certyfikatów
     */
    public List<CertificateEntry> getEncryptCertificates() throws OperationCancelledException {
        // The LDAP tab is shown only when the global setting and the user setting both allow it.
        boolean useLdap = Config.isEncryptUsingLdapServerEnabled() && configuration.getUserCertificatesFromLdap();

        MultiCertificateSelectionDialog dialog = new MultiCertificateSelectionDialog(Dialogs.getInstance().getGlobalParent(), true);
        dialog.setTitle(messages.getString("Crypto.getEncryptCertificates.title"));
        dialog.setLDAPCertificateTabVisible(useLdap);
        // Dodanie konfiguracji serwera LDAP
        if (useLdap) {
            dialog.addLDAPConfiguration(configuration.getLdapConfiguration());
        }

        // Pozostawienie jedynie certyfikatów do szyfrowania
        dialog.setFilterCertificatesByEncryptPurpose(true);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);

        // A null selection is treated as cancellation. Any other result is copied into a new list.
        Collection<CertificateEntry> certificates = dialog.getSelectedCertificates();
        if (certificates != null) {
            return new ArrayList<CertificateEntry>(certificates);
        } else {
            throw new OperationCancelledException();
        }

    }

    /**
     * Wybiera spośród dostępnych certyfikat kwalifikowany.
     * 
     * @param showOnlyQualifiedVisible
     *            czy pokazać opcję "kwalifikowany" (w przypadku ustawienia
     *            na {@code false} certyfikat zostanie wybrany zgodnie z
     *            wartością {@code showOnlyQualifiedSelected}
     * @param showOnlyQualifiedSelected
     *            czy zaznaczyć opcję "kwalifikowany"
     * @return wybrany certyfikat
     * @throws OperationCancelledException
     * @throws IOException
     * @throws CertificateException
     */
    public CertificateEntry selectCertificate(boolean showOnlyQualifiedVisible, boolean showOnlyQualifiedSelected) throws OperationCancelledException,
            IOException, CertificateException {
        return selectCertificate(null, showOnlyQualifiedVisible, showOnlyQualifiedSelected);
    }

    /**
     * Wybiera spośród dostępnych certyfikat kwalifikowany.
     * 
     * @param dialogTitle
     *            tytuł dialogu wyboru certyfikatu
     * @param showOnlyQualifiedVisible
     *            czy pokazać opcję "kwalifikowany" (w przypadku ustawienia
     *            na {@code false} certyfikat zostanie wybrany zgodnie z
     *            wartością {@code showOnlyQualifiedSelected}
     * @param showOnlyQualifiedSelected
     *            czy zaznaczyć opcję "kwalifikowany"
     * @return wybrany certyfikat
     * @throws OperationCancelledException
     * @throws IOException
     * @throws CertificateException
     */
    public CertificateEntry selectCertificate(String dialogTitle, boolean showOnlyQualifiedVisible, boolean showOnlyQualifiedSelected)
            throws OperationCancelledException, IOException, CertificateException {
        // No purpose filter is applied here, so certificates for signing and for encryption are
        // both listed.
        return showCertificateDialog(dialogTitle, showOnlyQualifiedVisible, showOnlyQualifiedSelected, false, false);
    }

    /**
     * Wybiera spośród dostępnych certyfikaty filtrowane bieżącymi ustawieniami.
     * 
     * @param dialogTitle
     *            tytuł dialogu wyboru certyfikatu
     * @param showOnlyQualifiedVisible
     *            czy pokazać opcję "kwalifikowany" (w przypadku ustawienia
     *            na {@code false} certyfikat zostanie wybrany zgodnie z
     *            wartością {@code showOnlyQualifiedSelected}
     * @param showOnlyQualifiedSelected
     *            czy zaznaczyć opcję "kwalifikowany"
     * @param filterCertificatesBySignPurposes
     *            czy pozostawić jedynie certyfikaty podpisu
     * @param filterCertificatesByEncryptPurposes
     *            czy pozostawić jedynie certyfikaty szyfrowania
     * @return wybrany certyfikat
     * @throws OperationCancelledException
     * @throws IOException
     * @throws CertificateException
     */
    public CertificateEntry showCertificateDialog(String dialogTitle, boolean showOnlyQualifiedVisible, boolean showOnlyQualifiedSelected,
            boolean filterCertificatesBySignPurposes, boolean filterCertificatesByEncryptPurposes) throws OperationCancelledException, IOException, CertificateException {
        Collection<CertificateEntry> certificates = null;

        try {
            certificates = keyStore.getCertificates();
        } catch (TokenException e) {
            rethrowAsIOException(e);
        }

        // This object is passed as the refresh listener, so the dialog can ask for the certificate
        // list to be refreshed.
        CertificateSelectionDialog dialog = new CertificateSelectionDialog(Dialogs.getInstance().getGlobalParent(), true, certificates, this);
        if (StringUtils.isNotBlank(dialogTitle)) {
            // Ustawienie napisu w polu tytułu
            dialog.setTitle(dialogTitle);
        }

        // Wcentrowanie dialogu
        JFCUtils.centerOnParent(Dialogs.getInstance().getGlobalParent(), dialog);

        dialog.setFilterCertificatesByEncryptPurpose(filterCertificatesByEncryptPurposes);
        dialog.setFilterCertificatesBySignPurpose(filterCertificatesBySignPurposes);
        dialog.setFilterQualifiedCertificatesSelected(showOnlyQualifiedSelected);
        dialog.setShowFilterQualifiedCertificatesButton(showOnlyQualifiedVisible);
        // The result is read right after setVisible, so the dialog is expected to block until it
        // is closed.
        dialog.setVisible(true);

        CertificateEntry entry = dialog.getCertificateEntry();

        // Zapis aktualnego ustawienia o ile zostało uprzednio
        // ustawione pole {@code configuration}
        if (configuration != null) {
            // The filter state is saved before the cancel check, so the user's choice is
            // remembered even when no certificate is chosen.
            configuration.setShowQualifiedSelected(Boolean.valueOf(dialog.isFilterQualifiedCertificatesSelected()));
        }

        // A null entry means the dialog was closed without a choice.
        if (entry == null) {
            throw new OperationCancelledException();
        }

        return entry;
    }

    /**
     * Pobiera klucz prywatny w postaci obiektu {@link PrivateKey}
     * skojarzony z podanym wpisem certyfikatu,
     * o ile dysponujemy nim na którymkolwiek nośniku.
     * 
     * @param certificateEntry
     *            wpis certyfikatu określający klucz do pobrania
     * @return klucz prywatny
     * @throws CertificateException
     * @throws PKIException
     * @throws OperationCancelledException
     * @throws Exception
     */
    public PrivateKey getPrivateKey(CertificateEntry certificateEntry) throws CertificateException, PKIException, OperationCancelledException, Exception {
        // Only entries tied to a token need a PIN. For other entries the PIN stays null when it is
        // passed to the key store.
        if (certificateEntry == null) {
            throw new NullArgumentException("certificateEntry is null");
        }

        char[] pin = null;

        // wpis odnosi się do klucza na karcie
        if (certificateEntry.getTokenInfo() != null) {
            // jeżeli we właściwościach systemowych podano PIN
            String defaultPin = System.getProperty("secret.defaultPIN", null);
            // Setting the system property secret.defaultPIN skips the PIN dialog and uses that
            // value for every token.
            if (defaultPin == null) {
                EnterPinDialog dialog = new EnterPinDialog(Dialogs.getInstance().getGlobalParent(), certificateEntry.getCertificate(), certificateEntry.getTokenInfo());
                JFCUtils.centerOnParent(Dialogs.getInstance().getGlobalParent(), dialog);
                dialog.setVisible(true);

                pin = dialog.getPin();

                // A null PIN from the dialog means the user cancelled it.
                if (pin == null) {
                    throw new OperationCancelledException();
                }

            } else {
                pin = defaultPin.toCharArray();
            }
        }

        // A null key is not returned. It becomes an ApplicationException naming the certificate
        // subject and serial number.
        PrivateKey privateKey = keyStore.getPrivateKey(certificateEntry, pin);
        if (privateKey != null) {
            return privateKey;
        }

        String message = String.format(messages.getString("Crypto.getPrivateKey.noKeyForThisCertificate"), CertificateInfoUtil.getSubjectAndSerialNumberString(certificateEntry.getCertificate()));

        // jeżeli klucz miał pochodzić z karty, dopisujemy pytanie
        // o obecność karty w urządzeniu
        if (certificateEntry.getTokenInfo() != null) {
            // For token entries the message also asks whether the card is in the reader.
            message += " " + messages.getString("Crypto.getPrivateKey.noCardInDeviceQuestion");
        }

        throw new ApplicationException(message);
    }

    /**
     * Włącza lub wyłącza korzystanie z magazynu certyfikatów Windows (CAPI).
     * 
     * @param enabled
     *            czy korzystać z magazynu certyfikatów Windows
     */
    public void setCapiEnabled(boolean enabled) {
        keyStore.setCapiEnabled(enabled);
    }

    /**
     * Zwraca informację, czy jest włączone korzystanie z magazynu
     * certyfikatów Windows (CAPI).
     */
    public boolean isCapiEnabled() {
        return keyStore.isCapiEnabled();
    }

    /**
     * Ustawia flagę, która informuje czy mają być używane informacje z zamontowanych kart kryptograficznych.
     * 
     * @param pkcs11Enabled
     *            czy używać danych z zamontowanych kart kryptograficznych
     */
    public void setPkcs11Enabled(boolean pkcs11Enabled) {
        keyStore.setPkcs11Enabled(pkcs11Enabled);
    }

    /**
     * Zwraca flagę określającą, czy są używane informacje z zamontowanych kart kryptograficznych.
     * 
     * @return czy są brane pod uwagę informacje z zamontowanych kart kryptograficznych
     */
    public boolean isPkcs11Enabled() {
        return keyStore.isPkcs11Enabled();
    }

    /**
     * Wylogowuje się z magazynu kluczy.
     */
    public void logout() {
        keyStore.logout();
    }

    /** Wylogowuje się przed sprzątaniem. */
    @Override
    protected void finalize() throws Throwable {
        // This logs out of the key store when the object is garbage-collected, in case the caller
        // never called logout.
        logout();
    }

    /**
     * Odszukuje wpis dla podanego certyfikatu w magazynie kluczy.
     * 
     * @param cert
     *            certyfikat do rozpoznania
     * @return wpis w magazynie odnoszący się do podanego certyfikatu
     *         lub {@code null}, jeżeli go nie odnaleziono
     * @throws IOException
     * @throws CertificateException
     * @throws CertificateNotFoundException
     * 
     */
    public CertificateEntry findCertificateEntry(X509Certificate cert) throws IOException, CertificateException, CertificateNotFoundException {
        // wczytanie wszystkich certyfikatów z magazynów
        try {
            // A null certificate returns null without reading the key store.
            if (cert != null) {
                Collection<CertificateEntry> entries = keyStore.getCertificates();
                for (CertificateEntry entry : entries) {
                    // Entries are matched by certificate equality, and the first match is
                    // returned.
                    if (entry.getCertificate().equals(cert)) {
                        return entry;
                    }
                }
                LOG.error("Nie znaleziono certyfikatu wystawionego dla \"" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "\" w \u017cadnym z magazyn\u00f3w");
                return null;
            }
        } catch (TokenException exception) {
            rethrowAsIOException(exception);
        }

        return null;
    }

    /**
     * Zwraca listę wszystkich certyfikatów dostępnych w ramach aktualnej
     * konfiguracji.
     * 
     * @return lista certyfikatów dostępnych w ramach aktualnej konfiguracji
     * @throws IOException
     * @throws CertificateException
     */
    public Collection<CertificateEntry> getCertificates() throws IOException, CertificateException {
        try {
            // The key store is reloaded on every call, so cards inserted or removed since the last
            // call are taken into account.
            keyStore.engineLoad(null, null);
            return keyStore.getCertificates();
        } catch (TokenException ex) {
            // Token and algorithm errors are logged and give an empty list. CertificateException
            // and IOException still reach the caller.
            LOG.error("", ex);
        } catch (NoSuchAlgorithmException ex) {
            LOG.error("", ex);
        }
        return Collections.emptyList();
    }

    public static void main(String... args) {
        try {
            // This inserts the CryptoAPI provider before the constructor runs installProviders.
            Security.insertProviderAt(new CryptoAPIProvider(), 2);

            Crypto crypto = new Crypto();
            System.out.println(crypto.isCapiEnabled());
            // CAPI is turned off only after loading, so the signing certificate dialog still lists
            // the certificates read at construction.
            crypto.setCapiEnabled(false);
            System.out.println(crypto.getPrivateKey(crypto.getSignCertificate()));
            System.out.println(crypto.isCapiEnabled());
        } catch (Exception ex) {
            LOG.error("", ex);
        }
    }

    /** Nadpisuje zawartość hasła znakami '*'. */
    protected void clearPassword(char[] password) {
        // The array is overwritten in place; null or empty input does nothing.
        if ((password != null) && (password.length != 0)) {
            for (int i = 0; i < password.length; i++) {
                password[i] = '*';
            }
        }
    }

}
