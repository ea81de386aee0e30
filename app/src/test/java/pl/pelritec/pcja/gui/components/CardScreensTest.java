/*
 * Exercises the card-management panels against the SoftHSM2 token. CardInfoPanel lists the token
 * and its certificates, and ChangePinPanel inside SlotDialog changes the PIN and then restores it.
 * DefaultCertificatePanel hands a certificate to UserConfiguration, and Crypto then finds it on
 * the card with its private key. makeToken skips the class without the SoftHSM2 library, prepares
 * the token and configuration, reads sign.pem, and starts a timer that disposes showing dialogs
 * every 200 ms so message boxes never block a test. stopCloser cancels that timer after all tests.
 * Private panel fields are reached through TestHosts.field.
 */
package pl.pelritec.pcja.gui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.gui.SlotDialog;
import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * The card screens nothing in the program opens, built as a caller would on the SoftHSM2 token of TestHosts:
 * CardInfoPanel lists the token and its certificates, ChangePinPanel in SlotDialog changes the PIN on it (and
 * back), and a certificate from the card made the default signing certificate is shown, kept and found again
 * on the card as the sign job looks it up. Message boxes the panels open are closed by a timer.
 */
public class CardScreensTest {

    private static X509Certificate certificate;
    private static Timer closer;

    @BeforeClass
    public static void makeToken() throws Exception {
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        // The PKI directory is taken as the parent of the file that token() returns.
        File pki = TestHosts.token().getParentFile();
        TestHosts.configuration(new File(Files.createTempDirectory("conf").toFile(), "SmartSign.xml"));
        try (FileInputStream in = new FileInputStream(new File(pki, "sign.pem"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // A daemon timer, so it cannot keep the JVM running if stopCloser is never reached.
        closer = new Timer(true);
        closer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Disposal is posted to the Swing event thread, where Swing windows must be
                // handled.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        for (Window w : Window.getWindows()) {
                            // Only dialogs currently showing are disposed; frames and hidden
                            // dialogs are left alone.
                            if (w instanceof JDialog && w.isShowing()) {
                                w.dispose();
                            }
                        }
                    }
                });
            }
        }, 200, 200);
    }

    @AfterClass
    public static void stopCloser() {
        if (closer != null) {
            closer.cancel();
        }
    }

    /**
     * Depth-first search of the component tree for a JLabel whose text equals text exactly.
     * Because && binds tighter than ||, each child either matches as a label or is searched as a
     * container.
     */
    private static boolean hasLabel(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && text.equals(((JLabel) child).getText())
                    || child instanceof Container && hasLabel((Container) child, text)) {
                return true;
            }
        }
        return false;
    }

    private static void changePin(Slot slot, String oldPin, String newPin) throws Exception {
        // Built with SET_PIN, the dialog holds a ChangePinPanel as the first child of its content
        // pane, which the cast relies on.
        SlotDialog dialog = new SlotDialog(null, slot, ChangePinPanel.PinOperation.SET_PIN);
        ChangePinPanel panel = (ChangePinPanel) dialog.getContentPane().getComponent(0);
        assertTrue("token shown", hasLabel(panel, "SmartSign Test"));
        ((JPasswordField) TestHosts.field(panel, "oldPinField")).setText(oldPin);
        ((JPasswordField) TestHosts.field(panel, "newPinField")).setText(newPin);
        ((JPasswordField) TestHosts.field(panel, "reEnterPinField")).setText(newPin);
        JButton approve = (JButton) TestHosts.field(panel, "approveButton");
        // Clicked on the event thread and waited for, so the PIN change has run before the dialog
        // is disposed.
        SwingUtilities.invokeAndWait(() -> approve.doClick());
        dialog.dispose();
    }

    private static void login(Slot slot, String pin) throws Exception {
        // A read-write session is opened because login state is checked. A wrong PIN makes login
        // throw and fail the test, and finally closes the session even then.
        Session session = slot.getToken().openSession(true, true, null, null);
        try {
            session.login(true, pin.toCharArray());
            session.logout();
        } finally {
            session.closeSession();
        }
    }

    @Test
    public void cardInfoListsTokenAndItsCertificatesAndChangePinChangesThePin() throws Exception {
        CardInfoPanel info = new CardInfoPanel();
        // The driver path is read before shutdown so the module can be initialized again
        // afterwards.
        String driver = (String) TestHosts.field(info, "modulePath");
        info.initTokens();
        try {
            assertTrue("token listed", hasLabel(info, "SmartSign Test"));
            assertTrue(info.getCertificates().contains(certificate));
            // Three certificates are expected on the test token, the one from sign.pem among them.
            assertEquals(3, info.getCertificates().size());
            assertTrue(((JTable) TestHosts.field(info, "certTable")).getModel().getRowCount() > 0);

            Slot slot = info.getSlots().get(0);
            // The new PIN is proven by a login, and the old PIN is restored in finally so later
            // tests can still log in with it.
            changePin(slot, "1234", "4321");
            try {
                login(slot, "4321");
            } finally {
                changePin(slot, "4321", "1234");
            }
            // A login with the original PIN confirms the restore took effect.
            login(slot, "1234");
        } finally {
            info.shutdown(null);
            // the panel finalizes the shared PKCS#11 module; give it back to the other tests
            Module.getInstance(driver).initialize(null);
        }
    }

    @Test
    public void defaultCertificateFromTheCardIsShownKeptAndFoundBySigning() throws Exception {
        DefaultCertificatePanel panel = new DefaultCertificatePanel();
        // Setting a certificate fills the subject field and enables the clear button, both checked
        // below.
        panel.setDefaultCertificate(certificate);
        assertTrue(((JTextField) TestHosts.field(panel, "subjectField")).getText().length() > 0);
        assertTrue(((JButton) TestHosts.field(panel, "clearButton")).isEnabled());

        UserConfiguration config = UserConfiguration.getInstance();
        config.setDefaultSignCertificate(panel.getDefaultCertificate());
        config.setDefaultSignCertificateUse(true);
        // Read back from the configuration and expected equal to the certificate set on the panel.
        X509Certificate fromSettings = config.getDefaultSignCertificate();
        assertEquals(certificate, fromSettings);

        Crypto crypto = new Crypto(true, false);
        try {
            // Looks the certificate up on the card as the sign job does and then fetches its key;
            // logout in finally ends the card session either way.
            CertificateEntry found = crypto.findCertificateEntry(fromSettings);
            assertNotNull("default certificate found on the card", found);
            assertNotNull(crypto.getPrivateKey(found));
        } finally {
            crypto.logout();
        }
    }
}
