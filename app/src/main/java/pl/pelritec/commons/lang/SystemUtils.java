/*
 * Launches native programs to open a file or a URL, and picks the mechanism from the Commons Lang
 * operating system flags. Windows goes through rundll32, and Linux uses the first helper program
 * that which can find. macOS makes a reflective call to a Mac file manager class, and any other
 * system gets a RuntimeException. The class also logs all system properties sorted by name and
 * exposes two flags that are computed once, when the class loads.
 */
package pl.pelritec.commons.lang;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

	private static final Logger log = LoggerFactory
			.getLogger(SystemUtils.class);

	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("pl/pelritec/commons/lang/Bundle");

	/**
	 * Set from the browser system property at class load and not re-read afterwards.
	 */
	public static boolean IS_APPLET = System.getProperty("browser") != null;

	/**
	 * Needs an exact match on the vendor string, so any other spelling leaves it false. VMRuntime
	 * reads this flag to decide whether to apply its fix.
	 */
	public static boolean IS_JAVA_VENDOR_IBM = org.apache.commons.lang.SystemUtils.JAVA_VENDOR
			.equals("IBM Corporation");

	public static void showFile(File file) throws IOException {
		showFile(file, false);
	}

	/**
	 * When waitFor is true, this blocks until the launched process ends, and an interrupt is only
	 * logged. On macOS waitFor has no effect, and failures there are logged rather than thrown.
	 */
	public static void showFile(File file, boolean waitFor) throws IOException {

		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
			// The absolute path is passed as its own array element, so spaces in it need no
			// quoting.
			String[] cmd = { "rundll32", "SHELL32.DLL,ShellExec_RunDLL",
					file.getAbsolutePath() };
			log.debug("Wykonywanie polecenia: " + Arrays.toString(cmd));
			Process proc = Runtime.getRuntime().exec(cmd);
			if (waitFor) {
				try {
					proc.waitFor();
				} catch (InterruptedException ex) {
					log.warn("", ex);
				}
			}
		} else if (org.apache.commons.lang.SystemUtils.IS_OS_LINUX) {
			String[] programs = { "xdg-open", "gnome-open", "kde-open",
					"konqueror" };
			String program = null;
			// Probes each candidate in order with which and stops at the first one whose exit
			// status is 0. Any failure of the probe itself is swallowed so that the next candidate
			// is still tried.
			for (int count = 0; count < programs.length
					&& program == null; count++) {
				try {
					if (Runtime.getRuntime()
							.exec(new String[] { "which", programs[count] })
							.waitFor() == 0) {
						program = programs[count];
					}
				} catch (Exception e) {
				}
			}

			if (program == null) {
				throw new IOException(bundle
						.getString("SystemUtils.couldNotFindViewer"));
			}
			log.debug("Wykonywanie polecenia: " + program + " "
					+ file.toString());

			Process proc = Runtime.getRuntime()
					.exec(new String[] { program, file.toString() });
			if (waitFor) {
				try {
					proc.waitFor();
				} catch (InterruptedException ex) {
					log.warn("", ex);
				}
			}
		} else if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
			// The class is looked up by name at run time, so it is needed only when running on
			// macOS.
			try {
				Class<?> clazz = java.lang.Class
						.forName("com.apple.eio.FileManager");
				Method method = clazz.getDeclaredMethod("openURL",
						new Class[] { String.class });
				method.invoke(null, new Object[] { file.toURL().toString() });
			} catch (Exception e) {
				log.error("Błąd podczas otwierania pliku " + file, e);
			}
		} else {
			throw new RuntimeException("Unsupported operation system: "
					+ org.apache.commons.lang.SystemUtils.OS_NAME);
		}
	}

	/**
	 * Unlike showFile, this never waits for the launched browser.
	 */
	public static void launchBrowser(URL target) throws IOException {
		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
			String cmd = "rundll32 url.dll,FileProtocolHandler \""
					+ target.toString() + "\"";
			Runtime.getRuntime().exec(cmd);
		} else if (org.apache.commons.lang.SystemUtils.IS_OS_LINUX) {
			String[] browsers = { "firefox", "opera", "konqueror", "epiphany",
					"mozilla", "netscape" };
			String browser = null;

			// Uses the same which-based probe as showFile, but only InterruptedException is caught
			// here, so an IOException from exec reaches the caller.
			for (int count = 0; count < browsers.length
					&& browser == null; count++) {
				try {
					if (Runtime.getRuntime()
							.exec(new String[] { "which", browsers[count] })
							.waitFor() == 0) {
						browser = browsers[count];
					}
				} catch (InterruptedException e) {
				}
			}

			if (browser == null) {
				throw new java.io.IOException(bundle
						.getString("SystemUtils.couldNotFindWebBrowser"));
			}

			Runtime.getRuntime()
					.exec(new String[] { browser, target.toString() });
		} else if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
			try {
				Class<?> clazz = java.lang.Class
						.forName("com.apple.eio.FileManager");
				Method method = clazz.getDeclaredMethod("openURL",
						new Class[] { String.class });
				method.invoke(null, new Object[] { target.toString() });
			} catch (Exception e) {
				log.error("Błąd podczas otwierania strony " + target, e);
			}
		} else {
			throw new RuntimeException("Unsupported operation system: "
					+ org.apache.commons.lang.SystemUtils.OS_NAME);
		}
	}

	/**
	 * Collects name=value lines into a TreeSet so that they are logged at info level in lexical
	 * order.
	 */
	public static void printSystemProperties() {
		log.info("System properties:");

		Properties props = System.getProperties();
		Enumeration<?> e = props.propertyNames();
		Set<String> propSet = new TreeSet<String>();
		String propName;
		String propValue;
		while (e.hasMoreElements()) {
			propName = (String) e.nextElement();
			propValue = (String) props.get(propName);

			propSet.add(propName + "=" + propValue);
		}
		for (String value : propSet) {
			log.info(value);
		}
	}

}
