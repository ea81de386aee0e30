/*
 * Exercises the Encrypt, Decrypt and Timestamp panels against the PKCS#11 token and local servers
 * prepared by TestHosts, and skips all tests when the token library is absent. Each panel is built
 * and filled with files on the event thread by panelWith, and its button is clicked asynchronously
 * by press. A User's Swing timer answers the dialogs the job opens: it enters the PIN, picks the
 * signing certificate and recipients, selects files in choosers, records messages, and reads the
 * statistics dialog. The test thread waits in awaitStats, then checks files on disk. Static setup
 * enables Config switches and creates a foreign certificate with openssl.
 */
package pl.pelritec.pcja.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.awt.DropDownButtonFactory;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.gui.components.DecryptingStatsDialog;
import pl.pelritec.pcja.gui.components.EncryptingStatsDialog;
import pl.pelritec.pcja.gui.components.TimestampingStatsDialog;
import pl.pelritec.procertum.cmsenc.UniCMSEnc;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.CertificateStoreTableModel;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.EnvelopedDataPanel;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LDAPConfiguration;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;
import pl.pelritec.swing.table.DecryptTableModel;
import pl.pelritec.swing.table.EncryptTableModel;
import pl.pelritec.swing.table.FileToDecrypt;
import pl.pelritec.swing.table.FileToEncrypt;
import stubs.hosts.LocalServers;

/**
 * The Encrypt, Decrypt and Timestamp panels with their Config switches on, driven as a user drives them: files
 * added, the panel's button pressed, and the dialogs the panels open (recipients from a certificate file and the
 * directory, the signing certificate, the PIN, the detached cipher data, the statistics) answered by a timer;
 * the envelope viewer (-se) on the Decrypt panel's envelopes.
 */
public class CipherPanelsTest {

    /**
     * The same bytes go into every test file, so decrypted output can be compared byte for byte.
     */
    private static final byte[] DATA = "poufne dane z panelu".getBytes();
    /**
     * Directory of PEM certificates and keys supplied by TestHosts.
     */
    private static File pki;
    /**
     * Certificate whose private key on the token decrypts the envelopes made for it.
     */
    private static X509Certificate enc;
    /**
     * Signing certificate from the token; it is the default choice in certificate selection and
     * the one the timestamp panel refuses for signed requests.
     */
    private static X509Certificate sign;
    /** An encryption certificate of someone else, not on the card (made by openssl). */
    private static File otherCrt;
    /**
     * Parsed form of otherCrt. Its key is not on the token, so envelopes for it cannot be
     * decrypted here.
     */
    private static X509Certificate other;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The current test's dialog answerer; it stays null until a test creates one, so stopUser only
     * stops a timer that was started.
     */
    private User user;

    @BeforeClass
    public static void hosts() throws Exception {
        // An assumption, so all tests in the class are skipped, not failed, without the token
        // library.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        TestHosts.token();
        pki = TestHosts.pki();
        // Turns on the panel features the tests click; switchesOff turns them off again after the
        // class.
        Config.setEncryptEnabled(true);
        Config.setDecryptEnabled(true);
        Config.setTimestampEnabled(true);
        Config.setSignWithEncryptionEnabled(true);
        Config.setEncryptUsingLdapServerEnabled(true);
        // One configuration file serves every test in the class. Settings one test changes stay
        // for the next, so each test sets the values it depends on.
        TestHosts.configuration(new File(Files.createTempDirectory("panels").toFile(), "SmartSign.xml"));
        enc = certificate(new File(pki, "enc.pem"));
        sign = certificate(new File(pki, "sign.pem"));
        otherCrt = new File(Files.createTempDirectory("other").toFile(), "nowak.crt");
        // Creates a self-signed RSA certificate valid for 30 days with a critical keyEncipherment
        // usage, in a fresh temporary directory. -nodes leaves the key unencrypted so openssl asks
        // for no passphrase; the key file is not used afterwards.
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "nowak.key", "-out",
                otherCrt.getName(), "-days", "30", "-subj", "/CN=Anna Nowak", "-addext", "keyUsage=critical,keyEncipherment")
                .directory(otherCrt.getParentFile()).redirectErrorStream(true).start();
        // The merged output is drained before waiting, so openssl cannot block on a full pipe.
        openssl.getInputStream().readAllBytes();
        assertEquals(0, openssl.waitFor());
        other = certificate(otherCrt);
    }

    /** The switches go back to the program's defaults for the tests that follow. */
    @AfterClass
    public static void switchesOff() {
        Config.setEncryptEnabled(false);
        Config.setDecryptEnabled(false);
        Config.setTimestampEnabled(false);
        Config.setSignWithEncryptionEnabled(false);
        Config.setEncryptUsingLdapServerEnabled(false);
    }

    /** Stops the user and closes whatever a failed test left open. */
    @After
    public void stopUser() throws Exception {
        if (user != null) {
            user.timer.stop();
        }
        // Disposal runs later on the event thread; this method does not wait for it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            }
        });
    }

    private static X509Certificate certificate(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Writes DATA into the named file under dir, replacing any earlier content.
     */
    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), DATA);
        return file;
    }

    /**
     * Depth-first search for the first component of the type, with a matching name unless name is
     * null; returns null when nothing matches. A matching container is returned without searching
     * inside it.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String name) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (name == null || name.equals(child.getName()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds the files through the panel (its own worker and progress dialog) and waits for the rows. */
    private static <P extends Component> P panelWith(final Class<P> type, final File... files) throws Exception {
        // A list carries the panel out of the Runnable, since it can only capture final locals.
        final List<P> panel = new ArrayList<P>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // Calls the public no-argument constructor and addFiles(File[]) by reflection
                    // on the event thread. Any failure is wrapped in IllegalStateException, which
                    // invokeAndWait rethrows as InvocationTargetException.
                    panel.add(type.getConstructor().newInstance());
                    // The (Object) cast passes the array as the single argument instead of
                    // spreading it as varargs.
                    type.getMethod("addFiles", File[].class).invoke(panel.get(0), (Object) files);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        JTable table = TestHosts.field(panel.get(0), "filesTable");
        // addFiles fills the table in the background, so this polls until there are at least as
        // many rows as files. Only the test's timeout bounds the wait.
        while (table.getModel().getRowCount() < files.length) {
            Thread.sleep(50);
        }
        return panel.get(0);
    }

    /** Presses a button on the EDT without waiting (the job behind it opens modal dialogs). */
    private static void press(final AbstractButton button) {
        // invokeLater, not invokeAndWait: the click starts a job that shows modal dialogs, and
        // waiting for it would block the test thread until they close.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * The user at the screen: a timer on the EDT (it runs inside modal dialogs too) that answers what shows up.
     * Recipients: the certificate file when fromFile, the directory entries matching ldapQuery when given.
     */
    private static final class User implements java.awt.event.ActionListener {
        /**
         * Fires every 100 ms on the event thread, and keeps firing while a modal dialog runs its
         * own event loop.
         */
        final Timer timer = new Timer(100, this);
        /**
         * A thread-safe list: the event thread appends and the test thread reads.
         */
        final List<String> errors = new CopyOnWriteArrayList<String>();
        /**
         * Written on the event thread and polled by the test thread. Tests set it to null before a
         * second run, so awaitStats waits for fresh numbers.
         */
        volatile String[] stats;
        volatile int pins;
        /**
         * Certificate picked in CertificateSelectionDialog; tests change it to enc when sign must
         * not be used.
         */
        X509Certificate signer = sign;
        /**
         * When set, recipients are loaded from a certificate file through the chooser.
         */
        boolean fromFile;
        /**
         * When not null, the LDAP tab is searched with this text and every result is added.
         */
        String ldapQuery;
        /**
         * When set, file choosers are given this file instead of otherCrt.
         */
        File cryptogram;
        /**
         * Dialogs waiting for a deferred click; actionPerformed skips them so the same dialog is
         * not answered twice.
         */
        private final Set<Window> busy = new HashSet<Window>();

        User() {
            timer.start();
        }

        /** The numbers of the statistics dialog; fails naming the open windows when it does not come. */
        String[] awaitStats() throws InterruptedException {
            // 1000 polls of 50 ms wait about fifty seconds. Then the error lists the recorded
            // messages, the showing windows and the stacks of the event-queue and SwingWorker
            // threads.
            for (int i = 0; stats == null; i++) {
                if (i == 1000) {
                    StringBuilder open = new StringBuilder(errors.toString());
                    for (Window w : Window.getWindows()) {
                        open.append(w.isShowing() ? " " + w.getClass().getSimpleName() : "");
                    }
                    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                        if (t.getKey().getName().startsWith("AWT-EventQueue") || t.getKey().getName().startsWith("SwingWorker")) {
                            open.append("\n").append(t.getKey().getName()).append(Arrays.toString(t.getValue()).replace(", ", "\n  "));
                        }
                    }
                    throw new AssertionError("no statistics; open:" + open);
                }
                Thread.sleep(50);
            }
            return stats;
        }

        /**
         * Concatenates the text of text components and labels depth-first, each followed by a
         * space; error dialogs are recorded this way.
         */
        private static String text(Container c) {
            StringBuilder text = new StringBuilder();
            for (Component child : c.getComponents()) {
                if (child instanceof javax.swing.text.JTextComponent) {
                    text.append(((javax.swing.text.JTextComponent) child).getText()).append(' ');
                } else if (child instanceof javax.swing.JLabel) {
                    text.append(((javax.swing.JLabel) child).getText()).append(' ');
                } else if (child instanceof Container) {
                    text.append(text((Container) child));
                }
            }
            return text.toString();
        }

        private static String[] numbers(Container dialog) {
            List<String> numbers = new ArrayList<String>();
            collect(dialog, numbers);
            return numbers.toArray(new String[0]);
        }

        /**
         * Collects in component order every text field or label whose whole text is an optional
         * minus and digits, e.g. "2", "2", "0", "0" after two files are encrypted.
         */
        private static void collect(Container c, List<String> numbers) {
            for (Component child : c.getComponents()) {
                if (child instanceof JTextField && ((JTextField) child).getText().matches("-?\\d+")) {
                    numbers.add(((JTextField) child).getText());
                } else if (child instanceof javax.swing.JLabel && ((javax.swing.JLabel) child).getText() != null
                        && ((javax.swing.JLabel) child).getText().matches("-?\\d+")) {
                    numbers.add(((javax.swing.JLabel) child).getText());
                } else if (child instanceof Container) {
                    collect((Container) child, numbers);
                }
            }
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs that are not waiting for a deferred click are answered.
                if (!w.isShowing() || !(w instanceof JDialog) || busy.contains(w)) {
                    continue;
                }
                JDialog d = (JDialog) w;
                try {
                    answer(d);
                } catch (Exception ex) {
                    errors.add(ex.toString());
                    d.dispose();
                }
            }
        }

        private void later(final JDialog d, final AbstractButton button) {
            // a button that opens a modal dialog of its own is pressed outside this timer event
            busy.add(d);
            // The click runs in a later event, outside this timer tick. busy is cleared only when
            // doClick returns, which is after the nested modal dialog has closed.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    button.doClick();
                    busy.remove(d);
                }
            });
        }

        private void answer(JDialog d) throws Exception {
            if (d instanceof EncryptingStatsDialog || d instanceof DecryptingStatsDialog || d instanceof TimestampingStatsDialog) {
                // The numbers are stored before the dialog closes; a non-null stats lets
                // awaitStats return.
                stats = numbers(d.getContentPane());
                d.dispose();
            } else if (d instanceof EnterPinDialog) {
                // Counts each PIN prompt, types 1234 into the first password field and presses the
                // dialog's default button.
                pins++;
                find(d.getContentPane(), JPasswordField.class, null).setText("1234");
                d.getRootPane().getDefaultButton().doClick();
            } else if (d instanceof CertificateSelectionDialog) {
                JTable table = find(d.getContentPane(), JTable.class, "certificatesTable");
                for (int row = 0; row < table.getRowCount(); row++) {
                    // convertRowIndexToModel maps the view row to the model row, which matters
                    // once the table is sorted or filtered.
                    CertificateEntry entry = ((CertificateStoreTableModel) table.getModel()).getCertificateEntryAt(table.convertRowIndexToModel(row));
                    if (entry.getCertificate().equals(signer)) {
                        // a double click on the row chooses it
                        table.setRowSelectionInterval(row, row);
                        // A synthetic MOUSE_CLICKED with click count 2 at x=1, one pixel below the
                        // row's top, acts as the double click that chooses the row.
                        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1,
                                table.getCellRect(row, 0, true).y + 1, 2, false, MouseEvent.BUTTON1));
                    }
                }
            } else if (d instanceof MultiCertificateSelectionDialog) {
                chooseRecipients(d);
            } else if (find(d.getContentPane(), JFileChooser.class, null) != null) {
                JFileChooser chooser = find(d.getContentPane(), JFileChooser.class, null);
                // Sets both the selected files and the selected file, so choosers in single or
                // multiple selection mode get it. cryptogram takes precedence over otherCrt.
                chooser.setSelectedFiles(new File[] { cryptogram != null ? cryptogram : otherCrt });
                chooser.setSelectedFile(cryptogram != null ? cryptogram : otherCrt);
                chooser.approveSelection();
            } else if (find(d.getContentPane(), JOptionPane.class, null) != null) {
                errors.add(d.getTitle() + ": " + find(d.getContentPane(), JOptionPane.class, null).getMessage());
                d.dispose();
            } else if (d instanceof JErrorDialog) {
                errors.add(d.getTitle() + ": " + text(d.getContentPane()));
                d.dispose();
            }
        }

        private void chooseRecipients(JDialog d) throws Exception {
            Container c = d.getContentPane();
            JTabbedPane tabs = find(c, JTabbedPane.class, "certificateTabbedPane");
            JTable fileTable = find(c, JTable.class, "fileCertificateTable");
            JTable ldapTable = find(c, JTable.class, "ldapCertificateTable");
            JTable chosen = find(c, JTable.class, "selectedCertsTable");
            // Runs over several ticks. With no certificate loaded yet, the first tick opens the
            // file tab and clicks add-from-file later; the file-chooser branch answers that dialog
            // on a following tick.
            if (fromFile && fileTable.getRowCount() == 0) {
                tabs.setSelectedComponent(find(c, Container.class, "fileCertificatePanel"));
                later(d, find(c, JButton.class, "addCertFromFileButton"));
                return;
            }
            // On a later tick the loaded certificate is moved to the chosen list, but only while
            // nothing has been chosen yet.
            if (fromFile && chosen.getRowCount() == 0) {
                fileTable.setRowSelectionInterval(0, 0);
                find(c, JButton.class, "addButton").doClick();
            }
            if (ldapQuery != null) {
                tabs.setSelectedComponent(find(c, Container.class, "ldapCertificatesPanel"));
                find(c, JTextField.class, "findTextField").setText(ldapQuery);
                find(c, JButton.class, "findButton").doClick();
                // Each row of the search result is selected and added one at a time.
                for (int row = 0; row < ldapTable.getRowCount(); row++) {
                    ldapTable.setRowSelectionInterval(row, row);
                    find(c, JButton.class, "addButton").doClick();
                }
            }
            // Approving closes the dialog with the chosen recipients.
            find(c, JButton.class, "APPROVE_BUTTON").doClick();
        }
    }

    /**
     * A set, so the comparison ignores the order of recipients in the envelope.
     */
    private static Set<X509Certificate> recipients(File envelope) throws Exception {
        Set<X509Certificate> certificates = new HashSet<X509Certificate>();
        for (pl.pelritec.procertum.EncryptedDataRecipientInfo info : EnvelopeUtils.getDataRecipientsInfo(envelope)) {
            certificates.add(info.getX509Certificate());
        }
        return certificates;
    }

    @Test(timeout = 60000)
    public void decryptPanelTakesACmsEnvelopeUnderAnotherName() throws Exception {
        // the extension names neither format: XML is tried first, then CMS
        File envelope = new File(folder.newFolder("inna-nazwa"), "c.txt.p7m");
        try (FileOutputStream out = new FileOutputStream(envelope)) {
            UniCMSEnc.getInstance().encrypt(new java.io.ByteArrayInputStream(DATA), enc, out);
        }
        // The format and content type are detected from the file's contents: CMS, with the data
        // inside the envelope.
        FileToDecrypt row = new FileToDecrypt(envelope);
        assertEquals(EnvelopeUtils.EnvelopeFormat.CMS, row.getEnvelopeFormat());
        assertTrue(row.getEnvelopeContentType().isInternal());
    }

    @Test(timeout = 120000)
    public void encryptPanelEncryptsForChosenRecipientsAndSignsFirst() throws Exception {
        // The shared configuration instance; its settings persist into later tests.
        UserConfiguration settings = UserConfiguration.getInstance();
        URL base = new URL(TestHosts.url());
        settings.setUserCertificatesFromLdap(true);
        // The LDAP server is on the port after the test web server's, e.g. web port 8080 gives
        // LDAP 8081, with the base DN from LocalServers.
        settings.setLdapConfiguration(new LDAPConfiguration("test", base.getHost(), base.getPort() + 1, LocalServers.LDAP_BASE));
        // The user's own certificate, expected among the recipients in both runs.
        settings.setUserCertificate(enc);
        File dir = folder.newFolder("dane");
        File out = new File(folder.getRoot(), "zaszyfrowane");
        File a = file(dir, "a.txt");
        File b = file(dir, "b.txt");

        // cipher data detached, into the chosen folder; the recipient from a certificate file, plus the user's own
        settings.setEnvelopeContentType(EnvelopeType.EXCLUSIVE);
        // Results go to the out folder instead of beside the source files.
        settings.setSaveEncryptedToSpecifiedLocation(true);
        settings.setSaveEncryptedLocation(out.getPath());
        EncryptPanel panel = panelWith(EncryptPanel.class, a, b);
        user = new User();
        user.fromFile = true;
        press((AbstractButton) TestHosts.field(panel, "encryptButton"));
        // Statistics for two files with no failures.
        assertEquals(Arrays.asList("2", "2", "0", "0"), Arrays.asList(user.awaitStats()));
        assertEquals(user.errors.toString(), 0, user.errors.size());
        // The envelope and its detached cipher data are named after a.txt, with .xnv and .xnc,
        // inside out.
        File envelope = new File(out, "a.txt.xnv");
        assertTrue(new File(out, "a.txt.xnc").isFile());
        // Recipients are the foreign certificate loaded from the file and the user's own enc.
        assertEquals(new HashSet<X509Certificate>(Arrays.asList(other, enc)), recipients(envelope));

        // sign then encrypt, beside the files, for the directory's entries of Kowalski (the user's own again)
        settings.setEnvelopeContentType(EnvelopeType.INCLUSIVE);
        settings.setSaveEncryptedToSpecifiedLocation(false);
        // Cleared so awaitStats waits for the second run's dialog instead of returning the first
        // run's numbers.
        user.stats = null;
        user.fromFile = false;
        user.ldapQuery = "Kowalski";
        // The button's drop-down menu is kept as a client property under DropDownButtonFactory's
        // key; item 1 starts the run that signs first.
        JPopupMenu menu = (JPopupMenu) ((JComponent) TestHosts.field(panel, "encryptButton")).getClientProperty(DropDownButtonFactory.PROP_DROP_DOWN_MENU);
        press((JMenuItem) menu.getComponent(1));
        assertEquals(Arrays.asList("2", "2", "0", "0"), Arrays.asList(user.awaitStats()));
        assertEquals(user.errors.toString(), 0, user.errors.size());
        // Signing b.txt gives b.txt.xades, and encrypting that gives b.txt.xades.xnv beside the
        // source.
        File signed = new File(dir, "b.txt.xades.xnv");
        assertEquals(Collections.singleton(enc), recipients(signed));
        assertFalse("the signature in between is removed", new File(dir, "b.txt.xades").exists());
        // signed content is always encrypted with its cipher data detached, and the row says so
        FileToEncrypt row = ((EncryptTableModel) ((JTable) TestHosts.field(panel, "filesTable")).getModel()).getFile(1);
        assertTrue(row.getEnvelopeType().isExternal());
        assertEquals(new File(dir, "b.txt.xades.xnc"), row.getCryptogramFile());
        assertTrue(row.getCryptogramFile().isFile());
    }

    @Test(timeout = 60000)
    public void encryptPanelStopsAtAFileChangedAfterItWasAdded() throws Exception {
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setEnvelopeContentType(EnvelopeType.INCLUSIVE);
        settings.setSaveEncryptedToSpecifiedLocation(false);
        settings.setUserCertificate(enc);
        File dir = folder.newFolder("zmienione");
        File a = file(dir, "a.txt");
        File b = file(dir, "b.txt");
        EncryptPanel panel = panelWith(EncryptPanel.class, a, b);
        // a.txt changes after it was added, so its content no longer matches what the panel
        // recorded at adding.
        Files.write(a.toPath(), "zmieniona treść".getBytes("UTF-8"));
        user = new User();
        user.fromFile = true;
        press((AbstractButton) TestHosts.field(panel, "encryptButton"));
        // the hash check fails the first file and ends the run: the second is counted as not encrypted
        assertEquals(Arrays.asList("2", "0", "1", "1"), Arrays.asList(user.awaitStats()));
        // Exactly one recorded message: the failure for a.txt.
        assertEquals(user.errors.toString(), 1, user.errors.size());
        // Neither envelope is written: a.txt failed and b.txt was never processed.
        assertFalse(new File(dir, "a.txt.xnv").exists());
        assertFalse(new File(dir, "b.txt.xnv").exists());
    }

    @Test(timeout = 60000)
    public void encryptPanelKeepsTheEnvelopeTheUserDidNotOverwrite() throws Exception {
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setEnvelopeContentType(EnvelopeType.INCLUSIVE);
        settings.setSaveEncryptedToSpecifiedLocation(false);
        settings.setUserCertificate(enc);
        File dir = folder.newFolder("istniejace");
        File a = file(dir, "a.txt");
        File envelope = new File(dir, "a.txt.xnv");
        // A prior envelope with known content, which must survive the run.
        Files.write(envelope.toPath(), "wcześniejsza koperta".getBytes("UTF-8"));
        EncryptPanel panel = panelWith(EncryptPanel.class, a);
        user = new User();
        user.fromFile = true;
        press((AbstractButton) TestHosts.field(panel, "encryptButton"));
        // the question whether to overwrite the envelope is closed unanswered: the run is cancelled
        user.awaitStats();
        assertArrayEquals("wcześniejsza koperta".getBytes("UTF-8"), Files.readAllBytes(envelope.toPath()));
    }

    /**
     * Finds the token entry whose certificate equals the given one and returns its private key;
     * fails when the token does not hold that certificate.
     */
    private static PrivateKey cardKey(Crypto crypto, X509Certificate certificate) throws Exception {
        for (CertificateEntry entry : crypto.getCertificates()) {
            if (entry.getCertificate().equals(certificate)) {
                return crypto.getPrivateKey(entry);
            }
        }
        throw new AssertionError("not on the card");
    }

    @Test(timeout = 120000)
    public void decryptPanelAsksPinOnceAndReportsTheEnvelopeForAnother() throws Exception {
        // Opens the token to sign d.txt below. It is logged out before the panel runs, so the
        // panel has to ask for its own PIN.
        Crypto crypto = new Crypto(true, false);
        File dir = folder.newFolder("koperty");
        List<X509Certificate> forMe = Collections.singletonList(enc);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt.xnv"))) {
            // a.txt.xnv: an XML envelope for enc with the data inside.
            UniXMLEncFactory.getInstance().encryptBinary(new java.io.ByteArrayInputStream(DATA), forMe, out);
        }
        // the cipher data detached and kept under another name, elsewhere: the user points to it
        File cipher = new File(folder.newFolder("gdzie-indziej"), "szyfrogram.xnc");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "b.txt.xnv"))) {
            // b.txt.xnv: an XML envelope whose cipher data is written to a file in another folder,
            // referenced by URI.
            UniXMLEncFactory.getInstance().encryptBinary(new java.io.ByteArrayInputStream(DATA), forMe, cipher.toURI(), out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "c.txt.env"))) {
            // c.txt.env: a CMS envelope for enc.
            UniCMSEnc.getInstance().encrypt(new java.io.ByteArrayInputStream(DATA), enc, out);
        }
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        File d = file(dir, "d.txt");
        // Signs d.txt as an enveloping XAdES signature with the token key. The source is then
        // deleted, so any d.txt found later comes from decryption.
        UniXAdESFactory.getInstance().signBinary(d.toURI(), sign, cardKey(crypto, sign), SignatureType.ENVELOPING, signature);
        Files.delete(d.toPath());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "d.txt.xades.xnv"))) {
            UniXMLEncFactory.getInstance().encryptBinary(new java.io.ByteArrayInputStream(signature.toByteArray()), forMe, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "e.txt.xnv"))) {
            // e.txt.xnv is only for the foreign certificate, whose key is not on the token, so
            // decrypting it must fail.
            UniXMLEncFactory.getInstance().encryptBinary(new java.io.ByteArrayInputStream(DATA), Collections.singletonList(other), out);
        }
        // Logged out so that the panel's job has to prompt for the PIN.
        crypto.logout();
        // the envelope viewer (-se) loads an XML and a CMS envelope
        for (String name : new String[] { "a.txt.xnv", "c.txt.env" }) {
            assertEquals(new File(dir, name), new EnvelopedDataPanel(new File(dir, name)).getEncryptedData());
        }
        File[] envelopes = dir.listFiles();
        // listFiles order is unspecified. Sorting by name gives rows 0 to 4 as a, b, c, d and e,
        // so row 1 is b.txt.xnv, row 3 is d.txt.xades.xnv and row 4 is e.txt.xnv.
        Arrays.sort(envelopes);

        String pin = System.getProperty("secret.defaultPIN");
        // The property is removed for this run and put back in finally; the test expects a PIN
        // dialog answered exactly once.
        System.clearProperty("secret.defaultPIN");
        try {
            final DecryptPanel panel = panelWith(DecryptPanel.class, envelopes);
            user = new User();
            user.cryptogram = cipher;
            final JTable table = TestHosts.field(panel, "filesTable");
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Row 1, b.txt.xnv, is selected before the select button is clicked, so the
                    // chosen cipher file is attached to that row.
                    table.setRowSelectionInterval(1, 1);
                }
            });
            press((AbstractButton) TestHosts.field(panel, "selectCryptogramButton"));
            // Waits until the model's row 1 names the file the chooser was given.
            while (!cipher.equals(((FileToDecrypt) ((DecryptTableModel) table.getModel()).getFile(1)).getCryptogramFile())) {
                Thread.sleep(50);
            }
            press((AbstractButton) TestHosts.field(panel, "decryptButton"));
            // Five envelopes: four decrypted and one, e.txt.xnv, failed.
            assertEquals(Arrays.asList("5", "4", "1", "0"), Arrays.asList(user.awaitStats()));
            assertEquals(user.errors.toString(), 0, user.errors.size());
            // The PIN entered once serves all four envelopes made for enc.
            assertEquals("PIN asked once for the enc certificate", 1, user.pins);
            for (String name : new String[] { "a.txt", "b.txt", "c.txt", "d.txt" }) {
                assertArrayEquals(name, DATA, Files.readAllBytes(new File(dir, name).toPath()));
            }
            FileToDecrypt signed = (FileToDecrypt) ((DecryptTableModel) table.getModel()).getFile(3);
            // The signature decrypted from d.txt.xades.xnv verifies.
            assertTrue(signed.getVerificationStatus().isVerifiedSuccessfully());
            // its details tell the signature's result
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    table.setRowSelectionInterval(3, 3);
                }
            });
            String details = ((javax.swing.text.JTextComponent) TestHosts.field(panel, "errorArea")).getText();
            // The details end with the signer's name, a colon and a space, then the bundle's
            // success message.
            assertTrue(details, details.endsWith("Jan Kowalski: "
                    + java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignatureVerificationReport.verifiedSuccessfully")));
            FileToDecrypt forAnother = (FileToDecrypt) ((DecryptTableModel) table.getModel()).getFile(4);
            assertFalse(forAnother.isOk());
            // The message is compared literally, so a change of its wording in the bundle breaks
            // this check.
            assertEquals("Brak certyfikatu, którym można odszyfrować dane", forAnother.getErrorMessage());
            assertFalse(new File(dir, "e.txt").exists());
        } finally {
            System.setProperty("secret.defaultPIN", pin);
        }
    }

    @Test(timeout = 120000)
    public void timestampPanelStampsWithPlainAndSignedRequests() throws Exception {
        UserConfiguration settings = UserConfiguration.getInstance();
        // Requests go to the test server's TSA path.
        settings.setSelectedTsaAddress(TestHosts.url() + "/tsa");
        // With no default certificate, a signed request goes through the certificate selection
        // dialog.
        settings.setDefaultTimestampCertificate(null);
        settings.setSaveTimestampToSpecifiedLocation(false);
        settings.setSignTimestampRequest(false);
        File dir = folder.newFolder("do-oznaczenia");
        File a = file(dir, "a.txt");
        File b = file(dir, "b.txt");
        TimestampPanel panel = panelWith(TimestampPanel.class, a, b);
        user = new User();
        press((AbstractButton) TestHosts.field(panel, "stampButton"));
        assertEquals(Arrays.asList("2", "2", "0", "0"), Arrays.asList(user.awaitStats()));
        assertEquals(user.errors.toString(), 0, user.errors.size());
        UniTST client = UniTSTFactory.getInstance();
        // The .tsr lands beside a.txt; verifyTimeStamp gets the token's bytes and the original
        // content to check it against.
        client.verifyTimeStamp(Files.readAllBytes(new File(dir, "a.txt.tsr").toPath()), new FileInputStream(a));

        // signed requests (the certificate chosen at the prompt, not a qualified one), into the chosen folder
        File out = new File(folder.getRoot(), "znaczniki");
        settings.setSaveTimestampToSpecifiedLocation(true);
        settings.setSaveTimestampLocation(out.getPath());
        settings.setSignTimestampRequest(true);
        // Cleared so the second run's numbers are awaited.
        user.stats = null;
        // enc is picked at the prompt instead of the qualified default sign.
        user.signer = enc;
        press((AbstractButton) TestHosts.field(panel, "stampButton"));
        assertEquals(Arrays.asList("2", "2", "0", "0"), Arrays.asList(user.awaitStats()));
        assertEquals(user.errors.toString(), 0, user.errors.size());
        // This time the time-stamp is written to the chosen folder, not beside b.txt.
        client.verifyTimeStamp(Files.readAllBytes(new File(out, "b.txt.tsr").toPath()), new FileInputStream(b));
    }

    @Test(timeout = 60000)
    public void timestampPanelKeepsTheTimestampTheUserDidNotOverwrite() throws Exception {
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setSelectedTsaAddress(TestHosts.url() + "/tsa");
        settings.setDefaultTimestampCertificate(null);
        settings.setSaveTimestampToSpecifiedLocation(false);
        settings.setSignTimestampRequest(false);
        File dir = folder.newFolder("istniejacy-znacznik");
        File a = file(dir, "a.txt");
        File stamp = new File(dir, "a.txt.tsr");
        // A prior time-stamp with known content that must survive the run.
        Files.write(stamp.toPath(), "wcześniejszy znacznik".getBytes("UTF-8"));
        TimestampPanel panel = panelWith(TimestampPanel.class, a);
        user = new User();
        press((AbstractButton) TestHosts.field(panel, "stampButton"));
        // the question whether to overwrite the time-stamp is closed unanswered: the run is cancelled
        user.awaitStats();
        assertArrayEquals("wcześniejszy znacznik".getBytes("UTF-8"), Files.readAllBytes(stamp.toPath()));
    }

    @Test(timeout = 60000)
    public void timestampPanelRefusesAQualifiedCertificateForSignedRequests() throws Exception {
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setSelectedTsaAddress(TestHosts.url() + "/tsa");
        settings.setDefaultTimestampCertificate(null);
        settings.setSaveTimestampToSpecifiedLocation(false);
        // Signed requests with the default signer sign, which the panel must refuse.
        settings.setSignTimestampRequest(true);
        File a = file(folder.newFolder("kwalifikowany"), "a.txt");
        final TimestampPanel panel = panelWith(TimestampPanel.class, a);
        user = new User();
        press((AbstractButton) TestHosts.field(panel, "stampButton"));
        // Waits for the first recorded message, bounded only by the test's timeout.
        while (user.errors.isEmpty()) {
            Thread.sleep(50);
        }
        String refused = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.timestampFiles.qualifiedCertificatesNotAllowed");
        assertTrue(user.errors.toString(), user.errors.get(0).contains(refused));
        // Half a second gives a late statistics dialog time to appear before its absence is
        // checked.
        Thread.sleep(500);
        assertEquals("no statistics after a refusal", null, user.stats);
        assertFalse(new File(a.getPath() + ".tsr").exists());
    }

    @Test(timeout = 60000)
    public void certificateListKeepsThePurposeFilterWhileShowingExpiredCertificates() throws Exception {
        // The model is built directly, with no dialog; each entry gets null as its second
        // argument.
        CertificateStoreTableModel model = new CertificateStoreTableModel(Arrays.asList(new CertificateEntry(sign, null), new CertificateEntry(enc, null)));
        model.setShowOnlyQualifiedCertificates(false);
        model.setShowExpiredCertificates(true);
        model.setFilterCertificatesBySignPurpose(true);
        // Qualified filtering is off and expired certificates are shown, yet the sign-purpose
        // filter still drops enc, leaving one row: sign.
        assertEquals(1, model.getRowCount());
        assertEquals(sign, model.getCertificateAt(0));
    }
}
