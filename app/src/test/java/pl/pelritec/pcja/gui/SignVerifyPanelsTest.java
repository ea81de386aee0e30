/*
 * Drives SignPanel and VerifyPanel through their real buttons on a display, with the software
 * token, while a background timer answers every modal dialog. Each step registers answers with on
 * before clicking. Every 200 ms the timer posts answer to the event thread. answer hands each
 * newly shown dialog to the first registered answer whose test matches it, or records the dialog
 * as unexpected and closes it. run clicks a button and polls until the statistics answer has
 * copied the dialog's fields into stats, then drops the step's answers and asserts that no dialog
 * went unmatched. The answers, answered and unexpected collections and stats are shared by the
 * test thread, the timer and the event thread, and closeAll disposes every window after each test.
 */
package pl.pelritec.pcja.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.table.FileToVerify;
import pl.pelritec.swing.table.VerifyTableModel;

/**
 * The Sign and Verify panels driven as a user drives them, on the card: files dropped on the table, the
 * sign-reason dialog, the certificate dialog or the default certificate, the panel's question about an
 * existing signature (parallel, counter-sign the chosen signature, skip) and the statistics dialogs; a
 * detached signature verified after its document is chosen, with the signed content exported, and an
 * enveloping signature's content shown. Every dialog is answered (or closed) by a timer.
 */
public class SignVerifyPanelsTest {

    /**
     * Dialog titles and button labels are matched through these bundle keys instead of literal
     * text.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    /** Answers for the dialogs of one step: the first whose test matches a newly shown dialog acts on it. */
    private static final List<Object[]> answers = Collections.synchronizedList(new ArrayList<Object[]>());
    /**
     * Dialogs already handed to an answer, so each one is acted on once even if it stays open
     * across timer ticks; the weak keys let disposed windows drop out.
     */
    private static final Set<Window> answered = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    /**
     * Class name and title of each dialog that no answer matched; it is never cleared, so one
     * stray dialog makes every later check in the class fail.
     */
    private static final List<String> unexpected = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Written by the statistics answer on the event thread and polled by run on the test thread,
     * hence volatile; null means the dialog has not been read yet.
     */
    private static volatile String[] stats;
    private static Timer timer;
    private static File pki;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        // Dialogs must really be shown for the timer to find them, so a headless run is skipped.
        Assume.assumeTrue("needs a display (xvfb-run)", System.getenv("DISPLAY") != null);
        pki = TestHosts.pki();
        TestHosts.token();
        TestHosts.configuration(new File(Files.createTempDirectory("panels").toFile(), "SmartSign.xml"));
        // A daemon timer cannot keep the JVM alive; it only posts answer to the event thread,
        // where Swing components may be touched.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(SignVerifyPanelsTest::answer);
            }
        }, 200, 200);
    }

    @AfterClass
    public static void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @After
    public void closeAll() throws Exception {
        // Answers left over from a failed step must not act on the next test's dialogs.
        answers.clear();
        // Disposal runs on the event thread, and invokeAndWait makes sure every window is gone
        // before the next test starts.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    private static void answer() {
        for (Window w : Window.getWindows()) {
            // Ignores non-dialogs, hidden dialogs, dialogs already handled and the progress dialog
            // that stays up while the panel works, which is left for the panel to close.
            if (!(w instanceof Dialog) || !w.isShowing() || answered.contains(w) || w.getClass().getSimpleName().equals("MultiInfoProgressDialog")) {
                continue;
            }
            // Marked before the action runs, so an action that throws or leaves the dialog open
            // does not get a second answer on the next tick.
            answered.add(w);
            Consumer<Window> action = null;
            synchronized (answers) {
                // Registration order decides: the first answer whose test matches wins, so a title
                // registered twice goes to the earlier answer.
                for (Object[] a : answers) {
                    if (((Predicate<Window>) a[0]).test(w)) {
                        action = (Consumer<Window>) a[1];
                        break;
                    }
                }
            }
            // An unmatched dialog is recorded and closed so that its modal loop cannot block the
            // panel's work.
            if (action == null) {
                unexpected.add(w.getClass().getSimpleName() + " " + ((Dialog) w).getTitle());
                w.dispose();
            } else {
                action.accept(w);
            }
        }
    }

    /**
     * Matches by simple class name or by exact title, so one string serves both the panels' own
     * dialog classes and option panes known only by their localized title.
     */
    private static void on(String classOrTitle, Consumer<Window> action) {
        answers.add(new Object[] { (Predicate<Window>) w -> w.getClass().getSimpleName().equals(classOrTitle)
                || classOrTitle.equals(((Dialog) w).getTitle()), action });
    }

    /**
     * Depth-first collection of every descendant of the given type, with the container itself left
     * out.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                out.add(type.cast(k));
            }
            if (k instanceof Container) {
                out.addAll(all((Container) k, type));
            }
        }
        return out;
    }

    /**
     * Clicks the first button in depth-first order whose text equals the given text exactly;
     * finding none fails the step with an AssertionError.
     */
    private static void click(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(owner);
    }

    /** The certificate dialog: a double click on the row of the given holder. */
    private static void chooseCertificate(String holder) {
        // Acts only when the certificate dialog appears. It selects each row whose first column
        // equals the holder and sends a double-click event, with click count 2, two pixels inside
        // that cell, as a user's choice would.
        on("CertificateSelectionDialog", w -> {
            JTable table = all(w, JTable.class).get(0);
            for (int row = 0; row < table.getRowCount(); row++) {
                if (holder.equals(table.getValueAt(row, 0))) {
                    table.setRowSelectionInterval(row, row);
                    Rectangle r = table.getCellRect(row, 0, true);
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
                }
            }
        });
    }

    /**
     * Copies the named text fields, in the given order, into stats and closes the dialog. A
     * missing field is rethrown as IllegalStateException on the event thread, so stats stays null
     * and run waits out its limit.
     */
    private static void statistics(String dialog, String... fields) {
        on(dialog, w -> {
            try {
                String[] values = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = ((JTextField) TestHosts.field(w, fields[i])).getText();
                }
                stats = values;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            w.dispose();
        });
    }

    /** Clicks the button, answering dialogs, until the statistics dialog has been read. */
    private static String[] run(AbstractButton button, String dialog, String... fields) throws Exception {
        // Registered before the click so the answer exists when the dialog appears; stats is reset
        // so an earlier run's values are not taken as this one's.
        statistics(dialog, fields);
        stats = null;
        // invokeLater returns at once, leaving the test thread free to poll while the modal
        // dialogs opened by the click run on the event thread.
        SwingUtilities.invokeLater(button::doClick);
        // Waits at most 600 times 100 ms, about a minute; stats is still null if the statistics
        // dialog never came.
        for (int i = 0; i < 600 && stats == null; i++) {
            Thread.sleep(100);
        }
        answers.clear();
        assertTrue("no other dialogs: " + unexpected, unexpected.isEmpty());
        return stats;
    }

    private static String[] sign(SignPanel panel) throws Exception {
        // The statistics come back as total, signed, failed and not signed, in that order.
        return run((AbstractButton) TestHosts.field(panel, "signButton"), "SigningStatsDialog", "totalField", "signedField", "failedField", "notSignedField");
    }

    private static X509Certificate certificate(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(pki, name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static List<SignatureInfo> signatures(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // Parses the file's XAdES signatures into SignatureInfo entries in document order,
            // which the tests index by position.
            return UniXAdESFactory.getInstance().getSignatures(in);
        }
    }

    private File file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Creates the parent folders so names with a subfolder, such as expired/pismo.txt, also
        // work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Polls for up to ten seconds until the rows are there, then waits a further 300 ms so rows
     * added late show up as a wrong count.
     */
    private static void waitForRows(JTable table, int rows) throws Exception {
        for (int i = 0; i < 100 && table.getRowCount() < rows; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(rows, table.getRowCount());
    }

    /**
     * Resets the shared settings singleton to detached XAdES saved beside the document, with no
     * commitment type, because earlier tests leave their changes in it.
     */
    private static UserConfiguration settings(SignatureUtils.VerifyType level) throws Exception {
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setSignOption(SignatureUtils.SignFormat.XADES);
        settings.setSignType(SignatureUtils.SignType.DETACHED);
        settings.setSignVerifyType(level);
        settings.setSaveSignatureToSpecifiedLocation(false);
        settings.setCommitmentType(null);
        return settings;
    }

    @Test(timeout = 120000)
    public void droppedFilesAreSignedWithTheReasonAndTheChosenCertificate() throws Exception {
        UserConfiguration settings = settings(SignatureUtils.VerifyType.BES);
        settings.setAskForSignReason(true);
        settings.setCommitmentType(UserConfiguration.CommitmentType.PROOF_OF_APPROVAL);
        settings.setDefaultSignCertificate(null);
        File umowa = file("umowa.txt", "Umowa nr 1/2026");
        File aneks = file("aneks.txt", "Aneks nr 1");
        File catalogue = folder.newFolder("katalog");

        SignPanel panel = new SignPanel();
        JTable table = (JTable) TestHosts.field(panel, "filesTable");
        DropTarget target = table.getDropTarget();
        // Offers two files and a folder as a Java file list, as a drag from a file manager would.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(umowa, aneks, catalogue);
            }
        };
        // The drop event is subclassed so that acceptance and completion do nothing and the
        // transfer comes from the object above, with no native drag in progress.
        SwingUtilities.invokeAndWait(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return files.isDataFlavorSupported(flavor);
            }

            @Override
            public Transferable getTransferable() {
                return files;
            }

            @Override
            public void acceptDrop(int action) {
            }

            @Override
            public void rejectDrop() {
            }

            @Override
            public void dropComplete(boolean success) {
            }
        }));
        waitForRows(table, 2); // the folder is not added

        // The reason is typed into the editable combo box's editor and confirmed with the dialog's
        // default button.
        on("SignReasonSelectionDialog", w -> {
            ((JComboBox) all(w, JComboBox.class).get(0)).getEditor().setItem("Zatwierdzam umowę");
            ((JDialog) w).getRootPane().getDefaultButton().doClick();
        });
        chooseCertificate("Anna Nowak");
        // Both files are signed with the certificate chosen in the dialog, and none fails or is
        // skipped.
        assertArrayEquals(new String[] { "2", "2", "0", "0" }, sign(panel));

        File signature = new File(umowa.getPath() + ".xades");
        // The certificate of the first signature must be the one chosen in the dialog, read from
        // sign2.pem.
        assertEquals(certificate("sign2"), signatures(signature).get(0).getCertificate());
        String xml = new String(Files.readAllBytes(signature.toPath()), StandardCharsets.UTF_8);
        assertTrue("the reason in the signed properties", xml.contains(">Zatwierdzam umowę</xades:Description>"));
        assertTrue("the commitment type", xml.contains("#ProofOfApproval</xades:Identifier>"));
        assertTrue(new File(aneks.getPath() + ".xades").isFile());

        // the signature's details from the Sign panel
        boolean[] shown = new boolean[1];
        on("SignatureDialog", w -> {
            shown[0] = true;
            w.dispose();
        });
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        SwingUtilities.invokeAndWait(((AbstractButton) TestHosts.field(panel, "showSignatureButton"))::doClick);
        // Waits up to five seconds for the answer to fire.
        for (int i = 0; i < 50 && !shown[0]; i++) {
            Thread.sleep(100);
        }
        assertTrue("the signature dialog", shown[0]);
        assertTrue(unexpected.toString(), unexpected.isEmpty());
    }

    @Test(timeout = 180000)
    public void signedFilesAreSignedAgainAsChosenInThePanelsQuestion() throws Exception {
        UserConfiguration settings = settings(SignatureUtils.VerifyType.XL);
        settings.setAskForSignReason(false);
        settings.setTsaAddresses(Arrays.asList(TestHosts.url() + "/tsa"));
        settings.setSelectedTsaAddress(TestHosts.url() + "/tsa");
        settings.setDefaultSignCertificate(certificate("sign"));
        settings.setDefaultSignCertificateUse(true);
        File umowa = file("umowa.txt", "Umowa nr 2/2026");
        File aneks = file("aneks.txt", "Aneks nr 2");
        File[] signatures = { new File(umowa.getPath() + ".xades"), new File(aneks.getPath() + ".xades") };

        SignPanel panel = new SignPanel();
        panel.addFiles(umowa, aneks);
        waitForRows((JTable) TestHosts.field(panel, "filesTable"), 2);
        // Loads the settings made above into the panel, which the next assertion shows by the
        // ticked default-certificate box.
        panel.loadSettings();
        AbstractButton useDefault = (AbstractButton) TestHosts.field(panel, "useDefaultCertificateCheckBox");
        assertTrue(useDefault.isSelected());

        // the default certificate: no certificate dialog
        assertArrayEquals(new String[] { "2", "2", "0", "0" }, sign(panel));
        assertEquals(certificate("sign"), signatures(signatures[1]).get(0).getCertificate());

        // Unticking the box writes through to the shared settings, as the following assertion
        // checks.
        SwingUtilities.invokeAndWait(useDefault::doClick);
        assertFalse(settings.getDefaultSignCertificateUse());

        // a parallel signature in both files, each new one extended to X-L
        chooseCertificate("Anna Nowak");
        // In the panel's question about an existing signature, the add-to-all button is chosen,
        // giving a parallel signature in every file.
        on(BUNDLE.getString("Dialogs.override.title"), w -> click(w, BUNDLE.getString("Dialogs.override.addAll")));
        assertArrayEquals(new String[] { "2", "2", "0", "0" }, sign(panel));
        for (File signature : signatures) {
            List<SignatureInfo> infos = signatures(signature);
            assertEquals(2, infos.size());
            assertEquals(certificate("sign2"), infos.get(1).getCertificate());
            String xml = new String(Files.readAllBytes(signature.toPath()), StandardCharsets.UTF_8);
            // Two CertificateValues elements, one for each signature, show that each signature was
            // extended to X-L.
            assertEquals(signature.getName(), 2, xml.split("<xades:CertificateValues").length - 1);
        }

        // Anna's signature chosen and counter-signed in both files
        chooseCertificate("Jan Kowalski");
        on(BUNDLE.getString("Dialogs.override.title"), w -> click(w, BUNDLE.getString("Dialogs.override.counterSignAll")));
        // In the signature tree, the row of the second signature's holder is selected and then
        // confirmed, making it the one to counter-sign.
        on("SignatureSelectionDialog", w -> {
            JTree tree = all(w, JTree.class).get(0);
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (tree.getPathForRow(row).getLastPathComponent().toString().contains("Anna Nowak")) {
                    tree.setSelectionRow(row);
                }
            }
            click(w, MESSAGES.getString("SignedDataReferenceSelectionDialog.selectButton.text"));
        });
        assertArrayEquals(new String[] { "2", "2", "0", "0" }, sign(panel));
        for (File signature : signatures) {
            List<SignatureInfo> infos = signatures(signature);
            // The first signature has no counter-signature, while the second now has one made with
            // the certificate from sign.pem.
            assertEquals(0, infos.get(0).getCounterSignatures().size());
            assertEquals(1, infos.get(1).getCounterSignatures().size());
            assertEquals(certificate("sign"), ((SignatureInfo) infos.get(1).getCounterSignatures().get(0)).getCertificate());
        }

        // skip all: nothing changes, both counted as not signed
        byte[] before = Files.readAllBytes(signatures[1].toPath());
        chooseCertificate("Jan Kowalski");
        on(BUNDLE.getString("Dialogs.override.title"), w -> click(w, BUNDLE.getString("Dialogs.override.skipAll")));
        // Skipped files count as not signed: 2 in total, none signed, none failed, 2 not signed.
        assertArrayEquals(new String[] { "2", "0", "0", "2" }, sign(panel));
        assertArrayEquals(before, Files.readAllBytes(signatures[1].toPath()));
    }

    @Test(timeout = 120000)
    public void defaultCertificateExpiredOrNotOnTheCardIsReportedAndAnotherChosen() throws Exception {
        UserConfiguration settings = settings(SignatureUtils.VerifyType.BES);
        settings.setAskForSignReason(false);
        settings.setDefaultSignCertificateUse(true);
        // expired: the validity check warns; revoked (valid now) is not on the card: the search warns
        for (String[] c : new String[][] { { "expired", "certificateNotValid" }, { "revoked", "certificateNotFound" } }) {
            settings.setDefaultSignCertificate(certificate(c[0]));
            // Each case gets its own subfolder so that its signature does not meet the previous
            // case's file.
            File pismo = file(c[0] + "/pismo.txt", "Pismo");
            SignPanel panel = new SignPanel();
            panel.addFiles(pismo);
            waitForRows((JTable) TestHosts.field(panel, "filesTable"), 1);

            String key = "SignPanel.selectCertificate.useDefaultSignCertificate." + c[1];
            List<Object> warnings = Collections.synchronizedList(new ArrayList<Object>());
            // Keeps the warning's message and closes it, letting the panel go on to the
            // certificate dialog.
            on(BUNDLE.getString(key + ".title"), w -> {
                warnings.add(all(w, JOptionPane.class).get(0).getMessage());
                w.dispose();
            });
            chooseCertificate("Jan Kowalski");
            assertArrayEquals(new String[] { "1", "1", "0", "0" }, sign(panel));
            // Exactly one warning, with the message for this case.
            assertEquals(Arrays.asList(BUNDLE.getString(key + ".message")), warnings);
            assertEquals(certificate("sign"), signatures(new File(pismo.getPath() + ".xades")).get(0).getCertificate());
        }
    }

    @Test(timeout = 180000)
    public void envelopedXmlIsExtendedToXLByTheVerifyPanelAndVerifiesAgain() throws Exception {
        UserConfiguration settings = settings(SignatureUtils.VerifyType.BES);
        settings.setSignType(SignatureUtils.SignType.ENVELOPING);
        // With enveloped signing allowed, the XML document receives the signature inside itself,
        // as the next assertions show.
        settings.setEnvelopedSignAllowed(true);
        settings.setAskForSignReason(false);
        settings.setDefaultSignCertificate(certificate("sign"));
        settings.setDefaultSignCertificateUse(true);
        settings.setTsaAddresses(Arrays.asList(TestHosts.url() + "/tsa"));
        settings.setSelectedTsaAddress(TestHosts.url() + "/tsa");
        File faktura = file("faktura.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Faktura><Kwota>100</Kwota></Faktura>");

        SignPanel signPanel = new SignPanel();
        signPanel.addFiles(faktura);
        waitForRows((JTable) TestHosts.field(signPanel, "filesTable"), 1);
        assertArrayEquals(new String[] { "1", "1", "0", "0" }, sign(signPanel));
        // the signature inside the XML file itself
        assertEquals(Arrays.asList("faktura.xml"), Arrays.asList(folder.getRoot().list()));
        String signed = new String(Files.readAllBytes(faktura.toPath()), StandardCharsets.UTF_8);
        assertTrue(signed, signed.contains("<Kwota>100</Kwota>") && signed.contains("Signature>"));
        // At BES no signature time-stamp is present yet.
        assertFalse(signed.contains("<xades:SignatureTimeStamp"));

        // verified at X-L: the signature file rewritten with the time-stamp and the validation data
        settings.setVerifyType(SignatureUtils.VerifyType.XL);
        // Export is off here, so verification writes nothing but the extended signature.
        settings.setExportDataAfterVerify(false);
        VerifyPanel verifyPanel = new VerifyPanel();
        verifyPanel.addFiles(faktura);
        waitForRows((JTable) TestHosts.field(verifyPanel, "filesTable"), 1);
        AbstractButton verify = (AbstractButton) TestHosts.field(verifyPanel, "verifyButton");
        String[] fields = { "totalField", "successField", "failedField", "notVerifiedField" };
        assertArrayEquals(new String[] { "1", "1", "0", "0" }, run(verify, "VerifyStatsDialog", fields));
        byte[] extended = Files.readAllBytes(faktura.toPath());
        String xml = new String(extended, StandardCharsets.UTF_8);
        for (String element : new String[] { "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "CertificateValues", "RevocationValues" }) {
            assertTrue(element, xml.contains("<xades:" + element));
        }
        assertTrue(xml.contains("<Kwota>100</Kwota>"));

        // verified again: still positive, nothing more to add
        assertArrayEquals(new String[] { "1", "1", "0", "0" }, run(verify, "VerifyStatsDialog", fields));
        // On the second pass the bytes stay identical: a signature already at X-L is not
        // rewritten.
        assertArrayEquals(extended, Files.readAllBytes(faktura.toPath()));
    }

    @Test(timeout = 120000)
    public void detachedSignatureIsVerifiedAfterItsDocumentIsChosen() throws Exception {
        KeyStore.PrivateKeyEntry p12 = TestHosts.key("sign");
        X509Certificate signer = (X509Certificate) p12.getCertificate();
        PrivateKey key = p12.getPrivateKey();
        UniXAdES xades = UniXAdESFactory.getInstance();
        // Signatures are made outside the panel, with the key from the test store and the policy
        // resource.
        xades.setSignaturePolicy(getClass().getClassLoader().getResourceAsStream("policy/xades.xml"));
        File umowa = file("umowa.txt", "Umowa nr 3/2026");
        File dane = file("dane.bin", "dane binarne");
        File detached = new File(umowa.getPath() + ".xades");
        File enveloping = new File(dane.getPath() + ".xades");
        try (OutputStream out = new FileOutputStream(detached)) {
            xades.signBinary(umowa.toURI(), signer, key, SignatureType.DETACHED, out);
        }
        try (OutputStream out = new FileOutputStream(enveloping)) {
            xades.signBinary(dane.toURI(), signer, key, SignatureType.ENVELOPING, out);
        }
        File document = new File(folder.newFolder("dokumenty"), "umowa.txt");
        // Moving the document away means the detached signature's data is no longer beside it and
        // must be chosen; deleting dane.bin leaves the enveloping signature as the only holder of
        // its data.
        Files.move(umowa.toPath(), document.toPath());
        Files.delete(dane.toPath());
        File export = new File(folder.getRoot(), "eksport");
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setVerifyType(SignatureUtils.VerifyType.BES);
        settings.setExportDataAfterVerify(true);
        // Exported content goes to the chosen folder, not to the signature's folder.
        settings.setExportDataToSignatureDir(false);
        settings.setExportDataToSelectedDir(true);
        settings.setExportDataSelectedDir(export.getPath());

        VerifyPanel panel = new VerifyPanel();
        panel.addFiles(detached, enveloping);
        JTable table = (JTable) TestHosts.field(panel, "filesTable");
        waitForRows(table, 2);
        // the enveloping signature's document shown before verification: its content exported for the viewer
        boolean[] preview = new boolean[1];
        on(BUNDLE.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.information"), w -> {
            preview[0] = true;
            w.dispose();
        });
        // Row 1 is the enveloping signature, in the order the files were added.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
        SwingUtilities.invokeAndWait(((AbstractButton) TestHosts.field(panel, "showDocumentButton"))::doClick);
        assertTrue("the document preview: " + unexpected, preview[0] && unexpected.isEmpty());
        File shown = ((FileToVerify) ((VerifyTableModel) table.getModel()).getAllFiles().get(1)).getSignedDocumentFile();
        assertEquals("dane binarne", new String(Files.readAllBytes(shown.toPath()), StandardCharsets.UTF_8));
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // The file chooser is answered with the moved document, as a user picking it would do.
        on(BUNDLE.getString("Dialogs.selectSignedFile.title"), w -> {
            JFileChooser chooser = all(w, JFileChooser.class).get(0);
            chooser.setSelectedFile(document);
            chooser.approveSelection();
        });
        SwingUtilities.invokeAndWait(((AbstractButton) TestHosts.field(panel, "selectSignedDocumentButton"))::doClick);
        assertEquals(document.getPath(), ((JTextField) TestHosts.field(panel, "signedFileField")).getText());

        String[] counts = run((AbstractButton) TestHosts.field(panel, "verifyButton"), "VerifyStatsDialog", "totalField", "successField", "failedField", "notVerifiedField");
        assertArrayEquals(new String[] { "2", "2", "0", "0" }, counts);
        // Column 3 holds the verification status text; trimming removes padding around it.
        assertEquals(BUNDLE.getString("VerifyPanel.verify.verified"), table.getValueAt(0, 3).toString().trim());
        FileToVerify verified = (FileToVerify) ((VerifyTableModel) table.getModel()).getAllFiles().get(0);
        // For a verified file, the message field starts with the signer's name followed by a
        // colon.
        assertTrue(verified.getErrorMessage(), verified.getErrorMessage().startsWith("Jan Kowalski: "));
        // the enveloped content exported to the chosen folder, none from the detached signature
        assertEquals(Arrays.asList("dane.bin"), Arrays.asList(export.list()));
        assertEquals("dane binarne", new String(Files.readAllBytes(new File(export, "dane.bin").toPath()), StandardCharsets.UTF_8));
    }
}
