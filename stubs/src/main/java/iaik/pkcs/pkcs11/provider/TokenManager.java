/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.TokenManager (not served by any registry): the token behind
   one IAIKPkcs11 provider: its key store, the user login (kept alive by a session held while logged in),
   and the sign/decrypt calls the provider's engines make with keys on the token. */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Holds one token and, while the user is logged in, one open read-write session that keeps the
 * login alive. The key store is made on first request and reused after that. Login reopens that
 * session if it no longer answers, treats an existing login as success, and turns PIN errors into
 * the authentication exception. Sign and decrypt each open a short read-only session; if the token
 * reports no login, they take a PIN from the provider or its login manager, log in and retry once
 * in the same session.
 */
public class TokenManager {

    private interface Operation {
        byte[] run(Session session) throws TokenException;
    }

    private static final Mechanism RSA_PKCS = new Mechanism(sun.security.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS);

    private final IAIKPkcs11 provider;
    private final Token token;
    private TokenKeyStore keyStore;
    private Session userSession;

    TokenManager(IAIKPkcs11 provider, Slot slot) throws TokenException {
        this.provider = provider;
        this.token = slot.getToken();
    }

    public IAIKPkcs11 getProvider() {
        return provider;
    }

    public Token getToken() {
        return token;
    }

    public synchronized TokenKeyStore getKeyStore() {
        if (keyStore == null) {
            keyStore = new TokenKeyStore(this);
        }
        return keyStore;
    }

    public void loginUser(Session session, char[] pin) throws TokenException {
        session.login(true, pin);
    }

    /** Logs the user in (an existing login is kept); a refused PIN gives IAIKPkcs11AuthenticationException. */
    synchronized void login(char[] pin) {
        try {
            if (userSession != null) {
                try {
                    userSession.getSessionInfo();
                } catch (TokenException e) {
                    userSession = null;
                }
            }
            if (userSession == null) {
                userSession = token.openSession(true, true, null, null);
            }
            userSession.login(true, pin);
        } catch (PKCS11Exception e) {
            long code = e.getErrorCode();
            if (code == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                return;
            }
            if (code == PKCS11Constants.CKR_PIN_INCORRECT || code == PKCS11Constants.CKR_PIN_LEN_RANGE || code == PKCS11Constants.CKR_PIN_INVALID) {
                throw new IAIKPkcs11AuthenticationException(e.getMessage(), e);
            }
            throw new IAIKPkcs11Exception(e.getMessage(), e);
        } catch (TokenException e) {
            throw new IAIKPkcs11Exception(e.getMessage(), e);
        }
    }

    public synchronized void logout(Object reserved) throws TokenException {
        if (userSession == null) {
            return;
        }
        try {
            userSession.logout();
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN && e.getErrorCode() != 0xB3L) {
                throw new TokenException(e);
            }
        } finally {
            clearSessionPool(true);
        }
    }

    public synchronized void clearSessionPool(boolean closeSessions) {
        if (userSession != null) {
            try {
                userSession.closeSession();
            } catch (TokenException e) {
                // already closed
            }
            userSession = null;
        }
    }

    byte[] sign(final IAIKPKCS11Key key, final byte[] data) throws TokenException {
        return run(new Operation() {
            public byte[] run(Session session) throws TokenException {
                return session.sign(RSA_PKCS, key.getKeyObject(), data);
            }
        });
    }

    byte[] decrypt(final IAIKPKCS11Key key, final byte[] data) throws TokenException {
        return run(new Operation() {
            public byte[] run(Session session) throws TokenException {
                return session.decrypt(RSA_PKCS, key.getKeyObject(), data);
            }
        });
    }

    /** Runs an operation in a fresh session; without a login it logs in (the provider's PIN, else the login manager's) and retries. */
    private byte[] run(Operation operation) throws TokenException {
        Session session = token.openSession(true, false, null, null);
        try {
            try {
                return operation.run(session);
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
                    throw e;
                }
            }
            char[] pin = provider.getUserPIN();
            if (pin == null && provider.getLoginManager() != null) {
                pin = provider.getLoginManager().getPIN(this);
            }
            if (pin == null) {
                throw new IAIKPkcs11AuthenticationException("CKR_USER_NOT_LOGGED_IN: no PIN for the token", null);
            }
            login(pin);
            return operation.run(session);
        } finally {
            session.closeSession();
        }
    }
}
