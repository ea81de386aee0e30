/*
 * Runs SmartSign.main in child JVMs and checks their exit codes and output. run builds the java
 * command with a fresh temporary home, passes "-c" with a file in that home, reads the merged
 * output, then checks which configuration file was written. For window jobs the child starts this
 * class's main instead. It launches SmartSign.main beside a daemon watcher that polls the showing
 * windows and their tables. The watcher prints its report and exits 0 once every expected line
 * appears, or 2 after about twenty seconds. Without a DISPLAY variable all tests are skipped.
 */
package pl.pelritec.pcja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.TestHosts;

/**
 * The command-line jobs of SmartSign.main, each run in its own JVM (main ends with System.exit), with
 * a fresh user home and the configuration file given by "-c".
 */
public class SmartSignCommandLineTest {

	/**
	 * One temporary root is shared by the whole class; each run and test takes its own folder
	 * under it, and all are removed after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void display() {
		// An assumption, not an assertion, so every test is reported as skipped rather than failed
		// when no display is set.
		Assume.assumeTrue("needs a display (xvfb-run)", System.getenv("DISPLAY") != null);
	}

	/** Result of one run: exit code and everything printed. */
	private static final class Run {
		int exit;
		/**
		 * Standard output and error interleaved as printed, because the error stream is redirected
		 * into the output.
		 */
		String out;
	}

	/** Runs SmartSign.main, or with watch=true this class's main, which reports the windows it opens. */
	private static Run run(boolean watch, String... args) throws Exception {
		// Each run gets an empty home, so neither an earlier run nor the real user's files can
		// affect it.
		File home = tmp.newFolder();
		// The module flags add the JDK's PKCS#11 provider module and export its wrapper package to
		// the unnamed module, where the class-path code runs. The child gets the parent's class
		// path and CRL property.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-modules=jdk.crypto.cryptoki",
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-Duser.home=" + home, "-Dpl.pelritec.procertum.crl.primaryCrls=" + System.getProperty("pl.pelritec.procertum.crl.primaryCrls"), "-cp", System.getProperty("java.class.path"),
				watch ? SmartSignCommandLineTest.class.getName() : SmartSign.class.getName(),
				"-c", new File(home, "conf.xml").getPath()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing the child's standard input gives it end-of-file at once, so nothing in it can
		// block reading from the console.
		p.getOutputStream().close();
		Run r = new Run();
		// readAllBytes returns only when the child closes its output, normally when it exits. The
		// 60-second wait below therefore bounds only the time after the output ends.
		r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor returns false when the time runs out, and the assertion message then shows
		// everything the child printed.
		assertTrue(r.out, p.waitFor(60, TimeUnit.SECONDS));
		r.exit = p.exitValue();
		// "-c" is read before the configuration is loaded: the file is made there, not in the home.
		assertTrue(r.out, new File(home, "conf.xml").isFile());
		// The default file name in the home must not appear, which shows that "-c" replaced the
		// default location rather than adding to it.
		assertFalse(new File(home, ".smartsign.xml").exists());
		return r;
	}

	@Test
	public void helpPrintsUsageAndExitsZero() throws Exception {
		Run r = run(false, "-h");
		assertEquals(r.out, 0, r.exit);
		// The usage header and the long form of the version option must both be printed.
		assertTrue(r.out, r.out.contains("usage: smartsign"));
		assertTrue(r.out, r.out.contains("-V,--version"));
	}

	@Test
	public void versionPrintsTitleAndImplementationVersion() throws Exception {
		Run r = run(false, "-V");
		assertEquals(r.out, 0, r.exit);
		// The expected line is the application title, a space, and the implementation version read
		// for SmartSign's class in the test's own JVM.
		assertTrue(r.out, r.out.contains(Config.getAppTitle() + " " + Version.readImplementationVersion(SmartSign.class)));
	}

	@Test
	public void showCertificateOpensTheCertificateFrame() throws Exception {
		// With watch=true, exit code 0 comes from the watcher seeing a showing CertificateFrame;
		// if it never appears, the watcher exits with 2.
		Run r = run(true, "-sc", new File(TestHosts.pki(), "sign.pem").getPath());
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("window CertificateFrame"));
	}

	@Test
	public void signAndVerifyLoadFilesAndFoldersRecursively() throws Exception {
		File pki = TestHosts.pki();
		File dir = tmp.newFolder();
		File doc = new File(dir, "doc.txt");
		Files.write(doc.toPath(), "SmartSign".getBytes(StandardCharsets.UTF_8));
		File sub = new File(dir, "folder/sub");
		sub.mkdirs();
		Files.write(new File(sub, "b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
		// openssl writes a DER CMS signature over doc.txt with the content embedded (-nodetach)
		// and saves it as b.txt.p7s in the nested folder. -binary keeps the content bytes
		// unconverted, and inheritIO shows openssl's messages in the test output.
		Process p = new ProcessBuilder("openssl", "cms", "-sign", "-binary", "-nodetach", "-outform", "DER",
				"-in", doc.getPath(), "-signer", new File(pki, "sign.pem").getPath(),
				"-inkey", new File(pki, "sign.key").getPath(), "-out", new File(sub, "b.txt.p7s").getPath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		String folder = new File(dir, "folder").getPath();
		// The signature is skipped for signing and found for verifying; both only through -r.
		Run r = run(true, "-s", doc.getPath(), folder, "-v", folder, "-r");
		assertEquals(r.out, 0, r.exit);
		// Sign table 2 = doc.txt plus folder/sub/b.txt; verify table 1 = b.txt.p7s.
		assertTrue(r.out, r.out.contains("table SignTableModel 2"));
		assertTrue(r.out, r.out.contains("table VerifyTableModel 1"));
	}

	/** Runs SmartSign.main and prints its windows and file tables once they show what the test expects. */
	public static void main(String[] args) throws Exception {
		// Each of -sc, -s and -v adds one expected report line. With none of them the list is
		// empty, and the watcher exits 0 at its first poll.
		final List<String> expected = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-sc")) {
				expected.add("window CertificateFrame");
			} else if (args[i].equals("-s")) {
				expected.add("table SignTableModel 2");
			} else if (args[i].equals("-v")) {
				expected.add("table VerifyTableModel 1");
			}
		}
		Thread watcher = new Thread() {
			public void run() {
				String report = "";
				// 100 polls of 200 ms give SmartSign about twenty seconds. report keeps the last
				// snapshot, so a timeout prints what was showing at the end.
				for (int i = 0; i < 100; i++) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
					StringBuilder sb = new StringBuilder();
					// getWindows also lists hidden windows that have not been collected, so only
					// showing ones are reported.
					for (Window w : Window.getWindows()) {
						if (w.isShowing()) {
							sb.append("window ").append(w.getClass().getSimpleName()).append('\n');
							tables(w, sb);
						}
					}
					report = sb.toString();
					boolean all = true;
					for (String e : expected) {
						// Every expected line must appear in the same snapshot; one line seen in
						// an earlier poll does not count.
						all &= report.contains(e);
					}
					if (all) {
						System.out.print(report);
						// System.exit ends the child whatever SmartSign is still doing, and the
						// code given here is what run sees.
						System.exit(0);
					}
				}
				System.out.print(report);
				System.exit(2);
			}
		};
		// As a daemon the watcher does not by itself keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();
		// Whichever of SmartSign and the watcher calls System.exit first decides the child's exit
		// code and whether the report is printed.
		SmartSign.main(args);
	}

	/**
	 * Depth-first walk of the component tree that reports each JTable and does not descend into
	 * it. Each line gives the model's simple class name and its row count, e.g. "table
	 * SignTableModel 2".
	 */
	private static void tables(Container c, StringBuilder sb) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable) {
				JTable t = (JTable) child;
				sb.append("table ").append(t.getModel().getClass().getSimpleName()).append(' ')
						.append(t.getModel().getRowCount()).append('\n');
			} else if (child instanceof Container) {
				tables((Container) child, sb);
			}
		}
	}
}
