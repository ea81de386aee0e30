/*
 * Checks a remote XML descriptor for a newer application release and offers to open its download
 * address in the system browser. fetchUpdateLocation loads the descriptor with external entities
 * and DTD loading turned off, parses the version it announces, and compares it with the local
 * Version. It returns the announced location only when the remote version is strictly newer,
 * otherwise null. That result can be passed to offerUpdateDownload, which rejects a null address,
 * while showMessage shows plain information.
 */
package pl.pelritec.pcja;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateChecker.class);

	/**
	 * The String overload builds a Version first, so a null or malformed local version fails with
	 * IllegalArgumentException before any network access.
	 */
	public static URL fetchUpdateLocation(URL latestVersionFileServerURL, String currentVersionString) throws ConfigurationException, MalformedURLException, IOException {
		return fetchUpdateLocation(latestVersionFileServerURL, new Version(currentVersionString));
	}

	/**
	 * Sprawdza numer najnowszej oficjalnej wersji Centrum Procertum.
	 * Jeżeli aktualnie działająca wersja aplikacji nie jest aktualna metoda
	 * zwraca adres do pobrania najnowszej wersji w przeciwnym razie null.
	 * 
	 * @param latestVersionFileServerURL
	 * adres serwera aktualizującego, z którego pobierane będą informacje
	 * o nowej wersji
	 * @param currentVersion
	 * wersja uruchomionej aplikacji
	 */
	public static URL fetchUpdateLocation(URL latestVersionFileServerURL, Version currentVersion) throws ConfigurationException, MalformedURLException, IOException {
		// Pobranie wersji najnowszego wydania z serwera w postaci {@link Version}'u
		Version remoteVersion = null;
		URL newAppVersionLocation = null;
		if (latestVersionFileServerURL != null && currentVersion != null) {
			XMLConfiguration conf = new XMLConfiguration();
			// With list delimiter parsing off, a value containing commas, such as a download
			// address with a query string, is read as one string instead of being split into a
			// list.
			conf.setDelimiterParsingDisabled(true);
			conf.setValidating(false);
			// Parser nie wczytuje zewnętrznych encji ani DTD
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The hardened builder has to be installed before load, since load parses with
				// whichever builder is set at that moment.
				conf.setDocumentBuilder(factory.newDocumentBuilder());
			} catch (ParserConfigurationException ex) {
				throw new ConfigurationException(ex);
			}
			// This call fetches and parses the document; network or XML failures come back as
			// ConfigurationException.
			conf.load(latestVersionFileServerURL);

			// A missing version key makes getString return null, which the Version constructor
			// rejects with IllegalArgumentException.
			remoteVersion = new Version(conf.getString("configuration.latest.version"));
			LOG.debug("Numer lokalnej wersji aplikacji: " + currentVersion.toString());
			LOG.debug("Numer najnowszej dost\u0119pnej wersji aplikacji: " + remoteVersion.toString());
			if (currentVersion.compareTo(remoteVersion) < 0) {
				// A missing location key passes null to the URL constructor, which throws
				// MalformedURLException.
				newAppVersionLocation = new URL(conf.getString("configuration.latest.location"));
				LOG.debug("Adres do pobrania najnowszej dost\u0119pnej wersji aplikacji: " + conf.getString("configuration.latest.location"));
			}
		} else {
			throw new IllegalArgumentException("Parametry metody checkUpdates nie mog\u0105 by\u0107 null");
		}
		return newAppVersionLocation;
	}

	public static void offerUpdateDownload(Component parent, String title, String message, URL address) {
		// Only parent may be null, in which case JOptionPane places the dialog relative to its
		// default frame.
		if (title != null && message != null && address != null) {
			int ans = JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (ans == JOptionPane.YES_OPTION) {
				try {
					// When the desktop API is unsupported, a yes answer does nothing; browser
					// failures are logged, not thrown.
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(address.toURI());
					}
				} catch (Exception ex) {
					LOG.error("B\u0142\u0105d podczas pr\u00f3by otworzenia domy\u015blnej przegl\u0105darki systemowej pod wskazanym adresem", ex);
				}
			}
		} else {
			throw new IllegalArgumentException("Tylko parametr parent mo\u017ce by\u0107 null");
		}
	}

	public static void showMessage(Component parent, String title, String message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Manual entry point that prints the update location, or null, for this class's own package
	 * version.
	 */
	public static void main(String... args) {
		try {
			System.out.println(fetchUpdateLocation(new URL("http://203.0.113.15/~tester/latest.xml"), Version.forClass(UpdateChecker.class)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
