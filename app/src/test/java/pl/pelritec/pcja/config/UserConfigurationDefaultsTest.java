/*
 * Points Config at a file that does not exist yet in a temporary folder. Constructing
 * UserConfiguration must create the file and expose the default values. A second instance over the
 * now-existing file gives the same TSA list.
 */
package pl.pelritec.pcja.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.lang.SystemUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.pcja.Config;
import pl.pelritec.procertum.util.SignatureUtils.VerifyType;

/**
 * Nowy plik konfiguracji użytkownika powstaje z DefaultUserConfiguration.xml i odczytuje się przez
 * UserConfiguration z wartościami domyślnymi.
 */
public class UserConfigurationDefaultsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetConfigurationFile() {
		// Clears the process-wide file setting, so later tests do not point at this test's
		// temporary file.
		Config.setConfigurationFile(null);
	}

	@Test
	public void newConfigurationFileGetsTheDefaults() throws Exception {
		File file = new File(folder.getRoot(), "smartsign.xml");
		Config.setConfigurationFile(file);

		UserConfiguration configuration = new UserConfiguration();

		// The file did not exist before the constructor, so constructing the configuration creates
		// it.
		assertTrue(file.isFile());
		assertEquals(UserConfiguration.UpdateCheckPeriod.ONCE_PER_DAY, configuration.getUpdateCheckPeriod());
		assertEquals(VerifyType.BES, configuration.getVerifyType());
		assertTrue(configuration.getPkcs11Enabled());
		assertTrue(configuration.getDefaultSignCertificateUse());
		// A new file records no update check yet.
		assertNull(configuration.getLastCheck());
		// The selected TSA address must be one of the listed addresses.
		assertTrue(configuration.getTsaAddresses().contains(configuration.getSelectedTsaAddress()));
		assertTrue(configuration.getDirectoryName().startsWith("http://127.0.0.1"));
		// The driver list is checked only on Linux, where the default names a library path.
		if (SystemUtils.IS_OS_LINUX) {
			assertEquals("/usr/lib/softhsm/libsofthsm2.so", configuration.getDrivers().get(0));
		}

		// Drugi odczyt tego samego pliku (już istniejącego) daje te same ustawienia.
		assertEquals(configuration.getTsaAddresses(), new UserConfiguration().getTsaAddresses());
	}
}
