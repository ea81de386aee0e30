package pl.pelritec.pcja.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Version;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LDAPConfiguration;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.SignatureUtils.SignFormat;
import pl.pelritec.procertum.util.SignatureUtils.VerifyType;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.system.DLLVersion;
import pl.pelritec.util.ListUtils2;

/**
 * Klasa s³u¿y dostêpowi do plik konfiguracyjnego aplikacji.
 * 
 */
public class UserConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(UserConfiguration.class);
    

    private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    public static enum LookAndFeelTheme {

        DEFAULT,
        SYSTEM_DEFAULT,
        CROSS_PLATFORM;
    }

    public static enum UpdateCheckPeriod {

        ONCE_PER_DAY(messages.getString("Configuration.UpdateCheckPeriod.OncePerDay")),
        ONCE_PER_WEEK(messages.getString("Configuration.UpdateCheckPeriod.OncePerWeek")),
        ONCE_PER_MONTH(messages.getString("Configuration.UpdateCheckPeriod.OncePerMonth")),
        NEVER(messages.getString("Configuration.UpdateCheckPeriod.Never"));
        String period;

        private UpdateCheckPeriod(String period) {
            this.period = period;
        }

        @Override
        public String toString() {
            return this.period;
        }
    }

    public static enum CommitmentType {

        PROOF_OF_APPROVAL(messages.getString("Configuration.CommitmentTypeIndication.PROOF_OF_APPROVAL")),
        PROOF_OF_CREATION(messages.getString("Configuration.CommitmentTypeIndication.PROOF_OF_CREATION")),
        PROOF_OF_DELIVERY(messages.getString("Configuration.CommitmentTypeIndication.PROOF_OF_DELIVERY")),
        PROOF_OF_ORIGIN(messages.getString("Configuration.CommitmentTypeIndication.PROOF_OF_ORIGIN")),
        PROOF_OF_RECEIPT(messages.getString("Configuration.CommitmentTypeIndication.PROOF_OF_RECEIPT")),
        PROOF_OF_SENDER(messages.getString("Configuration.CommitmentTypeIndication.PROOF_OF_SENDER"));
        private final String label;

        private CommitmentType(String name) {
            this.label = name;
        }

        public String getLabel() {
            return this.label;
        }
    }
    public static final String THEME_NAME_KEY = "lookAndFeel.theme.name";
    public static final String THEME_NAME_DEFAULT = "default";
    public static final String THEME_NAME_SYSTEM = "system";
    public static final String THEME_NAME_CROSS_PLATFORM = "crossPlatform";
    public static final String DEFAULT_THEME_NAME = THEME_NAME_DEFAULT;

    public static final String ALLOW_CHANGE_KEY = "lookAndFeel.allowChange";
    public static final Boolean ALLOW_CHANGE_DEFAULT = false;

    public static final String FILL_CONTENT_AREA_KEY = "lookAndFeel.buttons.fillContentArea";
    public static final Boolean FILL_CONTENT_AREA_DEFAULT = false;

    public static final String CONFIRM_EXIT_KEY = "lookAndFeel.confirmExit";
    public static final Boolean CONFIRM_EXIT_DEFAULT = true;

    public static final String ENABLE_EFFECTS_KEY = "lookAndFeel.enableEffects";
    public static final Boolean ENABLE_EFFECTS_DEFAULT = false;

    public static final String ALLOW_DRAWING_KEY = "lookAndFeel.allowDrawing";
    public static final Boolean ALLOW_DRAWING_DEFAULT = Boolean.FALSE;

    public static final String UPDATE_CHECK_PERIOD_KEY = "update.checkPeriod";
    public static final String UPDATE_CHECK_PERIOD_DEFAULT = UpdateCheckPeriod.ONCE_PER_DAY.name();
    public static final String LAST_CHECK_KEY = "update.lastCheck";
    public static final Long LAST_CHECK_DEFAULT = null;
    final static String DRIVERS_WINDOWS_KEY = "drivers.windows.name";
    final static String DRIVERS_LINUX_KEY = "drivers.linux.name";
    final static String DRIVERS_MACOS_KEY = "drivers.macos.name";
    public final static String XADES_POLICY_PATH_KEY = "policy.xades.path";
    public final static String XADES_POLICY_PATH_DEFAULT = "";
    public final static String ETSI_POLICY_PATH_KEY = "policy.etsi.path";
    public final static String ETSI_POLICY_PATH_DEFAULT = "";
    public final static String LAST_USED_DIR_KEY = "lastUsedDir.name";
    public final static String LAST_USED_DIR_DEFAULT = "";
    public final static String PROXY_HOST_KEY = "proxy.host";
    public final static String PROXY_PORT_KEY = "proxy.port";
    public final static String PROXY_USER_KEY = "proxy.user";
    public final static String PROXY_PASSWORD_KEY = "proxy.password";
    public final static String PROXY_SELECTED_KEY = "proxy.isSelected";
    public final static String PROXY_NEED_AUTH_KEY = "proxy.needAuth";
    public final static String PROXY_NON_PROXY_HOSTS_KEY = "proxy.nonProxyHosts";
    public final static String PROXY_HOST_DEFAULT = "";
    public final static String PROXY_PORT_DEFAULT = "";
    public final static String PROXY_USER_DEFAULT = "";
    public final static String PROXY_PASSWORD_DEFAULT = "";
    public final static String PROXY_PASSWORD_FALLBACK = null;
    public final static Boolean PROXY_NEED_AUTH_DEFAULT = Boolean.FALSE;
    public final static Boolean PROXY_SELECTED_DEFAULT = Boolean.FALSE;
    public final static String SIGN_FORMAT_KEY = "sign.format";
    public final static String SIGN_FORMAT_XML = "XML";
    public final static String SIGN_FORMAT_BINARY = "BINARY";
    public final static String SIGN_FORMAT_DEFAULT = SIGN_FORMAT_XML;
    public final static String SIGN_TYPE_KEY = "sign.type";
    public final static String SIGN_TYPE_ENVELOPED = "ENVELOPED";
    public final static String SIGN_TYPE_DETACHED = "DETACHED";
    public final static String SIGN_TYPE_ENVELOPING = "ENVELOPING";
    public final static String SIGN_TYPE_EXPLICIT = "EXPLICIT";
    public final static String SIGN_TYPE_IMPLICIT = "IMPLICIT";
    public final static String SIGN_TYPE_DEFAULT = SIGN_TYPE_EXPLICIT;
    public final static String SIGN_OPTION_KEY = "sign.option";
    public final static String SIGN_OPTION_XADES = "XADES";
    public final static String SIGN_OPTION_ETSI = "ETSI";
    public final static String SIGN_OPTION_DEFAULT = SIGN_OPTION_XADES;
    public final static String DEFAULT_SIGN_CERTIFICATE_KEY = "sign.defaultSignCertificate";
    public static final String DEFAULT_SIGN_CERTIFICATE_NULL = null;
    public final static String DEFAULT_SIGN_CERTIFICATE_USE_KEY = "sign.defaultSignCertificate[@use]";
    public static final Boolean DEFAULT_SIGN_CERTIFICATE_USE_DEFAULT = Boolean.TRUE;
    public static final String ASK_FOR_SIGN_REASON_KEY = "sign.askForSignReason";
    public static final Boolean ASK_FOR_SIGN_REASON_DEFAULT = Boolean.FALSE;
    public static final String DEFINED_SIGN_REASON_KEY = "sign.definedSignReason";
    public static final List<String> NO_DEFINED_SIGN_REASONS = Collections.EMPTY_LIST;
    public static final List<String> DEFAULT_SIGN_REASONS = Arrays.asList(new String[]{"", 
        messages.getString("Configuration.definedSignReason.documentMeetsConditionsOfContract"), 
        messages.getString("Configuration.definedSignReason.contractValid"),
        messages.getString("Configuration.definedSignReason.documentApproved"),
        messages.getString("Configuration.definedSignReason.signatureForTestingPurposes")
    });
    public static final String SHOW_QUALIFIED_SELECTED_KEY ="sign.certificateSelection.showQualifiedSelected";
    public static final Boolean SHOW_QUALIFIED_SELECTED_DEFAULT = Boolean.TRUE;

    public static final String ENVELOPED_SIGN_ALLOWED_KEY = "sign.envelopedSignAllowed";
    public static final Boolean ENVELOPED_SIGN_ALLOWED_DEFAULT = Boolean.FALSE;
    public static final String USE_ENHANCED_ENVELOPED_TRANSFORM_KEY = "sign.useEnhancedEnvelopedTransform";
    public static final Boolean USE_ENHANCED_ENVELOPED_TRANSFORM_DEFAULT = Boolean.TRUE;
    public static final String PDF_SIGN_ALLOWED_KEY = "sign.pdfSignAllowed";
    public static final Boolean PDF_SIGN_ALLOWED_DEFAULT = Boolean.FALSE;
    public static final String SELECTED_TSA_ADDRESS_KEY = "timestamp.selectedTsaAddress";
    public static final String TSA_ADDRESSES_KEY = "timestamp.TsaAddress";
    public static final String DEFAULT_TIMESTAMP_CERTIFICATE_KEY = "timestamp.defaultTimestampCertificate";
    public static final String DEFAULT_TIMESTAMP_CERTIFICATE_NULL = null;
    public final static String SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY = "sign.saveSignatureToSpecifiedLocation";
    public final static Boolean SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_DEFAULT = Boolean.FALSE;
    public static final String SAVE_SIGNATURE_WITH_DATE_KEY = "sign.saveSignatureToSpecifiedLocation.withDate";
    public static final Boolean SAVE_SIGNATURE_WITH_DATE_DEFAULT = Boolean.TRUE;
    public final static String SAVE_SIGNATURE_LOCATION_KEY = "sign.saveSignatureLocation";
    public final static String COMMITMENT_TYPE_KEY = "sign.commitmentTypeIndication";
    public static final String COMMITMENT_TYPE_NULL = null;
    public final static String SIGN_VERIFY_TYPE_KEY = "sign.verifyType";
    public final static VerifyType SIGN_VERIFY_TYPE_DEFAULT = VerifyType.BES;
    public final static String REQUIRED_QUALIFIED_KEY = "verify.requiredQualified";
    public final static Boolean REQUIRED_QUALIFIED_DEFAULT = Boolean.TRUE;
    public final static String EXPORT_DATA_AFTER_VERIFY_KEY = "verify.exportDataAfterVerify";
    public final static Boolean EXPORT_DATA_AFTER_VERIFY_DEFAULT = true;
    public final static String EXPORT_DATA_TO_SIGNATURE_DIR_KEY = "verify.exportDataToSignatureDir";
    public final static Boolean EXPORT_DATA_TO_SIGNATURE_DIR_DEFAULT = true;
    public final static String EXPORT_DATA_TO_SELECTED_DIR_KEY = "verify.exportDataToSelectedDir";
    public final static Boolean EXPORT_DATA_TO_SELECTED_DIR_DEFAULT = false;
    public final static String EXPORT_DATA_SELECTED_DIR_KEY = "verify.exportDataSelectedDir";
    public final static String EXPORT_DATA_SELECTED_DIR_DEFAULT = "";
    public final static String VERIFY_TYPE_KEY = "verify.verifyType";
    public final static VerifyType VERIFY_TYPE_DEFAULT = VerifyType.BES;
    public static final String VERIFY_JARS_KEY = "verifyJars";
    public static final Boolean VERIFY_JARS_DEFAULT = Boolean.TRUE;
    public final static String SAVE_ENCRYPTED_LOCATION_KEY = "cipher.saveEncryptedLocation";
    public final static String SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY = "cipher.saveEncryptedToSpecifiedLocation";
    public final static Boolean SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_DEFAULT = Boolean.FALSE;
    public final static String LOAD_CERTIFICATES_FROM_CARD_KEY = "cipher.loadCertificatesFromCard";
    public final static Boolean LOAD_CERTIFICATES_FROM_CARD_DEFAULT = Boolean.FALSE;
    public final static String ENVELOPE_CONTENT_TYPE_KEY = "cipher.envelope.contentType";
    public final static String ENVELOPE_CONTENT_INCLUSIVE = "INCLUSIVE";
    public final static String ENVELOPE_CONTENT_EXCLUSIVE = "EXCLUSIVE";
    public final static String ENVELOPE_CONTENT_DEFAULT = ENVELOPE_CONTENT_INCLUSIVE;
    public final static String USER_CERTIFICATE_KEY = "cipher.userCertificate";
    public static final String USER_CERTIFICATE_NULL = null;
    public final static String USER_CERTIFICATES_FROM_LDAP_KEY = "cipher.userCertificatesFromLdapServer";
    public static final String LDAP_SERVER_NAME_KEY = "cipher.ldapServer.name";
    public static final String LDAP_SERVER_HOSTNAME_KEY = "cipher.ldapServer.hostname";
    public static final String LDAP_SERVER_PORT_KEY = "cipher.ldapServer.port";
    public static final String LDAP_SERVER_BASE_DN_KEY = "cipher.ldapServer.baseDN";
    public static final LDAPConfiguration DEFAULT_LDAP_CONFIGURATION = null;
    public final static Boolean USER_CERTIFICATES_FROM_LDAP_DEFAULT = Boolean.FALSE;
    public final static String SAVE_DECRYPTED_LOCATION_KEY = "cipher.saveDecryptedLocation";
    public final static String SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY = "cipher.saveDecryptedToSpecifiedLocation";
    public final static Boolean SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_DEFAULT = Boolean.FALSE;
    public final static String SAVE_TIMESTAMP_LOCATION_KEY = "timestamp.saveTimestampLocation";
    public final static String SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY = "timestamp.saveTimestampToSpecifiedLocation";
    public final static Boolean SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_DEFAULT = Boolean.FALSE;
    public final static String SIGN_TIMESTAMP_REQUEST_KEY = "timestamp.signTimestampRequest";
    public final static Boolean SIGN_TIMESTAMP_REQUEST_DEFAULT = Boolean.FALSE;
    public final static String PKCS11_ENABLED_KEY = "pkcs11Enabled";
    public final static Boolean PKCS11_ENABLED_DEFAULT = true;
    public final static String CRYPTO_API_ENABLED_KEY = "cryptoApiEnabled";
    public final static Boolean CRYPTO_API_ENABLED_DEFAULT = true;
    private final SecretKeySpec SECRET_KEY;   

    /**
     * Obiekt pliku konfiguracyjnego.
     */
    protected XMLConfiguration configuration = null;
    /**
     * Kodowanie dla pliku konfiguracyjnego (UTF-8).
     */
    public static final String ENCODING_UTF8 = "UTF-8";
    /**
     * P³acha klasy przetrzymuj¹ca informacje o ró¿nych œcie¿kach systemu.
     */
    protected ApplicationConfiguration paths;

    /**
     * Kostruktor klasy.
     * 
     * @throws ConfigurationException
     *             Wyj¹tek wyrzucany w przypadku b³êdu IO.
     */
    public UserConfiguration() throws ConfigurationException {
        LOG.debug("Odczyt konfiguracji");
        paths = ApplicationConfiguration.getInstance();
        /*
         * Odczytywanie konfiguracji z pliku.
         */
        String dir = null;
        File file = null;
        
        if (Config.getConfigurationFile() != null) {
            file = Config.getConfigurationFile();
        } else {
            
            if (SystemUtils.IS_OS_WINDOWS) {
                dir = System.getenv("APPDATA");
                if (dir != null) {
                    dir = FilenameUtils.concat(dir, paths.getHome());
                }
            }

            if (dir == null) {
                dir = System.getProperty("user.home", ".");
            }

            file = new File(dir, paths.getFileName());
        }

        final File confFile = file;

        try {

            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

                @Override
                public Object run() throws Exception {
                    boolean forceCreateNew = false;

                    if (confFile.exists()) {                        
                        try {
                            configuration = new XMLConfiguration();
                            configuration.setDelimiterParsingDisabled(false);
                            configuration.setListDelimiter((char) 0);
                            configuration.setEncoding(ENCODING_UTF8);
                            configuration.setFile(confFile);
                            configuration.load();                           
                           
                        } catch (ConfigurationException ex) {
                            
                            LOG.error(messages.getString("Configuration.loadingConfigurationError.message"), ex);

                            int ret = JOptionPane.showConfirmDialog(Dialogs.getInstance().getGlobalParent(), messages.getString("Configuration.loadingConfigurationError.message"), messages.getString("Configuration.loadingConfigurationError.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                            if (ret != JOptionPane.YES_OPTION) {
                                throw new RuntimeException(messages.getString("SmartSign.readConfigErrorMessage"), ex);
                            }

                            try {
                                FileUtils.forceDelete(confFile);
                                forceCreateNew = true;
                            } catch (IOException ex1) {
                                throw new RuntimeException(messages.getString("SmartSign.readConfigErrorMessage"), ex1);
                            }
                        }

                        try {                           
                            LOG.info("Wersja: " + Version.readImplementationVersion(Version.class));                           
                            ConfigurationUpgrader upgrader = new ConfigurationUpgrader(configuration);

                            if (upgrader.needsUpgrade()) {
                                upgrader.upgrade();
                            }

                        } catch (Exception e) {

                            LOG.error("B\u0142\u0105d podczas aktualizacji konfiguracji", e);

                            int ret = JOptionPane.showConfirmDialog(Dialogs.getInstance().getGlobalParent(), messages.getString("Configuration.updateConfigurationError.message"), messages.getString("Configuration.loadingConfigurationError.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                            if (ret != JOptionPane.YES_OPTION) {
                                throw new RuntimeException(messages.getString("SmartSign.readConfigErrorMessage"), e);
                            }

                            try {
                                FileUtils.forceDelete(confFile);
                                forceCreateNew = true;
                            } catch (IOException ex1) {
                                throw new RuntimeException(messages.getString("SmartSign.readConfigErrorMessage"), ex1);
                            }

                        }
                    } else {
                        forceCreateNew = true;
                    }

                    /*
                     * Utworzenie nowego (domyœlnego) pliku konfiguracyjnego.
                     */
                    if (forceCreateNew) {
                        try {

                            configuration = new XMLConfiguration();
                            configuration.setDelimiterParsingDisabled(false);
                            configuration.setListDelimiter((char) 0);
                            configuration.setEncoding(ENCODING_UTF8);
                            configuration.setFile(confFile);

                            restoreDefaults();
                            save();

                            LOG.info(messages.getString("Nowy plik konfiguracyjny zosta\u0142 utworzony"));

                        } catch (Throwable th) {
                            throw new IOException(messages.getString("Nie uda\u0142o si\u0119 utworzy\u0107 nowego pliku konfiguracyjnego"), th);
                        }
                    }

                    return null;
                }
            });
            // Klucz używany do szyfrowania hasła serwera proxy
            SECRET_KEY = new SecretKeySpec("CHANGE_ME_KEY_16".getBytes("UTF8"), "AES");

        } catch (Throwable th) {
            throw new ConfigurationException(th);
        }
    }
    /**
     * Funkcja szyfruj¹ca tekst podany w parametrze u¿ywaj¹c algorytmu AES
     * i stałego klucza.
     * 
     * @param plainText tekst do zaszyfrowania
     * @return zaszyfrowany i zakodowany Base64 tekst podany w parametrze
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException 
     * @throws InvalidKeyException 
     * @throws UnsupportedEncodingException 
     * @throws IOException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     * @throws NoSuchProviderException 
     */
    protected String encrypt(String plainText) throws 
            NoSuchAlgorithmException, 
            NoSuchPaddingException, 
            InvalidKeyException, 
            UnsupportedEncodingException, 
            IOException,
            IllegalBlockSizeException, 
            BadPaddingException, 
            NoSuchProviderException {
        if(plainText == null){
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY);
        return Base64.encode(cipher.doFinal(plainText.getBytes("UTF8")));
    }
    
    /**
     * Funkcja rozszyfrowuj¹ca tekst podany w parametrze u¿ywaj¹c algorytmu AES
     * i stałego klucza.
     * 
     * @param cipherText zakodowany Base64 zaszyfrowany tekst
     * @return rozszyfrowany tekst
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException 
     * @throws InvalidKeyException 
     * @throws UnsupportedEncodingException 
     * @throws IOException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     * @throws NoSuchProviderException 
     */
    protected String decrypt(String cipherText) throws 
            NoSuchAlgorithmException, 
            NoSuchPaddingException, 
            InvalidKeyException, 
            UnsupportedEncodingException, 
            IOException, 
            IllegalBlockSizeException, 
            BadPaddingException, 
            NoSuchProviderException {
        if(cipherText == null){
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY);
        return new String(cipher.doFinal(Base64.decode(cipherText)), ENCODING_UTF8);        
    }

    /**
     * Zapisuje plik konfiguracyjny na dysk.
     * 
     * @throws ConfigurationException
     *             Wyj¹tek wyrzucany w przypadku b³êdu IO.
     */
    public synchronized void save() throws ConfigurationException {
        LOG.debug("Zapisywanie konfiguracji");
        configuration.save();
        configuration.reload();
        
        applyProxySettings();
        LOG.debug("Konfiguracja zosta\u0142a zapisana");
    }

    /**
     * Wczytuje konfiguracjê na nowo (przeprowadza reloada).
     */
    public synchronized void reload() throws ConfigurationException {
        LOG.debug("Odczytywanie ustawie\u0144");

        configuration.clear();
        configuration.load();

        applyProxySettings();
    }

    /**
     * Przywraca domyœlne ustawienia konfiguracji
     */
    public void restoreDefaults() throws ConfigurationException {

        LOG.info("Przywracanie ustawie\u0144 domy\u015blnych");

        configuration.reload();
        configuration.clear();
        InputStream in = UserConfiguration.class.getClassLoader()
                .getResourceAsStream(
                        "pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml");
        try {
            configuration.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Ustawia parametry proxy na podstawie aktualnej konfiguracji.
     */
    private synchronized void applyProxySettings() {
        if (getProxySelected()) {
            System.setProperty("proxySet", "true");
            System.setProperty("http.proxyHost", getProxyHost());
            System.setProperty("http.proxyPort", getProxyPort());
            System.setProperty("http.nonProxyHosts", getNonProxyHosts());

            if (getProxyNeedAuth()) {
                Authenticator.setDefault(new Authenticator() {

                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        String password = getProxyPassword();
                        return new PasswordAuthentication(getProxyUser(),
                                password == null ? new char[0] : password.toCharArray());
                    }
                });
            } else {
                Authenticator.setDefault(null);
            }
        } else {
            System.setProperty("proxySet", "false");
            System.setProperty("http.proxyHost", "");
            System.setProperty("http.proxyPort", "");
            System.setProperty("http.nonProxyHosts", "");
            Authenticator.setDefault(null);
        }
    }

    /**
     * Zwraca nazwê z pliku konfiguracyjnego u¿ywan¹ do ustawienia wygl¹du
     * i dzia³ania aplikacji (domyœlny na danym OS, cross-platform lub systemowy.
     * 
     * @return nazwa wygl¹du i dzia³ania.
     */
    public synchronized LookAndFeelTheme getLookAndFeelTheme() {

        LookAndFeelTheme theme = null;

        String value = configuration.getString(THEME_NAME_KEY, THEME_NAME_DEFAULT).trim();

        if (value.equalsIgnoreCase(THEME_NAME_SYSTEM)) {
            theme = LookAndFeelTheme.SYSTEM_DEFAULT;
        } else if (value.equalsIgnoreCase(THEME_NAME_CROSS_PLATFORM)) {
            theme = LookAndFeelTheme.CROSS_PLATFORM;
        } else {
            theme = LookAndFeelTheme.DEFAULT;
        }

        return theme;
    }

    /**
     * Ustawia nazwê Look And Feel.
     * 
     * @param theme
     *            motyw Look And Feel.
     */
    public synchronized void setLookAndFeelTheme(LookAndFeelTheme theme) {

        String name;
        if (theme == null) {
            name = DEFAULT_THEME_NAME;
        } else {
            switch (theme) {
                case DEFAULT:
                    name = THEME_NAME_DEFAULT;
                    break;
                case SYSTEM_DEFAULT:
                    name = THEME_NAME_SYSTEM;
                    break;
                case CROSS_PLATFORM:
                    name = THEME_NAME_CROSS_PLATFORM;
                    break;
                default:
                    name = DEFAULT_THEME_NAME;
                    break;
            }
        }

        configuration.setProperty(THEME_NAME_KEY, name);
    }

    /**
     * Zwraca listę sterowników do karty kryptograficznej dla bieżącego systemu
     * @return nazwy sterowników
     */
    public synchronized List<String> getDrivers() {
        List<String> drivers = Collections.emptyList();

        if (SystemUtils.IS_OS_LINUX) {
            drivers = (List) configuration.getList(DRIVERS_LINUX_KEY, Collections.EMPTY_LIST);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            drivers = (List) configuration.getList(DRIVERS_WINDOWS_KEY, Collections.EMPTY_LIST);
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            drivers = (List) configuration.getList(DRIVERS_MACOS_KEY, Collections.EMPTY_LIST);
        }

        return drivers;
    }

    public synchronized Map<String, DLLVersion> getDllVersions() {

        Map<String, DLLVersion> map = new TreeMap<String, DLLVersion>();

        if (SystemUtils.IS_OS_WINDOWS) {

            // Wersje bibliotek CSP i PKCS#11 dla systemu Windows
            map.put("cryptoCertumCSP", new DLLVersion("1.5.12.0"));

            map.put("crypto3CSP", new DLLVersion("1.0.0.27"));

            map.put("aetcsss1", new DLLVersion("1.0.9.23"));

            map.put("cryptoCertum3CSP", new DLLVersion("1.0.0.27"));

            map.put("OcsCsp", new DLLVersion("2.0.0.0"));

            if (this.getDrivers().contains("aetpkss1")) {
                map.put("aetpkss1", new DLLVersion("1.0.9.93"));
            }
            if (this.getDrivers().contains("cryptoCertumPKCS11")) {
                map.put("cryptoCertumPKCS11", new DLLVersion("2.0.0.17"));
            }
            if (this.getDrivers().contains("crypto3PKCS")) {
                map.put("crypto3PKCS", new DLLVersion("1.0.0.24"));
            }
            if (this.getDrivers().contains("cryptoCertum3PKCS")) {
                map.put("cryptoCertum3PKCS", new DLLVersion("1.0.0.30"));
            }
            if (this.getDrivers().contains("OCSCryptoki")) {
                map.put("OCSCryptoki", new DLLVersion("5.2.0.0"));
            }
        }

        return map;
    }

    /**
     * Zwraca ustawion¹ œcie¿kê do policy dla podpisu XAdES
     * @return ustawion¹ œcie¿kê do policy dla podpisu XAdES
     */
    public synchronized String getXadesPolicyPath() {
        return this.configuration.getString(XADES_POLICY_PATH_KEY, XADES_POLICY_PATH_DEFAULT);
    }

    /**
     * Ustawia nazwê policy dla podpisu XAdES.
     *
     * @param xadesPolicyPath œcie¿ka do policy dla podpisu XAdES
     */
    public synchronized void setXadesPolicyPath(String xadesPolicyPath) {
        if (xadesPolicyPath == null) {
            this.configuration.setProperty(XADES_POLICY_PATH_KEY, XADES_POLICY_PATH_DEFAULT);
        } else {
            this.configuration.setProperty(XADES_POLICY_PATH_KEY, xadesPolicyPath);
        }
    }

    /**
     * Zwraca ustawion¹ œcie¿kê do policy dla podpisu ETSI
     * @return ustawion¹ œcie¿kê do policy dla podpisu ETSI
     */
    public synchronized String getEtsiPolicyPath() {
        return this.configuration.getString(ETSI_POLICY_PATH_KEY, ETSI_POLICY_PATH_DEFAULT);
    }

    /**
     * Ustawia nazwê policy dla podpisu ETSI.
     *
     * @param etsiPolicyPath œcie¿ka do policy dla podpisu ETSI
     */
    public synchronized void setEtsiPolicyPath(String etsiPolicyPath) {
        if (etsiPolicyPath == null) {
            this.configuration.setProperty(ETSI_POLICY_PATH_KEY, ETSI_POLICY_PATH_DEFAULT);
        } else {
            this.configuration.setProperty(ETSI_POLICY_PATH_KEY, etsiPolicyPath);
        }
    }

    /**
     * Zwraca host proxy.
     *
     * @return host proxy
     */
    public synchronized String getProxyHost() { 

        return this.configuration.getString(PROXY_HOST_KEY,
                PROXY_HOST_DEFAULT);
    }

    /**
     * Ustawia hosta proxy.
     *
     * @param hostname
     *            host proxy
     */
    public synchronized void setProxyHost(String hostname) {
        if (hostname == null) {
            this.configuration.setProperty(PROXY_HOST_KEY, PROXY_HOST_DEFAULT);
        } else {
            this.configuration.setProperty(PROXY_HOST_KEY, hostname);
        }

        applyProxySettings();
    }

    /**
     * Ustawia adresy omijane przez proxy
     * @param hosts lista hostów
     */
    public synchronized void setNonProxyHosts(String hosts) {
        if (hosts == null) {
            this.configuration.setProperty(PROXY_NON_PROXY_HOSTS_KEY, "");
        } else {
            this.configuration.setProperty(PROXY_NON_PROXY_HOSTS_KEY, hosts);
        }

        applyProxySettings();
    }

    /**
     * Zwraca adresy serwerów omijanych przez proxy.
     */
    public synchronized String getNonProxyHosts() {
        return configuration.getString(PROXY_NON_PROXY_HOSTS_KEY, "");
    }

    /**
     * Zwraca port proxy.
     *
     * @return port proxy
     */
    public synchronized String getProxyPort() {
        return this.configuration.getString(PROXY_PORT_KEY,
                PROXY_PORT_DEFAULT);
    }

    /**
     * Ustawia port proxy.
     *
     * @param port
     *            port proxy
     */
    public synchronized void setProxyPort(String port) {
        if (port == null) {
            this.configuration.setProperty(PROXY_PORT_KEY, PROXY_PORT_DEFAULT);
        } else {
            this.configuration.setProperty(PROXY_PORT_KEY, port);
        }
        applyProxySettings();
    }

    /**
     * Zwraca nazwê u¿ytkownika proxy.
     *
     * @return nazwa u¿ytkownika proxy
     */
    public synchronized String getProxyUser() {
        return this.configuration.getString(PROXY_USER_KEY,
                PROXY_USER_DEFAULT);
    }

    /**
     * Ustawia nazwê u¿ytkownika proxy.
     *
     * @param user
     *            nazwa u¿ytkownika proxy
     */
    public synchronized void setProxyUser(String user) {
        if (user == null) {
            this.configuration.setProperty(PROXY_USER_KEY, PROXY_USER_DEFAULT);
        } else {
            this.configuration.setProperty(PROXY_USER_KEY, user);
        }

        applyProxySettings();
    }

    /**
     * Zwraca has³o u¿ytkownika proxy.
     *
     * @return has³o u¿ytkownika proxy
     */
    public synchronized String getProxyPassword() {

        String password = this.configuration.getString(PROXY_PASSWORD_KEY,
                PROXY_PASSWORD_FALLBACK);

        try {
            return decrypt(password);
        } catch (Exception ex) {
            LOG.error("B\u0142\u0105d podczas deszyfrowania has\u0142a serwera proxy");
        }
        
        return PROXY_PASSWORD_FALLBACK;
        
    }

    /**
     * Ustawia has³o u¿ytkownika proxy.
     *
     * @param password
     *            has³o u¿ytkownika proxy
     */
    public synchronized void setProxyPassword(String password) {

        if (password == null) {
            this.configuration.setProperty(PROXY_PASSWORD_KEY,
                    PROXY_PASSWORD_FALLBACK);
        } else {

            try {
                this.configuration.setProperty(PROXY_PASSWORD_KEY, encrypt(password));
            } catch (Exception ex) {
                LOG.error("B\u0142\u0105d podczas szyfrowania has\u0142a serwera proxy");
                this.configuration.setProperty(PROXY_PASSWORD_KEY,
                        PROXY_PASSWORD_FALLBACK);
            }

        }

        applyProxySettings();
    }

    /**
     * Zwraca informacjê czy proxy jest wybrane.
     *
     * @return <i>true</i> wtw. gdy proxy jest wybrane.
     */
    public synchronized Boolean getProxySelected() {
        return this.configuration.getBoolean(PROXY_SELECTED_KEY, PROXY_SELECTED_DEFAULT);
    }

    /**
     * Ustawia informacjê czy proxy jest wybrane.
     *
     * @param value
     *            <i>true</i> wtw. gdy proxy jest wybrane.
     */
    public synchronized void setProxySelected(Boolean value) {
        if (value == null) {
            this.configuration.setProperty(PROXY_SELECTED_KEY, PROXY_SELECTED_DEFAULT);
        } else {
            this.configuration.setProperty(PROXY_SELECTED_KEY, value);
        }

        applyProxySettings();
    }

    /**
     * Ustawia informacjê czy proxy wymaga uwierzytelniania.
     *
     * @param value
     *            <i>true</i> wtw. gdy uwierzytelnianie.
     */
    public synchronized void setProxyNeedAuth(Boolean value) {
        if (value == null) {
            this.configuration.setProperty(PROXY_NEED_AUTH_KEY, PROXY_NEED_AUTH_DEFAULT);
        } else {
            this.configuration.setProperty(PROXY_NEED_AUTH_KEY, value);
        }

        applyProxySettings();
    }

    /**
     * Zwraca informacjê czy proxy wymaga uwierzytelniania.
     *
     * @return <i>true</i> wtw. gdy uwierzytelnianie.
     */
    public synchronized Boolean getProxyNeedAuth() {
        return this.configuration.getBoolean(PROXY_NEED_AUTH_KEY, PROXY_NEED_AUTH_DEFAULT);
    }

    /**
     * Zwraca z pliku konfiguracyjnego ustawion¹ opcje podpisu (XAdES, ETSI).
     *
     * @return {@link SignatureUtils.SignFormat}
     */
    public synchronized SignFormat getSignOption() {

        SignFormat type = null;

        String key = this.configuration.getString(SIGN_OPTION_KEY, SIGN_OPTION_DEFAULT);

        if (key.equalsIgnoreCase(SIGN_OPTION_XADES)) {
            type = SignatureUtils.SignFormat.XADES;
        } else {
            type = SignatureUtils.SignFormat.ETSI;
        }
        return type;
    }

    /**
     * Ustawia opcjê podpisu (XAdES, ETSI).
     *
     * @param type {@link SignatureUtils.SignFormat}
     */
    public synchronized void setSignOption(SignFormat type) {

        String value;
        if (type == null) {
            value = SIGN_OPTION_DEFAULT;
        } else {
            switch (type) {
                case XADES:
                    value = SIGN_OPTION_XADES;
                    break;
                case ETSI:
                    value = SIGN_OPTION_ETSI;
                    break;
                default:
                    value = SIGN_OPTION_DEFAULT;
                    break;
            }
        }

        this.configuration.setProperty(SIGN_OPTION_KEY, value);
    }

    /**
     * Zwraca z pliku konfiguracyjnego ustawiony typ podpisu (enveloped,
     * enveloping, detached).
     *
     * @return {@link SignatureUtils.SignType}
     */
    public synchronized SignatureUtils.SignType getSignType() {

        String key = this.configuration.getString(SIGN_TYPE_KEY, SIGN_TYPE_DEFAULT);

        SignatureUtils.SignType value = null;

        if (key.equalsIgnoreCase(SIGN_TYPE_EXPLICIT)) {
            value = SignatureUtils.SignType.EXPLICIT;
        } else if (key.equalsIgnoreCase(SIGN_TYPE_IMPLICIT)) {
            value = SignatureUtils.SignType.IMPLICIT;
        } else if (key.equalsIgnoreCase(SIGN_TYPE_ENVELOPING)) {
            value = SignatureUtils.SignType.ENVELOPING;
        } else if (key.equalsIgnoreCase(SIGN_TYPE_ENVELOPED)) {
            value = SignatureUtils.SignType.ENVELOPED;
        } else {
            value = SignatureUtils.SignType.DETACHED;
        }

        return value;
    }

    /**
     * Ustawia typ podpisu.
     *
     * @param type
     *            {@link SignatureUtils.SignType}
     */
    public synchronized void setSignType(SignatureUtils.SignType type) {
        String value = null;

        if (type == null) {
            value = SIGN_TYPE_DEFAULT;
        } else {
            switch (type) {
                case IMPLICIT:
                    value = SIGN_TYPE_IMPLICIT;
                    break;
                case EXPLICIT:
                    value = SIGN_TYPE_EXPLICIT;
                    break;
                case ENVELOPING:
                    value = SIGN_TYPE_ENVELOPING;
                    break;
                case ENVELOPED:
                    value = SIGN_TYPE_ENVELOPED;
                    break;
                case DETACHED:
                    value = SIGN_TYPE_DETACHED;
                    break;
                default:
                    value = SIGN_TYPE_DEFAULT;
                    break;
            }
        }

        this.configuration.setProperty(SIGN_TYPE_KEY, value);
    }

    /**
     * Zwraca z pliku konfiguracyjnego ustawiony format struktury podpisu.
     *
     * @return {@link SignatureUtils.SignedDataFormat}
     */
    public synchronized SignatureUtils.SignedDataFormat getSignedDataFormat() {

        SignatureUtils.SignedDataFormat value = null;

        String key = this.configuration.getString(SIGN_FORMAT_KEY, SIGN_FORMAT_DEFAULT);

        if (key.equalsIgnoreCase(SIGN_FORMAT_XML)) {
            value = SignatureUtils.SignedDataFormat.XML;
        } else {
            value = SignatureUtils.SignedDataFormat.BINARY;
        }

        return value;
    }

    /**
     * Ustawia format struktury podpisu.
     *
     * @param format
     *            {@link SignatureUtils.SignedDataFormat}
     */
    public synchronized void setSignedDataFormat(SignatureUtils.SignedDataFormat format) {
        String value = null;
        if (format == null) {
            value = SIGN_FORMAT_DEFAULT;
        } else {
            switch (format) {
                case BINARY:
                    value = SIGN_FORMAT_BINARY;
                    break;
                case XML:
                    value = SIGN_FORMAT_XML;
                    break;
                default:
                    value = SIGN_FORMAT_DEFAULT;
                    break;
            }
        }

        this.configuration.setProperty(SIGN_FORMAT_KEY, value);
    }

    /**
     * Ustawia ostatnio u¿ywany katalog.
     *
     * @param path
     *            <i>String</i> ostatnio u¿ywany katalog
     */
    public synchronized void setLastUsedDir(String path) {
        if (path == null) {
            this.configuration.setProperty(LAST_USED_DIR_KEY,
                    LAST_USED_DIR_DEFAULT);
        } else {
            this.configuration.setProperty(LAST_USED_DIR_KEY, path);
        }
    }

    /**
     * Zwraca ostatnio u¿ywany katalog.
     *
     * @return <i>String</i> ostatnio u¿ywany katalog
     */
    public synchronized String getLastUsedDir() {
        return this.configuration.getString(LAST_USED_DIR_KEY,
                LAST_USED_DIR_DEFAULT);
    }

    /**
     * Zwraca informacjê czy wymagane s¹ certyfikaty kwalifikowane.
     *
     * @return <i>Boolean</i> czy wymagane s¹ certyfikaty kwalifikowane
     */
    public synchronized Boolean getRequiredQualified() {
        return this.configuration.getBoolean(REQUIRED_QUALIFIED_KEY, REQUIRED_QUALIFIED_DEFAULT);
    }

    /**
     * Ustawia informacjê czy wymagane s¹ certyfikaty kwalifikowane.
     *
     * @param value
     *            informacja czy wymagane s¹ certyfikaty kwalifikowane
     */
    public synchronized void setRequiredQualified(Boolean value) {
        if (value == null) {
            this.configuration.setProperty(REQUIRED_QUALIFIED_KEY,
                    REQUIRED_QUALIFIED_DEFAULT);
        } else {
            this.configuration.setProperty(REQUIRED_QUALIFIED_KEY, value);
        }
    }

    /**
     * Ustawia czy zapis zaszyfrowanego pliku powinien byæ wykonywany w
     * specyficznej lokalizacji.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy taki zapis ma byæ
     *            wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public void setSaveEncryptedToSpecifiedLocation(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY,
                    SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_DEFAULT);
        } else {
            this.configuration.setProperty(SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY, value);
        }
    }

    /**
     * Zwraca czy zapisywanie zaszyfrowanego pliku powinno byæ wykonywane w
     * specyficznej lokalizacji.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy taki zapis bêdzie
     *         wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public Boolean getSaveEncryptedToSpecifiedLocation() {

        return this.configuration.getBoolean(SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_KEY,
                SAVE_ENCRYPTED_TO_SPECIFIED_LOCATION_DEFAULT);
    }

    /**
     * Ustawia czy zapis podpisu powinien być wykonywany w specyficznej
     * lokalizacji.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy taki zapis ma być
     *            wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public void setSaveSignatureToSpecifiedLocation(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY,
                    SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_DEFAULT);
        } else {
            this.configuration.setProperty(SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY, value);
        }
    }

    /**
     * Zwraca czy zapis podpisu powinien być wykonywany w specyficznej
     * lokalizacji.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy taki zapis będzie
     *         wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public Boolean getSaveSignatureToSpecifiedLocation() {

        return this.configuration.getBoolean(SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_KEY,
                SAVE_SIGNATURE_TO_SPECIFIED_LOCATION_DEFAULT);
    }

    /**
     * Ustawia œcie¿kê do z³o¿eniowego pliku.
     * 
     * @param value
     *            œcie¿ka do z³o¿eniowego pliku.
     */
    public void setSaveSignatureLocation(String value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_SIGNATURE_LOCATION_KEY, "");
        } else {
            this.configuration.setProperty(SAVE_SIGNATURE_LOCATION_KEY, value);
        }
    }

    /**
     * Ustawia czy do nazwy pliku ma byæ do³¹czana data i czas podpisania.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy do nazwy pliku ma byæ
     *            do³¹czane data i czas podpisania, w przeciwnym wypadku
     *            <i>false</i>.
     */
    public void setSaveSignatureWithDate(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_SIGNATURE_WITH_DATE_KEY,
                    SAVE_SIGNATURE_WITH_DATE_DEFAULT);
        } else {
            this.configuration.setProperty(SAVE_SIGNATURE_WITH_DATE_KEY, value);
        }
    }

    /**
     * Zwraca czy do nazwy pliku ma byæ do³¹czana data i czas podpisania.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy do nazwy pliku ma byæ
     *         do³¹czane data i czas podpisania, w przeciwnym wypadku
     *         <i>false</i>.
     */
    public Boolean getSaveSignatureWithDate() {

        return this.configuration.getBoolean(SAVE_SIGNATURE_WITH_DATE_KEY,
                SAVE_SIGNATURE_WITH_DATE_DEFAULT);
    }

    /**
     * Zwraca œcie¿kê do z³o¿eniowego pliku.
     * 
     * @return <i>String</i> œcie¿ka do z³o¿eniowego pliku.
     */
    public String getSaveSignatureLocation() {

        return this.configuration.getString(SAVE_SIGNATURE_LOCATION_KEY,
                "");
    }

    /**
     * Ustawia wybrany serwer TSA.
     * 
     * @param value
     *            adres wybranego serwera TSA.
     */
    public void setSelectedTsaAddress(String value) {

        if (value == null) {
            this.configuration.setProperty(SELECTED_TSA_ADDRESS_KEY, null);
        } else {
            this.configuration.setProperty(SELECTED_TSA_ADDRESS_KEY, value);
        }
    }

    /**
     * 
     * @return zwraca wybrany serwer TSA.
     */
    public String getSelectedTsaAddress() {

        return this.configuration.getString(SELECTED_TSA_ADDRESS_KEY, null);
    }

    /**
     * 
     * @return zwraca adresy serwerów TSA.
     */
    public List<String> getTsaAddresses() {
        List<String> urls = new Vector<String>();

        String[] addresses = configuration.getStringArray(TSA_ADDRESSES_KEY);

        if (addresses != null && addresses.length > 0) {
            urls.addAll(Arrays.asList(addresses));
        }

        urls.addAll(loadDefaultTsaAddresses());

        urls = ListUtils2.normalizeStrings(urls);
        return urls;
    }

    private List<String> defaultTsaAddresses = null;

    private List<String> loadDefaultTsaAddresses() {
        if (defaultTsaAddresses != null) {
            return defaultTsaAddresses;
        }
        XMLConfiguration defaults = null;
        InputStream in = null;

        try {
            defaults = new XMLConfiguration();
            defaults.setDelimiterParsingDisabled(false);
            defaults.setListDelimiter((char) 0);
            defaults.setEncoding(ENCODING_UTF8);
            in = UserConfiguration.class.getClassLoader().getResourceAsStream("pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml");
            defaults.load(in);

            String[] stringArray = defaults.getStringArray(TSA_ADDRESSES_KEY);

            if (stringArray != null && stringArray.length > 0) {
                defaultTsaAddresses = Arrays.asList(stringArray);
                return defaultTsaAddresses;
            }
        } catch (ConfigurationException e) {
            LOG.error("B\u0142\u0105d podczas pobierania domy\u015blnej listy serwer\u00f3w znacznik\u00f3w czasu", e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        return Collections.EMPTY_LIST;
    }

    /**
     * Ustawia adresy serwerów TSA.
     * 
     * @param urls
     *            adresy serwerów TSA.
     */
    public void setTsaAddresses(List<String> urls) {

        List<String> newList = ListUtils2.normalizeStrings(urls);

        while (newList.size() > 8) {
            newList.remove(newList.size() - 1);
        }

        configuration.setProperty(TSA_ADDRESSES_KEY, newList);
    }

    /**
     * Zwraca informacjê, czy nale¿y zapisywaæ dane pod adresem zwróconym po
     * poprawnej weryfikacji.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy nale¿y zapisywaæ
     */
    public Boolean getExportDataAfterVerify() {

        return this.configuration.getBoolean(EXPORT_DATA_AFTER_VERIFY_KEY,
                EXPORT_DATA_AFTER_VERIFY_DEFAULT);
    }

    /**
     * Ustawia, czy nale¿y zapisywaæ dane po poprawnej weryfikacji
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy nale¿y zapisywaæ
     */
    public void setExportDataAfterVerify(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(EXPORT_DATA_AFTER_VERIFY_KEY,
                    EXPORT_DATA_AFTER_VERIFY_DEFAULT);
        } else {
            this.configuration.setProperty(EXPORT_DATA_AFTER_VERIFY_KEY, value);
        }
    }

    /**
     * Zwraca informacjê, czy dane maj¹ byæ eksportowane do katalogu z
     * plikiem podpisu
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy nale¿y eksportowaæ
     */
    public Boolean getExportDataToSignatureDir() {

        return this.configuration.getBoolean(EXPORT_DATA_TO_SIGNATURE_DIR_KEY,
                EXPORT_DATA_TO_SIGNATURE_DIR_DEFAULT);
    }

    /**
     * Ustawia czy zapisywaæ eksportowane dane do katalogu z plikiem
     * podpisu.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy nale¿y eksportowaæ
     * 
     */
    public void setExportDataToSignatureDir(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(EXPORT_DATA_TO_SIGNATURE_DIR_KEY,
                    EXPORT_DATA_TO_SIGNATURE_DIR_DEFAULT);
        } else {
            this.configuration.setProperty(EXPORT_DATA_TO_SIGNATURE_DIR_KEY, value);
        }
    }

    /**
     * Zwraca informacjê, czy dane maj¹ byæ eksportowane do okreœlonego
     * katalogu.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy nale¿y eksportowaæ
     */
    public Boolean getExportDataToSelectedDir() {

        return this.configuration.getBoolean(EXPORT_DATA_TO_SELECTED_DIR_KEY,
                EXPORT_DATA_TO_SELECTED_DIR_DEFAULT);
    }

    /**
     * Ustawia czy zapisywaæ eksportowane dane do okreœlonego katalogu.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy nale¿y eksportowaæ
     */
    public void setExportDataToSelectedDir(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(EXPORT_DATA_TO_SELECTED_DIR_KEY,
                    EXPORT_DATA_TO_SELECTED_DIR_DEFAULT);
        } else {
            this.configuration.setProperty(EXPORT_DATA_TO_SELECTED_DIR_KEY,
                    value);
        }
    }

    /**
     * Ustawia œcie¿kê do folderu, do którego maj¹ byæ eksportowane dane.
     * 
     * @param value
     *            œcie¿ka do folderu, do którego maj¹ byæ eksportowane dane.
     */
    public void setExportDataSelectedDir(String value) {

        if (value == null) {
            this.configuration.setProperty(EXPORT_DATA_SELECTED_DIR_KEY,
                    EXPORT_DATA_SELECTED_DIR_DEFAULT);
        } else {
            this.configuration.setProperty(EXPORT_DATA_SELECTED_DIR_KEY,
                    value);
        }
    }

    /**
     * Zwraca œcie¿kê do folderu, do którego maj¹ byæ eksportowane dane.
     * 
     * @return <i>String</i> œcie¿ka do folderu, do którego maj¹ byæ
     *         eksportowane dane.
     */
    public String getExportDataSelectedDir() {

        return this.configuration.getString(EXPORT_DATA_SELECTED_DIR_KEY,
                EXPORT_DATA_SELECTED_DIR_DEFAULT);
    }

    /**
     * Ustawia informacjê, czy weryfikowaæ zawartoœæ plików jar.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy nale¿y weryfikowaæ
     *            zawartoœæ
     */
    public void setVerifyJars(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(VERIFY_JARS_KEY,
                    VERIFY_JARS_DEFAULT);
        } else {
            this.configuration.setProperty(VERIFY_JARS_KEY, value);
        }
    }

    /**
     * Zwraca informacjê, czy weryfikowaæ zawartoœæ plików jar.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy nale¿y weryfikowaæ
     */
    public Boolean getVerifyJars() {

        return this.configuration.getBoolean(VERIFY_JARS_KEY,
                VERIFY_JARS_DEFAULT);
    }

    /**
     * Ustawia informacjê, czy wype³niaæ t³o guzików.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy nale¿y wype³niaæ t³o
     */
    public void setFillContentArea(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(FILL_CONTENT_AREA_KEY,
                    FILL_CONTENT_AREA_DEFAULT);
        } else {
            this.configuration.setProperty(FILL_CONTENT_AREA_KEY, value);
        }
    }

    /**
     * Zwraca informacjê, czy wype³niaæ t³o guzików.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy nale¿y wype³niaæ t³o
     */
    public Boolean getFillContentArea() {

        return this.configuration.getBoolean(FILL_CONTENT_AREA_KEY,
                FILL_CONTENT_AREA_DEFAULT);
    }

    /**
     * Zwraca informacjê, czy u¿ytkownik mo¿e zmieniaæ wygl¹d aplikacji.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy u¿ytkownik ma taka mo¿liwoœæ
     */
    public Boolean getAllowChange() {

        return this.configuration.getBoolean(ALLOW_CHANGE_KEY,
                ALLOW_CHANGE_DEFAULT);
    }

    /**
     * Ustawia informacjê, czy opuszczaj¹c aplikacjê u¿ytkownik potwierdza tê
     * decyzjê w okienku dialogowym.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy u¿ytkownik potwierdza
     *            decyzje o opuszczeniu aplikacji
     */
    public void setConfirmExit(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(CONFIRM_EXIT_KEY,
                    CONFIRM_EXIT_DEFAULT);
        } else {
            this.configuration.setProperty(CONFIRM_EXIT_KEY, value);
        }
    }

    public Boolean getEnableEffects() {

        return this.configuration.getBoolean(ENABLE_EFFECTS_KEY,
                ENABLE_EFFECTS_DEFAULT);
    }

    /**
     * Zwraca informacjê, czy opuszczaj¹c aplikacjê u¿ytkownik potwierdza tê
     * decyzjê w okienku dialogowym.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy u¿ytkownik potwierdza
     *         decyzje o opuszczeniu aplikacji
     */
    public Boolean getConfirmExit() {

        return this.configuration.getBoolean(CONFIRM_EXIT_KEY,
                CONFIRM_EXIT_DEFAULT);
    }

    /**
     * Ustawia œcie¿kê do zaszyfrowanego pliku.
     * 
     * @param value
     *            œcie¿ka do zaszyfrowanego pliku.
     */
    public void setSaveEncryptedLocation(String value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_ENCRYPTED_LOCATION_KEY, "");
        } else {
            this.configuration.setProperty(SAVE_ENCRYPTED_LOCATION_KEY, value);
        }
    }

    /**
     * Zwraca œcie¿kê do zaszyfrowanego pliku.
     * 
     * @return <i>String</i> œcie¿ka do zaszyfrowanego pliku.
     */
    public String getSaveEncryptedLocation() {

        return this.configuration.getString(SAVE_ENCRYPTED_LOCATION_KEY,
                "");
    }

    /**
     * Zwraca typ koperty u¿ywanej podczas szyfrowania danych.
     * 
     * @return <i>EnvelopeType</i> inclusive lub exclusive
     */
    public synchronized EnvelopeType getEnvelopeContentType() {

        String key = this.configuration.getString(ENVELOPE_CONTENT_TYPE_KEY,
                ENVELOPE_CONTENT_DEFAULT);

        EnvelopeType value = null;

        if (key.equalsIgnoreCase(ENVELOPE_CONTENT_INCLUSIVE)) {
            value = EnvelopeType.INCLUSIVE;
        } else if (key.equalsIgnoreCase(ENVELOPE_CONTENT_EXCLUSIVE)) {
            value = EnvelopeType.EXCLUSIVE;
        } else {
            value = EnvelopeType.INCLUSIVE;
        }

        return value;
    }

    /**
     * Ustawia typ koperty u¿ywanej podczas szyfrowania danych.
     * 
     * @param type
     *            {@link EnvelopeType}
     */
    public synchronized void setEnvelopeContentType(EnvelopeType type) {
        String value = null;

        if (type == null) {
            value = ENVELOPE_CONTENT_DEFAULT;
        } else {
            switch (type) {
                case INCLUSIVE:
                    value = ENVELOPE_CONTENT_INCLUSIVE;
                    break;
                case EXCLUSIVE:
                    value = ENVELOPE_CONTENT_EXCLUSIVE;
                    break;
                default:
                    value = ENVELOPE_CONTENT_DEFAULT;
                    break;
            }
        }

        this.configuration.setProperty(ENVELOPE_CONTENT_TYPE_KEY, value);
    }

    /**
     * Ustawia œcie¿kê do odszyfrowanego pliku.
     * 
     * @param value
     *            œcie¿ka do odszyfrowanego pliku.
     */
    public void setSaveDecryptedLocation(String value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_DECRYPTED_LOCATION_KEY, "");
        } else {
            this.configuration.setProperty(SAVE_DECRYPTED_LOCATION_KEY, value);
        }
    }

    /**
     * Zwraca œcie¿kê do odszyfrowanego pliku.
     * 
     * @return <i>String</i> œcie¿ka do odszyfrowanego pliku.
     */
    public String getSaveDecryptedLocation() {

        return this.configuration.getString(SAVE_DECRYPTED_LOCATION_KEY,
                "");
    }

    /**
     * Ustawia czy zapis odszyfrowanego pliku powinien byæ wykonywany w
     * specyficznej lokalizacji.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy taki zapis ma byæ
     *            wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public void setSaveDecryptedToSpecifiedLocation(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY,
                    SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_DEFAULT);
        } else {
            this.configuration.setProperty(SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY, value);
        }
    }

    /**
     * Zwraca czy zapisywanie odszyfrowanego pliku powinno byæ wykonywane w
     * specyficznej lokalizacji.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy taki zapis bêdzie
     *         wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public Boolean getSaveDecryptedToSpecifiedLocation() {

        return this.configuration.getBoolean(SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_KEY,
                SAVE_DECRYPTED_TO_SPECIFIED_LOCATION_DEFAULT);
    }

    /**
     * Ustawia opcjê pobierania certyfikatów z karty podczas szyfrowania.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy taka opcja ma byæ
     *            u¿ywana, w przeciwnym wypadku <i>false</i>.
     */
    public void setLoadCertificatesFromCard(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(LOAD_CERTIFICATES_FROM_CARD_KEY,
                    LOAD_CERTIFICATES_FROM_CARD_DEFAULT);
        } else {
            this.configuration.setProperty(LOAD_CERTIFICATES_FROM_CARD_KEY, value);
        }
    }

    /**
     * Zwraca czy pobierać certyfikaty z karty podczas szyfrowania.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy taka opcja ma być
     *         używana, w przeciwnym wypadku <i>false</i>.
     */
    public Boolean getLoadCertificatesFromCard() {

        return this.configuration.getBoolean(LOAD_CERTIFICATES_FROM_CARD_KEY,
                LOAD_CERTIFICATES_FROM_CARD_DEFAULT);
    }

    /**
     * Ustawia œcie¿kê do potwierdzenia ¿¹dania wydania znacznika czasu.
     * 
     * @param value
     *            œcie¿ka do potwierdzenia ¿¹dania wydania znacznika czasu.
     */
    public void setSaveTimestampLocation(String value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_TIMESTAMP_LOCATION_KEY, "");
        } else {
            this.configuration.setProperty(SAVE_TIMESTAMP_LOCATION_KEY, value);
        }
    }

    /**
     * Zwraca œcie¿kê do potwierdzenia ¿¹dania wydania znacznika czasu.
     * 
     * @return <i>String</i> œcie¿ka do potwierdzenia ¿¹dania wydania
     *         znacznika czasu.
     */
    public String getSaveTimestampLocation() {

        return this.configuration.getString(SAVE_TIMESTAMP_LOCATION_KEY,
                "");
    }

    /**
     * Ustawia czy zapis potwierdzenia ¿¹dania wydania znacznika czasu powinien
     * byæ wykonywany w specyficznej lokalizacji.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy taki zapis ma byæ
     *            wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public void setSaveTimestampToSpecifiedLocation(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY,
                    SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_DEFAULT);
        } else {
            this.configuration.setProperty(SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY, value);
        }
    }

    /**
     * Zwraca czy zapisywanie potwierdzenia ¿¹dania wydania znacznika czasu
     * powinno byæ wykonywane w specyficznej lokalizacji.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy taki zapis bêdzie
     *         wykonywany, w przeciwnym wypadku <i>false</i>.
     */
    public Boolean getSaveTimestampToSpecifiedLocation() {

        return this.configuration.getBoolean(SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_KEY,
                SAVE_TIMESTAMP_TO_SPECIFIED_LOCATION_DEFAULT);
    }

    /**
     * Ustawia czy podpisywać żądanie wydania znacznika czasu.
     * 
     * @param value
     *            <i>true</i> wtedy i tylko wtedy, gdy żądanie ma być
     *            podpisywane, w przeciwnym wypadku <i>false</i>.
     */
    public void setSignTimestampRequest(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(SIGN_TIMESTAMP_REQUEST_KEY,
                    SIGN_TIMESTAMP_REQUEST_DEFAULT);
        } else {
            this.configuration.setProperty(SIGN_TIMESTAMP_REQUEST_KEY, value);
        }
    }

    /**
     * Zwraca czy podpisywać żądanie wydania znacznika czasu.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy żądanie ma być
     *         podpisywane, w przeciwnym wypadku <i>false</i>.
     */
    public Boolean getSignTimestampRequest() {

        return this.configuration.getBoolean(SIGN_TIMESTAMP_REQUEST_KEY,
                SIGN_TIMESTAMP_REQUEST_DEFAULT);
    }

    /**
     * Ustawia czy u¿ywaæ interfejsu PKCS11 do obs³ugi drivera
     * cryptoki
     * 
     * @param value
     *            <i>Boolean</i> opcja aktywowana / nieaktywowana
     */
    public void setPkcs11Enabled(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(PKCS11_ENABLED_KEY,
                    PKCS11_ENABLED_DEFAULT);
        } else {
            this.configuration.setProperty(PKCS11_ENABLED_KEY, value);
        }
    }

    /**
     * Zwraca czy u¿ywaæ interfejsu PKCS11 do obs³ugi drivera
     * cryptoki
     * 
     * @return <i>Boolean</i> wartoœæ opcji
     */
    public Boolean getPkcs11Enabled() {

        return this.configuration.getBoolean(PKCS11_ENABLED_KEY,
                PKCS11_ENABLED_DEFAULT);
    }

    /**
     * Ustawia czy używać CryptoAPI
     * 
     * @param value
     *            <i>Boolean</i> opcja aktywowana / nieaktywowana
     */
    public void setCryptoApiEnabled(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(CRYPTO_API_ENABLED_KEY,
                    CRYPTO_API_ENABLED_DEFAULT);
        } else {
            this.configuration.setProperty(CRYPTO_API_ENABLED_KEY, value);
        }
    }

    /**
     * Zwraca czy używać CryptoAPI
     * 
     * @return <i>Boolean</i> wartoœæ opcji
     */
    public Boolean getCryptoApiEnabled() {

        return this.configuration.getBoolean(CRYPTO_API_ENABLED_KEY,
                CRYPTO_API_ENABLED_DEFAULT);
    }
    /**
     * Jedyna instancja singletona.
     */
    private static UserConfiguration instance = null;

    /**
     * Metoda pozwalająca pobrać instancję konfiguracji.
     * 
     * @return instancja konfiguracji.
     * 
     * @throws ConfigurationException
     */
    public static synchronized UserConfiguration getInstance()
            throws ConfigurationException {

        if (null == instance) {
            instance = new UserConfiguration();
        }
        return instance;
    }

    /**
     * Ustawia czy pozwalać użytkownikowi na rysowanie.
     */
    public void setAllowDrawing(Boolean value) {

        if (value == null) {
            this.configuration.setProperty(ALLOW_DRAWING_KEY, ALLOW_DRAWING_DEFAULT);
        } else {
            this.configuration.setProperty(ALLOW_DRAWING_KEY, value);
        }
    }

    /**
     * Zwraca czy użytkownik może rysować.
     * 
     * @return <i>true</i> wtedy i tylko wtedy, gdy u¿ytkownik ma taka mo¿liwoœæ
     */
    public Boolean getAllowDrawing() {

        return this.configuration.getBoolean(ALLOW_DRAWING_KEY, ALLOW_DRAWING_DEFAULT);
    }

    /**
     * Zwraca okres z jakim wykonywane jest sprawdzanie dostêpnoœci aktualizacji.
     */
    public UpdateCheckPeriod getUpdateCheckPeriod() {
        String periodString = configuration.getString(UPDATE_CHECK_PERIOD_KEY, UPDATE_CHECK_PERIOD_DEFAULT);

        if (UpdateCheckPeriod.NEVER.name().equalsIgnoreCase(periodString)) {
            return UpdateCheckPeriod.NEVER;
        }

        if (UpdateCheckPeriod.ONCE_PER_MONTH.name().equalsIgnoreCase(periodString)) {
            return UpdateCheckPeriod.ONCE_PER_MONTH;
        }

        if (UpdateCheckPeriod.ONCE_PER_WEEK.name().equalsIgnoreCase(periodString)) {
            return UpdateCheckPeriod.ONCE_PER_WEEK;
        }

        return UpdateCheckPeriod.ONCE_PER_DAY;
    }

    /**
     * Ustawia okres z jakim wykonywane jest sprawdzanie dostêpnoœci aktualizacji.
     */
    public void setUpdateCheckPeriod(UpdateCheckPeriod value) {
        if (value == null) {
            configuration.setProperty(UPDATE_CHECK_PERIOD_KEY, UPDATE_CHECK_PERIOD_DEFAULT);
        } else {
            configuration.setProperty(UPDATE_CHECK_PERIOD_KEY, value.name());
        }
    }

    /**
     * Zwraca datê ostatniego sprawdzania dostêpnoœci aktualizacji.
     */
    public Date getLastCheck() {

        Long lastCheckLong = configuration.getLong(LAST_CHECK_KEY, LAST_CHECK_DEFAULT);

        if (lastCheckLong == null || lastCheckLong < 0) {
            return null;
        } else {
            return new Date(lastCheckLong);
        }

    }

    /**
     * Ustawia datê ostatniego sprawdzania dostêpnoœci aktualizacji.
     */
    public void setLastCheck(Date value) {
        if (value == null) {
            configuration.setProperty(LAST_CHECK_KEY, LAST_CHECK_DEFAULT);
        } else {
            configuration.setProperty(LAST_CHECK_KEY, value.getTime());
        }
    }

    public String getDirectoryName() {
        return paths.getServerAddress();
    }

    public void setDefaultSignCertificate(X509Certificate cert) throws IOException, CertificateEncodingException {

        if (cert == null) {
            configuration.setProperty(DEFAULT_SIGN_CERTIFICATE_KEY, DEFAULT_SIGN_CERTIFICATE_NULL);
        } else {
            configuration.setProperty(DEFAULT_SIGN_CERTIFICATE_KEY, Base64.encode(cert.getEncoded()));
        }
    }

    public X509Certificate getDefaultSignCertificate() throws IOException, CertificateException {

        String value = configuration.getString(DEFAULT_SIGN_CERTIFICATE_KEY, DEFAULT_SIGN_CERTIFICATE_NULL);

        if (StringUtils.isNotBlank(value)) {
            byte[] bytes = Base64.decode(value);

            return (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(bytes));
        } else {
            return null;
        }
    }

    public void setDefaultSignCertificateUse(Boolean enabled) {
        if (enabled == null) {
            configuration.setProperty(DEFAULT_SIGN_CERTIFICATE_USE_KEY, DEFAULT_SIGN_CERTIFICATE_USE_DEFAULT);
        } else {
            configuration.setProperty(DEFAULT_SIGN_CERTIFICATE_USE_KEY, enabled);
        }
    }

    public Boolean getDefaultSignCertificateUse() {
        return configuration.getBoolean(DEFAULT_SIGN_CERTIFICATE_USE_KEY, DEFAULT_SIGN_CERTIFICATE_USE_DEFAULT);
    }

    public void setDefaultTimestampCertificate(X509Certificate certificate) throws IOException, CertificateEncodingException {
        if (certificate == null) {
            configuration.setProperty(DEFAULT_TIMESTAMP_CERTIFICATE_KEY, DEFAULT_TIMESTAMP_CERTIFICATE_NULL);
        } else {
            configuration.setProperty(DEFAULT_TIMESTAMP_CERTIFICATE_KEY, Base64.encode(certificate.getEncoded()));
        }
    }

    public X509Certificate getDefaultTimestampCertificate() throws IOException, CertificateException {
        String value = configuration.getString(DEFAULT_TIMESTAMP_CERTIFICATE_KEY, DEFAULT_TIMESTAMP_CERTIFICATE_NULL);

        if (StringUtils.isNotBlank(value)) {
            byte[] bytes = Base64.decode(value);

            return (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(bytes));
        } else {
            return null;
        }
    }

    public void setAskForSignReason(Boolean enabled) {
        if (enabled == null) {
            configuration.setProperty(ASK_FOR_SIGN_REASON_KEY, ASK_FOR_SIGN_REASON_DEFAULT);
        } else {
            configuration.setProperty(ASK_FOR_SIGN_REASON_KEY, enabled);
        }
    }

    public Boolean getAskForSignReason() {
        return configuration.getBoolean(ASK_FOR_SIGN_REASON_KEY, ASK_FOR_SIGN_REASON_DEFAULT);
    }

    public List<String> getDefaultSignReasons() {
        return DEFAULT_SIGN_REASONS;
    }

    public boolean isDefaultSignReason(String signReason) {
        if (signReason == null) {
            return false;
        } else {
            return DEFAULT_SIGN_REASONS.contains(signReason);
        }
    }

    public List<String> getDefinedSignReasons() {
        return (List) configuration.getList(DEFINED_SIGN_REASON_KEY, NO_DEFINED_SIGN_REASONS);
    }

    public boolean isDefinedSignReason(String signReason) {
        if (signReason == null) {
            return false;
        } else {
            return getDefinedSignReasons().contains(signReason);
        }
    }

    public void addDefinedSignReason(String s) {
        if (StringUtils.isBlank(s)) {
            return;
        }

        if (isDefaultSignReason(s)) {
            return;
        }

        List list = new ArrayList(configuration.getList(DEFINED_SIGN_REASON_KEY, NO_DEFINED_SIGN_REASONS));

        if (list.contains(s)) {
            return;
        }

        list.add(s);

        configuration.setProperty(DEFINED_SIGN_REASON_KEY, list);
    }

    public void removeDefinedSignReason(String s) {

        if (StringUtils.isBlank(s)) {
            return;
        }

        if (isDefaultSignReason(s)) {
            return;
        }

        List list = new ArrayList(configuration.getList(DEFINED_SIGN_REASON_KEY, NO_DEFINED_SIGN_REASONS));

        if (false == list.contains(s)) {
            return;
        }

        list.remove(s);

        configuration.setProperty(DEFINED_SIGN_REASON_KEY, list);
    }

    public void setUserCertificate(X509Certificate certificate) throws IOException, CertificateEncodingException {
        if (certificate == null) {
            configuration.setProperty(USER_CERTIFICATE_KEY, USER_CERTIFICATE_NULL);
        } else {
            configuration.setProperty(USER_CERTIFICATE_KEY, Base64.encode(certificate.getEncoded()));
        }
    }

    public X509Certificate getUserCertificate() throws IOException, CertificateException {
        String value = configuration.getString(USER_CERTIFICATE_KEY, USER_CERTIFICATE_NULL);

        if (StringUtils.isNotBlank(value)) {
            byte[] bytes = Base64.decode(value);

            return (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(bytes));
        } else {
            return null;
        }
    }

    public void setUserCertificatesFromLdap(Boolean enabled) {
        if (enabled == null) {
            configuration.setProperty(USER_CERTIFICATES_FROM_LDAP_KEY, USER_CERTIFICATES_FROM_LDAP_DEFAULT);
        } else {
            configuration.setProperty(USER_CERTIFICATES_FROM_LDAP_KEY, enabled);
        }
    }

    public Boolean getUserCertificatesFromLdap() {
        return configuration.getBoolean(USER_CERTIFICATES_FROM_LDAP_KEY, USER_CERTIFICATES_FROM_LDAP_DEFAULT);
    }

    public void setLdapConfiguration(LDAPConfiguration ldapConfiguration) {
        if (ldapConfiguration == null) {
            ldapConfiguration = DEFAULT_LDAP_CONFIGURATION;
        }

        if (ldapConfiguration == null) {
            configuration.clearProperty(LDAP_SERVER_NAME_KEY);
            configuration.clearProperty(LDAP_SERVER_HOSTNAME_KEY);
            configuration.clearProperty(LDAP_SERVER_PORT_KEY);
            configuration.clearProperty(LDAP_SERVER_BASE_DN_KEY);
            return;
        }

        configuration.setProperty(LDAP_SERVER_NAME_KEY, ldapConfiguration.getVisibleName());
        configuration.setProperty(LDAP_SERVER_HOSTNAME_KEY, ldapConfiguration.getHostname());
        configuration.setProperty(LDAP_SERVER_PORT_KEY, ldapConfiguration.getPort());
        configuration.setProperty(LDAP_SERVER_BASE_DN_KEY, ldapConfiguration.getBaseDN());
    }

    public LDAPConfiguration getLdapConfiguration() {
        String name = configuration.getString(LDAP_SERVER_NAME_KEY, null);
        String hostname = configuration.getString(LDAP_SERVER_HOSTNAME_KEY, null);
        int port = configuration.getInt(LDAP_SERVER_PORT_KEY, -1);
        String baseDn = configuration.getString(LDAP_SERVER_BASE_DN_KEY, null);
        LDAPConfiguration ldapConfiguration = null;

        if (getUserCertificatesFromLdap()) {
            try {
                return new LDAPConfiguration(name, hostname, port, baseDn);
            } catch (Exception e) {
                LOG.warn("B\u0142\u0105d podczas pobierania konfiguracji serwera LDAP (\"" + e.getMessage() + "\"). Zostanie zwr\u00f3cona pusta konfiguracja.");
            }
        }

        if (ldapConfiguration != null) {
            return ldapConfiguration;
        } else {
            return DEFAULT_LDAP_CONFIGURATION;
        }
    }

    public Boolean getShowQualifiedSelected() {
        return configuration.getBoolean(SHOW_QUALIFIED_SELECTED_KEY, SHOW_QUALIFIED_SELECTED_DEFAULT);
    }

    public void setShowQualifiedSelected(Boolean enabled) {
        if (enabled == null) {
            configuration.setProperty(SHOW_QUALIFIED_SELECTED_KEY, SHOW_QUALIFIED_SELECTED_DEFAULT);
        } else {
            configuration.setProperty(SHOW_QUALIFIED_SELECTED_KEY, enabled);
        }
    }

    public CommitmentType getCommitmentType() {
        String value = configuration.getString(COMMITMENT_TYPE_KEY, COMMITMENT_TYPE_NULL);
        CommitmentType commitmentType = null;

        if (value != null) {
            try {
                commitmentType = CommitmentType.valueOf(value);
            } catch (IllegalArgumentException iae) {
                LOG.error("Nie odnaleziono CommitmentTypeIndication odpowiadaj\u0105cego nazwie: " + value, iae);
            }
        }

        return commitmentType;
    }

    public void setCommitmentType(CommitmentType commitmentType) {
        if (commitmentType == null) {
            configuration.setProperty(COMMITMENT_TYPE_KEY, COMMITMENT_TYPE_NULL);
        } else {
            configuration.setProperty(COMMITMENT_TYPE_KEY, commitmentType.toString());
        }
    }

    public VerifyType getSignVerifyType() {
        String value = configuration.getString(SIGN_VERIFY_TYPE_KEY, SIGN_VERIFY_TYPE_DEFAULT.toString());

        try {
            return VerifyType.valueOf(value);
        } catch (IllegalArgumentException iae) {
            LOG.warn("Niepoprawna warto\u015b\u0107 wybranego ValidationDataFormat dla podpisu: " + value, iae);
            return SIGN_VERIFY_TYPE_DEFAULT;
        }
    }

    public void setSignVerifyType(VerifyType type) {
        if (type == null) {
            configuration.setProperty(SIGN_VERIFY_TYPE_KEY, SIGN_VERIFY_TYPE_DEFAULT);
        } else {
            configuration.setProperty(SIGN_VERIFY_TYPE_KEY, type.toString());
        }
    }

    public VerifyType getVerifyType() {
        String value = configuration.getString(VERIFY_TYPE_KEY, VERIFY_TYPE_DEFAULT.toString());

        try {
            return VerifyType.valueOf(value);
        } catch (IllegalArgumentException iae) {
            LOG.warn("Niepoprawna warto\u015b\u0107 wybranego ValidationDataFormat dla weryfikacji: " + value, iae);
            return VERIFY_TYPE_DEFAULT;
        }
    }

    public void setVerifyType(VerifyType type) {
        if (type == null) {
            configuration.setProperty(VERIFY_TYPE_KEY, VERIFY_TYPE_DEFAULT);
        } else {
            configuration.setProperty(VERIFY_TYPE_KEY, type.toString());
        }
    }

    public void setEnvelopedSignAllowed(Boolean enabled) {
        if (enabled == null) {
            configuration.setProperty(ENVELOPED_SIGN_ALLOWED_KEY, ENVELOPED_SIGN_ALLOWED_DEFAULT);
        } else {
            configuration.setProperty(ENVELOPED_SIGN_ALLOWED_KEY, enabled);
        }
    }

    public Boolean getEnvelopedSignAllowed() {
        return configuration.getBoolean(ENVELOPED_SIGN_ALLOWED_KEY, ENVELOPED_SIGN_ALLOWED_DEFAULT);
    }

    public void setUseEnhancedEnvelopedTransform(Boolean enabled) {
        if (enabled == null) {
            configuration.setProperty(USE_ENHANCED_ENVELOPED_TRANSFORM_KEY, USE_ENHANCED_ENVELOPED_TRANSFORM_DEFAULT);
        } else {
            configuration.setProperty(USE_ENHANCED_ENVELOPED_TRANSFORM_KEY, enabled);
        }
    }

    public Boolean getUseEnhancedEnvelopedTransform() {
        return configuration.getBoolean(USE_ENHANCED_ENVELOPED_TRANSFORM_KEY, USE_ENHANCED_ENVELOPED_TRANSFORM_DEFAULT);
    }

    public void setPdfSignAllowed(Boolean enabled) {
        if (enabled == null) {
            configuration.setProperty(PDF_SIGN_ALLOWED_KEY, PDF_SIGN_ALLOWED_DEFAULT);
        } else {
            configuration.setProperty(PDF_SIGN_ALLOWED_KEY, enabled);
        }
    }

    public Boolean getPdfSignAllowed() {
        return configuration.getBoolean(PDF_SIGN_ALLOWED_KEY, PDF_SIGN_ALLOWED_DEFAULT);
    }
}
