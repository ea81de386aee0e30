/*
 * Drives smart cards and HSM tokens through a native PKCS#11 library, using the IAIK wrapper for
 * raw sessions and object searches and IAIK JCE providers for key stores and keys. getInstance
 * creates an object per driver, shared per driver only in single-instance mode. initialize, called
 * directly or lazily through ensureIsInitialized, loads the module and registers one provider per
 * token slot in java.security.Security. Operations re-read the slot list through getSlots on every
 * call and pick tokens by serial number via cardNumberEquals, by label or by list position. They
 * work in sessions from getSession, which closeSession releases unless session caching is on. Key
 * lookups go from a certificate or public key to the private key with the same CKA_ID and confirm
 * the pair; deinitialize closes cached sessions, unregisters the providers and finalizes the
 * module.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.InitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.utils.RFC2253NameParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.key.KeyUtils;

/**
 * Holds one native module and its per-slot providers per object. Most operations lock the class
 * object rather than the instance, so those blocks run one at a time across all objects, even
 * objects for different drivers.
 */
public class UniPkcs11 {

    /**
     * Message lookups for exception texts. Each getString call uses its argument as the key in the
     * Messages bundle, and a key that is absent makes getString throw MissingResourceException.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/Messages");

    /**
     * Result of findCorrespondingKey: the private key found in the card key store together with
     * the alias it was read from. addCertificateToKey needs the alias so that setKeyEntry stores
     * the certificate under the existing key entry.
     */
    public static class PrivateKeyAndAlias {

        private PrivateKey privateKey = null;

        private String alias = null;

        public PrivateKeyAndAlias(PrivateKey privateKey, String alias) {
            this.privateKey = privateKey;
            this.alias = alias;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(PrivateKey privateKey) {
            this.privateKey = privateKey;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(UniPkcs11.class);

    /**
     * Native module handle, set by initialize and used by getSlots to list slots;
     * deinitialize(true) finalizes it and sets it back to null.
     */
    private Module pkcs11Module = null;

    /**
     * One JCE provider per slot. initializeProvidersForAllSlots fills it, getProvider adds to it
     * on demand and removeProviders empties it. Lookups use the Slot objects from later getSlots
     * calls, and several methods take the value as found, so they rely on the slot having been
     * present when its provider was created.
     */
    private Map<Slot, IAIKPkcs11> pkcs11Providers = new HashMap<Slot, IAIKPkcs11>();

    /**
     * Native library name or path given to getInstance. It is the key in instances, the
     * PKCS11_NATIVE_MODULE value for both the module and the providers, and the string that
     * isMozillaDriver inspects.
     */
    private String driver = null;

    /**
     * Position at which new providers are registered: 2 normally and -1 on an IBM JVM, where -1
     * makes initializeProvider append the provider with Security.addProvider. The
     * pkcs11.defaultProviderPosition property, when set, overrides it for each provider.
     */
    protected static int defaultProviderPosition = SystemUtils.IS_JAVA_VENDOR_IBM ? -1 : 2;

    /**
     * Sentinel for selectedSlot. With it getSlots keeps every slot that has a token; any other
     * value keeps only the slot whose PKCS#11 ID equals it.
     */
    public static long NO_SLOT_SELECTED = -1;

    private long selectedSlot = NO_SLOT_SELECTED;

    /**
     * Provider configuration shared by every provider this object creates. It is built on the
     * first initializeProvider call, and afterwards only SLOT_ID is rewritten before each new
     * IAIKPkcs11 is constructed.
     */
    private Properties pkcs11Properties = null;

    /**
     * Slot list taken once by initialize and used only to create the providers. The other methods
     * call getSlots again, so they see tokens inserted or removed since then.
     */
    private List<Slot> slots;

    /**
     * Per-driver cache consulted by getInstance only while useSingleInstance is true; deinitialize
     * removes the driver's entry when it finalizes the module.
     */
    private static Map<String, UniPkcs11> instances = new HashMap<String, UniPkcs11>();

    private boolean initialized = false;

    /**
     * Usage counter read by deinitialize: while single-instance mode is on and the counter is
     * above 1, deinitialize only decrements it. getInstance leaves it at 1 in both modes.
     */
    private int instancesCount = 0;

    /**
     * When true, getSession keeps one open session per Token in sessionCache and closeSession
     * leaves sessions open; only deinitialize closes them. The constructor reads it from the
     * pkcs11.cacheSession property, default false.
     */
    private boolean cacheSession = false;

    /**
     * Token-to-session map, filled by getSession only while cacheSession is true; deinitialize
     * closes the sessions it holds.
     */
    private Map<Token, Session> sessionCache = new HashMap<Token, Session>();

    /**
     * Global switch for getInstance: false, the default, makes every call build a new object; true
     * shares one object per driver name.
     */
    private static boolean useSingleInstance = false;

    /**
     * Builds or looks up an object for the driver under the class lock. It does not load the
     * module; that happens in initialize, called directly or by ensureIsInitialized on first use.
     * A blank driver makes the constructor throw IllegalArgumentException. In single-instance mode
     * two calls with "a.dll" return the same object, while "a.dll" and "A.dll" are different map
     * keys and give two objects.
     */
    public static UniPkcs11 getInstance(String driver) throws IOException, TokenException {
        synchronized (UniPkcs11.class) {
            UniPkcs11 instance = null;
            if (useSingleInstance) {
                /**
                 * Nowa instancja klasy tworzona zależnie od driver
                 */
                boolean hasInstance = instances.containsKey(driver);
                instance = instances.get(driver);
                if (hasInstance == false) {
                    log.info("Tworzenie nowej instancji dla sterownika {}", driver);
                    instance = new UniPkcs11(driver);
                    instances.put(driver, instance);
                }
                else {
                    log.debug("Instancja dla sterownika {} jest już utworzona", driver);
                }

                // The counter is reset to 1 however many callers share the object, so a later
                // deinitialize goes straight on to cleanup.
                instance.instancesCount = 1;
            }
            else {
                log.info("Tworzenie nowej instancji dla sterownika {}", driver);
                // Outside single-instance mode nothing is cached: each call returns a fresh object
                // with its own providers, and its counter goes from 0 to 1.
                instance = new UniPkcs11(driver);

                instance.instancesCount++;
            }

            return instance;
        }
    }

    /**
     * @return Returns the initialized.
     */
    private boolean isInitialized() {
        return initialized;
    }

    public Module getModule() {
        return pkcs11Module;
    }

    /**
     * Stores the driver and reads the session-caching flag. BooleanUtils.toBoolean treats "true",
     * "on" and "yes" in any case as true and anything else, including the "false" default, as
     * false. Nothing is loaded until initialize.
     */
    private UniPkcs11(String driver) {
        if (driver == null || driver.trim().equals("")) {
            throw new IllegalArgumentException("driver is null or empty");
        }

        this.driver = driver;

        cacheSession = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.cacheSession", "false"));
    }

    /**
     * Loads the native module through IAIKPkcs11.getModule and initializes it. It then collects
     * the slots that hold a token and registers a provider for each. It locks both the instance
     * and the class object, so it cannot overlap another object's initialize or any class-locked
     * operation.
     */
    public synchronized void initialize() throws IOException, TokenException {
        synchronized (UniPkcs11.class) {

            log.info("Inicjalizacja dla sterownika: {}", driver);

            log.debug("Tworzenie obiektu Module");
            Properties properties = new Properties();
            // The module properties name the native library; initializeProvider gives the same
            // driver string to each provider.
            properties.put("PKCS11_NATIVE_MODULE", driver);
            properties.put("MODULE_ALREADY_INITIALIZED", "ignore");

            // For drivers starting with softokn3 the library receives init parameters naming its
            // database directory, taken from pkcs11.mozilla.store. With the property unset the
            // string becomes configdir='c:/firefox-certstore' certPrefix='' keyPrefix=''
            // secmod='secmod.db'.
            if (isMozillaDriver(driver)) {
                String mozillaStoreDir = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.mozilla.store", "c:/firefox-certstore");
                properties.put("MODULE_INITIALIZATION_PARAMETERS", String.format("configdir='%s' certPrefix='' keyPrefix='' secmod='secmod.db'", mozillaStoreDir));
            }

            pkcs11Module = IAIKPkcs11.getModule(properties);

            try {
                log.debug("Inicjalizacja modułu PKCS#11");
                InitializeArgs args = null;

                // Null arguments request default initialization. PKCS11Exception is handled below;
                // any other TokenException leaves initialized false, so the next call tries again.
                pkcs11Module.initialize(args);
                log.debug("Inicjalizacja modułu PKCS#11 zakończona");
            }
            catch (PKCS11Exception e) {
                // CKR_CRYPTOKI_ALREADY_INITIALIZED is accepted, so a second object on a library
                // already initialized in this process, or a repeated initialize, carries on. Every
                // other error code is rethrown.
                if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                    throw e;
                }
            }
            // Set before getSlots runs, because getSlots calls ensureIsInitialized, which would
            // otherwise call initialize again from inside it.
            initialized = true;

            slots = getSlots();

            // Each slot found gets its own provider, registered in java.security.Security.
            initializeProvidersForAllSlots();
        }

    }
    
    /**
     * Case-insensitive prefix test on the whole driver string. "softokn3.dll" and "SOFTOKN3"
     * match, while "c:/nss/softokn3.dll" does not, because the path comes first. A match sends
     * certificate listing to the key-store route of getCertificatesExt2.
     */
    private boolean isMozillaDriver(String driver){
        return driver.toLowerCase().startsWith("softokn3");
    }

    /**
     * Creates and registers one provider per slot in the initialize snapshot and stores it by
     * slot. An entry already present for a slot is overwritten in the map, not unregistered.
     */
    private synchronized void initializeProvidersForAllSlots() throws TokenException {
        log.debug("Inicjalizacja providerów dla wszystkich znalezionych slotów");

        Iterator<Slot> iter = slots.iterator();
        while (iter.hasNext()) {
            Slot element = iter.next();
            IAIKPkcs11 provider = initializeProvider(element);
            pkcs11Providers.put(element, provider);
        }

        log.debug("Inicjalizacja zakończona");

    }

    /**
     * Builds an IAIKPkcs11 provider bound to one slot, gives it a login manager with PIN prompt
     * texts and registers it in java.security.Security. The caller stores the result; the two
     * callers are getProvider and initializeProvidersForAllSlots.
     */
    private IAIKPkcs11 initializeProvider(Slot slot) {
        // The properties object is created once and then shared, so these entries are set only on
        // the first call.
        if (null == pkcs11Properties) {
            pkcs11Properties = new Properties();
            pkcs11Properties.setProperty("PKCS11_NATIVE_MODULE", driver);
            pkcs11Properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
            pkcs11Properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
            pkcs11Properties.setProperty("SESSION_POOL_MAX_SIZE", "100");
            pkcs11Properties.setProperty("MULTI_THREAD_INIT", "true");
            pkcs11Properties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false");
        }

        // SLOT_ID is rewritten on the shared properties just before construction, so each provider
        // is built with the ID of the slot it serves. Slots 0 and 3, for example, get providers
        // created with "0" and "3".
        String slotId = Long.toString(slot.getSlotID());
        pkcs11Properties.setProperty("SLOT_ID", slotId);

        log.debug("Tworzenie providera dla slotu {}", slot.getSlotID());
        IAIKPkcs11 pkcs11Provider = new IAIKPkcs11(pkcs11Properties);
        log.debug("Tworzenie providera dla slotu {} zakończone", slot.getSlotID());

        pkcs11Provider.setModuleAlreadyInitialized("ignore");

        // Login settings for the provider's DefaultLoginManager: a passphrase dialog with Polish
        // prompt and wrong-PIN texts, where the $(TRIALS_LEFT) placeholder is left in the text as
        // given. The protected authentication path is switched off, both as an option and as a
        // forced mode.
        Properties loginProperties = new Properties();
        loginProperties.put("DEFAULT_PROMPT_DIALOG", "iaik.apps.util.passphrase.PassphraseDialog");
        loginProperties.put("DEFAULT_PROMPT_MESSAGE_PREFIX", "Proszę podać PIN");
        loginProperties.put("WRONG_PIN_WARNING", "Błędny PIN! Pozostało $(TRIALS_LEFT) prób");
        loginProperties.put("USE_PROTECTED_AUTHENTICATION_PATH", "false");
        loginProperties.put("FORCE_PROTECTED_AUTHENTICATION_PATH", "false");

        DefaultLoginManager loginManager = new DefaultLoginManager(loginProperties);

        pkcs11Provider.setLoginManager(loginManager);

        // Starts from the class-wide default and lets a non-blank pkcs11.defaultProviderPosition
        // property replace it for this provider. For example "5" gives position 5, while "abc"
        // fails Integer.parseInt, is logged and falls back to the default.
        int providerPosition = defaultProviderPosition;

        if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim().equals("")) {
            try {
                providerPosition = Integer.parseInt(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim());

            }
            catch (Exception e) {
                log.error("zła wartość parametru pl.pelritec.procertum.pkcs11.defaultProviderPosition");
                providerPosition = defaultProviderPosition;
            }
        }

        log.info("Rejestrowanie providera {} na pozycji {}", pkcs11Provider.getName(), providerPosition);

        // Security positions are 1-based: the default 2 puts the provider right after the first
        // installed one, and 0 or a position past the end appends it. A negative value, such as
        // the IBM default -1, uses addProvider, which also appends. Both calls leave the list
        // unchanged if a provider with the same name is already installed.
        if (providerPosition >= 0) {
            Security.insertProviderAt(pkcs11Provider, providerPosition);
        }
        else {
            Security.addProvider(pkcs11Provider);
        }

        return pkcs11Provider;

    }

    /**
     * Public cleanup entry point that takes an IAIK object argument and ignores it. Its signature
     * differs from Object.finalize(), so garbage collection never calls it. It runs a full
     * deinitialize, including module finalization.
     */
    public void finalize(iaik.pkcs.pkcs11.objects.Object o) throws TokenException {
        deinitialize(true);
    }

    /**
     * Metoda dezinicjalizuje obiekt instancji klasy UniPkcs11
     * na podstawie wartości parametru wywołującego dane parametry
     * są usuwane a obiekt dezinicjalizowany
     *
     * @param finalize przyjmuje wartość true to finalizacja obiektu
     */
    public void deinitialize(boolean finalize) throws TokenException {
        if (!initialized)
            return;
        if (isUseSingleInstance() && instancesCount > 1) {
            instancesCount--;
            return;
        }
        synchronized (UniPkcs11.class) {
            initialized = false;
            // Each cached session is closed with its errors logged, so one failing session does
            // not stop the rest or the provider removal.
            Iterator<Map.Entry<Token, Session>> it = sessionCache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Token, Session> pair = it.next();
                Session session = pair.getValue();
                try {
                    if (session != null)
                        session.closeSession();
                } catch (Exception e) {
                    log.error("", e);
                    session=null;
                }
                finally{
                    session=null;
                }
            }

            // Providers are removed before the module is finalized, so their session pools are
            // cleared while the library is still initialized.
            removeProviders();

            // With finalize false only the sessions and providers go. The module stays
            // initialized, and a later initialize meets CKR_CRYPTOKI_ALREADY_INITIALIZED, which it
            // accepts.
            if (finalize && instancesCount <= 1) {
                try {
                    if (pkcs11Module != null) {
                        pkcs11Module.finalize(null);
                        pkcs11Module = null;
                    }

                }
                catch (TokenException e) {
                    // A wrapped CKR_CRYPTOKI_NOT_INITIALIZED is logged as a warning and a
                    // non-PKCS#11 cause as an error; other PKCS#11 codes are not logged. None of
                    // them stops the steps that follow.
                    if (e.getEncapsulatedException() instanceof PKCS11Exception) {
                        if (((PKCS11Exception) e.getEncapsulatedException()).getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED) {
                            log.warn("", e);
                        }
                    }
                    else {
                        log.error("", e);
                    }

                }
                catch (Exception e) {
                    log.error("", e);
                }
                // Removing the entry makes the next getInstance in single-instance mode build a
                // fresh object for this driver.
                instances.remove(driver);

                instancesCount--;
            }
        }
    }

    /**
     * For each registered provider, clears its token manager's session pool and removes the
     * provider from java.security.Security by name. The map is then emptied, so getProvider would
     * create new providers.
     */
    private void removeProviders() {
        log.debug("Usuwanie providerów");

        Iterator<IAIKPkcs11> iter = pkcs11Providers.values().iterator();
        while (iter.hasNext()) {
            IAIKPkcs11 element = iter.next();
            element.getTokenManager().clearSessionPool(true);

            log.info("Usuwanie providera {}", element.getName());
            Security.removeProvider(element.getName());
        }
        pkcs11Providers.clear();

        log.debug("Usuwanie providerów zakończone");

    }

    /**
     * Get the slots having token present.
     *
     * @return the list of slots having token present.
     */
    private List<Slot> getSlots() {
        log.debug("Pobieranie listy slotów");

        List<Slot> slots = new ArrayList<Slot>();
        try {
            // During initialize the flag is already true, so this does not recurse; for any other
            // caller it loads the module on first use.
            ensureIsInitialized();

            // getSlotList(true) asks the module only for slots that currently hold a token.
            Slot[] slotsArray = pkcs11Module.getSlotList(true);

            for (int i = 0; i < slotsArray.length; i++) {
                Slot slot = slotsArray[i];
                if (selectedSlot != NO_SLOT_SELECTED) {
                    if (slot.getSlotID() == selectedSlot) {
                        log.debug("Znaleziono slot: {}", slot.getSlotID());
                        slots.add(slot);
                    }
                    else {
                        log.debug("Slot: {} pominięty", slot.getSlotID());

                    }
                }
                else {
                    log.debug("Znaleziono slot: {}", slot.getSlotID());
                    slots.add(slot);
                }

            }
        }
        catch (TokenException e) {
            log.error("Błąd podczas pobierania listy slotów", e);
        }

        log.debug("Pobieranie listy slotów zakończone. Liczba slotów: {}", slots.size());

        return slots;

    }

    /**
     * Uses the key-store listing for softokn3 drivers and the raw object search otherwise, then
     * keeps only the certificates. The method is instance-synchronized, and the listing methods
     * add the class lock.
     */
    public synchronized List<X509Certificate> getCertificates() throws TokenException, CertificateException {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        List<CertificateEntry> certsEntries = null;
        if(isMozillaDriver(driver)){
            certsEntries = getCertificatesExt2();
        }
        else{
            certsEntries = getCertificatesExt();
        }

        Iterator<CertificateEntry> iter = certsEntries.iterator();
        while (iter.hasNext()) {
            CertificateEntry element = iter.next();
            certs.add(element.getCertificate());
        }

        return certs;

    }
    
    /**
     * Lists certificates through each slot's JCE token key store instead of a raw object search.
     * It loads the store, walks its aliases, pairs each X.509 entry with the token info, then logs
     * the store out. Any failure, including a slot that has no provider in pkcs11Providers, is
     * logged and rethrown as a TokenException wrapping it.
     */
    public List<CertificateEntry> getCertificatesExt2() throws TokenException {
        log.debug("Wyszukiwanie certyfikatów");
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            List<CertificateEntry> certs = new ArrayList<CertificateEntry>();
            try {
                // Slots are listed again here rather than taken from the initialize snapshot, so
                // the loop follows the current set of tokens.
                Slot[] slots = getSlots().toArray(new Slot[] {});  
                for (int i = 0; i < slots.length; i++) {
                    Slot slot = slots[i];
                    
                    IAIKPkcs11 provider = pkcs11Providers.get(slot);
                    
            Enumeration aliases;
            TokenKeyStore cardKeyStore = provider.getTokenManager().getKeyStore();
            String providerName = provider.getName();
            // The store is loaded from a stream that holds the provider name in UTF-8, the same
            // way login and addCertificateToKey load it; here the password is null.
            cardKeyStore.load(new ByteArrayInputStream(providerName.getBytes("UTF-8")), null);
            aliases = cardKeyStore.aliases();
            while ( aliases.hasMoreElements() )
            {
                String alias = (String)aliases.nextElement();
                Certificate cert = cardKeyStore.getCertificate(alias);
                // Non-X.509 entries are skipped; each X.509 entry is given the TokenInfo of its
                // slot's token.
                if (cert instanceof X509Certificate) {
                                            X509Certificate x509Cert = (X509Certificate) cert;
                                            certs.add(new CertificateEntry(x509Cert, slot.getToken().getTokenInfo()));
                                }
            }
            cardKeyStore.logout();
                }
               

            }
            catch (Exception e) {
                log.error("", e);

                throw new TokenException(e);

            }
            log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", certs.size());

            return certs;

        }

    }
    /**
     * Same listing for a single slot. slotId is a position in the current getSlots list, not a
     * PKCS#11 slot ID: 0 means the first slot that holds a token. An index past the end throws
     * ArrayIndexOutOfBoundsException, which the catch wraps in a TokenException.
     */
    public List<CertificateEntry> getCertificatesExt2(int slotId) throws TokenException {
        log.debug("Wyszukiwanie certyfikatów");
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            List<CertificateEntry> certs = new ArrayList<CertificateEntry>();
            try {
                Slot[] slots = getSlots().toArray(new Slot[] {});  
                if(slots[slotId]==null){
                    throw new TokenException("Brak slotu o zadanym ID: "+slotId);
                }
                Slot slot = slots[slotId];
                IAIKPkcs11 provider = pkcs11Providers.get(slot);
                Enumeration aliases;
                TokenKeyStore cardKeyStore = provider.getTokenManager().getKeyStore();
                String providerName = provider.getName();
                    cardKeyStore.load(new ByteArrayInputStream(providerName.getBytes("UTF-8")), null);
                    aliases = cardKeyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = (String) aliases.nextElement();
                        Certificate cert = cardKeyStore.getCertificate(alias);
                        if (cert instanceof X509Certificate) {
                            X509Certificate x509Cert = (X509Certificate) cert;
                            certs.add(new CertificateEntry(x509Cert, slot.getToken().getTokenInfo()));

                        }

                    }
                    cardKeyStore.logout();

            } catch (Exception e) {
                log.error("", e);

                throw new TokenException(e);

            }
            log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", certs.size());

            return certs;
        }

    }

    /**
     * Lists the X.509 certificate objects on every token with a plain PKCS#11 search, one session
     * per token. Tokens that report CKR_TOKEN_NOT_RECOGNIZED or CKR_TOKEN_NOT_PRESENT when the
     * session is opened are skipped. Other session errors, search errors and certificate parse
     * errors propagate. softokn3 drivers go to getCertificatesExt2 instead.
     */
    public List<CertificateEntry> getCertificatesExt() throws TokenException, CertificateException {
        if(isMozillaDriver(driver)){
            return getCertificatesExt2();
        }

        log.debug("Wyszukiwanie certyfikatów");
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            List<CertificateEntry> certs = new ArrayList<CertificateEntry>();

            Slot[] slots = getSlots().toArray(new Slot[] {});

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();

                if (null != token) {
                    Session session = null;

                    try {
                        session = getSession(token);
                    }
                    catch (PKCS11Exception e) {
                        if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                            continue;
                        }
                        else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: {}", token.toString());
                            continue;
                        }
                        else {
                            log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                            throw e;
                        }
                    }

                    // A certificate template with no attribute values set matches every X.509
                    // public-key certificate object the session can see. PKCS#11 allows one active
                    // search per session, so findObjectsFinal has to run before the session serves
                    // another search.
                    session.findObjectsInit(new X509PublicKeyCertificate());

                    // Objects are fetched one per call and an empty array marks the end, so a
                    // token without certificates adds nothing.
                    iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);

                    while (objects.length > 0) {
                        X509PublicKeyCertificate cardCert = (X509PublicKeyCertificate) objects[0];
                        byte[] certBytes = cardCert.getValue().getByteArrayValue();

                        // The CKA_VALUE bytes hold the DER certificate and are parsed with the
                        // IAIK X509Certificate class. The entry also keeps the Token, which the
                        // getCertificatesExt2 entries do not.
                        X509Certificate foundCert = new iaik.x509.X509Certificate(certBytes);

                        CertificateEntry entry = new CertificateEntry(foundCert, token, token.getTokenInfo());
                        certs.add(entry);
                        objects = session.findObjects(1);
                    }

                    // Errors while ending the search or releasing the session are only logged, so
                    // the certificates already collected are still returned. With caching on,
                    // closeSession leaves the session open.
                    try {
                        session.findObjectsFinal();
                    }
                    catch (Exception e) {
                        log.error("Błąd podczas zamykania sesji", e);
                    }
                    try {
                        closeSession(session);
                    }
                    catch (Exception e) {
                        log.error("Błąd podczas zamykania sesji", e);
                    }
                }

            }
            log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", certs.size());

            return certs;

        }

    }

    /**
     * Single-slot version of the raw search; slotId is an index into the current getSlots list,
     * not a PKCS#11 slot ID. Unlike the all-slots variant, an unrecognized or absent token raises
     * a TokenException instead of being skipped. An index out of range throws
     * ArrayIndexOutOfBoundsException, unwrapped.
     */
    public List<CertificateEntry> getCertificatesExt(int slotId) throws TokenException, CertificateException {
        if(isMozillaDriver(driver)){
            return getCertificatesExt2(slotId);
        }
        
        log.debug("Wyszukiwanie certyfikatów");
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            List<CertificateEntry> certs = new ArrayList<CertificateEntry>();

            Slot[] slots = getSlots().toArray(new Slot[] {});
            
            Slot slot = slots[slotId];
            Token token = slot.getToken();

            if (null == token) {
                throw new TokenException("brak tokenu dla slotu: " + slotId);
            }

            Session session = null;

            try {
                session = getSession(token);
            }
            catch (PKCS11Exception e) {
                if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    throw new TokenException("Nierozpoznany token: "+token.toString());
                }
                else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                    log.debug("Nieobecny token: {}", token.toString());
                    throw new TokenException("Nieobecny token: "+token.toString());
                    
                }
                else {
                    log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }
            }

            session.findObjectsInit(new X509PublicKeyCertificate());

            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);

            while (objects.length > 0) {
                X509PublicKeyCertificate cardCert = (X509PublicKeyCertificate) objects[0];
                byte[] certBytes = cardCert.getValue().getByteArrayValue();

                X509Certificate foundCert = new iaik.x509.X509Certificate(certBytes);

                CertificateEntry entry = new CertificateEntry(foundCert, token, token.getTokenInfo());
                certs.add(entry);
                objects = session.findObjects(1);
            }

            try {
                session.findObjectsFinal();
            }
            catch (Exception e) {
                log.error("Błąd podczas zamykania sesji", e);
            }
            try {
                closeSession(session);
            }
            catch (Exception e) {
                log.error("Błąd podczas zamykania sesji", e);
            }

            
            log.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", certs.size());

            return certs;

        }

    }

    /**
     * Runs initialize on first use and wraps any failure, checked or unchecked, in a
     * TokenException, so callers see one exception type.
     */
    private void ensureIsInitialized() throws TokenException {
        if (false == isInitialized()) {
            try {
                initialize();
            }
            catch (Exception e) {
                log.error("Błąd podczas inicjowania UniPkcs11", e);
                throw new TokenException(e);
            }
        }
    }

    /**
     * With caching on, the session belongs to sessionCache and stays open for the next getSession;
     * only deinitialize closes it.
     */
    private void closeSession(Session session) throws TokenException {
        if (false == cacheSession) {
            session.closeSession();

        }

    }

    /**
     * Read-only variant, used for searches and key lookups.
     */
    private Session getSession(Token token) throws TokenException {
        return getSession(token,false);

    }
    /**
     * Returns the cached session for the token when caching is on; otherwise it opens a serial
     * session that is read-write only when asked. The cache is keyed by Token alone, so a session
     * first opened read-only is handed out later even to callers that ask for read-write. Open
     * failures such as CKR_TOKEN_NOT_PRESENT arrive as PKCS11Exception, which callers test by
     * error code.
     */
    private Session getSession(Token token,boolean readWrite) throws TokenException {
        log.debug("Pobieranie sesji");

        if (cacheSession == true && sessionCache.containsKey(token) == true) {
            log.debug("Sesja pobrana z cache");
            return sessionCache.get(token);

        }

        log.debug("Otwieranie sesji tokenu: {}", token.toString());
        Session session = null;
        if(readWrite)
             session = token.openSession(true, true, null, null);
        else
            session = token.openSession(true, false, null, null);

        log.debug("Otwieranie sesji zakończone");

        if (cacheSession == true) {
            sessionCache.put(token, session);

        }

        return session;
    }

    /**
     * Finds the on-card private key for a public key by trying each current slot in turn through
     * findPrivateKey, and returns the first hit or null when no slot has one. Unrecognized or
     * absent tokens are skipped; any other error is logged and rethrown. The finally block
     * releases each slot's session, also when the key is returned.
     */
    public PrivateKey getPrivateKey(PublicKey publicKey, char[] pin) throws TokenException, Exception {
        if (publicKey == null) {
            throw new IllegalArgumentException("publicKey is null");
        }
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla klucza publicznego: {}", publicKey.getAlgorithm());

            List<Slot> slots = getSlots();
            Iterator<Slot> iterator = slots.iterator();
            while (iterator.hasNext()) {
                Slot slot = iterator.next();

                Token token = null;
                Session session = null;

                try {
                    token = slot.getToken();

                    try {
                        session = getSession(token);
                    }
                    catch (PKCS11Exception e) {
                        if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                            continue;
                        }
                        else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: {}", token.toString());
                            continue;
                        }
                        else {
                            log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                            throw e;
                        }
                    }

                    PrivateKey privateKey = findPrivateKey(token, session, slot, publicKey, pin);

                    if (privateKey != null) {
                        return privateKey;
                    }
                }
                catch (TokenException e) {
                    log.error("", e);
                    throw e;
                }
                catch (Exception e) {
                    log.error("", e);
                    throw e;
                }
                finally {
                    if (session != null) {
                        try {
                            closeSession(session);
                        }
                        catch (TokenException e) {
                            log.error("Błąd podczas zamykania sesji", e);
                        }
                    }
                    
                }

            }

            return null;

        }

    }

    /**
     *
     * @param publicKey
     * @param cardSerialNumber not null
     * @param pin
     * @return
     * @throws Exception
     */
    public PrivateKey getPrivateKey(PublicKey publicKey, String cardSerialNumber, char[] pin) throws Exception {
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("card serial number cannot be empty or null");
        }
        if (publicKey == null) {
            throw new IllegalArgumentException("publicKey is null");
        }
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla klucza publicznego: {}", publicKey.getAlgorithm());

            List<Slot> slots = getSlots();
            Iterator<Slot> iterator = slots.iterator();
            while (iterator.hasNext()) {
                Slot slot = iterator.next();

                Token token = null;
                Session session = null;

                try {
                    token = slot.getToken();
                    if (equalsValues(cardSerialNumber, token.getTokenInfo().getSerialNumber()) == false) {
                        continue;
                    }
                    try {
                        session = getSession(token);
                    }
                    catch (PKCS11Exception e) {
                        if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                            continue;
                        }
                        else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: {}", token.toString());
                            continue;
                        }
                        else {
                            log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                            throw e;
                        }
                    }

                    PrivateKey privateKey = findPrivateKey(token, session, slot, publicKey, pin);

                    if (privateKey != null) {
                        return privateKey;
                    }
                }
                catch (TokenException e) {
                    log.error("", e);
                    throw e;
                }
                catch (Exception e) {
                    log.error("", e);
                    throw e;
                }
                finally {
                    if (session != null) {
                        try {
                            closeSession(session);
                        }
                        catch (TokenException e) {
                            log.error("Błąd podczas zamykania sesji", e);
                        }
                    }

                }

            }

            return null;

        }

    }

    /**
     * The first value is trimmed to empty and the second to null, so a blank token serial becomes
     * null and never equals anything.
     */
    private boolean equalsValues(String val1, String val2) throws TokenException {
        return StringUtils.trimToEmpty(val1).equals(StringUtils.trimToNull(val2));
    }

    /**
     * Two-stage lookup inside an already open session. Stage one walks all public-key objects and
     * compares each one's encoded form with the wanted key. On a match it logs in and searches for
     * the private key that carries the same CKA_ID. Stage two, only with
     * pkcs11.find.checkAllPrivateKeys on, logs in and tests every private key. A candidate is
     * returned only when KeyUtils.isKeyPair accepts it; otherwise the result is null.
     */
    private PrivateKey findPrivateKey(Token token, Session session, Slot slot, PublicKey publicKey, char[] pin) throws NoSuchAlgorithmException, TokenException,
            CertificateException, RFC2253NameParserException, CodingException, KeyStoreException, UnsupportedEncodingException, IOException, UnrecoverableKeyException,
            InvalidKeySpecException {

        // inFind tracks whether a search is active, so that one findObjectsFinal runs per
        // findObjectsInit, either here or in the finally block; loggedIn limits login to once per
        // call.
        boolean inFind = false;
        boolean loggedIn = false;

        try {
            IAIKPkcs11 provider = getProvider(slot);

            iaik.pkcs.pkcs11.objects.Object objects[] = null;
            // Budowa szablonu klucza publicznego
            iaik.pkcs.pkcs11.objects.PublicKey templatePublicKey = new iaik.pkcs.pkcs11.objects.PublicKey();

            // A public-key template with nothing set matches every public-key object visible in
            // the session.
            session.findObjectsInit(templatePublicKey);
            inFind = true;

            log.debug("Wyszukiwanie klucza publicznego {} w slocie {}", publicKey.getAlgorithm(), slot.getSlotID());

            objects = session.findObjects(1);

            while (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
                iaik.pkcs.pkcs11.objects.Object cardObject = objects[0];
                iaik.pkcs.pkcs11.objects.PublicKey cardPublicKey = (iaik.pkcs.pkcs11.objects.PublicKey) cardObject;

                log.debug("Znaleziono klucz publiczny o CKA_ID {}", cardPublicKey.getId());

                // The card object is wrapped as a JCE key so its encoding can be compared byte for
                // byte with the caller's key; keys of equal value but different encodings do not
                // match.
                IAIKPKCS11PublicKey key = IAIKPKCS11PublicKey.create(provider.getTokenManager(), cardPublicKey);
                if (Arrays.equals(key.getEncoded(), publicKey.getEncoded()) == true) {
                    log.debug("Klucz publiczny jest taki sam jak poszukiwany klucz");

                    // The public-key search is ended first, because a session allows only one
                    // active search and the private-key search starts next.
                    if (inFind == true) {
                        session.findObjectsFinal();
                        inFind = false;
                    }

                    log.debug("Wyszukiwanie klucza prywatnego o CKA_ID {}", cardPublicKey.getId());
                    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new iaik.pkcs.pkcs11.objects.PrivateKey();

                    // The private-key template carries only CKA_ID, copied from the matched public
                    // key, so any private key with that ID matches.
                    privateKeyTemplate.getId().setByteArrayValue(cardPublicKey.getId().getByteArrayValue());

                    // Login happens just before the first private-key search, because private keys
                    // are normally private objects that a token shows only to a logged-in user;
                    // see login for pinpad versus PIN.
                    if (!loggedIn) {
                        /*
                         * Tu pobierany jest kod PIN
                         */
                        login(provider, session, pin);
                        loggedIn = true;
                    }

                    session.findObjectsInit(privateKeyTemplate);
                    inFind = true;

                    objects = session.findObjects(1);
                    if (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                        IAIKPKCS11PrivateKey iaikKey = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) objects[0]);
                        byte[] privKeyId = iaikKey.getKeyID();
                        // The shared ID is not taken as proof: KeyUtils.isKeyPair must confirm the
                        // pair, and on a mismatch the case is logged and the scan goes on.
                        if (KeyUtils.isKeyPair(iaikKey, publicKey)) {
                            log.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego. CKA_ID = {}", HexUtil.bytesToHex(privKeyId));
                            return iaikKey;
                        }
                        else {
                            log.error("Klucze oznaczone tymi samymi ID nie stanowią pary kluczy! CKA_ID = {}", HexUtil.bytesToHex(privKeyId));
                        }
                    }
                    else {
                        log.warn("Klucz prywatny odpowiadający kluczowi publicznemu o CKA_ID {} nie został odnaleziony", HexUtil.bytesToHex(cardPublicKey.getId().getByteArrayValue()));
                    }
                }
                else {
                    log.debug("Klucz publiczny nie jest taki sam jak poszukiwany klucz");
                }

                // After a matched public key the active search is the private-key one, so this
                // fetch returns private keys or nothing, and the instanceof test in the loop
                // condition then ends the walk.
                objects = session.findObjects(1);
            }

            // Closes whichever search is still active before stage two starts a new one.
            if (inFind) {
                session.findObjectsFinal();
                inFind = false;
            }

            /**
             * Niektóre smartkarty nie wspierają atrybutów publicznych kluczy niezbędnych do ich odnalezienia
             * W takim przypadku można spróbować pobrać wszystkie klucze z karty i sprawdzić, czy odpowiadają wyszukiwanemu
             *
             */
            boolean checkAllPrivateKeys = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.find.checkAllPrivateKeys", "false"));
            // The setting is read on each call and defaults to false. The walk below costs one
            // isKeyPair check per private key and stops at the first pair it finds.
            if(checkAllPrivateKeys){
                if (!loggedIn) {
                    /*
                     * Tu pobierany jest kod PIN
                     */
                    login(provider, session, pin);
                    loggedIn = true;
                }

                iaik.pkcs.pkcs11.objects.PrivateKey templateKey = new iaik.pkcs.pkcs11.objects.PrivateKey();

                session.findObjectsInit(templateKey);
                inFind = true;

                log.debug("Przeszukiwanie wszytkich kluczy prywatnych odpowiadajcych kluczowi publicznemu {} w slocie {}", publicKey.getAlgorithm(), slot.getSlotID());
                objects = session.findObjects(1);
                while (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                    iaik.pkcs.pkcs11.objects.Object cardObject = objects[0];
                    IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) cardObject);
                    IAIKPKCS11PrivateKey iaikKey = key;
                    byte[] privKeyId = iaikKey.getKeyID();
                    if (KeyUtils.isKeyPair(key, publicKey)) {
                        log.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego. CKA_ID = {}", HexUtil.bytesToHex(privKeyId));
                        return key;
                    }

                    objects = session.findObjects(1);
                }

            }

            log.debug("Klucz prywatny odpowiadając kluczowi publicznemu {} nie został odnaleziony w slocie {}", publicKey.getAlgorithm(), slot.getSlotID());

        }
        finally {
            if (inFind) {
                try {
                    session.findObjectsFinal();

                }
                catch (TokenException e) {
                    log.error("Błąd podczas wywołania findObjectsFinal()", e);
                }
            }
        }

        return null;
    }

    /**
     * Searches only the first slot whose trimmed token label equals label exactly. That slot
     * decides the result, so null is returned even if another slot with the same label holds the
     * key. An empty slot list throws IllegalArgumentException, and a label that matches no slot
     * returns null.
     */
    public PrivateKey getPrivateKey(X509Certificate cert, String label, char[] pin) throws TokenException, Exception {
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        if (label == null || label.equals("")) {
            throw new IllegalArgumentException("label is null");
        }
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}, oraz slotu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), label);

            List<Slot> slots = getSlots();
            if (CollectionUtils.isEmpty(slots)) {
                throw new IllegalArgumentException("slot list is empty");
            }

            Slot slot = null;

            for (int i = 0; i < slots.size(); i++) {
                slot = slots.get(i);

                // PKCS#11 token labels are blank-padded fixed-length fields, hence the trim; the
                // comparison itself is exact and case-sensitive.
                if (slot.getToken().getTokenInfo().getLabel().trim().equals(label)) {
                    log.debug("Znaleziono pasujacy slot, Label: {}", label);

                    PrivateKey privateKey = getPrivateKey(slot, cert, pin);
                    return privateKey;
                }
            }

            return null;

        }

    }

    /**
     * Tries every current slot through the per-slot lookup and returns the first key found, or
     * null.
     */
    public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws TokenException, Exception {
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            log.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

            List<Slot> slots = getSlots();
            Iterator<Slot> iterator = slots.iterator();
            while (iterator.hasNext()) {
                Slot slot = iterator.next();

                PrivateKey privateKey = getPrivateKey(slot, cert, pin);

                if (privateKey != null) {
                    return privateKey;
                }

            }

            return null;

        }

    }

    /**
     * Opens a read-only session on the slot's token and runs the certificate-based findPrivateKey.
     * An unrecognized or absent token returns null so the caller moves on to the next slot. Other
     * errors are logged and rethrown, and closeSession always releases the session.
     */
    private PrivateKey getPrivateKey(Slot slot, X509Certificate cert, char[] pin) throws Exception {

        Token token = null;
        Session session = null;

        try {
            token = slot.getToken();

            try {
                session = getSession(token);
            }
            catch (PKCS11Exception e) {
                if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    return null;
                }
                else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                    log.debug("Nieobecny token: {}", token.toString());
                    return null;
                }
                else {
                    log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }
            }

            PrivateKey privateKey = findPrivateKey(token, session, slot, cert, pin);

            if (privateKey != null) {
                return privateKey;
            }
        }
        catch (TokenException e) {
            log.error("", e);
            throw e;
        }
        catch (Exception e) {
            log.error("", e);
            throw e;
        }
        finally {
            if (session != null) {
                try {
                    closeSession(session);
                }
                catch (TokenException e) {
                    log.error("Błąd podczas zamykania sesji", e);
                }
            }
        }

        return null;

    }

    /**
     * Certificate-based lookup: finds the certificate object by issuer and serial number and
     * re-checks those fields after parsing it. It then searches for the private key with the
     * certificate's CKA_ID and checks the pair with KeyUtils.isKeyPair. If that yields nothing, it
     * falls back to the public-key lookup with the certificate's public key. That lookup keeps its
     * own login flag, so login may run a second time.
     */
    private PrivateKey findPrivateKey(Token token, Session session, Slot slot, X509Certificate cert, char[] pin) throws NoSuchAlgorithmException, TokenException,
            CertificateException, RFC2253NameParserException, CodingException, KeyStoreException, UnsupportedEncodingException, IOException, UnrecoverableKeyException,
            InvalidKeySpecException {

        boolean inFind = false;
        boolean loggedIn = false;

        try {
            IAIKPkcs11 provider = getProvider(slot);

            iaik.pkcs.pkcs11.objects.Object objects[] = null;
            // Budowa szablonu certyfikatu
            X509PublicKeyCertificate templateCert = new X509PublicKeyCertificate();

            // Wyznaczanie identyfikatora PKCS11 wydawcy
            Name issuer = null;
            try {
                // The issuer is re-encoded through IAIK's Name, so the CKA_ISSUER template value
                // is that DER form; a decoding failure becomes a TokenException.
                issuer = new Name(cert.getIssuerX500Principal().getEncoded());
            }
            catch (CodingException e) {
                log.error("Błąd dekodowania certyfikatu", e);
                throw new TokenException(e);
            }
            // The serial number goes in as BigInteger.toByteArray, the minimal two's-complement
            // form. Serial 255 becomes the two bytes 00 FF and serial 127 the single byte 7F, so
            // the card must store the serial in that same form to match.
            templateCert.getIssuer().setByteArrayValue(issuer.getEncoded());

            // Numer seryjny
            templateCert.getSerialNumber().setByteArrayValue(cert.getSerialNumber().toByteArray());

            // Ustawienie kryteriów wyszukiwania
            session.findObjectsInit(templateCert);
            inFind = true;

            log.debug("Wyszukiwanie certyfikatu {} w slocie {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), slot.getSlotID());

            // Only the first search result is examined. When it is missing or not a certificate,
            // the method goes straight to the fallback.
            objects = session.findObjects(1);

            if (objects.length > 0 && objects[0] instanceof X509PublicKeyCertificate) {
                iaik.pkcs.pkcs11.objects.Object cardObject = objects[0];
                X509PublicKeyCertificate cardCert = (X509PublicKeyCertificate) cardObject;
                byte[] certBytes = cardCert.getValue().getByteArrayValue();

                X509Certificate foundCert = new iaik.x509.X509Certificate(certBytes);

                // The match is checked again on the parsed certificate: issuers as RFC 2253
                // strings from the same Name class, serials as raw bytes. A mismatch skips to the
                // fallback.
                String foundIssuer = new Name(foundCert.getIssuerX500Principal().getEncoded()).getRFC2253String();
                byte[] foundSN = foundCert.getSerialNumber().toByteArray();
                String templateIssuer = new Name(templateCert.getIssuer().getByteArrayValue()).getRFC2253String();
                byte[] templateSN = templateCert.getSerialNumber().getByteArrayValue();

                if (foundIssuer.equals(templateIssuer) && Arrays.equals(foundSN, templateSN)) {
                    if (inFind == true) {
                        session.findObjectsFinal();
                        inFind = false;
                    }

                    log.debug("Wyszukiwanie klucza prywatnego o CKA_ID {}", cardCert.getId());
                    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new iaik.pkcs.pkcs11.objects.PrivateKey();

                    privateKeyTemplate.getId().setByteArrayValue(cardCert.getId().getByteArrayValue());

                    if (!loggedIn) {
                        /*
                         * Tu pobierany jest kod PIN
                         */
                        login(provider, session, pin);
                        loggedIn = true;
                    }

                    session.findObjectsInit(privateKeyTemplate);
                    inFind = true;

                    objects = session.findObjects(1);

                    if (objects.length > 0 && objects[0] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                        IAIKPKCS11PrivateKey iaikKey = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), (iaik.pkcs.pkcs11.objects.PrivateKey) objects[0]);

                        byte[] privKeyId = iaikKey.getKeyID();

                        // The pair is confirmed against the certificate's public key, so a private
                        // key that only shares the CKA_ID is rejected and logged.
                        if (KeyUtils.isKeyPair(iaikKey, cert.getPublicKey())) {
                            log.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego certyfikatu. CKA_ID = {}", HexUtil.bytesToHex(privKeyId));
                            return iaikKey;
                        }
                        else {
                            log.error("Klucze oznaczone tymi samymi ID nie stanowią pary kluczy! CKA_ID = {}", HexUtil.bytesToHex(privKeyId));
                        }
                    }
                    else {
                        log.warn("Klucz prywatny odpowiadający certyfikatowi o CKA_ID {} nie został odnaleziony", HexUtil.bytesToHex(cardCert.getId().getByteArrayValue()));
                    }

                }
            }
            else {
                log.debug("Certyfikat {} nie został odnaleziony w slocie {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), slot.getSlotID());
            }

            if (inFind) {
                session.findObjectsFinal();
                inFind = false;
            }

            // Reached whenever the certificate route returned nothing: the certificate was absent,
            // or its CKA_ID led to no private key or to one that does not pair with it.
            PrivateKey privateKey = findPrivateKey(token, session, slot, cert.getPublicKey(), pin);
            if (privateKey != null) {
                return privateKey;
            }

            log.debug("Klucz prywatny odpowiadając certyfikatowi {} nie został odnaleziony w slocie {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), slot.getSlotID());
        }
        finally {
            if (inFind) {
                try {
                    session.findObjectsFinal();

                }
                catch (TokenException e) {
                    log.error("Błąd podczas wywołania findObjectsFinal()", e);
                }
            }
        }

        return null;
    }

    /**
     * Logs the user in by one of two routes. With pkcs11.usePinPad on (default true) and a token
     * that reports a protected authentication path and requires login, the session logs in with no
     * PIN, so the reader collects it. Otherwise the PIN is set on the provider, and the provider's
     * key store is loaded with it from a stream that holds the provider name.
     */
    private void login(IAIKPkcs11 provider, Session session, char[] pin) throws NoSuchAlgorithmException, CertificateException, TokenException, IOException {

        log.debug("Login to token: {}, slot: {}", session.getToken().getTokenID(), session.getToken().getSlot().getSlotID());

        boolean usePinpad = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.usePinPad", "true"));
        if (usePinpad && session.getToken().getTokenInfo().isProtectedAuthenticationPath() && session.getToken().getTokenInfo().isLoginRequired()) {
            // true selects the normal user; in the PIN and PUK methods, false is the security
            // officer login used with the PUK.
            session.login(true, null);
        }
        else {
            KeyStore cardKeyStore = provider.getTokenManager().getKeyStore();
            String providerName = provider.getName();
            provider.setUserPIN(pin);
            cardKeyStore.load(new ByteArrayInputStream(providerName.getBytes("UTF-8")), pin);
        }

    }

    /**
     * Returns the provider registered for the slot, creating and registering one when the slot had
     * none, for example a token inserted after initialize.
     */
    private IAIKPkcs11 getProvider(Slot slot) {
        IAIKPkcs11 provider = pkcs11Providers.get(slot);
        if (provider == null) {
            provider = initializeProvider(slot);
            pkcs11Providers.put(slot, provider);
        }

        return provider;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect provider lookups
     * here.
     */
    public Map<Slot, IAIKPkcs11> getPkcs11Providers() {
        return pkcs11Providers;
    }

    /**
     * Prints every installed JCE provider to standard output with a 0-based index. "Provider #1"
     * is therefore at Security position 2, where initializeProvider places providers by default.
     */
    public static void printListOfProviders() {
        System.out.println("----------------------------------------------------");
        Provider[] pr = Security.getProviders();
        for (int i = 0; i < pr.length; i++) {
            System.out.println("Provider #" + i + " -> " + pr[i].getInfo());
        }

        System.out.println("----------------------------------------------------");
    }

    public boolean isCacheSession() {
        return cacheSession;
    }

    /**
     * Affects later getSession and closeSession calls only. Sessions already cached stay open
     * until deinitialize, and turning caching off does not close them.
     */
    public void setCacheSession(boolean cacheSession) {
        this.cacheSession = cacheSession;
    }

    /**
     * Returns the clock of the first token that has one, or null; tokens without a clock are
     * logged and passed over.
     */
    public Date getTime() throws TokenException {
        Slot[] slots = getSlots().toArray(new Slot[] {});
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            Token token = slot.getToken();
            if (token != null) {
                if (token.getTokenInfo().isClockOnToken()) {
                    return token.getTokenInfo().getTime();
                }
                log.info("Brak zegara na urządzeniu PKCS#11");

            }

        }
        return null;
    }
    
    /**
     * Metoda pobiera wszystkie obiekty PKCS#11 dla wszystkich sloty
     * 
     * @return
     * @throws TokenException
     * @throws IOException
     */
    
    public List<iaik.pkcs.pkcs11.objects.Object>getPkcs11Objects()throws TokenException, IOException{
        // Gathers the objects of every current token through getPkcs11Objects(Token), which turns
        // unrecognized and absent tokens into empty lists.
        List<iaik.pkcs.pkcs11.objects.Object> list = new ArrayList<iaik.pkcs.pkcs11.objects.Object>();
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            List<Slot> slots = getSlots();
            Iterator<Slot> iterator = slots.iterator();
            while (iterator.hasNext()) {
                Slot slot = iterator.next();

                Token token = slot.getToken();
                // obiekty danego tokenu
                List<iaik.pkcs.pkcs11.objects.Object> objectFromToken = getPkcs11Objects(token);
                list.addAll(objectFromToken);
            }

        }
        return list;
        
    }
    /**
     *
     * @param cardSerialNumber
     * @return
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public List<PublicKey>getPublicKeys(String cardSerialNumber)throws TokenException, UniPkcs11Exception, IOException{
        // Collects the public keys of every token whose serial number matches cardSerialNumber via
        // cardNumberEquals, wrapping each public-key object as a JCE key through that slot's token
        // manager. If several tokens match, all of them contribute; if none matches,
        // UniPkcs11Exception with the card-not-found code is thrown. This method takes no class
        // lock of its own, though getPkcs11Objects does.
        List<PublicKey> publicKeyList;
        log.debug("Pobieranie listy kluczy publicznych z karty: {}", cardSerialNumber);

        ensureIsInitialized();

        Slot[] slots = getSlots().toArray(new Slot[] {});
        publicKeyList = new ArrayList<PublicKey>();
        boolean cardFound = false;

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            Token token = slot.getToken();
            if (token != null) {
                TokenInfo tokenInfo = null;
                try {
                    tokenInfo = token.getTokenInfo();

                }
                catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                        continue;
                    }
                    else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                        continue;
                    }
                    else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }
                if (tokenInfo != null) {
                    String tokenSerialNumber = tokenInfo.getSerialNumber();
                    if (cardNumberEquals(cardSerialNumber, tokenSerialNumber)) {
                        cardFound = true;
                        // The provider comes straight from the map, so the slot must have had a
                        // provider created for it; getPkcs11Objects below opens and releases its
                        // own session.
                        IAIKPkcs11 provider = pkcs11Providers.get(slot);
                        TokenManager tokenManager = provider.getTokenManager();
                        List<iaik.pkcs.pkcs11.objects.Object> pkcs11Objects = getPkcs11Objects(token);
                        
                        for (iaik.pkcs.pkcs11.objects.Object pkcs11Object : pkcs11Objects) {
                            if (pkcs11Object instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
                               iaik.pkcs.pkcs11.objects.PublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.PublicKey) pkcs11Object;
                               PublicKey publicKey = IAIKPKCS11PublicKey.create(tokenManager, publicKeyObject);
                               publicKeyList.add(publicKey);
                            
                            }
                        }
                    }
                }
            }
        }

        if (cardFound == false) {

            log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
            throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);

        }

        return publicKeyList;

    }
    
     /**
     * Metoda pobiera obeikty PKCS#11 dla danego tokenu
     * 
     * @param token
     * @return
     * @throws TokenException
     * @throws IOException
     */
    public List<iaik.pkcs.pkcs11.objects.Object>getPkcs11Objects(Token token)throws TokenException, IOException {
        // Enumerates every object visible to a read-only session on the token. A null template
        // matches all objects. Handles are fetched one at a time with raw C_FindObjects and each
        // is read with Object.getInstance, so an object whose attributes cannot be read is logged
        // and skipped instead of ending the listing. Without a logged-in user, PKCS#11 shows only
        // public objects.
        List<iaik.pkcs.pkcs11.objects.Object> list = new ArrayList<iaik.pkcs.pkcs11.objects.Object>();
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            Session session = null;

            try {
                session = getSession(token);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    return Collections.emptyList();
                } else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                    log.debug("Nieobecny token: {}", token.toString());
                    return Collections.emptyList();
                } else {
                    log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            }

            try {
                // Ustawienie szablonu obiektu PKCS#11
                session.findObjectsInit(null);

                // The wrapper's C_FindObjects is asked for at most one handle per call, and an
                // empty array marks the end.
                long[] objectHandles = session.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(session.getSessionHandle(), 1);
                while (objectHandles.length > 0) {
                    try {
                        iaik.pkcs.pkcs11.objects.Object cardObject = iaik.pkcs.pkcs11.objects.Object.getInstance(session, objectHandles[0]);
                        list.add(cardObject);
                    } catch (Exception e) {
                        log.warn("Błąd podczas odczytu obiektu. Obiekt zostanie pominięty", e);
                    }
                    objectHandles = session.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(session.getSessionHandle(), 1);
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            } catch (Exception e) {
                log.error("", e);
                throw new IOException(e.getMessage());
            } finally {

                // Ending the search and releasing the session run whatever happened, each with its
                // own logged catch.
                try {
                    session.findObjectsFinal();

                } catch (TokenException e) {
                    log.error("Błąd podczas zamykania sesji", e);
                }

                try {
                    closeSession(session);
                } catch (TokenException e) {
                    log.error("Błąd podczas zamykania sesji", e);
                }
            }

        }
        return list;
    }
    
    /**
     * Usunięcie wszystkich uszkodzonych obeiktów z wszystkich slotów
     * @param pin
     * @return liczba usuniętych obiektów
     * @throws TokenException 
     */
    public int destroyCorruptedObjects(char[] pin) throws TokenException, IOException{
            // Sums the objects destroyed on every current token. Each token is handled by the
            // per-token method, whose errors stop the whole run.
            int destroyedCount = 0;
            synchronized (UniPkcs11.class) {
			ensureIsInitialized();

			List<Slot> slots = getSlots();
			Iterator<Slot> iterator = slots.iterator();
			while (iterator.hasNext()) {
				Slot slot = iterator.next();

				Token token = slot.getToken();
				// obiekty danego tokenu
				destroyedCount += destroyCorruptedObjects(token, pin);
			}

		}
		return destroyedCount;
    }

    /**
     * Logs in on a read-write session, walks every object handle and tries to read it. An object
     * is destroyed when its read fails with CKR_FUNCTION_FAILED and the session device error,
     * masked to its low 16 bits, is below 0x9000. Other PKCS#11 read errors abort the run. Returns
     * the number destroyed, or 0 for an unrecognized or absent token.
     */
    public int destroyCorruptedObjects(Token token, char[] pin) throws TokenException, IOException {
        int destroyedCount = 0;
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            Session session = null;

            try {
                session = getSession(token,true);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    return 0;
                } else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                    log.debug("Nieobecny token: {}", token.toString());
                    return 0;
                } else {
                    log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            }

			/*
			 * Logowanie do tokena żeby mieć dostęp do wszystkich obiektów
			 */
			try {
				IAIKPkcs11 provider = getProvider(token.getSlot());
				TokenManager tokenManager = provider.getTokenManager();
				// Login goes through the provider's token manager. CKR_USER_ALREADY_LOGGED_IN is
				// accepted because PKCS#11 login state is shared by all of the application's
				// sessions with the token, for example through a cached session.
				tokenManager.loginUser(session, pin);
			} catch (PKCS11Exception e) {
				if (e.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
					throw e;
				}
			}

			try {
				session.findObjectsInit(null);

				long[] objectHandles = session.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(session.getSessionHandle(), 1);
				while (objectHandles.length > 0) {
					try {
						iaik.pkcs.pkcs11.objects.Object.getInstance(session, objectHandles[0]);

					} catch (PKCS11Exception e1) {
						log.warn("Błąd podczas odczytu obiektu", e1);
						if (e1.getErrorCode() == PKCS11Constants.CKR_FUNCTION_FAILED) {
							// The device-specific error is read from the session info right after
							// the failed read.
							long deviceError = session.getSessionInfo().getDeviceError();

							// kod błędu urządzenia (dolne 16 bitów) mniejszy niż 0x9000
							if ((deviceError & 0xFFFFL) < 0x9000L) {
								log.warn("Obiekt jest uszkodzony i zostanie usunięty");

								// The object is destroyed through the raw C_DestroyObject on its
								// handle, since no object wrapper could be built for it.
								session.getToken().getSlot().getModule().getPKCS11Module().C_DestroyObject(session.getSessionHandle(), objectHandles[0]);
								destroyedCount++;
							}

						} else {
							throw e1;
						}
					}

					objectHandles = session.getToken().getSlot().getModule().getPKCS11Module().C_FindObjects(session.getSessionHandle(), 1);
				}
			} catch (TokenException e) {
				log.error("", e);
				throw e;
			} catch (Exception e) {
				log.error("", e);
				throw new IOException(e.getMessage());
			} finally {

				try {
					session.findObjectsFinal();

				} catch (TokenException e) {
					log.error("Błąd podczas zamykania sesji", e);
				}

				try {
					closeSession(session);
				} catch (TokenException e) {
					log.error("Błąd podczas zamykania sesji", e);
				}
			}

		}
		return destroyedCount;
    }

    /**
     * Lists the TokenInfo of every current token, leaving out those that report unrecognized or
     * absent. No slots at all raise a TokenException. An IOException from initialize becomes
     * UniPkcs11Exception with the initialization-failed code, while TokenExceptions pass through
     * unchanged.
     */
    public List<TokenInfo> getTokenInfoList() throws TokenException, UniPkcs11Exception {
        if (false == isInitialized()) {
            try {
                initialize();
            }
            catch (IOException e) {
                log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
            }
        }

        List<TokenInfo> cards = new ArrayList<TokenInfo>();

        Slot[] slots = getSlots().toArray(new Slot[] {});
        if (slots.length == 0) {
            throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];

            try {
                Token token = slot.getToken();
                try {

                    TokenInfo tokenInfo = token.getTokenInfo();
                    cards.add(tokenInfo);

                }
                catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token w slocie {}", token.toString());
                    }
                    else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                    }
                    else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }

            }
            catch (TokenException e) {
                log.error("", e);
                throw e;
            }

        }

        return cards;

    }
    
     /**
     * Metoda zwraca listę Tokenów
     * @return 
     * 
     * @throws iaik.pkcs.pkcs11.TokenException
     * @throws pl.pelritec.procertum.pkcs11.UniPkcs11Exception
     */
    public List<Token> getTokens() throws TokenException, UniPkcs11Exception {
        
        // Returns the Token of every current slot with no further checks; an empty slot list
        // raises a TokenException.
        ensureIsInitialized();

        List<Token> tokens = new ArrayList<Token>();

        Slot[] slots = getSlots().toArray(new Slot[] {});
        if (slots.length == 0) {
            throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
                Token token = slot.getToken();
                tokens.add(token);
        }

        return tokens;

    }
    /**
     * Metoda zwraca obiekt Token dla karty o numerze seryjnym
     *
     * @param cardSerialNumber
     * @return
     * @throws PKCS11Exception
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public Token getToken(String cardSerialNumber) throws PKCS11Exception, TokenException, UniPkcs11Exception {
        // Returns the first token whose serial number matches through cardNumberEquals, skipping
        // tokens that report unrecognized or absent. When nothing matches, UniPkcs11Exception with
        // the card-not-found code is thrown.
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is empty");
        }
        ensureIsInitialized();

        Slot[] slots = getSlots().toArray(new Slot[]{});
        if (slots.length == 0) {
            throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];

            try {
                Token token = slot.getToken();
                try {
                    TokenInfo tokenInfo = token.getTokenInfo();
                    String actualCardSerialNumber = tokenInfo.getSerialNumber();
                    if (cardNumberEquals(cardSerialNumber, actualCardSerialNumber)) {
                        return token;
                    }
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token w slocie {}", token.toString());
                    } else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                    } else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }
            } catch (TokenException e) {
                log.error("", e);
                throw e;
            }
        }
        log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
        throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
    }

    /**
     * Returns true when the first token matching cardSerialNumber does not report its user PIN as
     * locked, and false when it does. A token reporting a blank serial makes cardNumberEquals
     * throw IllegalArgumentException, and no match throws UniPkcs11Exception.
     */
    public boolean isPinInitialized(String cardSerialNumber) throws TokenException, UniPkcs11Exception {
        if (false == isInitialized()) {
            try {
                initialize();
            }
            catch (IOException e) {
                log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
            }
        }

        Slot[] slots = getSlots().toArray(new Slot[] {});
        if (slots.length == 0) {
            throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
        }

        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            Token token = slot.getToken();
            TokenInfo tokenInfo = null;
            try {
                tokenInfo = token.getTokenInfo();

            }
            catch (PKCS11Exception e) {
                if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                    continue;
                }
                else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                    log.debug("Nieobecny token: {}", token.toString());
                    continue;
                }
                else {
                    log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                    throw e;
                }
            }
            if (tokenInfo != null) {
                String currentCardSerialNumber = tokenInfo.getSerialNumber().trim();
                if (false != cardNumberEquals(currentCardSerialNumber, cardSerialNumber)) {
                    return tokenInfo.isUserPinLocked() ? false : true;

                }
                else {
                    log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {},  Znaleziona: {}", cardSerialNumber, currentCardSerialNumber);
                }

            }
        }

        log.error("Karta o podanym numerze seryjnym nie została odnaleziona");
        throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);

    }

    /**
     * Initializes new PIN
     *
     * @param puk (char[])
     * @param pin (char[])
     * @param cardSerialNumber ({@link String})
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public void initPin(char[] puk, char[] pin, String cardSerialNumber) throws TokenException, UniPkcs11Exception {
        // Non-forced form: the PIN is reset only if the card reports its user PIN as locked;
        // otherwise UniPkcs11Exception with the already-initialized code is thrown.
        initPin(puk, pin, cardSerialNumber, false);
    }

    /**
     * Resets the user PIN: logs in as security officer with the PUK on a fresh read-write session
     * and calls initPIN with the new PIN. This runs for a card matching the trimmed serial when
     * the call is forced or the user PIN is locked. A wrong PUK maps to ckrPukIncorrect and other
     * login errors to a generic login message; an invalid new PIN maps to ckrPinPukInvalid. Logout
     * and session release always follow.
     */
    public void initPin(char[] puk, char[] pin, String cardSerialNumber, boolean forceInitPin) throws TokenException, UniPkcs11Exception {
        log.info("Ustalanie nowego kodu PIN");

        cardSerialNumber = cardSerialNumber.trim();
        synchronized (UniPkcs11.class) {
            if (false == isInitialized()) {
                try {
                    initialize();
                }
                catch (IOException e) {
                    log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                    throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = getSlots().toArray(new Slot[] {});
            if (slots.length == 0) {
                throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
            }

            boolean cardFound = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();

                TokenInfo tokenInfo = null;
                try {
                    tokenInfo = token.getTokenInfo();

                }
                catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                        continue;
                    }
                    else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                        continue;
                    }
                    else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }

                if (tokenInfo != null) {
                    String currentCardSerialNumber = tokenInfo.getSerialNumber().trim();
                    if (false == cardNumberEquals(currentCardSerialNumber, cardSerialNumber)) {
                        log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, currentCardSerialNumber);
                    }
                    else {
                        cardFound = true;
                        if (forceInitPin || tokenInfo.isUserPinLocked()) {
                                    Session session = null;

                                    try {
                                        // The session is opened directly on the token, not through
                                        // getSession, so it is never put in sessionCache.
                                        session = token.openSession(true, true, null, null);

                                    try {

                                        // false selects the security officer, so the PUK serves as
                                        // the SO PIN; PKCS#11 allows C_InitPIN, which sets the
                                        // user PIN, only in an SO session.
                                        session.login(false, puk);
                                    }
                                    catch (PKCS11Exception e) {
                                        log.error("", e);
                                        if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                                            throw new TokenException(bundle.getString("ckrPukIncorrect"), e);

                                        }
                                        else {
                                            throw new TokenException(bundle.getString("Błąd logowania do karty"), e);
                                        }

                                    }
                                    try {
                                        session.initPIN(pin);
                                    }
                                    catch (PKCS11Exception e) {
                                        log.error("", e);
                                        if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID) {
                                            // MessageFormat fills {0} in the message with "PIN".
                                            throw new TokenException(MessageFormat.format(bundle.getString("ckrPinPukInvalid"), getCodeStringByUserType(true)), e);

                                        }
                                        else {
                                            throw new TokenException(MessageFormat
                                                    .format(bundle.getString("Błąd podczas nadawania nowego kodu {0}"), getCodeStringByUserType(true)), e);
                                        }

                                    }

                                }
                                finally {
                                    if (session != null) {
                                        try {
                                            session.logout();
                                        }
                                        catch (TokenException ex) {
                                            log.debug("Nie udało się wylogować", ex);
                                        }
                                        try {
                                            closeSession(session);
                                        }
                                        catch (TokenException ex) {
                                            log.debug("Nie udało się zamknąć sesji", ex);
                                        }

                                    }

                                }

                        }
                        else {
                            log.error("Kod PIN jest już zainicjowany");
                            throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_PIN_ALREADY_INITIALIZED);
                        }
                    }
                }
            }

            if (false == cardFound) {
                log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);

            }

        }

        log.info("Ustalanie kodu PIN zakończone");

    }

    /**
     * Writes a certificate next to an existing key on the matching card. It loads the provider's
     * key store with the PIN and deletes identical certificate objects from the token. It then
     * finds the private key whose RSA modulus equals the certificate's and stores the certificate
     * under that key's alias. A missing key, key-store errors and load failures become
     * TokenExceptions with bundle messages; the finally block logs out and closes every session on
     * that token.
     */
    public void addCertificateToKey(X509Certificate cert, char[] pin, String cardSerialNumber) throws TokenException, UniPkcs11Exception {
        log.info("Wgrywanie na kartę certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        synchronized (UniPkcs11.class) {
            if (false == isInitialized()) {
                try {
                    initialize();
                }
                catch (IOException e) {
                    log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                    throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = getSlots().toArray(new Slot[] {});
            if (slots.length == 0) {
                throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
            }

            boolean cardFound = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                TokenKeyStore cardKeyStore = null;
                try {
                    Token token = slot.getToken();
                    TokenInfo tokenInfo = null;
                    try {

                        tokenInfo = token.getTokenInfo();

                    }
                    catch (PKCS11Exception e) {
                        if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                            continue;
                        }
                        else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: {}", token.toString());
                            continue;
                        }
                        else {
                            log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                        }
                    }

                    if (tokenInfo == null) {
                        continue;
                    }
                    String currentCardSerialNumber = tokenInfo.getSerialNumber().trim();
                    if (false == cardNumberEquals(currentCardSerialNumber, cardSerialNumber)) {
                        log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, currentCardSerialNumber);
                        continue;
                    }

                    cardFound = true;

                    IAIKPkcs11 provider = pkcs11Providers.get(slot);

                    cardKeyStore = provider.getTokenManager().getKeyStore();
                    String providerName = provider.getName();

                    log.info("Wczytywanie magazynu kluczy");
                    InputStream kis = null;
                    try {
                        // The key store's load stream holds the provider name in UTF-8, as in
                        // login and getCertificatesExt2. Every Java platform supports UTF-8, so
                        // the RuntimeException branch does not run in practice.
                        kis = new ByteArrayInputStream(providerName.getBytes("UTF-8"));
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    try {

                        cardKeyStore.load(kis, pin);
                    }
                    catch (Exception e) {
                        log.error("", e);
                        throw new TokenException(bundle.getString("Błąd podczas odczytu karty"), e);
                    }

                    log.info("Usuwanie duplikatów wgrywanego certyfikatu");
                    try {
                        // Duplicates are removed first, so the token keeps only the copy that
                        // setKeyEntry writes below.
                        removeCertificateDuplicates(token, pin, cert);
                    }
                    catch (TokenException e) {
                        log.error("", e);
                        throw new TokenException(bundle.getString("Błąd podczas usuwania duplikatów certyfikatu"), e);

                    }

                    log.info("Wyszukiwanie klucza prywatnego");

                    PrivateKeyAndAlias keyAndAlias = null;
                    try {
                        keyAndAlias = findCorrespondingKey(cardKeyStore, cert);

                    }
                    catch (Exception e) {
                        log.error("", e);
                        throw new TokenException(String.format("%s %s", bundle.getString("Błąd podczas wyszukiwania klucza prywatnego."), e.getMessage()), e);
                    }

                    // null means key entries exist but none has the certificate's modulus; a store
                    // with no key entries at all has already thrown inside findCorrespondingKey.
                    if (keyAndAlias == null) {
                        throw new TokenException(bundle.getString("Nie znaleziono klucza prywatnego odpowiadającego certyfikatowi wgrywanemu na kartę."));
                    }

                    log.info("Zapis certyfikatu na kartę");
                    try {
                        // The key is stored again under its own alias with a null password and a
                        // one-element chain, which attaches the certificate to that key entry.
                        cardKeyStore.setKeyEntry(keyAndAlias.getAlias(), keyAndAlias.getPrivateKey(), null, new X509Certificate[] { cert });

                    }
                    catch (KeyStoreException e) {
                        log.error("", e);
                        throw new TokenException(bundle.getString("Błąd podczas wgrywania certyfikatu na kartę"), e);
                    }

                }
                finally {
                    if (cardKeyStore != null) {
                        try {
                            cardKeyStore.logout();
                        }
                        catch (Exception e) {
                            log.warn("Błąd podczas wylogowywania", e);
                        }

                        try {
                            // closeAllSessions on the token also ends the read-write session that
                            // removeCertificateDuplicates opened and did not release.
                            cardKeyStore.getTokenManager().getToken().closeAllSessions();
                        }
                        catch (Exception e) {
                            log.warn("Błąd podczas wylogowywania", e);
                        }
                    }

                }
            }

            if (cardFound == false) {
                log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);

            }

        }

        log.info("Wgrywanie certyfikatu zakończone");

    }

    /**
     * Deletes every certificate object on the token whose CKA_VALUE equals the DER encoding of the
     * given certificate, using a read-write session from getSession. Matches are collected first
     * and destroyed once the enumeration returns an empty batch. Afterwards only the search is
     * ended; closing the session is left to the caller.
     */
    protected void removeCertificateDuplicates(Token token, char[] pin, X509Certificate certificate) throws TokenException {
        log.debug("Usuwanie z karty duplikatów certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));

        Session session = null;

        try {
            try {
                session = getSession(token, true);

            }
            catch (PKCS11Exception e) {
                if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                    log.debug("Nierozpoznany token: {}", token.toString());
                }
                else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                    log.debug("Nieobecny token: {}", token.toString());
                }
                else {
                    log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                    throw e;
                }
            }

            List<X509PublicKeyCertificate> certificateDuplicatesList = new ArrayList<X509PublicKeyCertificate>();

            byte[] certBytes = null;
            try {
                certBytes = certificate.getEncoded();

            }
            catch (CertificateEncodingException ex) {
                throw new TokenException(ex);
            }

            iaik.pkcs.pkcs11.objects.Object[] objects = null;

            // The null template matches every object; objects that are not certificates are passed
            // over.
            session.findObjectsInit(null);

            objects = session.findObjects(1);

            while (objects.length > 0) {
                iaik.pkcs.pkcs11.objects.Object cardObject = objects[0];

                if (cardObject instanceof X509PublicKeyCertificate) {
                    X509PublicKeyCertificate cardCert = (X509PublicKeyCertificate) cardObject;
                    byte[] cardCertBytes = cardCert.getValue().getByteArrayValue();

                    // Exact byte comparison: a stored value counts as a duplicate only when it has
                    // the same DER encoding as the certificate passed in.
                    if (Arrays.equals(certBytes, cardCertBytes) == true) {
                        certificateDuplicatesList.add(cardCert);

                    }

                }

                objects = session.findObjects(1);

            }

            log.debug("Znaleziono {} duplikatów certyfikatu", certificateDuplicatesList.size());

            Iterator<X509PublicKeyCertificate> iterator = certificateDuplicatesList.iterator();
            while (iterator.hasNext()) {
                X509PublicKeyCertificate duplicate = iterator.next();
                session.destroyObject(duplicate);

            }

            log.debug("Wszystkie duplikaty zostały pomyślnie usunięte");

        }
        finally {
            if (session != null) {
                try {
                    session.findObjectsFinal();
                }
                catch (TokenException e) {
                    log.error("Błąd podczas zamykania sesji wyszukiwania", e);
                }

            }

        }

    }

    public void generateKeyPairOnCard(String cardSerialNumber, char[] pin, char[] label) throws TokenException, UniPkcs11Exception {
        // Generates a 2048-bit RSA pair on the card and discards the returned KeyPair.
        generateRSAKeyPair(cardSerialNumber, pin, label, 2048);
    }

    public KeyPair generateRSAKeyPair(String cardSerialNumber, char[] pin, char[] label) throws TokenException, UniPkcs11Exception {
        // 2048-bit form of the method below.
        return generateRSAKeyPair(cardSerialNumber, pin, label, 2048);

    }

    /**
     * Generates an RSA key pair of keySize bits on the card whose serial matches, after logging in
     * through the slot's token manager on a read-write session. A null label is replaced by a
     * random UUID string. A generation failure is reported with the session's device error
     * appended when it is available. The finally block logs out and releases the session.
     */
    public KeyPair generateRSAKeyPair(String cardSerialNumber, char[] pin, char[] label, int keySize) throws TokenException, UniPkcs11Exception {
        log.info("Generacja pary kluczy na karcie");
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is empty");
        }

        if (keySize <= 0) {
            throw new IllegalArgumentException("keySize must be grater than zero");
        }

        if (null == label) {
            // UUID.randomUUID().toString() always has 36 characters in 8-4-4-4-12 hexadecimal
            // groups; label-based methods such as removeUncertifiedKeyPairWithLabel compare
            // against this label.
            label = UUID.randomUUID().toString().toCharArray();
        }

        KeyPair keyPair = null;

        synchronized (UniPkcs11.class) {
            if (false == isInitialized()) {
                try {
                    initialize();
                }
                catch (IOException e) {
                    log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                    throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = getSlots().toArray(new Slot[] {});
            if (slots.length == 0) {
                throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
            }

            boolean cardFound = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Session session = null;

                try {
                    Token token = slot.getToken();
                    TokenInfo tokenInfo = null;

                    try {
                        tokenInfo = token.getTokenInfo();

                    }
                    catch (PKCS11Exception e) {
                        if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                            continue;
                        }
                        else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: {}", token.toString());
                            continue;
                        }
                        else {
                            log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                        }
                    }

                    if (tokenInfo != null) {
                        String currentCardSerialNumber = tokenInfo.getSerialNumber().trim();
                        if (false == cardNumberEquals(currentCardSerialNumber, cardSerialNumber)) {
                            log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, currentCardSerialNumber);
                            continue;
                        }

                        cardFound = true;

                        try {
                            // A read-write session is requested because key generation creates
                            // token objects.
                            session = getSession(token, true);

                        }
                        catch (PKCS11Exception e) {
                            if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                                log.debug("Nierozpoznany token: {}", token.toString());
                                continue;
                            }
                            else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                                log.debug("Nieobecny token: {}", token.toString());
                                continue;
                            }
                            else {
                                log.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), e);
                                throw e;
                            }
                        }
                        catch (TokenException e) {
                            log.error("", e);
                            throw e;
                        }

                        // The provider comes straight from the map, so the slot must have had a
                        // provider created for it.
                        IAIKPkcs11 provider = pkcs11Providers.get(slot);
                        TokenManager tokenManager = provider.getTokenManager();
                        try {
                            // CKR_USER_ALREADY_LOGGED_IN is tolerated because PKCS#11 login state
                            // is shared by all of the application's sessions with the token.
                            tokenManager.loginUser(session, pin);
                        }
                        catch (PKCS11Exception e2) {
                            if (e2.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                                throw e2;
                            }
                        }

                        try {
                            log.info("Generowanie kluczy...");
                            keyPair = TokenKeyStoreUtils.generateRSAKeyPair(tokenManager, session, keySize, label);

                        }
                        catch (Exception e) {
                            String errMsg = bundle.getString("Błąd podczas generowania kluczy na karcie");
                            if (session != null && session.getSessionInfo() != null) {
                                // The device error is appended in decimal: with 27266 the message
                                // ends in " (deviceError: 27266)".
                                errMsg += " (deviceError: " + session.getSessionInfo().getDeviceError() + ")";
                            }
                            log.error(errMsg, e);
                            throw new TokenException(errMsg, e);
                        }

                    }

                }
                finally {
                    if (session != null) {
                        try {
                            session.logout();
                        }
                        catch (TokenException ex) {
                            log.debug("Nie udało się wylogować", ex);
                        }
                        try {
                            closeSession(session);
                        }
                        catch (TokenException e) {
                            log.error("Błąd podczas zamykania sesji", e);
                        }

                    }

                }

            }

            if (cardFound == false) {
                log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }

        }

        log.info("Zakończono generację pary kluczy");

        // Holds the pair from the last matching card. If a card matches but no session could be
        // opened on it, null is returned without an exception.
        return keyPair;

    }

    /**
     * Returns trimmed serial numbers indexed like the current slot list; a slot whose token is
     * unrecognized or absent leaves its entry null. With three slots and the middle one
     * unrecognized, the result is {"A", null, "C"}. No slots at all gives an empty array rather
     * than an exception.
     */
    public String[] getCardNumbers() throws TokenException, UniPkcs11Exception {
        log.info("Pobieranie numerów kart");
        synchronized (UniPkcs11.class) {
            if (false == isInitialized()) {
                try {
                    initialize();
                }
                catch (IOException e) {
                    log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                    throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = getSlots().toArray(new Slot[] {});
            if (slots.length == 0) {
                return new String[] {};
            }

            String[] cardsNumbers = new String[slots.length];

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();
                TokenInfo tokenInfo = null;
                try {
                    tokenInfo = token.getTokenInfo();

                }
                catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                        continue;
                    }
                    else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                        continue;
                    }
                    else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }

                if (tokenInfo != null) {
                    cardsNumbers[i] = tokenInfo.getSerialNumber().trim();

                }
            }

            log.info("Pobrano numery kart");

            return cardsNumbers;

        }

    }
    
    /**
     * Dodawanie klucza prywatnego i certyfikatu podanego jako parametry 
     * @param cardSerialNumber
     * @param pin
     * @param privateKey
     * @param cert
     * @throws TokenException
     * @throws UniPkcs11Exception 
     */
    public void addKeyAndCertificateToCard(String cardSerialNumber, char[] pin, PrivateKey privateKey, X509Certificate cert) throws TokenException, UniPkcs11Exception {
        // Imports a private key with its certificate into the card matching cardSerialNumber. It
        // loads the slot provider's key store with the PIN and hands both to
        // TokenKeyStoreUtils.addKeyAndCertificate. Any failure there becomes a TokenException with
        // a bundle message, and the finally block logs out and closes all sessions of that token.
        log.info("Dodawanie klucza do karty");
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is empty");
        }
        
        if (null==privateKey) {
            throw new IllegalArgumentException("privateKey is null");
        }
        
        if (null==cert) {
            throw new IllegalArgumentException("cert is null");
        }

        synchronized (UniPkcs11.class) {
            if (false == isInitialized()) {
                try {
                    initialize();
                }
                catch (IOException e) {
                    log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                    throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = getSlots().toArray(new Slot[] {});
            if (slots.length == 0) {
                throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
            }

            boolean cardFound = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                TokenKeyStore cardKeyStore = null;
                try {
                    Token token = slot.getToken();
                    TokenInfo tokenInfo = null;
                    try {

                        tokenInfo = token.getTokenInfo();

                    }
                    catch (PKCS11Exception e) {
                        if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                            log.debug("Nierozpoznany token: {}", token.toString());
                            continue;
                        }
                        else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            log.debug("Nieobecny token: {}", token.toString());
                            continue;
                        }
                        else {
                            log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                            throw e;
                        }
                    }

                    if (tokenInfo == null) {
                        continue;
                    }
                    String currentCardSerialNumber = tokenInfo.getSerialNumber().trim();
                    if (false == cardNumberEquals(currentCardSerialNumber, cardSerialNumber)) {
                        log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, currentCardSerialNumber);
                        continue;
                    }

                    cardFound = true;

                    IAIKPkcs11 provider = pkcs11Providers.get(slot);

                    cardKeyStore = provider.getTokenManager().getKeyStore();
                    String providerName = provider.getName();

                    log.info("Wczytywanie magazynu kluczy");
                    InputStream kis = null;
                    try {
                        kis = new ByteArrayInputStream(providerName.getBytes("UTF-8"));
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    try {

                        cardKeyStore.load(kis, pin);
                    }
                    catch (Exception e) {
                        log.error("", e);
                        throw new TokenException(bundle.getString("Błąd podczas odczytu karty"), e);
                    }
                    
                    try{
                        log.info("Wgrywanie kluczy...");
                        TokenKeyStoreUtils.addKeyAndCertificate(cardKeyStore, privateKey, cert);
                    }catch(Exception e){
                         log.error("", e);
                        throw new TokenException(bundle.getString("Błąd podczas wgrywania pary kluczy na kartę"), e);
                    }
                    

                }
                finally {
                    if (cardKeyStore != null) {
                        try {
                            cardKeyStore.logout();
                        }
                        catch (Exception e) {
                            log.error("Błąd podczas wylogowywania", e);
                        }
                        
                        try {
                            cardKeyStore.getTokenManager().getToken().closeAllSessions();
                        }
                        catch (Exception e) {
                            log.error("Błąd podczas wylogowywania", e);
                        }
                    }
                }
            }

            if (cardFound == false) {
                log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);

            }

        }

        log.info("Zakończono dodawanie klucza");
    
    }

    /**
     * Walks the key store aliases looking for key entries and reads each key with a null password.
     * It returns the first private key whose corresponds test passes against the certificate's
     * public key. Any key entry, even one that is not a private key, clears noKeysFound. With no
     * key entries at all a TokenException is thrown, while key entries without a match give null.
     */
    private PrivateKeyAndAlias findCorrespondingKey(KeyStore cardKeyStore, X509Certificate cert) throws Exception {
        PrivateKeyAndAlias keyAndAlias = null;

        Enumeration<String> alises = cardKeyStore.aliases();
        PrivateKey privateKey = null;
        boolean noKeysFound = true;
        while (alises.hasMoreElements()) {
            String alias = alises.nextElement();
            if (false == cardKeyStore.isKeyEntry(alias)) {

                continue;
            }
            Key key = cardKeyStore.getKey(alias, null);

            noKeysFound = false;

            if (false == key instanceof PrivateKey) {

                continue;
            }

            privateKey = (PrivateKey) key;
            if (true == corresponds(privateKey, cert.getPublicKey())) {
                keyAndAlias = new PrivateKeyAndAlias(privateKey, alias);
                break;

            }

        }

        if (noKeysFound == true) {
            throw new TokenException(bundle.getString("Nie znaleziono żadnej pary kluczy na karcie"));
        }

        return keyAndAlias;

    }

    /**
     * Decides whether a private and a public key form a pair by comparing RSA moduli. Both
     * algorithm names must be equal ignoring case and be RSA, and both keys must implement the RSA
     * key interfaces. An "RSA" private key with modulus n and an "rsa" public key with the same n
     * give true; any other algorithm name gives false.
     */
    protected boolean corresponds(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        String privateKeyAlgorithm = privateKey.getAlgorithm();
        String publicKeyAlgorithm = publicKey.getAlgorithm();

        boolean corresponds;

        if (privateKeyAlgorithm.equalsIgnoreCase(publicKeyAlgorithm)) {
            if (privateKeyAlgorithm.equalsIgnoreCase("RSA")) {
                if (privateKey instanceof RSAPrivateKey && publicKey instanceof RSAPublicKey) {
                    RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;

                    corresponds = rsaPrivateKey.getModulus().equals(rsaPublicKey.getModulus());
                }
                else {
                    corresponds = false;
                }
            }
            else if (privateKeyAlgorithm.equalsIgnoreCase("DSA")) {
                corresponds = false; // TODO: implementacja
            }
            else if (privateKeyAlgorithm.equalsIgnoreCase("ECDSA")) {
                corresponds = false; // TODO: implementacja
            }
            else if (privateKeyAlgorithm.equalsIgnoreCase("DH")) {
                corresponds = false; // TODO: implementacja
            }
            else {
                corresponds = false;
            }
        }
        else {
            corresponds = false;
        }
        return corresponds;

    }

    /**
     * Metoda umożliwia zmianę PIN na tokenie HSM o podanej etykiecie
     *
     * @param oldPin
     * @param newPin
     * @param label
     */
    public void changePinOnHSM(char[] oldPin, char[] newPin, String label) throws TokenException, UniPkcs11Exception {
        // Finds the token by its label instead of its serial number and changes the user PIN.
        changePinOrPuk(oldPin, newPin, label, true, true);
    }

    /**
     * Metoda zmienia PIN na karcie o podanym numerze seryjnym
     *
     * @param oldPin
     * @param newPin
     * @param cardSerialNumber
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public void changePin(char[] oldPin, char[] newPin, String cardSerialNumber) throws TokenException, UniPkcs11Exception {
        // Changes the user PIN on the card with the given serial number.
        changePinOrPuk(oldPin, newPin, cardSerialNumber, true, false);
    }

    public void changePuk(char[] oldPuk, char[] newPuk, String cardSerialNumber) throws TokenException, UniPkcs11Exception {
        // Changes the PUK, that is the security officer PIN, on the card with the given serial
        // number.
        changePinOrPuk(oldPuk, newPuk, cardSerialNumber, false, false);
    }

    /**
     * Zmniana PIN/PUK
     *
     * @param oldValue (char[])
     * @param newValue (char[])
     * @param identifier ({@link String})
     * @param userType (boolean)
     * @param isHSM (boolean)
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    private void changePinOrPuk(char[] oldValue, char[] newValue, String identifier, boolean userType, boolean isHSM) throws TokenException, UniPkcs11Exception {
        // Shared body for PIN and PUK changes. It finds the token whose label (HSM) or serial
        // number (card) matches identifier, and refuses when the code to change is locked. It logs
        // in with the old value as user (userType true) or security officer (false), then calls
        // setPIN(old, new), which changes the code of the user now logged in. Wrong old codes map
        // to ckrPinIncorrect or ckrPukIncorrect and invalid new ones to ckrPinPukInvalid; logout
        // and release always follow.
        log.info("Zmiana aktualnego kodu {} na nowy", getCodeStringByUserType(userType));

        identifier = identifier.trim();
        synchronized (UniPkcs11.class) {
            if (false == isInitialized()) {
                try {
                    initialize();
                }
                catch (IOException e) {
                    log.error("Błąd podczas inicjowania modułu PKCS#11", e);
                    throw new UniPkcs11Exception(e, PKIErrorCode.UNI_PKCS11_INITIALIZATION_FAILED);
                }
            }

            Slot[] slots = getSlots().toArray(new Slot[] {});
            if (slots.length == 0) {
                throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
            }

            boolean cardFound = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();

                TokenInfo tokenInfo = null;
                try {
                    tokenInfo = token.getTokenInfo();

                }
                catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                        continue;
                    }
                    else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                        continue;
                    }
                    else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }

                if (tokenInfo != null) {
                    String currentIdentifier = null;
                    if (isHSM) {
                        currentIdentifier = tokenInfo.getLabel().trim();
                    }
                    else {
                        currentIdentifier = tokenInfo.getSerialNumber().trim();
                    }

                    // Labels are compared with cardNumberEquals too, so spaces and leading zeros
                    // are dropped and case is ignored. Label "HSM 01" matches "hsm01", and a blank
                    // label makes cardNumberEquals throw IllegalArgumentException.
                    if (false == cardNumberEquals(currentIdentifier, identifier)) {
                        log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {} , Znaleziona: {}", identifier, currentIdentifier);
                    }
                    else {
                        cardFound = true;

                        // && binds tighter than ||, so this reads (PUK change and SO PIN locked)
                        // or (PIN change and user PIN locked).
                        if (!userType && tokenInfo.isSoPinLocked() || userType && tokenInfo.isUserPinLocked()) {
                            log.error("Kod {} jest zablokowany", getCodeStringByUserType(userType));
                            throw new TokenException(MessageFormat.format(bundle.getString("Błąd logowania. Kod {0} jest zablokowany"), getCodeStringByUserType(userType)));
                        }
                        else {
                            Session session = null;

                            try {
                                // Opened directly on the token rather than through getSession, so
                                // the session never enters sessionCache.
                                session = token.openSession(true, true, null, null);

                                try {
                                    session.login(userType, oldValue);
                                }
                                catch (PKCS11Exception e) {
                                    log.error("Błąd podczas logowania się do tokenu kodem {}", getCodeStringByUserType(userType), e);
                                    if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                                        if (!userType) {
                                            throw new TokenException(bundle.getString("ckrPukIncorrect"), e);
                                        }
                                        else {
                                            throw new TokenException(bundle.getString("ckrPinIncorrect"), e);
                                        }

                                    }
                                    else {
                                        throw new TokenException(bundle.getString("Błąd logowania do karty"), e);
                                    }

                                }

                                try {
                                    session.setPIN(oldValue, newValue);
                                }
                                catch (PKCS11Exception e) {
                                    log.error("Błąd podczas ustawiania kodu {}", getCodeStringByUserType(userType), e);
                                    if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID) {
                                        throw new TokenException(MessageFormat.format(bundle.getString("ckrPinPukInvalid"), getCodeStringByUserType(userType)), e);

                                    }
                                    else {
                                        throw new TokenException(MessageFormat.format(bundle.getString("Błąd podczas nadawania nowego kodu {0}"),
                                                getCodeStringByUserType(userType)), e);

                                    }

                                }

                            }
                            finally {
                                if (session != null) {
                                    try {
                                        session.logout();
                                    }
                                    catch (TokenException ex) {
                                        log.debug("Nie udało się wylogować", ex);
                                    }
                                    try {
                                        closeSession(session);
                                    }
                                    catch (TokenException ex) {
                                        log.debug("Nie udało się zamknąć sesji", ex);
                                    }

                                }

                            }

                        }

                    }

                }

            }

            if (!cardFound) {
                log.error("Karta o numerze seryjnym {} nie została odnaleziona", identifier);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);

            }

        }

        log.info("Zmiana kodu {} zakończona", getCodeStringByUserType(userType));

        return;

    }

    /**
     * Maps the PKCS#11 user flag to the name used in logs and messages: false (security officer)
     * is PUK and true is PIN.
     */
    private String getCodeStringByUserType(boolean userType) {
        if (false == userType) {
            return "PUK";
        }
        else {
            return "PIN";
        }

    }

    /**
     * Compares card numbers after trimming, removing every space and stripping leading zeros,
     * ignoring case. " 00 12 AB " becomes "0012AB", then "12AB", which equals "12ab"; "0" and
     * "000" both strip to an empty string and are equal. A blank argument on either side throws
     * IllegalArgumentException, so a token that reports a blank serial stops any loop that
     * compares against it.
     */
    public static boolean cardNumberEquals(String number1, String number2) {
        if (StringUtils.isBlank(number1) || StringUtils.isBlank(number2)) {
            throw new IllegalArgumentException("Pusty numer karty");
        }

        number1 = StringUtils.trim(number1);
        number2 = StringUtils.trim(number2);

        number1 = StringUtils.remove(number1, " ");
        number2 = StringUtils.remove(number2, " ");

        number1 = StringUtils.stripStart(number1, "0");
        number2 = StringUtils.stripStart(number2, "0");

        return number1.equalsIgnoreCase(number2);

    }
    
    /**
     * Metoda usuwa po numerze seryjnym certyfikatu dany certyfikat oraz powiązane z nim 
     * klucz publiczny i prywatny
     * 
     * @param certificate
     * @param cardSerialNumber
     * @param pin
     * @throws IllegalArgumentException
     * @throws TokenException
     * @throws UniPkcs11Exception 
     */
    public void removeKeyPairAndCertificate(X509Certificate certificate, String cardSerialNumber, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception {
        // On the card matching cardSerialNumber, deletes every certificate object identical to the
        // given certificate. It also deletes every RSA public key with the same encoding as the
        // certificate's public key and every RSA private key whose modulus matches it. The user
        // logs in on a read-write session first. Any failure inside is wrapped in a
        // RuntimeException, and logout and session release always follow.
        if (null==certificate) {
            throw new IllegalArgumentException("certificate is null");
        }
        
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is blank");
        }
        
        String certificateSerialNumber = CertificateInfoUtil.getSerialNumberString(certificate);
        
        log.info("Usuwanie kluczy i certyfikatu o numerze seryjnym: {}", certificateSerialNumber);

        
        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            Slot[] slots = getSlots().toArray(new Slot[] {});
            if (slots.length == 0) {
                throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
            }
            
            boolean cardFound = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();

                TokenInfo tokenInfo = null;
                try {
                    tokenInfo = token.getTokenInfo();

                }
                catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                        continue;
                    }
                    else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                        continue;
                    }
                    else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }

                if (tokenInfo != null) {
                    String currentCardSerialNumber = tokenInfo.getSerialNumber();
                    if (false == cardNumberEquals(currentCardSerialNumber, cardSerialNumber)) {
                        log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, currentCardSerialNumber);
                        continue;
                    } else {
                        cardFound = true;
                        
                        IAIKPkcs11 provider = pkcs11Providers.get(slot);
                        Session session = null;

                        try {
                            session = getSession(token, true);

                            // This login does not tolerate CKR_USER_ALREADY_LOGGED_IN. PKCS#11
                            // login state is shared by the application's sessions with the token,
                            // so the separate session opened by getPkcs11Objects also sees private
                            // objects such as private keys.
                            session.login(true, pin);

                            List<iaik.pkcs.pkcs11.objects.Object> pkcs11Objects = getPkcs11Objects(token);

                            for (iaik.pkcs.pkcs11.objects.Object pkcs11Object : pkcs11Objects) {
                                if (pkcs11Object instanceof X509PublicKeyCertificate) {
                                    X509PublicKeyCertificate certificateFromCard = (X509PublicKeyCertificate) pkcs11Object;
                                    
                                    if (Arrays.equals(certificate.getEncoded(), certificateFromCard.getValue().getByteArrayValue())) {
                                        session.destroyObject(pkcs11Object);
                                        log.debug("Usunięto certyfikat o numerze seryjnym: {}", certificateSerialNumber);
                                    }
                                } else if (pkcs11Object instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
                                   iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKeyFromCard = (iaik.pkcs.pkcs11.objects.RSAPublicKey) pkcs11Object;
                                   IAIKPKCS11PublicKey publicKeyFromCard = IAIKPKCS11PublicKey.create(provider.getTokenManager(), rsaPublicKeyFromCard);
                                   PublicKey publicKeyFromCertificate = certificate.getPublicKey();
                                   
                                   if (Arrays.equals(publicKeyFromCertificate.getEncoded(), publicKeyFromCard.getEncoded())) {
                                       session.destroyObject(pkcs11Object);
                                       log.debug("Usunięto klucz publiczny powiązany z certyfikatem o numerze seryjnym: {}", certificateSerialNumber);
                                   }
                                } else if (pkcs11Object instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey) {
                                    iaik.pkcs.pkcs11.objects.RSAPrivateKey rsaPrivateKeyFromCard = (iaik.pkcs.pkcs11.objects.RSAPrivateKey) pkcs11Object;
                                    IAIKPKCS11PrivateKey privateKeyFromCard = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), rsaPrivateKeyFromCard);

                                    // Private keys are matched by modulus through corresponds, so
                                    // any RSA private key of the pair is removed, whatever its
                                    // label or CKA_ID.
                                    if (corresponds(privateKeyFromCard, certificate.getPublicKey())) {
                                       session.destroyObject(pkcs11Object);
                                       log.debug("Usunięto klucz prywatny powiązany z certyfikatem o numerze seryjnym: {}", certificateSerialNumber);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        } finally {
                            if (session != null) {
                                try {
                                    session.logout();
                                } catch (TokenException ex) {
                                    log.debug("Nie udało się wylogować", ex);
                                }
                                try {
                                    closeSession(session);
                                } catch (TokenException e) {
                                    log.error("Błąd podczas zamykania sesji", e);
                                }
                            }
                        }
                    }
                }
            }

            if (!cardFound) {
                log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }
        }

        log.info("Zakończono usuwanie kluczy i certyfikatu o numerze seryjnym: {}", certificateSerialNumber);
    }
    
    /**
     * Metoda usuwa z karty wszystkie pary kluczy, które nie są powiązane z certyfikatem
     * 
     * @param cardSerialNumber
     * @param pin
     * @throws IllegalArgumentException
     * @throws TokenException
     * @throws UniPkcs11Exception 
     */
    public void removeAllUncertifiedKeyPairs(String cardSerialNumber, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception {
        // keyLength 0 turns off the size filter, so every uncertified RSA pair is removed.
        removeUncertifiedKeyPairs(null, cardSerialNumber, pin, 0);
    }
    /**
     * Metoda usuwa niescertyfikowane klucze o podanej dlugosci
     *
     * @param cardSerialNumber
     * @param pin
     * @param keyLength
     * @throws IllegalArgumentException
     * @throws TokenException
     * @throws UniPkcs11Exception
     */
    public void removeAllUncertifiedKeyPairs(String cardSerialNumber, int keyLength, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception {
        // Removes only the uncertified pairs whose public key has exactly keyLength modulus bits;
        // see removeUncertifiedKeyPairs for private keys without a public half.
        removeUncertifiedKeyPairs(null, cardSerialNumber, pin, keyLength);
    }
    
    
    /**
     * Metoda usuwa konkretny klucz powiązany z kluczem prywatnym podanym przez etykietę
     * 
     * @param privateKeyLabel
     * @param cardSerialNumber
     * @param pin
     * @throws IllegalArgumentException
     * @throws TokenException
     * @throws UniPkcs11Exception 
     */
    public void removeUncertifiedKeyPairWithLabel(String privateKeyLabel, String cardSerialNumber, char[] pin) throws IllegalArgumentException, TokenException, UniPkcs11Exception {
        // Limits removal to uncertified private keys whose label equals privateKeyLabel character
        // for character. A blank label removes every uncertified pair, because the private method
        // treats it as no filter.
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("privateKeyLabel is blank");
        }
        
        removeUncertifiedKeyPairs(privateKeyLabel, cardSerialNumber, pin, 0);
    }
    
    /**
     * On the matching card, sorts all visible objects into certificates, RSA public keys and RSA
     * private keys. For each private key, or only those labelled privateKeyLabel, it looks for a
     * certificate whose public key pairs with it. A private key with no such certificate is
     * uncertified and is destroyed together with its paired public key. Both stay when
     * keyLengthToRemove is positive and differs from that public key's modulus bits. Failures are
     * wrapped in RuntimeException.
     */
    private void removeUncertifiedKeyPairs(String privateKeyLabel, String cardSerialNumber, char[] pin, int keyLengthToRemove) throws IllegalArgumentException, TokenException, UniPkcs11Exception {
        if (StringUtils.isBlank(cardSerialNumber)) {
            throw new IllegalArgumentException("cardSerialNumber is blank");
        }
        
        log.info("Usuwanie niescertyfikowanych par kluczy z karty: {}", cardSerialNumber);

        synchronized (UniPkcs11.class) {
            ensureIsInitialized();

            Slot[] slots = getSlots().toArray(new Slot[]{});
            if (slots.length == 0) {
                throw new TokenException(bundle.getString("Nie wykryto żadnych kart"));
            }

            boolean cardFound = false;

            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                Token token = slot.getToken();

                TokenInfo tokenInfo = null;
                try {
                    tokenInfo = token.getTokenInfo();
                } catch (PKCS11Exception e) {
                    if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED) {
                        log.debug("Nierozpoznany token: {}", token.toString());
                        continue;
                    } else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                        log.debug("Nieobecny token: {}", token.toString());
                        continue;
                    } else {
                        log.error("Błąd podczas pobierania informacji o tokenie. Token: {}", token.toString(), e);
                        throw e;
                    }
                }

                if (tokenInfo != null) {
                    String currentCardSerialNumber = tokenInfo.getSerialNumber();
                    if (false == cardNumberEquals(currentCardSerialNumber, cardSerialNumber)) {
                        log.debug("Wykryto inną niż poszukiwana kartę. Poszukiwana: {}, Znaleziona: {}", cardSerialNumber, currentCardSerialNumber);
                        continue;
                    } else {
                        cardFound = true;

                        IAIKPkcs11 provider = pkcs11Providers.get(slot);
                        Session session = null;

                        try {
                            session = getSession(token, true);

                            try {
                                // Login is needed to see and destroy private keys; an existing
                                // login on the token is accepted.
                                session.login(true, pin);
                            } catch (PKCS11Exception e2) {
                                if (e2.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                                    throw e2;
                                }
                            }

                            List<X509PublicKeyCertificate> x509PublicKeyCertificateObjects = new ArrayList<X509PublicKeyCertificate>();
                            List<iaik.pkcs.pkcs11.objects.RSAPublicKey> rsaPublicKeyObjects = new ArrayList<iaik.pkcs.pkcs11.objects.RSAPublicKey>();
                            List<iaik.pkcs.pkcs11.objects.RSAPrivateKey> rsaPrivateKeyObjects = new ArrayList<iaik.pkcs.pkcs11.objects.RSAPrivateKey>();

                            // The listing goes through getPkcs11Objects, which uses its own
                            // session; the login above applies there too, because PKCS#11 login
                            // state is per application and token.
                            List<iaik.pkcs.pkcs11.objects.Object> pkcs11Objects = getPkcs11Objects(token);
                            for (iaik.pkcs.pkcs11.objects.Object pkcs11Object : pkcs11Objects) {
                                if (pkcs11Object instanceof X509PublicKeyCertificate) {
                                    x509PublicKeyCertificateObjects.add((X509PublicKeyCertificate) pkcs11Object);
                                } else  if (pkcs11Object instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
                                    rsaPublicKeyObjects.add((iaik.pkcs.pkcs11.objects.RSAPublicKey) pkcs11Object);
                                } else  if (pkcs11Object instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey) {
                                    rsaPrivateKeyObjects.add((iaik.pkcs.pkcs11.objects.RSAPrivateKey) pkcs11Object);
                                }
                            }

                            log.debug("Znaleziono {} certyfikatów", x509PublicKeyCertificateObjects.size());
                            log.debug("Znaleziono {} kluczy publicznych", rsaPublicKeyObjects.size());
                            log.debug("Znaleziono {} kluczy prywatnych", rsaPrivateKeyObjects.size());
                            
                            TokenManager manager = provider.getTokenManager();
                            for (iaik.pkcs.pkcs11.objects.RSAPrivateKey rsaPrivateKeyObject : rsaPrivateKeyObjects) {
                                if (StringUtils.isNotBlank(privateKeyLabel)) {
                                    if (false == Arrays.equals(privateKeyLabel.toCharArray(), rsaPrivateKeyObject.getLabel().getCharArrayValue())) {
                                        continue;
                                    }
                                }
                                
                                // Certificates are matched by public-key modulus, not by CKA_ID or
                                // label.
                                X509PublicKeyCertificate x509PublicKeyCertificateObject = findCorrespondingCertificate(manager, x509PublicKeyCertificateObjects, rsaPrivateKeyObject);
                                if (x509PublicKeyCertificateObject == null) {
                                    log.debug("Znaleziono niescertyfikowany klucz prywatny: {}", rsaPrivateKeyObject.getLabel());
                                    iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKeyObject = findCorrespondingPublicKey(manager, rsaPublicKeyObjects, rsaPrivateKeyObject);

                                    // Example of the size filter: with keyLengthToRemove 2048, a
                                    // pair whose public key has 1024 modulus bits is skipped
                                    // entirely, while a pair with 2048 bits loses both halves.
                                    // With 0, pairs of every size are removed.
                                    if (rsaPublicKeyObject != null) {
                                        log.debug("Znaleziono klucz publiczny powiązany z niescertyfikowanym kluczem prywatnym: {}", rsaPrivateKeyObject.getLabel());
                                        /**
										 * Sprawdzamy rozmiar modulusa klucza publicznego powiązanego z kluczem
										 * prywatnym, który chcemy usunąć i porównujemy go z oczekiwanym rozmiarem
										 * podanym w parametrze keyLengthToRemove.
                                         */
                                        if (keyLengthToRemove > 0
                                                && keyLengthToRemove != rsaPublicKeyObject.getModulusBits().getLongValue().longValue()) {
                                            log.debug("Dlugosc klucza oczekiwana: {}, pobrana z klucza: {}. Nie usuwam.",
                                                    keyLengthToRemove,
                                                    rsaPublicKeyObject.getModulusBits().getLongValue());

                                            continue;
                                        }

                                        session.destroyObject(rsaPublicKeyObject);
                                        log.debug("Usunięto klucz publiczny powiązany z niescertyfikowanym kluczem prywatnym: {}", rsaPrivateKeyObject.getLabel());
                                    }

                                    // When no paired public key is found the size filter is never
                                    // consulted, so the private key is destroyed whatever
                                    // keyLengthToRemove says.
                                    session.destroyObject(rsaPrivateKeyObject);
                                    log.debug("Usunięto niescertyfikowany klucz prywatny: {}", rsaPrivateKeyObject.getLabel());
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        } finally {
                            if (session != null) {
                                try {
                                    session.logout();
                                } catch (TokenException ex) {
                                    log.debug("Nie udało się wylogować", ex);
                                }
                                try {
                                    closeSession(session);
                                } catch (TokenException e) {
                                    log.error("Błąd podczas zamykania sesji", e);
                                }
                            }
                        }
                    }
                }
            }

            if (!cardFound) {
                log.error("Karta o numerze seryjnym {} nie została odnaleziona", cardSerialNumber);
                throw new UniPkcs11Exception(PKIErrorCode.UNI_PKCS11_CARD_WITH_SELECTED_SERIAL_NOT_FOUND);
            }
        }

        log.info("Zakończono usuwanie niezcertyfikowanych par kluczy z karty: {}", cardSerialNumber);        
    }
    
    /**
     * Wraps the private key once and returns the first certificate whose parsed public key has the
     * same RSA modulus, or null. A certificate value that cannot be parsed throws out to the
     * caller.
     */
    private X509PublicKeyCertificate findCorrespondingCertificate(TokenManager manager, List<X509PublicKeyCertificate> certificateObjects, iaik.pkcs.pkcs11.objects.RSAPrivateKey privateKeyObject) throws Exception {
        IAIKPKCS11PrivateKey privateKey = IAIKPKCS11PrivateKey.create(manager, privateKeyObject);
        for (X509PublicKeyCertificate certificateObject : certificateObjects) {
            iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(certificateObject.getValue().getByteArrayValue());
            if (corresponds(privateKey, certificate.getPublicKey())) {
                return certificateObject;
            }
        }
        
        return null;
    }
    
    /**
     * Applies the same modulus test to each RSA public-key object and returns the first one that
     * pairs, or null.
     */
    private iaik.pkcs.pkcs11.objects.RSAPublicKey findCorrespondingPublicKey(TokenManager manager, List<iaik.pkcs.pkcs11.objects.RSAPublicKey> publicKeyObjects, iaik.pkcs.pkcs11.objects.RSAPrivateKey privateKeyObject) throws Exception {
        IAIKPKCS11PrivateKey privateKey = IAIKPKCS11PrivateKey.create(manager, privateKeyObject);
        
        for (iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyObject : publicKeyObjects) {
            IAIKPKCS11PublicKey publicKey = IAIKPKCS11PublicKey.create(manager, publicKeyObject);
            if (corresponds(privateKey, publicKey)) {
                return  publicKeyObject;
            }
        }
        
        return null;
    }

	/**
	 * Czy zezwolic na tylko jedna/jedyna instancje
	 *
	 * @return the useSingleInstance
	 */
	public static boolean isUseSingleInstance() {
		// Read by getInstance and by the early return in deinitialize.
		return useSingleInstance;
	}

	/**
	 * @param useSingleInstance the useSingleInstance to set
	 */
	public static void setUseSingleInstance(boolean useSingleInstance) {
		// Affects later getInstance calls; objects already created keep their own counters and
		// cache entries.
		UniPkcs11.useSingleInstance = useSingleInstance;
	}

	/**
	 * @return the defaultProviderPosition
	 */
	public static int getProviderPosition() {
		return defaultProviderPosition;
	}

	/**
	 * @param providerPosition the providerPosition to set
	 */
	public static void setProviderPosition(int providerPosition) {
		// Changes the class-wide default for providers created afterwards. A non-blank
		// pkcs11.defaultProviderPosition property still overrides it, and providers already
		// registered keep their place.
		UniPkcs11.defaultProviderPosition = providerPosition;
	}

    public long getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * getSlots reads this on every call, so a new value restricts later operations at once, while
     * the providers created at initialize reflect the value current at that time. NO_SLOT_SELECTED
     * removes the filter.
     */
    public void setSelectedSlot(long selectedSlot) {
        this.selectedSlot = selectedSlot;
    }
}
