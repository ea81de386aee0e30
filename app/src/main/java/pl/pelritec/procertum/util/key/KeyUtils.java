/*
 * Decides whether two keys are the same and whether a private and a public key form a pair, by
 * comparing algorithm names and the numeric parts that the JCA key interfaces expose. areSameKeys
 * first requires equal, non-blank algorithm names, then picks a comparison by the type of the
 * first key and returns false for any type it does not handle. isKeyPair matches RSA keys on
 * modulus and public exponent, and DSA keys on domain parameters plus a recomputed Y. For any
 * other private key type, a configuration property can make it return true without checking.
 */
package pl.pelritec.procertum.util.key;

import java.security.Key;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.internal.CommonProperties;

public class KeyUtils {

    /**
     * Both keys must be non-null, because getAlgorithm is called on each before any type test.
     */
    public static boolean areSameKeys(
            Key key1,
            Key key2
    ) {
        // Algorithm names are compared case-sensitively, so "RSA" against "rsa" gives false before
        // any key material is looked at.
        if (!compareAlgorithms(key1.getAlgorithm(), key2.getAlgorithm())) {
            return false;
        }
        if (key1 instanceof SecretKey) {
            if (!(key2 instanceof SecretKey)) {
                return false;
            }
            // Secret keys are equal only when their encoded bytes match exactly, byte for byte.
            return Arrays.equals(key1.getEncoded(), key2.getEncoded());
        }
        if (key1 instanceof RSAPublicKey) {
            if (!(key2 instanceof RSAPublicKey)) {
                return false;
            }
            return compare((RSAPublicKey) key1, (RSAPublicKey) key2);
        }
        if (key1 instanceof RSAPrivateCrtKey) {
            if (!(key2 instanceof RSAPrivateCrtKey)) {
                return false;
            }
            // Private CRT keys count as the same when modulus and public exponent match; no
            // private component is compared.
            return compare((RSAPrivateCrtKey) key1, (RSAPrivateCrtKey) key2);
        }
        if (key1 instanceof DSAPublicKey) {
            if (!(key2 instanceof DSAPublicKey)) {
                return false;
            }
            // DSA public keys are compared by their domain parameters G, P and Q and by their
            // public value Y.
            return compare(((DSAPublicKey) key1).getParams(), ((DSAPublicKey) key2).getParams())
                    && ((DSAPublicKey) key1).getY().equals(((DSAPublicKey) key2).getY());
        }
        if (key1 instanceof DSAPrivateKey) {
            if (!(key2 instanceof DSAPrivateKey)) {
                return false;
            }
            final DSAParams key1Params = ((DSAPrivateKey) key1).getParams();
            final DSAParams key2Params = ((DSAPrivateKey) key2).getParams();
            return compare(key1Params, key2Params)
                    && ((DSAPrivateKey) key1).getX().equals(((DSAPrivateKey) key2).getX());
        }
        // Every other key type, for example an EC key, is never reported as the same, even when
        // compared with itself.
        return false;
    }

    /**
     * A null, empty or whitespace-only name on either side gives false, so two keys that both lack
     * an algorithm name never match.
     */
    static boolean compareAlgorithms(
            String algorithm1,
            String algorithm2
    ) {
        if (StringUtils.isBlank(algorithm1) || StringUtils.isBlank(algorithm2)) {
            return false;
        }
        return algorithm1.equals(algorithm2);
    }

    /**
     * Only the modulus and the public exponent are compared, in that order, and the first mismatch
     * returns false.
     */
    static boolean compare(
            RSAPrivateCrtKey rsaPrivateKey1,
            RSAPrivateCrtKey rsaPrivateKey2
    ) {
        if (null == rsaPrivateKey1 || null == rsaPrivateKey2) {
            return false;
        }
        if (!rsaPrivateKey1.getModulus().equals(rsaPrivateKey2.getModulus())) {
            return false;
        }
        if (!rsaPrivateKey1.getPublicExponent().equals(rsaPrivateKey2.getPublicExponent())) {
            return false;
        }
        return true;
    }

    static boolean compare(
            RSAPublicKey rsaPublicKey1,
            RSAPublicKey rsaPublicKey2
    ) {
        if (null == rsaPublicKey1 || null == rsaPublicKey2) {
            return false;
        }
        if (!rsaPublicKey1.getModulus().equals(rsaPublicKey2.getModulus())) {
            return false;
        }
        if (!rsaPublicKey1.getPublicExponent().equals(rsaPublicKey2.getPublicExponent())) {
            return false;
        }
        return true;
    }

    /**
     * G, P and Q must all be equal, and a null parameter set on either side gives false.
     */
    static boolean compare(
            DSAParams params1,
            DSAParams params2
    ) {
        if (null == params1 || null == params2) {
            return false;
        }
        if (!params1.getG().equals(params2.getG())) {
            return false;
        }
        if (!params1.getP().equals(params2.getP())) {
            return false;
        }
        if (!params1.getQ().equals(params2.getQ())) {
            return false;
        }
        return true;
    }

    /**
     * Same as the three-argument form with allowDisableChecking set to true, so the configuration
     * property is honoured.
     */
    public static boolean isKeyPair(
            Key privateKey,
            Key publicKey
    ) {
        return isKeyPair(privateKey, publicKey, true);
    }

    public static boolean isKeyPair(
            Key privateKey,
            Key publicKey,
            boolean allowDisableChecking
    ) {
        // The property is only read when the private key is neither RSA CRT nor DSA.
        // BooleanUtils.toBoolean treats only "true", "on" or "yes" (any case) as true, so "false",
        // "0" or any other value turns checking off; the default is "true".
        if (allowDisableChecking && (!(privateKey instanceof RSAPrivateCrtKey) && (!(privateKey instanceof DSAPrivateKey)))) {
            if (false == BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.crypto.checkKeysArePair", "true"))) {
                // key pair checking disabled by configuration
                return true;
            }
            // After these warnings execution falls through; the key matches neither branch below,
            // so the method ends by returning false.
            System.err.println("PrivateKey is not an instance of java.security.interfaces.RSAPrivateCrtKey or java.security.interfaces.DSAPrivateKey but is " + privateKey.getClass().getCanonicalName() + " which is not supported");
            System.err.println("To disable key checking set System property 'pl.pelritec.procertum.crypto.checkKeysArePair' to 'false'");
        }
        if (privateKey instanceof RSAPrivateCrtKey) {
            if (!(publicKey instanceof RSAPublicKey)) {
                return false;
            }
            // An RSA pair needs the same modulus and the same public exponent on both keys.
            if (!((RSAPrivateCrtKey) privateKey).getModulus().equals(((RSAPublicKey) publicKey).getModulus())) {
                return false;
            }
            if (!((RSAPrivateCrtKey) privateKey).getPublicExponent().equals(((RSAPublicKey) publicKey).getPublicExponent())) {
                return false;
            }
            return true;
        }
        if (privateKey instanceof DSAPrivateKey) {
            if (!(publicKey instanceof DSAPublicKey)) {
                return false;
            }
            // For DSA the shared domain parameters are checked, and the public value Y must equal
            // G^X mod P for the private value X.
            final DSAParams privateParams = ((DSAPrivateKey) privateKey).getParams();
            final DSAParams publicParams = ((DSAPublicKey) publicKey).getParams();
            // Example: with P=23, G=5 and X=6, 5^6 = 15625 and 15625 mod 23 = 8, so the public key
            // must have Y=8.
            return compare(privateParams, publicParams)
                    && privateParams.getG().modPow(((DSAPrivateKey) privateKey).getX(), privateParams.getP())
                            .equals(((DSAPublicKey) publicKey).getY());
        }
        // Also reached for unsupported private keys when checking has not been turned off, or when
        // allowDisableChecking is false.
        return false;
    }

}
