package pl.pelritec.pcja.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Authenticator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.gui.ConfigurationPanel;

/**
 * Ekran ustawień: wartości wpisane na ConfigurationPanel zapisane tak jak saveSettings
 * (applySettings z walidacją, potem UserConfiguration.save) wracają na ekran po ponownym
 * uruchomieniu; ustawienia proxy trafiają do właściwości http.proxy*; przywrócenie ustawień
 * domyślnych pokazuje wartości domyślne; puste albo błędne pole wstrzymuje zapis.
 */
public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void newUser() throws Exception {
		Config.setConfigurationFile(new File(folder.getRoot(), "smartsign.xml"));
		restart();
	}

	@After
	public void reset() throws Exception {
		restart();
		Config.setConfigurationFile(null);
		for (String key : new String[] { "proxySet", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" }) {
			System.clearProperty(key);
		}
		Authenticator.setDefault(null);
	}

	/** Nowa instancja UserConfiguration.getInstance(), jak po ponownym uruchomieniu programu. */
	private static void restart() throws Exception {
		Field instance = UserConfiguration.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(ConfigurationPanel panel, String name) throws Exception {
		Field field = ConfigurationPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(panel);
	}

	@Test
	public void settingsAreSavedShownAfterRestartAndRestoredToDefaults() throws Exception {
		ConfigurationPanel panel = new ConfigurationPanel();
		panel.loadSettings();
		JCheckBox useProxy = get(panel, "filePathCheckBox");
		assertFalse(useProxy.isSelected());

		useProxy.doClick();
		((JTextField) get(panel, "proxyHostField")).setText("proxy.example");
		((JTextField) get(panel, "confirmField")).setText("3128");
		((JTextField) get(panel, "emailField")).setText("localhost|127.0.0.1");
		((JCheckBox) get(panel, "authCheckBox")).doClick();
		((JTextField) get(panel, "authUserField")).setText("jan");
		((JTextField) get(panel, "passwordField")).setText("tajne");
		((JComboBox<?>) get(panel, "algorithmCombo")).setSelectedIndex(2);
		((JComboBox<?>) get(panel, "digestCombo")).setSelectedItem(UserConfiguration.UpdateCheckPeriod.ONCE_PER_WEEK);
		assertTrue(panel.applySettings(true));
		UserConfiguration.getInstance().save();

		assertEquals("true", System.getProperty("proxySet"));
		assertEquals("proxy.example", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		assertEquals("localhost|127.0.0.1", System.getProperty("http.nonProxyHosts"));

		restart();
		panel = new ConfigurationPanel();
		panel.loadSettings();
		assertTrue(((JCheckBox) get(panel, "filePathCheckBox")).isSelected());
		assertEquals("proxy.example", ((JTextField) get(panel, "proxyHostField")).getText());
		assertEquals("3128", ((JTextField) get(panel, "confirmField")).getText());
		assertTrue(((JCheckBox) get(panel, "authCheckBox")).isSelected());
		assertEquals("jan", ((JTextField) get(panel, "authUserField")).getText());
		assertEquals("tajne", ((JTextField) get(panel, "passwordField")).getText());
		assertEquals(2, ((JComboBox<?>) get(panel, "algorithmCombo")).getSelectedIndex());
		assertEquals(UserConfiguration.UpdateCheckPeriod.ONCE_PER_WEEK, ((JComboBox<?>) get(panel, "digestCombo")).getSelectedItem());
		assertEquals(UserConfiguration.LookAndFeelTheme.CROSS_PLATFORM, UserConfiguration.getInstance().getLookAndFeelTheme());

		// jak restoreDefaultsActionPerformed po potwierdzeniu, potem zapis
		UserConfiguration.getInstance().restoreDefaults();
		panel.loadSettings();
		assertFalse(((JCheckBox) get(panel, "filePathCheckBox")).isSelected());
		assertEquals("", ((JTextField) get(panel, "proxyHostField")).getText());
		assertEquals(0, ((JComboBox<?>) get(panel, "algorithmCombo")).getSelectedIndex());
		assertEquals(UserConfiguration.UpdateCheckPeriod.ONCE_PER_DAY, ((JComboBox<?>) get(panel, "digestCombo")).getSelectedItem());
		assertTrue(panel.applySettings(true));
		UserConfiguration.getInstance().save();
		assertEquals("false", System.getProperty("proxySet"));
		assertEquals("", System.getProperty("http.proxyHost"));
		restart();
		assertFalse(UserConfiguration.getInstance().getProxySelected());
	}

	@Test(timeout = 30000)
	public void emptyOrWrongFieldIsFlaggedAndBlocksSaving() throws Exception {
		final int[] errors = { 0 };
		// zamyka okna błędów, które applySettings pokazuje modalnie
		Timer closer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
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
			((JCheckBox) get(panel, "filePathCheckBox")).doClick();
			JTextField host = get(panel, "proxyHostField");
			JTextField port = get(panel, "confirmField");
			port.setText("3128");
			assertFalse(panel.applySettings(true));
			assertEquals(Color.PINK, host.getBackground());
			assertEquals(1, errors[0]);

			host.setText("proxy.example");
			port.setText("70000");
			assertFalse(panel.applySettings(true));
			assertEquals(Color.PINK, port.getBackground());
			assertEquals(2, errors[0]);
			assertFalse(UserConfiguration.getInstance().getProxySelected());

			port.setText("3128");
			assertTrue(panel.applySettings(true));
			assertTrue(UserConfiguration.getInstance().getProxySelected());
		} finally {
			closer.stop();
		}
	}
}
