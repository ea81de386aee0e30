package pl.pelritec.procertum.internal;

import java.util.Properties;

/**
 * Ustawienia wspólne biblioteki. Wartość ustawienia pochodzi z właściwości systemowych
 * (-Dklucz=wartość), a gdy ich brak - z tego obiektu. Dla nieznanego klucza bez wartości
 * domyślnej zwracany jest pusty napis (wywołujący przycinają wynik).
 */
public class CommonProperties extends Properties {

	private static final CommonProperties instance = new CommonProperties();

	private CommonProperties() {
	}

	public static CommonProperties getInstance() {
		return instance;
	}

	@Override
	public String getProperty(String key) {
		return getProperty(key, "");
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = super.getProperty(key, defaultValue);
		}
		return value;
	}
}
