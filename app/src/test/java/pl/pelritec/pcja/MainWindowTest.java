/*
 * End-to-end test that starts the program through SmartSign.main and drives its main window in two
 * runs against the local test servers. setUp saves and then overrides global state (look and feel,
 * version, dialog parent, Config switches, update address), and tearDown puts it back. Between
 * them a Swing timer answers the dialogs the program shows and records which ones it answered, so
 * the test can assert which appeared. The user configuration file written by each run is read back
 * to check what closing saved.
 */
package pl.pelritec.pcja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.time.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.gui.AboutPanel;
import pl.pelritec.pcja.gui.ConfigurationPanel;
import pl.pelritec.pcja.gui.components.SplashWindow;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.system.dialogs.SystemPropertiesDialog;

/**
 * Główne okno programu zbudowane przez SmartSign.main: sprawdzanie aktualizacji przy starcie tylko po
 * upływie okresu, O programie (wersja, licencja, odnośnik), informacje o systemie, zamknięcie z
 * potwierdzeniem i "zapamiętaj", karty szyfrowania i deszyfrowania tylko z włączonymi przełącznikami Config.
 */
public class MainWindowTest {

	/**
	 * The program's own bundle, so expected texts are compared with the localized strings rather
	 * than literals.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Okna dialogowe, na które odpowiedział timer. */
	private final List<String> answered = new ArrayList<String>();
	/**
	 * Fires on the event thread every 100 ms for the whole test, so modal dialogs the program
	 * opens are closed without a user.
	 */
	private Timer answerer;
	/**
	 * The properties object and the original update address are kept so tearDown can restore the
	 * address; it is an Object because getProperty returns one.
	 */
	private PropertiesConfiguration application;
	private Object serverAddress;
	/**
	 * Global values saved here and restored in tearDown, so later tests in the same JVM see the
	 * program's defaults.
	 */
	private LookAndFeel lookAndFeel;
	private String version;
	private JFrame globalParent;

	@Before
	public void setUp() throws Exception {
		lookAndFeel = UIManager.getLookAndFeel();
		version = Version.defaultVersion;
		globalParent = Dialogs.getInstance().getGlobalParent();
		// Closing the main window must not end the test JVM.
		Config.setSystemExitAfterCloseEnabled(false);
		// przełączniki kart szyfrowania jak w programie (inne testy mogły je włączyć)
		Config.setEncryptEnabled(false);
		Config.setDecryptEnabled(false);
		// adres pliku aktualizacji pochodzi z ApplicationConfiguration.properties (update.serverAddress)
		Class<?> type = Class.forName("pl.pelritec.pcja.config.ApplicationConfiguration");
		Method getInstance = type.getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		application = TestHosts.field(getInstance.invoke(null), "properties");
		serverAddress = application.getProperty("update.serverAddress");
		application.setProperty("update.serverAddress", TestHosts.url() + "/latest.xml");

		// The exact update offer text, formatted with the program title, is how the timer tells
		// that dialog apart from the others.
		final String offer = MessageFormat.format(bundle.getString("UpdateChecker.updateAvailable.message"),
				bundle.getString("SecureSign.title"));
		answerer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				if (!(window instanceof JDialog) || window instanceof SplashWindow || !window.isShowing()) {
					continue;
				}
				// The system information dialog has no option pane; it is recorded as system and
				// disposed.
				if (window instanceof SystemPropertiesDialog) {
					answered.add("system");
					window.dispose();
					continue;
				}
				// A dialog without an option pane is recorded by its title and disposed; a pane
				// with a check box is taken as the exit confirmation, so the box is ticked and Yes
				// is chosen; the update offer is declined with No; any other pane gets OK and is
				// not recorded.
				JOptionPane pane = find(window, JOptionPane.class);
				if (pane == null) {
					answered.add(((JDialog) window).getTitle());
					window.dispose();
				} else if (find(pane, JCheckBox.class) != null) {
					answered.add("confirmExit");
					find(pane, JCheckBox.class).setSelected(true);
					pane.setValue(JOptionPane.YES_OPTION);
				} else if (offer.equals(pane.getMessage())) {
					answered.add("update");
					pane.setValue(JOptionPane.NO_OPTION);
				} else {
					pane.setValue(JOptionPane.OK_OPTION);
				}
			}
		});
		answerer.start();
	}

	@After
	public void tearDown() throws Exception {
		// The timer is stopped first so it does not act on windows while they are being disposed.
		answerer.stop();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
		// wyjście z JVM po zamknięciu okna zostaje wyłączone: zdarzenie windowClosed okna programu
		// przychodzi po dispose, a System.exit przerwałby pozostałe testy
		Config.setEncryptEnabled(false);
		Config.setDecryptEnabled(false);
		Version.defaultVersion = version;
		application.setProperty("update.serverAddress", serverAddress);
		UIManager.setLookAndFeel(lookAndFeel);
		Dialogs.initialize(globalParent);
		// Clears the cached UserConfiguration so a later test does not reuse this test's settings.
		TestHosts.configuration(null);
	}

	/**
	 * Depth-first search that checks a child before descending into it; returns the first
	 * component of the type, or null.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Uruchamia program tak jak użytkownik (main z -c), czeka na zadania startowe i zwraca okno. */
	private static SmartSign start(File configuration) throws Exception {
		// The cached configuration is dropped before main so the program reads the given file
		// afresh.
		TestHosts.configuration(configuration);
		SmartSign.main(new String[] { "-c", configuration.getPath() });
		SmartSign window = null;
		// Windows of an earlier run are disposed by now, so the showing SmartSign frame is this
		// run's window.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof SmartSign && frame.isShowing()) {
				window = (SmartSign) frame;
			}
		}
		// awaitTermination returns true only once the executor has been shut down and its tasks
		// are done, so this waits up to 60 s for the startup tasks, the update check among them,
		// and fails otherwise.
		ExecutorService executor = TestHosts.field(window, "executor");
		assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));
		return window;
	}

	private static void close(final SmartSign window) throws Exception {
		// A WINDOW_CLOSING event goes through the window's own closing handler, confirmation
		// included, as the close button would.
		SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * The limit covers two starts, each of which may wait up to 60 s for its startup tasks.
	 */
	@Test(timeout = 120000)
	public void updateAtStartAboutSystemInformationCardsAndExitWithRemember() throws Exception {
		File file = new File(folder.getRoot(), "smartsign.xml");
		TestHosts.configuration(file);
		// Three days back lies beyond the check period, so the first start must check for updates.
		Date threeDaysAgo = DateUtils.addDays(new Date(), -3);
		UserConfiguration.getInstance().setLastCheck(threeDaysAgo);
		UserConfiguration.getInstance().save();

		// okres sprawdzania minął: serwer ma nowszą wersję, program ją proponuje i zapisuje datę sprawdzenia
		Version.defaultVersion = "3.3.9.0";
		final SmartSign window = start(file);
		assertTrue(answered.contains("update"));
		// A changed last-check date shows the check was recorded.
		assertNotEquals(threeDaysAgo, UserConfiguration.getInstance().getLastCheck());

		// O programie: ekran startowy; przy kolejnym wyświetleniu także licencja
		SwingUtilities.invokeAndWait(() -> window.menuAboutButton.doClick());
		AboutPanel about = TestHosts.field(window, "aboutPanel");
		assertTrue(about.isShowing());
		// The About panel shows the version set above, not the build's default.
		assertEquals("3.3.9.0", ((JTextField) TestHosts.field(about, "programVersionField")).getText());
		JTextArea licence = TestHosts.field(about, "licenseArea");
		assertTrue(licence.isShowing());
		assertEquals(bundle.getString("AboutPanel.licenseTextArea.text"), licence.getText());
		assertFalse(licence.getText().isEmpty());
		assertEquals(bundle.getString("AboutPanel.pelritecXHyperlink.address"),
				((javax.swing.Action) TestHosts.field(about, "websiteAction")).getValue(javax.swing.Action.NAME));

		// informacje o systemie przez SmartSign.runTask (okno modalne zamyka timer)
		final JButton systemInfo = TestHosts.field(about, "systemInfoButton");
		SwingUtilities.invokeAndWait(() -> systemInfo.doClick());
		assertTrue(answered.contains("system"));

		// karty szyfrowania i deszyfrowania ukryte, gdy Config ich nie włącza
		ConfigurationPanel settings = TestHosts.field(window, "configurationPanel");
		assertFalse(((JToggleButton) TestHosts.field(settings, "toggleButtonEncrypt")).isVisible());
		assertFalse(((JToggleButton) TestHosts.field(settings, "toggleButtonDecrypt")).isVisible());

		// zamknięcie: "Tak" z "zapamiętaj" zapisuje confirmExit=false
		close(window);
		// Exactly one exit confirmation, answered Yes by the timer with the remember box ticked.
		assertEquals(1, answered.stream().filter("confirmExit"::equals).count());
		assertFalse(window.isDisplayable());
		// Reloading from the file shows the choice was saved and not only held in memory.
		TestHosts.configuration(file);
		assertFalse(UserConfiguration.getInstance().getConfirmExit());
		Date lastCheck = UserConfiguration.getInstance().getLastCheck();
		assertNotEquals(threeDaysAgo, lastCheck);

		// drugi start: okres nie minął, brak sprawdzania; karty szyfrowania włączone przez Config
		answered.clear();
		Config.setEncryptEnabled(true);
		Config.setDecryptEnabled(true);
		// The last check is now recent, so this start must neither offer an update nor change the
		// date.
		final SmartSign second = start(file);
		assertFalse(answered.contains("update"));
		assertEquals(lastCheck, UserConfiguration.getInstance().getLastCheck());

		final ConfigurationPanel options = TestHosts.field(second, "configurationPanel");
		final File encrypted = folder.newFolder("encrypted");
		final File decrypted = folder.newFolder("decrypted");
		// All clicks run in one event-thread task; checked exceptions from field are wrapped
		// because the Runnable cannot throw them.
		SwingUtilities.invokeAndWait(() -> {
			try {
				second.menuSettingsButton.doClick();
				((JToggleButton) TestHosts.field(options, "toggleButtonEncrypt")).doClick();
				// Each toggle must bring up its card, checked by a text field on that card
				// becoming visible.
				assertTrue(((JTextField) TestHosts.field(options, "cryptogramDirTextField")).isShowing());
				((JRadioButton) TestHosts.field(options, "envelopeInclusiveRadioButton")).doClick();
				((JRadioButton) TestHosts.field(options, "cryptogramSelectedDirRadioButton")).doClick();
				((JTextField) TestHosts.field(options, "cryptogramDirTextField")).setText(encrypted.getPath());
				((JToggleButton) TestHosts.field(options, "toggleButtonDecrypt")).doClick();
				assertTrue(((JTextField) TestHosts.field(options, "textFieldExportDecryptedToDir")).isShowing());
				((JRadioButton) TestHosts.field(options, "radioButtonExportDecryptedToDir")).doClick();
				((JTextField) TestHosts.field(options, "textFieldExportDecryptedToDir")).setText(decrypted.getPath());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		// zamknięcie bez pytania; ustawienia kart zapisane
		close(second);
		// No confirmation now, because the first run saved confirmExit=false.
		assertFalse(answered.contains("confirmExit"));
		assertFalse(second.isDisplayable());
		TestHosts.configuration(file);
		UserConfiguration conf = UserConfiguration.getInstance();
		// The reloaded configuration must hold the choices made on the cards: an inclusive
		// envelope, and encrypted and decrypted output written to the chosen folders.
		assertEquals(pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType.INCLUSIVE, conf.getEnvelopeContentType());
		assertTrue(conf.getSaveEncryptedToSpecifiedLocation());
		assertEquals(encrypted.getPath(), conf.getSaveEncryptedLocation());
		assertTrue(conf.getSaveDecryptedToSpecifiedLocation());
		assertEquals(decrypted.getPath(), conf.getSaveDecryptedLocation());
	}
}
