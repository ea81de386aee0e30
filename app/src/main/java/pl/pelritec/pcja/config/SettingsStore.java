package pl.pelritec.pcja.config;

import org.apache.commons.configuration.ConfigurationException;

public interface SettingsStore {
    /**
     * Zapisuje aktualne ustawienia w pliku konfiguracyjnym
     * @throws ConfigurationException
     */
    public void saveSettings() throws ConfigurationException;


    /**
     * Odczytuje aktualne ustawienia z pliku konfiguracyjnego
     *
     * @throws ConfigurationException
     */
    public void loadSettings() throws ConfigurationException;
}
