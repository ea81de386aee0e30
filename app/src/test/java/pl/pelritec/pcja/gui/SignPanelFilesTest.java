/*
 * Drives SignPanel's private signing steps directly through reflection, on the PKCS#11 software
 * token, and checks what each step leaves on disk. The single test sets the shared
 * UserConfiguration singleton. It then injects the token's Crypto session, certificate entry and
 * private key into the panel's fields. It calls initSigningEngines again whenever the format, type
 * or level changes, before the next signFile. One ResultCounter is carried through the first four
 * signings, so the totals at the end count those alone; the later signings get fresh counters.
 */
package pl.pelritec.pcja.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.pelritec.TestHosts;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.table.FileToSign;

/**
 * The Sign panel's own file handling after signing: the signature file's name, the copy to the output folder
 * (dated subfolder), overwrite or skip of an existing signature by the remembered choice, the X-L step of an
 * enveloping signature, a second signature added to it, and the counters.
 */
public class SignPanelFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Calls a SignPanel method by name (the panel's own steps, without its modal progress dialog). */
    static Object call(Object target, String name, Object... args) throws Throwable {
        // Matches by name and argument count only, not by parameter types, so the first declared
        // method with that name and arity is the one invoked; inherited methods are not searched.
        for (Method m : SignPanel.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the test sees the panel's own exception,
                    // as a direct call would throw it.
                    throw e.getCause();
                }
            }
        }
        // Reached only when no declared method has both the name and the argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes a field declared on SignPanel itself, private ones included, filling state the panel
     * would normally get from its dialogs; inherited fields are not found.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = SignPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void signaturesAreNamedCopiedSkippedAndOverwritten() throws Throwable {
        // Skips the test instead of failing it where the software token library is not installed.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists());
        File pki = TestHosts.pki();
        TestHosts.token();
        File dir = folder.getRoot();
        TestHosts.configuration(new File(dir, "SmartSign.xml"));
        File out = new File(dir, "out");
        UserConfiguration settings = UserConfiguration.getInstance();
        settings.setSignOption(SignatureUtils.SignFormat.XADES);
        settings.setSignType(SignatureUtils.SignType.DETACHED);
        settings.setSignVerifyType(SignatureUtils.VerifyType.BES);
        settings.setAskForSignReason(false);
        // With a chosen location and the date option on, copyToOutputDirectory is expected to put
        // its copies in a subfolder of out named by today's date.
        settings.setSaveSignatureToSpecifiedLocation(true);
        settings.setSaveSignatureLocation(out.getPath());
        settings.setSaveSignatureWithDate(true);

        Crypto crypto = new Crypto(true, false);
        SignPanel panel = new SignPanel();
        java.security.cert.Certificate certificate;
        try (java.io.InputStream in = new java.io.FileInputStream(new File(pki, "sign.pem"))) {
            certificate = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        CertificateEntry entry = null;
        // Looks for the token entry whose certificate equals the one read from sign.pem; if
        // several match, the last one is kept.
        for (CertificateEntry e : crypto.getCertificates()) {
            if (e.getCertificate().equals(certificate)) {
                entry = e;
            }
        }
        assertNotNull("signing key on the card", entry);
        set(panel, "crypto", crypto);
        set(panel, "signerCertificateEntry", entry);
        set(panel, "privateKey", crypto.getPrivateKey(entry));
        // Builds the signing engines from the settings in force at this moment, so a settings
        // change needs another call before it affects signFile.
        call(panel, "initSigningEngines");

        File doc = new File(dir, "doc.txt");
        Files.write(doc.toPath(), "umowa".getBytes(StandardCharsets.UTF_8));
        ResultCounter counter = new ResultCounter();
        FileToSign sign = new FileToSign(doc);
        call(panel, "signFile", sign, counter);
        call(panel, "copyToOutputDirectory", sign);
        // The detached XAdES signature is expected beside the document, under the document's name
        // plus .xades.
        File signature = new File(dir, "doc.txt.xades");
        assertEquals(signature.getAbsolutePath(), sign.getSignatureFile().getAbsolutePath());
        byte[] first = Files.readAllBytes(signature.toPath());
        File dated = new File(out, new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
        // Both the signature and a copy of the signed document must appear in the dated folder,
        // byte for byte.
        assertArrayEquals(first, Files.readAllBytes(new File(dated, "doc.txt.xades").toPath()));
        assertArrayEquals("umowa".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dated, "doc.txt").toPath()));

        // the choice "skip all" remembered from the dialog: the existing signature stays
        set(panel, "globalOverrideAction", Overridable.Action.SKIP_ALL);
        // A fresh FileToSign for the same document resolves to the same signature path, so the
        // earlier signature is in the way.
        FileToSign again = new FileToSign(doc);
        assertEquals(signature.getAbsoluteFile(), again.getSignatureFile().getAbsoluteFile());
        call(panel, "signFile", again, counter);
        // Skipped: the entry is not marked signed and the signature's bytes are unchanged; this is
        // the one skip in the final totals.
        assertFalse(again.isSigned());
        assertArrayEquals(first, Files.readAllBytes(signature.toPath()));

        // "overwrite all" (signature and output copies): a new signature in the same file and in the folder
        set(panel, "globalOverrideAction", Overridable.Action.OVERRIDE_ALL);
        set(panel, "archiveOverrideAction", Overridable.Action.OVERRIDE_ALL);
        FileToSign third = new FileToSign(doc);
        call(panel, "signFile", third, counter);
        call(panel, "copyToOutputDirectory", third);
        byte[] second = Files.readAllBytes(signature.toPath());
        // The bytes differ from the first signature's, which shows the file was rewritten rather
        // than kept.
        assertFalse(java.util.Arrays.equals(first, second));
        assertArrayEquals(second, Files.readAllBytes(new File(dated, "doc.txt.xades").toPath()));

        // CAdES detached: doc2.txt.sig
        settings.setSignOption(SignatureUtils.SignFormat.ETSI);
        settings.setSignType(SignatureUtils.SignType.EXPLICIT);
        // Rebuilt so the CAdES settings apply; this is the fourth and last signing counted by the
        // shared counter.
        call(panel, "initSigningEngines");
        File doc2 = new File(dir, "doc2.txt");
        Files.write(doc2.toPath(), "aneks".getBytes(StandardCharsets.UTF_8));
        FileToSign cades = new FileToSign(doc2);
        call(panel, "signFile", cades, counter);
        assertTrue(new File(dir, "doc2.txt.sig").isFile());

        // XAdES enveloping at X-L: the signature holds its data, the X-L step adds the validation data
        settings.setSignOption(SignatureUtils.SignFormat.XADES);
        settings.setSignType(SignatureUtils.SignType.ENVELOPING);
        settings.setSignVerifyType(SignatureUtils.VerifyType.XL);
        // The X-L level needs a time-stamp, taken here from the test host's TSA endpoint.
        settings.setSelectedTsaAddress(TestHosts.url() + "/tsa");
        call(panel, "initSigningEngines");
        File doc3 = new File(dir, "doc3.txt");
        Files.write(doc3.toPath(), "protokol".getBytes(StandardCharsets.UTF_8));
        call(panel, "signFile", new FileToSign(doc3), new ResultCounter());
        String xml = new String(Files.readAllBytes(new File(dir, "doc3.txt.xades").toPath()), StandardCharsets.UTF_8);
        // Both elements appear only once the X-L step has added the certificate references and the
        // revocation data.
        assertTrue(xml.contains("<xades:CompleteCertificateRefs") && xml.contains("<xades:RevocationValues"));

        // "add a signature to all": a second ds:Signature over the same enveloping ds:Object
        set(panel, "globalOverrideAction", Overridable.Action.ADD_TO_EXISTING_SIGNATURE_ALL);
        FileToSign added = new FileToSign(doc3);
        call(panel, "signFile", added, new ResultCounter());
        assertTrue(added.isSigned());
        xml = new String(Files.readAllBytes(new File(dir, "doc3.txt.xades").toPath()), StandardCharsets.UTF_8);
        // Splitting on a marker gives one more piece than it has occurrences, so two signatures
        // give three pieces; the single ds:Object shows the new signature shares the existing
        // enveloped data rather than wrapping a copy.
        assertEquals(2, xml.split("<ds:Signature ").length - 1);
        assertEquals(1, xml.split("<ds:Object ").length - 1);

        // "overwrite all" with the signature itself as the file to sign: it is signed, not deleted first
        File enveloping = new File(dir, "doc3.txt.xades");
        byte[] before = Files.readAllBytes(enveloping.toPath());
        set(panel, "globalOverrideAction", Overridable.Action.OVERRIDE_ALL);
        FileToSign itself = new FileToSign(enveloping);
        call(panel, "signFile", itself, new ResultCounter());
        assertTrue(itself.isOk());
        // The enveloping file's content must be exactly what it was before this signing.
        assertArrayEquals(before, Files.readAllBytes(enveloping.toPath()));

        // Failed is set as the remainder: 4 total minus 3 successes (first, overwritten and CAdES)
        // minus 1 skip leaves 0.
        counter.setFailed(counter.getTotal() - counter.getSuccess() - counter.getSkipped());
        assertEquals(4, counter.getTotal());
        assertEquals(3, counter.getSuccess());
        assertEquals(1, counter.getSkipped());
        assertEquals(0, counter.getFailed());
        // Ends the token session that the Crypto object opened.
        crypto.logout();
    }
}
