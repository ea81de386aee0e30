/*
 * Lazily loads one classpath properties resource, read as UTF-8, and exposes three of its string
 * values: a home setting, a file name and the update server address. getInstance builds the single
 * shared instance on the first call under the class lock, so every later caller reads the same
 * loaded properties.
 */
package pl.pelritec.pcja.config;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Plik konfiguracyjny aplikacji. Zawiera adresy m.in. adres
 * serwera do uaktualniania aplikacji
 */
class ApplicationConfiguration {
  private static final String HOME_PROPERTY = "configuration.home";
  private static final String FILE_NAME_PROPERTY = "configuration.fileName";
  private static final String SERVER_ADDRESS_PROPERTY = "update.serverAddress";

  private static ApplicationConfiguration instance;

  private String encoding = "UTF-8";

  private PropertiesConfiguration properties = new PropertiesConfiguration();


  private ApplicationConfiguration() throws ConfigurationException {
    // With this flag set, the getters throw instead of returning null when a key is absent, so a
    // missing entry fails at the call.
    this.properties.setThrowExceptionOnMissing(true);
    this.properties.load(
        ApplicationConfiguration.class.getClassLoader().getResourceAsStream(
        "pl/pelritec/pcja/configuration/ApplicationConfiguration.properties"),
        encoding);
  }


  public static synchronized ApplicationConfiguration getInstance() throws ConfigurationException {
    if (null == instance) {
      instance = new ApplicationConfiguration();
    }

    return instance;
  }


  public String getHome() {
    return properties.getString(HOME_PROPERTY);
  }


  public String getFileName() {
    return properties.getString(FILE_NAME_PROPERTY);
  }


  public String getServerAddress() {
    return properties.getString(SERVER_ADDRESS_PROPERTY);
  }
}
