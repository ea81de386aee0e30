/* Stand-in for IAIK's iaik.cms.SecurityProvider (not served by any registry): the one place where the CMS stand-ins sign,
   verify, wrap and unwrap keys and build ciphers, over the JCE. The installed provider (setSecurityProvider) is used by
   SignerInfo, CounterSignature, RecipientInfo and TimeStampToken, so that subclasses can route keys to a token. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;

public class SecurityProvider {
    private static SecurityProvider provider;

    public static synchronized SecurityProvider getSecurityProvider() {
        if (provider == null) provider = new IaikProvider();
        return provider;
    }

    public static synchronized void setSecurityProvider(SecurityProvider securityProvider) {
        provider = securityProvider;
    }

    /** A Signature engine for the JCE name; mode 1 = initSign, 2 = initVerify, otherwise uninitialised. */
    public Signature getSignature(String algorithm, int mode, Key key) throws InvalidKeyException, NoSuchAlgorithmException {
        String name = algorithm;
        if (name.equalsIgnoreCase("SHAwithRSA")) name = "SHA1withRSA";
        else if (name.startsWith("Raw")) name = "NONEwith" + name.substring(3).replace("/PKCS1", "");
        Signature s = Signature.getInstance(name);
        if (mode == 1) s.initSign((PrivateKey) key);
        else if (mode == 2) s.initVerify((PublicKey) key);
        return s;
    }

    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
            PrivateKey privateKey, byte[] signedAttributes) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        Signature s = getSignature(BCUtil.signatureName(digestAlgorithm, signatureAlgorithm), 1, privateKey);
        s.update(signedAttributes);
        return s.sign();
    }

    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
            PrivateKey privateKey, byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        String kind = BCUtil.keyKind(signatureAlgorithm);
        Signature s = getSignature("NONEwith" + kind, 1, privateKey);
        s.update("RSA".equals(kind) ? new DigestInfo(digestAlgorithm, digest).toByteArray() : digest);
        return s.sign();
    }

    public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
            PublicKey publicKey, byte[] signedAttributes, byte[] signatureValue)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey,
                BCUtil.digest(digestAlgorithm, signedAttributes), signatureValue);
    }

    public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PublicKey publicKey,
            byte[] messageDigest, byte[] signatureValue) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        String kind = BCUtil.keyKind(signatureAlgorithm);
        if (!"RSA".equals(kind)) {
            Signature s = getSignature("NONEwith" + kind, 2, publicKey);
            s.update(messageDigest);
            return s.verify(signatureValue);
        }
        // RSA: recover the DigestInfo and compare algorithm and digest (parameters NULL or absent both accepted)
        byte[] recovered;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, publicKey);
            recovered = c.doFinal(signatureValue);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (BadPaddingException e) {
            return false;
        } catch (IllegalBlockSizeException e) {
            return false;
        }
        try {
            org.bouncycastle.asn1.x509.DigestInfo di = org.bouncycastle.asn1.x509.DigestInfo.getInstance(BCUtil.obj(recovered));
            DEREncodable params = di.getAlgorithmId().getParameters();
            return di.getAlgorithmId().getObjectId().getId().equals(BCUtil.oid(digestAlgorithm))
                    && (params == null || params instanceof DERNull) && Arrays.equals(di.getDigest(), messageDigest);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Wraps a content-encryption key for a recipient's RSA public key. */
    public byte[] encryptKey(SecretKey cek, AlgorithmID keyEncryptionAlgorithm, PublicKey recipientKey)
            throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            // The keyEncryptionAlgorithm argument is ignored, so the content key is always wrapped
            // with RSA PKCS#1 v1.5. IAIK's SecurityProvider instead picks the cipher from that
            // algorithm, for example RSAES-OAEP.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, recipientKey);
            return c.doFinal(cek.getEncoded());
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID kea, PrivateKey recipientKey, String cekAlgorithmName)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
        // Here too the kea argument is ignored and PKCS#1 v1.5 is always assumed, unlike IAIK's
        // provider, which unwraps according to the given key-encryption algorithm.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, recipientKey);
        try {
            return new SecretKeySpec(c.doFinal(encryptedKey), cekAlgorithmName);
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /** Parameters (the IV) of a content-encryption algorithm. */
    public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm) throws NoSuchAlgorithmException {
        DEREncodable p = BCUtil.bc(algorithm).getParameters();
        if (p == null || p instanceof DERNull) return null;
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance(CipherAlgs.keyAlgorithm(algorithm));
            params.init(BCUtil.der(ASN1OctetString.getInstance(p)));
            return params;
        } catch (IOException e) {
            throw new NoSuchAlgorithmException("Invalid parameters of " + BCUtil.oid(algorithm) + ": " + e.getMessage());
        }
    }

    public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithm, int mode, Key key, AlgorithmParameters params)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            Cipher c = Cipher.getInstance(CipherAlgs.transformation(algorithm));
            c.init(mode, key, params);
            return new InputStreamCipherEngine(c);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }
}
