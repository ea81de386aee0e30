/* Part of the stand-in for IAIK's PKCS#11 provider (not served by any registry): RSA PKCS#1 v1.5 signature
   engine for keys on a token. "RawRSA" signs the given bytes as they are (a DigestInfo made by the caller);
   "<digest>withRSA" hashes, wraps the hash in a DigestInfo (BouncyCastle 1.46) and signs that. The token does
   the private-key step (CKM_RSA_PKCS); verification uses the token key's public parts in the JDK. */
package iaik.pkcs.pkcs11.provider;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

/**
 * Keeps either a sign key or a verify key, whichever init was called last, and that init also
 * clears the buffer and makes a fresh digest when a digest algorithm is given. Updates go to the
 * digest, or to the buffer in the raw form. Sign sends the DigestInfo, or the raw bytes, to
 * TokenManager.sign. Verify decrypts the signature with the JDK's SunJCE RSA cipher and the key's
 * software form, compares the result with those same bytes, and gives false on bad padding.
 */
class TokenSignature extends SignatureSpi {

    private final String digestAlgorithm;
    private final String digestOid;
    private MessageDigest digest;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private IAIKPKCS11PrivateKey signKey;
    private IAIKPKCS11PublicKey.RSA verifyKey;

    TokenSignature(String digestAlgorithm, String digestOid) {
        this.digestAlgorithm = digestAlgorithm;
        this.digestOid = digestOid;
    }

    private void reset() throws InvalidKeyException {
        data.reset();
        try {
            digest = digestAlgorithm == null ? null : MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (!(key instanceof IAIKPKCS11PrivateKey.RSA)) {
            throw new InvalidKeyException("not an RSA key on a PKCS#11 token: " + key);
        }
        signKey = (IAIKPKCS11PrivateKey) key;
        verifyKey = null;
        reset();
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof IAIKPKCS11PublicKey.RSA)) {
            throw new InvalidKeyException("not an RSA key on a PKCS#11 token: " + key);
        }
        verifyKey = (IAIKPKCS11PublicKey.RSA) key;
        signKey = null;
        reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        engineUpdate(new byte[] { b }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        if (digest != null) {
            digest.update(b, off, len);
        } else {
            data.write(b, off, len);
        }
    }

    /** The bytes the PKCS#1 v1.5 padding wraps: the raw input, or the DigestInfo of its hash. */
    private byte[] toBeSigned() {
        if (digest == null) {
            byte[] raw = data.toByteArray();
            data.reset();
            return raw;
        }
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), DERNull.INSTANCE);
        return new DigestInfo(algorithm, digest.digest()).getDEREncoded();
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (signKey == null) {
            throw new SignatureException("not initialized for signing");
        }
        try {
            return signKey.getTokenManager().sign(signKey, toBeSigned());
        } catch (TokenException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (verifyKey == null) {
            throw new SignatureException("not initialized for verification");
        }
        byte[] expected = toBeSigned();
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            rsa.init(Cipher.DECRYPT_MODE, verifyKey.toSoftwareKey());
            return Arrays.equals(expected, rsa.doFinal(signature));
        } catch (BadPaddingException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("no parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("no parameters");
    }
}
