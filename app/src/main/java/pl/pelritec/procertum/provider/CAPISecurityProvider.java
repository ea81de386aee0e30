package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IaikProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Provider realizujacy obsluge kluczy Microsoft CryptoAPI
 * (SunMSCAPI oraz MicrosoftCryptoAPIBridge).
 */
@Deprecated
public class CAPISecurityProvider extends IaikProvider {
    /**
     * Tworzy nowy provider
     */
    public CAPISecurityProvider() {
        super();
    }

    /**
     * Udoskonalona wersja funkcji tworzacej obiekt Signature
     * Wykorzystuje biblioteki providerow Microsoft CryptoAPI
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
            throws NoSuchAlgorithmException, InvalidKeyException {

        // The key type is matched by its exact class name, so subclasses of this key class fall
        // through to the superclass. Matching a string also means the class need not be on the
        // compile-time classpath.
        if (key.getClass().getName().equals("sun.security.mscapi.RSAPrivateKey")) {

            Signature eng = null;
            try {
                // "SHAwithRSA" is accepted in any letter case and requested from the provider as
                // "SHA1withRSA". Every other name is passed through unchanged.
                if (algorithm.equalsIgnoreCase("SHAwithRSA"))
                    eng = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
                else
                    eng = Signature.getInstance(algorithm, "SunMSCAPI");
            } catch (NoSuchProviderException e) {
                // A missing SunMSCAPI provider is reported as NoSuchAlgorithmException, with the
                // original exception as the cause, so the declared exception set stays the same.
                throw new NoSuchAlgorithmException(e);
            }

            // Any mode other than 1 or 2 returns the engine uninitialised.
            if (mode == 1)
                eng.initSign((PrivateKey) key);
            else if (mode == 2)
                eng.initVerify((PublicKey) key);

            return eng;

        } else if (key.getClass().getName().equals("be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {

            // The same exact-name match and "SHAwithRSA" alias as above apply here, but against
            // the MicrosoftCryptoAPIBridge provider.
            Signature eng = null;
            try {
                if (algorithm.equalsIgnoreCase("SHAwithRSA"))
                    eng = Signature.getInstance("SHA1withRSA", "MicrosoftCryptoAPIBridge");
                else
                    eng = Signature.getInstance(algorithm, "MicrosoftCryptoAPIBridge");
            } catch (NoSuchProviderException e) {
                throw new NoSuchAlgorithmException(e);
            }

            if (mode == 1)
                eng.initSign((PrivateKey) key);
            else if (mode == 2)
                eng.initVerify((PublicKey) key);

            return eng;

        } else

            return super.getSignature(algorithm, mode, key);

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
        // This routes through the string overload, so the key-type dispatch above also applies to
        // AlgorithmID callers.
        return getSignature(algoID.getImplementationName(), mode, key);
    }

}
