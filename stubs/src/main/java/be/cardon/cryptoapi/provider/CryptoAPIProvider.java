/* Stand-in for be.cardon.cryptoapi.provider.CryptoAPIProvider (Windows CryptoAPI bridge, not served by any registry;
   Windows is absent here). A java.security.Provider named "MicrosoftCryptoAPIBridge" with a KeyStore "CryptoAPI"
   that is loaded with a store name ("MY", ...): the store is the PKCS#12 file named by the system property
   be.cardon.cryptoapi.<NAME> (password: be.cardon.cryptoapi.password, default empty), otherwise empty. Its keys
   sign ("SHAxwithRSA", ...) and decrypt ("RSA") through BouncyCastle. */
package be.cardon.cryptoapi.provider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers a KeyStore, several Signature classes and an RSA Cipher. Store wraps each private key
 * it hands out in CryptoAPIPrivateKey, and Sig and Rsa pass keys through unwrap, so BouncyCastle
 * works on the PKCS#12 key behind the wrapper. Store.engineGetKey ignores its password argument
 * and reads the key with the be.cardon.cryptoapi.password property instead. Every write to the
 * store throws. Rsa ignores the mode and padding it is given and always uses RSA/ECB/PKCS1Padding.
 */
public class CryptoAPIProvider extends Provider {
    private static final long serialVersionUID = 1L;
    static final Provider BC = new BouncyCastleProvider();
    private static final String KEY_CLASS = CryptoAPIPrivateKey.class.getName();

    public CryptoAPIProvider() {
        super("MicrosoftCryptoAPIBridge", 1.0, "CryptoAPI stand-in backed by PKCS#12 files");
        put("KeyStore.CryptoAPI", Store.class.getName());
        String[] sigs = { "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "MD5withRSA", "MD2withRSA",
            "SHA1withDSA" };
        for (String s : sigs) {
            put("Signature." + s, Sig.class.getName() + "$" + s.replace("with", "_"));
            put("Signature." + s + " SupportedKeyClasses", KEY_CLASS);
        }
        put("Cipher.RSA", Rsa.class.getName());
        put("Cipher.RSA SupportedKeyClasses", KEY_CLASS);
    }

    static Key unwrap(Key k) {
        return k instanceof CryptoAPIPrivateKey ? ((CryptoAPIPrivateKey) k).key : k;
    }

    /** The CryptoAPI key store; load() reads the store name from the stream. */
    public static class Store extends KeyStoreSpi {
        private KeyStore ks;

        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            String name = "MY";
            if (stream != null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                stream.transferTo(b);
                name = b.toString().trim();
            }
            try {
                ks = KeyStore.getInstance("PKCS12");
                String file = System.getProperty("be.cardon.cryptoapi." + name);
                if (file == null) {
                    ks.load(null, null);
                } else {
                    try (InputStream in = new FileInputStream(file)) {
                        ks.load(in, System.getProperty("be.cardon.cryptoapi.password", "").toCharArray());
                    }
                }
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        private char[] pwd() {
            return System.getProperty("be.cardon.cryptoapi.password", "").toCharArray();
        }

        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                Key k = ks.getKey(alias, pwd());
                if (k instanceof java.security.interfaces.RSAPrivateCrtKey) {
                    return new CryptoAPIPrivateKey.Rsa((java.security.interfaces.RSAPrivateCrtKey) k);
                }
                return k instanceof PrivateKey ? new CryptoAPIPrivateKey((PrivateKey) k) : k;
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        private <T> T call(java.util.concurrent.Callable<T> c) {
            try {
                return c.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> ks.getCertificateChain(alias));
        }

        public Certificate engineGetCertificate(String alias) {
            return call(() -> ks.getCertificate(alias));
        }

        public Date engineGetCreationDate(String alias) {
            return call(() -> ks.getCreationDate(alias));
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The CryptoAPI store is read-only");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The CryptoAPI store is read-only");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The CryptoAPI store is read-only");
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("The CryptoAPI store is read-only");
        }

        public Enumeration<String> engineAliases() {
            return ks == null ? Collections.<String>emptyEnumeration() : call(() -> ks.aliases());
        }

        public boolean engineContainsAlias(String alias) {
            return call(() -> ks.containsAlias(alias));
        }

        public int engineSize() {
            return call(() -> ks.size());
        }

        public boolean engineIsKeyEntry(String alias) {
            return call(() -> ks.isKeyEntry(alias));
        }

        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> ks.isCertificateEntry(alias));
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> ks.getCertificateAlias(cert));
        }

        public void engineStore(java.io.OutputStream stream, char[] password) throws IOException {
            throw new IOException("The CryptoAPI store is read-only");
        }
    }

    /** Signatures with store keys, done by BouncyCastle with the key behind the store. */
    public abstract static class Sig extends SignatureSpi {
        private final Signature s;

        Sig(String alg) {
            try {
                s = Signature.getInstance(alg, BC);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        protected void engineInitVerify(PublicKey k) throws InvalidKeyException {
            s.initVerify(k);
        }

        protected void engineInitSign(PrivateKey k) throws InvalidKeyException {
            s.initSign((PrivateKey) unwrap(k));
        }

        protected void engineUpdate(byte b) throws SignatureException {
            s.update(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            s.update(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            return s.sign();
        }

        protected boolean engineVerify(byte[] sig) throws SignatureException {
            return s.verify(sig);
        }

        @Deprecated
        protected void engineSetParameter(String p, Object v) {
            throw new UnsupportedOperationException();
        }

        @Deprecated
        protected Object engineGetParameter(String p) {
            throw new UnsupportedOperationException();
        }

        public static class SHA1_RSA extends Sig { public SHA1_RSA() { super("SHA1withRSA"); } }
        public static class SHA256_RSA extends Sig { public SHA256_RSA() { super("SHA256withRSA"); } }
        public static class SHA384_RSA extends Sig { public SHA384_RSA() { super("SHA384withRSA"); } }
        public static class SHA512_RSA extends Sig { public SHA512_RSA() { super("SHA512withRSA"); } }
        public static class MD5_RSA extends Sig { public MD5_RSA() { super("MD5withRSA"); } }
        public static class MD2_RSA extends Sig { public MD2_RSA() { super("MD2withRSA"); } }
        public static class SHA1_DSA extends Sig { public SHA1_DSA() { super("SHA1withDSA"); } }
    }

    /** RSA (PKCS#1 v1.5) with store keys, done by BouncyCastle with the key behind the store. */
    public static class Rsa extends CipherSpi {
        private final Cipher c;

        public Rsa() {
            try {
                c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new IllegalStateException(e);
            }
        }

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        }

        protected int engineGetBlockSize() {
            return c.getBlockSize();
        }

        protected int engineGetOutputSize(int len) {
            return c.getOutputSize(len);
        }

        protected byte[] engineGetIV() {
            return null;
        }

        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            c.init(mode, unwrap(key), random);
        }

        protected void engineInit(int mode, Key key, AlgorithmParameterSpec p, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException {
            c.init(mode, unwrap(key), p, r);
        }

        protected void engineInit(int mode, Key key, AlgorithmParameters p, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException {
            c.init(mode, unwrap(key), p, r);
        }

        protected byte[] engineUpdate(byte[] in, int off, int len) {
            return c.update(in, off, len);
        }

        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
            return c.update(in, off, len, out, outOff);
        }

        protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
            return c.doFinal(in, off, len);
        }

        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return c.doFinal(in, off, len, out, outOff);
        }
    }
}
