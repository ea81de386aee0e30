/*
 * Drives ConfigurationPanel through its private fields, reached by name with TestHosts.field,
 * against a configuration file in a temporary folder. The first test fills proxy, authentication,
 * look and feel, update period and a new TSA address, then applies and saves. It checks the
 * http.proxy system properties, restarts the configuration, reads the panel back, and finally
 * restores defaults. The second test counts the modal error dialogs a timer closes while
 * applySettings rejects an empty host and an out-of-range port. After each test the configuration,
 * proxy properties and default Authenticator are cleared.
 */
package pl.pelritec.pcja.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Authenticator;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.gui.ConfigurationPanel;
import pl.pelritec.swing.UniComboBox;

/**
 * Ekran ustawień: wartości wpisane na ConfigurationPanel zapisane tak jak saveSettings
 * (applySettings z walidacją, potem UserConfiguration.save) wracają na ekran po ponownym
 * uruchomieniu (także adres TSA dodany do listy); ustawienia proxy trafiają do właściwości
 * http.proxy*; przywrócenie ustawień domyślnych pokazuje wartości domyślne; puste albo błędne
 * pole wstrzymuje zapis.
 */
public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void newUser() throws Exception {
		// Every test starts from a configuration file that does not exist yet in its own temporary
		// folder.
		restart();
	}

	@After
	public void reset() throws Exception {
		// Returns the shared configuration to its default location, so later tests do not use this
		// folder's file.
		TestHosts.configuration(null);
		for (String key : new String[] { "proxySet", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" }) {
			System.clearProperty(key);
		}
		// Clears the process-wide default Authenticator, so later tests start without one.
		Authenticator.setDefault(null);
	}

	/** Nowa instancja UserConfiguration.getInstance(), jak po ponownym uruchomieniu programu. */
	private void restart() throws Exception {
		TestHosts.configuration(new File(folder.getRoot(), "smartsign.xml"));
	}

	@Test
	public void settingsAreSavedShownAfterRestartAndRestoredToDefaults() throws Exception {
		ConfigurationPanel panel = new ConfigurationPanel();
		panel.loadSettings();
		// A fresh file has the proxy off; the click below relies on that to turn it on.
		JCheckBox useProxy = TestHosts.field(panel, "checkBoxUseProxy");
		assertFalse(useProxy.isSelected());

		// doClick fires the box's action listeners as a user's click does; setSelected would not
		// fire an ActionEvent.
		useProxy.doClick();
		((JTextField) TestHosts.field(panel, "proxyHostField")).setText("proxy.example");
		((JTextField) TestHosts.field(panel, "txtProxyPort")).setText("3128");
		((JTextField) TestHosts.field(panel, "txtProxyNotFor")).setText("localhost|127.0.0.1");
		((JCheckBox) TestHosts.field(panel, "authCheckBox")).doClick();
		((JTextField) TestHosts.field(panel, "authUserField")).setText("jan");
		((JTextField) TestHosts.field(panel, "passwordField")).setText("tajne");
		((JComboBox<?>) TestHosts.field(panel, "lookAndFeelComboBox")).setSelectedIndex(2);
		((JComboBox<?>) TestHosts.field(panel, "updateCheckPeriodComboBox")).setSelectedItem(UserConfiguration.UpdateCheckPeriod.ONCE_PER_WEEK);
		// adres TSA dodany akcją "Dodaj..." z menu podręcznego listy; pytanie o adres wypełnia timer
		JComboBox<?> tsa = TestHosts.field(panel, "timestampTsaAddressComboBox");
		// addAction is private in UniComboBox and is read by reflection, so the test runs the same
		// action as the popup menu's "Dodaj..." item.
		Field add = UniComboBox.class.getDeclaredField("addAction");
		add.setAccessible(true);
		// The add action shows a modal input dialog and blocks until it closes. Swing Timer events
		// run on the event thread, which keeps dispatching during a modal dialog. The timer fills
		// the option pane, the first component of the content pane, and setValue then closes the
		// dialog.
		Timer typer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					pane.setInputValue("http://127.0.0.1:1/tsa");
					pane.setValue(JOptionPane.OK_OPTION);
				}
			}
		});
		typer.start();
		try {
			((Action) add.get(tsa)).actionPerformed(new ActionEvent(tsa, ActionEvent.ACTION_PERFORMED, null));
		} finally {
			// Stopped in finally, so the timer cannot answer dialogs that later steps open.
			typer.stop();
		}
		// true means every field passed validation and the values were applied to the
		// configuration.
		assertTrue(panel.applySettings(true));
		// Writes the file that the restart below reads back.
		UserConfiguration.getInstance().save();

		// The proxy properties already hold the new values before any restart.
		assertEquals("true", System.getProperty("proxySet"));
		assertEquals("proxy.example", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		assertEquals("localhost|127.0.0.1", System.getProperty("http.nonProxyHosts"));

		// A new configuration instance, so the values checked below come only from the saved file.
		restart();
		panel = new ConfigurationPanel();
		panel.loadSettings();
		assertTrue(((JCheckBox) TestHosts.field(panel, "checkBoxUseProxy")).isSelected());
		assertEquals("proxy.example", ((JTextField) TestHosts.field(panel, "proxyHostField")).getText());
		assertEquals("3128", ((JTextField) TestHosts.field(panel, "txtProxyPort")).getText());
		assertTrue(((JCheckBox) TestHosts.field(panel, "authCheckBox")).isSelected());
		assertEquals("jan", ((JTextField) TestHosts.field(panel, "authUserField")).getText());
		assertEquals("tajne", ((JTextField) TestHosts.field(panel, "passwordField")).getText());
		// Index 2 is stored as the CROSS_PLATFORM theme, as the check of the configuration below
		// shows.
		assertEquals(2, ((JComboBox<?>) TestHosts.field(panel, "lookAndFeelComboBox")).getSelectedIndex());
		assertEquals(UserConfiguration.UpdateCheckPeriod.ONCE_PER_WEEK, ((JComboBox<?>) TestHosts.field(panel, "updateCheckPeriodComboBox")).getSelectedItem());
		assertEquals("http://127.0.0.1:1/tsa", UserConfiguration.getInstance().getSelectedTsaAddress());
		// Two entries: the added address plus the single address that the defaults contribute.
		assertEquals(2, ((JComboBox<?>) TestHosts.field(panel, "timestampTsaAddressComboBox")).getItemCount());
		assertEquals(UserConfiguration.LookAndFeelTheme.CROSS_PLATFORM, UserConfiguration.getInstance().getLookAndFeelTheme());

		// jak restoreDefaultsActionPerformed po potwierdzeniu, potem zapis
		UserConfiguration.getInstance().restoreDefaults();
		// restoreDefaults changes only the configuration; loadSettings puts those values back into
		// the panel's fields.
		panel.loadSettings();
		assertFalse(((JCheckBox) TestHosts.field(panel, "checkBoxUseProxy")).isSelected());
		assertEquals("", ((JTextField) TestHosts.field(panel, "proxyHostField")).getText());
		assertEquals(0, ((JComboBox<?>) TestHosts.field(panel, "lookAndFeelComboBox")).getSelectedIndex());
		assertEquals(UserConfiguration.UpdateCheckPeriod.ONCE_PER_DAY, ((JComboBox<?>) TestHosts.field(panel, "updateCheckPeriodComboBox")).getSelectedItem());
		assertTrue(panel.applySettings(true));
		UserConfiguration.getInstance().save();
		// After defaults are applied, proxySet reads "false" and the host reads as an empty
		// string; the properties are set to those values rather than cleared.
		assertEquals("false", System.getProperty("proxySet"));
		assertEquals("", System.getProperty("http.proxyHost"));
		restart();
		// After one more restart the proxy is still off, so save wrote the defaults to the file.
		assertFalse(UserConfiguration.getInstance().getProxySelected());
	}

	/**
	 * A modal error dialog that nobody closed would block applySettings; the timeout ends the test
	 * instead of hanging.
	 */
	@Test(timeout = 30000)
	public void emptyOrWrongFieldIsFlaggedAndBlocksSaving() throws Exception {
		// A one-element array lets the lambda change a counter, because lambdas may capture only
		// effectively final locals.
		final int[] errors = { 0 };
		// zamyka okna błędów, które applySettings pokazuje modalnie
		Timer closer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				// Each showing dialog is counted once and disposed. That gives one count per
				// rejected apply, as long as the dialog is up for at least one 100 ms tick.
				if (window instanceof Dialog && window.isShowing()) {
					errors[0]++;
					window.dispose();
				}
			}
		});
		closer.start();
		try {
			ConfigurationPanel panel = new ConfigurationPanel();
			panel.loadSettings();
			((JCheckBox) TestHosts.field(panel, "checkBoxUseProxy")).doClick();
			JTextField host = TestHosts.field(panel, "proxyHostField");
			JTextField port = TestHosts.field(panel, "txtProxyPort");
			port.setText("3128");
			// Proxy on with port 3128 but an empty host: the apply is refused, the host field
			// turns pink, and one error dialog is shown.
			assertFalse(panel.applySettings(true));
			assertEquals(Color.PINK, host.getBackground());
			assertEquals(1, errors[0]);

			host.setText("proxy.example");
			// 65536 is one above the highest TCP port, 65535, so only the port is wrong now.
			port.setText("65536");
			assertFalse(panel.applySettings(true));
			assertEquals(Color.PINK, port.getBackground());
			assertEquals(2, errors[0]);
			// Neither refused apply turned the stored proxy flag on.
			assertFalse(UserConfiguration.getInstance().getProxySelected());

			port.setText("3128");
			// With both fields valid the same panel applies, and the flag is on in the
			// configuration even without a save.
			assertTrue(panel.applySettings(true));
			assertTrue(UserConfiguration.getInstance().getProxySelected());
		} finally {
			closer.stop();
		}
	}
}
