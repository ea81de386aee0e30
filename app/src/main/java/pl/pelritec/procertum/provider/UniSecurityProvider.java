package pl.pelritec.procertum.provider;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.cms.InvalidSignatureValueException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Tytuł: Security Provider </p>
 * <p>Opis:Security Provider wykorzystuje biblioteki: IAIK oraz Sun</p>
 */
public class UniSecurityProvider extends IaikProvider {

    private static final Logger log = LoggerFactory.getLogger(UniSecurityProvider.class);
    private static final String PROVIDER_NAME = "Pelritec CMS Security Provider";

    /**
     * Every CryptoAPI lookup in this class uses this name, so it must equal the name under which
     * the bridge provider is registered.
     */
    private static final String CRYPTO_API_PROVIDER_NAME = "MicrosoftCryptoAPIBridge";


    public UniSecurityProvider() {
        super();
    }

    /**
     * Returns the name of the security provider.
     *
     * @return The name of the security provider.
     */
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Calculates a signature value from the provided AlgorithmID, signature key and the pre-computed message digest (message digest value).
     *
     * @param signatureAlgorithm The AlgorithmID specifying the signature algorithm. Only RSA, DSA, ECDSA are supported.
     * @param digestAlgorithm    The AlgorithmID specifying the digest algorithm.
     * @param privateKey         The private signature key.
     * @param digest             The message digest of the to be signed data
     * @return The calculated signature value.
     * @exception NoSuchAlgorithmException
     * @exception SignatureException
     */
    @Override
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                             PrivateKey privateKey, byte[] digest) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        byte[] signatureValue;
        // A PKCS#11 key is used with the provider that owns its token manager, looked up by that
        // provider's name. With several tokens installed, each key therefore signs on its own
        // token.
        if (privateKey instanceof IAIKPKCS11PrivateKey) {
            IAIKPkcs11 iaikPkcs11KeyProvider = ((IAIKPKCS11PrivateKey) privateKey).getTokenManager().getProvider();
            String algorithmImplementationName = signatureAlgorithm.getImplementationName();
            byte[] dataToBeSigned;
            Signature signatureEngine;
            try {
                // Raw RSA with PKCS#1 padding signs exactly the bytes it is given, so the
                // precomputed digest must first be wrapped in a DigestInfo naming the digest
                // algorithm. For example, a 32-byte SHA-256 digest with NULL parameters becomes a
                // 51-byte DigestInfo. DSA and ECDSA sign the bare digest.
                if (algorithmImplementationName.equals("RSA")) {
                    DigestInfo digestInfo = new DigestInfo(digestAlgorithm, digest);
                    dataToBeSigned = digestInfo.toByteArray();
                    signatureEngine = Signature.getInstance("RawRSA/PKCS1", iaikPkcs11KeyProvider.getName());
                } else if (algorithmImplementationName.equals("DSA")) {
                    dataToBeSigned = digest;
                    signatureEngine = Signature.getInstance("RawDSA", iaikPkcs11KeyProvider.getName());
                } else if (algorithmImplementationName.equals("ECDSA")) {
                    dataToBeSigned = digest;
                    signatureEngine = Signature.getInstance("RawECDSA", iaikPkcs11KeyProvider.getName());
                } else {
                    // For PKCS#11 keys, only RSA, DSA and ECDSA are supported; any other algorithm
                    // fails here and does not fall back to the superclass.
                    throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: " +
                            algorithmImplementationName);
                }
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed corerctly: " + ex);
            }
            // The steps must run in this order: initSign, then a single update with the prepared
            // bytes, then sign.
            signatureEngine.initSign(privateKey);
            signatureEngine.update(dataToBeSigned);
            signatureValue = signatureEngine.sign();
        } else {
            // Keys that are not PKCS#11 keys, including CryptoAPI keys, use the superclass's
            // digest-based signing.
            signatureValue = super.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, digest);
        }
        return signatureValue;
    }

    /**
     * Calculates a signature value from the provided AlgorithmID, signature key and the signedAttributes of a SignerInfo.
     *
     * @param signatureAlgorithm The AlgorithmID specifying the signature algorithm.
     * @param digestAlgorithm    The AlgorithmID specifying the digest algorithm.
     * @param privateKey         The private signature key.
     * @param signedAttributes   The DER-encoded value of the attributes that are to be signed.
     * @return The calculated signature value.
     * @exception SignatureException
     * @exception NoSuchAlgorithmException
     */
    @Override
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
                                                         AlgorithmID digestAlgorithm, PrivateKey privateKey, byte[] signedAttributes)
            throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] signatureValue = null;
        // CryptoAPI keys are matched by class name along the superclass chain, so subclasses match
        // here too. Keys of any other type, including PKCS#11 keys, go to the superclass.
        if (isClassInstanceOf(privateKey.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
            String signatureAlgorithmImplementationName = signatureAlgorithm.getImplementationName();
            String digestAlgorithmImplementationName = digestAlgorithm.getImplementationName();
            byte[] dataToBeSigned;
            Signature signatureEngine;
            try {
                // The signed attributes are passed in whole and the "XwithRSA" engine hashes them
                // itself. The digest algorithm therefore only selects the engine name, and the
                // digest name "SHA" maps to SHA1.
                if (signatureAlgorithmImplementationName.equals("RSA")) {
                    if (digestAlgorithmImplementationName.equals("SHA")) {
                        dataToBeSigned = signedAttributes;
                        signatureEngine = Signature.getInstance("SHA1withRSA", CRYPTO_API_PROVIDER_NAME);
                    } else if (digestAlgorithmImplementationName.equals("SHA256")) {
                        dataToBeSigned = signedAttributes;
                        signatureEngine = Signature.getInstance("SHA256withRSA", CRYPTO_API_PROVIDER_NAME);
                    } else if (digestAlgorithmImplementationName.equals("SHA384")) {
                        dataToBeSigned = signedAttributes;
                        signatureEngine = Signature.getInstance("SHA384withRSA", CRYPTO_API_PROVIDER_NAME);
                    } else if (digestAlgorithmImplementationName.equals("SHA512")) {
                        dataToBeSigned = signedAttributes;
                        signatureEngine = Signature.getInstance("SHA512withRSA", CRYPTO_API_PROVIDER_NAME);
                    } else if (digestAlgorithmImplementationName.equals("MD5")) {
                        dataToBeSigned = signedAttributes;
                        signatureEngine = Signature.getInstance("MD5withRSA", CRYPTO_API_PROVIDER_NAME);
                    } else if (digestAlgorithmImplementationName.equals("MD2")) {
                        dataToBeSigned = signedAttributes;
                        signatureEngine = Signature.getInstance("MD2withRSA", CRYPTO_API_PROVIDER_NAME);
                    } else {
                        // For RSA, only the SHA, SHA256, SHA384, SHA512, MD5 and MD2 digests are
                        // accepted.
                        throw new NoSuchAlgorithmException(
                                "Unable to calculate RSA signature with signature algorithm: "
                                        + signatureAlgorithmImplementationName + ", digest algorithm: "
                                        + digestAlgorithmImplementationName + "and key: " + (privateKey.getClass()));
                    }
                } else if (signatureAlgorithmImplementationName.equals("DSA")) {

                    // For DSA, only the SHA, MD5 and MD2 digests are accepted.
                    if (digestAlgorithmImplementationName.equals("SHA")) {
                        signatureEngine = Signature.getInstance(
                                "SHA1withDSA", CRYPTO_API_PROVIDER_NAME);
                        dataToBeSigned = signedAttributes;
                    } else if (digestAlgorithmImplementationName.equals("MD5")) {
                        signatureEngine = Signature.getInstance("MD5withDSA", CRYPTO_API_PROVIDER_NAME);
                        dataToBeSigned = signedAttributes;
                    } else if (digestAlgorithmImplementationName.equals("MD2")) {
                        signatureEngine = Signature.getInstance("MD2withDSA", CRYPTO_API_PROVIDER_NAME);
                        dataToBeSigned = signedAttributes;
                    } else {
                        throw new NoSuchAlgorithmException("Unable to calculate DSA signature with signature algorithm: "
                                + signatureAlgorithmImplementationName + ", digest algorithm: "
                                + digestAlgorithmImplementationName + "and key: " + (privateKey.getClass()));
                    }
                } else {
                    // Any other signature algorithm, ECDSA included, is rejected for CryptoAPI
                    // keys.
                    throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: "
                            + signatureAlgorithmImplementationName + " and diggest algorithm: "
                            + digestAlgorithmImplementationName + "and key: " + (privateKey.getClass()));
                }
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly", ex);
            }
            signatureEngine.initSign(privateKey);
            signatureEngine.update(dataToBeSigned);
            signatureValue = signatureEngine.sign();
        } else {
            signatureValue = super.calculateSignatureFromSignedAttributes(signatureAlgorithm,
                    digestAlgorithm, privateKey, signedAttributes);
        }
        return signatureValue;
    }

    /**
     * Udoskonalona wersja funkcji tworzacej obiekt Signature
     * Wykorzystuje biblioteki providerow PKCS#11 oraz Microsoft CryptoAPI
     * <p/>
     * <p> Returns an object that will work as a signature or a signature verification
     * algorithm, depending on the mode (<tt>Mode</tt>). </p>
     * <p/>
     * <p> The name (<tt>Name</tt>) specifies the algorithm. For example
     * "SHA1withRSA". <br>
     * The provider implements some algorithms, others are provided by the JRE,
     * and others may be custom algorithms. </p>
     * <p/>
     * <p> The parameter (<tt>Mode</tt>) may be <tt>1</tt> (sign) or <tt>2</tt> (verify). </p>
     *
     * @param algorithm A string describing the name of the algorithm.
     * @param mode      <tt>1</tt> (sign) or <tt>2</tt> (verify).
     * @param key       The key used to compute or verify the signature data.
     * @return A new Signature object
     * @exception NoSuchAlgorithmException when the algorithm is not known.
     * @exception InvalidKeyException when the key is not an appropriate signature
     * key.
     **/
    @Override
    public Signature getSignature(String algorithm, int mode, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Signature signature;
        // This branch covers both private and public PKCS#11 keys. The algorithm name goes to the
        // token's provider unchanged, without the "SHAwithRSA" alias used by the other branches.
        if (key instanceof IAIKPKCS11Key) {
            IAIKPkcs11 iaikPkcs11KeyProvider = ((IAIKPKCS11Key) key).getTokenManager().getProvider();
            try {
                signature = Signature.getInstance(algorithm, iaikPkcs11KeyProvider.getName());
            } catch (NoSuchProviderException e) {
                throw new NoSuchAlgorithmException("PKCS#11 Provider has not been installed correctly "
                        + e.toString());
            }
            // In every branch, a mode other than 1 or 2 returns the engine uninitialised.
            if (mode == 1) {
                signature.initSign((PrivateKey) key);
            } else if (mode == 2) {
                signature.initVerify((PublicKey) key);
            }
        } else if (key.getClass().getName().equals("sun.security.mscapi.RSAPrivateKey")) {
            try {
                if (algorithm.equalsIgnoreCase("SHAwithRSA")) signature = Signature.getInstance("SHA1withRSA",
                        "SunMSCAPI");
                else signature = Signature.getInstance(algorithm, "SunMSCAPI");
            } catch (NoSuchProviderException e) {
                throw new NoSuchAlgorithmException(e);
            }
            if (mode == 1) signature.initSign((PrivateKey) key);
            else if (mode == 2) signature.initVerify((PublicKey) key);
        } else if (isClassInstanceOf(key.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
            try {
                if (algorithm.equalsIgnoreCase("SHAwithRSA")) signature =
                        Signature.getInstance("SHA1withRSA", CRYPTO_API_PROVIDER_NAME);
                else signature = Signature.getInstance(algorithm, CRYPTO_API_PROVIDER_NAME);
            } catch (NoSuchProviderException e) {
                throw new NoSuchAlgorithmException(e);
            }
            if (mode == 1) signature.initSign((PrivateKey) key);
            else if (mode == 2) signature.initVerify((PublicKey) key);
        } else {
            // All remaining key types use the superclass's engine selection.
            signature = super.getSignature(algorithm, mode, key);
        }
        return signature;
    }

    /**
     * This compares the class name and then each superclass name up to Object, and returns false
     * once the chain ends. Interfaces are never examined. A name comparison needs no reference to
     * the class itself, so the class need not be loadable.
     */
    private boolean isClassInstanceOf(Class<?> clazz, String className) {
        if (clazz.getName().equals(className)) return true;
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null) return isClassInstanceOf(superClass, className); else return false;
    }


    /**
     * Returns an object that will work as a signature or a signature verification algorithm.
     *
     * @param algoID The AlgorithmID describing the name of the algorithm.
     * @param mode   <tt>1</tt> (sign) or <tt>2</tt> (verify).
     * @param key    The key used to compute or verify the signature data.
     * @return A new Signature object.
     * @exception NoSuchAlgorithmException When the algorithm is not known.
     * @exception InvalidKeyException      When the key is not an appropriate signature key.
     **/
    public Signature getSignature(AlgorithmID algoID, int mode,
                                  Key key) throws NoSuchAlgorithmException, InvalidKeyException {
        // This delegates to the string overload, so PKCS#11 and CryptoAPI routing also applies to
        // AlgorithmID callers.
        return getSignature(algoID.getImplementationName(), mode, key);
    }

    /**
     * Decrypts a cipher text. <br>
     * If the key is a PKCS#11 key, a PKCS#11 token will be used to execute the decryption.
     *
     * @param encryptedKey     The cipher text data that is to be decrypted.
     * @param kea              The AlgorithmID specifying the algorithm that was used to encrypt
     *                         the contents encryption key.
     * @param recipientKey     The private key of the recipient, used to decrypt the cipher text.
     * @param cekAlgorithmName The name of the algorithm of the content encryption key.
     * @exception NoSuchAlgorithmException When the algorithm is not known.
     * @exception InvalidKeyException      When either the algorithm is not an appropriate
     *                                     decryption algorithm or the key algorithm does not match the key
     *                                     encryption algorithm.
     * @exception NoSuchPaddingException
     * @exception BadPaddingException
     * @return The clear text.
     **/
    @Override
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID kea, PrivateKey recipientKey,
                                String cekAlgorithmName) throws NoSuchAlgorithmException, InvalidKeyException,
            NoSuchPaddingException, BadPaddingException {
        // The key-encryption algorithm name is used as the cipher transformation only for PKCS#11
        // keys. The CryptoAPI branch always uses "RSA" whatever kea says.
        String algorithmImplementationName = kea.getImplementationName();
        SecretKey secretKey;
        if (recipientKey instanceof IAIKPKCS11PrivateKey) {
            IAIKPkcs11 iaikPkcs11KeyProvider = ((IAIKPKCS11PrivateKey) recipientKey).getTokenManager().getProvider();
            try {
                Cipher cipher = Cipher.getInstance(algorithmImplementationName, iaikPkcs11KeyProvider.getName());
                // The casts select the init overload that takes an AlgorithmParameterSpec. A bare
                // null would be ambiguous with the overload that takes AlgorithmParameters.
                cipher.init(Cipher.DECRYPT_MODE, recipientKey, (AlgorithmParameterSpec) null, (SecureRandom) null);
                byte[] cek = cipher.doFinal(encryptedKey);
                // The decrypted bytes are wrapped as a key of the named content-encryption
                // algorithm without any length check.
                secretKey = new iaik.security.cipher.SecretKey(cek, cekAlgorithmName);
            } catch (NoSuchProviderException ex) {
                // Provider, parameter and block-size failures all surface as
                // NoSuchAlgorithmException. BadPaddingException propagates unchanged.
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly: " + ex);
            } catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException("Error initializing the cipher: " + ex);
            } catch (IllegalBlockSizeException ex) {
                throw new NoSuchAlgorithmException("Error during cipher operation: " + ex);
            }
        } else if (isClassInstanceOf(recipientKey.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
            try {
                Cipher cipher = Cipher.getInstance("RSA", CRYPTO_API_PROVIDER_NAME);
                cipher.init(Cipher.DECRYPT_MODE, recipientKey, (AlgorithmParameterSpec) null, (SecureRandom) null);
                byte[] cek = cipher.doFinal(encryptedKey);
                secretKey = new iaik.security.cipher.SecretKey(cek, cekAlgorithmName);
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException("The CryptoAPI provider has not been installed correctly: " + ex);
            } catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException("Error initializing the cipher: " + ex);
            } catch (IllegalBlockSizeException ex) {
                throw new NoSuchAlgorithmException("Error during cipher operation: " + ex);
            }
        } else {
            // Keys that are neither PKCS#11 nor CryptoAPI keys are decrypted by the superclass.
            secretKey = super.decryptKey(encryptedKey, kea, recipientKey, cekAlgorithmName);
        }
        return secretKey;
    }

    /**
     * Verifies a signature.
     *
     * @param signatureAlgorithm The AlgorithmID specifying the signature algorithm that was used
     *                           to sign the data.
     * @param digestAlgorithm    The AlgorithmID specifying the digest algorithm that was used to create
     *                           the message digest.
     * @param publicKey          The public key for verifying the signed data.
     * @param messageDigest      The (calculated) message digest value of the signed data.
     * @param signatureValue     The encoded signature value.
     * @exception NoSuchAlgorithmException When the algorithm is not known.
     * @exception SignatureException       When the underlying Java security engine encounters
     *                                     a failure.
     * @exception InvalidKeyException      When the key is not an appropriate signature
     *                                     key.
     * @return True, if the signature is valid, false else.
     */
    @Override
    public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm,
                                           AlgorithmID digestAlgorithm,
                                           PublicKey publicKey,
                                           byte[] messageDigest,
                                           byte[] signatureValue)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {

        // Verification is tried up to three times: first the standard check, then two raw-RSA
        // checks that differ only in how the digest algorithm's parameters are encoded.
        boolean signatureOk = false;

        // Opracowywanie trybu zgodnosci wstecznej
        try {
            // wykonanie standardowej procedury weryfikacji
            signatureOk = super.verifySignatureFromHash(signatureAlgorithm,
                    digestAlgorithm, publicKey, messageDigest, signatureValue);
        } catch (InvalidSignatureValueException ex2) {
            // wyjatek emitowany jezeli weryfikacja sie nie powiodla podczas
            // wykonywania procedury standardowej, wiec oczekiwany
            log.error("Błąd podczas weryfikacji integralności podpisu", ex2);
        }
        // This first fallback is for RSA only. It rebuilds the DigestInfo with absent parameters
        // written as an explicit NULL. Raw verification compares the DigestInfo bytes exactly, so
        // the NULL form and the omitted form never match each other. For SHA-256 the NULL form is
        // 51 bytes and the omitted form 49 bytes.
        if (!signatureOk) {
            String implementationName = signatureAlgorithm.getImplementationName();
            if ("RSA".equals(implementationName) || implementationName.endsWith("/RSA")) {
                // The AlgorithmID is cloned so that the caller's digest AlgorithmID is not
                // modified.
                AlgorithmID digestAlg = (AlgorithmID) digestAlgorithm.clone();
                ASN1Object parameter = digestAlgorithm.getParameter();
                digestAlg.encodeAbsentParametersAsNull(parameter == null);
                byte[] encodedDigestInfo = new DigestInfo(digestAlg, messageDigest).toByteArray();
                // This goes through this class's getSignature, so a PKCS#11 public key verifies on
                // its token. Mode 2 makes the engine ready for verify.
                Signature rsa = getSignature("RawRSA", 2, publicKey);
                rsa.update(encodedDigestInfo);
                try {
                    signatureOk = rsa.verify(signatureValue);
                } catch (java.security.SignatureException ee) {
                    // A SignatureException from raw verification ends all further attempts, so the
                    // second fallback is not reached.
                    throw new InvalidSignatureValueException(ee.getMessage());
                }
            }
        }
        // The second fallback drops the parameters entirely and omits the parameters field from
        // the DigestInfo.
        if (!signatureOk) {
            String implementationName = signatureAlgorithm.getImplementationName();
            if ("RSA".equals(implementationName) || implementationName.endsWith("/RSA")) {
                AlgorithmID digestAlg = (AlgorithmID) digestAlgorithm.clone();
                digestAlg.setAlgorithmParameters(null);
                digestAlg.encodeAbsentParametersAsNull(false);
                byte[] encodedDigestInfo = new DigestInfo(digestAlg, messageDigest).toByteArray();
                Signature rsa = getSignature("RawRSA", 2, publicKey);
                rsa.update(encodedDigestInfo);
                try {
                    signatureOk = rsa.verify(signatureValue);
                } catch (java.security.SignatureException ee) {
                    throw new InvalidSignatureValueException(ee.getMessage());
                }
            }
        }

        // The result is false for non-RSA algorithms that failed the standard check, or when every
        // RSA attempt failed.
        return signatureOk;
    }


}
