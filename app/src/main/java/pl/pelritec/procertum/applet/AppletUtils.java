/*
 * Works out once whether the JVM was started with a browser system property. For the two plugin
 * class loaders it recognises by exact class name, it uses reflection to find setCodebaseLookup on
 * the loader's superclass and calls it with false. fixClassLoader does not check IS_APPLET, so
 * callers decide when to run it. Failures of the reflective invocation itself are logged, not
 * thrown.
 */
package pl.pelritec.procertum.applet;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppletUtils {

	private static Logger log = LoggerFactory.getLogger(AppletUtils.class);
	
	/**
	 * Set when the class is initialised. It is true whenever the browser property is present,
	 * whatever its value.
	 */
	public static boolean IS_APPLET = System.getProperty ("browser", null) != null;
	
	/**
	 * Wywoluje metode setCodebaseLookup(false) na ClassLoaderze watku (PluginClassLoader lub Applet2ClassLoader),
	 * uzyskujac do niej dostep przez refleksje.
	 * Bledy wywolania sa jedynie logowane.
	 */
	public static void fixClassLoader() {
		// A null context class loader would throw NullPointerException at the first getClass call
		// below.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		
			   if(cl.getClass().getName().equals("sun.plugin.security.PluginClassLoader")) {
				   log.info("PluginClassLoader jest używany ("+cl.getClass().getName()+")");
				   // The lookup goes to the superclass because getDeclaredMethods lists only
				   // members declared directly by that class.
				   Class secretClass = cl.getClass().getSuperclass();
				   Method[] methods = secretClass.getDeclaredMethods();
				   // Each declared method name is logged. Every method named setCodebaseLookup is
				   // invoked with false, whatever its parameter list.
				   for(int i=0;i<methods.length;i++) {
					   log.info(methods[i].getName());
					   if(methods[i].getName().equals("setCodebaseLookup")) {
						   methods[i].setAccessible(true); //ustawianie private'owych
						   log.info("Wywoływanie metody PluginClassLoader.setCodebaseLookup(false)");
						   try {
						   methods[i].invoke(cl, false);
						   } catch(Exception e) {
							   log.error("", e);
						   }
					   }
				   }
			   }
			   else if(cl.getClass().getName().equals("sun.plugin2.applet.Applet2ClassLoader")) {
				   log.info("Applet2ClassLoader jest używany ("+cl.getClass().getName()+")");
				   Class secretClass = cl.getClass().getSuperclass(); 
				   
					try {
						// If the method is missing, getDeclaredMethod throws
						// NoSuchMethodException, which the outer catch logs.
						Method method = secretClass.getDeclaredMethod("setCodebaseLookup", boolean.class);
						if(method != null) {
							method.setAccessible(true); //ustawianie private'owych
							log.info("Wywoływanie metody Applet2ClassLoader.setCodebaseLookup(false)");
							try {
								method.invoke(cl, false);
							} catch(Exception e) {
								log.error("",e);
							}
						} else {
							log.error("Nie odnaleziono metody Applet2ClassLoader.setCodebaseLookup");
						}
					} catch(Exception ex) {
						log.error("Błąd podczas wywoływania metody Applet2ClassLoader.setCodebaseLookup(false)",ex);
					}
			   }
				   else {
					  log.warn("PluginClassLoader ani Applet2ClassLoader nie są używane");
				   }
	}
	
}
