package pl.pelritec.procertum.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Klasa pobierająca komunikaty dla aplikacji.
 * 
 */
class MessageProviderImpl implements MessageProvider
{
	private static final String LOCALE_BASENAME =
			"pl.pelritec.procertum.resources.Messages";
	private static final String LOCALE_BASENAME_PATH =
			"pl/pelritec/procertum/resources/Messages";




	/**
	 * Pobiera rodzaj komunikatu.
	 * @param pId identyfikator komunikatu.
	 * @return komunikat.
	 */
	public String getMessage(String pId)
	{
		// The identifier doubles as the default, so a missing key returns the identifier itself.
		return getMessage(pId, pId);
	}





	/**
	 * Pobiera rodzaj komunikatu.
	 * @param pId identyfikator komunikatu.
	 * @param pDefault wartość domyślna komunikatu (używana gdy identyfikator
	 * komunikatu nie zostanie znaleziony).
	 * @return komunikat.
	 */
	public String getMessage(String pId, String pDefault)
	{
		try
		{

			// The bundle is looked up by its slash-separated path. getBundle throws
			// MissingResourceException rather than returning null, so a missing bundle also ends
			// in the catch and yields pDefault.
			ResourceBundle messageSet = ResourceBundle.getBundle( LOCALE_BASENAME_PATH );

			if (messageSet == null)
				return pDefault;

			return messageSet.getString(pId);
		}
		catch (MissingResourceException ex)
		{
			// Wyjątek: nie znaleziono komunikatu – zwracamy wartość domyślną.
			return pDefault;
		}
	}





	/**
	 * Pobiera rodzaj komunikatu.
	 * @param pId identyfikator komunikatu.
	 * @param pParameters parametry do wstawienia w miejsca "{index}".
	 * @return komunikat.
	 */
	public String getMessage(String pId, String[] pParameters)
	{
		return getMessage(pId, pId, pParameters);
	}






	/**
	 * Pobiera rodzaj komunikatu.
	 * @param pId identyfikator komunikatu.
	 * @param pParameters parametry do wstawienia w miejsca "{index}".
	 * @return komunikat.
	 */
	public String getMessage(String pId, String pDefault,
							 String[] pParameters)
	{
		// Placeholders are filled in whichever text came back, whether it is the bundle text or
		// the pDefault fallback.
		String message = getMessage(pId, pDefault);
		message = StringUtils.replaceParams(message, pParameters);
		return message;
	}

}
