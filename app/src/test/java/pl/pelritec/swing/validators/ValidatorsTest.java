/*
 * Exercises the field validators on plain Swing components. One test drives NotEmptyValidator
 * through a failure and a correction and checks the field's colour, its tooltip and the callbacks
 * to the owning Form. The other test runs valid and invalid inputs through the number, directory
 * and HTTP URL validators.
 */
package pl.pelritec.swing.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Walidatory pól ekranu ustawień (tak, jak ConfigurationPanel je instaluje): błędne pole jest
 * oznaczane i zgłaszane przodkowi ValidationStatusListener, a poprawione wraca do wyglądu sprzed błędu.
 */
public class ValidatorsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Form extends JPanel implements ValidationStatusListener {
		/**
		 * The test expects exactly one of each callback, so a single verify call reports only
		 * once.
		 */
		int failed, passed;

		public void validateFailed() {
			failed++;
		}

		public void validatePassed() {
			passed++;
		}
	}

	@Test
	public void wrongFieldIsFlaggedAndReportedThenCleared() {
		Form form = new Form();
		// Spaces only: verify returns false on it, so blank text counts as empty.
		JTextField host = new JTextField("  ");
		form.add(host);
		// Saved before validation so the test can check that a later pass restores it.
		Color background = host.getBackground();
		NotEmptyValidator validator = new NotEmptyValidator(form, host);

		assertFalse(validator.verify(host));
		assertEquals(Color.PINK, host.getBackground());
		assertEquals(validator.getMessage(), host.getToolTipText());
		assertEquals(1, form.failed);

		host.setText("proxy.example");
		assertTrue(validator.verify(host));
		assertEquals(background, host.getBackground());
		assertEquals(null, host.getToolTipText());
		assertEquals(1, form.passed);
	}

	@Test
	public void rulesOfEachValidator() throws Exception {
		JTextField field = new JTextField();
		// The bounds 1 and 65536 give the message 1 do 65535, so the upper bound is exclusive:
		// 65536 fails just as 0 does, while " 3128 " passes once its spaces are trimmed. The
		// parent is null here, so no Form counts callbacks.
		NumberValidator port = new NumberValidator(null, field, 1, 65536);
		assertTrue(port.getMessage().contains("1 do 65535"));
		for (String bad : new String[] { "", "abc", "0", "65536" }) {
			field.setText(bad);
			assertFalse(bad, port.verify(field));
		}
		field.setText(" 3128 ");
		assertTrue(port.verify(field));

		DirectoryPathValidator dir = new DirectoryPathValidator(null, field, "katalog");
		field.setText(folder.getRoot().getPath());
		assertTrue(dir.verify(field));
		field.setText(folder.newFile("plik").getPath());
		assertFalse(dir.verify(field));
		field.setText("");
		assertFalse(dir.verify(field));

		// Index 0 starts selected, and its label in front of the http URL is accepted, while the
		// ftp scheme and the bare word are rejected.
		JComboBox<String> tsa = new JComboBox<String>(new String[] { "(TSA) http://127.0.0.1/tsa", "ftp://host/tsa", "tsa" });
		HttpURLValidator url = new HttpURLValidator(null, tsa, "adres");
		assertTrue(url.verify(tsa));
		tsa.setSelectedIndex(1);
		assertFalse(url.verify(tsa));
		tsa.setSelectedIndex(2);
		assertFalse(url.verify(tsa));
	}
}
