/*
 * Holds application settings as static fields with plain getters and setters, so callers share one
 * set of values without creating an instance. Defaults are applied at class initialization: the
 * title is read from the resource bundle and the splash image is loaded from resources, so the
 * first use of any member triggers both loads. The setters store values as given, with no
 * validation.
 */
package pl.pelritec.pcja;

import java.awt.Image;
import java.io.File;
import java.util.ResourceBundle;

import pl.pelritec.procertum.dialogs.JFCUtils;

/**
 * Przechowuje ustawienia aplikacji (tytuł, obraz powitalny, włączone funkcje).
 */
public class Config {
    /**
     * Read once at class initialization to seed appTitle; later changes to the bundle do not reach
     * the stored title.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    /**
     * If the SecureSign.title key is missing, getString throws MissingResourceException during
     * class initialization, and the whole class becomes unusable.
     */
    private static String appTitle = bundle.getString("SecureSign.title");
    private static boolean splashVisible = true;
    /**
     * Encryption, decryption, sign-with-encryption, timestamping and LDAP-based encryption start
     * disabled. Every other flag, including splashVisible, starts enabled until a setter changes
     * it.
     */
    private static boolean encryptEnabled = false;
    private static boolean decryptEnabled = false;
    private static boolean verifyEnabled = true;
    private static boolean signEnabled = true;
    private static boolean signWithEncryptionEnabled = false;
    private static boolean timestampEnabled = false;
    private static boolean helpEnabled = true;
    private static boolean aboutEnabled = true;
    private static boolean signSignTimestampEnabled = true;
    private static boolean askForSignReasonEnabled = true;
    private static boolean systemInformationsEnabled = true;
    private static boolean systemExitAfterCloseEnabled = true;
    private static boolean encryptUsingLdapServerEnabled = false;
    private static boolean updateEnabled = true;
    private static boolean signPdfEnabled = true;
    /**
     * Loaded once when the class is initialized. setSplashImage replaces it, and getSplashImage
     * returns whatever was last set, including null.
     */
    private static Image splashImage = JFCUtils.loadImageIcon("resources/splash.png").getImage();
    /**
     * Stays null until setConfigurationFile is called, so callers of getConfigurationFile must
     * handle null.
     */
    private static File configurationFile = null;

    /**
     * Getters return the current static value; whatever a setter stored last is what every later
     * caller sees.
     */
    public static boolean isSignSignTimestampEnabled() {
        return signSignTimestampEnabled;
    }

    public static void setSignSignTimestampEnabled(boolean signSignTimestampEnabled) {
        Config.signSignTimestampEnabled = signSignTimestampEnabled;
    }
    
    public static String getAppTitle() {
        return appTitle;
    }

    /**
     * Overrides the bundle-derived title for the rest of the run; null is stored as is.
     */
    public static void setAppTitle(String appTitle) {
        Config.appTitle = appTitle;
    }

    public static boolean isSplashVisible() {
        return splashVisible;
    }

    public static void setSplashVisible(boolean splashVisible) {
        Config.splashVisible = splashVisible;
    }

    public static boolean isVerifyEnabled() {
        return verifyEnabled;
    }

    public static void setVerifyEnabled(boolean verifyEnabled) {
        Config.verifyEnabled = verifyEnabled;
    }

    public static boolean isEncryptEnabled() {
        return encryptEnabled;
    }

    public static void setEncryptEnabled(boolean encryptEnabled) {
        Config.encryptEnabled = encryptEnabled;
    }

    public static boolean isDecryptEnabled() {
        return decryptEnabled;
    }

    public static void setDecryptEnabled(boolean decryptEnabled) {
        Config.decryptEnabled = decryptEnabled;
    }

    public static boolean isSignEnabled() {
        return signEnabled;
    }

    public static void setSignEnabled(boolean signEnabled) {
        Config.signEnabled = signEnabled;
    }

    public static boolean isTimestampEnabled() {
        return timestampEnabled;
    }

    public static void setTimestampEnabled(boolean timestampEnabled) {
        Config.timestampEnabled = timestampEnabled;
    }

    public static boolean isHelpEnabled() {
        return helpEnabled;
    }

    public static void setHelpEnabled(boolean helpEnabled) {
        Config.helpEnabled = helpEnabled;
    }

    public static boolean isAboutEnabled() {
        return aboutEnabled;
    }

    public static void setAboutEnabled(boolean aboutEnabled) {
        Config.aboutEnabled = aboutEnabled;
    }

    public static void setSplashImage(Image aSplashImage) {
        splashImage = aSplashImage;
    }

    public static Image getSplashImage() {
        return splashImage;
    }

    public static File getConfigurationFile() {
        return configurationFile;
    }

    /**
     * Only records the file; nothing in this class reads or parses it.
     */
    public static void setConfigurationFile(File configurationFile) {
        Config.configurationFile = configurationFile;
    }

    public static boolean isSystemInformationsEnabled() {
        return systemInformationsEnabled;
    }

    public static void setSystemInformationsEnabled(boolean systemInformationsEnabled) {
        Config.systemInformationsEnabled = systemInformationsEnabled;
    }

    public static boolean isSystemExitAfterCloseEnabled() {
        return systemExitAfterCloseEnabled;
    }

    public static void setSystemExitAfterCloseEnabled(boolean systemExitAfterCloseEnabled) {
        Config.systemExitAfterCloseEnabled = systemExitAfterCloseEnabled;
    }       

    public static boolean isUpdateEnabled() {
        return updateEnabled;
    }

    public static void setUpdateEnabled(boolean updateEnabled) {
        Config.updateEnabled = updateEnabled;
    }

    public static boolean isAskForSignReasonEnabled() {
        return askForSignReasonEnabled;
    }

    public static void setAskForSignReasonEnabled(boolean askForSignReasonEnabled) {
        Config.askForSignReasonEnabled = askForSignReasonEnabled;
    }

    public static boolean isEncryptUsingLdapServerEnabled() {
        return encryptUsingLdapServerEnabled;
    }

    public static void setEncryptUsingLdapServerEnabled(boolean encryptUsingLdapServerEnabled) {
        Config.encryptUsingLdapServerEnabled = encryptUsingLdapServerEnabled;
    }

    public static boolean isSignWithEncryptionEnabled() {
        return signWithEncryptionEnabled;
    }

    public static void setSignWithEncryptionEnabled(boolean signWithEncryptionEnabled) {
        Config.signWithEncryptionEnabled = signWithEncryptionEnabled;
    }

    public static boolean isSignPdfEnabled() {
        return signPdfEnabled;
    }

    public static void setSignPdfEnabled(boolean signPdfEnabled) {
        Config.signPdfEnabled = signPdfEnabled;
    }
}
