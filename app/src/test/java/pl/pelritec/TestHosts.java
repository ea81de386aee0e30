package pl.pelritec;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.nio.file.Files;
import java.util.Properties;

import com.sun.jna.NativeLibrary;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.config.UserConfiguration;
import stubs.hosts.LocalServers;

/**
 * The outside world of the tests, made once per test JVM: the test PKI of stubs/hosts/make-pki.sh with its
 * local servers (time-stamp, OCSP, CRL, update file, LDAP on 127.0.0.1), its settings as system properties,
 * and on request the SoftHSM2 token (stubs/softhsm/make-token.sh) holding the sign (01), enc (02) and sign2 (03)
 * keys, with secret.defaultPIN set; also the program's setup the tests share (a fresh user configuration, its
 * keys as software keys, its objects' private fields).
 */
public final class TestHosts {

    private static File dir;
    private static int port;
    private static boolean token;

    private TestHosts() {
    }

    /** Runs a command in cwd; a non-zero exit fails with its output. */
    public static void run(File cwd, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    /** The PKI folder (certificates NAME.pem, keys NAME.key, NAME.p12 with password 1234); servers running. */
    public static synchronized File pki() throws Exception {
        if (dir == null) {
            File d = Files.createTempDirectory("hosts").toFile();
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            run(d, new File("../stubs/hosts/make-pki.sh").getAbsolutePath(), d.getPath() + "/pki", String.valueOf(port));
            File pki = new File(d, "pki");
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(new File(pki, "settings.properties"))) {
                settings.load(in);
            }
            for (String key : settings.stringPropertyNames()) {
                System.setProperty(key, settings.getProperty(key));
            }
            LocalServers.start(pki, port);
            dir = pki;
        }
        return dir;
    }

    /** Base address of the local servers, e.g. url() + "/tsa". */
    public static synchronized String url() throws Exception {
        pki();
        return "http://127.0.0.1:" + port;
    }

    /** Makes the SoftHSM2 token (once) and points this process at it. */
    public static synchronized File token() throws Exception {
        File pki = pki();
        if (!token) {
            String script = new File("../stubs/softhsm/make-token.sh").getAbsolutePath();
            for (String[] k : new String[][] { { "sign", "01" }, { "enc", "02" }, { "sign2", "03" } }) {
                run(pki, script, "token", k[0] + ".key", k[0] + ".pem", k[1], k[0]);
            }
            // SoftHSM2 reads SOFTHSM2_CONF from the process environment when it is initialized
            NativeLibrary.getInstance("c").getFunction("setenv").invoke(int.class,
                    new Object[] { "SOFTHSM2_CONF", new File(pki, "token/softhsm2.conf").getAbsolutePath(), 1 });
            System.setProperty("secret.defaultPIN", "1234");
            token = true;
        }
        return new File(pki, "token");
    }

    /** Points the program at this user configuration file and has it read afresh, as at a program start. */
    public static void configuration(File file) throws Exception {
        Config.setConfigurationFile(file);
        Field instance = UserConfiguration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The certificate and software key of the test PKI's NAME.p12 (password 1234). */
    public static KeyStore.PrivateKeyEntry key(String name) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(pki(), name + ".p12"))) {
            p12.load(in, "1234".toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) p12.getEntry(p12.aliases().nextElement(), new KeyStore.PasswordProtection("1234".toCharArray()));
    }

    /** A private field of one of the program's objects (the tests read a screen's widgets this way). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
