/*
 * Drives the Demo window and its dialogs the way a user would. A Swing Timer, started before any
 * click, runs answer() on the event dispatch thread every 200 ms and responds to whichever dialog
 * is showing. It picks the file held in pdf in a file chooser, double-clicks the first certificate
 * row and types the PIN. The tests then read the resulting PDF back with OpenPDF, or count the
 * password prompts. tearDown undoes the provider, the system properties and the store-manager
 * state that the first test sets up, so the tests can run in any order.
 */
package pl.pelritec.procertum.pdf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import pl.pelritec.TestHosts;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;

/**
 * The Demo window as a user drives it: the PDF opened with its button, page 2 shown, an area dragged, "Podpisz
 * dokument" with the certificate of the Windows "MY" store (backed here by the test PKI's sign.p12) and its PIN;
 * the PDF is overwritten with one signature whose field sits on page 2 in the dragged area.
 */
public class DemoTest {

    /**
     * The file the answerer picks in any file chooser. Each test sets it before starting the
     * timer.
     */
    private File pdf;
    /**
     * Stays null when Assume skips a test before the timer is created, which is why tearDown
     * checks it.
     */
    private Timer answerer;

    @After
    public void tearDown() throws Exception {
        // The timer is stopped first so that it cannot act on windows while they are being
        // disposed below.
        if (answerer != null) {
            answerer.stop();
        }
        // Disposes every window, including the Demo frame and any dialog left open by a failed
        // assertion, so the next test's answerer never finds it.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        // Removal by name does nothing when the provider was never inserted, as in the password
        // test.
        Security.removeProvider(new CryptoAPIProvider().getName());
        System.clearProperty("be.cardon.cryptoapi.MY");
        System.clearProperty("be.cardon.cryptoapi.password");
        // Makes the store manager forget the store it loaded through the properties just cleared.
        UniCertificateStoreManagerFactory.getInstance().reset();
    }

    /**
     * Pre-order depth-first walk that includes the starting component itself. Matches are appended
     * to found, and that same list is returned, so get(0) is the first match from the top.
     */
    private static <T> List<T> all(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                all(child, type, found);
            }
        }
        return found;
    }

    /**
     * Exact text match on the first button found in pre-order. If nothing matches, it throws
     * AssertionError, so the test fails and names the missing button.
     */
    private static AbstractButton button(Component in, String text) {
        for (AbstractButton button : all(in, AbstractButton.class, new ArrayList<AbstractButton>())) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The user's answers: the PDF in the file chooser, the certificate double-clicked, the PIN typed. */
    private void answer() {
        // Each showing JDialog gets exactly one action per tick, chosen in order: file chooser,
        // then a table with rows, then a password field, and otherwise the dialog is closed.
        for (Window window : Window.getWindows()) {
            // getWindows also returns hidden and disposed windows, so only visible dialogs are
            // handled.
            if (!window.isShowing() || !(window instanceof JDialog)) {
                continue;
            }
            List<JFileChooser> choosers = all(window, JFileChooser.class, new ArrayList<JFileChooser>());
            List<JTable> tables = all(window, JTable.class, new ArrayList<JTable>());
            List<JPasswordField> pins = all(window, JPasswordField.class, new ArrayList<JPasswordField>());
            if (!choosers.isEmpty()) {
                // approveSelection closes the chooser as if Open had been pressed, with pdf as the
                // chosen file.
                choosers.get(0).setSelectedFile(pdf);
                choosers.get(0).approveSelection();
            } else if (!tables.isEmpty() && tables.get(0).getRowCount() > 0) {
                JTable table = tables.get(0);
                // Selects the first row, then sends a two-click event at (10, 5), which falls
                // inside that row, so the dialog sees a double-click on it.
                table.setRowSelectionInterval(0, 0);
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 5, 2, false, MouseEvent.BUTTON1));
            } else if (!pins.isEmpty()) {
                // The same value as the be.cardon.cryptoapi.password property that the signing
                // test sets.
                pins.get(0).setText("1234");
                button(window, "OK").doClick();
            } else {
                // Any other dialog, such as a message box or a table with no rows, is closed
                // without an answer.
                window.dispose();
            }
        }
    }

    /**
     * The timeout turns a dialog the answerer cannot handle into a failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void signsVisiblyWithCertificateOfWindowsStore() throws Exception {
        Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        File pki = TestHosts.pki();
        // The CryptoAPI provider's MY store is read from this PKCS#12 file.
        System.setProperty("be.cardon.cryptoapi.MY", new File(pki, "sign.p12").getPath());
        System.setProperty("be.cardon.cryptoapi.password", "1234");
        // Reset after the properties are set, so the store manager reloads using them.
        UniCertificateStoreManagerFactory.getInstance().reset();
        // Page 1 is A4 and page 2 is A5, so the expected coordinates below depend on page 2's own
        // height.
        pdf = VisibleSignatureTest.twoPages();

        answerer = new Timer(200, e -> answer());
        answerer.start();
        // as Demo.main: the CryptoAPI provider second, then the window
        Security.insertProviderAt(new CryptoAPIProvider(), 2);
        Demo demo = new Demo();
        demo.setVisible(true);
        button(demo, "Otwórz").doClick();
        // Shows that the chooser answer reached Demo.
        assertEquals(pdf, demo.getDocumentFile());

        SignatureAreaSelectorPanel panel = all(demo, SignatureAreaSelectorPanel.class, new ArrayList<SignatureAreaSelectorPanel>()).get(0);
        panel.gotoNextPage();
        UniPdfDecoder viewer = panel.getPdfDecoder();
        // Press at (60, 80), drag to (220, 140) and release there, which selects x 60..220 and y
        // 80..140 measured from the page's top-left corner.
        viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 80, 1, false, MouseEvent.BUTTON1));
        viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_DRAGGED, 0, 0, 220, 140, 1, false, MouseEvent.BUTTON1));
        viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_RELEASED, 0, 0, 220, 140, 1, false, MouseEvent.BUTTON1));

        button(demo, "Podpisz dokument").doClick();

        AcroFields fields = new PdfReader(new FileInputStream(pdf)).getAcroFields();
        ArrayList<?> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        // The signed byte range spans the whole file.
        assertTrue(fields.signatureCoversWholeDocument((String) names.get(0)));
        // OpenPDF returns five floats per widget: page, left, bottom, right, top.
        float[] pos = fields.getFieldPositions((String) names.get(0));
        float h = PageSize.A5.getHeight();
        assertEquals(2f, pos[0], 0f);
        assertEquals(60f, pos[1], 0.5f);
        // y is flipped into PDF space. With A5 at h = 595, the drag's y 140 becomes bottom 455 and
        // its y 80 becomes top 515. The 0.5 tolerance allows for rounding.
        assertEquals(h - 140, pos[2], 0.5f);
        assertEquals(220f, pos[3], 0.5f);
        assertEquals(h - 80, pos[4], 0.5f);
    }

    /** A password-protected PDF opened with "Otwórz": the user cancels the password prompt once and the opening ends. */
    @Test(timeout = 30000)
    public void cancelledDocumentPasswordEndsOpening() throws Exception {
        Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        pdf = File.createTempFile("protected", ".pdf");
        pdf.deleteOnExit();
        Document doc = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        // The first array is the user password, which is needed to open the file, so Demo must ask
        // for it.
        writer.setEncryption("tajne".getBytes(), "wlasciciel".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        doc.open();
        doc.add(new Paragraph("Strona 1"));
        doc.close();

        // An array lets the timer lambda increment a counter that the test thread reads later.
        final int[] prompts = {0};
        // The prompt is counted before answer() runs in the same tick. A prompt that answer()
        // closes on that tick is therefore counted once, and any later prompt pushes the count
        // past 1.
        answerer = new Timer(200, e -> {
            for (Window window : Window.getWindows()) {
                for (JOptionPane pane : all(window, JOptionPane.class, new ArrayList<JOptionPane>())) {
                    if (window.isShowing() && "Proszę podać hasło do dokumentu.".equals(pane.getMessage())) {
                        prompts[0]++;
                    }
                }
            }
            answer();
        });
        answerer.start();
        Demo demo = new Demo();
        demo.setVisible(true);
        button(demo, "Otwórz").doClick();
        // Exactly one prompt means Demo did not ask again after the dismissal.
        assertEquals(1, prompts[0]);
    }
}
