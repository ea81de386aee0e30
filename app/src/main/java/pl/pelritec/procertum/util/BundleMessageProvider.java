package pl.pelritec.procertum.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Klasa służy do pobierania lokalizowanych komunikatów aplikacji
 * jako obiekt typu <code>MessageProvider</code>.
 * <br>
 * Komunikaty powinny być zdefiniowane w bundlu o lokalizacji
 * <code>pl/pelritec/procertum/resources/Messages</code> w ścieżce klas.
 * <br>Parametry komunikatów są podmieniane przez funkcję <code>StringUtils.replaceParams()</code>. 
 *
 */
class BundleMessageProvider implements MessageProvider {

	private static final String BUNDLE_NAME = "pl.pelritec.procertum.resources.Messages"; //$NON-NLS-1$
	private static final String BUNDLE_PATH = "pl/pelritec/procertum/resources/Messages";

	/**
	 * Pobiera tekst lokalizowanego komunikatu dla klucza <code>key</code>
	 */
	@Override
	public String getMessage(String key) {
		// The key serves as the fallback text, so a missing message shows its key.
		return this.getMessage(key, key);
	}

	/**
	 * Pobiera tekst lokalizowanego komunikatu dla klucza <code>key</code>
	 */
	@Override
	public String getMessage(String key, String defaultMessage) {
		try {
			// The bundle is resolved for the default locale on each call. A missing bundle or a
			// missing key falls back to defaultMessage.
			ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_PATH);
			return RESOURCE_BUNDLE == null ? defaultMessage : RESOURCE_BUNDLE.getString(key);			
		} catch (MissingResourceException e) {
			return defaultMessage;
		}
	}

	/**
	 * Pobiera tekst lokalizowanego komunikatu parametryzowanego dla klucza <code>key</code>
	 * i podmienia w nim parametry elementami tablicy <code>params</code>.
	 */
	@Override
	public String getMessage(String key, String[] params) {
		return this.getMessage(key, key, params);
	}

	/**
	 * Pobiera tekst lokalizowanego komunikatu parametryzowanego dla klucza <code>key</code>
	 * i podmienia w nim parametry elementami tablicy <code>params</code>.
	 */
	@Override
	public String getMessage(String key, String defaultMessage, String[] params) {
		String message = this.getMessage(key, defaultMessage);
		// Parameters are substituted into the fallback text as well when the lookup fails.
		return StringUtils.replaceParams(message, params);
	}
}
