/* Stand-in for IAIK's iaik.pkcs.pkcs11.Session (not served by any registry): a PKCS#11 session: login and
   logout, PIN setting, object search (with template objects from iaik.pkcs.pkcs11.objects), key pair
   generation, object creation and removal, sign and decrypt; through the JDK's PKCS#11 wrapper (and JNA for
   C_SetPIN/C_InitPIN). */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Session {

    private final Token token;
    private final long handle;

    Session(Token token, long handle) {
        this.token = token;
        this.handle = handle;
    }

    private PKCS11 p11() {
        return token.getSlot().getModule().getPKCS11Module();
    }

    public Token getToken() {
        return token;
    }

    public long getSessionHandle() {
        return handle;
    }

    public SessionInfo getSessionInfo() throws TokenException {
        return new SessionInfo(p11().C_GetSessionInfo(handle));
    }

    public void closeSession() throws TokenException {
        p11().C_CloseSession(handle);
    }

    /** userType true logs in the normal user, false the security officer. */
    public void login(boolean userType, char[] pin) throws TokenException {
        p11().C_Login(handle, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
    }

    public void logout() throws TokenException {
        p11().C_Logout(handle);
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        p11().C_SetPIN(handle, oldPin, newPin);
    }

    public void initPIN(char[] pin) throws TokenException {
        p11().C_InitPIN(handle, pin);
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        p11().C_FindObjectsInit(handle, template == null ? new CK_ATTRIBUTE[0] : template.toTemplate());
    }

    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] handles = p11().C_FindObjects(handle, maxObjectCount);
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
            objects[i] = iaik.pkcs.pkcs11.objects.Object.getInstance(this, handles[i]);
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        p11().C_FindObjectsFinal(handle);
    }

    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        return iaik.pkcs.pkcs11.objects.Object.getInstance(this, p11().C_CreateObject(handle, template.toTemplate()));
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        p11().C_DestroyObject(handle, object.getObjectHandle());
    }

    public KeyPair generateKeyPair(Mechanism mechanism, PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate) throws TokenException {
        long[] keys = p11().C_GenerateKeyPair(handle, mechanism.getMechanismCode(), publicKeyTemplate.toTemplate(), privateKeyTemplate.toTemplate());
        return new KeyPair((PublicKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, keys[0]),
                (PrivateKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, keys[1]));
    }

    /** One-part signature (C_SignInit + C_Sign) with the key on the token. */
    public byte[] sign(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object key, byte[] data) throws TokenException {
        // Mechanism, key and data all go in this one call; IAIK's Session instead needs
        // signInit(mechanism, key) first, and its sign then takes only the data.
        return p11().C_Sign(handle, mechanism.getMechanismCode(), key.getObjectHandle(), data);
    }

    /** One-part decryption (C_DecryptInit + C_Decrypt) with the key on the token. */
    public byte[] decrypt(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object key, byte[] data) throws TokenException {
        // As with sign, this stub takes mechanism and key here, where IAIK's Session needs
        // decryptInit(mechanism, key) before decrypt(data).
        return p11().C_Decrypt(handle, mechanism.getMechanismCode(), key.getObjectHandle(), data);
    }
}
