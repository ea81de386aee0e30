/*
 * Creates RSA key pairs stored as persistent objects on a PKCS#11 token, and writes a private key
 * with its certificate into a token key store. There are two ways to generate a pair. One goes
 * through the JCA KeyPairGenerator of a registered IAIK provider. The other calls generateKeyPair
 * on a caller-supplied PKCS#11 session and wraps the resulting objects as provider keys through a
 * TokenManager. Both build the same templates: a sensitive, non-extractable private key for
 * signing and decryption, and a public key for verifying, both sharing one label and one random
 * id.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.utils.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

public class TokenKeyStoreUtils {

	/**
     * generuje nowe klucze asymetryczne RSA o długości modułu 2048 i zapisuje na wskazanej karcie
     *
     * @param provider karta
     * @param label etykieta
     * @return wygenerowana para kluczy
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair generateRSAKeyPair(IAIKPkcs11 provider, char[] label) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
    	// Uses a default modulus length of 2048 bits.
    	return TokenKeyStoreUtils.generateRSAKeyPair(provider, 2048, label);
    }
    
    /**
     * generuje nowe klucze asymetryczne RSA o długości modułu keyBits i zapisuje na wskazanej karcie
     *
     * @param provider karta
     * @param keyBits długość modułu kluczy
     * @param label etykieta
     * @return wygenerowana para kluczy
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair generateRSAKeyPair(IAIKPkcs11 provider, int keyBits, char[] label) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
    	// Arguments are checked up front, so bad input fails before any token work is done.
    	if (provider == null) {
    		throw new IllegalArgumentException("provider is null");
    	}
    	if (keyBits <= 0) {
    		throw new IllegalArgumentException("keySize must be grater than zero");
    	}
    	if (label == null) {
    		throw new IllegalArgumentException("label is null");
    	}

        //generate id
        byte[] id = new byte[20];
        Random random = new Random();
        random.nextBytes(id);
  
        // The provider is looked up by name, so it must be registered with the JCA; if it is not,
        // getInstance throws NoSuchProviderException.
        KeyPairGenerator	keyPairGenerator 	= KeyPairGenerator.getInstance("RSA", provider.getName());

        RSAPrivateKey 		privateKeyTemplate 	= new RSAPrivateKey();
        // Sensitive true with extractable false keeps the private key value from ever being read
        // off the token.
        privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getExtractable().setBooleanValue(Boolean.FALSE);
        privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
        // A token attribute of true makes the key a persistent object on the card rather than one
        // that lasts only for the session.
        privateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getLabel().setCharArrayValue(label);
        privateKeyTemplate.getId().setByteArrayValue(id);
        
        RSAPublicKey 		publicKeyTemplate 	= new RSAPublicKey();
        // The modulus length goes in the public key template, which is where PKCS#11 RSA key
        // generation reads it from.
        publicKeyTemplate.getModulusBits().setLongValue((long)keyBits);
        publicKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
        publicKeyTemplate.getLabel().setCharArrayValue(label);
        publicKeyTemplate.getId().setByteArrayValue(id);
        byte[] publicExponentBytes = new byte[] {1, 0, 1};

        publicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponentBytes);
        publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);

        // Asks for a read-write user session, because PKCS#11 creates persistent token objects
        // only in read-write sessions and private objects only for a logged-in user.
        PKCS11KeyPairGenerationSpec keyPairGenerationSpec = new PKCS11KeyPairGenerationSpec(
                provider.getTokenManager(),
                publicKeyTemplate,
                privateKeyTemplate,
                PKCS11Spec.USE_READ_WRITE_SESSION,
                PKCS11Spec.USE_USER_SESSION);

        // The spec must be passed to initialize before generateKeyPair; otherwise the generator
        // has no token or templates to use.
        keyPairGenerator.initialize(keyPairGenerationSpec);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        return keyPair;
    }

    /**
     * generuje nowe klucze asymetryczne RSA o długości modułu keyBits i zapisuje na wskazanej karcie.
     * W razie niepowodzenia generacji kluczy sesja session nie zostaje zamknięta i konieczne jest jej
     * zamknięcie za pomocą funkcji Session.close().
     *
     * @param keyBits długość modułu kluczy
     * @param label etykieta
     * @param session
     * @return wygenerowana para kluczy
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws TokenException 
     */
    public static KeyPair generateRSAKeyPair(TokenManager tokenManager, Session session, int keyBits, char[] label) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, TokenException {
    	// Only the session, keyBits and label are checked here; tokenManager is passed on to the
    	// key wrappers as it is.
    	if (session == null) {
    		throw new IllegalArgumentException("session is null");
    	}
    	if (keyBits <= 0) {
    		throw new IllegalArgumentException("keySize must be grater than zero");
    	}
    	if (label == null) {
    		throw new IllegalArgumentException("label is null");
    	}

        //generate id
        byte[] id = new byte[20];
        Random random = new Random();
        random.nextBytes(id);
  
        RSAPrivateKey 		privateKeyTemplate 	= new RSAPrivateKey();
        privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getExtractable().setBooleanValue(Boolean.FALSE);
        privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getLabel().setCharArrayValue(label);
        privateKeyTemplate.getId().setByteArrayValue(id);

        RSAPublicKey 		publicKeyTemplate 	= new RSAPublicKey();
        publicKeyTemplate.getModulusBits().setLongValue((long)keyBits);
        publicKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
        publicKeyTemplate.getLabel().setCharArrayValue(label);
        publicKeyTemplate.getId().setByteArrayValue(id);
        byte[] publicExponentBytes = new byte[] {1, 0, 1};

        publicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponentBytes);
        publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);

        // Generation runs directly on the caller's session; a failure on the token comes back as
        // TokenException.
        iaik.pkcs.pkcs11.objects.KeyPair iaikPair = session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, publicKeyTemplate, privateKeyTemplate);
        
        //Tworzenie kluczy zainstalowanych na karcie
        IAIKPKCS11PublicKey publicKeyFromCard = IAIKPKCS11PublicKey.create(tokenManager, iaikPair.getPublicKey());
        IAIKPKCS11PrivateKey privateKeyFromCard = IAIKPKCS11PrivateKey.create(tokenManager, iaikPair.getPrivateKey());
        
        return new KeyPair(publicKeyFromCard, privateKeyFromCard);
    }
    
    /**
     * Instaluje parę kluczy asymetrycznych i certyfikat na podanej karcie.
     *
     * @param cardKeyStore
     *            karta kryptograficzna (keystore)
     * @param privateKey
     *            klucz prywatny
     * @param cert
     *            certyfikat powiązany z kluczem prywatnym
     * @throws KeyStoreException
     */
    public static void addKeyAndCertificate(TokenKeyStore cardKeyStore, PrivateKey privateKey, X509Certificate cert) throws KeyStoreException {

        // The chain holds only the user certificate, with no issuer certificates.
        iaik.x509.X509Certificate[] x509UserCertificateChain = new iaik.x509.X509Certificate[1];
        try {
            iaik.x509.X509Certificate iaikCert = Util.convertCertificate(cert);
            x509UserCertificateChain[0] = iaikCert;
        } catch (CertificateException e) {
            // A certificate that cannot be converted to the IAIK type is reported as a
            // KeyStoreException, so callers handle only one exception type.
            throw new KeyStoreException("Błąd podczas parsowania certyfikatu", e);
        }

        // Wygeneruj alias
        String alias = null;
        String aliasBase = null;
        if (x509UserCertificateChain != null && x509UserCertificateChain.length > 0) {
            // The alias starts from the certificate subject DN.
            aliasBase = x509UserCertificateChain[0].getSubjectDN().toString();
        } else {
            aliasBase = "Private Key";
        }

        alias = aliasBase;
        // Aliases that are already taken get a counter suffix: if "CN=A" exists, "CN=A(2)" is
        // tried next, then "CN=A(3)", and so on until one is free.
        int j = 2;
        while (cardKeyStore.containsAlias(alias)) {
            alias = aliasBase + "(" + j + ")";
            j++;
        }

        // The key is stored with a null password.
        cardKeyStore.setKeyEntry(alias, privateKey, null, x509UserCertificateChain);
    }
}
