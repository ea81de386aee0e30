/*
 * Calls UpdateChecker.fetchUpdateLocation with a local latest.xml, rewritten between steps, and
 * with a closed local port. A remote version equal to or older than the local one gives null. A
 * file without a version throws IllegalArgumentException, and an unreachable server throws
 * ConfigurationException.
 */
package pl.pelritec.pcja;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sprawdzanie aktualizacji z pliku latest.xml: ta sama albo starsza wersja nic (nowszą proponuje program
 * w MainWindowTest), brak wersji i niedostępny serwer wyjątek (który ConfigurationPanel i SmartSign zgłaszają).
 */
public class UpdateCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sameOrOlderRemoteVersionMissingVersionAndUnreachableServer() throws Exception {
		File file = folder.newFile("latest.xml");
		Files.write(file.toPath(), ("<update><configuration><latest><version>3.4.0.0</version>"
				+ "<location>http://127.0.0.1/download/</location></latest></configuration></update>").getBytes(StandardCharsets.UTF_8));
		assertNull(UpdateChecker.fetchUpdateLocation(file.toURI().toURL(), "3.4.0.0"));
		assertNull(UpdateChecker.fetchUpdateLocation(file.toURI().toURL(), "3.5.0.0"));

		// The same file now holds no latest/version element, which the next call must reject.
		Files.write(file.toPath(), "<update><configuration/></update>".getBytes(StandardCharsets.UTF_8));
		try {
			UpdateChecker.fetchUpdateLocation(file.toURI().toURL(), "3.5.0.0");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		int port;
		// Binding port 0 lets the system choose a free port. Closing the socket at once leaves
		// nothing listening, so the request below is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			UpdateChecker.fetchUpdateLocation(new URL("http://127.0.0.1:" + port + "/latest.xml"), "3.5.0.0");
			fail();
		} catch (ConfigurationException expected) {
		}
	}
}
