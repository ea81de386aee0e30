/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.TokenKeyStore (not served by any registry): a KeyStore over
   the objects of one token. load(stream, null) lists the certificates without a PIN; load(stream, pin) logs
   the user in first, so the private keys (entries paired with certificates by CKA_ID) show too. The stream
   (the provider's name) is not read. setKeyEntry writes the certificate of a key already on the token. */
package iaik.pkcs.pkcs11.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DERInteger;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

/**
 * Wraps a KeyStoreSpi whose map of aliases to entries is rebuilt on each load. Every token object
 * is read in batches of 16 over a read-only session, and each certificate object with a value
 * becomes an entry. Each private key then joins the first certificate entry that has the same
 * non-null CKA_ID and no key yet, or else gets an entry of its own. Aliases come from the label,
 * else the hex ID, else the handle, with "(2)", "(3)" and so on appended when an alias is already
 * taken. Setting an entry creates a certificate object in a read-write session, and deleting an
 * entry destroys its certificate and key objects. A chain holds only the entry's one certificate,
 * the password given to getKey is not checked, and store writes nothing.
 */
public class TokenKeyStore extends KeyStore {

    private final TokenManager tokenManager;

    TokenKeyStore(TokenManager tokenManager) {
        super(new Spi(tokenManager), tokenManager.getProvider(), "PKCS11KeyStore");
        this.tokenManager = tokenManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public void logout() {
        try {
            tokenManager.logout(null);
        } catch (TokenException e) {
            throw new IAIKPkcs11Exception(e.getMessage(), e);
        }
    }

    private static class Entry {
        X509Certificate certificate;
        X509PublicKeyCertificate certificateObject;
        PrivateKey keyObject;
    }

    private static class Spi extends KeyStoreSpi {

        private final TokenManager tokenManager;
        private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

        Spi(TokenManager tokenManager) {
            this.tokenManager = tokenManager;
        }

        @Override
        public synchronized void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
            if (password != null) {
                tokenManager.login(password);
            }
            entries.clear();
            List<iaik.pkcs.pkcs11.objects.Object> objects = new ArrayList<iaik.pkcs.pkcs11.objects.Object>();
            try {
                Session session = tokenManager.getToken().openSession(true, false, null, null);
                try {
                    session.findObjectsInit(null);
                    for (iaik.pkcs.pkcs11.objects.Object[] found = session.findObjects(16); found.length > 0; found = session.findObjects(16)) {
                        objects.addAll(Arrays.asList(found));
                    }
                    session.findObjectsFinal();
                } finally {
                    session.closeSession();
                }
            } catch (TokenException e) {
                throw new IOException(e.getMessage(), e);
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (iaik.pkcs.pkcs11.objects.Object object : objects) {
                if (object instanceof X509PublicKeyCertificate && ((X509PublicKeyCertificate) object).getValue().isPresent()) {
                    X509PublicKeyCertificate certificateObject = (X509PublicKeyCertificate) object;
                    Entry entry = new Entry();
                    entry.certificateObject = certificateObject;
                    entry.certificate = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(certificateObject.getValue().getByteArrayValue()));
                    entries.put(alias(object, certificateObject.getId().getByteArrayValue()), entry);
                }
            }
            for (iaik.pkcs.pkcs11.objects.Object object : objects) {
                if (object instanceof PrivateKey) {
                    PrivateKey keyObject = (PrivateKey) object;
                    byte[] id = keyObject.getId().getByteArrayValue();
                    Entry entry = null;
                    for (Entry candidate : entries.values()) {
                        if (entry == null && candidate.keyObject == null && id != null
                                && Arrays.equals(id, candidate.certificateObject.getId().getByteArrayValue())) {
                            entry = candidate;
                        }
                    }
                    if (entry == null) {
                        entry = new Entry();
                        entries.put(alias(object, id), entry);
                    }
                    entry.keyObject = keyObject;
                }
            }
        }

        /** CKA_LABEL, else the hex CKA_ID, else the handle; made unique with a suffix. */
        private String alias(iaik.pkcs.pkcs11.objects.Object object, byte[] id) {
            String alias = object.getLabel().toString().trim();
            if (alias.isEmpty()) {
                alias = id != null && id.length > 0 ? new BigInteger(1, id).toString(16) : "object-" + object.getObjectHandle();
            }
            String unique = alias;
            for (int i = 2; entries.containsKey(unique); i++) {
                unique = alias + "(" + i + ")";
            }
            return unique;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null || entry.keyObject == null ? null : IAIKPKCS11PrivateKey.create(tokenManager, entry.keyObject);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.certificate == null ? null : new Certificate[] { entry.certificate };
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof IAIKPKCS11PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("only a key already on this token can be entered, with its certificate");
            }
            Entry entry = writeCertificate(alias, (X509Certificate) chain[0], ((IAIKPKCS11PrivateKey) key).getKeyID());
            entry.keyObject = (PrivateKey) ((IAIKPKCS11PrivateKey) key).getKeyObject();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys cannot be entered on a token");
        }

        @Override
        public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            writeCertificate(alias, (X509Certificate) cert, null);
        }

        private Entry writeCertificate(String alias, X509Certificate certificate, byte[] id) throws KeyStoreException {
            try {
                X509PublicKeyCertificate template = new X509PublicKeyCertificate();
                template.getToken().setBooleanValue(Boolean.TRUE);
                template.getPrivate().setBooleanValue(Boolean.FALSE);
                template.getLabel().setCharArrayValue(alias.toCharArray());
                template.getId().setByteArrayValue(id);
                template.getSubject().setByteArrayValue(certificate.getSubjectX500Principal().getEncoded());
                template.getIssuer().setByteArrayValue(certificate.getIssuerX500Principal().getEncoded());
                template.getSerialNumber().setByteArrayValue(new DERInteger(certificate.getSerialNumber()).getDEREncoded());
                template.getValue().setByteArrayValue(certificate.getEncoded());
                Session session = tokenManager.getToken().openSession(true, true, null, null);
                Entry entry = new Entry();
                try {
                    entry.certificateObject = (X509PublicKeyCertificate) session.createObject(template);
                } finally {
                    session.closeSession();
                }
                entry.certificate = certificate;
                entries.put(alias, entry);
                return entry;
            } catch (TokenException e) {
                throw new KeyStoreException(e.getMessage(), e);
            } catch (CertificateException e) {
                throw new KeyStoreException(e.getMessage(), e);
            }
        }

        @Override
        public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
            Entry entry = entries.remove(alias);
            if (entry == null) {
                return;
            }
            try {
                Session session = tokenManager.getToken().openSession(true, true, null, null);
                try {
                    if (entry.certificateObject != null) {
                        session.destroyObject(entry.certificateObject);
                    }
                    if (entry.keyObject != null) {
                        session.destroyObject(entry.keyObject);
                    }
                } finally {
                    session.closeSession();
                }
            } catch (TokenException e) {
                throw new KeyStoreException(e.getMessage(), e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<String>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = entries.get(alias);
            return entry != null && entry.keyObject != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = entries.get(alias);
            return entry != null && entry.keyObject == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (cert.equals(entry.getValue().certificate)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /** Token objects are stored as they are written. */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
