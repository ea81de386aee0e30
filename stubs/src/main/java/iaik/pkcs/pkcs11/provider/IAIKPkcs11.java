/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.IAIKPkcs11 (not served by any registry): a JCA provider per
   token (PKCS11_NATIVE_MODULE, SLOT_ID, else the first slot with a token), each with its own name so several
   can be installed. Services, for keys on its token only (SupportedKeyClasses): Signature RawRSA (=RawRSA/PKCS1,
   NONEwithRSA) and <digest>withRSA, Cipher RSA (PKCS#1 v1.5 decryption). The key store is reached through
   getTokenManager().getKeyStore(). */
package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class IAIKPkcs11 extends Provider {

    private static final AtomicInteger instances = new AtomicInteger();

    private final TokenManager tokenManager;
    private DefaultLoginManager loginManager;
    private char[] userPIN;

    public IAIKPkcs11(Properties properties) {
        super("IAIKPkcs11_" + instances.incrementAndGet(), "1.0", "PKCS#11 provider for the token of "
                + properties.getProperty("PKCS11_NATIVE_MODULE"));
        Module module = getModule(properties);
        String slotId = properties.getProperty("SLOT_ID");
        try {
            Slot chosen = null;
            for (Slot slot : module.getSlotList(true)) {
                if (chosen == null && (slotId == null || Long.parseLong(slotId.trim()) == slot.getSlotID())) {
                    chosen = slot;
                }
            }
            if (chosen == null) {
                throw new IAIKPkcs11Exception("CKR_TOKEN_NOT_PRESENT: no token" + (slotId == null ? "" : " in slot " + slotId));
            }
            tokenManager = new TokenManager(this, chosen);
        } catch (TokenException e) {
            throw new IAIKPkcs11Exception(e.getMessage(), e);
        }
        // Only RSA signatures and RSA decryption are registered here, while IAIK's provider also
        // offers other algorithms, such as ECDSA and AES.
        signature("RawRSA", null, null, "RawRSA/PKCS1", "NONEwithRSA");
        signature("SHA1withRSA", "SHA-1", "1.3.14.3.2.26", "SHAwithRSA", "SHA/RSA", "SHA1/RSA");
        signature("SHA224withRSA", "SHA-224", "2.16.840.1.101.3.4.2.4", "SHA224/RSA");
        signature("SHA256withRSA", "SHA-256", "2.16.840.1.101.3.4.2.1", "SHA256/RSA");
        signature("SHA384withRSA", "SHA-384", "2.16.840.1.101.3.4.2.2", "SHA384/RSA");
        signature("SHA512withRSA", "SHA-512", "2.16.840.1.101.3.4.2.3", "SHA512/RSA");
        signature("MD5withRSA", "MD5", "1.2.840.113549.2.5", "MD5/RSA");
        putService(new Service(this, "Cipher", "RSA", TokenCipher.class.getName(), Arrays.asList("RSA/ECB/PKCS1Padding"), keyClasses()) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new TokenCipher();
            }
        });
    }

    private static Map<String, String> keyClasses() {
        return Collections.singletonMap("SupportedKeyClasses", IAIKPKCS11Key.class.getName());
    }

    private void signature(String name, final String digest, final String digestOid, String... aliases) {
        List<String> names = Arrays.asList(aliases);
        putService(new Service(this, "Signature", name, TokenSignature.class.getName(), names, keyClasses()) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new TokenSignature(digest, digestOid);
            }
        });
    }

    /** The shared Module of PKCS11_NATIVE_MODULE, initialized (an already initialized library is fine). */
    public static Module getModule(Properties properties) {
        String path = properties.getProperty("PKCS11_NATIVE_MODULE");
        try {
            Module module = Module.getInstance(path);
            try {
                module.initialize(null);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                    throw e;
                }
            }
            return module;
        } catch (IOException e) {
            throw new IAIKPkcs11Exception("cannot load PKCS#11 module " + path + ": " + e.getMessage(), e);
        } catch (TokenException e) {
            throw new IAIKPkcs11Exception(e.getMessage(), e);
        }
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public void setLoginManager(DefaultLoginManager loginManager) {
        this.loginManager = loginManager;
    }

    DefaultLoginManager getLoginManager() {
        return loginManager;
    }

    /** Accepted for the callers; an already initialized module is always taken as success. */
    public void setModuleAlreadyInitialized(String behaviour) {
    }

    public void setUserPIN(char[] userPIN) {
        this.userPIN = userPIN;
    }

    char[] getUserPIN() {
        return userPIN;
    }
}
