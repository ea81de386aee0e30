package pl.pelritec.procertum.util;

/**
 * Dostawca lokalizowanych komunikatów; parametry komunikatu wstawiane są w miejsca "{index}".
 */
public interface MessageProvider {

	String getMessage(String key);

	String getMessage(String key, String defaultMessage);

	String getMessage(String key, String[] params);

	String getMessage(String key, String defaultMessage, String[] params);
}
