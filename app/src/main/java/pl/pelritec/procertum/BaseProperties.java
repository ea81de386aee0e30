package pl.pelritec.procertum;

import java.util.Properties;

import pl.pelritec.procertum.internal.AutoConfigurator;
import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Properties whose lookups fall back to the shared CommonProperties instance after this table and
 * its defaults.
 */
public class BaseProperties extends Properties {
    
	public BaseProperties () {
	}

	public BaseProperties(Properties defaults) {
		super(defaults);
	}
	
	/**
	 * Metoda zwracająca wartość właściwości dla danego klucza. 
	 * Jeżeli obiekt nie zawiera deklaracji wartości to zwracana jest
	 * wartość z domyślnego obiektu CommonProperties.
	 * Jeżeli i tam brak, to zwracana jest wartość domyślna podana w argumentach metody
	 * 
	 * @param key klucz określający właściwość do odczytania
	 * @param def wartość domyślna właściwości
	 * @return wartość właściwości lub domyślną wartość
	 */	
	@Override
	public String getProperty(String key, String def) {
		String prop = null;

		// Checks this table, then the constructor defaults. A value that is not a String counts as
		// absent here.
		prop = super.getProperty(key);
		if(null == prop) {
			// def is used only when neither this object, its defaults nor CommonProperties holds
			// the key.
			prop = CommonProperties.getInstance().getProperty(key, def);
		}
		return prop;
	}
	/**
	 * Metoda zwracająca wartość właściwości dla danego klucza. 
	 * Jeżeli obiekt nie zawiera deklaracji wartości to zwracana jest
	 * wartość z domyślnego obiektu CommonProperties.
	 * 
	 * @param key klucz określający właściwość do odczytania
	 * @return wartość właściwości lub null
	 */
	@Override
	public String getProperty(String key) {
		String prop = null;
		prop = super.getProperty(key);
		if(null == prop) {
			prop = CommonProperties.getInstance().getProperty(key);
		}					
		return prop;
	}
	
	/**
	 * Stosowane do pobierania własności typu Object
	 * 
	 * @param key klucz dostępu do własności
	 * @return wartość własności lub null
	 */
	public Object get(String key) {
		Object obj = null;
		// Hashtable.get ignores the constructor defaults, so only entries put on this object or
		// found in CommonProperties are returned.
		obj = super.get(key);
		if(null == obj) {				
			obj = CommonProperties.getInstance().getProperty(key);
		}
		return obj;
	}
	
	/**
	 * Metoda używana do ustawiania wartości obiektu, który nie jest typu String
	 * Normalne określanie właściwości następuje przez 
	 * 
	 * setProperty pojemnika Properties
	 * 
	 * @param key klucz identyfikujący dane
	 * @param value wartość danych do zapamiętania w obiekcie
	 */
	public void set(String key, Object value) {
		put(key, value);
	}	
	
	
	//Licencja
	private static License license = new License();

	/**
	 * Both static fields are built once, when the class is initialised, so License runs before the
	 * first instance exists.
	 */
	private static AutoConfigurator autoConfigurator = new AutoConfigurator();
}
