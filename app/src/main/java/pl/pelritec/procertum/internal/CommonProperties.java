/*
 * Holds a single instance, loaded once from the properties resource next to the class. Each lookup
 * prefers a JVM system property with the same key over the loaded value.
 */
package pl.pelritec.procertum.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ustawienia wspólne biblioteki. Wartość ustawienia pochodzi z właściwości systemowych
 * (-Dklucz=wartość), a gdy ich brak - z ustawień domyślnych biblioteki
 * (CommonProperties.properties obok tej klasy).
 */
public class CommonProperties extends Properties {

	private static final Logger log = LoggerFactory.getLogger(CommonProperties.class);

	private static final CommonProperties instance = new CommonProperties();

	private CommonProperties() {
		InputStream in = CommonProperties.class.getResourceAsStream("CommonProperties.properties");
		// A missing resource leaves the defaults empty, so only system properties and caller
		// defaults apply.
		if (in != null) {
			try {
				load(in);
				in.close();
			} catch (IOException e) {
				log.error("Błąd wczytywania ustawień domyślnych biblioteki", e);
			}
		}
	}

	public static CommonProperties getInstance() {
		return instance;
	}

	@Override
	public String getProperty(String key) {
		return getProperty(key, null);
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// For example, with -Dx=1 and x=2 in the resource the result is "1"; with neither set,
		// defaultValue is returned.
		String value = System.getProperty(key);
		if (value == null) {
			value = super.getProperty(key);
		}
		return value == null ? defaultValue : value;
	}
}
