/* Part of the stand-in for IAIK's PKCS#11 provider (not served by any registry): RSA (ECB, PKCS#1 v1.5
   padding) decryption and secret-key unwrapping with a private key on a token (CKM_RSA_PKCS). */
package iaik.pkcs.pkcs11.provider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

/**
 * Collects every byte passed to update and, on doFinal, hands the whole buffer to the key's
 * TokenManager.decrypt, so nothing comes out before the final call. Unwrap takes the same path and
 * wraps the plain bytes in a SecretKeySpec of the named algorithm. Init must come first, with
 * DECRYPT_MODE or UNWRAP_MODE and an RSA token key; the parameter forms of init ignore their
 * parameters. A token failure reaches the caller as BadPaddingException, or as InvalidKeyException
 * when unwrapping.
 */
class TokenCipher extends CipherSpi {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private IAIKPKCS11PrivateKey key;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("mode " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("PKCS1Padding")) {
            throw new NoSuchPaddingException("padding " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return data.size() + inputLen;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if ((opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) || !(key instanceof IAIKPKCS11PrivateKey.RSA)) {
            throw new InvalidKeyException("decryption (unwrapping) with an RSA key on a PKCS#11 token only");
        }
        this.key = (IAIKPKCS11PrivateKey) key;
        data.reset();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        data.write(input, inputOffset, inputLen);
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        data.write(input, inputOffset, inputLen);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
        if (input != null) {
            data.write(input, inputOffset, inputLen);
        }
        byte[] in = data.toByteArray();
        data.reset();
        try {
            return key.getTokenManager().decrypt(key, in);
        } catch (TokenException e) {
            BadPaddingException bad = new BadPaddingException(e.getMessage());
            bad.initCause(e);
            throw bad;
        }
    }

    @Override
    protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("only secret keys are unwrapped");
        }
        try {
            return new SecretKeySpec(engineDoFinal(wrappedKey, 0, wrappedKey.length), wrappedKeyAlgorithm);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, BadPaddingException {
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        if (output.length - outputOffset < out.length) {
            throw new ShortBufferException();
        }
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }
}
