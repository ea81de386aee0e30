/*
 * Checks that the resources the program loads by name from the class path are present and usable.
 * Message bundles are looked up and sampled for non-empty keys and one formatted message, and
 * images are decoded with ImageIO. The default XML and properties configurations are parsed and
 * probed for a few values, and each trust store is opened as JKS. Files are reached through open
 * or ResourceBundle.getBundle, so a missing resource fails with its name in the message.
 */
package pl.pelritec.pcja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.junit.Test;

/**
 * Zasoby ładowane przez program z nazwy: pakiety komunikatów, obrazy, ustawienia domyślne,
 * magazyny zaufanych certyfikatów.
 */
public class ResourcesTest {

	/**
	 * The name is resolved by the test class's loader, so it takes no leading slash and is
	 * relative to the class-path root. A null stream fails here with the resource name, rather
	 * than as a NullPointerException further on.
	 */
	private static InputStream open(String name) {
		InputStream is = ResourcesTest.class.getClassLoader().getResourceAsStream(name);
		assertNotNull(name, is);
		return is;
	}

	@Test
	public void bundlesHoldKeysReadInStaticInitialisation() {
		ResourceBundle pcja = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		for (String k : new String[] { "Configuration.UpdateCheckPeriod.OncePerDay", "Configuration.UpdateCheckPeriod.Never",
				"Configuration.CommitmentTypeIndication.PROOF_OF_ORIGIN", "Configuration.definedSignReason.contractValid",
				"SecureSign.title", "SmartSign.application.fileName" }) {
			// Trimming makes a value of only spaces fail as well. A missing key makes getString
			// throw MissingResourceException rather than return an empty string.
			assertFalse(k, pcja.getString(k).trim().isEmpty());
		}
		// The mnemonic must be exactly one character; a value of two letters or an empty value
		// fails.
		assertEquals(1, pcja.getString("SmartSign.menuSignButton.mnemonic").length());
		// Formatting with the argument "X" checks both the wording and that the placeholder falls
		// where the expected text has X.
		assertEquals("Dostępna jest nowa wersja programu X. Czy pobrać aktualizację?",
				MessageFormat.format(pcja.getString("UpdateChecker.updateAvailable.message"), "X"));
		// This bundle uses the message text itself as its key, so the lookup must return the key
		// unchanged.
		assertEquals("Niepoprawny OID: ", ResourceBundle.getBundle("pl/pelritec/procertum/Messages").getString("Niepoprawny OID: "));
		// These bundles only have to resolve. getBundle throws MissingResourceException when none
		// exists, so the assertion fails through that exception rather than on null.
		for (String base : new String[] { "pl/pelritec/commons/lang/Bundle", "pl/pelritec/procertum/dialogs/Messages",
				"pl/pelritec/procertum/dialogs/swing/Bundle", "pl/pelritec/procertum/pdf/gui/Bundle",
				"pl/pelritec/procertum/util/cert/Messages", "pl/pelritec/procertum/resources/Messages" }) {
			assertNotNull(base, ResourceBundle.getBundle(base));
		}
	}

	@Test
	public void imagesDecode() throws Exception {
		for (String name : new String[] { "resources/splash.png", "resources/smartSign.png", "resources/pelritec.png",
				"resources/aboutBackground.png", "resources/podpisz_zielona2.png", "resources/proxy_zielone.png",
				"pl/pelritec/procertum/resources/images/cert_mini_q.png" }) {
			// ImageIO.read returns null when no installed reader recognises the data, so a file
			// that exists but does not decode still fails.
			assertNotNull(name, ImageIO.read(open(name)));
		}
	}

	/** Przycisk pomocy otwiera plik o nazwie z pakietu komunikatów, z katalogu, w którym startuje smartsign.sh. */
	@Test
	public void helpFileNamedByTheProgramIsAPdfAtTheTopOfTheTree() throws Exception {
		// The file name comes from the bundle and is resolved against the parent of the working
		// directory. The test therefore has to run from a directory whose parent holds both
		// smartsign.sh and the help file.
		File help = new File("..", ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.helpFileName"));
		assertTrue(help.getPath(), new File("../smartsign.sh").isFile() && help.isFile());
		// Only the first four bytes, the PDF header, are compared. A file shorter than four bytes
		// makes the String constructor throw IndexOutOfBoundsException.
		assertEquals("%PDF", new String(Files.readAllBytes(help.toPath()), 0, 4, "US-ASCII"));
	}

	@Test
	public void defaultConfigurationLoads() throws Exception {
		XMLConfiguration defaults = new XMLConfiguration();
		// A delimiter of 0 turns list splitting off, so a value containing commas stays one
		// string. getList then has several elements only for repeated XML elements.
		defaults.setListDelimiter((char) 0);
		defaults.load(open("pl/pelritec/pcja/configuration/DefaultUserConfiguration.xml"));
		assertTrue(new Version(defaults.getString("version")).compareTo(new Version("3.4.0.0")) >= 0);
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", defaults.getList("drivers.linux.name").get(0));
		assertTrue(defaults.getStringArray("timestamp.TsaAddress").length > 0);
		// The [@use] suffix reads the use attribute of the defaultSignCertificate element, not its
		// text.
		assertTrue(defaults.getBoolean("sign.defaultSignCertificate[@use]"));
		assertEquals(-1, defaults.getInt("cipher.ldapServer.port"));

		PropertiesConfiguration app = new PropertiesConfiguration();
		// With this flag a missing key makes getString throw instead of returning null. The checks
		// below then fail with the key's name instead of a NullPointerException.
		app.setThrowExceptionOnMissing(true);
		// Read as UTF-8 instead of the ISO-8859-1 that properties files use by default.
		app.load(open("pl/pelritec/pcja/configuration/ApplicationConfiguration.properties"), "UTF-8");
		assertFalse(app.getString("configuration.fileName").isEmpty());
		assertTrue(app.getString("update.serverAddress").startsWith("http://127.0.0.1"));
	}

	@Test
	public void trustStoresOpenAsJksWithEmptyPassword() throws Exception {
		for (String name : new String[] { "ROOT", "QROOT", "CA", "QCA", "OTHER" }) {
			// The JKS type is requested from the SUN provider by name, and getInstance throws if
			// that provider does not offer it.
			KeyStore ks = KeyStore.getInstance("JKS", "SUN");
			// With a password given, load checks the store's integrity and throws IOException when
			// the data or the empty password does not match. The test passes only if all five
			// stores load.
			ks.load(open("ks/" + name + ".ks"), "".toCharArray());
		}
	}
}
