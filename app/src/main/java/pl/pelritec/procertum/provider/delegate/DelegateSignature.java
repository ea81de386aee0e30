/*
 * Implements a Signature SPI that does no cryptography itself. Each init call picks a provider
 * from the key's class, creates a real Signature for the algorithm name that a subclass set, and
 * stores it in the signature field. Every later call (update, sign, verify, set or get parameter)
 * is forwarded to that stored object, so an init method must run first, or the field is still
 * null. Each init replaces the stored delegate, which drops any data fed to the previous one.
 */
package pl.pelritec.procertum.provider.delegate;

import be.cardon.cryptoapi.provider.CryptoAPIPrivateKey;
import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.security.provider.IAIK;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DelegateSignature extends SignatureSpi
{
    protected static final Logger log = LoggerFactory.getLogger(DelegateSignature.class);
    /**
     * Algorithm name passed to Signature.getInstance; each subclass constructor assigns it, for
     * example SHA1withRSA.
     */
    protected String algorithm;
    /**
     * Delegate created by the latest engineInitSign or engineInitVerify call; null until one of
     * them runs.
     */
    protected Signature signature;

    /**
     * Chooses the provider by key type. CryptoAPI private keys go to the provider registered under
     * CryptoAPIProvider's name, and IAIKPKCS11Key instances go to the provider of their own token
     * manager. Every other key goes to the provider registered under IAIK's name. For the two name
     * lookups, the provider must already be installed, since Security.getProvider only finds
     * registered providers and returns null otherwise.
     */
    protected static Provider getDelegatedProvider(Key key)
    {
        log.debug("Szukanie dedykowanego security providera dla klucza typu: " + key.getClass().getName());

        String providerName;
        if (key instanceof CryptoAPIPrivateKey) // mscapi
        {
            // A temporary instance is built only to read the provider name; the instance
            // registered in Security is what gets returned.
            providerName = new CryptoAPIProvider().getName();
            log.debug("Znaleziono provider: " + providerName);
            return Security.getProvider(providerName);
        }
        else if (key instanceof IAIKPKCS11Key) {
            // Uses the provider tied to the key's own token manager rather than a globally
            // registered one.
            Provider result = ((IAIKPKCS11Key) key).getTokenManager().getProvider();
            providerName = result.getName();
            log.debug("Znaleziono provider: " + providerName);
            return result;
        }

        providerName = new IAIK().getName();
        log.debug("Nie znaleziono providera. Zwracamy provider domy\u015blny: " + providerName);
        return Security.getProvider(new IAIK().getName());

    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        log.debug("Wywo\u0142anie metody setParameter SPI");
        signature.setParameter(param, value);
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        log.debug("Wywo\u0142anie metody getParameter SPI");
        return signature.getParameter(param);
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
        log.debug("Wywo\u0142anie metody engineInitSign SPI");

        try
        {
            log.debug("Szukamy security providera dla przekazanego klucza");
            // The provider is chosen anew from this key on every init, so signing with keys of
            // different types through one object switches providers.
            Provider provider = getDelegatedProvider(privateKey);
            signature = Signature.getInstance(algorithm, provider);
            signature.initSign(privateKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            // engineInitSign may only throw InvalidKeyException, so an algorithm the chosen
            // provider lacks is reported as a key error, with the original exception as its cause.
            throw new InvalidKeyException(e);
        }
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        log.debug("Wywo\u0142anie metody engineInitVerify SPI");

        try
        {
            log.debug("Szukamy security providera dla przekazanego klucza");
            Provider provider = getDelegatedProvider(publicKey);
            signature = Signature.getInstance(algorithm, provider);
            signature.initVerify(publicKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new InvalidKeyException(e);
        }
    }

    protected void engineUpdate(byte b) throws SignatureException
    {
        log.debug("Wywo\u0142anie metody engineUpdate(byte) SPI");

        signature.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
        log.debug("Wywo\u0142anie metody engineUpdate(byte[] int, int) SPI");

        signature.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException
    {
        log.debug("Wywo\u0142anie metody engineSign SPI");

        return signature.sign();
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        log.debug("Wywo\u0142anie metody engineVerify(byte[]) SPI");

        return signature.verify(sigBytes);
    }

    // *************** subklasy
    public static class SHA1withRSA extends DelegateSignature
    {
        public SHA1withRSA()
        {
            log.debug("Tworzenie instancji DelegateSignature realizuj\u0105cej tworzenie i weryfikacje podpisu SHA1withRSA");
            algorithm = "SHA1withRSA";
        }
    }

}
