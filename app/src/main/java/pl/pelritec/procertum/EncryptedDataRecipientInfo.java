package pl.pelritec.procertum;

import java.security.cert.X509Certificate;

/**
 * Informacje o odbiorcy zaszyfrowanych danych: identyfikator, algorytm zaszyfrowania klucza,
 * certyfikat odbiorcy i zaszyfrowany klucz.
 */
public interface EncryptedDataRecipientInfo {

	String getId();

	String getAlgorithm();

	X509Certificate getX509Certificate();

	byte[] getEncryptedKey();
}
