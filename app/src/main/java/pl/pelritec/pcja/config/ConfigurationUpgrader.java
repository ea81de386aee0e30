/*
 * Brings a user's XML configuration up to the version of the running application. The constructor
 * reads the stored version key and takes the target from the version reported for SmartSign.
 * upgrade compares the two and, only when the stored one is older, runs upgradeFrom. That method
 * applies, in ascending order, each step whose threshold is above the stored version. It then
 * writes the target version and saves. All steps change the same configuration object, so each
 * later step sees the earlier steps' changes.
 */
package pl.pelritec.pcja.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Version;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.util.ListUtils2;

/**
 * Obsługuje aktualizowanie pliku konfiguracyjnego
 */
public class ConfigurationUpgrader {
  private final Logger logger = LoggerFactory
      .getLogger(ConfigurationUpgrader.class);

  /**
   * Key holding the configuration's own version string; upgradeFrom rewrites it after all steps
   * have run.
   */
  public final static String VERSION_KEY = "version";
  private final XMLConfiguration configuration;
  private final Version currentVersion;
  private final Version targetVersion;

  public ConfigurationUpgrader(XMLConfiguration configuration) throws ConfigurationException {
    String versionString = configuration.getString(VERSION_KEY, null);
    if (null == versionString) {
      this.currentVersion = new Version("0.0.0.0");
    } else {
      try {
        this.currentVersion = new Version(versionString);
      } catch (IllegalArgumentException iae) {
        // Wraps the parse failure so callers deal only with ConfigurationException when the stored
        // version is malformed.
        throw new ConfigurationException(
            "Nieprawidłowa wersja pliku konfiguracji: " + versionString,
            iae);
      }
    }
    this.targetVersion = Version.forClass(SmartSign.class);
    this.configuration = configuration;
  }

  /**
   * Czy plik konfiguracyjny wymaga aktualizacji
   */
  public boolean needsUpgrade() {
    // Strictly older only: an equal or newer stored version, such as one written by a later
    // release, needs no upgrade.
    return (currentVersion.compareTo(targetVersion) < 0);
  }

  /**
   * Dokonuje aktualizacji pliku konfiguracyjnego
   * 
   * @throws ConfigurationException
   */
  public void upgrade() throws ConfigurationException {
    // nic do zrobienia
    if (false == needsUpgrade()) {
      // Returning here means the version key is not rewritten and save is never called, so the
      // file stays untouched.
      return;
    }

    // aktualizuj
    upgradeFrom(currentVersion, targetVersion);
  }

  /**
   * Strict comparison: equal versions are neither before nor after each other.
   */
  protected boolean isBefore(Version current, Version destination) {
    return current.compareTo(destination) < 0;
  }

  protected boolean isAfter(Version current, Version destination) {
    return current.compareTo(destination) > 0;
  }

  /**
   * Uaktualnia konfigurację do wskazanej wersji
   * 
   * @param current
   * @param destination
   * @throws ConfigurationException
   */
  protected void upgradeFrom(Version current, Version destination)
      throws ConfigurationException {
    logger.debug("Rozpoczęto aktualizację konfiguracji z wersji "
        + current + " do wersji " + destination);

    if (isBefore(current, new Version("2.0.0.0"))) {
      upgradeTo200();
    }

    if (isBefore(current, new Version("3.1.0.0"))) {
      upgradeTo310();
    }

    if (isBefore(current, new Version("3.2.0.0"))) {
      upgradeTo320();
    }

    if (isBefore(current, new Version("3.2.1.0"))) {
      upgradeTo321();
    }

    if (isBefore(current, new Version("3.3.0.0"))) {
      upgradeTo330();
    }

    if (isBefore(current, new Version("3.4.0.0"))) {
      upgradeTo340();
    }

    // The destination is stored even when no step matched, and save writes all steps' changes at
    // once. If a step throws, later steps and save are not reached.
    configuration.setProperty(VERSION_KEY, destination.toString());
    // we save it
    configuration.save();
    logger.debug("Zakończono aktualizację konfiguracji");
  }

  protected void upgradeTo200()  {
    logger.debug("Aktualizacja konfiguracji do wersji 2.0.0.0");
  }

  /**
   * Uaktualnia sekcję "drivers" w pliku konfiguracyjnym
   */
  protected void upgradeTo310() throws ConfigurationException {
    // Any failure, including a missing default resource, is rethrown as ConfigurationException,
    // which stops upgradeFrom before it saves.
    try {
      logger.debug("Aktualizacja konfiguracji do wersji 3.1.0.0");
      XMLConfiguration defaultConfiguration = new XMLConfiguration();
      // try-with-resources closes the resource stream once loading is done.
      try (InputStream in = UserConfiguration.class.getClassLoader()
          .getResourceAsStream(
              "pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml")) {
        defaultConfiguration.load(in);
      }

      // Empty-list defaults mean that a default file without one of these sections contributes no
      // drivers of that kind.
      List windows = defaultConfiguration.getList("drivers.windows.name",
          Collections.emptyList());
      List linux = defaultConfiguration.getList("drivers.linux.name",
          Collections.emptyList());

      // usuń istniejące drivery
      configuration.clearTree("drivers");

      // addProperty appends, producing one repeated name node per entry, in the default file's
      // order.
      for (String s : (List<String>) windows) {
        configuration.addProperty("drivers.windows.name", s);
      }

      for (String s : (List<String>) linux) {
        configuration.addProperty("drivers.linux.name", s);
      }
    } catch (Exception e) {
      throw new ConfigurationException(
          "Błąd podczas aktualizacji konfiguracji do wersji 3.1.0.0", e);
    }
  }

  protected void upgradeTo320() throws ConfigurationException {
    logger.debug("Aktualizacja konfiguracji do wersji 3.2.0.0");

    // The OCSCryptoki driver is added only when a Windows driver list already exists; a file
    // without such a list is left unchanged.
    if (configuration.containsKey("drivers.windows.name")) {
      String[] windowsDrivers = configuration.getStringArray(
          "drivers.windows.name");
      // jeżeli znajduje się już sterownik MobiCert
      if (null != windowsDrivers && Arrays.asList(windowsDrivers).contains(
          "OCSCryptoki")) {
        logger.debug("Sterownik kart kryptograficznych MobiCert znajduje się już w pliku konfiguracyjnym");
      } else {
        configuration.addProperty("drivers.windows.name", "OCSCryptoki");
        logger.debug("Dodano sterownik kart kryptograficznych MobiCert do pliku konfiguracyjnego");
      }
    } else {
      logger.debug(
          "Nie znaleziono w pliku konfiguracyjnym listy sterowników do aktualizacji");
    }

  }

  /**
   * Uaktualnia adresy serwerów TSA w pliku konfiguracyjnym
   */
  protected void upgradeTo321() throws ConfigurationException {
    logger.debug("Aktualizacja konfiguracji do wersji 3.2.1.0");

    final String oldAddress = "http://tsa-old.example:802/ps-tsa";
    final String newAddress = "http://tsa-new.example";

    // The values are copied into an ArrayList because the list from Arrays.asList has a fixed
    // size, and the later remove and add would fail on it.
    List<String> signTsaAddressesList = new ArrayList<>();
    String[] signTsaAddressess = configuration.getStringArray(
        "sign.TsaAddress");
    if (signTsaAddressess != null && signTsaAddressess.length > 0) {
      signTsaAddressesList.addAll(Arrays.asList(signTsaAddressess));
    }
    ListUtils2.normalizeStrings(signTsaAddressesList);
    int index = signTsaAddressesList.indexOf(oldAddress);
    // The old address is replaced at the same position, so list order is kept: [a, old, b] becomes
    // [a, new, b].
    if (index != -1) {
      signTsaAddressesList.remove(index);
      signTsaAddressesList.add(index, newAddress);
      // The tree is cleared before the list is set so the old nodes don't remain next to the new
      // ones.
      configuration.clearTree("sign.TsaAddress");
      configuration.setProperty("sign.TsaAddress", signTsaAddressesList);
      logger.debug(
          "Zaktualizowano adres kwalifikowanego znacznika czasu dla klucza: sign.TsaAddress");
    }
    // A null default lets an absent key skip the replacement instead of failing.
    String selectedSignTsaAddresses = configuration.getString(
        "sign.selectedTsaAddress", null);
    if (selectedSignTsaAddresses != null && selectedSignTsaAddresses.equals(
        oldAddress)) {
      configuration.setProperty("sign.selectedTsaAddress", newAddress);
      logger.debug(
          "Zaktualizowano adres kwalifikowanego znacznika czasu dla klucza: sign.selectedTsaAddress");
    }

    // The same copy-and-replace as for the sign group, applied to the timestamp group's list.
    List<String> timestampTsaAddressesList = new ArrayList<>();
    String[] timestampTsaAddresses = configuration.getStringArray(
        "timestamp.TsaAddress");
    if (timestampTsaAddresses != null && timestampTsaAddresses.length > 0) {
      timestampTsaAddressesList.addAll(Arrays.asList(timestampTsaAddresses));
    }
    ListUtils2.normalizeStrings(timestampTsaAddressesList);
    index = timestampTsaAddressesList.indexOf(oldAddress);
    if (index != -1) {
      timestampTsaAddressesList.remove(index);
      timestampTsaAddressesList.add(index, newAddress);
      configuration.clearTree("timestamp.TsaAddress");
      configuration.setProperty("timestamp.TsaAddress", timestampTsaAddressesList);
      logger.debug(
          "Zaktualizowano adres kwalifikowanego znacznika czasu dla klucza: timestamp.TsaAddress");
    }
    String selectedTimestampTsaAddresses = configuration.getString(
        "timestamp.selectedTsaAddress", null);
    if (selectedTimestampTsaAddresses != null && selectedTimestampTsaAddresses.equals(
        oldAddress)) {
      configuration.setProperty("timestamp.selectedTsaAddress", newAddress);
      logger.debug(
          "Zaktualizowano adres kwalifikowanego znacznika czasu dla klucza: timestamp.selectedTsaAddress");
    }

    // A third key that may hold the old address; it is rewritten only when it matches exactly.
    String timestampServerTsaAddresses = configuration.getString(
        "timestamp.timestampServerAddress", null);
    if (timestampServerTsaAddresses != null && timestampServerTsaAddresses.equals(
        oldAddress)) {
      configuration.setProperty("timestamp.timestampServerAddress", newAddress);
      logger.debug(
          "Zaktualizowano adres kwalifikowanego znacznika czasu dla klucza: timestamp.timestampServerAddress");
    }
  }

  /**
   * Przenosi ustawienia znaczników czasu z grupy sign do grupy timestamp
   */
  protected void upgradeTo330() throws ConfigurationException {
    logger.debug("Aktualizacja konfiguracji do wersji 3.3.0.0");

    // Przenosimy listę adresów serwerów TSA z grupy sign do grupy timestamp
    List<String> urls = new Vector<String>();
    // The copy goes into a mutable list so the normalized result can be stored as the new
    // timestamp list.
    String[] arr = configuration.getStringArray("sign.TsaAddress");
    if (arr != null && arr.length > 0) {
      urls.addAll(Arrays.asList(arr));
    }
    urls = ListUtils2.normalizeStrings(urls);
    configuration.clearProperty("sign.TsaAddress");
    // setProperty overwrites timestamp.TsaAddress with the sign group's addresses, replacing any
    // list that upgradeTo321 had rewritten there.
    configuration.setProperty("timestamp.TsaAddress", urls);
    logger.debug("Przeniesiono listę dostępnych adresów serwerów TSA");

    String tsaAddress = configuration.getString("sign.selectedTsaAddress");

    // A blank selected address is not moved, and in that case the sign key is left in place.
    if (StringUtils.isNotBlank(tsaAddress)) {
      configuration.clearProperty("sign.selectedTsaAddress");
      configuration.setProperty("timestamp.selectedTsaAddress", tsaAddress);
    }
    logger.debug("Przeniesiono adres wybranego serwera TSA");

    // A missing flag reads as false, and the value is always written into the timestamp group.
    Boolean useSignClideCertificate = configuration.getBoolean(
        "sign.signTimestampRequest", false);
    configuration.clearProperty("sign.signTimestampRequest");
    configuration.setProperty("timestamp.signTimestampRequest",
        useSignClideCertificate);
    logger.debug("Przeniesiono decyzje o używaniu certyfikatu klienta CLIDE");

    String signClideCertString = configuration.getString(
        "sign.defaultSignTimestampCertificate");

    if (StringUtils.isNotBlank(signClideCertString)) {
      configuration.clearProperty("sign.defaultSignTimestampCertificate");
      configuration.setProperty("timestamp.defaultTimestampCertificate",
          signClideCertString);
    }
    logger.debug("Przeniesiono wybrany certyfikat klienta CLIDE");

    // The former boolean becomes the verifyType enum: true maps to T, while false or an absent key
    // maps to BES.
    Boolean addTimestamp = configuration.getBoolean("sign.addTimestamp", false);
    configuration.clearProperty("sign.addTimestamp");
    if (addTimestamp) {
      configuration.setProperty("sign.verifyType",
          SignatureUtils.VerifyType.T);
    } else {
      configuration.setProperty("sign.verifyType",
          SignatureUtils.VerifyType.BES);
    }
    logger.debug("Ustawiono odpowiedni wariant weryfikacji podpisu");

    // Removes keys that the new timestamp layout no longer reads.
    configuration.clearProperty("verify.type");
    configuration.clearProperty("sign.useTimestampSettings");
    configuration.clearProperty("verify.defaultVerifyTimestampCertificate");
    configuration.clearProperty("timestamp.timestampServerAddress");
    configuration.clearProperty("");
    configuration.clearProperty("");
  }

  /**
   * Uaktualnia zapisywane hasło serwera proxy - zaszyfrowuje go.
   */
  protected void upgradeTo340() throws ConfigurationException {
    logger.debug("Aktualizacja konfiguracji do wersji 3.4.0.0");

    // Any failure while encrypting is handled by the catch below rather than propagating to
    // upgradeFrom.
    try {
      // pobieramy zapisane hasło
      String proxyPassword = configuration.getString(
          "proxy.password", UserConfiguration.PROXY_PASSWORD_FALLBACK);

      // jeżeli hasło zostało zapisane w pliku konf. jako puste
      if (StringUtils.isBlank(proxyPassword)) {
        // A blank stored password is normalized to null before it is written back.
        proxyPassword = null;
      } else {
          SecretKeySpec key = new SecretKeySpec(
              "PLACEHOLDER_KEY!".getBytes("UTF8"), "AES");
        // AES in ECB mode with PKCS5 padding from the SunJCE provider; the ciphertext is
        // Base64-encoded so it fits in a text property.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        String outStr = Base64.encode(cipher.doFinal(proxyPassword.getBytes(
            "UTF8")));
        proxyPassword = outStr;
        logger.debug("Hasło serwera proxy zostało pomyślnie zaszyfrowane");
      }

      // zapisujemy nowy klucz w pliku
      configuration.setProperty("proxy.password", proxyPassword);
    } catch (Exception ex) {
      // On failure the password is replaced by the fallback value rather than left in plain text,
      // and the upgrade continues because the exception is not rethrown.
      logger.error("Wystąpił błąd podczas szyfrowania hasła serwera proxy. "
          + "Hasło zostało wyczyszczone.", ex);
      configuration.setProperty("proxy.password",
          UserConfiguration.PROXY_PASSWORD_FALLBACK);
    }
  }

}
